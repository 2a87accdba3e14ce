/*
 * Robolectric tests that drive the payment screens against a stub server on port 18080, whose
 * store they read to check results such as a bill's paid flag, a prepaid amount and the orders
 * made. Each test logs in the demo member on the main page, then moves screen by screen: the
 * screen under test starts an intent, Screens.nextScreen takes it, and the next activity is built
 * from it. Tests that must pause, resume or send a new intent keep the ActivityController rather
 * than only its activity. openBills sets paymentPage and payment, and prepaidTab, caseTab and the
 * tests that open from payment need it to have run first. Reads of server.store happen while
 * holding its lock.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import com.renratix.mobilecounter.android.app.v3.ENubmerListV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainMenuV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentCarrierNo4BarCodeV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentCarrierNo4JkoV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentCarrierNo4OPayV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentCarrierNoV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentMethodV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3BillDetailActivity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3PrepaidActivity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3QuickActivity;
import com.renratix.mobilecounter.android.app.v3.PaymentWebV3Activity;
import com.renratix.mobilecounter.android.app.v3.ReceiptSuccessV3Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Call;
import stubserver.StubServer;
import unnamed.PaymentBillFragment;
import unnamed.PaymentCaseListFragment;
import unnamed.PrepaidStartFragment;

/**
 * Payment: unpaid bills by credit card (the payment page, then the bank's card page),
 * at a convenience store, by wallet app, by QR code; quick pay of a number not bound; prepayment.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * Started before and stopped after each test. Its store holds the customers, bills, cases and
     * orders that assertions inspect.
     */
    private StubServer server;
    private MainPageV3Activity main;
    /**
     * Kept so tests can pause and resume the payment page, as when coming back to it from another
     * screen. Only openBills assigns it.
     */
    private ActivityController<PaymentV3Activity> paymentPage;
    private PaymentV3Activity payment;

    /**
     * Fails the test if the main page never gets its member data.
     */
    @Before
    public void logIn() throws Exception {
        // The server has to be running before the main page is built, because the wait below
        // depends on the member's data arriving.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        main = Robolectric.buildActivity(MainPageV3Activity.class, Session.logInDemoMember()).setup().get();
        // the main page's buttons listen once the member's data is in
        Screens.waitUntil("the member's data", () -> main.circleMenuBtn != null);
    }

    @After
    public void stopServer() {
        // Frees the fixed port so the next test's logIn can start a server on it again.
        server.stop();
    }

    /**
     * Builds the screen that the given activity asked to start. setup() creates, starts and
     * resumes the activity before returning it.
     */
    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, Screens.nextScreen(from, screen)).setup().get();
    }

    /** Main menu, pay: the bills of the member's numbers, the first one on top. */
    private PaymentBillFragment openBills() {
        main.findViewById(R.id.circle_menu_btn).performClick();
        MainMenuV3Activity menu = open(main, MainMenuV3Activity.class);
        // The first item of the circular menu holds the pay button.
        menu.circularMenu.getSubActionItems().get(0).view.findViewById(R.id.btn1).performClick(); // 繳費
        // The controller is kept, not just the activity, so paymentPage.pause().resume() can later
        // make the page reload.
        paymentPage = Robolectric.buildActivity(PaymentV3Activity.class, Screens.nextScreen(menu, PaymentV3Activity.class)).setup();
        payment = paymentPage.get();
        return loaded(payment);
    }

    /**
     * Static so that quick pay can reuse it on a second PaymentV3Activity built from the scan
     * intent.
     */
    private static PaymentBillFragment loaded(PaymentV3Activity payment) {
        // The fragment is attached asynchronously, so the wait for its tag comes before the cast
        // below.
        Screens.waitUntil("the bill tab", () -> payment.getFragmentManager().findFragmentByTag("paymentV3BillFragment") != null);
        PaymentBillFragment bills = (PaymentBillFragment) payment.getFragmentManager().findFragmentByTag("paymentV3BillFragment");
        // Requires a non-empty list and a closed loading dialog. A member whose numbers have no
        // bills never meets this condition.
        Screens.waitUntil("the bills", () -> bills.billDataList != null && bills.billDataList.size() > 0 && !bills.loadingDialog.isShowing());
        return bills;
    }

    /** The first number's bill chosen and paid: the payment methods. */
    private PaymentMethodV3Activity openMethods() {
        // The first row's check box belongs to the member's first number, 12010002345, whose
        // 202505 bill of 1,523 the payment tests use.
        PaymentBillFragment bills = openBills();
        bills.statusCheckBox.setChecked(true);
        bills.paymentButton.performClick();
        PaymentMethodV3Activity method = open(payment, PaymentMethodV3Activity.class);
        // The methods screen runs a store-barcode check behind a progress dialog, and its buttons
        // are used only after that closes.
        Screens.waitUntil("the store-barcode check", () -> !method.progressDialog.isShowing());
        return method;
    }

    /** Opens the prepaid tab. */
    private PrepaidStartFragment prepaidTab() {
        // Uses payment, so openBills must have run.
        payment.typeBtn2.performClick();
        Screens.waitUntil("the prepaid tab", () -> payment.getFragmentManager().findFragmentByTag("paymentV3PrePaidStartFragment") != null);
        return (PrepaidStartFragment) payment.getFragmentManager().findFragmentByTag("paymentV3PrePaidStartFragment");
    }

    /** Opens the prepaid tab and sends the number from it. */
    private void sendPrepaidNumber(String number) {
        PrepaidStartFragment start = prepaidTab();
        start.customNoEditText.setText(number);
        // The screen this opens is picked up by the caller with open(payment, ...) or
        // Screens.nextScreen.
        start.sendButton.performClick();
    }

    /**
     * Linear search of the customer's bills for the given month. Returns null when no bill has
     * that month, and the number must exist in the store's customers.
     */
    private JSONObject bill(String number, String billYm) {
        synchronized (server.store) {
            for (int i = 0; i < server.store.customers.get(number).optJSONArray("bills").length(); i++) {
                JSONObject b = server.store.customers.get(number).optJSONArray("bills").optJSONObject(i);
                if (b.optString("billYm").equals(billYm)) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void unpaidBillPaidByCreditCardWithTheReceiptsCarrierBarcodes() throws Exception {
        PaymentMethodV3Activity method = openMethods();
        method.creditCardButton.performClick();
        PaymentCarrierNoV3Activity carrier = open(method, PaymentCarrierNoV3Activity.class);
        // one tab's fields at a time: the payer's carrier first, the donation code behind its tab
        assertTrue(carrier.phoneCodeEditText.isShown());
        assertFalse(carrier.findViewById(R.id.givenCode_editText).isShown());
        // An empty carrier passes the format check, unlike "ABC1234" in billListAndCardPageRules.
        carrier.phoneCodeEditText.setText(""); // no carrier of the payer's: the invoice goes to the utility's
        carrier.statusCheckbox.setChecked(true);
        carrier.paymentButton.performClick();
        PaymentWebV3Activity web = open(carrier, PaymentWebV3Activity.class);
        // 1523 is the first number's 202505 bill, the same amount the bill detail shows as 1,523.
        assertEquals(1523, web.totalAmount);

        // CardPage.pay returns the URL the bank's card page moves to. The assert message shows it
        // if the check fails.
        String next = CardPage.pay(web, "4111 1111 1111 1111");
        assertTrue(next, next.endsWith("/api/pay/credit-card/success?orderNo=" + web.orderNo));

        ReceiptSuccessV3Activity receipt = open(web, ReceiptSuccessV3Activity.class);
        Screens.waitUntil("the payment result", () -> receipt.details != null);
        assertEquals("付款成功", receipt.titleView.getText().toString());
        assertEquals("1,523", receipt.contentText2.getText().toString());
        // Checks the server's record, not just the receipt screen.
        assertTrue(bill("12010002345", "202505").optBoolean("paid"));

        // The first receipt row's fee3_text is a link labelled with the carrier. Clicking it opens
        // a dialog with the carrier's text and barcode image.
        TextView carrierText = receipt.billLayout.getChildAt(0).findViewById(R.id.fee3_text);
        assertEquals("載具號碼", carrierText.getText().toString());
        carrierText.performClick();
        Dialog barcodes = ShadowDialog.getLatestDialog();
        assertEquals("EJ0113\n載具類別(6位)", ((TextView) barcodes.findViewById(R.id.barcode1_textView)).getText().toString());
        assertNotNull(((ImageView) barcodes.findViewById(R.id.barcode2_image)).getDrawable());
    }

    @Test
    public void singleBillPaidAtAConvenienceStoreWithItsBarcodes() {
        PaymentBillFragment bills = openBills();
        bills.billZone.performClick();
        PaymentV3BillDetailActivity detail = open(payment, PaymentV3BillDetailActivity.class);
        assertEquals("1,523", detail.totalAmountTextView.getText().toString());
        detail.paymentBtn.performClick();
        PaymentMethodV3Activity method = open(detail, PaymentMethodV3Activity.class);
        // The barcode button only becomes visible after the store-barcode check succeeds, so its
        // visibility is what the test waits for.
        Screens.waitUntil("the store-barcode check", () -> method.barcodeButton.getVisibility() == View.VISIBLE);

        method.barcodeButton.performClick();
        PaymentCarrierNo4BarCodeV3Activity store = open(method, PaymentCarrierNo4BarCodeV3Activity.class);
        store.paymentButton.performClick();
        // The dialog is the latest one only once the barcodes have arrived, so the test waits for
        // its third text view to exist.
        Screens.waitUntil("the barcodes", () -> ShadowDialog.getLatestDialog().findViewById(R.id.barcode3_textView) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1406056T1", ((TextView) dialog.findViewById(R.id.barcode1_textView)).getText().toString());
        assertEquals("1201000234511405", ((TextView) dialog.findViewById(R.id.barcode2_textView)).getText().toString());
        assertEquals("060529000001523", ((TextView) dialog.findViewById(R.id.barcode3_textView)).getText().toString());
        // paid only when the store's payment comes in
        assertFalse(bill("12010002345", "202505").optBoolean("paid"));
    }

    @Test
    public void walletPaymentHandsTheOrderToTheWalletAppAndShowsItPending() {
        PaymentMethodV3Activity method = openMethods();
        method.jkoButton.performClick();
        ActivityController<PaymentCarrierNo4JkoV3Activity> jko = Robolectric.buildActivity(PaymentCarrierNo4JkoV3Activity.class,
                Screens.nextScreen(method, PaymentCarrierNo4JkoV3Activity.class)).setup();
        jko.get().statusCheckbox.setChecked(true);
        jko.get().paymentBtn.performClick();
        // A one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] wallet = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is saved inside the wait
        // and not fetched again.
        Screens.waitUntil("the wallet app", () -> (wallet[0] = shadowOf(jko.get()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, wallet[0].getAction());
        // The order number comes from the URI itself. The full comparison then checks the scheme,
        // the host and the amount of 1523.
        String orderNo = Uri.parse(wallet[0].getDataString()).getQueryParameter("platform_order_id");
        assertEquals("jkos://payment?platform_order_id=" + orderNo + "&amount=1523", wallet[0].getDataString());

        // the wallet app comes back to the app
        jko.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("counterapp://app.example/jko/applink")));
        ReceiptSuccessV3Activity receipt = open(jko.get(), ReceiptSuccessV3Activity.class);
        Screens.waitUntil("the payment result", () -> receipt.details != null);
        assertEquals(orderNo, receipt.contentText1.getText().toString());
        // The wallet payment is reported as awaiting the platform's answer, not as paid.
        assertEquals("待繳費平台回應", receipt.resultText.getText().toString());
    }

    @Test
    public void walletReturningAFailureShowsItsMessage() {
        PaymentMethodV3Activity method = openMethods();
        method.opayButton.performClick();
        ActivityController<PaymentCarrierNo4OPayV3Activity> opay = Robolectric.buildActivity(PaymentCarrierNo4OPayV3Activity.class,
                Screens.nextScreen(method, PaymentCarrierNo4OPayV3Activity.class)).setup();
        opay.get().statusCheckBox.setChecked(true);
        opay.get().paymentBtn.performClick();
        Intent[] wallet = new Intent[1];
        Screens.waitUntil("the wallet app", () -> (wallet[0] = shadowOf(opay.get()).getNextStartedActivity()) != null);
        assertTrue(wallet[0].getDataString(), wallet[0].getDataString().startsWith("opay://payment?MerchantID="));

        // The return link carries a failure code and message, and the screen shows the message.
        opay.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("counterapp://app.example/opay/applink?RtnCode=10100058&RtnMsg=付款失敗")));
        assertEquals("付款失敗", BillJobsTest.shownMessage());
        // After a failure no receipt or other screen is started.
        assertTrue(shadowOf(opay.get()).getNextStartedActivity() == null);
    }

    @Test
    public void qrCodeOfTheBillForOtherWallets() {
        PaymentMethodV3Activity method = openMethods();
        // The QR code button is visible for this bill once the methods screen has loaded.
        assertEquals(View.VISIBLE, method.qrCodeButton.getVisibility());
        method.qrCodeButton.performClick();
        Screens.waitUntil("the QR code", () -> ShadowDialog.getLatestDialog().findViewById(R.id.qrcode_image) != null);
        assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qrcode_image)).getDrawable());
    }

    @Test
    public void quickPayOfANumberNotBound() {
        PaymentBillFragment bills = openBills();
        bills.addButton.performClick();
        PaymentV3QuickActivity quick = open(payment, PaymentV3QuickActivity.class);
        quick.customNoEditText.setText("12010002347");
        quick.sendBtn.performClick();
        // The quick screen starts a new PaymentV3Activity with type "scan" instead of adding the
        // number to the member's list.
        Intent scanned = Screens.nextScreen(quick, PaymentV3Activity.class);
        assertEquals("scan", scanned.getStringExtra("type"));

        PaymentV3Activity pay = Robolectric.buildActivity(PaymentV3Activity.class, scanned).setup().get();
        // The scanned number's single bill loads already checked.
        PaymentBillFragment one = loaded(pay);
        assertEquals("842元", one.feeText.getText().toString());
        assertTrue(one.statusCheckBox.isChecked());
        one.paymentButton.performClick();
        PaymentMethodV3Activity method = open(pay, PaymentMethodV3Activity.class);
        // The payment list passed on carries the unbound number.
        assertEquals("12010002347", ((Map<?, ?>) method.payList.get(0)).get("customNo"));
    }

    @Test
    public void prepaymentAddedToTheUnpaidBillAndPaidByCard() throws Exception {
        openBills();
        sendPrepaidNumber("12010002345");
        PaymentV3PrepaidActivity prepaid = open(payment, PaymentV3PrepaidActivity.class);
        Screens.waitUntil("the account's bills", () -> prepaid.payment_btn.getVisibility() == View.VISIBLE);
        // The account starts with 0元 prepaid.
        assertEquals("0元", ((TextView) prepaid.findViewById(R.id.prepaid_textView)).getText().toString());
        prepaid.fee_editText.setText("500");
        // The total is the unpaid bill plus the prepayment: 1523 + 500 = 2,023.
        assertEquals("2,023", prepaid.total_textView.getText().toString());

        prepaid.payment_btn.performClick();
        PaymentMethodV3Activity method = open(prepaid, PaymentMethodV3Activity.class);
        method.creditCardButton.performClick();
        PaymentCarrierNoV3Activity carrier = open(method, PaymentCarrierNoV3Activity.class);
        carrier.statusCheckbox.setChecked(true);
        carrier.paymentButton.performClick();
        PaymentWebV3Activity web = open(carrier, PaymentWebV3Activity.class);
        assertEquals(2023, web.totalAmount);
        CardPage.pay(web, "4111 1111 1111 1111");
        synchronized (server.store) {
            // One card payment both stores the 500 prepaid and marks the bill paid.
            assertEquals(500, server.store.customers.get("12010002345").optInt("prepaid"));
        }
        assertTrue(bill("12010002345", "202505").optBoolean("paid"));
    }

    @Test
    public void prepaymentChangedAfterPayingIsCountedOnce() {
        openBills();
        sendPrepaidNumber("12010002345");
        ActivityController<PaymentV3PrepaidActivity> screen = Robolectric.buildActivity(PaymentV3PrepaidActivity.class,
                Screens.nextScreen(payment, PaymentV3PrepaidActivity.class)).setup();
        PaymentV3PrepaidActivity prepaid = screen.get();
        Screens.waitUntil("the account's bills", () -> prepaid.payment_btn.getVisibility() == View.VISIBLE);
        prepaid.fee_editText.setText("500");
        prepaid.payment_btn.performClick();
        // Takes the methods intent without opening it, as if the user went there and came back.
        Screens.nextScreen(prepaid, PaymentMethodV3Activity.class);

        // back from the payment methods with no network: the bills are not read again
        Screens.awaitRequests();
        server.stop();
        // Resuming with no server shows the network error dialog. It is dismissed so the test can
        // keep editing the amount.
        screen.pause().resume();
        Dialogs.click("因網路異常", R.id.ok_btn);
        prepaid.fee_editText.setText("600");
        // 1523 + 600 = 2,123. The new 600 replaces the earlier 500 and is not added on top of it,
        // which would give 2,623.
        assertEquals("2,123", prepaid.total_textView.getText().toString());
    }

    @Test
    public void billListAndCardPageRules() {
        PaymentBillFragment bills = openBills();
        // Paying with no bill checked is refused with a message.
        bills.paymentButton.performClick();
        assertEquals("尚未選擇任何電號", BillJobsTest.shownMessage());
        BillJobsTest.clickOk();

        bills.statusCheckBox.setChecked(true);
        bills.paymentButton.performClick();
        PaymentMethodV3Activity method = open(payment, PaymentMethodV3Activity.class);
        method.creditCardButton.performClick();
        PaymentCarrierNoV3Activity carrier = open(method, PaymentCarrierNoV3Activity.class);
        // The credit card note is still unchecked, so paying is refused.
        carrier.paymentButton.performClick();
        assertEquals("未勾選信用卡繳費說明", BillJobsTest.shownMessage());
        BillJobsTest.clickOk();
        carrier.statusCheckbox.setChecked(true);
        // Rejected by the phone barcode format check, with the error shown on the field's layout.
        carrier.phoneCodeEditText.setText("ABC1234");
        carrier.paymentButton.performClick();
        assertEquals("手機條碼格式錯誤", String.valueOf(carrier.phoneCodeLayout.getError()));
        synchronized (server.store) {
            // None of the refused attempts created an order on the server.
            assertTrue(server.store.orders.isEmpty());
        }
    }

    @Test
    public void quickPayRules() {
        PaymentBillFragment bills = openBills();
        bills.addButton.performClick();
        PaymentV3QuickActivity quick = open(payment, PaymentV3QuickActivity.class);
        // Ten digits, one short of the numbers used elsewhere, is refused on the screen before any
        // request is made.
        quick.customNoEditText.setText("1201000234");
        quick.sendBtn.performClick();
        assertEquals("格式錯誤", BillJobsTest.shownMessage());
        BillJobsTest.clickOk();
        // This number is well formed but unknown to the server, so the message arrives only after
        // a round trip, hence the wait.
        quick.customNoEditText.setText("12099999999");
        quick.sendBtn.performClick();
        Screens.waitUntil("the server's answer", () -> BillJobsTest.shownMessage().equals("查無此電號資料，請確認電號是否正確"));
    }

    @Test
    public void prepaymentAmountRule() {
        openBills();
        sendPrepaidNumber("12010002345");
        PaymentV3PrepaidActivity prepaid = open(payment, PaymentV3PrepaidActivity.class);
        Screens.waitUntil("the account's bills", () -> prepaid.payment_btn.getVisibility() == View.VISIBLE);
        // 50 is below the allowed 67 to 3000.
        prepaid.fee_editText.setText("50");
        prepaid.payment_btn.performClick();
        assertEquals("請輸入67~3000元", String.valueOf(prepaid.til_fee.getError()));
        // The rule keeps the methods screen from opening.
        assertTrue(shadowOf(prepaid).getNextStartedActivity() == null);
    }

    @Test
    public void prepaidNumberPickedThenDeletedFromTheSavedListIsPickedAgain() {
        openBills();
        PrepaidStartFragment start = prepaidTab();
        start.pickerButton.performClick();
        ListView numbers = Dialogs.showing("請選擇電號").findViewById(R.id.number_listView);
        // Clicks the row whose electricNumber matches. getView builds that row's view for
        // performItemClick.
        for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
            if ("12010002346".equals(((Map<?, ?>) numbers.getAdapter().getItem(i)).get("electricNumber"))) {
                numbers.performItemClick(numbers.getAdapter().getView(i, null, numbers), i, i);
            }
        }
        // The picker is opened again to reach its edit button, which leads to the saved-number
        // list.
        start.pickerButton.performClick();
        Dialogs.showing("請選擇電號").findViewById(R.id.edit_btn).performClick();
        ENubmerListV3Activity list = open(payment, ENubmerListV3Activity.class);
        // The member has two saved numbers.
        Screens.waitUntil("the saved numbers", () -> list.electricList.size() == 2);
        // The search narrows the list to the picked number, so the select-all delete that follows
        // removes only it.
        list.searchEditText.setText("12010002346");
        list.searchButton.performClick();
        list.editButton.performClick();
        list.selectAllDeleteButton.performClick();
        Dialogs.click("是否要全部刪除?", R.id.ok_btn);
        Screens.waitUntil("the number deleted", () -> list.electricList.isEmpty());

        // back on the prepaid tab: the picked number is gone, so none is sent in its place
        paymentPage.pause().resume();
        // With the picked number deleted, sending asks for a number again and starts no screen.
        start.sendButton.performClick();
        assertEquals("請選擇電號", BillJobsTest.shownMessage());
        assertTrue(shadowOf(payment).getNextStartedActivity() == null);
    }

    /** Opens the case tab, which first shows the cases awaiting payment. */
    private PaymentCaseListFragment caseTab() {
        openBills();
        payment.typeBtn3.performClick();
        Screens.waitUntil("the case tab", () -> payment.getFragmentManager().findFragmentByTag("paymentV3CasesListFragment") != null);
        PaymentCaseListFragment cases = (PaymentCaseListFragment) payment.getFragmentManager().findFragmentByTag("paymentV3CasesListFragment");
        // The list is ready once the progress dialog has closed.
        Screens.waitUntil("the cases", () -> !cases.progressDialog.isShowing());
        return cases;
    }

    @Test
    public void caseTabsStatusPickerFiltersTheCases() {
        PaymentCaseListFragment cases = caseTab();
        // By default the tab lists only the cases awaiting payment.
        int awaitingPayment = cases.caseList.size();

        cases.rootView.findViewById(R.id.picker_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(0);
        picker.findViewById(R.id.ok_btn).performClick();
        assertEquals(cases.rawCaseList.size(), cases.caseList.size());
        assertTrue(cases.caseList.size() > awaitingPayment);
    }

    @Test
    public void aCaseComingToAwaitPaymentWhileAwayShowsOnTheCaseTabOnReturn() {
        // The demo case's list of steps in the server store. It is changed in place between loads.
        JSONArray steps = server.store.cases.get("0112345678").optJSONArray("steps");
        synchronized (server.store) {
            steps.remove(steps.length() - 1); // the member's one fee case is back at 受理中
        }
        PaymentCaseListFragment cases = caseTab();
        // With the step removed, no case awaits payment and the empty view shows.
        assertEquals(View.VISIBLE, cases.emptyZone.getVisibility());

        synchronized (server.store) {
            // Adding step 05 back makes the case await payment again.
            steps.put(Call.obj("stepNo", "05", "date", "2025/04/10"));
        }
        // Resuming the page reloads the cases from the server.
        paymentPage.pause().resume();
        Screens.waitUntil("the cases again", () -> !cases.progressDialog.isShowing());
        assertEquals(1, cases.caseList.size());
        assertEquals(View.GONE, cases.emptyZone.getVisibility());
    }
}
