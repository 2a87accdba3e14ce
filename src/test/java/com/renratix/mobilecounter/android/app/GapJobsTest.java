/*
 * Drives the app's screens under Robolectric against a stub server that each test starts fresh on
 * port 18080, with the demo member logged in. Tests move from screen to screen by taking the
 * intent one screen started and building the next activity from it. They check both what the
 * screens show and what the server's store holds afterwards. Every read or seed of the store in
 * this class is done inside a block synchronized on the store object.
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
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.v2.MemberPaymentRecordFragment;
import com.renratix.mobilecounter.android.app.v3.CaseTrialDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.CaseV3Activity;
import com.renratix.mobilecounter.android.app.v3.CasesDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainMenuV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberPaymentRecordDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberSettingV3Activity;
import com.renratix.mobilecounter.android.app.v3.MsgDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.MsgV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentCarrierNo4IpassV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentCarrierNo4PiPayV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentCarrierNoV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentMethodV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentWebV3Activity;
import com.renratix.mobilecounter.android.app.v3.ReceiptSuccessV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutTab1V3Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import unnamed.PaymentBillFragment;

/**
 * Jobs between the areas: paying a case's fee and a move-out settlement, the proofs of payment
 * in the payment records, the Pi wallet and iPASS MONEY, re-reporting an outage from a message.
 */
@RunWith(RobolectricTestRunner.class)
public class GapJobsTest {
    private StubServer server;
    /**
     * Intent from Session.logInDemoMember for opening the main page as the logged-in member;
     * records and the message tests reuse it to open the main page again.
     */
    private Intent mainIntent;

    @Before
    public void startServer() throws Exception {
        // A new server for each test on the fixed port 18080; stopServer stops it after the test.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        // Logging in comes after the server is running and the device is prepared.
        mainIntent = Session.logInDemoMember();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup runs the lifecycle up to a visible activity, so its views and fields exist before a
     * test touches them.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens the screen that from started, taking its intent through Screens.nextScreen.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        return open(screen, Screens.nextScreen(from, screen));
    }

    /**
     * Fails with a ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---- cases and their payment ---------------------------------------------------------

    /** The case list once it shows the given number of cases; opens the one with that number. */
    private static Intent openCase(int rows, String applNo) {
        CaseV3Activity list = open(CaseV3Activity.class, new Intent());
        // Both the row count and the closed loading dialog are awaited, so the items read below
        // are the final list; rows must match the seeded data, 2 cases by default and 3 once a
        // settlement is added.
        Screens.waitUntil(rows + " cases", () -> list.caseAdapter.getCount() == rows && !list.loadingDialog.isShowing());
        ListView view = list.caseListView;
        for (int i = 0; i < rows; i++) {
            // Each adapter item is a Map; the row whose applNo matches is clicked, with its
            // position also used as the id. If no row matches, nothing is clicked and no screen is
            // started.
            if (applNo.equals(((Map<?, ?>) list.caseAdapter.getItem(i)).get("applNo"))) {
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
            }
        }
        // Single-element array so the lambda can keep the intent it finds; getNextStartedActivity
        // removes the intent it returns, so it is stored the moment it is non-null.
        Intent[] opened = new Intent[1];
        Screens.waitUntil("the case's screen", () -> (opened[0] = shadowOf(list).getNextStartedActivity()) != null);
        return opened[0];
    }

    /** The payment methods of the case waiting for its fee, from its detail screen's pay button. */
    private static PaymentMethodV3Activity caseFeeMethods() {
        // Of the two default cases, 0112345678 is the one whose fee is paid in these tests.
        CasesDetailV3Activity detail = open(CasesDetailV3Activity.class, openCase(2, "0112345678"));
        Screens.waitUntil("the case's details", () -> detail.detailData != null && !detail.progressDialog.isShowing());
        detail.findViewById(R.id.payment_btn).performClick();
        return next(detail, PaymentMethodV3Activity.class);
    }

    /**
     * Pays by card, the invoice to a carrier of the utility: the page the app fills in, then the
     * bank's card page the user fills in; returns the receipt.
     */
    private static ReceiptSuccessV3Activity payByCard(PaymentMethodV3Activity method, int amount) throws Exception {
        method.creditCardButton.performClick();
        PaymentCarrierNoV3Activity carrier = next(method, PaymentCarrierNoV3Activity.class);
        carrier.phoneCodeEditText.setText("");
        carrier.statusCheckbox.setChecked(true);
        carrier.paymentButton.performClick();
        PaymentWebV3Activity web = next(carrier, PaymentWebV3Activity.class);
        // The web screen must carry the expected amount: 3200 for the case fee, 1523 for the
        // settlement.
        assertEquals(amount, web.totalAmount);
        // CardPage.pay completes the bank page with the card number 4111111111111111, and the web
        // screen then starts the receipt.
        CardPage.pay(web, "4111111111111111");

        ReceiptSuccessV3Activity receipt = next(web, ReceiptSuccessV3Activity.class);
        // The receipt's texts are final only once details is set, so callers assert after this
        // wait.
        Screens.waitUntil("the payment result", () -> receipt.details != null);
        return receipt;
    }

    /**
     * Returns the store's own JSONObject, outside the lock; the callers here only read it.
     */
    private JSONObject serverCase(String applNo) {
        synchronized (server.store) {
            return server.store.cases.get(applNo);
        }
    }

    @Test
    public void aCaseFeePaidByCardMovesTheCaseOnToItsCompletionReport() throws Exception {
        // 3200 is both the amount checked on the web page and, with a grouping comma, the 3,200
        // shown on the receipt.
        ReceiptSuccessV3Activity receipt = payByCard(caseFeeMethods(), 3200);

        assertEquals("付款成功", receipt.titleView.getText().toString());
        assertEquals("3,200", receipt.contentText2.getText().toString());
        assertEquals("新設用電 0112345678", text(receipt.billLayout.getChildAt(0), R.id.fee1_text));
        // The server's record must be marked paid as well as the receipt showing success.
        assertTrue(serverCase("0112345678").optBoolean("paid"));

        // Reopens the list and the case to read the step the server now reports for it.
        CasesDetailV3Activity detail = open(CasesDetailV3Activity.class, openCase(2, "0112345678"));
        Screens.waitUntil("the case's details", () -> detail.detailData != null && !detail.progressDialog.isShowing());
        assertEquals("待報竣", text(detail.getWindow().getDecorView(), R.id.stepStatus_textView));
    }

    @Test
    public void aCaseFeeByIpassMoneyGoesToItsAppAndWaitsForItsPlatform() {
        PaymentMethodV3Activity method = caseFeeMethods();
        method.ipassButton.performClick();
        // Kept as a controller, not a bare activity, so newIntent can later deliver the app link
        // to the same instance.
        ActivityController<PaymentCarrierNo4IpassV3Activity> ipass = Robolectric.buildActivity(PaymentCarrierNo4IpassV3Activity.class,
                Screens.nextScreen(method, PaymentCarrierNo4IpassV3Activity.class)).setup();
        // Paying before ticking agreeCheckbox must be refused with a message; BillJobsTest's
        // helpers read that message and dismiss it.
        ipass.get().paymentBtn.performClick();
        assertEquals("未勾選iPASS MONEY繳費說明", BillJobsTest.shownMessage());
        BillJobsTest.clickOk();

        ipass.get().agreeCheckbox.setChecked(true);
        ipass.get().paymentBtn.performClick();
        Intent[] wallet = new Intent[1];
        Screens.waitUntil("the iPASS MONEY app", () -> (wallet[0] = shadowOf(ipass.get()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, wallet[0].getAction());
        // The order number comes from the app, so it is read from the launch URI and the whole URI
        // is then compared, checking amount=3200 and the order of the parameters.
        String orderNo = Uri.parse(wallet[0].getDataString()).getQueryParameter("orderNo");
        assertEquals("ipassmoney://payment?orderNo=" + orderNo + "&amount=3200", wallet[0].getDataString());

        // the app comes back; the payment is confirmed to the server by the platform, not by the app
        ipass.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("counterapp://app.example/ipass/applink")));
        // The app link leads to the receipt even though the server has not been told of any
        // payment.
        ReceiptSuccessV3Activity receipt = next(ipass.get(), ReceiptSuccessV3Activity.class);
        Screens.waitUntil("the payment result", () -> receipt.details != null);
        assertEquals(orderNo, receipt.contentText1.getText().toString());
        // resultText shows the pending state, not a success.
        assertEquals("待繳費平台回應", receipt.resultText.getText().toString());
        assertFalse(serverCase("0112345678").optBoolean("paid"));
    }

    // ---- payment records: proofs of payment ----------------------------------------------

    /** The payment records tab of the member's settings, once it lists the member's orders. */
    private static MemberPaymentRecordFragment records(Intent main) {
        MainPageV3Activity page = open(MainPageV3Activity.class, main);
        // caseBtn set and the pager's adapter present show the main page has loaded before the
        // member button is used.
        Screens.waitUntil("the member's data", () -> page.caseBtn != null && page.viewPager.getAdapter() != null);
        page.memberBtn.performClick();
        MemberSettingV3Activity settings = next(page, MemberSettingV3Activity.class);
        // typeButton2 is the payment records tab of the settings screen.
        settings.typeButton2.performClick();
        MemberPaymentRecordFragment[] records = new MemberPaymentRecordFragment[1];
        Screens.waitUntil("the payment records", () -> {
            // The platform android.app.Fragment manager is used, as the settings activity holds
            // the fragment there.
            android.app.Fragment shown = settings.getFragmentManager().findFragmentById(R.id.fragment_container);
            records[0] = shown instanceof MemberPaymentRecordFragment ? (MemberPaymentRecordFragment) shown : null;
            // True only when the container holds the records fragment, its data is non-empty and
            // its progress dialog is closed; any other fragment resets records[0] to null.
            return records[0] != null && !records[0].data.isEmpty() && !records[0].progress_dialog.isShowing();
        });
        return records[0];
    }

    /** Opens an order's detail from the records and taps its proof of payment; returns the file the viewer opens. */
    private static File proofOfPayment(MemberPaymentRecordFragment records, String orderNo, String fileName) {
        ListView list = records.record_ListView;
        for (int i = 0; i < records.data.size(); i++) {
            if (orderNo.equals(records.data.get(i).get("orderNo"))) {
                // Clicked with a null view; the id comes from the list's adapter for that
                // position.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        MemberPaymentRecordDetailV3Activity detail = next(records.getActivity(), MemberPaymentRecordDetailV3Activity.class);
        Screens.waitUntil("the payment's rows", () -> detail.billLayout.getChildCount() > 0 && !detail.progressDialog.isShowing());
        // Only the first bill row is checked: its info7_zone must be visible before its
        // fee7_imageView is tapped.
        View row = detail.billLayout.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.info7_zone).getVisibility());
        row.findViewById(R.id.fee7_imageView).performClick();

        Intent[] viewer = new Intent[1];
        Screens.waitUntil("the PDF viewer", () -> (viewer[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        // The viewer gets a PDF whose URI ends in fileName; the file itself is then read from the
        // app's files directory under that name.
        assertTrue(viewer[0].getData().toString().endsWith("/" + fileName));
        return new File(detail.getFilesDir(), fileName);
    }

    private static String pdfText(File pdf) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the binary PDF decodes without loss and the
        // ASCII text in it can be searched.
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aBillPaidInTheAppHasItsProofOfPaymentInTheRecords() throws Exception {
        // Today as yyyy/MM/dd, e.g. 2025/06/01, so the seeded payment is a recent one.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        // Seeds a paid order and a payment row of customer 12010002345 that refers to it by
        // orderNo TP2025060100001.
        synchronized (server.store) {
            JSONObject cust = server.store.customers.get("12010002345");
            server.store.orders.put("TP2025060100001", obj("orderNo", "TP2025060100001", "userID", Session.DEMO_PHONE,
                    "status", "paid", "carrierNo", "/ABC1234"));
            cust.getJSONArray("payments").put(obj("billYm", "202505", "type", "A", "amount", "1523", "payDate", today,
                    "payWay", "信用卡", "orderNo", "TP2025060100001"));
        }
        // The expected name joins the customer number and 11405, which is billYm 202505 with an
        // ROC year as roc writes years (2025 - 1911 = 114).
        File pdf = proofOfPayment(records(mainIntent), "TP2025060100001", "12010002345_11405.pdf");
        String text = pdfText(pdf);
        assertTrue(text.startsWith("%PDF"));
        // The text is the failure message, so a mismatch prints what the PDF held.
        assertTrue(text, text.contains("Customer number: 12010002345") && text.contains("NT$ 1,523"));
    }

    @Test
    public void aSettlementPaidByCardGetsItsProofAndTheRecordsDownloadItByTheOrder() throws Exception {
        synchronized (server.store) {
            // A third case is added, so openCase waits for 3 rows.
            server.store.trialCases.add(settlement("A1140601003"));
        }
        CaseTrialDetailV3Activity trial = open(CaseTrialDetailV3Activity.class, openCase(3, "A1140601003"));
        Screens.waitUntil("the settlement", () -> trial.caseData != null && !trial.loadingDialog.isShowing());
        trial.paymentBtn.performClick();
        // A reminder dialog opens before the payment methods and is confirmed with its ok button.
        Dialogs.click("提醒您！如電費有代繳者", R.id.ok_btn);
        // 1523 matches the settlement's payAmount.
        ReceiptSuccessV3Activity receipt = payByCard(next(trial, PaymentMethodV3Activity.class), 1523);

        assertEquals("搬家結算 A1140601003", text(receipt.billLayout.getChildAt(0), R.id.fee1_text));
        // asked for with the settlement, the proof is issued once it is paid
        Dialogs.showing("您可立即下載繳費憑證");
        // The order number from the receipt finds the same order in the records.
        String orderNo = receipt.contentText1.getText().toString();

        File pdf = proofOfPayment(records(mainIntent), orderNo, "A1140601003.pdf");
        assertTrue(pdfText(pdf), pdfText(pdf).contains("Proof of payment A1140601003 12010002345 1523"));
    }

    /** A priced move-out settlement applied for today that asked for a proof of payment (TrialApi's record). */
    private static JSONObject settlement(String applNo) {
        LocalDate today = LocalDate.now();
        // Dates are relative to today: the reading today, the period from 60 days ago to
        // yesterday, the deadline in 3 days, the next reading in 60 days; needPayCert Y asks for
        // the proof.
        return obj("applNo", applNo, "type", "A", "status", "1", "customNo", "12010002345", "customName", "王小明",
                "customAddr", "臺北市中正區羅斯福路一段1號", "employerId", "", "needPayCert", "Y", "userID", Session.DEMO_PHONE,
                "applyDate", today.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "readingDateText", roc(today),
                "meter01Num", "12345", "meter04Num", "", "calKwh", "380", "startDateText", roc(today.minusDays(60)),
                "endDateText", roc(today.minusDays(1)), "finalFee", "1,523", "shareFee", "0", "basFee", "0",
                "amount", "1,523", "unpaidFee", "0", "totalAmount", "1,523", "overLowestKwhCode", "0", "unbilledKwh", "",
                "payDeadlineText", roc(today.plusDays(3)), "nextReadingDate", roc(today.plusDays(60)),
                "meterNumberList", new JSONArray(), "paymentInfo", obj("payAmount", "1523", "applNo", applNo),
                "overAgentDueDate", false);
    }

    private static String roc(LocalDate d) {
        // ROC year is the Gregorian year minus 1911, not padded: 2025-06-01 gives 114/06/01.
        return (d.getYear() - 1911) + d.format(DateTimeFormatter.ofPattern("/MM/dd"));
    }

    // ---- the Pi wallet -------------------------------------------------------------------

    /** Main menu, pay: the first number's bill chosen, its payment methods. */
    private PaymentMethodV3Activity billMethods() {
        MainPageV3Activity main = open(MainPageV3Activity.class, mainIntent);
        Screens.waitUntil("the member's data", () -> main.circleMenuBtn != null);
        main.findViewById(R.id.circle_menu_btn).performClick();
        MainMenuV3Activity menu = next(main, MainMenuV3Activity.class);
        menu.circularMenu.getSubActionItems().get(0).view.findViewById(R.id.btn1).performClick(); // 繳費
        PaymentV3Activity payment = next(menu, PaymentV3Activity.class);
        // The bill fragment may not be attached right after setup, so the tag lookup is awaited
        // before the cast below.
        Screens.waitUntil("the bill tab", () -> payment.getFragmentManager().findFragmentByTag("paymentV3BillFragment") != null);
        PaymentBillFragment bills = (PaymentBillFragment) payment.getFragmentManager().findFragmentByTag("paymentV3BillFragment");
        // The null check comes first because billDataList may not exist before the bills load.
        Screens.waitUntil("the bills", () -> bills.billDataList != null && bills.billDataList.size() > 0 && !bills.loadingDialog.isShowing());
        bills.statusCheckBox.setChecked(true);
        bills.paymentButton.performClick();
        PaymentMethodV3Activity method = next(payment, PaymentMethodV3Activity.class);
        // The methods are used only after the method screen's progress dialog for the
        // store-barcode check has closed.
        Screens.waitUntil("the store-barcode check", () -> !method.progressDialog.isShowing());
        return method;
    }

    @Test
    public void piWalletPaymentGoesToItsAppAndBackToTheReceiptOrItsFailure() {
        PaymentMethodV3Activity method = billMethods();
        method.pipayButton.performClick();
        ActivityController<PaymentCarrierNo4PiPayV3Activity> pi = Robolectric.buildActivity(PaymentCarrierNo4PiPayV3Activity.class,
                Screens.nextScreen(method, PaymentCarrierNo4PiPayV3Activity.class)).setup();
        pi.get().statusCheckBox.setChecked(true);
        pi.get().paymentButton.performClick();
        Intent[] wallet = new Intent[1];
        Screens.waitUntil("the Pi wallet app", () -> (wallet[0] = shadowOf(pi.get()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, wallet[0].getAction());
        // The app makes order_id, so it is read from the URI and the full URI is then compared,
        // amount 1523 included.
        String orderNo = Uri.parse(wallet[0].getDataString()).getQueryParameter("order_id");
        assertEquals("pipay://payment?order_id=" + orderNo + "&amount=1523", wallet[0].getDataString());

        // the wallet reports how it went in the address it comes back with
        pi.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("counterapp://app.example/pipay/applink?pi_status=fail")));
        // A fail status shows a message and starts no screen, so the next started activity is
        // null.
        assertEquals("支付失敗", BillJobsTest.shownMessage());
        assertNull(shadowOf(pi.get()).getNextStartedActivity());
        BillJobsTest.clickOk();

        // A second app link to the same controller; success leads to the receipt.
        pi.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("counterapp://app.example/pipay/applink?pi_status=success")));
        ReceiptSuccessV3Activity receipt = next(pi.get(), ReceiptSuccessV3Activity.class);
        Screens.waitUntil("the payment result", () -> receipt.details != null);
        assertEquals(orderNo, receipt.contentText1.getText().toString());
        // Like the iPASS MONEY case, the receipt shows the pending state.
        assertEquals("待繳費平台回應", receipt.resultText.getText().toString());
    }

    // ---- re-reporting an outage from a message -------------------------------------------

    /** An outage report of the member on a feeder still off (C), and the message about it. */
    private void outageReportAndItsMessage() {
        // Seeds the report B202506010001 with renewCount 0 and a push with pushID 104 naming the
        // same applyNo; messageFromOutageSystem opens that push by pid 104.
        synchronized (server.store) {
            server.store.blackoutReports.add(obj("applNo", "B202506010001", "type", "1", "notifyType", "E",
                    "customNo", "12010002347", "customAddr", "臺中市西區民權路50號", "contactName", "王小明",
                    "contactPhone", Session.DEMO_PHONE, "userID", Session.DEMO_PHONE, "applyDateText", "2025/06/01 08:00:00",
                    "applyItemName", "停電報修", "statusText", "處理中", "message", "", "renewCount", 0));
            server.store.pushes.add(obj("userID", Session.DEMO_PHONE, "pushID", "104", "typeCode", "4", "title", "復電通知",
                    "pushTitle", "停電報修處理進度", "pushContent", "您的停電報修(B202506010001)已派員處理，如仍未復電請再次通報。",
                    "pushDate", "2025/06/01 10:00:00", "readStatus", "0", "payFlag", "0", "custNo", "12010002347",
                    "applyNo", "B202506010001"));
        }
    }

    /** The message opened from the outage system's notification: the main page passes its pid, src and apply on to the inbox. */
    private MsgDetailV3Activity messageFromOutageSystem() {
        // A controller so the notification intent can be delivered with newIntent after the page
        // has started.
        ActivityController<MainPageV3Activity> main = Robolectric.buildActivity(MainPageV3Activity.class, mainIntent).setup();
        // The notification intent is delivered only after the main page has stored memberData.
        Screens.waitUntil("the member's data", () -> ExtendedDataHolder.getInstance(main.get()).hasExtra("memberData"));
        // pid 104 is the pushID seeded above; src oms and apply true go on to the inbox.
        main.newIntent(new Intent().putExtra("title", "復電通知").putExtra("pid", "104").putExtra("src", "oms").putExtra("apply", "true"));
        MsgV3Activity inbox = next(main.get(), MsgV3Activity.class);
        // The inbox itself starts that message's detail screen.
        return next(inbox, MsgDetailV3Activity.class);
    }

    @Test
    public void anOutageStillOffIsReportedAgainFromItsMessage() {
        outageReportAndItsMessage();
        MsgDetailV3Activity message = messageFromOutageSystem();
        // title3TextView shows the push's pushContent.
        assertEquals("您的停電報修(B202506010001)已派員處理，如仍未復電請再次通報。", message.title3TextView.getText().toString());

        // the power is still off on the feeder: the message asks, and 再次通報 reports again
        Dialogs.click("是否確實復電", R.id.close_btn);
        // Only the start of the new number is checked; the server makes the rest.
        Dialogs.showing("已為您再次報修，受理號碼為(B");
        synchronized (server.store) {
            // The old report's renewCount goes from 0 to 1 and a second report for the same
            // customer is added.
            assertEquals(2, server.store.blackoutReports.size());
            assertEquals(1, server.store.blackoutReports.get(0).optInt("renewCount"));
            assertEquals("12010002347", server.store.blackoutReports.get(1).optString("customNo"));
        }
    }

    @Test
    public void aMessageAsksOnlyWhileThePowerIsOffAndRecordsItRestored() {
        outageReportAndItsMessage();
        MsgDetailV3Activity message = messageFromOutageSystem();
        Dialogs.click("是否確實復電", R.id.ok_btn); // 已復電
        // The store is read only after the answer's request has finished.
        Screens.waitUntil("the answer", () -> !message.progressDialog.isShowing());
        synchronized (server.store) {
            assertEquals("已復電", server.store.blackoutReports.get(0).optString("statusText"));
            assertEquals(1, server.store.blackoutReports.size());
            // the feeder's incident is over
            server.store.outageEvents.clear();
        }
        // Opening the same message with no outage event must not ask again; Dialogs.find gives
        // null.
        MsgDetailV3Activity again = messageFromOutageSystem();
        Screens.waitUntil("the report's state", () -> !again.progressDialog.isShowing());
        assertNull(Dialogs.find("是否確實復電"));
    }

    @Test
    public void aRestoredPowerNoticeLeadsToANewReport() {
        // the outage system's notice carries the question itself (showCheck); no server call
        MsgDetailV3Activity message = open(MsgDetailV3Activity.class, new Intent().putExtra("title", "復電通知")
                .putExtra("pushDate", "2025/06/01 10:00:00").putExtra("pushContent", "您所在區域已恢復供電。")
                .putExtra("payFlag", "0").putExtra("applyNo", "").putExtra("src", "oms_802").putExtra("showCheck", "Y"));
        // Here the ok button leads to the outage report screen, not to a server call.
        Dialogs.click("是否確實復電", R.id.ok_btn); // 我要報修
        // The returned intent is not inspected; the call is the check.
        Screens.nextScreen(message, ApplyBlackoutTab1V3Activity.class);
    }
}
