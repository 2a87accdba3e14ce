/*
 * Lists the accounts an electric number has been shared with and lets the user add or remove them.
 * The number comes from the "electricNumber" intent extra and is sent with every request.
 * initViews wires the views and calls loadAuthorizeList. addAuthorization and cancelAuthorizeTo
 * each reload the list on success, and showAuthList rebuilds all rows from scratch. Each request
 * shows progressDialog and dismisses it in both callbacks.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

public class ENubmerShareV3Activity extends com.renratix.mobilecounter.android.app.v2.BaseActivity implements View.OnClickListener,
        View.OnTouchListener {

    private GlobalVariable globalVariable21;
    private Dialog progressDialog;
    private Bundle intentExtras;
    private LinearLayout rootLayout;

    private ImageView backBtn;
    /**
     * dataLayout holds one inflated row per account. emptyZone and dataListZone are toggled so
     * that exactly one of them is visible.
     */
    private LinearLayout dataLayout,emptyZone,dataListZone;
    private EditText authNoEditText;
    private TextInputLayout authNoLayout;

    private FrameLayout sendBtn;

    private void initViews() {
        intentExtras = this.getIntent().getExtras();

        //初始化 globalVariable
        globalVariable21 = (GlobalVariable) getApplicationContext();
        // Created before loadAuthorizeList, which shows it at the end of initViews.
        progressDialog=  globalVariable21.createProgressDialog(this, progressDialog);

        this.rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);
        Objects.toString(rootLayout);
        // Lets a touch on the background hide the keyboard through onTouch.
        rootLayout.setOnTouchListener(this);

        authNoLayout = this.findViewById(R.id.til_authNo);
        backBtn = this.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        //設定X符號按鈕
        if (intentExtras != null && intentExtras.containsKey("type")) {
                backBtn.setImageResource(R.drawable.icon_btn_close_gray);
        }
        sendBtn = this.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        dataLayout = findViewById(R.id.data_layout);
        authNoEditText= findViewById(R.id.authNo_editText);

        emptyZone = findViewById(R.id.empty_zone);
        dataListZone = findViewById(R.id.dataList_zone);

        // The first load needs the "electricNumber" extra, since every request sends it.
        loadAuthorizeList();
    }

    @Override
    public void onClick(View v) {
         switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.send_btn:
                // The empty check comes first so that it gets its own message before the
                // mobile-number format check runs.
                if(authNoEditText.getText().toString().length()==0){
                    globalVariable21.showInputErrorWithFocus(authNoLayout,"會員帳號不可為空");
                    return;
                }else if(!InputValidator.isMobileNumber(authNoEditText.getText().toString())){
                    globalVariable21.showInputErrorWithFocus(authNoLayout,"會員帳號格式錯誤");
                    return;
                }
                // Sends the field text as typed, once it has passed both checks.
                addAuthorization(authNoEditText.getText().toString());
                break;

        }

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enumber_share_v3);

        initViews();
        // Runs after initViews because globalVariable21 is assigned there.
        globalVariable21.logFunctionEvent(this,"Y","電號管理","電號管理-電號共享");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Updates the shared activity context on every resume.
        globalVariable21.activityContext = this;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.root_layout) {
            globalVariable21.hideKeyboard(v);
        }
        // Returns false so the touch is not consumed.
        return false;
    }

    private void addAuthorization(String account) {
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("electricNumber", intentExtras.getString("electricNumber"));
        params.put("authorizeTo", account);
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/electric/authorizeTo", globalVariable21.getStringPreference("access_token", ENubmerShareV3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    // On success the field is cleared, so the same account is not resubmitted, and
                    // the list is refetched to show the new entry.
                    if (code == 1) {
                        //清空輸入欄位
                        authNoEditText.setText("");
                        //重新取得授權列表
                        loadAuthorizeList();
                    }else {
                        // Any code other than 1 shows the server's message and keeps the typed
                        // account.
                        globalVariable21.showSimpleErrorDialog(ENubmerShareV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable21.showSimpleErrorDialog(ENubmerShareV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progressDialog.dismiss();
            }
        });
    }


    /*刪除單個授權*/
    private void cancelAuthorizeTo(String userId) {
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("electricNumber", intentExtras.getString("electricNumber"));
        params.put("authorizeTo", userId);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/electric/cancelAuthorizeTo", globalVariable21.getStringPreference("access_token", ENubmerShareV3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    // On success the list is refetched rather than edited locally, so the rows
                    // match the server.
                    if (code == 1) {
                        //重新取得授權列表
                        loadAuthorizeList();
                    }else {
                        globalVariable21.showSimpleErrorDialog(ENubmerShareV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable21.showSimpleErrorDialog(ENubmerShareV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progressDialog.dismiss();
            }
        });
    }


    /**
     * Fetches the accounts the number is shared with and hands the list to showAuthList.
     */
    private void loadAuthorizeList() {
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("electricNumber", intentExtras.getString("electricNumber"));
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/electric/getAuthorizeToList", globalVariable21.getStringPreference("access_token", ENubmerShareV3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1) {
                        // The data is cast to a list; a null value is handled by showAuthList.
                        ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) result.get("data");
                        showAuthList(data);
                    }else {
                        globalVariable21.showSimpleErrorDialog(ENubmerShareV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable21.showSimpleErrorDialog(ENubmerShareV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progressDialog.dismiss();
            }
        });
    }

    private void showAuthList(ArrayList<Map<String, Object>> data) {
        // Existing rows are removed first so that repeated loads do not duplicate accounts.
        dataLayout.removeAllViews();
        //沒有授權列表，或是列表為空

        if (data == null || data.size() == 0) {
            emptyZone.setVisibility(View.VISIBLE);
            dataListZone.setVisibility(View.GONE);
        } else {
            emptyZone.setVisibility(View.GONE);
            dataListZone.setVisibility(View.VISIBLE);
            for (Map<String, Object> m : data) {
                LayoutInflater mInflater = LayoutInflater.from(this);
                View tabView = mInflater.inflate(R.layout.layout_edit_enumber_list_single_v3, null);

                TextView name = tabView.findViewById(R.id.name_textView);
                // String.valueOf shows "null" for a missing userName instead of throwing. userId
                // is read with toString and must be present.
                name.setText(String.valueOf(m.get("userName")));

                TextView phone = tabView.findViewById(R.id.phone_textView);
                phone.setText(m.get("userId").toString());

                //刪除按鈕
                ImageView deleteBtn = tabView.findViewById(R.id.del_btn);
                // The listener captures this row's map, so each button cancels only its own
                // account.
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAuthorizeTo(m.get("userId").toString());
                    }
                });
                //在dataLayout新增單個授權介面
                dataLayout.addView(tabView);
            }
        }
    }

}
