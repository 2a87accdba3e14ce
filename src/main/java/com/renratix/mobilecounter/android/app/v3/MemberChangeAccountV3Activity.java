/*
 * Lets a member move their account from one mobile number to another. The form takes the current
 * number, the password and the new number. onClick checks that none is empty and that the password
 * meets the 8–12 letter-and-digit rule. submitTransfer then checks both numbers' format and that
 * they differ, and posts to member/transferMember with the password encrypted. On success the
 * server's hint, the same three values and this class's tag as the type go to GetOTPV3Activity and
 * this screen closes; failures show the server message or a generic error in a dialog.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import unnamed.InputValidator;

public class MemberChangeAccountV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * The tag is sent as the "type" extra to the OTP screen, naming which flow started the
     * verification.
     */
    public static final String TAG = "MemberChangeAccountV3Activity";
    public static String getTag() { return TAG; }

    public GlobalVariable globalVariable;
    public Dialog progressDialog;

    public ImageView backButton;

    public LinearLayout sendButton, rootLayout;

    public EditText
            phoneNumberEditText,
            passwordEditText,
            newPhoneNumberEditText;

    public TextInputLayout
            phoneNumberLayout,
            passwordLayout,
            newPhoneNumberLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_account_v3);

        // initViews must run first because it assigns globalVariable; logging before it would
        // dereference a null field.
        initViews();
        globalVariable.logFunctionEvent(this, "Y", "會員專區", "會員專區-帳號轉移");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity as the current context in the shared GlobalVariable on every
        // resume, so it is refreshed when the user comes back from another screen.
        globalVariable.activityContext = this;
    }

    private void initViews()
    {
        globalVariable = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(this,progressDialog);

        rootLayout = findViewById(R.id.root_layout);
        rootLayout.setOnTouchListener(this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        phoneNumberEditText = findViewById(R.id.phone_number_editText);
        passwordEditText = findViewById(R.id.password_editText);
        newPhoneNumberEditText = findViewById(R.id.new_phone_number_editText);

        phoneNumberLayout = findViewById(R.id.til_phone_number);
        passwordLayout = findViewById(R.id.til_password);
        newPhoneNumberLayout = findViewById(R.id.til_new_phone_number);

        // For an active member the old number is read from the encrypted "mmMyKey" preference and
        // the field is locked with its end icon hidden, so the source account cannot be edited.
        if (globalVariable.isActive)
        {
            phoneNumberEditText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            phoneNumberEditText.setEnabled(false);
            phoneNumberLayout.setEndIconVisible(false);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                // matches("") is true only for an empty string, so whitespace-only input passes
                // here and is left to the later format checks.
                if (!phoneNumberEditText.getText().toString().matches("") &&
                        !passwordEditText.getText().toString().matches("") &&
                        !newPhoneNumberEditText.getText().toString().matches(""))
                {
                    if (isValidPassword(passwordEditText.getText().toString()))
                    {
                        submitTransfer();
                    }
                    else
                    {
                        globalVariable.showSimpleErrorDialog(this, getResources().getString(R.string.pass_rule));
                        // Only the password field is cleared when the rule fails; both numbers
                        // keep their text.
                        passwordEditText.setText("");
                    }
                }
                else
                {
                    globalVariable.showSimpleErrorDialog(this, getResources().getString(R.string.insert_error));
                }


                break;
        }
    }

    private void submitTransfer()
    {
        // Each check returns right after flagging its own field, so only the first problem shows:
        // an invalid old number hides any problem with the new one.
        if (!InputValidator.isMobileNumber(phoneNumberEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(phoneNumberLayout, "舊帳號(手機號碼）行動電話格式錯誤");
            return;
        }
        if (!InputValidator.isMobileNumber(newPhoneNumberEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(newPhoneNumberLayout, "新帳號(手機號碼）行動電話格式錯誤");
            return;
        }

        // Compares the raw text of two numbers that have both already passed the format check; an
        // exact match is refused.
        if (newPhoneNumberEditText.getText().toString().equals(phoneNumberEditText.getText().toString()))
        {
            globalVariable.showInputErrorWithFocus(newPhoneNumberLayout, "新帳號與原帳號相符，請重新輸入。");
            return;
        }

        // The spinner is shown before the request, and each callback dismisses it.
        progressDialog.show();
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("userID", phoneNumberEditText.getText().toString());
        // Only the password is encrypted; both numbers go as plain text, with the bearer token
        // read from the "access_token" preference.
        jsonParams.put("password", AndroidAesUtil.encrypt(passwordEditText.getText().toString(), this,""));
        jsonParams.put("newUserID", newPhoneNumberEditText.getText().toString());

        RequestTask apiRequest = new RequestTask();
        String access_token = globalVariable.getStringPreference("access_token", this);

        apiRequest.execute("POST", "member/transferMember", access_token, jsonParams, getApplicationContext(),new RequestTaskHandler(){
            //Response Data
            @Override
            public void onPostExecute(Map response) {
                getTag();
                response.toString();
                try
                {
                    // A missing code makes the unboxing in supCode==1 throw, and a missing data
                    // map throws on lookup; both land in the catch below, while a missing hint
                    // becomes the text "null" through String.valueOf.
                    Integer supCode = (Integer) response.get("code");

                    if (supCode==1) //成功
                    {
                        Map totalData = (Map) response.get("data");
                        String prompt = String.valueOf(totalData.get("hint"));

                        // The password is encrypted again for the extra, so the OTP screen gets it
                        // in the same form as the request body.
                        startActivity(new Intent(MemberChangeAccountV3Activity.this, GetOTPV3Activity.class)
                                .putExtra("userID", phoneNumberEditText.getText().toString())
                                .putExtra("password", AndroidAesUtil.encrypt(passwordEditText.getText().toString(), MemberChangeAccountV3Activity.this,""))
                                .putExtra("newUserID", newPhoneNumberEditText.getText().toString())
                                .putExtra("hint", prompt)
                                .putExtra("type", getTag()));

                        finish();
                    }
                    else
                    {
                        globalVariable.showSimpleErrorDialog(MemberChangeAccountV3Activity.this, response.get("message").toString());
                    }
                }
                catch (Exception e)
                {
                    globalVariable.showSimpleErrorDialog(MemberChangeAccountV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Placed after the try/catch, so the spinner closes on success, on a server error
                // and on an exception alike, even though finish() was already called on success.
                progressDialog.dismiss();
            }
            //Error
            @Override
            public void loginTimeOut(Map error) {
                // A timeout only closes the spinner; nothing is shown from here.
                progressDialog.dismiss();
            }
        });

    }

    /**
     * The pattern accepts only ASCII letters, digits and underscore, needs at least one letter and
     * one digit, and allows 8 to 12 characters: "abc12345" passes, "abcdefgh" fails for lacking a
     * digit, "abc!1234" fails on the symbol and "ab1" fails on length.
     */
    private boolean isValidPassword(String password)
    {
        // 密碼長度限制在8-12位數字及英文組合
        String regex = "^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId())
        {
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        // Returning false leaves the touch unconsumed, so hiding the keyboard does not stop other
        // handling of the event.
        return false;
    }
}
