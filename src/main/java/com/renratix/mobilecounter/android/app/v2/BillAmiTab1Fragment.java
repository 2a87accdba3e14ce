/*
 * Shows a customer's meter readings as four switchable views: a quarter-hour line chart and
 * hourly, daily and monthly stacked bar charts. Startup runs onCreateView, then declare, then
 * setQueryDate, then loadAmiData, then getAmiData. getAmiData posts to "api/ami/<type>" and hands
 * the response to setLineChart (for "quater") or setBarChart (for the other types). On the daily
 * view a second request through getAmiData4Hour fills the small myBarChart2 via setBarChart2. The
 * query strings, currentType and the picker index arrays are shared fields, and setQueryDate must
 * fill them before the first request is built. Each chart setup rebinds the shared sb_normal seek
 * bar, so the seek bar always scrolls whichever chart was built last.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.chart.MyLineChart;
import com.renratix.mobilecounter.android.app.chart.marker.AmiBarMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.RoundMarker;
import com.renratix.mobilecounter.android.app.chart.render.LineChartRenderer4HomeAmi;
import com.renratix.mobilecounter.android.app.chart.render.RoundedBarChartRenderer4Ami;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BaseEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Fragment for the usage tab; it handles clicks on the tabs, the date labels and the info button
 * itself through the View.OnClickListener it implements.
 */
public class BillAmiTab1Fragment extends Fragment implements View.OnClickListener {
    private static final String TAG = BillAmiTab1Fragment.class.getSimpleName();
    public View root_View;
    public FrameLayout tab_btn1, tab_btn2, tab_btn3, tab_btn4;
    public ImageView tab_icon1, tab_icon2, tab_icon3, tab_icon4;
    public TextView tab_textView1, tab_textView2, tab_textView3, tab_textView4;
    public ImageView info_btn, back_btn;
    public TextView date_textView, date2_textView, date3_textView;
    public TextView lineXasix_textView, lineYasix_textView;
    public TextView dayInfo_title_textView, dayInfo_kwh_textView;
    public TextView amiInfo_title_textView, amiInfo_kwh_textView;
    public ArrayList data = new ArrayList();
    public ArrayList electricList = new ArrayList();
    /**
     * Indexed with Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7)
     * to index 6.
     */
    private String[] dayOfWeek = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * The Key arrays hold the labels shown in the pickers and the Code arrays hold the matching
     * query values at the same index; setQueryDate builds all four.
     */
    private String[] yyyyCode;
    private String[] yyyyKey;
    private String[] yyyymmCode;
    private String[] yyyymmKey;
    public LinearLayout minInfo_zone, dayInfo_zone, amiInfo_zone;
    public BarChart myBarChart, myBarChart2;
    public MyLineChart lineChart;

    public static final int zeroValue = 0;


    /**
     * Both values are picker indexes into yyyymmKey/yyyymmCode and yyyyKey/yyyyCode, kept between
     * dialog openings so a picker reopens on the last chosen row.
     */
    public int choosedYYYYMM = zeroValue;// 日用電度數(柱狀圖) 抓取年月(連結第二個下拉式選單)
    public int choosedYYYY = zeroValue;// 月用電量(柱狀圖)  抓取年(連結第二個下拉式選單)


    /**
     * The translucent (alpha 25) variants are the bottom stop of each line segment's gradient
     * fill; the opaque colors below are used for lines, bar stacks and legend dots.
     */
    public int offPeakKwhColorG = Color.argb(25, 146, 222, 139);
    public int halfPeakKwhColorG = Color.argb(25, 255, 192, 100);
    public int satPeakKwhColorG = Color.argb(25, 255, 108, 0);
    public int peakTimeKwhColorG = Color.argb(25, 255, 11, 11);
    public int offPeakKwhColor = Color.rgb(146, 222, 139);
    public int halfPeakKwhColor = Color.rgb(255, 192, 100);
    public int satPeakKwhColor = Color.rgb(255, 108, 0);
    public int peakTimeKwhColor = Color.rgb(255, 11, 11);

    public int axisColor = Color.argb(255, 2, 129, 116);//所有圖表的XY軸綠色字體顏色
    public int contractColor = Color.rgb(2, 129, 116);//所有圖表上約定契約用到的綠色
    public int gridColor = Color.rgb(255, 255, 255);

    /**
     * Comes from the fragment arguments in declare, or from a non-null argument to loadAmiData; it
     * is sent as "custNo" in every request.
     */
    public String customNo;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog, progress_dialog_text;
    /**
     * Holds one of "quater", "hour", "daily" or "monthly"; loadAmiData switches on it, and the tab
     * handlers in onClick set it.
     */
    public String currentType;
    /**
     * queryYYYY, queryYYYYMM and queryDate are sent to the monthly, daily and quater/hour
     * endpoints respectively; queryhour (an unpadded hour of day) and queryDate4Daily mark the
     * point or bar that the charts start scrolled to.
     */
    public String queryYYYY;
    public String queryYYYYMM;
    public String queryDate;
    public String queryhour;
    public String queryDate4Daily;
    public int amiStartHour = 0;
    public Map<String, Object> ret;
    /**
     * Today's date as yyyyMMdd, set by setQueryDate; combined with queryhour it locates the
     * current hour's entry in the quarter-hour and hourly data.
     */
    public String aminewDate = "";
    /**
     * Set after the first non-empty hintMsg is shown, so later responses never repeat the hint
     * while this fragment instance lives.
     */
    public boolean isShowAlertInfo = false;

    /**
     * Scroll control shared by all charts: each setup sets its max to entry count minus visible
     * window and installs a listener that turns progress into moveViewToX.
     */
    public SeekBar sb_normal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root_View = inflater.inflate(R.layout.fragment_ami_tab1, container, false);
        // declare binds the views and also starts the first data request, so the request is
        // already under way when the view is returned.
        declare();
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-用電資訊");
        return root_View;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds every view, sets up the date labels' calendar icon, reads customNo, then fills the
     * query fields and loads the default quarter-hour view.
     */
    private void declare() {
        // The cast requires the application class to be GlobalVariable; it supplies the dialogs,
        // dp conversion, preferences and error popups used throughout.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();

        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);
        progress_dialog_text = globalVariable.createProgressDialogWithText(getActivity(), progress_dialog_text);
        lineChart = root_View.findViewById(R.id.myLineChart);
        // With MPAndroidChart this limits, in dp, how far from a point a touch may land and still
        // highlight it.
        lineChart.setMaxHighlightDistance(20);
        myBarChart = root_View.findViewById(R.id.myBarChart);
        myBarChart2 = root_View.findViewById(R.id.myBarChart2);
        info_btn = root_View.findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        minInfo_zone = root_View.findViewById(R.id.minInfo_zone);
        dayInfo_zone = root_View.findViewById(R.id.dayInfo_zone);
        amiInfo_zone = root_View.findViewById(R.id.amiInfo_zone);
        date_textView = root_View.findViewById(R.id.date_textView);
        date_textView.setOnClickListener(this);
        date2_textView = root_View.findViewById(R.id.date2_textView);
        date2_textView.setOnClickListener(this);
        date3_textView = root_View.findViewById(R.id.date3_textView);
        date3_textView.setOnClickListener(this);

        lineXasix_textView = root_View.findViewById(R.id.lineXasix_textView);
        lineYasix_textView = root_View.findViewById(R.id.lineYasix_textView);

        lineXasix_textView.setTextColor(axisColor);
        lineYasix_textView.setTextColor(axisColor);

        // setCompoundDrawables uses the drawable's bounds as they are, so the 15dp square bounds
        // must be set first; the same drawable instance is shared by all three date labels.
        Drawable drawable = getResources().getDrawable(R.drawable.icon_calendar_silhouette);
        drawable.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 15), globalVariable.dpToPx(getActivity(), 15));
        date_textView.setCompoundDrawables(null, null, drawable, null);
        date2_textView.setCompoundDrawables(null, null, drawable, null);
        date3_textView.setCompoundDrawables(null, null, drawable, null);
        date_textView.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 10));
        date2_textView.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 10));
        date3_textView.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 10));

        dayInfo_title_textView = root_View.findViewById(R.id.dayInfo_title_textView);
        dayInfo_kwh_textView = root_View.findViewById(R.id.dayInfo_kwh_textView);
        amiInfo_title_textView = root_View.findViewById(R.id.amiInfo_title_textView);
        amiInfo_kwh_textView = root_View.findViewById(R.id.amiInfo_kwh_textView);
        // Without arguments customNo stays null until loadAmiData is called with a value.
        if (getArguments() != null)
            customNo = getArguments().getString("customNo");

        tab_btn1 = root_View.findViewById(R.id.tab_btn1);
        tab_btn2 = root_View.findViewById(R.id.tab_btn2);
        tab_btn3 = root_View.findViewById(R.id.tab_btn3);
        tab_btn4 = root_View.findViewById(R.id.tab_btn4);
        // tab_btn1 gets no listener because the quarter-hour tab starts selected; onClick removes
        // the listener from whichever tab becomes selected and restores it on the others, so
        // tapping the active tab does nothing.
        tab_btn2.setOnClickListener(this);
        tab_btn3.setOnClickListener(this);
        tab_btn4.setOnClickListener(this);

        tab_textView1 = root_View.findViewById(R.id.tab_textView1);
        tab_textView2 = root_View.findViewById(R.id.tab_textView2);
        tab_textView3 = root_View.findViewById(R.id.tab_textView3);
        tab_textView4 = root_View.findViewById(R.id.tab_textView4);
        tab_icon1 = root_View.findViewById(R.id.tab_icon1);
        tab_icon2 = root_View.findViewById(R.id.tab_icon2);
        tab_icon3 = root_View.findViewById(R.id.tab_icon3);
        tab_icon4 = root_View.findViewById(R.id.tab_icon4);

        sb_normal = root_View.findViewById(R.id.sb_normal);

        // The order matters: setQueryDate must fill queryDate and the other query fields before
        // loadAmiData builds request parameters from them.
        currentType = "quater";
        setQueryDate();
        loadAmiData(null);

    }


    //AMI查詢:近日用電量
    private void getAmiData(final String type, final int step, final int visibleXRangeMaximum) {
        final HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("custNo", customNo);
        // "quater" is matched with contains while the others need exact equality; "quater" and
        // "hour" both send the single day in queryDate.
        if (type.contains("quater")) {
            lineXasix_textView.setText("時間");
            params.put("date", queryDate);
        } else if (type.equals("hour")) {
            lineXasix_textView.setText("時間");
            params.put("date", queryDate);
        } else if (type.equals("daily")) {
            lineXasix_textView.setText("日期");
            params.put("yearMonth", queryYYYYMM);
        } else if (type.equals("monthly")) {
            lineXasix_textView.setText("月");
            params.put("year", queryYYYY);
        }


        // Default x-label margins are 10dp left and 4dp bottom; "quater" uses 2/9, and any type
        // string other than the four known ones gets 2/4.
        int xaxis_marginLeft = 10;
        int xaxis_marginButtom = 4;

        if (type.contains("quater")) {
            xaxis_marginLeft = 2;
            xaxis_marginButtom = 9;
        } else if (!type.equals("hour") && !type.equals("daily") && !type.equals("monthly")) {
            xaxis_marginLeft = 2;
        }

        if (type.contains("quater")) {
            lineChart.setVisibility(View.VISIBLE);
            myBarChart.setVisibility(View.GONE);
        } else {
            lineChart.setVisibility(View.GONE);
            myBarChart.setVisibility(View.VISIBLE);
        }

        // The cast requires both axis labels to sit in a FrameLayout; any other parent would throw
        // ClassCastException here.
        FrameLayout.LayoutParams xaxis_LayoutParams = (FrameLayout.LayoutParams)
                lineXasix_textView.getLayoutParams();
        xaxis_LayoutParams.leftMargin = globalVariable.dpToPx(getActivity(), xaxis_marginLeft);
        xaxis_LayoutParams.bottomMargin = globalVariable.dpToPx(getActivity(), xaxis_marginButtom);
        lineXasix_textView.setLayoutParams(xaxis_LayoutParams);
        lineYasix_textView.setText("度(kWh)");
        FrameLayout.LayoutParams yaxis_LayoutParams = (FrameLayout.LayoutParams)
                lineYasix_textView.getLayoutParams();
        yaxis_LayoutParams.leftMargin = globalVariable.dpToPx(getActivity(), -8);
        yaxis_LayoutParams.bottomMargin = globalVariable.dpToPx(getActivity(), 40);
        lineYasix_textView.setLayoutParams(yaxis_LayoutParams);

        // Cleared before the request so a failed or empty response does not leave the previous
        // period's figures under the new chart; the hour and monthly paths in setBarChart refill
        // them.
        amiInfo_title_textView.setText("");
        amiInfo_kwh_textView.setText("");
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", android.support.v4.media.ScreenSnippets.concat("api/ami/", type),
                globalVariable.getStringPreference("access_token", getActivity()), params,
                getActivity().getApplicationContext(), new RequestTaskHandler() {
                    // A "code" of 1 means success. A success whose "data" prints as "null"
                    // dismisses the dialog and keeps whatever chart is already drawn. Any other
                    // code shows the server "message" and clears the chart for this type.
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            Map<String, Object> data_map = new HashMap<String, Object>();
                            if ((int) ret.get("code") == 1) {
                                if (!ret.get("data").toString().equals("null")) {
                                    data_map = (Map<String, Object>) ret.get("data");
                                } else {
                                    progress_dialog.dismiss();
                                    return;
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(getActivity(), ret.get("message").toString());
                                if (!type.contains("quater")) {
                                    myBarChart.clear();
                                    myBarChart.invalidate();
                                } else {
                                    lineChart.clear();
                                    lineChart.invalidate();
                                }
                                progress_dialog.dismiss();
                                return;
                            }
                            // String.valueOf turns a missing value into "null", so the containsKey
                            // check is what keeps an absent hintMsg from being shown.
                            String hintMsg = String.valueOf(data_map.get("hintMsg"));
                            if (data_map.containsKey("hintMsg") && !"".equals(hintMsg)) {
                                if (!isShowAlertInfo) {
                                    globalVariable.showSimpleErrorDialog(getActivity(), hintMsg);
                                    isShowAlertInfo = true;
                                }
                            }
                            // The line chart gets an explicit invalidate here; setBarChart
                            // invalidates myBarChart itself.
                            if (!type.contains("quater")) {
                                ArrayList data_array = (ArrayList) data_map.get("data");
                                setBarChart(type, data_map, visibleXRangeMaximum);
                            } else {
                                ArrayList tags = (ArrayList) data_map.get("tags");
                                setLineChart(data_map, visibleXRangeMaximum);
                                lineChart.invalidate();
                            }

                        } catch (Exception e) {
                            // Any exception in parsing or chart setup (a bad cast, a missing key,
                            // a malformed startTime) ends here; the dialog is shown only while the
                            // fragment is attached, because getResources needs an attached
                            // fragment.
                            String stackTrace = Log.getStackTraceString(e);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        // Reached after success and after a caught exception; the early-return
                        // branches dismiss the dialog themselves first.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> data) {
                        progress_dialog.dismiss();
                    }
                });
    }

    // 查詢細計表
    private void getAmiData4Hour(String date) {
        final HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("custNo", customNo);
        params.put("date", date);
        RequestTask requestTask = new RequestTask();
        String apiPath = "api/ami/hour";
        requestTask.execute("POST", apiPath, globalVariable.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            Map<String, Object> data_map = new HashMap<String, Object>();
                            if ((int) ret.get("code") == 1) {
                                if (!ret.get("data").toString().equals("null")) {
                                    data_map = (Map<String, Object>) ret.get("data");
                                    ArrayList data_array = (ArrayList) data_map.get("data");
                                    setBarChart2(data_array);
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(getActivity(), ret.get("message").toString());
                                progress_dialog.dismiss();
                                return;
                            }
                        } catch (Exception e) {
                            String stackTrace = Log.getStackTraceString(e);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> data) {
                        progress_dialog.dismiss();
                    }
                });
    }

    // 產生LineChart的資料
    private LineData getLineData(LineChart lineChart, ArrayList<Map<String, Object>> cmpData, boolean isShowKw) {
        List<String> xAxisValues = new ArrayList<>();
        ArrayList<Entry> contract = new ArrayList<>();
        //陣列(會員抓到歷史紀錄後將紀錄放入陣列、依據回傳的tag區分顏色、最後再逐一用addDataSet一次一筆到LineData)
        ArrayList<ArrayList<Entry>> kwhListViews = new ArrayList<>();
        int tag = -1;
        ArrayList<Entry> currentList = new ArrayList();
        // 塞資料
        for (int i = 0; i < cmpData.size(); i++) {
            Map<String, Object> tempData = cmpData.get(i);
            int currentTag = (int) tempData.get("timeSlotCode");
            String minute = "";
            //顯示軸上的時間
            if (!tempData.get("startTime").toString().substring(11, 12).contains("5")) {//只取 03:00:00  不取0350~0..
                minute = tempData.get("startTime").toString().substring(8, 10) + ":" + tempData.get("startTime").toString().substring(10, 12);
            }
            xAxisValues.add(minute);

            // isOOP is written back into the server's record map so the point-color loop further
            // down can mark points above the contract value.
            float tmpkwh = Float.valueOf(String.valueOf(tempData.get("kwh")));
            float tmpContract = ApplyFormHelper.getFloatValue(tempData, "contract");
            tempData.put("isOOP", tmpkwh > tmpContract);


            // Each record's position in the list is its x value, so the x-axis formatter can index
            // xAxisValues directly.
            Entry entryKwh = new Entry(i, tmpkwh);
            Entry entryContract = new Entry(i, tmpContract);
            entryKwh.setData(tempData);
            entryContract.setData(tempData);
            //顯示折線圖各段線的顏色
            if (tag != currentTag) {
                if (currentList.size() > 0) {
                    currentList.size();
                    currentList.add(entryKwh);
                    kwhListViews.add(currentList);
                    currentList = new ArrayList<>();
                }
                tag = currentTag;
            }
            currentList.add(entryKwh);
            contract.add(entryContract);
        }
        currentList.size();
        contract.size();
        // The final run is always stored, so kwhListViews holds at least one list, even an empty
        // one when cmpData is empty.
        kwhListViews.add(currentList);


        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The modulo wraps positions past the end back into range; with 96 labels, value
                // 97 reads label 1.
                return xAxisValues.get((int) value % xAxisValues.size());
            }
        });


        //將每個trunk再依據0切開
        ArrayList<ArrayList<Entry>> kwhListView = new ArrayList<>();
        ArrayList<Entry> curntListView = null;
        for (int i = 0; i < kwhListViews.size(); i++) {
            ArrayList<Entry> kwhList = kwhListViews.get(i);
            for (int j = 0; j < kwhList.size(); j++) {
                Entry kwhItem = kwhList.get(j);
                float item_kwh = ApplyFormHelper.getFloatValue((Map<String, Object>) kwhItem.getData(), "kwh");
                if (item_kwh != 0) {
                    if (curntListView == null) {
                        curntListView = new ArrayList<>();
                    }
                    curntListView.add(kwhItem);
                    //如果結束了
                    if (j == kwhList.size() - 1) {
                        if (curntListView.size() > 1) {
                            kwhListView.add(curntListView);
                        }
                        curntListView = null;
                    }
                } else {
                    if (item_kwh == 0 && curntListView != null && curntListView.size() > 0) {
                        curntListView.add(kwhItem);
                        if (curntListView.size() > 1) {
                            kwhListView.add(curntListView);
                        }
                        curntListView = null;
                    }
                }
            }
        }
        kwhListViews.size();
        kwhListView.size();

        LineData lineData = new LineData();
        YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

        //prepare for set lineData
        for (int i = 0; i < kwhListViews.size(); i++) {
            int currentLineColor = 0;
            int currentLineColorG = 0;
            ArrayList<Entry> currentKwhList = kwhListViews.get(i);
            int currentTimeSolotCode = (int) ((Map<String, Object>) currentKwhList.get(0).getData()).get("timeSlotCode");
            //切換顯示的線的顏色
            if (currentTimeSolotCode == 1) {//lowpeak
                currentLineColor = offPeakKwhColor;
                currentLineColorG = offPeakKwhColorG;
            } else if (currentTimeSolotCode == 2) {//halfpeek
                currentLineColor = halfPeakKwhColor;
                currentLineColorG = halfPeakKwhColorG;
            } else if (currentTimeSolotCode == 3) {//weekendPeak
                currentLineColor = satPeakKwhColor;
                currentLineColorG = satPeakKwhColorG;
            } else if (currentTimeSolotCode == 4) {//summerPeak
                currentLineColor = peakTimeKwhColor;
                currentLineColorG = peakTimeKwhColorG;
            }
            // Circle colors are set per point. A point is red when kW mode is on and it exceeds
            // the contract. A missing-data flag of 1 overrides that: the point becomes gray when
            // its reading is zero and app_midBlue when it is not.
            int[] colors = new int[currentKwhList.size()];
            for (int j = 0; j < currentKwhList.size(); j++) {
                Map<String, Object> itemData = (Map<String, Object>) currentKwhList.get(j).getData();
                boolean isOOp = (boolean) itemData.get("isOOP");
                colors[j] = isShowKw && isOOp ? Color.RED : currentLineColor;
                // A record without isMssingData throws here, and the exception is caught by
                // getAmiData's handler.
                int isMssingData = Integer.parseInt(itemData.get("isMssingData").toString());//是否顯示灰色部分 isMssingData 是不是確認中間補進去的
                float item_kwh = ApplyFormHelper.getFloatValue(itemData, "kwh");
                if (isMssingData == 1 && item_kwh == 0) {//顯示灰色部分
                    colors[j] = Color.parseColor("#ABABAB");
                }
                if (isMssingData == 1 && item_kwh != 0) {//顯示藍色
                    colors[j] = getResources().getColor(R.color.app_midBlue);
                }
            }

            // The data set label is just the timeSlotCode as text; setLineChart replaces the
            // legend with custom entries, so these labels never appear.
            LineDataSet set = new LineDataSet(currentKwhList, android.support.v4.media.ScreenSnippets.concat(currentTimeSolotCode, ""));
            // Several properties are set twice; the later calls win, so point values end up hidden
            // (setDrawValues(false)) and the line width stays 1.
            set.setDrawValues(true);
            set.setColor(currentLineColor);//線的顏色
            set.setCircleColors(colors);//點的顏色
            set.setCircleColorHole(Color.WHITE);
            set.setLineWidth(1f);
            set.setColor(currentLineColor);
            set.setCircleColors(colors);
            set.setValueTextColor(currentLineColor);//漸層

            set.setLineWidth(1f);
            set.setCircleRadius(3.0f);
            set.setCircleHoleRadius(2f);//漸層
            set.setDrawValues(false); // 點上的數字
            set.setValueTextSize(10);
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set.setAxisDependency(axisDependency);
            set.setHighlightEnabled(true);
            // A fully transparent highlight color hides the crosshair lines; selection is shown by
            // the markers that setLineChart attaches.
            set.setHighLightColor(Color.argb(0, 0, 0, 0));
            // The fill fades from the translucent tier color at the bottom to the opaque line
            // color at the top.
            set.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{currentLineColorG, currentLineColor}));
            set.setDrawFilled(true);
            lineData.addDataSet(set);
        }

        // The contract line spans every record regardless of time slot and is added only in kW
        // mode; without it only the tier segments are drawn.
        LineDataSet contractSet = new LineDataSet(contract, "約定契約");
        contractSet.setDrawValues(true);
        contractSet.setColor(contractColor);//約定契約線
        contractSet.setCircleColor(contractColor);//約定契約點點
        contractSet.setCircleColorHole(contractColor);//挖空點內的顏色
        contractSet.setValueTextColor(contractColor);
        contractSet.setDrawCircles(false);
        contractSet.setDrawCircleHole(false);
        contractSet.setDrawValues(false);
        contractSet.setValueTextSize(10);
        contractSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        contractSet.setAxisDependency(axisDependency);
        contractSet.setHighlightEnabled(true);
        contractSet.setHighLightColor(Color.argb(0, 0, 0, 0));
        if (isShowKw) {
            lineData.addDataSet(contractSet);
        }
        return lineData;
    }

    // 設置歷史柱狀圖
    private void setBarChart(String type, Map<String, Object> cmpData, int visibleXRangeMaximum) {

        ArrayList<Map<String, Object>> valList = (ArrayList<Map<String, Object>>) cmpData.get("data");
        ArrayList<Integer> tagval = (ArrayList<Integer>) cmpData.get("tags");//用以刻畫顏色的部分
        if ("hour".equals(type)) {
            float tmpkwh = Float.valueOf(String.valueOf(cmpData.get("totalKwh").toString()));
            // BigDecimal rounds half-up to two decimals and toPlainString avoids exponent
            // notation; 1234.5678 becomes "1234.57".
            String strKwh = "" + new BigDecimal(tmpkwh).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();//去科學符號 (只到小數2位)
            amiInfo_kwh_textView.setText(strKwh);
        }

        myBarChart.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);

        // Clearing values, axis limits, zoom and data first keeps the limits and scroll position
        // of the previously shown type from carrying over into this one.
        if (myBarChart.getData() != null) {
            ((BarData) myBarChart.getData()).clearValues();
        }
        myBarChart.removeAllViews();
        myBarChart.getAxisLeft().setValueFormatter(null);// 設置左方Y線到底部
        myBarChart.getAxisLeft().resetAxisMaximum();// 設置左方Y線到底部
        myBarChart.getAxisLeft().resetAxisMinimum();// 移除上方灰色線
        myBarChart.fitScreen();
        myBarChart.clear();
        myBarChart.notifyDataSetChanged();
        myBarChart.setFitBars(true); // make the x-axis fit exactly all
        myBarChart.invalidate();
        // Detaching the old listener first means the setMax and setProgress calls below cannot
        // scroll the chart using the previous type's entries.
        sb_normal.setOnSeekBarChangeListener(null);

        final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ami_triangle);
        final RoundedBarChartRenderer4Ami roundedBarChartRenderer4Ami = new RoundedBarChartRenderer4Ami(myBarChart, myBarChart.getAnimator(), myBarChart.getViewPortHandler(), bmp);

        roundedBarChartRenderer4Ami.setmRadius(40);
        // queryDate is padded with "000000" to the 14-character startTime form before being handed
        // to the renderer together with the type.
        roundedBarChartRenderer4Ami.setCurrentDate(queryDate + "000000", type);
        myBarChart.setRenderer(roundedBarChartRenderer4Ami);

        myBarChart.setDrawGridBackground(false);
        myBarChart.setScaleEnabled(false);
        myBarChart.setTouchEnabled(true);
        myBarChart.setDragEnabled(false);
        myBarChart.setDrawGridBackground(false);
        Legend legend = myBarChart.getLegend(); // 設置比例圖標示，就是那個一組y的value的
        legend.setForm(Legend.LegendForm.CIRCLE);// 這設置了圖例的位置
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);// 這設置了圖例的位置
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);// 這設置了圖例的位置

        // The legend has one entry per tag in server order; an unknown code gives an entry with
        // color 0 and an empty label.
        LegendEntry[] legendEntries = new LegendEntry[tagval.size()];

        for (int i = 0; i < tagval.size(); i++) {
            int timeSolotCode = tagval.get(i);
            int colorKwh = 0;
            String key = "";
            if (timeSolotCode == 1) {
                colorKwh = offPeakKwhColor;
                key = "離峰";
            } else if (timeSolotCode == 2) {
                colorKwh = halfPeakKwhColor;
                key = "半尖峰";
            } else if (timeSolotCode == 3) {
                colorKwh = satPeakKwhColor;
                key = "週六半尖峰";
            } else if (timeSolotCode == 4) {
                colorKwh = peakTimeKwhColor;
                key = "尖峰";
            }
            LegendEntry legendEntry = new LegendEntry();
            legendEntry.formColor = (colorKwh);
            legendEntry.label = (key);
            legendEntries[i] = legendEntry;
        }
        legend.setCustom(legendEntries);
        legend.setForm(Legend.LegendForm.CIRCLE);// 這設置了圖例的位置
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);// 這設置了圖例的位置
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);// 這設置了圖例的位置

        ArrayList entries = new ArrayList<>();
        List<String> xAxisValues = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        int current = 0;
        for (int i = 0; i < valList.size(); i++) {
            Map<String, Object> tempData = valList.get(i);
            float peakTimeKwh = ApplyFormHelper.getFloatValue(tempData, "peakTimeKwh");
            float halfPeakKwh = ApplyFormHelper.getFloatValue(tempData, "halfPeakKwh");
            float satPeakKwh = ApplyFormHelper.getFloatValue(tempData, "satPeakKwh");
            float offPeakKwh = ApplyFormHelper.getFloatValue(tempData, "offPeakKwh");
            // Characters 8–10 are the hour, which stays the label for "hour"; the daily and
            // monthly branches replace it.
            String startTime = tempData.get("startTime").toString().substring(8, 10);

            // Daily labels read "day(weekday)"; for example, the 5th falling on a Monday reads
            // "5(一)". Only the bar whose date equals queryDate4Daily fills dayInfo, requests its
            // hourly chart, and becomes current.
            if ("daily".equals(type)) {
                startTime = tempData.get("startTime").toString().substring(6, 8);
                int Y = Integer.parseInt(tempData.get("startTime").toString().substring(0, 4));
                int M = Integer.parseInt(tempData.get("startTime").toString().substring(4, 6));
                int D = Integer.parseInt(tempData.get("startTime").toString().substring(6, 8));
                cal.set(Y, M - 1, D);
                int dowIndex = cal.get(Calendar.DAY_OF_WEEK);
                startTime = D + "(" + dayOfWeek[dowIndex - 1] + ")";

                // queryDate4Daily is set only in setQueryDate, so this matches only in the month
                // containing that day. In other months current stays 0 and dayInfo keeps its
                // earlier text. loadAmiData also requests this day's hourly chart directly for the
                // daily type.
                if (queryDate4Daily.equals(tempData.get("startTime").toString().substring(0, 8))) {
                    float tmpkwh = Float.valueOf(String.valueOf(tempData.get("totalKwh").toString()));
                    String strKwh = "" + new BigDecimal(tmpkwh).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();//去科學符號 (只到小數2位)
                    String chart_str = M + "/" + D;
                    dayInfo_title_textView.setText(chart_str + "當日用電量");
                    dayInfo_kwh_textView.setText(strKwh);
                    getAmiData4Hour(queryDate4Daily);
                    current = i;
                }
            } else if ("monthly".equals(type)) {
                startTime = tempData.get("startTime").toString().substring(4, 6);
                if (queryYYYYMM.equals(tempData.get("startTime").toString().substring(0, 6))) {
                    int Y = Integer.parseInt(tempData.get("startTime").toString().substring(0, 4));
                    int M = Integer.parseInt(tempData.get("startTime").toString().substring(4, 6));
                    float tmpkwh = Float.valueOf(String.valueOf(tempData.get("totalKwh").toString()));
                    String strKwh = "" + new BigDecimal(tmpkwh).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();//去科學符號 (只到小數2位)
                    String chart_str = Y + "/" + M;
                    amiInfo_title_textView.setText(chart_str + "月用電量");
                    amiInfo_kwh_textView.setText(strKwh);
                    current = i;
                }
            } else if ("hour".equals(type)) {//24小時的顯示
                // Y takes characters 4–6 and M characters 6–8, so chart_str reads month/day.
                // current becomes the entry for today's date at queryhour, and it stays at its
                // previous value when no entry matches.
                int Y = Integer.parseInt(tempData.get("startTime").toString().substring(4, 6));
                int M = Integer.parseInt(tempData.get("startTime").toString().substring(6, 8));
                String D = tempData.get("startTime").toString().substring(0, 8);
                String temp_queryhour = tempData.get("startTime").toString().substring(8, 10);
                current = D.equals(aminewDate) && Integer.parseInt(temp_queryhour) == Integer.parseInt(queryhour) ? i : current;
                if (queryDate.equals(tempData.get("startTime").toString().substring(0, 8))) {
                    String chart_str = Y + "/" + M;
                    amiInfo_title_textView.setText(chart_str + "當日用電量");
                }
            }

            xAxisValues.add(startTime);
            // The stack order (off, sat, half, peak) must match the color order given to set1 and
            // the tier colors passed to the renderer.
            BaseEntry entry = new BarEntry(i, new float[]{offPeakKwh, satPeakKwh, halfPeakKwh, peakTimeKwh});
            entry.setData(tempData);
            entries.add(entry);
        }

        myBarChart.getAxisRight().setEnabled(false);// 移除右方Y線
        YAxis yAxis_left = myBarChart.getAxisLeft();
        yAxis_left.setDrawAxisLine(false);// 顯示左方Y線
        yAxis_left.setDrawGridLines(true);// 顯示左方網格
        yAxis_left.setTextColor(axisColor);// 左方Y線顏色
        // Leaves 10 percent headroom above the tallest bar, so the top labels and the renderer's
        // marker have room.
        yAxis_left.setSpaceTop(10.0f);
        yAxis_left.setLabelCount(10);
        yAxis_left.setGridColor(gridColor);

        lineYasix_textView.setText("度(kWh)");
        FrameLayout.LayoutParams yaxis_LayoutParams = (FrameLayout.LayoutParams) lineYasix_textView.getLayoutParams();
        yaxis_LayoutParams.leftMargin = globalVariable.dpToPx(getActivity(), -8);
        yaxis_LayoutParams.bottomMargin = globalVariable.dpToPx(getActivity(), 25);
        lineYasix_textView.setLayoutParams(yaxis_LayoutParams);

        XAxis xAxis = myBarChart.getXAxis();
        xAxis.setDrawAxisLine(false);// 顯示X底下的線
        xAxis.setTextColor(axisColor);// 左方Y線顏色
        xAxis.setDrawGridLines(false);// 上下方虛線
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);// 顯示X軸詳細資料
        xAxis.setGranularity(1f);

        // A label is requested for every bar, without forcing exact placement.
        xAxis.setLabelCount(valList.size(), false);//顯示多少間距
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return xAxisValues.get((int) value % xAxisValues.size());
            }
        });

        FrameLayout.LayoutParams xaxis_LayoutParams = (FrameLayout.LayoutParams)
                lineXasix_textView.getLayoutParams();
        // The x-axis title is aligned with the left axis offset, converted by dpToPx.
        xaxis_LayoutParams.leftMargin = globalVariable.dpToPx(getActivity(), myBarChart.getAxisLeft().getXOffset());
        lineXasix_textView.setLayoutParams(xaxis_LayoutParams);

        BarDataSet set1 = new BarDataSet(entries, "");
        set1.setDrawValues(false);
        set1.setColors(new int[]{offPeakKwhColor, satPeakKwhColor, halfPeakKwhColor, peakTimeKwhColor});
        set1.setHighLightAlpha(0);

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);
        // Each bar takes 0.30 of one x unit, leaving wide gaps.
        data.setBarWidth(0.30f);
        myBarChart.setData(data);

        myBarChart.setDescription(null); // 把右下方的IGM拿掉
        // On tap, the daily view loads that day's hourly chart. Every view then writes the tapped
        // day's total into dayInfo. The renderer gets the four tier colors and the selected
        // startTime, while set1 is repainted in one pale color. onNothingSelected restores the
        // tier colors and clears the selection.
        myBarChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Map<String, Object> tempData = (Map<String, Object>) e.getData();
                String date = tempData.get("startTime").toString().substring(0, 8);
                if ("daily".equals(type)) {
                    getAmiData4Hour(date);
                }

                float tmpkwh = Float.valueOf(String.valueOf(tempData.get("totalKwh").toString()));
                String strKwh = "" + new BigDecimal(tmpkwh).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();//去科學符號 (只到小數2位)
                // The title is built as month/day from the tapped startTime, with leading zeros
                // dropped by parseInt.
                String chart_str = Integer.parseInt(date.substring(4, 6)) + "/" + Integer.parseInt(date.substring(6, 8));
                dayInfo_title_textView.setText(chart_str + "當日用電量");
                dayInfo_kwh_textView.setText(strKwh);

                int[] tmpKwhColor = new int[4];
                tmpKwhColor[0] = offPeakKwhColor;
                tmpKwhColor[1] = satPeakKwhColor;
                tmpKwhColor[2] = halfPeakKwhColor;
                tmpKwhColor[3] = peakTimeKwhColor;
                roundedBarChartRenderer4Ami.setmColors(tmpKwhColor);
                roundedBarChartRenderer4Ami.setSelectTime(tempData.get("startTime").toString());

                int barColor = Color.rgb(228, 239, 247);
                int[] tmpKwhColor2 = {barColor, barColor, barColor, barColor};
                set1.setColors(tmpKwhColor2);

                if ("monthly".equals(type)) {
                    String chart_str1 = Integer.parseInt(tempData.get("startTime").toString().substring(0, 4)) + "/" + Integer.parseInt(tempData.get("startTime").toString().substring(4, 6));
                    amiInfo_title_textView.setText(chart_str1 + "月用電量");
                    amiInfo_kwh_textView.setText(strKwh);
                }
                myBarChart.invalidate();
            }

            @Override
            public void onNothingSelected() {
                roundedBarChartRenderer4Ami.setSelectTime("");
                int[] tmpKwhColor = new int[4];
                tmpKwhColor[0] = offPeakKwhColor;
                tmpKwhColor[1] = satPeakKwhColor;
                tmpKwhColor[2] = halfPeakKwhColor;
                tmpKwhColor[3] = peakTimeKwhColor;
                set1.setColors(tmpKwhColor);
                myBarChart.invalidate();
            }
        });

        AxisBase xAxis_buttom = myBarChart.getAxisLeft();
        myBarChart.getAxisRight();
        // Pins the value axis at zero so bars grow from the baseline even after resetAxisMinimum
        // above.
        xAxis_buttom.setAxisMinimum(0f);

        MarkerView mv = new AmiBarMarkerView(getActivity(), Color.RED);
        mv.setChartView(myBarChart); // For bounds control
        myBarChart.setMarker(mv); // Set the marker to the chart


        // Jumps to the last bar before the visible window is limited; the seek bar logic below
        // then sets the final position.
        myBarChart.moveViewToX(entries.size() + 0.5F);

        myBarChart.setVisibleXRangeMaximum(visibleXRangeMaximum);//一次看幾個單位
        myBarChart.invalidate();

        // Seek bar max is entries minus window. With 31 days and a window of 7, max is 24.
        // Progress p gives position 24 − p and moveX 31 − (24 − p) − 7 = p, so the window's left
        // edge lands at bar p − 0.5. If there are fewer entries than the window, max goes
        // negative.
        int entryCount = entries.size();
        int startIndex = 0;
        int maxCount = entryCount - visibleXRangeMaximum;
        sb_normal.setMax(maxCount + startIndex);
        sb_normal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int position = zeroValue;
                position = sb_normal.getMax() - progress;
                int moveX = entries.size() - position - visibleXRangeMaximum;
                myBarChart.moveViewToX(moveX - 0.5f);
            }
        });
        if ("daily".equals(type) || "monthly".equals(type)) {
            // Puts the current bar at the right edge of the window. With 31 days, window 7 and
            // current 20, index = 24 − 11 + 1 = 14; the view starts at 13.5 and shows bars 14–20.
            // Negative results are clamped to 0.
            final int index = sb_normal.getMax() - (entries.size() - current) + 1;
            Handler handler = new Handler();
            // The scroll runs 200 ms later through a Handler on this thread. setProgress also
            // fires the listener above, which performs the same move.
            handler.postDelayed(new Runnable() {
                public void run() {
                    sb_normal.setProgress(index > 0 ? index : 0);
                    int position = zeroValue;
                    position = sb_normal.getMax() - (index > 0 ? index : 0);
                    int moveX = entries.size() - position - visibleXRangeMaximum;
                    myBarChart.moveViewToX(moveX - 0.5f);
                }
            }, 200);
        } else {
            // For the hourly view, when no entry matches today's hour, current is 0 and the bar
            // chart is scrolled fully to the end.
            if (current == 0) {
                sb_normal.setProgress(sb_normal.getMax());
            } else {

                final int index = sb_normal.getMax() - (entries.size() - current) + 1;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sb_normal.setProgress(index > 0 ? index : 0);
                        int position = zeroValue;
                        position = sb_normal.getMax() - (index > 0 ? index : 0);
                        int moveX = entries.size() - position - visibleXRangeMaximum;
                        myBarChart.moveViewToX(moveX - 0.5f);
                    }
                }, 200);

            }
        }
        myBarChart.invalidate();
    }

    // 設置歷史柱狀圖
    private void setBarChart2(ArrayList<Map<String, Object>> valList) {

        myBarChart2 = root_View.findViewById(R.id.myBarChart2);
        myBarChart2.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);
        myBarChart2.clear();
        myBarChart2.notifyDataSetChanged();
        myBarChart2.setFitBars(true); // make the x-axis fit exactly all
        myBarChart2.fitScreen();
        myBarChart2.invalidate();

        // The renderer gets no bitmap here and a smaller radius of 10, unlike the main bar chart.
        final RoundedBarChartRenderer4Ami roundedBarChartRenderer4Ami = new RoundedBarChartRenderer4Ami(myBarChart2, myBarChart2.getAnimator(), myBarChart2.getViewPortHandler(), null);
        roundedBarChartRenderer4Ami.setmRadius(10);
        myBarChart2.setRenderer(roundedBarChartRenderer4Ami);
        myBarChart2.setDrawGridBackground(false);
        myBarChart2.setScaleEnabled(false);
        myBarChart2.setTouchEnabled(false);
        myBarChart2.setDragEnabled(false);
        myBarChart2.setDrawGridBackground(false);
        ArrayList entries = new ArrayList<>();
        List<String> xAxisValues = new ArrayList<>();
        for (int i = 0; i < valList.size(); i++) {
            Map<String, Object> tempData = valList.get(i);
            float totalKwh = ApplyFormHelper.getFloatValue(tempData, "totalKwh");

            String startTime = tempData.get("startTime").toString().substring(8, 10);
            String lable_str = "";
            if (startTime.equals("06")) {
                lable_str = "6 am";
            } else if (startTime.equals("12")) {
                lable_str = "12 pm";
            } else if (startTime.equals("18")) {
                lable_str = "6 pm";
            }
            xAxisValues.add(lable_str);
            BaseEntry entry = new BarEntry(i, new float[]{totalKwh});
            entries.add(entry);
        }

        myBarChart2.getAxisRight().setEnabled(false);// 移除右方Y線
        YAxis yAxis_left = myBarChart2.getAxisLeft();
        yAxis_left.setDrawAxisLine(false);// 顯示左方Y線
        yAxis_left.setDrawGridLines(false);// 顯示左方網格
        // The value axis labels are drawn in a fully transparent color, so heights are shown only
        // by the bars.
        yAxis_left.setTextColor((Color.argb(0, 0, 0, 0)));// 左方Y線顏色


        XAxis xAxis = myBarChart2.getXAxis();
        xAxis.setDrawAxisLine(false);// 顯示X底下的線
        xAxis.setTextColor(Color.BLACK);// // 左方Y線顏色
        xAxis.setDrawGridLines(false);// 上下方虛線
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);// 顯示X軸詳細資料
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(valList.size(), false);//顯示多少間距
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return xAxisValues.get((int) value % xAxisValues.size());
            }
        });

        // Swaps in CustomXAxisRenderer so each labeled hour gets a "|" tick above its text.
        myBarChart2.setXAxisRenderer(new CustomXAxisRenderer(myBarChart2.getViewPortHandler(), myBarChart2.getXAxis(), myBarChart2.getTransformer(YAxis.AxisDependency.LEFT)));

        BarDataSet set1 = new BarDataSet(entries, "");
        set1.setDrawValues(false);
        set1.setHighLightAlpha(0);
        set1.setColor(offPeakKwhColor);
        set1.setForm(Legend.LegendForm.NONE);

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);
        data.setBarWidth(0.30f);
        myBarChart2.setData(data);

        myBarChart2.setDescription(null); // 把右下方的IGM拿掉

        AxisBase xAxis_buttom = myBarChart2.getAxisLeft();
        myBarChart2.getAxisRight();

        xAxis_buttom.setAxisMinimum(0f);
    }

    // 設置折線圖
    private LineChart setLineChart(Map<String, Object> cmpData, int visibleXRangeMaximum) {

        ArrayList<Integer> tagval = (ArrayList<Integer>) cmpData.get("tags");//用以刻畫顏色的部分
        ArrayList<Map<String, Object>> originValList = (ArrayList<Map<String, Object>>) cmpData.get("data");
        ArrayList<Map<String, Object>> valList = new ArrayList<>();
        int current = 0;
        // Copies the records into valList in the same order. The parseInt calls throw on a
        // malformed startTime or queryhour, and getAmiData's handler catches that.
        for (int i = 0; i < originValList.size(); i++) {
            Map<String, Object> tempData = originValList.get(i);
            String tempDate = tempData.get("startTime").toString().substring(0, 8);
            int temp_hour = Integer.parseInt(tempData.get("startTime").toString().substring(8, 10));
            int temp_queryhour = Integer.parseInt(queryhour);
            valList.add(tempData);
        }
        // The last record whose date is aminewDate and whose hour equals queryhour wins; with no
        // match current stays 0 and the chart stays scrolled to the end.
        for (int i = 0; i < valList.size(); i++) {
            Map<String, Object> tempData = valList.get(i);
            String tempDate = tempData.get("startTime").toString().substring(0, 8);
            String temphour = tempData.get("startTime").toString().substring(8, 10);
            if (tempDate.equals(aminewDate) && Integer.parseInt(temphour) == Integer.parseInt(queryhour)) {
                current = i;
            }
        }
        // showKw decides kW mode: units, contract line, red over-contract points and the y-axis
        // label. A missing key throws here and is caught by getAmiData.
        boolean isShowKw = (boolean) cmpData.get("showKw");
        boolean havegrayPoint = false;
        boolean haveEstimatePoint = false;
        for (int i = 0; i < valList.size(); i++) {//踩到的座標
            Map<String, Object> tempData = valList.get(i);
            String units = "度(kWh)";
            if (isShowKw) {
                units = "(kW)";
            }
            // The units text is stored in each record map next to its data, where anything holding
            // the map can read it.
            tempData.put("units", units);

            int isMssingData = Integer.parseInt(tempData.get("isMssingData").toString());//是否顯示灰色部分 isMssingData 是不是確認中間補進去的
            float item_kwh = ApplyFormHelper.getFloatValue(tempData, "kwh");
            if (isMssingData == 1 && item_kwh == 0) {//顯示灰色部分
                havegrayPoint = true;
            }
            if (isMssingData == 1 && item_kwh != 0) {//顯示藍色
                haveEstimatePoint = true;
            }
        }

        // Each value is split on "-": the first part goes to the box view and the second to the
        // view below it. A value without "-" throws and lands in getAmiData's handler.
        String lowestTime = cmpData.get("lowestTime").toString();
        String highestTime = cmpData.get("highestTime").toString();

        TextView minTextViewBox = (TextView) root_View.findViewById(R.id.lowestTime_textView1);
        TextView minTextViewTwo = (TextView) root_View.findViewById(R.id.lowestTime_textView2);
        TextView maxTextViewBox = (TextView) root_View.findViewById(R.id.highestTime_textView1);
        TextView maxTextViewTwo = (TextView) root_View.findViewById(R.id.highestTime_textView2);
        minTextViewBox.setText(lowestTime.split("-")[0]);
        minTextViewTwo.setText(lowestTime.split("-")[1]);
        maxTextViewBox.setText(highestTime.split("-")[0]);
        maxTextViewTwo.setText(highestTime.split("-")[1]);

        TextView tv = (TextView) root_View.findViewById(R.id.info1_txt);
        float tmpkwh = Float.valueOf(String.valueOf(cmpData.get("totalKwh").toString()));
        String strKwh = "" + new BigDecimal(tmpkwh).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();//去科學符號 (只到小數2位)
        // Above 10000 the text is first formatted as "%.01f萬" and then replaced by the plain
        // two-decimal value in 24dip text; 12345.6 ends up as "12345.60".
        if (tmpkwh > 10000) {
            strKwh = String.format("%.01f萬", (float) (tmpkwh / 10000.0));
        }
        if (Float.valueOf(String.valueOf(cmpData.get("totalKwh").toString())) > 10000) {//字體變小
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            strKwh = "" + new BigDecimal(Float.valueOf(String.valueOf(cmpData.get("totalKwh").toString())).floatValue()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();//去科學符號 (只到小數2位) 可抓小數點兩位以上
        }

        SpannableString spStrKwh = new SpannableString(strKwh);
        tv.setText(spStrKwh);

        // In kW mode the y-axis label reads "(kW)" and sits at 5dp left and 25dp bottom, instead
        // of -8dp and 40dp.
        lineYasix_textView.setText(isShowKw ? "(kW)" : "度(kWh)");
        FrameLayout.LayoutParams yaxis_LayoutParams = (FrameLayout.LayoutParams) lineYasix_textView.getLayoutParams();
        yaxis_LayoutParams.leftMargin = globalVariable.dpToPx(getActivity(), isShowKw ? 5 : -8);
        yaxis_LayoutParams.bottomMargin = globalVariable.dpToPx(getActivity(), isShowKw ? 25 : 40);
        lineYasix_textView.setLayoutParams(yaxis_LayoutParams);

        lineChart.setVisibility(View.VISIBLE);
        lineChart.clear();
        // The markers are attached before data is set, and the selection listener below re-creates
        // them when the chart reports none, then re-highlights the tapped point.
        DetailsMarkerView mv = new DetailsMarkerView(getActivity());//MarkerView


        mv.setChartView(lineChart); // For bounds control
        lineChart.setDetailsMarkerView(mv); // Set the marker to the chart
        lineChart.setRoundMarker(new RoundMarker(getActivity()));//折線圖移動圓圈標記
        myBarChart.setVisibility(View.GONE);

        GradientDrawable gradientDrawableBG = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff4481eb, 0xff2159aa});

        lineChart.setDrawGridBackground(false);
        lineChart.setScaleEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(false);
        lineChart.setHorizontalScrollBarEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                if (lineChart.hasNoMarkers()) {
                    DetailsMarkerView mv = new DetailsMarkerView(getActivity());//MarkerView
                    mv.setChartView(lineChart); // For bounds control
                    lineChart.setDetailsMarkerView(mv); // Set the marker to the chart
                    lineChart.setRoundMarker(new RoundMarker(getActivity()));//折線圖移動圓圈標記
                    lineChart.highlightValue(h);
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        //設置左Y軸
        lineChart.getAxisLeft().setDrawAxisLine(false);// 顯示左方Y線
        lineChart.getAxisLeft().setDrawGridLines(true);// 顯示左方網格
        lineChart.getAxisLeft().setGridColor(gridColor);// 左方網格顏色
        lineChart.getAxisLeft().setTextColor(axisColor);// 左方Y線顏色
        lineChart.getAxisLeft().setAxisMinimum(0f);// 設置左方Y線到底部
        //設置右Y軸
        lineChart.getAxisRight().setDrawAxisLine(false);// 顯示左方Y線
        lineChart.getAxisRight().setDrawGridLines(false);// 顯示左方網格
        lineChart.getAxisRight().setTextColor(Color.WHITE);// 左方Y線顏色
        lineChart.getAxisRight().setEnabled(false);// 移除右方Y線

        lineChart.getAxisLeft().setSpaceTop(15.0f);
        lineChart.getAxisLeft().setLabelCount(10);
        //設置X軸
        lineChart.getXAxis().setDrawAxisLine(false);// 顯示X底下的線
        lineChart.getXAxis().setAxisMinimum(0f);
        lineChart.getXAxis().setTextColor(axisColor);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        int h = lineChart.getWidth();
        int g = lineChart.getHeight();

        // An empty white description hides the library's default corner text.
        Description description = new Description();
        description.setText("");
        description.setTextSize(10f);
        description.setTextColor(Color.WHITE);
        description.setPosition(globalVariable.dpToPx(getActivity(), 100), globalVariable.dpToPx(getActivity(), 20));//右下角X軸字
        lineChart.setDescription(description);
        //設置比例

        Legend legend = lineChart.getLegend();
        // Both legend branches list the tag tiers first, then the gray and estimate entries only
        // when such points exist; only kW mode adds the contract entry after the tiers.
        if (isShowKw) {
            ArrayList<LegendEntry> legendEntries = new ArrayList<>();
            for (int i = 0; i < tagval.size(); i++) {
                int timeSolotCode = tagval.get(i);
                int colorKwh = 0;
                String key = "";
                if (timeSolotCode == 1) {//lowpeak
                    colorKwh = offPeakKwhColor;
                    key = "離峰";
                } else if (timeSolotCode == 2) {//halfpeek
                    colorKwh = halfPeakKwhColor;
                    key = "半尖峰";
                } else if (timeSolotCode == 3) {//weekendPeak
                    colorKwh = satPeakKwhColor;
                    key = "週六半尖峰";
                } else if (timeSolotCode == 4) {//summerPeak
                    colorKwh = peakTimeKwhColor;
                    key = "尖峰";
                }
                LegendEntry legendEntry = new LegendEntry();
                legendEntry.formColor = (colorKwh);
                legendEntry.label = (key);
                legendEntries.add(legendEntry);
            }
            LegendEntry contractLegendEntry = new LegendEntry();//約定契約
            contractLegendEntry.formColor = contractColor;//線的顏色
            contractLegendEntry.label = "約定契約";//線的文字
            legendEntries.add(contractLegendEntry);
            if (havegrayPoint) {
                LegendEntry grayPointEntry = new LegendEntry();//灰色圓圈
                grayPointEntry.formColor = Color.parseColor("#ABABAB");
                grayPointEntry.label = "資料待確認";
                legendEntries.add(grayPointEntry);
            }
            if (haveEstimatePoint) {
                LegendEntry estimatePointEntry = new LegendEntry();//推估點
                estimatePointEntry.formColor = getResources().getColor(R.color.app_midBlue);
                estimatePointEntry.label = "推估";
                legendEntries.add(estimatePointEntry);
            }
            legend.setCustom(legendEntries.toArray(new LegendEntry[legendEntries.size()]));
        } else {
            ArrayList<LegendEntry> legendEntries = new ArrayList<>();
            for (int i = 0; i < tagval.size(); i++) {
                int timeSolotCode = tagval.get(i);
                int colorKwh = 0;
                String key = "";
                if (timeSolotCode == 1) {//lowpeak
                    colorKwh = offPeakKwhColor;
                    key = "離峰";
                } else if (timeSolotCode == 2) {//halfpeek
                    colorKwh = halfPeakKwhColor;
                    key = "半尖峰";
                } else if (timeSolotCode == 3) {//weekendPeak
                    colorKwh = satPeakKwhColor;
                    key = "週六半尖峰";
                } else if (timeSolotCode == 4) {//summerPeak
                    colorKwh = peakTimeKwhColor;
                    key = "尖峰";
                }
                LegendEntry legendEntry = new LegendEntry();
                legendEntry.formColor = (colorKwh);
                legendEntry.label = (key);
                legendEntries.add(legendEntry);
            }
            if (havegrayPoint) {
                LegendEntry grayPointEntry = new LegendEntry();//灰色圓圈
                grayPointEntry.formColor = Color.parseColor("#ABABAB");
                grayPointEntry.label = "資料待確認";
                legendEntries.add(grayPointEntry);
            }
            if (haveEstimatePoint) {
                LegendEntry estimatePointEntry = new LegendEntry();//推估點
                estimatePointEntry.formColor = getResources().getColor(R.color.app_midBlue);
                estimatePointEntry.label = "推估";
                legendEntries.add(estimatePointEntry);
            }
            legend.setCustom(legendEntries.toArray(new LegendEntry[legendEntries.size()]));
        }
        legend.setForm(Legend.LegendForm.CIRCLE);// 這設置了圖例的位置
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);// 這設置了圖例的位置
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);// 這設置了圖例的位置
        // Extra bottom space keeps the x labels clear of the chart's bottom edge.
        lineChart.setExtraBottomOffset(10f);//座標軸和綠色線 直線向下拉

        // Data is set after axes and legend are configured, and before the visible range is
        // limited.
        lineChart.setData(getLineData(lineChart, valList, isShowKw));

        lineChart.setVisibleXRangeMaximum(visibleXRangeMaximum);//一次看幾個單位
        lineChart.moveViewToX(valList.size());

        lineChart.invalidate();

        // Same mapping as the bar chart: with 96 quarter-hours and a window of 12, max is 84 and
        // progress p moves the window's left edge to p. Progress starts at max, the far right.
        int entryCount = valList.size();
        int startIndex = 0;
        int maxCount = entryCount - visibleXRangeMaximum;
        sb_normal.setMax(maxCount + startIndex);
        sb_normal.setProgress(sb_normal.getMax());
        sb_normal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int position = sb_normal.getMax() - progress;
                int moveX = valList.size() - position - visibleXRangeMaximum;
                lineChart.moveViewToX(moveX);
            }
        });
        // Scrolls so the current quarter-hour is the window's rightmost point, using the same
        // index formula as setBarChart; with current 0 the chart stays at the end.
        if (current != 0) {
            final int index = sb_normal.getMax() - (valList.size() - current) + 1;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    sb_normal.setProgress(index > 0 ? index : 0);
                    int position = zeroValue;
                    position = sb_normal.getMax() - (index > 0 ? index : 0);
                    int moveX = valList.size() - position - visibleXRangeMaximum;
                    lineChart.moveViewToX(moveX - 0.5f);
                }
            }, 200);
        }

        // The custom renderer is installed last, replacing the default line renderer before the
        // final redraw.
        LineChartRenderer4HomeAmi lineChartRenderer4HomeAmi = new LineChartRenderer4HomeAmi(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler());
        lineChart.setRenderer(lineChartRenderer4HomeAmi);
        lineChart.invalidate();
        return lineChart;
    }

    /**
     * Converts sp to whole pixels using the display's scaled density; 14sp at a scale of 2.0 gives
     * 28, and fractions are truncated.
     */
    public int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());

    }


    /**
     * Puts each string of the given array resource into the view whose id is named
     * "note<n>_textView", numbered from 1, with an OrderSpan of the same number; the layout must
     * contain one such view per string.
     */
    private void setNoteView(int notes) {
        String[] note_string = getResources().getStringArray(notes);
        for (int i = 0; i < note_string.length; i++) {
            int id = getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getActivity().getPackageName());
            TextView note_textView = root_View.findViewById(id);
            String text = note_string[i];
            OrderSpan span = new OrderSpan(i + 1);
            SpannableString ss = new SpannableString(text);
            ss.setSpan(span, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            note_textView.setText(ss);
        }
    }


    /**
     * Fills every query field and picker list from the clock. queryhour is the current hour,
     * unpadded ("9", not "09"). aminewDate is today. queryDate, queryDate4Daily, queryYYYYMM and
     * queryYYYY all describe yesterday, as do the three date labels. It also builds month and year
     * picker lists from the current month back to January 2020, newest first.
     */
    private void setQueryDate() {
        Calendar cal = Calendar.getInstance();
        queryhour = android.support.v4.media.ScreenSnippets.concat(cal.get(Calendar.HOUR_OF_DAY), "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String aminewDateStr = sdf.format(cal.getTime());

        aminewDate = aminewDateStr;
        // Everything below this call uses yesterday; only queryhour and aminewDate above refer to
        // today.
        cal.add(Calendar.DATE, -1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        int dow = cal.get(Calendar.DAY_OF_WEEK);

        String queryMMVal = "";
        String queryDdVal = "";
        final int month_Val = month + 1;
        StringBuilder mm = new StringBuilder();
        // Month and day are zero-padded to two digits, so March 7 gives "03" and "07" and
        // queryDate reads year + "0307".
        if (month_Val < 10) {
            mm.append("0").append(month_Val);
        } else {
            mm.append(month_Val).append("");
        }
        queryMMVal = mm.toString();
        if (day < 10) {
            queryDdVal = android.support.v4.media.ScreenSnippets.concat("0", day);
        } else {
            queryDdVal = android.support.v4.media.ScreenSnippets.concat(day, "");
        }
        queryDate = year + queryMMVal + queryDdVal;
        queryDate4Daily = year + queryMMVal + queryDdVal;
        queryYYYYMM = android.support.v4.media.ScreenSnippets.concat(year, queryMMVal);
        queryYYYY = android.support.v4.media.ScreenSnippets.concat(year, "");
        date_textView.setText(year + "/" + queryMMVal + "/" + queryDdVal + "(" + dayOfWeek[dow - 1] + ")");
        date2_textView.setText(year + "年" + queryMMVal + "月");
        date3_textView.setText(year + "年");

        date_textView.setVisibility(View.VISIBLE);
        date2_textView.setVisibility(View.GONE);
        date3_textView.setVisibility(View.GONE);

        SimpleDateFormat yyyymmSDF = new SimpleDateFormat("yyyy-MM");
        List<String> yyyymmKeyList = new ArrayList<>();
        List<String> yyyymmCodeList = new ArrayList<>();
        SimpleDateFormat yyyySDF = new SimpleDateFormat("yyyy");
        List<String> yyyyKeyList = new ArrayList<>();
        List<String> yyyyCodeList = new ArrayList<>();
        //填入至選單中作為下拉式選單的列表資料值 從當月往前至2020年
        Calendar calendar = Calendar.getInstance();//還原
        String yyyymm = yyyymmSDF.format(calendar.getTime());
        yyyymm = yyyymm.substring(0, 4) + "年" + yyyymm.substring(5, 7) + "月";
        //for Layout 月
        yyyymmCodeList.add(yyyymmSDF.format(calendar.getTime()));
        yyyymmKeyList.add(yyyymm);
        //for Layout 年
        yyyyCodeList.add(yyyySDF.format(calendar.getTime()));
        yyyyKeyList.add(yyyySDF.format(calendar.getTime()) + "年");
        // Steps back a month at a time until the year drops below 2020. For month MM of year Y the
        // month list ends up with (Y − 2020) × 12 + MM entries. The year list gains each year
        // once, in descending order.
        do {
            calendar.add(Calendar.MONTH, -1);
            String tempyyyy = yyyySDF.format(calendar.getTime());
            String tempmm = yyyymmSDF.format(calendar.getTime());
            String mm_Part = tempmm.substring(5, 7);//日期格式 yyyy-mm ,取[mm]
            tempmm = tempmm.substring(0, 4) + "年" + mm_Part + "月";// 2018-08 to 2018年08月
            if (Integer.parseInt(tempmm.substring(0, 4)) < 2020) {
                break;
            }
            yyyymmKeyList.add(tempmm);
            yyyymmCodeList.add(yyyymmSDF.format(calendar.getTime()));
            if (!yyyyCodeList.contains(tempyyyy)) {
                yyyyCodeList.add(tempyyyy);
                yyyyKeyList.add(tempyyyy + "年");
            }
        } while (true);
        yyyymmKey = yyyymmKeyList.toArray(new String[yyyymmKeyList.size()]);
        yyyymmCode = yyyymmCodeList.toArray(new String[yyyymmCodeList.size()]);
        yyyyKey = yyyyKeyList.toArray(new String[yyyyKeyList.size()]);
        yyyyCode = yyyyCodeList.toArray(new String[yyyyCodeList.size()]);
        yyyymmKeyList.toString();
        yyyymmCodeList.toString();
    }

    /**
     * Handles the info button, the three date labels and tabs 2–4 (tab 1 too once it has a
     * listener). Each tab case restyles the four tabs and moves the click listener off the new
     * selection. It then sets currentType, shows the matching date label and info zone, and
     * requests data with its visible window: 12 points for quater and hour, 7 days, or 6 months.
     */
    @Override
    public void onClick(View v) {
        String type;
        switch (v.getId()) {
            case R.id.info_btn:
                final String[] information = getResources().getStringArray(R.array.ami_info_note);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);
                final AlertDialog dialog = android.support.v4.media.ScreenSnippets.createAndShow(builder, false);

                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_note_dialog, null);

                TextView note1_txt = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(dialog, view, R.id.note1_textView);
                TextView note2_txt = view.findViewById(R.id.note2_textView);
                TextView note3_txt = view.findViewById(R.id.note3_textView);

                SpannableStringBuilder sb = new SpannableStringBuilder();
                String aMark = information[0];
                sb.append(aMark);
                OrderSpan span = new OrderSpan(1, ImageTool.dip2px(getActivity(), 10));
                sb.setSpan(span, 0, aMark.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                android.support.v4.media.ScreenSnippets.setText(sb, note1_txt);

                String aMark2 = information[1];
                sb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(aMark2);
                OrderSpan span2 = new OrderSpan(2, ImageTool.dip2px(getActivity(), 10));
                sb.setSpan(span2, 0, aMark2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The phrase must occur in the second note string; its 23 characters are colored,
                // and if it is missing indexOf returns -1 and setSpan throws.
                int indexFind = aMark2.indexOf("僅供貴戶參考，以利瞭解各時段用電，無涉電費計收");
                sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), indexFind, indexFind + 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                note2_txt.setText(sb);

                String aMark3 = information[2];
                sb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(aMark3);
                OrderSpan span3 = new OrderSpan(3, ImageTool.dip2px(getActivity(), 10));
                sb.setSpan(span3, 0, aMark3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.findViewAndSetText(sb, note3_txt, view, R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.date_textView:
                showDatePicker("1");
                break;
            case R.id.date2_textView:
                showYYYYMMDialog("1");
                break;
            case R.id.date3_textView:
                showYYYYDialog();
                break;
            // The quater and hour cases hide both bar charts here; getAmiData then shows the line
            // chart or myBarChart for the chosen type.
            case R.id.tab_btn1:
                type = "quater";
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_textView3.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_textView4.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_btn3.setBackgroundResource(R.drawable.normal_white_shape);
                tab_btn4.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                tab_icon3.setVisibility(View.INVISIBLE);
                tab_icon4.setVisibility(View.INVISIBLE);
                tab_btn1.setOnClickListener(null);
                tab_btn2.setOnClickListener(this);
                tab_btn3.setOnClickListener(this);
                tab_btn4.setOnClickListener(this);
                currentType = "quater";
                date_textView.setVisibility(View.VISIBLE);
                date2_textView.setVisibility(View.GONE);
                date3_textView.setVisibility(View.GONE);
                myBarChart.setVisibility(View.GONE);
                myBarChart2.setVisibility(View.GONE);
                dayInfo_zone.setVisibility(View.GONE);
                minInfo_zone.setVisibility(View.VISIBLE);
                amiInfo_zone.setVisibility(View.GONE);
                getAmiData(type, 24, 12);
                break;
            case R.id.tab_btn2:
                type = "hour";//YYYYMMDD
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_textView3.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_textView4.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_btn3.setBackgroundResource(R.drawable.normal_white_shape);
                tab_btn4.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                tab_icon3.setVisibility(View.INVISIBLE);
                tab_icon4.setVisibility(View.INVISIBLE);
                tab_btn2.setOnClickListener(null);
                tab_btn1.setOnClickListener(this);
                tab_btn3.setOnClickListener(this);
                tab_btn4.setOnClickListener(this);
                currentType = "hour";
                date_textView.setVisibility(View.VISIBLE);
                date2_textView.setVisibility(View.GONE);
                date3_textView.setVisibility(View.GONE);
                myBarChart.setVisibility(View.GONE);
                myBarChart2.setVisibility(View.GONE);
                dayInfo_zone.setVisibility(View.GONE);
                minInfo_zone.setVisibility(View.GONE);
                amiInfo_zone.setVisibility(View.VISIBLE);
                getAmiData(type, 24, 12);
                break;
            case R.id.tab_btn3:
                // Only the daily tab shows myBarChart2 and dayInfo_zone, which hold the hourly
                // chart and the day total for the selected bar.
                type = "daily"; //YYYYMM
                tab_textView3.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_textView4.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn3.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_btn4.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon3.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                tab_icon4.setVisibility(View.INVISIBLE);
                tab_btn3.setOnClickListener(null);
                tab_btn1.setOnClickListener(this);
                tab_btn2.setOnClickListener(this);
                tab_btn4.setOnClickListener(this);

                currentType = "daily";
                date_textView.setVisibility(View.GONE);
                date2_textView.setVisibility(View.VISIBLE);
                date3_textView.setVisibility(View.GONE);
                myBarChart.setVisibility(View.VISIBLE);
                myBarChart2.setVisibility(View.VISIBLE);
                dayInfo_zone.setVisibility(View.VISIBLE);
                minInfo_zone.setVisibility(View.GONE);
                amiInfo_zone.setVisibility(View.GONE);
                getAmiData(type, 24, 7);
                break;
            case R.id.tab_btn4:
                type = "monthly";//YYYY
                tab_textView4.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_textView3.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn4.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_btn3.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon4.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                tab_icon3.setVisibility(View.INVISIBLE);
                tab_btn4.setOnClickListener(null);
                tab_btn1.setOnClickListener(this);
                tab_btn2.setOnClickListener(this);
                tab_btn3.setOnClickListener(this);
                currentType = "monthly";
                date_textView.setVisibility(View.GONE);
                date2_textView.setVisibility(View.GONE);
                date3_textView.setVisibility(View.VISIBLE);
                myBarChart.setVisibility(View.GONE);
                myBarChart2.setVisibility(View.GONE);
                dayInfo_zone.setVisibility(View.GONE);
                minInfo_zone.setVisibility(View.GONE);
                amiInfo_zone.setVisibility(View.VISIBLE);
                getAmiData(type, 12, 6);
                break;
            default:
                break;
        }
    }

    /**
     * Year picker for the monthly view: row n shows yyyyKey[n]. On OK, row n sets the label and
     * queryYYYY from yyyyCode[n] and reloads monthly data. Only date3_textView opens it, and that
     * label is visible only on the monthly tab.
     */
    public void showYYYYDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView dialog_view = (TextView) dialog.findViewById(R.id.title);
        dialog_view.setText("選擇年份");
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setPickerRange(yyyyKey.length, 1, picker, 0);

        picker.setValue(choosedYYYY);
        picker.setDisplayedValues(yyyyKey);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                choosedYYYY = picker.getValue();
                dialog.dismiss();
                date3_textView.setText(yyyyKey[choosedYYYY]);
                queryYYYY = yyyyCode[choosedYYYY];
                getAmiData("monthly", 12, 6);

            }
        });
        dialog.show();
    }

    /**
     * Month picker for the daily view. On OK with tag "1", the chosen "yyyy-MM" code loses its
     * dash to become queryYYYYMM ("yyyyMM") and daily data is reloaded. The hourly chart is
     * refreshed only if setBarChart finds queryDate4Daily in that month.
     */
    public void showYYYYMMDialog(final String tag) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView dialog_view = (TextView) dialog.findViewById(R.id.title);
        dialog_view.setText("選擇月份");
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setPickerRange(yyyymmKey.length, 1, picker, 0);
        picker.setValue(choosedYYYYMM);
        picker.setDisplayedValues(yyyymmKey);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosedYYYYMM = picker.getValue();
                dialog.dismiss();
                if ("1".equals(tag)) {
                    date2_textView.setText(yyyymmKey[choosedYYYYMM]);
                    queryYYYYMM = yyyymmCode[choosedYYYYMM].replace("-", "");
                    getAmiData("daily", 30, 7);
                }
            }
        });
        dialog.show();
    }

    /**
     * Receives the date chosen in showDatePicker. The month arrives zero-based and is shifted to
     * 1–12, then both month and day are padded to two digits. The weekday is found with a
     * Calendar. With tag "1", the label and queryDate are set and loadAmiData reloads the current
     * type; queryDate4Daily is left unchanged.
     */
    private DatePickerDialog.OnDateSetListener dateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker PickerView, int iYear, int iMonthOfYear, int iDayOfMonth) {
            iMonthOfYear += 1;
            StringBuilder mm = new StringBuilder();
            if (iMonthOfYear < 10) {
                mm.append("0").append(iMonthOfYear);
            } else {
                mm.append(iMonthOfYear).append("");
            }
            String iMonthStr = mm.toString();
            StringBuilder dd = new StringBuilder();
            if (iDayOfMonth < 10) {
                dd.append("0").append(iDayOfMonth);
            } else {
                dd.append(iDayOfMonth).append("");
            }

            String iDayStr = dd.toString();
            Calendar c = Calendar.getInstance();
            c.set(iYear, iMonthOfYear - 1, iDayOfMonth);
            int dow = c.get(Calendar.DAY_OF_WEEK);
            String tag = (String) PickerView.getTag();
            if ("1".equals(tag)) {
                date_textView.setText(iYear + "/" + iMonthStr + "/" + iDayStr + "(" + dayOfWeek[dow - 1] + ")");
                queryDate = iYear + iMonthStr + iDayStr;
                loadAmiData(null);
            }
        }
    };

    /**
     * Opens a date picker limited to 1 January 2020 through today, or through yesterday before 6
     * am. The dialog opens on today's date. The tag is stored on the DatePicker so onDateSet can
     * tell which label asked.
     */
    private void showDatePicker(final String tag) {

        Calendar cal = Calendar.getInstance();
        int nHour24 = cal.get(Calendar.HOUR_OF_DAY);
        final Calendar c = Calendar.getInstance();
        final Calendar c1 = Calendar.getInstance();
        // 早上6點前只能選到前一天
        if (nHour24 < 6) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            c.add(Calendar.DAY_OF_MONTH, 0);
        }

        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        int mDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePickerDialog = new DatePickerDialog(getActivity(), R.style.calendar_dialog_theme, dateOnDateSetListener, mYear, mMonth, mDay);
        //設定開始最小日期
        c1.set(2020, 0, 1);
        mDatePickerDialog.getDatePicker().setMinDate(c1.getTimeInMillis());
        mDatePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        mDatePickerDialog.getDatePicker().setTag(tag);//可傳參數用
        mDatePickerDialog.show();
    }

    /**
     * Reloads whatever type currentType names, optionally switching customer first; unknown values
     * fall through to the quarter-hour view. The daily case also requests the hourly chart for
     * queryDate4Daily right away.
     */
    public void loadAmiData(String customNo) {
        if (customNo != null) {
            this.customNo = customNo;
        }
        switch (currentType) {
            case "quater":
            default:
                getAmiData("quater", 24, 12);
                break;
            case "hour":
                getAmiData("hour", 24, 12);
                break;
            case "monthly":
                getAmiData("monthly", 12, 6);
                break;
            case "daily":
                getAmiData("daily", 24, 7);
                getAmiData4Hour(queryDate4Daily);
                break;
        }
    }

    /**
     * X-axis renderer used only by the small hourly chart: for a non-empty label it draws "|" at
     * the label position and the label text one text-height below it; an empty label draws nothing
     * visible.
     */
    public class CustomXAxisRenderer extends XAxisRenderer {

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        public void drawLabel(Canvas c, String label, float x, float y, MPPointF anchor, float
                rotationAngleDegrees) {
            String line1 = "";
            String line2 = label;
            // Draw line 1
            Color.rgb(97, 211, 217);
            if (!line2.equals("")) line1 = "|";
            Utils.drawXAxisValue(c, line1, x, y, mAxisLabelPaint, anchor, rotationAngleDegrees);
            // Draw line 2 below line 1
            Color.rgb(243, 208, 77);
            Utils.drawXAxisValue(c, line2, x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, rotationAngleDegrees);
        }
    }
}
