/*
 * Shows a home screen for one selected electricity number: customer name, address and number, the
 * latest bill, a smart-meter usage line chart, a looping banner pager and a short news list, each
 * filled from a POST request made through RequestTask. onCreateView inflates the layout and
 * initViews binds the views, then starts loadBanners, loadElectricList and loadNews.
 * refreshCustomer picks currentElectric from the stored list and the saved customNo preference,
 * then calls requestUsage and loadBills. currentElectric, electricList, billDate and loadingDialog
 * are shared by these network callbacks, and computeBillDate must run before the chart legend
 * reads billDate.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.chart.MyLineChart;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.LoopPagerAdapter;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.OnItemClickListener;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.RollPagerView;
import com.renratix.mobilecounter.android.app.tool.view.RoundRectCornerImageView;
import com.renratix.mobilecounter.android.app.v2.NewsDetailActivity;
import com.renratix.mobilecounter.android.app.v3.BillAmiV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillInfoV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerAddV3Activity;
import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainBannerInfoV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.RoundMarker;

/**
 * The fragment is its own click listener: all eight buttons wired in initViews route through the
 * single onClick switch on view id, so a new button needs both a setOnClickListener(this) call and
 * a matching case there.
 */
public class MainPageFragment extends Fragment implements View.OnClickListener {

    /**
     * Read only through getLogTag, which the static helpers and callbacks call.
     */
    public static final String TAG = "mp";
    /**
     * Stored by onAttach; the rest of the class calls getActivity() rather than reading this
     * field.
     */
    public Activity activity;
    public GlobalVariable appGlobals;
    public View rootView;
    /**
     * Holder of named extras, obtained in initViews; the keys read or written here are
     * "electricList", "memberData" and "bannerList".
     */
    public ExtendedDataHolder prefs;
    /**
     * Created once in initViews; loadNews, loadBills and requestUsage show it and their callbacks
     * dismiss it on success, error and login timeout.
     */
    public Dialog loadingDialog;

    /**
     * The three mascot layouts are prompts: refreshCustomer and loadElectricList toggle them, and
     * updateAccountStatusViews chooses between layouts 2 and 3.
     */
    public View moscotLayout1,moscotLayout2,moscotLayout3,custLayout,infoLayout,
            billLayout,amiLayout;
    public Button moscotGoButton1,moscotGoButton2,moscotGoButton3;
    public LinearLayout moscotMoreButton,amiButton;
    public TextView custNoTextView;
    public TextView billMonthTextView, billPeriodTextView,billDueDayTextView,billAmountTextView,billStatusTextView,billKwTextView,billLastMonthKwTextView,billLastYearKwTextView;

    /**
     * Holds the "data" list from the last news response that showNews rendered.
     */
    public ArrayList newsList;

    public LinearLayout pickerButton;
    public LinearLayout billDetailLayout;
    /**
     * The map of the selected electricity number. Keys read here include electricNumber,
     * electricName, electricAddr, verifiedLevel, ami, idNumberSha and employerId; loadBills adds
     * lastTotalAmount, which openAmi requires before it starts anything.
     */
    public HashMap currentElectric;
    public View custFlagImageView, custFlagTextView;
    public View amiFlagView;
    /**
     * Index-aligned with ElectricNumbers: refreshCustomer and showElectricPicker fill both arrays
     * with entry i of electricList at position i.
     */
    public String[] ElectricTitles = {""};
    /**
     * electricList is the full stored list; filteredElectricList is the subset the picker dialog's
     * adapter displays, so search results change the adapter without touching the stored list.
     */
    public ArrayList electricList = new ArrayList();
    public ArrayList filteredElectricList = new ArrayList();
    public RollPagerView bannerPager;
    public MyLineChart usageChart;
    public TextView billInfoTextView,custNameTextView,custAddrTextView,outageIdTextView;
    public TextView info11TextView,info12TextView,info21TextView,info22TextView,info31TextView,info32TextView,lineXAxisTextView,lineYAxisTextView;
    public SeekBar usageSeekBar;
    /**
     * Colors are indexed by time-slot code: 1 uses offPeakColor, 2 semiPeakColor, 3
     * weekSemiPeakColor and 4 peakColor, in both the legend and the chart lines.
     */
    public int offPeakColor;
    public int semiPeakColor;
    public int weekSemiPeakColor;
    public int peakColor;
    public int axisTextColor ;
    public int contractColor;
    /**
     * Holds yesterday as eight digits (year, month, day) once computeBillDate has run; the chart
     * legend slices it by position, so it must not be read while it is still the empty default.
     */
    public String billDate = "";
    public int whiteColor;

    /**
     * These static helpers forward to an instance's own members; loadBanners reaches the pager
     * through getBannerPager from inside its callback.
     */
    public static RollPagerView getBannerPager(MainPageFragment instance) {
        return instance.bannerPager;
    }

    public static LineChart drawUsageChartOf(MainPageFragment instance, Map data, int maxCount) {
        return instance.drawUsageChart(data, maxCount);
    }

    public static void showNewsOf(MainPageFragment instance, Map response) {
        instance.showNews(response);
    }

    public static void refreshCustomerOf(MainPageFragment instance) {
        instance.refreshCustomer();
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * Colors are fixed in the no-argument constructor, which the fragment framework calls when it
     * recreates the fragment, so they are set before onCreateView draws anything.
     */
    public MainPageFragment() {
        offPeakColor = Color.rgb(0, 120, 110);
        semiPeakColor = Color.rgb(254, 151, 0);
        weekSemiPeakColor = Color.rgb(255, 108, 0);
        peakColor = Color.rgb(255, 192, 100);
        axisTextColor = Color.argb(255, 2, 129, 116);
        contractColor = Color.rgb(2, 129, 116);
        whiteColor = Color.rgb(255, 255, 255);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; initViews then looks up views inside rootView, so it must run after
        // this assignment.
        rootView = inflater.inflate(R.layout.fragment_home_v3, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hashCode();
    }

    @Override
    public void onResume() {
        Objects.toString(getActivity());
        hashCode();
        super.onResume();
    }

    /**
     * Uses the Activity overload of onAttach and keeps the host in the public activity field.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        Objects.toString(getActivity());
        hashCode();
        this.activity = activity;

    }

    /**
     * Binds the views and starts the network loads. The order matters: prefs, appGlobals and
     * loadingDialog are set first because every loader uses them, the pager is bound before
     * loadBanners, and the customer and bill views are bound before loadElectricList, whose
     * refreshCustomer path writes to them.
     */
    public void initViews() {
        prefs = ExtendedDataHolder.getInstance(getActivity());
        appGlobals = (GlobalVariable) getActivity().getApplicationContext();
        // The dialog must exist before loadElectricList and loadNews run below, since both paths
        // call show() on it.
        loadingDialog = appGlobals.createProgressDialog(getActivity(), loadingDialog);

        final LinearLayout rootLayout = rootView.findViewById(R.id.root_layout);
        appGlobals.attachTouchListenerRecursive(rootLayout);
        moscotLayout1 = rootView.findViewById(R.id.moscot_layout1);
        moscotLayout2 = rootView.findViewById(R.id.moscot_layout2);
        moscotLayout3 = rootView.findViewById(R.id.moscot_layout3);
        moscotGoButton1 = rootView.findViewById(R.id.moscot_go_btn1);
        moscotGoButton1.setOnClickListener(this);
        moscotGoButton2 = rootView.findViewById(R.id.moscot_go_btn2);
        moscotGoButton2.setOnClickListener(this);
        moscotGoButton3 = rootView.findViewById(R.id.moscot_go_btn3);
        moscotGoButton3.setOnClickListener(this);
        moscotMoreButton = rootView.findViewById(R.id.moscot_more_btn);
        moscotMoreButton.setOnClickListener(this);
        custLayout = rootView.findViewById(R.id.cust_layout);
        infoLayout = rootView.findViewById(R.id.info_layout);
        billLayout = rootView.findViewById(R.id.bill_layout);
        amiLayout = rootView.findViewById(R.id.ami_layout);
        billMonthTextView = rootView.findViewById(R.id.bill_month_textView);
        billPeriodTextView = rootView.findViewById(R.id.bill_period_textView);
        billInfoTextView = rootView.findViewById(R.id.bill_info_textView);
        billAmountTextView = rootView.findViewById(R.id.bill_amt_textView);
        billDueDayTextView = rootView.findViewById(R.id.bill_dueday_textView);
        billStatusTextView = rootView.findViewById(R.id.bill_status_textView);
        billInfoTextView.setOnClickListener(this);
        billKwTextView = rootView.findViewById(R.id.bill_kw_textView);
        billLastMonthKwTextView = rootView.findViewById(R.id.bill_lastMonth_kw_textView);
        billLastYearKwTextView = rootView.findViewById(R.id.bill_lastYear_kw_textView);

        amiButton = rootView.findViewById(R.id.ami_btn);
        amiButton.setOnClickListener(this);
        lineXAxisTextView = rootView.findViewById(R.id.lineXasix_textView);
        lineYAxisTextView = rootView.findViewById(R.id.lineYasix_textView);
        lineXAxisTextView.setTextColor(axisTextColor);
        lineYAxisTextView.setTextColor(axisTextColor);

        usageSeekBar = rootView.findViewById(R.id.sb_normal);

        billStatusTextView.setOnClickListener(this);
        // Both arrays are reset to a single empty title until refreshCustomer sizes them to the
        // stored list.
        ElectricTitles = new String[]{""};
        ElectricNumbers = new String[]{""};
        bannerPager = rootView.findViewById(R.id.mRollViewPager);

        // Runs after bannerPager is assigned, because the response callback installs the adapter
        // on that field.
        loadBanners();
        pickerButton = rootView.findViewById(R.id.picker_btn);
        pickerButton.setOnClickListener(this);


        custNameTextView = rootView.findViewById(R.id.custName_textView);
        custAddrTextView = rootView.findViewById(R.id.custAddr_textView);
        custNoTextView = rootView.findViewById(R.id.custNo_textView);
        outageIdTextView = rootView.findViewById(R.id.outageId_textView);
        amiFlagView = rootView.findViewById(R.id.ami_flag);
        custFlagImageView = rootView.findViewById(R.id.cust_flag_imageView);
        custFlagTextView = rootView.findViewById(R.id.cust_flag_textView);
        // Needs the customer text views and flag views bound just above, plus the bill views bound
        // earlier, because refreshCustomer and loadBills write to them.
        loadElectricList();

        loadNews();
        setupInfoTexts();

    }

    /**
     * Colors selected phrases of the intro texts green. Each span uses character offsets with an
     * exclusive end; every character here is a single UTF-16 unit, so offsets equal visible
     * character positions, and changing a text means recounting its offsets.
     */
    private void setupInfoTexts() {
        info11TextView = (TextView) rootView.findViewById(R.id.info11_textView);
        info12TextView = (TextView) rootView.findViewById(R.id.info12_textView);

        info21TextView= (TextView) rootView.findViewById(R.id.info21_textView);
        info22TextView= (TextView) rootView.findViewById(R.id.info22_textView);

        info31TextView= (TextView) rootView.findViewById(R.id.info31_textView);
        info32TextView= (TextView) rootView.findViewById(R.id.info32_textView);

        {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("電號「完成綁定」＋「認證」");
            ForegroundColorSpan greenSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
            ForegroundColorSpan greenSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
            // In 電號「完成綁定」＋「認證」 offsets 3 to 7 cover the four characters inside the first brackets,
            // and 10 to 12 the two inside the second.
            sb.setSpan(greenSpan1, 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(greenSpan2, 10, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable spanMastStr = new SpannableString(sb);
            info11TextView.setText(spanMastStr);

        }
        {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("即可查詢用電歷史帳單\n與用電分析圖表\n讓您輕鬆掌握用電趨勢");
            ForegroundColorSpan greenSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
            ForegroundColorSpan greenSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
            // Newlines count as one character each: 4 to 10 covers 用電歷史帳單 and 12 to 18 covers
            // 用電分析圖表 after the first newline at offset 10.
            sb.setSpan(greenSpan1, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(greenSpan2, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable spanMastStr = new SpannableString(sb);
            info12TextView.setText(spanMastStr);

        }
        {

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("可查看近兩年之歷史帳單資訊\n若安裝智慧電表\n可查看視覺化用電圖表\n綁定電號更快速");
            ForegroundColorSpan greenSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
            ForegroundColorSpan greenSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
            // 7 to 11 covers 歷史帳單; the second span, 25 to 32, covers 視覺化用電圖表 on the third line,
            // counting the two newlines at offsets 13 and 21.
            sb.setSpan(greenSpan1, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(greenSpan2, 25, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable spanMastStr = new SpannableString(sb);
            info22TextView.setText(spanMastStr);
        }
        {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("可查詢用電歷史帳單與用電分析圖表\n讓您輕鬆掌握用電趨勢");
            ForegroundColorSpan greenSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
            ForegroundColorSpan greenSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
            // 3 to 9 covers 用電歷史帳單 and 10 to 16 covers 用電分析圖表, ending just before the newline at
            // offset 16.
            sb.setSpan(greenSpan1, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(greenSpan2, 10, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable spanMastStr = new SpannableString(sb);
            info32TextView.setText(spanMastStr);
        }

    }

    /**
     * Rebuilds the usage chart from a response map holding "tags" (time-slot codes for the
     * legend), "data" (point maps) and "showKw". It styles the axes, builds a custom legend, hands
     * the points to inputData, and wires a seek bar that scrolls a window of maxShow points. The
     * legend reads billDate, so computeBillDate must have run first.
     */
    private LineChart drawUsageChart(Map dataResponse, int maxShow) {
        usageChart = (MyLineChart) rootView.findViewById(R.id.myLineChart);
        ArrayList tags = (ArrayList)dataResponse.get("tags");
        ArrayList data = (ArrayList)dataResponse.get("data");
        // The unboxing throws if "showKw" is missing; the flag chooses the kW or kWh unit and, in
        // inputData, whether over-contract points turn red and the contract line is drawn.
        final boolean showKw = (Boolean)dataResponse.get("showKw");
        boolean isMissingData = false;
        // Adds each point's unit string to its map, which becomes the Entry data in inputData, and
        // sets isMissingData if any point is flagged missing with a kwh of exactly 0. A missing
        // flag with a nonzero value does not count.
        for(int i = 0 ; i < data.size() ; i++){
            Map d =  (Map)data.get(i);
            d.put("units",showKw?"(kW)":"度(kWh)");
            boolean mssingData = Integer.parseInt(d.get("isMssingData").toString())==1;
            float kwh = Float.valueOf(String.valueOf(d.get("kwh")));
            if(mssingData){
                if(kwh==0){
                    isMissingData = true;
                }
            }
        }
        // The left and bottom margins depend on the unit text: 2dp and 25dp for kW, -8dp and 40dp
        // for the longer kWh label.
        lineYAxisTextView.setText(showKw?"(kW)":"度(kWh)");
        FrameLayout.LayoutParams rLayoutParams= (FrameLayout.LayoutParams) lineYAxisTextView.getLayoutParams();
        rLayoutParams.leftMargin= appGlobals.dpToPx(getActivity(),showKw?2:-8);
        rLayoutParams.bottomMargin= appGlobals.dpToPx(getActivity(),showKw?25:40);
        lineYAxisTextView.setLayoutParams(rLayoutParams);

        usageChart.setVisibility(View.VISIBLE);
        // clear() drops any earlier data so a second call does not mix old points into the new
        // chart.
        usageChart.clear();
        final DetailsMarkerView detailsMarkerView = new DetailsMarkerView(getActivity());
        detailsMarkerView.setChartView(usageChart);

        usageChart.setDetailsMarkerView(detailsMarkerView);
        usageChart.setRoundMarker(new RoundMarker(getActivity()));

        final int startColor = 0xff4481EB;
        final int endColor = 0xff2159AA;
        final int gradientColors[] = {startColor, endColor};
        final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        usageChart.setDrawGridBackground(false);

        usageChart.setScaleEnabled(false);

        usageChart.setTouchEnabled(true);
        usageChart.setDragEnabled(false);
        usageChart.setHorizontalScrollBarEnabled(true);
        usageChart.setDrawGridBackground(false);
        // onValueSelected rebuilds the details and round markers only when the chart reports it
        // has none, then highlights the tapped value again so the marker shows.
        usageChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry e, Highlight h) {

                if (usageChart.hasNoMarkers()) {
                    DetailsMarkerView detailsMarkerView = new DetailsMarkerView(getActivity());
                    detailsMarkerView.setChartView(usageChart);
                    usageChart.setDetailsMarkerView(detailsMarkerView);
                    usageChart.setRoundMarker(new RoundMarker(getActivity()));
                    usageChart.highlightValue(h);

                }
            }

            @Override
            public void onNothingSelected() {

                // When the chart clears its highlight, opens the usage detail screen for the
                // current number; openAmi does nothing until loadBills has stored lastTotalAmount.
                openAmi( currentElectric.get("electricNumber").toString());

            }
        });
        usageChart.getAxisLeft().setDrawAxisLine(false);
        usageChart.getAxisLeft().setDrawGridLines(true);
        usageChart.getAxisLeft().setGridColor(whiteColor);
        usageChart.getAxisLeft().setTextColor(axisTextColor);
        // Starting the left axis at 0 keeps zero-usage points on the baseline; setSpaceTop(10f)
        // adds 10 percent headroom above the largest value.
        usageChart.getAxisLeft().setAxisMinimum(0);

        usageChart.getAxisRight().setDrawAxisLine(false);
        usageChart.getAxisRight().setDrawGridLines(false);
        usageChart.getAxisRight().setTextColor(Color.WHITE);

        usageChart.getAxisRight().setEnabled(false);
        usageChart.getAxisLeft().setSpaceTop(10f);
        usageChart.getAxisLeft().setLabelCount(5);

        usageChart.getXAxis().setDrawAxisLine(false);
        usageChart.getXAxis().setTextColor(axisTextColor);
        XAxis topAxis = usageChart.getXAxis();
        topAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        topAxis.setDrawGridLines(false);

        usageChart.getWidth();
        usageChart.getHeight();
        final Description description = new Description();
        description.setText("");
        description.setTextSize(10f);
        description.setTextColor(Color.WHITE);
        description.setPosition(appGlobals.dpToPx(getActivity(),100), appGlobals.dpToPx(getActivity(),20));
        usageChart.setDescription(description);
        final Legend l = usageChart.getLegend();
        // The legend array holds one entry per tag, plus a contract entry in kW mode, plus a grey
        // missing-data entry when needed, plus a date entry. For example, two tags in kW mode with
        // missing data give 5 slots: tag, tag, contract, missing, date.
        if(showKw){
            LegendEntry[] lgdEntrys = null;
            if(isMissingData){
                lgdEntrys = new LegendEntry[tags.size()+3];
            }else {
                lgdEntrys = new LegendEntry[tags.size()+2];
            }

            for(int i = 0 ; i < tags.size();i++)
            {
                LegendEntry lgdE = new LegendEntry();
                String tagText = "";
                int color = 0;
                // A tag outside 1 to 4 leaves an empty label and color 0, which is fully
                // transparent, so that legend entry draws nothing visible.
                int tagKey = (int)tags.get(i);
                switch (tagKey) {
                    case 1: tagText="離峰";  color=offPeakColor; break;
                    case 2: tagText="半尖峰";  color=semiPeakColor; break;
                    case 3: tagText="週六半尖峰";  color=weekSemiPeakColor; break;
                    case 4: tagText="尖峰";  color=peakColor; break;
                }
                lgdE.formColor = color;
                lgdE.label = tagText;
                lgdEntrys[i] = lgdE;
            }
            {
                LegendEntry lgdE = new LegendEntry();
                lgdE.formColor = contractColor;
                lgdE.label = "約定契約";
                lgdEntrys[tags.size()] = lgdE;
            }
            if(isMissingData){
                {
                    LegendEntry lgdE = new LegendEntry();
                    lgdE.formColor = Color.parseColor("#ABABAB");
                    lgdE.label = "資料待確認" ;
                    lgdEntrys[tags.size()+1] = lgdE;
                }
                {
                    // The date entry's alpha is 0, so only its text shows. The label slices
                    // billDate into year/month/day, so billDate needs at least eight characters or
                    // substring throws.
                    LegendEntry lgdE = new LegendEntry();
                    lgdE.formColor = Color.argb(0, 243, 208, 77);
                    lgdE.label = billDate.substring(0,4)+"/"+billDate.substring(4,6)+"/"+billDate.substring(6,8);

                    lgdEntrys[tags.size()+2] = lgdE;
                }
            }else {
                {
                    LegendEntry lgdE = new LegendEntry();
                    lgdE.formColor = Color.argb(0, 243, 208, 77);
                    lgdE.label = billDate.substring(0,4)+"/"+billDate.substring(4,6)+"/"+billDate.substring(6,8);
                    lgdEntrys[tags.size()+1] = lgdE;
                }

            }

            l.setCustom(lgdEntrys);
        }else {
            LegendEntry[] lgdEntrys = null;
            if(isMissingData){

                lgdEntrys = new LegendEntry[tags.size()+2];

            }else {

                lgdEntrys = new LegendEntry[tags.size()+1];
            }
            for(int i = 0 ; i < tags.size();i++){
                LegendEntry lgdE = new LegendEntry();
                String tagText = "";
                int color = 0;
                int tagKey = (int)tags.get(i);
                switch (tagKey) {
                    case 1: tagText="離峰";  color=offPeakColor; break;
                    case 2: tagText="半尖峰";  color=semiPeakColor; break;
                    case 3: tagText="週六半尖峰";  color=weekSemiPeakColor; break;
                    case 4: tagText="尖峰";  color=peakColor; break;
                }
                lgdE.formColor = color;
                lgdE.label = tagText;
                lgdEntrys[i] = lgdE;
            }
            if(isMissingData){
                {
                    LegendEntry lgdE = new LegendEntry();
                    lgdE.formColor = Color.parseColor("#ABABAB");
                    lgdE.label = "資料待確認" ;
                    lgdEntrys[tags.size()] = lgdE;
                }
                {
                    LegendEntry lgdE = new LegendEntry();
                    lgdE.formColor = Color.argb(0, 243, 208, 77);
                    lgdE.label = billDate.substring(0,4)+"/"+billDate.substring(4,6)+"/"+billDate.substring(6,8);
                    lgdEntrys[tags.size()+1] = lgdE;
                }
            }else {

                {
                    LegendEntry lgdE = new LegendEntry();
                    lgdE.formColor = Color.argb(0, 243, 208, 77);
                    lgdE.label = billDate.substring(0,4)+"/"+billDate.substring(4,6)+"/"+billDate.substring(6,8);
                    lgdEntrys[tags.size()] = lgdE;
                }
            }

            l.setCustom(lgdEntrys);
        }

        l.setForm(Legend.LegendForm.CIRCLE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

        usageChart.setExtraBottomOffset(10);
        // inputData also sets the x-axis label formatter; data must be installed before
        // setVisibleXRangeMaximum so the range applies to these points.
        LineData data1 = inputData(usageChart, data, showKw);
        usageChart.setData(data1);
        usageChart.setVisibleXRangeMaximum(maxShow);
        // Scrolling to x = data.size() shows the latest maxShow points first, which matches the
        // seek bar starting at its maximum below.
        usageChart.moveViewToX(data.size());
        usageChart.invalidate();

        // The seek bar range equals the number of window positions. With 96 points and maxShow 12,
        // max is 84 and progress starts at 84.
        usageSeekBar.setMax(data.size()-maxShow);
        usageSeekBar.setProgress(usageSeekBar.getMax());
        usageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
                // the bar's right end shows the latest points
                int rProg = usageSeekBar.getMax() - progress;
                // Since max is data.size() - maxShow, this reduces to mxxx = progress. With 96
                // points and maxShow 12, progress 84 gives rProg 0 and x 84, the last twelve
                // points; progress 0 gives rProg 84 and x 0.
                int mxxx = data.size() - rProg - maxShow;
                usageChart.moveViewToX(mxxx);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Touches farther than 20dp from any point do not highlight a value.
        usageChart.setMaxHighlightDistance(20);

        return usageChart;
    }

    /**
     * Turns point maps into LineData: the usage line is cut into one data set per run of equal
     * timeSlotCode so each run gets its slot color, and in kW mode a dashed contract line is
     * added. Each point map gains an "isOOP" flag that is true when kwh exceeds contract.
     */
    private LineData inputData(LineChart chart, ArrayList data, boolean showKw) {
        // Starts at -1 so the first point always counts as a slot change, but nothing is closed
        // then because no segment holds points yet.
        int current = -1;
        ArrayList lineValues = new ArrayList();
        ArrayList contractLineValues = new ArrayList();
        ArrayList markerValues = new ArrayList();
        ArrayList lineDataSets = new ArrayList();

        List<String> mDatas = new ArrayList<String>();
        float contractValue = 0;
        for (int i = 0; i < data.size(); i++) {
            Map d = (Map) data.get(i);
            int original_type = (Integer) d.get("timeSlotCode");

            String starttime = d.get("startTime").toString();

            // startTime is read as digits where characters 8 to 9 are the hour and 10 to 11 the
            // minute. A minute ending in 5, such as 15 or 45, gets an empty label, so only points
            // like 12:00 and 12:30 are labelled.
            String minuteStr = starttime.substring(11, 12);
            if(minuteStr.contains("5")){
                mDatas.add("");
            }else {
                mDatas.add(d.get("startTime").toString().substring(8, 10) +":"+ d.get("startTime").toString().substring(10, 12));
            }

            float val = Float.valueOf(String.valueOf(d.get("kwh")));
            // contractValue is overwritten on every point, so after the loop it holds the last
            // point's contract.
            contractValue = Float.valueOf(String.valueOf(d.get("contract")));
            // The flag is stored on the shared map, so the circle-color pass below and any marker
            // reading the Entry data see the same result.
            d.put("isOOP",val > contractValue);
            Entry contractValEntry = new Entry(i, contractValue);
            Entry newE = new Entry(i, val);

            newE.setData(d);
            contractValEntry.setData(d);
            // At a slot change, the new point is appended to the closing segment as well as
            // starting the next one, so adjacent colored lines meet. Codes 1,1,2,2 give segments
            // [p0,p1,p2] and [p2,p3].
            if (current != original_type) {
                // close the current segment at this point when the time slot changes
                if (lineValues.size() > 0) {

                    lineValues.size();
                    lineValues.add(newE);
                    lineDataSets.add(lineValues);
                    lineValues = new ArrayList();
                }
                current = original_type;
            }
            lineValues.add(newE);
            contractLineValues.add(contractValEntry);
            Entry markerEntry = new Entry(i, 3);
            markerValues.add(markerEntry);
        }

        lineValues.size();
        contractLineValues.size();
        // The last open segment is added after the loop; when data is empty this adds one empty
        // list, and the ds.get(0) read below would then throw.
        lineDataSets.add(lineValues);
        XAxis xAxis = chart.getXAxis();//获取x轴坐标
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//将坐标设置在X轴底部
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The axis can ask for x values beyond the label list, so the index wraps: with 96
                // labels, x = 97 shows label 1.
                return mDatas.get((int) value % mDatas.size());
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });



        int lineColor = 0;
        LineData dataSets = new LineData();
        for (int i = 0; i < lineDataSets.size(); i++) {
            ArrayList ds = (ArrayList) lineDataSets.get(i);

            // A segment's color comes from its first entry. A segment that closed at a slot change
            // ends with the next slot's first point, but that point is still drawn in this
            // segment's color.
            int timeSlotCode = (Integer) ((Map) ((Entry) ds.get(0)).getData()).get("timeSlotCode");
            if (timeSlotCode == 1) {
                lineColor = offPeakColor;
            } else if (timeSlotCode == 2) {
                lineColor = semiPeakColor;
            } else if (timeSlotCode == 3) {
                lineColor = weekSemiPeakColor;
            } else if (timeSlotCode == 4) {
                lineColor = peakColor;
            } else {
                lineColor = 0;
            }
            int[] hollowColors = new int [ds.size()];
            for (int k = 0; k < ds.size(); k++) {
                Map d =  (Map)((Entry)ds.get(k)).getData();

                // Circle colors are per point: in kW mode a point over contract is red, otherwise
                // it uses the line color. The grey override below wins whenever a point is flagged
                // missing and its kwh is 0.
                boolean isOOP = (Boolean) d.get("isOOP");
                if(showKw){
                    hollowColors[k] = (isOOP?Color.RED:lineColor);
                }else {
                    hollowColors[k] = lineColor;
                }

                boolean mssingData = Integer.parseInt(d.get("isMssingData").toString())==1;

                float kwh = Float.valueOf(String.valueOf(d.get("kwh")));
                if(mssingData){
                    if(kwh==0){

                        hollowColors[k] = Color.parseColor("#ABABAB");
                    }
                }
            }
            LineDataSet lineDataSet = new LineDataSet(ds, "" + timeSlotCode);
            lineDataSet.setDrawValues(true);
            lineDataSet.setColor(lineColor);

            lineDataSet.setCircleColors(hollowColors);
            // The circle hole has alpha 0, so circles draw as rings over the filled area.
            lineDataSet.setCircleColorHole(Color.argb(0, 243, 208, 77));
            lineDataSet.setValueTextColor(lineColor);
            lineDataSet.setLineWidth(1);
            lineDataSet.setCircleRadius(3);
            lineDataSet.setDrawValues(false);
            lineDataSet.setValueTextSize(10);
            lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            lineDataSet.setHighlightEnabled(true);
            lineDataSet.setHighLightColor(Color.argb(0, 0, 0, 0));


            // The fill fades from white at the bottom up to the line color.
            int startColor = Color.rgb(255, 255, 255);
            final int gradientColors1[] = {startColor, lineColor};
            final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors1);
            lineDataSet.setFillDrawable(gradientDrawable);
            lineDataSet.setDrawFilled(true);
            dataSets.addDataSet(lineDataSet);
        }



        LineDataSet markerDataSet = new LineDataSet(markerValues, "");
        // The contract line reuses each point's contract value at the same x, so a contract that
        // changes over time draws as a stepped dashed line. Its circles and fill are switched off.
        LineDataSet contractLineDataSet = new LineDataSet(contractLineValues, "約定契約");

        contractLineDataSet.setDrawValues(true);

        contractLineDataSet.setColor(contractColor);
        contractLineDataSet.setCircleColor(contractColor);
        contractLineDataSet.setCircleColorHole(contractColor);
        contractLineDataSet.setValueTextColor(contractColor);
        contractLineDataSet.enableDashedLine(20, 5 , 0);
        contractLineDataSet.setDrawCircles(false);
        contractLineDataSet.setDrawCircleHole(false);

        contractLineDataSet.setDrawValues(false);
        contractLineDataSet.setValueTextSize(10);
        contractLineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        contractLineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        contractLineDataSet.setHighlightEnabled(true);
        contractLineDataSet.setHighLightColor(Color.argb(0, 0, 0, 0));


        int startColor = Color.rgb(255, 255, 255);
        final int gradientColors1[] = {startColor, contractColor};
        final GradientDrawable gradientDrawable1 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors1);
        contractLineDataSet.setFillDrawable(gradientDrawable1);
        contractLineDataSet.setDrawFilled(false);



        // The contract line joins the chart only in kW mode, matching the legend, which lists the
        // contract entry only in that mode.
        if(showKw){
            dataSets.addDataSet(contractLineDataSet);

            {
                LimitLine ll1 = new LimitLine(contractValue, "");
                ll1.setLineColor(contractColor);
                chart.getAxisLeft();
            }
        }

        return dataSets;
    }

    /**
     * Loads the stored list of electricity numbers. A non-empty list goes to refreshCustomer; an
     * empty one switches the screen to the introduction state.
     */
    public final void loadElectricList() {
        if (prefs.hasExtra("electricList")) {
            electricList = (ArrayList) prefs.getExtra("electricList", getActivity());
        }
        electricList.clear();

        appGlobals.getStringPreference("goToUpdate", getActivity());
        electricList.size();
        if (electricList.size() != 0) {
            refreshCustomer();
        } else {
            // Introduction state: hides the bill, customer and usage cards, shows the info texts
            // and only the first mascot, whose button asks the user to log in.
            billLayout.setVisibility(View.GONE);
            custLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            amiLayout.setVisibility(View.GONE);
            moscotLayout1.setVisibility(View.VISIBLE);
            moscotLayout2.setVisibility(View.GONE);
            moscotLayout3.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the title arrays, chooses currentElectric and sets every card's visibility for it,
     * then requests usage data and the latest bill. It reads electricList from prefs again, so a
     * picker choice saved just before this call is honored.
     */
    private void refreshCustomer() {
        if (prefs.hasExtra("electricList")) {
            electricList = (ArrayList) prefs.getExtra("electricList", getActivity());
        }
        electricList.size();
        ElectricTitles = new String[electricList.size()];
        ElectricNumbers = new String[electricList.size()];
        // A title is the electricName, or a fixed prefix when verifiedLevel is -1, followed by the
        // nickname in parentheses, or the address parts 3 and 4 if the nickname is empty. Nickname
        // "" with address parts "A" and "B" gives "(AB)". The title is also written into the map
        // for the picker adapter.
        for (int i = 0; i < electricList.size(); i++) {
            HashMap map = (HashMap) electricList.get(i);
            String eNum = map.get("electricNumber").toString();
            String vl = map.get("verifiedLevel").toString();
            String enick = map.get("nickname").toString();
            String electric_addr = map.get("electricAddr3").toString() + map.get("electricAddr4").toString();

            String finalElt = "";
            if (enick.equals("")) {
                finalElt = "(" + electric_addr + ")";
            } else {
                finalElt = "(" + enick + ")";
            }
            String ami = map.get("ami").toString();

            if ("-1".equals(vl)) {
                ElectricTitles[i] = "已過戶" + finalElt;
                ElectricNumbers[i] = eNum;
                map.put("title", "已過戶" + finalElt);
            } else {
                ElectricTitles[i] = map.get("electricName").toString() + finalElt;
                ElectricNumbers[i] = eNum;
                map.put("title", map.get("electricName").toString() + finalElt);
            }
            // The entry whose number equals the saved customNo preference becomes current; if
            // several match, the last one wins.
            if (eNum.equals(appGlobals.getStringPreference("customNo", getActivity()))) {
                currentElectric = map;
            }
        }
        // Falls back to the first entry only when nothing was ever selected. currentElectric is
        // not reset at the top, so a missing match keeps the previous selection; an empty list
        // would make get(0) throw here.
        if (currentElectric == null) {
            currentElectric = (HashMap) electricList.get(0);
        }

        custNameTextView.setText( currentElectric.get("electricName").toString());
        custAddrTextView.setText(currentElectric.get("electricAddr").toString());

        custNoTextView.setText(InputValidator.formatBarcode(currentElectric.get("electricNumber").toString()));
        // The tag carries the raw number, while the text shows the formatted one; requestUsage and
        // loadBills read the tag for their request bodies, so it must be set before they run.
        custNoTextView.setTag(currentElectric.get("electricNumber").toString());
        outageIdTextView.setText("輪停組別  ");
        String ami = currentElectric.get("ami").toString();
        String authLevel = currentElectric.get("verifiedLevel").toString();

        custLayout.setVisibility(View.VISIBLE);
        billLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);

        moscotLayout1.setVisibility(View.GONE);

        custFlagImageView.setVisibility(View.INVISIBLE);
        custFlagTextView.setVisibility(View.INVISIBLE);
        // Levels 1 and 9 show the verified flag and hide the prompts; -1 also hides the bill card;
        // any other level lets updateAccountStatusViews pick a prompt.
        if (authLevel.equals("1") || authLevel.equals("9")) {
            custFlagImageView.setVisibility(View.VISIBLE);
            custFlagTextView.setVisibility(View.VISIBLE);
            moscotLayout2.setVisibility(View.GONE);
            moscotLayout3.setVisibility(View.GONE);
        } else {
            if (authLevel.equals("-1")) {
                moscotLayout1.setVisibility(View.GONE);
                moscotLayout2.setVisibility(View.GONE);
                moscotLayout3.setVisibility(View.GONE);
                billLayout.setVisibility(View.GONE);
            } else {
                updateAccountStatusViews();
            }
        }

        amiFlagView.setVisibility(ami.equals("true") ? View.VISIBLE : View.GONE);

        // Usage is requested only for numbers with a smart meter ("true") at level 1 or 9, asking
        // for quarter-hour data with a visible window of 12 points.
        if (ami.equals("true") && (authLevel.equals("1") || authLevel.equals("9"))) {

            int startHour = 24;
            int hourInterval = 12;

            requestUsage("quater",startHour,hourInterval);
            amiLayout.setVisibility(View.VISIBLE);
        } else {
            amiLayout.setVisibility(View.GONE);
        }
        // Runs for every selection; loadBills itself skips numbers whose level is -1.
        loadBills();
    }

    /**
     * Chooses the verification prompt for the current number from the member data. An empty member
     * name opens the update dialog instead. If the member name equals the electricity name, a
     * stored ID hash shows mascot 3, otherwise an employer id shows mascot 2, otherwise mascot 3.
     * On a name mismatch, an employer id shows mascot 2 and no employer id shows mascot 3.
     */
    public final void updateAccountStatusViews() {
        String uidSha = currentElectric.get("idNumberSha").toString();
        String empid = currentElectric.get("employerId").toString();
        String electricName = currentElectric.get("electricName").toString();
        Map memberData = (Map) prefs.getExtra("memberData", getActivity());
        String userName = memberData.get("username").toString();
        ArrayList empList = (ArrayList) memberData.get("empIdList");
        memberData.get("idNumber").toString();
        if (userName.equals("")) {
            ElectricDialogs.showMemberUpdateDialog(getActivity(), "會員姓名");
        } else {

            moscotLayout2.setVisibility(View.GONE);
            moscotLayout3.setVisibility(View.GONE);

            if (userName.equals(electricName)) {
                if (!uidSha.equals("")) {
                    try {
                        moscotLayout3.setVisibility(View.VISIBLE);
                    } catch (Exception e) {

                    }
                } else if(!empid.equals(""))  {
                    moscotLayout2.setVisibility(View.VISIBLE);
                } else {

                    moscotLayout3.setVisibility(View.VISIBLE);

                }

            } else {

                if (!empid.equals("")) {
                    moscotLayout2.setVisibility(View.VISIBLE);
                } else {

                    moscotLayout3.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Runs when the mascot 3 button is tapped and walks the same name, hash and employer checks as
     * updateAccountStatusViews to pick a dialog. Combinations that match none of the branches,
     * such as a matching ID hash, open nothing.
     */
    public final void handleVerifyAction() {
        String uidSha = currentElectric.get("idNumberSha").toString();
        String empid = currentElectric.get("employerId").toString();
        String electricName = currentElectric.get("electricName").toString();
        Map memberData = (Map) prefs.getExtra("memberData", getActivity());
        String userName = memberData.get("username").toString();
        String idNumber = memberData.get("idNumber").toString();
        if (userName.equals("")) {
            ElectricDialogs.showMemberUpdateDialog(getActivity(), "會員姓名");
        } else {

            if (userName.equals(electricName)) {
                if (!uidSha.equals("")) {
                    try {

                        // The stored idNumberSha is compared with IdHasher.hash of the member's
                        // idNumber. An empty idNumber opens the update dialog; a different hash
                        // opens the change dialog in "edit" mode. Any exception from hashing or
                        // the dialogs is swallowed.
                        String newSha = IdHasher.hash(idNumber);

                        if (idNumber.equals("")) {
                            ElectricDialogs.showMemberUpdateDialog(getActivity(), "身分證字號");
                        } else if (!uidSha.equals(newSha)) {
                            ElectricDialogs.showIdNumberChangeDialog(getActivity(), currentElectric, "edit");
                        }
                    } catch (Exception e) {

                    }
                } else if(empid.equals("")) {
                    // With no stored hash and no employer id, the change dialog opens in "add"
                    // mode; with an employer id nothing opens here.
                    ElectricDialogs.showIdNumberChangeDialog(getActivity(), currentElectric, "add");
                }
            } else if (empid.equals("")) {
                ElectricDialogs.showNameMismatchDialog(getActivity(), currentElectric);
            }
        }
    }

    /**
     * Posts to api/ami/ plus the request code. Only "quater" responses are drawn, with
     * hourInterval used as the chart's visible point count.
     */
    private void requestUsage(String usageRequestCode, int startHour, int hourInterval) {
        // billDate is computed first because both the request's "date" field and the chart legend
        // use it.
        computeBillDate();
        loadingDialog.show();
        RequestTask request = new RequestTask();
        HashMap usageData = new HashMap();
        usageData.put("custNo", custNoTextView.getTag().toString());
        // The date is sent only for codes containing "quater" or "hour".
        if(usageRequestCode.contains("quater")||usageRequestCode.contains("hour")){
            usageData.put("date", billDate);
        }

        request.execute("POST", "api/ami/" + usageRequestCode, appGlobals.getStringPreference("access_token", getActivity()), usageData, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {

                try {
                    int returnCode = (Integer) result.get("code");
                    if (returnCode != 1) {
                        appGlobals.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    } else {

                        // A successful response can carry a null "data", which converts to the
                        // string "null"; that case leaves the chart untouched.
                        if (!result.get("data").toString().equals("null")) {

                            Map resultData = (Map) result.get("data");

                            if(usageRequestCode.contains("quater")){
                                ArrayList tags = (ArrayList)resultData.get("tags");
                                LineChart usageCharts = drawUsageChart( resultData, hourInterval);
                            }
                        }
                    }
                } catch (Exception e) {

                    getLogTag();
                    Log.getStackTraceString(e);
                    // The error text needs getResources(), which only works while the fragment is
                    // attached, so a response arriving after detach shows no dialog.
                    if (isAdded()) {
                        appGlobals.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-api/ami/" + usageRequestCode);
                    }
                }

                // Dismissed after both success and caught errors, so the spinner never stays up on
                // a failed parse.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
            }
        });





    }
    /**
     * Phone numbers matching ElectricTitles by index; both arrays are sized in refreshCustomer.
     */
    public String[] ElectricNumbers = {""};
    /**
     * Opens a dialog listing the stored numbers with a search box, an add button and a close
     * button. Picking a usable entry saves it as customNo and refreshes the screen; the adapter is
     * told which number is current.
     */
    public void showElectricPicker() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.layout_enumber_dialog_v2);
        final LinearLayout rootLayout_elec = dialog.findViewById(R.id.root_layout);
        appGlobals.attachTouchListenerRecursive(rootLayout_elec);

        ((TextView) dialog.findViewById(R.id.title)).setText("請選擇電號");

        FrameLayout addBtn = dialog.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ENubmerAddV3Activity.class));
                dialog.dismiss();
            }
        });

        LinearLayout close_btn = dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ListView listView = (ListView) dialog.findViewById(R.id.number_listView);
        // Writes titles at index i, so the arrays must be at least as long as electricList, which
        // refreshCustomer guarantees when it ran on the same list.
        for (int i = 0; i < electricList.size(); i++) {

            Map map = (Map) electricList.get(i);
            String eNum = map.get("electricNumber").toString();
            String vl = map.get("verifiedLevel").toString();
            String enick = map.get("nickname").toString();
            String electric_addr = map.get("electricAddr3").toString() + map.get("electricAddr4").toString();

            String finalElt = "";
            if (enick.equals("")) {
                finalElt = "(" + electric_addr + ")";
            } else {
                finalElt = "(" + enick + ")";
            }

            Objects.toString(map.get("title"));
            if ("-1".equals(vl)) {

                ElectricTitles[i] = "已過戶" + finalElt;
                ElectricNumbers[i] = eNum;
                map.put("title", "已過戶" + finalElt);
            } else {

                ElectricTitles[i] = map.get("electricName").toString() + finalElt;
                ElectricNumbers[i] = eNum;
                map.put("title", map.get("electricName").toString() + finalElt);
            }

        }

        // The adapter keeps a reference to filteredElectricList, so later searches clear and
        // refill this same list rather than replacing it.
        filteredElectricList.clear();
        filteredElectricList.addAll(electricList);
        final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(getActivity(), filteredElectricList, currentElectric.get("electricNumber").toString());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // The position refers to the filtered list, so after a search it is not an index
                // into electricList.
                Map map = (Map) filteredElectricList.get(position);
                String authLevel = map.get("verifiedLevel").toString();
                String elctNumber = map.get("electricNumber").toString();
                // A number at level -1 cannot be selected: an alert appears, and confirming it
                // only hides the bill card while the selection stays as it was.
                if ("-1".equals(authLevel)) {
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。")
                            .setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    billLayout.setVisibility(View.GONE);
                                }
                            })
                            .show();

                } else {

                    // The preference is saved before refreshCustomer, because refreshCustomer
                    // picks the current entry by reading customNo.
                    appGlobals.savePreference("customNo", elctNumber, getActivity());
                    refreshCustomer();

                }
            }
        });
        final EditText searchEditText = (EditText) dialog.findViewById(R.id.search_editText);
        final LinearLayout noDataZone = dialog.findViewById(R.id.nodata_zone);
        TextView searchButton = dialog.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                noDataZone.setVisibility(View.GONE);
                String keyword = searchEditText.getText().toString();

                // An empty keyword restores the full list. Otherwise an entry is kept when its
                // address, name, number or nickname contains the keyword as a case-sensitive
                // substring; "12" keeps any number containing 12.
                if (keyword.equals("")) {
                    filteredElectricList.clear();
                    filteredElectricList.addAll(electricList);
                } else {
                    filteredElectricList.clear();

                    for (int i = 0; i < electricList.size(); i++) {
                        Map bData = (Map) electricList.get(i);
                        boolean isAddrMatch = bData.get("electricAddr").toString().contains(keyword);
                        boolean isNameMatch = bData.get("electricName").toString().contains(keyword);
                        boolean isENumberMatch = bData.get("electricNumber").toString().contains(keyword);

                        boolean isNickmatch = bData.get("nickname").toString().contains(keyword);

                        if (isAddrMatch || isNameMatch || isENumberMatch || isNickmatch) {
                            filteredElectricList.add(bData);
                        }
                    }
                }

                // The no-data message appears only when the search kept nothing.
                noDataZone.setVisibility(filteredElectricList.size()==0?View.VISIBLE:View.GONE);
                adapter.notifyDataSetChanged();
                appGlobals.hideKeyboard(searchEditText);
            }
        });



        dialog.show();

    }

    /**
     * Posts the device id and current number to api/home/bills and fills the bill card. It
     * requires a non-empty list and skips level -1 numbers.
     */
    public final void loadBills() {

        if (electricList.size() != 0) {
            String authLevel = currentElectric.get("verifiedLevel").toString();
            if (!"-1".equals(authLevel)) {
                loadingDialog.show();
                RequestTask request = new RequestTask();
                HashMap map = new HashMap();
                map.put("deviceId", appGlobals.getAndroidId());
                map.put("customNo", custNoTextView.getTag().toString());
                request.execute("POST", "api/home/bills", appGlobals.getStringPreference("access_token", getActivity()), map, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {

                        try {

                            int returnCode = (Integer) result.get("code");
                            // On a failure code the card is reset to its bare labels and the
                            // status tag is cleared, so figures from a previously selected number
                            // do not remain.
                            if (returnCode != 1) {


                                appGlobals.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                                if (billDetailLayout != null) billDetailLayout.setVisibility(View.INVISIBLE);
                                billMonthTextView.setText("應繳金額");
                                billPeriodTextView.setText("計費期間 ");
                                billAmountTextView.setText("");
                                billDueDayTextView.setText("繳費期限");
                                billKwTextView.setText("");
                                billLastMonthKwTextView.setText( "");
                                billLastYearKwTextView.setText( "");
                                billStatusTextView.setTag("");
                            } else {


                                Map resultData = (Map) result.get("data");

                                String paid = resultData.get("status").toString();
                                String amt = resultData.get("lastTotalAmount").toString();
                                // openAmi checks for this key, so the usage detail screen opens
                                // only after a bill load has succeeded for the current selection.
                                currentElectric.put("lastTotalAmount",amt);
                                billMonthTextView.setText(resultData.get("chargeDateText").toString()+"應繳金額");
                                billPeriodTextView.setText("計費期間 " + resultData.get("period").toString());
                                billAmountTextView.setText(resultData.get("totalAmount").toString());
                                billDueDayTextView.setText("繳費期限 " + resultData.get("payDueDateText").toString());
                                billKwTextView.setText(resultData.get("kwh").toString());
                                billLastMonthKwTextView.setText( resultData.get("theLast2Kwh").toString());
                                billLastYearKwTextView.setText( resultData.get("lastKwh").toString());
                                billStatusTextView.setTag(paid);
                                // For the unpaid status the text becomes 立即繳費 with a 30dp arrow
                                // icon; onClick compares against that exact text to open payment,
                                // so both literals must change together.
                                if ("未繳".equals(paid)) {
                                    billStatusTextView.setText("立即繳費");
                                    Drawable nav_up=getActivity().getResources().getDrawable(R.drawable.icon_back_arrow_right_blue);
                                    nav_up.setBounds(0, 0, appGlobals.dpToPx(getActivity(),30), appGlobals.dpToPx(getActivity(),30));
                                    billStatusTextView.setCompoundDrawables(null, null, nav_up, null);
                                    billStatusTextView.setTextColor(getResources().getColor(R.color.default_green));

                                } else {
                                    billStatusTextView.setText(paid);
                                    billStatusTextView.setTextColor(getResources().getColor(R.color.text_dark));
                                    billStatusTextView.setCompoundDrawables(null, null, null, null);
                                }
                                outageIdTextView.setText("輪停組別 " + resultData.get("outageId").toString());

                            }
                        } catch (Exception e) {
                            if (isAdded())
                                appGlobals.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-api/home/bills");
                        }

                        loadingDialog.dismiss();
                        getLogTag();
                    }

                    @Override
                    public void loginTimeOut(Map result) {
                        loadingDialog.dismiss();
                    }
                });
            }

        }
    }

    /**
     * Writes yesterday's date into billDate as year, two-digit month and two-digit day.
     */
    private void computeBillDate() {
        Calendar today=Calendar.getInstance();
        today.get(Calendar.HOUR_OF_DAY);
        // Moves back one day before reading the fields; Calendar.add carries across month and
        // year, so on the first of a month the result is the last day of the previous month.
        today.add(Calendar.DAY_OF_MONTH,  -1);
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);


        int day=today.get(Calendar.DAY_OF_MONTH);
        today.get(Calendar.DAY_OF_WEEK);

        String yyyy=""+year;
        String mm="";
        // Calendar.MONTH is zero-based, so month index 8 becomes 9 and is padded to "09"; a day of
        // 5 becomes "05", keeping billDate at eight digits.
        int actMonth = month+1;
        mm = actMonth<10?("0"+actMonth):(""+actMonth);
        String dd="";
        dd =day<10?"0"+day:""+day;
        billDate = yyyy +""+ mm +""+dd;

    }

    /**
     * Starts the usage detail screen as single-top with the number and last bill amount; without a
     * stored lastTotalAmount the call returns without doing anything.
     */
    public void openAmi (String numberStr) {
        Intent intent = new Intent(getActivity(), BillAmiV3Activity.class);
        intent.putExtra("customNo", numberStr);

        if(currentElectric.containsKey("lastTotalAmount")) {
            intent.putExtra("lastTotalAmount", String.valueOf(currentElectric.get("lastTotalAmount")));
            intent.putExtra("toAmi", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Requests the first page of five news items of all types and renders them through showNews.
     */
    public final void loadNews() {
        loadingDialog.show();
        RequestTask request = new RequestTask();
        HashMap nMap = new HashMap();
        nMap.put("page", "1");
        nMap.put("size", "5");
        nMap.put("type", "all");
        request.execute("POST", "common/newsList", appGlobals.getStringPreference("access_token", getActivity()), nMap, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {


                try {

                    int returnCode = (Integer) result.get("code");
                    if (returnCode != 1) {
                        appGlobals.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    } else {
                        // showNews gets the whole response and reads its "data" list itself.
                        if (!result.get("data").toString().equals("null"))
                            showNews(result);


                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        appGlobals.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-common/newsList");
                    }
                }

                loadingDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
            }
        });

    }

    /**
     * Fetches banners without the loading dialog, stores them, installs a looping adapter and
     * starts auto-play; a login timeout is ignored here.
     */
    public final void loadBanners() {
        RequestTask request = new RequestTask();
        HashMap nMap = new HashMap();
        request.execute("POST", "common/banners", appGlobals.getStringPreference("access_token", getActivity()), nMap, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {

                try {
                    int returnCode = (Integer) result.get("code");
                    if (returnCode != 1) {

                        appGlobals.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    } else {

                        ArrayList bannerList = (ArrayList) result.get("data");
                        // The list is saved under "bannerList" and captured by the click listener,
                        // which looks items up by the position the pager reports.
                        prefs.putExtra("bannerList", bannerList, getActivity());
                        getBannerPager(MainPageFragment.this).setAdapter(new BannerAdapter(MainPageFragment.getBannerPager(MainPageFragment.this), bannerList));
                        boolean isAccessibilityOn = ((AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
                        if (isAccessibilityOn) {
                            getBannerPager(MainPageFragment.this).resume();
                        }
                        getBannerPager(MainPageFragment.this).resume();
                        getBannerPager(MainPageFragment.this).setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(int pos) {
                                String link = ((Map) bannerList.get(pos)).get("linkUrl").toString();

                                // An empty linkUrl makes a banner inert. Links containing the
                                // facebook host open an external viewer; other links open
                                // externally when the isOpenBrowser boolean resource is true, or
                                // else in MainBannerInfoV3Activity with the url and a fill-width
                                // flag.
                                if (link.length() > 0) {
                                    if (link.contains("www.facebook.com")) {
                                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
                                    } else {
                                        if (getResources().getBoolean(R.bool.isOpenBrowser)) {
                                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
                                        } else {
                                            startActivity(new Intent(getActivity(), MainBannerInfoV3Activity.class).putExtra("type", "login").putExtra("url", link).putExtra("title", "活動資訊").putExtra("fillWidth", "true"));
                                        }
                                    }
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        appGlobals.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-common/banners");
                    }
                }

                getLogTag();
            }

            @Override
            public void loginTimeOut(Map result) {

            }
        });

    }

    /**
     * Replaces the news list with one inflated row per item, showing its date and title; tapping a
     * row opens it through openNews.
     */
    public final void showNews(Map listData) {
        LinearLayout newsView = rootView.findViewById(R.id.news_layout);

        newsList = (ArrayList) listData.get("data");
        // Old rows are removed first, so repeated loads do not stack duplicate rows.
        newsView.removeAllViews();
        for (int i = 0; i < newsList.size(); i++) {
            final Map map = (Map) newsList.get(i);
            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_main_news_v3_item, (ViewGroup) null);
            TextView posted_date_textView = convertView.findViewById(R.id.time_text);
            posted_date_textView.setText(map.get("newsDate").toString());
            TextView news_textView = convertView.findViewById(R.id.title_text);
            news_textView.setText(map.get("title").toString());
            // The two text views are hidden from accessibility, and the row gets one combined
            // description, so a screen reader announces date, title and the tap hint as a single
            // item.
            posted_date_textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            news_textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            StringBuffer desb = new StringBuffer();
            desb.append("日期:"+posted_date_textView.getText().toString()+",");
            desb.append(news_textView.getText().toString()+",");
            desb.append("輕觸兩下將會外開瀏覽器至範例公司網站");
            convertView.setContentDescription(desb.toString());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openNews(map);
                }
            });

            newsView.addView(convertView);
        }
    }

    /**
     * Handles the buttons registered in initViews. The mascot buttons lead to login, employer
     * verification or ID verification; the others open bill info, usage, payment or the number
     * picker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.moscot_go_btn2:
                ElectricDialogs.checkCustomerNo(getActivity(),currentElectric,"K2","edit");
                break;
            case R.id.moscot_go_btn3:
                handleVerifyAction();
                break;
            case R.id.moscot_go_btn1:
                showLoginRequiredDialog();
                break;
            case R.id.moscot_more_btn:

                // The more-info dialog builds three numbered notes; each OrderSpan covers the
                // whole text with its index and a 10dp value, and a green span marks a phrase,
                // such as offsets 4 to 13 in the first note and 25 to 31, the final six
                // characters, in the third.
                final Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
                dialog.setContentView(R.layout.layout_main_page_cust_alert_dialog_v3);

                TextView note1 = dialog.findViewById(R.id.note1_textView);
                TextView note2 = dialog.findViewById(R.id.note2_textView);
                TextView note3 = dialog.findViewById(R.id.note3_textView);
                {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    String msgStr = "可查看近兩年之歷史帳單資訊";
                    sb.append(msgStr);
                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.default_green));

                    OrderSpan colorSpan = new OrderSpan(1, ImageTool.dip2px(getActivity(), 10f));
                    sb.setSpan(colorSpan, 0, msgStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.setSpan(redSpan, 4, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Spannable spanMastStr = new SpannableString(sb);
                    note1.setText(spanMastStr);

                }

                {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    String msgStr = "若您有安裝智慧電表(通訊穩定)，可查看視覺化用電圖表";
                    sb.append(msgStr);
                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.default_green));

                    OrderSpan colorSpan = new OrderSpan(2, ImageTool.dip2px(getActivity(), 10f));
                    sb.setSpan(colorSpan, 0, msgStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.setSpan(redSpan, 19, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Spannable spanMastStr = new SpannableString(sb);
                    note2.setText(spanMastStr);

                }
                {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    String msgStr = "若您有其他相同統編及戶名之電號，綁定後即立刻升級，無需再次申請";
                    sb.append(msgStr);
                    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.default_green));

                    OrderSpan colorSpan = new OrderSpan(3, ImageTool.dip2px(getActivity(), 10f));
                    sb.setSpan(colorSpan, 0, msgStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.setSpan(redSpan, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Spannable spanMastStr = new SpannableString(sb);
                    note3.setText(spanMastStr);

                }

                FrameLayout sendBtn = dialog.findViewById(R.id.send_btn);
                LinearLayout closeBtn = dialog.findViewById(R.id.close_btn);
                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Dismisses first, then runs the same employer check as the mascot 2
                        // button.
                        ElectricDialogs.checkCustomerNo(getActivity(),currentElectric,"K2","edit");

                    }
                });
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.bill_info_textView:

                startActivity(new Intent(getActivity(), BillInfoV3Activity.class).putExtra("customNo",currentElectric.get("electricNumber").toString()));
                break;
            case R.id.ami_btn:
                openAmi(currentElectric.get("electricNumber").toString());
                break;

            case R.id.bill_status_textView:
                // The payment screen opens only while loadBills has set the unpaid action text;
                // paid or reset states fall through without action.
                if ("立即繳費".equals(billStatusTextView.getText().toString())) {
                    startActivity(new Intent(getActivity(), PaymentV3Activity.class).putExtra("customNo",currentElectric.get("electricNumber").toString()));
                }
                break;
            case R.id.picker_btn:
                showElectricPicker();
                break;

        }
    }

    /**
     * Copies every news field into a Bundle as a string, records "true" under the news id as a
     * preference key, then opens the link in an external viewer if there is one, or otherwise
     * NewsDetailActivity with the content as "loadData". A null field value would make toString
     * throw.
     */
    public void openNews(Map last_map) {
        Bundle bundle = new Bundle();
        Iterator iterator = last_map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            bundle.putString(key, last_map.get(key).toString());
        }

        appGlobals.savePreference(last_map.get("id").toString(), "true", getActivity());

        // A non-empty link returns early, so the detail screen is never opened for linked news.
        if (!String.valueOf(last_map.get("link").toString()).equals("")) {
            openUrl("最新消息",last_map.get("link").toString());
            return;
        }
        bundle.putString("loadData", last_map.get("content").toString());
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }
    /**
     * Hands the url to any app that can view it, through ACTION_VIEW.
     */
    public void openUrl(String title,String url) {

        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));

    }
    /**
     * Shows a non-cancelable prompt saying login is needed. OK opens the login screen and finishes
     * the host activity; cancel only dismisses.
     */
    private void showLoginRequiredDialog() {

        AlertDialog dialog=new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2)
                .create();
        dialog.setCancelable(false);
        // The custom layout is set on the window after show(), once the dialog has built its own
        // window, so the inflated view takes the place of the standard content.
        dialog.show();
        View layLogin = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3,null);
        dialog.getWindow().setContentView(layLogin);
        final TextView msg_textView = (layLogin.findViewById(R.id.msg_textView));
        {
            msg_textView.setText("此功能需登入才能使用");
        }

        final LinearLayout ok_btn = (layLogin.findViewById(R.id.ok_btn));
        final LinearLayout close_btn = (layLogin.findViewById(R.id.close_btn));
        final TextView close_textView = (layLogin.findViewById(R.id.close_textView));
        final TextView ok_textView = (layLogin.findViewById(R.id.ok_textView));
        ok_textView.setText(getResources().getString(R.string.dialog_btn_ok));
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // SINGLE_TOP with CLEAR_TOP reuses an existing login activity in the task and
                // removes anything above it; the host is finished so returning does not land on
                // this screen.
                startActivity(new Intent(getActivity(), LoginV3Activity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP));
                getActivity().finish();

            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }
    /**
     * Feeds banner images to the looping pager: getRealCount gives the true item count and
     * createView receives a real position within that count.
     */
    public class BannerAdapter extends LoopPagerAdapter {

        public ArrayList banners;

        public BannerAdapter(RollPagerView viewPager, ArrayList banners) {
            super(viewPager);
            this.banners = banners;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            RoundRectCornerImageView imageView = new RoundRectCornerImageView(container.getContext());
            // Each banner map must contain "img", "label" and "linkUrl"; a missing key makes
            // toString throw while the page is created.
            String img = ((Map) banners.get(position)).get("img").toString();
            String label = ((Map) banners.get(position)).get("label").toString();
            String link = ((Map) banners.get(position)).get("linkUrl").toString();
            // A content description is set only for banners with a link, naming where a double tap
            // leads; banners without links have none.
            if (link.length() > 0) {
                if (link.contains("www.facebook.com")) {
                    imageView.setContentDescription(label + ",輕觸兩下將會外開瀏覽器至Facebook網站");
                } else {
                    imageView.setContentDescription(label + ",輕觸兩下將會外開瀏覽器至範例公司網站");
                }
            }
            // The placeholder drawable shows until the remote image loads; FIT_XY then stretches
            // the image to fill the page without keeping its aspect ratio.
            Glide.with(container.getContext()).load(img).placeholder(R.drawable.main_afternoon_bg).into(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Both dimensions are MATCH_PARENT, so the image fills its page.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            return imageView;
        }

        @Override
        public int getRealCount() {
            return banners.size();
        }
    }


}
