/*
 * Lets a member edit their name, email and national ID number, and remove linked employer entries
 * after a password or biometric check. declare fills the form from the cached memberData map,
 * masks the ID, and inflates one row per employer entry. The send button checks the fields in a
 * fixed order and then posts member/update. A row's delete button opens a verification dialog.
 * Passing that dialog, by typed password or by the biometric prompt, posts member/v2/deleteEmpId
 * and removes the row. Both requests, on success, update local state and broadcast getMemberData.
 * idReal holds the unmasked ID that is sent, while the field usually shows the masked form.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

public class MemberEditAccountActivity extends BasicActivity implements View.OnClickListener, View.OnTouchListener {
    /* 4.全域公共變數 */
    public GlobalVariable globalVariable;		// 程式所使用的共用物件
    public Dialog progress_dialog;				// 進度轉圈

    /* 各Tag */
    private static final String TAG = MemberEditAccountActivity.class.getSimpleName();	// 現在 class 的標籤

    public EditText name_editText;
    public EditText email_editText;
    public EditText id_editText;
    public LinearLayout send_btn;
    public LinearLayout root_layout;
    public LinearLayout item_layout;
    public ImageView back_btn;
    public TextInputLayout til_name;
    public TextInputLayout til_id;
    public TextInputLayout til_mail;
    /**
     * The real ID number. It starts empty and is replaced from memberData, from focus loss on the
     * ID field, or from unmasked field text at send time.
     */
    public String idReal = "";
    /**
     * Display form of idReal, with its last four characters replaced by asterisks.
     */
    public String idMask;
    public final static int ZERO = 0;

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                // Checks stop at the first failure and mark that field: empty name, then a name
                // that is not letters or Chinese, then a non-empty email in a bad format. Email
                // may be left blank.
                if(ApplyFormHelper.textLength(name_editText) == 0)
                    globalVariable.showInputErrorWithFocus(til_name, "姓名不可為空");
                else if(!InputValidator.isLetterOrChinese(name_editText.getText().toString()))
                    globalVariable.showInputErrorWithFocus(til_name, "姓名需為中英文字");
                else if(!ApplyFormHelper.isEmpty(email_editText) && !InputValidator.isValidEmail(email_editText.getText().toString()))
                    globalVariable.showInputErrorWithFocus(til_mail, "Email格式錯誤");
                else{
                    if(ApplyFormHelper.textLength(id_editText) == 0)
                        idReal = "";
                    // Text that contains an asterisk is taken to be the mask, so idReal is kept;
                    // any other text becomes the ID. An empty field also leaves idReal empty,
                    // because empty text has no asterisk.
                    if(!id_editText.getText().toString().contains("*"))
                        idReal = id_editText.getText().toString();
                    // An empty ID is accepted. A non-empty ID must pass
                    // GlobalVariable.isValidIdNumber before the update is posted.
                    if(idReal.matches("") || GlobalVariable.isValidIdNumber(idReal)) {
                        doEditMember();
                    }
                    else
                        globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set by showBiometricPrompt and read through getBiometricPrompt, so it stays null until a
     * verification dialog has been opened.
     */
    private BiometricPrompt biometricPrompt;
    private Handler handler = new Handler();
    /**
     * Runs the biometric callbacks by posting them to handler. The handler is created with the
     * activity, so the callbacks run on the main thread, where dialogs and views can be used.
     */
    private Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
    /* 12.處理 */  // 宣告
    private void declare(){
        GlobalVariable gVar = (GlobalVariable) this.getApplicationContext();
        this.globalVariable = gVar;
        this.progress_dialog = globalVariable.createProgressDialog(this, this.progress_dialog);

        // Must already be cached. empIdList and idNumber are read from this map below without null
        // checks.
        Map member = (Map)ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        name_editText = findViewById(R.id.name_editText);
        email_editText = findViewById(R.id.email_editText);
        id_editText = findViewById(R.id.id_editText);
        til_name = findViewById(R.id.til_name);
        til_id = findViewById(R.id.til_id);
        til_mail = findViewById(R.id.til_mail);
        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        root_layout = findViewById(R.id.root_layout);
        Objects.toString(root_layout);
        root_layout.setOnTouchListener(this);
        item_layout = findViewById(R.id.item_layout);

        // Clears old rows before rebuilding, so the list shows only the current empIdList.
        item_layout.removeAllViews();
        ArrayList<Map<String, Object>> empIdList = (ArrayList<Map<String, Object>>)member.get("empIdList");
        // With no employer entries, the section header and its divider are hidden.
        if(empIdList.size() == 0){
            View emp_textView = findViewById(R.id.emp_textView);
            View emp_line = findViewById(R.id.emp_line);
            View emp_none_textView = findViewById(R.id.emp_textView);

            emp_textView.setVisibility(View.GONE);
            emp_line.setVisibility(View.GONE);
            emp_none_textView.setVisibility(View.INVISIBLE);
        }else{
            for(Map<String,Object> empIdData : empIdList){
                View item_view;
                TextView name_textView;
                TextView id_textView;
                LinearLayout delete_btn;

                item_view = getLayoutInflater().inflate(R.layout.layout_member_emp_list,null);
                name_textView = item_view.findViewById(R.id.fee1_text);
                id_textView = item_view.findViewById(R.id.fee2_text);
                delete_btn = item_view.findViewById(R.id.delete_btn);

                // employerName and employerId must be non-null, since toString is called on both.
                name_textView.setText(empIdData.get("employerName").toString());
                id_textView.setText(empIdData.get("employerId").toString());

                // The row view is captured so that a later successful delete removes exactly this
                // row. employerId and electricNumber identify the entry to the server.
                delete_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callShowVerifyDialog(MemberEditAccountActivity.this, empIdData.get("employerId").toString(), empIdData.get("electricNumber").toString(),item_view);
                    }
                });

                item_layout.addView(item_view);
            }
        }

        // Fields are prefilled only when globalVariable.isActive is set; otherwise the form starts
        // blank and idReal stays empty.
        if(globalVariable.isActive) {
            ApplyFormHelper.fillFromExtra(member,"username",     name_editText);
            ApplyFormHelper.fillFromExtra(member,"email",  email_editText);
            id_editText.setText(member.get("idNumber").toString());
            idReal = member.get("idNumber").toString();
            // IDs longer than four characters are masked. For example, AB12345678 (10 characters)
            // gives substring(0, 6) = AB1234, plus four asterisks, so AB1234****. Shorter IDs are
            // shown in full.
            if(idReal.length() > 4) {
                idMask = idReal.substring(0, idReal.length() - 4) + "****";
                id_editText.setText(idMask);
            }

            til_name.setEndIconVisible(false);
            til_id.setEndIconVisible(false);
            til_mail.setEndIconVisible(false);
        }

        id_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus shows the full idReal for editing. Losing focus stores the
                // uppercased text in idReal and masks it again.
                if(b)
                    id_editText.setText(idReal);
                else{
                    idReal = id_editText.getText().toString().toUpperCase();
                    // At four characters or fewer the field is left as typed; only idReal holds
                    // the uppercased value.
                    if(idReal.length() <= 4)
                        return;
                    idMask = idReal.substring(0,idReal.length()-4)+"****";
                    id_editText.setText(idMask);
                }
            }
        });
    }

    private void doEditMember(){
        // The progress dialog is handed to the helper that creates the request map; both callbacks
        // below dismiss it.
        Map<String, Object> sendMap = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

        String username = name_editText.getText().toString();
        String email = email_editText.getText().toString();
        // idReal is sent, not the field text, so a masked field still submits the full ID.
        String idNumber = idReal;

        sendMap.put("username",username);
        sendMap.put("email",email);
        sendMap.put("idNumber",idNumber);

        RequestTask requestTask = new RequestTask();
        // Posts with the stored access token. onPostExecute handles the response, while
        // loginTimeOut only closes the progress dialog.
        requestTask.execute("POST", "member/update", globalVariable.getStringPreference("access_token",this),sendMap,getApplicationContext(),new RequestTaskHandler(){
            @Override
            public void onPostExecute(Map<String,Object> jsonMap){
                jsonMap.toString();
                try {
                    // Any code other than 1 shows the server message. A missing or non-Integer
                    // code throws and falls to the generic error in the catch.
                    if((Integer)jsonMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(MemberEditAccountActivity.this, jsonMap.get("message").toString());
                    }else{
                        String message = jsonMap.get("message").toString();
                        ExtendedDataHolder mExtendedDataHolder = ExtendedDataHolder.getInstance(MemberEditAccountActivity.this);
                        // Writes the sent values into the cached memberData, so readers of the
                        // holder see them without fetching again.
                        Map oldMemberData = (Map) mExtendedDataHolder.getExtra("memberData", MemberEditAccountActivity.this);
                        oldMemberData.put("username",username);
                        oldMemberData.put("email",email);
                        oldMemberData.put("idNumber",idNumber);
                        mExtendedDataHolder.putExtra("memberData", oldMemberData, MemberEditAccountActivity.this);

                        // Broadcast with the action getMemberData, for any receiver that reloads
                        // member data.
                        Intent intent = new Intent("getMemberData");
                        MemberEditAccountActivity.this.sendBroadcast(intent);

                        // A success dialog that cannot be cancelled; only its OK button closes it,
                        // and that also finishes the activity.
                        final AlertDialog alertDialog = new AlertDialog.Builder(MemberEditAccountActivity.this, R.style.errorDialog_v2).create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        View dialogBoxView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                        alertDialog.getWindow().setContentView(dialogBoxView);

                        // 修改文字
                        TextView msg_textView = (TextView) dialogBoxView.findViewById(R.id.msg_textView);
                        msg_textView.setText(message);
                        LinearLayout ok_btn = (LinearLayout) dialogBoxView.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                alertDialog.dismiss();
                                finish();
                            }
                        });
                    }
                }catch(Exception e){
                    globalVariable.showSimpleErrorDialog(MemberEditAccountActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after either branch and after a caught exception, so the progress dialog
                // closes whenever a response arrives.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String,Object> jsonMap){
                progress_dialog.dismiss();
            }
        });
    }

    // 準備生物辨識
    private void showBiometricPrompt(String employerId,String electricNumber, View item_view,Dialog product_modify_dialog){
        // 客製化生物辨識 UI
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle("輔助登入");
        promptInfoBuilder.setDeviceCredentialAllowed(true);

        // 建立生物辨識的 UI
        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

        // 建立生物辨識物件
        biometricPrompt = new BiometricPrompt(MemberEditAccountActivity.this,executor,new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Success deletes the entry and closes the verification dialog. The error and
                // failure callbacks only call super, so the dialog stays open and the password can
                // still be typed.
                callDeleteEmpId(MemberEditAccountActivity.this,employerId+"", electricNumber,item_view);
                product_modify_dialog.dismiss();
            }


            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });
    }

    private void deleteEmpId(String employerId,String electricNumber, View item_view){
        // Shown here and dismissed in both callbacks below.
        progress_dialog.show();
        Map<String, Object> sendMap = new HashMap<>();
        sendMap.put("employerId",employerId);
        sendMap.put("electricNumber",electricNumber);
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "member/v2/deleteEmpId", globalVariable.getStringPreference("access_token",this),sendMap,getApplicationContext(),new RequestTaskHandler(){

            @Override
            public void onPostExecute(Map<String,Object> jsonMap){
                jsonMap.toString();
                try {
                    if((Integer) jsonMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(MemberEditAccountActivity.this, jsonMap.get("message").toString());
                    }else{
                        jsonMap.get("message").toString();
                        // On success only this row's view is removed from item_layout; the list is
                        // not rebuilt from memberData.
                        item_layout.removeView(item_view);

                        Intent intent = new Intent("getMemberData");
                        MemberEditAccountActivity.this.sendBroadcast(intent);
                    }
                }catch(Exception e){
                    globalVariable.showSimpleErrorDialog(MemberEditAccountActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String,Object> jsonMap){
                progress_dialog.dismiss();
            }
        });
    }

    private void setPwordOnFocusChangeListener(EditText begin_text, String employerId,String electricNumber, View item_view, Dialog product_modify_dialog){
        // The prompt must be built first, because the focus listener reaches it through
        // getBiometricPrompt.
        showBiometricPrompt(employerId , electricNumber, item_view,product_modify_dialog);
        begin_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                globalVariable.getEncryptedPreference("mmMyKey", MemberEditAccountActivity.this, true);

                // 客製化生物辨識 UI
                BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
                promptInfoBuilder.setTitle("輔助登入");
                promptInfoBuilder.setDeviceCredentialAllowed(true);

                // 建立生物辨識的 UI
                BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();
                // A focus change on the password field starts authentication.
                // setDeviceCredentialAllowed(true) lets the system accept the device screen lock
                // in place of a biometric.
                getBiometricPrompt(MemberEditAccountActivity.this).authenticate(promptInfo);
            }
        });
    }

    private void showVerifyDialog(String employerId,String electricNumber, View item_view){
        // A translucent dialog with no title bar. With setCancelable(false), only the close button
        // or a passed check dismisses it.
        final Dialog product_modify_dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        product_modify_dialog.setContentView(R.layout.layout_emp_passwd_verify_dialog);
        product_modify_dialog.setCancelable(false); // 禁止以返回鍵或點擊外部關閉
        EditText begin_text = product_modify_dialog.findViewById(R.id.begin_text);

        LinearLayout close_btn = product_modify_dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                product_modify_dialog.dismiss();
            }
        });
        LinearLayout ok_btn = product_modify_dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = begin_text.getText().toString();
                // The typed text must equal the stored encrypted preference exactly. A mismatch
                // shows an error and keeps the dialog open for another try.
                String pword = globalVariable.getEncryptedPreference("mmMypword", MemberEditAccountActivity.this, true);
                if (pword.equals(input)) {
                    product_modify_dialog.dismiss();
                    callDeleteEmpId(MemberEditAccountActivity.this,employerId, electricNumber,item_view);
                } else {
                    globalVariable.showSimpleErrorDialog(MemberEditAccountActivity.this, "密碼驗證錯誤");
                }
            }
        });
        setPwordOnFocusChangeListener(begin_text,employerId,electricNumber,item_view,product_modify_dialog);
        product_modify_dialog.show();
    }

    /**
     * Static forwarders to the private instance methods, called from the anonymous listeners and
     * callbacks.
     */
    public static void callDeleteEmpId(MemberEditAccountActivity memberEditAccountActivity, String employerId, String electricNumber, View item_view){
        memberEditAccountActivity.deleteEmpId(employerId, electricNumber, item_view);
    }

    public static void callShowVerifyDialog(MemberEditAccountActivity memberEditAccountActivity, String employerId, String electricNumber, View item_view){
        memberEditAccountActivity.showVerifyDialog(employerId, electricNumber, item_view);
    }

    public static BiometricPrompt getBiometricPrompt(MemberEditAccountActivity memberEditAccountActivity){
        return memberEditAccountActivity.biometricPrompt;
    }
    public static Handler getHandler(MemberEditAccountActivity memberEditAccountActivity){
        return memberEditAccountActivity.handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, and declare must run after
        // it so findViewById finds the layout's views.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);       		// 隱藏標題欄
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    // 隱藏狀態欄
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_edit_account_v2);
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the shared GlobalVariable at this activity each time it returns to the front.
        this.globalVariable.activityContext = this;
    }

    // 監聽觸控事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int touch_layout_id = v.getId();
        switch (touch_layout_id) {
            case R.id.input_layout:
            case R.id.root_layout:
                this.globalVariable.hideKeyboard(v);
                break;
        }
        // Returning false leaves the touch unconsumed, so normal handling continues after the
        // keyboard is hidden.
        return false;
    }
}
