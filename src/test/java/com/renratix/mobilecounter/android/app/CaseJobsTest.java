/*
 * Robolectric tests of the member's cases: the list, detail screens, adding a case by form or QR
 * code, deleting, searching and paying case and settlement fees. Each test starts a StubServer on
 * port 18080 and signs in the demo member. It then drives the real activities, opening each next
 * screen from the Intent the previous one started. Some tests edit the server's store to set up a
 * case or to change one while a screen is open. They check the screens, the Intents they start and
 * the store afterwards, locking on the store because the server works on its own threads.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.Call.obj;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.v3.CaseAddV3Activity;
import com.renratix.mobilecounter.android.app.v3.CaseBlackoutDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.CaseTrialDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.CaseV3Activity;
import com.renratix.mobilecounter.android.app.v3.CasesDcisListV3Activity;
import com.renratix.mobilecounter.android.app.v3.CasesDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.MsgDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentMethodV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialStep3V3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialStep4V3Activity;
import com.renratix.mobilecounter.android.app.v3.ScanV3Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Call;
import stubserver.StubServer;

/** Cases: the member's case list and its details, adding a counter case, deleting, paying, outage and settlement cases. */
@RunWith(RobolectricTestRunner.class)
public class CaseJobsTest {
    /**
     * A new server for each test, so case changes never leak between tests.
     */
    private StubServer server;
    /**
     * The Intent from signing in, kept for the tests that start from the main page.
     */
    private Intent mainIntent;

    @Before
    public void startServer() throws Exception {
        // Started before signing in, because signing in talks to it.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        mainIntent = Session.logInDemoMember();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its start-up requests
        // are issued before the test continues.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The case list once it shows the given number of cases. */
    private static CaseV3Activity caseList(Intent intent, int rows) {
        CaseV3Activity list = open(CaseV3Activity.class, intent);
        // Waits for the count and for the loading dialog to close, so the test never acts on the
        // list while a fetch is still under way.
        Screens.waitUntil(rows + " cases", () -> list.caseAdapter.getCount() == rows && !list.loadingDialog.isShowing());
        return list;
    }

    private static Map<?, ?> row(CaseV3Activity list, int i) {
        // Each adapter item is a map of the case's fields, such as applNo and stepStatus.
        return (Map<?, ?>) list.caseAdapter.getItem(i);
    }

    private static void clickRow(CaseV3Activity list, int i) {
        ListView view = list.caseListView;
        // A view is built from the adapter for row i and clicked with position and id both i, as a
        // tap on that row would do.
        view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
    }

    @Test
    public void caseListFromTheMainPageShowsEachCaseWithItsStepAndOpensItsDetail() {
        MainPageV3Activity main = open(MainPageV3Activity.class, mainIntent);
        // The case button needs the member's data loaded first.
        Screens.waitUntil("the member's data", () -> ExtendedDataHolder.getInstance(main).hasExtra("memberData"));
        main.findViewById(R.id.case_btn).performClick();
        CaseV3Activity list = caseList(Screens.nextScreen(main, CaseV3Activity.class), 2);

        // the case added last first: the new connection waiting for its fee, then the completed meter move
        assertEquals("0112345678", row(list, 0).get("applNo"));
        assertEquals("待繳費", row(list, 0).get("stepStatus"));
        assertEquals("已完成", row(list, 1).get("stepStatus"));

        clickRow(list, 0);
        CasesDetailV3Activity detail = open(CasesDetailV3Activity.class, Screens.nextScreen(list, CasesDetailV3Activity.class));
        Screens.waitUntil("the case's details", () -> text(detail, R.id.stepStatus_textView).equals("待繳費"));
        assertEquals("新設用電", text(detail, R.id.apitName_textView));
        // The fee due is shown with a thousands separator.
        assertEquals("3,200", text(detail, R.id.waitAmt_textView));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.payment_btn).getVisibility());
        // The outside-line button appears only after a separate request, so it is waited for on
        // its own.
        Screens.waitUntil("the outside-line works", () -> detail.dcisButton.getVisibility() == View.VISIBLE);
    }

    @Test
    public void outsideLineWorksOfACaseListDesignAndConstruction() {
        CaseV3Activity list = caseList(new Intent(), 2);
        clickRow(list, 0);
        CasesDetailV3Activity detail = open(CasesDetailV3Activity.class, Screens.nextScreen(list, CasesDetailV3Activity.class));
        Screens.waitUntil("the outside-line works", () -> detail.dcisButton.getVisibility() == View.VISIBLE);
        detail.dcisButton.performClick();

        CasesDcisListV3Activity works = open(CasesDcisListV3Activity.class, Screens.nextScreen(detail, CasesDcisListV3Activity.class));
        // One design and one construction work for this case.
        assertEquals(1, works.designInfoLayout.getChildCount());
        assertEquals(1, works.constructInfoLayout.getChildCount());
        View construction = works.constructInfoLayout.getChildAt(0);
        assertEquals("C11404190001", ((TextView) construction.findViewById(R.id.dcis_textView)).getText().toString());
        // unfinished work carries its reason, shown on tapping
        construction.findViewById(R.id.content_text6_info).performClick();
        assertEquals("待用戶完成屋內配線", Dialogs.message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void payingACaseFeeIsCheckedAgainThenGoesToThePaymentMethods() {
        CasesDetailV3Activity detail = caseDetail("0112345678");
        // Paying checks the case again with the server; this time it is still unpaid, so the
        // payment-method screen opens.
        detail.findViewById(R.id.payment_btn).performClick();

        Intent pay = Screens.nextScreen(detail, PaymentMethodV3Activity.class);
        // The payment-method screen is told that this is a case fee and gets the case's data.
        assertEquals("case", pay.getStringExtra("type"));
        assertEquals("0112345678", ((Map<?, ?>) pay.getSerializableExtra("dataMap")).get("applNo"));
    }

    @Test
    public void aFeePaidAtTheCounterMeanwhileCannotBePaidAgain() {
        CasesDetailV3Activity detail = caseDetail("0112345678");
        // Marks the fee paid on the server after the detail screen has loaded, which is the state
        // that the check at payment time must catch.
        synchronized (server.store) {
            Call.set(server.store.cases.get("0112345678"), "paid", true);
        }
        detail.findViewById(R.id.payment_btn).performClick();

        Dialogs.showing("本案件費用已繳納，無需重複繳費");
        // After the refusal the pay button is hidden, the status reads paid and no payment screen
        // is started.
        assertEquals(View.GONE, detail.findViewById(R.id.payment_btn).getVisibility());
        assertEquals("已繳費", text(detail, R.id.rendMrk_textView));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void deletingSelectedCasesStopsTrackingThem() {
        CaseV3Activity list = caseList(new Intent(), 2);
        // Deleting works only in edit mode.
        list.editBtn.performClick();
        // nothing ticked yet
        list.deleteSelectedBtn.performClick();
        // With nothing ticked, the delete asks nothing and just reports that there is no case to
        // delete.
        Dialogs.click("無待刪案件", R.id.ok_btn);

        // Row 1 is the completed meter-move case in the default newest-first order.
        View completed = list.caseListView.getAdapter().getView(1, null, list.caseListView);
        completed.findViewById(R.id.status_checkbox).performClick();
        list.deleteSelectedBtn.performClick();
        Dialogs.click("是否刪除", R.id.ok_btn);

        // The list is fetched again after the delete and leaves edit mode.
        Screens.waitUntil("the list without the deleted case", () -> list.caseAdapter.getCount() == 1 && !list.loadingDialog.isShowing());
        assertEquals("0112345678", row(list, 0).get("applNo"));
        assertFalse(list.editMode);
        synchronized (server.store) {
            // The case itself stays on the server: only the demo member's phone is removed from
            // the members tracking it.
            assertFalse(server.store.cases.get("0155500011").optJSONObject("trackedBy").has(Session.DEMO_PHONE));
        }
    }

    @Test
    public void aCaseTickedAfterResortingInEditModeIsDeleted() {
        CaseV3Activity list = caseList(new Intent(), 2);
        list.editBtn.performClick();
        // oldest first: the list is fetched again, in the other order
        list.descBtn.performClick();
        Screens.waitUntil("the list oldest first", () -> !list.loadingDialog.isShowing());
        assertEquals("0155500011", row(list, 0).get("applNo"));

        // Row 0 is ticked, now the completed case, to check that ticks go by case and not by the
        // old positions.
        View completed = list.caseListView.getAdapter().getView(0, null, list.caseListView);
        completed.findViewById(R.id.status_checkbox).performClick();
        list.deleteSelectedBtn.performClick();
        Dialogs.click("是否刪除", R.id.ok_btn);

        Screens.waitUntil("the list without the deleted case", () -> list.caseAdapter.getCount() == 1 && !list.loadingDialog.isShowing());
        assertEquals("0112345678", row(list, 0).get("applNo"));
        synchronized (server.store) {
            assertFalse(server.store.cases.get("0155500011").optJSONObject("trackedBy").has(Session.DEMO_PHONE));
        }
    }

    @Test
    public void theBackArrowClosesTheCaseList() {
        CaseV3Activity list = caseList(new Intent(), 2);
        list.backBtn.performClick();
        // The back arrow finishes the activity.
        assertTrue(list.isFinishing());
    }

    @Test
    public void aCounterCaseAddedByNameAndNumberJoinsTheList() {
        CaseV3Activity list = caseList(new Intent(), 2);
        list.addBtn.performClick();
        CaseAddV3Activity add = open(CaseAddV3Activity.class, Screens.nextScreen(list, CaseAddV3Activity.class));
        // Name, area code and number form a counter case; its number is area code plus number,
        // "02" + "98765432" = "0298765432".
        add.nameEditText.setText("陳大文");
        add.areaCodeEditText.setText("02");
        add.fmNoEditText.setText("98765432");
        add.sendBtn.performClick();
        // The add screen closes once the server accepts the case.
        Screens.waitUntil("the add screen to close", add::isFinishing);

        // the list is ordered by the date each case was added, newest first
        CaseV3Activity again = caseList(new Intent(), 3);
        assertEquals("0298765432", row(again, 0).get("applNo"));
        assertEquals("待報竣", row(again, 0).get("stepStatus"));
    }

    @Test
    public void addingACaseChecksTheInputAndTheCaseRecords() {
        CaseAddV3Activity add = open(CaseAddV3Activity.class, new Intent());
        add.sendBtn.performClick();
        // Each refusal sets an error on the field's layout instead of sending anything.
        assertEquals("請輸入戶名資料", add.nameLayout.getError().toString());
        add.nameEditText.setText("陳大文1");
        add.sendBtn.performClick();
        assertEquals("戶名需為中英文字", add.nameLayout.getError().toString());
        add.nameEditText.setText("陳大文");
        add.areaCodeEditText.setText("02");
        // A seven-digit number is refused; the add test uses eight digits.
        add.fmNoEditText.setText("9876543");
        add.sendBtn.performClick();
        assertEquals("請輸入案件號碼", add.fmNoLayout.getError().toString());

        // a web or app application number: 8 or 10 characters
        add.findViewById(R.id.netCode_rb).performClick();
        ((RadioButton) add.findViewById(R.id.netCode_rb)).setChecked(true);
        add.netTypeEditText.setText("APP申請(A)");
        // Nine characters fails the rule of 8 or 10 characters.
        add.netNoEditText.setText("123456789");
        add.sendBtn.performClick();
        assertEquals("長度需為8碼或10碼", add.netNoLayout.getError().toString());

        // the case is the utility's: the name must be the one on it
        ((RadioButton) add.findViewById(R.id.areaCode_rb)).setChecked(true);
        add.nameEditText.setText("王小明");
        add.fmNoEditText.setText("98765432");
        add.sendBtn.performClick();
        Dialogs.showing("戶名與案件資料不符");
        // A name mismatch from the server keeps the add screen open.
        assertFalse(add.isFinishing());
    }

    @Test
    public void aScannedCaseQrCodeAddsTheCaseAndOpensIt() {
        CaseAddV3Activity add = open(CaseAddV3Activity.class, new Intent());
        add.addScanBtn.performClick();
        Intent scan = Screens.nextScreen(add, ScanV3Activity.class);
        // The scanner is started with a type telling it to hand its result back to this screen.
        assertEquals("case_scan_return", scan.getStringExtra("type"));
        // the camera is the device's: the scanner's result is what the add screen gets back
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("rawResult",
                "https://service.example/newnas/nawp090qr.aspx?custname=%E9%99%B3%E5%A4%A7%E6%96%87&dist=02&cpsno=98765432"));

        Intent cases = Screens.nextScreen(add, CaseV3Activity.class);
        // The add screen opens the case list asking it to open this case.
        assertEquals("0298765432", cases.getStringExtra("applyNo"));
        CaseV3Activity list = caseList(cases, 3);
        // The list opens the scanned case's detail by itself, with no tap on a row.
        Intent detail = Screens.nextScreen(list, CasesDetailV3Activity.class);
        assertEquals("0298765432", ((Map<?, ?>) detail.getSerializableExtra("dataMap")).get("applNo"));
    }

    @Test
    public void aQrCodeOfAnotherKindIsRefused() {
        CaseAddV3Activity add = open(CaseAddV3Activity.class, new Intent());
        // The scan result is handed straight to the handler; a URL of another form is refused with
        // no screen started.
        add.handleScanResult("https://www.utility.example/somewhere?x=1");
        Dialogs.showing("QR code格式錯誤");
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void keywordSearchAndStatusFilterNarrowTheList() {
        CaseV3Activity list = caseList(new Intent(), 2);
        // The keyword matches only the meter-move case.
        list.searchEditText.setText("電表");
        list.searchBtn.performClick();
        assertEquals(1, list.caseAdapter.getCount());
        assertEquals("0155500011", row(list, 0).get("applNo"));

        // A percent sign is outside the allowed characters and is refused with a dialog.
        list.searchEditText.setText("電表%");
        list.searchBtn.performClick();
        Dialogs.showing("關鍵字僅限輸入中(英)文與數字");

        list.searchEditText.setText("");
        // The keyword is cleared first so the status filter works on the full list.
        list.searchBtn.performClick();
        // Index 2 picks the awaiting-payment status, as the picker would set it; filterByStatus is
        // then called directly.
        list.statusIndex = 2; // 待繳費, as the status picker sets it
        list.filterByStatus();
        assertEquals(1, list.caseAdapter.getCount());
        assertEquals("0112345678", row(list, 0).get("applNo"));
    }

    @Test
    public void aMoveOutSettlementCaseShowsItsFeesAndGoesToPayment() {
        // a settlement of the smart-meter number, made on the settlement screens
        MainPageV3Activity main = open(MainPageV3Activity.class, mainIntent);
        // The settlement screens need the member's numbers loaded first.
        Screens.waitUntil("the member's numbers", () -> ExtendedDataHolder.getInstance(main).hasExtra("electricList"));
        PaymentTrialStep1V3Activity step1 = open(PaymentTrialStep1V3Activity.class, new Intent());
        ((EditText) step1.findViewById(R.id.customNo_editText)).setText("12010002345");
        step1.findViewById(R.id.next_btn).performClick();
        // The unpaid-bills warning must be accepted before the settlement goes on.
        Dialogs.click("貴戶尚有未繳電費", R.id.ok_btn);
        PaymentTrialStep3V3Activity step3 = open(PaymentTrialStep3V3Activity.class, Screens.nextScreen(step1, PaymentTrialStep3V3Activity.class));
        step3.findViewById(R.id.confirm_btn).performClick();
        Screens.nextScreen(step3, PaymentTrialStep4V3Activity.class);
        String total;
        synchronized (server.store) {
            // The total is read from the settlement the screens just stored, with the thousands
            // separator removed; for instance "1,523" gives "1523".
            total = server.store.trialCases.get(0).optString("totalAmount").replace(",", "");
        }

        // The new settlement joins the two cases already listed and is the first row.
        CaseV3Activity list = caseList(new Intent(), 3);
        clickRow(list, 0);
        CaseTrialDetailV3Activity trial = open(CaseTrialDetailV3Activity.class, Screens.nextScreen(list, CaseTrialDetailV3Activity.class));
        Screens.waitUntil("the settlement", () -> trial.caseData != null && !trial.loadingDialog.isShowing());
        assertEquals("待繳費", text(trial, R.id.content_text5));
        // The fee shown equals the stored total without commas.
        assertEquals(total, text(trial, R.id.fee5_text));
        assertEquals(View.VISIBLE, trial.paymentBtn.getVisibility());

        trial.paymentBtn.performClick();
        // A reminder about bills paid by a third party must be accepted before paying.
        Dialogs.click("提醒您！如電費有代繳者", R.id.ok_btn);
        Intent pay = Screens.nextScreen(trial, PaymentMethodV3Activity.class);
        assertEquals("trial-case", pay.getStringExtra("type"));
        // The amount is passed as an Integer, so it is compared with the parsed total, for
        // instance 1523, and not with the text.
        assertEquals(Integer.parseInt(total), ((Map<?, ?>) pay.getSerializableExtra("dataMap")).get("waitAmt"));
    }

    @Test
    public void anOutageCaseStillOffIsReportedAgain() {
        // Seeds a report the member made and an open event on feeder A, so the outage case is both
        // listed and still off.
        synchronized (server.store) {
            server.store.blackoutReports.add(obj("applNo", "B202506010001", "type", "1", "notifyType", "E",
                    "customNo", "12010002345", "customAddr", "臺北市中正區羅斯福路一段1號", "contactName", "王小明",
                    "contactPhone", Session.DEMO_PHONE, "userID", Session.DEMO_PHONE, "applyDateText", "2025/06/01 08:00:00",
                    "applyItemName", "停電報修", "statusText", "處理中", "message", "", "renewCount", 0));
            server.store.outageEvents.add(obj("feeder", "A", "type", "E", "typeName", "停電通報", "statusName", "已派員處理",
                    "startDatetime", "2025/06/01 07:50", "endDatetime", ""));
        }
        CaseV3Activity list = caseList(new Intent(), 3);
        // The outage report is the newest case and is listed first.
        assertEquals("停電報修", row(list, 0).get("apitName"));
        clickRow(list, 0);
        Activity outage = open(CaseBlackoutDetailV3Activity.class, Screens.nextScreen(list, CaseBlackoutDetailV3Activity.class));

        // the power is still off: report again
        Dialogs.click("是否確實復電", R.id.close_btn);
        Dialogs.showing("已為您再次報修，受理號碼為(B");
        synchronized (server.store) {
            // The new report is stored next to the seeded one.
            assertEquals(2, server.store.blackoutReports.size());
        }
        assertEquals("處理中", text(outage, R.id.status_textView));
    }

    @Test
    public void aCaseProgressMessageLeadsToThatCase() {
        Intent message = new Intent().putExtra("title", "案件進度通知-待報竣").putExtra("pushDate", "2025/06/01 09:00:00")
                .putExtra("pushContent", "您的案件已進入待報竣階段").putExtra("payFlag", "0").putExtra("applyNo", "0112345678");
        Activity detail = open(MsgDetailV3Activity.class, message);
        detail.findViewById(R.id.case_btn).performClick();

        Intent cases = Screens.nextScreen(detail, CaseV3Activity.class);
        // The list opens the case named in the message.
        CaseV3Activity list = caseList(cases, 2);
        Intent opened = Screens.nextScreen(list, CasesDetailV3Activity.class);
        assertEquals("0112345678", ((Map<?, ?>) opened.getSerializableExtra("dataMap")).get("applNo"));
    }

    @Test
    public void aPaidSettlementGetsItsProofOfPaymentAsAPdf() throws Exception {
        JSONObject paid = settlement("A1140601002");
        // A paid settlement that needs a proof of payment, added straight to the store.
        Call.set(paid, "paid", true);
        Call.set(paid, "needPayCert", "Y");
        synchronized (server.store) {
            server.store.trialCases.add(paid);
        }
        CaseV3Activity list = caseList(new Intent(), 3);
        // The paid settlement lists first with a paid status.
        assertEquals("已繳費", row(list, 0).get("stepStatus"));
        clickRow(list, 0);
        CaseTrialDetailV3Activity trial = open(CaseTrialDetailV3Activity.class, Screens.nextScreen(list, CaseTrialDetailV3Activity.class));
        // the proof is issued on opening the paid case, then offered for download
        Dialogs.click("繳費憑證已開立", R.id.ok_btn);
        assertEquals(View.VISIBLE, trial.certBtn.getVisibility());
        trial.certBtn.performClick();

        // A one-element array lets the lambda keep the started Intent for the checks after the
        // wait.
        Intent[] viewer = new Intent[1];
        Screens.waitUntil("the PDF viewer", () -> (viewer[0] = shadowOf(trial).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        File pdf = new File(trial.getFilesDir(), "A1140601002.pdf");
        // The downloaded file is named after the application number and begins with the PDF
        // header.
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "US-ASCII").startsWith("%PDF"));
    }

    /** A case's detail screen opened from the list, once loaded. */
    private CasesDetailV3Activity caseDetail(String applNo) {
        CaseV3Activity list = caseList(new Intent(), 2);
        // Clicks the row whose applNo matches. The loop does not stop there, so a later duplicate
        // would be clicked as well.
        for (int i = 0; i < list.caseAdapter.getCount(); i++) {
            if (applNo.equals(row(list, i).get("applNo"))) {
                clickRow(list, i);
            }
        }
        CasesDetailV3Activity detail = open(CasesDetailV3Activity.class, Screens.nextScreen(list, CasesDetailV3Activity.class));
        // Waits for the detail data and for the progress dialog to close, so the buttons reflect
        // the loaded case.
        Screens.waitUntil("the case's details", () -> detail.detailData != null && !detail.progressDialog.isShowing());
        return detail;
    }

    /** A priced move-out settlement applied for today, as the settlement screens record it (TrialApi). */
    private static JSONObject settlement(String applNo) {
        // All dates are relative to today: readings cover 60 days up to yesterday, payment is due
        // in 3 days and the next reading is in 60 days.
        LocalDate today = LocalDate.now();
        return obj("applNo", applNo, "type", "A", "status", "1", "customNo", "12010002345", "customName", "王小明",
                "customAddr", "臺北市中正區羅斯福路一段1號", "employerId", "", "needPayCert", "N", "userID", Session.DEMO_PHONE,
                "applyDate", today.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "readingDateText", roc(today),
                "meter01Num", "12345", "meter04Num", "", "calKwh", "380", "startDateText", roc(today.minusDays(60)),
                "endDateText", roc(today.minusDays(1)), "finalFee", "1,523", "shareFee", "0", "basFee", "0",
                "amount", "1,523", "unpaidFee", "0", "totalAmount", "1,523", "overLowestKwhCode", "0", "unbilledKwh", "",
                "payDeadlineText", roc(today.plusDays(3)), "nextReadingDate", roc(today.plusDays(60)),
                "meterNumberList", new org.json.JSONArray(), "paymentInfo", obj("payAmount", "1523", "applNo", applNo),
                "overAgentDueDate", false);
    }

    private static String roc(LocalDate d) {
        // Turns a date into the ROC year form used by the screens: the year minus 1911, then
        // /MM/dd, so year 2030 gives 119 followed by the month and day.
        return (d.getYear() - 1911) + d.format(DateTimeFormatter.ofPattern("/MM/dd"));
    }
}
