/*
 * Shows two kinds of electricity-use comparison for one customer number: the same customer's usage
 * over two chosen periods, and this customer against an area or industry average. `onCreateView`
 * binds the views in `initViews`, which builds the month list and default dates and then calls
 * `refreshChart`. `refreshChart` calls `loadChartData`, which posts to `api/ami/compare/<type>`.
 * The response goes to `renderCpChart` (through `buildCpLineData`) or to `renderIndustryChart`
 * (through `buildSameAreaLineData`). The fields `queryType`, the four date strings and `customNo`
 * are shared state: clicks and picker callbacks write them, and the loaders and chart builders
 * read them on the next reload.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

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
import com.github.mikephil.charting.components.LegendEntry;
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
import com.renratix.mobilecounter.android.app.chart.render.LineChartRenderer4HomeAmi;

/**
 * Acts as the click listener for the tabs, the two date fields and the info button, so a single
 * `onClick` dispatches on the view id. Every chart reload passes through `loadChartData`.
 */
public class AmiCompareFragment extends Fragment implements View.OnClickListener {
    // 類別名稱
    public static final String TAG = "Q5";
    // 視圖與佈局元件
    public View rootView;

    // 圖表相關元件
    public MyLineChart cpLineChart;      // 主要圖表（用電比較）
    /**
     * Shown only in the "others" mode, and then only when the response's `sameArea` flag is true;
     * `cpLineChart` carries the two-period comparison.
     */
    public MyLineChart cpLineChart2;     // 次要圖表（同區域對比）

    // 圖表顯示範圍控制條
    public SeekBar cpSeekBar;

    // 第二個對話框
    public Dialog errorDialog;

    // 載入進度對話框
    public Dialog loadingDialog;

    // 選項卡與相關元素
    public FrameLayout tabBtn1, tabBtn2, tabBtn3,  tabBtn4; // 各選項卡容器（15分、小時、日、其他）
    /**
     * The active tab has its click listener removed and the other three keep theirs, so tapping
     * the current tab does not reload.
     */
    public TextView tabTextView1, tabTextView2, tabTextView3, tabTextView4; // 各選項卡標籤文字
    public ImageView tabIcon1, tabIcon2, tabIcon3, tabIcon4; // 各選項卡圖示
    public View tabBg1, tabBg2, tabBg3, tabBg4; // 各選項卡背景

    // 日期選擇區域元素
    public TextView date1TextView; // 第一個日期顯示文字
    public TextView date2TextView; // 第二個日期顯示文字

    // 圖表標籤元素
    public TextView xAxisLabelView;   // X軸標籤顯示文字
    public TextView yAxisLabelView; // Y軸標籤顯示文字

    // 顏色資源
    public int primaryColor = Color.argb(255, 2, 129, 116); // 主要顏色（深綠色）
    public int whiteColor = Color.rgb(255, 255, 255);      // 白色（左軸格線顏色）
    public int barColor1 = Color.rgb(255, 192, 100);     // 第一組資料顏色（橘黃色）
    public int barColor2 = Color.rgb(0, 120, 110);       // 第二組資料顏色（深綠色）

    // 應用程序全域變數 - 存取共用資源和方法
    public GlobalVariable app;
    // 查詢和資料狀態變數
    public String queryType; // 當前查詢類型（quater=15分, hour=小時, daily=日, others=其他）

    /**
     * Stored as yyyyMM (six digits). It goes into the request as `date1` for the daily mode;
     * `onClick` and `showMonthPicker` slice it for display.
     */
    public String monthStartDate; // 月起始日期字串
    public String monthEndDate; // 月結束日期字串
    /**
     * Stored as yyyyMMdd (eight digits). It goes into the request as `date1` for the 15-minute and
     * hourly modes; `onClick` slices characters 0-4, 4-6 and 6-8 for display.
     */
    public String hourStartDate; // 小時起始日期字串
    public String hourEndDate; // 小時結束日期字串
    /**
     * Compared with the first eight characters of each daily item's `startTime` to find
     * `todayIndexValue`.
     */
    public String currentDate; // 昨日日期字串（yyyyMMdd）
    public String customNo; // 用戶編號

    // 圖表日期控制項
    public TextView date1ZoneTextView, date2ZoneTextView, kwhInfoZone1TextView, kwhInfoZone2TextView, otKwhInfoZone1TextView, otKwhInfoZone2TextView; // 日期與電度顯示區域
    public RelativeLayout kwhBgZone1, kwhBgZone2, otKwhBgZone1, otKwhBgZone2; // 度數背景區域
    public LinearLayout cpChartInfoZone1, cpChartInfoZone2; // 圖表資訊區域
    public FrameLayout cpLineChartZone; // 圖表區域

    public ArrayList<String> tempList = new ArrayList<>();

    // 用電資訊顯示元素
    public TextView kwCp2Info1TextView, kwCp2Info2TextView;

    public ImageView cpSameTitleImage; // 同區域標題圖示
    public TextView cpInfo2Title2TextView, cpInfo2Title3TextView, cpSameTitleTextView; // 資訊標題文字
    public TextView cpNote1TextView, cpNote2TextView; // 備註文字
    public LinearLayout cpInfo1Zone, cpInfo2Zone; // 用電資訊區域
    /**
     * `monthLabels` (yyyy/MM) and `monthValues` (yyyy-MM) are index-aligned. Index 0 is the
     * current month and higher indices go back in time, so a picker index selects both.
     */
    public String[] monthLabels, monthValues, yearLabels, yearValues; // 年月資料陣列
    /**
     * Indexed by `Calendar.DAY_OF_WEEK - 1`, because Calendar numbers Sunday as 1.
     */
    public String[] weekdayNames = {"日", "一", "二", "三", "四", "五", "六"}; // 星期名稱陣列
    /**
     * One index shared by both month fields, so the picker opens on whichever month was last
     * confirmed in either field.
     */
    public int monthPickerIndex = 0; // 月份選擇器索引
    public int todayIndex = 0; // 今日索引
    /**
     * Written by `buildCpLineData` when a daily item matches `currentDate`. If no item matches, it
     * keeps the value from an earlier load.
     */
    public int todayIndexValue = 0; // 今日索引值

    /**
     * Stays true for the life of this fragment instance, so a server hint appears at most once per
     * instance, however many reloads follow.
     */
    public boolean hintShown = false; // 標記是否已顯示過提示訊息

    public ImageView infoBtn; // 資訊按鈕

    /**
     * 日期選擇器響應監聽器
     * 當用戶選擇完日期後，使用此回調處理日期變更事件
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        /**
         * 日期設定回調方法
         * @param datePicker 觸發事件的DatePicker物件
         * @param year 選擇的年份
         * @param month 選擇的月份（0-11）
         * @param day 選擇的日期
         */
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // 格式化月份（Calendar中月份從0開始計算，需要+1）和日期（確保兩位數格式）
            String monthStr = (month + 1) < 10 ? ("0" + (month + 1)) : ((month + 1) + "");
            // Pads single-digit values to two digits, so the stored string is always eight
            // characters, e.g. day 7 becomes "07".
            String dayStr = day < 10 ? ("0" + day) : ("" + day);

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            calendar.get(Calendar.DAY_OF_WEEK);

            // 取得日期選擇器的標記，用於識別是哪個日期選擇器
            String tag = (String) datePicker.getTag();

            // The tag was attached in `showDatePicker`: "2" writes the first date and "3" the
            // second. Any other tag leaves the state unchanged and does not reload.
            if ("2".equals(tag)) {
                // 選擇第一個日期
                hourStartDate = "" + year + monthStr + dayStr;
                // The display uses yyyy/MM/dd, while the stored field keeps the yyyyMMdd form that
                // the request needs.
                date1TextView.setText("" + year + "/" + monthStr + "/" + dayStr);
                // Passing null keeps the current customer number and reloads whichever mode
                // `queryType` names.
                refreshChart(null);
            } else if ("3".equals(tag)) {
                // 選擇第二個日期
                hourEndDate = "" + year + monthStr + dayStr;
                date2TextView.setText("" + year + "/" + monthStr + "/" + dayStr);
                refreshChart(null);
            }
        }
    };

    /**
     * Fragment生命周期方法 - 視圖創建
     * @param inflater 用於填充佈局的布局填充器
     * @param container 父視圖容器
     * @param savedInstanceState 之前保存的狀態
     * @return 返回要顯示的根視圖
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment framework adds the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_ami_tab2_v3, container, false);

        // 初始化所有視圖元件和控制項
        initViews();

        // 記錄使用事件
        app.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-用電比較");

        return rootView;
    }

    // 生命週期回呼，僅呼叫父類別
    @Override
    public void onResume() {
        super.onResume();
    }

    // 生命週期回呼，僅呼叫父類別
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 初始化所有視圖元件和控制項
     */
    private void initViews() {
        // 初始化全域應用變數
        app = (GlobalVariable) getActivity().getApplicationContext();

        // Both dialogs are built once here and reused for every request; `loadChartData` shows and
        // dismisses `loadingDialog` on each load.
        loadingDialog = app.createProgressDialog(getActivity(), loadingDialog);
        errorDialog = app.createProgressDialogWithText(getActivity(), errorDialog);

        // 初始化資訊按鈕並設置點擊監聽器
        infoBtn = rootView.findViewById(R.id.info_btn);
        // From here on `app` must be non-null, since the code below and every later method call
        // into it for dp conversion and dialogs.
        infoBtn.setOnClickListener(this);
        // Matches tab 1 being the default, which is why tab 1 gets no click listener further down.
        queryType = "quater";
        cpLineChart = rootView.findViewById(R.id.cpLineChart); // 主要圖表
        cpLineChart2 = rootView.findViewById(R.id.cpLineChart2); // 次要圖表

        // 設置圖表的最大高亮顯示距離
        cpLineChart.setMaxHighlightDistance(20F);
        // A touch farther than 20 dp from a data point does not highlight anything on either
        // chart.
        cpLineChart2.setMaxHighlightDistance(20F);

        cpLineChartZone = rootView.findViewById(R.id.cpLineChart_zone); // 圖表區域容器
        cpChartInfoZone1 = rootView.findViewById(R.id.cp_chartInfo_zone1); // 圖表資訊區域1
        cpChartInfoZone2 = rootView.findViewById(R.id.cp_chartInfo_zone2); // 圖表資訊區域2

        // 選項卡按鈕初始化（第一個選項卡預設已選取，不設點擊監聽）
        tabBtn1 = rootView.findViewById(R.id.tab_btn1);
        tabBtn2 = rootView.findViewById(R.id.tab_btn2);
        tabBtn3 = rootView.findViewById(R.id.tab_btn3);
        tabBtn4 = rootView.findViewById(R.id.tab_btn4);

        // Only tabs 2-4 are clickable at first; each tab branch in `onClick` moves the null
        // listener to the newly selected tab.
        tabBtn2.setOnClickListener(this);
        tabBtn3.setOnClickListener(this);
        tabBtn4.setOnClickListener(this);

        tabTextView1 = rootView.findViewById(R.id.tab_textView1);
        tabTextView2 = rootView.findViewById(R.id.tab_textView2);
        tabTextView3 = rootView.findViewById(R.id.tab_textView3);
        tabTextView4 = rootView.findViewById(R.id.tab_textView4);

        tabIcon1 = rootView.findViewById(R.id.tab_icon1);
        tabIcon2 = rootView.findViewById(R.id.tab_icon2);
        tabIcon3 = rootView.findViewById(R.id.tab_icon3);
        tabIcon4 = rootView.findViewById(R.id.tab_icon4);

        tabBg1 = rootView.findViewById(R.id.tab_bg1);
        tabBg2 = rootView.findViewById(R.id.tab_bg2);
        tabBg3 = rootView.findViewById(R.id.tab_bg3);
        tabBg4 = rootView.findViewById(R.id.tab_bg4);

        date1TextView = rootView.findViewById(R.id.date1_cp_textView);
        date2TextView = rootView.findViewById(R.id.date2_cp_textView);
        date1TextView.setOnClickListener(this);
        date2TextView.setOnClickListener(this);
        primaryColor = getResources().getColor(R.color.default_green);
        xAxisLabelView = rootView.findViewById(R.id.lineCPXasix_textView);
        yAxisLabelView = rootView.findViewById(R.id.lineCPYasix_textView);
        xAxisLabelView.setTextColor(primaryColor);
        yAxisLabelView.setTextColor(primaryColor);
        // Both axis captions use the same 8 sp base size after scaling by `DisplayUtil`.
        xAxisLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), 8));
        yAxisLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), 8));
        Drawable drawable = getResources().getDrawable(
                R.drawable.ami_line1_round);
        // `setCompoundDrawables` draws a drawable at its bounds, so without `setBounds` the icon
        // has zero size. The marker icons get 10 dp squares.
        drawable.setBounds(0, 0, app.dpToPx(getActivity(),10), app.dpToPx(getActivity(),10));
        Drawable drawable1 = getResources().getDrawable(
                R.drawable.ami_line2_round);
        drawable1.setBounds(0, 0, app.dpToPx(getActivity(),10), app.dpToPx(getActivity(),10));

        Drawable drawable2 = getResources().getDrawable(
                R.drawable.icon_calendar_silhouette_v3);
        drawable2.setBounds(0, 0, app.dpToPx(getActivity(),15), app.dpToPx(getActivity(),15));
        // The line-color marker goes on the left and the calendar icon on the right. Both fields
        // share the one calendar `Drawable` instance.
        date1TextView.setCompoundDrawables(drawable, null, drawable2, null);
        date2TextView.setCompoundDrawables(drawable1, null, drawable2, null);
        date1TextView.setCompoundDrawablePadding(app.dpToPx(getActivity(),5));
        date2TextView.setCompoundDrawablePadding(app.dpToPx(getActivity(),5));

        // Without arguments `customNo` stays null, and that null is put into the request
        // parameters until `updateCustomNo` supplies a number.
        if (getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }

        cpSeekBar = rootView.findViewById(R.id.sb_cp);

        date1ZoneTextView = rootView.findViewById(R.id.date_zone1_textView);
        date2ZoneTextView = rootView.findViewById(R.id.date_zone2_textView);
        kwhInfoZone1TextView = rootView.findViewById(R.id.kwhInfo_zone1_textView);
        kwhInfoZone2TextView = rootView.findViewById(R.id.kwhInfo_zone2_textView);
        otKwhInfoZone1TextView = rootView.findViewById(R.id.ot_kwhInfo_zone1_textView);
        otKwhInfoZone2TextView = rootView.findViewById(R.id.ot_kwhInfo_zone2_textView);
        kwhBgZone1 = rootView.findViewById(R.id.kwh_bg_zone1);
        kwhBgZone2 = rootView.findViewById(R.id.kwh_bg_zone2);
        otKwhBgZone1 = rootView.findViewById(R.id.ot_kwh_bg_zone1);
        otKwhBgZone2 = rootView.findViewById(R.id.ot_kwh_bg_zone2);
        cpInfo1Zone = rootView.findViewById(R.id.cp_info1_zone);
        cpInfo2Zone = rootView.findViewById(R.id.cp_info2_zone);
        kwCp2Info1TextView = rootView.findViewById(R.id.kw_cp2_info1_textView);
        kwCp2Info2TextView = rootView.findViewById(R.id.kw_cp2_info2_textView);
        cpInfo2Title2TextView = rootView.findViewById(R.id.cp_info2_title2_textView);
        cpInfo2Title3TextView = rootView.findViewById(R.id.cp_info2_title3_textView);
        cpSameTitleTextView = rootView.findViewById(R.id.cp_same_title_textView);
        cpSameTitleImage = rootView.findViewById(R.id.cp_same_title_imageView);
        cpNote1TextView = rootView.findViewById(R.id.cp_note1_textView);
        cpNote2TextView = rootView.findViewById(R.id.cp_note2_textView);

        // Must run before `refreshChart` below, because `loadChartData` sends the date strings
        // these two set. `initDefaultDates` also writes to the date TextViews, so it must come
        // after they are looked up.
        initMonthRanges();
        initDefaultDates();
        TextView kwLineIcon1TextView = rootView.findViewById(R.id.kw_cp2_icon1_textView);
        Drawable kwLineIcon1Drawable = getResources().getDrawable(
                R.drawable.ami_line1_round);
        kwLineIcon1Drawable.setBounds(0, 0, app.dpToPx(getActivity(),10), app.dpToPx(getActivity(),10));
        kwLineIcon1TextView.setCompoundDrawables(kwLineIcon1Drawable, null, null, null);

        TextView kwLineIcon2TextView = rootView.findViewById(R.id.kw_cp2_icon2_textView);
        Drawable kwLineIcon2Drawable = getResources().getDrawable(
                R.drawable.ami_line2_round);
        kwLineIcon2Drawable.setBounds(0, 0, app.dpToPx(getActivity(),10), app.dpToPx(getActivity(),10));
        kwLineIcon2TextView.setCompoundDrawables(kwLineIcon2Drawable, null, null, null);
        kwLineIcon1TextView.setCompoundDrawablePadding(app.dpToPx(getActivity(),10));
        kwLineIcon2TextView.setCompoundDrawablePadding(app.dpToPx(getActivity(),10));
        // Each note gets its number span and is then hidden; no mode in `loadChartData` makes them
        // visible again.
        setNoteTexts(R.array.ami_cp_info_note);

        // First load, in the 15-minute mode with the customer number from the arguments.
        refreshChart(null);
    }

    /**
     * 初始化月份範圍資料
     * 生成月份和年份的數據數組（從2020年到當前日期）
     */
    private void initMonthRanges() {
        // 初始化日曆物件
        Calendar calendar = Calendar.getInstance();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY); // 獲取當前小時
        // The base date moves back one day, so `currentDate` is yesterday; across a month or year
        // boundary, Calendar rolls the month and year back too.
        calendar.add(Calendar.DAY_OF_MONTH, -1); // 將基準日期設為昨日

        // 獲取年、月、日、星期幾
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // 格式化月份和日期字串
        String monthStr = (month + 1) < 10 ? ("0" + (month + 1)) : ((month + 1) + "");
        String dayStr = day < 10 ? ("0" + day) : ("" + day);

        // 設置昨日日期
        currentDate = "" + year + monthStr + dayStr;

        // 初始化月份標籤和值列表
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        // The two month lists are filled together, so they stay the same length and index-aligned.
        ArrayList<String> monthsList = new ArrayList<>();
        ArrayList<String> monthsValuedList = new ArrayList<>();

        // 初始化年份標籤和值列表
        SimpleDateFormat yearformat = new SimpleDateFormat("yyyy");
        ArrayList<String> yearsList = new ArrayList<>();
        ArrayList<String> yearsValuedList = new ArrayList<>();

        // 從當前日期開始，向前生成月份和年份列表
        Calendar calendarTmp = Calendar.getInstance();

        // 先添加當前月份
        String value = format.format(calendarTmp.getTime());
        // Turns the yyyy-MM value into the yyyy/MM label, e.g. "yyyy-MM" splits at the dash and
        // rejoins with a slash.
        String str = value.split("-")[0] + "/" + value.split("-")[1];
        monthsValuedList.add(value);
        monthsList.add(str);

        // 添加當前年份
        yearsValuedList.add(yearformat.format(calendarTmp.getTime()));
        yearsList.add(yearformat.format(calendarTmp.getTime()) + "年");

        // 向前生成歷史月份和年份數據
        while (true) {
            // Each pass steps back one month from the current month. The loop ends at the first
            // month whose year is below 2020, so the earliest entry kept is the first month of
            // 2020.
            calendarTmp.add(Calendar.MONTH, -1); // 減少一個月

            // 獲取當前日曆的年份（yyyy）
            String len = yearformat.format(calendarTmp.getTime());
            // 獲取當前日曆的月份（yyyy-MM）
            value = format.format(calendarTmp.getTime());
            // 格式化顯示字串
            str = value.split("-")[0] + "/" + value.split("-")[1];

            // 早於2020年即停止
            if (Integer.parseInt((value.split("-")[0])) < 2020) {
                break;
            } else {
                // Labels and values are added after the year check, so the month that ends the
                // loop is not stored.
                monthsList.add(str);
                monthsValuedList.add(value);

                // Prevents a duplicate year entry, since twelve months share each year. The result
                // is one entry per year, newest first.
                if (!yearsValuedList.contains(len)) {
                    yearsValuedList.add(len);
                    yearsList.add(len + "年");
                }
            }
        }

        // 將ArrayList轉換為字串數組，供選擇器使用
        monthLabels = monthsList.toArray(new String[monthsList.size()]);
        monthValues = monthsValuedList.toArray(new String[monthsValuedList.size()]);
        yearLabels = yearsList.toArray(new String[yearsList.size()]);
        yearValues = yearsValuedList.toArray(new String[yearsValuedList.size()]);

        monthsList.toString();
        monthsValuedList.toString();
    }

    /**
     * 顯示日期選擇器對話框
     * 根據當前時間動態設定可選日期範圍（凌晨6點前只能選到昨日）
     * @param value 日期的標識值（"2"=第一個日期，"3"=第二個日期）
     */
    private void showDatePicker(String value) {
        // 獲取當前時間
        Calendar calendar = Calendar.getInstance();
        // The hour of the current time decides whether today can be picked.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // 建立選擇器可選日期範圍
        Calendar selectCalendar_Maximum = Calendar.getInstance(); // 最大可選日期
        Calendar selectCalendar_Minimum = Calendar.getInstance(); // 最小可選日期

        // 若當前時間小於6點，則禁止選擇今日
        if (hour < 6) {
            // Before 06:00 the latest selectable day is yesterday. For example, at 05:59 today is
            // excluded, and at 06:00 it is allowed.
            selectCalendar_Maximum.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            // Adding zero days keeps today as the maximum.
            selectCalendar_Maximum.add(Calendar.DAY_OF_MONTH, 0);
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The dialog opens on today's date. `dateSetListener` receives the result and reads the
        // tag set below.
        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(),
                R.style.calendar_dialog_theme_v3,
                dateSetListener, year, month, day);
        // 設置最小可選日期限制
        selectCalendar_Minimum.set(2020, 0, 1);
        // Calendar month 0 is January, so January 1, 2020 is the earliest selectable day; this
        // matches the lower bound `initMonthRanges` uses.
        pickerDialog.getDatePicker().setMinDate(selectCalendar_Minimum.getTimeInMillis());
        pickerDialog.getDatePicker().setMaxDate(selectCalendar_Maximum.getTimeInMillis());
        // The tag tells the shared listener which of the two dates to overwrite.
        pickerDialog.getDatePicker().setTag(value);
        pickerDialog.show();
    }

    /**
     * 加載圖表數據
     * 根據查詢類型從API獲取數據並更新圖表
     * @param type 查詢類型（quater=15分, hour=小時, daily=日, others=其他）
     * @param xLabelsSize X軸標籤數量
     * @param visibleXRangeMaximum 可見X軸範圍的最大值
     */
    public final void loadChartData(String type, int xLabelsSize, int visibleXRangeMaximum) {
        // Both charts start visible; each mode branch below then hides the one it does not use.
        cpLineChartZone.setVisibility(View.VISIBLE);
        cpLineChart.setVisibility(View.VISIBLE);
        cpLineChart2.setVisibility(View.VISIBLE);
        // 構建API請求參數
        Map<String, String> params = new HashMap<>();

        // The customer number goes into every request, whatever the mode.
        params.put("custNo", customNo);
        // These reset steps clear state left by the "others" mode before the branches below decide
        // what to show.
        cpInfo2Title2TextView.setVisibility(View.GONE);
        cpInfo2Title3TextView.setVisibility(View.GONE);
        yAxisLabelView.setVisibility(View.VISIBLE);
        // 根據查詢類型設置日期參數和顯示設定
        if (type.contains("quater") || type.contains("hour")) {
            // 15分鐘或小時查詢設定
            cpLineChart2.setVisibility(View.GONE);
            // The branches test `type`, while the margin below reads `queryType`; every caller
            // passes matching values for the two.
            xAxisLabelView.setText("時間");
            // The 15-minute and hourly modes send the full yyyyMMdd days; the daily mode sends
            // yyyyMM months.
            params.put("date1", hourStartDate);
            params.put("date2", hourEndDate);
            cpInfo1Zone.setVisibility(View.VISIBLE);
            cpInfo2Zone.setVisibility(View.GONE);
            cpInfo2Title2TextView.setVisibility(View.GONE);
            cpChartInfoZone1.setVisibility(View.VISIBLE);
            cpNote1TextView.setVisibility(View.GONE);
            cpNote2TextView.setVisibility(View.GONE);
            cpChartInfoZone2.setVisibility(View.GONE);
        } else if (type.equals("daily")) {
            // 日查詢設定
            cpLineChart2.setVisibility(View.GONE);
            xAxisLabelView.setText("日期");
            params.put("date1", monthStartDate);
            params.put("date2", monthEndDate);
            cpInfo1Zone.setVisibility(View.VISIBLE);
            cpInfo2Zone.setVisibility(View.GONE);
            cpChartInfoZone1.setVisibility(View.VISIBLE);
            cpNote1TextView.setVisibility(View.GONE);
            cpNote2TextView.setVisibility(View.GONE);
            cpChartInfoZone2.setVisibility(View.GONE);
        } else if (type.equals("others")) {
            // 其他查詢設定 - 同區域/同行業比較
            cpInfo2Title2TextView.setVisibility(View.VISIBLE);
            // The main chart is hidden here. `renderIndustryChart` later decides whether
            // `cpLineChart2` or the bar comparison appears.
            cpLineChart.setVisibility(View.GONE);
            cpInfo1Zone.setVisibility(View.GONE);
            cpInfo2Zone.setVisibility(View.VISIBLE);
            cpChartInfoZone1.setVisibility(View.GONE);
            cpNote1TextView.setVisibility(View.GONE);
            cpNote2TextView.setVisibility(View.GONE);
            cpChartInfoZone2.setVisibility(View.VISIBLE);
            xAxisLabelView.setText("月份");
            yAxisLabelView.setVisibility(View.GONE);
        }
        // The x-axis caption sits 10 dp above the bottom in the "others" mode and 21 dp in every
        // other mode.
        FrameLayout.LayoutParams pmp = (FrameLayout.LayoutParams) xAxisLabelView.getLayoutParams();
        pmp.bottomMargin = app.dpToPx(getActivity(),queryType.equals("others") ? 10: 21);
        xAxisLabelView.setLayoutParams(pmp);

        // 顯示載入進度條
        loadingDialog.show();

        // POSTs with the stored access token. The handler callbacks below run when the request
        // ends, and either way the loading dialog is dismissed.
        new RequestTask().execute("POST",
                "api/ami/compare/" + type,
                app.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            // A `code` of 1 means success. Any other code shows the server's
                            // `message` text instead of rendering.
                            if ((int) map.get("code") == 1) {
                                // A `data` value that prints as "null" skips rendering entirely,
                                // leaving the previous chart content in place.
                                if (!map.get("data").toString().equals("null")) {
                                    Map data = (Map) map.get("data");

                                    // 檢查並顯示後端返回的提示訊息（只顯示一次）
                                    String hintMsg = String.valueOf(data.get("hintMsg"));
                                    // The hint is shown only when the key is present and its text
                                    // is not empty.
                                    if (data.containsKey("hintMsg") &&
                                            !"".equals(hintMsg)) {
                                        if (!hintShown) {
                                            app.showSimpleErrorDialog(getActivity(), hintMsg);
                                            hintShown = true;
                                        }
                                    }

                                    // 根據查詢類型渲染不同的圖表
                                    if (type.equals("others")) {
                                        // 同區域/同行業比較圖表
                                        renderIndustryChart(data);
                                    } else {
                                        // 用電比較圖表
                                        renderCpChart(data, visibleXRangeMaximum);
                                    }
                                }
                            } else {
                                // API返回錯誤，顯示錯誤訊息
                                app.showSimpleErrorDialog(getActivity(), map.get("message").toString());
                            }
                        } catch (Exception e) {
                            // Any exception while rendering shows the generic error dialog, unless
                            // the fragment has left its page by then. The loading dialog is still
                            // dismissed below.
                            Log.getStackTraceString(e);
                            // `getResources()` throws once the fragment is detached, so the
                            // generic error is shown only while it is still attached.
                            if (isAdded()) {
                                app.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        // Placed after the try/catch so the dialog closes after success, after an
                        // error code and after a caught exception.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        // A login timeout only closes the loading dialog; nothing is rendered.
                        loadingDialog.dismiss();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Tab cases restyle the tabs and reload, and date
        // cases open the matching picker.
        switch (v.getId()) {
            case R.id.info_btn:
                // The `ami_info_note` array must hold at least three entries, because indices 0-2
                // are read below.
                final String[] notesArry = getResources().getStringArray(R.array.ami_info_note);

                // 顯示用電資訊說明對話框
                final AlertDialog infoAlDialog = new
                        AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                infoAlDialog.setCancelable(false);  // 禁止取消操作
                // The dialog is shown before its window content is replaced, because showing it is
                // what installs its default layout; the custom view is set afterwards so it is not
                // overwritten.
                infoAlDialog.show();

                // 創建自訂對話框內容
                LayoutInflater infoDialogInflater = getActivity().getLayoutInflater();
                View infoDialogView = infoDialogInflater.inflate(R.layout.layout_ami_note_dialog_v3, null);
                infoAlDialog.getWindow().setContentView(infoDialogView);

                TextView infoTextView1 = infoDialogView.findViewById(R.id.note1_textView);
                TextView infoTextView2 = infoDialogView.findViewById(R.id.note2_textView);
                TextView infoTextView3 = infoDialogView.findViewById(R.id.note3_textView);

                // 以編號樣式構建各項說明
                SpannableStringBuilder infoSpanText1 = new SpannableStringBuilder();
                String note1 = notesArry[0];
                infoSpanText1.append(note1);
                // Builds an `OrderSpan` with ordinal 1 and a 10 dp value converted by
                // `ImageTool.dip2px`, covering the whole note.
                OrderSpan span1 = new OrderSpan(1,  ImageTool.dip2px(getActivity(), 10));
                infoSpanText1.setSpan(span1, 0, note1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                SpannableString spanString1 = new SpannableString(infoSpanText1);
                infoTextView1.setText(spanString1);

                String note2 = notesArry[1];
                SpannableStringBuilder infoSpanText2 = new SpannableStringBuilder();
                infoSpanText2.append(note2);
                OrderSpan span2 = new OrderSpan(2, ImageTool.dip2px(getActivity(), 10));
                infoSpanText2.setSpan(span2,0, note2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The resource text must contain this exact phrase. If it does not, `indexOf`
                // returns -1 and the color span gets an invalid range.
                int info2ColorIndex = note2.indexOf("僅供貴戶參考，以利貴戶瞭解各時段的用電情形，無涉電費計收");
                infoSpanText2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), info2ColorIndex, info2ColorIndex + ("僅供貴戶參考，以利貴戶瞭解各時段的用電情形，無涉電費計收").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString spanString2 = new SpannableString(infoSpanText2);
                infoTextView2.setText(spanString2);

                String note3 = notesArry[2];
                SpannableStringBuilder infoSpanText3 = new SpannableStringBuilder();
                infoSpanText3.append(note3);
                OrderSpan span3 = new OrderSpan(3, ImageTool.dip2px(getActivity(), 10));
                infoSpanText3.setSpan(span3,0, note3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                SpannableString spanString3 = new SpannableString(infoSpanText3);
                infoTextView3.setText(spanString3);

                LinearLayout infoOk_btn = infoDialogView.findViewById(R.id.ok_btn);
                infoOk_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoAlDialog.dismiss();
                    }
                });
                break;

            // Each tab case follows the same steps: make its own tab dark, white and iconed and
            // the others gray, drop its own listener, set `queryType`, update the date fields and
            // reload.
            case R.id.tab_btn1: // 15分鐘查詢選項
                tabTextView1.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView3.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView4.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabIcon3.setVisibility(View.INVISIBLE);
                tabIcon4.setVisibility(View.INVISIBLE);

                // With no listener, tapping the selected tab again does nothing until another tab
                // is chosen.
                tabBtn1.setOnClickListener(null);
                tabBtn2.setOnClickListener(this);
                tabBtn3.setOnClickListener(this);
                tabBtn4.setOnClickListener(this);

                infoBtn.setVisibility(View.VISIBLE);
                queryType = "quater";
                // Assumes `hourStartDate` holds eight digits, as `initDefaultDates` and
                // `onDateSet` write it.
                date1TextView
                        .setText(hourStartDate.substring(0, 4) + "/" + hourStartDate.substring(4, 6) + "/" + hourStartDate.substring(6, 8));
                date2TextView
                        .setText(hourEndDate.substring(0, 4) + "/" + hourEndDate.substring(4, 6) + "/" + hourEndDate.substring(6, 8));
                // The arguments are 24 for the label count and 12 for how many x positions are
                // visible at once.
                loadChartData("quater", 24, 12);
                break;

            case R.id.tab_btn2: // 小時查詢選項
                tabTextView2.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView3.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView4.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabIcon3.setVisibility(View.INVISIBLE);
                tabIcon4.setVisibility(View.INVISIBLE);

                tabBtn2.setOnClickListener(null);
                tabBtn1.setOnClickListener(this);
                tabBtn3.setOnClickListener(this);
                tabBtn4.setOnClickListener(this);

                infoBtn.setVisibility(View.VISIBLE);
                queryType = "hour";
                date1TextView
                        .setText(hourStartDate.substring(0, 4) + "/" + hourStartDate.substring(4, 6) + "/" + hourStartDate.substring(6, 8));
                date2TextView
                        .setText(hourEndDate.substring(0, 4) + "/" + hourEndDate.substring(4, 6) + "/" + hourEndDate.substring(6, 8));
                loadChartData("hour", 24, 12);
                break;

            case R.id.tab_btn3: // 日查詢選項
                tabTextView3.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView4.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg3.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg4.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon3.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabIcon4.setVisibility(View.INVISIBLE);

                tabBtn3.setOnClickListener(null);
                tabBtn1.setOnClickListener(this);
                tabBtn2.setOnClickListener(this);
                tabBtn4.setOnClickListener(this);

                infoBtn.setVisibility(View.VISIBLE);
                queryType = "daily";
                // In the daily mode the fields show months, taken from the yyyyMM strings.
                date1TextView.setText(monthStartDate.substring(0, 4) + "/" + monthStartDate.substring(4, 6));
                date2TextView.setText(monthEndDate.substring(0, 4) + "/" + monthEndDate.substring(4, 6));
                // The daily mode shows 7 positions at a time, so about a week of days fits the
                // view.
                loadChartData("daily", 24, 7);
                break;

            case R.id.tab_btn4: // 其他（同區域/同行業）查詢選項
                tabTextView4.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabTextView3.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg4.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg3.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon4.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabIcon3.setVisibility(View.INVISIBLE);

                tabBtn4.setOnClickListener(null);
                tabBtn1.setOnClickListener(this);
                tabBtn2.setOnClickListener(this);
                tabBtn3.setOnClickListener(this);

                // The info dialog explains the time-based modes, so its button is hidden in the
                // "others" mode.
                infoBtn.setVisibility(View.GONE);
                queryType = "others";
                // The date fields are not changed here; they still show the previous mode's
                // values.
                loadChartData("others", 12, 6);
                break;
            case R.id.date1_cp_textView:
                // The 15-minute and hourly modes open the day picker and the daily mode opens the
                // month picker; in the "others" mode a tap does nothing.
                if ("quater".equals(queryType) || "hour".equals(queryType)) {
                    showDatePicker("2");
                } else if ("daily".equals(queryType)) {
                    showMonthPicker("2");
                }
                break;
            case R.id.date2_cp_textView:
                if ("quater".equals(queryType) || "hour".equals(queryType)) {
                    showDatePicker("3");
                } else if ("daily".equals(queryType)) {
                    showMonthPicker("3");
                }
                break;
            // Sets `queryType` to "hour" and reloads without restyling the tabs.
            case R.id.rb_day2:
                // 小時查詢選項
                queryType = "hour";
                date1TextView
                        .setText(hourStartDate.substring(0, 4) + "/" + hourStartDate.substring(4, 6) + "/" + hourStartDate.substring(6, 8));
                date2TextView
                        .setText(hourEndDate.substring(0, 4) + "/" + hourEndDate.substring(4, 6) + "/" + hourEndDate.substring(6, 8));
                loadChartData("hour", 24, 12);
                break;

            // Sets `queryType` to "quater" and reloads without restyling the tabs.
            case R.id.rb_hour2:
                // 15分鐘查詢選項
                queryType = "quater";
                date1TextView
                        .setText(hourStartDate.substring(0, 4) + "/" + hourStartDate.substring(4, 6) + "/" + hourStartDate.substring(6, 8));
                date2TextView
                        .setText(hourEndDate.substring(0, 4) + "/" + hourEndDate.substring(4, 6) + "/" + hourEndDate.substring(6, 8));
                loadChartData("quater", 24, 12);
                break;

            // Sets `queryType` to "daily" and reloads with month-formatted date fields, without
            // restyling the tabs.
            case R.id.rb_month2:
                // 日查詢選項
                queryType = "daily";
                date1TextView.setText(monthStartDate.substring(0, 4) + "/" + monthStartDate.substring(4, 6));
                date2TextView.setText(monthEndDate.substring(0, 4) + "/" + monthEndDate.substring(4, 6));

                loadChartData("daily", 24, 7);
                break;

            // Sets `queryType` to "others" and reloads without restyling the tabs.
            case R.id.rb_other:
                // 其他查詢選項
                queryType = "others";
                loadChartData("others", 12, 6);
                break;
        }
    }

    /**
     * Fills the summary row for the two periods, sizes the two total bars, configures and fills
     * `cpLineChart`, and wires the seek bar to scroll it. Returns the same chart instance it draws
     * into.
     */
    public final LineChart renderCpChart(Map data, int visibleXRangeMaximum) {
        // The dates shown in the summary row come from the server's `request` echo, not from the
        // local date fields.
        final Map requestMap = (Map) data.get("request");

        String date1 = requestMap.get("date1").toString();
        String date2 = requestMap.get("date2").toString();

        // The 15-minute and hourly modes need eight-character dates; the daily mode needs six.
        if (queryType.contains("quater") || queryType.equals("hour")) {
            date1ZoneTextView.setText(date1.substring(0, 4) + "/" + date1.substring(4, 6) + "/" + date1.substring(6, 8));
            date2ZoneTextView.setText(date2.substring(0, 4) + "/" + date2.substring(4, 6) + "/" + date2.substring(6, 8));
        } else if (queryType.equals("daily")) {
            date1ZoneTextView.setText(date1.substring(0, 4) + "/" + date1.substring(4, 6));
            date2ZoneTextView.setText(date2.substring(0, 4) + "/" + date2.substring(4, 6));
        }
        // Each total passes through its string form to float; a missing key throws, and
        // `loadChartData`'s catch reports that.
        final float total1 = Float.valueOf(String.valueOf(data.get("totoal1").toString()));
        final float total2 = Float.valueOf(String.valueOf(data.get("totoal2").toString()));
        // Rounds half up to two decimals, e.g. 0.125 becomes 0.13.
        kwhInfoZone1TextView.setText(new BigDecimal(total1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        kwhInfoZone2TextView.setText(new BigDecimal(total2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());

        // The 40 dp floor keeps the smaller bar wide enough to hold its number.
        final int minWidth = app.dpToPx(getActivity(),40);

        // 用量較少的一方依比例縮短（不小於 40dp），另一方固定為 220dp
        if (total1 > total2) {
            // Posted to the view's message queue, so the width change runs after the current pass
            // on the main thread.
            kwhBgZone2.post(new Runnable() {
                @Override
                public void run() {
                    // The smaller total's bar scales against a 220 dp bar. For example, at density
                    // 2 with totals 100 and 25, the width is 440 × 0.25 = 110 px, which is above
                    // the 80 px floor; with 100 and 5 it is 22 px, raised to 80.
                    float v = app.dpToPx(getActivity(),220) * (total2 / total1);
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) kwhBgZone2.getLayoutParams();

                    // A width at or below the floor is replaced by the floor.
                    params.width = (int) v <= minWidth ? minWidth : (int) v;
                    kwhBgZone2.setLayoutParams(params);

                    params =
                            (LinearLayout.LayoutParams) kwhBgZone1.getLayoutParams();

                    params.width = app.dpToPx(getActivity(),220);
                    kwhBgZone1.setLayoutParams(params);
                }
            });
        } else {
            kwhBgZone1.post(new Runnable() {
                @Override
                public void run() {
                    // Equal totals give a ratio of 1, so both bars are 220 dp. If both totals are
                    // 0, 0/0 is NaN, which casts to 0, so bar 1 gets the floor width.
                    float v = app.dpToPx(getActivity(),220) * (total1 / total2);
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) kwhBgZone1.getLayoutParams();

                    params.width = (int) v <= minWidth ? minWidth : (int) v;
                    kwhBgZone1.setLayoutParams(params);

                    params =
                            (LinearLayout.LayoutParams) kwhBgZone2.getLayoutParams();

                    params.width = app.dpToPx(getActivity(),220);
                    kwhBgZone2.setLayoutParams(params);
                }
            });
        }


        cpLineChart.setVisibility(View.VISIBLE);
        // Clears any old data and highlights before the chart is reconfigured for the new
        // response.
        cpLineChart.clear();

        // Markers are attached before any touch, so the first tap already has a details view and a
        // round dot.
        DetailsMarkerView detailsMarkerView = new DetailsMarkerView(getActivity());
        detailsMarkerView.setChartView(cpLineChart);
        cpLineChart.setDetailsMarkerView(detailsMarkerView);
        cpLineChart.setRoundMarker(new RoundMarker(getActivity()));

        cpLineChart.notifyDataSetChanged();
        cpLineChart.fitScreen();
        cpLineChart.invalidate();

        cpLineChart.setDrawGridBackground(false);
        cpLineChart.setScaleEnabled(false);
        cpLineChart.setTouchEnabled(true);

        cpLineChart.setDragEnabled(false);
        cpLineChart.getLegend().setEnabled(false);
        cpLineChart.setDrawGridBackground(false);

        // If the chart reports no markers when a value is selected, new markers are attached and
        // the same highlight is applied again so it is drawn with them.
        cpLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight highlight) {
                if (cpLineChart.hasNoMarkers()) {
                    DetailsMarkerView detailsMarkerView = new DetailsMarkerView(getActivity());
                    detailsMarkerView.setChartView(cpLineChart);
                    cpLineChart.setDetailsMarkerView(detailsMarkerView);
                    cpLineChart.setRoundMarker(new RoundMarker(getActivity()));
                    cpLineChart.highlightValue(highlight);
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        cpLineChart.getAxisLeft().setDrawGridLines(false);
        cpLineChart.getAxisLeft().setDrawAxisLine(true);
        cpLineChart.getAxisLeft().setGridColor(whiteColor);
        cpLineChart.getAxisLeft().setTextColor(primaryColor);
        // A zero floor keeps the y axis starting at 0, even when every value is large.
        cpLineChart.getAxisLeft().setAxisMinimum(0f);
        cpLineChart.getAxisLeft().setEnabled(true);
        cpLineChart.getAxisLeft().setLabelCount(10);
        cpLineChart.getAxisRight().setDrawGridLines(false);
        cpLineChart.getAxisRight().setDrawAxisLine(false);
        cpLineChart.getAxisRight().setTextColor(Color.WHITE);
        // Only the left axis is used; the data sets below depend on LEFT.
        cpLineChart.getAxisRight().setEnabled(false);
        cpLineChart.getAxisLeft().setTextSize(10f);

        cpLineChart.getXAxis().setDrawGridLines(false);
        cpLineChart.getXAxis().setTextColor(primaryColor);
        cpLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        cpLineChart.getXAxis().setDrawAxisLine(false);
        // An empty description keeps the library's default description text from being drawn.
        Description description = new Description();
        description.setText("");
        description.setTextSize(10f);
        description.setTextColor(Color.WHITE);
        description.setPosition(app.dpToPx(getActivity(),100), app.dpToPx(getActivity(),20));
        cpLineChart.setDescription(description);

        cpLineChart.getLegend();

        LegendEntry entry1 = new LegendEntry();
        entry1.formColor = Color.argb(0, 0, 0, 0);
        entry1.label = "";

        LegendEntry entry2 = new LegendEntry();
        entry2.formColor = Color.argb(0, 0, 0, 0);
        entry2.label = "";

        // Extra space below the plot so the x labels clear the bottom edge.
        cpLineChart.setExtraBottomOffset(20f);

        ArrayList<Map<String, Object>> data1List = (ArrayList<Map<String, Object>>) data.get("data1");
        ArrayList<Map<String, Object>> data2List = (ArrayList<Map<String, Object>>) data.get("data2");

        data1List.size();
        data2List.size();
        // The longer list sets the x range, so both lines fit even when one period has more points
        // than the other.
        int maxSize = data1List.size() > data2List.size() ? data1List.size() : data2List.size();

        // `buildCpLineData` also updates `todayIndexValue` and the y caption, so it must run
        // before the daily seek-bar math below.
        cpLineChart.setData(buildCpLineData(cpLineChart, data));
        cpLineChart.getXAxis().setLabelCount(maxSize, false);
        // Caps the visible window, e.g. 12 of 96 quarter-hour points.
        cpLineChart.setVisibleXRangeMaximum(visibleXRangeMaximum);
        cpLineChart.invalidate();

        cpLineChart.getVisibleXRange();

        cpSeekBar.setVisibility(View.VISIBLE);
        // For example, 96 points with 12 visible gives a maximum of 84.
        cpSeekBar.setMax(maxSize - visibleXRangeMaximum);
        cpSeekBar.setProgress(cpSeekBar.getMax());

        int finalMaxSize = maxSize;
        cpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Because the maximum equals `finalMaxSize - visibleXRangeMaximum`, this
                // expression reduces to `progress`, so a progress of 84 puts the left edge at x =
                // 84 and shows 84-96.
                cpLineChart.moveViewToX(finalMaxSize - (cpSeekBar.getMax() - progress) - visibleXRangeMaximum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Scrolls so that `todayIndexValue` sits at the right of the 7-day window. With 61 points
        // and today at 40, the maximum is 54 and the progress is 54 - 21 + 1 = 34, which shows
        // 34-41.
        if ("daily".equals(queryType)) {
            // 延遲後將顯示範圍移至今日附近
            final int finalProgress = cpSeekBar.getMax() - (finalMaxSize - todayIndexValue) + 1;
            // `new Handler()` binds to the calling thread's looper, here the main one, and runs
            // the scroll 200 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A non-positive target first becomes 1 and then 0, so the progress really
                    // changes and `onProgressChanged` fires even when the bar already sat at 0. A
                    // positive target is set twice, and the second call changes nothing.
                    cpSeekBar.setProgress(finalProgress <= 0 ? 1 : finalProgress);
                    cpSeekBar.setProgress(finalProgress <= 0 ? 0 : finalProgress);
                }
            }, 200);
        } else {
            // The non-daily modes start at the right end, showing the latest points.
            cpSeekBar.setProgress(cpSeekBar.getMax());
            cpLineChart.moveViewToX(finalMaxSize);
        }
        cpLineChart.invalidate();
        // The custom renderer is installed after the data is in place, and
        // `LineChartRenderer4HomeAmi` takes the chart's own animator and viewport.
        cpLineChart.setRenderer(new LineChartRenderer4HomeAmi(cpLineChart, cpLineChart.getAnimator(), cpLineChart.getViewPortHandler()));

        return cpLineChart;
    }

    /**
     * 設置備註文字（根據資源數組）
     * @param notesArrayId 備註字串數組的資源ID
     */
    public final void setNoteTexts(int notesArrayId) {
        // Each string maps to the note view with the same 1-based number, so the layout needs a
        // `cp_note<n>_textView` for every array entry.
        String[] noteStrings = getResources().getStringArray(notesArrayId);

        for (int i = 0; i < noteStrings.length; i++) {
            // 備註 TextView 的 id 從1開始編號
            int noteResId = getResources().getIdentifier(
                    "cp_note" + (i + 1) + "_textView", "id", getActivity().getPackageName());
            // The id is resolved by name at run time, so a missing view gives id 0 and a null
            // `findViewById` result.
            TextView noteTextView = rootView.findViewById(noteResId);
            String noteText = noteStrings[i];
            OrderSpan noteSpan = new OrderSpan(i + 1);
            SpannableString spannableString = new SpannableString(noteText);
            spannableString.setSpan(noteSpan, 0, noteText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            noteTextView.setText(spannableString);
            // Notes start hidden; no shown code makes them visible.
            noteTextView.setVisibility(View.GONE);
        }
    }


    /**
     * Turns the response's two lists into entries, writes `title1`, `title2` and `type` into each
     * item map, and sets the y caption and x-axis formatter. The item maps become each Entry's
     * payload for the markers. Returns the cp2 set first and the cp1 set second.
     */
    public final LineData buildCpLineData(LineChart lineChart, Map data) {
        ArrayList<Map<String, Object>> data1List;
        ArrayList<Map<String, Object>> data2List;

        // The "others" mode reads the same-area lists; every other mode reads `data1` and `data2`.
        if (queryType.equals("others")) {
            data1List = (ArrayList<Map<String, Object>>) data.get("sameAreaList");
            data2List = (ArrayList<Map<String, Object>>) data.get("recordList");
        } else {
            data1List = (ArrayList<Map<String, Object>>) data.get("data1");
            data2List = (ArrayList<Map<String, Object>>) data.get("data2");
        }

        ArrayList<Entry> xVals = new ArrayList<>();
        ArrayList<Entry> xVals2 = new ArrayList<>();

        List<String> xLabels = new ArrayList<>();

        boolean showKw = false;

        // Without the flag the values are treated as energy (kWh) rather than demand (kw).
        if (data.containsKey("showKw")) {
            showKw = (boolean) data.get("showKw");

        }
        // The caption's offsets change with its text: 2 and 35 dp for kw, -8 and 50 dp for kWh.
        yAxisLabelView.setText(showKw ? "(kw)" : "度(kWh)");
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) yAxisLabelView.getLayoutParams();
        fl.leftMargin = app.dpToPx(getActivity(),showKw ? 2 : -8);
        fl.bottomMargin = app.dpToPx(getActivity(),showKw ? 35 : 50);
        yAxisLabelView.setLayoutParams(fl);

        for (int i = 0; i < data1List.size(); i++) {
            Map<String, Object> currentItem = data1List.get(i);
            // `startTime` and `endTime` must hold at least 12 characters (yyyyMMddHHmm), because
            // characters 8-12 are read below.
            String startTimeTmp = currentItem.get("startTime").toString();
            String endTimeTmp = currentItem.get("endTime").toString();

            // For example, start yyyyMMdd1415 and end yyyyMMdd1430 give "時間:14:15-14:30".
            String title1 = "時間:" +
                    startTimeTmp.substring(8, 10) + ":" + startTimeTmp.substring(10, 12) +
                    "-" +
                    endTimeTmp.substring(8, 10) + ":" + endTimeTmp.substring(10, 12);

            // 分鐘個位數為5的時段不顯示X軸標籤
            String xLabelStrTmp = startTimeTmp.substring(11, 12).contains("5") ? "" :
                    startTimeTmp.toString().substring(8, 10) + ":" + startTimeTmp.substring(10, 12);

            String kwhKey;
            int isMssingData;

            // The 15-minute data uses `kwh` with HH:mm labels, the hourly data uses `totalKwh`
            // with HH labels, and the daily data uses `totalKwh` with the day-of-month label.
            if (queryType.contains("quater")) {
                xLabels.add(xLabelStrTmp);
                kwhKey = "kwh";
            } else if (queryType.equals("hour")) {
                kwhKey = "totalKwh";
                xLabels.add(startTimeTmp.substring(8, 10) + "");
            } else if (queryType.equals("daily")) {
                kwhKey = "totalKwh";
                // Records the index of yesterday's point, which `renderCpChart` uses to scroll the
                // daily view.
                if (currentDate.equals(startTimeTmp.substring(0, 8))) {
                    todayIndexValue = i;
                }
                int year = Integer.parseInt(startTimeTmp.substring(0, 4));
                int month = Integer.parseInt(startTimeTmp.substring(4, 6));
                int day = Integer.parseInt(startTimeTmp.substring(6, 8));
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month - 1, day);
                int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                String dayOfWeek = weekdayNames[weekday -1 ];
                // `day` is parsed as an int, so "07" becomes the label "7".
                String dayStr = day + "";
                // The daily mode replaces the time title with the month and day, e.g. "日期:03/07"
                // for startTime yyyy0307.
                title1 = "日期:" + startTimeTmp.substring(4, 6) + "/" + startTimeTmp.substring(6, 8);
                xLabels.add(dayStr);
            } else {
                kwhKey = "kwh";
            }

            // A missing key gives the string "null", which `Float.valueOf` rejects, so the load
            // ends in `loadChartData`'s catch.
            final float currentKwh = Float.valueOf(String.valueOf(currentItem.get(kwhKey)));
            // The x value is the list index, so point i of each period shares an x position.
            Entry yValue = new Entry(i, currentKwh);

            currentItem.put("title1", title1);

            String title2 = showKw ? "用電需量:" + currentKwh + "(kW)" : "用電度數:" + currentKwh + "度(kWh)";

            currentItem.put("title2", title2);

            // Every item must carry `isMssingData` as an integer string.
            isMssingData = Integer.parseInt(currentItem.get("isMssingData").toString());
            if ((queryType.contains("quater") || queryType.contains("hour"))) { // daily 查詢時不更改 title2
                // A zero reading flagged as missing gets a pending-data title instead of showing
                // 0, in the 15-minute and hourly modes only.
                if (isMssingData == 1 && currentKwh == 0) {
                    currentItem.put("title2", "用電度數(用電量):資料待確認");
                }
            }

            // Tags the item with its line, cp1 for the first period and cp2 for the second, for
            // readers of the entry payload.
            currentItem.put("type", "cp1");

            yValue.setData(currentItem);

            xVals.add(yValue);
        }

        // 第二組資料較多時改以第二組資料產生X軸標籤
        if (data2List.size() > data1List.size()) {
            xLabels.clear();

        }
        for (int i = 0; i < data2List.size(); i++) {
            Map<String, Object> currentItem = data2List.get(i);
            String startTimeTmp = currentItem.get("startTime").toString();
            String endTimeTmp = currentItem.get("endTime").toString();

            String title1 = "時間:" +
                    startTimeTmp.substring(8, 10) + ":" + startTimeTmp.substring(10, 12) +
                    "-" +
                    endTimeTmp.substring(8, 10) + ":" + endTimeTmp.substring(10, 12);

            String xLabelStrTmp = startTimeTmp.substring(11, 12).contains("5") ? "" :
                    startTimeTmp.toString().substring(8, 10) + ":" + startTimeTmp.substring(10, 12);

            String kwhKey;
            int isMssingData;

            if (queryType.contains("quater")) {
                kwhKey = "kwh";
                // Labels are added only when the first loop's labels were cleared, so neither
                // list's labels are doubled.
                if (data2List.size() > data1List.size()) {
                    xLabels.add(xLabelStrTmp);
                }
            } else if (queryType.equals("hour")) {
                kwhKey = "totalKwh";
                if (data2List.size() > data1List.size()) {
                    xLabels.add(startTimeTmp.substring(8, 10) + "");
                }
            } else if (queryType.equals("daily")) {
                kwhKey = "totalKwh";
                // The second period can also set `todayIndexValue`; since this loop runs last, its
                // match wins.
                if (currentDate.equals(startTimeTmp.substring(0, 8))) {
                    todayIndexValue = i;
                }
                int year = Integer.parseInt(startTimeTmp.substring(0, 4));
                int month = Integer.parseInt(startTimeTmp.substring(4, 6));
                int day = Integer.parseInt(startTimeTmp.substring(6, 8));
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month - 1, day);
                calendar.get(Calendar.DAY_OF_WEEK);
                String dayStr = day + "";
                title1 = "日期:"
                        + startTimeTmp.substring(4, 6) + "/" + startTimeTmp.substring(6, 8);
                if (data2List.size() > data1List.size()) {
                    xLabels.add(dayStr);
                }
            } else {
                kwhKey = "kwh";
            }

            final float currentKwh = Float.valueOf(String.valueOf(currentItem.get(kwhKey)));
            Entry yValue2 = new Entry(i, currentKwh);

            currentItem.put("title1", title1);

            String title2 = showKw ? "用電需量:" + currentKwh + "(kW)" : "用電度數:" + currentKwh + "度(kWh)";
            currentItem.put("title2", title2);

            isMssingData = Integer.parseInt(currentItem.get("isMssingData").toString());
            if (((queryType.contains("quater") || queryType.contains("hour")))) { // daily 查詢時不更改 title2
                if (isMssingData == 1 && currentKwh == 0) {
                    currentItem.put("title2", "用電度數(用電量):資料待確認");
                }
            }

            // Tags the item as the second line.
            currentItem.put("type", "cp2");

            yValue2.setData(currentItem);

            xVals2.add(yValue2);
        }

        XAxis xAxis = lineChart.getXAxis();

        // Clears the previous load's formatter before the axis range changes.
        xAxis.setValueFormatter(null);
        if (queryType.equals("daily")) {
            // With 96 labels the axis ends at x = 95, the last index.
            xAxis.setAxisMaximum(xLabels.size() - 1);
        } else {
            xAxis.setAxisMaximum(xLabels.size() - 1);
        }

        // Lets the library compute the minimum from the data again.
        xAxis.resetAxisMinimum();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // A granularity of 1 keeps axis steps at whole indices, so every label maps to one list
        // entry.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                // Labels wrap by index. For example, with 24 labels, x = 25 shows label 1. An
                // empty label list has no labels, so a blank label is returned.
                if (xLabels.isEmpty()) {
                    return "";
                }
                final String s = xLabels.get(((int) v) % xLabels.size());
                return s;
            }
        });

        // 第一條線（cp1）樣式
        LineDataSet cplineDataSet1 = new LineDataSet(xVals, date1TextView.getText().toString());
        cplineDataSet1.setDrawValues(true);
        int color = barColor1;
        cplineDataSet1.setColor(color);
        cplineDataSet1.setCircleColor(color);

        // The 15-minute mode builds a color for each point; both outcomes of the test currently
        // use the line color.
        if (queryType.contains("quater")) {
            int[] colors = new int[xVals.size()];
            for (int i = 0; i < xVals.size(); i++) {
                Map valMap = (Map) ((Entry) xVals.get(i)).getData();
                int isMssingData = Integer.parseInt(valMap.get("isMssingData").toString());
                float kwh = Float.valueOf(String.valueOf(valMap.get("kwh"))).floatValue();
                if (isMssingData == 1 && kwh == 0) {
                    colors[i] = color;
                } else {
                    colors[i] = color;
                }
            }
            cplineDataSet1.setCircleColors(colors);
        } else {
            cplineDataSet1.setCircleColor(color);
        }

        cplineDataSet1.setDrawCircles(true);
        cplineDataSet1.setCircleColorHole(Color.WHITE);

        cplineDataSet1.setHighLightColor(color);
        cplineDataSet1.setLineWidth(1f);
        cplineDataSet1.setCircleRadius(3f);
        cplineDataSet1.setCircleHoleRadius(2f);
        // The final setting is false, overriding the `true` set when the data set was created.
        cplineDataSet1.setDrawValues(false);
        cplineDataSet1.setValueTextSize(10f);
        cplineDataSet1.setMode(LineDataSet.Mode.LINEAR);
        cplineDataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);

        // The fill is on but transparent, so the first line has no visible area under it.
        cplineDataSet1.setDrawFilled(true);
        cplineDataSet1.setFillColor(Color.argb(0, 0, 0, 0));

        // 第二條線（cp2）樣式
        LineDataSet cplineDataSet2 = new LineDataSet(xVals2, "");
        cplineDataSet2.setDrawValues(true);
        int color2 = barColor2;
        cplineDataSet2.setColor(color2);

        if (queryType.contains("quater")) {
            int[] colors = new int[xVals2.size()];
            for (int i = 0; i < xVals2.size(); i++) {
                Map valMap = (Map) ((Entry) xVals2.get(i)).getData();
                int isMssingData = Integer.parseInt(valMap.get("isMssingData").toString());
                float kwh = Float.valueOf(String.valueOf(valMap.get("kwh"))).floatValue();
                if (isMssingData == 1 && kwh == 0) {
                    int newColorSecond = color2;
                    colors[i] = newColorSecond;
                } else {
                    colors[i] = color2;
                }
            }
            cplineDataSet2.setCircleColors(colors);
        } else {
            cplineDataSet2.setCircleColor(color2);
        }

        cplineDataSet2.setDrawCircles(true);
        cplineDataSet2.setCircleColorHole(Color.WHITE);
        cplineDataSet2.setHighLightColor(color2);

        cplineDataSet2.setLineWidth(1f);
        cplineDataSet2.setCircleRadius(3f);
        cplineDataSet2.setCircleHoleRadius(2f);
        cplineDataSet2.setDrawValues(false);
        cplineDataSet2.setValueTextSize(10f);
        cplineDataSet2.setMode(LineDataSet.Mode.LINEAR);
        cplineDataSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
        // The second line fills from white at the bottom to its line color at the top.
        GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.rgb(255, 255, 255), color2});
        cplineDataSet2.setFillDrawable(gradientDrawable2);
        cplineDataSet2.setDrawCircleHole(true);

        cplineDataSet2.setDrawFilled(true);
        cplineDataSet2.setFillColor(Color.argb(0, 0, 0, 0));

        // Data sets draw in order, so cp1 is drawn over the filled cp2; index 0 is cp2 and index 1
        // is cp1.
        return new LineData(cplineDataSet2, cplineDataSet1);
    }

    /**
     * Chooses between two layouts from the response's `sameArea` flag: a line chart against the
     * area average, or two bars against the industry average. Returns `cpLineChart2` in both
     * cases.
     */
    public final LineChart renderIndustryChart(final Map data) {

        // The flag must be present, because unboxing a missing value throws and `loadChartData`
        // reports that.
        final boolean isSameArea = (boolean) data.get("sameArea");
        if (isSameArea) {
            tabTextView4.setText("同區域");
            cpChartInfoZone1.setVisibility(View.GONE);
            cpChartInfoZone2.setVisibility(View.GONE);
            kwCp2Info1TextView.setText(data.get("avgSameAreaOrIndustryKwh").toString());
            kwCp2Info2TextView.setText(data.get("kwh").toString());

            cpLineChartZone.setVisibility(View.VISIBLE);

            float diff = Float.valueOf(String.valueOf(data.get("diff").toString()));
            // The value is truncated toward zero before the sign is dropped, e.g. -12.7 becomes
            // "12度".
            String diffStr = Math.abs((int) diff) + "度";

            // A positive difference shows a down arrow in blue; zero or a negative difference
            // shows an up arrow in red.
            String arrowStr = diff > 0 ? " ↓" : " ↑";
            String text = "相較同區域用電量 " + diffStr + arrowStr;

            SpannableString formatTitle = new SpannableString(text);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                    diff > 0 ? Color.BLUE : Color.RED
            );

            // Offset 9 is the length of "相較同區域用電量 " (eight characters plus a space), so the color
            // covers the number and the arrow to the end.
            formatTitle.setSpan(foregroundColorSpan, 9, 9 + diffStr.length() + arrowStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            cpInfo2Title2TextView.setText(formatTitle);
            cpInfo2Title2TextView.setVisibility(View.GONE);

            cpSameTitleTextView.setText(diffStr);
            // The visible headline uses green with a down arrow for a positive difference and the
            // watermelon color with an up arrow otherwise.
            cpSameTitleTextView.setTextColor(getResources().getColor(diff > 0 ? R.color.default_green : R.color.text_watermelon_v3));
            cpSameTitleImage.setBackgroundResource(diff > 0 ? R.drawable.icon_ami_cp_arrow_down : R.drawable.icon_ami_cp_arrow_up);
            cpSameTitleTextView.setVisibility(View.VISIBLE);
            cpSameTitleImage.setVisibility(View.VISIBLE);
            cpInfo2Title3TextView.setVisibility(View.VISIBLE);
            cpLineChart2.setVisibility(View.VISIBLE);
            // Same reset-then-configure order as the main chart in `renderCpChart`.
            cpLineChart2.clear();
            cpLineChart2.notifyDataSetChanged();
            cpLineChart2.fitScreen();
            cpLineChart2.invalidate();

            cpLineChart2.setDrawGridBackground(false);
            cpLineChart2.setScaleEnabled(false);
            cpLineChart2.setTouchEnabled(true);
            cpLineChart2.setDragEnabled(false);
            cpLineChart2.setHorizontalScrollBarEnabled(true);
            cpLineChart2.setDrawGridBackground(false);

            cpLineChart2.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight highlight) {
                    if (cpLineChart2.hasNoMarkers()) {
                        DetailsMarkerView detailsMarkerView = new DetailsMarkerView(getActivity());
                        detailsMarkerView.setChartView(cpLineChart2);
                        cpLineChart2.setDetailsMarkerView(detailsMarkerView);
                        cpLineChart2.setRoundMarker(new RoundMarker(getActivity()));
                        cpLineChart2.highlightValue(highlight);
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });

            cpLineChart2.getAxisLeft().setDrawGridLines(false);
            cpLineChart2.getAxisLeft().setDrawAxisLine(false);
            cpLineChart2.getAxisLeft().setTextColor(primaryColor);
            cpLineChart2.getAxisLeft().setTextSize(10f);
            cpLineChart2.getAxisLeft().setLabelCount(10);
            // The left axis is disabled, so this chart shows no y labels even though they are
            // styled above.
            cpLineChart2.getAxisLeft().setEnabled(false);
            cpLineChart2.getAxisRight().setDrawGridLines(false);
            cpLineChart2.getAxisRight().setDrawAxisLine(false);
            cpLineChart2.getAxisRight().setTextColor(Color.WHITE);
            cpLineChart2.getAxisRight().setEnabled(false);

            cpLineChart2.getXAxis().setDrawGridLines(false);
            // Requests up to 24 x labels; the formatter maps each to a month label.
            cpLineChart2.getXAxis().setLabelCount(24);
            cpLineChart2.getXAxis().setTextColor(primaryColor);
            cpLineChart2.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            cpLineChart2.getXAxis().setDrawAxisLine(false);

            DetailsMarkerView detailsMarkerView = new DetailsMarkerView(getActivity());
            detailsMarkerView.setChartView(cpLineChart2);
            cpLineChart2.setDetailsMarkerView(detailsMarkerView);
            cpLineChart2.setRoundMarker(new RoundMarker(getActivity()));

            Description description = new Description();
            description.setText("");
            description.setTextSize(10f);
            description.setTextColor(Color.WHITE);
            description.setPosition(app.dpToPx(getActivity(),100), app.dpToPx(getActivity(),20));
            cpLineChart2.setDescription(description);

            cpLineChart2.getLegend().setEnabled(false);

            // Builds three sets: a transparent baseline, the customer's usage and the same-area
            // usage.
            cpLineChart2.setData(buildSameAreaLineData(cpLineChart2, data, false));
            cpLineChart2.invalidate();

            // There is no seek bar here; this chart is not scrolled.
            cpSeekBar.setVisibility(View.GONE);
            cpLineChart2.setRenderer(new LineChartRenderer4HomeAmi(cpLineChart2, cpLineChart2.getAnimator(), cpLineChart2.getViewPortHandler()));
        } else {
            // The industry branch shows two bars with the averages, not a chart.
            tabTextView4.setText("同行業");
            cpChartInfoZone1.setVisibility(View.GONE);
            cpChartInfoZone2.setVisibility(View.VISIBLE);
            cpInfo2Title2TextView.setVisibility(View.GONE);
            cpInfo2Title3TextView.setVisibility(View.GONE);

            cpSameTitleTextView.setVisibility(View.GONE);
            cpSameTitleImage.setVisibility(View.GONE);

            date1ZoneTextView.setText("同行業別平均用電量");
            date2ZoneTextView.setText("本月用量電");
            final float sameOrIndustryValue = Float.valueOf(String.valueOf(data.get("avgSameAreaOrIndustryKwh").toString()));
            final float normalValue = Float.valueOf(String.valueOf(data.get("kwh").toString()));
            // Rounds half up to whole units, e.g. 12.5 becomes 13.
            otKwhInfoZone1TextView.setText(new BigDecimal(sameOrIndustryValue).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
            otKwhInfoZone2TextView.setText(new BigDecimal(normalValue).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());

            otKwhInfoZone1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), 12));
            otKwhInfoZone2TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.scaleTextSize(getActivity(), 12));

            // Same sizing rule as the totals in `renderCpChart`: the larger value gets 220 dp, and
            // the smaller scales against it down to a 40 dp floor.
            final int result = app.dpToPx(getActivity(),40);

            // 用量較少的一方依比例縮短（不小於 40dp），另一方固定為 220dp
            if (sameOrIndustryValue > normalValue) {
                otKwhBgZone2.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, at density 2 with averages 300 and 150, the width is 440 ×
                        // 0.5 = 220 px.
                        float v = app.dpToPx(getActivity(),220) * (normalValue / sameOrIndustryValue);
                        LinearLayout.LayoutParams params =
                                (LinearLayout.LayoutParams) otKwhBgZone2.getLayoutParams();

                        params.width = (int) v <= result ? result : (int) v;
                        otKwhBgZone2.setLayoutParams(params);
                        params =
                                (LinearLayout.LayoutParams) otKwhBgZone1.getLayoutParams();
                        params.width = app.dpToPx(getActivity(),220);
                        otKwhBgZone1.setLayoutParams(params);
                    }
                });
            } else {
                otKwhBgZone1.post(new Runnable() {
                    @Override
                    public void run() {
                        // Equal values give both bars 220 dp. Both zero gives NaN, cast to 0, so
                        // bar 1 takes the floor width.
                        float v = app.dpToPx(getActivity(),220) * (sameOrIndustryValue / normalValue);

                        LinearLayout.LayoutParams params =
                                (LinearLayout.LayoutParams) otKwhBgZone1.getLayoutParams();
                        params.width = (int) v <= result ? result : (int) v;
                        otKwhBgZone1.setLayoutParams(params);
                        params =
                                (LinearLayout.LayoutParams) otKwhBgZone2.getLayoutParams();
                        params.width = app.dpToPx(getActivity(),220);
                        otKwhBgZone2.setLayoutParams(params);
                    }
                });
            }

            // Hides the same-area zone and the chart area, leaving the two-bar info zone as the
            // only comparison.
            cpInfo2Zone.setVisibility(View.GONE);
            cpSeekBar.setVisibility(View.GONE);

            cpLineChartZone.setVisibility(View.GONE);
        }

        return cpLineChart2;
    }

    /**
     * Builds the three line sets for the same-area chart from `sameAreaList` and `recordList`,
     * marking each plotted item with `cpzone`. Returns the sets ordered baseline, customer, same
     * area.
     */
    public final LineData buildSameAreaLineData(LineChart lineChart, Map data, boolean isIndustry) {
        ArrayList<Map<String, Object>> data1List = (ArrayList<Map<String, Object>>) data.get("sameAreaList");
        ArrayList<Map<String, Object>> data2List = (ArrayList<Map<String, Object>>) data.get("recordList");

        ArrayList<Entry> xVals = new ArrayList<>();
        ArrayList<Entry> xVals2 = new ArrayList<>();
        ArrayList<Entry> xVals3 = new ArrayList<>();

        List<String> xLabels = new ArrayList<>();
        for (int i = 0; i < data1List.size(); i++) {
            Map<String, Object> currentItem = data1List.get(i);

            float currentKwh = Float.valueOf(String.valueOf(currentItem.get("kwh")));

            // 用電量為0的點不繪製
            if (currentKwh != 0) {
                // Zero readings are skipped but the x value stays the list index, so the line
                // joins the neighbors across the gap.
                Entry yValue = new Entry(i, currentKwh);
                // Marks the item as belonging to this chart for the entry payload.
                currentItem.put("cpzone", true);
                yValue.setData(currentItem);
                xVals.add(yValue);
            }
        }

        for (int i = 0; i < data2List.size(); i++) {
            Map<String, Object> currentItem = data2List.get(i);
            float currentKwh = Float.valueOf(String.valueOf(currentItem.get("kwh")));

            if (currentKwh != 0) {
                // The customer's points use the same index-as-x rule, so month i of both lists
                // lines up.
                Entry yValue = new Entry(i, currentKwh);
                yValue.setData(currentItem);
                currentItem.put("cpzone", true);
                xVals2.add(yValue);
            }

        }

        // X軸標籤與透明的基準線（值為0）
        for (int i = 0; i < data1List.size(); i++) {
            Map<String, Object> currentItem = data1List.get(i);
            // Every `issueYM` must be at least five characters long; the two characters at indices
            // 3-4 become the label.
            xLabels.add(currentItem.get("issueYM").toString().substring(3, 5));
            // A zero-valued point at every index of `sameAreaList` keeps the x range full, even
            // when the real lines skip zero months.
            xVals3.add(new Entry(i,  0.0f));
        }

        XAxis xAxis = lineChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                // Labels wrap by index the same way as in `buildCpLineData`.
                return xLabels.get(((int) v) % xLabels.size());
            }
        });

        // This set holds the same-area values, drawn with `barColor1`.
        LineDataSet cplineDataSet2 = new LineDataSet(xVals, date2TextView.getText().toString());
        cplineDataSet2.setDrawValues(true);
        int color = barColor1;
        cplineDataSet2.setColor(color);
        cplineDataSet2.setCircleColor(color);
        cplineDataSet2.setCircleColorHole(color);
        cplineDataSet2.setHighLightColor(color);
        cplineDataSet2.setLineWidth(1f);
        cplineDataSet2.setDrawCircles(true);
        cplineDataSet2.setCircleColorHole(Color.WHITE);
        cplineDataSet2.setCircleRadius(3f);
        cplineDataSet2.setCircleHoleRadius(2f);
        cplineDataSet2.setDrawValues(false);
        cplineDataSet2.setValueTextSize(10f);
        cplineDataSet2.setMode(LineDataSet.Mode.LINEAR);
        cplineDataSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
        // The fill uses one color with a lower alpha at the bottom than at the top.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.argb(0x4A, 0xB8, 0xE9, 0x86), Color.argb(0xD9, 0xB8, 0xE9, 0x86)});
        cplineDataSet2.setFillDrawable(gradientDrawable);
        cplineDataSet2.setDrawCircleHole(false);

        cplineDataSet2.setDrawFilled(true);
        cplineDataSet2.setFillColor(Color.argb(0, 0, 0, 0));

        // This set holds the customer's own values, drawn with `barColor2` and a white-to-color
        // fill.
        LineDataSet cplineDataSet3 = new LineDataSet(xVals2, date2TextView.getText().toString());
        cplineDataSet3.setDrawValues(true);
        int color2 = barColor2;
        cplineDataSet3.setColor(color2);
        cplineDataSet3.setCircleColor(color2);
        cplineDataSet3.setHighLightColor(color2);
        cplineDataSet2.setDrawCircles(true);
        cplineDataSet2.setCircleColorHole(Color.WHITE);
        cplineDataSet3.setLineWidth(1f);

        cplineDataSet3.setCircleRadius(3f);
        cplineDataSet3.setCircleHoleRadius(2f);
        cplineDataSet3.setDrawValues(false);
        cplineDataSet3.setValueTextSize(10f);
        cplineDataSet3.setMode(LineDataSet.Mode.LINEAR);
        cplineDataSet3.setAxisDependency(YAxis.AxisDependency.LEFT);

        GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.rgb(255, 255, 255), color2});
        cplineDataSet3.setFillDrawable(gradientDrawable2);
        cplineDataSet3.setDrawCircleHole(true);

        cplineDataSet3.setDrawFilled(true);
        cplineDataSet3.setFillColor(Color.argb(0, 0, 0, 0));

        // The baseline is fully transparent, alpha 0 for both line and circles, so it affects only
        // the range and not the drawing.
        LineDataSet cplineDataSet4 = new LineDataSet(xVals3, "");
        cplineDataSet4.setDrawValues(false);
        int color3 = Color.argb(0, 0xf3, 0xd0, 0x4d);
        cplineDataSet4.setColor(color3);
        cplineDataSet4.setFillColor(color3);
        cplineDataSet4.setCircleColor(color3);
        cplineDataSet4.setHighLightColor(color3);
        cplineDataSet4.setHighlightLineWidth(1f);
        cplineDataSet4.setDrawValues(false);
        cplineDataSet4.setValueTextSize(10f);
        cplineDataSet4.setMode(LineDataSet.Mode.LINEAR);
        cplineDataSet4.setAxisDependency(YAxis.AxisDependency.LEFT);
        cplineDataSet4.setDrawFilled(false);

        // Drawn in argument order, so the same-area line paints on top of the customer line, and
        // the invisible baseline comes first.
        return new LineData(cplineDataSet4, cplineDataSet3, cplineDataSet2);

    }

    /**
     * Called by the AMI host when another electricity number is picked: reloads this tab for it.
     */
    public void updateCustomNo(String customNo) {
        // Swaps the customer number and reloads the tab that is currently shown.
        refreshChart(customNo);
    }

    /**
     * Reloads the current mode. A non-null argument first replaces `customNo`.
     */
    public void refreshChart(String custNo) {
        // 傳入null表示不變更用戶編號
        if (custNo != null) {
            customNo = custNo;
        }

        // Each mode maps to fixed sizes: the 15-minute and hourly modes use 24 and 12, the daily
        // mode uses 24 and 7, and "others" uses 12 and 6.
        switch (queryType) {
            case "quater":
                this.loadChartData("quater", 24, 12);
                break;
            case "hour":
                this.loadChartData("hour", 24, 12);
                break;
            case "daily":
                this.loadChartData("daily", 24, 7);
                break;
            case "others":
                this.loadChartData("others", 12, 6);
                break;
            default:
                // An unrecognized mode loads the 15-minute view but leaves `queryType` unchanged.
                this.loadChartData("quater", 24, 12);
                break;
        }
    }

    /**
     * Writes the default range: the hourly dates run from the day before yesterday to yesterday,
     * and the months from last month to yesterday's month. Also writes both date TextViews, so
     * those must already be bound.
     */
    public final void initDefaultDates() {
        // 結束日期為昨日、起始日期為前日，月份查詢為上個月與本月
        Calendar calendar = Calendar.getInstance();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Steps back from today to yesterday, the latest day the defaults use.
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        String monthStr = (month + 1) < 10 ? ("0" + (month + 1)) : ((month + 1) + "");
        String dayStr = day < 10 ? ("0" + day) : ("" + day);

        // Same value `initMonthRanges` already set; both derive it from today minus one day.
        currentDate = "" + year + monthStr + dayStr;

        // 結束日期為昨日
        hourEndDate = "" + year + monthStr + dayStr;
        date2TextView.setText("" + year + "/" + monthStr + "/" + dayStr);
        // Uses yesterday's month, so on the first day of a month the end month is the previous
        // month and matches `monthStartDate`.
        monthEndDate = "" + year + monthStr;

        // A second step back gives the day before yesterday as the start day.
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        monthStr = (month + 1) < 10 ? ("0" + (month + 1)) : ((month + 1) + "");
        dayStr = day < 10 ? ("0" + day) : ("" + day);

        // 起始日期為前日
        hourStartDate = "" + year + monthStr + dayStr;
        date1TextView.setText("" + year + "/" + monthStr + "/" + dayStr);

        // 設定默認查詢起始月份為一個月前
        calendar = Calendar.getInstance();
        // Subtracting one month from today gives last calendar month; only the year and month are
        // read, so the day Calendar lands on does not matter.
        calendar.add(Calendar.MONTH, -1);

        // 獲取年、月
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);

        // 格式化月份字串
        monthStr = (month + 1) < 10 ? ("0" + (month + 1)) : ((month + 1) + "");

        monthStartDate = "" + year + monthStr;
    }

    public void showMonthPicker(String value) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must provide `ok_btn`, `title` and `numberPicker`, which are looked up below.
        dialog.setContentView(R.layout.layout_trans_dialog_v3);
        final TextView no_btn = dialog.findViewById(R.id.ok_btn);
        TextView title = dialog.findViewById(R.id.title);
        title.setText("選擇月份");

        NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        // The range 0 to length-1 indexes `monthLabels` directly, with 0 as the current month.
        picker.setMaxValue(monthLabels.length - 1);
        picker.setMinValue(0);
        // Opens on the last confirmed month, shared between both date fields.
        picker.setValue(monthPickerIndex);
        picker.setDisplayedValues(monthLabels);
        // Wrapping lets the wheel jump from the oldest month back to the newest.
        picker.setWrapSelectorWheel(true);
        // Blocks the picker's text field, so a month can only be chosen by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is saved before dismissing, so the next picker opens here.
                monthPickerIndex = picker.getValue();
                dialog.dismiss();

                if ("2".equals(value)) {
                    // Removing the dash turns yyyy-MM into the yyyyMM form the request sends.
                    monthStartDate = monthValues[monthPickerIndex].replace("-", "");
                    date1TextView.setText(monthLabels[monthPickerIndex]);

                    refreshChart(null);
                } else if ("3".equals(value)) {
                    // The end month comes from the same arrays; there is no check that it follows
                    // the start month.
                    monthEndDate = monthValues[monthPickerIndex].replace("-", "");
                    date2TextView.setText(monthLabels[monthPickerIndex]);

                    refreshChart(null);

                }
            }
        });
        // Nothing changes until the button is pressed; dismissing the dialog any other way keeps
        // the old month.
        dialog.show();
    }
}
