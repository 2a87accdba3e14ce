/*
 * Lets a member edit their name, email and ID number, lists their linked employer entries and
 * removes one after a password or biometric check. initViews fills the form and the employer rows
 * from the stored "memberData" map. While the ID field is unfocused it shows a masked value, and
 * the real value is kept in idNumber. The send button validates the input and calls updateMember,
 * which posts to member/update, writes the result back into the stored map and broadcasts
 * "getMemberData". Each row's delete button opens a verify dialog; a matching password or a
 * successful prompt calls deleteEmployer, which posts to member/v2/deleteEmpId and removes that
 * row.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class MemberEditAccountV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    public static final String TAG = MemberEditAccountV3Activity.class.getSimpleName();

    public LinearLayout sendButton;
    public EditText nameEditText;
    public EditText emailEditText;
    public ImageView backButton;
    public EditText idEditText;


    // layout
    public LinearLayout rootLayout;
    public GlobalVariable globalVariable;
    /**
     * One progress dialog is shared by both requests: it is shown when a request starts and
     * dismissed in both of its callbacks.
     */
    public Dialog dialog;
    public TextInputLayout nameLayout, idLayout, emailLayout;
    /**
     * Unmasked ID value. The edit field often shows maskedId instead, so read this field, not the
     * view, for the real ID; an empty string means no ID is sent for checking.
     */
    public String idNumber = "";
    /**
     * idNumber with its last four characters replaced, e.g. "A123456789" (10 chars) becomes
     * substring(0, 6) "A12345" plus "****". It is only set when the ID is longer than four
     * characters.
     */
    public String maskedId;
    /**
     * Holds one inflated row per employer; it is cleared first so the rows come only from
     * empIdList.
     */
    public LinearLayout itemLayout;



    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        dialog = globalVariable.createProgressDialog(this, dialog);
        Map fpvData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        nameEditText = findViewById(R.id.name_editText);
        emailEditText = findViewById(R.id.email_editText);
        idEditText = findViewById(R.id.id_editText);

        nameLayout = findViewById(R.id.til_name);
        idLayout = findViewById(R.id.til_id);
        emailLayout = findViewById(R.id.til_mail);

        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        rootLayout = findViewById(R.id.root_layout);
        Objects.toString(rootLayout);
        rootLayout.setOnTouchListener(this);

        itemLayout = findViewById(R.id.item_layout);
        itemLayout.removeAllViews();

        // The list must be present in the map. When it is empty, the section header and divider
        // are hidden and no rows are added.
        ArrayList empIdList = (ArrayList) fpvData.get("empIdList");
        if (empIdList.size() == 0){
            View emp_textView = findViewById(R.id.emp_textView);
            View emp_line = findViewById(R.id.emp_line);
            emp_textView.setVisibility(View.GONE);
            emp_line.setVisibility(View.GONE);
        }else{
            // Each row's click listener captures its own employer map and itemView, so a delete
            // acts on, and removes, exactly that row.
            for (final Object empIdInfo : empIdList) {
                final Map employer = (Map) empIdInfo;

                final View itemView = getLayoutInflater().inflate(R.layout.layout_member_emp_list_v3, null);

                TextView fee1_text = itemView.findViewById(R.id.fee1_text);
                TextView fee2_text = itemView.findViewById(R.id.fee2_text);

                LinearLayout delete_btn = itemView.findViewById(R.id.delete_btn);

                fee1_text.setText(employer.get("employerName").toString());
                fee2_text.setText(employer.get("employerId").toString());



                delete_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // employerId and electricNumber are read with toString, so both must be
                        // non-null in each employer map.
                        showPasswordVerifyDialog(employer.get("employerId").toString(),employer.get("electricNumber").toString() , itemView);

                    }
                });

                itemLayout.addView(itemView);

            }
        }


        // get preference
        if (globalVariable.isActive) {
            nameEditText.setText(fpvData.get("username").toString());

            emailEditText.setText(fpvData.get("email").toString());

            idEditText.setText(fpvData.get("idNumber").toString());
            idNumber = fpvData.get("idNumber").toString();
            // IDs of four characters or fewer are shown in full, with no masking.
            if (idNumber.length() > 4){
                maskedId = idNumber.substring(0, idNumber.length() - 4) + "****";
                idEditText.setText(maskedId);
            }

            nameLayout.setEndIconVisible(false);

            idLayout.setEndIconVisible(false);

            emailLayout.setEndIconVisible(false);

        }

        // Gaining focus shows the real ID for editing. Losing focus uppercases the text, stores it
        // in idNumber and shows the masked form, so the real value survives after the field
        // displays asterisks.
        idEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus){
                    idEditText.setText(idNumber);
                }else{
                    idNumber = idEditText.getText().toString().toUpperCase();
                    if (idNumber.length() > 4){
                        maskedId = idNumber.substring(0, idNumber.length() - 4) + "****";

                        idEditText.setText(maskedId);
                    }
                }
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account_v3);
        initViews();
        // Records that the member-data update screen was opened.
        globalVariable.logFunctionEvent(this, "Y", "會員專區", "會員專區-更新會員資料");
    }

    @Override
    public void onResume() {
        super.onResume();
        globalVariable.activityContext = this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:

                // Checks run in order: name not empty, name made only of letters or Chinese, then
                // email only if filled in. The first failure shows an error on its field and the
                // break skips the update.
                if (nameEditText.getText().toString().length() == 0) {
                    globalVariable.showInputErrorWithFocus(nameLayout, "姓名不可為空");
                    break;
                }else if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(nameLayout, "姓名需為中英文字");
                    break;
                } else if (!TextUtils.isEmpty(emailEditText.getText().toString()) && !InputValidator.isValidEmail(emailEditText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(emailLayout, "Email格式錯誤");
                    break;
                } else if (idEditText.getText().toString().length() == 0) {
                    idNumber = "";
                }  else if (idEditText.getText().toString().contains("*")) {
                } else if (!idEditText.getText().toString().contains("*")) {
                    idNumber = idEditText.getText().toString();
                }
                // An empty idNumber skips the ID check, so a member can clear the ID. A non-empty
                // one must pass isValidIdNumber before the update is sent.
                if (!idNumber.matches("")) {
                    if (!GlobalVariable.isValidIdNumber(idNumber)){
                        globalVariable.showInputErrorWithFocus(idLayout, "身分證檢核錯誤");
                    }else{
                        updateMember();
                    }
                } else{
                    updateMember();
                }

                break;

        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.input_layout:
            case R.id.root_layout:
                globalVariable.hideKeyboard(view);
                break;

        }
        return false;
    }

    /**
     * Sends the current name, email and idNumber with the stored access token. The values are
     * copied into final locals, so the success handler stores exactly what was sent, even if the
     * fields change while the request runs.
     */
    public final void updateMember(){
        dialog.show();

        Map params = new HashMap();
        final String username = nameEditText.getText().toString();
        final String email = emailEditText.getText().toString();;
        final String idNumber = this.idNumber;;

        params.put("username", username);
        params.put("email", email);
        params.put("idNumber", idNumber);

        String token = globalVariable.getStringPreference("access_token", this);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/update", token, params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                response.toString();
                try {
                    // The code must be an Integer. A missing code or a wrong type throws into the
                    // catch below, which shows the generic error title instead of a server
                    // message.
                    int code = (Integer)response.get("code");
                    if (code == 1) {
                        String msg = response.get("message").toString();

                        // On success the new values are merged into the stored member map, so
                        // screens that read "memberData" see them; the broadcast tells listeners
                        // to reload.
                        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(MemberEditAccountV3Activity.this);
                        Map memberData = (Map) preferenceStore.getExtra("memberData", MemberEditAccountV3Activity.this);
                        memberData.put("username", username);
                        memberData.put("email", email);
                        memberData.put("idNumber", idNumber);
                        preferenceStore.putExtra("memberData", memberData, MemberEditAccountV3Activity.this);

                        Intent intent = new Intent("getMemberData");
                        sendBroadcast(intent);

                        final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(MemberEditAccountV3Activity.this, R.style.errorDialog_v2).create();
                        // The dialog cannot be cancelled, so the OK button is the only way out,
                        // and it also closes this screen.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog.getWindow().setContentView(dialogView);

                        TextView msg_textView = dialogView.findViewById(R.id.msg_textView);
                        msg_textView.setText(msg);

                        LinearLayout okButton = dialogView.findViewById(R.id.ok_btn);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                finish();
                            }
                        });
                    } else {
                        // error
                        String message = response.get("message").toString();
                        globalVariable.showSimpleErrorDialog(MemberEditAccountV3Activity.this, message);
                    }
                } catch (Exception e) {

                    globalVariable.showSimpleErrorDialog(MemberEditAccountV3Activity.this, MemberEditAccountV3Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Reached after success, server error or exception alike, so the progress dialog
                // never stays up after a response.
                dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                // On a login timeout the dialog is only dismissed; no message is shown here.
                dialog.dismiss();
            }
        });
    }


    /**
     * submitEmpId_line is the row view for this employer; it is removed only after the server
     * confirms the deletion.
     */
    public final void deleteEmployer(String employerId, String electricNumber , final View submitEmpId_line){
        dialog.show();

        Map params = new HashMap();

        params.put("employerId", employerId);
        params.put("electricNumber", electricNumber);


        String token = globalVariable.getStringPreference("access_token", this);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/v2/deleteEmpId", token, params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                response.toString();
                try {
                    int code = (Integer)response.get("code");
                    if (code == 1) {
                        response.get("message").toString();
                        // The row is removed locally and listeners are told to refetch member
                        // data, so the stored list and the screen stay in step.
                        itemLayout.removeView(submitEmpId_line);

                        Intent intent = new Intent("getMemberData");
                        sendBroadcast(intent);

                    } else {
                        // error
                        String message = response.get("message").toString();
                        globalVariable.showSimpleErrorDialog(MemberEditAccountV3Activity.this, message);
                    }
                } catch (Exception e) {

                    globalVariable.showSimpleErrorDialog(MemberEditAccountV3Activity.this, MemberEditAccountV3Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }

                dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                dialog.dismiss();
            }
        });
    }

    public final void showPasswordVerifyDialog(final String employerId, final String electricNumber , final View submitEmpId_line){

        // This local verify dialog shadows the progress dialog field; closing it only dismisses it
        // and deletes nothing.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.layout_emp_passwd_verify_dialog_v3);
        dialog.setCancelable(false);

        final EditText passWord = dialog.findViewById(R.id.begin_text);

        final LinearLayout closeButton = dialog.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        LinearLayout analysis_llayout = dialog.findViewById(R.id.ok_btn);
        analysis_llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String userinput = passWord.getText().toString();

                // The typed text is compared exactly with the decrypted stored value. On a match
                // the verify dialog closes before the delete request starts.
                String password = globalVariable.getEncryptedPreference("mmMypword", MemberEditAccountV3Activity.this, true);

                if (password.equals(userinput)){
                    dialog.dismiss();
                    deleteEmployer(employerId, electricNumber, submitEmpId_line);
                }else{
                    globalVariable.showSimpleErrorDialog(MemberEditAccountV3Activity.this, "密碼驗證錯誤");
                }
            }
        });

        // The biometric prompt is bound to this row before the dialog is shown, so focusing the
        // password field can start authentication right away.
        setupBiometricFocus(passWord, employerId, electricNumber, submitEmpId_line, dialog);

        dialog.show();
    }

    /**
     * Builds a prompt tied to this row. Then every focus change on the password field, whether
     * gained or lost, starts authentication, which on success deletes the row without checking the
     * password.
     */
    public final void setupBiometricFocus(final EditText passWord, final String employerId, final String electricNumber , final View submitEmpId_line , final Dialog dialog) {
        createBiometricPrompt(employerId, electricNumber, submitEmpId_line, dialog);

        passWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                String key = globalVariable.getEncryptedPreference("mmMyKey", MemberEditAccountV3Activity.this, true);

                // Allowing device credentials lets the screen lock PIN, pattern or password stand
                // in for a biometric.
                BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder().setTitle("輔助登入").setDeviceCredentialAllowed(true);
                BiometricPrompt.PromptInfo loginPromptInfo = promptBuilder.build();
                biometricPrompt.authenticate(loginPromptInfo);

            }
        });
    }

    /**
     * Replaced each time a verify dialog opens, so authentication always targets the most recently
     * opened row.
     */
    public BiometricPrompt biometricPrompt;
    /**
     * Created on the thread that builds the activity, so posted callbacks run on the main thread,
     * where the dialog and views can be touched.
     */
    public Handler handler = new Handler();
    // Runs biometric callbacks on the main thread
    public Executor executor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    };

    public final void createBiometricPrompt(final String employerId, final String electricNumber , final View submitEmpId_line , final Dialog dialog) {
        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder().setTitle("輔助登入").setDeviceCredentialAllowed(true);
        promptBuilder.build();

        // Error and failure only call super and leave the verify dialog open, so the user can
        // still type the password; only success deletes and closes the dialog.
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                deleteEmployer(employerId+"", electricNumber, submitEmpId_line);
                dialog.dismiss();
            }
        });
    }



}
