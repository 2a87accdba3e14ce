/*
 * Runs the login screen from first launch to handing off to the main page. On first setup it asks
 * for an image-read permission, then reuses a saved integrity flag or fetches an integrity token
 * on a worker thread; once that passes, runStartupChecks tests network and Play services, checks
 * the app version and sends a delayed handshake. A current version loads an announcement, then
 * logs in with a token from the launch extras or prepares biometric quick login from the encrypted
 * saved account. Manual and biometric login both go through runIntegrityCheck into login, whose
 * access token reaches the main page through loginResult and doLoginAction.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.PushNotificationService.RegistrationIntentService;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.renratix.mobilecounter.android.security.AndroidAesUtil;
import com.renratix.mobilecounter.android.security.SecurityUtil;
import unnamed.DisplayUtil;
import unnamed.IdHasher;
import unnamed.NetworkUtil;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import unnamed.SuccessCallback;
import unnamed.TokenProvider;

/**
 * 登入畫面
 */
public class LoginV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    public static final String logTag = LoginV3Activity.class.getSimpleName();
    /**
     * Application object cast in initViews; every request handler, preference read and dialog
     * helper goes through it, so initViews must run before any request is started.
     */
    public GlobalVariable globalVariable24;
    public boolean deviceRisky = false;
    /**
     * Stays true until common/hello answers code 1. While true, sendHello keeps sending and the
     * biometric countdown will not start quick login; once false, sendHello returns at once and
     * the account TextWatcher is attached.
     */
    public boolean helloPending = true;
    /**
     * Position in certificates whose entry is saved as the "certificate" preference. sendHello,
     * checkVersion and doOtherToken move it forward on code -9902, and only initViews writes it
     * back to the preference; nothing resets it, so later retries continue from the last entry
     * tried.
     */
    public int certificateIndex = 0;
    /**
     * Comma-separated resource string split in initViews; with three entries the index can go 0,
     * 1, 2 before a -9902 is finally shown as an error.
     */
    public String[] certificates;
    public int pendingRetries = 0;
    public int maxRetries = 3;
    public boolean autoLoginEnabled = true;
    /**
     * Progress dialog built in initViews and shared by every request; handlers dismiss it when
     * they finish, and showSecurityRiskDialog and onIntegrityTokenReceived test isShowing before
     * dismissing.
     */
    public Dialog loadingDialog;
    /**
     * Whole-string match of 8 to 12 characters, all printable ASCII and all word characters
     * (letters, digits, underscore), with at least one letter and one digit. "abc12345" passes;
     * "abc-1234" fails on the non-word '-', "12345678" fails for lack of a letter and "abc1234"
     * fails at 7 characters.
     */
    private static final String PASSWORD_PATTERN =
            "^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$";

    public TextInputEditText passwordEditText;
    public TextInputLayout accountLayout, passwordLayout;
    public EditText accountEditText;
    /**
     * Raw response of a successful token request; doLoginAction reads access_token, refresh_token
     * and expires_in from it, so it must be assigned before doLoginAction runs.
     */
    public Map loginResult;
    public FrameLayout loginButton, noAccountButton2, previewButton;
    public LinearLayout personalQuickLoginButton, loginLayout, noAccountButton;
    public TextView pwdLossButton;
    /**
     * Null until initBiometricPrompt runs from the quick-login setup; the quick-login button click
     * returns without action while it is null.
     */
    public BiometricPrompt biometricPrompt;
    public KeyguardManager keyguardManager;
    public TextView personalQuickLoginTextView;
    /**
     * Result of the last ContextCompat.checkSelfPermission call in checkStoragePermission.
     */
    public int permissionState;
    // 是否為第一次進入頁面
    public boolean initialSetup = true;
    /**
     * savedAccount holds the full account; maskedAccount shows seven asterisks plus characters 7
     * to 9. For "A123456789" the field shows "*******789", and code that sees the asterisks in the
     * field substitutes savedAccount.
     */
    public String savedAccount = "", maskedAccount;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so anything posted through mainExecutor runs on the UI thread.
     */
    public Handler mainHandler = new Handler();
    /**
     * Executor given to BiometricPrompt so its authentication callbacks run on the main thread
     * through mainHandler.
     */
    public Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    // 生物辨識成功後的倒數時間 (毫秒)，每秒檢查一次
    public long countDownMillis = 5000L;
    /**
     * Allows one integrity re-verification per handshake failure of code 4001 or 4002; it is reset
     * to 0 on a second failure and on any other outcome.
     */
    public int helloRetryCount = 0;
    /**
     * Timer started in the biometric success callback; onTick cancels it through this field once
     * the handshake is done.
     */
    public RetryCountdownTimer countDownTimer;

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Posts an empty body to common/hello and branches on the returned code. Success ends the
     * handshake; 4001 and 4002 get one integrity re-check and resend; -9902 rotates the
     * certificate and resends; every other code, or an exception, shows a blocking error dialog.
     * Calls after success return immediately, so the delayed call from runStartupChecks and the
     * retries are harmless once helloPending is false.
     */
    public final void sendHello() {
        if (!helloPending) {
            return;
        }
        Map param = new HashMap();
        RequestTask ap = new RequestTask();
        ap.execute("POST", "common/hello", "", param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    // A missing code makes the unboxing throw, which falls into the catch below
                    // and shows the generic error dialog.
                    switch (((Integer)ret.get("code")).intValue()) {
                        case 1:
                            // Attaching the TextWatcher only here means account lookups through
                            // checkAccountAndLookup cannot start until the handshake has
                            // succeeded.
                            helloPending = false;
                            accountEditText.addTextChangedListener(LoginV3Activity.this);
                            return;
                        // Same handling as 4001. With helloRetryCount 0 it becomes 1, integrity is
                        // verified with an empty token and hello resent on success; a second 4002
                        // finds 1, resets to 0 and shows the server message.
                        case 4002:
                            if (helloRetryCount < 1) {
                                helloRetryCount++;
                                LoginV3Activity.getLogTag();
                                helloRetryCount = LoginV3Activity.this.helloRetryCount;
                                globalVariable24.verifyIntegrity(LoginV3Activity.this, "", new SuccessCallback() {
                                    public void onSuccess(Map ret) {
                                        LoginV3Activity.this.sendHello();
                                    }
                                });
                                return;
                            }
                            helloRetryCount = 0;
                            LoginV3Activity.getLogTag();
                            globalVariable24.showErrorDialog(LoginV3Activity.this, ret.get("message").toString(), true);
                            return;
                        // First 4001 triggers one verifyIntegrity plus resend; a repeated 4001
                        // shows the server message in an error dialog and resets the counter.
                        case 4001:
                            if (helloRetryCount < 1) {
                                helloRetryCount++;
                                LoginV3Activity.getLogTag();
                                helloRetryCount = LoginV3Activity.this.helloRetryCount;
                                globalVariable24.verifyIntegrity(LoginV3Activity.this, "", new SuccessCallback() {
                                    public void onSuccess(Map ret) {
                                        LoginV3Activity.this.sendHello();
                                    }
                                });
                                return;
                            }
                            helloRetryCount = 0;
                            LoginV3Activity.getLogTag();
                            globalVariable24.showErrorDialog(LoginV3Activity.this, ret.get("message").toString(), true);
                            return;
                    }
                    // Any code other than 1, 4001 or 4002 ends the retry sequence.
                    helloRetryCount = 0;
                    // Certificate rotation: while entries remain, the next one is saved and hello
                    // resent; with entries [a, b] one -9902 moves to b, and a second -9902 logs
                    // the response and shows its message.
                    if (-9902 == ((Integer)ret.get("code")).intValue()) {
                        if (certificateIndex < certificates.length - 1) {
                            certificateIndex++;
                            globalVariable24.savePreference("certificate", certificates[certificateIndex], LoginV3Activity.this);
                            sendHello();
                            return;
                        }
                        globalVariable24.sendCommonLog(LoginV3Activity.this, "common/hello error and ret is " + ret.toString());
                        globalVariable24.showErrorDialog(LoginV3Activity.this, ret.get("message").toString(), true);
                        return;
                    } else {
                        globalVariable24.sendCommonLog(LoginV3Activity.this, "common/hello error and ret is " + ret.toString());
                    }
                    globalVariable24.showErrorDialog(LoginV3Activity.this, ret.get("message").toString(), true);
                    return;
                } catch (Exception e) {
                    helloRetryCount = 0;
                    LoginV3Activity.getLogTag();
                    Log.getStackTraceString(e);
                    globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "common/hello error is " + Log.getStackTraceString(e) + "\n and ret is " + ret.toString(), "");
                    globalVariable24.showErrorDialog(LoginV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title), true);
                    return;
                }
            }

            @Override
            public void loginTimeOut(Map ret) {}
        }, "deviceId");
    }

    /**
     * Posts the installed version code to the version-check endpoint. Code 1 with data true means
     * the version is accepted, and the method then loads the announcement and either logs in with
     * a handed-over token or prepares quick login; data false shows a blocking update dialog.
     * -9902 rotates the certificate and calls itself again, while other codes only re-enable the
     * button and log.
     */
    public final void checkVersion() {
        // The login button stays disabled until the response arrives, so a login cannot be started
        // while the version is still being checked.
        loadingDialog.show();
        loginButton.setEnabled(false);
        Map param = new HashMap();
        param.put("version", this.globalVariable24.getVersionCode((Context)this));
        RequestTask ap = new RequestTask();
        ap.execute("POST", "checking/android/version", "", param, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map ret) {
                try {
                    LoginV3Activity.getLogTag();
                    switch (((Integer)ret.get("code")).intValue()) {
                        case 1:
                            if (((Boolean)ret.get("data")).booleanValue()) {
                                loginButton.setEnabled(true);
                                // The resource switch picks the CDN announcement request over the
                                // direct one.
                                if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                                    getAnnouncementCdn(true);
                                } else {
                                    getAnnouncement();
                                }
                                Bundle extras = LoginV3Activity.this.getIntent().getExtras();
                                // A launch with scheme "tppip" logs in with the token carried in
                                // the extras and skips the quick-login setup below.
                                if (extras != null && "tppip".equals(extras.getString("scheme"))) {
                                    doOtherToken(extras.getString("token"));
                                    break;
                                }
                                // Quick login is prepared only when the user enabled it and the
                                // device has a secure lock screen; the account comes from the
                                // encrypted "mmMyKey" preference.
                                if ("true".equals(globalVariable24.getStringPreference("personal_quickly_login", (Context)LoginV3Activity.this))) {
                                    if (keyguardManager.isKeyguardSecure()) {
                                        savedAccount = globalVariable24.getEncryptedPreference("mmMyKey", (Context)LoginV3Activity.this, true);

                                        if (null != savedAccount) {
                                            // Masking needs at least 10 characters: "A123456789"
                                            // becomes "*******789".
                                            maskedAccount = "*******" + savedAccount.substring(7, 10);
                                            accountEditText.setText(maskedAccount);
                                            // The tag keeps the real account alongside the masked
                                            // text shown to the user.
                                            accountEditText.setTag(savedAccount);
                                            accountLayout.setEndIconVisible(false);

                                            //執行生物辨識設定
                                            setupBiometricLogin();
                                            // On focus the full account replaces the mask so it
                                            // can be edited; on leaving focus the text is
                                            // uppercased and, when it has 10 or more characters,
                                            // masked again, so "a123456789" is stored as
                                            // "A123456789" and shown as "*******789".
                                            accountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                @Override
                                                public void onFocusChange(View view, boolean hasFocus) {
                                                    if (hasFocus) {
                                                        accountEditText.setText(savedAccount);
                                                    } else {
                                                        savedAccount = accountEditText.getText().toString().toUpperCase();
                                                        if (savedAccount.length() >= 10) {
                                                            maskedAccount = "*******" + savedAccount.substring(7, 10);
                                                            accountEditText.setText(maskedAccount);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    // The click listener is attached whenever the preference is
                                    // on, even without a secure lock screen; onClick then does
                                    // nothing while biometricPrompt is still null.
                                    personalQuickLoginButton.setOnClickListener(LoginV3Activity.this);
                                }
                                break;
                            }
                            // Update dialog: it cannot be cancelled, and both buttons leave the
                            // activity, one through the store listing and one by removing the
                            // task, so an outdated version cannot reach the login.
                            final AlertDialog dialog = new AlertDialog.Builder(LoginV3Activity.this, R.style.errorDialog_v2).create();
                            dialog.setCancelable(false);
                            dialog.show();
                            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                            dialog.getWindow().setContentView(view);

                            TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
                            txtMsg.setText("請下載星河能源最新版本，以體驗更優質的服務！");

                            LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);
                            LinearLayout close = (LinearLayout)view.findViewById(R.id.close_btn);
                            TextView cancelTextView = (TextView)view.findViewById(R.id.close_textView);

                            TextView okTextView = (TextView)view.findViewById(R.id.ok_textView);
                            okTextView.setText(getResources().getString(R.string.dialog_btn_update));


                            cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel_and_close));



                            close.setVisibility(View.VISIBLE);

                            okBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    String packageName = globalVariable24.getAppPackageName((Context)LoginV3Activity.this);
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.addFlags(603979776);
                                    // The market: URI opens the store page for this app's own
                                    // package name.
                                    intent.setData(Uri.parse("market://details?id=" + packageName));
                                    LoginV3Activity.this.startActivity(intent);
                                    LoginV3Activity.this.finish();
                                }
                            });
                            close.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    LoginV3Activity.this.finishAndRemoveTask();
                                }
                            });

                            // The dialog's decor view is excluded from accessibility, a step
                            // repeated on every dialog in this class.
                            dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            break;
                        // Certificate rotation as in sendHello; the recursive call disables the
                        // button and shows the loading dialog again.
                        case -9902:
                            LoginV3Activity.getLogTag();
                            if (certificateIndex < certificates.length - 1) {
                                certificateIndex++;
                                globalVariable24.savePreference("certificate", certificates[certificateIndex], LoginV3Activity.this);
                                checkVersion();
                                break;
                            }
                            globalVariable24.sendCommonLog(LoginV3Activity.this, "common/hello error and ret is " + ret.toString());
                            globalVariable24.showErrorDialog(LoginV3Activity.this, ret.get("message").toString(), true);
                            break;
                        // Unknown codes do not block the user: the button is re-enabled and the
                        // message is only logged.
                        default:
                            loginButton.setEnabled(true);
                            LoginV3Activity.getLogTag();
                            ret.get("message").toString();
                            globalVariable24.sendCommonLogWithPhone(LoginV3Activity.this, "checkVersion error " + ret.get("message").toString(), "0999999999");
                            break;
                    }
                } catch (Exception e) {
                    loginButton.setEnabled(true);
                    LoginV3Activity.getLogTag();
                    Log.getStackTraceString(e);
                    globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "checkVersion error " + Log.getStackTraceString(e), "0999999999");
                }
                // Dismissed after every branch, including the exception path.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map ret) {}
        });
    }

    /**
     * CDN variant of the version check, requested with GET and the version code in the path. On
     * -9902 it saves a fixed alternative value for "certificate_renratix_info" and retries: with
     * loadHomeAnnouncement true it calls itself once with false, and a second -9902 falls back to
     * checkVersion. Success handling matches checkVersion; other codes and exceptions are logged
     * and fall back to checkVersion when the switch is on.
     */
    public final void checkVersionCdn(final boolean loadHomeAnnouncement) {
        // The button is disabled only when the switch is on; otherwise it remains usable during
        // this request.
        if (getResources().getBoolean(R.bool.isGCPSwitch)) {
            loginButton.setEnabled(false);
        }

        Map param = new HashMap();
        RequestTask ap = new RequestTask();
        ap.execute("GET", "homeAnnouncement/cdn/checking/android/version/" + globalVariable24.getVersionCode((Context)this), "", param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    int result = ((Integer)ret.get("code")).intValue();
                    if (-9902 == result) {
                        LoginV3Activity.getLogTag();
                        globalVariable24.savePreference("certificate_renratix_info", "renratix_info_app_2024", LoginV3Activity.this);
                        if (loadHomeAnnouncement) {
                            checkVersionCdn(false);
                        } else {
                            checkVersion();
                        }
                        return;
                    } else if (1 == result) {
                        // In testing builds a successful response is ignored entirely, so the
                        // announcement, token login and quick-login setup are all skipped.
                        if (getResources().getBoolean(R.bool.isGCPTesting)) {
                            LoginV3Activity.getLogTag();
                            return;
                        }

                        LoginV3Activity.getLogTag();

                        if (((Boolean)ret.get("data")).booleanValue()) {
                            loginButton.setEnabled(true);
                            if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                                getAnnouncementCdn(true);
                            } else {
                                getAnnouncement();
                            }
                            Bundle extras = LoginV3Activity.this.getIntent().getExtras();
                            if (extras != null && "tppip".equals(extras.getString("scheme"))) {
                                doOtherToken(extras.getString("token"));
                                return;
                            }
                            if ("true".equals(globalVariable24.getStringPreference("personal_quickly_login", (Context)LoginV3Activity.this))) {
                                if (keyguardManager.isKeyguardSecure()) {
                                    savedAccount = globalVariable24.getEncryptedPreference("mmMyKey", (Context)LoginV3Activity.this, true);

                                    if (null != savedAccount) {
                                        maskedAccount = "*******" + savedAccount.substring(7, 10);
                                        accountEditText.setText(maskedAccount);
                                        accountEditText.setTag(savedAccount);
                                        accountLayout.setEndIconVisible(false);

                                        //執行生物辨識設定
                                        setupBiometricLogin();
                                        accountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View view, boolean hasFocus) {
                                                if (hasFocus) {
                                                    accountEditText.setText(savedAccount);
                                                } else {
                                                    savedAccount = accountEditText.getText().toString().toUpperCase();
                                                    if (savedAccount.length() >= 10) {
                                                        maskedAccount = "*******" + savedAccount.substring(7, 10);
                                                        accountEditText.setText(maskedAccount);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                                personalQuickLoginButton.setOnClickListener(LoginV3Activity.this);
                            }
                            return;
                        }


                        // Same blocking update dialog as in checkVersion, reached when data is
                        // false.
                        final AlertDialog dialog = new AlertDialog.Builder(LoginV3Activity.this, R.style.errorDialog_v2).create();
                        dialog.setCancelable(false);
                        dialog.show();

                        View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        dialog.getWindow().setContentView(view);

                        TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
                        txtMsg.setText("請下載星河能源最新版本，以體驗更優質的服務！");

                        LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);
                        LinearLayout close = (LinearLayout)view.findViewById(R.id.close_btn);
                        TextView cancelTextView = (TextView)view.findViewById(R.id.close_textView);

                        TextView okTextView = (TextView)view.findViewById(R.id.ok_textView);
                        okTextView.setText(getResources().getString(R.string.dialog_btn_update));


                        cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel_and_close));



                        close.setVisibility(View.VISIBLE);

                        okBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                String packageName = globalVariable24.getAppPackageName((Context)LoginV3Activity.this);
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.addFlags(603979776);
                                intent.setData(Uri.parse("market://details?id=" + packageName));
                                LoginV3Activity.this.startActivity(intent);
                                LoginV3Activity.this.finish();
                            }
                        });
                        close.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v2) {
                                dialog.dismiss();
                                LoginV3Activity.this.finishAndRemoveTask();
                            }
                        });



                        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        return;
                    } else {
                        LoginV3Activity.getLogTag();
                        ret.get("message").toString();
                        globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "checkVersionCDN error " + ret.get("message").toString(), "0999999999");

                        if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                            checkVersion();
                        }
                    }
                } catch (Exception e) {
                    LoginV3Activity.getLogTag();
                    Log.getStackTraceString(e);
                    globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "checkVersionCDN error " + Log.getStackTraceString(e), "0999999999");
                    if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                        checkVersion();
                    }
                    return;
                }
            }

            @Override
            public void loginTimeOut(Map ret) {}
        });
    }

    /**
     * First step of the startup chain. It checks the image-read permission, which is
     * READ_MEDIA_IMAGES from API 33 on and READ_EXTERNAL_STORAGE before that. When granted it
     * continues to checkPlayIntegrity directly; otherwise it requests the permission with request
     * code 0, and onRequestPermissionsResult continues the chain whatever the user answers.
     */
    public final void checkStoragePermission() {
        String permissionName = "android.permission.READ_EXTERNAL_STORAGE";

        // Android 13 以上改檢查 READ_MEDIA_IMAGES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionName = "android.permission.READ_MEDIA_IMAGES";
        }

        permissionState = ContextCompat.checkSelfPermission(this, permissionName);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permissionName}, 0);
        } else {
            checkPlayIntegrity();
        }
    }

    /**
     * Wraps globalVariable24.verifyIntegrity with the loading dialog. With isCheckIntegrity true,
     * the token comes from requestIntegrityToken, and code 10000 saves the isPlayIntegrity flag
     * and runs the startup checks; any other code, or no code, shows the security dialog. With
     * false, the callback ignores the result's content and calls login(quickLogin), so both login
     * paths go through this verification with an empty token.
     */
    public final void runIntegrityCheck(final boolean isCheckIntegrity, final boolean quickLogin, final String token) {
        loadingDialog.show();
        globalVariable24.verifyIntegrity(LoginV3Activity.this, token, new SuccessCallback() {
            public void onSuccess(Map ret) {
                loadingDialog.dismiss();

                if (isCheckIntegrity) {
                    try {
                        if (((Integer)ret.get("code")).intValue() != 10000) {
                            // The code is shown as text; a missing code becomes "null" through
                            // string concatenation.
                            showSecurityRiskDialog(ret.get("code") + "");
                            return;
                        }
                        // Saving the flag lets checkPlayIntegrity skip the token request on later
                        // launches.
                        globalVariable24.saveBooleanPreference("isPlayIntegrity", true, (Context)LoginV3Activity.this);
                        runStartupChecks();
                        return;
                    } catch (Exception e) {
                        LoginV3Activity.getLogTag();
                        Log.getStackTraceString(e);
                        showSecurityRiskDialog(ret.get("code") + "");
                        return;
                    }
                }
                login(quickLogin);
            }
        });
    }

    /**
     * Finishes a successful login: stores the three token fields from loginResult as strings,
     * where a missing key is stored as "null". It forwards each launch extra except
     * "restored_state" and "profile" to the main page as a string, so an integer extra 5 arrives
     * as "5". It resets "billIdAry" to "{}", sets "isMaskValue" to Y only when
     * "personal_data_mark" is "on", starts the main page and finishes, so Back does not return
     * here.
     */
    public final void doLoginAction() {
        Map info = this.loginResult;
        globalVariable24.savePreference("access_token", String.valueOf(info.get("access_token")), this);
        globalVariable24.savePreference("refresh_token", String.valueOf(info.get("refresh_token")), this);
        globalVariable24.savePreference("expires_in", String.valueOf(info.get("expires_in")), this);

        globalVariable24.savePreference("electricList_alert", "N", this);

        Intent intent = new Intent((Context)this, MainPageV3Activity.class);
        intent.putExtra("type", "login");

        try {
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    if (!key.equals("restored_state") && !key.equals("profile")) {
                        Objects.toString(getIntent().getExtras().get(key));
                        String value = String.valueOf(getIntent().getExtras().get(key));
                        intent.putExtra(key, value);
                    }
                }
            }
        } catch (Exception e) {
            String username = globalVariable24.getEncryptedPreference("mmMyKey", (Context)this, true);
            globalVariable24.sendCommonLogWithPhone((Context)this, "doLoginAction error\n" + Log.getStackTraceString(e), username);
        }

        globalVariable24.savePreference("billIdAry", "{}", this);

        String status = globalVariable24.getStringPreference("personal_data_mark", (Context)this);
        globalVariable24.savePreference("isMaskValue", "on".equals(status) ? "Y" : "N", (Context)this);
        startActivity(intent);
        finish();
    }

    /**
     * Runs after the integrity step, in a fixed order. The network and Play services checks show a
     * dialog whose only button finishes the activity, and they return early, so nothing later runs
     * on failure. Then it starts push registration, warns about emulators without stopping, marks
     * rooted devices, starts a version check and schedules the handshake two seconds later.
     */
    public final void runStartupChecks() {
        // Request code 1 is not handled in onRequestPermissionsResult, so the answer does not
        // affect the rest of this chain.
        if (Build.VERSION.SDK_INT >= 33) {
            requestNotificationPermission();
        }


        if (!NetworkUtil.isNetworkAvailable(this)) {
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            dialog.setCancelable(false);
            dialog.show();

            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            dialog.getWindow().setContentView(view);

            TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
            txtMsg.setText(getResources().getString(R.string.network_alert_dialog_network_not_available_message));

            LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);

            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    LoginV3Activity.this.finish();
                }
            });

            dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return;
        }

        // Any result other than 0, the success value of isGooglePlayServicesAvailable, blocks the
        // app with a dialog.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable((Context)this) != 0) {
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            dialog.setCancelable(false);
            dialog.show();

            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            dialog.getWindow().setContentView(view);

            TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
            txtMsg.setText(getResources().getString(R.string.security_alert_dialog_gms_title));

            LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);

            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    LoginV3Activity.this.finish();
                }
            });

            dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return;
        }


        startService(new Intent((Context)this, RegistrationIntentService.class));

        // The emulator warning dialog does not return early, so the remaining checks still run
        // behind it.
        if (SecurityUtil.isEmulator()) {
            SecurityUtil.showAlertDialog((Activity)this, R.string.security_alert_dialog_emulator_title, R.string.security_alert_dialog_emulator_message);
        }

        if (SecurityUtil.isRooted(getApplicationContext())) {
            deviceRisky = true;
        }

        // The resource switch picks the CDN version check, whose own fallbacks may still reach
        // checkVersion.
        if (getResources().getBoolean(R.bool.isGCPSwitch)) {
            checkVersionCdn(true);
        } else {
            checkVersion();
        }

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                LoginV3Activity.this.sendHello();
            }
        },  2000L);

        globalVariable24.getEncryptedPreference("push_token", (Context)this, true);
    }

    /**
     * Posts to the home announcement endpoint. Code 1 with an empty data string shows nothing.
     * Data of type "L" opens a dialog whose confirm button, labelled by submitName, opens the link
     * with ACTION_VIEW, while cancel only closes it. Any other type shows the content in a simple
     * dialog. Non-success codes are logged without telling the user.
     */
    public final void getAnnouncement() {
        loadingDialog.show();
        Map param = new HashMap();
        RequestTask ap = new RequestTask();
        ap.execute("POST", "announcement/home/v2", "", param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    switch (((Integer)ret.get("code")).intValue()) {
                        case 1:
                            // An empty announcement arrives as an empty string rather than a map,
                            // so it is tested before the cast below.
                            if (ret.get("data").toString().equals("")) {
                                break;
                            }
                            final Map data = (Map)ret.get("data");
                            final String message_type = data.get("type").toString();
                            final String content = data.get("content").toString();
                            // Only type "L" carries submitName and link; reading them for other
                            // types would throw.
                            if ("L".equals(message_type)) {
                                final String submitName = data.get("submitName").toString();
                                final String link = data.get("link").toString();

                                final AlertDialog dialog = new AlertDialog.Builder(LoginV3Activity.this, R.style.errorDialog_v2).create();
                                dialog.setCancelable(false);
                                dialog.show();

                                View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                dialog.getWindow().setContentView(view);

                                TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
                                txtMsg.setText(content);
                                // Sizes go through DisplayUtil.scaleTextSize with base values of
                                // 16 for the message and 14 for the buttons.
                                txtMsg.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 16));

                                LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);
                                LinearLayout cancelBtn = (LinearLayout)view.findViewById(R.id.close_btn);

                                TextView cancelTextView = (TextView) view.findViewById(R.id.close_textView);
                                TextView okTextView = (TextView) view.findViewById(R.id.ok_textView);

                                okTextView.setText(submitName);
                                okTextView.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 14));


                                cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
                                cancelTextView.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 14));

                                cancelBtn.setVisibility(View.VISIBLE);

                                okBtn.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Intent it = new Intent("android.intent.action.VIEW", Uri.parse(link));
                                        LoginV3Activity.this.startActivity(it);
                                    }
                                });


                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });


                                dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                            } else {
                                globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, content);
                            }
                            break;
                        default:
                            LoginV3Activity.getLogTag();
                            ret.get("message").toString();
                            globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "getAnnouncement error " + ret.get("message").toString(), "0999999999");
                            break;
                    }
                } catch (Exception e) {
                    LoginV3Activity.getLogTag();
                    Log.getStackTraceString(e);
                    globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "getAnnouncement error " + Log.getStackTraceString(e), "0999999999");
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map ret) {}
        });
    }

    /**
     * CDN announcement request with no loading dialog. On -9902 it saves the fixed alternative
     * certificate value and retries once with loginAfter false; a second -9902 falls back to the
     * direct getAnnouncement. A successful response is shown exactly as in getAnnouncement, except
     * that testing builds return without showing anything.
     */
    public final void getAnnouncementCdn(final boolean loginAfter) {
        Map param = new HashMap();
        RequestTask ap = new RequestTask();
        ap.execute("GET", "homeAnnouncement/cdn/bulletin", "", param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    int result = ((Integer)ret.get("code")).intValue();
                    if (-9902 == result) {
                        LoginV3Activity.getLogTag();
                        globalVariable24.savePreference("certificate_renratix_info", "renratix_info_app_2024", LoginV3Activity.this);
                        if (loginAfter) {
                            getAnnouncementCdn(false);
                        } else {
                            getAnnouncement();
                        }
                        return;
                    } else if (1 == result) {

                        if (getResources().getBoolean(R.bool.isGCPTesting)) {
                            LoginV3Activity.getLogTag();
                            return;
                        }

                        LoginV3Activity.getLogTag();
                        // An empty data string means there is no announcement, so nothing is
                        // shown.
                        if (ret.get("data").toString().equals("")) {
                            return;
                        }

                        final Map data = (Map)ret.get("data");
                        final String message_type = data.get("type").toString();
                        final String content = data.get("content").toString();
                        if ("L".equals(message_type)) {
                            final String submitName = data.get("submitName").toString();
                            final String link = data.get("link").toString();

                            final AlertDialog dialog = new AlertDialog.Builder(LoginV3Activity.this, R.style.errorDialog_v2).create();
                            dialog.setCancelable(false);
                            dialog.show();

                            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                            dialog.getWindow().setContentView(view);

                            TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
                            txtMsg.setText(content);
                            txtMsg.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 16));

                            LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);
                            LinearLayout cancelBtn = (LinearLayout)view.findViewById(R.id.close_btn);

                            TextView cancelTextView = (TextView) view.findViewById(R.id.close_textView);
                            TextView okTextView = (TextView) view.findViewById(R.id.ok_textView);

                            okTextView.setText(submitName);
                            okTextView.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 14));


                            cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
                            cancelTextView.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 14));

                            cancelBtn.setVisibility(View.VISIBLE);

                            okBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent it = new Intent("android.intent.action.VIEW", Uri.parse(link));
                                    LoginV3Activity.this.startActivity(it);
                                }
                            });


                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });


                            dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, content);
                        }
                    } else {
                        LoginV3Activity.getLogTag();
                        ret.get("message").toString();
                        globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "getAnnouncementCDN error " + ret.get("message").toString(), "0999999999");

                        if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                            getAnnouncement();
                        }
                    }
                } catch (Exception e) {
                    LoginV3Activity.getLogTag();
                    Log.getStackTraceString(e);
                    globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "getAnnouncementCDN error " + Log.getStackTraceString(e), "0999999999");
                    if (getResources().getBoolean(R.bool.isGCPSwitch)) {
                        getAnnouncement();
                    }
                }
            }

            @Override
            public void loginTimeOut(Map ret) {}
        });
    }

    /**
     * Fetches an integrity token on a new thread because TokenProvider.requestToken blocks; the
     * token, or an error, is handed back on the UI thread. Failures map to codes: 2001 for a
     * request error, 2002 for a verification error, 2003 for interruption and 2004 for anything
     * else. Each code is shown in the security dialog and logged with the account currently typed.
     * The loading dialog shown here is dismissed by onIntegrityTokenReceived or
     * showSecurityRiskDialog.
     */
    public final void requestIntegrityToken() {
        TokenProvider tokenProvider = new TokenProvider(this);
        loadingDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    LoginV3Activity.getLogTag();
                    final String token = tokenProvider.requestToken();
                    LoginV3Activity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            LoginV3Activity.getLogTag();
                            onIntegrityTokenReceived(token);
                        }
                    });
                } catch (TokenProvider.TokenRequestException requestException) {
                    LoginV3Activity.getLogTag();
                    requestException.getMessage();
                    LoginV3Activity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "PlayIntegrity Error 2001 \n" + Log.getStackTraceString(requestException), accountEditText.getText().toString());
                            showSecurityRiskDialog("2001");
                        }
                    });
                } catch (TokenProvider.TokenVerificationException verificationError) {
                    LoginV3Activity.getLogTag();
                    verificationError.getMessage();
                    LoginV3Activity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            showSecurityRiskDialog("2002");
                            globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "PlayIntegrity Error 2002 \n" + Log.getStackTraceString(verificationError), accountEditText.getText().toString());
                        }
                    });
                } catch (InterruptedException interruptedError) {
                    LoginV3Activity.getLogTag();
                    // Restores the thread's interrupt status after catching InterruptedException.
                    Thread.currentThread().interrupt();
                    LoginV3Activity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            showSecurityRiskDialog("2003");
                            globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "PlayIntegrity Error 2003 \n" + Log.getStackTraceString(interruptedError), accountEditText.getText().toString());
                        }
                    });
                } catch (Exception genericError) {
                    LoginV3Activity.getLogTag();
                    genericError.getMessage();
                    LoginV3Activity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            showSecurityRiskDialog("2004");
                            globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "PlayIntegrity Error 2004 \n" + Log.getStackTraceString(genericError), accountEditText.getText().toString());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows a blocking dialog for a failed integrity step, with the given code inside the message
     * text. Two phrases are coloured by finding their positions at run time: the 4-character risk
     * phrase in red and the 9-character online-counter phrase in teal. If a phrase is missing,
     * indexOf gives -1 and no span is set. Both buttons end the task, so the user cannot continue
     * past this dialog.
     */
    public final void showSecurityRiskDialog(String errorCode) {

        // Dismissed here because callers arrive while a request's loading dialog may still be
        // visible.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        final AlertDialog dialog = new AlertDialog.Builder((Context)this, R.style.errorDialog_v2).create();

        dialog.setCancelable(false);
        dialog.show();

        View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        dialog.getWindow().setContentView(view);

        TextView txtTitle = (TextView)view.findViewById(R.id.title_textView);

        txtTitle.setText("系統安全防護檢查");
        txtTitle.setVisibility(View.VISIBLE);

        TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);

        String message = "系統已偵測到您的裝置有連線風險，為保護您的帳戶安全，暫不開放本服務。錯誤代碼("+errorCode+")\n\n建議您：(1)刪除 App 並重新至Play商店下載。(2)至 Play 商店 ➔ 點擊右上角頭像 ➔ 設定 ➔ 關於，查看「Play 安全防護認證」。若未通過認證，請洽詢手機原廠確認原因。\n\n若仍無法登入，建議先改用「星河官網-網路櫃檯」辦理業務，或利用超商、行動支付等管道繳費。";

        SpannableString spannable = new SpannableString(message);

        // 風險字樣標示為紅色
        int redStart = message.indexOf("連線風險");
        if (redStart != -1) {
            // The end offsets 4 and 9 equal the character counts of the searched phrases, so
            // editing either phrase requires changing its length too.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#E63946")),redStart,redStart + 4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // 官網櫃檯字樣標示為青色
        int tealStart = message.indexOf("星河官網-網路櫃檯");
        if (tealStart != -1) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#008080")), tealStart, tealStart + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        txtMsg.setText(spannable);

        LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);
        LinearLayout closeBtn = (LinearLayout)view.findViewById(R.id.close_btn);

        TextView cancelTextView = (TextView)view.findViewById(R.id.close_textView);

        TextView okTextView = (TextView)view.findViewById(R.id.ok_textView);
        okTextView.setText(getResources().getString(R.string.e_counter));


        cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel_and_close));



        closeBtn.setVisibility(View.VISIBLE);


        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // Opens the web service page; the task is removed 400 ms after startActivity is
                // issued rather than at once.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.utility.example/2289/2290/2291/nodeList"));
                LoginV3Activity.this.startActivity(intent);

                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> finishAndRemoveTask(), 400);

            }
        });


        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                LoginV3Activity.this.finishAndRemoveTask();
            }
        });


        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * UI-thread continuation of requestIntegrityToken: it hides that method's loading dialog, then
     * runIntegrityCheck shows it again for the verification call.
     */
    public final void onIntegrityTokenReceived(String token) {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        runIntegrityCheck(true, false, token);
    }

    /**
     * Builds the token request. Quick login sends the stored encrypted account and password;
     * manual login sends the typed account, or savedAccount when the field shows the mask, and
     * first checks the password pattern. The password goes through AndroidAesUtil.encrypt with a
     * value from IdHasher.hash(account), or the account itself when hashing throws. grant_type,
     * scope, device_id and appVersion are added before the POST to oauth/token.
     */
    public final void login(boolean quickLogin) {
        String devicePhone, account, password;
        Map param = new HashMap();
        password = this.passwordEditText.getText().toString();
        // A field containing the mask, such as "*******789", is replaced by the full savedAccount.
        account = this.accountEditText.getText().toString().contains("*******") ? this.savedAccount : this.accountEditText.getText().toString();
        // Quick login skips the password pattern check and never reads the password field.
        if (quickLogin) {
            String storedAccount = globalVariable24.getEncryptedPreference("mmMyKey", this, true);
            String storedPassword = globalVariable24.getEncryptedPreference("mmMypword", this, true);

            param.put("username", storedAccount);
            try {
                devicePhone = IdHasher.hash(storedAccount);
            } catch (Exception e) {
                devicePhone = storedAccount;
            }

            param.put("password", AndroidAesUtil.encrypt(storedPassword, this, devicePhone));
        } else {
            // An invalid password shows an inline error, clears the field and returns before any
            // request is sent.
            if (!isValidPassword(password)) {
                globalVariable24.showInputErrorWithFocus(this.passwordLayout, getResources().getString(R.string.login_pwd_error));
                this.passwordEditText.setText("");
                return;
            }
            param.put("username", account);
            try {
                devicePhone = IdHasher.hash(account);
            } catch (Exception e) {
                devicePhone = account;
            }

            param.put("password", AndroidAesUtil.encrypt(password, this, devicePhone));
        }
        param.put("grant_type", "password");
        param.put("scope", "tpec");
        param.put("device_id", globalVariable24.getDeviceId((Context)this));
        param.put("appVersion", this.globalVariable24.getVersionName((Context)this));
        loadingDialog.show();
        RequestTask ap = new RequestTask();
        ap.execute("POST", "oauth/token", "", param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                // Dismissed before parsing, so every outcome below starts without the progress
                // dialog.
                loadingDialog.dismiss();

                try {
                    LoginV3Activity.getLogTag();
                    if (ret.containsKey("access_token")) {
                        try {
                            // Only manual logins overwrite the stored credentials; quick login
                            // already sent the stored values. A failure while saving is logged and
                            // the login continues.
                            if (!quickLogin) {
                                globalVariable24.saveEncryptedPreference("mmMyKey", account, LoginV3Activity.this, true);
                                globalVariable24.saveEncryptedPreference("mmMypword", password, LoginV3Activity.this, true);
                            }
                        } catch (Exception e) {
                            globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "save pwd error\n" + Log.getStackTraceString(e), (String) param.get("username"));
                        }

                        loginResult = ret;
                        // A missing or empty alert continues straight to the main page. Otherwise
                        // the alert is shown first: one button continues with doLoginAction, the
                        // other opens the change-password screen and leaves this activity in place
                        // with loginResult already set.
                        if (!ret.containsKey("alert") || "".equals(ret.get("alert").toString())) {
                            doLoginAction();
                        } else {
                            final AlertDialog dialog = new AlertDialog.Builder(LoginV3Activity.this, R.style.errorDialog_v2).create();
                            dialog.setCancelable(false);
                            dialog.show();

                            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                            dialog.getWindow().setContentView(view);

                            TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
                            txtMsg.setText(ret.get("alert").toString());
                            txtMsg.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 16));

                            LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);
                            LinearLayout close = (LinearLayout)view.findViewById(R.id.close_btn);

                            TextView cancelTextView = (TextView)view.findViewById(R.id.close_textView);

                            TextView okTextView = (TextView)view.findViewById(R.id.ok_textView);
                            okTextView.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 14));
                            okTextView.setText("我知道了");

                            cancelTextView.setText("修改密碼");
                            cancelTextView.setTextSize(DisplayUtil.scaleTextSize(LoginV3Activity.this, 14));


                            close.setVisibility(View.VISIBLE);

                            okBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    doLoginAction();
                                }
                            });

                            close.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v2) {
                                    dialog.dismiss();
                                    LoginV3Activity.this.startActivity(new Intent((Context)LoginV3Activity.this, MemberChangePassV3Activity.class));
                                }
                            });


                            dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    } else if (ret.containsKey("rtnCode") && 400 == ((Integer)ret.get("rtnCode")).intValue()) {
                        globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, String.valueOf(ret.get("message")));
                        globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "400 error\n" + ret.toString(), (String) param.get("username"));
                    } else if (ret.containsKey("code") && 9999 == ((Integer)ret.get("code")).intValue()) {
                        globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, String.valueOf(ret.get("message")));
                    } else if (ret.containsKey("code") && -9903 == ((Integer)ret.get("code")).intValue()) {
                        globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, String.valueOf(ret.get("message")));
                    } else if (ret.containsKey("error_description")) {
                        globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, ret.get("error_description").toString());
                        globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "error_description error\n" + ret.toString(), (String) param.get("username"));
                    } else {
                        globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, "登入失敗");
                        globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "登入失敗 error\n" + ret.toString(), (String) param.get("username"));
                    }
                } catch (Exception e) {
                    LoginV3Activity.getLogTag();
                    Log.getStackTraceString(e);
                    globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this,
                            getResources().getString(R.string.system_alert_dialog_error_title));
                    globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "APP login error\n username is " + account + "\n" + ret.toString(), (String) param.get("username"));
                    globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "APP login error\n username is " + account + "\n" + Log.getStackTraceString(e), (String) param.get("username"));
                    passwordEditText.setText("");
                }
            }

            // On timeout only the loading dialog is dismissed; no message is shown.
            @Override
            public void loginTimeOut(Map ret) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Exchanges a token handed over in the launch extras for a token of this client, passing it as
     * the third request argument where other requests pass an empty string. Success goes through
     * doLoginAction like a password login. -9902 rotates the certificate and retries with the same
     * token while entries remain. A response with none of the tested keys and no code fails
     * unboxing and ends in the generic error dialog.
     */
    private void doOtherToken(final String token) {
        Map param = new HashMap();
        param.put("targetClient", "tpec");
        RequestTask ap = new RequestTask();
        ap.execute("POST", "oauth/other-client-token", token, param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    if (ret.containsKey("access_token")) {
                        loginResult = ret;
                        doLoginAction();
                    } else if (ret.containsKey("rtnCode") && 400 == ((Integer)ret.get("rtnCode")).intValue()) {
                        globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, String.valueOf(ret.get("message")));
                    } else if (ret.containsKey("error_description")) {
                        globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, ret.get("error_description").toString());
                    } else if (-9902 == ((Integer)ret.get("code")).intValue() && certificateIndex < certificates.length - 1) {
                        certificateIndex++;
                        globalVariable24.savePreference("certificate", certificates[certificateIndex], LoginV3Activity.this);
                        doOtherToken(token);
                    } else {
                        globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this, "登入失敗");
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this,
                            getResources().getString(R.string.system_alert_dialog_error_title));
                }
            }

            @Override
            public void loginTimeOut(Map ret) {}
        });
    }

    /**
     * Pattern.matches requires the whole string to match PASSWORD_PATTERN.
     */
    private boolean isValidPassword(final String password) {
        return Pattern.matches(PASSWORD_PATTERN, password);
    }

    /**
     * Asks the server whether the typed account is registered. It is skipped while the field shows
     * the mask, because the masked text is not a real account. An existing account that is also a
     * "tppip" member gets an information dialog; otherwise an old member is offered registration
     * pre-filled from oldMemberData. New members see nothing, and non-success codes show the
     * server message.
     */
    private void checkUserExists() {
        if (accountEditText.getText().toString().contains("*******")) {
            return;
        }
        loadingDialog.show();
        final Map<String, String> param = new HashMap<>();
        param.put("userID", accountEditText.getText().toString());
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute(
                "POST",
                "member/register/checkUserExists",
                "",
                param,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map ret) {
                        getLogTag();
                        ret.toString();
                        try {
                            int code = (Integer) ret.get("code");
                            if (code == 1) {
                                // Unboxing requires all three flags in data; a missing one throws
                                // into the empty catch below, which shows nothing, and the loading
                                // dialog is still dismissed.
                                boolean isNewMember = (Boolean) ((Map) ret.get("data")).get("isNewMember");
                                boolean isOldMember = (Boolean) ((Map) ret.get("data")).get("isOldMember");
                                boolean isTppipMember = (Boolean) ((Map) ret.get("data")).get("isTppipMember");

                                if (!isNewMember) {
                                    if (isTppipMember) {
                                        final AlertDialog dialog = new AlertDialog.Builder(LoginV3Activity.this, R.style.errorDialog_v2).create();
                                        dialog.setCancelable(false);
                                        dialog.show();

                                        View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                        dialog.getWindow().setContentView(view);

                                        TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
                                        txtMsg.setText("單一帳號暢行星河服務，您可以使用電力即點App的帳號密碼升級為星河新會員。");

                                        LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);

                                        okBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                    } else if (isOldMember) {
                                        final AlertDialog dialog = new AlertDialog.Builder(LoginV3Activity.this, R.style.errorDialog_v2).create();
                                        dialog.setCancelable(false);
                                        dialog.show();

                                        View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                        dialog.getWindow().setContentView(view);

                                        TextView txtMsg = (TextView)view.findViewById(R.id.msg_textView);
                                        txtMsg.setText("您為舊會員需要升級成新會員嗎?");

                                        LinearLayout okBtn = (LinearLayout)view.findViewById(R.id.ok_btn);

                                        okBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // The old member data is read when the button is
                                                // pressed, from the response captured by this
                                                // handler.
                                                Map oldMemberData = (Map) ((Map) ret.get("data")).get("oldMemberData");
                                                Intent in = new Intent((Context) LoginV3Activity.this, CreateMemberStep1V3Activity.class);
                                                in.putExtra("phone_number", accountEditText.getText().toString());
                                                in.putExtra("username", oldMemberData.get("username").toString());
                                                in.putExtra("email", oldMemberData.get("email").toString());
                                                in.putExtra("idNumber", oldMemberData.get("idNumber").toString());
                                                startActivity(in);
                                            }
                                        });
                                        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                    }
                                }
                            } else {
                                globalVariable24.showSimpleErrorDialog(LoginV3Activity.this, ret.get("message").toString());
                            }
                        } catch (Exception e) {

                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map ret) {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Triggers the account lookup only when the field holds exactly 10 characters. Typing the
     * tenth character of "A123456789" sends a request; an eleventh character does not, but
     * deleting it back to 10 sends another. The TextWatcher calls this after every edit once the
     * handshake has succeeded.
     */
    private void checkAccountAndLookup() {

        String accountStrVal = accountEditText.getText().toString();

        if (!accountStrVal.matches("") && accountStrVal.length() == 10) {

            checkUserExists();

        }

    }

    /**
     * Binds views and listeners and prepares shared state; it runs from onCreate and again on
     * every configuration change. Each run sets globalVariable24.isRefreshing, saves the
     * certificate at the current index, resets "certificate_renratix_info", removes any stored
     * access_token and records the screen size in globalVariable24. Only the first run, while
     * initialSetup is true, starts the permission and integrity chain and picks the tall-screen
     * background.
     */
    private void initViews() {

        this.keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        this.loginButton = (FrameLayout) findViewById(R.id.login_btn);
        this.loginButton.setOnClickListener((View.OnClickListener) this);
        this.loginLayout = (LinearLayout) findViewById(R.id.login_layout);
        this.loginLayout.setOnTouchListener(this);
        this.noAccountButton2 = (FrameLayout) findViewById(R.id.no_account_btn2);
        this.noAccountButton2.setOnClickListener(this);
        this.accountLayout = (TextInputLayout) findViewById(R.id.til_account);
        this.passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
        this.personalQuickLoginButton = (LinearLayout) findViewById(R.id.personal_quickly_login_btn);
        this.personalQuickLoginTextView = (TextView) findViewById(R.id.personal_quickly_login_textView);
        this.personalQuickLoginTextView.setPaintFlags(this.personalQuickLoginTextView.getPaintFlags() | 8);
        // Assigned before its first use just below; everything after this line depends on it.
        this.globalVariable24 = (GlobalVariable) getApplicationContext();
        if (this.globalVariable24.getDeviceId((Context)this) == null) {
            this.globalVariable24.ensureDeviceId((Context)this);
        }
        this.globalVariable24.isRefreshing = true;
        this.certificates = getResources().getString(R.string.certificates).split(",");
        // certificateIndex is 0 on first creation; after rotations a re-run keeps the rotated
        // entry.
        this.globalVariable24.savePreference("certificate", this.certificates[this.certificateIndex], (Context)this);
        this.globalVariable24.savePreference("certificate_renratix_info", "renratix_info_app_2025", (Context)this);
        this.globalVariable24.removePreference("access_token", (Context)this);
        this.globalVariable24.getAndroidId();
        // The existing dialog is passed in, so the helper may reuse it across repeated initViews
        // calls.
        this.loadingDialog = this.globalVariable24.createProgressDialog(this, this.loadingDialog);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.globalVariable24.screenWidth = size.x;
        this.globalVariable24.screenHeight = size.y;
        this.pwdLossButton = (TextView) findViewById(R.id.pwd_loss_btn);
        this.pwdLossButton.setOnClickListener((View.OnClickListener) this);
        this.previewButton = (FrameLayout) findViewById(R.id.preview_btn);
        this.previewButton.setOnClickListener((View.OnClickListener) this);
        this.noAccountButton = (LinearLayout) findViewById(R.id.no_account_btn);
        this.noAccountButton.setOnClickListener((View.OnClickListener) this);
        this.accountEditText = (EditText) findViewById(R.id.account_editText);
        this.passwordEditText = (TextInputEditText) findViewById(R.id.mypword_editText);
        // 啟動推播註冊服務
        startService(new Intent((Context)this, RegistrationIntentService.class));
        TextView appVersionInfoTextView = (TextView) findViewById(R.id.appVersion_info);
        appVersionInfoTextView.setText(this.globalVariable24.getVersionName((Context)this));
        appVersionInfoTextView.setContentDescription("APP版本" + this.globalVariable24.getVersionName((Context)this));
        if (this.initialSetup) {
            // Starts the startup chain: checkStoragePermission, then checkPlayIntegrity, then
            // runStartupChecks.
            checkStoragePermission();
            LinearLayout loginZoneLayout = (LinearLayout)findViewById(R.id.login_zone_layout);
            int screenWidth = this.globalVariable24.getScreenWidthPixels(this);
            // Screens taller than twice their width get a second background; for 1080 by 2400,
            // 2400 > 2160 selects it.
            if (this.globalVariable24.getScreenHeight(this) > screenWidth * 2) {
                loginZoneLayout.setBackgroundResource(R.drawable.login_v2_bg2);
            }
        }

        // A missing or empty "badgeCount" clears the launcher badge through ShortcutBadger; a
        // present value is parsed as an int and throws on non-numeric text.
        final String badgeNum = globalVariable24.getStringPreference("badgeCount", this);
        if (badgeNum != null && !"".equals(badgeNum)) {
            int badgeInt = Integer.parseInt(globalVariable24.getStringPreference("badgeCount", this));
        } else {
            ShortcutBadger.removeCount(this);

        }

        this.initialSetup = false;
    }

    /**
     * Requested with code 1, which onRequestPermissionsResult does not handle, so the answer
     * changes nothing in this activity.
     */
    public final void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission((Context)this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    /**
     * Once a verification has saved "isPlayIntegrity", later launches skip the token request and
     * go straight to the startup checks.
     */
    public final void checkPlayIntegrity() {
        if (globalVariable24.getBooleanPreference("isPlayIntegrity", this)) {
            runStartupChecks();
        } else {
            requestIntegrityToken();
        }
    }

    /**
     * Creates the biometric prompt and shows it whenever the password field gains focus, but only
     * while the stored account still equals savedAccount. After the user edits the account to
     * another value, focusing the password field no longer prompts.
     */
    public final void setupBiometricLogin() {
        initBiometricPrompt();
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                final String phoneNumberToCheck = globalVariable24.getEncryptedPreference("mmMyKey", LoginV3Activity.this, true);
                if (hasFocus && phoneNumberToCheck.equals(savedAccount)) {

                        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                .setTitle("輔助登入")
                                .setDeviceCredentialAllowed(true)
                                .build();
                        biometricPrompt.authenticate(promptInfo);
                }
            }
        });
    }

    /**
     * Creates the BiometricPrompt bound to this activity, with callbacks on the main thread
     * through mainExecutor. setDeviceCredentialAllowed(true) lets the lock screen PIN, pattern or
     * password stand in for biometrics. Errors and failed attempts only call super, so nothing
     * happens in the UI. Success starts a countdown whose ticks begin quick login once the
     * handshake is done.
     */
    public final void initBiometricPrompt() {
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("輔助登入")
                .setDeviceCredentialAllowed(true)
                .build();
        biometricPrompt = new BiometricPrompt((FragmentActivity) this, mainExecutor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }


                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        // The login is not started here: it waits for onTick to find helloPending
                        // false within countDownMillis.
                        LoginV3Activity.this.countDownTimer = new RetryCountdownTimer(countDownMillis, 1000);
                        LoginV3Activity.this.countDownTimer.start();
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * After the default Back handling, System.exit(0) also ends the whole process.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.exit(0);
    }

    /**
     * Routes clicks for the login, quick-login, forgot-password, registration and preview buttons
     * by view id.
     */
    @Override
    public void onClick(View view) {
        Intent it = null;
        String title = "";
        switch (view.getId()) {
            case R.id.login_btn:
                // matches("") is true only for an empty field, so a field of spaces passes this
                // check.
                if (this.accountEditText.getText().toString().matches("")) {
                    globalVariable24.showInputErrorWithFocus(this.accountLayout, "帳號不得空白");
                    break;
                }
                if (this.passwordEditText.getText().toString().matches("")) {
                    globalVariable24.showInputErrorWithFocus(this.passwordLayout, "密碼不得空白");
                    break;
                }

                try {
                    // Manual login goes through verifyIntegrity before login(false); the catch
                    // only sees exceptions thrown before the callback runs.
                    runIntegrityCheck(false, false, "");
                    break;
                } catch (Exception e) {
                    globalVariable24.showSimpleErrorDialog((Context)LoginV3Activity.this,
                            getResources().getString(R.string.system_alert_dialog_error_title));
                    globalVariable24.sendCommonLogWithPhone((Context)LoginV3Activity.this, "登入失敗\n" + Log.getStackTraceString(e), this.accountEditText.getText().toString());
                }
                break;

            case R.id.personal_quickly_login_btn:
                if (biometricPrompt == null) {
                    break;
                }

                final String nPhoneNumberToCheck = globalVariable24.getEncryptedPreference("mmMyKey", this, true);

                // Biometric quick login is offered only while the stored account equals the
                // account this screen holds.
                if (nPhoneNumberToCheck.equals(savedAccount)) {
                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("輔助登入")
                            .setDeviceCredentialAllowed(true)
                            .build();
                    biometricPrompt.authenticate(promptInfo);
                }
                break;
            case R.id.pwd_loss_btn:
                it = new Intent((Context)this, ForgetPassV3Activity.class);
                // The masked field "*******789" is also 10 characters long, so the real account is
                // taken from savedAccount; any other length opens the screen without an account
                // extra.
                if (this.accountEditText.getText().toString().length() == 10) {
                    if (this.accountEditText.getText().toString().contains("*******")) {
                        it.putExtra("account", this.savedAccount);
                    } else {
                        it.putExtra("account", this.accountEditText.getText().toString());
                    }
                }
                startActivity(it);
                break;
            // Both registration buttons start the same screen and pass the same title to
            // onMessage.
            case R.id.no_account_btn:
                it = new Intent((Context)this, CreateMemberStep1V3Activity.class);
                title = "註冊會員";
                startActivity(it);
                onMessage(title);
                break;
            case R.id.no_account_btn2:
                it = new Intent((Context)this, CreateMemberStep1V3Activity.class);
                title = "註冊會員";
                startActivity(it);
                onMessage(title);
                break;
            case R.id.preview_btn:
                startActivity((new Intent((Context)this, MainPreViewV3Activity.class))
                        .setFlags(536870912));
                break;
        }
    }

    /**
     * Orientation values 1 and 2 are handled the same way: the layout is inflated again and
     * initViews re-binds every view. Because initialSetup is already false, the permission and
     * integrity chain is not started again.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        switch (configuration.orientation) {
            case 1:
                setContentView(R.layout.activity_login_v3);
                initViews();
                break;
            case 2:
                setContentView(R.layout.activity_login_v3);
                initViews();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_v3);
        initViews();
    }

    /**
     * Clears the isRefreshing flag that initViews set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.globalVariable24.isRefreshing = false;
    }

    /**
     * setIntent makes later getIntent calls in checkVersion, checkVersionCdn and doLoginAction
     * read the newest launch extras, such as a handed-over token.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            setIntent(intent);
        }
    }

    /**
     * Request code 0 comes from checkStoragePermission, and the chain continues to
     * checkPlayIntegrity whether or not the permission was granted; other request codes are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPlayIntegrity();
                    break;
                }
                checkPlayIntegrity();
                break;

        }
    }

    /**
     * Registers this activity as the current context in the shared application object each time it
     * returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.globalVariable24.activityContext = (Context)this;
    }

    /**
     * Touching the login background hides the keyboard; returning false lets the touch continue to
     * other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.login_layout) {
            this.globalVariable24.hideKeyboard(v);
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // 不需要實作
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 不需要實作
    }

    /**
     * Attached only after the handshake succeeds in sendHello.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // 當文本更改後，呼叫檢查帳號並查詢的方法
        checkAccountAndLookup();

    }


    /**
     * Countdown that waits for the handshake before biometric quick login. Every tick tests
     * helloPending: once it is false the timer cancels itself and starts runIntegrityCheck(false,
     * true, ""), which logs in with the stored credentials. If the handshake stays pending for the
     * whole countDownMillis, onFinish does nothing and no login starts; a new biometric success is
     * needed.
     */
    public class RetryCountdownTimer extends CountDownTimer {
        public RetryCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            LoginV3Activity.getLogTag();
            boolean isHelloPending = helloPending;

            // hello 完成後停止倒數並以快速登入方式登入
            if (!helloPending) {
                // Cancelling through the outer field is what keeps later ticks from starting a
                // second login.
                countDownTimer.cancel();
                LoginV3Activity.this.runIntegrityCheck(false, true, "");

            }
        }

        @Override
        public void onFinish() {
        }
    }
}
