/*
 * Lets a member view, edit and submit their e-invoice phone barcode. declare loads the saved code
 * from preferences into the input, wires the buttons, and styles the note text. A send click
 * checks a non-empty value against three format rules. It then posts the value, and on success
 * saves it to the same preference and shows a dialog whose OK button closes the screen. Touches on
 * the root layout hide the keyboard.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.Map;

public class MemberInvoiceSettingActivity extends BasicActivity implements View.OnClickListener,View.OnTouchListener{
    private static final String TAG = MemberInvoiceSettingActivity.class.getSimpleName();
    public ImageView back_btn,phone_code_clear_image;
    public EditText phone_code_editText;
    public LinearLayout root_layout,send_btn;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public TextInputLayout til_phone_code;
    public static final int ZERO = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window feature requests after the
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_phone_invoice_setting_v2);
        // declare assigns globalVariable, which onResume dereferences, so it has to run here in
        // onCreate.
        declare();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as the current activity on every resume, including a return from
        // another screen.
        globalVariable.activityContext = this;
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.phone_code_clear_image:
                phone_code_editText.setText("");
                break;
            case R.id.send_btn:
                String s = phone_code_editText.getText().toString();
                // Empty input skips every check and is still submitted. Otherwise the checks run
                // in order: length 8, a leading '/', then InputValidator.isSlashCode. The first one that
                // fails shows its message and stops the send.
                if(s.length()!=0){
                    if(s.length()!=8){
                        globalVariable.showInputErrorWithFocus(til_phone_code,"長度錯誤需為8碼");
                        return;
                    }
                    if(s.charAt(ZERO)!='/'){
                        globalVariable.showInputErrorWithFocus(til_phone_code,"格式錯誤，必須/開頭");
                        return;
                    }
                    // Example: "/ABC1234" passes the length and slash checks and then depends on
                    // InputValidator.isSlashCode; "ABC12345" stops at the slash check, and "/AB"
                    // stops at the length check.
                    if(!InputValidator.isSlashCode(s)){
                        globalVariable.showInputErrorWithFocus(til_phone_code,"格式錯誤");
                        return;
                    }
                }
                // Reached by valid input and by an empty field; the empty value is posted as is.
                updateEinvoiceCode();
                break;
        }
    }
    private void declare() {
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        root_layout = findViewById(R.id.root_layout);
        root_layout.setOnTouchListener(this);
        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        phone_code_clear_image = findViewById(R.id.phone_code_clear_image);
        phone_code_clear_image.setOnClickListener(this);


        phone_code_editText = findViewById(R.id.phone_code_editText);

        til_phone_code = findViewById(R.id.til_phone_code);

        String str = globalVariable.getStringPreference("personal_einvoice_code", this);
        // A null preference shows as an empty field.
        phone_code_editText.setText(str != null && !"".equals(str) ? str : "");
        // The clear icon is hidden only for a stored empty string; a null preference leaves it as
        // the layout sets it.
        if(str != null && "".equals(str)){
            til_phone_code.setEndIconVisible(false);
        }
        TextView note2_textView = findViewById(R.id.note2_textView);
        String note2 = "僅限透過本APP使用信用卡、行動支付、條碼繳費成功時，發票將自動歸戶手機條碼，亦可於「付款紀錄」查詢；倘非以前述方式繳費，設定後也不會自動發票歸戶。";
        SpannableStringBuilder stringBuilder = ScreenSnippets.newSpannableBuilder(note2);
        ForegroundColorSpan myFCSpan = new ForegroundColorSpan(Color.RED);
        // Both ranges, characters 0–26 and 51–73, are drawn red at 1.1× size. The indices count
        // UTF-16 units of note2, so editing that text means recomputing them, or setSpan throws
        // when a range passes the end.
        stringBuilder.setSpan(new RelativeSizeSpan(1.1f),ZERO,26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(myFCSpan,ZERO,26,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan myFCSpan2 = new ForegroundColorSpan(Color.RED);
        stringBuilder.setSpan(myFCSpan2,51,73,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new RelativeSizeSpan(1.1f),51,73, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ScreenSnippets.setText(stringBuilder, note2_textView);
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if(view.getId()==R.id.root_layout){
            globalVariable.hideKeyboard(view);
        }

        // Returning false leaves the touch unconsumed, so normal handling continues after the
        // keyboard is hidden.
        return false;
    }

    private void updateEinvoiceCode() {
        Map<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);
        String access_token = globalVariable.getStringPreference("access_token", this);
        String path = "member/updateEinvoiceCode";
        String request = "POST";
        // The code is read from the field at send time; employerIdNumber is always posted as an
        // empty string.
        params.put("einvoiceCode",phone_code_editText.getText().toString());
        params.put("employerIdNumber","");
        //Connection
        new RequestTask()
                .execute(request, path, access_token, params, getApplicationContext(), new RequestTaskHandler() {
                    @SuppressWarnings("unchecked")
                    public void onPostExecute(Map<String, Object> result) {

                        result.toString();
                        try {
                            int code = (int)result.get("code");
                            if (code == 1) {
                                // The field is read again when the response arrives, so the saved
                                // value is whatever the field holds then.
                                globalVariable.savePreference("personal_einvoice_code", phone_code_editText.getText().toString(), MemberInvoiceSettingActivity.this);
                                AlertDialog alerteDialog = new AlertDialog.Builder(MemberInvoiceSettingActivity.this,R.style.errorDialog_v2).create();
                                // The dialog can't be cancelled, so its OK button is the only way
                                // out, and that button also finishes the activity.
                                alerteDialog.setCancelable(false);
                                alerteDialog.show();
                                View  layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                // The custom layout replaces the dialog's content after show(),
                                // once its window is set up; msg_textView and ok_btn are then
                                // looked up in that layout.
                                alerteDialog.getWindow().setContentView(layout);
                                TextView msg_textView = layout.findViewById(R.id.msg_textView);
                                msg_textView.setText("更新成功");

                                LinearLayout btn = layout.findViewById(R.id.ok_btn);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alerteDialog.dismiss();
                                        finish();
                                    }
                                });
                            } else {
                                globalVariable.showSimpleErrorDialog(MemberInvoiceSettingActivity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                        }
                        progress_dialog.dismiss();

                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        // A login timeout only closes the progress dialog; nothing is saved.
                        progress_dialog.dismiss();
                    }
                });

    }
}
