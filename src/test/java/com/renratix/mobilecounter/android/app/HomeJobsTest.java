/*
 * Robolectric tests that log in a seeded member against a local stub server and drive the main
 * page, its home fragment and the member screens through clicks, list item clicks and raw touch
 * events. Each test first calls mainPage, then home if it needs the home fragment, because home
 * presses the intro's start button on a page that mainPage has already set up. The app's replies
 * arrive asynchronously, so results are polled with Screens.waitUntil. Checks then read the views,
 * the preferences kept by GlobalVariable and the server's store, and the store is always read or
 * changed while holding its own lock.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;


import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.rollviewpager.RollPagerView;
import com.renratix.mobilecounter.android.app.v2.NewsDetailActivity;
import com.renratix.mobilecounter.android.app.v2.MemberPaymentRecordFragment;
import com.renratix.mobilecounter.android.app.v3.MainBannerInfoV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainMenuV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberCodeShareV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberEditAccountV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberInvListV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberInvoiceSettingV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberPaymentRecordDetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberSettingV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;

import unnamed.InputValidator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import unnamed.HomeFragment;

/**
 * Home, profile and settings (jobs B): the home page of the selected number, the number picker
 * and the mask toggle, paying from the bill card, the first-login prompts and the settings tabs,
 * editing the profile, the invitation code, payment records.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Credentials of a second seeded member, used where the demo member lacks the case: a bill
     * paid by bank debit and a bound employer ID.
     */
    static final String OTHER_PHONE = "0955123456";
    static final String OTHER_PASSWORD = "demo5678";

    /**
     * A new stub server for each test, started in startServer and stopped in stopServer.
     */
    private StubServer server;
    private GlobalVariable app;

    @Before
    public void startServer() throws Exception {
        // Starts the stub server on a fixed local port before the device is prepared, so that the
        // app can reach the server as soon as any screen is built.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        // The Robolectric application is cast to GlobalVariable, which the tests use to read the
        // preferences and web links the app keeps.
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        // a fresh process: no member data kept from another test
        ExtendedDataHolder.getInstance(app).clear();
    }

    @After
    public void stopServer() {
        // Stops the server after every test. This includes the test that has already stopped it
        // itself to simulate an unreachable server.
        server.stop();
    }

    /** Logs in and opens the main page, waiting until the member's data has set it up. */
    static MainPageV3Activity mainPage(String phone, String password) {
        // Session.logIn is given an empty intent and returns the intent the main page is started
        // with for the given member.
        Intent main = Session.logIn(new Intent(), phone, password);
        // setup() takes the activity through create, start and resume, but the member's data
        // arrive later, hence the wait below.
        MainPageV3Activity page = Robolectric.buildActivity(MainPageV3Activity.class, main).setup().get();
        // The main page is only usable once caseBtn exists and the intro pager has an adapter.
        // Both are set only after the login data have been handled.
        Screens.waitUntil("the member's data and the intro", () -> page.caseBtn != null && page.viewPager.getAdapter() != null);
        return page;
    }

    /** Leaves the intro with its start button and returns the home page once its number is shown. */
    static HomeFragment home(MainPageV3Activity page) {
        // The intro pager covers the home page until its start button is pressed.
        page.findViewById(R.id.start_btn).performClick();
        // A one-element array, because the polling lambda may only capture an effectively final
        // variable yet has to hand the fragment back.
        HomeFragment[] home = new HomeFragment[1];
        Screens.waitUntil("the home page", () -> {
            // The lookup is repeated on every poll, because the fragment is attached to the
            // container only some time after the click.
            home[0] = (HomeFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // A fragment whose rootView is still null has not built its views, so the test waits
            // for both conditions.
            return home[0] != null && home[0].rootView != null;
        });
        return home[0];
    }

    /**
     * Casts without a check: passing a view that is not a TextView throws ClassCastException and
     * fails the test.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String setting(String phone, String param) {
        // Locks the store, as every access in this class does, so the read cannot interleave with
        // code holding the same lock.
        synchronized (server.store) {
            // Returns null if the member has no value for that setting name.
            return server.store.member(phone).settings.get(param);
        }
    }

    @Test
    public void homeShowsTheNumbersBillCardBannersNewsAndUnreadCount() {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        HomeFragment home = home(page);
        // the intro leaves with its zone
        assertFalse(page.findViewById(R.id.viewpager).isShown());

        // The pay-now label appears on the status view only once the bill has loaded, so it serves
        // as the signal that every field of the card is filled.
        Screens.waitUntil("the bill card", () -> "立即繳費".equals(text(home.billStatusTextView)));
        // The customer number is compared through the view's tag, not its text.
        assertEquals("12010002345", home.custNoTextView.getTag());
        assertEquals("114年05月應繳金額", text(home.billMonthTextView));
        // The amount is shown with a thousands separator: the stored value 1523 appears as
        // "1,523".
        assertEquals("1,523", text(home.billAmtTextView));
        assertEquals("114/06/05", text(home.billDueValueTextView));
        assertEquals("412", text(home.billKwTextView));
        assertEquals("330", text(home.billLastMonthKwTextView));
        assertEquals("388", text(home.billLastYearKwTextView));
        // The meter layout is visible for this first number. The picker test shows it gone for the
        // second number.
        assertEquals(View.VISIBLE, home.amiLayout.getVisibility());

        ExtendedDataHolder store = ExtendedDataHolder.getInstance(page);
        // Banners, unread count and web links arrive in separate replies, so each one is awaited
        // on its own.
        Screens.waitUntil("the banners", () -> store.hasExtra("bannerList"));
        assertEquals(2, ((List<?>) store.getExtra("bannerList", page)).size());
        // The unread count is kept as the string preference "badgeCount", not as a number.
        Screens.waitUntil("the unread count", () -> "2".equals(app.getStringPreference("badgeCount", page)));
        Screens.waitUntil("the web links", () -> "https://www.einvoice.example/".equals(app.getWebLink(page, "114")));

        // the five latest news; one without a link opens in the news screen
        LinearLayout news = home.rootView.findViewById(R.id.news_layout);
        // Exactly five news rows are expected in the layout.
        Screens.waitUntil("the news", () -> news.getChildCount() == 5);
        assertEquals("夏月電價6月起實施，請節約用電", text(news.getChildAt(0).findViewById(R.id.title_text)));
        news.getChildAt(0).performClick();
        // Screens.nextScreen returns the intent the page started for NewsDetailActivity. The news
        // body travels in the "loadData" extra.
        Intent detail = Screens.nextScreen(page, NewsDetailActivity.class);
        assertEquals("<p>6月1日起至9月30日適用夏月電價，建議錯開尖峰時段用電。</p>", detail.getStringExtra("loadData"));
        // The click also stores "true" in a preference keyed by that news item.
        assertEquals("true", app.getStringPreference("1140601", page));
    }

    /** A quick finger flick from right to left across the banners, as one turns to the next one. */
    private static void swipeLeft(RollPagerView banners) {
        // All events share one down time t and step forward in time from it. A gesture detector
        // reads these times to judge the speed of the fling.
        long t = SystemClock.uptimeMillis();
        float y = banners.getHeight() / 2f;
        // Starts at 90% of the width. Each of the eight moves shifts x left by a further 10%, so
        // with a width of 1000 the moves run 800, 700 … 100.
        float x = banners.getWidth() * 0.9f;
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Moves are 20 ms apart, so the last move lands at t+160 and the whole flick takes 200
            // ms, fast enough to count as a fling.
            banners.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - banners.getWidth() * 0.1f * i, y, 0));
        }
        // Lifts the finger at 10% of the width, the same x as the last move, so the release adds
        // no extra jump.
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, banners.getWidth() * 0.1f, y, 0));
    }

    @Test
    public void swipingPastTheLastBannerBringsBackTheFirstWhoseTapOpensItsLink() {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        HomeFragment home = home(page);
        // Swiping before the pager has an adapter would move nothing, so the test waits for the
        // banners first.
        Screens.waitUntil("the banners", () -> home.bannerPager.getViewPager().getAdapter() != null);
        // two banners: the second flick goes on from the last one
        swipeLeft(home.bannerPager);
        // With two banners, the first flick shows the second and this one wraps round to the
        // first.
        swipeLeft(home.bannerPager);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, with no move between them, is read as a
        // tap on the banner now shown.
        home.bannerPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        home.bannerPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent banner = Screens.nextScreen(page, MainBannerInfoV3Activity.class);
        assertEquals("https://www.utility.example/event/save-power", banner.getStringExtra("url"));
    }

    /**
     * Runs with the landscape qualifier, so the landscape layouts of the page and the menu are
     * used.
     */
    @Test
    @Config(qualifiers = "land")
    public void theMainMenuInLandscapeClosesWithItsCloseButton() {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        page.findViewById(R.id.circle_menu_btn).performClick();
        MainMenuV3Activity menu = Robolectric.buildActivity(MainMenuV3Activity.class,
                Screens.nextScreen(page, MainMenuV3Activity.class)).setup().get();
        menu.findViewById(R.id.close_btn).performClick();
        // isFinishing shows that the close button called finish on the menu.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void pickingAnotherNumberShowsItsCardAndTheVerificationPrompt() {
        HomeFragment home = home(mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD));
        // The picker is opened only after the first number's card has loaded, so the later wait
        // sees the second number's status change.
        Screens.waitUntil("the first number's bill", () -> "立即繳費".equals(text(home.billStatusTextView)));

        home.pickerButton.performClick();
        // Dialogs.showing finds the open dialog by its text and returns it.
        Dialog picker = Dialogs.showing("請選擇電號");
        ListView numbers = picker.findViewById(R.id.number_listView);
        // This member has two numbers. Position 1 is the second one, clicked with a null view as
        // the list allows.
        assertEquals(2, numbers.getAdapter().getCount());
        numbers.performItemClick(null, 1, numbers.getItemIdAtPosition(1));

        Screens.waitUntil("the second number's bill", () -> "已繳費".equals(text(home.billStatusTextView)));
        assertEquals("12010002346", home.custNoTextView.getTag());
        // The picked number is also saved as the "customNo" preference.
        assertEquals("12010002346", app.getStringPreference("customNo", home.getActivity()));
        assertEquals("台灣銀行", text(home.billBankTextView));
        // not the member's own name: the home page asks to verify the number
        assertEquals(View.VISIBLE, home.moscotLayout3.getVisibility());
        // The meter layout is hidden for this number, unlike for the first one.
        assertEquals(View.GONE, home.amiLayout.getVisibility());
    }

    @Test
    public void theEyeTogglesTheMaskOfNameAndAddress() {
        HomeFragment home = home(mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD));
        // The tag is polled until the first number's data are bound, before the eye state is
        // checked.
        Screens.waitUntil("the number", () -> "12010002345".equals(home.custNoTextView.getTag()));
        // the member's setting "personal_data_mark" is on: the open eye is shown
        assertEquals(View.VISIBLE, home.eyeOpenImage.getVisibility());

        // Opening the eye shows the full name and address and flips the icon to the closed eye.
        home.eyeOpenImage.performClick();
        assertEquals(View.VISIBLE, home.eyeCloseImage.getVisibility());
        assertEquals("王小明", text(home.custNameTextView));
        assertEquals("臺北市中正區羅斯福路一段1號", text(home.custAddrTextView));
        // The mask choice is saved as "N" when unmasked and "Y" when masked, per the two asserts
        // in this test.
        assertEquals("N", app.getStringPreference("isMaskValue", home.getActivity()));

        home.eyeCloseImage.performClick();
        assertEquals(View.VISIBLE, home.eyeOpenImage.getVisibility());
        assertEquals("王*明", text(home.custNameTextView));
        // Masking replaces every second character, starting with the second. A 14-character
        // address keeps positions 1, 3 … 13, and a three-character name keeps its first and last.
        assertEquals("臺*市*正*羅*福*一*1*", text(home.custAddrTextView));
        assertEquals("Y", app.getStringPreference("isMaskValue", home.getActivity()));
    }

    @Test
    public void payNowPassesTheMaintenanceNoticeToThePaymentPage() throws Exception {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        HomeFragment home = home(page);
        Screens.waitUntil("the pay button", () -> "立即繳費".equals(text(home.billStatusTextView)));

        // while payments are under maintenance the notice stops the way to paying
        synchronized (server.store) {
            // Turns on the server's pay-maintenance flag, under the store's lock, before the pay
            // click asks for it.
            server.store.maintenance.getJSONObject("PAY").put("enabled", true);
        }
        home.billStatusTextView.performClick();
        Dialogs.showing("繳費功能維護中").findViewById(R.id.ok_btn).performClick();
        // After the notice is dismissed, no activity has been started, so the way to paying
        // stopped there.
        assertNull(org.robolectric.Shadows.shadowOf(page).peekNextStartedActivity());

        synchronized (server.store) {
            // Clearing the flag lets the second click reach the payment page.
            server.store.maintenance.getJSONObject("PAY").put("enabled", false);
        }
        home.billStatusTextView.performClick();
        Intent pay = Screens.nextScreen(page, PaymentV3Activity.class);
        // The payment page receives the number shown on the card in its "customNo" extra.
        assertEquals("12010002345", pay.getStringExtra("customNo"));
    }

    @Test
    public void payNowOnABillPaidByBankDebitWarnsOfPayingTwice() {
        MainPageV3Activity page = mainPage(OTHER_PHONE, OTHER_PASSWORD);
        HomeFragment home = home(page);
        Screens.waitUntil("the pay button", () -> "立即繳費".equals(text(home.billStatusTextView)));
        // This member's bill has a bank set for debit, so the pay click first shows a warning
        // dialog.
        assertEquals("第一銀行", text(home.billBankTextView));

        home.billStatusTextView.performClick();
        // Confirming the warning still goes on to the payment page.
        Dialogs.showing("提醒您！如已申請代繳，請確認避免重複繳款。").findViewById(R.id.ok_btn).performClick();
        Intent pay = Screens.nextScreen(page, PaymentV3Activity.class);
        assertEquals("12010002362", pay.getStringExtra("customNo"));
    }

    @Test
    public void firstLoginPromptsTurnOnQuickLoginAndScreenshots() {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        home(page);

        // The two prompts come one after the other: the biometric quick-login prompt first, then
        // the screenshot one.
        Dialogs.showing("是否啟用生物識別作為快速登入之用?").findViewById(R.id.ok_btn).performClick();
        Dialogs.showing("是否開啟「截圖」功能?").findViewById(R.id.ok_btn).performClick();
        // Each choice is first sent to the server, and only then kept locally, so the two are
        // awaited separately.
        Screens.waitUntil("both settings on the server", () -> "true".equals(setting(Session.DEMO_PHONE, "personal_quickly_login"))
                && "on".equals(setting(Session.DEMO_PHONE, "personal_screenshot")));
        Screens.waitUntil("both settings kept", () -> "true".equals(app.getStringPreference("personal_quickly_login", page))
                && "on".equals(app.getStringPreference("personal_screenshot", page)));
        // Both first-login flags are "Y" after the prompts have been answered.
        assertEquals("Y", app.getStringPreference("isFirstLogin", page));
        assertEquals("Y", app.getStringPreference("isFirstScreenShot", page));
    }

    /** The member page's settings tabs: the push settings tab, and the e-invoice carrier behind the first tab. */
    @Test
    public void settingsTabsChangeAPushSettingAndTheInvoiceCarrier() {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        // The member button opens the settings screen, which is built from the intent it started.
        page.memberBtn.performClick();
        MemberSettingV3Activity settings = Robolectric.buildActivity(MemberSettingV3Activity.class,
                Screens.nextScreen(page, MemberSettingV3Activity.class)).setup().get();
        assertEquals("0912345678", text(settings.phoneTextView));

        // typeButton3 switches to the push settings tab. Its views exist only once the tab is
        // shown.
        settings.typeButton3.performClick();
        Screens.waitUntil("the push settings tab", () -> settings.findViewById(R.id.push_sound_switch) != null);
        Switch sound = settings.findViewById(R.id.push_sound_switch);
        // The seeded sound setting is on, so one click turns it off.
        assertTrue(sound.isChecked());
        // The switch is marked pressed only for the click, so it toggles as if touched by a finger
        // and is then released.
        sound.setPressed(true);
        sound.performClick();
        sound.setPressed(false);
        // The server's answer is awaited through its success dialog before both stores are
        // checked.
        Dialogs.showing("設定成功");
        assertEquals("off", setting(Session.DEMO_PHONE, "push_sound_switch"));
        assertEquals("off", app.getStringPreference("push_sound_switch", settings));

        // typeButton1 brings back the member tab, where the invoice carrier row is shown.
        settings.typeButton1.performClick();
        Screens.waitUntil("the member settings tab", () -> settings.findViewById(R.id.invoice_btn) != null);
        assertEquals("/ABC1234", text(settings.findViewById(R.id.invoice_textView)));
        settings.findViewById(R.id.invoice_btn).performClick();
        MemberInvoiceSettingV3Activity invoice = Robolectric.buildActivity(MemberInvoiceSettingV3Activity.class,
                Screens.nextScreen(settings, MemberInvoiceSettingV3Activity.class)).setup().get();
        assertEquals("/ABC1234", invoice.phoneCodeEditText.getText().toString());
        // Seven characters without a slash: the length error is reported, so the length is checked
        // before the prefix.
        invoice.phoneCodeEditText.setText("ABC1234");
        invoice.sendBtn.performClick();
        assertEquals("長度錯誤需為8碼", String.valueOf(invoice.phoneCodeLayout.getError()));
        // Eight characters, but without the leading slash, so the format error is reported.
        invoice.phoneCodeEditText.setText("XYZ78901");
        invoice.sendBtn.performClick();
        assertEquals("格式錯誤，必須/開頭", String.valueOf(invoice.phoneCodeLayout.getError()));
        // Eight characters starting with a slash pass both checks and are sent.
        invoice.phoneCodeEditText.setText("/XYZ7890");
        invoice.sendBtn.performClick();
        Dialogs.showing("更新成功");
        assertEquals("/XYZ7890", setting(Session.DEMO_PHONE, "personal_einvoice_code"));
        // The new carrier is kept both on the server and in the local preferences.
        assertEquals("/XYZ7890", app.getStringPreference("personal_einvoice_code", invoice));
    }

    @Test
    public void editingTheProfileUpdatesTheMember() {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        // The edit screen is opened straight from an intent after login, since it reads the member
        // data the login has stored.
        MemberEditAccountV3Activity edit = Robolectric.buildActivity(MemberEditAccountV3Activity.class,
                new Intent(page, MemberEditAccountV3Activity.class)).setup().get();
        // The ID number is shown masked: its last four characters are replaced by asterisks.
        assertEquals("A12345****", edit.idEditText.getText().toString());

        edit.emailEditText.setText("ming@example.com");
        edit.sendButton.performClick();
        Dialogs.showing("會員資料更新成功");
        synchronized (server.store) {
            assertEquals("ming@example.com", server.store.member(Session.DEMO_PHONE).email);
            // Only the email changed. The server keeps the full ID number, so the masked text in
            // the field was not sent back in its place.
            assertEquals("A123456789", server.store.member(Session.DEMO_PHONE).idNumber);
        }
        // The member data held in ExtendedDataHolder are updated to the new email too.
        Map<?, ?> member = (Map<?, ?>) ExtendedDataHolder.getInstance(edit).getExtra("memberData", edit);
        assertEquals("ming@example.com", member.get("email"));
    }

    @Test
    public void aMemberRemovesABoundEmployerIdAndSavesTheProfile() {
        MainPageV3Activity page = mainPage(OTHER_PHONE, OTHER_PASSWORD);
        MemberEditAccountV3Activity edit = Robolectric.buildActivity(MemberEditAccountV3Activity.class,
                new Intent(page, MemberEditAccountV3Activity.class)).setup().get();
        View row = edit.itemLayout.getChildAt(0);
        // The first row of the edit screen shows the employer ID bound to this member.
        assertEquals("04595257", text(row.findViewById(R.id.fee2_text)));
        row.findViewById(R.id.delete_btn).performClick();
        // Deleting asks for the password in a dialog before the ID is removed.
        Dialog verify = Dialogs.showing("關閉");
        ((EditText) verify.findViewById(R.id.begin_text)).setText(OTHER_PASSWORD);
        verify.findViewById(R.id.ok_btn).performClick();
        // The row disappears only after the server has answered, so its removal is awaited.
        Screens.waitUntil("the row removed", () -> edit.itemLayout.getChildCount() == 0);
        synchronized (server.store) {
            // The server's employer ID list is empty after the removal.
            assertEquals(0, server.store.member(OTHER_PHONE).empIdList.length());
        }

        // the seeded ID number passes the app's own check
        edit.sendButton.performClick();
        Dialogs.showing("會員資料更新成功");
    }

    @Test
    public void profileRulesStopTheUpdate() {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        MemberEditAccountV3Activity edit = Robolectric.buildActivity(MemberEditAccountV3Activity.class,
                new Intent(page, MemberEditAccountV3Activity.class)).setup().get();

        // Each rule is tried in turn and fixed before the next, so every error comes from the one
        // field being tested.
        edit.nameEditText.setText("");
        edit.sendButton.performClick();
        assertEquals("姓名不可為空", String.valueOf(edit.nameLayout.getError()));
        // Contains a digit, so it fails the letters-only name rule.
        edit.nameEditText.setText("Ming2");
        edit.sendButton.performClick();
        assertEquals("姓名需為中英文字", String.valueOf(edit.nameLayout.getError()));
        edit.nameEditText.setText("王小明");
        edit.emailEditText.setText("ming@");
        edit.sendButton.performClick();
        assertEquals("Email格式錯誤", String.valueOf(edit.emailLayout.getError()));
        edit.emailEditText.setText("ming@example.com");
        // Differs from the seeded ID number only in its last digit, and fails the ID check.
        edit.idEditText.setText("A123456788");
        edit.sendButton.performClick();
        assertEquals("身分證檢核錯誤", String.valueOf(edit.idLayout.getError()));

        synchronized (server.store) {
            // The email on the server is still the seeded one, so none of the failing sends
            // reached the server.
            assertEquals("demo@example.com", server.store.member(Session.DEMO_PHONE).email);
        }
    }

    /**
     * Native graphics mode lets the QR bitmap hold real pixels, so it can be decoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void invitationCodeIsShownWithItsCountAndAsAQrCode() throws Exception {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        MemberCodeShareV3Activity share = Robolectric.buildActivity(MemberCodeShareV3Activity.class,
                new Intent(page, MemberCodeShareV3Activity.class)).setup().get();

        assertEquals("WANG88", text(share.shareCodeText));
        // The screen shows an invitation count of one for this member.
        assertEquals("1", text(share.shareCountText));
        // the app's own reader (the one its scan screens use) reads it, logo and all
        assertEquals("WANG88", InputValidator.decodeQrCode(share.qrBitmap));
    }

    /** Records a card payment of the latest bill made today under the order, its invoice to the phone barcode; returns today. */
    private String paidTodayByCard(String orderNo) throws Exception {
        // Today's date in the format the payment list shows, read in the default time zone.
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date());
        synchronized (server.store) {
            // The order is stored under its number so the payment below can refer to it, with the
            // phone barcode as carrier.
            server.store.orders.put(orderNo, new org.json.JSONObject().put("orderNo", orderNo)
                    .put("userID", Session.DEMO_PHONE).put("carrierNo", "/ABC1234"));
            // Appends the payment to the first number's payment list, with the amount stored as a
            // plain string without separators.
            server.store.customers.get("12010002345").getJSONArray("payments").put(new org.json.JSONObject()
                    .put("billYm", "202505").put("type", "A").put("amount", "1523").put("payDate", today)
                    .put("payWay", "信用卡").put("orderNo", orderNo));
        }
        return today;
    }

    @Test
    public void paymentRecordsListThePaymentsWithTheirDetailAndInvoices() throws Exception {
        // earlier today the member paid the latest bill by card, the invoice to their phone barcode
        String today = paidTodayByCard("P20260001");
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        page.memberBtn.performClick();
        MemberSettingV3Activity settings = Robolectric.buildActivity(MemberSettingV3Activity.class,
                Screens.nextScreen(page, MemberSettingV3Activity.class)).setup().get();

        // typeButton2 opens the payment records fragment in the settings screen's container.
        settings.typeButton2.performClick();
        MemberPaymentRecordFragment[] records = new MemberPaymentRecordFragment[1];
        Screens.waitUntil("the payment records", () -> {
            android.app.Fragment shown = settings.getFragmentManager().findFragmentById(R.id.fragment_container);
            records[0] = shown instanceof MemberPaymentRecordFragment ? (MemberPaymentRecordFragment) shown : null;
            // The records are awaited until exactly three rows are present. The newest one is
            // first, as the next assert checks through its date.
            return records[0] != null && records[0].data.size() == 3;
        });
        assertEquals(today, records[0].data.get(0).get("payDateText"));

        ListView list = records[0].record_ListView;
        // Clicking the first row opens that payment's detail screen.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        MemberPaymentRecordDetailV3Activity detail = Robolectric.buildActivity(MemberPaymentRecordDetailV3Activity.class,
                Screens.nextScreen(settings, MemberPaymentRecordDetailV3Activity.class)).setup().get();
        // The fee view may not exist yet, so it is null-checked before its text is read. The
        // stored 1523 is shown as "1,523".
        Screens.waitUntil("the bill of the payment", () -> detail.findViewById(R.id.fee5_text) != null
                && "1,523".equals(text(detail.findViewById(R.id.fee5_text))));
        assertEquals("信用卡", text(detail.findViewById(R.id.payWay_textView)));
        assertEquals("/ABC1234", text(detail.findViewById(R.id.fee6_text)));

        // The invoice button on the records fragment opens the invoice list.
        records[0].invoice_btn.performClick();
        MemberInvListV3Activity invoices = Robolectric.buildActivity(MemberInvListV3Activity.class,
                Screens.nextScreen(settings, MemberInvListV3Activity.class)).setup().get();
        // The list holds one invoice for the current period.
        Screens.waitUntil("this period's invoice", () -> invoices.invList.size() == 1);
        Map<?, ?> invoice = (Map<?, ?>) invoices.invList.get(0);
        assertEquals("1,523", invoice.get("amtText"));
        // GG32191355 ends in the last five digits of a first prize of the period
        assertEquals("GG32191355", invoice.get("invoiceNumber"));
        // A winning invoice carries a congratulation text in its "winningText" field.
        assertEquals("恭喜中獎", invoice.get("winningText"));
    }

    @Test
    public void anInvoiceThatDidNotWinIsGreyAndThePeriodTabsOfAFailedListShowNone() throws Exception {
        // earlier today the member paid by card, the invoice to their phone barcode: XF10891994, no prize
        paidTodayByCard("P20260002");
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        MemberInvListV3Activity invoices = Robolectric.buildActivity(MemberInvListV3Activity.class,
                new Intent(page, MemberInvListV3Activity.class)).setup().get();
        Screens.waitUntil("this period's invoice", () -> invoices.invList.size() == 1);
        assertEquals("未中獎", ((Map<?, ?>) invoices.invList.get(0)).get("winningText"));
        // getView with a null convert view builds a new row, so its status colour is checked as
        // the adapter sets it.
        TextView status = invoices.adapter.getView(0, null, invoices.invListView).findViewById(R.id.fee4_text);
        assertEquals(invoices.getColor(R.color.text_pinkishGrey), status.getCurrentTextColor());

        // the server out of reach: the list fails, and a period tab tapped then shows no invoices
        server.stop();
        MemberInvListV3Activity failed = Robolectric.buildActivity(MemberInvListV3Activity.class,
                new Intent(page, MemberInvListV3Activity.class)).setup().get();
        // The failure shows a network error dialog.
        Dialogs.showing("網路異常");
        // A period tab tapped after the failure leaves the invoice list empty.
        failed.typeBtn1.performClick();
        assertTrue(failed.invList.isEmpty());
    }

    @Test
    public void anExpiredSessionAnsweredAfterTheRecordsScreenTurnedIsShownOnTheNewScreen() {
        MainPageV3Activity page = mainPage(Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        page.memberBtn.performClick();
        ActivityController<MemberSettingV3Activity> settings = Robolectric.buildActivity(
                MemberSettingV3Activity.class, Screens.nextScreen(page, MemberSettingV3Activity.class)).setup();
        // the session has run out, and the server answers the records tab only after the phone turned
        synchronized (server.store) {
            // Setting every token's expiry to 0 makes the current session count as expired.
            server.store.tokens.values().forEach(t -> t.expiresAt = 0);
            // The click, the idle main looper and the recreation all run while the store's lock is
            // held. A server reply that needs the store can only come after the screen has been
            // recreated.
            settings.get().typeButton2.performClick();
            // Runs the posted main-thread work, so the records request is sent before the
            // recreation.
            shadowOf(Looper.getMainLooper()).idle();
            settings.recreate();
        }
        // The session-timeout dialog appears on the recreated screen.
        Dialogs.showing("登入逾時");
        // Screens.awaitRequests runs after the dialog has been seen and before stopServer.
        Screens.awaitRequests();
    }
}
