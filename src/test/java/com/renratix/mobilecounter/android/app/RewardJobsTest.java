/*
 * Robolectric tests that drive the reward-point screens against a local stub server and check both
 * the views and the server's account data. Before each test a fresh StubServer starts on port
 * 18080 and the device is prepared, and after each test the server stops. Most tests log in the
 * demo member on the main page, then move from screen to screen with next(), which builds each
 * activity from the intent the previous screen started. The JSON account for Session.DEMO_PHONE is
 * shared with the server and is read or edited only while holding the server.store lock. Tests
 * edit it to set up a binding or a new day, then read it to check point totals after the app acts.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireV3Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointBillDiscountActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointBindV2Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointExchangeActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointExchangeLotteryActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointExchangeLotteryDetailActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointExchangeLotteryRecordDetailActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointExchangeProExchangeActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointExchangeProExchangeDetailActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointExchangeProRegistActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointExchangeProRegistDetailActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGame1Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGame2Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGame3Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGamePointListActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGoldTask1Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGoldTask2Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGoldTask2PointListActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGoldTask3Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointRecordActivity;
import com.renratix.mobilecounter.android.app.v3.RewardPointUnBindActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Reward points: the reward area, binding a number, the daily games, the saving tasks, the point history and the point store. */
@RunWith(RobolectricTestRunner.class)
public class RewardJobsTest {
    /**
     * Replaced for every test, so each test starts from the stub's initial accounts, where the
     * demo member holds 120 silver and 800 gold points.
     */
    private StubServer server;
    /**
     * Stays null until openMainPage runs. Only tests that open the main page may read it.
     */
    private MainPageV3Activity mainPage;

    @Before
    public void startServer() throws Exception {
        // Binds port 18080 anew for each test. The port is freed in stopServer.
        server = StubServer.start(18080);
        Screens.prepareDevice();
    }

    @After
    public void stopServer() {
        // JUnit runs this after a failing test as well, so the next test can start its own server
        // on the same port.
        server.stop();
    }

    private void openMainPage() {
        // setup() takes the activity through create, start and resume. The intent from
        // Session.logInDemoMember is what the page receives.
        mainPage = Robolectric.buildActivity(MainPageV3Activity.class, Session.logInDemoMember()).setup().get();
        ExtendedDataHolder store = ExtendedDataHolder.getInstance(mainPage);
        // Clicks made before "memberData" reaches the ExtendedDataHolder would act on a page with
        // no member data, so callers wait here first.
        Screens.waitUntil("the member's data", () -> store.hasExtra("memberData"));
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Screens.nextScreen gives the intent that from started for screen. Building the new
        // activity from that intent passes on every extra the previous screen set. The result is
        // resumed and ready for clicks.
        return Robolectric.buildActivity(screen, Screens.nextScreen(from, screen)).setup().get();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The reward area opened from the main page's point zone, once its points show. */
    private RewardPointActivity openRewardArea() {
        openMainPage();
        mainPage.findViewById(R.id.point_zone3_btn1).performClick();
        RewardPointActivity area = next(mainPage, RewardPointActivity.class);
        // The gold point text starts empty and is filled once the points arrive. A non-empty text
        // marks the area as loaded.
        Screens.waitUntil("the points", () -> text(area, R.id.goldPoint_textView).length() > 0);
        return area;
    }

    private JSONObject account() {
        // Uses the same monitor as every store edit in this class, so a read never falls in the
        // middle of one of those edits.
        synchronized (server.store) {
            // org.json returns the stored object itself, so any put on the result changes the
            // server's data. The result is null if the phone has no account.
            return server.store.tppip.optJSONObject("accounts").optJSONObject(Session.DEMO_PHONE);
        }
    }

    private void bindOnServer(String electricNumber, String period) throws Exception {
        // The lock is reentrant, so the nested lock inside account() on the same monitor does not
        // block. put returns its JSONObject, which lets the two fields be set in one chain.
        synchronized (server.store) {
            account().put("bindElectricNumber", electricNumber).put("bindPeriod", period);
        }
    }

    /** Picks a number in the reward area's number dialog. */
    private static void pickNumber(String electricNumber) {
        // Reads the dialog shown last, so the number dialog must be the newest one when this runs.
        ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.number_listView);
        for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
            // Each row is inflated fresh with no convertView. This reads its text without the row
            // needing to be on screen.
            View row = numbers.getAdapter().getView(i, null, numbers);
            if (containsText(row, electricNumber)) {
                // Clicks by adapter position, which fires the list's item listener just as a tap
                // would.
                shadowOf(numbers).performItemClick(i);
                return;
            }
        }
        // Fails the test rather than returning quietly, so a missing number shows up at the pick
        // and not at a later wait.
        throw new AssertionError("no number " + electricNumber + " to pick");
    }

    private static boolean containsText(View v, String text) {
        // Removes every '-' from the shown text before matching, so a number displayed with dashes
        // still matches its plain digits. The match is a substring match: "12010002345" does not
        // match a row showing 12010002346.
        if (v instanceof TextView && ((TextView) v).getText().toString().replace("-", "").contains(text)) {
            return true;
        }
        // Searches the children depth first and stops at the first TextView that matches.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (containsText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void rewardAreaShowsThePointsAndTheTasks() {
        RewardPointActivity area = openRewardArea();
        assertEquals("120", text(area, R.id.silverPoint_textView));
        assertEquals("800", text(area, R.id.goldPoint_textView));
        // no number bound yet: the bind button shows; the gold tasks are listed
        assertEquals(View.VISIBLE, area.findViewById(R.id.gold_zone1).getVisibility());
        // isShown is false if the button or any parent is not visible. This covers the cancel
        // button being hidden by its container.
        assertEquals(false, area.findViewById(R.id.cancel_btn).isShown());
        // Counts the rows in the gold task list, one child per task.
        assertEquals(3, ((ViewGroup) area.findViewById(R.id.task_zone)).getChildCount());
    }

    @Test
    public void maintenanceNoticeKeepsTheRewardAreaClosed() throws Exception {
        synchronized (server.store) {
            // Type "M" with interrupt "Y" is the notice under test. The demo account is left as it
            // is.
            server.store.maintenance.put("TPPIP", new JSONObject().put("type", "M").put("interrupt", "Y")
                    .put("content", "節電挑戰活動維護中，請稍後再試。"));
        }
        openMainPage();
        mainPage.findViewById(R.id.point_zone3_btn1).performClick();
        Dialogs.click("節電挑戰活動維護中", R.id.ok_btn);
        // A condition that holds at once: the call is used only for its wait step, so anything
        // queued by the OK click can run before the check below.
        Screens.waitUntil("a moment", () -> true);
        // Null means no activity was started after the notice, so the reward area stayed closed.
        assertEquals(null, shadowOf(mainPage).getNextStartedActivity());
    }

    @Test
    public void aVerifiedNumberIsBoundAndUnbound() {
        RewardPointActivity area = openRewardArea();
        area.findViewById(R.id.add_btn).performClick();
        // This number binds at once with no bill check. The bind period then becomes 202505 on the
        // server.
        pickNumber("12010002345");
        Screens.waitUntil("the bound number", () -> "12010002345".equals(text(area, R.id.custNo_textView)));
        assertEquals(View.VISIBLE, area.findViewById(R.id.gold_zone2).getVisibility());
        assertEquals("202505", account().optString("bindPeriod"));

        area.findViewById(R.id.cancel_btn).performClick();
        RewardPointUnBindActivity unbind = next(area, RewardPointUnBindActivity.class);
        unbind.findViewById(R.id.send_btn).performClick();
        // All three checks are needed. Before the confirmation appears, the newest dialog may be
        // null, already dismissed, or a dialog without an OK button.
        Screens.waitUntil("the unbind confirmation", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(unbind.isFinishing());
        // optString gives "" both for an empty value and for a missing key, so this passes whether
        // the server clears the number or removes it.
        assertEquals("", account().optString("bindElectricNumber"));
    }

    @Test
    public void anUnverifiedNumberIsBoundWithItsBill() {
        RewardPointActivity area = openRewardArea();
        area.findViewById(R.id.add_btn).performClick();
        pickNumber("12010002346");
        RewardPointBindV2Activity bind = next(area, RewardPointBindV2Activity.class);
        // The bind screen shows the period of the latest bill before the user types the bill's
        // fee.
        Screens.waitUntil("the latest bill period", () -> "114年04月".equals(text(bind, R.id.methodA_value_textView)));

        bind.findViewById(R.id.send_btn).performClick();
        // Sending with the fee empty is stopped on the field itself. No request is needed for this
        // check.
        assertEquals("流動電費不可為空", ((TextInputLayout) bind.findViewById(R.id.til_input1)).getError().toString());
        ((EditText) bind.findViewById(R.id.input1_editText)).setText("500");
        bind.findViewById(R.id.send_btn).performClick();
        // A fee of 500 does not match the bill, so the mismatch dialog is dismissed and the screen
        // stays open for another try.
        Dialogs.showing("驗證資料不符").findViewById(R.id.ok_btn).performClick();

        ((EditText) bind.findViewById(R.id.input1_editText)).setText("587");
        bind.findViewById(R.id.send_btn).performClick();
        // Requiring Dialogs.message to be null keeps the earlier mismatch dialog from satisfying
        // this wait.
        Screens.waitUntil("the bind confirmation", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null && Dialogs.message(ShadowDialog.getLatestDialog()) == null);
        assertEquals("12010002346", account().optString("bindElectricNumber"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(bind.isFinishing());
    }

    @Test
    public void pointHistoryListsSilverThenGoldPointsAndItsFooterOpensNothing() {
        RewardPointActivity area = openRewardArea();
        area.findViewById(R.id.point_btn).performClick();
        RewardPointRecordActivity record = next(area, RewardPointRecordActivity.class);
        ListView list = record.findViewById(R.id.point_ListView);
        // The footer row counts in the adapter, so it is taken off to leave the point rows: 2
        // silver entries here.
        Screens.waitUntil("the silver points", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("閱讀節電文章", ((TextView) newest.findViewById(R.id.reason_text)).getText().toString());
        // the footer row under the last point opens nothing
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        assertEquals(null, shadowOf(record).getNextStartedActivity());

        record.findViewById(R.id.tab_btn2).performClick();
        // The second tab reloads the same list with the gold entries. There is one such entry,
        // worth 800.
        Screens.waitUntil("the gold points", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
        assertEquals("800  金點", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rewardPoint_text)).getText().toString());
    }

    /** Waits for a showing dialog that has the view. */
    private static Dialog dialogWith(int viewId) {
        // Only the dialog shown last is checked, so an older dialog that is still open cannot
        // satisfy the wait.
        Screens.waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        // Returns the dialog the condition last matched, so the caller can read values and press
        // buttons on it.
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a task of the shown list with its go button, and confirms its info dialog. */
    private static void startTask(RewardPointActivity area, String taskId) {
        // Each task's go button carries its task id as a tag. A task that is not in the current
        // list gives a NullPointerException here.
        area.findViewById(R.id.task_zone).findViewWithTag(taskId).performClick();
        // Each task first shows an info dialog, and its send button is what opens the task.
        dialogWith(R.id.send_btn).findViewById(R.id.send_btn).performClick();
    }

    /** Plays today's game of the type; returns the silver points it gave. */
    private int playToday(RewardPointActivity area, String gameType, Class<? extends Activity> screen) throws Exception {
        synchronized (server.store) {
            // The stub reads gameType to decide which game task 2001 opens. It must be set before
            // the task starts.
            server.store.tppip.put("gameType", gameType);
        }
        // The starting total is read from the server, so the check below compares server against
        // server. Example: 120 before and 30 won must give 150.
        int before = account().optInt("silverPoint");
        // the silver tasks (the tab bar is hidden under the new API; its button still switches)
        area.findViewById(R.id.tab_btn1).performClick();
        startTask(area, "2001");
        Activity game = next(area, screen);
        game.findViewById(R.id.start_btn).performClick();
        Dialog result = dialogWith(R.id.rewardPoint_textView);
        // The result dialog shows the points won as a bare integer. parseInt would throw on any
        // other text.
        int won = Integer.parseInt(((TextView) result.findViewById(R.id.rewardPoint_textView)).getText().toString());
        assertEquals(before + won, account().optInt("silverPoint"));
        result.findViewById(R.id.point_btn).performClick();
        Activity points = next(game, RewardPointGamePointListActivity.class);
        ListView list = points.findViewById(R.id.point_ListView);
        // The point list must end with exactly one row per silver entry in the server history,
        // which includes the one just won.
        Screens.waitUntil("the silver points", () -> list.getAdapter().getCount() == silverEntries());
        // The result dialog still belongs to the game screen after the point list opens, so its OK
        // button is pressed last to close the game.
        result.findViewById(R.id.ok_btn).performClick();
        assertTrue(game.isFinishing());
        return won;
    }

    private int silverEntries() {
        int n = 0;
        // account() is called on each step and takes the lock each time. The history is not
        // copied.
        for (int i = 0; i < account().optJSONArray("history").length(); i++) {
            // Counts only entries whose pointType is "S". For example, two "S" entries and one
            // other entry give 2.
            n += "S".equals(account().optJSONArray("history").optJSONObject(i).optString("pointType")) ? 1 : 0;
        }
        return n;
    }

    private void nextDay() {
        synchronized (server.store) {
            // Removing the markers of the day's finished tasks and played game lets the daily game
            // be played again without changing any date.
            account().remove("done");
            account().remove("game");
        }
    }

    @Test
    public void eachDailyGameGivesSilverPointsOnceADay() throws Exception {
        RewardPointActivity area = openRewardArea();
        // The first game type pays one of three fixed amounts, so the test checks that the amount
        // is one of them rather than one exact value.
        assertTrue(List.of(10, 30, 50).contains(playToday(area, "mnp", RewardPointGame1Activity.class)));

        area.findViewById(R.id.task_zone).findViewWithTag("2001").performClick();
        // On the same day the game task refuses a second play with a dialog and gives no points.
        Dialogs.showing("今日已完成小遊戲");

        nextDay();
        playToday(area, "rlt", RewardPointGame2Activity.class);
        nextDay();
        playToday(area, "lba", RewardPointGame3Activity.class);
        // The three starting history entries plus one entry per game played give 6.
        assertEquals(3 + 3, account().optJSONArray("history").length());
    }

    @Test
    public void savingDayChallengeIsJoinedForTomorrow() throws Exception {
        // Binds a number for period 202505 before the area opens, so the gold tasks open without a
        // bind step.
        bindOnServer("12010002345", "202505");
        RewardPointActivity area = openRewardArea();
        startTask(area, "1002");
        RewardPointGoldTask2Activity task = next(area, RewardPointGoldTask2Activity.class);
        assertEquals("尚未報名", text(task, R.id.status_textView));
        task.findViewById(R.id.add_btn).performClick();
        Dialogs.click("報名成功", R.id.ok_btn);
        assertTrue(task.isFinishing());
        // Signing up stores one saving day on the server.
        assertEquals(1, account().optJSONArray("savingDays").length());

        // the task again: signed up, and the day is in this period's list
        startTask(area, "1002");
        RewardPointGoldTask2Activity again = next(area, RewardPointGoldTask2Activity.class);
        assertEquals("已報名", text(again, R.id.status_textView));
        again.findViewById(R.id.point_btn).performClick();
        Activity points = next(again, RewardPointGoldTask2PointListActivity.class);
        ListView list = points.findViewById(R.id.inv_ListView);
        // The footer is taken off the count, so exactly one listed saving day must remain.
        Screens.waitUntil("the saving day", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
    }

    @Test
    public void savingDayChallengeNeedsASmartMeter() throws Exception {
        // Binds the number that needed a bill check, for period 202504. This task refuses that
        // number.
        bindOnServer("12010002346", "202504");
        RewardPointActivity area = openRewardArea();
        startTask(area, "1002");
        // The task stops at this dialog and opens no screen.
        Dialogs.showing("節電日挑戰僅限屬換裝智慧電表");
    }

    @Test
    public void savingForecastIsCheckedAgainstLastYear() throws Exception {
        bindOnServer("12010002345", "202505");
        RewardPointActivity area = openRewardArea();
        startTask(area, "1001");
        RewardPointGoldTask1Activity task = next(area, RewardPointGoldTask1Activity.class);
        // The usage for the same period last year is shown next to the input.
        assertEquals("388 度", text(task, R.id.lastNum_textView));

        EditText usage = task.findViewById(R.id.num_editText);
        usage.setText("380");
        task.findViewById(R.id.add_btn).performClick();
        // 380 is above the upper bound 369.0 given in the error, so the forecast is refused on the
        // field.
        assertEquals("本期用電量不正確，請輸入介於20-369.0之間的值",
                ((TextInputLayout) task.findViewById(R.id.til_num)).getError().toString());
        usage.setText("300");
        task.findViewById(R.id.add_btn).performClick();
        // The first dialog confirms the bet and the second reports the result. Both need an OK.
        Dialogs.click("下好離手", R.id.ok_btn);
        Dialogs.click("參加成功", R.id.ok_btn);
        assertTrue(task.isFinishing());
        // optString turns a stored number into its text too, so this passes whether the server
        // keeps 300 as a number or as a string.
        assertEquals("300", account().optJSONObject("forecasts").optJSONObject("202505").optString("predictPower"));
    }

    @Test
    public void oneOfThreeChallengeIsJoined() throws Exception {
        bindOnServer("12010002345", "202505");
        RewardPointActivity area = openRewardArea();
        startTask(area, "1003");
        RewardPointGoldTask3Activity task = next(area, RewardPointGoldTask3Activity.class);
        task.findViewById(R.id.join_btn).performClick();
        Dialogs.click("參加成功", R.id.ok_btn);
        // Joining stores a plan under the bound period 202505.
        assertTrue(account().optJSONObject("plans").has("202505"));
        // the status read again: joined
        Screens.waitUntil("the joined status", () -> task.findViewById(R.id.type_imageView).getVisibility() == View.VISIBLE);
    }

    /** The point store opened from the main page, once its points show. */
    private RewardPointExchangeActivity openPointStore() {
        openMainPage();
        // The second button of the main page's point zone opens the store, and the first opens the
        // reward area.
        mainPage.findViewById(R.id.point_zone3_btn2).performClick();
        RewardPointExchangeActivity store = next(mainPage, RewardPointExchangeActivity.class);
        Screens.waitUntil("the points", () -> text(store, R.id.goldPoint_textView).length() > 0);
        return store;
    }

    private static ListView listed(Activity screen, int rows) {
        ListView list = screen.findViewById(R.id.listView);
        // Waits for an exact count with no footer taken off. A list that carries a footer would
        // need one more row.
        Screens.waitUntil(rows + " items", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Confirms the exchange dialog of a detail screen (its question in title2_textView). */
    private static String confirmExchange(Activity detail) {
        // Sending opens the confirmation dialog. Its question is the only text in that dialog that
        // the tests check.
        detail.findViewById(R.id.send_btn).performClick();
        Dialog confirm = dialogWith(R.id.title2_textView);
        String question = ((TextView) confirm.findViewById(R.id.title2_textView)).getText().toString();
        confirm.findViewById(R.id.ok_btn).performClick();
        // The question is returned so the caller can check the price and the item name in it.
        return question;
    }

    @Test
    public void giftsAreRedeemedWhileThePointsLast() {
        RewardPointExchangeActivity store = openPointStore();
        assertEquals("120", text(store, R.id.silverPoint_textView));
        store.findViewById(R.id.btn2).performClick();
        RewardPointExchangeProExchangeActivity gifts = next(store, RewardPointExchangeProExchangeActivity.class);
        // Three gifts are listed: the first can be paid for, the second is sold out, and the third
        // costs more than the member holds.
        ListView list = listed(gifts, 3);

        shadowOf(list).performItemClick(0);
        RewardPointExchangeProExchangeDetailActivity bag = next(gifts, RewardPointExchangeProExchangeDetailActivity.class);
        assertEquals("您是否要以100銀點兌換「環保購物袋」", confirmExchange(bag));
        Dialogs.showing("兌換成功");
        // 120 silver minus the bag's price of 100 leaves 20.
        assertEquals(20, account().optInt("silverPoint"));
        assertEquals(1, account().optJSONArray("productRecords").length());

        // sold out: the item does not open
        shadowOf(list).performItemClick(1);
        // A sold-out item starts no detail screen when clicked.
        assertEquals(null, shadowOf(gifts).getNextStartedActivity());
        shadowOf(list).performItemClick(2);
        RewardPointExchangeProExchangeDetailActivity plug = next(gifts, RewardPointExchangeProExchangeDetailActivity.class);
        confirmExchange(plug);
        Dialogs.showing("您的點數不足，無法兌換");
        // The refused exchange leaves the gold points at 800.
        assertEquals(800, account().optInt("goldPoint"));
    }

    @Test
    public void billDiscountSpendsGoldPointsWithinTheAllowance() throws Exception {
        bindOnServer("12010002345", "202505");
        RewardPointExchangeActivity store = openPointStore();
        store.findViewById(R.id.btn1).performClick();
        RewardPointBillDiscountActivity discount = next(store, RewardPointBillDiscountActivity.class);
        // The most this bill allows is 80. The upper limit in the error messages below follows
        // from it.
        Screens.waitUntil("the allowance", () -> "80".equals(text(discount, R.id.amt4_textView)));
        TextInputLayout fee = discount.findViewById(R.id.til_fee);

        discount.findViewById(R.id.send_btn).performClick();
        assertEquals("請輸入預計抵扣金額", fee.getError().toString());
        ((EditText) discount.findViewById(R.id.fee_editText)).setText("100");
        discount.findViewById(R.id.send_btn).performClick();
        // 100 is above the allowance of 80, so the field shows the 1~80 range.
        assertEquals("請輸入1~80元", fee.getError().toString());

        ((EditText) discount.findViewById(R.id.fee_editText)).setText("50");
        discount.findViewById(R.id.send_btn).performClick();
        // The confirmation prices 50 off at 500 gold points, and the check below expects exactly
        // that charge.
        Dialogs.click("您是否要以500金點電費折抵50元?", R.id.ok_btn);
        Dialogs.click("折抵成功", R.id.ok_btn);
        assertTrue(discount.isFinishing());
        // 800 gold minus 500 leaves 300.
        assertEquals(300, account().optInt("goldPoint"));
    }

    @Test
    public void billDiscountRefusesAnAmountThatIsNoNumber() throws Exception {
        bindOnServer("12010002345", "202505");
        RewardPointExchangeActivity store = openPointStore();
        store.findViewById(R.id.btn1).performClick();
        RewardPointBillDiscountActivity discount = next(store, RewardPointBillDiscountActivity.class);
        Screens.waitUntil("the allowance", () -> "80".equals(text(discount, R.id.amt4_textView)));
        ((EditText) discount.findViewById(R.id.fee_editText)).setText("50元");
        discount.findViewById(R.id.send_btn).performClick();
        // A value with a unit sign is not read as a number and gets the same range error as an
        // amount out of range.
        assertEquals("請輸入1~80元", ((TextInputLayout) discount.findViewById(R.id.til_fee)).getError().toString());
        // Nothing was charged: the gold points stay at 800.
        assertEquals(800, account().optInt("goldPoint"));
    }

    @Test
    public void registrationAndLotteryTicketsSpendPoints() {
        RewardPointExchangeActivity store = openPointStore();
        store.findViewById(R.id.btn3).performClick();
        RewardPointExchangeProRegistActivity regists = next(store, RewardPointExchangeProRegistActivity.class);
        shadowOf(listed(regists, 1)).performItemClick(0);
        RewardPointExchangeProRegistDetailActivity fridge = next(regists, RewardPointExchangeProRegistDetailActivity.class);
        assertEquals("您是否要以200金點登記「節能冰箱抽籤」抽籤", confirmExchange(fridge));
        Dialogs.showing("登記成功");
        // The registration costs 200 gold: 800 minus 200 leaves 600.
        assertEquals(600, account().optInt("goldPoint"));

        store.findViewById(R.id.btn4).performClick();
        RewardPointExchangeLotteryActivity lotteries = next(store, RewardPointExchangeLotteryActivity.class);
        shadowOf(listed(lotteries, 1)).performItemClick(0);
        RewardPointExchangeLotteryDetailActivity summer = next(lotteries, RewardPointExchangeLotteryDetailActivity.class);
        confirmExchange(summer);
        Dialogs.showing("兌換成功，抽獎券號碼");
        // The lottery ticket costs 50 silver: 120 minus 50 leaves 70.
        assertEquals(70, account().optInt("silverPoint"));
        assertEquals(1, account().optJSONObject("tickets").optJSONArray("L1").length());

        // the store again: the lottery tab lists the ticket bought
        RewardPointExchangeActivity again = Robolectric.buildActivity(RewardPointExchangeActivity.class).setup().get();
        // The page label shows "第1頁" once the first page of records has loaded. The tab must not
        // be switched before that.
        Screens.waitUntil("the first records", () -> text(again, R.id.page_Textview).startsWith("第1頁"));
        again.findViewById(R.id.tab_btn4).performClick();
        ViewGroup rows = again.findViewById(R.id.item_layout);
        // The fourth tab lists one row for the one ticket bought.
        Screens.waitUntil("the lottery record", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Activity record = next(again, RewardPointExchangeLotteryRecordDetailActivity.class);
        assertEquals("持有抽獎券數量：1張", text(record, R.id.title2_textView));
        // The detail screen loads the points after it opens, so the test waits for 70 instead of
        // reading the value at once.
        Screens.waitUntil("the points", () -> "70".equals(text(record, R.id.silverPoint_textView)));
    }

    @Test
    public void readingTaskGivesItsPointsWhenTheReaderLeavesThePage() {
        RewardPointActivity area = openRewardArea();
        area.findViewById(R.id.tab_btn1).performClick();
        startTask(area, "2006");
        // Starting task 2006 opens the article in the web screen. Its URL travels as the "url"
        // extra.
        Intent page = Screens.nextScreen(area, WebActivity.class);
        assertEquals("https://savepower.utility.example/article", page.getStringExtra("url"));
        WebActivity reader = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        // Leaving with the back key is what pays the reading task.
        reader.onBackPressed();
        Dialog reward = dialogWith(R.id.rewardPoint_textView);
        assertEquals("20", ((TextView) reward.findViewById(R.id.rewardPoint_textView)).getText().toString());
        // 120 silver plus the 20 shown in the dialog gives 140.
        assertEquals(140, account().optInt("silverPoint"));
        reward.findViewById(R.id.ok_btn).performClick();
        assertTrue(reader.isFinishing());

        // the page's back image leaves it as the back key does
        WebActivity again = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        again.findViewById(R.id.back_btn).performClick();
        // Pressing the page's back image leads to the same check the back key does, which now
        // finds the task finished.
        Dialogs.showing("今日已完成此任務");
    }

    @Test
    public void questionnaireTaskGivesItsPointsWhenItsQuestionnaireIsAnswered() {
        RewardPointActivity area = openRewardArea();
        area.findViewById(R.id.tab_btn1).performClick();
        startTask(area, "2004");
        QuestionnaireV3Activity all = next(area, QuestionnaireV3Activity.class);
        ListView list = all.findViewById(R.id.bill_ListView);
        // Two questionnaires are listed once the footer is taken off.
        Screens.waitUntil("the questionnaires", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
        shadowOf(list).performItemClick(0);
        QuestionnaireDetailV3Activity q = next(all, QuestionnaireDetailV3Activity.class);
        TextView nextButton = q.findViewById(R.id.btn2);
        // The first question view must be in root1 before the next button is pressed.
        Screens.waitUntil("the first question", () -> ((ViewGroup) q.findViewById(R.id.root1)).getChildCount() > 1);
        nextButton.performClick();
        ((EditText) ((ViewGroup) q.findViewById(R.id.root1)).getChildAt(1)).setText("希望增加夜間客服");
        nextButton.performClick();
        Dialogs.click("確定要送出？", R.id.ok_btn);
        Dialogs.showing("感謝您的支持與寶貴建議。");
        // 120 silver plus 30 for the answered questionnaire gives 150.
        assertEquals(150, account().optInt("silverPoint"));
    }

    @Test
    public void aPushedTaskTypeOpensItsTaskOnceANumberIsBound() throws Exception {
        openMainPage();
        // as the main page opens it for a push of type 1002 (the saving day)
        Intent pushed = new Intent(mainPage, RewardPointActivity.class).putExtra("type", "1002");
        Robolectric.buildActivity(RewardPointActivity.class, pushed).setup();
        // With no number bound, the area asks for a binding and does not open the task.
        Dialogs.showing("請先綁定電號");

        bindOnServer("12010002345", "202505");
        RewardPointActivity area = Robolectric.buildActivity(RewardPointActivity.class, pushed).setup().get();
        // Once a number is bound, the same intent makes the area start the saving-day screen.
        // next() looks for that screen among those the area started.
        next(area, RewardPointGoldTask2Activity.class);
    }
}
