/*
 * First registration step: takes a mobile number, validates it, asks the server to send a
 * registration code, then opens the OTP screen with the number. The username, email and idNumber
 * extras are forwarded only if the launching intent carried them. When this screen's text watcher
 * receives a change that leaves exactly 10 characters, it also asks the server whether the number
 * already belongs to a member. Depending on the answer it clears the field, shows an upgrade
 * notice that closes the screen, or keeps the old member's data. Both requests send the stored
 * "token" preference. On start the screen resets the shared loginActivities list so it holds only
 * this activity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.v3.GetOTPV3Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Also serves as the touch listener and text watcher for its own views.
 */
public class CreateMemberStep1Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {

    private static final String TAG = "CreateMemberStep1Activity";
    public Bundle bundle;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public ImageView back_btn;
    public TextInputLayout til_account;
    public EditText phone_number_editText;
    public FrameLayout send_btn;
    /**
     * Filled from the checkUserExists reply when the number belongs to an old member.
     */
    public Map oldMemberData;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_member_v2_step1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        declare();

        globalVariable.logFunctionEvent(CreateMemberStep1Activity.this, "", "登入", "登入-我要註冊");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the shared activityContext at this screen each time it returns to the foreground.
        globalVariable.activityContext = this;
    }

    private void declare(){
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        bundle = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this,progress_dialog);

        // Clearing first means loginActivities holds only this screen afterwards.
        globalVariable.loginActivities.clear();
        globalVariable.loginActivities.add(this);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        LinearLayout root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        til_account = (TextInputLayout)findViewById(R.id.til_account);

        final RelativeLayout main_layout = findViewById(R.id.main_layout);
        // Posted so it runs once main_layout is attached and has layout params; the cast below
        // requires its parent to be a LinearLayout.
        main_layout.post(new Runnable() {
            public void run() {
                int width = globalVariable.getScreenWidthPixels(CreateMemberStep1Activity.this);
                // Keeps a 785:1096 width-to-height ratio; multiplying before the integer division
                // keeps precision, for example 1080 px wide gives 1183680 / 785 = 1507 px high.
                int height = width * 1096 / 785;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) main_layout.getLayoutParams();
                params.height = height;
                params.topMargin = globalVariable.dpToPx(CreateMemberStep1Activity.this,10);
                main_layout.setLayoutParams(params);
            }
        });

        phone_number_editText = (EditText)findViewById(R.id.phone_number_editText);

        send_btn = (FrameLayout)findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        // Pre-fills the number when the launching intent supplies phone_number.
        if(bundle!=null && bundle.containsKey("phone_number")){
            phone_number_editText.setText(bundle.getString("phone_number"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                // An empty or invalid number shows the error on til_account and sends no request.
                if(ApplyFormHelper.getTextLength(phone_number_editText)==0 || !ApplyFormHelper.isValidPhone(phone_number_editText)){
                    globalVariable.showInputErrorWithFocus(til_account, "手機號碼不正確");
                    return;
                }
                sendRegisterCode();
                break;
        }
    }


    /**
     * Sends the membership check only when the field holds exactly 10 characters; with 9 or 11
     * nothing happens.
     */
    private void check_edit() {
        if(!ApplyFormHelper.isTextEqual(phone_number_editText,"")&&
                ApplyFormHelper.getTextLength(phone_number_editText) ==10){
            checkUserExists();
        }
    }

    private void checkUserExists(){
        HashMap<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("userID",phone_number_editText.getText().toString());
        new RequestTask().execute("POST", "member/register/checkUserExists", globalVariable.getStringPreference("token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> jsonMap) {
                jsonMap.toString();
                try {
                    // The flags are checked in order: new member, then upgrade case, then old
                    // member, so a reply with several flags set takes the first branch; a missing
                    // flag throws and nothing is shown.
                    if(((Integer) jsonMap.get("code")).intValue() ==1){
                        boolean isNewMember = (boolean) ((Map) jsonMap.get("data")).get("isNewMember");
                        boolean isOldMember = (boolean) ((Map) jsonMap.get("data")).get("isOldMember");
                        boolean isTppipMember = (boolean) ((Map) jsonMap.get("data")).get("isTppipMember");
                        if(isNewMember){
                            globalVariable.showSimpleErrorDialog(CreateMemberStep1Activity.this,"會員已存在");
                            // Clearing leaves zero characters, so check_edit does not fire the
                            // check again.
                            phone_number_editText.setText("");
                        }else if(isTppipMember){
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CreateMemberStep1Activity.this,R.style.errorDialog_v2);
                            final AlertDialog dialog = dialogBuilder.create();
                            // Not cancelable, so only ok_btn closes it, and that button also
                            // finishes this screen.
                            dialog.setCancelable(false);
                            dialog.show();
                            View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                            // show() comes first so the dialog's window exists before its content
                            // is replaced with the custom layout.
                            dialog.getWindow().setContentView(layout);

                            TextView msg_textView = (TextView) layout.findViewById(R.id.msg_textView);
                            msg_textView.setText("單一帳號暢行台電服務，您可以使用電力即點App的帳號密碼升級為台電新會員。");

                            LinearLayout ok_btn = (LinearLayout) layout.findViewById(R.id.ok_btn);
                            ok_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                        }
                        else if(isOldMember){
                            oldMemberData = (Map) ((Map) jsonMap.get("data")).get("oldMemberData");

                        }
                    }
                }
                catch (Exception e){
                    // ignored
                }
                // Dismissed after every outcome, including the ignored exception.
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> jsonMap) {
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * On success opens the OTP screen; on any other code shows the server's message.
     */
    private void sendRegisterCode(){
        HashMap<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("userID",phone_number_editText.getText().toString());
        new RequestTask().execute("POST", "member/register/v2/sendRegisterCode", globalVariable.getStringPreference("token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> jsonMap) {
                jsonMap.toString();
                try {
                    if(((Integer) jsonMap.get("code")).intValue() ==1){
                        Map data =(Map<String,Object>) jsonMap.get("data");
                        Intent i = new Intent(CreateMemberStep1Activity.this, GetOTPV3Activity.class);
                        i.putExtra("userID",phone_number_editText.getText().toString());
                        // type carries this screen's TAG, and String.valueOf turns a missing hint
                        // into the text "null" instead of throwing.
                        i.putExtra("type",TAG);
                        i.putExtra("hint", String.valueOf(data.get("hint")));

                        // Each optional extra is forwarded only when the launching bundle exists
                        // and contains it.
                        if(bundle!=null && bundle.containsKey("username")){
                            i.putExtra("username",bundle.getString("username"));
                        }
                        if(bundle!=null && bundle.containsKey("email")){
                            i.putExtra("email",bundle.getString("email"));
                        }
                        if(bundle!=null && bundle.containsKey("idNumber")){
                            i.putExtra("idNumber",bundle.getString("idNumber"));
                        }
                        startActivity(i);
                    }else{
                        globalVariable.showSimpleErrorDialog(CreateMemberStep1Activity.this,jsonMap.get("message").toString());
                    }
                }
                catch (Exception e){
                    // ignored
                }
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> jsonMap) {
                progress_dialog.dismiss();
            }
        });
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.input_layout:
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Comparing hash codes with the field's current text limits the check to changes made in
        // phone_number_editText.
        if(editable.hashCode()== phone_number_editText.getText().hashCode()){
            check_edit();
        }
    }

}
