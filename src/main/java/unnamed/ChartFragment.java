/*
 * Displays one customer's metered electricity use in four tabbed views: a 15-minute line chart and
 * hourly, daily and monthly stacked bar charts, with a small hourly bar chart under the daily
 * view. initViews sets default periods through initDateOptions and calls reloadChart, which
 * dispatches on selectedTab to loadData. loadData posts to api/ami/<type> and hands the response
 * to renderLineChart, which builds its series with buildLineData, or to renderBarChart. The tab
 * handlers in onClick and the day, month and year pickers write the shared fields selectedTab,
 * selectedDate, selectedYearMonth, selectedYear and customNo and then reload. Both charts are
 * scrolled through progressSeekBar, whose listener is replaced on every render.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.chart.MyLineChart;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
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
import com.renratix.mobilecounter.android.app.chart.marker.AmiBarMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.RoundMarker;
import com.renratix.mobilecounter.android.app.chart.render.LineChartRenderer4HomeAmi;
import com.renratix.mobilecounter.android.app.chart.render.RoundedBarChartRenderer4Ami;

/**
 * Fragment that owns every chart, picker and info view of the usage screen and is its own click
 * listener for the tabs, the date labels and the info button. Its public fields act as shared
 * state between the request callbacks, the render methods and the chart listeners, so each load
 * overwrites them rather than passing values along.
 */
public class ChartFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "O5";
    public View rootView;
    public MyLineChart lineChart;
    public BarChart barChart2;
    public BarChart barChart;
    public Dialog loadingDialog;
    public GlobalVariable globalVariable;
    public TextView dateText;
    public TextView dateText2;
    public TextView dateText3;
    public TextView lineXAxisText;
    public TextView lineYAxisText;
    public FrameLayout tabButton1;
    public FrameLayout tabButton2;
    public FrameLayout tabButton3;
    public FrameLayout tabButton4;
    public TextView tabText1;
    public TextView tabText2;
    public TextView tabText3;
    public TextView tabText4;
    public ImageView tabIcon1;
    public ImageView tabIcon2;
    public ImageView tabIcon3;
    public ImageView tabIcon4;
    public View tabBg1;
    public View tabBg2;
    public View tabBg3;
    public View tabBg4;
    public TextView dayInfoTitleText;
    public TextView dayKwhText;
    public TextView amiTitleText;
    public TextView amiKwhText;
    public SeekBar progressSeekBar;
    public LinearLayout minInfoZone;
    public LinearLayout dayInfoZone;
    public LinearLayout amiInfoZone;
    public Dialog calendarDialog;
    public ArrayList lineDataList = new ArrayList();
    public ArrayList barDataList = new ArrayList();
    public ImageView infoButton;
    public String customNo; //使用者選擇的代號
    public String selectedTab; //切換頁籤用
    public String selectedDate; //小時圖日期選擇器
    public String selectedYearMonth; //日圖月份選擇器
    public String selectedYear; // 月圖年份選擇器

    public String currentHour;//現在的小時
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
     * index 6.
     */
    public String[] weekdayLabels = {"日", "一", "二", "三", "四", "五", "六"};
    public String[] monthValues;//要傳出去的月份
    public String[] monthLabels;//要顯示的月份
    /**
     * Position in monthValues and monthLabels last confirmed in the month picker; 0 is the current
     * month because initDateOptions lists months newest first.
     */
    public int monthIndex = 0;
    public String[] yearValues;//要傳出去的年份
    public String[] yearLabels;//要顯示的年份
    /**
     * Position in yearValues and yearLabels last confirmed in the year picker; 0 is the current
     * year.
     */
    public int yearIndex = 0;
    /**
     * Translucent versions, alpha 25 of 255, of the four slot colours below; buildLineData uses
     * them as the lower end of each segment's gradient fill.
     */
    public int colorPeakAlpha = Color.argb(25, 0, 120, 110);
    public int colorHalfPeakAlpha = Color.argb(25, 255, 192, 100);
    public int colorOffPeakAlpha = Color.argb(25, 255, 108, 0);
    public int colorOverAlpha = Color.argb(25, 255, 11, 11);
    /**
     * Line, bar and legend colours per time-slot code: colorPeak for code 1, colorHalfPeak for 2,
     * colorOffPeak for 3 and colorOver for 4.
     */
    public int colorPeak = Color.rgb(0, 120, 120);
    public int colorHalfPeak = Color.rgb(255, 192, 100);
    public int colorOffPeak = Color.rgb(255, 108, 0);
    public int colorOver = Color.rgb(255, 11, 11);
    /**
     * Replaced in initViews by the default_green resource before any axis or title uses it.
     */
    public int colorGreen = Color.argb(255, 2, 129, 116);
    public int colorContract = Color.rgb(2, 129, 116);
    public int colorWhite = Color.rgb(255, 255, 255);
    public int selectedIndex = 0;
    /**
     * Set by initDateOptions to yesterday's yyyyMMdd, not today's; the daily chart matches rows
     * against it and loadHourlyDataFor is called with it.
     */
    public String todayDate;
    /**
     * The actual current day as yyyyMMdd, compared with row dates to find the current hour in the
     * hourly and 15-minute data.
     */
    public String todayYyyyMmDd = "";
    /**
     * Set once the first non-empty hintMsg has been shown, so later loads by this fragment
     * instance skip the hint.
     */
    public boolean hintShown = false;

    /**
     * Handles the day picker opened by showDatePicker; the picker's tag says which date label
     * opened it, and only tag "1" is acted on.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    //month:0-11
                    int month = monthOfYear + 1;
                    // Zero-pads month and day to two digits, so month 3 becomes "03" while day 12
                    // stays "12", keeping selectedDate at a fixed yyyyMMdd width that the
                    // substring comparisons against row dates depend on.
                    String mm = month < 10 ? "0" + month : month + "";
                    String dd = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
                    // A fresh Calendar is set to the picked day only to read its weekday for the
                    // label.
                    Calendar mycal = Calendar.getInstance();
                    // Set time of calendar to time of date from date picker
                    mycal.set(year, monthOfYear, dayOfMonth);
                    // Get week day
                    int wkDay = mycal.get(Calendar.DAY_OF_WEEK);

                    // The tag was stored on this DatePicker view by showDatePicker.
                    String tag = (String) view.getTag();

                    if ("1".equals(tag)) {
                        // The label shows year/MM/dd followed by the weekday character in
                        // parentheses, drawn from weekdayLabels.
                        dateText.setText(year + "/" + mm + "/" + dd + "(" + weekdayLabels[wkDay - 1] + ")");
                        //restore the selected date to load data when the select button is clicked
                        selectedDate = year + mm + dd;
                        // Passing null keeps customNo and reloads whichever tab is selected; the
                        // 15-minute and hourly tabs both read selectedDate, so one pick applies to
                        // both.
                        reloadChart(null);
                    }
                }
            };

    /**
     * Wires up the views and starts the first load. initDateOptions must run before reloadChart,
     * because loadData reads selectedDate, selectedYearMonth and selectedYear, which it sets.
     * customNo is read only when getArguments() is not null, and otherwise keeps its current value.
     */
    private void initViews() {
        // The application object is cast to GlobalVariable, which supplies dialogs, dp conversion,
        // preferences, error dialogs and event logging throughout.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // Both dialogs are created once per view here and reused; loadingDialog is shown at the
        // start of every request and dismissed in its callback.
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);
        calendarDialog = globalVariable.createProgressDialogWithText(getActivity(), calendarDialog);
        lineChart = rootView.findViewById(R.id.myLineChart);
        // Limits how far, in dp, a tap may land from a point for the line chart to highlight it.
        lineChart.setMaxHighlightDistance(20);
        barChart = rootView.findViewById(R.id.myBarChart);
        barChart2 = rootView.findViewById(R.id.myBarChart2);
        infoButton = rootView.findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        minInfoZone = rootView.findViewById(R.id.minInfo_zone);
        dayInfoZone = rootView.findViewById(R.id.dayInfo_zone);
        amiInfoZone = rootView.findViewById(R.id.amiInfo_zone);

        dateText = rootView.findViewById(R.id.date_textView);
        dateText.setOnClickListener(this);


        dateText2 = rootView.findViewById(R.id.date2_textView);
        dateText2.setOnClickListener(this);

        dateText3 = rootView.findViewById(R.id.date3_textView);
        dateText3.setOnClickListener(this);

        lineXAxisText = rootView.findViewById(R.id.lineXasix_textView);
        lineYAxisText = rootView.findViewById(R.id.lineYasix_textView);

        colorGreen = getResources().getColor(R.color.default_green);
        lineXAxisText.setTextColor(colorGreen);
        lineYAxisText.setTextColor(colorGreen);
        lineXAxisText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), 8f));
        lineYAxisText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), 8f));


        // One calendar drawable instance, 15dp square, is shared by all three date labels as their
        // right-hand compound icon.
        Drawable drawable = getResources().getDrawable(R.drawable.icon_calendar_silhouette_v3);
        // setCompoundDrawables draws with the drawable's current bounds, so they must be set first
        // or the icon would have zero size.
        drawable.setBounds(0, 0, globalVariable.dpToPx(getActivity(), 15), globalVariable.dpToPx(getActivity(), 15));
        dateText.setCompoundDrawables(null, null, drawable, null);
        dateText2.setCompoundDrawables(null, null, drawable, null);
        dateText3.setCompoundDrawables(null, null, drawable, null);
        dateText.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 10));
        dateText2.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 10));
        dateText3.setCompoundDrawablePadding(globalVariable.dpToPx(getActivity(), 10));
        //日資訊
        dayInfoTitleText = rootView.findViewById(R.id.dayInfo_title_textView);
        dayKwhText = rootView.findViewById(R.id.dayInfo_kwh_textView);

        amiTitleText = rootView.findViewById(R.id.amiInfo_title_textView);
        amiKwhText = rootView.findViewById(R.id.amiInfo_kwh_textView);
        if (getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }

        tabButton1 = rootView.findViewById(R.id.tab_btn1);
        tabButton2 = rootView.findViewById(R.id.tab_btn2);
        tabButton3 = rootView.findViewById(R.id.tab_btn3);
        tabButton4 = rootView.findViewById(R.id.tab_btn4);
        // tabButton1 gets no listener here because the 15-minute tab starts selected; onClick
        // moves the missing listener to whichever tab becomes active.
        tabButton2.setOnClickListener(this);
        tabButton3.setOnClickListener(this);
        tabButton4.setOnClickListener(this);

        tabText1 = rootView.findViewById(R.id.tab_textView1);
        tabText2 = rootView.findViewById(R.id.tab_textView2);
        tabText3 = rootView.findViewById(R.id.tab_textView3);
        tabText4 = rootView.findViewById(R.id.tab_textView4);

        tabIcon1 = rootView.findViewById(R.id.tab_icon1);
        tabIcon2 = rootView.findViewById(R.id.tab_icon2);
        tabIcon3 = rootView.findViewById(R.id.tab_icon3);
        tabIcon4 = rootView.findViewById(R.id.tab_icon4);

        tabBg1 = rootView.findViewById(R.id.tab_bg1);
        tabBg2 = rootView.findViewById(R.id.tab_bg2);
        tabBg3 = rootView.findViewById(R.id.tab_bg3);
        tabBg4 = rootView.findViewById(R.id.tab_bg4);

        // Scrolls whichever chart is showing; each render sets its max and installs a fresh
        // listener.
        progressSeekBar = rootView.findViewById(R.id.sb_normal);
        //初始化起始顯示為15分的折線圖
        selectedTab = "quater";

        initDateOptions();
        reloadChart(null);
    }

    /**
     * Opens a day picker that starts on today and is bounded between a fixed earliest day and a
     * latest day that depends on the current hour; the tag is stored on the DatePicker so
     * dateSetListener knows which label to update.
     */
    private void showDatePicker(String tag) {

        Calendar nowCal = Calendar.getInstance();
        int nowHour = nowCal.get(Calendar.HOUR_OF_DAY); //get用24小時制
        Calendar maxDate = Calendar.getInstance();
        Calendar minDate = Calendar.getInstance();

        //以6點為分水嶺，6點前最晚只能選昨天
        if (nowHour < 6) {
            maxDate.add(Calendar.DATE, -1);
        } else {
            //否則最晚只能選今天
            maxDate.add(Calendar.DATE, 0);
        }
        int year = nowCal.get(Calendar.YEAR);
        int month = nowCal.get(Calendar.MONTH);
        int day = nowCal.get(Calendar.DAY_OF_MONTH);

        // The dialog opens on today's date even before 6 o'clock, when maxDate is already
        // yesterday.
        DatePickerDialog tpd = new DatePickerDialog(getActivity(), R.style.calendar_dialog_theme_v3, dateSetListener, year, month, day);
        //最早只能選2020年1月1日
        minDate.set(2020, 0, 1);
        tpd.getDatePicker().setMinDate(minDate.getTimeInMillis());
        tpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

        // The tag travels with the DatePicker view that onDateSet receives.
        tpd.getDatePicker().setTag(tag);
        tpd.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    //透過API讀取資料
    public final void loadData(final String type, final int labelCount, final int visibleRange) {
        // type selects the endpoint and the period parameter: "quater" and "hour" send
        // selectedDate, "daily" sends selectedYearMonth and "monthly" sends selectedYear.
        // visibleRange is handed to the render method as the number of x slots shown at once. The
        // dialog shown here is dismissed in both callback paths.
        loadingDialog.show();
        Map<String, Object> param = new HashMap<>();
        param.put("custNo", customNo);
        // Default dp margins for the x-axis title; each type below overrides them, and a type
        // matching none of the branches keeps 4 and 2 and sends no period parameter.
        int bmargin = 4, lmargin = 2;
        // contains rather than equals, so any type string holding "quater" takes the line-chart
        // branches here and in the callback.
        if (type.contains("quater")) {
            lineXAxisText.setText("時間");
            bmargin = 9;
            param.put("date", selectedDate);
        } else if (type.equals("hour")) {
            lineXAxisText.setText("時間");
            bmargin = 4;
            lmargin = 10;
            // Hour, daily and monthly share the same x-title margins and differ only in the title
            // text and the period parameter.
            param.put("date", selectedDate);
        } else if (type.equals("daily")) {
            lineXAxisText.setText("日期");
            bmargin = 4;
            lmargin = 10;
            param.put("yearMonth", selectedYearMonth);
        } else if (type.equals("monthly")) {
            lineXAxisText.setText("月");
            bmargin = 4;
            lmargin = 10;
            param.put("year", selectedYear);
        }
        // Only the 15-minute view uses the line chart; every other type shows barChart.
        if (type.contains("quater")) {
            lineChart.setVisibility(View.VISIBLE);
            barChart.setVisibility(View.GONE);
        } else {
            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.VISIBLE);
        }
        //調整X軸文字位置
        FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams) lineXAxisText.getLayoutParams();
        param2.leftMargin = globalVariable.dpToPx(getActivity(), lmargin);
        param2.bottomMargin = globalVariable.dpToPx(getActivity(), bmargin);
        lineXAxisText.setLayoutParams(param2);


        lineYAxisText.setText("度(kWh)");
        FrameLayout.LayoutParams param3 = (FrameLayout.LayoutParams) lineYAxisText.getLayoutParams();
        // These y-title margins match the kWh case in renderLineChart; renderBarChart later moves
        // the title to a 25dp bottom margin.
        param3.leftMargin = globalVariable.dpToPx(getActivity(), -8);
        param3.bottomMargin = globalVariable.dpToPx(getActivity(), 40);
        lineYAxisText.setLayoutParams(param3);

        // Cleared before the request so a failed or empty response does not leave the previous
        // period's monthly or hourly total on screen.
        amiTitleText.setText("");
        amiKwhText.setText("");
        RequestTask apiReq = new RequestTask();
        // The access token comes from shared preferences; the handler receives the parsed response
        // map in onPostExecute, or a call to loginTimeOut, which here only closes the dialog.
        apiReq.execute("POST", "api/ami/" + type, globalVariable.getStringPreference("access_token", getActivity()), param, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map body) {
                Map<String, Object> _body = body;
                try {
                    // A code other than 1 shows the server's message and clears the chart for this
                    // type, so data from an earlier period is not left visible.
                    int code = (int) _body.get("code");
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), _body.get("message").toString());
                        if (type.contains("quater")) {
                            lineChart.clear();
                            lineChart.invalidate();
                        } else {
                            barChart.clear();
                            barChart.invalidate();
                        }
                    } else if (!_body.get("data").toString().equals("null")) {
                        Map<String, Object> dataObj = (Map<String, Object>) _body.get("data");
                        // String.valueOf turns a missing hintMsg into "null", so the containsKey
                        // test below is what keeps an absent key from being shown.
                        String hintMsg = String.valueOf(dataObj.get("hintMsg"));

                        //提示訊息只顯示一次
                        if (dataObj.containsKey("hintMsg") && !"".equals(hintMsg) && !hintShown) {
                            globalVariable.showSimpleErrorDialog(getActivity(), hintMsg);
                            hintShown = true;
                        }
                        // The 15-minute response goes to renderLineChart; hour, daily and monthly
                        // responses go to renderBarChart with the type, which decides labels,
                        // summaries and the row brought into view.
                        if (type.contains("quater")) {
                            ArrayList tags = (ArrayList) dataObj.get("tags");
                            renderLineChart(dataObj, visibleRange);

                            lineChart.invalidate();
                        } else {
                            ArrayList dataList = (ArrayList) dataObj.get("data");

                            renderBarChart(type, dataObj, visibleRange);
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // isAdded guards against a response arriving after the fragment has left its
                    // activity, when getActivity returns null and getResources throws.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Reached after both the success and the failure branches, so the dialog closes
                // once the response has been handled.
                loadingDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map body) {
                // A login timeout only closes the dialog; the chart keeps whatever it showed
                // before.
                loadingDialog.dismiss();
            }
        });
    }

    //透過API讀取資料
    public final void loadHourlyDataFor(final String date) {
        // Fetches hourly rows for one yyyyMMdd day from api/ami/hour and draws them into the small
        // barChart2 through renderMonthlyChart; the main charts, titles and seek bar are left
        // alone. Called for the default day by reloadChart and renderBarChart, and for a tapped
        // bar on the daily chart.
        loadingDialog.show();
        Map<String, Object> param = new HashMap<>();
        param.put("custNo", customNo);
        param.put("date", date);
        RequestTask apiReq = new RequestTask();
        apiReq.execute("POST", "api/ami/hour", globalVariable.getStringPreference("access_token", getActivity()), param, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map body) {
                Map<String, Object> _body = body;
                try {
                    int code = (int) _body.get("code");
                    // On an error code only the message is shown; barChart2 keeps its previous
                    // bars.
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), _body.get("message").toString());
                    } else if (!_body.get("data").toString().equals("null")) {
                        Map<String, Object> dataObj = (Map<String, Object>) _body.get("data");
                        // Each row needs startTime and totalKwh, the two fields renderMonthlyChart
                        // reads.
                        ArrayList dataList = (ArrayList) dataObj.get("data");//每小時用電資料

                        renderMonthlyChart(dataList);

                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                loadingDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map body) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 圖表處理
     */
    public final LineData buildLineData(LineChart tempLineChart, ArrayList tempDataList, boolean showKw) {
        //peak
        int oldTimeSlotCode = -1;
        // Turns the 15-minute rows into one LineDataSet per run of equal timeSlotCode plus, when
        // showKw is set, a contract line, and installs the x-axis label formatter on
        // tempLineChart. Each row must carry startTime, timeSlotCode, kwh, contract and
        // isMssingData, and every row map is modified in place by adding isOOP. oldTimeSlotCode
        // starts at -1 so the first row always opens a run.
        ArrayList peakData = new ArrayList();
        ArrayList peakDataList = new ArrayList();
        ArrayList offPeakDataList = new ArrayList();
        Entry entryData;
        List xAxis = new ArrayList();

        // Entries use the row position i as x, so x is also the index into the xAxis label list.
        for (int i = 0; i < tempDataList.size(); i++) {
            Map<String, Object> _data2 = (Map<String, Object>) tempDataList.get(i);
            int timeSlotCode = (int) _data2.get("timeSlotCode");
            String startTime = "";
            // Index 11 is the units digit of the minute in the yyyyMMddHHmm start time, so
            // quarters ending in 5, such as :15 and :45, get a blank label while :00 and :30
            // appear as HH:mm; a start time ending in 0830 gives "08:30".
            if (_data2.get("startTime").toString().substring(11, 12).contains("5")) {
                startTime = "";
            } else {
                startTime = _data2.get("startTime").toString().substring(8, 10) + ":" + _data2.get("startTime").toString().substring(10, 12);
            }

            xAxis.add(startTime);
            // Going through String.valueOf lets boxed numbers and numeric strings parse alike; a
            // missing field becomes "null" and Float.valueOf throws NumberFormatException.
            float kwh = Float.valueOf(String.valueOf(_data2.get("kwh")));

            float contract = Float.valueOf(String.valueOf(_data2.get("contract")));

            boolean isOOP = false;
            // isOOP marks a reading above its contract value; it is stored on the row map because
            // the circle-colour pass below reads it back through each entry's data.
            if (kwh > contract) {
                isOOP = true;
            }
            _data2.put("isOOP", isOOP);
            entryData = new Entry(i, kwh);
            // The contract entry shares x and row data with the reading, giving the contract line
            // one point per reading.
            Entry coppentryData = new Entry(i, contract);


            entryData.setData(_data2);
            coppentryData.setData(_data2);
            //時段改變時，將目前的線段收尾並開始新線段
            if (oldTimeSlotCode != timeSlotCode) {
                if (peakData.size() > 0) {
                    peakData.size();
                    peakData.add(entryData);
                    peakDataList.add(peakData);
                    peakData = new ArrayList();
                }
                oldTimeSlotCode = timeSlotCode;
            }

            peakData.add(entryData);
            offPeakDataList.add(coppentryData);


        }


        peakData.size();
        offPeakDataList.size();
        // The last run is always added; with no rows at all it is an empty list, and groups.get(0)
        // below throws, which loadData reports as an error.
        peakDataList.add(peakData);


        // The formatter maps x back to the label list with a modulo, so any x value yields a label
        // as long as xAxis is not empty.
        XAxis xAxis2 = tempLineChart.getXAxis();
        xAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis2.setGranularity(1);
        xAxis2.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return (String) xAxis.get(((int) value % xAxis.size()));
            }
        });


        //將有值的連續資料切成段落
        ArrayList firstGroup = null;
        ArrayList dataList = null;
        ArrayList AlldataList = new ArrayList();
        for (int i = 0; i < peakDataList.size(); i++) {
            //index i 之原序列
            firstGroup = (ArrayList) peakDataList.get(i);
            for (int j = 0; j < firstGroup.size(); j++) {

                Entry entry = (Entry) firstGroup.get(j);
                float ampere = Float.valueOf(String.valueOf(((Map<String, Object>) entry.getData()).get("kwh")));
                if (ampere != 0) {
                    if (dataList == null) {
                        dataList = new ArrayList();
                    }
                    dataList.add(entry);
                    //最後一筆時，將資料切下
                    if (j == firstGroup.size() - 1) {
                        if (dataList.size() > 1) {
                            AlldataList.add(dataList);
                        }
                        dataList = null;
                    }
                } else {
                    //發現空的，則切斷原序列
                    if (ampere == 0 && dataList != null && dataList.size() > 0) {
                        dataList.add(entry);
                        if (dataList.size() > 1) {
                            AlldataList.add(dataList);
                        }
                        dataList = null;
                    }
                }


            }
        }
        peakDataList.size();
        AlldataList.size();


        // One data set per slot run, added in run order; each set is labelled with its slot code,
        // but renderLineChart replaces the legend with custom entries, so these labels are not
        // displayed.
        LineData dataSets = new LineData();
        //將所有顯示的線畫出，劃分為不同的時段
        for (int ii = 0; ii < peakDataList.size(); ii++) {
            ArrayList groups = (ArrayList) peakDataList.get(ii);
            Map objMap = (Map<String, Object>) ((Entry) groups.get(0)).getData();
            int timeSlot = (int) objMap.get("timeSlotCode");


            int lineColor = 0;
            int lineFillColor = 0;
            // Slot codes outside 1 to 4 keep colour 0, which is fully transparent.
            if (timeSlot == 1) {
                lineColor = colorPeak;
                lineFillColor = colorPeakAlpha;
            } else if (timeSlot == 2) {
                lineColor = colorHalfPeak;
                lineFillColor = colorHalfPeakAlpha;
            } else if (timeSlot == 3) {
                lineColor = colorOffPeak;
                lineFillColor = colorOffPeakAlpha;
            } else if (timeSlot == 4) {
                lineColor = colorOver;
                lineFillColor = colorOverAlpha;
            }


            // One circle colour per entry of the run, in the same order as the entries.
            int[] circleColor = new int[groups.size()];
            //劃出顯示的線段
            for (int j = 0; j < groups.size(); j++) {
                Map<String, Object> _data3 = (Map<String, Object>) ((Entry) groups.get(j)).getData();
                boolean isOOP2 = (boolean) _data3.get("isOOP");
                // Readings above contract get the alternate circle colour only when showKw is set;
                // otherwise they keep the slot colour.
                if (showKw && isOOP2) {
                    circleColor[j] = -65536;
                } else {
                    circleColor[j] = lineColor;
                }

                int isMissing = Integer.parseInt(_data3.get("isMssingData").toString());
                float kwh2 = Float.valueOf(String.valueOf(_data3.get("kwh")));
                // The missing-data checks run after the contract check and override it: a flagged
                // row with zero kWh draws #ABABAB and a flagged row with a nonzero value draws
                // app_midBlue. renderLineChart adds matching legend entries for the same two
                // cases.
                if (isMissing == 1 && kwh2 == 0) {
                    circleColor[j] = Color.parseColor("#ABABAB");
                }
                if (isMissing == 1 && kwh2 != 0) {
                    circleColor[j] = getResources().getColor(R.color.app_midBlue);
                }
            }
            // Several properties are set twice; for drawValues the later false is the one in
            // effect, and the repeated colour, circle and width calls set the same values again.
            LineDataSet set1 = new LineDataSet(groups, timeSlot + "");
            set1.setDrawValues(true);
            set1.setColor(lineColor);
            set1.setCircleColors(circleColor);
            set1.setCircleColorHole(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setColor(lineColor);
            set1.setCircleColors(circleColor);
            set1.setValueTextColor(lineColor);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setCircleHoleRadius(2f);
            set1.setDrawValues(false);
            set1.setValueTextSize(10f);
            // HORIZONTAL_BEZIER smooths each run; because runs share their boundary points the
            // curves still join.
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setHighlightEnabled(true);
            // Highlighting stays enabled so taps reach the value-selected listener and the
            // markers, while the highlight line itself is drawn with zero alpha.
            set1.setHighLightColor(Color.argb(0x00, 0, 0, 0));
            // BOTTOM_TOP fades from the translucent slot colour at the bottom to the solid line
            // colour at the top.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{lineFillColor, lineColor});
            set1.setFillDrawable(gradientDrawable);
            set1.setDrawFilled(true);
            dataSets.addDataSet(set1);
        }

        //約定契約線
        LineDataSet contractSet = new LineDataSet(offPeakDataList, "約定契約");
        contractSet.setDrawValues(true);
        int contractColor = colorContract;
        contractSet.setColor(contractColor);
        contractSet.setCircleColor(contractColor);
        contractSet.setCircleColorHole(contractColor);
        contractSet.setValueTextColor(contractColor);
        contractSet.setDrawCircles(false);
        contractSet.setDrawCircleHole(false);
        contractSet.setDrawValues(false);
        contractSet.setValueTextSize(10f);
        contractSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        contractSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        contractSet.setHighlightEnabled(true);
        contractSet.setHighLightColor(Color.argb(0x00, 0, 0, 0));
        if (showKw) {
            dataSets.addDataSet(contractSet);
        }
        return dataSets;

    }

    /**
     * Draws the hour, daily or monthly response as stacked bars of four slot totals per row, picks
     * one row to bring into view and possibly summarise, and wires tap selection and the seek bar.
     * tempDataObj must hold data and tags lists, plus totalKwh for the hour type. Any other type
     * string still renders, with hour-digit labels and the view left at the right end.
     */
    public final void renderBarChart(String type, Map<String, Object> tempDataObj, int visibleRange) {
        float totalKwh;
        ArrayList dataList = (ArrayList) tempDataObj.get("data");
        ArrayList tags = (ArrayList) tempDataObj.get("tags");

        // Only the hour view shows a period total here; daily and monthly totals come from the
        // matching row in the loop below.
        if ("hour".equals(type)) {
            totalKwh = Float.valueOf(String.valueOf(tempDataObj.get("totalKwh").toString()));
            // Rounds to two places half-up, so 3.14159 becomes "3.14"; toPlainString keeps large
            // or tiny values out of exponent notation.
            String infoText1Str = new BigDecimal(totalKwh).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            amiKwhText.setText(infoText1Str);
        }


        barChart.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);

        // Clears the previous values and resets axis formatter, limits and zoom so nothing from an
        // earlier type carries over into the new data.
        if (barChart.getData() != null) {
            ((BarData) barChart.getData()).clearValues();
        }

        barChart.removeAllViews();
        barChart.getAxisLeft().setValueFormatter(null);
        barChart.getAxisLeft().resetAxisMaximum();
        barChart.getAxisLeft().resetAxisMinimum();
        barChart.fitScreen();
        barChart.clear();
        barChart.notifyDataSetChanged();
        barChart.setFitBars(true);

        barChart.invalidate();

        // The old listener captured the previous entry list; SeekBar calls onProgressChanged when
        // setMax adjusts progress, so it is detached before the new max is set.
        progressSeekBar.setOnSeekBarChangeListener(null);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ami_triangle);
        // A new renderer is made per render with the triangle bitmap and a corner radius of 40;
        // the tap listener below keeps this instance to set its selection.
        RoundedBarChartRenderer4Ami barChartRenderer = new RoundedBarChartRenderer4Ami(barChart, barChart.getAnimator(), barChart.getViewPortHandler(), icon);

        barChartRenderer.setmRadius(40f);

        // The renderer receives selectedDate followed by six zero digits, together with the type.
        barChartRenderer.setCurrentDate(selectedDate + "000000", type);
        barChart.setRenderer(barChartRenderer);

        barChart.setDrawGridBackground(false);
        // Scaling and dragging are off; horizontal movement comes only from the seek bar and the
        // programmatic moves below, while touch stays on for tapping bars.
        barChart.setScaleEnabled(false);
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(false);
        barChart.setDrawGridBackground(false);
        //圖例调整
        Legend l = barChart.getLegend();
        //修改圖例小圖形为圆形
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);


        //圖例的额外訂制部分，用LegendEntry来自定義每个图例
        LegendEntry[] legendEntries = new LegendEntry[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            LegendEntry lengDataEntry = new LegendEntry();
            int timeSlot = (int) tags.get(i);
            int loColor = 0;
            String loText = "";

            if (timeSlot == 1) {
                loColor = colorPeak;
                loText = "離峰";
            } else if (timeSlot == 2) {
                loColor = colorHalfPeak;
                loText = "半尖峰";
            } else if (timeSlot == 3) {
                loColor = colorOffPeak;
                loText = "週六半尖峰";
                loColor = colorOffPeak;
            } else if (timeSlot == 4) {
                loColor = colorOver;
                loText = "尖峰";
            }
            lengDataEntry.formColor = loColor;
            lengDataEntry.label = loText;
            legendEntries[i] = lengDataEntry;
        }

        l.setCustom(legendEntries);
        //修改圖例小圖形为圆形
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

        List barEntries = new ArrayList();
        List xAxis = new ArrayList();
        Calendar cal = Calendar.getInstance();
        int index = 0;
        // Each row becomes one stacked entry at x = j, and its label defaults to the two hour
        // digits of startTime.
        for (int j = 0; j < dataList.size(); j++) {
            Map<String, Object> _data2 = (Map<String, Object>) dataList.get(j);
            float peak = Float.valueOf(String.valueOf(_data2.get("peakTimeKwh")));
            float midPeak = Float.valueOf(String.valueOf(_data2.get("halfPeakKwh")));
            float saturdayMidPeak = Float.valueOf(String.valueOf(_data2.get("satPeakKwh")));
            float offPeak = Float.valueOf(String.valueOf(_data2.get("offPeakKwh")));
            String startTime = _data2.get("startTime").toString().substring(8, 10);
            // Daily labels are the day number and weekday, so a row for the 7th that falls on a
            // Sunday is labelled "7(日)".
            if ("daily".equals(type)) {
                String day = _data2.get("startTime").toString().substring(6, 8);
                int year = Integer.parseInt(_data2.get("startTime").toString().substring(0, 4));
                int month = Integer.parseInt(_data2.get("startTime").toString().substring(4, 6));
                int date = Integer.parseInt(_data2.get("startTime").toString().substring(6, 8));
                cal.set(year, month - 1, date);

                int week = cal.get(Calendar.DAY_OF_WEEK);
                startTime = date + "(" + weekdayLabels[week - 1] + ")";
                String todayStr = todayDate;
                String allData = _data2.get("startTime").toString().substring(0, 8);
                // todayDate holds yesterday's yyyyMMdd, so yesterday's row fills the day summary,
                // loads the hourly chart for that day and becomes the row scrolled into view. With
                // no match index stays 0.
                if (todayStr.equals(allData)) {

                    float totalKwh3 = Float.valueOf(String.valueOf(_data2.get("totalKwh").toString()));
                    String infoText1Str = new BigDecimal(totalKwh3).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();

                    String title = month + "/" + date;
                    //顯示當日用電量
                    dayInfoTitleText.setText(title + "當日用電量");
                    dayKwhText.setText(infoText1Str);
                    loadHourlyDataFor(todayDate);

                    index = j;

                }

            } else if ("monthly".equals(type)) {
                // Monthly labels are the two month digits; rows are matched against
                // selectedYearMonth, the month chosen for the daily view, and the match fills the
                // monthly summary.
                startTime = _data2.get("startTime").toString().substring(4, 6);
                String todayStr = selectedYearMonth;
                String allData = _data2.get("startTime").toString().substring(0, 6);

                if (todayStr.equals(allData)) {

                    int year = Integer.parseInt(_data2.get("startTime").toString().substring(0, 4));
                    int month = Integer.parseInt(_data2.get("startTime").toString().substring(4, 6));

                    float totalKwh3 = Float.valueOf(String.valueOf(_data2.get("totalKwh").toString()));
                    String infoText2Str = new BigDecimal(totalKwh3).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
                    // year and month come from parseInt, so a month "05" shows as 5 in the title.
                    String title = year + "/" + month;
                    amiTitleText.setText(title + "月用電量");
                    amiKwhText.setText(infoText2Str);

                    index = j;

                }
            } else if ("hour".equals(type)) {
                int month = Integer.parseInt(_data2.get("startTime").toString().substring(4, 6));
                int date = Integer.parseInt(_data2.get("startTime").toString().substring(6, 8));
                String todayStr = _data2.get("startTime").toString().substring(0, 8);
                String todayHourStr = _data2.get("startTime").toString().substring(8, 10);

                boolean isToday = todayStr.equals(todayYyyyMmDd);
                // currentHour is unpadded while the row hour has two digits, so both are parsed to
                // int and "08" equals "8".
                boolean isCurrentHour = Integer.parseInt(todayHourStr) == Integer.parseInt(currentHour);
                if (isToday && isCurrentHour) {
                    index = j;
                }
                String allData = _data2.get("startTime").toString().substring(0, 8);
                // The hour view's title names the selected day; the total beside it was set from
                // totalKwh at the top of the method.
                if (selectedDate.equals(allData)) {
                    String title = month + "/" + date;
                    amiTitleText.setText(title + "當日用電量");
                }

            }
            xAxis.add(startTime);
            // The stack order {offPeak, saturday, mid, peak} must stay in step with the colour
            // order passed to setColors below, and with setmColors. Reordering one without the
            // others recolours the segments.
            BarEntry chartEntry2 = new BarEntry(j, new float[]{offPeak, saturdayMidPeak, midPeak, peak}, "");
            chartEntry2.setData(_data2);
            barEntries.add(chartEntry2);
        }


        //去掉右邊那個
        barChart.getAxisRight().setEnabled(false);
        // The left axis draws white grid lines with ten label slots and 10 percent headroom above
        // the tallest bar.
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setTextColor(colorGreen);
        leftAxis.setSpaceTop(10f);
        leftAxis.setLabelCount(10);
        leftAxis.setGridColor(colorWhite);
        lineYAxisText.setText("度(kWh)");
        FrameLayout.LayoutParams param3 = (FrameLayout.LayoutParams) lineYAxisText.getLayoutParams();
        param3.leftMargin = globalVariable.dpToPx(getActivity(), -8);
        param3.bottomMargin = globalVariable.dpToPx(getActivity(), 25);
        lineYAxisText.setLayoutParams(param3);
        //x軸屬性
        XAxis xAxis2 = barChart.getXAxis();
        xAxis2.setDrawAxisLine(false);

        xAxis2.setTextColor(colorGreen);

        xAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis2.setDrawGridLines(false);
        xAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis2.setGranularity(1);
        // One label slot per row without forcing, so the library may thin the labels when space is
        // short.
        xAxis2.setLabelCount(dataList.size(), false);
        xAxis2.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return (String) xAxis.get(((int) value % xAxis.size()));
            }
        });

        //X軸文字對齊左Y軸
        FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams) lineXAxisText.getLayoutParams();
        param2.leftMargin = globalVariable.dpToPx(getActivity(), barChart.getAxisLeft().getXOffset());
        lineXAxisText.setLayoutParams(param2);


        // A single data set holds all rows; setColors supplies one colour per stack position.
        BarDataSet set = new BarDataSet(barEntries, "");
        //不顯示每格bar正上方的值
        set.setDrawValues(false);
        set.setColors(colorPeak, colorOffPeak, colorHalfPeak, colorOver);
        // Highlight alpha 0 hides the library's highlight overlay; the tap listener marks the
        // selected bar by colour instead.
        set.setHighLightAlpha(0);
        List dataSets = new ArrayList();
        dataSets.add(set);

        BarData data1 = new BarData(dataSets);
        //一個bar的寬度
        data1.setBarWidth(0.3f);
        barChart.setData(data1);

        barChart.setDescription(null);
        // A tap updates the day summary from the tapped row, reloads barChart2 for that day on the
        // daily view, updates the monthly summary on the monthly view, and greys every bar but the
        // selected one.
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry ce, Highlight h) {
                String date = "";
                Map<String, Object> data = (Map<String, Object>) ce.getData();
                // The first eight characters of startTime are the row's yyyyMMdd.
                date = data.get("startTime").toString().substring(0, 8);
                if ("daily".equals(type)) {

                    loadHourlyDataFor(date);
                }

                float totalKwh2 = Float.valueOf(String.valueOf(data.get("totalKwh").toString()));
                String totalKwhStr = new BigDecimal(totalKwh2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();

                // parseInt drops leading zeros, so a day "03" appears as 3 in the title.
                int month = Integer.parseInt(date.substring(4, 6));
                int day = Integer.parseInt(date.substring(6, 8));
                String title = month + "/" + day;
                //顯示當日用電量
                dayInfoTitleText.setText(title + "當日用電量");

                dayKwhText.setText(totalKwhStr);
                //選取的bar維持原本的顏色
                barChartRenderer.setmColors(new int[]{colorPeak, colorOffPeak, colorHalfPeak, colorOver});

                //set the select time of current day/month
                barChartRenderer.setSelectTime(data.get("startTime").toString());


                //其他bar改為灰色
                int grayColor = Color.rgb(228, 239, 247);
                // Greys the whole set. The renderer uses setmColors for the bar whose time
                // matches setSelectTime, so only that bar keeps its colours.
                set.setColors(new int[]{grayColor, grayColor, grayColor, grayColor});


                if ("monthly".equals(type)) {
                    int year = Integer.parseInt(data.get("startTime").toString().substring(0, 4));
                    int monthtes = Integer.parseInt(data.get("startTime").toString().substring(4, 6));

                    String title2 = year + "/" + monthtes;
                    amiTitleText.setText(title2 + "月用電量");
                    amiKwhText.setText(totalKwhStr);
                } else if ("hour".equals(type)) {

                }
                barChart.invalidate();


            }

            @Override
            public void onNothingSelected() {
                // Deselecting clears the renderer's selected time and restores the full colour
                // list, in the same order as the initial setColors.
                barChartRenderer.setSelectTime("");

                set.setColors(new int[]{colorPeak, colorOffPeak, colorHalfPeak, colorOver});
                barChart.invalidate();
            }
        });
        //y軸
        AxisBase yLAxis = barChart.getAxisLeft();
        barChart.getAxisRight();
        yLAxis.setAxisMinimum(0);

        // The marker is bound to barChart so it can measure and place itself inside the chart.
        final MarkerView mv = new AmiBarMarkerView(getActivity(), -65536);
        mv.setChartView(barChart);

        barChart.setMarker(mv);
        // Starts the view at the right end, at the newest rows.
        barChart.moveViewToX(barEntries.size() + 0.5f);
        // visibleRange caps the window width: 12 rows for hour, 7 for daily and 6 for monthly, as
        // reloadChart and onClick pass them.
        barChart.setVisibleXRangeMaximum(visibleRange);

        barChart.invalidate();
        barEntries.size();

        // One seek step per possible leftmost row: 31 rows with a range of 7 give a max of 24.
        int progeressMax = barEntries.size() - visibleRange;
        progressSeekBar.setMax(progeressMax);

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This reduces to moveXValue = progress, because max is the row count minus
                // visibleRange; with 31 rows, range 7 and progress 24 the view starts at 23.5 and
                // shows rows 24 to 30. The 0.5 shift is there because bars are centred on their
                // integer x.
                int newProgress = progressSeekBar.getMax() - progress;
                float moveXValue = barEntries.size() - newProgress - visibleRange;
                barChart.moveViewToX(moveXValue - 0.5f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //捲動到預設選取的位置
        if ("daily".equals(type) || "monthly".equals(type)) {
            // Scrolls so the chosen row sits at the right edge: newProg2 works out to index -
            // visibleRange + 1, so index 9 with range 7 gives 3 and shows rows 3 to 9. When index
            // is below visibleRange - 1 it is clamped to 0 and the view starts at the first row.
            ProgressBar newProg = progressSeekBar;
            int newProg2 = newProg.getMax() - (barEntries.size() - index) + 1;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    progressSeekBar.setProgress(newProg2 > 0 ? newProg2 : 0);
                    float moveXValue = barEntries.size() - (progressSeekBar.getMax() - (newProg2 > 0 ? newProg2 : 0)) - visibleRange;
                    barChart.moveViewToX(moveXValue - 0.5f);
                }
            };
            // Runs 200 ms later on a Handler bound to the calling thread's looper; the view is
            // moved directly as well as through setProgress.
            handler.postDelayed(runnable, 200);

        } else {

            // For the hour view index stays 0 unless today's current hour was found, so index 0
            // counts as no match and the view stays at the right end, even when the first row was
            // the match.
            if (index != 0) {
                int newProg2 = progressSeekBar.getMax() - (barEntries.size() - index) + 1;
                Handler handler = new Handler();
                final int finalNewProg = newProg2;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        progressSeekBar.setProgress(finalNewProg > 0 ? finalNewProg : 0);
                        float moveXValue = barEntries.size() - (progressSeekBar.getMax() - (finalNewProg > 0 ? finalNewProg : 0)) - visibleRange;
                        barChart.moveViewToX(moveXValue - 0.5f);
                    }
                };
                handler.postDelayed(runnable, 200);
            } else {
                // Progress at max agrees with the earlier moveViewToX to the right end.
                progressSeekBar.setProgress(progressSeekBar.getMax());
            }
        }


        barChart.invalidate();
    }

    /**
     * Draws the per-hour rows of one day into barChart2 as single-segment bars of totalKwh,
     * labelling only hours 06, 12 and 18; the chart ignores touch. It looks barChart2 up again
     * from rootView and hides the line chart each time.
     */
    public final void renderMonthlyChart(ArrayList dataList) {
        barChart2 = rootView.findViewById(R.id.myBarChart2);
        barChart2.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);
        // Clears the previous day's bars and resets zoom before the new data is set.
        barChart2.clear();
        barChart2.notifyDataSetChanged();
        barChart2.setFitBars(true);
        barChart2.fitScreen();
        barChart2.invalidate();
        // A fresh renderer with no bitmap and a smaller radius of 10.
        RoundedBarChartRenderer4Ami barChartRenderer = new RoundedBarChartRenderer4Ami(barChart2, barChart2.getAnimator(), barChart2.getViewPortHandler(), null);

        barChartRenderer.setmRadius(10f);
        barChart2.setRenderer(barChartRenderer);

        barChart2.setDrawGridBackground(false);
        barChart2.setScaleEnabled(false);
        barChart2.setTouchEnabled(false);
        barChart2.setDragEnabled(false);
        barChart2.setDrawGridBackground(false);

        List barEntries = new ArrayList();
        List xAxis = new ArrayList();
        for (int j = 0; j < dataList.size(); j++) {
            Map<String, Object> _data2 = (Map<String, Object>) dataList.get(j);
            float peak = Float.valueOf(String.valueOf(_data2.get("totalKwh")));

            // Characters 8 to 10 of startTime are the hour; every other hour gets an empty label,
            // which CustomXAxisRenderer draws without a tick.
            String startTime = _data2.get("startTime").toString().substring(8, 10);
            if (startTime.equals("06")) {
                startTime = "6 am";
            } else if (startTime.equals("12")) {
                startTime = "12 pm";
            } else if (startTime.equals("18")) {
                startTime = "6 pm";
            } else {
                startTime = "";
            }
            xAxis.add(startTime);
            // A one-value stack, so every bar takes the single colour set below.
            BarEntry chartEntry2 = new BarEntry(j, new float[]{peak}, "");
            barEntries.add(chartEntry2);

        }


        //去掉右邊那個
        barChart2.getAxisRight().setEnabled(false);
        YAxis leftAxis = barChart2.getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);

        // The left axis labels are drawn fully transparent, hiding the kWh values.
        leftAxis.setTextColor(Color.argb(0x00, 0, 0, 0));

        //x軸屬性
        XAxis xAxis2 = barChart2.getXAxis();
        xAxis2.setDrawAxisLine(false);

        xAxis2.setTextColor(Color.BLACK);

        xAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis2.setDrawGridLines(false);
        xAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis2.setGranularity(1);
        xAxis2.setLabelCount(dataList.size(), false);
        xAxis2.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return (String) xAxis.get(((int) value % xAxis.size()));
            }
        });

        // Labels go through CustomXAxisRenderer, which puts a tick above each non-empty label.
        barChart2.setXAxisRenderer(new CustomXAxisRenderer(barChart2.getViewPortHandler(), barChart2.getXAxis(), barChart2.getTransformer(YAxis.AxisDependency.LEFT)));

        BarDataSet set = new BarDataSet(barEntries, "");

        set.setDrawValues(false);
        set.setHighLightAlpha(0);
        set.setColor(colorPeak);
        // LegendForm.NONE gives the data set no legend symbol.
        set.setForm(Legend.LegendForm.NONE);
        List dataSets = new ArrayList();
        dataSets.add(set);


        BarData data1 = new BarData(dataSets);
        //一個bar的寬度
        data1.setBarWidth(0.3f);
        barChart2.setData(data1);

        barChart2.setDescription(null);
        AxisBase yLAxis = barChart2.getAxisLeft();
        barChart2.getAxisRight();
        // Bars start from a zero baseline regardless of the data minimum.
        yLAxis.setAxisMinimum(0);

    }

    /**
     * 圖表處理(折線圖)
     */
    public final LineChart renderLineChart(Map<String, Object> tempDataObj, int visibleRange) {
        // Fills the 15-minute summary views, configures lineChart from the response, builds its
        // data with buildLineData and wires the seek bar. tempDataObj must hold tags, data,
        // showKw, lowestTime, highestTime and totalKwh; each data row needs startTime, kwh,
        // contract, timeSlotCode and isMssingData. Returns the same lineChart field it drew into.
        float totalKwh;
        ArrayList tags = (ArrayList) tempDataObj.get("tags");
        ArrayList tempDataList = (ArrayList) tempDataObj.get("data");

        ArrayList dataList = new ArrayList();
        for (int j = 0; j < tempDataList.size(); j++) {
            Map<String, Object> _data2 = (Map<String, Object>) tempDataList.get(j);
            String allData = _data2.get("startTime").toString().substring(0, 8);
            Integer.parseInt(_data2.get("startTime").toString().substring(8, 10));
            Integer.parseInt(currentHour);
            allData.equals(todayYyyyMmDd);
            dataList.add(_data2);
        }

        //找出今天目前小時的位置
        int todayIndex2 = 0;
        // Looks for today's current hour in the data, comparing hours as ints; when several
        // quarter rows share that hour the last one wins. todayIndex2 stays 0 when no row matches,
        // as when an earlier day is shown.
        for (int j = 0; j < dataList.size(); j++) {
            Map<String, Object> _data2 = (Map<String, Object>) dataList.get(j);
            String allData = _data2.get("startTime").toString().substring(0, 8);
            String hourStr = _data2.get("startTime").toString().substring(8, 10);
            boolean isToday = allData.equals(todayYyyyMmDd);
            boolean isCurrentHour = Integer.parseInt(hourStr) == Integer.parseInt(currentHour);
            if (isToday && isCurrentHour) {
                todayIndex2 = j;
            }
        }

        // showKw switches between kW against the contract line and plain kWh; it decides the units
        // stored on each row, the y-axis title and its margins, the legend entries and whether the
        // contract line is drawn.
        boolean showKw = (boolean) tempDataObj.get("showKw");
        boolean checkMssingData = false;
        boolean checkEstimatedValue = false;
        // One pass over the rows for missing-data flags: flagged with zero kWh marks data awaiting
        // confirmation, flagged with a nonzero value marks an estimate, and each flag later adds a
        // legend entry.
        for (Map<String, Object> m : (ArrayList<Map<String, Object>>) dataList) {
            m.put("units", showKw ? "(kW)" : "度(kWh)");
            int isMissing = Integer.parseInt(m.get("isMssingData").toString());
            float kwh2 = Float.valueOf(String.valueOf(m.get("kwh")));
            if (isMissing == 1 && kwh2 == 0) {
                checkMssingData = true;

            }
            if (isMissing == 1 && kwh2 != 0) {
                checkEstimatedValue = true;
            }
        }
        // lowestTime and highestTime must each contain a '-', whose two halves go into the paired
        // text views; without one the [1] index throws and loadData reports an error.
        String lowestTime = tempDataObj.get("lowestTime").toString();
        String highestTime = tempDataObj.get("highestTime").toString();
        TextView lowestTimeText1 = rootView.findViewById(R.id.lowestTime_textView1);
        TextView lowestTimeText2 = rootView.findViewById(R.id.lowestTime_textView2);
        TextView highestTimeText1 = rootView.findViewById(R.id.highestTime_textView1);
        TextView highestTimeText2 = rootView.findViewById(R.id.highestTime_textView2);
        lowestTimeText1.setText(lowestTime.split("-")[0]);
        lowestTimeText2.setText(lowestTime.split("-")[1]);
        highestTimeText1.setText(highestTime.split("-")[0]);
        highestTimeText2.setText(highestTime.split("-")[1]);

        TextView infoText12 = rootView.findViewById(R.id.info1_txt);
        totalKwh = Float.valueOf(String.valueOf(tempDataObj.get("totalKwh").toString()));
        String infoText1Str = new BigDecimal(totalKwh).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        if (totalKwh > 10000) {
            infoText1Str = String.format("%.01f萬", (float) (totalKwh / 10000.0));
        }
        // Totals above 10000 end up shown with two decimals in a 24sp font scaled by DisplayUtil;
        // the size is not set back for smaller totals.
        if (Float.valueOf(String.valueOf(tempDataObj.get("totalKwh").toString())) > 10000) {
            infoText12.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), 24f));
            infoText1Str = new BigDecimal(Float.valueOf(String.valueOf(tempDataObj.get("totalKwh").toString())).floatValue())
                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString();
        }
        SpannableString spannableString = new SpannableString(infoText1Str);
        infoText12.setText(spannableString);
        lineYAxisText.setText(showKw ? "(kW)" : "度(kWh)");
        FrameLayout.LayoutParams param3 = (FrameLayout.LayoutParams) lineYAxisText.getLayoutParams();
        // kW mode puts the y title at 5dp left and 25dp bottom; kWh mode uses -8dp and 40dp, as
        // loadData does.
        param3.leftMargin = globalVariable.dpToPx(getActivity(), showKw ? 5 : -8);
        param3.bottomMargin = globalVariable.dpToPx(getActivity(), showKw ? 25 : 40);
        lineYAxisText.setLayoutParams(param3);

        lineChart.setVisibility(View.VISIBLE);
        // clear drops the previous data before new markers and settings are applied.
        lineChart.clear();

        // A fresh DetailsMarkerView and RoundMarker are attached on every render, bound to
        // lineChart.
        DetailsMarkerView mv = new DetailsMarkerView(getActivity());

        mv.setChartView(lineChart);
        lineChart.setDetailsMarkerView(mv);
        lineChart.setRoundMarker(new RoundMarker(getActivity()));

        barChart.setVisibility(View.GONE);

        int[] gradantColorInt = new int[]{-12287509, -14591574};
        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradantColorInt);


        //不顯示格線
        lineChart.setDrawGridBackground(false);
        // Scaling and dragging are off; the view moves only through the seek bar and the
        // programmatic moves below, while touch stays on for tapping points.
        lineChart.setScaleEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(false);
        lineChart.setHorizontalScrollBarEnabled(true);
        lineChart.setDrawGridBackground(false);

        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onNothingSelected() {

            }

            @Override
            public void onValueSelected(Entry ce, Highlight h) {
                // When lineChart.hasNoMarkers() reports true, new markers are attached and the
                // highlight is reapplied so the tapped point gets them.
                if (lineChart.hasNoMarkers()) {
                    DetailsMarkerView mv = new DetailsMarkerView(getActivity());
                    mv.setChartView(lineChart);
                    lineChart.setDetailsMarkerView(mv);
                    lineChart.setRoundMarker(new RoundMarker(getActivity()));
                    lineChart.highlightValue(h);
                }
            }

        });

        //left Y
        lineChart.getAxisLeft().setDrawAxisLine(false);
        lineChart.getAxisLeft().setDrawGridLines(true);
        lineChart.getAxisLeft().setGridColor(colorWhite);

        lineChart.getAxisLeft().setTextColor(colorGreen);

        // Both axes start at 0, so x = 0 is the first row and the y scale never drops below zero.
        lineChart.getAxisLeft().setAxisMinimum(0f);

        //right Y
        lineChart.getAxisRight().setDrawAxisLine(false);
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setTextColor(Color.WHITE);
        lineChart.getAxisRight().setEnabled(false);

        // Keeps 15 percent headroom above the highest point, with ten label slots on the left
        // axis.
        lineChart.getAxisLeft().setSpaceTop(15f);
        lineChart.getAxisLeft().setLabelCount(10);
        //x軸屬性
        lineChart.getXAxis().setDrawAxisLine(false);
        lineChart.getXAxis().setAxisMinimum(0f);
        lineChart.getXAxis().setTextColor(colorGreen);

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);

        lineChart.getWidth();
        lineChart.getHeight();
        // An empty description replaces the library's default description text.
        Description des = new Description();
        des.setText("");
        des.setTextSize(10f);
        des.setTextColor(Color.WHITE);
        des.setPosition(globalVariable.dpToPx(getActivity(), 100), globalVariable.dpToPx(getActivity(), 20));
        lineChart.setDescription(des);


        Legend l = lineChart.getLegend();

        //圖例的額外訂制部分，用LegendEntry来自定義每个图例
        if (showKw) {
            List<LegendEntry> list = new ArrayList();
            for (int i = 0; i < tags.size(); i++) {
                LegendEntry lengDataEntry = new LegendEntry();
                int timeSlot = (int) tags.get(i);
                int loColor = 0;
                String loText = "";

                if (timeSlot == 1) {
                    loColor = colorPeak;
                    loText = "離峰";
                } else if (timeSlot == 2) {
                    loColor = colorHalfPeak;
                    loText = "半尖峰";
                } else if (timeSlot == 3) {
                    loColor = colorOffPeak;
                    loText = "週六半尖峰";
                } else if (timeSlot == 4) {
                    loColor = colorOver;
                    loText = "尖峰";
                }
                lengDataEntry.formColor = loColor;
                lengDataEntry.label = loText;
                list.add(lengDataEntry);

            }
            // The contract entry appears only in kW mode, matching buildLineData, which adds the
            // contract line only then.
            LegendEntry lengDataEntry = new LegendEntry();
            lengDataEntry.formColor = colorContract;
            lengDataEntry.label = "約定契約";
            list.add(lengDataEntry);
            if (checkMssingData) {
                lengDataEntry = new LegendEntry();
                lengDataEntry.formColor = Color.parseColor("#ABABAB");
                lengDataEntry.label = "資料待確認";
                list.add(lengDataEntry);
            }
            if (checkEstimatedValue) {
                lengDataEntry = new LegendEntry();
                lengDataEntry.formColor = getResources().getColor(R.color.app_midBlue);
                lengDataEntry.label = "推估";
                list.add(lengDataEntry);
            }

            l.setCustom(list.toArray(new LegendEntry[list.size()]));
        } else {
            //圖例的額外訂制部分，用LegendEntry來自定義每個圖例
            List<LegendEntry> list = new ArrayList();
            for (int i = 0; i < tags.size(); i++) {
                LegendEntry lengDataEntry = new LegendEntry();
                int timeSlot = (int) tags.get(i);
                int loColor = 0;
                String loText = "";

                if (timeSlot == 1) {
                    loColor = colorPeak;
                    loText = "離峰";
                } else if (timeSlot == 2) {
                    loColor = colorHalfPeak;
                    loText = "半尖峰";
                } else if (timeSlot == 3) {
                    loColor = colorOffPeak;
                    loText = "週六半尖峰";
                } else if (timeSlot == 4) {
                    loColor = colorOver;
                    loText = "尖峰";
                }
                lengDataEntry.formColor = loColor;
                lengDataEntry.label = loText;
                list.add(lengDataEntry);

            }

            if (checkMssingData) {
                LegendEntry lengDataEntry = new LegendEntry();
                lengDataEntry.formColor = Color.parseColor("#ABABAB");
                lengDataEntry.label = "資料待確認";
                list.add(lengDataEntry);
            }
            if (checkEstimatedValue) {
                LegendEntry lengDataEntry = new LegendEntry();
                lengDataEntry.formColor = getResources().getColor(R.color.app_midBlue);
                lengDataEntry.label = "推估";
                list.add(lengDataEntry);
            }
            l.setCustom(list.toArray(new LegendEntry[list.size()]));
        }
        //修改圖例小圖形为圆形
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

        lineChart.setExtraBottomOffset(10f);
        // setData must come before setVisibleXRangeMaximum and moveViewToX, which work on the x
        // range of the data.
        lineChart.setData(buildLineData(lineChart, dataList, showKw));
        // 12 quarter points are visible at a time, as reloadChart and the first tab pass.
        lineChart.setVisibleXRangeMaximum(visibleRange);
        // Moving to dataList.size() puts the view at the right end, on the newest readings.
        lineChart.moveViewToX(dataList.size());
        lineChart.invalidate();


        //register the progress control 'drag' event.
        int progeressMax = dataList.size() - visibleRange;
        progressSeekBar.setMax(progeressMax);
        progressSeekBar.setProgress(progressSeekBar.getMax());

        final ArrayList finalDataList = dataList;
        final int finalVisibleRange = visibleRange;
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reduces to moveXValue = progress; there is no 0.5 shift here, unlike the bar
                // chart, because points sit on integer x from 0.
                int newProgress = progressSeekBar.getMax() - progress;

                float moveXValue = finalDataList.size() - newProgress - finalVisibleRange;


                lineChart.moveViewToX(moveXValue);


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Only when today's current hour was found: newProg2 = todayIndex2 - visibleRange + 1,
        // clamped to 0, so that row is the last in view; index 40 with range 12 gives 29 and shows
        // points 29 to 40.
        if (todayIndex2 != 0) {
            int newProg2 = progressSeekBar.getMax() - (finalDataList.size() - todayIndex2) + 1;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    progressSeekBar.setProgress(newProg2 > 0 ? newProg2 : 0);
                    float moveXValue = finalDataList.size() - (progressSeekBar.getMax() - (newProg2 > 0 ? newProg2 : 0)) - finalVisibleRange;
                    lineChart.moveViewToX(moveXValue - 0.5f);
                }
            };
            handler.postDelayed(runnable, 200);
        }

        // The custom renderer is installed after the data, and the final invalidate redraws with
        // it.
        lineChart.setRenderer(new LineChartRenderer4HomeAmi(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler()));
        lineChart.invalidate();
        return lineChart;
    }

    //初始化此使用者 15分、1H、日、月所能選的時間選項
    public final void initDateOptions() {
        // Defaults every period to the day before today: selectedDate and todayDate get its
        // yyyyMMdd, selectedYearMonth its yyyyMM and selectedYear its year, while todayYyyyMmDd
        // and currentHour hold the actual current day and hour.
        Calendar mycal = Calendar.getInstance();

        Calendar todayCal = Calendar.getInstance();
        //昨天
        todayCal.add(Calendar.DATE, -1);
        int yesterdayYear = todayCal.get(Calendar.YEAR);
        int yesterdayMonth = todayCal.get(Calendar.MONTH);
        int yesterdayDate = todayCal.get(Calendar.DAY_OF_MONTH);
        int yesterdayWeek = todayCal.get(Calendar.DAY_OF_WEEK);

        int mm = yesterdayMonth + 1;
        String ymmStr = mm < 10 ? "0" + mm : mm + "";
        String yddStr = yesterdayDate < 10 ? "0" + yesterdayDate : yesterdayDate + "";


        // HOUR_OF_DAY is 0 to 23 and not zero-padded, so 8 rather than 08; readers parse it as
        // int.
        currentHour = mycal.get(Calendar.HOUR_OF_DAY) + "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); //定义格式
        String todayDateStr = sdf.format(mycal.getTime());
        todayYyyyMmDd = todayDateStr;


        // Yesterday stays within showDatePicker's latest allowed day at any hour of the day.
        selectedDate = yesterdayYear + ymmStr + yddStr;

        todayDate = yesterdayYear + ymmStr + yddStr;
        selectedYearMonth = yesterdayYear + ymmStr;
        selectedYear = yesterdayYear + "";

        //15分圖初始值
        dateText.setText(yesterdayYear + "/" + ymmStr + "/" + yddStr + "(" + weekdayLabels[yesterdayWeek - 1] + ")");
        dateText2.setText(yesterdayYear + "年" + ymmStr + "月");
        dateText3.setText(yesterdayYear + "年");

        // Only the day label is visible at first, matching the initial 15-minute tab.
        dateText.setVisibility(View.VISIBLE);
        dateText2.setVisibility(View.GONE);
        dateText3.setVisibility(View.GONE);

        //日圖月份選項
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM");
        ArrayList<String> monthList = new ArrayList<>();
        ArrayList<String> monthValList = new ArrayList<>();

        //月圖年份選項
        SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy");
        ArrayList<String> yearList = new ArrayList<>();
        ArrayList<String> yearValList = new ArrayList<>();

        // The month list starts at the current month, not yesterday's, and runs backwards; values
        // are "yyyy-MM" and labels are the year and month with 年 and 月.
        Calendar cal = Calendar.getInstance();
        String startMonthList = sdFormat.format(cal.getTime());
        String startMonthName = startMonthList.split("-")[0] + "年" + startMonthList.split("-")[1] + "月";
        monthValList.add(startMonthList);
        //日圖月份選項預設值
        monthList.add(startMonthName);

        yearValList.add(sdFormat2.format(cal.getTime()));
        yearList.add(sdFormat2.format(cal.getTime()) + "年");


        // Steps back one month at a time and stops at the first month whose year is before 2020,
        // so the list ends with the earliest month of 2020.
        while (true) {
            cal.add(Calendar.MONTH, -1);

            String currentYear = sdFormat2.format(cal.getTime());
            String currentMonth = sdFormat.format(cal.getTime());
            String currentMonthName = currentMonth.split("-")[0] + "年" + currentMonth.split("-")[1] + "月";
            //選項最早到2020年
            int diffYear = 2020;
            int nowYear = Integer.parseInt(currentMonth.split("-")[0]);
            if (nowYear < diffYear) {
                break;
            }
            monthList.add(currentMonthName);
            monthValList.add(currentMonth);

            // A year is added the first time one of its months appears, giving each year once,
            // newest first.
            if (!yearValList.contains(currentYear)) {
                yearValList.add(currentYear);
                yearList.add(currentYear + "年");
            }
        }

        monthLabels = monthList.toArray(new String[monthList.size()]);
        monthValues = monthValList.toArray(new String[monthValList.size()]);
        yearLabels = yearList.toArray(new String[yearList.size()]);
        yearValues = yearValList.toArray(new String[yearValList.size()]);
        monthList.toString();
        monthValList.toString();
    }

    //月圖顯示年份選項選單
    public void showYearPicker() {
        // Opens a NumberPicker over yearLabels at the last confirmed index; OK stores the index,
        // shows its label and reloads the monthly chart with the matching yearValues entry.
        // Closing the dialog any other way changes nothing.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog_v3);//layout為dialog的layout
        final TextView okButton = dialog.findViewById(R.id.ok_btn);
        TextView titleText = dialog.findViewById(R.id.title);
        titleText.setText("選擇年份");

        final NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        // The range 0 to length - 1 matches the displayed-values array, which NumberPicker
        // requires to cover the whole range.
        picker.setMaxValue(yearLabels.length - 1);
        picker.setMinValue(0);
        picker.setValue(yearIndex);
        picker.setDisplayedValues(yearLabels);
        picker.setWrapSelectorWheel(true);
        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yearIndex = picker.getValue();
                dialog.dismiss();

                dateText3.setText(yearLabels[yearIndex]);
                selectedYear = yearValues[yearIndex];
                loadData("monthly", 12, 6);
            }
        });
        dialog.show();
    }

    //選擇月份選項(日圖使用)
    public void showMonthPicker(final String tag) {
        // Same dialog layout as the year picker, over monthLabels; only tag "1" applies the
        // choice.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog_v3);//layout為dialog的layout
        final TextView okButton = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView titleText = dialog.findViewById(R.id.title);
        titleText.setText("選擇月份");

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        picker.setMaxValue(monthLabels.length - 1);
        picker.setMinValue(0);
        picker.setValue(monthIndex);
        picker.setDisplayedValues(monthLabels);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                monthIndex = picker.getValue();
                dialog.dismiss();
                if ("1".equals(tag)) {
                    dateText2.setText(monthLabels[monthIndex]);
                    // Stored without the dash, so "yyyy-MM" becomes "yyyyMM", the form loadData
                    // sends and the monthly view compares rows with.
                    selectedYearMonth = monthValues[monthIndex].replace("-", "");
                    loadData("daily", 30, 7);
                }

            }
        });

        dialog.show();
    }

    /**
     * Called by the AMI host when another electricity number is picked: reloads this tab for it.
     */
    public void updateCustomNo(String customNo) {
        // Going through reloadChart sets customNo before the request body reads it.
        reloadChart(customNo);
    }

    /**
     * Re-requests the selected tab's data, optionally for a new customer number; null keeps the
     * current one. selectedTab must already be set, as initViews does, because a switch on a null
     * String throws NullPointerException.
     */
    public void reloadChart(String newCustNo) {
        if (newCustNo != null) {
            customNo = newCustNo;
        }

        // 按現選的切換頁籤重新查詢資料
        switch (selectedTab) {
            case "quater": //15分時圖表
                loadData("quater", 24, 12);
                break;
            case "monthly": //月圖表
                loadData("monthly", 12, 6);
                break;
            case "daily": //日圖表
                // The daily view also fetches barChart2's hourly bars for todayDate, which holds
                // yesterday.
                loadData("daily", 24, 7);
                loadHourlyDataFor(todayDate);
                break;
            case "hour":
                loadData("hour", 24, 12);
                break;
            // Any unrecognised tab value falls back to the 15-minute view.
            default:
                loadData("quater", 24, 12);
                break;
        }
    }


    //每小時圖 X軸樣式
    public class CustomXAxisRenderer extends XAxisRenderer {

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        /**
         * Draws each x label as two lines at the same x: a "|" tick at the library's label
         * position, then the label itself one text height lower, both with the axis paint. Empty
         * labels draw nothing visible, so only the hours renderMonthlyChart names get a tick.
         */
        @Override
        public void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            Color.rgb(97, 211, 217);
            String str = !formattedLabel.equals("") ? "|" : "";
            Utils.drawXAxisValue(c, str, x, y, mAxisLabelPaint, anchor, angleDegrees);

            Color.rgb(243, 208, 77);
            // Shifting y by the text size places the label directly under the tick.
            y += mAxisLabelPaint.getTextSize();
            Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);


        }
    }

    /**
     * One click handler for the info button, the three date labels and the four tabs. Each tab
     * case restyles all four tabs, removes its own listener so the active tab ignores taps, sets
     * selectedTab and the visible selectors and panels, then loads through loadData.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        final int ZERO = 0;
        switch (id) {
            case R.id.info_btn:
                // The notes array must hold at least three strings; each is numbered by an
                // OrderSpan of 1, 2 or 3, with a 10dp value converted by ImageTool.
                String[] notes = getResources().getStringArray(R.array.ami_info_note);
                AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                dialog.setCancelable(false);

                // show() comes first because AlertDialog installs its own layout when first shown;
                // content set on the window afterwards stays in place.
                dialog.show();
                View noteDialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_note_dialog_v3, null);
                dialog.getWindow().setContentView(noteDialogView);
                TextView noteText1 = noteDialogView.findViewById(R.id.note1_textView);
                TextView noteText2 = noteDialogView.findViewById(R.id.note2_textView);
                TextView noteText3 = noteDialogView.findViewById(R.id.note3_textView);

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                String note1Str = notes[ZERO];
                ssb.append(note1Str);
                ssb.setSpan(new OrderSpan(1, ImageTool.dip2px(getActivity(), 10f)),
                        ZERO, note1Str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                SpannableString spStr = new SpannableString(ssb);
                noteText1.setText(spStr);

                String note2Str = notes[1];
                ssb = new SpannableStringBuilder();
                ssb.append(note2Str);
                ssb.setSpan(new OrderSpan(2, ImageTool.dip2px(getActivity(), 10f)),
                        ZERO, note2Str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


                //此段文字以綠色標示
                String safeStr = "僅供貴戶參考，以利貴戶瞭解各時段的用電情形，無涉電費計收";
                // The green span covers a fixed phrase found inside the second note; if the phrase
                // is absent indexOf returns -1 and setSpan throws IndexOutOfBoundsException.
                int start = note2Str.indexOf(safeStr);
                int end = start + safeStr.length();
                ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spStr = new SpannableString(ssb);
                noteText2.setText(spStr);

                String note3Str = notes[2];
                ssb = new SpannableStringBuilder();
                ssb.append(note3Str);
                ssb.setSpan(new OrderSpan(3, ImageTool.dip2px(getActivity(), 10f)),
                        ZERO, note3Str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spStr = new SpannableString(ssb);
                noteText3.setText(spStr);

                LinearLayout okBtn = noteDialogView.findViewById(R.id.ok_btn);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.date_textView:
                showDatePicker("1");
                break;
            case R.id.date2_textView: //月份選項下拉選單
                showMonthPicker("1");
                break;
            case R.id.date3_textView:
                showYearPicker();
                break;
            // Switches to the 15-minute line chart, hiding both bar charts and the day and monthly
            // info zones.
            case R.id.tab_btn1://15分圖表
                // 設定頁籤樣式
                tabText1.setTextColor(getResources().getColor(R.color.text_dark));

                tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                tabText3.setTextColor(getResources().getColor(R.color.text_555555));
                tabText4.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);


                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabIcon3.setVisibility(View.INVISIBLE);
                tabIcon4.setVisibility(View.INVISIBLE);

                tabButton1.setOnClickListener(null);
                tabButton2.setOnClickListener(this);
                tabButton3.setOnClickListener(this);
                tabButton4.setOnClickListener(this);

                // 呼叫API 攖取資料
                selectedTab = "quater";

                dateText.setVisibility(View.VISIBLE);
                dateText2.setVisibility(View.GONE);
                dateText3.setVisibility(View.GONE);

                barChart.setVisibility(View.GONE);
                barChart2.setVisibility(View.GONE);

                dayInfoZone.setVisibility(View.GONE);
                minInfoZone.setVisibility(View.VISIBLE);
                amiInfoZone.setVisibility(View.GONE);

                loadData("quater", 24, 12);
                break;
            // The hourly view shares the day label with the 15-minute tab, so a date picked in
            // either applies to both.
            case R.id.tab_btn2://1小時圖表
                //設定頁籤樣式
                tabText2.setTextColor(getResources().getColor(R.color.text_dark));

                tabText1.setTextColor(getResources().getColor(R.color.text_555555));
                tabText3.setTextColor(getResources().getColor(R.color.text_555555));
                tabText4.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabIcon3.setVisibility(View.INVISIBLE);
                tabIcon4.setVisibility(View.INVISIBLE);

                tabButton2.setOnClickListener(null);
                tabButton1.setOnClickListener(this);
                tabButton3.setOnClickListener(this);
                tabButton4.setOnClickListener(this);

                //呼叫API取資料
                selectedTab = "hour";
                dateText.setVisibility(View.VISIBLE);
                dateText2.setVisibility(View.GONE);
                dateText3.setVisibility(View.GONE);

                barChart.setVisibility(View.GONE);
                barChart2.setVisibility(View.GONE);

                dayInfoZone.setVisibility(View.GONE);
                minInfoZone.setVisibility(View.GONE);
                amiInfoZone.setVisibility(View.VISIBLE);

                loadData("hour", 24, 12);

                break;
            // The daily view shows both barChart and the small barChart2; the hourly bars arrive
            // once renderBarChart finds the default day or a bar is tapped.
            case R.id.tab_btn3://日圖表
                //設定頁籤樣式
                tabText3.setTextColor(getResources().getColor(R.color.text_dark));

                tabText1.setTextColor(getResources().getColor(R.color.text_555555));
                tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                tabText4.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg3.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon3.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabIcon4.setVisibility(View.INVISIBLE);

                tabButton3.setOnClickListener(null);
                tabButton1.setOnClickListener(this);
                tabButton2.setOnClickListener(this);
                tabButton4.setOnClickListener(this);

                //呼叫API取資料
                selectedTab = "daily";
                dateText.setVisibility(View.GONE);
                dateText2.setVisibility(View.VISIBLE);
                dateText3.setVisibility(View.GONE);

                barChart.setVisibility(View.VISIBLE);
                barChart2.setVisibility(View.VISIBLE);

                dayInfoZone.setVisibility(View.VISIBLE);
                minInfoZone.setVisibility(View.GONE);
                amiInfoZone.setVisibility(View.GONE);

                loadData("daily", 24, 7);
                break;
            // Both bar charts are hidden here; loadData then makes barChart visible again for the
            // monthly type.
            case R.id.tab_btn4://月圖表
                //設定頁籤樣式
                tabText4.setTextColor(getResources().getColor(R.color.text_dark));

                tabText1.setTextColor(getResources().getColor(R.color.text_555555));
                tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                tabText3.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg4.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon4.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabIcon3.setVisibility(View.INVISIBLE);

                tabButton4.setOnClickListener(null);
                tabButton1.setOnClickListener(this);
                tabButton2.setOnClickListener(this);
                tabButton3.setOnClickListener(this);

                //呼叫API取資料
                selectedTab = "monthly";
                dateText.setVisibility(View.GONE);
                dateText2.setVisibility(View.GONE);
                dateText3.setVisibility(View.VISIBLE);

                barChart.setVisibility(View.GONE);
                barChart2.setVisibility(View.GONE);

                dayInfoZone.setVisibility(View.GONE);
                minInfoZone.setVisibility(View.GONE);
                amiInfoZone.setVisibility(View.VISIBLE);

                loadData("monthly", 12, 6);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be inflated and assigned before initViews, which finds every child through
        // it and starts the first load.
        rootView = inflater.inflate(R.layout.fragment_ami_tab1_v3, container, false);
        initViews();
        // Logs the screen event through GlobalVariable once setup has finished.
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-用電資訊");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
