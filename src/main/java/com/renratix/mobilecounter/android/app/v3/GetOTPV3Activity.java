/*
 * Drives a six-box one-time-code screen that serves several account flows, chosen by the "type"
 * string in the launching intent's extras. initViews wires the boxes, the buttons and a resend
 * countdown, and starts the SMS User Consent listener. A matching broadcast opens the consent
 * screen, and its result fills the boxes from the first six-digit run in the message. Pressing
 * check joins the boxes into the shared code field and, depending on type, posts it for password
 * reset, password change, account transfer or registration; each request shows progressDialog and
 * dismisses it in its callback. The resend button is enabled only once the countdown nearly ends;
 * it asks the server for a new code and restarts the timer.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * The class implements the touch, click and text-watch listeners itself, so one onClick switch
 * serves every button and one afterTextChanged serves all six boxes.
 */
public class GetOTPV3Activity extends BaseActivity implements OnTouchListener, OnClickListener, TextWatcher {
    /**
     * This simple name is passed as the "type" extra when registration moves on to step 3.
     */
    public static final String TAG = GetOTPV3Activity.class.getSimpleName();

    /**
     * Six single-digit boxes, read in order 1 to 6; afterTextChanged moves focus forward through
     * them and onActivityResult fills them from an SMS.
     */
    public EditText codeInput1;
    public EditText codeInput2;
    public EditText codeInput3;
    public EditText codeInput4;
    public EditText codeInput5;
    public EditText codeInput6;

    public FrameLayout checkButton;
    public ImageView backButton;

    /**
     * The resend button starts disabled and is enabled only by the timer once 2000 ms or less
     * remain. A successful resend disables it again.
     */
    public LinearLayout resendLayout;

    public TextView checkText;
    public TextView resendText;
    public TextView hintTextView;

    /**
     * The "type" key picks the flow in onClick, resendCode and verifyRegisterCode; the other keys
     * supply request parameters.
     */
    public Bundle extras;
    public Dialog progressDialog;
    public LinearLayout dotsLayout;
    public LinearLayout countDownLayout;
    public TextView minTextView, minTextView2, secondTextView;
    public TextView countDownMinText;
    public TextView countDownSecondText;
    public boolean loading = false;
    public int secondsLeft = 59;
    public ResendCountDownTimer countDownTimer;
    /**
     * The check button assembles this value. The request methods read it after onClick sets it,
     * and verifyRegisterCode forwards it to the next screen.
     */
    public String code = "";
    public TextView timeoutTextView;
    /**
     * 301000 ms is 5 min 1 s, so after onTick's one-second lag the first display reads 5 minutes.
     */
    public long timeoutMillis = 301000L;
    public GlobalVariable globalVariable;

    public static String getTag() {
        return TAG;
    }

    private void initViews() {

        // The bundle is read once here; every later lookup of type, userID, password and similar
        // keys goes through it.
        extras = this.getIntent().getExtras();

        // The application object doubles as the shared helper, used later for dialogs, preferences
        // and hiding the keyboard.
        globalVariable = (GlobalVariable) getApplicationContext();
        // Every network request in this class shows this progress dialog while it runs.
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);


        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        checkButton = (FrameLayout) findViewById(R.id.check_btn);
        checkButton.setOnClickListener(this);

        checkText = (TextView) findViewById(R.id.check_text);

        hintTextView = findViewById(R.id.hint_count_TextView);

        resendLayout = (LinearLayout) findViewById(R.id.resend_btn);
        // The button is disabled until the countdown nearly ends, so a new code cannot be
        // requested right away.
        resendLayout.setEnabled(false);
        resendLayout.setOnClickListener(this);

        resendText = (TextView) findViewById(R.id.resend_text);

        codeInput1 = (EditText) findViewById(R.id.clock1_editText);
        codeInput1.addTextChangedListener(this);

        codeInput2 = (EditText) findViewById(R.id.clock2_editText);
        codeInput2.addTextChangedListener(this);

        codeInput3 = (EditText) findViewById(R.id.clock3_editText);
        codeInput3.addTextChangedListener(this);

        codeInput4 = (EditText) findViewById(R.id.clock4_editText);
        codeInput4.addTextChangedListener(this);

        codeInput5 = (EditText) findViewById(R.id.clock5_editText);
        codeInput5.addTextChangedListener(this);

        codeInput6 = (EditText) findViewById(R.id.clock6_editText);
        codeInput6.addTextChangedListener(this);
        // Focus starts in the first box so typing begins at digit one.
        codeInput1.requestFocus();

        countDownLayout = findViewById(R.id.count_down_layout);
        countDownMinText = findViewById(R.id.count_down_min);
        minTextView = findViewById(R.id.minTextView);
        minTextView2 = findViewById(R.id.minTextView2);
        timeoutTextView = findViewById(R.id.timeoutTextView);

        secondTextView = findViewById(R.id.secondTextView);
        countDownSecondText = findViewById(R.id.count_down_second);

        // The timer ticks every 1000 ms. A successful resend cancels and replaces this instance,
        // and onDestroy cancels it.
        countDownTimer = new ResendCountDownTimer(timeoutMillis, 1000);
        countDownTimer.start();

        dotsLayout = findViewById(R.id.dots);
        // The step dots show only for the registration flow; the null check keeps a launch without
        // extras from failing at this point.
        if (extras != null && "CreateMemberStep1V3Activity".equals(extras.getString("type"))) {
            dotsLayout.setVisibility(View.VISIBLE);
        } else {
            dotsLayout.setVisibility(View.GONE);
        }

        // Shows the hint passed in by the previous screen; resendCode replaces it with the
        // server's new hint.
        hintTextView.setText(extras.getString("hint"));

        // 開始監聽，接收簡訊裡的註冊驗證碼
        SmsRetriever.getClient(this).startSmsUserConsent(null);
        // 接收消息（廣播）
        IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        // From Android 13, a receiver registered at runtime must declare whether it is exported.
        // The SEND permission argument limits delivery to senders that hold that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_create_member_v2_step2_v3);
        initViews();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the root layout hide the keyboard. Returning false lets the touch
        // continue to normal handling.
        if (v.getId() == R.id.root_layout) {
            globalVariable.hideKeyboard(v);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this activity as the current one in the app-wide object each time it returns to
        // the foreground.
        globalVariable.activityContext = this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Leaving asks for confirmation. The dialog cannot be cancelled from outside, so
                // only its two buttons close it.
                AlertDialog alertDialog = new AlertDialog.Builder(GetOTPV3Activity.this, R.style.errorDialog_v2).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                // The custom layout is set on the window after show(), replacing the AlertDialog's
                // default content.
                final View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                alertDialog.getWindow().setContentView(view);
                TextView msg_textView = (TextView) view.findViewById(R.id.msg_textView);
                msg_textView.setText("確定要離開嗎?");
                LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
                LinearLayout closeBtn = (LinearLayout) view.findViewById(R.id.close_btn);
                TextView oKtextView = view.findViewById(R.id.ok_textView);
                TextView closeTextView = view.findViewById(R.id.close_textView);

                oKtextView.setText(getResources().getString(R.string.app_declare_agree_title));
                closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
                closeBtn.setVisibility(View.VISIBLE);
                okBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // finish() drops this screen without any server call, so the digits
                        // entered so far are discarded.
                        finish();
                    }
                });

                closeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                break;
            case R.id.check_btn:
                // Each ternary yields the box's own text either way, so this is a plain join of
                // the six boxes; all six empty gives "".
                code = (codeInput1.getText().toString().equals("")?"":codeInput1.getText().toString()) +
                        (codeInput2.getText().toString().equals("")?"":codeInput2.getText().toString()) +
                        (codeInput3.getText().toString().equals("")?"":codeInput3.getText().toString()) +
                        (codeInput4.getText().toString().equals("")?"":codeInput4.getText().toString()) +
                        (codeInput5.getText().toString().equals("")?"":codeInput5.getText().toString()) +
                        (codeInput6.getText().toString().equals("")?"":codeInput6.getText().toString());

                // Anything other than exactly six characters stops here. For example, five filled
                // boxes give length 5 and an error dialog that echoes the partial code.
                if(code.length() != 6 ){
                    globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this,
                            "驗證碼錯誤"  + code);
                    return;
                }
                // 忘記密碼輸入OTP驗證碼
                if ("ForgetPassV3Activity".equals(extras.getString("type"))) {
                    submitResetPassword();
                }
                // 變更密碼
                else if("MemberChangePassV3Activity".equals(extras.getString("type"))){
                    // Password change posts the same fields as the forgot-password path, but to
                    // member/resetPassword with the stored access token.
                    postWithToken("member/resetPassword", globalVariable.getStringPreference("access_token", this));
                }
                // 變更帳號
                else if("MemberChangeAccountV3Activity".equals(extras.getString("type"))){
                    // submitTransfer reads the access token itself.
                    submitTransfer();
                }
                // 驗證註冊驗證碼
                else {
                    verifyRegisterCode();
                }
                break;
            case R.id.resend_btn:
                // This branch is reachable only after the timer has enabled the resend layout.
                resendCode();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation dialog as the back button. super.onBackPressed
        // is never called, so the screen closes only via finish() in the OK handler.
        AlertDialog alertDialog = new AlertDialog.Builder(GetOTPV3Activity.this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        final View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        alertDialog.getWindow().setContentView(view);
        TextView msg_textView = (TextView) view.findViewById(R.id.msg_textView);
        msg_textView.setText("確定要離開嗎?");
        LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
        LinearLayout closeBtn = (LinearLayout) view.findViewById(R.id.close_btn);
        TextView oKtextView = view.findViewById(R.id.ok_textView);
        TextView closeTextView = view.findViewById(R.id.close_textView);

        oKtextView.setText(getResources().getString(R.string.app_declare_agree_title));
        closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
        closeBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Updates the on-screen countdown and, near its end, switches the screen to its timed-out
     * state. onFinish does nothing, so every state change happens in onTick.
     */
    public class ResendCountDownTimer extends CountDownTimer
    {
        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            int minutes = 0, seconds = 0;
            // Computes minutes within the hour and seconds within the minute; the
            // format-then-parse round trip returns the same number. For 301000 ms this gives 5
            // minutes and 1 second.
            minutes = Integer.parseInt(String.format("%d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))));
            seconds = Integer.parseInt(String.format( "%d",
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

            // Displays one second less than the time remaining, borrowing a minute when seconds
            // are 0. So 301000 ms shows 5:00, 125400 ms (2 min 5 s) shows 2:04, and 60500 ms (1
            // min 0 s) shows 0:59.
            if (seconds == 0) {
                minutes--;
                seconds = 59;
            } else {
                seconds--;
            }

            countDownMinText.setText("" + minutes);
            countDownSecondText.setText(seconds + "");

            // Whole minutes show only the minute labels, and minutes with seconds show both at
            // size 17. Under a minute only the seconds show, enlarged to 50. Below 1000 ms the
            // minute count becomes -1 and no branch matches.
            if (1 <= minutes && 0 == seconds) {
                countDownMinText.setVisibility(View.VISIBLE);
                minTextView.setVisibility(View.VISIBLE);
                minTextView2.setVisibility(View.VISIBLE);
                countDownSecondText.setVisibility(View.GONE);
                secondTextView.setVisibility(View.GONE);

            } else if (1 <= minutes && 1 <= seconds) {
                countDownMinText.setVisibility(View.VISIBLE);
                minTextView.setVisibility(View.VISIBLE);
                minTextView2.setVisibility(View.GONE);
                countDownSecondText.setVisibility(View.VISIBLE);
                secondTextView.setVisibility(View.VISIBLE);
                countDownSecondText.setTextSize(17.0f);
            } else if (0 == minutes && seconds >= 0) {
                countDownMinText.setVisibility(View.GONE);
                minTextView.setVisibility(View.GONE);
                minTextView2.setVisibility(View.GONE);
                countDownSecondText.setVisibility(View.VISIBLE);
                secondTextView.setVisibility(View.VISIBLE);
                countDownSecondText.setTextSize(50.0f);
            }

            // At 2000 ms or less the code counts as expired: the seconds are hidden, the timeout
            // message appears, check is disabled and resend is enabled.
            if (millisUntilFinished <= 2000) {
                timeoutTextView.setVisibility(View.VISIBLE);
                countDownSecondText.setVisibility(View.GONE);
                secondTextView.setVisibility(View.GONE);
                checkButton.setEnabled(false);
                resendLayout.setEnabled(true);
            }
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * 重發簡訊
     */
    public void resendCode() {
        // Every callback path below dismisses this dialog.
        progressDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("userID", extras.getString("userID"));

        // Maps the type to the server's func value. A type outside these lists sends userID alone,
        // with no func.
        if("CreateMemberStep1V3Activity".equals(extras.getString("type"))) {
            params.put("func", "register");
        } else if ("ForgetPassV3Activity".equals(extras.getString("type")) || "MemberChangePassActivity".equals(extras.getString("type")) || "MemberChangePassV3Activity".equals(extras.getString("type"))) {
            params.put("func", "password");
        }
        else if("MemberChangeAccountV3Activity".equals(extras.getString("type"))){
            params.put("func", "transfer");
            // The transfer code goes to the new account, so this put replaces the userID set above
            // with newUserID.
            params.put("userID", extras.getString("newUserID"));
        }
        RequestTask request = new RequestTask();
        request.execute("POST", "member/register/resendCode", "", params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try {
                    // A missing or non-integer code throws here and lands in the catch, which
                    // shows the generic system error.
                    int code = (Integer) response.get("code");
                    if (code == 1) {
                        // Success restores the state before the timeout: check enabled, timeout
                        // message hidden, seconds shown, and resend disabled until the new
                        // countdown nearly ends.
                        secondsLeft = 59;
                        checkButton.setEnabled(true);
                        timeoutTextView.setVisibility(View.GONE);
                        countDownSecondText.setVisibility(View.VISIBLE);
                        secondTextView.setVisibility(View.VISIBLE);
                        checkButton.setEnabled(true);
                        resendLayout.setEnabled(false);
                        Toast.makeText(GetOTPV3Activity.this, "已重新發送簡訊", Toast.LENGTH_SHORT).show();
                        // Clearing the boxes fires afterTextChanged with empty text, which moves
                        // no focus.
                        codeInput1.setText("");
                        codeInput2.setText("");
                        codeInput3.setText("");
                        codeInput4.setText("");
                        codeInput5.setText("");
                        codeInput6.setText("");


                        // The old timer is cancelled before the new one starts, so only one
                        // instance updates the labels.
                        countDownTimer.cancel();
                        countDownTimer = new ResendCountDownTimer(timeoutMillis, 1000);
                        countDownTimer.start();

                        // The new hint comes from the "data" map in the response.
                        String codeHint = String.valueOf(((Map) response.get("data")).get("hint"));
                        hintTextView.setText(codeHint);


                    } else {
                        globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, response.get("message").toString());
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after the success branch, the error branch and the catch alike.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {
                // On a session timeout, dismisses the progress dialog and shows the server's
                // message.
                progressDialog.dismiss();
                globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, response.get("message").toString());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Cancelling inside try keeps an exception here from skipping the receiver
            // unregistration below.
            countDownTimer.cancel();
        } catch (Exception err) {
        }

        // 關閉自動填入驗證碼服務
        if (smsReceiver != null) {
            // Pairs with the registration in initViews.
            unregisterReceiver(smsReceiver);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // 輸入一位後自動跳到下一格
        if (s.toString().length() > 0) {
            // All six boxes share this watcher, so comparing against each box's Editable tells
            // which one fired. Non-empty content moves focus to the next box, the last box stays
            // put, and deleting never moves back.
            if (s == codeInput1.getText()) {
                codeInput2.requestFocus();
                codeInput2.setCursorVisible(true);
            } else if (s == codeInput2.getText()) {
                codeInput3.requestFocus();
                codeInput3.setCursorVisible(true);
            } else if (s == codeInput3.getText()) {
                codeInput4.requestFocus();
                codeInput4.setCursorVisible(true);
            } else if (s == codeInput4.getText()) {
                codeInput5.requestFocus();
                codeInput5.setCursorVisible(true);
            } else if (s == codeInput5.getText()) {
                codeInput6.requestFocus();
                codeInput6.setCursorVisible(true);
            } else if (s == codeInput6.getText()) {
            }
        }
    }

    /**
     * Forgot-password posts the new password pair and the code without an access token. On
     * success, a one-button dialog sends the user to login.
     */
    public final void submitResetPassword() {
        progressDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("userID", extras.getString("userID"));
        // password and checkPassword come from the previous screen's extras.
        params.put("password", extras.getString("password"));
        params.put("checkPassword", extras.getString("checkPassword"));
        params.put("checkCode", code);

        RequestTask request = new RequestTask();
        request.execute("POST", "member/register/resetPassword", "", params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try {
                    int code = (Integer) response.get("code");
                    if (code == 1) {
                        // The success dialog has only an OK button and cannot be cancelled, so the
                        // user must confirm before moving on.
                        AlertDialog alertDialog = new AlertDialog.Builder(GetOTPV3Activity.this, R.style.errorDialog_v2).create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        final View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog.getWindow().setContentView(view);

                        TextView msg_textView = (TextView) view.findViewById(R.id.msg_textView);
                        msg_textView.setText("密碼重設成功請回登入頁進行登入");

                        LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
                        okBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                // CLEAR_TOP with SINGLE_TOP brings an existing login screen to the
                                // front and drops the screens above it, instead of stacking a new
                                // one; finish() then closes this screen.
                                startActivity(new Intent(GetOTPV3Activity.this, LoginV3Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                finish();
                            }
                        });
                    } else {
                        globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, response.get("message").toString());
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {
                // On a login timeout only the progress dialog is dismissed; no message is shown
                // here.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Password change sends the same fields as submitResetPassword, posted to the given url with
     * the caller's access token. Success and error handling match that method.
     */
    public final void postWithToken(String url, final String accessToken) {
        progressDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("userID", extras.getString("userID"));
        params.put("password", extras.getString("password"));
        params.put("checkPassword", extras.getString("checkPassword"));
        params.put("checkCode", code);

        RequestTask request = new RequestTask();
        request.execute("POST", url, accessToken, params, this.getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map<String, Object> response) {
                try {
                    int code = (Integer) response.get("code");
                    if (code == 1) {
                        AlertDialog alertDialog = new AlertDialog.Builder(GetOTPV3Activity.this, R.style.errorDialog_v2).create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        final View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog.getWindow().setContentView(view);

                        TextView msg_textView = (TextView) view.findViewById(R.id.msg_textView);
                        msg_textView.setText("密碼重設成功請回登入頁進行登入");

                        LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
                        okBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                startActivity(new Intent(GetOTPV3Activity.this, LoginV3Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                finish();
                            }
                        });
                    } else {
                        globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, response.get("message").toString());
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Account transfer sends the current and new user IDs, the password and the code with the
     * stored access token. On success the user is sent back to login.
     */
    public final void submitTransfer() {
        progressDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("userID", extras.getString("userID"));
        params.put("password", extras.getString("password"));
        params.put("newUserID", extras.getString("newUserID"));
        params.put("checkCode", code);
        final String accessToken = globalVariable.getStringPreference("access_token", this);

        RequestTask request = new RequestTask();
        request.execute("POST", "member/transferMember", accessToken, params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try {
                    int code = (Integer) response.get("code");
                    if (code == 1) {
                        AlertDialog alertDialog = new AlertDialog.Builder(GetOTPV3Activity.this, R.style.errorDialog_v2).create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        final View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog.getWindow().setContentView(view);
                        ((TextView) view.findViewById(R.id.msg_textView)).setText("帳號轉移成功請回登入頁進行登入");
                        ((LinearLayout) view.findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                startActivity(new Intent(GetOTPV3Activity.this, LoginV3Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                finish();
                            }
                        });
                    } else {
                        globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, response.get("message").toString());
                    }
                }  catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Registration check posts userID and the code under the key "code", not "checkCode".
     */
    public final void verifyRegisterCode() {
        progressDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("userID", extras.getString("userID"));
        params.put("code", code);
        RequestTask request = new RequestTask();
        request.execute("POST", "member/register/v2/checkRegisterCode", "", params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                // This local code shadows the field, so the field is reached below as
                // GetOTPV3Activity.this.code.
                int code = (Integer) response.get("code");
                if (code == 1) {
                    // The flow moves on only for the registration type. A success under any other
                    // type just dismisses the progress dialog.
                    if ("CreateMemberStep1V3Activity".equals(extras.getString("type"))) {
                        Intent intent = new Intent(GetOTPV3Activity.this, CreateMemberStep3V3Activity.class);
                        intent.putExtra("code", GetOTPV3Activity.this.code);
                        intent.putExtra("userID", extras.getString("userID"));
                        intent.putExtra("type", TAG);
                        // Optional profile fields are passed on only when the previous screen
                        // supplied them.
                        if (null != extras && extras.containsKey("username")) {
                            intent.putExtra("username", extras.getString("username"));
                        }
                        if (null != extras && extras.containsKey("email")) {
                            intent.putExtra("email", extras.getString("email"));
                        }
                        if (null != extras && extras.containsKey("idNumber")) {
                            intent.putExtra("idNumber", extras.getString("idNumber"));
                        }
                        startActivity(intent);

                        // finish() removes this screen, so pressing back from step 3 does not
                        // return to code entry.
                        finish();

                    }
                } else {
                    globalVariable.showSimpleErrorDialog(GetOTPV3Activity.this, response.get("message").toString());
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * =========================================
     *          自動填入驗證碼服務
     * =========================================
     */

    public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on SMS_RETRIEVED broadcasts with a SUCCESS status. The consent intent in
            // the extras asks the user to share the message, and the answer returns to
            // onActivityResult under request code 2.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    Intent messageIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    try {
                        // If no activity handles the consent intent, the exception is ignored and
                        // the user enters the code by hand.
                        startActivityForResult(messageIntent, 2);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the SMS consent screen started by smsReceiver; other codes go only to
        // super.
        switch (requestCode) {
            case 2:
                // If consent is declined, a different result code comes back and the boxes stay as
                // they are.
                if (resultCode == Activity.RESULT_OK) {
                    String str = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // The pattern takes the first run of exactly six digits standing alone, so
                    // longer digit runs are skipped. For example, "code 123456." fills the boxes
                    // with 1, 2, 3, 4, 5 and 6.
                    Pattern p = Pattern.compile("\\b\\d{6}\\b");
                    Matcher m = p.matcher(str);
                    if (m.find()) {
                        String smsCode = m.group();
                        // Each setText fires afterTextChanged, moving focus box by box until the
                        // sixth.
                        codeInput1.setText(smsCode.substring(0, 1));
                        codeInput2.setText(smsCode.substring(1, 2));
                        codeInput3.setText(smsCode.substring(2, 3));
                        codeInput4.setText(smsCode.substring(3, 4));
                        codeInput5.setText(smsCode.substring(4, 5));
                        codeInput6.setText(smsCode.substring(5, 6));
                    }
                }
                return;
        }
    }
}
