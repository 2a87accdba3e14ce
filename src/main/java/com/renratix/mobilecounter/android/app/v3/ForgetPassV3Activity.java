/*
 * Lets a user reset a forgotten password: the account, optionally prefilled from the "account"
 * extra, must be a mobile number, and the new password must pass isValidPassword and match its
 * confirmation. Once those checks pass, globalVariable.verifyIntegrity is called, and its success
 * callback runs submitPasswordReset, which posts the account and AES-encrypted passwords to the
 * reset endpoint. On a success code the user is sent to GetOTPV3Activity with the same values, the
 * server hint and this class's tag, and this screen finishes. Both steps share loadingDialog, and
 * MaxLengthFilter writes the shared toast field.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.security.AndroidAesUtil;
import unnamed.InputValidator;
import unnamed.SuccessCallback;

public class ForgetPassV3Activity extends BaseActivity implements View.OnClickListener,View.OnTouchListener{
        public static final String TAG = ForgetPassV3Activity.class.getSimpleName();
        public ImageView backButton;
        public EditText accountEditText,newPasswordEditText,newPasswordAgainEditText;
        public TextInputLayout accountLayout,newPasswordLayout,newPasswordAgainLayout;
    public static String getTag(){
        return TAG;
    }
        public LinearLayout getOtpButton,rootLayout;
        public Bundle extras;
        /**
         * Created by the MaxLengthFilter constructor and reused for every over-length warning.
         */
        public Toast toast = null;
        public Dialog loadingDialog;
        public GlobalVariable globalVariable;
        /**
         * Besides the 8 to 12 length and the letter and digit lookaheads, the (?!.*[\W]) lookahead
         * rejects any non-word character, so only letters, digits and underscore pass: "abc12345"
         * matches, "abcdefgh" fails for lack of a digit, and "abc1234!" fails on the punctuation.
         */
        private boolean isValidPassword(String password) {
                // 規則：8~12 碼、字元限定在 0x21 ~ 0x7e，須同時包含英文與數字
                String pattern = "^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$";
                return Pattern.matches(pattern, password);
        }
        /**
         * Must run after setContentView, since it looks up views; it also assigns globalVariable,
         * which onCreate uses right after.
         */
        private void initViews() {
                // 判斷是否有網路
                globalVariable = (GlobalVariable) this.getApplicationContext();
                globalVariable.isNetworkUnavailable(this);
                loadingDialog =globalVariable.createProgressDialog(this,loadingDialog);

                backButton =  findViewById(R.id.back_btn);
                backButton.setOnClickListener(this);

                accountEditText = findViewById(R.id.account_editText);
                accountLayout = findViewById(R.id.til_account);
                newPasswordLayout = findViewById(R.id.til_new_password);
                newPasswordAgainLayout = findViewById(R.id.til_new_password_again);

                extras = getIntent().getExtras();
                // When the screen is launched with an account, that account is copied into the
                // field and the field's end icon is hidden.
                if(extras != null && extras.containsKey("account")) {
                accountEditText.setText(extras.getString("account"));
                accountLayout.setEndIconVisible(false);
                }

                newPasswordEditText = findViewById(R.id.new_password_editText);
                newPasswordAgainEditText = findViewById(R.id.new_password_again_editText);

                getOtpButton = findViewById(R.id.get_otp_btn);
                getOtpButton.setOnClickListener(this);

                rootLayout = findViewById(R.id.root_layout);
                rootLayout.setOnTouchListener(this);

                // 密碼最大輸入12碼
                newPasswordEditText.setFilters(new InputFilter[] {
                        new MaxLengthFilter(13)
                });
        }

        @Override
        public void onClick(View view) {
                // Only back and the OTP button are handled; other ids do nothing.
                switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.get_otp_btn:
                String newPassword = newPasswordEditText.getText().toString();
                // Checks run in a fixed order and stop at the first failure, each marking and
                // focusing the offending input layout: empty account, non-mobile account, password
                // rule, then confirmation mismatch.
                if(accountEditText.getText().toString().length() == 0){
                    globalVariable.showInputErrorWithFocus(accountLayout,"帳號不可為空");
                }else{
                    if (!InputValidator
                            .isMobileNumber(accountEditText.getText().toString())
                    ){
                        globalVariable.showInputErrorWithFocus(accountLayout,"帳號格式錯誤");
                    }else if (!isValidPassword(newPasswordEditText.getText().toString())) {
                        globalVariable.showInputErrorWithFocus(newPasswordLayout,getResources().getString(R.string.pass_rule));
                    }else if (!newPasswordEditText.getText().toString().equals(newPasswordAgainEditText.getText().toString())) {
                        globalVariable.showInputErrorWithFocus(newPasswordAgainLayout,getResources().getString(R.string.pword_not_match));
                    }else {
                        // The spinner shows while integrity is verified; the success callback
                        // dismisses it, and submitPasswordReset shows it again at once for the
                        // request.
                        loadingDialog.show();
                        // Only a success callback is supplied, so submitPasswordReset runs only
                        // after verifyIntegrity reports success.
                        globalVariable.verifyIntegrity(this,"", new SuccessCallback() {
                            @Override
                            public void onSuccess(Map result) {
                                loadingDialog.dismiss();
                                submitPasswordReset();
                            }
                        });
                    }
                }
                break;

        }// end of onclick
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_forget_pass_v3);
        initViews();
        // Logged after initViews because globalVariable is assigned there.
        globalVariable.logFunctionEvent(ForgetPassV3Activity.this, "", "登入", "登入-忘記密碼");
        }

        @Override
        public void onResume() {
                super.onResume();
                // Records this activity as the current context on the shared application object
                // each time it comes back to the foreground.
                globalVariable.activityContext = this;
        }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(view);
                break;
            default:
                return false;
        }
        return false;
    }

        /**
         * Caps the length of the field it is set on, here only the new password, and shows the
         * shared warning toast when input is cut. The constructor stores one less than its
         * argument, so the 13 passed in initViews gives a 12-character limit.
         */
        public class MaxLengthFilter implements InputFilter {
                public int maxLength;
                public MaxLengthFilter(int maxLength) {
                        this.maxLength = maxLength - 1;
                        toast = Toast.makeText(ForgetPassV3Activity.this,
                                "密碼長度限8-12位數字及英文組合，請重新輸入", 1000);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                }

                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                        // 剩余可输入字符数
                        int leftLength = maxLength - (dest.length() - (dend - dstart));
                        int inLength = end - start;
                        // Any input larger than the room left triggers the toast, including typing
                        // into a full field.
                        if (leftLength < inLength) {
                                toast.show();
                        }
                        // Returning "" rejects the input, null accepts it unchanged, and a
                        // subsequence keeps only what fits: pasting "abcd" with 2 left inserts
                        // "ab".
                        if (leftLength <= 0) {
                                return "";
                        } else if (leftLength >= inLength) {
                                return null;
                        } else {
                                return source.subSequence(start, leftLength + start);
                        }
                }
        }
        /**
         * Sends the reset request with the account and both passwords encrypted through
         * AndroidAesUtil; the passwords are encrypted again separately for the next screen's
         * extras.
         */
        public final void submitPasswordReset() {
                // 顯示提交中
        loadingDialog.show();
        // 建立傳遞參數
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userID", accountEditText.getText().toString());
        params.put("password", AndroidAesUtil.encrypt(newPasswordEditText
                .getText().toString(), this, ""));
        params.put("checkPassword", AndroidAesUtil.encrypt(
                newPasswordAgainEditText.getText().toString(), this, ""));
        new RequestTask().execute("POST","member/register/resetPassword", "",
                params, getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            // The code must be an Integer; any other type, a missing message or a
                            // missing data map lands in the catch block, which shows the generic
                            // error dialog.
                            int returnCode = (int) result.get("code");
                            if (returnCode != 1) {
                                globalVariable.showSimpleErrorDialog(
                                        ForgetPassV3Activity.this,
                                        result.get("message").toString());
                            } else {
                                // String.valueOf turns a missing hint into the text "null" rather
                                // than throwing.
                                String hintString = String.valueOf(((Map)result.get("data")).get("hint"));
                                Intent intent = new Intent(
                                        ForgetPassV3Activity.this,
                                                GetOTPV3Activity.class)
                                        .putExtra("userID",
                                                accountEditText
                                                        .getText()
                                                        .toString())
                                        .putExtra(
                                                "password",
                                                AndroidAesUtil
                                                        .encrypt(newPasswordEditText
                                                                        .getText()
                                                                        .toString(),
                                                                ForgetPassV3Activity.this,
                                                                "")
                                        )
                                        .putExtra(
                                                "checkPassword",
                                                AndroidAesUtil
                                                        .encrypt(newPasswordAgainEditText
                                                                        .getText()
                                                                        .toString(),
                                                                ForgetPassV3Activity.this,
                                                                "")
                                        ).putExtra("hint",hintString)
                                        .putExtra("type",getTag());
                                // Finishing right after startActivity keeps this form off the back
                                // stack, so going back from the OTP screen does not return here.
                                startActivity(intent);
                                ForgetPassV3Activity.this.finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.showSimpleErrorDialog(
                                    ForgetPassV3Activity.this,
                                    getResources().getString(
                                            R.string.system_alert_dialog_error_title));
                        }
                        // 取消顯示提交中訊息
                        loadingDialog.dismiss();
                    }

                    // On a login timeout only the spinner is cleared, and the user stays on this
                    // screen with the input intact.
                    @Override
                    public void loginTimeOut(Map result) {
                        // 取消顯示提交中訊息
                        loadingDialog.dismiss();
                    }
                });
    }
}
