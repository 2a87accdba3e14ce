/*
 * Draws a two-period electricity usage comparison. Four tabs pick a mode held in cpType: 15-minute
 * "quater", "hour", "daily" across a month, or "others" for a same-area or same-industry
 * comparison. Two date fields pick the periods, held in queryDate1/queryDate2 (yyyyMMdd) or
 * queryYYYYMM1/queryYYYYMM2 (yyyyMM). declare binds the views, fills in default dates and starts
 * the first load; each tab, date or month choice updates that state and then calls getAmiCPData.
 * getAmiCPData posts to "api/ami/compare/" plus the mode, and its callback passes the reply to
 * setCPLineChart (which uses getCPLineData) or, for "others", to setCPZoneLineChart (which uses
 * getCPZoneLineData).
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.ScreenSnippets;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.chart.MyLineChart;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.RoundMarker;
import com.renratix.mobilecounter.android.app.chart.render.LineChartRenderer4HomeAmi;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single onClick handles every view registered with this fragment as its listener: the info
 * button, the tab buttons and both date fields. Callers must set cpType before calling
 * getAmiCPData, because the drawing methods read cpType again instead of the type that was passed
 * in.
 */
public class BillAmiTab2Fragment extends Fragment implements View.OnClickListener {
    /**
     * Used as the integer zero in index arithmetic, comparisons against kWh values and span
     * offsets.
     */
    public static final int ZERO = 0;
    private static final String TAG = "BillAmiTab2Fragment";
    public View root_View;
    public ImageView info_btn;
    public GlobalVariable globalVariable;
    /**
     * Both dialogs are built by globalVariable in declare. progress_dialog is handed to each
     * request and dismissed in both request callbacks.
     */
    public Dialog progress_dialog, progress_dialog_text;
    /**
     * This field is not the reply map; the request callbacks receive their own ret parameter,
     * which shadows it.
     */
    public Map<String, Object> ret;

    /**
     * Shows the two-series comparison for the quater, hour and daily modes. It is horizontally
     * scrolled by sb_cp instead of by dragging.
     */
    public MyLineChart cpLineChart;
    /**
     * Only the "others" mode with a same-area reply draws into this chart; the other modes hide it
     * in getAmiCPData.
     */
    public MyLineChart cpLineChart2;
    public FrameLayout tab_btn1, tab_btn2, tab_btn3, tab_btn4;
    public TextView tab_textView1, tab_textView2, tab_textView3, tab_textView4;
    public ImageView tab_icon1, tab_icon2, tab_icon3, tab_icon4;

    public TextView title1_textView, title2_textView, title3_textView, title4_textView, title_textView;
    public TextView lineCPXasix_textView, lineCPYasix_textView;
    /**
     * Holds one of "quater", "hour", "daily" or "others". loadAmiCPData sends any other value to
     * the quater request, and the margin and label code compares against these exact strings.
     */
    public String cpType;

    public FrameLayout cpLineChart_zone;
    public LinearLayout cp_chartInfo_zone1, cp_chartInfo_zone2;
    public TextView kwhInfo_zone1_textView, kwhInfo_zone2_textView, ot_kwhInfo_zone1_textView, ot_kwhInfo_zone2_textView;
    public TextView date_zone1_textView, date_zone2_textView;
    public RelativeLayout kwh_bg_zone1, kwh_bg_zone2, ot_kwh_bg_zone1, ot_kwh_bg_zone2;
    public TextView date1_cp_textView, date2_cp_textView;
    public LinearLayout cp_info1_zone, cp_info2_zone;
    public TextView kw_cp2_info1_textView, kw_cp2_info2_textView;
    public TextView cp_info2_title2_textView, cp_info2_title3_textView, cp_same_title_textView;
    public ImageView cp_same_title_imageView;
    public TextView cp_note1_textView, cp_note2_textView;
    public SeekBar sb_cp;


    /**
     * queryDate1 and queryDate2 are yyyyMMdd strings for the quater and hour modes. queryDate is
     * yesterday as yyyyMMdd; getCPLineData matches it against daily entries to set cpDailyIndex.
     */
    public String queryDate1, queryDate2, queryDate;
    public ArrayList data = new ArrayList();
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
     */
    private String[] dayOfWeek = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * yyyymmKey ("yyyy/MM") and yyyymmCode ("yyyy-MM") are parallel arrays filled by setQueryDate,
     * newest month first, so one picker index addresses both. The yyyy pair follows the same rule
     * with one entry per year.
     */
    private String[] yyyymmKey, yyyymmCode, yyyyKey, yyyyCode;
    /**
     * Index into yyyymmKey/yyyymmCode last confirmed in the month dialog. The same index is shared
     * by both date fields, so the dialog reopens at whichever month was picked last.
     */
    public int choosedYYYYMM = 0;
    public int choosedYYYY = 0;

    /**
     * queryYYYYMM1 and queryYYYYMM2 are yyyyMM strings sent for the daily mode. customNo is sent
     * as "custNo" in every request and can be replaced through loadAmiCPData.
     */
    public String queryYYYYMM1, queryYYYYMM2, customNo;
    public int axisColor = Color.argb(255, 2, 129, 116);
    public int gridColor = Color.rgb(255, 255, 255);
    /**
     * The first period's colour: the date1 dot, the unfilled line of the line chart and the dots
     * on the kWh info icons.
     */
    public int line1Color = Color.rgb(255, 192, 100);
    /**
     * The second period's colour, also used as the top stop of the gradient fill under the second
     * series.
     */
    public int line2Color = Color.rgb(146, 222, 139);
    /**
     * Set after the first non-empty hintMsg is shown, so later loads in this fragment instance
     * never show that dialog again.
     */
    public boolean isShowAlertInfo = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root_View must be assigned before declare runs, because every view lookup in declare
        // goes through it.
        root_View = inflater.inflate(R.layout.fragment_ami_tab2, container, false);
        declare();
        // Records a usage event for this screen through the application-wide helper each time the
        // view is created.
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-用電比較");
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
     * Binds all views, sets the default mode, dates and icons, then starts the first load. Order
     * matters here: setQueryDate2 writes into date1_cp_textView and date2_cp_textView, so those
     * views must already be found, and loadAmiCPData needs the query dates and customNo in place.
     */
    @SuppressLint("ResourceAsColor")
    private void declare() {
        // The application context is cast to GlobalVariable; the dialogs, dp conversion,
        // preferences and error dialogs all go through this instance.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);
        progress_dialog_text = globalVariable.createProgressDialogWithText(getActivity(), progress_dialog_text);


        info_btn = root_View.findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        // Default mode; tab 1 is treated as the selected tab at start, which is why its button
        // gets no click listener below.
        cpType = "quater";
        cpLineChart = root_View.findViewById(R.id.cpLineChart);
        cpLineChart2 = root_View.findViewById(R.id.cpLineChart2);
        // A tap must land within 20 dp of a point to select it; farther taps select nothing.
        cpLineChart.setMaxHighlightDistance(20);
        cpLineChart2.setMaxHighlightDistance(20);

        cpLineChart_zone = root_View.findViewById(R.id.cpLineChart_zone);
        cp_chartInfo_zone1 = root_View.findViewById(R.id.cp_chartInfo_zone1);
        cp_chartInfo_zone2 = root_View.findViewById(R.id.cp_chartInfo_zone2);

        // tab_btn1 is left without a listener, matching the starting "quater" mode. onClick later
        // keeps the rule that only the selected tab lacks a listener, so tapping the active tab
        // again does nothing.
        tab_btn1 = (FrameLayout) root_View.findViewById(R.id.tab_btn1);
        tab_btn2 = root_View.findViewById(R.id.tab_btn2);
        tab_btn3 = root_View.findViewById(R.id.tab_btn3);
        tab_btn4 = root_View.findViewById(R.id.tab_btn4);
        tab_btn2.setOnClickListener(this);
        tab_btn3.setOnClickListener(this);
        tab_btn4.setOnClickListener(this);

        tab_textView1 = (TextView) root_View.findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView) root_View.findViewById(R.id.tab_textView2);
        tab_textView3 = (TextView) root_View.findViewById(R.id.tab_textView3);
        tab_textView4 = (TextView) root_View.findViewById(R.id.tab_textView4);

        tab_icon1 = (ImageView) root_View.findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView) root_View.findViewById(R.id.tab_icon2);
        tab_icon3 = (ImageView) root_View.findViewById(R.id.tab_icon3);
        tab_icon4 = (ImageView) root_View.findViewById(R.id.tab_icon4);

        date1_cp_textView = root_View.findViewById(R.id.date1_cp_textView);
        date1_cp_textView.setOnClickListener(this);
        date2_cp_textView = root_View.findViewById(R.id.date2_cp_textView);
        date2_cp_textView.setOnClickListener(this);

        lineCPXasix_textView = root_View.findViewById(R.id.lineCPXasix_textView);
        lineCPYasix_textView = root_View.findViewById(R.id.lineCPYasix_textView);
        lineCPXasix_textView.setTextColor(axisColor);
        lineCPYasix_textView.setTextColor(axisColor);
        // setCompoundDrawables draws nothing for a drawable without bounds, so each drawable gets
        // an explicit 10 dp (or 15 dp) square before use.
        Drawable d1 = getResources().getDrawable(R.drawable.ami_line1_round);
        d1.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 10), globalVariable.dpToPx(getActivity(), 10));

        Drawable d2 = getResources().getDrawable(R.drawable.ami_line2_round);
        d2.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 10), globalVariable.dpToPx(getActivity(), 10));

        Drawable d3 = getResources().getDrawable(R.drawable.icon_calendar_silhouette);
        d3.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 15), globalVariable.dpToPx(getActivity(), 15));
        // Each date field shows its series-coloured dot on the left and a calendar icon on the
        // right, tying the picked date to its line colour.
        date1_cp_textView.setCompoundDrawables(d1, null, d3, null);
        date2_cp_textView.setCompoundDrawables(d2, null, d3, null);
        date1_cp_textView.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 5));
        date2_cp_textView.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 5));

        // Without arguments customNo stays null until a caller passes a value through
        // loadAmiCPData.
        if (getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }
        sb_cp = root_View.findViewById(R.id.sb_cp);
        date_zone1_textView = root_View.findViewById(R.id.date_zone1_textView);
        date_zone2_textView = root_View.findViewById(R.id.date_zone2_textView);

        kwhInfo_zone1_textView = root_View.findViewById(R.id.kwhInfo_zone1_textView);
        kwhInfo_zone2_textView = root_View.findViewById(R.id.kwhInfo_zone2_textView);

        ot_kwhInfo_zone1_textView = root_View.findViewById(R.id.ot_kwhInfo_zone1_textView);
        ot_kwhInfo_zone2_textView = root_View.findViewById(R.id.ot_kwhInfo_zone2_textView);

        kwh_bg_zone1 = root_View.findViewById(R.id.kwh_bg_zone1);
        kwh_bg_zone2 = root_View.findViewById(R.id.kwh_bg_zone2);

        ot_kwh_bg_zone1 = root_View.findViewById(R.id.ot_kwh_bg_zone1);
        ot_kwh_bg_zone2 = root_View.findViewById(R.id.ot_kwh_bg_zone2);

        cp_info1_zone = root_View.findViewById(R.id.cp_info1_zone);
        cp_info2_zone = root_View.findViewById(R.id.cp_info2_zone);
        kw_cp2_info1_textView = root_View.findViewById(R.id.kw_cp2_info1_textView);
        kw_cp2_info2_textView = root_View.findViewById(R.id.kw_cp2_info2_textView);
        cp_info2_title2_textView = root_View.findViewById(R.id.cp_info2_title2_textView);
        cp_info2_title3_textView = root_View.findViewById(R.id.cp_info2_title3_textView);
        cp_same_title_textView = root_View.findViewById(R.id.cp_same_title_textView);
        cp_same_title_imageView = root_View.findViewById(R.id.cp_same_title_imageView);
        cp_note1_textView = root_View.findViewById(R.id.cp_note1_textView);
        cp_note2_textView = root_View.findViewById(R.id.cp_note2_textView);

        // setQueryDate fills the month and year arrays and sets queryDate. setQueryDate2 then sets
        // the four query fields and the date texts, writing the same yesterday value into
        // queryDate again.
        setQueryDate();
        setQueryDate2();

        TextView icon1 = root_View.findViewById(R.id.kw_cp2_icon1_textView);
        // The kWh info icons get new drawable instances with the same 10 dp bounds and colours as
        // the date fields' dots.
        d1 = getResources().getDrawable(R.drawable.ami_line1_round);
        d1.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 10), globalVariable.dpToPx(getActivity(), 10));
        icon1.setCompoundDrawables(d1, null, null, null);

        TextView icon2 = root_View.findViewById(R.id.kw_cp2_icon2_textView);
        d2 = getResources().getDrawable(R.drawable.ami_line2_round);
        d2.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 10), globalVariable.dpToPx(getActivity(), 10));
        icon2.setCompoundDrawables(d2, null, null, null);
        icon1.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 10));
        icon2.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 10));


        // Fills and hides the numbered notes, then makes the first request for the default
        // "quater" mode while keeping customNo.
        setCPNoteView(R.array.ami_cp_info_note);
        loadAmiCPData(null);
    }

    /**
     * Each string i of the array goes to the view whose id name is "cp_note" plus i+1 plus
     * "_textView", wrapped in an OrderSpan numbered i+1, and is then hidden. getIdentifier returns
     * 0 for a name with no view, so the array must not have more entries than there are such
     * views.
     */
    private void setCPNoteView(int note_resource) {
        String[] texts = getResources().getStringArray(note_resource);
        SpannableString spanText = null;
        for (int i = 0; i < texts.length; i++) {
            String s = texts[i];
            int textViewResourceId = getResources().getIdentifier("cp_note" + (i + 1)
                    + "_textView", "id", getActivity().getPackageName());
            TextView textView = (TextView) root_View.findViewById(textViewResourceId);

            OrderSpan os1 = new OrderSpan(i + 1);
            spanText = new SpannableString(s);
            spanText.setSpan(os1, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spanText);
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets view visibility for the requested mode, builds the request parameters and posts the
     * request; the reply is drawn in the callback. visible is passed to setCPLineChart as the
     * number of x positions shown at once. For example, a quater request shows 12 points and the
     * seek bar scrolls through the rest.
     */
    private void getAmiCPData(String type, int max, int visible) {
        cpLineChart_zone.setVisibility(View.VISIBLE);
        cpLineChart.setVisibility(View.VISIBLE);
        cpLineChart2.setVisibility(View.VISIBLE);
        Map parameters = new HashMap();
        parameters.put("custNo", customNo);
        cp_info2_title2_textView.setVisibility(View.GONE);
        cp_info2_title3_textView.setVisibility(View.GONE);
        lineCPYasix_textView.setVisibility(View.VISIBLE);
        // contains is used, so any type string holding "quater" or "hour" takes the day-pair
        // branch and sends yyyyMMdd dates.
        if (type.contains("quater") || type.contains("hour")) {
            cpLineChart2.setVisibility(View.GONE);
            lineCPXasix_textView.setText("時間");
            parameters.put("date1", queryDate1);
            parameters.put("date2", queryDate2);
            cp_info1_zone.setVisibility(View.VISIBLE);
            cp_info2_zone.setVisibility(View.GONE);
            cp_info2_title2_textView.setVisibility(View.GONE);
            cp_chartInfo_zone1.setVisibility(View.VISIBLE);
            cp_note1_textView.setVisibility(View.GONE);
            cp_note2_textView.setVisibility(View.GONE);
            cp_chartInfo_zone2.setVisibility(View.GONE);
        } else if (type.equals("daily")) {
            cpLineChart2.setVisibility(View.GONE);
            lineCPXasix_textView.setText("日期");
            parameters.put("date1", queryYYYYMM1);
            parameters.put("date2", queryYYYYMM2);
            cp_info1_zone.setVisibility(View.VISIBLE);
            cp_info2_zone.setVisibility(View.GONE);
            cp_info2_title2_textView.setVisibility(View.GONE);
            cp_chartInfo_zone1.setVisibility(View.VISIBLE);
            cp_note1_textView.setVisibility(View.GONE);
            cp_note2_textView.setVisibility(View.GONE);
            cp_chartInfo_zone2.setVisibility(View.GONE);
        } else if (type.equals("others")) {
            cp_info2_title2_textView.setVisibility(View.VISIBLE);
            cpLineChart.setVisibility(View.GONE);
            cp_info1_zone.setVisibility(View.GONE);
            cp_info2_zone.setVisibility(View.VISIBLE);
            cp_chartInfo_zone1.setVisibility(View.GONE);
            cp_note1_textView.setVisibility(View.GONE);
            cp_note2_textView.setVisibility(View.GONE);
            cp_chartInfo_zone2.setVisibility(View.VISIBLE);
            lineCPXasix_textView.setText("月份");
            lineCPYasix_textView.setVisibility(View.GONE);
        }

        FrameLayout.LayoutParams mContainerLayoutParams = (FrameLayout.LayoutParams) lineCPXasix_textView.getLayoutParams();
        // The margin follows cpType, not type, so callers must update cpType first. The x-axis
        // title sits 10 dp from the bottom in "others" mode and 21 dp otherwise.
        mContainerLayoutParams.bottomMargin = globalVariable.dpToPx(getActivity(), (cpType.equals("others") ? 10 : 21));
        lineCPXasix_textView.setLayoutParams(mContainerLayoutParams);
        // The endpoint is "api/ami/compare/" plus the mode, authenticated with the stored
        // "access_token" preference and sent as POST with the parameter map.
        ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", ScreenSnippets.concat("api/ami/compare/", type), globalVariable.getStringPreference("access_token", getActivity()), parameters, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> ret) {
                // On a login timeout the progress dialog is closed and no views change.
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> ret) {
                try {
                    // A code of 1 means success. A data value that prints as "null" draws nothing,
                    // so the charts keep whatever the previous load left.
                    if ((int) ret.get("code") == 1) {
                        if (!ret.get("data").toString().equals("null")) {
                            Map data = (Map) ret.get("data");
                            String hintMsg = String.valueOf(data.get("hintMsg"));
                            // A hint message is shown only when the key exists, the text is not
                            // empty and no hint has been shown yet in this fragment.
                            if (data.containsKey("hintMsg")) {
                                if (!"".equals(hintMsg) && !isShowAlertInfo) {
                                    globalVariable.showSimpleErrorDialog(getActivity(), hintMsg);
                                    isShowAlertInfo = true;
                                }
                            }
                            // The branch uses the request's own type; the drawing methods then
                            // read cpType, which callers have set to the same value.
                            if (type.equals("others")) {
                                setCPZoneLineChart(data);
                            } else {
                                setCPLineChart(data, visible);
                            }
                        }
                    } else {
                        // Any other code shows the server's message text in an error dialog.
                        globalVariable.showSimpleErrorDialog(getActivity(), ret.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // The dialog is dismissed after success, a server error or a caught exception
                // alike.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Public entry point for reloading. A non-null custNo replaces the stored customer; null keeps
     * it. Each mode maps to fixed sizes: hour 24/12, daily 24/7, others 12/6, and every other
     * value (including "quater") 24/12. The second number is how many x positions stay visible.
     */
    public void loadAmiCPData(String custNo) {
        if (custNo != null)
            customNo = custNo;
        switch (cpType) {
            case "hour":
                getAmiCPData("hour", 24, 12);
                break;
            case "daily":
                getAmiCPData("daily", 24, 7);
                break;
            case "others":
                getAmiCPData("others", 12, 6);
                break;
            default:
                getAmiCPData("quater", 24, 12);

        }
    }

    /**
     * Sets queryDate to yesterday as yyyyMMdd and builds the month and year lists used by the
     * month picker, newest first and back to the start of 2020.
     */
    private void setQueryDate() {
        //抓取此月
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Stepping back one day also rolls the month and year at boundaries, so on the first of a
        // month the date comes from the previous month, and on the first day of a year from the
        // previous year.
        cal.add(Calendar.DATE, -1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar.MONTH is zero-based, so adding one gives the calendar month, e.g. 2 becomes 3
        // before padding to "03".
        month += 1;
        StringBuilder stringBuilder = new StringBuilder();
        if (month < 10) {
            stringBuilder.append("0").append(month);
        } else {
            stringBuilder.append(month).append("");
        }
        String monthStr = stringBuilder.toString();
        // Day padding mirrors the month: 7 becomes "07" and 17 stays "17", keeping queryDate at
        // exactly 8 digits.
        String dateStr = (date < 10) ? ScreenSnippets.concat("0", date) : ScreenSnippets.concat(date, "");
        queryDate = year + "" + monthStr + dateStr;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        ArrayList<String> date_yyyymm = new ArrayList();
        ArrayList<String> date_yyyymmcode = new ArrayList();
        DateFormat dateFormatY = new SimpleDateFormat("yyyy");
        ArrayList<String> date_yyyy = new ArrayList();
        ArrayList<String> date_yyyycode = new ArrayList();
        Calendar c = Calendar.getInstance();

        // The month list starts at the current month of today, not of yesterday, so on the first
        // of a month the list includes a month whose data may not exist yet.
        String currentMonth = dateFormat.format(c.getTime());
        date_yyyymm.add(currentMonth.split("-")[0] + "/" + currentMonth.split("-")[1]);
        date_yyyymmcode.add(currentMonth);
        date_yyyy.add(dateFormatY.format(c.getTime()) + "年");
        date_yyyycode.add(dateFormatY.format(c.getTime()));
        // Each pass steps back one month and stops at the first month whose year is below 2020, so
        // the last kept entry is 2020/01. For example, starting in the second month of 2021 gives
        // 2 + 12 = 14 months and two year entries.
        while (true) {
            c.add(Calendar.MONTH, -1);
            String prevYear = dateFormatY.format(c.getTime());
            String forwardDate = dateFormat.format(c.getTime());
            String prevMonth = forwardDate.split("-")[0] + "/" + forwardDate.split("-")[1] + "";
            String yy = forwardDate.split("-")[0];
            if (Integer.parseInt(yy) < 2020) {
                break;
            }
            date_yyyymm.add(prevMonth);
            date_yyyymmcode.add(forwardDate);

            // The contains check keeps one year entry per calendar year even though the loop
            // visits every month.
            if (date_yyyycode.contains(prevYear) == false) {
                date_yyyy.add(prevYear + "年");
                date_yyyycode.add(prevYear);
            }
        }
        // The arrays keep the list order, so index 0 is always the current month in both the key
        // and code arrays.
        yyyymmKey = date_yyyymm.toArray(new String[date_yyyymm.size()]);
        yyyymmCode = date_yyyymmcode.toArray(new String[date_yyyymmcode.size()]);
        yyyyKey = date_yyyy.toArray(new String[date_yyyy.size()]);
        yyyyCode = date_yyyycode.toArray(new String[date_yyyycode.size()]);
        date_yyyymm.toString();
        date_yyyymmcode.toString();

    }

    /**
     * Sets the default comparison: queryDate2 is yesterday, queryDate1 is the day before,
     * queryYYYYMM2 is yesterday's month and queryYYYYMM1 is the month before today's. On the first
     * of a month, yesterday already falls in the previous month, so both default months are the
     * same.
     */
    private void setQueryDate2() {
        //抓取此月
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // The shift to yesterday happens before any field is read, so the second date is never
        // today.
        cal.add(Calendar.DATE, -1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        month += 1;
        StringBuilder sb = new StringBuilder();
        if (month < 10) {
            sb.append("0").append(month);
        } else {
            sb.append(month).append("");
        }
        String monthStr = sb.toString();
        sb = new StringBuilder();
        if (date < 10) {
            sb.append("0").append(date);
        } else {
            sb.append(date).append("");
        }
        String dateStr = sb.toString();
        // year is an int and monthStr a String, so + concatenates rather than adds, giving
        // yyyyMMdd.
        queryDate = year + monthStr + dateStr;
        queryDate2 = year + monthStr + dateStr;

        date2_cp_textView.setText(year + "/" + monthStr + "/" + dateStr);
        queryYYYYMM2 = year + monthStr;

        // A second step back from yesterday gives the day before it, with the same month and year
        // rollover as the first step.
        cal.add(Calendar.DATE, -1);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        date = cal.get(Calendar.DATE);
        day = cal.get(Calendar.DAY_OF_WEEK);
        month += 1;
        sb = new StringBuilder();
        if (month < 10) {
            sb.append("0").append(month);
        } else {
            sb.append(month).append("");
        }
        monthStr = sb.toString();
        sb = new StringBuilder();
        if (date < 10) {
            sb.append("0").append(date);
        } else {
            sb.append(date).append("");
        }
        dateStr = sb.toString();
        queryDate1 = year + monthStr + dateStr;

        date1_cp_textView.setText(year + "/" + monthStr + "/" + dateStr);
        // A fresh calendar is used so the previous month is counted from today. Only year and
        // month are read, so day clamping in Calendar.add (for example the 31st into a 30-day
        // month) has no effect.
        cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        sb = new StringBuilder();
        if (month < 10) {
            sb.append("0").append(month);
        } else {
            sb.append(month).append("");
        }
        monthStr = sb.toString();
        queryYYYYMM1 = year + "" + monthStr;
    }

    /**
     * Position of yesterday within the daily series, set while building daily entries. It is never
     * reset, so a load with no matching day keeps the previous value.
     */
    public int cpDailyIndex = ZERO;

    /**
     * Draws a quater, hour or daily reply: fills the two date labels and kWh totals, sizes the
     * proportional bars, configures cpLineChart, installs the data and wires sb_cp to scroll a
     * window of max points. max also sets the seek bar's range, so it must be the same value used
     * for setVisibleXRangeMaximum.
     */
    private LineChart setCPLineChart(Map ret, int max) {
        Map request = (Map) ret.get("request");
        // The server echoes the request dates. Day modes need at least 8 characters and daily
        // needs at least 6, or substring throws and the callback's catch shows the generic error.
        String date1 = request.get("date1").toString();
        String date2 = request.get("date2").toString();
        if (cpType.contains("quater") || cpType.equals("hour")) {
            date_zone1_textView.setText(date1.substring(0, 4) + "/" + date1.substring(4, 6) + "/" + date1.substring(6, 8));
            date_zone2_textView.setText(date2.substring(0, 4) + "/" + date2.substring(4, 6) + "/" + date2.substring(6, 8));
        } else if (cpType.equals("daily")) {
            date_zone1_textView.setText(date1.substring(0, 4) + "/" + date1.substring(4, 6));
            date_zone2_textView.setText(date2.substring(0, 4) + "/" + date2.substring(4, 6));
        }
        // Totals are parsed through their string form and shown to 2 decimals with half-up
        // rounding, e.g. 3.456 becomes "3.46".
        float totoal1 = Float.valueOf(String.valueOf(ret.get("totoal1").toString()));
        float totoal2 = Float.valueOf(String.valueOf(ret.get("totoal2").toString()));
        kwhInfo_zone1_textView.setText(new BigDecimal(totoal1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        kwhInfo_zone2_textView.setText(new BigDecimal(totoal2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // Smallest width a bar may shrink to, so a tiny total still leaves room for its label.
        final int finalWidth = globalVariable.dpToPx(getActivity(), 40);
        // The larger total gets the full 220 dp bar and the smaller one gets 220 dp times the
        // ratio, with a 40 dp floor. For example, 200 and 50 give 55 dp, while 200 and 20 give 22
        // dp, raised to 40. Equal totals take the else branch with ratio 1. Two zero totals give
        // NaN, which (int) turns into 0, so both bars drop to 40 dp and 220 dp.
        if (totoal1 > totoal2) {
            // Posting delays the resize to a later turn of the UI loop, after the view's pending
            // layout work.
            kwh_bg_zone2.post(new Runnable() {
                @Override
                public void run() {
                    float maxReference = (float) globalVariable.dpToPx(getActivity(), 220);
                    float width = maxReference * (totoal2 / totoal1);
                    LinearLayout.LayoutParams mContainerLayoutParams = (LinearLayout.LayoutParams) kwh_bg_zone2.getLayoutParams();
                    mContainerLayoutParams.width = (int) width <= finalWidth ? finalWidth : (int) width;
                    kwh_bg_zone2.setLayoutParams(mContainerLayoutParams);
                    mContainerLayoutParams = (LinearLayout.LayoutParams) kwh_bg_zone1.getLayoutParams();
                    mContainerLayoutParams.width = globalVariable.dpToPx(getActivity(), 220);
                    kwh_bg_zone1.setLayoutParams(mContainerLayoutParams);
                }
            });
        } else {
            kwh_bg_zone1.post(new Runnable() {
                @Override
                public void run() {
                    float maxReference = (float) globalVariable.dpToPx(getActivity(), 220);
                    float width = maxReference * (totoal1 / totoal2);
                    LinearLayout.LayoutParams mContainerLayoutParams = (LinearLayout.LayoutParams) kwh_bg_zone1.getLayoutParams();
                    mContainerLayoutParams.width = (int) width <= finalWidth ? finalWidth : (int) width;
                    kwh_bg_zone1.setLayoutParams(mContainerLayoutParams);
                    mContainerLayoutParams = (LinearLayout.LayoutParams) kwh_bg_zone2.getLayoutParams();
                    mContainerLayoutParams.width = globalVariable.dpToPx(getActivity(), 220);
                    kwh_bg_zone2.setLayoutParams(mContainerLayoutParams);
                }
            });
        }

        cpLineChart.setVisibility(View.VISIBLE);
        // clear drops the previous load's data, so the markers are replaced and the chart is reset
        // before the new settings and data go in.
        cpLineChart.clear();
        DetailsMarkerView marker = new DetailsMarkerView(getActivity());
        marker.setChartView(cpLineChart);
        cpLineChart.setDetailsMarkerView(marker);
        cpLineChart.setRoundMarker(new RoundMarker(getActivity()));

        cpLineChart.notifyDataSetChanged();
        cpLineChart.fitScreen();
        cpLineChart.invalidate();
        cpLineChart.setDrawGridBackground(false);

        // Zoom and drag are off, so the seek bar is the only way to scroll, while touches still
        // select points for the marker.
        cpLineChart.setScaleEnabled(false);
        cpLineChart.setTouchEnabled(true);
        cpLineChart.setDragEnabled(false);//是否可以拖拽
        cpLineChart.getLegend().setEnabled(false);
        cpLineChart.setDrawGridBackground(false);
        // If a selection happens when the chart reports no markers, a new DetailsMarkerView and
        // RoundMarker are attached and the same highlight is applied again so the marker draws for
        // it.
        cpLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry entry, Highlight h) {
                if (cpLineChart.hasNoMarkers()) {
                    DetailsMarkerView marker = new DetailsMarkerView(getActivity());
                    marker.setChartView(cpLineChart);
                    cpLineChart.setDetailsMarkerView(marker);
                    cpLineChart.setRoundMarker(new RoundMarker(getActivity()));
                    cpLineChart.highlightValue(h);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // The left axis starts at 0 and aims for about 10 labels, with white grid lines. The right
        // axis below is fully disabled.
        cpLineChart.getAxisLeft().setDrawAxisLine(false);//顯示軸線
        cpLineChart.getAxisLeft().setDrawGridLines(true);//顯示網格
        cpLineChart.getAxisLeft().setGridColor(gridColor);//網格色彩
        cpLineChart.getAxisLeft().setTextColor(axisColor);
        cpLineChart.getAxisLeft().setAxisMinimum(0);
        cpLineChart.getAxisLeft().setEnabled(true);
        cpLineChart.getAxisLeft().setLabelCount(10);

        cpLineChart.getAxisRight().setDrawAxisLine(false);//顯示軸線
        cpLineChart.getAxisRight().setDrawGridLines(false);//顯示網格
        cpLineChart.getAxisRight().setTextColor(Color.WHITE);
        cpLineChart.getAxisRight().setEnabled(false);

        cpLineChart.getAxisLeft().setSpaceTop(10f);
        cpLineChart.getXAxis().setDrawAxisLine(false);//顯示軸線
        cpLineChart.getXAxis().setTextColor(axisColor);
        cpLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        cpLineChart.getXAxis().setDrawGridLines(false);

        // An empty description text keeps the chart's default description label from being drawn.
        Description description = new Description();
        description.setText("");
        description.setTextSize(10f);
        description.setTextColor(Color.WHITE);
        description.setPosition(globalVariable.dpToPx(getActivity(), 100), globalVariable.dpToPx(getActivity(), 20));
        cpLineChart.setDescription(description);

        cpLineChart.getLegend();
        LegendEntry le = new LegendEntry();
        le.formColor = Color.argb(0, 0, 0, 0);
        le.label = "";
        LegendEntry le1 = new LegendEntry();
        le1.formColor = Color.argb(0, 0, 0, 0);
        le1.label = "";

        // Extra bottom space below the chart for the x labels and the separate x-axis title view.
        cpLineChart.setExtraBottomOffset(20);
        // max_size is the longer of the two series, e.g. 90 and 96 entries give 96. It drives the
        // label count and the seek bar range.
        ArrayList list1 = (ArrayList) ret.get("data1");
        ArrayList list2 = (ArrayList) ret.get("data2");
        int size1 = list1.size();
        int size2 = list2.size();
        int max_size = size1 > size2 ? size1 : size2;
        // The data must be in place before the label count and visible range are set, because
        // MPAndroidChart computes the visible range from the current data bounds.
        cpLineChart.setData(getCPLineData(cpLineChart, ret));
        cpLineChart.getXAxis().setLabelCount(max_size, false);
        cpLineChart.setVisibleXRangeMaximum(max);
        cpLineChart.invalidate();
        float range = cpLineChart.getVisibleXRange();
        sb_cp.setVisibility(View.VISIBLE);
        // One seek step moves the window one x position, so the range is the number of positions
        // hidden beyond the window, e.g. 96 − 12 = 84.
        sb_cp.setMax(max_size - max - ZERO);
        // Starting at the maximum places the window at the right end, over the latest points.
        sb_cp.setProgress(sb_cp.getMax());
        int finalMax_size = max_size;
        final int finalMax = max;
        sb_cp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The two steps reduce to moving the left edge to the raw progress, since getMax
                // equals finalMax_size − finalMax. For example, with max 84, 96 points and 12
                // visible, progress 30 becomes 54, then 96 − 54 − 12 = 30, showing x from 30 to
                // 42.
                progress = sb_cp.getMax() - progress;
                progress = finalMax_size - progress - finalMax;
                cpLineChart.moveViewToX(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // This simplifies to cpDailyIndex − max + 1, the left edge that puts yesterday at the
        // right end of the window. For example, index 20 with 7 visible gives 14, showing days 14
        // to 20.
        final int index = 0 + sb_cp.getMax() - (finalMax_size - cpDailyIndex) + 1;
        if ("daily".equals(cpType)) {
            // The daily scroll runs 200 ms later through a Handler on the calling thread. For a
            // non-positive index the bar goes to 1 and then 0, so a change is always reported and
            // the listener moves the chart to 0. For a positive index the second call repeats the
            // first and changes nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sb_cp.setProgress(index > ZERO ? index : 1);
                    sb_cp.setProgress(index > ZERO ? index : ZERO);
                }
            }, 200);
        } else {
            // Other modes jump straight to the right end; the seek bar and chart position are set
            // together here without waiting for the listener.
            sb_cp.setProgress(sb_cp.getMax());
            cpLineChart.moveViewToX(max_size);
        }
        cpLineChart.invalidate();

        final MyLineChart mChartFinal = cpLineChart;
        // The chart's own animator and view port handler are passed in, so the custom renderer
        // draws in the same coordinates as the chart.
        cpLineChart.setRenderer(new LineChartRenderer4HomeAmi(mChartFinal, mChartFinal.getAnimator(), mChartFinal.getViewPortHandler()));
        return cpLineChart;
    }

    /**
     * Turns the reply's two lists into two datasets and a list of x labels. Entries use their list
     * index as x, so both periods line up by position, not by time. Each response map gets
     * "title1", "title2" and "type" written into it and becomes its entry's data. The returned
     * LineData holds the second period first and the first period last.
     */
    private LineData getCPLineData(LineChart mChart, Map ret) {
        ArrayList list1 = (ArrayList) ret.get(cpType.equals("others") ? "sameAreaList" : "data1");
        ArrayList list2 = (ArrayList) ret.get(cpType.equals("others") ? "recordList" : "data2");

        ArrayList<Entry> values = new ArrayList<Entry>();
        ArrayList<Entry> values2 = new ArrayList<Entry>();
        ArrayList<String> xValues = new ArrayList();
        final List<String> xAxisValues = xValues;
        boolean showKw = false;
        // showKw switches the y-axis unit text, its margins (2/35 dp for kW, −8/50 dp for kWh) and
        // the wording of every title2.
        if (ret.containsKey("showKw")) {
            showKw = (boolean) ret.get("showKw");
        }
        lineCPYasix_textView.setText(showKw ? "(kw)" : "度(kWh)");

        FrameLayout.LayoutParams mContainerLayoutParams = (FrameLayout.LayoutParams) lineCPYasix_textView.getLayoutParams();
        mContainerLayoutParams.leftMargin = globalVariable.dpToPx(getActivity(), (showKw ? 2 : -8));
        mContainerLayoutParams.bottomMargin = globalVariable.dpToPx(getActivity(), (showKw ? 35 : 50));
        lineCPYasix_textView.setLayoutParams(mContainerLayoutParams);

        float kwh = ZERO;
        Object startTime, endTime;
        String sstartTime, sendTime, title1, title2, xTitle, dayTitle, key;
        int year, monthOfYear, dayOfMonth;
        for (int i = 0; i < list1.size(); i++) {
            Entry v = null;
            SpannableStringBuilder spannableString;
            Map d1 = (Map) list1.get(i);
            startTime = d1.get("startTime");
            endTime = d1.get("endTime");

            // startTime and endTime are read as yyyyMMddHHmm: characters 8–9 are the hour and
            // 10–11 the minute, so each value needs at least 12 characters.
            sstartTime = startTime.toString();
            sendTime = endTime.toString();
            spannableString = new SpannableStringBuilder("時間:");
            spannableString.append(sstartTime.substring(8, 10)).append(":").append(sstartTime.substring(10, 12));
            spannableString.append("-").append(sendTime.substring(8, 10)).append(":").append(sendTime.substring(10, 12));
            title1 = spannableString.toString();

            // The last minute digit decides the label. Starts ending in 5 (minutes 15 and 45) get
            // a blank label, so a quater axis reads 08:00, blank, 08:30, blank, and so on.
            if (sstartTime.substring(11, 12).contains("5")) {
                xTitle = "";
            } else
                xTitle = new StringBuilder().append(sstartTime.substring(8, 10)).append(":").append(sstartTime.substring(10, 12)).toString();
            key = "kwh";
            // Quater keeps the HH:mm label and reads "kwh". Hour uses only the HH part and reads
            // "totalKwh". Daily uses the day of month and reads "totalKwh".
            if (cpType.contains("quater")) {
                xValues.add(xTitle);
            } else if (cpType.equals("hour")) {
                xTitle = "" + sstartTime.substring(8, 10);
                xValues.add(xTitle);
                key = "totalKwh";
            } else if (cpType.equals("daily")) {
                // The daily index records where yesterday (queryDate) sits; the last matching list
                // checked wins.
                if (queryDate.equals(sstartTime.substring(0, 8))) {
                    cpDailyIndex = i;
                }
                year = Integer.parseInt(sstartTime.substring(0, 4));
                monthOfYear = Integer.parseInt(sstartTime.substring(4, 6));
                dayOfMonth = Integer.parseInt(sstartTime.substring(6, 8));
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear - 1, dayOfMonth);
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                dayTitle = dayOfWeek[day - 1];

                // A daily label is the day number without padding, e.g. "7", while title1 shows
                // MM/dd.
                xTitle = dayOfMonth + "";
                spannableString = new SpannableStringBuilder("日期:");
                spannableString.append(sstartTime.substring(4, 6)).append("/").append(sstartTime.substring(6, 8)).append("");
                title1 = spannableString.toString();
                xValues.add(xTitle);
                key = "totalKwh";
            }
            kwh = ApplyFormHelper.getFloatValue(d1, key);
            // Entries use the list index as x, matching the label index that the axis formatter
            // looks up.
            v = new Entry(i, Float.valueOf(kwh));
            d1.put("title1", title1);
            d1.put("title2", showKw ? new StringBuilder().append("用電需量:").append(kwh).append("(kW)").toString() : new StringBuilder().append("用電度數:").append(kwh).append("度(kWh)").toString());

            // The missing-data flag must be present and numeric on every entry, or parsing throws.
            // A zero value with the flag set replaces title2 with the pending-confirmation text,
            // in the quater and hour modes only.
            int isMssingData = Integer.parseInt(d1.get("isMssingData").toString());
            if ((cpType.contains("quater") || cpType.contains("hour"))) {
                if (isMssingData == 1 && kwh == ZERO) {
                    d1.put("title2", "用電度數(用電量):資料待確認");
                }
            }
            // "cp1" and "cp2" tag which period an entry's data belongs to.
            d1.put("type", "cp1");
            if (v != null) {
                v.setData(d1);
            }
            values.add(v);
        }
        // The labels come from the longer list. If the second list is longer, the first list's
        // labels are dropped and the loop below adds labels from the second; on a tie or when the
        // first is longer, the first list's labels stay.
        if (list2.size() > list1.size()) {
            xValues.clear();

        }

        // Mirrors the loop above for the second period. It adds labels only when this list is
        // longer, and in daily mode it can overwrite cpDailyIndex with its own match.
        for (int i = 0; i < list2.size(); i++) {
            Map d2 = (Map) list2.get(i);
            Entry v = null;
            SpannableStringBuilder spannableString;
            startTime = d2.get("startTime");
            endTime = d2.get("endTime");
            sstartTime = startTime.toString();
            sendTime = endTime.toString();
            spannableString = new SpannableStringBuilder("時間:");
            spannableString.append(sstartTime.substring(8, 10)).append(":").append(sstartTime.substring(10, 12));
            spannableString.append("-").append(sendTime.substring(8, 10)).append(":").append(sendTime.substring(10, 12));
            title1 = spannableString.toString();
            xTitle = "";
            if (sstartTime.substring(11, 12).contains("5")) {
                xTitle = "";
            } else
                xTitle = sstartTime.substring(8, 10) + ":" + sstartTime.substring(10, 12);
            key = "kwh";
            if (cpType.contains("quater")) {
                if (list2.size() > list1.size())
                    xValues.add(xTitle);
            } else if (cpType.equals("hour")) {
                xTitle = "" + sstartTime.substring(8, 10);
                if (list2.size() > list1.size())
                    xValues.add(xTitle);
                key = "totalKwh";
            } else if (cpType.equals("daily")) {
                if (queryDate.equals(sstartTime.substring(0, 8))) {
                    cpDailyIndex = i;
                }
                year = Integer.parseInt(sstartTime.substring(0, 4));
                monthOfYear = Integer.parseInt(sstartTime.substring(4, 6));
                dayOfMonth = Integer.parseInt(sstartTime.substring(6, 8));
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear - 1, dayOfMonth);
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                xTitle = dayOfMonth + "";
                spannableString = new SpannableStringBuilder("日期:");
                spannableString.append(sstartTime.substring(4, 6)).append("/").append(sstartTime.substring(6, 8)).append("");
                title1 = spannableString.toString();
                if (list2.size() > list1.size())
                    xValues.add(xTitle);
                key = "totalKwh";
            }
            kwh = ApplyFormHelper.getFloatValue(d2, key);
            v = new Entry(i, Float.valueOf(kwh));
            d2.put("title1", title1);

            d2.put("title2", showKw ? new StringBuilder().append("用電需量:").append(kwh).append("(kW)").toString() : new StringBuilder().append("用電度數:").append(kwh).append("度(kWh)").toString());

            int isMssingData = Integer.parseInt(d2.get("isMssingData").toString());
            if ((cpType.contains("quater") || cpType.contains("hour"))) {
                if (isMssingData == 1 && kwh == ZERO) {
                    d2.put("title2", "用電度數(用電量):資料待確認");
                }
            }

            d2.put("type", "cp2");
            if (v != null) {
                v.setData(d2);
            }
            values2.add(v);
        }

        XAxis xAxis = mChart.getXAxis();
        // The old formatter is cleared before the maximum is set. The maximum is the last label
        // index, e.g. 24 labels give 23.
        xAxis.setValueFormatter(null);
        cpType.equals("daily");
        xAxis.setAxisMaximum(xValues.size() - 1);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return ZERO;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // The modulo keeps the index inside the label list for any x value the axis asks
                // for. An empty list has no labels, so a blank label is returned.
                if (xAxisValues.isEmpty()) {
                    return "";
                }
                // For example, with 24 labels a value of 25 reads label 1.
                String title = xAxisValues.get((int) value % xAxisValues.size());
                return title;
            }
        });

        //設定值
        LineDataSet d1 = new LineDataSet(values, date1_cp_textView.getText().toString());
        // The dataset label is the first date's display text; the legend is disabled, so it is not
        // drawn.
        d1.setDrawValues(true);
        int Line1 = line1Color;
        d1.setColor(Line1);
        d1.setCircleColor(Line1);
        // In quater mode, every circle is explicitly given Line1. Each entry's isMssingData and
        // kwh are parsed on the way, so an entry missing either throws, and the request callback's
        // catch handles it.
        if (cpType.contains("quater")) {
            int[] colors = new int[values.size()];
            for (int k = 0; k < values.size(); k++) {
                Entry b = values.get(k);
                Map item = (Map) b.getData();
                int isMssing = Integer.parseInt(item.get("isMssingData").toString());
                float ch = Float.valueOf(String.valueOf(item.get("kwh"))).floatValue();
                colors[k] = Line1;
            }
            d1.setCircleColors(colors);
        } else {
            d1.setCircleColor(Line1);
        }

        d1.setDrawCircleHole(true);

        d1.setCircleColorHole(Color.WHITE);
        d1.setValueTextColor(Line1);

        d1.setLineWidth(1f);
        d1.setCircleRadius(3);
        d1.setCircleHoleRadius(2f);

        // This later call wins over the earlier setDrawValues(true), so no numbers are printed at
        // the points.
        d1.setDrawValues(false);
        d1.setValueTextSize(10f);
        d1.setMode(LineDataSet.Mode.LINEAR);

        d1.setAxisDependency(YAxis.AxisDependency.LEFT);
        d1.setHighlightEnabled(true);

        // A fully transparent highlight colour hides the crosshair lines, leaving the markers as
        // the only sign of a selection.
        d1.setHighLightColor(Color.argb(0, 0, 0, 0));

        //設定值2
        LineDataSet d3 = new LineDataSet(values2, "");

        // Second period: same styling as the first, plus a bottom-to-top gradient from white to
        // Line2 under the line.
        d3.setDrawValues(true);
        int Line2 = line2Color;
        d3.setColor(Line2);
        int ItChartColor = Line2;
        if (cpType.contains("quater")) {
            int[] colors = new int[values2.size()];
            for (int k = 0; k < values2.size(); k++) {
                Entry b = values2.get(k);
                Map item = (Map) b.getData();
                int isMssing = Integer.parseInt(item.get("isMssingData").toString());
                float ch = Float.valueOf(String.valueOf(item.get("kwh"))).floatValue();
                colors[k] = ItChartColor;
            }
            d3.setCircleColors(colors);
        } else {
            d3.setCircleColor(Line2);
        }

        d3.setDrawCircleHole(true);

        d3.setCircleColorHole(Color.WHITE);
        d3.setValueTextColor(Line2);

        d3.setLineWidth(1f);
        d3.setCircleRadius(3);
        d3.setCircleHoleRadius(2f);

        d3.setDrawValues(false);
        d3.setValueTextSize(10f);
        d3.setMode(LineDataSet.Mode.LINEAR);

        d3.setAxisDependency(YAxis.AxisDependency.LEFT);

        d3.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP
                , new int[]{Color.rgb(255, 255, 255)
                , Line2}));
        d3.setDrawFilled(true);

        d3.setHighlightEnabled(true);

        d3.setHighLightColor(Color.argb(0, 0, 0, 0));

        // MPAndroidChart draws datasets in order, so the filled second period comes first and the
        // first period's line is drawn over the fill.
        return new LineData(d3, d1);
    }

    /**
     * Draws an "others" reply. When "sameArea" is true, it renames tab 4, shows both kWh figures
     * and the difference, and fills cpLineChart2. Otherwise it renames tab 4 for the industry
     * case, shows two proportional bars and hides the chart zone. It always returns cpLineChart2.
     */
    private LineChart setCPZoneLineChart(Map ret) {
        boolean isSameArea = (boolean) ret.get("sameArea");
        if (isSameArea) {
            tab_textView4.setText("同區域");
            cp_chartInfo_zone1.setVisibility(View.GONE);
            cp_chartInfo_zone2.setVisibility(View.GONE);
            ScreenSnippets.setTextFromMap(ret, "avgSameAreaOrIndustryKwh", kw_cp2_info1_textView);
            ScreenSnippets.setTextFromMap(ret, "kwh", kw_cp2_info2_textView);
            cpLineChart_zone.setVisibility(View.VISIBLE);
            // diff is shown as a whole number by truncation: −12.7 becomes (int) −12, so the text
            // is "12度". A positive diff picks the down arrow and greenBlue colour; zero or
            // negative picks the up arrow and watermelon colour.
            float diffValue = Float.valueOf(String.valueOf(ret.get("diff").toString()));
            String degree = Math.abs((int) diffValue) + "度";
            String arrow = diffValue > 0 ? " ↓" : " ↑";
            CharSequence styledText2 = ScreenSnippets.concat("相較同區域用電量 ", degree, arrow);
            SpannableString spannableString = new SpannableString(styledText2);
            // colour the difference and arrow that follow the 9-character prefix
            spannableString.setSpan(new ForegroundColorSpan(diffValue > 0 ? Color.BLUE : Color.RED), 9, degree.length() + 9 + arrow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            cp_info2_title2_textView.setText(spannableString);
            // The spanned sentence is set but hidden; the visible difference uses
            // cp_same_title_textView and the arrow image below it.
            cp_info2_title2_textView.setVisibility(View.GONE);
            cp_same_title_textView.setText(degree);
            cp_same_title_textView.setTextColor(getResources().getColor(diffValue > 0 ? R.color.text_greenBlue : R.color.text_watermelon));
            cp_same_title_imageView.setBackgroundResource(diffValue > 0 ? R.drawable.icon_ami_cp_arrow_down : R.drawable.icon_ami_cp_arrow_up);
            cp_same_title_textView.setVisibility(View.VISIBLE);
            cp_same_title_imageView.setVisibility(View.VISIBLE);
            cp_info2_title3_textView.setVisibility(View.VISIBLE);
            cpLineChart2.setVisibility(View.VISIBLE);
            // Same reset sequence as the main chart: drop old data, refresh, then reset the zoom
            // before the new settings apply.
            cpLineChart2.clear();
            cpLineChart2.notifyDataSetChanged();
            cpLineChart2.fitScreen();
            cpLineChart2.invalidate();
            cpLineChart2.setDrawGridBackground(false);

            cpLineChart2.setScaleEnabled(false);
            cpLineChart2.setTouchEnabled(true);
            cpLineChart2.setDragEnabled(false);//是否可以拖拽
            cpLineChart2.setHorizontalScrollBarEnabled(true);
            cpLineChart2.setDrawGridBackground(false);
            cpLineChart2.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

                @Override
                public void onValueSelected(Entry entry, Highlight h) {
                    if (cpLineChart2.hasNoMarkers()) {
                        DetailsMarkerView marker = new DetailsMarkerView(getActivity());
                        marker.setChartView(cpLineChart2);
                        cpLineChart2.setDetailsMarkerView(marker);
                        cpLineChart2.setRoundMarker(new RoundMarker(getActivity()));
                        cpLineChart2.highlightValue(h);
                    }
                }

                @Override
                public void onNothingSelected() {
                }
            });

            cpLineChart2.getAxisLeft().setDrawAxisLine(false);//顯示軸線
            cpLineChart2.getAxisLeft().setDrawGridLines(false);//顯示網格
            cpLineChart2.getAxisLeft().setTextColor(axisColor);
            cpLineChart2.getAxisLeft().setSpaceTop(10f);
            cpLineChart2.getAxisLeft().setLabelCount(10);
            // The left axis still gets settings but is disabled, so no y labels or grid lines are
            // drawn for this chart.
            cpLineChart2.getAxisLeft().setEnabled(false);

            cpLineChart2.getAxisRight().setDrawAxisLine(false);//顯示軸線
            cpLineChart2.getAxisRight().setDrawGridLines(false);//顯示網格
            cpLineChart2.getAxisRight().setTextColor(Color.WHITE);
            cpLineChart2.getAxisRight().setEnabled(false);

            cpLineChart2.getXAxis().setDrawAxisLine(false);//顯示軸線
            // Requests up to 24 x labels, more than a 12-month series needs, so every month label
            // can appear.
            cpLineChart2.getXAxis().setLabelCount(24);//x轴坐标个数

            cpLineChart2.getXAxis().setTextColor(axisColor);
            cpLineChart2.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            cpLineChart2.getXAxis().setDrawGridLines(false);

            // Markers are attached at setup, and the selection listener above attaches new ones
            // again when the chart reports none.
            DetailsMarkerView marker = new DetailsMarkerView(getActivity());
            marker.setChartView(cpLineChart2);
            cpLineChart2.setDetailsMarkerView(marker);
            cpLineChart2.setRoundMarker(new RoundMarker(getActivity()));

            Description description = new Description();
            description.setText("");
            description.setTextSize(10f);
            description.setTextColor(Color.WHITE);
            description.setPosition(globalVariable.dpToPx(getActivity(), 100), globalVariable.dpToPx(getActivity(), 20));
            cpLineChart2.setDescription(description);

            cpLineChart2.getLegend().setEnabled(false);

            // isDecAdd is passed as false.
            cpLineChart2.setData(getCPZoneLineData(cpLineChart2, ret, false));
            cpLineChart2.invalidate();
            // The area chart is not scrolled, so the seek bar is hidden.
            sb_cp.setVisibility(View.GONE);

            final MyLineChart mChartFinal = cpLineChart2;
            cpLineChart2.setRenderer(new LineChartRenderer4HomeAmi(mChartFinal, mChartFinal.getAnimator(), mChartFinal.getViewPortHandler()));
        } else {
            tab_textView4.setText("同行業");
            cp_chartInfo_zone1.setVisibility(View.GONE);
            cp_chartInfo_zone2.setVisibility(View.VISIBLE);

            cp_info2_title2_textView.setVisibility(View.GONE);
            cp_info2_title3_textView.setVisibility(View.GONE);
            cp_same_title_textView.setVisibility(View.GONE);
            cp_same_title_imageView.setVisibility(View.GONE);
            date_zone1_textView.setText("同行業別平均用電量");
            date_zone2_textView.setText("本月用量電");
            // In the industry branch, totals are shown rounded half-up to whole numbers, e.g.
            // 123.5 becomes "124". The bars follow the same 220 dp full width, ratio scaling and
            // 40 dp floor as the line-chart totals.
            float totoal1 = Float.valueOf(String.valueOf(ret.get("avgSameAreaOrIndustryKwh").toString()));
            float totoal2 = Float.valueOf(String.valueOf(ret.get("kwh").toString()));
            ot_kwhInfo_zone1_textView.setText(new BigDecimal(totoal1).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
            ot_kwhInfo_zone2_textView.setText(new BigDecimal(totoal2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
            final int finalWidth = globalVariable.dpToPx(getActivity(), 40);
            if (totoal1 > totoal2) {
                ot_kwh_bg_zone2.post(new Runnable() {
                    @Override
                    public void run() {
                        float maxReference = (float) globalVariable.dpToPx(getActivity(), 220);
                        float width = maxReference * (totoal2 / totoal1);
                        LinearLayout.LayoutParams mContainerLayoutParams = (LinearLayout.LayoutParams) ot_kwh_bg_zone2.getLayoutParams();
                        mContainerLayoutParams.width = (int) width <= finalWidth ? finalWidth : (int) width;
                        ot_kwh_bg_zone2.setLayoutParams(mContainerLayoutParams);
                        mContainerLayoutParams = (LinearLayout.LayoutParams) ot_kwh_bg_zone1.getLayoutParams();
                        mContainerLayoutParams.width = globalVariable.dpToPx(getActivity(), 220);
                        ot_kwh_bg_zone1.setLayoutParams(mContainerLayoutParams);
                    }
                });
            } else {
                ot_kwh_bg_zone1.post(new Runnable() {
                    @Override
                    public void run() {
                        float maxReference = (float) globalVariable.dpToPx(getActivity(), 220);
                        float width = maxReference * (totoal1 / totoal2);
                        LinearLayout.LayoutParams mContainerLayoutParams = (LinearLayout.LayoutParams) ot_kwh_bg_zone1.getLayoutParams();
                        mContainerLayoutParams.width = (int) width <= finalWidth ? finalWidth : (int) width;
                        ot_kwh_bg_zone1.setLayoutParams(mContainerLayoutParams);
                        mContainerLayoutParams = (LinearLayout.LayoutParams) ot_kwh_bg_zone2.getLayoutParams();
                        mContainerLayoutParams.width = globalVariable.dpToPx(getActivity(), 220);
                        ot_kwh_bg_zone2.setLayoutParams(mContainerLayoutParams);
                    }
                });
            }
            // Only the bar zone stays visible: the second info zone, the seek bar and the chart
            // zone are all hidden.
            cp_info2_zone.setVisibility(View.GONE);
            sb_cp.setVisibility(View.GONE);
            cpLineChart_zone.setVisibility(View.GONE);
        }
        return cpLineChart2;
    }

    /**
     * Builds three datasets for the area chart. Months with a kwh of exactly 0 get no entry, and
     * since x stays the list index, the line joins the neighbouring months across the gap. A
     * transparent all-zero series with one point per month in the first list keeps the x range and
     * labels covering every month.
     */
    private LineData getCPZoneLineData(LineChart mChart, Map ret, boolean isDecAdd) {
        ArrayList list1 = (ArrayList) ret.get("sameAreaList");
        ArrayList list2 = (ArrayList) ret.get("recordList");

        ArrayList<Entry> values = new ArrayList<Entry>();
        ArrayList<Entry> values2 = new ArrayList<Entry>();
        ArrayList<Entry> values3 = new ArrayList<Entry>();
        ArrayList<String> xValues = new ArrayList();
        final List<String> xAxisValues = xValues;
        float kwh = ZERO;
        for (int i = 0; i < list1.size(); i++) {
            Map d1 = (Map) list1.get(i);
            Entry v = null;
            kwh = ApplyFormHelper.getFloatValue(d1, "kwh");
            if (kwh != ZERO) {
                v = new Entry(i, Float.valueOf(kwh));
                // "cpzone" is written into each kept response map, which also becomes the entry's
                // data.
                d1.put("cpzone", true);
                if (v != null) {
                    v.setData(d1);
                }
                values.add(v);
            }
        }
        for (int i = 0; i < list2.size(); i++) {
            Entry v = null;
            Map d1 = (Map) list2.get(i);
            kwh = ApplyFormHelper.getFloatValue(d1, "kwh");
            if (kwh != ZERO) {
                v = new Entry(i, Float.valueOf(kwh));
                if (v != null) {
                    v.setData(d1);
                }
                d1.put("cpzone", true);
                values2.add(v);
            }
        }
        // Labels and the zero baseline come only from the first list, so the second list's months
        // are placed by index against these labels. Characters 3 and 4 of issueYM become each
        // label, so the value needs at least 5 characters.
        for (int i = 0; i < list1.size(); i++) {
            Map item = (Map) list1.get(i);
            String issueYM = item.get("issueYM").toString();
            xValues.add(issueYM.substring(3, 5));
            values3.add(new Entry(i, 0));
        }

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return ZERO;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                String title = xAxisValues.get((int) value % xAxisValues.size());
                return title;
            }
        });

        LineDataSet d1 = new LineDataSet(values, date2_cp_textView.getText().toString());
        d1.setDrawValues(true);
        // The area series uses the first-period colour with no fill; its dataset label is taken
        // from the second date field's text.
        int Line1 = line1Color;
        d1.setColor(Line1);
        d1.setCircleColor(Line1);

        d1.setCircleColorHole(Line1);
        d1.setValueTextColor(Line1);
        d1.setLineWidth(1f);
        d1.setDrawCircleHole(true);

        d1.setCircleColorHole(Color.WHITE);
        d1.setCircleRadius(3);
        d1.setCircleHoleRadius(2f);

        d1.setDrawValues(false);
        d1.setValueTextSize(10f);
        d1.setMode(LineDataSet.Mode.LINEAR);

        d1.setAxisDependency(YAxis.AxisDependency.LEFT);
        d1.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP
                , new int[]{Color.argb(74, 184, 233, 134), Color.argb(217, 184, 233, 134)}));
        d1.setDrawFilled(false);
        d1.setHighlightEnabled(true);

        d1.setHighLightColor(Color.argb(0, 0, 0, 0));

        // The customer's own series uses the second colour with a white-to-Line2 gradient fill.
        LineDataSet d3 = new LineDataSet(values2, date2_cp_textView.getText().toString());
        d3.setDrawValues(true);
        int Line2 = line2Color;
        d3.setColor(Line2);
        d3.setCircleColor(Line2);

        d3.setValueTextColor(Line2);

        d1.setDrawCircleHole(true);

        d1.setCircleColorHole(Color.WHITE);
        d3.setLineWidth(1f);
        d3.setCircleRadius(3);
        d3.setCircleHoleRadius(2f);

        d3.setDrawValues(false);
        d3.setValueTextSize(10f);
        d3.setMode(LineDataSet.Mode.LINEAR);

        d3.setAxisDependency(YAxis.AxisDependency.LEFT);
        d3.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP
                , new int[]{Color.rgb(255, 255, 255)
                , Line2}));
        d3.setDrawFilled(true);//設定是否填滿
        d3.setHighlightEnabled(true);

        d3.setHighLightColor(Color.argb(0, 0, 0, 0));


        LineDataSet d4 = new LineDataSet(values3, "");
        d4.setDrawValues(false);
        // Alpha 0 makes the baseline series, its circles and its highlight invisible.
        int color = Color.argb(0, 243, 208, 77);
        d4.setColor(color);
        d4.setHighLightColor(color);
        d4.setCircleColor(color);

        d4.setValueTextColor(color);

        d4.setCircleRadius(1);

        d4.setDrawValues(false);
        d4.setValueTextSize(10f);
        d4.setMode(LineDataSet.Mode.LINEAR);

        d4.setAxisDependency(YAxis.AxisDependency.LEFT);

        // Highlighting is off for the baseline, so taps select only the two real series.
        d4.setHighlightEnabled(false);
        // Drawing order is baseline, then the filled customer series, then the area line on top.
        LineData data = new LineData(d4, d3, d1);

        return data;
    }

    public ImageView back_btn;

    /**
     * X-axis renderer that draws each label in two rows: a "|" tick at the label position and the
     * label text one text height lower. An empty label also gets no tick.
     */
    public class CustomXAxisRenderer extends XAxisRenderer {
        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        public void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {

            int orange = Color.rgb(243, 208, 77);
            int cyan = Color.rgb(97, 211, 217);
            // Both rows use the axis label paint, so the tick takes the label's colour and size.
            Utils.drawXAxisValue(c, !formattedLabel.equals("") ? "|" : "", x, y, mAxisLabelPaint, anchor, angleDegrees);
            Utils.drawXAxisValue(c, formattedLabel, x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
        }
    }

    /**
     * Receives the picked day from showDatePicker. The DatePicker's tag says which field to
     * update: "2" sets queryDate1 and the first date text, "3" sets queryDate2 and the second, and
     * each then reloads the current mode. Any other tag changes nothing.
     */
    private DatePickerDialog.OnDateSetListener dateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int y, int m, int d) {
            StringBuilder stringBuilder = new StringBuilder();
            // The month from the picker is zero-based and is padded like setQueryDate2's fields,
            // so queryDate1/2 stay yyyyMMdd.
            int month = m + 1;
            if (month < 10) {
                stringBuilder.append("0").append(month);
            } else {
                stringBuilder.append(month).append("");
            }
            String monthStr = stringBuilder.toString();
            String dateStr = (d < 10) ? ScreenSnippets.concat("0", d) : ScreenSnippets.concat(d, "");
            Calendar c = Calendar.getInstance();
            c.set(y, m, d);
            int day = c.get(Calendar.DAY_OF_WEEK);
            String choiceType = (String) view.getTag();
            if ("2".equals(choiceType)) {
                queryDate1 = y + monthStr + dateStr;
                date1_cp_textView.setText(y + "/" + monthStr + "/" + dateStr);
                loadAmiCPData(null);
            } else if ("3".equals(choiceType)) {
                queryDate2 = y + monthStr + dateStr;
                date2_cp_textView.setText(y + "/" + monthStr + "/" + dateStr);
                loadAmiCPData(null);
            }
        }
    };

    /**
     * Opens a day picker on today's date, limited from the start of 2020 up to today, or up to
     * yesterday before 06:00 local time. choiceType is stored as the DatePicker's tag so the
     * shared listener knows which field to fill.
     */
    private void showDatePicker(String choiceType) {
        Calendar instance = Calendar.getInstance();
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        Calendar maxDate = Calendar.getInstance();
        Calendar minDate = Calendar.getInstance();
        // Before 06:00 the newest allowed day is yesterday; from 06:00 on it is today.
        if (hour < 6)
            maxDate.add(Calendar.DATE, -1);
        else
            maxDate.add(Calendar.DATE, 0);
        int year = instance.get(Calendar.YEAR);
        int monthOfYear = instance.get(Calendar.MONTH);
        int dayOfMonth = instance.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.calendar_dialog_theme, dateOnDateSetListener, year, monthOfYear, dayOfMonth);
        minDate.set(2020, 0, 1);
        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setTag(choiceType);

        datePickerDialog.show();
    }

    /**
     * Opens a month wheel over yyyymmKey and writes the confirmed month into queryYYYYMM1 (type
     * "2") or queryYYYYMM2 (type "3"), then reloads. The wheel value is used directly as an index
     * into yyyymmKey and yyyymmCode, so the range set here must start at 0 and cover every entry.
     */
    public void showYYYYMMDialog(final String type) {
        final Dialog trans_dialog = new Dialog(getActivity());
        trans_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        trans_dialog.setContentView(R.layout.layout_trans_dialog);
        TextView ok_btn = (TextView) trans_dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) trans_dialog.findViewById(R.id.title);
        title.setText("選擇月份");
        final NumberPicker nsp_trans = (NumberPicker) trans_dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setPickerRange(yyyymmKey.length, 1, nsp_trans, 0);
        // Opens at the last confirmed index, shared by both date fields.
        nsp_trans.setValue(choosedYYYYMM);
        nsp_trans.setDisplayedValues(yyyymmKey);
        nsp_trans.setWrapSelectorWheel(true);
        nsp_trans.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                choosedYYYYMM = nsp_trans.getValue();
                trans_dialog.dismiss();
                if ("2".equals(type)) {
                    // "yyyy-MM" loses its dash to match the yyyyMM form sent as the daily request
                    // dates.
                    queryYYYYMM1 = yyyymmCode[choosedYYYYMM].replace("-", "");
                    date1_cp_textView.setText(yyyymmKey[choosedYYYYMM]);

                } else if ("3".equals(type)) {
                    queryYYYYMM2 = yyyymmCode[choosedYYYYMM].replace("-", "");
                    date2_cp_textView.setText(yyyymmKey[choosedYYYYMM]);
                } else {
                    // An unknown type closes the dialog without reloading, although choosedYYYYMM
                    // has already been updated.
                    return;
                }
                loadAmiCPData(null);
            }
        });
        trans_dialog.show();

    }

    /**
     * Dispatches clicks. The info button opens a three-note dialog. The rb_* ids and tab buttons
     * set cpType, rewrite the date texts from the stored query fields and request data. The date
     * fields open a day or month picker, depending on the mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_btn:
                // The note array must hold at least three strings; each gets an OrderSpan numbered
                // 1 to 3 with a 10 dp size value.
                String[] note = getResources().getStringArray(R.array.ami_info_note);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);
                final AlertDialog alertDialog = ScreenSnippets.createAndShow(builder, false);

                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_note_dialog, null);
                TextView note1_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog, view, R.id.note1_textView);
                TextView note2_textView = view.findViewById(R.id.note2_textView);
                TextView note3_textView = view.findViewById(R.id.note3_textView);


                SpannableStringBuilder spanText = null;
                for (int i = ZERO; i < 3; i++) {
                    String s = note[i];
                    OrderSpan os1 = new OrderSpan(i + 1, ImageTool.dip2px(getActivity(), 10));
                    switch (i) {
                        case ZERO:
                            spanText = new SpannableStringBuilder(s);
                            spanText.setSpan(os1, ZERO, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            ScreenSnippets.setText(spanText, note1_textView);
                            break;
                        case 1:
                            spanText = ScreenSnippets.newSpannableBuilder(s);
                            spanText.setSpan(os1, ZERO, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            // The highlight starts where the fixed phrase is found in the second
                            // note.
                            int offset = s.indexOf("僅供貴戶參考，以利瞭解各時段用電，無涉電費計收");
                            // 23 is the length of the highlighted phrase
                            note2_textView.setText(ScreenSnippets.setSpanThenCopy(offset, 23, spanText, new ForegroundColorSpan(getResources().getColor(
                                    R.color.text_greenBlue)), offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, spanText));
                            break;
                        case 2:
                            spanText = ScreenSnippets.newSpannableBuilder(s);
                            spanText.setSpan(os1, ZERO, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            // The third note's text is placed in note3_textView, and the dialog's
                            // OK button is found in the inflated layout; tapping it dismisses the
                            // dialog.
                            LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.findOkButton(spanText, note3_textView, view, R.id.ok_btn);
                            ok_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });
                            break;
                    }
                }

                break;
            // These ids switch modes without restyling the tabs. The date texts are rebuilt from
            // queryDate1/2 as yyyy/MM/dd before the request.
            case R.id.rb_hour2:
                cpType = "quater";
                date1_cp_textView.setText(queryDate1.substring(0, 4) + "/" + queryDate1.substring(4, 6) + "/" + queryDate1.substring(6, 8));
                date2_cp_textView.setText(queryDate2.substring(0, 4) + "/" + queryDate2.substring(4, 6) + "/" + queryDate2.substring(6, 8));
                getAmiCPData("quater", 24, 12);
                break;
            case R.id.rb_day2:
                cpType = "hour";
                date1_cp_textView.setText(queryDate1.substring(0, 4) + "/" + queryDate1.substring(4, 6) + "/" + queryDate1.substring(6, 8));
                date2_cp_textView.setText(queryDate2.substring(0, 4) + "/" + queryDate2.substring(4, 6) + "/" + queryDate2.substring(6, 8));
                getAmiCPData("hour", 24, 12);
                break;
            // Daily mode shows the month pair as yyyy/MM.
            case R.id.rb_month2:
                cpType = "daily";
                date1_cp_textView.setText(queryYYYYMM1.substring(0, 4) + "/" + queryYYYYMM1.substring(4, 6));
                date2_cp_textView.setText(queryYYYYMM2.substring(0, 4) + "/" + queryYYYYMM2.substring(4, 6));
                getAmiCPData("daily", 24, 7);
                break;
            // The others mode leaves the date texts as they are, since its request sends no dates.
            case R.id.rb_other:
                cpType = "others";
                getAmiCPData("others", 12, 6);
                break;
            // Restyles the four tabs so only the chosen one is highlighted with its icon visible.
            // The chosen tab loses its listener and the other three get this fragment back, so
            // repeated taps on the active tab make no extra requests.
            case R.id.tab_btn1:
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

                info_btn.setVisibility(View.VISIBLE);
                cpType = "quater";
                date1_cp_textView.setText(queryDate1.substring(0, 4) + "/" + queryDate1.substring(4, 6) + "/" + queryDate1.substring(6, 8));
                date2_cp_textView.setText(queryDate2.substring(0, 4) + "/" + queryDate2.substring(4, 6) + "/" + queryDate2.substring(6, 8));
                getAmiCPData("quater", 24, 12);
                break;
            case R.id.tab_btn2:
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
                info_btn.setVisibility(View.VISIBLE);

                cpType = "hour";
                date1_cp_textView.setText(queryDate1.substring(0, 4) + "/" + queryDate1.substring(4, 6) + "/" + queryDate1.substring(6, 8));
                date2_cp_textView.setText(queryDate2.substring(0, 4) + "/" + queryDate2.substring(4, 6) + "/" + queryDate2.substring(6, 8));
                getAmiCPData("hour", 24, 12);
                break;
            case R.id.tab_btn3:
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

                info_btn.setVisibility(View.VISIBLE);
                cpType = "daily";
                date1_cp_textView.setText(queryYYYYMM1.substring(0, 4) + "/" + queryYYYYMM1.substring(4, 6));
                date2_cp_textView.setText(queryYYYYMM2.substring(0, 4) + "/" + queryYYYYMM2.substring(4, 6));
                getAmiCPData("daily", 24, 7);
                break;
            case R.id.tab_btn4:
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

                // The info button is hidden only in the others tab; the other three tabs show it
                // again.
                info_btn.setVisibility(View.GONE);
                cpType = "others";
                getAmiCPData("others", 12, 6);
                break;
            // In quater or hour mode the date field opens a day picker; in daily mode it opens the
            // month dialog; in others mode nothing opens. "3" targets the second period.
            case R.id.date2_cp_textView:
                if ("quater".equals(cpType) || "hour".equals(cpType)) {
                    showDatePicker("3");
                } else if ("daily".equals(cpType)) {
                    showYYYYMMDialog("3");
                }
                break;
            case R.id.date1_cp_textView:
                // "2" targets the first period in the same way.
                if ("quater".equals(cpType) || "hour".equals(cpType)) {
                    showDatePicker("2");
                } else if ("daily".equals(cpType)) {
                    showYYYYMMDialog("2");
                }
                break;
        }
    }


}
