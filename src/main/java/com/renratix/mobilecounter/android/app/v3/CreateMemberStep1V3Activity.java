/*
 * Runs the first registration screen. The user enters a mobile number, which is checked for
 * emptiness and format and then confirmed in a dialog that highlights it. It then passes an
 * integrity check before a register-code request is posted. A successful reply opens
 * GetOTPV3Activity with the number, a server hint and any username, email or ID number from the
 * launching intent. A separate lookup posts the number to a member-existence endpoint and reacts
 * to new, TPPIP or old members. Both requests share one progress dialog and the globalVariable set
 * in initViews, so initViews must run before any listener fires.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import unnamed.SuccessCallback;

public class CreateMemberStep1V3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    public static final String TAG = "CreateMemberStep1V3Activity";

    /**
     * Application object cast from getApplicationContext in initViews; dialogs, preferences,
     * logging, keyboard handling and dp conversion on this screen all go through it.
     */
    public GlobalVariable globalVariable;
    /**
     * Built once by the application helper and reused by the confirmation flow and both network
     * requests.
     */
    public Dialog progressDialog;

    /**
     * Extras of the launching intent, possibly null; read for a prefilled phone number and later
     * forwarded to the OTP screen.
     */
    public Bundle intentExtras;
    /**
     * Filled by checkUserExists with the server's oldMemberData map when the number is flagged old
     * but neither new nor TPPIP.
     */
    public Map oldMemberData;

    // UI references.
    public ImageView backButton;
    public RelativeLayout mainLayout;
    public TextInputLayout accountInputLayout;
    public EditText phoneNumberEditText;
    public FrameLayout sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_member_v2_step1_v3);

        // initViews is what assigns globalVariable, so it must run before the logging call below
        // or that call would dereference null.
        initViews();

        globalVariable.logFunctionEvent(this, "", "登入", "登入-我要註冊");
    }

    private void initViews() {
        // Keeps the soft keyboard hidden when the screen opens, even if the phone field is
        // prefilled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // 拿 Intent 跳轉過來之類型
        intentExtras = getIntent().getExtras();

        // 準備globalVariable
        globalVariable = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(CreateMemberStep1V3Activity.this, progressDialog);

        // Clearing before adding leaves this activity as the only entry in the shared login
        // activity list.
        globalVariable.loginActivities.clear();
        globalVariable.loginActivities.add(CreateMemberStep1V3Activity.this);

        // 關閉鍵盤
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        backButton = (ImageView) findViewById(R.id.back_btn);

        accountInputLayout = (TextInputLayout) findViewById(R.id.til_account);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        // Posted so it runs after the layout is attached; the minimum height is then derived from
        // the screen width.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                int w = globalVariable.getScreenWidthPixels(CreateMemberStep1V3Activity.this);
                // Multiplying before dividing keeps integer precision: a 1080-pixel width gives
                // 1080 * 1096 / 785 = 1507 pixels after truncation.
                int h = w * 1096 / 785;
                mainLayout.setMinimumHeight(h);
            }
        });

        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_editText);

        sendButton = (FrameLayout) findViewById(R.id.send_btn);

        // 解析從extras拋來的東西
        if (intentExtras != null && intentExtras.containsKey("phone_number")) {
            phoneNumberEditText.setText(intentExtras.getString("phone_number"));
        }

        // set listeners
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs the lookup only when the changed Editable hashes the same as the phone field's
        // current text.
        if (editable.hashCode() == phoneNumberEditText.getText().hashCode()) {
            validatePhoneAndCheck();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                // An empty number and one failing InputValidator.isMobileNumber show the same
                // inline error and stop here; only a passing number reaches the confirmation
                // dialog.
                if (phoneNumberEditText.getText().toString().length() == 0) {
                    globalVariable.showInputErrorWithFocus(accountInputLayout, "手機號碼不正確");
                } else if (!InputValidator.isMobileNumber(phoneNumberEditText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(accountInputLayout, "手機號碼不正確");
                } else {
                    // Material 提示Dialog
                    //prepare ssb
                    SpannableStringBuilder ssb = new SpannableStringBuilder();

                    //prepare colou span
                    ForegroundColorSpan _fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));

                    //prepare text
                    String firstSentence = "我們將發送驗證碼至" + phoneNumberEditText.getText().toString() + "，請確認是否為本人手機號碼。";
                    ssb.append(firstSentence);
                    String targetText = phoneNumberEditText.getText().toString();
                    // The fixed prefix contains no digits, so indexOf lands right after it: for
                    // 0912345678 the span covers characters 9 up to 19, enlarged 1.2 times and
                    // coloured.
                    int start = firstSentence.indexOf(targetText);
                    //set size
                    ssb.setSpan(new RelativeSizeSpan(1.2f), start, start + targetText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    //set color
                    ssb.setSpan(_fgcspan, start, start + targetText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Copies the builder into an immutable spannable carrying the same spans for
                    // the message view.
                    SpannableString ss = new SpannableString(ssb);

                    AlertDialog.Builder alerBbuilder = new AlertDialog.Builder(CreateMemberStep1V3Activity.this, R.style.errorDialog_v2);
                    final AlertDialog dialog = alerBbuilder.create();
                    // Not cancelable, so back or an outside tap cannot close it; only the two
                    // buttons dismiss it.
                    dialog.setCancelable(false);
                    // Shown before its window content is replaced, because an AlertDialog installs
                    // its own layout when first shown and would overwrite a custom view set
                    // earlier.
                    dialog.show();
                    View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                    dialog.getWindow().setContentView(dialogView);
                    TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
                    msgTextView.setText(ss);

                    LinearLayout okButton = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                    LinearLayout closeButton = (LinearLayout) dialogView.findViewById(R.id.close_btn);

                    TextView closeTextView = dialogView.findViewById(R.id.close_textView);

                    ((TextView) dialogView.findViewById(R.id.ok_textView)).setText("確認送出");
                    closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
                    // The shared dialog layout is reused with its close button made visible as the
                    // cancel choice.
                    closeButton.setVisibility(View.VISIBLE);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            progressDialog.show();
                            // Only a success callback is supplied; the progress dialog is closed
                            // there and the register-code request, which shows it again, starts
                            // only after the check passes.
                            globalVariable.verifyIntegrity(CreateMemberStep1V3Activity.this, "", new SuccessCallback() {
                                @Override
                                public void onSuccess(Map data) {
                                    progressDialog.dismiss();
                                    // The static helper just calls sendRegisterCode on the given
                                    // activity instance.
                                    sendRegisterCodeStatic(CreateMemberStep1V3Activity.this);
                                }
                            });
                        }
                    });

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        // Values 1 and 2 are Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE.
        // Portrait gives the send button an 80 dp top margin and restores the background image,
        // landscape removes both, and any other value changes nothing.
        switch (orientation) {
            case 1:
                // The cast requires the send button's parent to be a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sendButton.getLayoutParams();
                layoutParams.topMargin = globalVariable.dpToPx(this, 80);
                sendButton.setLayoutParams(layoutParams);

                mainLayout.setBackgroundResource(R.drawable.create_account_bg);
                break;
            case 2:
                LinearLayout.LayoutParams layoutParamsH = (LinearLayout.LayoutParams) sendButton.getLayoutParams();
                layoutParamsH.topMargin = globalVariable.dpToPx(this, 0);
                sendButton.setLayoutParams(layoutParamsH);

                mainLayout.setBackground(null);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers this activity as the application's current context each time it returns to
        // the foreground.
        globalVariable.activityContext = this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(view);
                break;
            case R.id.input_layout:
                globalVariable.hideKeyboard(view);
                break;
        }


        // Returning false lets the touch continue to the view's own handling after the keyboard is
        // hidden.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    private void validatePhoneAndCheck() {
        // matches("") is true only for an empty string, so the lookup needs a non-empty number of
        // exactly 10 characters; reaching ten digits triggers it, while 9 or 11 do not.
        if (!phoneNumberEditText.getText().toString().matches("")) {
            if (phoneNumberEditText.getText().toString().length() == 10) {
                checkUserExists();
            }
        }
    }

    /**
     * Posts the number with the stored token to the existence endpoint; the reply is handled in
     * the callback on the result map.
     */
    public final void checkUserExists() {
        progressDialog.show();
        final Map<String, String> params = new HashMap<>();
        params.put("userID", phoneNumberEditText.getText().toString());

        //get token
        String token = globalVariable.getStringPreference("token", this);

        RequestTask api = new RequestTask();
        api.execute("POST", "member/register/checkUserExists", token, params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                getTag();
                data.toString();
                try {
                    // A missing code or unexpected type throws inside the try and is swallowed, so
                    // the dismiss below still runs.
                    int responseCode = ((Integer) data.get("code"));
                    if (responseCode == 1) {
                        boolean isNewMember = (boolean) ((Map) data.get("data")).get("isNewMember");
                        boolean isOldMember = (boolean) ((Map) data.get("data")).get("isOldMember");
                        boolean isTppipMember = (boolean) ((Map) data.get("data")).get("isTppipMember");

                        // Flags are tested new, then TPPIP, then old, so a number with several
                        // flags set takes only the first matching branch.
                        if (isNewMember) {
                            //警告:新版會員
                            globalVariable.showSimpleErrorDialog(CreateMemberStep1V3Activity.this, "會員已存在");
                            // Clearing the field after the warning makes the user enter a
                            // different number.
                            phoneNumberEditText.setText("");
                        } else if (isTppipMember) {
                            // TPPIP 會員
                            final AlertDialog.Builder alerBbuilder = new AlertDialog.Builder(CreateMemberStep1V3Activity.this, R.style.errorDialog_v2);
                            final AlertDialog dialog = alerBbuilder.create();
                            dialog.setCancelable(false);
                            dialog.show();
                            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                            dialog.getWindow().setContentView(view);

                            TextView msgTextView = (TextView) view.findViewById(R.id.msg_textView);
                            msgTextView.setText("單一帳號暢行台電服務，您可以使用電力即點App的帳號密碼升級為台電新會員。");
                            LinearLayout okButton = (LinearLayout) view.findViewById(R.id.ok_btn);
                            // The TPPIP dialog's single OK button closes both the dialog and this
                            // screen.
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        } else if (isOldMember) {
                            // 判斷是否為舊有會員，如是則儲存起來可供再次使用
                            oldMemberData = (Map) ((Map) data.get("data")).get("oldMemberData");
                        }

                    }
                } catch (Exception e) {
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map error) {
                // On a login timeout only the progress dialog is closed; no message is shown here.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Reached only after confirmation and the integrity check; posts the number to the version-2
     * register-code endpoint.
     */
    public final void sendRegisterCode() {
        progressDialog.show();
        final Map<String, String> params = new HashMap<>();
        params.put("userID", phoneNumberEditText.getText().toString());

        //get token
        String token = globalVariable.getStringPreference("token", this);

        RequestTask api = new RequestTask();
        api.execute("POST", "member/register/v2/sendRegisterCode", token, params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                getTag();
                data.toString();
                try {
                    int responseCode = ((Integer) data.get("code"));
                    // Any code other than 1 shows the server's message and stays on this screen.
                    if (responseCode != 1) {
                        String responseMsg = data.get("message").toString();

                        globalVariable.showSimpleErrorDialog(CreateMemberStep1V3Activity.this, responseMsg);
                    } else {
                        Map userData = (Map) data.get("data");

                        //前往驗證碼頁面 Activity
                        Intent intent = new Intent(CreateMemberStep1V3Activity.this, GetOTPV3Activity.class);
                        intent.putExtra("userID", phoneNumberEditText.getText().toString());
                        intent.putExtra("type", getTag());
                        // String.valueOf turns a missing hint into the text "null" instead of
                        // failing.
                        intent.putExtra("hint", String.valueOf(userData.get("hint")));
                        // 檢查是否有傳入的username
                        if (intentExtras != null && intentExtras.containsKey("username")) {
                            intent.putExtra("username", intentExtras.getString("username"));
                        }
                        if (intentExtras != null && intentExtras.containsKey("email")) {
                            intent.putExtra("email", intentExtras.getString("email"));
                        }
                        if (intentExtras != null && intentExtras.containsKey("idNumber")) {
                            intent.putExtra("idNumber", intentExtras.getString("idNumber"));
                        }

                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map error) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Static accessor whose value is passed to the OTP screen as the type extra.
     */
    public static String getTag() {
        return TAG;
    }

    public static void sendRegisterCodeStatic(CreateMemberStep1V3Activity activity) {
        activity.sendRegisterCode();
    }
}
