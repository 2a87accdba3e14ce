/*
 * Last input step of member registration. It pre-fills name, email and ID number from the
 * launching intent's extras. When the add button is tapped it validates the form in a fixed order,
 * then posts the registration to the create endpoint with both password fields encrypted. On a
 * success code it opens step 4 with userID and email, then finishes itself and every activity held
 * in the shared loginActivities list. The extras must carry code and userID, because these are
 * read only at submit time. A clickable span in the terms sentence opens the terms document loaded
 * from assets.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.PaymentWebActivity;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class CreateMemberStep3Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    public LinearLayout root_layout;
    public LinearLayout input_layout;
    public ImageView back_btn;

    public FrameLayout add_btn;
    public EditText name_editText, invitedCode_editText, password_editText, password_again_editText;

    public TextInputLayout til_name, til_id, til_mail, til_password, til_password_again, til_invitedCode;

    public CheckBox select_service_checkbox;
    public TextView select_service_textView;

    public Dialog progress_dialog;
    /**
     * Application object, set in declare(). Every handler dereferences it, so declare() must run
     * before any click, touch or resume callback.
     */
    public GlobalVariable globalVariable;
    private static final String TAG = CreateMemberStep3Activity.class.getSimpleName();
    /**
     * Intent extras, which can be null. declare() checks for null before each read, but
     * doCreateMember reads code and userID unguarded, so submitting needs extras.
     */
    public Bundle bundle;
    public EditText email_editText;
    public EditText id_editText;
    /**
     * One toast shared by the password length filter. Its constructor assigns this field, and
     * every overflow re-shows the same instance.
     */
    private Toast toast = null;

    /**
     * The lookaheads require only printable ASCII (0x21–0x7e, so no spaces), only word characters
     * (letters, digits, underscore), at least one letter and at least one digit, and a total
     * length of 8 to 12. For example, "abc12345" passes, "abcdefgh" fails for lack of a digit,
     * "abc 1234" fails on the space, and "abc_1234" passes because underscore counts as a word
     * character.
     */
    private boolean checkMyPword(String pword) {
        String regularExpression = "^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$";

        return Pattern.matches(regularExpression, pword);
    }

    /**
     * Runs after setContentView, because every findViewById here needs the inflated layout. The
     * global object is fetched before the progress dialog and touch listener, since both are built
     * through it.
     */
    private void declare() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        bundle = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        // The field is still null here. The helper's return value becomes the dialog that
        // doCreateMember's callbacks later dismiss.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);//Dialog init

        root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        input_layout = findViewById(R.id.input_layout);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        add_btn = findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);
        select_service_checkbox = findViewById(R.id.select_service_checkbox);
        select_service_textView = findViewById(R.id.select_service_textView);
        name_editText = findViewById(R.id.name_editText);
        email_editText = findViewById(R.id.email_editText);
        id_editText = findViewById(R.id.id_editText);
        password_editText = findViewById(R.id.password_editText);
        password_again_editText = findViewById(R.id.password_again_editText);
        invitedCode_editText = findViewById(R.id.invitedCode_editText);
        til_name = findViewById(R.id.til_name);

        til_id = findViewById(R.id.til_id);
        til_mail = findViewById(R.id.til_mail);
        til_password = findViewById(R.id.til_password);
        til_password_again = findViewById(R.id.til_password_again);
        til_invitedCode = findViewById(R.id.til_invitedCode);

        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mail.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_invitedCode.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        // Each extra is copied only if its key is present, so a missing key leaves that field as
        // the layout defines it.
        if (bundle != null && bundle.containsKey("username")) {
            name_editText.setText(bundle.getString("username"));
        }
        if (bundle != null && bundle.containsKey("email")) {
            email_editText.setText(bundle.getString("email"));
        }
        if (bundle != null && bundle.containsKey("idNumber")) {
            id_editText.setText(bundle.getString("idNumber"));
        }

        // The invited-code field and its note are shown only when this boolean resource is true.
        // doCreateMember sends the field's text whether or not it is shown.
        if (getResources().getBoolean(R.bool.isPointZoneSwitch)) {
            til_invitedCode.setVisibility(View.VISIBLE);

            TextView invitedCodeNote_textView = findViewById(R.id.invitedCodeNote_textView);
            invitedCodeNote_textView.setVisibility(View.VISIBLE);

        }

        // The filter is built with 13 but allows 12 characters, which matches the upper bound in
        // checkMyPword. The confirmation field gets no filter.
        password_editText.setFilters(new InputFilter[]{new MaxTextLengthFilter(13)});

        SpannableStringBuilder builder = new SpannableStringBuilder();
        String text1 = "我已詳閱並同意";
        builder.append(text1);

        String text2 = "使用條款與會員服務條款";
        builder.append(text2);

        // The span runs from the end of the first phrase to the end of the builder, so only the
        // second phrase is clickable and recoloured.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Reads the asset whose file name comes from a string resource and hands its
                // contents to the web screen as loadData. If opening or reading throws
                // IOException, the click opens nothing.
                try {
                    //get the text from txt file
                    String text_doc = globalVariable.readStreamToString(getAssets().open(getResources().getString(R.string.app_declare_doc)));

                    startActivity(new Intent(CreateMemberStep3Activity.this, PaymentWebActivity.class)
                            .putExtra("loadData", text_doc)
                            .putExtra("title", "使用條款與會員服務條款")
                    );
                } catch (IOException e) {
                    e.getMessage();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
        }, text1.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spannableString = new SpannableString(builder);

        select_service_textView.setText(spannableString);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod. Without this
        // line the terms link would be inert.
        select_service_textView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Called only from onClick after every validation passes. It collects the form and extras into
     * the parameter map returned by the helper, then sends one POST with the stored token.
     */
    private void doCreateMember() {
        Map<String, Object> paramMap = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

        String code = bundle.getString("code");
        String userID = bundle.getString("userID");
        String password = password_editText.getText().toString();
        String checkPassword = password_again_editText.getText().toString();
        String username = name_editText.getText().toString();
        String email = email_editText.getText().toString();
        String idNumber = id_editText.getText().toString();

        paramMap.put("code", code);
        paramMap.put("userID", userID);
        // Only the two password values are encrypted before sending. Name, email, ID number and
        // invited code go as plain text.
        paramMap.put("password", AndroidDesUtil.encrypt(password, this));
        paramMap.put("checkPassword", AndroidDesUtil.encrypt(checkPassword, this));
        paramMap.put("username", username);
        paramMap.put("email", email);
        paramMap.put("idNumber", idNumber);
        paramMap.put("invitedCode", invitedCode_editText.getText().toString());

        new RequestTask().execute("POST", "/member/register/v2/create", globalVariable.getStringPreference("token", CreateMemberStep3Activity.this), paramMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                TAG.toString();
                result.toString();
                try {
                    // The response code is unboxed as an int. A missing or non-integer code
                    // throws, and the catch below turns that into the generic error dialog.
                    if ((int) result.get("code") == 1) {
                        // 跳轉到完成註冊頁面
                        startActivity(new Intent(CreateMemberStep3Activity.this, CreateMemberStep4Activity.class)
                                .putExtra("userID", userID)
                                .putExtra("email", email)
                                .putExtra("type", TAG));
                        // The current screen finishes first. The loop then finishes each activity
                        // registered in loginActivities, so the earlier sign-up screens in that
                        // list close as well.
                        finish();

                        for (Object context : globalVariable.loginActivities) {
                            Activity activity = (Activity) context;
                            activity.finish();
                        }

                    } else {
                        // Any code other than 1 shows the server's message. If message is absent,
                        // the resulting exception falls to the generic error path.
                        globalVariable.showSimpleErrorDialog(CreateMemberStep3Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(CreateMemberStep3Activity.this, CreateMemberStep3Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after both the success and the failure branch, including the
                // caught-exception case, so the dialog is always dismissed once a response
                // arrives.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                // On timeout the only action is closing the dialog. No error is shown and the form
                // stays as entered.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Inner class so it can create the activity's toast with the activity as context. It caps the
     * field length and trims input that would overflow.
     */
    public class MaxTextLengthFilter implements InputFilter {
        private int mMaxLength;

        public MaxTextLengthFilter(int max) {
            // The limit stored is one less than the constructor argument, so new
            // MaxTextLengthFilter(13) allows 12 characters.
            mMaxLength = max - 1;
            toast = Toast.makeText(CreateMemberStep3Activity.this, "密碼長度限8-12位數字及英文組合，請重新輸入", 1000);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // keep is how many new characters fit after the replaced range is removed. For
            // example, with 11 characters present, no selection and a 3-character paste, keep is
            // 12 − 11 = 1 and lastInput is 3. The toast shows and only the first character is
            // inserted.
            int keep = mMaxLength - (dest.length() - (dend - dstart));
            int lastInput = end - start;
            if (keep < lastInput) {
                toast.show();
            }
            // When the field is already full (12 characters, with one typed and nothing replaced),
            // keep is 0. The empty string rejects the input entirely.
            if (keep <= 0) {
                return "";
            } else if (keep >= lastInput) {
                // Returning null tells the framework to accept the source unchanged.
                return null; // keep original
            } else {
                return source.subSequence(start, start + keep);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_member_v2_step3);
        //hide上方狀態、電池、資訊,螢幕則是全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called last so that the layout exists for findViewById and the extras can fill in the
        // fields.
        declare();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 點到外層版面時收起鍵盤
        switch (v.getId()) {
            case R.id.root_layout:
            case R.id.input_layout:
                globalVariable.hideKeyboard(v);
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so focus and click handling on the touched
        // view still happen after the keyboard is hidden.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Checks run top to bottom and stop at the first failure. Name, then ID, email, passwords,
        // password rule, password match and finally the terms checkbox are checked before any
        // request is sent.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.add_btn:
                if (ApplyFormHelper.getTextLength(name_editText) == 0) {
                    String toastMsg = "姓名不可為空";
                    globalVariable.showInputErrorWithFocus(til_name, toastMsg);

                } else if (!InputValidator.isLetterOrChinese(name_editText.getText().toString())) {
                    String toastMsg = "姓名需為中英文字";
                    globalVariable.showInputErrorWithFocus(til_name, toastMsg);

                } else if (!ApplyFormHelper.isEmpty(id_editText) && !GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
                    String toastMsg = "身分證檢核錯誤";
                    globalVariable.showInputErrorWithFocus(til_id, toastMsg);

                } else if (!ApplyFormHelper.isEmpty(email_editText) && !InputValidator.isValidEmail(email_editText.getText().toString())) {
                    String toastMsg = "Email格式錯誤";
                    globalVariable.showInputErrorWithFocus(til_mail, toastMsg);

                } else if (ApplyFormHelper.isEmptyText(password_editText, "") || ApplyFormHelper.isEmptyText(password_again_editText, "")) {
                    String toastMsg = "密碼長度不正確";
                    globalVariable.showInputErrorWithFocus(til_password, toastMsg);

                } else if (!checkMyPword(password_editText.getText().toString())) {
                    // A password that fails the pattern is cleared before the rule message is
                    // shown. The confirmation field keeps its text.
                    password_editText.setText("");
                    globalVariable.showInputErrorWithFocus(til_password, getResources().getString(R.string.pass_rule));

                } else if (!password_editText.getText().toString().equals(password_again_editText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(til_password_again, getResources().getString(R.string.pword_not_match));

                } else if (!select_service_checkbox.isChecked()) {
                    globalVariable.showSimpleErrorDialog(this, "尚未同意服務條款");

                } else {
                    doCreateMember();
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume rather than once in onCreate, so the shared context follows this
        // screen whenever it returns to the front.
        globalVariable.activityContext = this;//將該Activity的Context傳遞給globalValue
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
