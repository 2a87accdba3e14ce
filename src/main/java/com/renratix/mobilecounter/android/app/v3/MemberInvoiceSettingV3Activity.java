/*
 * Lets a member view, edit or clear the phone barcode used as an e-invoice carrier, and submits it
 * to member/updateEinvoiceCode. initViews prefills the field from the personal_einvoice_code
 * preference and builds a highlighted note. onClick validates the entry on send.
 * submitEinvoiceCode posts the entry and, on success, stores the same text back into the
 * preference and closes the screen once the user confirms. Touching the background hides the
 * keyboard.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MemberInvoiceSettingV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener  {
    public static final String TAG = "MemberInvoiceSettingV3Activity";

    public static String getTag() {
        return MemberInvoiceSettingV3Activity.TAG;
    }

    public GlobalVariable globalVariable;

    public Dialog loadingDialog;

    public LinearLayout
            rootLayout,
            sendBtn;

    public ImageView
            backBtn,
            phoneCodeClearBtn;

    public EditText
            phoneCodeEditText;

    /**
     * Wraps the input field; validation errors and the end icon are shown on this layout rather
     * than on the EditText.
     */
    public TextInputLayout phoneCodeLayout;

    private void initViews () {
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        rootLayout = findViewById(R.id.root_layout);
        rootLayout.setOnTouchListener(this);

        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        phoneCodeClearBtn = findViewById(R.id.phone_code_clear_image);
        phoneCodeClearBtn.setOnClickListener(this);

        phoneCodeEditText = findViewById(R.id.phone_code_editText);

        phoneCodeLayout = findViewById(R.id.til_phone_code);

        String eInvoiceCode = globalVariable.getStringPreference("personal_einvoice_code", this);

        // A null or empty preference leaves the field empty.
        phoneCodeEditText.setText((eInvoiceCode != null && !"".equals(eInvoiceCode)) ? eInvoiceCode : "");

        // Only an empty stored value hides the end icon; a null value leaves the icon as the
        // layout defines it.
        if (eInvoiceCode != null && "".equals(eInvoiceCode)) {
            phoneCodeLayout.setEndIconVisible(false);
        }

        TextView note2TextView = findViewById(R.id.note2_textView);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();

        ssBuilder.append("僅限透過本APP使用信用卡、行動支付、條碼繳費成功時，發票將自動歸戶手機條碼，亦可於「付款紀錄」查詢；倘非以前述方式繳費，設定後也不會自動發票歸戶。");

        ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));

        // Spans use character offsets into the appended text, 0 to 26 and 51 to 73, so editing the
        // text changes which characters get the larger size and color, and an end offset beyond
        // the text length throws. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at
        // a span edge is not styled.
        ssBuilder.setSpan(new RelativeSizeSpan(1.1f), 0, 26, 33);
        ssBuilder.setSpan(fcs1, 0, 26, 33);

        // A separate span object is needed for the second range, because setting the same span
        // object again moves it rather than adding a second one.
        ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));

        ssBuilder.setSpan(new RelativeSizeSpan(1.1f), 51, 73, 33);
        ssBuilder.setSpan(fcs2, 51, 73, 33);
        
        note2TextView.setText(new SpannableString(ssBuilder));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                String phoneCodeStr = phoneCodeEditText.getText().toString();
                // Stays false on the empty branch, so the later check never submits a second time.
                boolean validatePass = false;

                // An empty code is submitted as is to clear the setting
                if (phoneCodeStr.length()==0) {
                    submitEinvoiceCode();
                } else {
                    // A non-empty code must be exactly 8 characters, start with '/' and pass
                    // InputValidator.isSlashCode. Each failed check shows its own message on the
                    // layout, and nothing is sent. Example: "/ABC1234" passes the first two checks
                    // and then depends on isSlashCode.
                    if (phoneCodeStr.length() == 8) {
                        if (phoneCodeStr.charAt(0) == '/') {
                            if (InputValidator.isSlashCode(phoneCodeStr)) {
                                validatePass = true;
                            } else {
                                globalVariable.showInputErrorWithFocus(phoneCodeLayout, "格式錯誤");
                            }
                        } else {
                            globalVariable.showInputErrorWithFocus(phoneCodeLayout, "格式錯誤，必須/開頭");
                        }
                    } else {
                        globalVariable.showInputErrorWithFocus(phoneCodeLayout, "長度錯誤需為8碼");
                    }

                }

                if (validatePass) {
                    submitEinvoiceCode();
                }
                break;
            case R.id.phone_code_clear_image :
                // Clearing only empties the field; nothing is sent until send is pressed.
                phoneCodeEditText.setText("");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_invoice_setting_v3);

        initViews();

        // Records a function event through GlobalVariable each time the screen is created.
        globalVariable.logFunctionEvent(this, "Y","會員專區", "會員專區-手機載具條碼");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as the current activity on the shared application object each time
        // it returns to the foreground.
        globalVariable.activityContext = this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
        }
        // Returning false leaves the touch unconsumed, so the root layout's own handling still
        // runs.
        return false;
    }

    public final void submitEinvoiceCode ()  {
        loadingDialog.show();

        Map params = new HashMap();

        // The code is read from the field again here rather than passed in, so both the empty and
        // the validated path send exactly what the field holds. employerIdNumber is always sent
        // empty.
        params.put("einvoiceCode", phoneCodeEditText.getText().toString());
        params.put("employerIdNumber", "");

        new RequestTask().execute(
                "POST",
                "member/updateEinvoiceCode",
                globalVariable.getStringPreference("access_token", this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map returnData) {
                        try {
                            // A non-integer code or a missing message makes the handler throw. The
                            // empty catch then skips any dialog, and only the dismiss below runs.
                            int code = (int) returnData.get("code");

                            switch (code) {
                                case 1:
                                    // The preference is written from the field as it is when the
                                    // response arrives, and this is what initViews prefills on the
                                    // next visit.
                                    globalVariable.savePreference("personal_einvoice_code", phoneCodeEditText.getText().toString(), MemberInvoiceSettingV3Activity.this);

                                    AlertDialog alertDialog = new AlertDialog.Builder(
                                            MemberInvoiceSettingV3Activity.this, R.style.errorDialog_v2).create();

                                    // The dialog is not cancelable, so back or an outside tap
                                    // cannot close it; only the OK button dismisses it and
                                    // finishes the screen.
                                    alertDialog.setCancelable(false);
                                    // show() runs before the window content is replaced, so the
                                    // dialog's own layout is installed first and then overridden
                                    // by the custom layout.
                                    alertDialog.show();

                                    LayoutInflater inflater =
                                            (LayoutInflater) getLayoutInflater();
                                    View layout = inflater.inflate(R.layout.layout_new_error_dialog, null);
                                    alertDialog.getWindow().setContentView(layout);

                                    TextView msg_textView = layout.findViewById(R.id.msg_textView);

                                    msg_textView.setText("更新成功");

                                    LinearLayout ok_btn = layout.findViewById(R.id.ok_btn);
                                    ok_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();
                                            finish();
                                        }
                                    });
                                    break;
                                default:
                                    globalVariable.showSimpleErrorDialog(MemberInvoiceSettingV3Activity.this, returnData.get("message").toString());
                                    break;
                            }
                        } catch (Exception e) {
                        }

                        // Runs after the switch and after a swallowed exception, so the loading
                        // dialog closes once a response is handled.
                        loadingDialog.dismiss();
                    }
                    @Override
                    public void loginTimeOut(Map returnData) {
                        // On a login timeout, the field and the preference stay unchanged and only
                        // the dialog closes.
                        loadingDialog.dismiss();
                    }
                });
    }
}
