/*
 * Builds the home screen for the signed-in member's electricity accounts. onCreateView inflates
 * the layout and calls declare, which binds widgets, starts the banner and news requests and runs
 * checkelectricList. With accounts present, setPickerData picks the current account, fills the
 * customer card, badges and prompt panels, and then getHomeBillsData fills the bill summary from
 * the server. The picker dialog saves a new choice under the "customNo" preference and re-runs
 * setPickerData, so custInfo, electricList and currentCustomNo are shared state that most handlers
 * read. setLineChart and getLineData turn interval readings into one coloured line per run of
 * equal time-slot codes, plus an optional contract line.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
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
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.chart.MyLineChart;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.RoundMarker;
import com.renratix.mobilecounter.android.app.chart.render.LineChartRenderer4HomeAmi;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds references to every home-screen widget so that the network callbacks, which run after
 * onCreateView has returned, can update them in place.
 */
public class MainPageHomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MainPageHomeFragment.class.getSimpleName();
    public Activity mContext;
    public TextView custName_textView, nickname_textView, custNo_textView, custAddr_textView;
    public TextView ctrClassType_textView;
    public TextView ctrClassType_textView2;
    public TextView bill_period_textView, bill_info_textView, bill_month_textView, bill_dueday_textView, bill_amt_textView, bill_kw_textView, bill_lastMonth_kw_textView, bill_lastYear_kw_textView, bill_status_textView, bill_bank_textView, multiBill_textView;
    public TextView bill_dueValue_textView;
    public TextView outageId_textView;
    public MyLineChart lineChart;
    private RollPagerView mRollViewPager;
    public TextView info11_textView, info21_textView, info31_textView;
    public TextView info12_textView, info22_textView, info32_textView;

    public Button moscot_go_btn1, moscot_go_btn2, moscot_go_btn3;

    public Toast toast;

    /**
     * Parallel to statusCodes: setPickerData sizes both arrays to electricList and fills index i
     * from account i, with the display title here and the account number there.
     */
    private String[] status_array = {""};
    private String[] statusCodes = {""};

    public Dialog progress_dialog;


    /**
     * Always the same map object as one element of electricList, because setPickerData assigns the
     * element itself. Keys written here, such as "title" and "lastTotalAmount", therefore also
     * appear in that list item. Most click handlers read "electricNumber" from it, so it must be
     * set before any account-related button can be used.
     */
    public HashMap<String, Object> custInfo;
    // debug switch
    public static final int zeroCode = 0;
    public GlobalVariable globalVariable;

    /**
     * Alpha 25 out of 255 makes these nearly transparent. getLineData uses them as the bottom stop
     * of each line's fill gradient, and the opaque colours below as the top stop.
     */
    public int offPeakKwhColorG = Color.argb(25, 146, 222, 139);
    public int halfPeakKwhColorG = Color.argb(25, 254, 151, 0);
    public int satPeakKwhColorG = Color.argb(25, 255, 108, 0);
    public int peakTimeKwhColorG = Color.argb(25, 255, 192, 100);
    public int offPeakKwhColor = Color.argb(255, 146, 222, 139);
    public int halfPeakKwhColor = Color.rgb(254, 151, 0);
    public int satPeakKwhColor = Color.rgb(255, 108, 0);
    public int peakTimeKwhColor = Color.rgb(255, 192, 100);
    public int asixColor = Color.argb(255, 2, 129, 116);
    public int contractColor = Color.rgb(2, 129, 116);
    /**
     * Must hold eight digits in yyyyMMdd form before setLineChart runs, because the legend slices
     * it at 0–4, 4–6 and 6–8. An empty value there throws StringIndexOutOfBoundsException.
     */
    public String queryDate = "";
    public int gridColor = Color.rgb(255, 255, 255);
    public ArrayList<Map<String, Object>> newsList;
    public ArrayList electricList = new ArrayList();
    /**
     * Backs the account picker's adapter. The search handler clears and refills this same list so
     * that notifyDataSetChanged sees the change; assigning a new list here would leave the adapter
     * on the old one.
     */
    public ArrayList dataList = new ArrayList();
    public ExtendedDataHolder extras;
    public SeekBar sb_normal;
    public LinearLayout picker_btn, ami_btn, moscot_more_btn;
    public AnimationDrawable ani;

    /**
     * Account number currently on screen. setPickerData also matches it, so the account stays
     * selected when the list is rebuilt, and getCustomNo returns it to callers.
     */
    public String currentCustomNo = "";

    public LinearLayout auth_layout;


    public View home_View;

    public View bank_info;
    public View bill_layout;
    public View ami_layout;
    public View info_layout;
    public View cust_layout;

    public View moscot_layout1;
    public View moscot_layout2;
    public View moscot_layout3;

    public TextView lineXasix_textView, lineYasix_textView;

    /**
     * IDs of the six shortcut buttons in the usage panel. declare clears the list and refills it
     * so that running declare again cannot register an ID twice.
     */
    public ArrayList<Integer> amiBtnList = new ArrayList<Integer>();

    public View cust_flag_imageView, ami_flag, cust_flag_textView;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself. declare runs before the view is returned and reads getActivity(),
        // which is already set because onAttach has run.
        home_View = inflater.inflate(R.layout.fragment_home_v2, container, false);

        declare();
        return home_View;

    }





    /**
     * Binds widgets, then starts data loading. The order matters: every view that
     * checkelectricList, setPickerData and the request callbacks write to is looked up before
     * those calls, and progress_dialog is created before getNewsData shows it.
     */
    public void declare() {
        extras = ExtendedDataHolder.getInstance(getActivity());

        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // The dialog is created once here and shared by the news and bill requests, which show and
        // dismiss it.
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        LinearLayout root_layout = home_View.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        bank_info = home_View.findViewById(R.id.bank_info);
        info_layout = home_View.findViewById(R.id.info_layout);

        moscot_layout1 = home_View.findViewById(R.id.moscot_layout1);
        moscot_layout2 = home_View.findViewById(R.id.moscot_layout2);
        moscot_layout3 = home_View.findViewById(R.id.moscot_layout3);

        moscot_go_btn1 = home_View.findViewById(R.id.moscot_go_btn1);
        moscot_go_btn1.setOnClickListener(this);
        moscot_go_btn2 = home_View.findViewById(R.id.moscot_go_btn2);
        moscot_go_btn2.setOnClickListener(this);
        moscot_go_btn3 = home_View.findViewById(R.id.moscot_go_btn3);
        moscot_go_btn3.setOnClickListener(this);

        moscot_more_btn = home_View.findViewById(R.id.moscot_more_btn);
        moscot_more_btn.setOnClickListener(this);

        cust_layout = home_View.findViewById(R.id.cust_layout);
        bill_layout = home_View.findViewById(R.id.bill_layout);
        ami_layout = home_View.findViewById(R.id.ami_layout);
        auth_layout = home_View.findViewById(R.id.auth_layout);



        bill_month_textView = home_View.findViewById(R.id.bill_month_textView);
        bill_period_textView = home_View.findViewById(R.id.bill_period_textView);
        bill_info_textView = home_View.findViewById(R.id.bill_info_textView);
        bill_amt_textView = home_View.findViewById(R.id.bill_amt_textView);
        bill_dueday_textView = home_View.findViewById(R.id.bill_dueday_textView);
        bill_dueValue_textView = home_View.findViewById(R.id.bill_dueValue_textView);
        bill_status_textView = home_View.findViewById(R.id.bill_status_textView);
        bill_bank_textView = home_View.findViewById(R.id.bill_bank_textView);
        multiBill_textView = home_View.findViewById(R.id.multiBill_textView);
        ctrClassType_textView = home_View.findViewById(R.id.ctrClassType_textView);
        ctrClassType_textView2 = home_View.findViewById(R.id.ctrClassType_textView2);
        bill_info_textView.setOnClickListener(this);


        bill_kw_textView = home_View.findViewById(R.id.bill_kw_textView);
        bill_lastMonth_kw_textView = home_View.findViewById(R.id.bill_lastMonth_kw_textView);
        bill_lastYear_kw_textView = home_View.findViewById(R.id.bill_lastYear_kw_textView);

        ami_btn = home_View.findViewById(R.id.ami_btn);
        ami_btn.setOnClickListener(this);

        lineXasix_textView = home_View.findViewById(R.id.lineXasix_textView);
        lineYasix_textView = home_View.findViewById(R.id.lineYasix_textView);
        lineXasix_textView.setTextColor(asixColor);
        lineYasix_textView.setTextColor(asixColor);


        sb_normal = home_View.findViewById(R.id.sb_normal);

        bill_status_textView.setOnClickListener(this);
        // Placeholder one-element arrays until setPickerData sizes them to the account list.
        status_array = new String[]{""};
        statusCodes = new String[]{""};

        mRollViewPager = home_View.findViewById(R.id.mRollViewPager);
        // Asynchronous: the banner adapter is set later in the request callback, so the pager
        // starts empty.
        getBannersData();

        picker_btn = home_View.findViewById(R.id.picker_btn);
        picker_btn.setOnClickListener(this);
        custName_textView = home_View.findViewById(R.id.custName_textView);
        custAddr_textView = home_View.findViewById(R.id.custAddr_textView);
        custNo_textView = home_View.findViewById(R.id.custNo_textView);
        nickname_textView = home_View.findViewById(R.id.nickname_textView);
        outageId_textView = home_View.findViewById(R.id.outageId_textView);
        ami_flag = home_View.findViewById(R.id.ami_flag);

        cust_flag_imageView = home_View.findViewById(R.id.cust_flag_imageView);
        cust_flag_textView = home_View.findViewById(R.id.cust_flag_textView);




        // On the first call electricList is empty unless the extras holder already has
        // "electricList", in which case the sorted list is loaded and the first account is shown.
        checkelectricList();

        getNewsData();


        setNoteInfo();

        // The animation starts here and is stopped and restarted by onPause, onResume and
        // onDetach; those hooks depend on ani being set by this point.
        ani = (AnimationDrawable) getResources().getDrawable(R.drawable.ami_animation);
        ImageView iv = home_View.findViewById(R.id.ami_btn5_image);
        iv.setImageDrawable(ani);
        ani.start();

        amiBtnList.clear();
        amiBtnList.add(R.id.ami_btn1);
        amiBtnList.add(R.id.ami_btn2);
        amiBtnList.add(R.id.ami_btn3);
        amiBtnList.add(R.id.ami_btn4);
        amiBtnList.add(R.id.ami_btn5);
        amiBtnList.add(R.id.ami_btn6);

        for (Integer index : amiBtnList) {
            home_View.findViewById(index).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Every branch that reads custInfo assumes an account has been loaded. With an empty list,
        // checkelectricList hides the bill, usage and customer panels that hold these buttons.
        switch (v.getId()) {
            case R.id.picker_btn:
                showBill();
                break;
            case R.id.ami_btn:
                // Opens the usage screen with no function name, unlike the numbered buttons below,
                // which each pass a label for the screen to open at.
                toAmiFragment(custInfo.get("electricNumber").toString());
                globalVariable.onPlaceholderAlert(getActivity(), "了解您的用電趨勢");
                break;
            case R.id.ami_btn1:
                toAmiFragment(custInfo.get("electricNumber").toString(), "用電資訊");
                break;
            case R.id.ami_btn2:
                toAmiFragment(custInfo.get("electricNumber").toString(), "用電比較");
                break;
            case R.id.ami_btn3:
                toAmiFragment(custInfo.get("electricNumber").toString(), "住宅用電分析");
                break;
            case R.id.ami_btn4:
                toAmiFragment(custInfo.get("electricNumber").toString(), "費率計算");
                break;
            case R.id.ami_btn5:
                toAmiFragment(custInfo.get("electricNumber").toString(), "更多功能");
                break;
            case R.id.ami_btn6:
                toAmiFragment(custInfo.get("electricNumber").toString(), "未出帳用電量");
                break;
            case R.id.bill_info_textView:
                intent = new Intent(getActivity(), BillInfoActivity.class).putExtra("customNo", custInfo.get("electricNumber").toString());
                startActivity(intent);
                break;
            case R.id.bill_status_textView:
                // Navigates to payment only when the label reads the pay-now text, which
                // getHomeBillsData sets only when the bill status is unpaid. Other status texts
                // make the tap do nothing.
                boolean isPay = ApplyFormHelper.textEquals(bill_status_textView, "立即繳費");
                if (isPay) {
                    intent = new Intent(getActivity(), PaymentV2Activity.class).putExtra("customNo", custInfo.get("electricNumber").toString());
                    startActivity(intent);
                }
                break;
            case R.id.moscot_go_btn1:
                startActivity(new Intent(getActivity(), ENubmerAddActivity.class).putExtra("type", "moscot_go_btn1"));
                globalVariable.onPlaceholderAlert(getActivity(), "前往綁定");
                break;
            case R.id.moscot_go_btn2:
                CustUtil.showEditDialog4Emp(getActivity(), custInfo, "K2");
                break;
            case R.id.moscot_go_btn3:
                CustUtil.checkStatus(getActivity(), custInfo);
                break;
            case R.id.moscot_more_btn: {
                // A new dialog is built on each tap. The local is effectively final, so the
                // anonymous button listeners below can dismiss it.
                Dialog layout_main_page_cust_alert_dialog = new Dialog(getActivity());
                layout_main_page_cust_alert_dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
                layout_main_page_cust_alert_dialog.setContentView(R.layout.layout_main_page_cust_alert_dialog);

                TextView note1_textView = layout_main_page_cust_alert_dialog.findViewById(R.id.note1_textView);
                TextView note2_textView = layout_main_page_cust_alert_dialog.findViewById(R.id.note2_textView);
                TextView note3_textView = layout_main_page_cust_alert_dialog.findViewById(R.id.note3_textView);

                SpannableStringBuilder info11_SSB = android.support.v4.media.ScreenSnippets.newSpannableBuilder("可查看近兩年之歷史帳單資訊");
                ForegroundColorSpan info11_FCS1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
                // OrderSpan numbers the paragraph as item 1 with a 10 dp indent and covers the
                // whole 13-character string; the colour span covers characters 4 to 12. These
                // offsets are tied to the exact text: shortening it without updating them makes
                // setSpan throw IndexOutOfBoundsException.
                info11_SSB.setSpan(new OrderSpan(1, ImageTool.dip2px(getActivity(), 10)), 0, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                info11_SSB.setSpan(info11_FCS1, 4, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString info11_SS = new SpannableString(info11_SSB);
                note1_textView.setText(info11_SS);

                SpannableStringBuilder info21_SSB = new SpannableStringBuilder();
                info21_SSB.append("若您有安裝智慧電表(通訊穩定)，可查看視覺化用電圖表");
                ForegroundColorSpan i21_FCS1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
                // The string is 26 characters long, so the item-2 span covers 0–26 and the colour
                // covers 19–26, the last seven characters after the full-width comma.
                info21_SSB.setSpan(new OrderSpan(2, ImageTool.dip2px(getActivity(), 10)), 0, 26, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                info21_SSB.setSpan(i21_FCS1, 19, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString info21_SS = new SpannableString(info21_SSB);
                note2_textView.setText(info21_SS);

                SpannableStringBuilder info31_SSB = new SpannableStringBuilder();
                info31_SSB.append("若您有其他相同統編及戶名之電號，綁定後即立刻升級，無需再次申請");
                ForegroundColorSpan i31_FCS1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
                info31_SSB.setSpan(new OrderSpan(3, ImageTool.dip2px(getActivity(), 10)), 0, 31, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                info31_SSB.setSpan(i31_FCS1, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString info31_SS = new SpannableString(info31_SSB);
                note3_textView.setText(info31_SS);

                FrameLayout send_btn = layout_main_page_cust_alert_dialog.findViewById(R.id.send_btn);
                LinearLayout close_btn = layout_main_page_cust_alert_dialog.findViewById(R.id.close_btn);
                send_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layout_main_page_cust_alert_dialog.dismiss();

                        // The dialog is closed before the account check starts, so anything
                        // CustUtil opens is not stacked under this dialog.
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
            }
        }
    }

    /**
     * Account picker dialog. It lists the sorted accounts, filters them by a search word and, on a
     * tap, either makes the tapped account current or explains why it cannot be used.
     */
    public void showBill() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v2);
        LinearLayout root_layout = dialog.findViewById(R.id.root_layout);

        globalVariable.attachTouchListenerRecursive(root_layout);

        TextView title = dialog.findViewById(R.id.title);
        title.setText("請選擇電號");

        FrameLayout add_btn = dialog.findViewById(R.id.add_btn);
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ENubmerAddActivity.class));
                dialog.dismiss();
            }
        });

        TextView edit_btn = dialog.findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ENubmerListActivity.class));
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

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // Stretches the dialog to the full screen width and sizes its height to the content.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ListView number_listView = dialog.findViewById(R.id.number_listView);

        // Fetched once per dialog. The search handler always filters from this snapshot, so
        // successive searches do not narrow earlier results.
        ArrayList combinedDataList = globalVariable.getSortedElectricList(getActivity());
        dataList.clear();
        dataList.addAll(combinedDataList);

        MyENumberDialogAdapter myAdapter = new MyENumberDialogAdapter(getActivity(), dataList, custInfo.get("electricNumber").toString());
        number_listView.setAdapter(myAdapter);

        number_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();


                // position indexes dataList, the adapter's own list, so it points at the right
                // item even after a search has filtered the list.
                Map data = (Map) dataList.get(position);
                String verifiedLevel = data.get("verifiedLevel").toString();
                final String customNub = data.get("electricNumber").toString();

                // A level of "-1" blocks selection. The preference is left unchanged and
                // confirming only hides the bill panel.
                if ("-1".equals(verifiedLevel)) {

                    AlertDialog.Builder alertbdr = new AlertDialog.Builder(getActivity());
                    alertbdr.setCancelable(false);
                    alertbdr.setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");

                    alertbdr.setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            bill_layout.setVisibility(View.GONE);
                        }
                    });
                    alertbdr.show();
                } else {
                    // setPickerData matches the saved preference and also currentCustomNo, and its
                    // loop does not stop at the first match. The last list item matching either
                    // value becomes custInfo.
                    globalVariable.savePreference("customNo", customNub, getActivity());
                    setPickerData();
                }
            }
        });


        final EditText search_editText = dialog.findViewById(R.id.search_editText);
        final LinearLayout nodata_zone = dialog.findViewById(R.id.nodata_zone);
        TextView search_btn = dialog.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodata_zone.setVisibility(View.GONE);
                String word = search_editText.getText().toString();

                // An empty search word restores the full snapshot instead of matching every item.
                if (word.equals("")) {
                    dataList.clear();
                    dataList.addAll(combinedDataList);
                } else {
                    dataList.clear();
                    for (int i = 0; i < combinedDataList.size(); i++) {
                        Map item = (Map) combinedDataList.get(i);
                        // An item is kept when any of the four fields contains the word; matching
                        // is delegated to ApplyFormHelper.valueContains.
                        boolean a1 = ApplyFormHelper.valueContains(item, "electricAddr", word);
                        boolean a2 = ApplyFormHelper.valueContains(item, "electricName", word);
                        boolean a3 = ApplyFormHelper.valueContains(item, "electricNumber", word);
                        boolean a4 = ApplyFormHelper.valueContains(item, "nickname", word);

                        if (a1 || a2 || a3 || a4) {
                            dataList.add(item);
                        }
                    }
                }

                // The empty-result panel appears only when the filter removed every item; the top
                // of this handler hid it so that results from a previous search do not linger.
                int size = dataList.size();
                nodata_zone.setVisibility(size == 0 ? View.VISIBLE : View.GONE);

                myAdapter.notifyDataSetChanged();
                globalVariable.hideKeyboard(search_editText);
            }
        });

        dialog.show();
    }

    /**
     * Public entry point for re-running the account check from outside the fragment.
     */
    public void checkData() {
        checkelectricList();
    }

    /**
     * Refreshes electricList only when the extras holder has an "electricList" entry; otherwise
     * the previously loaded list, empty at first, is used as it stands. With no accounts, only the
     * info panel and the first prompt (the bind button) stay visible.
     */
    private void checkelectricList() {
        if (extras.hasExtra("electricList")) {
            electricList = globalVariable.getSortedElectricList(getActivity());
        }

        String goToUpdate = globalVariable.getStringPreference("goToUpdate", getActivity());

        int size = electricList.size();

        if (electricList.size() != 0) {
            setPickerData();
        } else {
            bill_layout.setVisibility(View.GONE);
            cust_layout.setVisibility(View.GONE);
            info_layout.setVisibility(View.VISIBLE);
            ami_layout.setVisibility(View.GONE);
            moscot_layout1.setVisibility(View.VISIBLE);
            moscot_layout2.setVisibility(View.GONE);
            moscot_layout3.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the picker arrays and each account's "title", chooses custInfo, then sets every
     * panel's visibility for that account before requesting its bill. custInfo is cleared first so
     * that the fallback below can tell when no item matched.
     */
    private void setPickerData() {
        custInfo = null;
        String electricNumber, nickname, display, ami, address;

        if (extras.hasExtra("electricList")) {
            electricList = globalVariable.getSortedElectricList(getActivity());
        }

        int size = electricList.size();

        // A fresh array on each call, so after the list shrinks no entry from a larger earlier
        // list remains.
        status_array = new String[electricList.size()];
        statusCodes = new String[electricList.size()];


        for (int i = 0; i < electricList.size(); i++) {
            HashMap data = ((HashMap) electricList.get(i));

            electricNumber = data.get("electricNumber").toString();
            String verifiedLevel = data.get("verifiedLevel").toString();
            nickname = data.get("nickname").toString();

            // The address is built from fields 3 and 4 only. With no nickname, an account with
            // electricAddr3 "A" and electricAddr4 "B" displays as "(AB)". A nickname "Home" gives
            // "(Home)" instead.
            address = data.get("electricAddr3").toString() +
                    data.get("electricAddr4").toString();

            if (nickname.equals("")) {
                display = "(" + address;
            } else {
                display = "(" + nickname;
            }

            display += ")";
            ami = data.get("ami").toString();

            // Level "-1" accounts get a fixed prefix label in place of electricName in both the
            // picker array and the stored title.
            if ("-1".equals(verifiedLevel)) {
                status_array[i] = android.support.v4.media.ScreenSnippets.concat("已過戶", display);
                statusCodes[i] = electricNumber;

                data.put("title", android.support.v4.media.ScreenSnippets.newStringBuilder("已過戶").append(display).toString());

            } else {
                status_array[i] = data.get("electricName").toString() + display;
                statusCodes[i] = electricNumber;

                data.put("title", data.get("electricName").toString() + display);
            }

            if (electricNumber.equals(globalVariable.getStringPreference("customNo", getActivity())) || currentCustomNo.equals(electricNumber)) {
                custInfo = data;
                currentCustomNo = custInfo.get("electricNumber").toString();
            }
        }

        // Falls back to the first account when neither the saved preference nor currentCustomNo
        // matched. This needs a non-empty list; checkelectricList only calls this method in that
        // case.
        if (custInfo == null) {
            custInfo = (HashMap) electricList.get(0);
            currentCustomNo = custInfo.get("electricNumber").toString();
        }

        custInfo.toString();

        android.support.v4.media.ScreenSnippets.setTextFromMap(custInfo, "electricName", custName_textView);
        globalVariable.maskMiddleTextView(custName_textView);
        android.support.v4.media.ScreenSnippets.setTextFromMap(custInfo, "electricAddr", custAddr_textView);
        globalVariable.maskTextView(custAddr_textView);
        // The visible text is the formatted number, while the tag keeps the raw number.
        // getHomeBillsData sends the tag value, so it does not depend on the display format.
        custNo_textView.setText(InputValidator.formatBarcode(custInfo.get("electricNumber").toString()));

        custNo_textView.setTag(custInfo.get("electricNumber").toString());

        if (android.support.v4.media.ScreenSnippets.textEquals(custInfo, "nickname", "")) {
            nickname_textView.setVisibility(View.GONE);
        } else {
            nickname_textView.setVisibility(View.VISIBLE);
            android.support.v4.media.ScreenSnippets.setTextFromMap(custInfo, "nickname", nickname_textView);
        }

        // Placeholder until the bill response fills in the group ID.
        outageId_textView.setText("輪停組別  ");

        String ami1 = custInfo.get("ami").toString();
        String verifiedLevel = custInfo.get("verifiedLevel").toString();

        // Visibilities are reset on every call because the previous account may have hidden panels
        // that this account needs.
        cust_layout.setVisibility(View.VISIBLE);
        bill_layout.setVisibility(View.VISIBLE);
        info_layout.setVisibility(View.GONE);
        moscot_layout1.setVisibility(View.GONE);

        cust_flag_imageView.setVisibility(View.INVISIBLE);
        cust_flag_textView.setVisibility(View.INVISIBLE);

        // Verified levels 1 and 9 show the badge and hide both prompt panels. Level 9 gets the
        // authority icon and level 1 gets the icon_level9 drawable, as the branches below assign
        // them.
        if (verifiedLevel.equals("1") || verifiedLevel.equals("9")) {
            cust_flag_imageView.setVisibility(View.VISIBLE);
            cust_flag_textView.setVisibility(View.VISIBLE);

            moscot_layout2.setVisibility(View.GONE);
            moscot_layout3.setVisibility(View.GONE);


            ((TextView) cust_flag_textView).setText(globalVariable.getMemberStatusText(verifiedLevel));

            if (verifiedLevel.equals("9")) {
                cust_flag_imageView.setBackgroundResource(R.drawable.icon_authority);
            } else {
                cust_flag_imageView.setBackgroundResource(R.drawable.icon_level9);
            }
        } else if (verifiedLevel.equals("-1")) {
            moscot_layout1.setVisibility(View.GONE);
            moscot_layout2.setVisibility(View.GONE);
            moscot_layout3.setVisibility(View.GONE);

            bill_layout.setVisibility(View.GONE);
        } else {
            // Any other level shows either prompt 2 or prompt 3, chosen by comparing the member's
            // data with the account.
            checkStatus();
        }

        ami_flag.setVisibility(ami1.equals("true") ? View.VISIBLE : View.GONE);

        // The usage panel needs both a smart meter ("true") and level 1 or 9. A smart-meter
        // account at level 0 still shows only the flag.
        if ((ami1.equals("true")) && (verifiedLevel.equals("1") || verifiedLevel.equals("9"))) {
            ami_layout.setVisibility(View.VISIBLE);
        } else {
            ami_layout.setVisibility(View.GONE);
        }

        // The auth panel is hidden only for the exact pair ami "false" and level "0". Every other
        // combination, including level "-1", shows it.
        if (ami1.equals("false") && verifiedLevel.equals("0")) {
            auth_layout.setVisibility(View.GONE);
        } else {
            auth_layout.setVisibility(View.VISIBLE);
        }

        getHomeBillsData();
    }

    /**
     * Requests the first page of five news items of every type. The shared progress dialog is
     * dismissed on every path: timeout, success, server error and a thrown exception.
     */
    private void getNewsData() {
        progress_dialog.show();
        Map Param = new HashMap();
        Param.put("page", "1");
        Param.put("size", "5");
        Param.put("type", "all");

        RequestTask Request = new RequestTask();
        Request.execute("POST", "common/newsList", globalVariable.getStringPreference("access_token", getActivity()), Param, getActivity().getApplicationContext(), new RequestTaskHandler() {

            public void loginTimeOut(Map ResultMap) {
                progress_dialog.dismiss();
            }

            public void onPostExecute(Map ResultMap) {
                try {
                    int code = (Integer) ResultMap.get("code");
                    if (code == 1) {
                        String data = ResultMap.get("data").toString();

                        // The server may send a JSON null, which reaches here as the string
                        // "null". In that case the news list is left as it was.
                        if (data.equals("null")) {

                        } else {
                            setNewsData(ResultMap);
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(getActivity(), ResultMap.get("message").toString());
                    }
                } catch (Exception e) {
                    // isAdded() guards getResources(), which throws IllegalStateException once the
                    // fragment is detached. Without it, a response arriving after the user left
                    // would crash the error handler.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-common/newsList");
                    }
                }
                progress_dialog.dismiss();
            }

        });
    }


    /**
     * Loads the bill summary for the account whose raw number is in custNo_textView's tag. It
     * needs at least one account and skips level "-1".
     */
    private void getHomeBillsData() {
        if (electricList.size() == 0) {
            return;
        }

        String verifiedLevel = custInfo.get("verifiedLevel").toString();
        String outageId = custInfo.get("outageId").toString();

        if ("-1".equals(verifiedLevel)) {
            return;
        }

        Map Param = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        Param.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        // Both lines write the key "phoneNo", so the second put replaces the first and only the
        // encrypted value is sent.
        Param.put("phoneNo", AndroidDesUtil.encrypt(globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true), getActivity()));
        Param.put("deviceId", globalVariable.getAndroidId());
        // The tag set in setPickerData holds the raw account number, not the formatted text shown
        // on screen.
        Param.put("customNo", custNo_textView.getTag().toString());

        RequestTask Request = new RequestTask();
        Request.execute("POST", "api/home/bills", globalVariable.getStringPreference("access_token", getActivity()), Param, getActivity().getApplicationContext(), new RequestTaskHandler() {


            public void loginTimeOut(Map ResultMap) {
                progress_dialog.dismiss();
            }


            public void onPostExecute(Map ResultMap) {
                try {
                    int code = (Integer) ResultMap.get("code");
                    if (code == 1) {
                        Map bill = (Map) ResultMap.get("data");

                        String status = bill.get("status").toString();

                        // String.valueOf turns a missing value into "null" without throwing. The
                        // fields read with toString() throw NullPointerException when absent, and
                        // the catch block below then resets the panel.
                        String bankcode = String.valueOf(bill.get("bankName"));
                        String lastTotalAmount = bill.get("lastTotalAmount").toString();
                        String ctrClassType = String.valueOf(bill.get("ctrClassType"));
                        // Cached on the shared account map so that toAmiFragment can pass it on;
                        // before any bill has loaded, that method sends "0" instead.
                        custInfo.put("lastTotalAmount", lastTotalAmount);

                        bill_month_textView.setText(bill.get("chargeDateText").toString() + "應繳金額");
                        bill_period_textView.setText("計費期間 " + bill.get("period").toString());
                        bill_amt_textView.setText(bill.get("currentAmountText").toString());
                        bill_dueday_textView.setText(String.valueOf(bill.get("collName")));
                        bill_dueValue_textView.setText(InputValidator.formatDate(String.valueOf(bill.get("collDate"))));
                        bill_kw_textView.setText(bill.get("kwh").toString());
                        bill_lastMonth_kw_textView.setText(bill.get("theLast2Kwh").toString());
                        bill_lastYear_kw_textView.setText(bill.get("lastKwh").toString());

                        String theLast2Kwh = bill.get("theLast2Kwh").toString();
                        // Shrinks long numbers so they fit the box. Length 5 or less gives 18 dp,
                        // 6 to 9 gives 14 dp, and more than 9 gives 16 dp. For example, "123456"
                        // has six characters and is drawn at 14 dp.
                        String fontSize1 = theLast2Kwh.length() > 5 ? (theLast2Kwh.length() > 9 ? "16" : "14") : "18";
                        bill_lastMonth_kw_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(fontSize1));

                        String lastKwh = bill.get("lastKwh").toString();
                        String fontSize2 = lastKwh.length() > 5 ? (lastKwh.length() > 9 ? "16" : "14") : "18";
                        bill_lastYear_kw_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(fontSize2));

                        // The raw status is kept in the tag, while the label text may be replaced
                        // below by the pay-now or two-line text.
                        bill_status_textView.setTag(status);

                        ctrClassType_textView.setText(ctrClassType);
                        ctrClassType_textView2.setText(ctrClassType);
                        multiBill_textView.setVisibility(View.GONE);


                        final String rtncode = bill.get("rtncode").toString();

                        // The multi-bill notice applies only to return codes "0" and "-1". The
                        // (boolean) cast needs the server to send a JSON boolean; a string there
                        // throws ClassCastException, which goes to the catch block.
                        if (("0".equals(rtncode) || "-1".equals(rtncode))) {
                            if (bill.containsKey("multiBill")) {
                                boolean multiBill = (boolean) bill.get("multiBill");
                                String billId = bill.get("billId").toString();

                                if (multiBill) {
                                    showMultiBillDialog(billId);
                                }
                            }
                        }

                        // The unpaid status becomes the pay-now label that onClick tests before it
                        // opens payment. The 30 dp arrow is set with setCompoundDrawables, which
                        // needs explicit bounds, hence the setBounds call.
                        if ("未繳".equals(status)) {

                            bill_status_textView.setTypeface(null, Typeface.NORMAL);
                            bill_status_textView.setText("立即繳費");
                            // 右箭頭
                            Drawable d = getActivity().getResources().getDrawable(R.drawable.icon_back_arrow_right_blue);
                            d.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 30), globalVariable.dpToPx(getActivity(), 30));
                            bill_status_textView.setCompoundDrawables(null, null, d, null);
                            bill_status_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                        } else {
                            bill_status_textView.setTypeface(null, Typeface.BOLD);
                            bill_status_textView.setText(status);
                            bill_status_textView.setTextColor(getResources().getColor(R.color.text_dark));
                            // Clears any arrow left over from an earlier unpaid account, since the
                            // same TextView is reused across account switches.
                            bill_status_textView.setCompoundDrawables(null, null, null, null);

                            if (status.contains("代繳扣款中")) {
                                bill_status_textView.setTypeface(null, Typeface.BOLD);
                                bill_status_textView.setTextColor(getResources().getColor(R.color.text_bluegreen));
                            } else if (status.contains("不提供線上繳費")) {
                                bill_status_textView.setTypeface(null, Typeface.BOLD);
                                bill_status_textView.setText("不提供\n線上繳費");
                                bill_status_textView.setTextColor(getResources().getColor(R.color.text_watermelon));
                            }
                        }

                        outageId_textView.setText("輪停組別 " + bill.get("outageId").toString());

                        bill_bank_textView.setText(bankcode);
                        // The bank row is hidden only when the name is exactly empty.
                        if (bankcode.equals("")) {
                            bank_info.setVisibility(View.GONE);
                        } else {
                            bank_info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On a server error every bill field is blanked so that the previous
                        // account's figures are not left beside the newly selected account.
                        globalVariable.showSimpleErrorDialog(getActivity(), ResultMap.get("message").toString());

                        bill_month_textView.setText("應繳金額");
                        bill_period_textView.setText("計費期間 ");
                        bill_amt_textView.setText("");
                        bill_dueday_textView.setText("繳費期限");
                        bill_dueValue_textView.setText("");
                        bill_kw_textView.setText("");
                        bill_lastMonth_kw_textView.setText("");
                        bill_lastYear_kw_textView.setText("");

                        bill_status_textView.setText("");
                        bill_status_textView.setTag("");
                        bank_info.setVisibility(View.GONE);


                        ctrClassType_textView.setText("");
                        ctrClassType_textView2.setText("");
                        multiBill_textView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Same reset as the error branch, guarded by isAdded() because it reads
                    // resources. The full stack trace is shown only when zeroCode is 1.
                    String error = Log.getStackTraceString(e);
                    if (isAdded()) {
                        if (zeroCode == 1) globalVariable.showSimpleErrorDialog(getActivity(), error);
                        else globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "(H1)");

                        bill_month_textView.setText("應繳金額");
                        bill_period_textView.setText("計費期間 ");
                        bill_amt_textView.setText("");
                        bill_dueday_textView.setText("繳費期限");
                        bill_dueValue_textView.setText("");
                        bill_kw_textView.setText("");
                        bill_lastMonth_kw_textView.setText("");
                        bill_lastYear_kw_textView.setText("");

                        bill_status_textView.setText("");
                        bill_status_textView.setTag("");
                        bank_info.setVisibility(View.GONE);


                        ctrClassType_textView.setText("");
                        ctrClassType_textView2.setText("");
                    }
                }
                progress_dialog.dismiss();

                if (zeroCode == 1) progress_dialog.dismiss();
            }

        });
    }

    /**
     * Always shows the multi-bill marker, but raises the dialog only once per billId. Shown IDs
     * are kept as keys set to true in a JSON object stored in the "billIdAry" preference.
     */
    private void showMultiBillDialog(String billId) {
        multiBill_textView.setVisibility(View.VISIBLE);

        boolean billIdAry = false;
        try {
            String str = globalVariable.getStringPreference("billIdAry", getActivity());
            JSONObject billIdObj = new JSONObject(str);
            // optBoolean returns false for an absent key, so a billId not seen before falls
            // through and the dialog is shown.
            billIdAry = billIdObj.optBoolean(billId);
        } catch (JSONException e) {
        }

        if (billIdAry) return;

        // If the stored text is not a JSON object, both this block and the lookup above throw.
        // Nothing is then recorded, and the dialog appears each time this billId arrives.
        try {
            String str = globalVariable.getStringPreference("billIdAry", getActivity());
            JSONObject billIdObj = new JSONObject(str);
            billIdObj.put(billId, true);
            globalVariable.savePreference("billIdAry", billIdObj.toString(), getActivity());
        } catch (Exception e) {

        }

        final AlertDialog alertDialog = android.support.v4.media.ScreenSnippets.createAndShow(new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2), false);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View alertView = inflater.inflate(R.layout.layout_new_error_dialog, null);

        TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, alertView, R.id.msg_textView);
        msg_textView.setText("本電號尚有他期未繳帳單，點擊確認後，可一併繳付");

        LinearLayout ok_btn = alertView.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Confirming opens payment for the account that is current when the button is
                // tapped.
                startActivity(new Intent(getActivity(), PaymentV2Activity.class).putExtra("customNo", custInfo.get("electricNumber").toString()));
            }
        });
        LinearLayout close_btn = alertView.findViewById(R.id.close_btn);
        close_btn.setVisibility(View.VISIBLE);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }


    /**
     * Sets queryDate to yesterday as yyyyMMdd. Calendar.add handles month and year rollover, so on
     * the first day of a month the result is the last day of the previous month. Months and days
     * below 10 get a leading zero: month 3, day 5 gives "03" and "05".
     */
    private void setQueryDate() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.add(Calendar.DATE, -1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        String y = year + "";
        String m = month < 10 ? "0" + month : month + "" + "";
        String d = day < 10 ? "0" + day : day + "";


        this.queryDate = y + m + d;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // ani is set in declare during onCreateView, which runs before any of these lifecycle
        // hooks use it.
        ani.stop();
    }

    @Override
    public void onPause() {
        super.onPause();

        ani.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        ani.start();
    }

    /**
     * Returns "" when no account is loaded, so callers never receive a number that is stale after
     * the list has become empty.
     */
    public String getCustomNo() {
        if (electricList.size() == 0) {
            return "";
        } else {
            return currentCustomNo;
        }
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses the usage activity if it is already on top of the stack,
     * delivering this intent to it instead of stacking a copy. funcName selects the function the
     * screen opens at.
     */
    public void toAmiFragment(String customNo, String funcName) {
        Intent intent = new Intent(getActivity(), BillAmiActivity.class).putExtra("customNo", customNo);
        intent.putExtra("lastTotalAmount", custInfo.containsKey("lastTotalAmount") ? String.valueOf(custInfo.get("lastTotalAmount")) :"0" );
        intent.putExtra("toAmi", true);
        intent.putExtra("funcName", funcName);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    /**
     * Same intent as the overload above but without "funcName", for callers that open the usage
     * screen at its default view.
     */
    public void toAmiFragment(String customNo) {
        Intent intent = new Intent(getActivity(), BillAmiActivity.class).putExtra("customNo", customNo);
        intent.putExtra("lastTotalAmount", custInfo.containsKey("lastTotalAmount") ? String.valueOf(custInfo.get("lastTotalAmount")) :"0" );
        intent.putExtra("toAmi", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Colours parts of the static help texts. Offsets count characters: in the first string, 3–7
     * covers the four characters inside the first pair of corner brackets and 10–12 the two inside
     * the second. Editing a text means recounting its offsets.
     */
    private void setNoteInfo() {
        info11_textView = home_View.findViewById(R.id.info11_textView);
        info12_textView = home_View.findViewById(R.id.info12_textView);
        info21_textView = home_View.findViewById(R.id.info21_textView);
        info22_textView = home_View.findViewById(R.id.info22_textView);
        info31_textView = home_View.findViewById(R.id.info31_textView);
        info32_textView = home_View.findViewById(R.id.info32_textView);
        SpannableStringBuilder info11_SSB = android.support.v4.media.ScreenSnippets.newSpannableBuilder("電號「完成綁定」＋「認證」");
        ForegroundColorSpan i11_FCS1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan i11_FCS2 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        info11_SSB.setSpan(i11_FCS1, 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info11_SSB.setSpan(i11_FCS2, 10, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString info11_SS = new SpannableString(info11_SSB);
        info11_textView.setText(info11_SS);

        SpannableStringBuilder info12_SSB = new SpannableStringBuilder();
        info12_SSB.append("即可查詢用電歷史帳單\n與用電分析圖表\n讓您輕鬆掌握用電趨勢");
        ForegroundColorSpan i12_FCS1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan i12_FCS2 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        info12_SSB.setSpan(i12_FCS1, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info12_SSB.setSpan(i12_FCS2, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString info12_SS = new SpannableString(info12_SSB);
        info12_textView.setText(info12_SS);

        SpannableStringBuilder info22_SSB = new SpannableStringBuilder();
        info22_SSB.append("可查看近兩年之歷史帳單資訊\n若安裝智慧電表\n可查看視覺化用電圖表\n綁定電號更快速");
        ForegroundColorSpan i22_FCS1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan i22_FCS2 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        info22_SSB.setSpan(i22_FCS1, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info22_SSB.setSpan(i22_FCS2, 25, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString info22_SS = new SpannableString(info22_SSB);
        info22_textView.setText(info22_SS);

        SpannableStringBuilder info32_SSB = new SpannableStringBuilder();
        info32_SSB.append("可查詢用電歷史帳單與用電分析圖表\n讓您輕鬆掌握用電趨勢");
        ForegroundColorSpan i32_FCS1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan i32_FCS2 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        info32_SSB.setSpan(i32_FCS1, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info32_SSB.setSpan(i32_FCS2, 10, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString info32_SS = new SpannableString(info32_SSB);
        info32_textView.setText(info32_SS);
    }

    /**
     * Expects a map with "tags" (Integer time-slot codes for the legend), "data" (maps with kwh,
     * contract, isMssingData, timeSlotCode and startTime) and a Boolean "showKw" that switches
     * between kW and kWh modes. maxValue is the number of points visible at once.
     */
    private LineChart setLineChart(Map resultJsonObject, final int maxValue) {
        lineChart = home_View.findViewById(R.id.myLineChart);

        final ArrayList tags = (ArrayList) resultJsonObject.get("tags");
        final ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultJsonObject.get("data");
        final boolean showKw = (boolean) resultJsonObject.get("showKw");

        boolean hasMissing = false;
        boolean hasExtimate = false;

        // One pass labels each point's units and sets two legend flags. A missing-data flag of 1
        // with zero kwh counts as data to be checked; a flag of 1 with a non-zero kwh counts as an
        // estimate.
        for (Map object : dataList) {
            object.put("units", showKw ? "(kW)" : "度(kWh)");

            int isMssingData = Integer.parseInt(object.get("isMssingData").toString());
            float kwh = ApplyFormHelper.getFloat(object, "kwh");
            if (isMssingData == 1 && kwh == 0f) {
                hasMissing = true;
            }
            if (isMssingData == 1 && kwh != 0f) {
                hasExtimate = true;
            }
        }


        // The margins move the axis-unit label by mode: -2 dp left and 35 dp up in kW mode, -8 dp
        // and 40 dp otherwise, following the different label text lengths.
        lineYasix_textView.setText(showKw ? "(kW)" : "度(kWh)");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lineYasix_textView.getLayoutParams();
        params.leftMargin = globalVariable.dpToPx(getActivity(), showKw ? -2f : -8f);
        params.bottomMargin = globalVariable.dpToPx(getActivity(), showKw ? 35f : 40f);
        lineYasix_textView.setLayoutParams(params);


        lineChart.setVisibility(View.VISIBLE);
        lineChart.clear();

        DetailsMarkerView markerView = new DetailsMarkerView(getActivity());
        markerView.setChartView(lineChart); // For bounds control
        lineChart.setDetailsMarkerView(markerView);

        lineChart.setRoundMarker(new RoundMarker(getActivity()));

        // 背景色
        int colorTop = Color.rgb(68, 129, 235);
        int colorBottom = Color.rgb(33, 89, 170);
        int[] colors = {colorTop, colorBottom};
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        lineChart.setDrawGridBackground(false);
        lineChart.setScaleEnabled(false);

        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(false);
        lineChart.setHorizontalScrollBarEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The markers are rebuilt only when the chart reports none, then the tapped point
                // is highlighted again so that the new markers can draw on it.
                if (lineChart.hasNoMarkers()) {
                    DetailsMarkerView markerView = new DetailsMarkerView(getActivity());
                    markerView.setChartView(lineChart); // For bounds control
                    lineChart.setDetailsMarkerView(markerView);

                    lineChart.setRoundMarker(new RoundMarker(getActivity()));
                    lineChart.highlightValue(h);
                }
            }

            @Override
            public void onNothingSelected() {
                toAmiFragment(custInfo.get("electricNumber").toString());
            }
        });

        lineChart.getAxisLeft().setDrawAxisLine(false);
        lineChart.getAxisLeft().setDrawGridLines(true);
        lineChart.getAxisLeft().setGridColor(gridColor);
        lineChart.getAxisLeft().setTextColor(asixColor);
        // The Y axis starts at 0 so readings always sit above the baseline, and setSpaceTop(10f)
        // adds 10 percent headroom above the largest value.
        lineChart.getAxisLeft().setAxisMinimum(0f);

        lineChart.getAxisRight().setDrawAxisLine(false);
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setTextColor(Color.WHITE);
        lineChart.getAxisRight().setEnabled(false);

        lineChart.getAxisLeft().setSpaceTop(10f);
        lineChart.getAxisLeft().setLabelCount(5);

        lineChart.getXAxis().setDrawAxisLine(false);
        lineChart.getXAxis().setTextColor(asixColor);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);


        lineChart.getWidth();
        lineChart.getHeight();

        Description description = new Description();
        description.setText("");
        description.setTextSize(10f);
        description.setTextColor(Color.WHITE);
        description.setPosition(globalVariable.dpToPx(getActivity(), 100), globalVariable.dpToPx(getActivity(), 20));
        lineChart.setDescription(description);

        Legend l = lineChart.getLegend();

        // The kW and kWh branches build the same legend except that kW mode adds the contract
        // entry. Tag codes 1–4 each map to a colour and label; any other code gives colour 0 and
        // an empty label.
        if (showKw) {
            ArrayList<LegendEntry> entries = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                LegendEntry entry2 = new LegendEntry();
                int color = 0;
                String lab = "";
                int t = (int) tags.get(i);
                if (t == 1) {
                    color = offPeakKwhColor;
                    lab = "離峰";
                } else if (t == 2) {
                    color = halfPeakKwhColor;
                    lab = "半尖峰";
                } else if (t == 3) {
                    color = satPeakKwhColor;
                    lab = "週六半尖峰";
                } else if (t == 4) {
                    color = peakTimeKwhColor;
                    lab = "尖峰";
                }
                entry2.formColor = color;
                entry2.label = lab;
                entries.add(entry2);
            }

            LegendEntry entry3 = new LegendEntry();
            entry3.formColor = contractColor;
            entry3.label = "約定契約";
            entries.add(entry3);


            if (hasMissing) {
                LegendEntry entry4 = new LegendEntry();
                entry4.formColor = Color.parseColor("#ABABAB");
                entry4.label = "資料待確認";
                entries.add(entry4);
            }
            if (hasExtimate) {
                LegendEntry entry5 = new LegendEntry();
                entry5.formColor = getResources().getColor(R.color.app_midBlue);
                entry5.label = "推估";
                entries.add(entry5);
            }


            LegendEntry entryDate = new LegendEntry();
            // Alpha 0 makes the legend dot invisible, so this entry shows only the formatted date.
            entryDate.formColor = Color.argb(0, 243, 208, 77);

            StringBuilder queryDOT = new StringBuilder();
            queryDOT.append(this.queryDate.substring(0, 4));
            queryDOT.append("/");
            queryDOT.append(this.queryDate.substring(4, 6));
            queryDOT.append("/");
            queryDOT.append(this.queryDate.substring(6, 8));

            entryDate.label = queryDOT.toString();

            entries.add(entryDate);
            l.setCustom(entries.toArray(new LegendEntry[entries.size()]));
        } else {
            ArrayList<LegendEntry> entries = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                LegendEntry entry2 = new LegendEntry();
                int color = 0;
                String lab = "";
                int t = (int) tags.get(i);
                if (t == 1) {
                    color = offPeakKwhColor;
                    lab = "離峰";
                } else if (t == 2) {
                    color = halfPeakKwhColor;
                    lab = "半尖峰";
                } else if (t == 3) {
                    color = satPeakKwhColor;
                    lab = "週六半尖峰";
                } else if (t == 4) {
                    color = peakTimeKwhColor;
                    lab = "尖峰";
                }
                entry2.formColor = color;
                entry2.label = lab;
                entries.add(entry2);
            }

            if (hasMissing) {
                LegendEntry entry4 = new LegendEntry();
                entry4.formColor = Color.parseColor("#ABABAB");
                entry4.label = "資料待確認";
                entries.add(entry4);
            }
            if (hasExtimate) {
                LegendEntry entry5 = new LegendEntry();
                entry5.formColor = getResources().getColor(R.color.app_midBlue);
                entry5.label = "推估";
                entries.add(entry5);
            }


            LegendEntry entryDate = new LegendEntry();
            entryDate.formColor = Color.argb(0, 243, 208, 77);

            StringBuilder queryDOT = new StringBuilder();
            queryDOT.append(this.queryDate.substring(0, 4));
            queryDOT.append("/");
            queryDOT.append(this.queryDate.substring(4, 6));
            queryDOT.append("/");
            queryDOT.append(this.queryDate.substring(6, 8));

            entryDate.label = queryDOT.toString();

            entries.add(entryDate);
            l.setCustom(entries.toArray(new LegendEntry[entries.size()]));
        }

        l.setForm(Legend.LegendForm.CIRCLE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

        lineChart.setExtraBottomOffset(10f);

        LineData entries = getLineData(lineChart, dataList, showKw);

        lineChart.setData(entries);

        // Shows at most maxValue points, and moveViewToX(dataList.size()) scrolls the window to
        // the newest data.
        lineChart.setVisibleXRangeMaximum(maxValue);

        lineChart.moveViewToX(dataList.size());
        lineChart.invalidate();

        // The seek bar's range is the number of hidden points, and its progress starts at the
        // right end. With 96 points and maxValue 24, max is 72; progress 72 gives p 0, pp 96 and
        // view x 72, while progress 0 gives x 0. The view's left edge therefore equals progress.
        final int diffRange = dataList.size() - maxValue;
        sb_normal.setMax(0 + diffRange);
        sb_normal.setProgress(sb_normal.getMax());

        sb_normal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int p = sb_normal.getMax() - progress;
                int pp = dataList.size() - p;
                lineChart.moveViewToX(pp - maxValue);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        lineChart.setRenderer(new LineChartRenderer4HomeAmi(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler()));
        // A tap must land within 20 dp of a point to highlight it.
        lineChart.setMaxHighlightDistance(20);
        return lineChart;
    }

    /**
     * Builds one LineDataSet per run of consecutive points with the same timeSlotCode, and in kW
     * mode adds a contract line. Each entry carries its source map, which the colour pass and
     * markers read back.
     */
    private LineData getLineData(LineChart chart, ArrayList<Map<String, Object>> dataList, boolean showKw) {
        YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
        ArrayList<Entry> values;
        ArrayList<ArrayList> valueList;
        ArrayList<Entry> values2;
        ArrayList<Entry> values3;


        values = new ArrayList<Entry>();
        values2 = new ArrayList<Entry>();
        values3 = new ArrayList<Entry>();
        valueList = new ArrayList<ArrayList>();

        int lastTimeSlotCode = -1;
        List labels = new ArrayList();
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> item = (Map<String, Object>) dataList.get(i);
            int timeSlotCode = (int) item.get("timeSlotCode");

            // Treats chars 8–9 of startTime as the hour and 10–11 as the minutes. A label is blank
            // when the last minute digit is 5, so with 15-minute steps only :00 and :30 get text:
            // "…1230" gives "12:30", and "…1215" gives "".
            labels.add(item.get("startTime").toString().substring(11, 12).contains("5") ? "" : item.get("startTime").toString().substring(8, 10) + ":" + item.get("startTime").toString().substring(10, 12));

            float kwh = Float.valueOf(String.valueOf(item.get("kwh")));
            float contract = ApplyFormHelper.getFloat(item, "contract");
            // Stored on the map, where the colour pass below reads it to draw over-contract points
            // in red in kW mode.
            item.put("isOOP", kwh > contract);

            Entry entry1 = new Entry(i, contract);
            Entry entry2 = new Entry(i, kwh);
            entry2.setData(item);
            entry1.setData(item);
            // When the code changes, the current point is also appended to the run being closed,
            // so neighbouring lines share an end point and join up. Codes 1,1,2,2,1 at x 0–4 give
            // runs [0,1,2], [2,3,4] and [4].
            if (lastTimeSlotCode != timeSlotCode) {
                if (values.size() > 0) {
                    int s = values.size();
                    values.add(entry2);
                    valueList.add(values);
                    values = new ArrayList<Entry>();
                }
                lastTimeSlotCode = timeSlotCode;
            }
            values.add(entry2);
            values2.add(entry1);
            values3.add(new Entry(i, 3f));
        }


        int s = values.size();
        s = values2.size();
        // Closes the final run, which the loop leaves open because no later code change triggers
        // it.
        valueList.add(values);


        XAxis axisBase = chart.getXAxis();
        final List<String> xAxisValues = labels;

        axisBase.setPosition(XAxis.XAxisPosition.BOTTOM);
        axisBase.setGranularity(1f);
        axisBase.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public int getDecimalDigits() {
                return 0;  //判断有没有小数
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The modulo keeps any x value inside the label list's range.
                return xAxisValues.get((int) value % xAxisValues.size());
            }
        });


        /** ライン増やす */
        LineData lineData = new LineData();

        LineDataSet set2 = null;

        for (int colorIndex = 0; colorIndex < valueList.size(); colorIndex++) {
            ArrayList<Entry> ary = valueList.get(colorIndex);


            // The first entry of a run decides the line colour; the run split above guarantees
            // that every entry after the shared joining point has the same code.
            Map h = (Map) ary.get(0).getData();
            int timeSlotCode = (int) h.get("timeSlotCode");
            int color = 0;
            int colorG = 0;
            if (timeSlotCode == 1) {
                color = offPeakKwhColor;
                colorG = offPeakKwhColorG;
            } else if (timeSlotCode == 2) {
                color = halfPeakKwhColor;
                colorG = halfPeakKwhColorG;
            } else if (timeSlotCode == 3) {
                color = satPeakKwhColor;
                colorG = satPeakKwhColorG;
            } else if (timeSlotCode == 4) {
                color = peakTimeKwhColor;
                colorG = peakTimeKwhColorG;
            }


            int[] colorA = new int[ary.size()];
            for (int j = 0; j < ary.size(); j++) {
                Map mapX = (Map) ary.get(j).getData();
                boolean isOOP = (boolean) mapX.get("isOOP");

                // The point colour starts as the run colour, or red for over-contract points in kW
                // mode. Missing data then overrides it with grey when kwh is 0 and with mid-blue
                // when it is not, matching the legend flags set in setLineChart.
                colorA[j] = showKw ? (isOOP ? Color.RED : color) : color;


                int missing = Integer.parseInt(mapX.get("isMssingData").toString());
                float kwh = ApplyFormHelper.getFloat(mapX, "kwh");
                if (missing == 1 && kwh == 0f) {
                    colorA[j] = Color.parseColor("#ABABAB");
                }
                if (missing == 1 && kwh != 0f) {
                    colorA[j] = getResources().getColor(R.color.app_midBlue);
                }
            }

            String title = android.support.v4.media.ScreenSnippets.concat(timeSlotCode, "");
            LineDataSet set1 = new LineDataSet(ary, title);

            set1.setDrawValues(true);

            set1.setColor(color);

            set1.setCircleColors(colorA);

            set1.setCircleColorHole(Color.WHITE);

            // circles.
            set1.setValueTextColor(color);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);

            set1.setCircleHoleRadius(2f);
            // This later setDrawValues(false) cancels the earlier true, so no value text is drawn.
            set1.setDrawValues(false);


            set1.setValueTextSize(10f);
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set1.setAxisDependency(axisDependency);

            set1.setHighlightEnabled(true);
            // A fully transparent highlight colour hides the crosshair lines, leaving the custom
            // markers as the only sign of a selection.
            set1.setHighLightColor(Color.argb(0, 0, 0, 0));

            int startColor = colorG;
            int endColor = color;

            // BOTTOM_TOP starts at the translucent colour and ends at the opaque one, so the fill
            // fades out downward.
            Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{startColor, endColor});

            set1.setFillDrawable(drawable);


            set1.setDrawFilled(true);

            lineData.addDataSet(set1);

        }


        new LineDataSet(values3, "");

        set2 = new LineDataSet(values2, "約定契約");

        set2.setDrawValues(true);

        set2.setColor(contractColor);

        set2.setCircleColor(contractColor);

        set2.setCircleColorHole(contractColor);

        // circles.
        set2.setValueTextColor(contractColor);

        set2.setDrawCircles(false);
        set2.setDrawCircleHole(false);

        set2.setDrawValues(false);
        set2.setValueTextSize(10f);

        set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set2.setAxisDependency(axisDependency);

        set2.setHighlightEnabled(true);

        set2.setHighLightColor(Color.argb(0, 0, 0, 0));

        int endColor3 = Color.rgb(255, 255, 255);
        int startColor3 = contractColor;
        Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{endColor3, startColor3});

        set2.setFillDrawable(drawable);
        set2.setDrawFilled(false);


        // Only kW mode adds the contract line; in kWh mode the chart holds just the time-slot
        // runs.
        if (showKw) {
            lineData.addDataSet(set2);

            Color.rgb(237, 91, 91);
            Paint.Style colorBackup = Paint.Style.FILL_AND_STROKE;
            chart.getAxisLeft();
        }

        return lineData;
    }

    public void toNewsWebFragment(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        Intent intent = new Intent(getActivity(), ServcieLinkWebActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Copies each news field into the bundle as a string; a null value throws NullPointerException
     * here. The item's id is saved as a preference key with value "true". An empty link opens the
     * in-app detail page with the content; otherwise the link opens in a web page.
     */
    public void toNewsDetail(Map<String, Object> data) {
        Bundle bundle = new Bundle();

        for (Iterator iter = data.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();
            bundle.putString(key, data.get(key).toString());
        }

        globalVariable.savePreference(data.get("id").toString(), "true", getActivity());

        if (String.valueOf(data.get("link").toString()).equals("")) {
            bundle.putString("loadData", data.get("content").toString());
            Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            toNewsWebFragment("最新消息", data.get("link").toString());
        }
    }

    /**
     * Removes existing rows first so that a repeated load replaces the list rather than appending
     * to it. Each row's click handler captures its own map.
     */
    private void setNewsData(Map ResultMap) {
        LinearLayout news_layout = home_View.findViewById(R.id.news_layout);
        newsList = (ArrayList) ResultMap.get("data");

        news_layout.removeAllViews();

        for (int i = 0; i < newsList.size(); i++) {
            final Map data = (Map) newsList.get(i);

            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_main_news_v2_item, null);

            TextView time_text = itemView.findViewById(R.id.time_text);
            time_text.setText(data.get("newsDate").toString());

            TextView title_text = itemView.findViewById(R.id.title_text);
            title_text.setText(data.get("title").toString());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toNewsDetail(data);
                }
            });
            news_layout.addView(itemView);
        }
    }


    /**
     * Pager adapter for the banners. getRealCount gives the looping base class the number of real
     * pages, and each page is a rounded ImageView that Glide fills from the banner's "img" URL.
     */
    public class TestLoopAdapter extends LoopPagerAdapter {
        private ArrayList<Map<String, Object>> bannerList;

        public TestLoopAdapter(RollPagerView viewPager, ArrayList<Map<String, Object>> bannerList) {
            super(viewPager);
            this.bannerList = bannerList;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            ImageView view = new RoundRectCornerImageView(container.getContext());
            String imgUrl = bannerList.get(position).get("img").toString();

            RequestBuilder request = Glide.with(container.getContext()).load(imgUrl);
            // The placeholder is shown until the download finishes; FIT_XY then stretches the
            // image to fill the page.
            request = (RequestBuilder) request.placeholder(R.drawable.main_afternoon_bg);
            request.into(view);

            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }


        @Override
        public int getRealCount() {
            return bannerList.size();
        }
    }

    /**
     * Loads banners with an empty parameter map and never touches the progress dialog, unlike the
     * news and bill requests. On success the list is also stored in the extras holder under
     * "bannerList".
     */
    private void getBannersData() {
        Map Param = new HashMap();

        RequestTask Request = new RequestTask();
        Request.execute("POST", "common/banners", globalVariable.getStringPreference("access_token", getActivity()), Param, getActivity().getApplicationContext(), new RequestTaskHandler() {


            public void loginTimeOut(Map ResultMap) {
            }

            public void onPostExecute(Map ResultMap) {
                try {
                    int code = (Integer) ResultMap.get("code");
                    if (code == 1) {
                        final ArrayList<Map<String, Object>> bannerList = (ArrayList) ResultMap.get("data");
                        extras.putExtra("bannerList", bannerList, getActivity());
                        mRollViewPager.setAdapter(new TestLoopAdapter(mRollViewPager, bannerList));


                        mRollViewPager.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                String linkUrl = bannerList.get(position).get("linkUrl").toString();
                                // Banners with an empty linkUrl do nothing when tapped.
                                if (linkUrl.length() > 0) {
                                    startActivity(new Intent(getActivity(), MainBannerInfoV2Activity.class)
                                            .putExtra("type", "login").putExtra("url", linkUrl).putExtra("title", "活動資訊")
                                            .putExtra("fillWidth", "true")
                                    );
                                }
                            }

                        });

                    } else {
                        globalVariable.showSimpleErrorDialog(getActivity(), ResultMap.get("message").toString());
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title) + "-common/banners");
                    }
                }
                if (zeroCode == 1) progress_dialog.dismiss();
            }
        });
    }

    /**
     * Chooses between prompt panels 2 and 3 for accounts that are not at levels 1, 9 or -1. It
     * needs "memberData" in the extras holder. With no member name, it asks the member to set one
     * instead.
     */
    private void checkStatus() {
        String idNumberSha = custInfo.get("idNumberSha").toString();
        String employerId = custInfo.get("employerId").toString();
        String electricName = custInfo.get("electricName").toString();
        Map memberData = (Map) extras.getExtra("memberData", getActivity());
        String username = memberData.get("username").toString();
        ArrayList<Map> empIdList = (ArrayList<Map>) memberData.get("empIdList");
        String idNumber = memberData.get("idNumber").toString();

        if (!username.equals("")) {
            // Both panels are hidden first, so that exactly one is shown by the branches below.
            moscot_layout2.setVisibility(View.GONE);
            moscot_layout3.setVisibility(View.GONE);

            boolean sameElectricName = username.equals(electricName);

            // With matching names, a present idNumberSha always shows panel 3. Otherwise, in both
            // the matching and non-matching cases, a non-empty employerId shows panel 2 and an
            // empty one shows panel 3.
            if (sameElectricName) {
                if (idNumberSha.equals("")) {
                    if (!employerId.equals("")) {
                        moscot_layout2.setVisibility(View.VISIBLE);
                    } else {
                        moscot_layout3.setVisibility(View.VISIBLE);
                    }
                } else {
                    try {
                        moscot_layout3.setVisibility(View.VISIBLE);
                    } catch (Exception e) {

                    }
                }
            } else {
                if (!employerId.equals("")) {
                    moscot_layout2.setVisibility(View.VISIBLE);
                } else {
                    moscot_layout3.setVisibility(View.VISIBLE);
                }

            }
        } else {
            CustUtil.showEditDialog4MemberSetting(getActivity(), "會員姓名");
        }
    }

}
