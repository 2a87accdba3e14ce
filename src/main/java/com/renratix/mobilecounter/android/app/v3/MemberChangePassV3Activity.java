/*
 * Lets a logged-in member set a new password, followed by an OTP step. The old password is
 * compared on the device with the value read from the encrypted "mmMypword" preference. Both new
 * entries must then meet the 8–12 letter-and-digit rule and match before submitPasswordReset posts
 * them, encrypted, to member/resetPassword. On success the server's hint, the stored account
 * number, both encrypted passwords and this class's tag go to GetOTPV3Activity and the screen
 * closes. An inner input filter caps the new-password field at 12 characters and warns with a
 * toast when typing or pasting would pass that limit.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.security.AndroidAesUtil;

public class MemberChangePassV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG = "MemberChangePassV3Activity";
    /**
     * getTag supplies the "type" extra sent to the OTP screen.
     */
    public static String getTag() { return TAG; }

    public GlobalVariable globalVariable;
    public Bundle extras;
    public Dialog loadingDialog;

    public ImageView backButton;

    public LinearLayout
            getOtpButton,
            rootLayout;

    public EditText
            oldPasswordEditText,
            newPasswordEditText,
            newPasswordAgainEditText;

    public TextInputLayout
            oldPasswordLayout,
            newPasswordLayout,
            newPasswordAgainLayout;

    /**
     * Assigned by PasswordLengthFilter's constructor, so it stays null until initViews installs
     * that filter.
     */
    public Toast toast = null;//密碼字數最大不能大於12位

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_edit_pass_v3);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the shared current-context reference in GlobalVariable each time this screen
        // comes back to the front.
        globalVariable.activityContext = this;
    }

    /**
     * Same rule as the account-transfer screen: "Pass_word1" passes (ten characters, letters, a
     * digit and an underscore), while "password 1" fails on the space and "12345678" fails for
     * lacking a letter.
     */
    private boolean isValidPassword(String password)
    {
        // 密碼長度限制在8-12位數字及英文組合
        String regex = "^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    private void initViews()
    {
        globalVariable = (GlobalVariable) (this.getApplicationContext());
        globalVariable.isNetworkUnavailable(this);
        loadingDialog = globalVariable.createProgressDialog(this,loadingDialog);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        oldPasswordEditText = findViewById(R.id.password_editText);
        extras = getIntent().getExtras();

        newPasswordEditText = findViewById(R.id.new_password_editText);
        newPasswordAgainEditText = findViewById(R.id.new_password_again_editText);

        oldPasswordLayout = findViewById(R.id.til_password);
        newPasswordLayout = findViewById(R.id.til_new_password);
        newPasswordAgainLayout = findViewById(R.id.til_new_password_again);

        // Gives screen readers separate labels for the show-password icons of the two new-password
        // fields.
        newPasswordLayout.setEndIconContentDescription("新密碼欄位之顯示密碼按鈕");
        newPasswordAgainLayout.setEndIconContentDescription("再次輸入新密碼欄位之密碼顯示");

        getOtpButton = findViewById(R.id.get_otp_btn);
        getOtpButton.setOnClickListener(this);

        rootLayout = findViewById(R.id.root_layout);
        rootLayout.setOnTouchListener(this);

        // 12 + 1 is passed because the constructor subtracts one, so the real cap is 12; only the
        // first new-password field gets this filter, and the repeat field is limited only by the
        // rule check on submit.
        newPasswordEditText.setFilters(new InputFilter[]{new PasswordLengthFilter(12 + 1)});
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.back_btn:
                finish();
                break;
            case R.id.get_otp_btn:
                String newPassword = newPasswordEditText.getText().toString();

                //檢查舊密碼正確否
                String mmMypword=globalVariable.getEncryptedPreference("mmMypword", this, true);
                // The entry is compared with the value read back from the encrypted preference, so
                // a wrong old password stops here before any request is made.
                if (!oldPasswordEditText.getText().toString().equals(mmMypword))
                {
                    globalVariable.showInputErrorWithFocus(oldPasswordLayout, "舊密碼不正確");
                    return;
                }

                // The checks run in a fixed order (old password, new, repeat, match) and each
                // returns after flagging its field, so only the first error shows.
                if (!isValidPassword(newPasswordEditText.getText().toString()))
                {
                                globalVariable.showInputErrorWithFocus(newPasswordLayout, getResources().getString(R.string.pass_rule));
                    return;
                }

                if (!isValidPassword(newPasswordAgainEditText.getText().toString()))
                {
                    globalVariable.showInputErrorWithFocus(newPasswordAgainLayout, getResources().getString(R.string.pass_rule));
                    return;
                }

                // Equality is tested last, so two different passwords that each meet the rule get
                // the mismatch message on the repeat field.
                if (!newPasswordEditText.getText().toString().equals(newPasswordAgainEditText.getText().toString()))
                {
                    globalVariable.showInputErrorWithFocus(newPasswordAgainLayout, getResources().getString(R.string.pword_not_match));
                    return;
                }

                submitPasswordReset();
                break;
        }
    }

    private void submitPasswordReset() {
        loadingDialog.show();

        Map<String, String> jsonParams = new HashMap<>();
        // Both the new password and its repeat are encrypted before sending, and only these two
        // values go in the body; the account is given by the access token.
        jsonParams.put("password", AndroidAesUtil.encrypt(newPasswordEditText.getText().toString(), this,""));
        jsonParams.put("checkPassword", AndroidAesUtil.encrypt(newPasswordAgainEditText.getText().toString(), this,""));

        RequestTask apiRequest = new RequestTask();
        String access_token = globalVariable.getStringPreference("access_token", this);

        apiRequest.execute("POST", "member/resetPassword", access_token, jsonParams, getApplicationContext(),new RequestTaskHandler(){
            //Response Data
            @Override
            public void onPostExecute(Map response) {
                try
                {
                    // As on the transfer screen, a missing code or data map throws into the catch,
                    // which here also prints the stack trace.
                    Integer supCode = (Integer) response.get("code");

                    if (supCode==1) //成功
                    {
                        Map totalData = (Map) response.get("data");
                        String prompt = String.valueOf(totalData.get("hint"));

                        startActivity(new Intent(MemberChangePassV3Activity.this, GetOTPV3Activity.class)
                                .putExtra("userID", globalVariable.getEncryptedPreference("mmMyKey", MemberChangePassV3Activity.this, true))
                                .putExtra("password", AndroidAesUtil.encrypt(newPasswordEditText.getText().toString(), MemberChangePassV3Activity.this,""))
                                .putExtra("checkPassword", AndroidAesUtil.encrypt(newPasswordAgainEditText.getText().toString(), MemberChangePassV3Activity.this,""))
                                .putExtra("hint", prompt)
                                .putExtra("type", getTag()));
                        finish();
                    }
                    else
                    {
                        globalVariable.showSimpleErrorDialog(MemberChangePassV3Activity.this, response.get("message").toString());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    globalVariable.showSimpleErrorDialog(MemberChangePassV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Runs after either branch or the catch, so the spinner always closes; the timeout
                // callback below only closes it.
                loadingDialog.dismiss();
            }
            //Error
            @Override
            public void loginTimeOut(Map error) {
                loadingDialog.dismiss();
            }
        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId())
        {
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        return false;
    }

    /**
     * An inner, non-static class, so it can build its toast with the activity and store it in the
     * activity's toast field.
     */
    public class PasswordLengthFilter implements InputFilter {
        public int maxLength;

        public PasswordLengthFilter(int maxLength) {
            // The argument is one more than the real limit, so 13 becomes a cap of 12 characters.
            this.maxLength = maxLength - 1;//實際長度
            toast = Toast.makeText(MemberChangePassV3Activity.this, "密碼長度限8-12位數字及英文組合，請重新輸入", 1000);
            toast.setGravity(Gravity.CENTER, 0, 0);

        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            //num為該次輸入允許的最大長度

            int num = maxLength - (dest.length() - (dend - dstart));
            // num is the room left once dest's range dstart..dend is replaced; with 10 characters
            // present and "xyz" typed at the end, num = 12 - 10 = 2, which is less than 3, so the
            // toast shows.
            if (num < (end - start))
            {
                toast.show();
            }

            // With 12 characters present and nothing selected, num is 0 and the empty string
            // rejects the whole input.
            if (num <= 0) {
                return "";
            }

            if (num >= end - start){
                // Returning null tells the framework to keep the source unchanged, which happens
                // whenever it fits.
                return null;
            }

            // Keeps the first num characters of the source; in the example above only "xy" is
            // inserted, filling the field to exactly 12.
            return source.subSequence(start, num + start);
        }
    }


}
