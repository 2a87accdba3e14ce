/*
 * Verifies an ebpps account for the member created earlier. The login button checks that account
 * and password are non-empty, then login posts the userID extra, the typed account and the
 * encrypted password to member/register/v2/verifyEbpps. On code 1 it passes userID, the account,
 * the encrypted password and the returned electricList to CreateMemberStep6V3Activity and
 * finishes; other codes or malformed results show an error dialog. initViews makes this activity
 * the only entry of globalVariable.loginActivities, the list step 3 finishes after a successful
 * registration.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.security.AndroidAesUtil;

public class CreateMemberStep5V3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    /**
     * 類別名稱
     */
    public static final String TAG = CreateMemberStep5V3Activity.class.getSimpleName();

    /**
     * 資料
     */
    public Bundle extras;

    /**
     * 自定義類別
     */
    public GlobalVariable globalVariable;

    /**
     * Dialog
     */
    public Dialog loadingDialog;

    /**
     * UI
     */
    public TextInputLayout accountLayout, passwordLayout;
    public EditText accountEditText;
    public TextInputEditText passwordEditText;
    public FrameLayout loginButton;
    public LinearLayout cancelButton;
    public ImageView backButton;

    /**
     * Must run after setContentView. The activity is added to loginActivities, the list is cleared
     * near the end and it is added again, so afterwards the list holds only this activity.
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

        //加入Activity
        globalVariable.loginActivities.add(this);

        //背景
        LinearLayout root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        //按鈕
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);


        accountLayout = findViewById(R.id.til_account);
        passwordLayout = findViewById(R.id.til_password);


        //帳號
        accountEditText = findViewById(R.id.account_editText);

        //密碼
        passwordEditText = findViewById(R.id.password_editText);

        loginButton = findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);


        //清除已記錄的Activity
        globalVariable.loginActivities.clear();

        //加入Activity
        globalVariable.loginActivities.add(this);
    }


    /**
     * Posts with an empty token argument. The params map is captured by the callback, so the
     * encrypted password forwarded to step 6 is exactly the value that was sent.
     */
    public final void login() {
       
        final HashMap<String, String> params = new HashMap<>();
        String userId = extras.getString("userID");
        params.put("userId", userId);
        params.put("ebppsUserId", accountEditText.getText().toString());
        params.put("password", AndroidAesUtil.encrypt(passwordEditText.getText().toString(), this, ""));
        loadingDialog.show();
        // 建立 ApiRequest 實例並執行異步請求
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/register/v2/verifyEbpps", "", params, this.getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            int code = ((Integer) result.get("code")).intValue();

                            if (code == 1) {
                                //登入成功
                                ArrayList  list = (ArrayList) ((HashMap) result.get("data")).get("electricList");

                                Intent intent = new Intent(CreateMemberStep5V3Activity.this, CreateMemberStep6V3Activity.class);
                                
                                intent.putExtra("userID", extras.getString("userID"));
                                intent.putExtra("ebppsUserId", params.get("ebppsUserId").toString());
                                // Forwards the encrypted form held in params, not the typed
                                // password.
                                intent.putExtra("password", params.get("password").toString());
                                intent.putExtra("electricList",list);
                                startActivity(intent);
                                finish();
                            } else {
                                // A missing message throws and falls through to the generic error
                                // dialog.
                                globalVariable.showSimpleErrorDialog(CreateMemberStep5V3Activity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(CreateMemberStep5V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        loadingDialog.dismiss();
                    }

                    // A timeout only dismisses the dialog; the typed account and password stay in
                    // place.
                    @Override
                    public void loginTimeOut(Map error) {
                        // 错误处理逻辑
                        loadingDialog.dismiss();
                    }
                });
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and cancel both just finish this screen.
            case R.id.back_btn:
            case R.id.cancel_button:
                finish();
                break;
            case R.id.login_btn:
                // matches("") is true only for an empty string, so whitespace-only input passes
                // these checks and reaches login.
                if (accountEditText.getText().toString().matches("")) {
                    globalVariable.showInputErrorWithFocus(accountLayout, "帳號不得空白");
                } else if (passwordEditText.getText().toString().matches("")) {
                    globalVariable.showInputErrorWithFocus(passwordLayout, "密碼不得空白");
                } else {
                    login();
                }
                
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_member_v2_step5_v3);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        globalVariable.activityContext = this;
    }

    /**
     * Returns false so hiding the keyboard never consumes the touch.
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

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
