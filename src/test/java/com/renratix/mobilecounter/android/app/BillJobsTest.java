/*
 * Robolectric tests that walk the bill screens end to end against a StubServer on port 18080.
 * Before each test the server starts, the device is prepared, the demo member logs in and the main
 * page is built. After the test, the server stops. Each step clicks a control, takes the Intent
 * the current screen started via Screens.nextScreen, builds the next activity from that Intent,
 * then polls with Screens.waitUntil until its asynchronous loading finishes. Results are checked
 * on the screens' views and dialogs and, for e-bill changes, in the server's customer store while
 * holding the store's lock.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import com.renratix.mobilecounter.android.app.v3.BillInfoRecordDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillInfoRecordV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillInfoV3Activity;
import com.renratix.mobilecounter.android.app.v3.EbillAuthV3Activity;
import com.renratix.mobilecounter.android.app.v3.EbillV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainMenuV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import unnamed.LatestBillFragment;

/** Bills: the latest bill with its PDF, the bill history with a receipt PDF, and e-bill sign-up. */
@RunWith(RobolectricTestRunner.class)
public class BillJobsTest {
    private StubServer server;
    private MainPageV3Activity main;

    @Before
    public void logIn() throws Exception {
        // Started first because the main page begins asking for the member's data as soon as it is
        // built.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        // setup() takes the activity through create, start and resume, so its loading has begun
        // when this returns.
        main = Robolectric.buildActivity(MainPageV3Activity.class, Session.logInDemoMember()).setup().get();
        // the main page's buttons listen once the member's data is in
        Screens.waitUntil("the member's data", () -> main.circleMenuBtn != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The text of the message dialog shown last, or "" when none is showing. */
    static String shownMessage() {
        // Every shown dialog is walked in order and each showing one with a message view
        // overwrites the text, so the last such dialog wins; dialogs no longer showing are
        // skipped.
        String text = "";
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView msg = d.isShowing() ? d.findViewById(R.id.msg_textView) : null;
            text = msg != null ? msg.getText().toString() : text;
        }
        return text;
    }

    /** Clicks OK on the message dialog shown last. */
    static void clickOk() {
        Dialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Keeps the last showing dialog with an OK button; call this only while one is
            // showing, or shown stays null and the click below throws NullPointerException.
            shown = d.isShowing() && d.findViewById(R.id.ok_btn) != null ? d : shown;
        }
        shown.findViewById(R.id.ok_btn).performClick();
    }

    /** The main page's bill button opens the latest bill of the first number. */
    private LatestBillFragment latestBill() {
        main.findViewById(R.id.info_btn).performClick();
        Intent intent = Screens.nextScreen(main, BillInfoV3Activity.class);
        BillInfoV3Activity host = Robolectric.buildActivity(BillInfoV3Activity.class, intent).setup().get();
        LatestBillFragment bill = (LatestBillFragment) host.getSupportFragmentManager().findFragmentByTag("billInfoLatestV3Fragment");
        // Waits for both the bill and its chart to finish loading, so the checks that follow see
        // the final views and button visibilities.
        Screens.waitUntil("the latest bill", () -> bill.latestBillResult != null && !bill.latestLoading && !bill.chartLoading);
        return bill;
    }

    /** Waits for the screen to open a PDF; returns the file it opens from the app's files. */
    private static File openedPdf(Activity activity, String fileName) {
        // A one-element array lets the lambda hand back the intent it polled, since a lambda may
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns from the queue, so the intent that
        // ends the wait is the one checked below.
        Screens.waitUntil("a PDF viewer", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        assertEquals("application/pdf", next[0].getType());
        assertTrue(next[0].getData().toString().endsWith(fileName));
        // The test reads the PDF straight from the app's files directory, which relies on the
        // viewer's Uri ending in the same file name, as checked above.
        return new File(activity.getFilesDir(), fileName);
    }

    @Test
    public void latestBillShowsTheUnpaidBillAndOpensItsPdf() throws Exception {
        LatestBillFragment bill = latestBill();
        assertEquals("12-01-0002-34-5", bill.custNoText.getText().toString());
        assertEquals("未繳", bill.statusText.getText().toString());
        assertEquals("1,523元", bill.amountText.getText().toString());
        assertEquals("114/03/20~114/05/19", bill.periodText.getText().toString());
        assertEquals(View.VISIBLE, bill.paymentBtn.getVisibility());
        // an e-bill account: the bill PDF is there, a receipt is not (the bill is unpaid)
        assertEquals(View.VISIBLE, bill.billDownloadBtn.getVisibility());
        assertEquals(View.GONE, bill.billPaidDownloadBtn.getVisibility());

        bill.billDownloadBtn.performClick();
        // The PDF is opened only after the notice dialog is confirmed, so the OK click must come
        // before waiting for the viewer.
        Screens.waitUntil("the PDF notice", () -> shownMessage().startsWith("為保障您的資料安全"));
        clickOk();
        File pdf = openedPdf(bill.requireActivity(), "12010002345Bill.pdf");
        // ISO-8859-1 maps every byte to exactly one char, so arbitrary PDF bytes decode without
        // loss and the ASCII markers can be searched.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4"));
        assertTrue(text.contains("Amount due: NT$ 1,523"));

        // the bill is unpaid: its pay button opens the payment of this number
        bill.paymentBtn.performClick();
        Intent pay = Screens.nextScreen(bill.requireActivity(), PaymentV3Activity.class);
        assertEquals("12010002345", pay.getStringExtra("customNo"));
    }

    @Test
    public void billHistoryOpensAPaidBillAndItsReceipt() throws Exception {
        LatestBillFragment bill = latestBill();
        bill.billBtn.performClick();
        BillInfoRecordV3Activity records = Robolectric.buildActivity(BillInfoRecordV3Activity.class,
                Screens.nextScreen(bill.requireActivity(), BillInfoRecordV3Activity.class)).setup().get();
        // The stub's history for this number has five bills; the wait ends only when all of them
        // are in the list.
        Screens.waitUntil("the bill history", () -> records.records.size() == 5);

        ListView list = records.findViewById(R.id.bill_ListView);
        // Position 1 is the second bill of the history, the paid one whose detail and receipt are
        // checked below.
        shadowOf(list).performItemClick(1);
        BillInfoRecordDetailV3Activity detail = Robolectric.buildActivity(BillInfoRecordDetailV3Activity.class,
                Screens.nextScreen(records, BillInfoRecordDetailV3Activity.class)).setup().get();
        assertEquals("11403", detail.fee1Text.getText().toString());
        assertEquals("1,105元", detail.fee6Text.getText().toString());
        assertEquals("超商條碼", detail.fee7Text.getText().toString());
        Screens.waitUntil("the PDF buttons", () -> detail.billDownloadZone.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, detail.billPaidDownloadBtn.getVisibility());

        detail.billPaidDownloadBtn.performClick();
        File pdf = openedPdf(detail, "12010002345Enotice.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("Electricity payment receipt"));
        assertTrue(text.contains("Paid on: 2025/03/28"));
    }

    /** Main menu, e-bill: the member's numbers with their bill delivery. */
    private EbillV3Activity openEbill() {
        main.findViewById(R.id.circle_menu_btn).performClick();
        MainMenuV3Activity menu = Robolectric.buildActivity(MainMenuV3Activity.class,
                Screens.nextScreen(main, MainMenuV3Activity.class)).setup().get();
        menu.circularMenu.getSubActionItems().get(5).view.findViewById(R.id.btn1).performClick(); // 電子帳單
        EbillV3Activity ebill = Robolectric.buildActivity(EbillV3Activity.class,
                Screens.nextScreen(menu, EbillV3Activity.class)).setup().get();
        // The member has two numbers; the wait also requires the loading dialog to have closed so
        // that rows are not read while a request is still running.
        Screens.waitUntil("the numbers", () -> ebill.filteredBills.size() == 2 && !ebill.loadingDialog.isShowing());
        return ebill;
    }

    private static View row(EbillV3Activity ebill, int position) {
        // Passing no view to reuse makes the adapter build a fresh row from its current data,
        // which is why the e-bill tests call this again after a change instead of rereading an old
        // row.
        return ebill.billAdapter.getView(position, null, (ListView) ebill.findViewById(R.id.bill_ListView));
    }

    /** The e-bill list asks an unverified number to prove it: the check screen. */
    private EbillAuthV3Activity openEbillCheck() {
        EbillV3Activity ebill = openEbill();
        // Row 1 is the member's second number, which still gets paper bills, so it offers the
        // sign-up button.
        View row = row(ebill, 1);
        assertEquals("紙本帳單", ((TextView) row.findViewById(R.id.status_text)).getText().toString());
        row.findViewById(R.id.send_btn_textView).performClick();
        EbillAuthV3Activity auth = Robolectric.buildActivity(EbillAuthV3Activity.class,
                Screens.nextScreen(ebill, EbillAuthV3Activity.class)).setup().get();
        // The check screen names the bill period whose amount the member must type.
        assertEquals("11404", ((TextView) auth.findViewById(R.id.methodA_value_textView)).getText().toString());
        return auth;
    }

    /** An unverified number signs up for e-bills by proving it with its latest bill's amount. */
    @Test
    public void ebillSignUpOfAnUnverifiedNumberWithItsBillAmount() {
        EbillAuthV3Activity auth = openEbillCheck();
        ((EditText) auth.findViewById(R.id.input1_editText)).setText("587");
        auth.findViewById(R.id.send_btn).performClick();
        // Passing the check finishes the screen, so isFinishing marks the server's acceptance.
        Screens.waitUntil("the check to pass", auth::isFinishing);
        // Locked because the server's threads change the store while requests are handled.
        synchronized (server.store) {
            JSONObject cust = server.store.customers.get("12010002346");
            // After sign-up, paper printing is off and the number is tied to the member's phone.
            assertEquals("false", cust.optString("billPrint"));
            assertEquals(Session.DEMO_PHONE, cust.optString("ebillMember"));
        }
    }

    @Test
    public void ebillBackToPaperBills() {
        EbillV3Activity ebill = openEbill();
        View row = row(ebill, 0);
        assertEquals("電子帳單(中文)", ((TextView) row.findViewById(R.id.status_text)).getText().toString());
        row.findViewById(R.id.cancel_btn_textView).performClick();
        Screens.waitUntil("the server's answer", () -> shownMessage().equals("已恢復寄送紙本帳單"));
        // The row is rebuilt here, since the view read before the click still shows the old
        // status.
        assertEquals("紙本帳單", ((TextView) row(ebill, 0).findViewById(R.id.status_text)).getText().toString());
        synchronized (server.store) {
            assertEquals("true", server.store.customers.get("12010002345").optString("billPrint"));
        }
    }

    @Test
    public void ebillCheckRulesEmptyAndWrongAmount() {
        EbillAuthV3Activity auth = openEbillCheck();
        // An empty amount is rejected on the device and the error is set during the click, so no
        // wait is needed.
        auth.findViewById(R.id.send_btn).performClick();
        assertEquals("流動電費不可為空", String.valueOf(auth.input1Layout.getError()));

        auth.input1EditText.setText("600");
        auth.findViewById(R.id.send_btn).performClick();
        Screens.waitUntil("the server's answer", () -> shownMessage().equals("驗證資料不符，請確認後重新輸入"));
        synchronized (server.store) {
            // Defaults to "true", so a missing field also counts as the number still getting paper
            // bills after the wrong amount.
            assertEquals("true", server.store.customers.get("12010002346").optString("billPrint", "true"));
        }
    }
}
