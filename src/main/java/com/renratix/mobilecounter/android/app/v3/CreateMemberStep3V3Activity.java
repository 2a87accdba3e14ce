/*
 * Collects a new member's name, optional ID number, optional email, password with confirmation and
 * optional invitation code, and posts them to member/register/v2/create once the add button's
 * checks all pass. onCreate sets the layout and then initViews wires the views, prefills name,
 * email and ID from the previous screen's extras, builds a clickable terms sentence and calls
 * loadTermsLink, which may replace termsUrl with a link fetched from the server. The scan button
 * opens ScanV3Activity for a result that onActivityResult writes into the invitation code field.
 * register forwards the code and userID extras with the form values; on success control moves to
 * step 4 and every activity held in globalVariable.loginActivities is finished.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.security.AndroidAesUtil;
import unnamed.InputValidator;
import androidx.core.app.ActivityCompat;

public class CreateMemberStep3V3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {

    /**
     * 類別名稱
     */
    public static final String TAG = CreateMemberStep3V3Activity.class.getSimpleName();
    /**
     * Default address opened by the terms span; loadTermsLink overwrites it when the server
     * returns a matching entry, so a tap before that request completes opens this default.
     */
    public String termsUrl = "https://www.utility.example/2289/2290/2321/3727/normalPost";
    /**
     * 資料
     */
    public Bundle extras;

    /**
     * Dialog
     */
    public Dialog loadingDialog;

    /**
     * 自定義類別
     */
    public GlobalVariable globalVariable;

    /**
     * UI
     */
    public LinearLayout root_layout, inputLayout;
    public TextInputLayout til_name, til_id, til_mail, til_password, til_password_again, til_invitedCode;
    public EditText nameEditText, emailEditText, idEditText, passwordEditText, passwordAgainEditText,
            invitedCodeEditText;
    public CheckBox serviceCheckBox;
    public FrameLayout add_btn;
    public ImageView back_btn;
    public ImageView add_scan_btn;

    /**
     * Single toast shared with MaxLengthFilter; the filter's constructor creates it, so it stays
     * null until initViews installs the filter on the password field.
     */
    public Toast toast=null;
    /**
     * Request code that onActivityResult compares against to recognise the scanner's reply.
     */
    public static int scanRequestCode = 1002;
    public TextView serviceTextView;

    /**
     * Must run after setContentView, since every findViewById here depends on that layout; it also
     * sets extras and globalVariable, which onResume, onClick and register read later.
     */
    private void initViews() {
        //收起鍵盤
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //取得上一頁資料
        extras = getIntent().getExtras();

        //取得項目
        globalVariable = (GlobalVariable) getApplicationContext();
        //初始ProgressDialog
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        inputLayout = findViewById(R.id.input_layout);

        //物件
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        add_btn = findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);
        serviceCheckBox = findViewById(R.id.select_service_checkbox);
        serviceTextView = findViewById(R.id.select_service_textView);

        nameEditText = findViewById(R.id.name_editText);
        emailEditText = findViewById(R.id.email_editText);
        idEditText = findViewById(R.id.id_editText);
        passwordEditText = findViewById(R.id.password_editText);
        passwordAgainEditText = findViewById(R.id.password_again_editText);
        invitedCodeEditText = findViewById(R.id.invitedCode_editText);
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
        // Only keys present in the bundle are copied; absent keys leave their field empty, and a
        // null bundle skips all three.
        if (extras != null) {
            if (extras.containsKey("username")) {
                nameEditText.setText(extras.getString("username"));
            }
            if (extras.containsKey("email")) {
                emailEditText.setText(extras.getString("email"));
            }
            if (extras.containsKey("idNumber")) {
                idEditText.setText(extras.getString("idNumber"));
            }
        }
        // MaxLengthFilter subtracts one from its argument, so 13 caps the password field at 12
        // characters, the top of the 8 to 12 range that isValidPassword accepts.
        passwordEditText.setFilters(new InputFilter[]{new MaxLengthFilter(13)});
        SpannableStringBuilder styledText = new SpannableStringBuilder();
        styledText.append("我已詳閱並同意");
        styledText.append("使用條款與會員服務條款");
        // The span runs from index 7, the length of the seven-character lead-in appended first, to
        // the end of the text, so only the terms phrase is clickable and drawn in default_green.
        styledText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // termsUrl is read when the span is tapped, not when it is built, so a link loaded
                // later by loadTermsLink is the one opened.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 7, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable spannedText = new SpannableString(styledText);
        serviceTextView.setText(spannedText);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the styled
        // text shows but does not react.
        serviceTextView.setMovementMethod(LinkMovementMethod.getInstance());
        add_scan_btn=findViewById(R.id.add_scan_btn);
        add_scan_btn.setOnClickListener(this);
        // Called last because it shows loadingDialog at once, which must already have been created
        // above.
        loadTermsLink();


    }


    /**
     * Posts to common/webLink/home with the stored access_token and an empty parameter map, then
     * searches the returned data list for the entry whose id reads 129 and copies that entry's
     * link into termsUrl. Both callbacks dismiss the loading dialog.
     */
    private void loadTermsLink() {
        loadingDialog.show();


        final String action = "common/webLink/home";
        final HashMap<String, String> params = new HashMap<>();


        // 建立 ApiRequest 實例並執行異步請求
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", action, globalVariable.getStringPreference("access_token", this), params, this.getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            // A missing code, or a data value that is not an ArrayList, throws
                            // here or in the loop, is caught, and leaves termsUrl unchanged; the
                            // dialog is still dismissed after the try block.
                            int code = ((Integer) result.get("code")).intValue();
                            if (code == 1) {
                                ArrayList list = (ArrayList) result.get("data");
                                Map map = null;
                                for (Object count : list) {
                                    map = ((Map) count);
                                    // String.valueOf lets the id match whether it arrived as an
                                    // Integer or a String; the loop stops at the first match, so
                                    // later duplicates are ignored.
                                    if ("129".equals(String.valueOf(((Map) map).get("id")))) {
                                        termsUrl = String.valueOf(((Map) map).get("link"));
                                        break;
                                    }
                                }
                            }


                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map error) {
                        // 错误处理逻辑
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * With camera permission it starts ScanV3Activity tagged invitedCode_return and waits on
     * scanRequestCode; without it, it only asks for the CAMERA permission with request code 1 and
     * does not start the scanner.
     */
    private void openScanner() {
        if (globalVariable.hasCameraPermission()) {
            Intent intent=new Intent(CreateMemberStep3V3Activity.this, ScanV3Activity.class).
                    putExtra("type","invitedCode_return");
            startActivityForResult(intent,scanRequestCode);
        }else{
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    1
            );
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scanner's reply with RESULT_OK is used, and its rawResult string replaces
        // whatever invitation code was already typed.
        if (requestCode == scanRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                String SDATA = bundle.getString("rawResult");
                invitedCodeEditText.setText(SDATA);
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Checks run in this order and stop at the first failure: name present, name of
            // letters or Chinese only, ID number valid if given, email valid if given, both
            // password fields filled, password rule, both passwords equal, then the terms
            // checkbox. register runs only when every check passes, and each failure focuses its
            // field or shows a dialog.
            case R.id.add_btn:
                if (nameEditText.getText().toString().length() == 0) {
                    globalVariable.showInputErrorWithFocus(til_name, "姓名不可為空");
                } else if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(til_name, "姓名需為中英文字");
                } else if (!TextUtils.isEmpty(idEditText.getText().toString()) && !GlobalVariable.isValidIdNumber(idEditText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
                } else if (!TextUtils.isEmpty(emailEditText.getText().toString()) && !InputValidator.isValidEmail(emailEditText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(til_mail, "Email格式錯誤");
                } else if (!passwordEditText.getText().toString().matches("") &&
                        !passwordAgainEditText.getText().toString().matches("") ) {
                    if (!isValidPassword(passwordEditText.getText().toString())) {
                        // A password breaking the rule is cleared before the error shows, while
                        // the confirmation field keeps its text.
                        passwordEditText.setText("");
                        globalVariable.showInputErrorWithFocus(til_password, getResources().getString(R.string.pass_rule));
                    } else {
                        //檢查兩次密碼是否相同
                        if (!passwordEditText.getText().toString().equals(passwordAgainEditText.getText().toString())) {
                            globalVariable.showInputErrorWithFocus(til_password_again, getResources().getString(R.string.pword_not_match));
                        } else {
                            if(!serviceCheckBox.isChecked()) {
                                globalVariable.showSimpleErrorDialog(this, "尚未同意服務條款");
                            }else{
                                register();
                            }
                        }
                    }
                } else{
                    globalVariable.showInputErrorWithFocus(til_password, "密碼長度不正確");
                }
                break;
            case R.id.add_scan_btn:
                openScanner();
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_member_v2_step3_v3);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume so globalVariable.activityContext points at this activity whenever
        // it returns to the front.
        globalVariable.activityContext = this;
    }

    /**
     * Returns false so hiding the keyboard never consumes the touch and the touched view still
     * handles it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(view);
                break;
            case R.id.input_layout:
                globalVariable.hideKeyboard(view);
                break;
        }
        return false;
    }

    // 密碼規則：8-12位數字及英文組合
    public final boolean isValidPassword(String password) {
        // The first lookahead rejects any character outside printable ASCII 0x21 to 0x7E, so a
        // space fails; the second rejects any non-word character, leaving letters, digits and
        // underscore; the next two require at least one letter and one digit; the length must be 8
        // to 12. For example abc12345 passes, abcdefgh fails for lacking a digit, and abc 1234
        // fails on the space.
        String passwordPattern = "^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$";
        return Pattern.matches(passwordPattern, password);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Builds the request from the code and userID extras plus the form fields, runs both passwords
     * through AndroidAesUtil.encrypt and posts with the stored token preference. extras is read
     * without a null check, so this relies on the previous screen having passed a bundle.
     */
    public final void register() {
        loadingDialog.show();
        final String action = "member/register/v2/create";
        final HashMap<String, String> params = new HashMap<>();

        String code = extras.getString("code");
        String userId = extras.getString("userID");
        String password = passwordEditText.getText().toString();
        String checkPassword = passwordAgainEditText.getText().toString();
        String username = nameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String idNumber = idEditText.getText().toString();


        params.put("code", code);
        params.put("userID", userId);
        params.put("password", AndroidAesUtil.encrypt(password,this,""));
        params.put("checkPassword", AndroidAesUtil.encrypt(checkPassword,this,""));
        params.put("username", username);
        params.put("email", email);
        // Optional fields left blank are sent as empty strings rather than left out of the map.
        params.put("idNumber", idNumber);
        params.put("invitedCode",invitedCodeEditText.getText().toString());
        // 建立 ApiRequest 實例並執行異步請求
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", action, globalVariable.getStringPreference("token", this), params, this.getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            int code = ((Integer) result.get("code")).intValue();
                            if (code == 1) {
                                // On code 1, step 4 receives userID, email and this class's TAG as
                                // type; this activity then finishes, and each object in
                                // loginActivities is cast to Activity and finished too.
                                Intent intent = new Intent(CreateMemberStep3V3Activity.this, CreateMemberStep4V3Activity.class);
                                intent.putExtra("userID", userId);
                                intent.putExtra("email", email);
                                intent.putExtra("type", TAG);
                                startActivity(intent);
                                finish();
                                for (Object context : globalVariable.loginActivities) {
                                    ((Activity) context).finish();
                                }

                            } else {
                                // Any other code shows the server's message; a missing message
                                // throws and lands in the generic error dialog below.
                                globalVariable.showSimpleErrorDialog(CreateMemberStep3V3Activity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            // Any exception while handling the result, including a missing code,
                            // shows the generic error title; the dialog is dismissed after either
                            // path.
                            globalVariable.showSimpleErrorDialog(CreateMemberStep3V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        loadingDialog.dismiss();
                    }

                    // A timeout only dismisses the dialog, leaving the form as entered.
                    @Override
                    public void loginTimeOut(Map error) {
                        // 错误处理逻辑
                        loadingDialog.dismiss();
                    }
                });
    }

    // 自定义输入过滤器，用于限制输入框的最大长度
    public class MaxLengthFilter implements InputFilter {
        /**
         * Holds one less than the constructor argument and is used by filter as the largest
         * allowed total length.
         */
        public int maxLength;

        /**
         * Also creates the shared toast, centred on screen, which filter shows whenever input gets
         * cut.
         */
        public MaxLengthFilter(int maxLength) {
            this.maxLength = maxLength-1;
            toast=Toast.makeText(CreateMemberStep3V3Activity.this, "密碼長度限8-12位數字及英文組合，請重新輸入", 1000);

            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // keep is how many new characters fit: the limit minus the text that remains once the
            // replaced range is removed. With maxLength 12, 10 characters present and nothing
            // selected, keep is 2; pasting 5 characters shows the toast and inserts only the first
            // 2.
            int keep = maxLength - (dest.length() - (dend - dstart));
            if(keep<end-start) {
                toast.show();
            }
            // An empty string rejects the input entirely, null accepts the source unchanged, and a
            // subsequence keeps only what fits.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null;
            } else {
                return source.subSequence(start, start + keep);
            }
        }
    }

}
