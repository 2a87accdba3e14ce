/*
 * Drives the home tab. On creation it binds the layout's views and starts independent POST
 * requests for promotion banners and the five latest news items; the callbacks fill the views.
 * Once an electricity number is selected, setPickerData fills the customer block, picks which
 * prompt panel to show, and requests the bill summary and, for AMI numbers, a quarter-hour usage
 * chart. The selected entry is kept in custInfo and its raw number as the tag of custNo_textView,
 * and both must be set before the bill and chart requests read them. Picking another number in the
 * picker dialog saves it as the "customNo" preference and reruns setPickerData. Taps lead to other
 * activities or to the binding and verification dialogs.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.chart.MyLineChart;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.RoundMarker;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.LoopPagerAdapter;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.OnItemClickListener;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.RollPagerView;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.view.RoundRectCornerImageView;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


/**
 * Also acts as the click listener for the buttons wired in declare; onClick dispatches on the view
 * id.
 */
public class HomePreFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = HomePreFragment.class.getSimpleName();

    //    imageView
    private RollPagerView mRollViewPager;

    // layout
    public View home_View;
    /**
     * Three mascot prompt panels: panel 1 belongs to the no-number layout, and panels 2 and 3 are
     * the two prompts that checkStatus chooses between for a bound but unverified number.
     */
    public View moscot_layout1, moscot_layout2, moscot_layout3;
    public View cust_layout, info_layout, bill_layout, ami_layout;
    public TextView custName_textView, custAddr_textView, custNo_textView, outageId_textView;
    public TextView bill_month_textView, bill_period_textView, bill_info_textView, bill_amt_textView, bill_dueday_textView, bill_status_textView;
    public TextView info11_textView, info12_textView, info21_textView, info22_textView, info31_textView, info32_textView;
    public TextView bill_kw_textView, bill_lastMonth_kw_textView, bill_lastYear_kw_textView;
    /**
     * Parallel arrays: entry i of each describes electricList item i, as display text and raw
     * number. They start as a single empty string, and only setPickerData resizes them to the
     * list, which showBill depends on before it writes into them.
     */
    private String[] status_array = {""}, statusCodes = {""};
    /**
     * Shown or hidden per selected number: ami_flag follows the "ami" field, and the two cust_flag
     * views appear only for verifiedLevel 1 or 9.
     */
    public View ami_flag, cust_flag_imageView, cust_flag_textView;

    // button
    public Button moscot_go_btn1, moscot_go_btn2, moscot_go_btn3;
    public LinearLayout moscot_more_btn, ami_btn;
    public LinearLayout picker_btn, send_btn;

    // global
    public Activity mContext;
    public GlobalVariable globalVariable;
    /**
     * A single progress dialog shared by the news, bill and AMI requests; whichever callback
     * finishes first dismisses it.
     */
    public Dialog progress_dialog;
    /**
     * Process-wide holder read and written by key ("electricList", "bannerList", "memberData");
     * values pass through it as references returned by getExtra.
     */
    public ExtendedDataHolder extras;

    //    list
    public ArrayList electricList = new ArrayList();
    /**
     * Rows listed by the picker dialog. It is refilled in place from electricList, never replaced,
     * so the adapter, the search and the item-click handler all work on one object.
     */
    public ArrayList dataList = new ArrayList();
    /**
     * Currently selected number. The bill, chart, verification and navigation actions all read it,
     * and getHomeBillsData adds lastTotalAmount to it, which toAmiFragment requires.
     */
    public HashMap<String, Object> custInfo;
    public ArrayList<Map<String, Object>> newsList;

    /**
     * Scroll threshold compared by ScrollChangeListener.
     */
    public final static int ZERO = 0;

    /**
     * Line and legend colours for time-slot codes 1 to 4, in the order the field names give. Any
     * other code gets colour 0, which is fully transparent.
     */
    public int offPeakKwhColor = Color.rgb(146,222,139);
    public int halfPeakKwhColor = Color.rgb(254,151,0);
    public int satPeakKwhColor = Color.rgb(255,108,0);
    public int peakTimeKwhColor = Color.rgb(255,192,100);
    /**
     * Axis text colour: the same RGB as contractColor, written with an explicit full alpha.
     */
    public int asixColor = Color.argb(255, 2, 129, 116);
    public int contractColor = Color.rgb(2,129,116);

    /**
     * Day the quarter-hour chart covers, as yyyyMMdd from setQueryDate. setLineChart slices it at
     * 0–4, 4–6 and 6–8 for the legend, so it must hold at least eight characters before a chart is
     * drawn.
     */
    public String queryDate = "";
    public TextView lineXasix_textView, lineYasix_textView;
    public MyLineChart lineChart;
    public int gridColor = Color.rgb(255, 255, 255);
    /**
     * Horizontal scroll control for the chart; setLineChart maps its progress to the chart's
     * left-most visible x.
     */
    public SeekBar sb_normal;
    public Toast toast;

    /**
     * Inflates the layout and binds it synchronously in declare, so every view field is assigned
     * before any network callback started there can run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        home_View = inflater.inflate(R.layout.fragment_home_v2, container, false);
        declare();
        return home_View;
    }

    /**
     * Order matters here. extras and globalVariable come first because every later step uses them,
     * and progress_dialog must exist before getNewsData shows it. Every view that setPickerData
     * and its requests write is looked up before checkelectricList runs.
     */
    public void declare() {

        // global
        extras = ExtendedDataHolder.getInstance(getActivity());
        // The application object is cast directly, so the app must be running with GlobalVariable
        // as its Application class or this throws ClassCastException.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // On this first call the field is still null; the helper's return value replaces it.
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        // layout
        LinearLayout myView = (LinearLayout) home_View.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(myView);
        moscot_layout1 = home_View.findViewById(R.id.moscot_layout1);
        moscot_layout2 = home_View.findViewById(R.id.moscot_layout2);
        moscot_layout3 = home_View.findViewById(R.id.moscot_layout3);
        moscot_go_btn1 = (Button) home_View.findViewById(R.id.moscot_go_btn1);
        moscot_go_btn1.setOnClickListener(this);
        moscot_go_btn2 = (Button) home_View.findViewById(R.id.moscot_go_btn2);
        moscot_go_btn2.setOnClickListener(this);
        moscot_go_btn3 = (Button) home_View.findViewById(R.id.moscot_go_btn3);
        moscot_go_btn3.setOnClickListener(this);
        moscot_more_btn = (LinearLayout) home_View.findViewById(R.id.moscot_more_btn);
        moscot_more_btn.setOnClickListener(this);
        cust_layout = home_View.findViewById(R.id.cust_layout);
        info_layout = home_View.findViewById(R.id.info_layout);
        bill_layout = home_View.findViewById(R.id.bill_layout);
        ami_layout = home_View.findViewById(R.id.ami_layout);
        bill_month_textView = (TextView) home_View.findViewById(R.id.bill_month_textView);
        bill_period_textView = (TextView) home_View.findViewById(R.id.bill_period_textView);
        bill_info_textView = (TextView) home_View.findViewById(R.id.bill_info_textView);
        bill_amt_textView = (TextView) home_View.findViewById(R.id.bill_amt_textView);
        bill_dueday_textView = (TextView) home_View.findViewById(R.id.bill_dueday_textView);
        bill_status_textView = (TextView) home_View.findViewById(R.id.bill_status_textView);
        bill_info_textView.setOnClickListener(this); //詳單
        bill_kw_textView = (TextView) home_View.findViewById(R.id.bill_kw_textView);
        bill_lastMonth_kw_textView = (TextView) home_View.findViewById(R.id.bill_lastMonth_kw_textView);
        bill_lastYear_kw_textView = (TextView) home_View.findViewById(R.id.bill_lastYear_kw_textView);
        ami_btn = home_View.findViewById(R.id.ami_btn);
        ami_btn.setOnClickListener(this); // ami layout
        lineXasix_textView = (TextView) home_View.findViewById(R.id.lineXasix_textView);
        lineYasix_textView = (TextView) home_View.findViewById(R.id.lineYasix_textView);
        lineXasix_textView.setTextColor(asixColor);
        lineYasix_textView.setTextColor(asixColor);
        sb_normal = (SeekBar) home_View.findViewById(R.id.sb_normal);
        bill_status_textView.setOnClickListener(this);
        // Reset to one empty entry on every bind; setPickerData later swaps in arrays sized to the
        // list.
        status_array = new String[]{""};
        statusCodes = new String[]{""};
        mRollViewPager = (RollPagerView) home_View.findViewById(R.id.mRollViewPager); //首頁廣告

//        促銷輪播
        getBannersData();

//        picker
        picker_btn = (LinearLayout) home_View.findViewById(R.id.picker_btn);
        picker_btn.setOnClickListener(this);
        custName_textView = (TextView) home_View.findViewById(R.id.custName_textView);
        custAddr_textView = (TextView) home_View.findViewById(R.id.custAddr_textView);
        custNo_textView = (TextView) home_View.findViewById(R.id.custNo_textView);
        outageId_textView = (TextView) home_View.findViewById(R.id.outageId_textView);

        ami_flag = home_View.findViewById(R.id.ami_flag);
        cust_flag_imageView = home_View.findViewById(R.id.cust_flag_imageView);
        cust_flag_textView = home_View.findViewById(R.id.cust_flag_textView);

        // The bill and chart requests start from here only through setPickerData. The news request
        // and the static info texts below do not depend on the list.
        checkelectricList();
        getNewsData();
        setNoteInfo();
    }

    /**
     * Re-runs only the list check, without rebinding views or refetching banners and news.
     */
    public void checkData() {
        checkelectricList();
    }

    /**
     * Posts an empty body with the stored access token. On code 1 the banner list is cached in
     * extras under "bannerList" and shown in the rolling pager; on any other code the server
     * message is shown.
     */
    private void getBannersData() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        RequestTask body = new RequestTask();
        body.execute("POST", "common/banners", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    // A missing or non-integer code throws here and lands in the catch, which
                    // shows the generic error suffixed with the endpoint name.
                    int code = (int) result.get("code");
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    } else {
                        ArrayList bannerList = (ArrayList) result.get("data");
                        extras.putExtra("bannerList", bannerList, getActivity());
                        TestLoopAdapter adapter = new TestLoopAdapter(mRollViewPager, bannerList);
                        mRollViewPager.setAdapter(adapter);

                        // pos indexes bannerList directly, so the click listener and the adapter
                        // must share this same list.
                        mRollViewPager.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(int pos) {

                                String linkUrl = ((Map<String, Object>) bannerList.get(pos)).get("linkUrl").toString();
                                // An empty linkUrl makes the banner inert. A missing linkUrl key
                                // throws inside the click handler, which runs outside the
                                // request's try block.
                                if(linkUrl.length() > 0) {
                                    Intent intent = new Intent(getActivity(), MainBannerInfoV2Activity.class);
                                    intent.putExtra("type", "login");
                                    intent.putExtra("url", linkUrl);
                                    intent.putExtra("title", "活動資訊");
                                    intent.putExtra("fillWidth", "true");
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // getResources needs an attached fragment, so a response that fails after
                    // detach shows nothing.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-common/banners");
                    }
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {

            }
        });
    }

    private void getNewsData() {
        // Shown before the request; both the success and timeout callbacks dismiss it.
        progress_dialog.show();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Page and size are sent as strings: the first page of five items.
        params.put("page", "1");
        params.put("size", "5");
        // The request task comes from a helper that receives the same params map along with the
        // type key and the value "all"; execute then sends that map.
        RequestTask body = android.support.v4.media.ScreenSnippets.putThenNewRequest(params, "type", "all");
        body.execute("POST", "common/newsList", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    } else {
                        // data is compared as text, so a value printing as "null" skips rendering
                        // and keeps the old rows. A Java null throws on toString and shows the
                        // error dialog instead.
                        if (!result.get("data").toString().equals("null")) {
                            setNewsData(result);
                        }
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-common/newsList");
                    }
                }
                // Placed after the try/catch so that both outcomes dismiss the dialog.
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Fills the static info texts of the no-number layout and colours key phrases with
     * text_greenBlue. Span offsets are UTF-16 indices into each literal and must be recounted
     * whenever the wording changes.
     */
    private void setNoteInfo() {

        info11_textView = home_View.findViewById(R.id.info11_textView);
        info12_textView = home_View.findViewById(R.id.info12_textView);
        info21_textView = home_View.findViewById(R.id.info21_textView);
        info22_textView = home_View.findViewById(R.id.info22_textView);
        info31_textView = home_View.findViewById(R.id.info31_textView);
        info32_textView = home_View.findViewById(R.id.info32_textView);

        //init 1
        SpannableStringBuilder builder = android.support.v4.media.ScreenSnippets.newSpannableBuilder("電號「完成綁定」＋「認證」");
        ForegroundColorSpan blue1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan blue2 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        // In "電號「完成綁定」＋「認證」", index 2 is the first corner bracket, so 3–7 colours the four
        // characters inside it and 10–12 the two inside the second pair.
        builder.setSpan(blue1, 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(blue2, 10, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss = new SpannableString(builder);
        info11_textView.setText(ss);

        //init 2
        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        builder2.append("即可查詢用電歷史帳單\n與用電分析圖表\n讓您輕鬆掌握用電趨勢");
        ForegroundColorSpan blue3 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan blue4 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        // Index 10 is the first newline, so 4–10 colours the six characters from index 4 to that
        // newline. 12–18 colours the six characters after the second line's first character, up to
        // the next newline at 18.
        builder2.setSpan(blue3, 4, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder2.setSpan(blue4, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss2 = new SpannableString(builder2);
        info12_textView.setText(ss2);

        //init 3
        SpannableStringBuilder builder3 = new SpannableStringBuilder();
        builder3.append("可查看近兩年之歷史帳單資訊\n若安裝智慧電表\n可查看視覺化用電圖表\n綁定電號更快速");
        ForegroundColorSpan blue5 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan blue6 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        // 7–11 colours the four characters just before 資訊 on the first line. Index 21 is the
        // second newline, and 25–32 colours the seven characters after 可查看 on the third line,
        // ending at the newline at 32.
        builder3.setSpan(blue5, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder3.setSpan(blue6, 25, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss3 = new SpannableString(builder3);
        info22_textView.setText(ss3);

        //init 4
        SpannableStringBuilder builder4 = new SpannableStringBuilder();
        builder4.append("可查詢用電歷史帳單與用電分析圖表\n讓您輕鬆掌握用電趨勢");
        ForegroundColorSpan blue7 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan blue8 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        // 3–9 colours 用電歷史帳單 and 10–16 colours 用電分析圖表; index 9 is the connecting 與 and index 16
        // the newline.
        builder4.setSpan(blue7, 3, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder4.setSpan(blue8, 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss4 = new SpannableString(builder4);
        info32_textView.setText(ss4);

    }

    /**
     * Rebuilds the news block from data["data"]. Existing rows are removed first so repeat calls
     * do not stack, then one inflated row per item shows newsDate and title and opens toNewsDetail
     * when tapped.
     */
    private void setNewsData(Map<String, Object> data) {
        ViewGroup news_layout = (LinearLayout) home_View.findViewById(R.id.news_layout);
        // Kept in a field, but each row's click handler captures its own map, not an index, so
        // later replacement of newsList does not change where earlier rows lead.
        newsList = (ArrayList<Map<String, Object>>) data.get("data");

        news_layout.removeAllViews();
        for (int i = 0; i < newsList.size(); i++) {
            Map<String, Object> news = newsList.get(i);
            // Inflated without a parent, so the row's root layout params are not resolved until
            // addView gives it the container's defaults.
            View news_view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_main_news_v2_item, null);
            TextView timeText = (TextView) news_view.findViewById(R.id.time_text);
            // newsDate and title must both be present. A missing key throws here, inside
            // getNewsData's try, so the error dialog shows and rows after that item are not added.
            timeText.setText(news.get("newsDate").toString());
            TextView titleText = (TextView) news_view.findViewById(R.id.title_text);
            titleText.setText(news.get("title").toString());

            news_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toNewsDetail(news);
                }
            });

            news_layout.addView(news_view);
        }
    }

    /**
     * Takes the list cached in extras under "electricList" when present, then chooses between
     * setPickerData and the no-number layout.
     */
    private void checkelectricList() {
        if (extras.hasExtra("electricList")) {
            electricList = (ArrayList) extras.getExtra("electricList", getActivity());
        }

        electricList.clear();

        String goToUpdate = globalVariable.getStringPreference("goToUpdate", getActivity());
        electricList.size();

        if( electricList.size() != 0 ) {
            setPickerData();
        } else {
//            no data
            bill_layout.setVisibility(View.GONE);
            // No-number layout: only the info block and mascot panel 1 stay visible.
            cust_layout.setVisibility(View.GONE);
            info_layout.setVisibility(View.VISIBLE);
            ami_layout.setVisibility(View.GONE);
            moscot_layout1.setVisibility(View.VISIBLE);
            moscot_layout2.setVisibility(View.GONE);
            moscot_layout3.setVisibility(View.GONE);
        }
    }

    /**
     * Selects the current number and fills the customer block. It reloads the list from extras,
     * derives a title per entry, picks custInfo, sets visibilities by verifiedLevel, then starts
     * the chart request (AMI numbers only) and the bill request.
     */
    private void setPickerData() {
        if (extras.hasExtra("electricList")) {
            electricList = (ArrayList) extras.getExtra("electricList", getActivity());
        }

        int count = electricList.size();
        // Resized on every call so they stay index-aligned with the current list.
        status_array = new String[electricList.size()];
        statusCodes = new String[electricList.size()];

        for( int i = 0; i < electricList.size(); i++  ) {
            // Entries must be HashMap instances, not just any Map, and every key read below must
            // be present, or the cast or toString throws.
            HashMap<String , Object> electric = (HashMap<String, Object>) electricList.get(i);
            String electricNumber = electric.get("electricNumber").toString();
            String verifiedLevel = electric.get("verifiedLevel").toString();
            String nickname = electric.get("nickname").toString();
            String electricAddr = electric.get("electricAddr3").toString() + electric.get("electricAddr4").toString();
            String title = "";

            // The parenthesised part is the nickname, or electricAddr3 followed by electricAddr4
            // when the nickname is empty. It is then prefixed with "已過戶" for verifiedLevel -1, or
            // with electricName otherwise; for example, name "A" and part "(home)" give "A(home)".
            if( nickname.equals("") ) {
                title = android.support.v4.media.ScreenSnippets.concat("(", electricAddr, ")");
            } else {
                title = android.support.v4.media.ScreenSnippets.concat("(", nickname, ")");
            }
            String ami = electric.get("ami").toString();

            if("-1".equals(verifiedLevel)) {
                status_array[i] = android.support.v4.media.ScreenSnippets.concat("已過戶", title);
                statusCodes[i] = electricNumber;
                title = android.support.v4.media.ScreenSnippets.newStringBuilder("已過戶").append(title).toString();
            } else {
                status_array[i] = electric.get("electricName").toString() + title;
                statusCodes[i] = electricNumber;
                title = new StringBuilder().append(electric.get("electricName").toString()).append(title).toString();
            }
            // Written back into the list entry itself, so every holder of the list sees the title.
            electric.put("title", title);

            // Selection follows the "customNo" preference, and on duplicate numbers the last match
            // wins. custInfo is not reset first, so when nothing matches the previous selection
            // stays, and the fallback below applies only while nothing has been chosen yet.
            if( electricNumber.equals(globalVariable.getStringPreference("customNo", getActivity())) ) {
                custInfo = electric;
            }
        }

        if( custInfo == null ) {
            // get(0) would throw on an empty list; the callers shown reach this method only with a
            // non-empty list.
            custInfo = (HashMap<String, Object>) electricList.get(0);
        }
        android.support.v4.media.ScreenSnippets.setTextFromMap(custInfo, "electricName", custName_textView);
        android.support.v4.media.ScreenSnippets.setTextFromMap(custInfo, "electricAddr", custAddr_textView);
        // The text is a formatted version of the number, while the tag keeps the raw number.
        // getAmiData and getHomeBillsData read the tag, so it must be set before they are called
        // below.
        custNo_textView.setText(InputValidator.formatBarcode(custInfo.get("electricNumber").toString()));
        custNo_textView.setTag(custInfo.get("electricNumber").toString());
        // Placeholder label until the bill response supplies outageId.
        outageId_textView.setText("輪停組別  ");

        String ami = custInfo.get("ami").toString();
        String verifiedLevel = custInfo.get("verifiedLevel").toString();

        // Default for a bound number; the verifiedLevel branches below then hide parts.
        cust_layout.setVisibility(View.VISIBLE);
        bill_layout.setVisibility(View.VISIBLE);
        info_layout.setVisibility(View.GONE);
        moscot_layout1.setVisibility(View.GONE);

        cust_flag_imageView.setVisibility(View.INVISIBLE);
        cust_flag_textView.setVisibility(View.INVISIBLE);

        // Levels 1 and 9 show the verified flags and no prompt panel. Level -1 hides every panel
        // and the bill block. Any other level lets checkStatus pick panel 2 or 3.
        if (verifiedLevel.equals("1") || verifiedLevel.equals("9")) {
            cust_flag_imageView.setVisibility(View.VISIBLE);
            cust_flag_textView.setVisibility(View.VISIBLE);

            moscot_layout2.setVisibility(View.GONE);
            moscot_layout3.setVisibility(View.GONE);

        } else if (verifiedLevel.equals("-1")) {   //已過戶

            moscot_layout1.setVisibility(View.GONE);
            moscot_layout2.setVisibility(View.GONE);
            moscot_layout3.setVisibility(View.GONE);

            bill_layout.setVisibility(View.GONE);
        } else {
            checkStatus();
        }
        // ami is compared as text, so either a Boolean true or the string "true" counts.
        ami_flag.setVisibility(ami.equals("true") ? View.VISIBLE : View.GONE);

        // The chart request runs only for AMI numbers at level 1 or 9 and shows 12 points at a
        // time.
        if( ami.equals("true" ) && (verifiedLevel.equals("1") || verifiedLevel.equals("9"))) {
            getAmiData("quater", 24, 12);
            ami_layout.setVisibility(View.VISIBLE);
        } else {
            ami_layout.setVisibility(View.GONE);
        }
        // Called for every level; getHomeBillsData itself returns early for level -1.
        getHomeBillsData();
    }

    /**
     * Opens the number-picker dialog. It refreshes each entry's title, lists a copy of
     * electricList with the current number passed to the adapter, and lets the user add a number,
     * search the list, or pick an entry.
     */
    public void showBill() {

        final Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_enumber_dialog_v2);
        LinearLayout myView = d.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(myView);

        TextView dialogTitle = d.findViewById(R.id.title);
        dialogTitle.setText("請選擇電號");

        FrameLayout add_btn = (FrameLayout) d.findViewById(R.id.add_btn);
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves for ENubmerAddActivity and closes the picker.
                Intent intent = new Intent(getActivity(), ENubmerAddActivity.class);
                startActivity(intent);
                d.dismiss();
            }
        });

        LinearLayout close_btn = d.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        Window window = d.getWindow();
        window.getAttributes();
        // Full screen width, with the height following the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        final ListView number_listView = (ListView) d.findViewById(R.id.number_listView);

        // Same title derivation as in setPickerData. It writes status_array and statusCodes by
        // index, so an earlier setPickerData call must already have sized them to electricList.
        for( int i = 0; i < electricList.size(); i++  ) {
            Map<String , Object> electric = (Map<String , Object>) electricList.get(i);
            String electricNumber = electric.get("electricNumber").toString();
            String verifiedLevel = electric.get("verifiedLevel").toString();
            String nickname = electric.get("nickname").toString();
            String electricAddr = electric.get("electricAddr3").toString() + electric.get("electricAddr4").toString();

            String title = "";

            if( nickname.equals("") ) {
                title = android.support.v4.media.ScreenSnippets.concat("(", electricAddr, ")");
            } else {
                title = android.support.v4.media.ScreenSnippets.concat("(", nickname, ")");
            }

            if("-1".equals(verifiedLevel)) {
                status_array[i] = android.support.v4.media.ScreenSnippets.concat("已過戶", title);
                statusCodes[i] = electricNumber;
                title = android.support.v4.media.ScreenSnippets.newStringBuilder("已過戶").append(title).toString();
            } else {
                status_array[i] = electric.get("electricName").toString() + title;
                statusCodes[i] = electricNumber;
                title = new StringBuilder().append(electric.get("electricName").toString()).append(title).toString();
            }

            title = new StringBuilder().append(title).toString();
            electric.put("title", title);
        }

        // Refilled in place rather than replaced, because the adapter is built on this list and
        // the click and search handlers read the same object.
        dataList.clear();
        dataList.addAll(electricList);
        // custInfo must already be selected; its number goes to the adapter.
        final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(getActivity(), dataList, custInfo.get("electricNumber").toString());
        number_listView.setAdapter(adapter);

        number_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {

                d.dismiss();
                // i is a position in the possibly filtered dataList, not in electricList.
                Map<String , Object> electric = (Map<String , Object>) dataList.get(i);
                String verifiedLevel = electric.get("verifiedLevel").toString();
                String electricNumber = electric.get("electricNumber").toString();
                // A transferred number (-1) is never selected: the user gets a non-cancelable
                // notice, and confirming hides the bill block. Any other pick is saved as
                // "customNo", and setPickerData then re-selects it and reloads the bill.
                if("-1".equals(verifiedLevel)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    builder.setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            bill_layout.setVisibility(View.GONE);
                        }
                    });
                    builder.show();
                } else {
                    globalVariable.savePreference("customNo", electricNumber, getActivity());
                    setPickerData();
                }
            }
        });

        final EditText search_editText = (EditText) d.findViewById(R.id.search_editText);
        final LinearLayout nodata_zone = (LinearLayout) d.findViewById(R.id.nodata_zone);

        TextView search_btn = (TextView) d.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodata_zone.setVisibility(View.GONE);
                String string = search_editText.getText().toString();


                // An empty query restores the full list. Otherwise an entry is kept if
                // ApplyFormHelper.containsField matches the query in its address, name, number or
                // nickname.
                if( string.equals("") ) {
                    dataList.clear();
                    dataList.addAll(electricList);
                } else {
                    dataList.clear();
                    for( int i = 0; i < electricList.size(); i++  ) {
                        Map<String , Object> electric = (Map<String , Object>) electricList.get(i);
                        boolean address = ApplyFormHelper.containsField(electric, "electricAddr", string);
                        boolean name = ApplyFormHelper.containsField(electric, "electricName", string);
                        boolean number = ApplyFormHelper.containsField(electric, "electricNumber", string);
                        boolean nickname = ApplyFormHelper.containsField(electric, "nickname", string);
                        if( address || name || number || nickname ) {
                            dataList.add(electric);
                        }
                    }
                }
                // The no-data panel is hidden when a search starts and shown again only if nothing
                // remains.
                nodata_zone.setVisibility(dataList.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                // Closes the keyboard after the list updates, so the results are visible.
                globalVariable.hideKeyboard(search_editText);
            }
        });

        d.show();
    }

    /**
     * Chooses the prompt panel for a bound but unverified number, using memberData from extras,
     * which must be present or the get on null throws. A blank member username opens the
     * member-name edit dialog and returns, leaving both panels as they were. Otherwise panel 3
     * shows when the member name equals electricName and idNumberSha is set, or when employerId is
     * empty; panel 2 shows in all other cases. For example, different names with employerId "X"
     * give panel 2.
     */
    private void checkStatus() {
        String idNumberSha = custInfo.get("idNumberSha").toString();
        String employerId = custInfo.get("employerId").toString();
        String electricName = custInfo.get("electricName").toString();
        Map<String, Object> member = (Map<String, Object>) extras.getExtra("memberData", getActivity());
        String userName = member.get("username").toString();
        ArrayList empIdList = (ArrayList) member.get("empIdList");
        String idNumber = member.get("idNumber").toString();
        if (userName.equals("")) {
            CustUtil.showEditDialog4MemberSetting(getActivity(), "會員姓名");
            return;
        }
        moscot_layout2.setVisibility(View.GONE);
        moscot_layout3.setVisibility(View.GONE);
        if (userName.equals(electricName)) {
            if (!idNumberSha.equals("")) {
                try {
                    moscot_layout3.setVisibility(View.VISIBLE);
                    // An idNumberSha match check is not made here; any stored hash is enough for
                    // panel 3 when the names match.
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (employerId.equals("")) {
                moscot_layout3.setVisibility(View.VISIBLE);
            } else {
                moscot_layout2.setVisibility(View.VISIBLE);
            }
        } else if (employerId.equals("")) {
            moscot_layout3.setVisibility(View.VISIBLE);
        } else {
            moscot_layout2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles moscot_go_btn3 along the same branches as checkStatus. With matching names and a
     * stored idNumberSha, the member's idNumber is hashed with VerificationUtil.doSha256UpperCase:
     * an empty idNumber opens the ID prompt, a hash mismatch opens the ID edit dialog, and a match
     * does nothing. Matching names with no hash and no employerId open the add-ID dialog, and
     * differing names with no employerId open the change-name dialog. All remaining cases do
     * nothing.
     */
    private void doAuthAction() {
        String idNumberSha = custInfo.get("idNumberSha").toString();
        String employerId = custInfo.get("employerId").toString();
        String electricName = custInfo.get("electricName").toString();
        Map<String, Object> member = (Map<String, Object>) extras.getExtra("memberData", getActivity());
        String userName = member.get("username").toString();
        String idNumber = member.get("idNumber").toString();
        if (userName.equals("")) {
            CustUtil.showEditDialog4MemberSetting(getActivity(), "會員姓名");
            return;
        }
        if (userName.equals(electricName)) {
            if (!idNumberSha.equals("")) {
                try {
                    // The hash is computed before the empty check, so an empty idNumber is hashed
                    // as well. An exception from hashing ends the action without any dialog.
                    String sha_idNumber = VerificationUtil.doSha256UpperCase(idNumber);

                    if (idNumber.equals("")) {
                        CustUtil.showEditDialog4MemberSetting(getActivity(), "身分證字號");
                    } else if (!idNumberSha.equals(sha_idNumber)) {
                        CustUtil.showEditDialog4IdNubmer(getActivity(), custInfo, "edit");
                    }
                } catch (Exception e2) {
                }
            } else if (employerId.equals("")) {
                CustUtil.showEditDialog4IdNubmer(getActivity(), custInfo, "add");
            }
        } else if (employerId.equals("")) {
            CustUtil.showEditDialog4ChangeName(getActivity(), custInfo);
        }
    }

    /**
     * Loads the bill summary for the number held in custNo_textView's tag. It returns early for an
     * empty list or a transferred number; the request carries the encrypted phone key, the device
     * id and the customer number.
     */
    private void getHomeBillsData() {
        if( electricList.size() == 0 ) return;
        if( android.support.v4.media.ScreenSnippets.textEquals(custInfo, "verifiedLevel", "-1") ) return;

        // params comes from a helper that is given progress_dialog; every callback path below
        // dismisses that dialog.
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        // HashMap keeps only the last value put under a key, so phoneNo carries the mmMyKey value
        // after AndroidDesUtil.encrypt.
        params.put("phoneNo", AndroidDesUtil.encrypt( globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true), getActivity()));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", custNo_textView.getTag().toString());

        RequestTask body = new RequestTask();
        body.execute("POST", "api/home/bills", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    // On a non-1 code the bill block falls back to bare labels and the status tag
                    // is cleared, so amounts from the previously selected number do not stay on
                    // screen.
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                        if (send_btn != null) {
                            // Only a local variable of the same name is ever assigned in this
                            // class, so the field is null-checked before use.
                            send_btn.setVisibility(View.INVISIBLE);
                        }
                        bill_month_textView.setText("應繳金額");
                        bill_period_textView.setText("計費期間 ");
                        bill_amt_textView.setText("");
                        bill_dueday_textView.setText("繳費期限");
                        bill_kw_textView.setText("");
                        bill_lastMonth_kw_textView.setText("");
                        bill_lastYear_kw_textView.setText("");
                        bill_status_textView.setTag("");

                    } else {
                        Map<String, Object> home = (Map<String, Object>) result.get("data");

                        String status = home.get("status").toString();
                        String lastTotalAmount = home.get("lastTotalAmount").toString();
                        // Stored on the selected entry because toAmiFragment opens the AMI screen
                        // only once this key exists.
                        custInfo.put("lastTotalAmount", lastTotalAmount);

                        // Each value is shown as received; a missing key throws and the catch
                        // shows the endpoint error.
                        bill_month_textView.setText(home.get("chargeDateText").toString() + "應繳金額");
                        bill_period_textView.setText("計費期間 " + home.get("period").toString());
                        bill_amt_textView.setText(home.get("totalAmount").toString());
                        bill_dueday_textView.setText("繳費期限 " + home.get("payDueDateText").toString());
                        bill_kw_textView.setText(home.get("kwh").toString());
                        bill_lastMonth_kw_textView.setText(home.get("theLast2Kwh").toString());
                        bill_lastYear_kw_textView.setText(home.get("lastKwh").toString());
                        bill_status_textView.setTag(status);

                        // Only the unpaid status "未繳" turns the status into a payment link. The
                        // label becomes "立即繳費", which onClick checks before opening
                        // PaymentV2Activity. The 30dp arrow gets explicit bounds because
                        // setCompoundDrawables, unlike its WithIntrinsicBounds variant, does not
                        // size the drawable.
                        if ("未繳".equals(status)) {
                            bill_status_textView.setText("立即繳費");
                            Drawable groupDrawable = getActivity().getResources().getDrawable(R.drawable.icon_back_arrow_right_blue);
                            int intrinsTcaWidth = globalVariable.dpToPx(getActivity(), 30);
                            int intrinsTcaHeight = globalVariable.dpToPx(getActivity(), 30);
                            groupDrawable.setBounds(0, 0, intrinsTcaWidth, intrinsTcaHeight);
                            bill_status_textView.setCompoundDrawables(null, null, groupDrawable, null);
                            bill_status_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                        } else {
                            // Any other status is shown as received and loses the arrow, so
                            // tapping it does nothing.
                            bill_status_textView.setText(status);
                            bill_status_textView.setTextColor(getResources().getColor(R.color.text_dark));
                            bill_status_textView.setCompoundDrawables(null, null, null, null);
                        }

                        // Replaces the placeholder set in setPickerData.
                        outageId_textView.setText("輪停組別 " + home.get("outageId").toString());

                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-api/home/bills");
                    }
                }
                // Runs after both branches and after the catch.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Rolling-pager adapter over the banner maps. createView builds one rounded image per
     * position, loaded by Glide from the "img" URL, and getRealCount reports the number of
     * banners.
     */
    public class TestLoopAdapter extends LoopPagerAdapter {
        private ArrayList<Map<String, Object>> bannerList;
        public TestLoopAdapter(RollPagerView viewPager, ArrayList<Map<String, Object>> mBannerList) {
            super(viewPager);
            this.bannerList = mBannerList;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            RoundRectCornerImageView view = new RoundRectCornerImageView(container.getContext());
            String url = bannerList.get(position).get("img").toString();
            RequestBuilder request = Glide.with(container.getContext()).load(url);
            // main_afternoon_bg is assigned to the request before into(view) runs.
            request = (RequestBuilder) request.placeholder(R.drawable.main_afternoon_bg);
            request.into(view);
            // FIT_XY stretches the image to fill the page, ignoring its aspect ratio.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public int getRealCount() {
            // An empty list gives zero pages.
            return bannerList.size();
        }
    }

    @Override
    public void onClick(View view) {

        Intent intent;
        // Several branches read custInfo, so they assume a number has already been selected.
        switch (view.getId()) {

            case R.id.ami_btn:
                // Same destination as tapping empty space on the chart.
                toAmiFragment(custInfo.get("electricNumber").toString());
                break;

            case R.id.bill_info_textView: //詳單
                intent = new Intent(getActivity(), BillInfoActivity.class);
                startActivity(intent.putExtra("customNo", custInfo.get("electricNumber").toString()));
                break;

            case R.id.bill_status_textView: //立即繳款
                // The label is the only gate: it reads "立即繳費" only after a bill response with the
                // unpaid status.
                if (ApplyFormHelper.textEquals(bill_status_textView, "立即繳費")) {
                    intent = new Intent(getActivity(), PaymentV2Activity.class);
                    startActivity(intent.putExtra("customNo", custInfo.get("electricNumber").toString()));
                }

                break;

            case R.id.moscot_go_btn1: //前往登入
                toLogin();
                break;
            case R.id.moscot_go_btn2:

                // Same call as the send button in the binding dialog below.
                CustUtil.checkCustNo(getActivity(), custInfo, "K2", "edit");
                break;
            case R.id.moscot_go_btn3:

                doAuthAction();
                break;
            case R.id.moscot_more_btn: //立即綁定

                // Builds a new dialog on every tap. The three notes get OrderSpan with the numbers
                // 1 to 3 and a 10dp value over their full length, and their closing phrases are
                // coloured.
                final Dialog layout_main_page_cust_alert_dialog = new Dialog(getActivity());
                layout_main_page_cust_alert_dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
                layout_main_page_cust_alert_dialog.setContentView(R.layout.layout_main_page_cust_alert_dialog);

                TextView note1_textView = (TextView) layout_main_page_cust_alert_dialog.findViewById(R.id.note1_textView);
                TextView note2_textView = (TextView) layout_main_page_cust_alert_dialog.findViewById(R.id.note2_textView);
                TextView note3_textView = (TextView) layout_main_page_cust_alert_dialog.findViewById(R.id.note3_textView);

                SpannableStringBuilder builder1 = android.support.v4.media.ScreenSnippets.newSpannableBuilder("可查看近兩年之歷史帳單資訊");
                ForegroundColorSpan blue11 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
                // The note has 13 characters, so 0–13 spans the whole text, and 4–13 colours
                // everything from the fifth character to the end. INCLUSIVE_EXCLUSIVE extends the
                // order span over text inserted at its start.
                builder1.setSpan(new OrderSpan(1, ImageTool.dip2px(getActivity(), 10f)), 0, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder1.setSpan(blue11, 4, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString ss1 = new SpannableString(builder1);
                note1_textView.setText(ss1);

                SpannableStringBuilder builder12 = new SpannableStringBuilder();
                builder12.append("若您有安裝智慧電表(通訊穩定)，可查看視覺化用電圖表");
                ForegroundColorSpan blue12 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
                // Length 26: 0–26 spans the note, and 19–26 colours the final seven characters
                // after 可查看.
                builder12.setSpan(new OrderSpan(2, ImageTool.dip2px(getActivity(), 10f)), 0, 26, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder12.setSpan(blue12, 19, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString ss12 = new SpannableString(builder12);
                note2_textView.setText(ss12);

                SpannableStringBuilder builder13 = new SpannableStringBuilder();
                builder13.append("若您有其他相同統編及戶名之電號，綁定後即立刻升級，無需再次申請");
                ForegroundColorSpan blue13 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
                // Length 31: 0–31 spans the note, and 25–31 colours the six characters after the
                // last full-width comma.
                builder13.setSpan(new OrderSpan(3, ImageTool.dip2px(getActivity(), 10f)), 0, 31, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder13.setSpan(blue13, 25, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString ss13 = new SpannableString(builder13);
                note3_textView.setText(ss13);

                // A local variable that shadows the field of the same name; it is the dialog's own
                // button.
                FrameLayout send_btn = layout_main_page_cust_alert_dialog.findViewById(R.id.send_btn);
                LinearLayout close_btn = layout_main_page_cust_alert_dialog.findViewById(R.id.close_btn);

                send_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layout_main_page_cust_alert_dialog.dismiss();
                        CustUtil.checkCustNo(getActivity(), custInfo, "K2", "edit");
                    }
                });
                close_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layout_main_page_cust_alert_dialog.dismiss();
                    }
                });
                layout_main_page_cust_alert_dialog.show();
                break;
            case R.id.picker_btn:
                showBill();
                break;
        }
    }

    /**
     * Shows a two-button notice that the feature needs a login. Confirming starts LoginV2Activity
     * with CLEAR_TOP and SINGLE_TOP and finishes the hosting activity; cancelling only closes the
     * notice.
     */
    private void toLogin() {

        AlertDialog alertDialog = android.support.v4.media.ScreenSnippets.createAndShow(new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2), false);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_new_error_dialog, null);
        // The helper gets the dialog and the inflated view, and its return value is cast to the
        // message TextView. The buttons are then found on that same view.
        TextView mMsg = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, view, R.id.msg_textView);
        LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
        LinearLayout closeBtn = (LinearLayout) view.findViewById(R.id.close_btn);
        TextView mClose = (TextView) view.findViewById(R.id.close_textView);
        TextView mOk = (TextView) view.findViewById(R.id.ok_textView);

        mMsg.setText("此功能需登入才能使用");
        mOk.setText(getResources().getString(R.string.dialog_btn_ok));
        mClose.setText(getResources().getString(R.string.dialog_btn_cancel));
        closeBtn.setVisibility(View.VISIBLE);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                Intent intent = new Intent(getActivity(), LoginV2Activity.class);
                // CLEAR_TOP removes activities above an existing LoginV2Activity, and SINGLE_TOP
                // reuses it if it is already on top.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                getActivity().finish();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Opens BillAmiActivity for the given number only when custInfo already holds lastTotalAmount
     * from a successful bill response; until then the tap does nothing. SINGLE_TOP reuses an
     * instance that is already on top.
     */
    public void toAmiFragment(String customNo) {


        Intent intent = new Intent(getActivity(), BillAmiActivity.class);

        intent.putExtra("customNo", customNo);
        if( custInfo.containsKey("lastTotalAmount") == true ) {
            intent.putExtra("lastTotalAmount", String.valueOf(custInfo.get("lastTotalAmount")));
            intent.putExtra("toAmi", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Copies every field of the news map into a Bundle as a string, so a null value throws. It
     * then records the item id as a preference set to "true" and opens the link in
     * ServcieLinkWebActivity when the link is non-empty, or NewsDetailActivity with the content
     * under "loadData" otherwise.
     */
    public void toNewsDetail(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            String value = map.get(key).toString();
            bundle.putString(key, value);
        }
        globalVariable.savePreference(map.get("id").toString(), "true", getActivity());
        if (!String.valueOf(map.get("link").toString()).equals("")) {
            final String str1 = map.get("link").toString();
            toNewsWebFragment("最新消息", str1);
        } else {
            bundle.putString("loadData", map.get("content").toString());
            Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Passes the title and url as Bundle strings to ServcieLinkWebActivity.
     */
    public void toNewsWebFragment(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        Intent intent = new Intent(getActivity(), ServcieLinkWebActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Requests AMI data for the number in custNo_textView's tag from the api/ami endpoint named by
     * dataType. setQueryDate runs first, so the date parameter and the chart legend refer to the
     * same day. Only "quater" responses are charted, with maxVisibleCount points on screen.
     */
    private void getAmiData(String dataType, int minVisibleCount, int maxVisibleCount) {
        setQueryDate();
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("custNo", custNo_textView.getTag().toString());
        // Only the quater and hour types send a date.
        if (dataType.contains("quater") || dataType.contains("hour"))
            params.put("date", this.queryDate);
        RequestTask body = new RequestTask();
        // The endpoint path joins "api/ami/" and dataType, and the error message repeats it to
        // identify the failing call.
        body.execute("POST", android.support.v4.media.ScreenSnippets.concat("api/ami/", dataType), globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    } else if (!result.get("data").toString().equals("null")) {
                        Map<String, Object> data = (Map<String, Object>) result.get("data");
                        // Other data types are parsed but draw nothing.
                        if (dataType.contains("quater")) {
                            ArrayList tag = (ArrayList) data.get("tags");
                            setLineChart(data, maxVisibleCount);
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-api/ami/" + dataType);
                    }
                }
                progress_dialog.dismiss();
            }

            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Builds yesterday's date in the device's default time zone as yyyyMMdd. Calendar months start
     * at 0, hence the +1, and month and day are padded to two digits; for example, month index 2
     * and day 7 give "0307" after the four-digit year.
     */
    private void setQueryDate() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Subtracting one day rolls the month and year over as needed, for example from the first
        // of a month to the last day of the previous month.
        calendar.add(Calendar.DATE, -1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int realMonth = month + 1;
        StringBuilder sb = new StringBuilder();
        sb.append(realMonth < 10 ? new StringBuilder().append("0").append(realMonth).toString() : new StringBuilder().append(realMonth).append("").toString());
        sb.append(day < 10 ? android.support.v4.media.ScreenSnippets.concat("0", day) : android.support.v4.media.ScreenSnippets.concat(day, ""));
        this.queryDate = new StringBuilder().append(year).append(sb.toString()).toString();
    }

    /**
     * Draws the AMI line chart from data["tags"] (time-slot codes for the legend), data["data"]
     * (one map per point) and data["showKw"]. It sets the unit label and chart options, builds a
     * custom legend, loads the datasets from getLineData, and links sb_normal to horizontal
     * scrolling so that maxVisibleCount points are on screen.
     */
    private LineChart setLineChart(Map<String, Object> data, int maxVisibleCount) {

        // Looked up on each draw rather than in declare, so the field is valid only after the
        // first chart.
        lineChart = (MyLineChart) home_View.findViewById(R.id.myLineChart);


        ArrayList tags = (ArrayList) data.get("tags");
        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) data.get("data");

        // showKw must be a Boolean in the map; otherwise the cast throws and getAmiData's catch
        // shows the error.
        boolean showKw = (boolean) data.get("showKw");

        boolean hasMissing = false;
        for( int i = 0; i < list.size(); i++ ) {
            Map<String, Object> item = list.get(i);
            // The unit text is stored on each point map, which getLineData attaches to its entries
            // through setData.
            item.put("units", !showKw ? "度(kWh)": "(kW)" );
            int isMiss = Integer.parseInt(item.get("isMssingData").toString());
            float kwh = ApplyFormHelper.getFloat(item, "kwh");
            // A point counts as missing only when isMssingData is 1 and kwh is exactly 0; a single
            // such point adds the grey legend entry.
            if( isMiss == 1 && kwh == 0 ) {
                hasMissing = true;
            }
        }

        lineYasix_textView.setText(!showKw ? "度(kWh)": "(kW)");
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)lineYasix_textView.getLayoutParams();
        // The Y label is offset per unit: 2dp left and 25dp bottom for kW, -8dp and 40dp for kWh.
        layoutParams.leftMargin = globalVariable.dpToPx(getActivity(), showKw ? 2 : -8);
        layoutParams.bottomMargin = globalVariable.dpToPx(getActivity(), showKw ? 25 : 40);
        lineYasix_textView.setLayoutParams(layoutParams);

        lineChart.setVisibility(View.VISIBLE);
        // Cleared before rebuilding so that a reload does not mix old datasets with new ones.
        lineChart.clear();

        // Markers are attached on every draw, and again in onValueSelected if the chart reports
        // none.
        DetailsMarkerView mv = new DetailsMarkerView(getActivity());
        mv.setChartView(lineChart);
        lineChart.setDetailsMarkerView(mv);
        lineChart.setRoundMarker(new RoundMarker(getActivity()));

        // background color
        int startColor = Color.rgb(68, 129, 235);
        int endColor = Color.rgb(33, 89, 170);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        lineChart.setDrawGridBackground(false);
        // Zoom and drag are off, so sb_normal is the way to scroll, while taps still select
        // values.
        lineChart.setScaleEnabled(false); //設定x軸y軸是否可同步縮放 要關起來
        lineChart.setTouchEnabled(true); //設定是否可觸控
        lineChart.setDragEnabled(false);
        lineChart.setHorizontalScrollBarEnabled(true);
        lineChart.setDrawGridBackground(false); //設定背景是否顯示
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Re-creates the markers only if the chart has lost them, then re-highlights h so
                // the marker shows for this tap.
                if(lineChart.hasNoMarkers() == true) {

                    DetailsMarkerView mv = new DetailsMarkerView(getActivity());
                    mv.setChartView(lineChart);
                    lineChart.setDetailsMarkerView(mv);
                    lineChart.setRoundMarker(new RoundMarker(getActivity()));

                    lineChart.highlightValue(h);
                }
            }

            @Override
            public void onNothingSelected() {

                // A tap that selects nothing opens the AMI screen, subject to toAmiFragment's
                // lastTotalAmount check.
                toAmiFragment(custInfo.get("electricNumber").toString());
            }
        });


        lineChart.getAxisLeft().setDrawAxisLine(false);
        lineChart.getAxisLeft().setDrawGridLines(true);
        lineChart.getAxisLeft().setGridColor(gridColor);
        lineChart.getAxisLeft().setTextColor(asixColor);
        // The usage axis starts at 0, with 10 percent headroom above the highest value and five
        // labels.
        lineChart.getAxisLeft().setAxisMinimum(0.0F);
        lineChart.getAxisRight().setDrawAxisLine(false);
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setTextColor(Color.WHITE);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getAxisLeft().setSpaceTop(10.0F);
        lineChart.getAxisLeft().setLabelCount(5);
        lineChart.getXAxis().setDrawAxisLine(false);
        lineChart.getXAxis().setTextColor(asixColor);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);

        int screenWidth = lineChart.getWidth();
        int screenHeight = lineChart.getHeight();

        // Empty text, so no description is drawn.
        Description desc = new Description();
        desc.setText("");
        desc.setTextSize(10f);
        desc.setTextColor(Color.WHITE);
        desc.setPosition(globalVariable.dpToPx(getActivity(), 100), globalVariable.dpToPx(getActivity(), 20));
        lineChart.setDescription(desc);

        Legend l = lineChart.getLegend();

        // Legend size is one entry per tag, plus a contract entry in kW mode, plus a date entry,
        // plus a grey missing-data entry when hasMissing. For example, tags [1,2] in kW mode with
        // missing data give 2+1+2 = 5 entries: slot 1, slot 2, contract, missing, date.
        if( showKw == true ) {

            int legendlen = tags.size() + 1;
            if( hasMissing == true ) {
                legendlen = legendlen + 2;
            } else {
                legendlen = legendlen + 1;
            }
            LegendEntry legendEntryers[] = new LegendEntry[legendlen];

            for( int i = 0; i < tags.size(); i++ ){
                LegendEntry legendEntry = new LegendEntry();
                String name = "";
                int color = 0;
                // Tags must be Integer values; an unknown code gets an empty label and the
                // transparent colour 0.
                int timeSlotCode = (int) tags.get(i);
                if (timeSlotCode == 1) {
                    name = "離峰";
                    color = offPeakKwhColor;
                } else if (timeSlotCode == 2) {
                    name = "半尖峰";
                    color = halfPeakKwhColor;
                } else if (timeSlotCode == 3) {
                    name = "週六半尖峰";
                    color = satPeakKwhColor;
                } else if (timeSlotCode == 4) {
                    name = "尖峰";
                    color = peakTimeKwhColor;
                }
                legendEntry.formColor = color;
                legendEntry.label = name;

                legendEntryers[i] = legendEntry;
            }

            // Placed right after the slot entries, at index tags.size().
            LegendEntry legendEntry2 = new LegendEntry();
            legendEntry2.formColor = contractColor;
            legendEntry2.label = "約定契約";
            legendEntryers[tags.size()] = legendEntry2;

            LegendEntry legendEntry3 = new LegendEntry();
            if( hasMissing == true ) {
                legendEntry3.formColor = Color.parseColor("#ABABAB");
                legendEntry3.label = "資料待確認";
                legendEntryers[tags.size() + 1] = legendEntry3;

                LegendEntry legendEntry4 = new LegendEntry();
                // Alpha 0 hides the form, so this entry shows only its label, the date.
                legendEntry4.formColor = Color.argb(0, 243, 208, 77);

                StringBuilder sb = new StringBuilder();
                // Splits queryDate into year, month and day substrings at 0–4, 4–6 and 6–8.
                // ApplyFormHelper.appendDatePart handles the first two parts with "/", and the day
                // is appended as is.
                ApplyFormHelper.appendDatePart(queryDate, 0, 4, sb, "/");
                ApplyFormHelper.appendDatePart(queryDate, 4, 6, sb, "/");
                sb.append(queryDate.substring(6, 8));

                String legendTitle2 = sb.toString();
                legendEntry4.label = legendTitle2;
                legendEntryers[tags.size() + 2] = legendEntry4;
            } else {
                // Without missing data, the date entry moves up to take the slot right after the
                // contract entry.
                legendEntry3.formColor = Color.argb(0, 243, 208, 77);

                StringBuilder sb = new StringBuilder();
                ApplyFormHelper.appendDatePart(queryDate, 0, 4, sb, "/");
                ApplyFormHelper.appendDatePart(queryDate, 4, 6, sb, "/");
                sb.append(queryDate.substring(6, 8));

                String legendTitle2 = sb.toString();
                legendEntry3.label = legendTitle2;
                legendEntryers[tags.size() + 1] = legendEntry3;
            }


            l.setCustom(legendEntryers);
        } else {
            // kWh mode uses the same layout without the contract entry, matching getLineData,
            // which plots the contract line only when showKw.
            int legendlen = tags.size();
            if( hasMissing == true ) {
                legendlen = legendlen + 2;
            } else {
                legendlen = legendlen + 1;
            }
            LegendEntry legendEntryers[] = new LegendEntry[legendlen];

            for( int i = 0; i < tags.size(); i++ ){
                LegendEntry legendEntry = new LegendEntry();
                String name = "";
                int color = 0;
                int timeSlotCode = (int) tags.get(i);
                if (timeSlotCode == 1) {
                    name = "離峰";
                    color = offPeakKwhColor;
                } else if (timeSlotCode == 2) {
                    name = "半尖峰";
                    color = halfPeakKwhColor;
                } else if (timeSlotCode == 3) {
                    name = "週六半尖峰";
                    color = satPeakKwhColor;
                } else if (timeSlotCode == 4) {
                    name = "尖峰";
                    color = peakTimeKwhColor;
                }
                legendEntry.formColor = color;
                legendEntry.label = name;

                legendEntryers[i] = legendEntry;
            }

            LegendEntry legendEntry2 = new LegendEntry();
            if( hasMissing == true ) {
                legendEntry2.formColor = Color.parseColor("#ABABAB");
                legendEntry2.label = "資料待確認";
                legendEntryers[tags.size()] = legendEntry2;

                LegendEntry legendEntry3 = new LegendEntry();
                legendEntry3.formColor = Color.argb(0, 243, 208, 77);

                StringBuilder sb = new StringBuilder();
                ApplyFormHelper.appendDatePart(queryDate, 0, 4, sb, "/");
                ApplyFormHelper.appendDatePart(queryDate, 4, 6, sb, "/");
                sb.append(queryDate.substring(6, 8));

                String legendTitle2 = sb.toString();
                legendEntry3.label = legendTitle2;
                legendEntryers[tags.size() + 1] = legendEntry3;
            } else {
                legendEntry2.formColor = Color.argb(0, 243, 208, 77);

                StringBuilder sb = new StringBuilder();
                ApplyFormHelper.appendDatePart(queryDate, 0, 4, sb, "/");
                ApplyFormHelper.appendDatePart(queryDate, 4, 6, sb, "/");
                sb.append(queryDate.substring(6, 8));

                String legendTitle2 = sb.toString();
                legendEntry2.label = legendTitle2;
                legendEntryers[tags.size()] = legendEntry2;
            }


            l.setCustom(legendEntryers);
        }

        // Circle forms at the top centre, with the transparent date entry appearing as plain text.
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

        lineChart.setExtraBottomOffset(10);

        // Data is loaded first because setVisibleXRangeMaximum and moveViewToX act on the loaded x
        // range. Moving to list.size() scrolls to the newest points.
        lineChart.setData(getLineData(lineChart, list, showKw));
        lineChart.setVisibleXRangeMaximum(maxVisibleCount);
        lineChart.moveViewToX(list.size());

        lineChart.invalidate(); // refresh

        int startProgress = 0;
        // The seek range is the number of scroll positions. For example, 96 points with 12 visible
        // give a maximum of 84, and starting at 84 shows the last 12 points, matching the
        // moveViewToX call above.
        int endProgress = list.size() - maxVisibleCount;
        sb_normal.setMax(startProgress + endProgress); // 進度條上限
        sb_normal.setProgress(sb_normal.getMax()); // 進度位置
        sb_normal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //progress 拉動後移動的位置由左至右
                int seekBarMax = sb_normal.getMax();
                int endMinus = seekBarMax - progress;
                // The inverse mapping: at the maximum progress, start = size - maxVisibleCount,
                // the newest window; at progress 0, start is 0.
                int start = list.size() - endMinus - maxVisibleCount;
                lineChart.moveViewToX(start);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Taps farther than 20 dp from any point select nothing, which triggers onNothingSelected.
        lineChart.setMaxHighlightDistance(20f);

        return lineChart;
    }

    /**
     * Splits the points into runs of equal timeSlotCode, one filled and coloured dataset per run,
     * plus a dashed contract dataset in kW mode. x is the point index, so all datasets share the
     * positions the axis labels use. For example, codes [1,1,2,2,1] give runs [0,1,2], [2,3,4] and
     * [4]: each run also takes the first point of the next run, so the segments join.
     */
    private LineData getLineData(LineChart chart, ArrayList<Map<String, Object>> data, boolean showKw) {

        YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

//                group by values
        ArrayList<List<Entry>> multiValues = new ArrayList<>();
        ArrayList<Entry> dataGroup = new ArrayList<Entry>();
        ArrayList<Entry> contractGroup = new ArrayList<Entry>();
        ArrayList emptyGroup = new ArrayList<Entry>();
        // Starts at -1 so the first point opens a run without closing one.
        int tempIndex = -1;

        List<String> xAxisValues = new ArrayList<String>();

        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> item = data.get(i);
            int timeSlotCode = (int) item.get("timeSlotCode");
            // startTime is read by position: 8–10 is the hour and 10–12 the minutes. A minute
            // whose last digit is 5 gets an empty label, so "1415" shows nothing and "1430" shows
            // "14:30". Strings shorter than 12 characters throw.
            xAxisValues.add(item.get("startTime").toString().substring(11, 12).contains("5") ? "" : item.get("startTime").toString().substring(8, 10) + ':' + item.get("startTime").toString().substring(10, 12));
            // kwh is parsed from its text, so a null value becomes "null" and throws
            // NumberFormatException, which getAmiData's catch handles.
            float kwh = Float.valueOf(String.valueOf(item.get("kwh")));
            float contract = ApplyFormHelper.getFloat(item, "contract");
            // Strictly greater than: a point equal to its contract is not flagged. The flag is
            // stored on the item so the colour pass below can read it back through entry.getData().
            boolean isOOP = kwh > contract;
            item.put("isOOP", isOOP);

            // Both entries carry the item map, which the colour pass below reads back through
            // getData.
            Entry dataEntry = new Entry(i, kwh);
            dataEntry.setData(item);
            Entry contractEntry = new Entry(i, contract);
            contractEntry.setData(item);
            Entry emptyEntry = new Entry(i, 3);

            if( tempIndex != timeSlotCode ) {
                if( dataGroup.size() > 0 ) {

//                    add finish entry: the first point of the new time slot also closes the previous group
                    dataGroup.add(dataEntry);

                    multiValues.add(dataGroup);
                    dataGroup = new ArrayList<Entry>();

                }
                tempIndex = timeSlotCode;

            }
            dataGroup.add(dataEntry);
            contractGroup.add(contractEntry);
            emptyGroup.add(emptyEntry);
        }

        int dataGroupSize = dataGroup.size();
        int contractGroupSize = contractGroup.size();

        // The last run is added unconditionally. With an empty list it is empty, get(0) below
        // throws, and getAmiData's catch shows the error dialog.
        multiValues.add(dataGroup);


        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // value is cast to int and wrapped with %, so an index past the end repeats labels
                // instead of throwing.
                return xAxisValues.get((int) value % xAxisValues.size());
            }
            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });



        // create a dataset and give it a type
        LineData dataSets = new LineData();
        for( int i = 0; i < multiValues.size(); i++ ) {

            List<Entry> fillValueEntries = multiValues.get(i);
            // A run takes its colour from its first entry, so the joining point at its end is
            // coloured with this run here while it also opens the next run.
            int timeSlotCode = (int) ((Map) fillValueEntries.get(0).getData()).get("timeSlotCode");
            int lineColor = 0;
            if (timeSlotCode == 1) {
                lineColor = offPeakKwhColor;
            } else if (timeSlotCode == 2) {
                lineColor = halfPeakKwhColor;
            } else if (timeSlotCode == 3) {
                lineColor = satPeakKwhColor;
            } else if (timeSlotCode == 4) {
                lineColor = peakTimeKwhColor;
            }

            int[] circleColors = new int[fillValueEntries.size()];
            for (int p = 0; p < fillValueEntries.size(); p++ ) {
                Entry entry = fillValueEntries.get(p);
                Map<String, Object> itemData = (Map<String, Object>) entry.getData();
                boolean isOOP = (boolean) itemData.get("isOOP");
                // Red marks points above their contract, in kW mode only; grey for missing zero
                // points is applied after and overrides it.
                circleColors[p] = showKw == true && isOOP == true ? Color.RED : lineColor;

                int isMiss = Integer.parseInt(itemData.get("isMssingData").toString());
                float kwh = ApplyFormHelper.getFloat(itemData, "kwh");
                if (isMiss == 1 && kwh == 0) {
                    circleColors[p] = Color.parseColor("#ABABAB");
                }
            }

            // The label is the slot code as text; the custom legend set in setLineChart replaces
            // dataset labels, so it is not displayed.
            String legendTitle = android.support.v4.media.ScreenSnippets.concat(timeSlotCode, "");

            LineDataSet fillValuesSet = new LineDataSet(fillValueEntries, legendTitle);
            fillValuesSet.setDrawValues(true);

            fillValuesSet.setColor(lineColor);
            fillValuesSet.setCircleColors(circleColors);
            // A transparent hole, so the circles are drawn as rings in their circle colour.
            fillValuesSet.setCircleColorHole(Color.argb(0,243,208,77));
            fillValuesSet.setValueTextColor(lineColor);

            fillValuesSet.setLineWidth(1f);
            fillValuesSet.setCircleRadius(3f);
            fillValuesSet.setDrawValues(false);
            fillValuesSet.setValueTextSize(10f);
            // Smooths each run horizontally between points.
            fillValuesSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            fillValuesSet.setAxisDependency(axisDependency);
            fillValuesSet.setHighlightEnabled(true);
            // A transparent highlight colour hides the highlight lines, leaving only the marker.
            fillValuesSet.setHighLightColor(Color.argb(0,0,0,0));
            // The fill fades from white at the bottom to the slot colour at the line.
            GradientDrawable fillDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.rgb(255, 255, 255), lineColor});
            fillValuesSet.setFillDrawable(fillDrawable);
            fillValuesSet.setDrawFilled(true);


            dataSets.addDataSet(fillValuesSet);

        }

        List<Entry> emptyValueEntries = emptyGroup;
        LineDataSet emptyValuesSet = new LineDataSet(emptyValueEntries, "");


        List<Entry> valueEntries = contractGroup;
        LineDataSet valuesSet = new LineDataSet(valueEntries, "約定契約");
        valuesSet.setDrawValues(true);
        valuesSet.setColor(contractColor);
        valuesSet.setCircleColor(contractColor);
        valuesSet.setCircleColorHole(contractColor);
        valuesSet.setValueTextColor(contractColor);

        // Dashed line pattern: 20 on, 5 off, no phase offset.
        valuesSet.enableDashedLine(20f, 5f, 0f);
        valuesSet.setDrawCircles(false);
        valuesSet.setDrawCircleHole(false);
        valuesSet.setDrawValues(false);
        valuesSet.setValueTextSize(10f);
        valuesSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        valuesSet.setAxisDependency(axisDependency);
        valuesSet.setHighlightEnabled(true);
        valuesSet.setHighLightColor(Color.argb(0,0,0,0));

        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.rgb(255, 255, 255), contractColor});
        valuesSet.setFillDrawable(drawable);

        valuesSet.setDrawFilled(false);

        // The contract line is plotted only in kW mode, matching the contract entry in the legend.
        if( showKw == true ) {
            dataSets.addDataSet(valuesSet);
            int myColor = Color.rgb(237, 91, 91);
            Paint.Style format = Paint.Style.FILL_AND_STROKE;
            YAxis yAxis = chart.getAxisLeft();
        }

        return dataSets;
    }

    @Override
    public void
    onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the hosting activity in mContext.
        this.mContext = activity;
    }

    @Override
    public void
    onDetach() {
        super.onDetach();

    }

    @Override
    public void
    onResume() {
        super.onResume();
    }


}
