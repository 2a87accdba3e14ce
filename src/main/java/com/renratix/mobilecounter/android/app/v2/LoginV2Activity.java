/*
 * Runs the login screen. After a storage or media permission check, it confirms the network and
 * Google Play services, checks the app version, shows any announcement and calls a greeting
 * endpoint. The user can then sign in by a typed password, by a stored account unlocked with
 * biometrics or device credentials, or by a token carried in the launch intent's extras. Each
 * server call goes through RequestTask with a RequestTaskHandler whose onPostExecute branches on
 * entries of the returned map, such as "code", "access_token", "rtnCode" or "error_description".
 * State is shared through fields such as certificateIndex, reTry, loginInfoMap and biometricPrompt
 * and through GlobalVariable preferences that hold the certificate choice, the stored account and
 * password and the issued tokens. Startup must run in the order onCreate, declare,
 * check_permission, processAppDeclare, doSelfSecurityCheck, because each step starts the next, and
 * every successful sign-in ends in doLoginAction.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renratix.mobilecounter.android.app.PushNotificationService.RegistrationIntentService;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;
import com.renratix.mobilecounter.android.security.SecurityUtil;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import analytics.EventTracker;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import unnamed.NetworkUtil;

/**
 * Acts as its own click, touch and text listener, so onClick and onTouch dispatch on the view id
 * for every registered view, while afterTextChanged serves only the account field once
 * beforeLoginCheck attaches it.
 */
public class LoginV2Activity extends BasicActivity implements OnClickListener, OnTouchListener, TextWatcher {

    private final static String TAG = LoginV2Activity.class.getSimpleName();


    public GlobalVariable globalVariable;
    public FrameLayout login_btn,no_account_btn2 ,preview_btn;
    public TextView pwd_loss_btn;
    public LinearLayout no_account_btn;
    public LinearLayout login_layout;
    public EditText account_editText;
    public Dialog progress_dialog,progress_dialog_text;
    /**
     * Set to true in doSelfSecurityCheck when SecurityUtil reports a rooted device, and never set
     * back to false within this activity.
     */
    public boolean isJb = false;
    /**
     * Starts true and turns false once common/hello answers code 1; beforeLoginCheck returns at
     * once when it is false, so that path attaches the account text watcher at most once.
     */
    public boolean reTry = true;
    /**
     * Index into certificateAry of the entry saved as the "certificate" preference.
     * beforeLoginCheck and doOtherToken both advance it on code -9902 and never reset it, so a
     * switch made by one carries over to the other.
     */
    public int certificateIndex = 0;
    /**
     * Entries of R.string.certificates split on commas in declare; for example a resource "a,b,c"
     * gives three entries, so at most two switches happen before an error is shown.
     */
    public String[] certificateAry;
    public int multiThreadCV = 0;
    public int maxMultiThreadCV = 3;
    public TextInputLayout til_account, til_password;
    public TextInputEditText mypword_editText;
    public static final int defaultCode = 0;
    public ArrayList<Map<String, Object>> noticeList;
    public LinearLayout personal_quickly_login_btn;
    public TextView personal_quickly_login_textView;
    /**
     * Result of checkSelfPermission for the storage or media permission, equal to
     * PackageManager.PERMISSION_GRANTED when it is already granted.
     */
    public int sd_permission;
    public boolean v2 = true;
    /**
     * Response map from oauth/token or oauth/other-client-token that contained an access_token;
     * doLoginAction reads the tokens from it, so it must be assigned before that call.
     */
    public Map<String, Object> loginInfoMap;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code of the storage or media permission request; onRequestPermissionsResult
     * continues the startup chain only for this code.
     */
    private static final int REQUEST_ALL = 0;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it posts to the main looper; executor relies on that.
     */
    private Handler handler = new Handler();
    /**
     * Remains null until showBiometricPrompt runs from setPwordOnFocusChangeListener, which is why
     * onClick checks it before prompting.
     */
    private BiometricPrompt biometricPrompt;
    /**
     * Request code of the notification permission request; onRequestPermissionsResult has no case
     * for it, so the answer does not restart or continue the startup chain.
     */
    private static final int REQUEST_FCM = 1;
    /**
     * Runs BiometricPrompt callbacks by posting them to handler, so onAuthenticationSucceeded and
     * the login(true) it calls can touch views on the main thread.
     */
    private Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
    /**
     * Assigned in declare; both version checks use isKeyguardSecure to decide whether to prefill
     * the stored account and set up the biometric prompt.
     */
    private KeyguardManager keyguardManager;
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;

    /**
     * declare binds the views before anything else because it ends by starting the permission
     * check, whose chain may run synchronously and uses those views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is expected to be the GlobalVariable subclass; the cast throws
        // ClassCastException otherwise.
        globalVariable = (GlobalVariable) getApplicationContext();
        setContentView(R.layout.activity_login_v2);
        declare();

        LinearLayout login_zone_layout = (LinearLayout) findViewById(R.id.login_zone_layout);
        int screenWidthPixels = globalVariable.getScreenWidthPixels(LoginV2Activity.this);
        // Uses the taller background when the reported height exceeds twice the width: width 1080
        // with height 2400 gives 2400 > 2160, so login_v2_bg2 is set, while 1080 by 2000 keeps the
        // layout's default.
        if (globalVariable.getScreenHeight(LoginV2Activity.this) > screenWidthPixels * 2) {
            login_zone_layout.setBackgroundResource(R.drawable.login_v2_bg2);
        }
        globalVariable.logFunctionEvent(LoginV2Activity.this, "", "登入", "登入-登入頁");
    }

    /**
     * Binds views and registers this activity as their listener, prepares preferences for a fresh
     * login, records the screen size and then calls check_permission, which starts the startup
     * chain; view lookups used by that chain must stay above that call.
     */
    private void declare() {
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        login_btn = (FrameLayout) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);

        login_layout = (LinearLayout) findViewById(R.id.login_layout);
        login_layout.setOnTouchListener(this);

        no_account_btn2 = (FrameLayout) findViewById(R.id.no_account_btn2);
        no_account_btn2.setOnClickListener(this);

        til_account = (TextInputLayout) findViewById(R.id.til_account);
        til_password = (TextInputLayout) findViewById(R.id.til_password);

        personal_quickly_login_btn = (LinearLayout) findViewById(R.id.personal_quickly_login_btn);
        personal_quickly_login_textView = (TextView) findViewById(R.id.personal_quickly_login_textView);
        // ORs in UNDERLINE_TEXT_FLAG so the existing paint flags are kept and only underlining is
        // added.
        personal_quickly_login_textView.setPaintFlags(personal_quickly_login_textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        globalVariable = (GlobalVariable) LoginV2Activity.this.getApplicationContext();
        // Creates a device id only when none is stored, so an existing one survives restarts;
        // login later sends it as device_id.
        if (globalVariable.getDeviceId(LoginV2Activity.this)==null)
        {
            globalVariable.ensureDeviceId(LoginV2Activity.this);
        }
        // Marks the global refresh state for as long as this screen lives; onDestroy clears it
        // again.
        globalVariable.isRefreshing = true;
        // Each time the screen is built it starts from the first certificate entry; later entries
        // are reached only through -9902 responses.
        certificateAry = getResources().getString(R.string.certificates).split(",");
        globalVariable.savePreference("certificate", certificateAry[certificateIndex], LoginV2Activity.this);
        globalVariable.savePreference("certificate_renratix_info", "renratix_info_app_2023", LoginV2Activity.this);
        // Removes any saved access token before login; doLoginAction writes the new one once a
        // login succeeds.
        globalVariable.removePreference("access_token", LoginV2Activity.this);

        globalVariable.getAndroidId();

        progress_dialog = globalVariable.createProgressDialog(LoginV2Activity.this, progress_dialog);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        globalVariable.screenWidth = width;
        globalVariable.screenHeight = height;

        pwd_loss_btn = (TextView) findViewById(R.id.pwd_loss_btn);
        pwd_loss_btn.setOnClickListener(this);

        preview_btn = (FrameLayout) findViewById(R.id.preview_btn);
        preview_btn.setOnClickListener(this);

        no_account_btn = (LinearLayout) LoginV2Activity.this.findViewById(R.id.no_account_btn);
        no_account_btn.setOnClickListener(this);

        account_editText = (EditText) LoginV2Activity.this.findViewById(R.id.account_editText);

        mypword_editText = (TextInputEditText) LoginV2Activity.this.findViewById(R.id.mypword_editText);

        // Starts the push registration service; doSelfSecurityCheck starts it again after network
        // and Play services have been confirmed.
        startService(new Intent(this, RegistrationIntentService.class));

        TextView appVersion_info_textView = (TextView) findViewById(R.id.appVersion_info);
        appVersion_info_textView.setText(globalVariable.getVersionName(LoginV2Activity.this));

        // When the permission is already granted this runs processAppDeclare synchronously, so the
        // network check and version request begin inside onCreate.
        check_permission();

        // A failure to initialise the analytics tracker is only logged through sendCommonLog and
        // does not stop the screen.
        try {
            EventTracker.init(getApplication());
        } catch (Exception e) {
            globalVariable.sendCommonLog(LoginV2Activity.this, "QG init error\n"+ Log.getStackTraceString(e));
        }

        String badgeCount = globalVariable.getStringPreference("badgeCount",LoginV2Activity.this);
        // With no stored badge count (null or empty) the launcher badge is set to zero; a
        // ShortcutBadgeException, thrown when the badge cannot be applied, is ignored.
        if (badgeCount == null || "".equals(badgeCount)) {
            try {
                //設定應用程式圖示上面的數字
                ShortcutBadger.applyCountOrThrow(LoginV2Activity.this, 0);

            } catch (ShortcutBadgeException b) {
            }

        } else {
            int count = Integer.parseInt(globalVariable.getStringPreference("badgeCount",LoginV2Activity.this));
        }
    }

    /**
     * Common entry point reached either directly from check_permission or from
     * onRequestPermissionsResult; it only delegates to doSelfSecurityCheck.
     */
    private void processAppDeclare() {
        doSelfSecurityCheck();
    }

    /**
     * Gates the login flow in order: on Android 13 and later it asks for the notification
     * permission, then it stops with a closing dialog when there is no network or Play services
     * are unusable, and otherwise it flags rooted devices, starts the version check and schedules
     * the greeting call.
     */
    private void doSelfSecurityCheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNoiificationPermission();
        }

        boolean isInternetAvailable = NetworkUtil.isNetworkAvailable(LoginV2Activity.this);
        // The dialog cannot be cancelled and its only button finishes the activity, so without a
        // network the user never reaches the form.
        if (!isInternetAvailable) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            dialog.setCancelable(false);
            dialog.show();
            // The custom layout replaces the dialog window's content after show, and msg_textView
            // and ok_btn are looked up in that inflated view, not in the activity.
            View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            dialog.getWindow().setContentView(dialog_view);
            TextView msg_textView = (TextView) dialog_view.findViewById(R.id.msg_textView);
            msg_textView.setText(getResources().getString(R.string.network_alert_dialog_network_not_available_message));
            LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)!=ConnectionResult.SUCCESS) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            dialog.setCancelable(false);
            dialog.show();
            View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            dialog.getWindow().setContentView(dialog_view);
            TextView msg_textView = (TextView) dialog_view.findViewById(R.id.msg_textView);
            msg_textView.setText(getResources().getString(R.string.security_alert_dialog_gms_title));
            LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        }  else {
            startService(new Intent(this, RegistrationIntentService.class));
            // The emulator alert is shown but does not stop the flow; the version check and
            // greeting call still run.
            if (SecurityUtil.isEmulator()) {
                SecurityUtil.showAlertDialog(LoginV2Activity.this,
                        R.string.security_alert_dialog_emulator_title,
                        R.string.security_alert_dialog_emulator_message);
            }
            // Root detection only sets isJb here; it does not block login.
            if (SecurityUtil.isRooted(this.getApplicationContext())) {
                isJb = true;
            }

            // isGCPSwitch selects the CDN version check, which can fall back to checkVersion; with
            // the switch off checkVersion runs directly.
            if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                checkVersionCDN(true);
            } else {
                checkVersion();
            }

            // The greeting call is delayed by a fixed 2000 ms rather than waiting for the version
            // check's response.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                public void run(){
                    beforeLoginCheck();
                }
            }, 2000);

            String push_token = globalVariable.getStringPreference("push_token",LoginV2Activity.this);
        }
    }


    /**
     * Calls common/hello and, on code 1, turns on the account field's text watcher. On code -9902
     * it saves the next certificate entry and calls itself again, so with three entries the
     * request is sent at most three times before the error dialog. Any other code is logged and
     * its message shown.
     */
    private void beforeLoginCheck() {
        if (!reTry) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        new RequestTask().execute("POST",
                "common/hello",
                "",
                params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            // Casting and unboxing the code throws when it is missing, which lands
                            // in the catch below and shows the generic error.
                            if ((Integer) ret.get("code") != 1) {
                                if (-9902 == (Integer) ret.get("code")) {
                                    // Advances only while a later entry exists; with three entries
                                    // the index goes 0, 1, 2, and a third -9902 shows ret's
                                    // message instead of retrying.
                                    if (certificateIndex < certificateAry.length - 1) {
                                        certificateIndex++;
                                        globalVariable.savePreference("certificate", certificateAry[certificateIndex], LoginV2Activity.this);
                                        beforeLoginCheck();
                                    } else {
                                        globalVariable.sendCommonLog(LoginV2Activity.this, "common/hello error and ret is " + ret.toString());
                                        GlobalVariable.showErrorDialog(LoginV2Activity.this, ret.get("message").toString(), true);
                                    }
                                } else {
                                    globalVariable.sendCommonLog(LoginV2Activity.this, "common/hello error and ret is "+ret.toString());
                                    GlobalVariable.showErrorDialog(LoginV2Activity.this, ret.get("message").toString(), true);
                                }
                            }
                            else {
                                // Marks the greeting as done and attaches this activity as
                                // TextWatcher, so account input triggers check_edit only after the
                                // server has answered code 1.
                                reTry = false;
                                account_editText.addTextChangedListener(LoginV2Activity.this);
                            }

                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.sendHomeAnnouncementLog(LoginV2Activity.this,"common/hello error is " + Log.getStackTraceString(e) + "\n and ret is "+ret.toString(), "");
                            GlobalVariable.showErrorDialog(LoginV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title), true);
                        }
                    }
                    // A timeout leaves reTry true and the watcher unattached, and nothing is
                    // shown.
                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                    }
                },
                "deviceId");
    }

    /**
     * Stores this activity as globalVariable.activityContext each time it returns to the
     * foreground.
     */
    public void onResume() {
        super.onResume();
        globalVariable.activityContext = this;
    }


    /**
     * Touching the background layout hides the keyboard; returning false lets the touch continue
     * to be handled normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.login_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.login_btn:
                // The account is checked first, so with both fields empty only the account error
                // appears; matches("") is true only for an empty password.
                if (ApplyFormHelper.isEmptyText(account_editText, "")) {
                    globalVariable.showInputErrorWithFocus(til_account, "帳號不得空白");
                } else if (mypword_editText.getText().toString().matches("")) {
                    globalVariable.showInputErrorWithFocus(til_password, "密碼不得空白");
                } else {
                    try {
                        // Exceptions thrown while building or sending the request show a generic
                        // error and are logged with the typed account; server-side failures are
                        // handled in login's own callback.
                        login(false);
                    } catch (Exception e) {
                        globalVariable.showSimpleErrorDialog(LoginV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "登入失敗\n" + Log.getStackTraceString(e), account_editText.getText().toString());
                    }
                }
                break;
            case R.id.preview_btn:
                // FLAG_ACTIVITY_SINGLE_TOP reuses MainPreViewActivity when it is already on top of
                // the task instead of stacking another copy.
                intent = new Intent(LoginV2Activity.this, MainPreViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.no_account_btn:
            case R.id.no_account_btn2:
                intent = new Intent(this, CreateMemberStep1Activity.class);
                startActivity(intent);
                sendEvent("註冊會員");
                break;
            case R.id.pwd_loss_btn:
                intent = new Intent(LoginV2Activity.this, ForgetPassV2Activity.class);
                // The typed account is passed on only when it has exactly 10 characters; with 9 or
                // 11 characters the next screen gets no "account" extra.
                if (ApplyFormHelper.getTextLength(account_editText)==10){
                    intent.putExtra("account",account_editText.getText().toString());
                }
                startActivity(intent);
                break;
            // This listener is registered only by a version check when the quick-login flag is
            // "true"; the prompt opens only when biometricPrompt exists and the typed account
            // equals the stored one, and a success calls login(true).
            case R.id.personal_quickly_login_btn:
                if (biometricPrompt != null) {
                    String mobile_phone = globalVariable.getEncryptedPreference("mmMyKey", LoginV2Activity.this, true);
                    if (mobile_phone.equals(account_editText.getText().toString())) {
                        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
                        promptInfoBuilder.setTitle("輔助登入");
                        promptInfoBuilder.setDeviceCredentialAllowed(true);
                        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();
                        biometricPrompt.authenticate(promptInfo);
                    }
                }
        }
    }


    /**
     * Replacing the activity's intent makes later getIntent calls, such as the "tppip" scheme
     * check and the extra copy in doLoginAction, see the newest extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            setIntent(intent);
        }
    }



    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, System.exit(0) ends the whole process rather than only
        // this screen.
        super.onBackPressed();
        System.exit(0);
    }

    /**
     * Clears the isRefreshing flag that declare set to true.
     */
    public void onDestroy() {
        super.onDestroy();
        globalVariable.isRefreshing = false;
    }

    /**
     * Only REQUEST_ALL continues the startup chain, and it does so whether the permission was
     * granted or denied; the notification request's REQUEST_FCM answer falls through with no
     * effect.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALL: {
                if (grantResults.length > 0) {
                    int grantResult_0 = grantResults[0];
                }
                processAppDeclare();
            }
        }
    }

    private void check_permission() {
        // Android 13 (TIRAMISU) and later ask for READ_MEDIA_IMAGES, earlier versions for
        // READ_EXTERNAL_STORAGE. When the permission is not yet granted, the answer arrives in
        // onRequestPermissionsResult; otherwise processAppDeclare runs at once.
        String target_sdpermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        String[] PERMISSIONS_ALL = {target_sdpermission};
        sd_permission = ContextCompat.checkSelfPermission(this,
                target_sdpermission);

        if (sd_permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_ALL, REQUEST_ALL);
        } else {
            processAppDeclare();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Fires after every change to the account field once the watcher is attached, including
     * setText calls made by the version checks.
     */
    @Override
    public void afterTextChanged(Editable s) {
        check_edit();
    }

    /**
     * Builds the oauth/token password-grant request. With personal_quickly_login true it reads the
     * stored account and password; with false it validates and uses the typed ones. In both modes
     * the account is sent as username and the password is encrypted by AndroidDesUtil under the
     * upper-case SHA-256 of the account as key.
     */
    private void login(boolean personal_quickly_login) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        final String my_pwd = mypword_editText.getText().toString();
        final String username = account_editText.getText().toString();

        String desPwd = "";
        // desPwd first holds the stored account, then its hash and finally the encrypted password,
        // so these three assignments must stay in this order.
        if (personal_quickly_login) {
            desPwd = globalVariable.getEncryptedPreference("mmMyKey",LoginV2Activity.this, true);
            String pwd = globalVariable.getEncryptedPreference("mmMypword",LoginV2Activity.this, true);
            params.put("username",desPwd);
            try {
                desPwd = VerificationUtil.doSha256UpperCase(desPwd);
            } catch (Exception e) {
                // the unhashed account is used as key when hashing fails
            }
            // The stored password is encrypted exactly as a typed one would be, so the server
            // receives the same format in both modes.
            desPwd = AndroidDesUtil.encrypt(pwd, LoginV2Activity.this,desPwd);
        } else {
            // A typed password failing checkMyPword is rejected locally: no request is sent and
            // the field is cleared.
            if (!checkMyPword(my_pwd)) {
                globalVariable.showInputErrorWithFocus(til_password,
                        getResources().getString(R.string.login_pwd_error));
                mypword_editText.setText("");
                return;
            } else {
                params.put("username", username);
                desPwd = username;
                try {
                    desPwd = VerificationUtil.doSha256UpperCase(desPwd);
                } catch (Exception e) {
                    // the unhashed account is used as key when hashing fails
                }
                desPwd = AndroidDesUtil.encrypt(my_pwd, LoginV2Activity.this, desPwd);
            }
        }
        // The grant type, the "tpec" scope, the device id and the app version are added to every
        // login request, whichever mode built the credentials.
        params.put("password",desPwd);

        params.put("grant_type", "password");
        params.put("scope", "tpec");
        params.put("device_id", globalVariable.getDeviceId(LoginV2Activity.this));
        params.put("appVersion", globalVariable.getVersionName(LoginV2Activity.this));
        // The progress dialog stays up until onPostExecute or loginTimeOut dismisses it.
        progress_dialog.show();
        new RequestTask().execute("POST",
                "oauth/token",
                "",
                params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        progress_dialog.dismiss();
                        try {
                            // Replies are checked in order: an access_token means success, then
                            // rtnCode 400 shows the server message, then error_description is
                            // shown, and anything else is a generic failure.
                            if (ret.containsKey("access_token")) {
                                try {
                                    // Only a typed login saves the credentials, because a quick
                                    // login already used the stored ones; a failure while saving
                                    // is logged, but the login still proceeds.
                                    if (!personal_quickly_login) {
                                        globalVariable.saveEncryptedPreference("mmMyKey", username, LoginV2Activity.this,true);
                                        globalVariable.saveEncryptedPreference("mmMypword", my_pwd, LoginV2Activity.this,true);
                                    }
                                } catch (Exception e) {
                                    globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "save pwd error\n" + Log.getStackTraceString(e),(String) params.get("username"));
                                }
                                // loginInfoMap must be set before doLoginAction, which reads the
                                // tokens from it.
                                loginInfoMap = ret;
                                doLoginAction();

                            }
                            else if (ret.containsKey("rtnCode") && 400 == (Integer) ret.get("rtnCode")) {
                                globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                        String.valueOf(ret.get("message")));
                                globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "400 error\n" + ret.toString(),(String) params.get("username"));
                            }
                            else if (ret.containsKey("error_description")) {
                                globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                        ret.get("error_description").toString());
                                globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "error_description error\n" + ret.toString() , (String) params.get("username"));
                            } else {
                                globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                        "登入失敗");
                                globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "登入失敗 error\n" + ret.toString() , (String) params.get("username"));
                            }
                        } catch (Exception e) {
                            // Any exception while reading the reply shows the generic error, logs
                            // both ret and the stack trace with the account, and clears the
                            // password field.
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                    getResources().getString(R.string.system_alert_dialog_error_title));
                            globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "APP login error\n username is " + username +"\n" + ret.toString(),(String) params.get("username"));
                            globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "APP login error\n username is " + username +"\n" + Log.getStackTraceString(e),(String) params.get("username"));
                            mypword_editText.setText("");
                        }
                    }


                    // A timeout only hides the progress dialog; both fields keep their contents.
                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Saves access_token, refresh_token and expires_in from loginInfoMap, resets two preferences,
     * and opens MainPageV2Activity with type "login" plus a copy of this activity's intent extras,
     * then finishes. String.valueOf turns a missing token into the text "null" rather than
     * throwing.
     */
    private void doLoginAction() {
        Map<String, Object> resultMap = loginInfoMap;
        String access_token = String.valueOf(resultMap.get("access_token"));
        String refresh_token = String.valueOf(resultMap.get("refresh_token"));
        String expires_in = String.valueOf(resultMap.get("expires_in"));
        globalVariable.savePreference("access_token", access_token, LoginV2Activity.this);
        globalVariable.savePreference("refresh_token", refresh_token, LoginV2Activity.this);
        globalVariable.savePreference("expires_in", expires_in, LoginV2Activity.this);
        // electricList_alert is reset to "N" here and billIdAry to "{}" further down on every
        // successful login.
        globalVariable.savePreference("electricList_alert", "N", LoginV2Activity.this);
        Intent intent = new Intent(LoginV2Activity.this, MainPageV2Activity.class);
        intent.putExtra("type", "login");
        try {
            if (getIntent().getExtras() != null) {
                // Copies every extra except restored_state and profile as a String; since putExtra
                // replaces an existing key, an incoming "type" extra overrides "login", and a null
                // value arrives as the text "null".
                for (String key : getIntent().getExtras().keySet()) {
                    if (key.equals("restored_state")) {
                        continue;
                    }
                    if (key.equals("profile")) {
                        continue;
                    }
                    Objects.toString(getIntent().getExtras().get(key));
                    String value = String.valueOf(getIntent().getExtras().get(key));
                    intent.putExtra(key, value);
                }
            }
        } catch (Exception e) {
            // A failure while copying extras is only logged; the main page still opens with the
            // extras copied so far.
            String mobile_phone = globalVariable.getEncryptedPreference("mmMyKey", LoginV2Activity.this, true);
            globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "doLoginAction error\n" + Log.getStackTraceString(e), mobile_phone);
        }
        globalVariable.savePreference("billIdAry", "{}", LoginV2Activity.this);
        // The analytics login event uses the stored account preference, not the typed field.
        String mobile_phone = globalVariable.getEncryptedPreference("mmMyKey", LoginV2Activity.this, true);
        sendLoginEvent(mobile_phone);
        startActivity(intent);
        // finish removes the login screen, so going back from the main page does not return here.
        finish();
    }

    /**
     * Accepts 8 to 12 characters made only of letters, digits and underscore, with at least one
     * letter and one digit. For example "abc12345" and "abc_1234" pass, "abc1234" is too short,
     * "abcdefgh" lacks a digit, and "abc-1234" fails because '-' is a non-word character.
     */
    private boolean checkMyPword(String myPword) {
        String pattern = "^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$";
        return Pattern.matches(pattern, myPword);

    }

    /**
     * Asks member/register/checkUserExists about the typed account. For an account that is not
     * new, it shows a notice when isTppipMember is true, or else an upgrade offer when isOldMember
     * is true. An error code shows the server message; a new member sees nothing.
     */
    private void checkUserExists() {
        progress_dialog.show();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userID", account_editText.getText().toString());
        new RequestTask().execute("POST",
                "member/register/checkUserExists",
                "",
                params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        ret.toString();
                        try {
                            if ((Integer) ret.get("code") != 1) {
                                globalVariable.showSimpleErrorDialog(LoginV2Activity.this, ret.get("message").toString());
                            } else {
                                boolean isNewMember = (boolean) ((Map)ret.get("data")).get("isNewMember");
                                boolean isOldMember = (boolean) ((Map)ret.get("data")).get("isOldMember");
                                boolean isTppipMember = (boolean) ((Map)ret.get("data")).get("isTppipMember");

                                // Membership via tppip is tested before old membership, so an
                                // account with both flags gets only the first dialog.
                                if (!isNewMember) {
                                    if (isTppipMember) {
                                        //單一帳號暢行台電服務
                                        AlertDialog dialog = new AlertDialog.Builder(LoginV2Activity.this, R.style.errorDialog_v2).create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                        dialog.getWindow().setContentView(dialog_view);
                                        TextView msg_textView = (TextView) dialog_view.findViewById(R.id.msg_textView);
                                        msg_textView.setText("單一帳號暢行台電服務，您可以使用電力即點App的帳號密碼升級為台電新會員。");
                                        LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                                        ok_btn.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                    } else if (isOldMember) {
                                        AlertDialog dialog = new AlertDialog.Builder(LoginV2Activity.this, R.style.errorDialog_v2).create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                        dialog.getWindow().setContentView(dialog_view);
                                        TextView msg_textView = (TextView) dialog_view.findViewById(R.id.msg_textView);
                                        msg_textView.setText("您為舊會員需要升級成新會員嗎?");
                                        LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                                        ok_btn.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // oldMemberData is read from ret only when OK is
                                                // tapped; its username, email and idNumber go into
                                                // the registration intent together with the typed
                                                // account as phone_number.
                                                Map<String, Object> oldMemberData = (Map<String, Object>) ((Map)ret.get("data")).get("oldMemberData");
                                                Intent intent = new Intent(LoginV2Activity.this, CreateMemberStep1Activity.class);
                                                intent.putExtra("phone_number", account_editText.getText().toString());
                                                intent.putExtra("username", oldMemberData.get("username").toString());
                                                intent.putExtra("email", oldMemberData.get("email").toString());
                                                intent.putExtra("idNumber", oldMemberData.get("idNumber").toString());
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }

                            }
                        } catch (Exception e) {
                        }
                        // Placed after the try/catch so the progress dialog closes for error
                        // codes, for both membership outcomes and for exceptions alike.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        progress_dialog.dismiss();
                    }
                });
    }


    /**
     * Runs checkUserExists each time the account field holds exactly 10 characters: typing the
     * tenth character sends one request, an eleventh sends none, and deleting back to ten sends
     * another.
     */
    private void check_edit() {
        if (!ApplyFormHelper.isEmptyText(account_editText, "")) {
            if (ApplyFormHelper.getTextLength(account_editText) == 10) {
                checkUserExists();
            }
        }
    }

    /**
     * Records the login with the upper-case SHA-256 of the account as user property, never the
     * plain account; if hashing throws, neither the property nor the event is recorded.
     */
    public void sendLoginEvent(String account) {
        EventTracker tracker = EventTracker.getInstance(LoginV2Activity.this);
        try {
            String myAC = VerificationUtil.doSha256UpperCase(account);
            tracker.setUserProperty("會員帳號", myAC);
            tracker.logEvent("登入");
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Posts a notification with a fixed title and big text. A missing push_sound_switch counts as
     * "on", and on Android 8 and later the channel is created first, without sound when the switch
     * is "off".
     */
    private void sendNotification() {
        GlobalVariable applicationContext = (GlobalVariable) getApplicationContext();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String push_sound_switch = applicationContext.getStringPreference("push_sound_switch", LoginV2Activity.this);
        if (push_sound_switch == null) {
            push_sound_switch = "on";
        }
        String channelId;
        if ("off".equals(push_sound_switch)) {
            channelId = getString(R.string.app_name) + "on";
        } else {
            channelId = getString(R.string.app_name) + "off";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_launcher_24);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentTitle("申請案件進度通知");
        builder.setContentText(null);
        builder.setContentIntent(pendingIntent);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText("申請項目:表燈增設(申請案號:0105120192)");
        builder.setStyle(style);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int notificationId = new SecureRandom().nextInt() * 244 + 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            builder.setSmallIcon(R.drawable.push_small_logo);
            if ("off".equals(push_sound_switch)) {
                channel.setSound(null, null);
            }
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Fetches the announcement by GET from the CDN path. On code -9902 it saves the alternate
     * certificate_renratix_info value and retries once with retry false, and a second -9902 stops
     * there. Other non-1 codes and any exception fall back to getAnnouncement when isGCPSwitch is
     * on.
     */
    private void getAnnouncementCDN(boolean retry) {
        HashMap<String, String> params = new HashMap<String, String>();
        new RequestTask().execute("GET",
                "homeAnnouncement/cdn/bulletin",
                "",
                params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            if (-9902 == (int) ret.get("code")) {
                                globalVariable.savePreference("certificate_renratix_info", "renratix_info_app_2022", LoginV2Activity.this);
                                if (retry) {
                                    getAnnouncementCDN(false);
                                }
                            }
                            else {
                                if ((int) ret.get("code") != 1) {
                                    ret.get("message").toString();

                                    globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "getAnnouncementCDN error " + ret.get("message").toString(), "0999999999");
                                    if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                                        getAnnouncement();
                                    }
                                }
                                else {
                                    // With isGCPTesting on, a successful reply is ignored and no
                                    // announcement is shown.
                                    if (getResources().getBoolean(R.bool.isGCPTesting)) {
                                        return;
                                    }

                                    // An empty data string means there is no announcement; a null
                                    // data throws and takes the fallback path in the catch.
                                    if (!ret.get("data").toString().equals("")) {

                                        Map<String, Object> dataMap = (Map<String, Object>) ret.get("data");
                                        final String type = dataMap.get("type").toString();
                                        final String content = dataMap.get("content").toString();
                                        // Type "L" gets a two-button dialog whose OK label comes
                                        // from submitName and opens link with ACTION_VIEW; any
                                        // other type shows content in a simple dialog.
                                        if ("L".equals(type)) {
                                            String submitName = dataMap.get("submitName").toString();
                                            final String link = dataMap.get("link").toString();
                                            AlertDialog dialog = new AlertDialog.Builder(LoginV2Activity.this, R.style.errorDialog_v2).create();
                                            dialog.setCancelable(false);
                                            dialog.show();
                                            View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                            dialog.getWindow().setContentView(dialog_view);
                                            TextView msg_textView = (TextView) dialog_view.findViewById(R.id.msg_textView);
                                            msg_textView.setText(content);
                                            LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                                            LinearLayout close_btn = (LinearLayout) dialog_view.findViewById(R.id.close_btn);
                                            TextView close_textView = (TextView) dialog_view.findViewById(R.id.close_textView);
                                            TextView ok_textView = (TextView) dialog_view.findViewById(R.id.ok_textView);
                                            ok_textView.setText(submitName);
                                            close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                                            close_btn.setVisibility(View.VISIBLE);
                                            ok_btn.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                    startActivity(intent);
                                                }
                                            });
                                            close_btn.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } else {
                                            globalVariable.showSimpleErrorDialog(LoginV2Activity.this, content);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            globalVariable.sendHomeAnnouncementLog(LoginV2Activity.this, "getAnnouncementCDN error " + Log.getStackTraceString(e), "0999999999");
                            if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                                getAnnouncement();
                            }

                            Log.getStackTraceString(e);
                        }
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {

                    }
                });
    }

    /**
     * POST announcement request used without the CDN or as its fallback; it has no certificate
     * retry and only logs failures, and it shows the progress dialog until the reply has been
     * handled.
     */
    private void getAnnouncement() {
        progress_dialog.show();
        HashMap<String, Object> params = new HashMap<String, Object>();
        new RequestTask().execute("POST", "announcement/home/v2", "", params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            if ((Integer) ret.get("code") != 1) {
                                ret.get("message").toString();

                                globalVariable.sendHomeAnnouncementLog(LoginV2Activity.this, "getAnnouncement error " + ret.get("message").toString(), "0999999999");
                            } else {
                                if (!ret.get("data").toString().equals("")) {

                                    Map<String, Object> dataMap = (Map<String, Object>) ret.get("data");
                                    final String type = dataMap.get("type").toString();
                                    final String content = dataMap.get("content").toString();
                                    if ("L".equals(type)) {
                                        String submitName = dataMap.get("submitName").toString();
                                        final String link = dataMap.get("link").toString();
                                        AlertDialog dialog = new AlertDialog.Builder(LoginV2Activity.this, R.style.errorDialog_v2).create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                        dialog.getWindow().setContentView(dialog_view);
                                        TextView msg_textView = (TextView) dialog_view.findViewById(R.id.msg_textView);
                                        msg_textView.setText(content);
                                        LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                                        LinearLayout close_btn = (LinearLayout) dialog_view.findViewById(R.id.close_btn);
                                        TextView close_textView = (TextView) dialog_view.findViewById(R.id.close_textView);
                                        TextView ok_textView = (TextView) dialog_view.findViewById(R.id.ok_textView);
                                        ok_textView.setText(submitName);
                                        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                                        close_btn.setVisibility(View.VISIBLE);
                                        ok_btn.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                startActivity(intent);
                                            }
                                        });
                                        close_btn.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                    } else {
                                        globalVariable.showSimpleErrorDialog(LoginV2Activity.this, content);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.sendHomeAnnouncementLog(LoginV2Activity.this, "getAnnouncement error " + Log.getStackTraceString(e), "0999999999");
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {

                    }
                });
    }

    /**
     * GET version check whose reply data true means this version may log in. On -9902 it switches
     * certificate_renratix_info and retries once, and a second -9902 falls back to checkVersion.
     * Other non-1 codes and exceptions also fall back to checkVersion when isGCPSwitch is on.
     */
    private void checkVersionCDN(boolean retry) {
        // The login button stays disabled until a reply with data true arrives or a fallback
        // checkVersion runs.
        if (getResources().getBoolean(R.bool.isGCPSwitch)) {
            login_btn.setEnabled(false);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        // The version code is appended to the path, so version code 120 requests
        // homeAnnouncement/cdn/checking/android/version/120 with an empty params map.
        new RequestTask().execute("GET", "homeAnnouncement/cdn/checking/android/version/" + globalVariable.getVersionCode(LoginV2Activity.this), "", params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            if (-9902 == (int) ret.get("code")) {
                                globalVariable.savePreference("certificate_renratix_info", "renratix_info_app_2022", LoginV2Activity.this);
                                if (retry) {
                                    checkVersionCDN(false);
                                } else {
                                    checkVersion();
                                }
                            }
                            else {
                                if ((int) ret.get("code") != 1) {
                                    ret.get("message").toString();

                                    globalVariable.sendCommonLogWithPhone(LoginV2Activity.this, "checkVersionCDN error " + ret.get("message").toString(), "0999999999");
                                    if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                                        checkVersion();
                                    }
                                } else if (getResources().getBoolean(R.bool.isGCPTesting)) {
                                    return;
                                } else {
                                    // Unboxing data means a missing value throws into the catch,
                                    // which then tries checkVersion.
                                    if ((Boolean) ret.get("data")) {
                                        login_btn.setEnabled(true);
                                        if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                                            getAnnouncementCDN(true);
                                        } else {
                                            getAnnouncement();
                                        }

                                        // A launch intent with scheme "tppip" logs in with its
                                        // token through doOtherToken and returns here, which skips
                                        // the quick-login setup.
                                        Bundle bundle = getIntent().getExtras();
                                        if (bundle != null) {
                                            if (bundle.containsKey("scheme") && "tppip".equals(bundle.getString("scheme"))) {
                                                String other_token = bundle.getString("token");
                                                doOtherToken(other_token);
                                                return;
                                            }
                                        }

                                        // Quick login needs the stored flag "true". The account is
                                        // prefilled and the biometric prompt set up only when the
                                        // device has a secure lock screen, but the button listener
                                        // is registered either way, and onClick then does nothing
                                        // while biometricPrompt is null.
                                        String personal_quickly_login = globalVariable.getStringPreference("personal_quickly_login", LoginV2Activity.this);
                                        if ("true".equals(personal_quickly_login)) {
                                            if (keyguardManager.isKeyguardSecure()) {
                                                String mmMyKey = globalVariable.getEncryptedPreference("mmMyKey", LoginV2Activity.this, true);
                                                account_editText.setText(mmMyKey);
                                                til_account.setEndIconVisible(false);
                                                setPwordOnFocusChangeListener();
                                            }
                                            personal_quickly_login_btn.setOnClickListener(LoginV2Activity.this);
                                        }
                                    } else {
                                        AlertDialog dialog = new AlertDialog.Builder(LoginV2Activity.this, R.style.errorDialog_v2).create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                        dialog.getWindow().setContentView(dialog_view);
                                        TextView msg_textView = (TextView) dialog_view.findViewById(R.id.msg_textView);
                                        msg_textView.setText("請下載台灣電力最新版本，以體驗更優質的服務！");
                                        LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                                        LinearLayout close_btn = (LinearLayout) dialog_view.findViewById(R.id.close_btn);
                                        TextView close_textView = (TextView) dialog_view.findViewById(R.id.close_textView);
                                        TextView ok_textView = (TextView) dialog_view.findViewById(R.id.ok_textView);
                                        ok_textView.setText(getResources().getString(R.string.dialog_btn_update));
                                        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel_and_close));
                                        close_btn.setVisibility(View.VISIBLE);
                                        ok_btn.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                String package_name = globalVariable.getAppPackageName(LoginV2Activity.this);
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                intent.setData(Uri.parse("market://details?id=" + package_name));
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                        close_btn.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // finishAndRemoveTask closes the screen and also
                                                // removes its task from the recent tasks list.
                                                finishAndRemoveTask();
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.sendHomeAnnouncementLog(LoginV2Activity.this, "checkVersionCDN error " + Log.getStackTraceString(e), "0999999999");

                            if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                                checkVersion();
                            }
                        }
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {

                    }
                });
    }

    /**
     * POST version check used directly or as the CDN fallback; it disables login and shows
     * progress while waiting. On data true it runs the same follow-up as checkVersionCDN, and on
     * data false it shows the same update dialog.
     */
    private void checkVersion() {
        progress_dialog.show();
        login_btn.setEnabled(false);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("version", globalVariable.getVersionCode(this));
        new RequestTask().execute("POST", "checking/android/version", "", params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            if ((Integer) ret.get("code") != 1) {
                                ret.get("message").toString();

                                // Re-enabling on an error code, and in the catch below, lets the
                                // user still sign in when the version could not be checked.
                                login_btn.setEnabled(true);
                                globalVariable.sendHomeAnnouncementLog(LoginV2Activity.this, "checkVersion error " + ret.get("message").toString(), "0999999999");
                            }
                            else {
                                if ((Boolean)ret.get("data")) {
                                    login_btn.setEnabled(true);
                                    if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                                        getAnnouncementCDN(true);
                                    } else {
                                        getAnnouncement();
                                    }

                                    Bundle bundle = getIntent().getExtras();
                                    if (bundle != null) {
                                        if (bundle.containsKey("scheme") && "tppip".equals(bundle.getString("scheme"))) {
                                            String other_token = bundle.getString("token");
                                            doOtherToken(other_token);
                                            return;
                                        }
                                    }

                                    String personal_quickly_login = globalVariable.getStringPreference("personal_quickly_login", LoginV2Activity.this);
                                    if ("true".equals(personal_quickly_login)) {
                                        if (keyguardManager.isKeyguardSecure()) {
                                            String mmMyKey = globalVariable.getEncryptedPreference("mmMyKey", LoginV2Activity.this, true);
                                            account_editText.setText(mmMyKey);
                                            til_account.setEndIconVisible(false);
                                            setPwordOnFocusChangeListener();
                                        }
                                        personal_quickly_login_btn.setOnClickListener(LoginV2Activity.this);
                                    }
                                } else {
                                    AlertDialog dialog = new AlertDialog.Builder(LoginV2Activity.this, R.style.errorDialog_v2).create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                    dialog.getWindow().setContentView(dialog_view);
                                    TextView msg_textView = (TextView) dialog_view.findViewById(R.id.msg_textView);
                                    msg_textView.setText("請下載台灣電力最新版本，以體驗更優質的服務！");
                                    LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                                    LinearLayout close_btn = (LinearLayout) dialog_view.findViewById(R.id.close_btn);
                                    TextView close_textView = (TextView) dialog_view.findViewById(R.id.close_textView);
                                    TextView ok_textView = (TextView) dialog_view.findViewById(R.id.ok_textView);
                                    ok_textView.setText(getResources().getString(R.string.dialog_btn_update));
                                    close_textView.setText(getResources().getString(R.string.dialog_btn_cancel_and_close));
                                    close_btn.setVisibility(View.VISIBLE);
                                    ok_btn.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            String package_name = globalVariable.getAppPackageName(LoginV2Activity.this);
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.setData(Uri.parse("market://details?id=" + package_name));
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    close_btn.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            finishAndRemoveTask();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            login_btn.setEnabled(true);
                            Log.getStackTraceString(e);
                            globalVariable.sendHomeAnnouncementLog(LoginV2Activity.this, "checkVersion error " + Log.getStackTraceString(e), "0999999999");

                        }
                        // Placed after the try/catch so a caught exception still hides the
                        // progress dialog.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {

                    }
                });
    }


    /**
     * Posts the device's push registration details: the stored account as phoneNo, the push token,
     * "1" or "0" from a fresh root check, the app and OS versions and the model. Nothing from the
     * reply is stored or shown.
     */
    private void doUpdateMachine() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", LoginV2Activity.this, true);
        params.put("phoneNo",phoneNo);
        params.put("deviceType","android");
        params.put("pushToken",globalVariable.getStringPreference("push_token",LoginV2Activity.this));
        params.put("isJb", SecurityUtil.isRooted(this.getApplicationContext())?"1":"0");
        params.put("appVersion",globalVariable.getVersionName(LoginV2Activity.this));
        params.put("osVersion","" + Build.VERSION.RELEASE);
        params.put("device","" + Build.MODEL);
        // The saved access token is passed as the call's token argument, so this needs a token
        // that doLoginAction has already stored.
        new RequestTask().execute("POST", "push/updateMachine",  globalVariable.getStringPreference("access_token", LoginV2Activity.this), params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            if ((Integer) ret.get("code") != 1) {
                                ret.get("message").toString();
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                        }
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {

                    }
                });
    }

    /**
     * Exchanges the token from a "tppip" launch intent for this app's tokens at
     * oauth/other-client-token, passing it where other calls pass an access token and naming
     * targetClient "tpec". An access_token in the reply goes through doLoginAction just like a
     * password login, while rtnCode 400 and error_description show the server's text.
     */
    private void doOtherToken(String murmur) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("targetClient", "tpec");
        new RequestTask().execute("POST",
                "oauth/other-client-token",
                murmur,
                params,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            Objects.toString(ret);
                            if (ret.containsKey("access_token")) {

                                loginInfoMap = ret;
                                doLoginAction();
                            } else if (ret.containsKey("rtnCode") && 400 == (Integer) ret.get("rtnCode")) {
                                globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                        String.valueOf(ret.get("message")));
                            } else if (ret.containsKey("error_description")) {
                                globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                        ret.get("error_description").toString());
                            } else if (-9902 == (int) ret.get("code")) {
                                if (certificateIndex < certificateAry.length - 1) {
                                    certificateIndex++;
                                    globalVariable.savePreference("certificate", certificateAry[certificateIndex], LoginV2Activity.this);
                                    doOtherToken(murmur);
                                } else {
                                    globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                            "登入失敗");
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                        "登入失敗");
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(LoginV2Activity.this,
                                    getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                    }


                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {

                    }
                });
    }

    /**
     * Builds biometricPrompt first, then prompts each time the password field gains focus while
     * the typed account still equals the stored one, so changing the account field stops the focus
     * prompt.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void setPwordOnFocusChangeListener() {
        showBiometricPrompt();
        mypword_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                String mmMyKey = globalVariable.getEncryptedPreference("mmMyKey", LoginV2Activity.this, true);
                if (b && mmMyKey.equals(account_editText.getText().toString())) {
                    BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
                    promptInfoBuilder.setTitle("輔助登入");
                    // setDeviceCredentialAllowed(true) lets the device PIN, pattern or password
                    // stand in for a biometric.
                    promptInfoBuilder.setDeviceCredentialAllowed(true);
                    BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();
                    biometricPrompt.authenticate(promptInfo);
                }
            }
        });
    }

    /**
     * Creates the BiometricPrompt for this activity with executor; only a success acts, by calling
     * login(true), while errors and failed attempts just run the default callbacks.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showBiometricPrompt() {
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle("輔助登入");
        promptInfoBuilder.setDeviceCredentialAllowed(true);
        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();
        // The prompt keeps this callback and executor, so later authenticate calls from onClick or
        // the focus listener reuse them.
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // login(true) reads the stored account and password, not the form, so the password
                // field may still be empty here.
                login(true);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });
    }

    /**
     * Requests POST_NOTIFICATIONS only while it is not granted; it is called only on Android 13
     * and later, and the answer does not change the startup flow.
     */
    private void checkNoiificationPermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(LoginV2Activity.this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQUEST_FCM);
        }
    }
}
