/*
 * Drives the app's account screens under Robolectric against a local stub server, one test per
 * user job. Each test starts a fresh server and empties the in-memory data holder. Each next
 * screen is then built from the intent the previous screen started, so the chain of screens is
 * checked link by link. Assertions read the UI (field errors, dialog texts, the next started
 * activity) and the server's store. Every access to the store is made while holding the store's
 * own lock. Private helpers at the end wrap typing, clicking, finding a showing dialog by its
 * exact text, and pressing its OK button.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.CreateMemberStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.CreateMemberStep3V3Activity;
import com.renratix.mobilecounter.android.app.v3.CreateMemberStep4V3Activity;
import com.renratix.mobilecounter.android.app.v3.CreateMemberStep5V3Activity;
import com.renratix.mobilecounter.android.app.v3.CreateMemberStep6V3Activity;
import com.renratix.mobilecounter.android.app.v3.ForgetPassV3Activity;
import com.renratix.mobilecounter.android.app.v3.GetOTPV3Activity;
import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPreViewV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberChangeAccountV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberChangePassV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberSettingV3Activity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import unnamed.MainPageFragment;

/** Account and login: log in, look-up, quick login, registration, passwords, account move, preview, log out, hand-off. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Used for registering and as the target of an account move. Both succeed with it, so no
     * member may hold this number when a test starts.
     */
    private static final String NEW_PHONE = "0970111222";
    /**
     * Recreated before each test, so members, tokens and SMS codes changed by one test do not
     * carry into the next.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Started on a fixed port before each test and stopped after it.
        server = StubServer.start(18080);
        Screens.prepareDevice();
        // a new start of the app: nothing kept in memory from an earlier one
        ExtendedDataHolder.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    @After
    public void stopServer() {
        // An @After method runs even when the test fails, so the fixed port is released before the
        // next test starts the server again.
        server.stop();
    }

    // ---- A1 log in ---------------------------------------------------------------------------

    @Test
    public void logInKeepsTheEncryptedCredentialsAndAValidToken() {
        Session.logInDemoMember();
        GlobalVariable app = app();
        Context ctx = RuntimeEnvironment.getApplication();
        // Reading back through getEncryptedPreference must give the plain phone and password that
        // were used to log in.
        assertEquals(Session.DEMO_PHONE, app.getEncryptedPreference("mmMyKey", ctx, true));
        assertEquals(Session.DEMO_PASSWORD, app.getEncryptedPreference("mmMypword", ctx, true));
        synchronized (server.store) {
            // The saved access token must be one the server issued, and it must map to this
            // member.
            assertEquals(Session.DEMO_PHONE, server.store.tokens.get(app.getStringPreference("access_token", ctx)).userID);
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        LoginV3Activity login = openLogin(new Intent());
        type(login, R.id.account_editText, Session.DEMO_PHONE);
        type(login, R.id.mypword_editText, "wrong1234");
        click(login, R.id.login_btn);
        // The message comes from the server's refusal, and no next screen may have been started.
        dialogSaying("帳號或密碼錯誤");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginChecksItsFieldsBeforeAskingTheServer() {
        LoginV3Activity login = openLogin(new Intent());
        // With both fields empty only the account error is asserted, so the account field is
        // checked first.
        click(login, R.id.login_btn);
        assertEquals("帳號不得空白", error(login, R.id.til_account));
        type(login, R.id.account_editText, Session.DEMO_PHONE);
        click(login, R.id.login_btn);
        assertEquals("密碼不得空白", error(login, R.id.til_password));
        // letters and digits, 8 to 12 of them
        type(login, R.id.mypword_editText, "12345678");
        click(login, R.id.login_btn);
        // The rule error is awaited, while the empty-field errors above are asserted right after
        // the click.
        Screens.waitUntil("the password rule", () -> login.getString(R.string.login_pwd_error).equals(error(login, R.id.til_password)));
        // A password that breaks the rule is cleared from its field.
        assertEquals("", text(login, R.id.mypword_editText));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---- A2 account look-up ------------------------------------------------------------------

    @Test
    public void anOldMemberTypingTheAccountIsOfferedTheUpgrade() {
        LoginV3Activity login = openLogin(new Intent());
        Screens.waitUntil("common/hello", () -> !login.helloPending);
        // Typing alone, with no click, starts the look-up for this old-scheme member.
        type(login, R.id.account_editText, "0922000111");
        clickOk(dialogSaying("您為舊會員需要升級成新會員嗎?"));
        Intent upgrade = Screens.nextScreen(login, CreateMemberStep1V3Activity.class);
        // The upgrade screen receives the old member's phone, name and id number as extras.
        assertEquals("0922000111", upgrade.getStringExtra("phone_number"));
        assertEquals("李舊會員", upgrade.getStringExtra("username"));
        assertEquals("D122000455", upgrade.getStringExtra("idNumber"));
        CreateMemberStep1V3Activity step1 = start(CreateMemberStep1V3Activity.class, upgrade);
        assertEquals("0922000111", text(step1, R.id.phone_number_editText));
    }

    @Test
    public void lookUpTellsRewardsAppMembersApartAndLeavesMembersAlone() {
        LoginV3Activity login = openLogin(new Intent());
        Screens.waitUntil("common/hello", () -> !login.helloPending);
        type(login, R.id.account_editText, "0933000222");
        // A member of the rewards app gets this information dialog instead of the upgrade offer.
        clickOk(dialogSaying("單一帳號暢行星河服務，您可以使用電力即點App的帳號密碼升級為星河新會員。"));
        type(login, R.id.account_editText, Session.DEMO_PHONE);
        // For an existing member the look-up ends with no dialog and no navigation; the loading
        // dialog closing is the only sign it ran.
        Screens.waitUntil("the look-up", () -> !login.loadingDialog.isShowing());
        assertNull(showingDialogText());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---- A3 biometric quick login ------------------------------------------------------------

    @Test
    public void quickLoginWithBiometricsUsesTheStoredCredentials() {
        Intent main = Session.logInDemoMember();
        // the first-login prompt of the main page turns quick login on (member/updateUserSetting)
        MainPageV3Activity mainPage = start(MainPageV3Activity.class, main);
        // start_btn on the intro zone leads to the biometric question, so the zone must be visible
        // before the click.
        Screens.waitUntil("the intro", () -> mainPage.findViewById(R.id.ta_layout_zone).getVisibility() == View.VISIBLE);
        click(mainPage, R.id.start_btn);
        clickOk(dialogSaying("是否啟用生物識別作為快速登入之用?"));
        // The answer is kept both locally, as the string "true", and in the member's settings on
        // the server.
        Screens.waitUntil("quick login on", () -> "true".equals(app().getStringPreference("personal_quickly_login", mainPage)));
        synchronized (server.store) {
            assertEquals("true", server.store.member(Session.DEMO_PHONE).settings.get("personal_quickly_login"));
        }

        // next start: a device with a screen lock; the account is masked, the prompt does the rest
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is made secure before the next login screen is built, so that screen starts
        // on a locked device.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        LoginV3Activity login = openLogin(new Intent());
        // The stored account is shown masked: all characters but the last three are replaced by
        // '*', giving 7 stars for a 10-digit number.
        Screens.waitUntil("the masked account", () -> "*******678".equals(text(login, R.id.account_editText)));
        click(login, R.id.personal_quickly_login_btn);
        Screens.waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A successful simulated prompt must lead to the main page with type "login" and a
        // non-empty token, with no password typed.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent next = Screens.nextScreen(login, MainPageV3Activity.class);
        assertEquals("login", next.getStringExtra("type"));
        assertTrue(app().getStringPreference("access_token", login).length() > 0);
    }

    // ---- A4 register a member ----------------------------------------------------------------

    @Test
    public void registerAMemberAndLogInWithTheNewAccount() {
        Intent step4 = registerUpToStep4(NEW_PHONE, "林小華", "abcd1234");
        CreateMemberStep4V3Activity done = start(CreateMemberStep4V3Activity.class, step4);
        click(done, R.id.add_btn);
        // Registration ends on the login screen with the new number passed as userID, and the new
        // password then logs in.
        Intent login = Screens.nextScreen(done, LoginV3Activity.class);
        assertEquals(NEW_PHONE, login.getStringExtra("userID"));
        synchronized (server.store) {
            assertEquals("林小華", server.store.member(NEW_PHONE).username);
        }
        Session.logIn(login, NEW_PHONE, "abcd1234");
    }

    @Test
    public void aNewMemberBindsTheirEBillAccount() {
        CreateMemberStep4V3Activity step4 = start(CreateMemberStep4V3Activity.class, registerUpToStep4(NEW_PHONE, "林志明", "abcd1234"));
        // ebpps_btn takes the e-bill binding branch instead of finishing at Step 4.
        click(step4, R.id.ebpps_btn);
        CreateMemberStep5V3Activity step5 = start(CreateMemberStep5V3Activity.class, Screens.nextScreen(step4, CreateMemberStep5V3Activity.class));
        click(step5, R.id.login_btn);
        assertEquals("帳號不得空白", error(step5, R.id.til_account));
        type(step5, R.id.account_editText, "ebill0001");
        // The first password is wrong on purpose; its error dialog must be dismissed before the
        // right one is tried.
        type(step5, R.id.password_editText, "Ebill0000");
        click(step5, R.id.login_btn);
        clickOk(dialogSaying("電子帳單帳號或密碼錯誤"));
        type(step5, R.id.password_editText, "Ebill1234");
        click(step5, R.id.login_btn);

        CreateMemberStep6V3Activity step6 = start(CreateMemberStep6V3Activity.class, Screens.nextScreen(step5, CreateMemberStep6V3Activity.class));
        ListView numbers = step6.findViewById(R.id.enumber_ListView);
        // Exactly one electricity number is listed for this e-bill account, and sending it binds
        // that number to the new member on the server.
        assertEquals(1, numbers.getAdapter().getCount());
        click(step6, R.id.send_btn);
        Intent login = Screens.nextScreen(step6, LoginV3Activity.class);
        assertEquals(NEW_PHONE, login.getStringExtra("userID"));
        synchronized (server.store) {
            assertTrue(server.store.member(NEW_PHONE).links.containsKey("12010002348"));
        }
    }

    @Test
    public void registrationRefusesBadNumbersKnownMembersAndWrongCodes() {
        LoginV3Activity login = openLogin(new Intent());
        click(login, R.id.no_account_btn2);
        CreateMemberStep1V3Activity step1 = start(CreateMemberStep1V3Activity.class, Screens.nextScreen(login, CreateMemberStep1V3Activity.class));
        // This number is refused on the form itself, as a field error with no dialog.
        type(step1, R.id.phone_number_editText, "0812345678");
        click(step1, R.id.send_btn);
        assertEquals("手機號碼不正確", error(step1, R.id.til_account));

        type(step1, R.id.phone_number_editText, Session.DEMO_PHONE);
        click(step1, R.id.send_btn);
        // A known member is refused only after the confirm dialog, so the two dialogs are
        // dismissed in that order.
        clickOk(dialogSaying(confirmText(Session.DEMO_PHONE)));
        clickOk(dialogSaying("會員已存在"));

        type(step1, R.id.phone_number_editText, NEW_PHONE);
        click(step1, R.id.send_btn);
        clickOk(dialogSaying(confirmText(NEW_PHONE)));
        GetOTPV3Activity otp = start(GetOTPV3Activity.class, Screens.nextScreen(step1, GetOTPV3Activity.class));
        String right = server.lastSmsCode(NEW_PHONE);
        // Picks a code that differs from the one sent: 000000, or 111111 if 000000 was the real
        // code.
        enterCode(otp, right.equals("000000") ? "111111" : "000000");
        clickOk(dialogSaying("驗證碼錯誤"));
        assertNull(shadowOf(otp).getNextStartedActivity());
        click(otp, R.id.back_btn);
        clickOk(dialogSaying("確定要離開嗎?"));
        // Leaving the code screen asks for confirmation, then finishes it.
        assertTrue(otp.isFinishing());
    }

    @Test
    public void theMemberFormChecksEachFieldInTurn() {
        // Step 3 is started directly with a userID, code and caller type, skipping the SMS steps.
        CreateMemberStep3V3Activity step3 = start(CreateMemberStep3V3Activity.class,
                new Intent().putExtra("userID", NEW_PHONE).putExtra("code", "123456").putExtra("type", "GetOTPV3Activity"));
        click(step3, R.id.add_btn);
        assertEquals("姓名不可為空", error(step3, R.id.til_name));
        type(step3, R.id.name_editText, "林小華1");
        click(step3, R.id.add_btn);
        // A digit in the name is refused.
        assertEquals("姓名需為中英文字", error(step3, R.id.til_name));
        type(step3, R.id.name_editText, "林小華");
        type(step3, R.id.id_editText, "A123456788");
        click(step3, R.id.add_btn);
        // A123456788 differs from the accepted A123456789 only in its last digit, so the
        // check-digit test is what fails.
        assertEquals("身分證檢核錯誤", error(step3, R.id.til_id));
        type(step3, R.id.id_editText, "A123456789");
        type(step3, R.id.email_editText, "not-an-email");
        click(step3, R.id.add_btn);
        assertEquals("Email格式錯誤", error(step3, R.id.til_mail));
        type(step3, R.id.email_editText, "hua@example.com");
        click(step3, R.id.add_btn);
        // With the email fixed, the still-empty password fails on length.
        assertEquals("密碼長度不正確", error(step3, R.id.til_password));
        type(step3, R.id.password_editText, "abcdefgh");
        type(step3, R.id.password_again_editText, "abcdefgh");
        click(step3, R.id.add_btn);
        // Eight letters pass the length check but not the rule, which abcd1234 below satisfies.
        assertEquals(step3.getString(R.string.pass_rule), error(step3, R.id.til_password));
        type(step3, R.id.password_editText, "abcd1234");
        type(step3, R.id.password_again_editText, "abcd1235");
        click(step3, R.id.add_btn);
        assertEquals(step3.getString(R.string.pword_not_match), error(step3, R.id.til_password_again));
        type(step3, R.id.password_again_editText, "abcd1234");
        click(step3, R.id.add_btn);
        // With every field valid, the unticked terms checkbox is the last thing that stops the
        // form.
        dialogSaying("尚未同意服務條款");
        assertNull(shadowOf(step3).getNextStartedActivity());
    }

    // ---- A5 forgot password ------------------------------------------------------------------

    @Test
    public void forgotPasswordSetsANewOneWithTheSmsCode() {
        LoginV3Activity login = openLogin(new Intent());
        type(login, R.id.account_editText, Session.DEMO_PHONE);
        click(login, R.id.pwd_loss_btn);
        Intent forgot = Screens.nextScreen(login, ForgetPassV3Activity.class);
        // The typed account reaches the reset form as the "account" extra.
        assertEquals(Session.DEMO_PHONE, forgot.getStringExtra("account"));
        ForgetPassV3Activity form = start(ForgetPassV3Activity.class, forgot);
        type(form, R.id.new_password_editText, "newpass99");
        type(form, R.id.new_password_again_editText, "newpass99");
        click(form, R.id.get_otp_btn);
        GetOTPV3Activity otp = start(GetOTPV3Activity.class, Screens.nextScreen(form, GetOTPV3Activity.class));
        // The code is the one the stub server recorded as sent to this phone, so no real SMS is
        // needed.
        enterCode(otp, server.lastSmsCode(Session.DEMO_PHONE));
        clickOk(dialogSaying("密碼重設成功請回登入頁進行登入"));
        Intent back = Screens.nextScreen(otp, LoginV3Activity.class);
        // The new password must work for a full login afterwards.
        Session.logIn(back, Session.DEMO_PHONE, "newpass99");
    }

    @Test
    public void passwordAndAccountFormsRefuseBadInput() {
        // Started with an empty intent, so the account field starts empty.
        ForgetPassV3Activity forgot = start(ForgetPassV3Activity.class, new Intent());
        click(forgot, R.id.get_otp_btn);
        assertEquals("帳號不可為空", error(forgot, R.id.til_account));
        // Five digits pass the empty check but fail the account format.
        type(forgot, R.id.account_editText, "12345");
        click(forgot, R.id.get_otp_btn);
        assertEquals("帳號格式錯誤", error(forgot, R.id.til_account));
        type(forgot, R.id.account_editText, Session.DEMO_PHONE);
        type(forgot, R.id.new_password_editText, "newpass99");
        type(forgot, R.id.new_password_again_editText, "newpass98");
        click(forgot, R.id.get_otp_btn);
        assertEquals(forgot.getString(R.string.pword_not_match), error(forgot, R.id.til_new_password_again));

        // Logged in from here on, because the two member screens below check against the current
        // member's password.
        Session.logInDemoMember();
        MemberChangePassV3Activity change = start(MemberChangePassV3Activity.class, new Intent());
        // Any password other than Session.DEMO_PASSWORD must be refused as the old password.
        type(change, R.id.password_editText, "demo4321");
        click(change, R.id.get_otp_btn);
        assertEquals("舊密碼不正確", error(change, R.id.til_password));

        MemberChangeAccountV3Activity move = start(MemberChangeAccountV3Activity.class, new Intent());
        type(move, R.id.password_editText, Session.DEMO_PASSWORD);
        type(move, R.id.new_phone_number_editText, Session.DEMO_PHONE);
        click(move, R.id.send_btn);
        // Moving the account to its own number is caught on the form.
        assertEquals("新帳號與原帳號相符，請重新輸入。", error(move, R.id.til_new_phone_number));
        type(move, R.id.new_phone_number_editText, "0922000111");
        type(move, R.id.password_editText, "demo0000");
        click(move, R.id.send_btn);
        // A different target with a wrong password is refused with a dialog rather than a field
        // error.
        dialogSaying("密碼錯誤");
    }

    // ---- A6 change password ------------------------------------------------------------------

    @Test
    public void aMemberChangesTheirPassword() {
        Session.logInDemoMember();
        // Kept to check that the change revokes the session it was made in.
        String oldToken = app().getStringPreference("access_token", RuntimeEnvironment.getApplication());
        // started with the intent its only caller builds (the login's password alert, "修改密碼")
        MemberChangePassV3Activity change = start(MemberChangePassV3Activity.class, new Intent());
        type(change, R.id.password_editText, Session.DEMO_PASSWORD);
        type(change, R.id.new_password_editText, "change123");
        type(change, R.id.new_password_again_editText, "change123");
        click(change, R.id.get_otp_btn);
        Intent otpIntent = Screens.nextScreen(change, GetOTPV3Activity.class);
        assertEquals(Session.DEMO_PHONE, otpIntent.getStringExtra("userID"));
        GetOTPV3Activity otp = start(GetOTPV3Activity.class, otpIntent);
        enterCode(otp, server.lastSmsCode(Session.DEMO_PHONE));
        clickOk(dialogSaying("密碼重設成功請回登入頁進行登入"));
        Screens.nextScreen(otp, LoginV3Activity.class);
        synchronized (server.store) {
            assertTrue(server.store.member(Session.DEMO_PHONE).passwordMatches("change123"));
            // After the change the new password matches, and the old token is gone from the
            // server.
            assertFalse(server.store.tokens.containsKey(oldToken));
        }
    }

    @Test
    public void aMemberMarkedForAPasswordChangeIsRemindedAtLoginAndLeadsToTheChange() {
        // this member's record carries the reminder
        LoginV3Activity login = openLogin(new Intent());
        type(login, R.id.account_editText, "0966777888");
        type(login, R.id.mypword_editText, "demo2468");
        click(login, R.id.login_btn);
        Dialog reminder = dialogSaying("為保障帳戶安全，建議您修改密碼。");
        // The reminder's close_btn leads on to the change-password screen.
        assertTrue(reminder.findViewById(R.id.close_btn).performClick());
        Screens.nextScreen(login, MemberChangePassV3Activity.class);
    }

    // ---- A7 change account -------------------------------------------------------------------

    @Test
    public void aMemberMovesTheAccountToANewPhone() {
        Session.logInDemoMember();
        // no screen of the app opens this one: started as a settings page would
        MemberChangeAccountV3Activity move = start(MemberChangeAccountV3Activity.class, new Intent());
        // The move screen shows the logged-in member's current number.
        assertEquals(Session.DEMO_PHONE, text(move, R.id.phone_number_editText));
        type(move, R.id.password_editText, Session.DEMO_PASSWORD);
        type(move, R.id.new_phone_number_editText, NEW_PHONE);
        click(move, R.id.send_btn);
        Intent otpIntent = Screens.nextScreen(move, GetOTPV3Activity.class);
        // The new number reaches the OTP screen as newUserID, and the code is read for the new
        // phone.
        assertEquals(NEW_PHONE, otpIntent.getStringExtra("newUserID"));
        GetOTPV3Activity otp = start(GetOTPV3Activity.class, otpIntent);
        enterCode(otp, server.lastSmsCode(NEW_PHONE));
        clickOk(dialogSaying("帳號轉移成功請回登入頁進行登入"));
        Intent back = Screens.nextScreen(otp, LoginV3Activity.class);
        synchronized (server.store) {
            // The old record is gone; the member then logs in under the new number with the
            // unchanged password.
            assertNull(server.store.member(Session.DEMO_PHONE));
        }
        Session.logIn(back, NEW_PHONE, Session.DEMO_PASSWORD);
    }

    // ---- A8 guest preview --------------------------------------------------------------------

    @Test
    public void aGuestPreviewsTheHomePageAndIsSentToLogInForMemberFunctions() {
        LoginV3Activity login = openLogin(new Intent());
        click(login, R.id.preview_btn);
        MainPreViewV3Activity preview = start(MainPreViewV3Activity.class, Screens.nextScreen(login, MainPreViewV3Activity.class));
        // The home fragment is looked up by the tag the preview activity gives it.
        MainPageFragment home = (MainPageFragment) preview.getSupportFragmentManager().findFragmentByTag("homePreV3Fragment");
        assertNotNull(home);
        // a guest has no numbers: the card that invites binding one is shown
        assertEquals(View.VISIBLE, home.moscotLayout1.getVisibility());
        assertEquals(View.GONE, home.billLayout.getVisibility());
        ExtendedDataHolder holder = ExtendedDataHolder.getInstance(preview);
        // Banners are fetched for guests too; the holder must end up with a non-empty bannerList.
        Screens.waitUntil("the banners", () -> holder.hasExtra("bannerList"));
        assertTrue(((List<?>) holder.getExtra("bannerList")).size() > 0);
        // A member-only action from the invite card asks the guest to log in and opens the login
        // screen.
        home.moscotGoButton1.performClick();
        clickOk(dialogSaying("此功能需登入才能使用"));
        Screens.nextScreen(preview, LoginV3Activity.class);

        click(preview, R.id.member_btn);
        clickOk(dialogSaying("此功能需登入才能使用"));
        Screens.nextScreen(preview, LoginV3Activity.class);
        // Going to login from the member button also finishes the preview.
        assertTrue(preview.isFinishing());
    }

    // ---- A9 log out --------------------------------------------------------------------------

    @Test
    public void aMemberLogsOutFromTheMemberPage() {
        Intent main = Session.logInDemoMember();
        String token = app().getStringPreference("access_token", RuntimeEnvironment.getApplication());
        MainPageV3Activity mainPage = start(MainPageV3Activity.class, main);
        // memberBtn being non-null marks that the main page has loaded the member, so the click
        // has a handler.
        Screens.waitUntil("the main page's buttons, once the member is loaded", () -> mainPage.memberBtn != null);
        click(mainPage, R.id.member_btn);
        MemberSettingV3Activity member = start(MemberSettingV3Activity.class, Screens.nextScreen(mainPage, MemberSettingV3Activity.class));
        click(member, R.id.logout_btn);
        // Two dialogs in turn: the confirmation, then the result.
        clickOk(dialogSaying("您將登出示範能源app?"));
        clickOk(dialogSaying("登出成功"));
        Intent login = Screens.nextScreen(member, LoginV3Activity.class);
        // FLAG_ACTIVITY_CLEAR_TASK empties the task, so Back cannot return to the member screens.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        synchronized (server.store) {
            assertFalse(server.store.tokens.containsKey(token));
        }
    }

    @Test
    public void aDeletedMemberCanNoLongerLogIn() {
        MainPageV3Activity mainPage = start(MainPageV3Activity.class, Session.logInDemoMember());
        Screens.waitUntil("the main page's buttons, once the member is loaded", () -> mainPage.memberBtn != null);
        click(mainPage, R.id.member_btn);
        MemberSettingV3Activity member = start(MemberSettingV3Activity.class, Screens.nextScreen(mainPage, MemberSettingV3Activity.class));
        click(member, R.id.account_del_btn);
        // Dialogs.showing finds the password dialog by its visible text; the password is typed
        // straight into that dialog.
        Dialog ask = Dialogs.showing("關閉");
        ((EditText) ask.findViewById(R.id.password_editText)).setText(Session.DEMO_PASSWORD);
        ask.findViewById(R.id.ok_btn).performClick();
        clickOk(dialogSaying("會員已刪除"));
        Intent login = Screens.nextScreen(member, LoginV3Activity.class);
        LoginV3Activity again = openLogin(login);
        type(again, R.id.account_editText, Session.DEMO_PHONE);
        type(again, R.id.mypword_editText, Session.DEMO_PASSWORD);
        click(again, R.id.login_btn);
        // After deletion the old credentials get the same refusal as a wrong password.
        dialogSaying("帳號或密碼錯誤");
    }

    @Test
    public void anEndedSessionIsLoggedOutWhenTheMainPageComesBack() {
        Intent main = Session.logInDemoMember();
        // Built through a controller that is kept, so the activity can be paused and resumed
        // later.
        ActivityController<MainPageV3Activity> mainPage = Robolectric.buildActivity(MainPageV3Activity.class, main).setup();
        Screens.waitUntil("the member's data", () -> ExtendedDataHolder.getInstance(mainPage.get()).hasExtra("memberData"));
        // the server ends the member's sessions (as a password reset on another device does)
        synchronized (server.store) {
            server.store.revokeTokens(Session.DEMO_PHONE);
        }
        // Coming back to the page after the server has revoked the member's tokens must log the
        // member out.
        mainPage.pause().resume();
        clickOk(dialogSaying("您已被登出，請重新登入"));
        Screens.nextScreen(mainPage.get(), LoginV3Activity.class);
        assertTrue(mainPage.get().isFinishing());
    }

    // ---- A10 deep-link hand-off --------------------------------------------------------------

    @Test
    public void anotherAppHandsItsAccountToTheLogin() {
        // Each query value is Base64 without line breaks, built by b64.
        Uri link = Uri.parse("tpmyaccount://login?ApID=" + b64("TPMA") + "&AccID=" + b64(Session.DEMO_PHONE) + "&bindID=" + b64("BIND42"));
        MyAccountActivity handOff = start(MyAccountActivity.class, new Intent(Intent.ACTION_VIEW, link));
        Intent login = Screens.nextScreen(handOff, LoginV3Activity.class);
        // The hand-off reaches login with its scheme and the decoded bindID as "id".
        assertEquals("tpmyaccount", login.getStringExtra("scheme"));
        assertEquals("BIND42", login.getStringExtra("id"));
        // the login passes the hand-off on to the main page
        Intent main = Session.logIn(login, Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        // After a normal password login, the login screen forwards both extras to the main page.
        assertEquals("BIND42", main.getStringExtra("id"));
        assertEquals("tpmyaccount", main.getStringExtra("scheme"));
    }

    @Test
    public void theRewardsAppsTokenLogsItsMemberInWithoutAPassword() {
        String token;
        synchronized (server.store) {
            // A real token for the tppip app, issued while holding the store's lock.
            token = server.store.issueToken(Session.DEMO_PHONE, "tppip", server.settings).access;
        }
        MyAccountActivity rewards = start(MyAccountActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tppip://login?ApID=tppip&token=" + token)));
        LoginV3Activity login = start(LoginV3Activity.class, Screens.nextScreen(rewards, LoginV3Activity.class));
        // No password is typed: the login screen uses the token and moves straight to the main
        // page.
        Screens.nextScreen(login, MainPageV3Activity.class);
        synchronized (server.store) {
            assertEquals(Session.DEMO_PHONE, server.store.tokens.get(app().getStringPreference("access_token", login)).userID);
        }

        // A token the server does not know ends in the invalid-token dialog instead of the main
        // page.
        MyAccountActivity stale = start(MyAccountActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tppip://login?ApID=tppip&token=0ld")));
        start(LoginV3Activity.class, Screens.nextScreen(stale, LoginV3Activity.class));
        dialogSaying("token失效");
    }

    @Test
    public void handOffsOpenTheLoginOnlyForKnownCallers() {
        MyAccountActivity rewards = start(MyAccountActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tppip://login?ApID=tppip&token=T0K3N")));
        // A known caller's token is passed to login unchanged as the "token" extra.
        assertEquals("T0K3N", Screens.nextScreen(rewards, LoginV3Activity.class).getStringExtra("token"));

        MyAccountActivity stranger = start(MyAccountActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tppip://login?ApID=other&token=T0K3N")));
        // An ApID the hand-off does not accept starts no screen and leaves the hand-off activity
        // open.
        assertNull(shadowOf(stranger).getNextStartedActivity());
        assertFalse(stranger.isFinishing());
    }

    // ---- shared steps ------------------------------------------------------------------------

    /** Login -> Step 1 -> the SMS code -> Step 3 filled in and sent; returns the Step 4 intent. */
    private Intent registerUpToStep4(String phone, String name, String password) {
        // Goes through the same path as a user: the no-account button, Step 1, the confirm dialog,
        // then the SMS code.
        LoginV3Activity login = openLogin(new Intent());
        click(login, R.id.no_account_btn);
        CreateMemberStep1V3Activity step1 = start(CreateMemberStep1V3Activity.class, Screens.nextScreen(login, CreateMemberStep1V3Activity.class));
        type(step1, R.id.phone_number_editText, phone);
        click(step1, R.id.send_btn);
        clickOk(dialogSaying(confirmText(phone)));
        GetOTPV3Activity otp = start(GetOTPV3Activity.class, Screens.nextScreen(step1, GetOTPV3Activity.class));
        enterCode(otp, server.lastSmsCode(phone));
        CreateMemberStep3V3Activity step3 = start(CreateMemberStep3V3Activity.class, Screens.nextScreen(otp, CreateMemberStep3V3Activity.class));
        type(step3, R.id.name_editText, name);
        type(step3, R.id.email_editText, "new.member@example.com");
        type(step3, R.id.password_editText, password);
        type(step3, R.id.password_again_editText, password);
        ((CheckBox) step3.findViewById(R.id.select_service_checkbox)).setChecked(true);
        // add_btn passes only because the terms box was ticked just above.
        click(step3, R.id.add_btn);
        return Screens.nextScreen(step3, CreateMemberStep4V3Activity.class);
    }

    private static String confirmText(String phone) {
        // Must match the app's confirm text character for character, because dialogSaying compares
        // with equals.
        return "我們將發送驗證碼至" + phone + "，請確認是否為本人手機號碼。";
    }

    /** Opens the login screen and waits for its start-up gates, as Session does. */
    private static LoginV3Activity openLogin(Intent intent) {
        LoginV3Activity login = start(LoginV3Activity.class, intent);
        // Three conditions must all hold: login_btn enabled, the isPlayIntegrity preference true,
        // and no loading dialog showing.
        Screens.waitUntil("the login gates", () -> login.findViewById(R.id.login_btn).isEnabled()
                && app().getBooleanPreference("isPlayIntegrity", login) && !login.loadingDialog.isShowing());
        return login;
    }

    /** Types the code, one digit a box, and sends it. */
    private static void enterCode(GetOTPV3Activity otp, String code) {
        int[] boxes = {R.id.clock1_editText, R.id.clock2_editText, R.id.clock3_editText,
                R.id.clock4_editText, R.id.clock5_editText, R.id.clock6_editText};
        // Assumes a six-character code; a shorter code throws from substring.
        for (int i = 0; i < boxes.length; i++) {
            type(otp, boxes[i], code.substring(i, i + 1));
        }
        click(otp, R.id.check_btn);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs the create, start, post-create, resume and visible steps, so the returned
        // activity is fully shown.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static GlobalVariable app() {
        return (GlobalVariable) RuntimeEnvironment.getApplication();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // performClick returns false when the view has no click listener, so clicking a view
        // without a handler fails the test here.
        assertTrue(a.findViewById(id).performClick());
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((TextInputLayout) a.findViewById(id)).getError();
        // Null when the layout shows no error.
        return e == null ? null : e.toString();
    }

    private static String b64(String s) {
        // NO_WRAP keeps line breaks out of the value placed in the URI.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** The text of a dialog: the app's dialog layout, or a plain AlertDialog message. */
    private static String messageOf(Dialog d) {
        // Looks for the app's own message view first, then the platform AlertDialog message;
        // returns null when neither is a TextView.
        View v = d.getWindow().getDecorView().findViewById(R.id.msg_textView);
        if (v == null) {
            v = d.getWindow().getDecorView().findViewById(android.R.id.message);
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private static String showingDialogText() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so the most recently shown dialog that is still
        // showing wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && messageOf(shown.get(i)) != null) {
                return messageOf(shown.get(i));
            }
        }
        return null;
    }

    /** Waits for a showing dialog with this text. */
    private static Dialog dialogSaying(String message) {
        // A one-element array lets the lambda hand the match out.
        Dialog[] found = new Dialog[1];
        try {
            Screens.waitUntil("a dialog saying " + message, () -> {
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                // Newest first; the loop stops at the first showing dialog whose text equals the
                // message exactly.
                for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                    if (shown.get(i).isShowing() && message.equals(messageOf(shown.get(i)))) {
                        found[0] = shown.get(i);
                    }
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            // Screens.waitUntil signals a timeout with an AssertionError. It is rethrown with the
            // newest showing dialog's text, to show what appeared instead.
            throw new AssertionError(e.getMessage() + "; showing: " + showingDialogText(), e);
        }
        return found[0];
    }

    /** Presses the dialog's OK (the app's ok_btn, or an AlertDialog's positive button). */
    private static void clickOk(Dialog d) {
        View ok = d.getWindow().getDecorView().findViewById(R.id.ok_btn);
        if (ok == null) {
            // Falls back to android.R.id.button1, the AlertDialog's positive button, when the
            // app's ok_btn is absent.
            ok = d.getWindow().getDecorView().findViewById(android.R.id.button1);
        }
        assertTrue(ok.performClick());
    }
}
