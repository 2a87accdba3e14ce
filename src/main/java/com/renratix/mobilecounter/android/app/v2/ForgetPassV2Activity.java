/*
 * Collects an account and a new password, checks them on the device, then asks the server to start
 * a password reset and hands off to an OTP screen. onCreate builds the full-screen layout, and
 * declare wires the views and prefills the account from an "account" extra. Clicking get_otp_btn
 * runs the checks in order and calls getOTP only when all pass. getOTP posts the account and the
 * AndroidDesUtil-encrypted passwords; on success it forwards the same values, plus the server's
 * hint, to GetOTPV3Activity and finishes. The inner length filter and the activity share the toast
 * field, and both server callbacks dismiss the progress dialog.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.v3.GetOTPV3Activity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ForgetPassV2Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener {

    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public ImageView back_btn;
    public LinearLayout get_otp_btn, root_layout;
    public EditText account_editText, new_password_editText, new_password_again_editText;
    public TextInputLayout til_account, til_new_password, til_new_password_again;
    public Bundle bundle;

    /**
     * Shared with MaxTextLengthFilter: its constructor creates the toast and its filter method
     * shows it, so it stays null until declare installs the filter.
     */
    private Toast toast = null;

    /**
     * Also sent as the "type" extra to GetOTPV3Activity, so the OTP screen receives this class
     * name as a plain string.
     */
    private static final String TAG = "ForgetPassV2Activity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forget_pass_v2);
        declare();

        //for firebase
        globalVariable.logFunctionEvent(this, "", "登入", "登入-忘記密碼");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the foreground so the app-wide globalVariable points at this
        // activity; it relies on declare having set globalVariable in onCreate.
        globalVariable.activityContext = this;
    }

    private void declare() {
        // The application object is cast to GlobalVariable, so the app must use that class as its
        // Application or this cast throws.
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.isNetworkUnavailable(this);
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        account_editText = findViewById(R.id.account_editText);
        til_account = findViewById(R.id.til_account);
        til_new_password = findViewById(R.id.til_new_password);
        til_new_password_again = findViewById(R.id.til_new_password_again);

        bundle = getIntent().getExtras();
        // The field is prefilled and its end icon hidden only when the caller passes an account;
        // with no extras the field starts empty.
        if(bundle != null && bundle.containsKey("account")){
            account_editText.setText(bundle.getString("account"));
            til_account.setEndIconVisible(false);
        }

        new_password_editText = findViewById(R.id.new_password_editText);
        new_password_again_editText = findViewById(R.id.new_password_again_editText);
        get_otp_btn = findViewById(R.id.get_otp_btn);
        get_otp_btn.setOnClickListener(this);

        root_layout = findViewById(R.id.root_layout);
        root_layout.setOnTouchListener(this);


        // 8 + 5 is 13 and the filter subtracts one, so the new password field accepts at most 12
        // characters, the top of the 8 to 12 range that checkMyPword enforces; the confirmation
        // field gets no such filter.
        new_password_editText.setFilters(new InputFilter[] { new MaxTextLengthFilter(8 + 5)});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                finish();
                break;
            }
            case R.id.get_otp_btn: {
                new_password_editText.getText().toString();
                // Checks run in order and stop at the first failure, so only one field shows an
                // error at a time: empty account, account format, password rule, then a mismatch
                // between the two password fields.
                if (ApplyFormHelper.getTextLength(account_editText) == 0) {
                    globalVariable.showInputErrorWithFocus(til_account, "帳號不可為空");
                } else if (!ApplyFormHelper.isValidFormat(account_editText)) {
                    globalVariable.showInputErrorWithFocus(til_account, "帳號格式錯誤");
                } else if (!checkMyPword(new_password_editText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(til_new_password, getResources().getString(R.string.pass_rule));
                } else if (!new_password_editText.getText().toString().equals(new_password_again_editText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(til_new_password_again, getResources().getString(R.string.pword_not_match));
                } else {
                    getOTP();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void getOTP() {
        String apiName = "member/register/resetPassword";
        // The params map comes from ScreenSnippets.showThenNewParams, given the progress dialog
        // that both callbacks below dismiss.
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        ApplyFormHelper.putText(account_editText,
                params, "userID");
        // Both fields are encrypted through AndroidDesUtil with this activity as context; after
        // the equality check they hold the same text.
        params.put("password", AndroidDesUtil.encrypt(new_password_editText.getText().toString(), this));
        params.put("checkPassword", AndroidDesUtil.encrypt(new_password_again_editText.getText().toString(), this));
        new RequestTask().execute(
                "POST", apiName, "", params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> responseParams) {
                        try {
                            // A missing or non-integer code throws on this cast and lands in the
                            // catch, which shows the generic error title instead of a server
                            // message.
                            if ((int) (responseParams.get("code")) == 1) {
                                Map<String, Object> data = (Map<String, Object>) responseParams.get("data");
                                // String.valueOf turns a missing hint into the text "null" rather
                                // than throwing, but a missing data map throws and reaches the
                                // catch.
                                String hint = String.valueOf(data.get("hint"));
                                // The OTP screen gets the plain account, the two encrypted
                                // passwords, the hint and this class's tag, and this activity
                                // finishes so that going back does not return to the form.
                                startActivity(new Intent(ForgetPassV2Activity.this, GetOTPV3Activity.class)
                                        .putExtra("userID", account_editText.getText().toString())
                                        .putExtra("password", AndroidDesUtil.encrypt(new_password_editText.getText().toString(), ForgetPassV2Activity.this))
                                        .putExtra("checkPassword", AndroidDesUtil.encrypt(new_password_again_editText.getText().toString(), ForgetPassV2Activity.this))
                                        .putExtra("hint", hint)
                                        .putExtra("type", TAG));
                                finish();
                            } else {
                                globalVariable.showSimpleErrorDialog(ForgetPassV2Activity.this, responseParams.get("message").toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.showSimpleErrorDialog(ForgetPassV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Runs after the success, error and exception paths alike, because the
                        // catch handles any exception before reaching this line.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> responseParams) {
                        // On login timeout only the dialog is closed; no message or navigation
                        // happens here.
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Caps total text length by trimming typed or pasted text to the room left, and shows the
     * shared toast whenever input is cut.
     */
    public class MaxTextLengthFilter implements InputFilter {

        private int mMaxLength;

        public MaxTextLengthFilter(int maxLength) {
            // Stores one less than the given value, so the 13 passed in declare becomes a 12
            // character cap.
            mMaxLength = maxLength - 1;
            // Each construction replaces the activity's toast field; the message states the 8 to
            // 12 letter-and-digit rule, and the toast is centred below.
            toast = Toast.makeText(
                    ForgetPassV2Activity.this,
                    "密碼長度限8-12位數字及英文組合，請重新輸入",
                    1000
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        public CharSequence filter(CharSequence source,
                                   int start,
                                   int end,
                                   Spanned dest,
                                   int dstart,
                                   int dend)
        {
            // Room left is the cap minus the characters that remain once the replaced range is
            // removed. Example: with 10 characters in the field, no selection and "abcd" typed, 12
            // - (10 - 0) = 2, so the toast shows and only "ab" is kept.
            int maxAllowed = mMaxLength - (dest.length() - (dend - dstart));
            int inputLength = end - start;
            if (maxAllowed < inputLength) toast.show();
            // With no room, as in a full 12 character field, the input is dropped entirely;
            // returning null instead lets Android keep the source as typed.
            if (maxAllowed <= 0) {
                return "";
            } else if (maxAllowed >= inputLength) {
                return null;  // keep original
            } else {
                return source.subSequence(start, start + maxAllowed);
            }
        }
    }


    private boolean checkMyKey(String keyWord) {
        // Accepts 6 to 20 characters made only of word characters with at least one letter; the
        // first lookahead also rejects spaces and anything outside printable ASCII.
        String rule = "^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[A-Za-z]).{6,20}$";
        return Pattern.matches(rule, keyWord);
    }

    private boolean checkMyPword(String pword) {
        //有字母 至少一個 有數字 至少一個 英文數字(不分大小寫)
        String cond1, cond2, cond3, mycond;
        cond1 = "(?=.*[a-zA-Z])";
        cond2 = "(?=.*\\d)";
        cond3 = "(?!.*[\\W])";
        // The combined pattern requires printable ASCII only, no non-word characters (so letters,
        // digits and underscore), at least one letter, at least one digit, and 8 to 12 characters.
        // "abc12345" passes, "abcdefgh" fails for lacking a digit, and "abc 1234" fails on the
        // space.
        mycond = "^(?!.*[^\\x21-\\x7e])" + cond3 + cond1 + cond2 + ".{8,12}$";
        return Pattern.matches(mycond, pword);
    }

    private boolean checkInvoice(String invoice) {
        String rule;
        // Pattern.matches requires the whole string to match, so the 8 to 10 length bound holds
        // without anchors.
        rule = "[a-zA-z0-9]{8,10}";
        return Pattern.matches(rule, invoice);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the root background hides the keyboard; returning false leaves the event
        // unconsumed so normal touch handling continues.
        if (v.getId() == R.id.root_layout) {
            globalVariable.hideKeyboard(v);
        }
        return false;
    }

    /**
     * 密碼只顯示前兩個字元，其餘以星號取代
     */
    public class ChangeInputTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(final CharSequence source, final View view) {
            // Wraps the live text on each call, so the masked view follows the field content.
            return new PasswordCharSequence(source);
        }

        public class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            public PasswordCharSequence(final CharSequence source) {
                mSource = source;
            }

            @Override
            public int length() {
                return mSource.length();
            }

            @Override
            public char charAt(final int index) {
                // Only charAt masks: indexes 0 and 1 come from the source, every later index
                // returns '*', and length stays that of the source.
                return index < 2 ? mSource.charAt(index) : '*';
            }

            @Override
            public CharSequence subSequence(final int start, final int end) {
                // Returns the slice straight from the source, so callers that use subSequence see
                // the unmasked characters.
                return mSource.subSequence(start, end);
            }
        }
    }
}
