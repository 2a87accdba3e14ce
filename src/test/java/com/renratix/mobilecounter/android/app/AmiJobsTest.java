/*
 * Drives the AMI screens end to end under Robolectric against a StubServer on port 18080. Each
 * test logs the demo member in through the main page, taps a home AMI shortcut and builds
 * BillAmiV3Activity from the intent that tap starts. It then compares what the tabs draw with the
 * server's own answer, which serverData fetches with the member's token. startServer and
 * stopServer bracket every test; stopServer waits for outstanding requests before stopping the
 * server. The tests read the fragments' public fields directly and inspect server.store under its
 * lock to check what was saved.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.BillAmiSettingV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillAmiV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillNilmDiscountV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillNilmQuestionnaireStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.BillNilmQuestionnaireStep2V3Activity;
import com.renratix.mobilecounter.android.app.v3.BillNilmQuestionnaireStep3V3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import unnamed.AmiCompareFragment;
import unnamed.AmiUnbillFragment;
import unnamed.ChartFragment;
import unnamed.FeerateTrialFragment;
import unnamed.HomeFragment;
import unnamed.LifeLineSubscriptionFragment;
import unnamed.NilmAnalysisFragment;

/**
 * The smart-meter (AMI) page and its tabs, reached from the home page's AMI shortcuts: the usage
 * charts drawn from the meter's readings, comparisons, unbilled use, fee-rate trial, alert
 * settings, the NILM questionnaire and analysis, the life-line indicators and the maintenance
 * switches in front of them.
 */
@RunWith(RobolectricTestRunner.class)
public class AmiJobsTest {
    /**
     * The demo member's linked smart-meter number, used in request bodies and in store lookups
     * under Session.DEMO_PHONE.
     */
    private static final String AMI_NO = "12010002345";
    /**
     * A second number, bound only in pickingAnotherNumberReloadsTheOpenChart.
     */
    private static final String SHOP_NO = "12010003345";
    /**
     * The eight-digit day form the date parameters use; yesterday() formats dates with it.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private StubServer server;
    private GlobalVariable app;
    private MainPageV3Activity main;
    private HomeFragment home;
    /**
     * Kept as the controller rather than the activity, so tests can recreate, pause or resume the
     * page.
     */
    private ActivityController<BillAmiV3Activity> amiPage;

    @Before
    public void startServer() throws Exception {
        // The port must match the one hard-coded in serverData's URL.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        // a fresh process: no member data kept from another test
        ExtendedDataHolder.getInstance(app).clear();
    }

    @After
    public void stopServer() {
        try {
            // Requests still in flight finish first, and the finally block stops the server even
            // when waiting fails.
            Screens.awaitRequests();
        } finally {
            server.stop();
        }
    }

    // ---- the way in -------------------------------------------------------------------------

    /** Logs the demo member in, leaves the intro and waits for the home page's number card. */
    private void logInToHome() {
        showHome(Session.logInDemoMember());
    }

    private void showHome(Intent mainIntent) {
        // setup() runs the activity through create, start and resume before the waits below.
        main = Robolectric.buildActivity(MainPageV3Activity.class, mainIntent).setup().get();
        ExtendedDataHolder data = ExtendedDataHolder.getInstance(main);
        // The start button is pressed only after the member's number list has reached
        // ExtendedDataHolder.
        Screens.waitUntil("the member's numbers", () -> data.hasExtra("electricList"));
        main.findViewById(R.id.start_btn).performClick();
        Screens.waitUntil("the home page's number", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            home = f instanceof HomeFragment ? (HomeFragment) f : null;
            // The home fragment counts as ready only once it exists and has selected a number; the
            // AMI shortcuts are tapped after that.
            return home != null && home.selectedElectric != null;
        });
    }

    /** Taps one of the home page's AMI shortcuts and opens the AMI page with the intent it builds. */
    private BillAmiV3Activity openAmi(int shortcut) {
        // The first call in a test logs in; a test that already called showHome keeps its own main
        // page.
        if (main == null) {
            logInToHome();
        }
        home.rootView.findViewById(shortcut).performClick();
        // The intent the shortcut started is reused, so the AMI page receives exactly what the
        // home page put into it.
        Intent intent = Screens.nextScreen(main, BillAmiV3Activity.class);
        amiPage = Robolectric.buildActivity(BillAmiV3Activity.class, intent).setup();
        // its first tab has loaded before the member taps on
        Screens.awaitRequests();
        return amiPage.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T tab(Activity page, Class<T> type) {
        // A one-element array carries the found fragment out of the lambda, which can only capture
        // effectively final locals.
        Fragment[] f = new Fragment[1];
        Screens.waitUntil(type.getSimpleName(), () -> {
            f[0] = ((BillAmiV3Activity) page).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Both conditions are needed, because the fragment can be attached before its view
            // exists and tests read its views at once.
            return type.isInstance(f[0]) && f[0].getView() != null;
        });
        return (T) f[0];
    }

    /** The server's answer to a call, as the signed-in member (the data the screens are drawn from). */
    private JSONObject serverData(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Uses the same access token the app stored, so the server answers as the signed-in
        // member.
        c.setRequestProperty("Authorization", "Bearer " + app.getStringPreference("access_token", app));
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject body = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The body is the assertion message, so a failing code prints the whole answer.
        assertEquals(body.toString(), 1, body.getInt("code"));
        return body.getJSONObject("data");
    }

    private static String yesterday() {
        return LocalDate.now().minusDays(1).format(DAY);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String twoDecimals(double v) {
        // The double is narrowed to float before rounding half-up to two places, so the digits
        // come from the float value; 1.5 gives "1.50".
        return new BigDecimal((float) v).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** The entries a chart holds, by x (entries shared by two line segments counted once). */
    private static Map<Integer, Entry> entries(ChartData<?> data) {
        // The TreeMap orders entries by x; an entry at the same x in a later set replaces the
        // earlier one, which counts a shared end point once.
        Map<Integer, Entry> byX = new TreeMap<>();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IDataSet<?> set = (IDataSet<?>) data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                byX.put((int) e.getX(), e);
            }
        }
        return byX;
    }

    /** A finger tap at the value's place on the chart. */
    private static void tap(BarLineChartBase<?> chart, float x, float y) {
        // Value coordinates are turned into screen pixels through the left axis, so the tap lands
        // where that value is drawn.
        MPPointD px = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(x, y);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) px.x, (float) px.y, 0);
        // The up event follows the down event by 50 ms at the same point, so the chart sees a tap,
        // not a drag.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) px.x, (float) px.y, 0);
        chart.dispatchTouchEvent(down);
        chart.dispatchTouchEvent(up);
    }

    /** Draws the chart as the screen would, into a bitmap of its size. */
    private static Bitmap draw(View chart) {
        // The chart must already be laid out, because createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The newest showing dialog with a text view containing the text. */
    private static Dialog dialogSaying(String text) {
        Dialog[] found = new Dialog[1];
        Screens.waitUntil("a dialog saying " + text, () -> {
            // Every showing match overwrites found[0], so the last one in shown order, the newest,
            // wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.getWindow() != null && contains(d.getWindow().getDecorView(), text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean contains(View v, String text) {
        // A depth-first search: a matching TextView stops it, and a ViewGroup's children are
        // searched in order.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (contains(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    // ---- I1: usage charts and comparisons ---------------------------------------------------

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usageChartHoldsTheMetersQuarterReadingsAndItsMarkerShowsATappedOne() throws Exception {
        ChartFragment chart = tab(openAmi(R.id.ami_btn1), ChartFragment.class);
        Screens.waitUntil("yesterday's readings", () -> chart.lineChart.getData() != null);

        JSONObject day = serverData("api/ami/quater", "{\"custNo\":\"" + AMI_NO + "\",\"date\":\"" + yesterday() + "\"}");
        JSONArray readings = day.getJSONArray("data");
        Map<Integer, Entry> drawn = entries(chart.lineChart.getData());
        // 96 readings per day; each must be drawn with the exact same float, which is why the
        // tolerance is 0.
        assertEquals(96, readings.length());
        assertEquals(readings.length(), drawn.size());
        for (int i = 0; i < readings.length(); i++) {
            assertEquals((float) readings.getJSONObject(i).getDouble("kwh"), drawn.get(i).getY(), 0f);
        }
        assertEquals(twoDecimals(day.getDouble("totalKwh")), text(chart.rootView, R.id.info1_txt));

        // the chart opens on the evening's last quarters: tap the last one read
        int last = readings.length() - 1;
        // Walks back past readings flagged isMssingData, so the tapped reading is the last one
        // actually read.
        while (readings.getJSONObject(last).getInt("isMssingData") == 1) {
            last--;
        }
        JSONObject q = readings.getJSONObject(last);
        MPPointD place = chart.lineChart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(last, (float) q.getDouble("kwh"));
        // The top eight bits of the pixel are its alpha; any value other than 0 shows the chart
        // painted something there.
        assertNotEquals("the reading is drawn at its place", 0, draw(chart.lineChart).getPixel((int) place.x, (int) place.y) >>> 24);
        tap(chart.lineChart, last, (float) q.getDouble("kwh"));
        DetailsMarkerView marker = chart.lineChart.detailsMarkerView.get();
        // Drawing again after the tap lets the marker fill in its texts before they are read.
        draw(chart.lineChart);
        String start = q.getString("startTime");
        String end = q.getString("endTime");
        // The characters after the eight-digit date in startTime and endTime are taken as hours
        // and minutes.
        assertEquals("時間：" + start.substring(8, 10) + ":" + start.substring(10, 12) + "-" + end.substring(8, 10) + ":" + end.substring(10, 12),
                text(marker, R.id.tv_chart_month));
        assertEquals("用電度數:" + (float) q.getDouble("kwh") + "度(kWh)", text(marker, R.id.tv_chart_1));
    }

    @Test
    public void theAmiCardOpensTheUsageChartAndBackLeavesIt() {
        // the card itself, not one of its shortcuts: the page opens with no tab named
        BillAmiV3Activity page = openAmi(R.id.ami_btn);
        ChartFragment chart = tab(page, ChartFragment.class);
        Screens.waitUntil("yesterday's readings", () -> chart.lineChart.getData() != null);
        // Back has to finish the page; the wait fails if the activity never reaches finishing.
        page.onBackPressed();
        Screens.waitUntil("the AMI page to close", page::isFinishing);
    }

    @Test
    public void chartAndCompareAnswersAfterThePhoneTurnsLeaveThePageRunning() {
        ChartFragment chart = tab(openAmi(R.id.ami_btn1), ChartFragment.class);
        // The tab switch starts a request, and recreate follows immediately, so the answer arrives
        // after the fragment has been replaced.
        chart.tabButton3.performClick();
        // turned while the days are on their way: they reach the tab left behind
        amiPage.recreate();
        Screens.awaitRequests();
        AmiCompareFragment compare = tab(openAmi(R.id.ami_btn2), AmiCompareFragment.class);
        compare.tabBtn4.performClick();
        amiPage.recreate();
        Screens.awaitRequests();
        // Passing means the late answers in both tabs did not finish the page.
        assertFalse(amiPage.get().isFinishing());
    }

    @Test
    public void dailyTabSumsTheReadingsPerDayAndShowsYesterdaysHours() throws Exception {
        ChartFragment chart = tab(openAmi(R.id.ami_btn1), ChartFragment.class);
        Screens.waitUntil("the 15-minute chart", () -> chart.lineChart.getData() != null);
        chart.tabButton3.performClick();
        Screens.waitUntil("the daily bars", () -> chart.barChart.getData() != null && chart.barChart2.getData() != null);

        LocalDate y = LocalDate.now().minusDays(1);
        JSONArray days = serverData("api/ami/daily", "{\"custNo\":\"" + AMI_NO + "\",\"yearMonth\":\"" + y.format(DateTimeFormatter.ofPattern("yyyyMM")) + "\"}")
                .getJSONArray("data");
        Map<Integer, Entry> bars = entries(chart.barChart.getData());
        assertEquals(days.length(), bars.size());
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            // Each bar is stacked in the order off-peak, Saturday peak, half peak and peak, and
            // each layer must equal the server's value.
            float[] stack = ((BarEntry) bars.get(i)).getYVals();
            assertEquals((float) d.getDouble("offPeakKwh"), stack[0], 0f);
            assertEquals((float) d.getDouble("satPeakKwh"), stack[1], 0f);
            assertEquals((float) d.getDouble("halfPeakKwh"), stack[2], 0f);
            assertEquals((float) d.getDouble("peakTimeKwh"), stack[3], 0f);
        }
        // yesterday is preselected: its total, and its hours below
        JSONObject last = null;
        // The last day whose startTime begins with yesterday's date is kept, which is the day the
        // tab preselects.
        for (int i = 0; i < days.length(); i++) {
            if (days.getJSONObject(i).getString("startTime").startsWith(yesterday())) {
                last = days.getJSONObject(i);
            }
        }
        assertEquals(y.getMonthValue() + "/" + y.getDayOfMonth() + "當日用電量", chart.dayInfoTitleText.getText().toString());
        assertEquals(twoDecimals(last.getDouble("totalKwh")), chart.dayKwhText.getText().toString());
        JSONArray hours = serverData("api/ami/hour", "{\"custNo\":\"" + AMI_NO + "\",\"date\":\"" + yesterday() + "\"}").getJSONArray("data");
        Map<Integer, Entry> hourBars = entries(chart.barChart2.getData());
        // Hourly bars: one per hour, 24 in all. The totals are compared with a small tolerance
        // because of float rounding.
        assertEquals(24, hourBars.size());
        for (int h = 0; h < 24; h++) {
            assertEquals((float) hours.getJSONObject(h).getDouble("totalKwh"), hourBars.get(h).getY(), 0.0001f);
        }
    }

    @Test
    public void compareTabDrawsTheDayBeforeAndYesterdaySideBySide() throws Exception {
        AmiCompareFragment compare = tab(openAmi(R.id.ami_btn2), AmiCompareFragment.class);
        Screens.waitUntil("the two days", () -> compare.cpLineChart.getData() != null);

        String before = LocalDate.now().minusDays(2).format(DAY);
        JSONObject data = serverData("api/ami/compare/quater",
                "{\"custNo\":\"" + AMI_NO + "\",\"date1\":\"" + before + "\",\"date2\":\"" + yesterday() + "\"}");
        // The keys totoal1 and totoal2 are read as the server names them.
        assertEquals(twoDecimals(data.getDouble("totoal1")), compare.kwhInfoZone1TextView.getText().toString());
        assertEquals(twoDecimals(data.getDouble("totoal2")), compare.kwhInfoZone2TextView.getText().toString());
        // the line of the second day is drawn first
        String[] series = {"data2", "data1"};
        for (int s = 0; s < 2; s++) {
            IDataSet<?> set = compare.cpLineChart.getData().getDataSetByIndex(s);
            JSONArray items = data.getJSONArray(series[s]);
            assertEquals(items.length(), set.getEntryCount());
            for (int i = 0; i < items.length(); i++) {
                assertEquals((float) items.getJSONObject(i).getDouble("kwh"), set.getEntryForIndex(i).getY(), 0f);
            }
        }

        // beside the smart-meter homes of the same city, month by month
        compare.tabBtn4.performClick();
        Screens.waitUntil("the area's months", () -> compare.cpLineChart2.getData() != null);
        JSONObject area = serverData("api/ami/compare/others", "{\"custNo\":\"" + AMI_NO + "\"}");
        assertEquals(area.getString("avgSameAreaOrIndustryKwh"), compare.kwCp2Info1TextView.getText().toString());
        assertEquals(area.getString("kwh"), compare.kwCp2Info2TextView.getText().toString());
        // The title shows the difference without its sign, followed by 度.
        assertEquals(Math.abs(area.getInt("diff")) + "度", compare.cpSameTitleTextView.getText().toString());
    }

    @Test
    public void unbilledTabShowsTheUseSinceTheLastReadingAndPricesDaysAhead() throws Exception {
        AmiUnbillFragment unbill = tab(openAmi(R.id.ami_btn6), AmiUnbillFragment.class);
        Screens.waitUntil("the unbilled use", () -> unbill.amiData != null);

        JSONObject data = serverData("applyCase/amiUnbillData", "{\"customNo\":\"" + AMI_NO + "\",\"forPrepaid\":false}");
        assertEquals(data.getString("startDateText") + "~" + data.getString("endDateText"), text(unbill.rootView, R.id.period_textView));
        assertEquals(data.getString("finalKwh"), unbill.unbillFee2Text.getText().toString());
        assertEquals(data.getString("totalAmount"), unbill.unbillFee1Text.getText().toString());
        assertEquals(data.getString("lastReadDateText"), unbill.unbillFee00Text.getText().toString());
        // The bar area holds a single bill row; its first text is checked against a fixed value.
        assertEquals(1, unbill.billLayout.getChildCount());
        assertEquals("114/05", text(unbill.billLayout, R.id.fee1_text));

        // prepaid trial: the amount for 30 days, once typing ends
        unbill.tabBtn2.performClick();
        unbill.dayTypeRadio.performClick();
        unbill.dayEditText.setText("30");
        Screens.waitUntil("the trial's result", () -> unbill.resultEditText.getText().length() > 0);
        // type "2" with value 30 is the same trial the screen asks for once 30 days are typed, so
        // the two answers can be compared.
        JSONObject trial = serverData("api/trial/prepaid-cal", "{\"custNo\":\"" + AMI_NO + "\",\"type\":\"2\",\"value\":30,\"prepaid\":\"0\",\"applNo\":\"\"}");
        assertEquals(trial.getString("estimatePrepaid"), unbill.resultEditText.getText().toString());
        assertEquals(trial.getJSONArray("hintList").getString(0), unbill.hint1TextView.getText().toString());
    }

    @Test
    public void unbilledTabCanBeLeftForEveryOtherTabAndStillPricesDays() {
        BillAmiV3Activity page = openAmi(R.id.ami_btn6);
        // Each of the six other tab buttons is visited in turn, returning to the unbilled tab
        // after each visit.
        for (int other : new int[] {R.id.type_btn1, R.id.type_btn2, R.id.type_btn4, R.id.type_btn5, R.id.type_btn6, R.id.type_btn7}) {
            AmiUnbillFragment shown = tab(page, AmiUnbillFragment.class);
            Screens.waitUntil("the unbilled use", () -> shown.amiData != null);
            // a user leaves once the tab has loaded: its bar against the last bill too
            Screens.awaitRequests();
            page.findViewById(other).performClick();
            Screens.waitUntil("the other tab", () -> !(page.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AmiUnbillFragment));
            // the unbilled tab takes a tap again half a second after its last
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Screens.awaitRequests();
            page.findViewById(R.id.type_btn3).performClick();
        }
        AmiUnbillFragment unbill = tab(page, AmiUnbillFragment.class);
        Screens.waitUntil("the unbilled use", () -> unbill.amiData != null);
        unbill.tabBtn2.performClick();
        unbill.dayTypeRadio.performClick();
        unbill.dayEditText.setText("30");
        // Pricing days still works after every round trip.
        Screens.waitUntil("the trial's result", () -> unbill.resultEditText.getText().length() > 0);
    }

    @Test
    public void prepaidTrialRefusesMoreThan365Days() {
        AmiUnbillFragment unbill = tab(openAmi(R.id.ami_btn6), AmiUnbillFragment.class);
        Screens.waitUntil("the unbilled use", () -> unbill.amiData != null);
        unbill.tabBtn2.performClick();
        unbill.dayTypeRadio.performClick();
        // 366 is one above the allowed maximum: the app must show the warning and leave the result
        // empty.
        unbill.dayEditText.setText("366");
        dialogSaying("輸入天數不可超過365天");
        assertEquals("", unbill.resultEditText.getText().toString());
    }

    @Test
    public void feeRateTabPricesTheLatestBillUnderEachTariff() throws Exception {
        FeerateTrialFragment fee = tab(openAmi(R.id.ami_btn4), FeerateTrialFragment.class);
        // Tab 2 is tapped because the fragment opens on the bundled descriptions of tab 1.
        fee.tabBtn2.performClick();
        // feerate1TextView is cleared when tab 2 is tapped and filled only when the per-period
        // answer arrives, so non-empty text means the trial has loaded.
        Screens.waitUntil("the trial", () -> fee.feerate1TextView.getText().length() > 0);

        JSONObject bill = serverData("api/trial/power-rate", "{\"custNo\":\"" + AMI_NO + "\"}").getJSONArray("bill").getJSONObject(0);
        JSONObject period = bill.getJSONObject("powerPeriod");
        assertEquals("以最新帳單起訖日期試算:\n" + period.getString("start") + "~" + period.getString("end"), fee.feerate1TextView.getText().toString());
        JSONArray trials = bill.getJSONArray("feeTrials");
        // One list group per fee trial of the first bill, in server order, with the name and total
        // charge matching.
        assertEquals(trials.length(), fee.feeListView.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < trials.length(); i++) {
            Map<?, ?> group = (Map<?, ?>) fee.feeListView.getExpandableListAdapter().getGroup(i);
            assertEquals(trials.getJSONObject(i).getString("feeTrialName"), group.get("feeTrialName"));
            assertEquals(trials.getJSONObject(i).getString("totalChrg"), group.get("totalChrg").toString());
        }
    }

    @Test
    public void pickingAnotherNumberReloadsTheOpenChart() throws Exception {
        // the member binds a second smart-meter number of theirs before the main page loads
        Intent mainIntent = Session.logInDemoMember();
        // The number is bound before showHome, so the member's number list loaded by the main page
        // already includes it.
        serverData("member/electric/v2/add", "{\"electricNumber\":\"" + SHOP_NO + "\",\"electricName\":\"王小明\",\"nickname\":\"店面\"}");
        showHome(mainIntent);
        BillAmiV3Activity page = openAmi(R.id.ami_btn1);
        ChartFragment chart = tab(page, ChartFragment.class);
        Screens.waitUntil("the first number's readings", () -> chart.lineChart.getData() != null);

        page.findViewById(R.id.picker_btn).performClick();
        ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.number_listView);
        int shop = -1;
        for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
            // The shop's row is found by number instead of by position, so the order of the
            // picker's rows does not matter.
            if (SHOP_NO.equals(((Map<?, ?>) numbers.getAdapter().getItem(i)).get("electricNumber"))) {
                shop = i;
            }
        }
        assertNotEquals(-1, shop);
        numbers.performItemClick(numbers.getAdapter().getView(shop, null, numbers), shop, shop);

        assertEquals(SHOP_NO, page.customNo);
        JSONArray readings = serverData("api/ami/quater", "{\"custNo\":\"" + SHOP_NO + "\",\"date\":\"" + yesterday() + "\"}").getJSONArray("data");
        // Waiting for the first point to equal the shop's first reading ensures the chart holds
        // the new number's data, not the old number's still-drawn data.
        Screens.waitUntil("the shop's readings", () -> SHOP_NO.equals(chart.customNo) && chart.lineChart.getData() != null
                && entries(chart.lineChart.getData()).get(0).getY() == (float) readings.optJSONObject(0).optDouble("kwh"));
        Map<Integer, Entry> drawn = entries(chart.lineChart.getData());
        for (int i = 0; i < readings.length(); i++) {
            assertEquals((float) readings.getJSONObject(i).getDouble("kwh"), drawn.get(i).getY(), 0f);
        }
    }

    // ---- I2: alert settings -----------------------------------------------------------------

    @Test
    public void settingsSaveTheUsageAlertOfTheNumber() {
        BillAmiV3Activity page = openAmi(R.id.ami_btn1);
        page.findViewById(R.id.ami_setting_btn).performClick();
        Intent intent = Screens.nextScreen(page, BillAmiSettingV3Activity.class);
        // The settings page receives the number's current limit through the intent.
        assertEquals("500", intent.getStringExtra("notifyLimit"));
        BillAmiSettingV3Activity settings = Robolectric.buildActivity(BillAmiSettingV3Activity.class, intent).setup().get();

        ((EditText) settings.kwZone.findViewById(R.id.value_editText)).setText("800");
        settings.kwZone.findViewById(R.id.ok_btn).performClick();
        dialogSaying("設定成功");
        synchronized (server.store) {
            // The new limit must reach the server's store and the app's cached number list alike.
            assertEquals("800", server.store.member(Session.DEMO_PHONE).links.get(AMI_NO).notifyLimit);
        }
        for (Object o : (List<?>) ExtendedDataHolder.getInstance(settings).getExtra("electricList", settings)) {
            if (AMI_NO.equals(((Map<?, ?>) o).get("electricNumber"))) {
                assertEquals("800", ((Map<?, ?>) o).get("notifyLimit").toString());
            }
        }
    }

    @Test
    public void settingsRefuseValuesAboveTheirLimits() {
        BillAmiV3Activity page = openAmi(R.id.ami_btn1);
        page.findViewById(R.id.ami_setting_btn).performClick();
        BillAmiSettingV3Activity settings = Robolectric.buildActivity(BillAmiSettingV3Activity.class,
                Screens.nextScreen(page, BillAmiSettingV3Activity.class)).setup().get();

        ((EditText) settings.kwZone.findViewById(R.id.value_editText)).setText("10001");
        settings.kwZone.findViewById(R.id.ok_btn).performClick();
        // The store still holds the starting values after both rejected submissions, so neither
        // was sent.
        assertEquals("請輸入0~10000", ((TextInputLayout) settings.kwZone.findViewById(R.id.til_value)).getError().toString());
        ((EditText) settings.moneyZone.findViewById(R.id.value_editText)).setText("10000000");
        settings.moneyZone.findViewById(R.id.ok_btn).performClick();
        assertEquals("請輸入0~9999999", ((TextInputLayout) settings.moneyZone.findViewById(R.id.til_value)).getError().toString());
        synchronized (server.store) {
            assertEquals("500", server.store.member(Session.DEMO_PHONE).links.get(AMI_NO).notifyLimit);
            assertEquals("1500", server.store.member(Session.DEMO_PHONE).links.get(AMI_NO).notifyBillBudget);
        }
    }

    @Test
    public void settingsShowTheRangeForAValueThatIsNoNumber() {
        BillAmiV3Activity page = openAmi(R.id.ami_btn1);
        page.findViewById(R.id.ami_setting_btn).performClick();
        BillAmiSettingV3Activity settings = Robolectric.buildActivity(BillAmiSettingV3Activity.class,
                Screens.nextScreen(page, BillAmiSettingV3Activity.class)).setup().get();

        ((EditText) settings.kwZone.findViewById(R.id.value_editText)).setText("12345678901");
        settings.kwZone.findViewById(R.id.ok_btn).performClick();
        assertEquals("請輸入0~10000", ((TextInputLayout) settings.kwZone.findViewById(R.id.til_value)).getError().toString());
        ((EditText) settings.moneyZone.findViewById(R.id.value_editText)).setText("2,000");
        settings.moneyZone.findViewById(R.id.ok_btn).performClick();
        assertEquals("請輸入0~9999999", ((TextInputLayout) settings.moneyZone.findViewById(R.id.til_value)).getError().toString());
        synchronized (server.store) {
            assertEquals("500", server.store.member(Session.DEMO_PHONE).links.get(AMI_NO).notifyLimit);
            assertEquals("1500", server.store.member(Session.DEMO_PHONE).links.get(AMI_NO).notifyBillBudget);
        }
    }

    // ---- I3: NILM --------------------------------------------------------------------------

    /** Opens step 1 of the household questionnaire from the NILM tab's sign-up button. */
    private BillNilmQuestionnaireStep1V3Activity questionnaire(BillAmiV3Activity page, NilmAnalysisFragment nilm) {
        // The sign-up button is tapped only after its zone is visible; the next intent must carry
        // the number.
        Screens.waitUntil("the sign-up zone", () -> nilm.nilm2Zone.getVisibility() == View.VISIBLE);
        nilm.addButton.performClick();
        Intent intent = Screens.nextScreen(page, BillNilmQuestionnaireStep1V3Activity.class);
        assertEquals(AMI_NO, intent.getStringExtra("customNo"));
        BillNilmQuestionnaireStep1V3Activity step1 = Robolectric.buildActivity(BillNilmQuestionnaireStep1V3Activity.class, intent).setup().get();
        // The questions arrive from the server, so the test waits until checkboxes have been
        // added.
        Screens.waitUntil("the questions", () -> step1.checkboxLayout.getChildCount() > 0);
        return step1;
    }

    @Test
    public void nilmQuestionnaireSubscribesAndTheTabShowsTheAppliancesUse() throws Exception {
        BillAmiV3Activity page = openAmi(R.id.ami_btn3);
        NilmAnalysisFragment nilm = tab(page, NilmAnalysisFragment.class);
        BillNilmQuestionnaireStep1V3Activity step1 = questionnaire(page, nilm);
        assertEquals("demo@example.com", step1.emailEditText.getText().toString());
        step1.peopleEditText.setText("3");
        ((CheckBox) step1.checkboxLayout.getChildAt(0)).setChecked(true);
        step1.sendBtn.performClick();

        BillNilmQuestionnaireStep2V3Activity step2 = Robolectric.buildActivity(BillNilmQuestionnaireStep2V3Activity.class,
                Screens.nextScreen(step1, BillNilmQuestionnaireStep2V3Activity.class)).setup().get();
        ((CheckBox) step2.checkboxLayout.findViewById(R.id.checkBox_cold)).setChecked(true);
        step2.checkboxLayout.findViewById(R.id.cold_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(1);
        picker.findViewById(R.id.ok_btn).performClick();
        ((CheckBox) step2.checkboxLayout.findViewWithTag("3@2")).setChecked(true);
        step2.sendBtn.performClick();

        Intent third = Screens.nextScreen(step2, BillNilmQuestionnaireStep3V3Activity.class);
        assertTrue(third.getBooleanExtra("checkBox_cold", false));
        BillNilmQuestionnaireStep3V3Activity step3 = Robolectric.buildActivity(BillNilmQuestionnaireStep3V3Activity.class, third).setup().get();
        // Answers yes on every radio-group question in step 3, so nothing is left unanswered.
        for (int i = 0; i < step3.checkboxLayout.getChildCount(); i++) {
            View row = step3.checkboxLayout.getChildAt(i);
            if (row instanceof RadioGroup) {
                ((RadioButton) row.findViewWithTag("Y")).setChecked(true);
            }
        }
        step3.sendButton.performClick();
        dialogSaying("您已完成訂閱用電分析！");

        JSONObject answer;
        synchronized (server.store) {
            // The store keys services by phone and number joined with a slash.
            JSONObject services = server.store.amiServices.get(Session.DEMO_PHONE + "/" + AMI_NO);
            assertTrue(services.getBoolean("nilm"));
            answer = services.getJSONObject("answer");
        }
        assertEquals("2", answer.getJSONArray("step2List").getJSONObject(0).getString("answer"));

        // back on the tab: last month's use per appliance
        amiPage.pause().resume();
        Screens.waitUntil("the analysis", () -> nilm.nilm3Zone.getVisibility() == View.VISIBLE && nilm.kwh7Text != null);
        JSONObject report = serverData("member/nilm/analyses", "{\"electricNumber\":\"" + AMI_NO + "\"}");
        assertEquals(report.getString("period"), nilm.periodText.getText().toString());
        assertEquals(report.getJSONObject("acdData").getString("totalKwh"), nilm.kwh4Text.getText().toString());
        assertEquals(report.getJSONObject("rftData").getString("totalKwh"), nilm.kwh2Text.getText().toString());
        assertEquals(report.getJSONObject("otherData").getString("totalKwh"), nilm.kwh7Text.getText().toString());

        // the partners' offers for subscribers
        Screens.waitUntil("the offers button", () -> nilm.go2Zone.getVisibility() == View.VISIBLE);
        nilm.goButton2.performClick();
        BillNilmDiscountV3Activity offers = Robolectric.buildActivity(BillNilmDiscountV3Activity.class,
                Screens.nextScreen(page, BillNilmDiscountV3Activity.class)).setup().get();
        // The offers page lists three partner offers in its grid.
        assertEquals(3, ((GridView) offers.findViewById(R.id.discount_grid)).getAdapter().getCount());
    }

    @Test
    public void questionnaireRefusesMissingOrWrongAnswers() {
        BillAmiV3Activity page = openAmi(R.id.ami_btn3);
        BillNilmQuestionnaireStep1V3Activity step1 = questionnaire(page, tab(page, NilmAnalysisFragment.class));
        // Each tap below fixes one error and checks the next one: empty count, zero count, then no
        // household make-up.
        step1.sendBtn.performClick();
        assertEquals("家庭人口總數不可為空", step1.peopleLayout.getError().toString());
        step1.peopleEditText.setText("0");
        step1.sendBtn.performClick();
        assertEquals("家庭人口總數不正確", step1.peopleLayout.getError().toString());
        step1.peopleEditText.setText("2");
        step1.sendBtn.performClick();
        dialogSaying("請選擇家庭人口組成");
        // No next step starts while an answer is missing.
        assertNull(shadowOf(step1).getNextStartedActivity());

        ((CheckBox) step1.checkboxLayout.getChildAt(1)).setChecked(true);
        step1.sendBtn.performClick();
        BillNilmQuestionnaireStep2V3Activity step2 = Robolectric.buildActivity(BillNilmQuestionnaireStep2V3Activity.class,
                Screens.nextScreen(step1, BillNilmQuestionnaireStep2V3Activity.class)).setup().get();
        ((CheckBox) step2.checkboxLayout.findViewById(R.id.checkBox_cold)).setChecked(true);
        // Ticking air conditioning without choosing a count must be refused.
        step2.sendBtn.performClick();
        dialogSaying("冷氣台數不可為空");
        ((CheckBox) step2.checkboxLayout.findViewById(R.id.checkBox_cold)).setChecked(false);
        step2.sendBtn.performClick();
        dialogSaying("請選擇電器");
        ((CheckBox) step2.checkboxLayout.findViewWithTag("3@3")).setChecked(true);
        step2.sendBtn.performClick();

        Intent third = Screens.nextScreen(step2, BillNilmQuestionnaireStep3V3Activity.class);
        BillNilmQuestionnaireStep3V3Activity step3 = Robolectric.buildActivity(BillNilmQuestionnaireStep3V3Activity.class, third).setup().get();
        // without air conditioning its question can only be answered "no"
        RadioGroup ac = step3.checkboxLayout.findViewWithTag("4@1");
        // With no air conditioner chosen, the yes option of its question is disabled.
        assertFalse(ac.findViewWithTag("Y").isEnabled());
        step3.sendButton.performClick();
        dialogSaying("尚有題目未完成作答");
        synchronized (server.store) {
            JSONObject services = server.store.amiServices.get(Session.DEMO_PHONE + "/" + AMI_NO);
            // A refused questionnaire leaves the number unsubscribed, whether or not the store has
            // an entry for it.
            assertFalse(services != null && services.optBoolean("nilm"));
        }
    }

    @Test
    public void surveyTabOpensTheHouseholdQuestionnaireForTheNumber() {
        BillAmiV3Activity page = openAmi(R.id.ami_btn1);
        page.findViewById(R.id.type_btn7).performClick();
        Intent intent = Screens.nextScreen(page, BillNilmQuestionnaireStep1V3Activity.class);
        assertEquals(AMI_NO, intent.getStringExtra("customNo"));
    }

    // ---- I4: life line -----------------------------------------------------------------------

    @Test
    public void lifeLineSubscriptionListsTheLastSevenDaysAndCanBeCancelled() throws Exception {
        BillAmiV3Activity page = openAmi(R.id.ami_btn1);
        // The life-line tab is reached through the page's tab buttons, not a home shortcut.
        page.findViewById(R.id.type_btn6).performClick();
        LifeLineSubscriptionFragment lls = tab(page, LifeLineSubscriptionFragment.class);
        Screens.waitUntil("the sign-up zone", () -> lls.llsAddBtn != null);
        // The privacy box must be ticked before the sign-up button is tapped.
        lls.privacyCheckBox.setChecked(true);
        lls.rootView.findViewById(R.id.lls_add_btn).performClick();
        Screens.waitUntil("the days", () -> lls.adapter != null);

        JSONArray days = serverData("member/lls/getData", "{\"electricNumber\":\"" + AMI_NO + "\"}").getJSONArray("lifeData");
        // Seven rows, one per day, each showing the server's message for that day.
        assertEquals(7, lls.adapter.getCount());
        for (int i = 0; i < days.length(); i++) {
            View row = lls.adapter.getView(i, null, lls.llsListView);
            assertEquals(days.getJSONObject(i).getString("message"), text(row, R.id.title3_textView));
        }

        lls.cancelBtn.performClick();
        // The first dialog confirms the cancel, and the one after it reports the result, which the
        // test waits for before tapping ok.
        ShadowDialog.getLatestDialog().findViewById(R.id.send_btn).performClick();
        Screens.waitUntil("the cancel result", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        Screens.waitUntil("the sign-up zone again", () -> lls.zone1View.getVisibility() == View.VISIBLE);
        synchronized (server.store) {
            // Cancelling turns the service off in the store, and the tab shows its sign-up zone
            // again.
            assertFalse(server.store.amiServices.get(Session.DEMO_PHONE + "/" + AMI_NO).getBoolean("lls"));
        }
    }

    // ---- maintenance switches ----------------------------------------------------------------

    @Test
    public void maintenanceNoticesKeepTheNilmTabAndTheAmiPageClosed() throws Exception {
        BillAmiV3Activity page = openAmi(R.id.ami_btn1);
        tab(page, ChartFragment.class);
        synchronized (server.store) {
            // The notices are stored after the page has opened, so they take effect on the next
            // tab switch and the next shortcut tap.
            server.store.maintenance.put("NILM", new JSONObject("{\"type\":\"M\",\"content\":\"住宅用電分析維護中\",\"interrupt\":\"Y\"}"));
            server.store.maintenance.put("AMI", new JSONObject("{\"type\":\"M\",\"content\":\"智慧電表服務維護中\",\"interrupt\":\"Y\"}"));
        }
        page.findViewById(R.id.type_btn5).performClick();
        dialogSaying("住宅用電分析維護中").findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the notice is closed, the page stays on the chart tab instead of opening the
        // analysis.
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChartFragment);

        home.rootView.findViewById(R.id.ami_btn2).performClick();
        dialogSaying("智慧電表服務維護中").findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The home shortcut shows the AMI notice and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
