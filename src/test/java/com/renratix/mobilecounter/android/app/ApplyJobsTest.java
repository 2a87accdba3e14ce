/*
 * Robolectric tests that drive the apply screens against a local stub server, checking both the
 * rows each page shows and the case the server ends up storing. Before each test the server
 * starts, the demo member logs in on a fresh main page, and the test waits until the member's
 * "electricList" is in ExtendedDataHolder. Screens are chained through helpers: open builds an
 * activity from an intent, and next builds the screen the previous one has just launched, read
 * back through Screens.nextScreen. startWith, apply and confirm build on these to cover the common
 * path: pick a number on the apply menu's number screen, send it, then pass the confirm page.
 * Every read or write of server.store holds its lock.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.CaseV3Activity;
import com.renratix.mobilecounter.android.app.v3.DsmActivity;
import com.renratix.mobilecounter.android.app.v3.DsmResultActivity;
import com.renratix.mobilecounter.android.app.v3.MainMenuV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.ScanV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyCustAStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyCustAStep2V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyCustAStep3V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyCustCStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyEmpCustStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyEmpCustStep2V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyEmpCustStep3V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun1ConfirmV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun1OKV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun1Step1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun1Step2V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun3V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun7V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun10V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun2V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun4V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun5V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun6V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun8V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun9V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyIdNubmerV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyLinkV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyLinkWebV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyMenuV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyNoteItemV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyStartV3Activity;

import com.google.android.material.textfield.TextInputLayout;

import unnamed.ElectricDialogs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.Call;
import stubserver.Store;
import stubserver.StubServer;

/** Applications: the apply menu behind its maintenance switch, choosing the number, each application through its confirm and result pages into the case list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyJobsTest {
    /**
     * Numbers bound to the demo member in the stub store. The tests rely on their records: OWN is
     * billed non-business and has no debit account, PARENTS is flat-rate and debits the account
     * ending 1234, and COMPANY is linked in setup but not yet verified.
     */
    static final String OWN = "12010002345";
    static final String PARENTS = "12010002346";
    static final String COMPANY = "12010002351";

    /**
     * A new server per test, stopped after each one, so changes one test makes to the store never
     * reach the next test.
     */
    private StubServer server;
    /**
     * Kept as a controller rather than an activity so that tests can deliver a new intent to the
     * running main page, as the case-list test does with "toCase".
     */
    private ActivityController<MainPageV3Activity> mainPage;

    @Before
    public void startServer() throws Exception {
        // The server must be running before the main page is built, because login and the member's
        // data are fetched during setup.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        // The company link is added before the main page loads, so the member's list already
        // includes COMPANY when screens read it.
        synchronized (server.store) {
            // the member has also bound their company's number (not verified yet)
            server.store.member(Session.DEMO_PHONE).links.put(COMPANY, new Store.Link(COMPANY));
        }
        // setup() runs the activity through create, start and resume, which begins loading the
        // member's data.
        mainPage = Robolectric.buildActivity(MainPageV3Activity.class, Session.logInDemoMember()).setup();
        ExtendedDataHolder store = ExtendedDataHolder.getInstance(mainPage.get());
        // The member's data arrives asynchronously. The number pickers and electricEntry read
        // "electricList", so no test may start before it is present.
        Screens.waitUntil("the member's data", () -> store.hasExtra("electricList"));
    }

    @After
    public void stopServer() {
        // Frees the server for the next test's @Before.
        server.stop();
    }

    /**
     * Because setup() has already run resume on the returned screen, its views and click listeners
     * exist and can be clicked straight away.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Call this only after the click that makes from start screen. Screens.nextScreen returns the
     * intent that was launched for screen, and that intent is used to build the real activity, so
     * the extras pass along just as the app sets them.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        return open(screen, Screens.nextScreen(from, screen));
    }

    private static String text(Activity a, int id) {
        // Fails with a ClassCastException if the view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows (title: value) a confirm or result page lists. */
    private static Map<String, String> rows(Activity page) {
        // A LinkedHashMap keeps the page's order; if two rows share a title, the later value wins.
        // Titles are copied as shown, line breaks included, so lookups must use keys such as
        // "新電費帳單\n地址".
        Map<String, String> rows = new LinkedHashMap<>();
        LinearLayout items = page.findViewById(R.id.item_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.title_textView)).getText().toString(),
                    ((TextView) row.findViewById(R.id.content_textView)).getText().toString());
        }
        return rows;
    }

    /** The apply menu as the main menu opens it. */
    private ApplyMenuV3Activity applyMenu() {
        // An empty intent, so the menu opens without any extra such as a preset number.
        return open(ApplyMenuV3Activity.class, new Intent());
    }

    /** The number screen of an application (a button of the apply menu) with a bound number picked. */
    private ApplyStartV3Activity startWith(int menuButton, String number) {
        ApplyMenuV3Activity menu = applyMenu();
        menu.findViewById(menuButton).performClick();
        // The menu button has started the number screen; this builds it from that intent.
        ApplyStartV3Activity start = next(menu, ApplyStartV3Activity.class);
        // Opens the dialog that lists the member's bound numbers, read from pickerList.
        start.pickerButton.performClick();
        ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.number_listView);
        // Finds the row whose "electricNumber" matches. If the number is not bound, nothing is
        // clicked and the assertEquals below fails.
        for (int i = 0; i < start.pickerList.size(); i++) {
            if (number.equals(((Map<?, ?>) start.pickerList.get(i)).get("electricNumber"))) {
                // performItemClick needs a row view, so the adapter builds one for that position.
                numbers.performItemClick(numbers.getAdapter().getView(i, null, numbers), i, i);
            }
        }
        assertEquals(number, start.customNo);
        return start;
    }

    /** Sends the number screen and opens the application screen it leads to. */
    private <T extends Activity> T apply(ApplyStartV3Activity start, Class<T> screen) {
        // Sending runs the number check. If the check refuses the number, a dialog is shown, no
        // screen is started, and next fails.
        start.sendButton.performClick();
        return next(start, screen);
    }

    /** Sends the confirm page and returns the result page. */
    /** Opens the bill address form, picks 臺北市 and 中正區 for a new address, and opens the road picker. */
    private ApplyFun2V3Activity newBillAddressAtTheRoadPicker() {
        // Bill-address change (btn2) for OWN. The city, town and road lists load one after
        // another, and each button gets its listener only once its list has arrived, so each click
        // waits for that first.
        ApplyFun2V3Activity form = apply(startWith(R.id.btn2, OWN), ApplyFun2V3Activity.class);
        // rb_addr2 selects entering a new address instead of keeping the one on record.
        click(form, R.id.rb_addr2);
        Screens.waitUntil("the cities", () -> form.findViewById(R.id.addr1_btn).hasOnClickListeners());
        click(form, R.id.addr1_btn);
        pick(0); // 臺北市
        Screens.waitUntil("the towns", () -> form.findViewById(R.id.addr2_btn).hasOnClickListeners());
        click(form, R.id.addr2_btn);
        pick(0); // 中正區
        Screens.waitUntil("the roads", () -> form.findViewById(R.id.addr3_btn).hasOnClickListeners());
        click(form, R.id.addr3_btn);
        // Returned with the road picker dialog still open as the latest dialog, so the caller's
        // pick or search applies to it.
        return form;
    }

    /**
     * The form must already have been sent so that it has started the confirm page. Use this only
     * where nothing interrupts the submit; the tests that get the "本項需簽章申辦" dialog go through the
     * confirm step by hand.
     */
    private ApplyFun1OKV3Activity confirm(Activity form) {
        ApplyFun1ConfirmV3Activity confirm = next(form, ApplyFun1ConfirmV3Activity.class);
        confirm.sendBtn.performClick();
        return next(confirm, ApplyFun1OKV3Activity.class);
    }

    /**
     * Cases are keyed by case number; returns null if the server has none under applNo.
     */
    private JSONObject caseOf(String applNo) {
        synchronized (server.store) {
            return server.store.cases.get(applNo);
        }
    }

    /** Types into a view of the screen. */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Picks the wheel value of the latest picker dialog and confirms it. */
    private static void pick(int index) {
        // setValue takes the wheel index in the order the dialog's list was loaded, so pick(0) in
        // the city picker chooses its first city, 臺北市. OK then applies that choice to the form.
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(index);
        d.findViewById(R.id.ok_btn).performClick();
    }

    // ---- the device's other apps: the gallery, and the mobile ID (MOICA) app ---------------

    /** The device has a camera, a gallery that picks images, and the MOICA app for mobile-ID signing. */
    private static void installDeviceApps() throws Exception {
        // Without these package-manager entries the app's intents would find no handler, so the
        // gallery chooser and the mobile-ID launch would not resolve.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Matches an ACTION_PICK for any image type, which is what the photo dialog's gallery
        // option asks for.
        IntentFilter gallery = new IntentFilter(Intent.ACTION_PICK);
        gallery.addCategory(Intent.CATEGORY_DEFAULT);
        gallery.addDataType("image/*");
        install(pm, new ComponentName("com.example.gallery", "com.example.gallery.Pick"), gallery);
        // Matches ACTION_VIEW with the "mobilemoica" scheme, which is the URI form
        // signWithMobileId checks for.
        IntentFilter moica = new IntentFilter(Intent.ACTION_VIEW);
        moica.addCategory(Intent.CATEGORY_DEFAULT);
        moica.addDataScheme("mobilemoica");
        install(pm, new ComponentName("tw.gov.moi.tfido", "tw.gov.moi.tfido.VerifySign"), moica);
    }

    private static void install(ShadowPackageManager pm, ComponentName app, IntentFilter filter) throws Exception {
        // The activity must be registered before an intent filter can be added for it.
        pm.addActivityIfNotPresent(app);
        pm.addIntentFilterForActivity(app, filter);
    }

    /** A photo in the gallery (a real JPEG of some noise). */
    private static Uri photo(String name) throws Exception {
        // The seed is the name's hash, so the same name always gives the same picture. The image
        // is 320×240, which is 76800 pixels.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Random r = new Random(name.hashCode());
        int[] pixels = new int[320 * 240];
        for (int i = 0; i < pixels.length; i++) {
            // The alpha byte is forced to 0xff so every pixel is opaque, and nextInt(0xffffff)
            // gives an RGB value from 0 to 0xfffffe.
            pixels[i] = 0xff000000 | r.nextInt(0xffffff);
        }
        b.setPixels(pixels, 0, 320, 0, 0, 320, 240);
        // Written as name + ".jpg" in the external cache directory, for example "id-front.jpg", so
        // that a file URI can point to it.
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 90, so the app receives a real compressed image to decode and
            // upload.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }

    /** Taps a photo button, chooses the gallery, and gives back the gallery's picked photo. */
    private static void pickPhoto(Activity screen, int photoButton, String name) throws Exception {
        click(screen, photoButton);
        // photo_btn2 is the gallery choice of the photo dialog; photo_btn1 is the camera choice,
        // which the scan test uses.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_btn2).performClick();
        // The screen wraps the pick in a chooser; that intent is answered directly, and the picked
        // photo reaches the screen's onActivityResult as the result's data URI.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo(name)));
    }

    /**
     * Taps the mobile-ID button: the server's ticket goes to the MOICA app, which (outside this
     * app) signs and comes back with the ticket; the screen gets that return as a new intent.
     */
    private static void signWithMobileId(ActivityController<? extends Activity> screen) {
        // The ticket comes from the server first, so the launch of the mobile-ID app is waited for
        // rather than read at once.
        click(screen.get(), R.id.fido_btn);
        // A one-element array lets the lambda store the intent it finds while the variable itself
        // stays effectively final.
        Intent[] launched = new Intent[1];
        Screens.waitUntil("the MOICA app", () -> (launched[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
        Uri sign = launched[0].getData();
        assertEquals("mobilemoica", sign.getScheme());
        // Stands in for the mobile-ID app's return: error_code=0 with the same sp_ticket and
        // rtn_val that the launch URI carried, delivered to the running screen through newIntent.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mobilecounter://fido?error_code=0&sp_ticket="
                + sign.getQueryParameter("sp_ticket") + "&rtn_val=" + sign.getQueryParameter("rtn_val"))));
        // The screen confirms the authorisation with a dialog, which must be dismissed before the
        // form can be sent.
        Dialogs.click("取得行動自然人憑證授權碼成功", R.id.ok_btn);
    }

    /** The number's entry in the member's list, as the number screens pass it on. */
    private HashMap<String, Object> electricEntry(String number) {
        // The cast to a list of maps is unchecked; each entry is matched on its "electricNumber".
        for (Object o : (java.util.List<?>) ExtendedDataHolder.getInstance(mainPage.get()).getExtra("electricList", mainPage.get())) {
            if (number.equals(((Map<?, ?>) o).get("electricNumber"))) {
                // Returns a copy, so callers can add keys such as "type" without changing the
                // member's stored list.
                return new HashMap<>((Map<String, Object>) o);
            }
        }
        // An unbound number fails the test here rather than later with a null.
        throw new AssertionError("no " + number);
    }

    private String latestCase() {
        synchronized (server.store) {
            String last = null;
            // Keeps the last key in the order cases iterates; returns null when the store has no
            // cases.
            for (String applNo : server.store.cases.keySet()) {
                last = applNo;
            }
            return last;
        }
    }

    @Test
    public void theApplyMenuOpensFromTheMainMenuWithItsNoticeAndNotes() {
        synchronized (server.store) {
            // Turning on the first announcement makes the apply menu show its notice dialog when
            // it opens.
            Call.set(server.store.apply.optJSONArray("announcements").optJSONObject(0), "enabled", true);
        }
        mainPage.get().findViewById(R.id.circle_menu_btn).performClick();
        MainMenuV3Activity mainMenu = next(mainPage.get(), MainMenuV3Activity.class);
        // The apply menu sits under btn1 of the circular menu's second sub-item.
        mainMenu.circularMenu.getSubActionItems().get(1).view.findViewById(R.id.btn1).performClick();

        ApplyMenuV3Activity menu = next(mainMenu, ApplyMenuV3Activity.class);
        Dialogs.showing("線上申辦案件將於3個工作天內由服務單位與您聯繫");
        GlobalVariable app = (GlobalVariable) menu.getApplication();
        // The notes load asynchronously; code "04" is the change-of-use entry, as the assertion
        // below shows.
        Screens.waitUntil("the application notes", () -> app.findNoteByCode("04", menu) != null);
        assertEquals("用途變更", app.findNoteByCode("04", menu).get("applyName"));
    }

    @Test
    public void applyMaintenanceThatInterruptsKeepsTheMenuClosed() {
        synchronized (server.store) {
            JSONObject apply = server.store.maintenance.optJSONObject("APPLY");
            // Maintenance switched on with interrupt "Y" blocks entry to the apply menu, not just
            // a warning.
            Call.set(apply, "enabled", true);
            Call.set(apply, "interrupt", "Y");
        }
        MainMenuV3Activity mainMenu = open(MainMenuV3Activity.class, new Intent());
        mainMenu.circularMenu.getSubActionItems().get(1).view.findViewById(R.id.btn1).performClick();

        Dialogs.click("線上申辦功能維護中", R.id.ok_btn);
        // Runs any tasks posted to the main looper, so a screen launch after the dialog would be
        // recorded before the check below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(mainMenu).getNextStartedActivity());
    }

    @Test
    public void aChangeOfUseApplicationBecomesACaseInTheList() {
        // btn8 is change of use, applied for here with OWN.
        ApplyFun8V3Activity form = apply(startWith(R.id.btn8, OWN), ApplyFun8V3Activity.class);
        // the account is billed as non-business: the application asks for the other kind
        assertEquals("非營業用電計費", text(form, R.id.useType_textView));
        form.remarkEditText.setText("一樓改為早餐店");
        form.sendBtn.performClick();

        ApplyFun1OKV3Activity ok = confirm(form);
        Map<String, String> result = rows(ok);
        // "受理號碼" is the case number on the result page, used as the key into the server's cases.
        String applNo = result.get("受理號碼");
        assertEquals("用途變更", result.get("申請項目"));
        // The billing type is switched: the form showed non-business billing, and the result
        // requests business billing.
        assertEquals("營業用電計費", result.get("變更後計費"));
        JSONObject sent = caseOf(applNo);
        assertEquals(OWN, sent.optString("custNo"));
        assertEquals("一樓改為早餐店", sent.optJSONObject("application").optString("remark"));

        // "my cases" goes back to the main page, which opens the case list
        ok.caseBtn.performClick();
        // The "my cases" button returns to the main page with type "toCase". newIntent hands this
        // to the main page that already exists, as happens on the device.
        Intent toCase = Screens.nextScreen(ok, MainPageV3Activity.class);
        assertEquals("toCase", toCase.getStringExtra("type"));
        mainPage.newIntent(toCase);
        CaseV3Activity cases = next(mainPage.get(), CaseV3Activity.class);
        // Three cases means the new one plus the ones the store already holds. The test waits
        // until the loading dialog has closed so the list is complete, and the new case is
        // expected in the first row.
        Screens.waitUntil("the new case", () -> cases.caseAdapter.getCount() == 3 && !cases.loadingDialog.isShowing());
        Map<?, ?> row = (Map<?, ?>) cases.caseAdapter.getItem(0);
        assertEquals(applNo, row.get("applNo"));
        assertEquals("用途變更", row.get("apitName"));
        assertEquals("受理中", row.get("stepStatus"));
    }

    @Test
    public void aNumberTakenFromAScannedBillIsCheckedAsTyped() {
        ApplyMenuV3Activity menu = applyMenu();
        click(menu, R.id.btn8);
        ApplyStartV3Activity start = next(menu, ApplyStartV3Activity.class);
        // Ten digits, one fewer than the eleven-digit bound numbers, so the field shows a format
        // error and nothing is sent.
        start.customNoEditText.setText("1201000234");
        click(start, R.id.send_btn);
        assertEquals("電號格式錯誤", ((TextInputLayout) start.findViewById(R.id.til_customNo)).getError().toString());

        // the camera is the device's: the scanner gives back the bill's QR text
        click(start, R.id.scan_btn);
        // photo_btn1 opens the scanner, which is started with type "return" so it gives back the
        // raw text of the QR code instead of acting on it.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_btn1).performClick();
        Intent scan = Screens.nextScreen(start, ScanV3Activity.class);
        assertEquals("return", scan.getStringExtra("type"));
        shadowOf(start).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("rawResult", "https://www.utility.example/bill?12010002347"));
        // The number comes from the text after "?" in the scanned URL. The name is filled in only
        // after the number is looked up, so the test waits for it.
        Screens.waitUntil("the scanned number and name", () -> "陳大文".equals(start.nameEditText.getText().toString()));
        assertEquals("12010002347", start.customNoEditText.getText().toString());

        ApplyFun8V3Activity form = apply(start, ApplyFun8V3Activity.class);
        // The number, name and address filled in by the lookup are passed to the form as intent
        // extras.
        assertEquals("12010002347", form.getIntent().getStringExtra("customNo"));
        assertEquals("陳大文", form.getIntent().getStringExtra("customName"));
        assertEquals("臺中市西區民權路50號", form.getIntent().getStringExtra("customAddr"));

        // A scanned URL whose number is only three digits long gives the format error dialog.
        shadowOf(start).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("rawResult", "https://www.utility.example/bill?123"));
        Dialogs.showing("格式錯誤");
    }

    @Test
    public void theNumberCheckRefusesApplicationsTheNumberDoesNotFit() {
        // no debit account to cancel
        ApplyStartV3Activity start = startWith(R.id.btn4, OWN);
        // Each refusal below is a dialog on the number screen, and the application screen is never
        // started.
        start.sendButton.performClick();
        Dialogs.showing("貴戶未申請電費代繳，故不符本項申請適用對象。");
        // a flat-rate account has no meter to inspect
        start = startWith(R.id.btn9, PARENTS);
        start.sendButton.performClick();
        Dialogs.showing("貴戶屬包制用電，不符本項申請適用對象");
        // not a time-of-use candidate
        start = startWith(R.id.btn5, PARENTS);
        start.sendButton.performClick();
        Dialogs.showing("貴戶不符本項申請適用對象");
        // one application of a kind at a time
        synchronized (server.store) {
            // A stored case for OWN with tpCode "04" and a single step "01" counts as an
            // application still in progress.
            server.store.cases.put("A2506010001", Call.obj("applNo", "A2506010001", "tpCode", "04", "apitName", "用途變更",
                    "custNo", OWN, "steps", new JSONArray().put(Call.obj("stepNo", "01")), "trackedBy", new JSONObject()));
        }
        start = startWith(R.id.btn8, OWN);
        start.sendButton.performClick();
        Dialogs.showing("此電號已有申辦中之「用途變更」案件");
        // a typed number must be under the typed name
        start = startWith(R.id.btn8, OWN);
        // A number typed into the field replaces the picked one and must match the name typed with
        // it.
        start.customNoEditText.setText("12010002347");
        start.nameEditText.setText("王小明");
        start.sendButton.performClick();
        Dialogs.showing("電號與戶名不符");
    }

    @Test
    public void aHoldersNameOnRecordWithASpaceMatchesTheTypedName() {
        // the account's name is "黃 志偉"
        ApplyStartV3Activity start = startWith(R.id.btn8, OWN);
        // The record's name has a space that the typed name lacks, and the check still accepts it.
        start.customNoEditText.setText("12010002364");
        start.nameEditText.setText("黃志偉");
        ApplyFun8V3Activity form = apply(start, ApplyFun8V3Activity.class);
        assertEquals("12010002364", form.getIntent().getStringExtra("customNo"));
    }

    @Test
    public void aNewBillAddressIsPickedFromTheAddressBook() {
        Activity form = newBillAddressAtTheRoadPicker();
        // The second road of 中正區's list.
        pick(1); // 重慶南路一段
        type(form, R.id.addr4_editText, "10號");
        click(form, R.id.send_btn);

        ApplyFun1ConfirmV3Activity confirm = next(form, ApplyFun1ConfirmV3Activity.class);
        // The confirm page joins city, town, road and the typed house number into one address.
        assertEquals("臺北市中正區重慶南路一段10號", rows(confirm).get("新電費帳單\n地址"));
        confirm.sendBtn.performClick();
        ApplyFun1OKV3Activity ok = next(confirm, ApplyFun1OKV3Activity.class);
        assertEquals("臺北市中正區重慶南路一段10號", rows(ok).get("新電費帳單\n地址"));
        // The stored case has the same type as the result page shows.
        assertEquals("變更電費帳單地址", caseOf(rows(ok).get("受理號碼")).optString("apitName"));
    }

    @Test
    public void aRoadPickedThroughTheSearchIsSentWithItsOwnId() {
        Activity form = newBillAddressAtTheRoadPicker();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.road_editText)).setText("重慶");
        pick(0); // 重慶南路一段, the only road found
        // the road picker once more: a search that finds nothing, and OK keeps the road
        click(form, R.id.addr3_btn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.road_editText)).setText("信義");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertEquals("重慶南路一段", text(form, R.id.addr3_textView));
        type(form, R.id.addr4_editText, "10號");
        click(form, R.id.send_btn);

        ApplyFun1OKV3Activity ok = confirm(form);
        assertEquals("臺北市中正區重慶南路一段10號", rows(ok).get("新電費帳單\n地址"));
    }

    @Test
    public void cancellingADebitAccountNeedsTheAccountOnRecord() {
        Activity form = apply(startWith(R.id.btn4, PARENTS), ApplyFun4V3Activity.class);
        // This account does not match PARENTS's debit account on record, so the form shows the
        // error and stays open.
        type(form, R.id.account_editText, "004123456789999");
        click(form, R.id.send_btn);
        assertEquals("原代繳帳號資料不符合，為維護您的帳戶安全，請至金融機構辦理終止繳電費約定",
                ((TextInputLayout) form.findViewById(R.id.til_account)).getError().toString());

        type(form, R.id.account_editText, "004123456781234");
        click(form, R.id.send_btn);
        ApplyFun1OKV3Activity ok = confirm(form);
        // The 15-digit account appears with only its last four digits; the first eleven are shown
        // as asterisks.
        assertEquals("***********1234", rows(ok).get("取消代繳\n帳號"));
        assertEquals(PARENTS, caseOf(rows(ok).get("受理號碼")).optString("custNo"));
    }

    @Test
    public void aMeterInspectionIsBookedOnAnOfferedWorkingDay() {
        Activity form = apply(startWith(R.id.btn9, OWN), ApplyFun9V3Activity.class);
        // A reminder is shown when the form opens and must be closed before anything can be typed.
        Dialogs.click("提醒您，為減少因季節等因素", R.id.ok_btn);
        type(form, R.id.reason_editText, "度數異常偏高");
        click(form, R.id.send_btn);
        // Sending without a date gives a dialog instead of the confirm page.
        Dialogs.click("勘驗日期不可為空", R.id.ok_btn);

        click(form, R.id.date_btn);
        // The third date offered; its text is read back so the result page can be compared with
        // whatever day was offered.
        pick(2);
        String day = text(form, R.id.date_textView);
        click(form, R.id.send_btn);
        ApplyFun1OKV3Activity ok = confirm(form);
        assertEquals(day, rows(ok).get("約定會勘\n日期"));
        assertEquals("電表勘驗", rows(ok).get("申請項目"));
    }

    @Test
    public void aSelfReadMeterIndexIsReported() {
        ApplyFun10V3Activity form = apply(startWith(R.id.btn10, OWN), ApplyFun10V3Activity.class);
        // by photo, a photo is needed
        click(form, R.id.picker_btn2);
        assertTrue(form.findViewById(R.id.photo1_btn).isShown() && !form.findViewById(R.id.clock1_editText).isShown());
        click(form, R.id.send_btn2);
        Dialogs.showing("電表照片不可為空");

        // picker_btn returns to typing the digits, which uses its own send button, send_btn1.
        click(form, R.id.picker_btn);
        String[] digits = {"0", "1", "2", "3", "4"};
        int[] boxes = {R.id.clock1_editText, R.id.clock2_editText, R.id.clock3_editText, R.id.clock4_editText, R.id.clock5_editText};
        for (int i = 0; i < boxes.length; i++) {
            // One digit per box. The report joins them in box order, so "0".."4" becomes "01234".
            type(form, boxes[i], digits[i]);
        }
        click(form, R.id.send_btn1);
        ApplyFun1OKV3Activity ok = confirm(form);
        assertEquals("01234", rows(ok).get("抄錄指數"));
        assertEquals("自報抄表指數", caseOf(rows(ok).get("受理號碼")).optString("apitName"));
    }

    @Test
    public void otherApplicationsLinkToTheWebSite() {
        ApplyMenuV3Activity menu = applyMenu();
        click(menu, R.id.btn12);
        ApplyLinkV3Activity links = next(menu, ApplyLinkV3Activity.class);
        // The links load asynchronously; the test waits until all four rows are in.
        Screens.waitUntil("the links", () -> links.serviceView.getChildCount() == 4);
        TextView first = links.serviceView.getChildAt(0).findViewById(R.id.link_textView);
        assertEquals("恢復用電", first.getText().toString());
        // A link opens in the browser as an ACTION_VIEW intent, not inside the app.
        first.performClick();
        Intent browser = shadowOf(links).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://wapp.utility.example/newnas/nawp2d1.aspx", browser.getDataString());
    }

    @Test
    public void anApplicationsNotesOpenFromItsNumberScreen() {
        ApplyMenuV3Activity menu = applyMenu();
        GlobalVariable app = (GlobalVariable) menu.getApplication();
        // The notes must be loaded before info_btn is pressed, since the notes page shows the "04"
        // entry.
        Screens.waitUntil("the application notes", () -> app.findNoteByCode("04", menu) != null);
        click(menu, R.id.btn8);
        ApplyStartV3Activity start = next(menu, ApplyStartV3Activity.class);
        click(start, R.id.info_btn);

        ApplyNoteItemV3Activity notes = next(start, ApplyNoteItemV3Activity.class);
        assertEquals("用途變更", text(notes, R.id.title_textView));
        // Change of use has three notes.
        assertEquals(3, notes.adapter.getCount());
    }

    @Test
    public void aNameChangeIsSignedWithTheMembersMobileId() throws Exception {
        installDeviceApps();
        // btn1 is the name change, applied for here with PARENTS.
        Activity step1 = apply(startWith(R.id.btn1, PARENTS), ApplyFun1Step1V3Activity.class);
        type(step1, R.id.new_name_editText, "王小明");
        type(step1, R.id.reason_editText, "住家");
        click(step1, R.id.send_btn);

        // Built as a controller because the mobile-ID return reaches this screen through
        // newIntent.
        ActivityController<ApplyFun1Step2V3Activity> step2 = Robolectric.buildActivity(ApplyFun1Step2V3Activity.class,
                Screens.nextScreen(step1, ApplyFun1Step2V3Activity.class)).setup();
        // tab_btn2 selects signing with mobile ID.
        click(step2.get(), R.id.tab_btn2);
        signWithMobileId(step2);
        ((CheckBox) step2.get().findViewById(R.id.checkBox1)).setChecked(true);
        click(step2.get(), R.id.send_btn);

        ApplyFun1OKV3Activity ok = confirm(step2.get());
        Map<String, String> result = rows(ok);
        assertEquals("王小明", result.get("變更後用\n電戶名"));
        JSONObject sent = caseOf(result.get("受理號碼"));
        assertEquals("用電戶名變更", sent.optString("apitName"));
        assertEquals(PARENTS, sent.optString("custNo"));
        synchronized (server.store) {
            // The signing that the case's transactionId points to is marked used by the server
            // once the case is submitted.
            assertTrue(server.store.signings.get(sent.optJSONObject("application").optString("transactionId")).optBoolean("used"));
        }
    }

    @Test
    public void theNewAccountHolderMustBeTheMemberThemself() {
        Activity step1 = apply(startWith(R.id.btn1, PARENTS), ApplyFun1Step1V3Activity.class);
        // The name already on record for PARENTS, so "no change" is reported on the field.
        type(step1, R.id.new_name_editText, "王林美惠");
        type(step1, R.id.reason_editText, "住家");
        click(step1, R.id.send_btn);
        assertEquals("新戶名未變更，請重新輸入。", ((TextInputLayout) step1.findViewById(R.id.til_new_name)).getError().toString());

        type(step1, R.id.new_name_editText, "陳小華");
        // A new name that is not the member's own makes the screen ask for the member's data to be
        // updated, and it goes no further.
        click(step1, R.id.send_btn);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("會員資料需更新", ((TextView) update.findViewById(R.id.title1_textView)).getText().toString());
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void aPaymentProofForPaidMonthsIsAppliedForWithIdPhotos() throws Exception {
        installDeviceApps();
        Activity form = apply(startWith(R.id.btn3, OWN), ApplyFun3V3Activity.class);
        click(form, R.id.date_btn);
        Dialog months = ShadowDialog.getLatestDialog();
        ListView list = months.findViewById(R.id.listView);
        // List rows 2 and 3 are checked; the form shows their months joined by a comma in list
        // order.
        list.setItemChecked(2, true);
        list.setItemChecked(3, true);
        months.findViewById(R.id.ok_btn).performClick();
        assertEquals("114/01,114/03", text(form, R.id.date_textView));
        pickPhoto(form, R.id.photo1_btn, "id-front");
        pickPhoto(form, R.id.photo2_btn, "id-back");
        click(form, R.id.send_btn);
        // The ID-document reminder appears after sending and must be confirmed before the confirm
        // page opens.
        Dialogs.click("提醒您：申請人證件須與申請人(自然人)姓名相符", R.id.ok_btn);

        ApplyFun1OKV3Activity ok = confirm(form);
        assertEquals("114/01,114/03", rows(ok).get("繳費證明月份"));
        assertEquals("申請繳費證明", caseOf(rows(ok).get("受理號碼")).optString("apitName"));
    }

    @Test
    public void movingLinesNeedsTheNewPlaceAndThePromises() {
        ApplyMenuV3Activity menu = applyMenu();
        // Moving lines (btn7) opens its form directly from the menu, without the number screen.
        click(menu, R.id.btn7);
        ApplyFun7V3Activity form = next(menu, ApplyFun7V3Activity.class);
        click(form, R.id.rb_Content2);
        click(form, R.id.send_btn);
        // With rb_Content2 selected, sending without ticking its promise gives this dialog.
        Dialogs.click("請勾選承諾事項", R.id.ok_btn);

        ((CheckBox) form.findViewById(R.id.cb_Content21)).setChecked(true);
        Screens.waitUntil("the cities", () -> form.findViewById(R.id.addr11_btn).hasOnClickListeners());
        click(form, R.id.addr11_btn);
        pick(1); // 新北市
        Screens.waitUntil("the towns", () -> form.findViewById(R.id.addr12_btn).hasOnClickListeners());
        click(form, R.id.addr12_btn);
        pick(0); // 板橋區
        Screens.waitUntil("the roads", () -> form.findViewById(R.id.addr13_btn).hasOnClickListeners());
        click(form, R.id.addr13_btn);
        pick(0); // 文化路一段
        type(form, R.id.addr14_editText, "100號");
        ((CheckBox) form.findViewById(R.id.cb_addr)).setChecked(true);
        type(form, R.id.name_editText, "王小明");
        click(form, R.id.send_btn);

        ApplyFun1ConfirmV3Activity confirm = next(form, ApplyFun1ConfirmV3Activity.class);
        confirm.sendBtn.performClick();
        // without a mobile-ID signing, the signature is collected later
        Dialogs.click("本項需簽章申辦", R.id.ok_btn);
        ApplyFun1OKV3Activity ok = next(confirm, ApplyFun1OKV3Activity.class);
        Map<String, String> result = rows(ok);
        assertEquals("新北市板橋區文化路一段100號", result.get("遷移地址"));
        assertEquals("新北市板橋區文化路一段100號", result.get("通訊地址"));
        assertEquals("線路遷移", caseOf(result.get("受理號碼")).optString("apitName"));
    }

    @Test
    public void aNumberIsVerifiedWithTheHoldersAndTheApplicantsDocuments() throws Exception {
        installDeviceApps();
        ApplyCustAStep1V3Activity step1 = apply(startWith(R.id.btn13, PARENTS), ApplyCustAStep1V3Activity.class);
        // The holder's ID number, with photos of both sides of the holder's ID.
        type(step1, R.id.id_editText, "F123456784");
        pickPhoto(step1, R.id.photo1_btn, "holder-front");
        pickPhoto(step1, R.id.photo2_btn, "holder-back");
        // the explanation of the holder's ID only closes
        click(step1, R.id.info_btn);
        // The info dialog only closes; the next-activity check confirms it starts no screen.
        Dialogs.click("上傳電戶名身分證件說明", R.id.ok_btn);
        assertNull(shadowOf(step1).getNextStartedActivity());
        click(step1, R.id.send_btn);
        Dialogs.click("相關佐證文件須與用電戶名相符", R.id.ok_btn);

        ApplyCustAStep2V3Activity step2 = next(step1, ApplyCustAStep2V3Activity.class);
        pickPhoto(step2, R.id.photo1_btn, "applicant-front");
        pickPhoto(step2, R.id.photo2_btn, "applicant-back");
        ((CheckBox) step2.findViewById(R.id.checkBox1)).setChecked(true);
        click(step2, R.id.send_btn);
        Dialogs.click("申請人證件須與申請人(自然人)姓名相符", R.id.ok_btn);

        // The last page shows the case number at the end of its text, matching the case the server
        // stored.
        Activity done = next(step2, ApplyCustAStep3V3Activity.class);
        String applNo = caseOf(latestCase()).optString("applNo");
        assertTrue(text(done, R.id.applNo_textView).endsWith("案號：" + applNo));
        synchronized (server.store) {
            // The server marks the link with applyStatus "1", and the refreshed member list shows
            // the matching status text.
            assertEquals("1", server.store.member(Session.DEMO_PHONE).links.get(PARENTS).applyStatus);
        }
        Map<?, ?> parents = null;
        for (Object o : (java.util.List<?>) ExtendedDataHolder.getInstance(done).getExtra("electricList", done)) {
            // Keeps the entry for PARENTS; if none exists, parents stays null and the assertion
            // after this loop fails.
            parents = PARENTS.equals(((Map<?, ?>) o).get("electricNumber")) ? (Map<?, ?>) o : parents;
        }
        assertEquals("資料審核中", parents.get("applyStatusText"));
    }

    @Test
    public void aTimeOfUseRateIsAppliedForWithTheStatements() {
        Activity form = apply(startWith(R.id.btn5, OWN), ApplyFun5V3Activity.class);
        // close_btn dismisses the trial reminder and stays on the form; ok_btn, as in the next
        // test, opens the trial.
        Dialogs.click("提醒您!為防電費增加，請先進行試算評估。", R.id.close_btn);
        click(form, R.id.rb_time1);
        click(form, R.id.send_btn);
        // Statement A must be ticked before the form sends.
        Dialogs.click("貴用戶需同意用戶聲明A", R.id.ok_btn);
        ((CheckBox) form.findViewById(R.id.cb_UserStatementA)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.rb_TypeB1)).setChecked(true);
        click(form, R.id.send_btn);

        ApplyFun1ConfirmV3Activity confirm = next(form, ApplyFun1ConfirmV3Activity.class);
        confirm.sendBtn.performClick();
        Dialogs.click("本項需簽章申辦", R.id.ok_btn);
        ApplyFun1OKV3Activity ok = next(confirm, ApplyFun1OKV3Activity.class);
        assertEquals("表燈簡易型時間電價二段式計費", rows(ok).get("申請改為"));
    }

    @Test
    public void aNumberTriedOnTheTimeOfUseTrialIsTheOneAppliedFor() {
        Activity fun5 = apply(startWith(R.id.btn5, OWN), ApplyFun5V3Activity.class);
        Dialogs.click("提醒您!為防電費增加，請先進行試算評估。", R.id.ok_btn);
        DsmActivity dsm = next(fun5, DsmActivity.class);
        // the trial of another of the member's numbers
        type(dsm, R.id.customNo_editText, COMPANY);
        Dialogs.click("此電號尚未完成用戶認證", R.id.ok_btn);
        type(dsm, R.id.sun_editText, "500");
        type(dsm, R.id.win_editText, "300");
        // Each season's shares add up to 100: 10 + 20 + 70 for summer and 30 + 70 for non-summer.
        int[][] percents = {{R.id.sun_time1_editText, 10}, {R.id.sun_time2_editText, 20}, {R.id.sun_time3_editText, 70},
                {R.id.win_time1_editText, 30}, {R.id.win_time2_editText, 70}};
        for (int[] p : percents) {
            type(dsm, p[0], String.valueOf(p[1]));
        }
        click(dsm, R.id.send_btn1);
        DsmResultActivity result = next(dsm, DsmResultActivity.class);
        // the second plan listed, the two-tier time-of-use rate (the first is the current rate)
        click(result, R.id.send_btn2);

        // The trial starts a new number screen holding the tried number in the tag, so the form
        // that follows gets COMPANY and not OWN.
        ApplyStartV3Activity start = next(result, ApplyStartV3Activity.class);
        assertEquals(COMPANY, start.custNoTextView.getTag());
        ApplyFun5V3Activity form = apply(start, ApplyFun5V3Activity.class);
        assertEquals(COMPANY, form.getIntent().getStringExtra("customNo"));
    }

    @Test
    public void theTrialsOwnNumberShowsItsUseAgainAfterAnotherNumber() {
        Activity fun5 = apply(startWith(R.id.btn5, OWN), ApplyFun5V3Activity.class);
        Dialogs.click("提醒您!為防電費增加，請先進行試算評估。", R.id.ok_btn);
        DsmActivity dsm = next(fun5, DsmActivity.class);
        // the own number is verified: its non-summer bills average 179 kWh a month (it has no summer bill)
        assertEquals("179", text(dsm, R.id.win_editText));
        type(dsm, R.id.customNo_editText, COMPANY);
        Dialogs.click("此電號尚未完成用戶認證", R.id.ok_btn);
        // An unverified number has no usage, so the fields are cleared.
        assertEquals("", text(dsm, R.id.win_editText));
        type(dsm, R.id.sun_editText, "500");
        type(dsm, R.id.win_editText, "300");
        type(dsm, R.id.customNo_editText, OWN);
        // Going back to OWN replaces the typed 500 and 300 with OWN's own values; with no summer
        // bill, summer becomes "0".
        assertEquals("0", text(dsm, R.id.sun_editText));
        assertEquals("179", text(dsm, R.id.win_editText));
    }

    @Test
    public void aNewUnifiedBusinessNumberIsCheckedAsTyped() {
        Activity form = apply(startWith(R.id.btn6, OWN), ApplyFun6V3Activity.class);
        type(form, R.id.invoice_editText, "04595258");
        // The wrong number is refused as soon as it is typed, before any send.
        Dialogs.click("統一編號錯誤", R.id.ok_btn);
        type(form, R.id.invoice_editText, "04595257");
        click(form, R.id.send_btn);
        ApplyFun1OKV3Activity ok = confirm(form);
        assertEquals("04595257", rows(ok).get("新統一編號"));
        assertEquals("變更統一編號", caseOf(rows(ok).get("受理號碼")).optString("apitName"));
    }

    @Test
    public void aCompanyNumberNeedsItsOwnUnifiedNumberAndADocument() {
        ApplyCustCStep1V3Activity step1 = apply(startWith(R.id.btn14, COMPANY), ApplyCustCStep1V3Activity.class);
        type(step1, R.id.invoice_editText, "22099131");
        // 22099131 does not belong to COMPANY's record. The document reminder appears on each
        // send, and only after it does the field show the mismatch.
        click(step1, R.id.send_btn);
        Dialogs.click("相關佐證文件須與用電戶名相符", R.id.ok_btn);
        assertEquals("統編與電號資料不符", ((TextInputLayout) step1.findViewById(R.id.til_invoice)).getError().toString());

        type(step1, R.id.invoice_editText, "04595257");
        click(step1, R.id.send_btn);
        Dialogs.click("相關佐證文件須與用電戶名相符", R.id.ok_btn);
        // With the right number, sending still needs at least one document image, so no screen is
        // started.
        Dialogs.showing("請至少新增一張圖片");
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void anEmployersNumberIsVerifiedForTheMember() throws Exception {
        installDeviceApps();
        // the number screens check the number for an employer verification (K2)
        ElectricDialogs.checkCustomerNo(mainPage.get(), electricEntry(COMPANY), "K2", "");
        // The check for K2 starts the employer-verification screen directly from the main page.
        ApplyEmpCustStep1V3Activity step1 = next(mainPage.get(), ApplyEmpCustStep1V3Activity.class);
        type(step1, R.id.invoice_editText, "04595257");
        pickPhoto(step1, R.id.photo1_btn, "company-registration");
        click(step1, R.id.send_btn);
        Dialogs.click("提醒您", R.id.ok_btn);

        ApplyEmpCustStep2V3Activity step2 = next(step1, ApplyEmpCustStep2V3Activity.class);
        pickPhoto(step2, R.id.photo1_btn, "applicant-front");
        pickPhoto(step2, R.id.photo2_btn, "applicant-back");
        ((CheckBox) step2.findViewById(R.id.checkBox1)).setChecked(true);
        click(step2, R.id.send_btn);
        Dialogs.click("申請人證件須與申請人(自然人)姓名相符", R.id.ok_btn);

        next(step2, ApplyEmpCustStep3V3Activity.class);
        assertEquals("電號認證(法人)", caseOf(latestCase()).optString("apitName"));
        synchronized (server.store) {
            // As with the holder's verification, the server marks the link with applyStatus "1".
            assertEquals("1", server.store.member(Session.DEMO_PHONE).links.get(COMPANY).applyStatus);
        }
    }

    @Test
    public void anAccountsIdNumberIsCorrectedWithAMobileIdSigning() throws Exception {
        installDeviceApps();
        HashMap<String, Object> entry = electricEntry(PARENTS);
        // Type "edit" with code "08" makes the check open the ID-number correction screen.
        entry.put("type", "edit");
        ElectricDialogs.checkCustomerNo(mainPage.get(), entry, "08", "");
        ActivityController<ApplyIdNubmerV3Activity> form = Robolectric.buildActivity(ApplyIdNubmerV3Activity.class,
                Screens.nextScreen(mainPage.get(), ApplyIdNubmerV3Activity.class)).setup();
        signWithMobileId(form);
        click(form.get(), R.id.send_btn);

        ApplyFun1OKV3Activity ok = confirm(form.get());
        JSONObject sent = caseOf(rows(ok).get("受理號碼"));
        assertEquals("身分證字號檢核", sent.optString("apitName"));
        // The signed correction is sent with actionType "3".
        assertEquals("3", sent.optJSONObject("application").optString("actionType"));
    }

    @Test
    public void aRuleLinkOpensInTheInAppWebPage() {
        Intent page = new Intent().putExtra("mainTitle", "變更用電戶名").putExtra("title", "營業規章")
                .putExtra("url", "http://www.utility.example/tc/page.aspx?mid=158");
        Activity web = open(ApplyLinkWebV3Activity.class, page);
        assertEquals("營業規章", text(web, R.id.title_textView));
        // The page's own WebView is asked to load the URL from the intent, which is also the last
        // URL it loaded.
        assertEquals("http://www.utility.example/tc/page.aspx?mid=158",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aPageOpeningANewWindowShowsThatPageOnTheWebPage() {
        Intent page = new Intent().putExtra("mainTitle", "變更用電戶名").putExtra("title", "營業規章")
                .putExtra("url", "http://www.utility.example/tc/page.aspx?mid=158");
        WebView web = open(ApplyLinkWebV3Activity.class, page).findViewById(R.id.webView);
        // as the engine does for a link with target="_blank": it asks for a window, then lets the
        // new window's client decide on its page and otherwise loads the page in that window
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The chrome client is asked for a new window, and it returns that window through the
        // transport inside the message.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        WebViewClient client = shadowOf(window).getWebViewClient();
        String form = "http://www.utility.example/tc/form.aspx?mid=159";
        // Loads the page in the new window unless its client takes the URL. In either case the
        // page must end up in the page's own WebView, which the assertion checks.
        if (client == null || !client.shouldOverrideUrlLoading(window, form))
            window.loadUrl(form);
        assertEquals(form, shadowOf(web).getLastLoadedUrl());
    }
}
