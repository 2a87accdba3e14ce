/*
 * Robolectric tests that drive the app's scan, move-out settlement, appliance and time-of-use
 * screens against a stub server started on a fixed port for each test. Each test signs in the demo
 * member through the main page first, then opens a screen, clicks through it and follows each
 * started intent into the next screen with open and next. Screens.waitUntil runs the main looper
 * until an answer from the server has been handled. The server's store is shared with the threads
 * that answer requests, so the tests lock it while reading it or seeding it.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.BillAmiV3Activity;
import com.renratix.mobilecounter.android.app.v3.CaseV3Activity;
import com.renratix.mobilecounter.android.app.v3.DsmActivity;
import com.renratix.mobilecounter.android.app.v3.DsmResultActivity;
import com.renratix.mobilecounter.android.app.v3.EhabResultV3Activity;
import com.renratix.mobilecounter.android.app.v3.EhabV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialStep2V3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialStep3V3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialStep4V3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialTeachMenuV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentTrialTeachMeterV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;
import com.renratix.mobilecounter.android.app.v3.ScanMenuV3Activity;
import com.renratix.mobilecounter.android.app.v3.ScanV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun5V3Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Call;
import stubserver.StubServer;
import unnamed.FeerateTrialFragment;
import unnamed.InputValidator;

/** J: scanning bills and counter-case slips, the move-out settlement trial, the appliance and time-of-use calculators. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanAndTrialJobsTest {
    private StubServer server;
    private GlobalVariable app;

    @Before
    public void signIn() throws Exception {
        // A new server is started before each test and stopped in stopServer, so each test gets
        // its own server instance.
        server = StubServer.start(18080);
        // Must run before any screen is built: it clears the app's static data holder and
        // FileProvider cache and grants the permissions the screens ask for.
        Screens.prepareDevice();
        // Declares that the device has a camera, so the scan screens find one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent main = Session.logInDemoMember();
        // The main page is built with the login intent so it loads the member's data; the tests
        // then wait for that data to arrive.
        MainPageV3Activity mainPage = Robolectric.buildActivity(MainPageV3Activity.class, main).setup().get();
        ExtendedDataHolder store = ExtendedDataHolder.getInstance(mainPage);
        // Both keys must be present before any test opens its screen; the condition checks the
        // holder that the main page filled.
        Screens.waitUntil("the member's numbers", () -> store.hasExtra("electricList") && store.hasExtra("memberData"));
        // Kept so tests can draw QR codes with the app's own createQrCodeBitmap.
        app = (GlobalVariable) mainPage.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so its
     * views exist and its first requests have been started when this returns.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits for the screen to start the expected class (any other class fails the test), then
     * builds that activity with the started intent so its extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(Screens.nextScreen(from, type), type);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
     * has that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The message of the newest error dialog that shows one. */
    private static String dialogMessage() {
        // Walks from newest to oldest so a later dialog wins. Dismissed dialogs and dialogs
        // without msg_textView are skipped. Returns null when none qualifies.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView msg = shown.get(i).findViewById(R.id.msg_textView);
            if (msg != null && shown.get(i).isShowing()) {
                return msg.getText().toString();
            }
        }
        return null;
    }

    private static void waitForDialog(String text) {
        // text is the receiver of equals, so a null result from dialogMessage just keeps the wait
        // going.
        Screens.waitUntil("the message " + text, () -> text.equals(dialogMessage()));
    }

    private JSONObject lastTrial() {
        // The store is written by the server's threads, so it is read under its own lock. The
        // method assumes at least one trial case has been recorded.
        synchronized (server.store) {
            return server.store.trialCases.get(server.store.trialCases.size() - 1);
        }
    }

    /** The payment code printed in a bill's QR code (the SHA-256 of the number, hex). */
    private static String payCode(String number) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, d) reads the 32 bytes as a positive number, which drops leading zero
        // bytes. %064X pads back to 64 upper-case hex digits, so a digest starting with 0x00 still
        // gives 64 characters.
        return String.format("%064X", new BigInteger(1, d));
    }

    /** The device has a gallery that picks images. */
    private static void installGallery() throws IntentFilter.MalformedMimeTypeException {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.PickActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        // addDataType throws MalformedMimeTypeException for a bad type, which is why the method
        // declares it.
        pick.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, pick);
    }

    /** The scanner of one type, opened from the scan menu's button (the camera preview itself is the device's). */
    private static ScanV3Activity scanner(int button) {
        ScanMenuV3Activity menu = open(new Intent(), ScanMenuV3Activity.class);
        menu.findViewById(button).performClick();
        // The first button asks for a source in a dialog. photo_btn1 is the camera choice;
        // photo_btn2 is the gallery choice used by the gallery tests.
        if (button == R.id.link_btn1) {
            ShadowDialog.getLatestDialog().findViewById(R.id.photo_btn1).performClick();
        }
        return next(menu, ScanV3Activity.class);
    }

    @Test
    public void scanningABillsQrCodeOpensPaymentForItsNumber() throws Exception {
        // the QR code as the app draws one, read back by the app's ZXing decoder
        String printed = "https://pay.utility.example/qr?" + payCode("12010002345");
        // Round trip: the string the app draws must decode back unchanged, so the payload given to
        // handleDecode is exactly what a printed bill carries.
        Bitmap qr = app.createQrCodeBitmap(printed, BarcodeFormat.QR_CODE, 400, 400);
        String decoded = InputValidator.decodeQrCode(qr);
        assertEquals(printed, decoded);

        ScanV3Activity scan = scanner(R.id.link_btn1);
        // The Result has no raw bytes and no points, and the second argument is null. Only the
        // text and format are given.
        scan.handleDecode(new Result(decoded, null, null, BarcodeFormat.QR_CODE), null);
        Intent payment = Screens.nextScreen(scan, PaymentV3Activity.class);
        // The code holds only the hash of the number, yet the payment intent carries the plain
        // number "12010002345".
        assertEquals("scan", payment.getStringExtra("type"));
        assertEquals("12010002345", payment.getStringExtra("customNo"));
    }

    /** Scan to pay from a stored photo: a bill's QR code opens its payment, a photo without one is refused. */
    @Test
    public void aBillPhotoFromTheGalleryOpensPaymentForItsNumber() throws Exception {
        installGallery();
        File bill = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bill.png");
        File blank = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.png");
        // Writes two PNGs to the cache folder: one with a bill QR code and one plain white, with
        // no code in it.
        try (FileOutputStream out = new FileOutputStream(bill); FileOutputStream none = new FileOutputStream(blank)) {
            app.createQrCodeBitmap("https://pay.utility.example/qr?" + payCode("12010002345"), BarcodeFormat.QR_CODE, 300, 300)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
            Bitmap white = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            white.eraseColor(0xFFFFFFFF);
            white.compress(Bitmap.CompressFormat.PNG, 100, none);
        }

        ScanMenuV3Activity menu = open(new Intent(), ScanMenuV3Activity.class);
        // The blank photo goes first and should be refused. Each pass consumes its own pick intent
        // with getNextStartedActivity, so the next started intent after the loop is the payment
        // screen.
        for (File photo : new File[] {blank, bill}) {
            menu.findViewById(R.id.link_btn1).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.photo_btn2).performClick();
            shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
        // The refusal for the blank photo stays the newest dialog still showing, even after the
        // bill photo succeeds.
        waitForDialog("無法識別");
        PaymentV3Activity pay = next(menu, PaymentV3Activity.class);
        Screens.waitUntil("the bill", () -> pay.getFragmentManager().findFragmentByTag("paymentV3BillFragment") != null);
        View bills = pay.getFragmentManager().findFragmentByTag("paymentV3BillFragment").getView();
        // The 11-digit number is shown grouped 2-2-4-2-1: 12 01 0002 34 5.
        Screens.waitUntil("the bill's number", () -> "12-01-0002-34-5".equals(text(bills, R.id.powerNo_text)));
        assertEquals("1,523元", text(bills, R.id.fee_text));
    }

    @Test
    public void scanningAPaidBillOrAnotherCodeIsRefused() throws Exception {
        ScanV3Activity scan = scanner(R.id.link_btn1);
        // A valid payment code whose number, per the test name, has no unpaid bill is refused with
        // that message and opens nothing.
        scan.handleDecode(new Result("https://pay.utility.example/qr?" + payCode("12010002346"), null, null, BarcodeFormat.QR_CODE), null);
        waitForDialog("查無待繳電費");
        // A plain CODE_128 number without the QR URL form gets the QR format message instead.
        scan.handleDecode(new Result("12010002345", null, null, BarcodeFormat.CODE_128), null);
        waitForDialog("QR code格式錯誤，請掃描有「行動支付掃描繳費」字樣之QR Code，詳見掃描範例。");
    }

    @Test
    public void scanningACounterSlipTracksItsCase() {
        ScanV3Activity scan = scanner(R.id.link_btn4);
        // The percent-encoded customer name is passed as it stands. Only dist and cpsno make up
        // the case number.
        scan.handleDecode(new Result("https://wapp.morningstar.example/newnas/nawp090qr.aspx?custname=%E9%99%B3%E5%A4%A7%E6%96%87&dist=02&cpsno=98765432",
                null, null, BarcodeFormat.QR_CODE), null);
        Intent cases = Screens.nextScreen(scan, CaseV3Activity.class);
        // The application number is dist followed by cpsno: "02" + "98765432" = "0298765432".
        assertEquals("0298765432", cases.getStringExtra("applyNo"));
        synchronized (server.store) {
            // The server records the case as tracked by the demo member's phone.
            assertTrue(server.store.cases.get("0298765432").optJSONObject("trackedBy").has(Session.DEMO_PHONE));
        }
    }

    /** A smart meter has read itself: the settlement comes priced, and unpaid bills are added to it. */
    @Test
    public void settlesASmartMeterAccountAndOpensTheCase() {
        PaymentTrialStep1V3Activity step1 = open(new Intent(), PaymentTrialStep1V3Activity.class);
        step1.findViewById(R.id.picker_btn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.number_listView);
        int position = 0;
        // Scans the picker's rows for the account and has no bound, so if the number is missing
        // getItem runs past the end and throws.
        while (!"12010002345".equals(((Map<?, ?>) list.getAdapter().getItem(position)).get("electricNumber"))) {
            position++;
        }
        // Clicking needs a real row view, so the adapter builds one for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TextView nextRead = step1.findViewById(R.id.nextReadDate_textView);
        // The next reading date fills in only after the server answers for the chosen account.
        Screens.waitUntil("the next reading date", () -> nextRead.getText().length() > 0);

        step1.findViewById(R.id.next_btn).performClick();
        Screens.waitUntil("the unpaid-bills notice", () -> dialogMessage() != null && dialogMessage().startsWith("貴戶尚有未繳電費"));
        // The anchored pattern keeps only the captured amount, such as "1,523". If the message
        // does not match, the whole text is kept and the fee4 assertion fails.
        String unpaid = dialogMessage().replaceAll("^貴戶尚有未繳電費([0-9,]+)元，將併入結算金額$", "$1");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        PaymentTrialStep3V3Activity step3 = next(step1, PaymentTrialStep3V3Activity.class);
        String fee = text(step3, R.id.fee1_text);
        // The unpaid amount from the notice is shown as its own fee line in the priced settlement.
        assertEquals(unpaid, text(step3, R.id.fee4_text));

        step3.findViewById(R.id.confirm_btn).performClick();
        PaymentTrialStep4V3Activity step4 = next(step3, PaymentTrialStep4V3Activity.class);
        JSONObject trial = lastTrial();
        assertEquals(trial.optString("applNo"), text(step4, R.id.applNo_textView));
        assertEquals(fee, text(step4, R.id.fee1_text));
        // Commas are stripped before adding; for example, 1,200 plus 1,523 gives 2723, formatted
        // back as "2,723".
        int total = Integer.parseInt(fee.replace(",", "")) + Integer.parseInt(unpaid.replace(",", ""));
        assertEquals(String.format("%,d", total), text(step4, R.id.fee5_text));
        assertEquals("12010002345", trial.optString("customNo"));
    }

    /** Another meter: the member reads it (the teaching screens show how) and the server prices the reading. */
    @Test
    public void settlesFromAReadingTheMemberTakes() {
        PaymentTrialStep1V3Activity step1 = open(new Intent(), PaymentTrialStep1V3Activity.class);
        ((EditText) step1.findViewById(R.id.customNo_editText)).setText("12010002346");
        TextView nextRead = step1.findViewById(R.id.nextReadDate_textView);
        Screens.waitUntil("the next reading date", () -> nextRead.getText().length() > 0);
        step1.findViewById(R.id.next_btn).performClick();
        // Without a smart meter, the next button goes to the reading step instead of straight to
        // pricing.
        PaymentTrialStep2V3Activity step2 = next(step1, PaymentTrialStep2V3Activity.class);

        step2.findViewById(R.id.info_btn).performClick();
        PaymentTrialTeachMenuV3Activity teach = next(step2, PaymentTrialTeachMenuV3Activity.class);
        teach.findViewById(R.id.teach_btn3).performClick();
        // The third teaching entry opens the meter page whose title is asserted.
        PaymentTrialTeachMeterV3Activity meter = next(teach, PaymentTrialTeachMeterV3Activity.class);
        assertEquals("電子式", text(meter, R.id.title_textView));

        int last = Integer.parseInt(step2.meterInfo.get("last01Num").toString());
        // The last reading plus 3, zero-padded to five digits: a last reading of 1234 gives
        // "01237". The loop below puts one digit in each box, so this assumes the result stays
        // under 100000.
        String reading = String.format("%05d", last + 3);
        step2.findViewById(R.id.picker_btn).performClick();
        // the reading method shows its input fields, not the photo method's
        assertTrue(step2.findViewById(R.id.clock1_editText).isShown());
        assertFalse(step2.findViewById(R.id.photo1_btn).isShown());
        ((android.widget.CheckBox) step2.findViewById(R.id.methodA_checkbox)).setChecked(true);
        int[] boxes = {R.id.clock1_editText, R.id.clock2_editText, R.id.clock3_editText, R.id.clock4_editText, R.id.clock5_editText};
        for (int i = 0; i < 5; i++) {
            ((EditText) step2.findViewById(boxes[i])).setText(reading.substring(i, i + 1));
        }
        step2.findViewById(R.id.next_btn1).performClick();
        PaymentTrialStep3V3Activity step3 = next(step2, PaymentTrialStep3V3Activity.class);
        // The usage shown is the difference from the last reading, 3.
        assertEquals("3", text(step3, R.id.content_text3));
        // 3 kWh fall in the first bracket: 3 x 1.68
        assertEquals("5", text(step3, R.id.fee1_text));

        step3.findViewById(R.id.confirm_btn).performClick();
        PaymentTrialStep4V3Activity step4 = next(step3, PaymentTrialStep4V3Activity.class);
        // This account has no unpaid bills added, so the total equals the usage fee.
        assertEquals("5", text(step4, R.id.fee5_text));
        // The server stores the reading without leading zeros: "01237" is stored as "1237".
        assertEquals(reading.replaceFirst("^0+", ""), lastTrial().optString("meter01Num"));
    }

    /** Or the member books a reading by the utility's staff on one of the offered days. */
    @Test
    public void booksAReadingByStaffForTheSettlement() {
        PaymentTrialStep1V3Activity step1 = open(new Intent(), PaymentTrialStep1V3Activity.class);
        ((EditText) step1.findViewById(R.id.customNo_editText)).setText("12010002346");
        step1.findViewById(R.id.next_btn).performClick();
        PaymentTrialStep2V3Activity step2 = next(step1, PaymentTrialStep2V3Activity.class);
        // The third method is a reading by staff. The date dialog's OK accepts the day it offers,
        // which is then read back from the screen.
        step2.findViewById(R.id.picker_btn3).performClick();
        step2.findViewById(R.id.date_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        String day = text(step2, R.id.date_textView);
        step2.findViewById(R.id.next_btn3).performClick();
        PaymentTrialStep3V3Activity step3 = next(step2, PaymentTrialStep3V3Activity.class);
        step3.findViewById(R.id.confirm_btn).performClick();
        PaymentTrialStep4V3Activity step4 = next(step3, PaymentTrialStep4V3Activity.class);

        JSONObject trial = lastTrial();
        // A booked staff reading is recorded with type "C", and step 4 shows it in the layout for
        // that type.
        assertEquals("C", trial.optString("type"));
        assertEquals(trial.optString("applNo"), text(step4.findViewById(R.id.layout_trial_step4_c), R.id.applNo_textView));
        assertTrue(text(step4.findViewById(R.id.layout_trial_step4_c), R.id.content_text3).startsWith(day));
    }

    @Test
    public void settlementChecksTheFormReadingAndMonthlyLimit() {
        PaymentTrialStep1V3Activity step1 = open(new Intent(), PaymentTrialStep1V3Activity.class);
        // With no account number, the first step refuses to go on.
        step1.findViewById(R.id.next_btn).performClick();
        waitForDialog("請選擇電號");

        ((EditText) step1.findViewById(R.id.customNo_editText)).setText("12010002346");
        step1.findViewById(R.id.next_btn).performClick();
        PaymentTrialStep2V3Activity step2 = next(step1, PaymentTrialStep2V3Activity.class);
        step2.findViewById(R.id.picker_btn).performClick();
        // The reading method is chosen but its notice box is unchecked, so the form is refused
        // first.
        step2.findViewById(R.id.next_btn1).performClick();
        waitForDialog("尚有說明事項未勾選");
        ((android.widget.CheckBox) step2.findViewById(R.id.methodA_checkbox)).setChecked(true);
        ((EditText) step2.findViewById(R.id.clock1_editText)).setText("0");
        step2.findViewById(R.id.next_btn1).performClick();
        // A reading of 0 is below the last reading, so it is refused. The checkbox stays checked
        // for the valid attempt below.
        waitForDialog("輸入電表指數小於上期抄表指數，請重新確認。");

        // two settlements of the number this month already
        String month = new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date());
        synchronized (server.store) {
            for (int i = 0; i < 2; i++) {
                // Two cases for the same number in this month reach the limit named in the
                // expected message, so the third is refused only at confirmation.
                server.store.trialCases.add(Call.obj("customNo", "12010002346", "applyMonth", month, "applNo", "T" + i));
            }
        }
        int last = Integer.parseInt(step2.meterInfo.get("last01Num").toString());
        // One unit above the last reading is valid, so only the monthly limit can stop this
        // attempt.
        String reading = String.format("%05d", last + 1);
        int[] boxes = {R.id.clock1_editText, R.id.clock2_editText, R.id.clock3_editText, R.id.clock4_editText, R.id.clock5_editText};
        for (int i = 0; i < 5; i++) {
            ((EditText) step2.findViewById(boxes[i])).setText(reading.substring(i, i + 1));
        }
        step2.findViewById(R.id.next_btn1).performClick();
        PaymentTrialStep3V3Activity step3 = next(step2, PaymentTrialStep3V3Activity.class);
        step3.findViewById(R.id.confirm_btn).performClick();
        waitForDialog("同一電號每月提供申辦2次搬家結算案件，本月已達上限");
    }

    /** A month of the chosen appliances, priced on the tiered rates and shared out by each one's use. */
    @Test
    public void appliancesCalculatorPricesTheChosenAppliances() {
        EhabV3Activity ehab = open(new Intent(), EhabV3Activity.class);
        ViewGroup rows = ehab.findViewById(R.id.ehab_layout);
        // More than one child means the appliance rows have arrived from the server.
        Screens.waitUntil("the appliances", () -> rows.getChildCount() > 1);
        ehab.findViewById(R.id.send_btn).performClick();
        EhabResultV3Activity result = next(ehab, EhabResultV3Activity.class);

        List<?> priced = (List<?>) result.getIntent().getSerializableExtra("applianceList");
        int sum = 0;
        double kwh = 0;
        for (Object o : priced) {
            Map<?, ?> row = (Map<?, ?>) o;
            if ("1".equals(row.get("selected"))) {
                // Prices such as "1,234元" are parsed by stripping the currency sign and commas.
                // Only rows marked "1" count.
                sum += Integer.parseInt(row.get("priceText").toString().replace("元", "").replace(",", ""));
                kwh += Double.parseDouble(row.get("kwh").toString());
            }
        }
        // air conditioner 1200 W x 8 h and fridge 150 W x 24 h, 30 days
        assertEquals(288 + 108, kwh, 0.01);
        int total = Integer.parseInt(text(result, R.id.tab_textView2).replace(",", ""));
        // Each row's price is rounded separately, so their sum may differ from the shown total by
        // one.
        assertTrue(Math.abs(total - sum) <= 1);
    }

    /** The time-of-use comparison: the member's monthly use and its split over the day, each plan priced for a year. */
    @Test
    public void comparesTimeOfUsePlansForTheMembersUse() {
        // The apply screen gets the account's details as extras. "canMoi" is "N", and the next
        // screen then asks for usage to be typed in.
        Intent apply = new Intent().putExtra("customNo", "12010002346").putExtra("customName", "王林美惠")
                .putExtra("customAddr", "新北市板橋區文化路一段100號").putExtra("ocontUsg", "1").putExtra("segmentKind", "1")
                .putExtra("canMoi", "N").putExtra("nickname", "老家");
        ApplyFun5V3Activity fun5 = open(apply, ApplyFun5V3Activity.class);
        fun5.findViewById(R.id.alert_btn).performClick();
        DsmActivity dsm = next(fun5, DsmActivity.class);
        // The account has not completed user verification, so the member must type in summer and
        // non-summer monthly use.
        waitForDialog("此電號尚未完成用戶認證，請自行填寫夏月及非夏月每月用電度數");

        ((EditText) dsm.findViewById(R.id.sun_editText)).setText("500");
        ((EditText) dsm.findViewById(R.id.win_editText)).setText("300");
        // Summer shares add to 10+20+70 = 100, but non-summer shares add to 30+60 = 90, so the
        // first send is refused.
        int[][] percents = {{R.id.sun_time1_editText, 10}, {R.id.sun_time2_editText, 20}, {R.id.sun_time3_editText, 70},
                {R.id.win_time1_editText, 30}, {R.id.win_time2_editText, 60}};
        for (int[] p : percents) {
            ((EditText) dsm.findViewById(p[0])).setText(String.valueOf(p[1]));
        }
        dsm.findViewById(R.id.send_btn1).performClick();
        waitForDialog("非夏日用電比例合計應等於100");
        ((EditText) dsm.findViewById(R.id.win_time2_editText)).setText("70");
        dsm.findViewById(R.id.send_btn1).performClick();
        DsmResultActivity result = next(dsm, DsmResultActivity.class);

        List<?> plans = (List<?>) result.getIntent().getSerializableExtra("dataList");
        assertEquals(3, plans.size());
        long previous = 0;
        for (Object o : plans) {
            long charge = ((Number) ((Map<?, ?>) o).get("charge")).longValue();
            // Charges must not decrease down the list, so the first plan is the cheapest, and it
            // is the one named in the result's title.
            assertTrue("cheapest first", charge >= previous);
            previous = charge;
        }
        assertEquals(((Map<?, ?>) plans.get(0)).get("typeName"), text(result, R.id.title11_textView));
    }

    /** The carrier on the bill has three barcodes; once all are read the carrier page opens with them. */
    @Test
    public void scanningTheThreeCarrierBarcodesOpensTheCarrierPage() {
        ScanV3Activity scan = scanner(R.id.link_btn3);
        // the preview surface appears (the device's), so the camera and its decode loop start
        scan.surfaceCreated(scan.previewView.getHolder());
        scan.handleDecode(new Result("ED0003", null, null, BarcodeFormat.CODE_39), null);
        // The second code is the carrier number and is shown at once. The page opens only after
        // the third code.
        scan.handleDecode(new Result("AB12345678BB901", null, null, BarcodeFormat.CODE_39), null);
        assertEquals("載具號碼:AB12345678BB901", text(scan, R.id.code2_textView));
        scan.handleDecode(new Result("123456789012345", null, null, BarcodeFormat.CODE_39), null);
        Intent page = Screens.nextScreen(scan, WebActivity.class);
        assertEquals("載具歸戶", page.getStringExtra("title"));
        assertEquals("AB12345678BB901", page.getStringExtra("code2"));
        assertEquals("123456789012345", page.getStringExtra("code3"));
    }

    /** A photo of the bill picked from the gallery: the app finds the QR code in it and fills in the number. */
    @Test
    public void settlementTakesTheNumberFromABillPhoto() throws Exception {
        installGallery();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bill.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            app.createQrCodeBitmap("https://pay.utility.example/qr?" + payCode("12010002345"), BarcodeFormat.QR_CODE, 300, 300)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        PaymentTrialStep1V3Activity step1 = open(new Intent(), PaymentTrialStep1V3Activity.class);
        step1.findViewById(R.id.scan_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_btn2).performClick();
        Intent chooser = shadowOf(step1).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The gallery choice starts a chooser wrapping the pick, and the photo's URI comes back as
        // its result.
        shadowOf(step1).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        EditText number = step1.findViewById(R.id.customNo_editText);
        // The number appears only after the app has found and decoded the QR code in the photo.
        // Loading the next reading date then follows for that number.
        Screens.waitUntil("the number read from the photo", () -> "12010002345".equals(number.getText().toString()));
        TextView nextRead = step1.findViewById(R.id.nextReadDate_textView);
        Screens.waitUntil("the next reading date", () -> nextRead.getText().length() > 0);
    }

    /** A smart-meter account's latest bill priced under each plan; the current plan and the cheapest are marked. */
    @Test
    public void feeRateTrialPricesTheLatestBillUnderEachPlan() {
        BillAmiV3Activity ami = open(new Intent().putExtra("customNo", "12010002345").putExtra("funcName", "費率計算"), BillAmiV3Activity.class);
        Screens.waitUntil("the fee-rate tab", () -> ami.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FeerateTrialFragment);
        FeerateTrialFragment trial = (FeerateTrialFragment) ami.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The second tab starts requests. awaitRequests lets them and any follow-up requests
        // finish before the list is read.
        trial.tabBtn2.performClick();
        Screens.awaitRequests();
        ExpandableListView list = trial.feeListView;
        Screens.waitUntil("the plans", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);

        ExpandableListAdapter plans = list.getExpandableListAdapter();
        int cheapest = 0;
        for (int i = 0; i < 3; i++) {
            // The strict comparison keeps the earliest group on a tie, so equal charges mark the
            // first of them as cheapest.
            if (charge(plans, i) < charge(plans, cheapest)) {
                cheapest = i;
            }
        }
        for (int i = 0; i < 3; i++) {
            View row = plans.getGroupView(i, false, null, list);
            // Only the first group, the current plan, shows content_text0. Only the cheapest shows
            // best_layout.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.content_text0).getVisibility());
            assertEquals(i == cheapest ? View.VISIBLE : View.GONE, row.findViewById(R.id.best_layout).getVisibility());
        }
        assertEquals("表燈非時間電價", ((Map<?, ?>) plans.getGroup(0)).get("feeTrialName"));

        // a year: the latest six bills, each priced under the plan
        trial.typeGroup.check(R.id.rb_year);
        Screens.awaitRequests();
        // Choosing the year range replaces the adapter, so the wait is for a new non-null adapter
        // object.
        Screens.waitUntil("the year's trial", () -> list.getExpandableListAdapter() != plans && list.getExpandableListAdapter() != null);
        View year = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        int bills;
        synchronized (server.store) {
            bills = server.store.customers.get("12010002345").optJSONArray("bills").length();
        }
        // The year shows at most the latest six bills: an account with 4 bills gives 4 rows, and
        // one with 9 gives 6.
        assertEquals(Math.min(6, bills), ((ViewGroup) year.findViewById(R.id.fee_layout)).getChildCount());
    }

    private static long charge(ExpandableListAdapter plans, int group) {
        // Commas are stripped before parsing, so "1,234" gives 1234. Any other sign in totalChrg
        // makes the parse throw.
        return Long.parseLong(((Map<?, ?>) plans.getGroup(group)).get("totalChrg").toString().replace(",", ""));
    }
}
