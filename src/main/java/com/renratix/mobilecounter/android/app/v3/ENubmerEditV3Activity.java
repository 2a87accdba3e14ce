/*
 * Shows one electric number's details, passed in as a serializable map under the "dataMap" intent
 * extra, and lets the user edit its nickname or go on to sharing or verification, chosen by the
 * map's "verifiedLevel" string. onCreate inflates the layout and initViews fills the views;
 * bindVerificationState then sets up the function button. Saving goes to the server through
 * updateNickname, or to a local preference when the level is "9". Both paths end in
 * fetchMemberData, which refetches the member's data and stores it in ExtendedDataHolder and
 * preferences. Each request shows progressDialog and dismisses it in both callbacks.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.ElectricDialogs;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ENubmerEditV3Activity extends com.renratix.mobilecounter.android.app.v2.BaseActivity implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * Holder instance set in initViews; onResume reads "memberData" from it on every resume after
     * the first.
     */
    private ExtendedDataHolder prefs;
    private GlobalVariable globalVariable20;
    /**
     * Created once in initViews. Each request method calls show() on it, so initViews must run
     * before any request.
     */
    private Dialog progressDialog;


    private LinearLayout rootLayout;
    /**
     * Map from the intent, read by every handler. The keys electricName, electricAddr,
     * electricNumber, nickname, ami and verifiedLevel must all be present, because their values
     * are read with toString(). A non-closing refresh updates this map in place.
     */
    private HashMap electricData;
    /**
     * Assigned only in onResume, from the holder's "memberData" entry.
     */
    private Map memberData;
    private Bundle intentExtras;
    private ImageView backBtn;
    private TextView custNameView, custAddrView, custNoView, outageIdView, funcTitleView, funcDescView;
    private View amiFlagView, custFlagTextView, custFlagImageView;
    private EditText idEditText, nicknameEditText;
    private TextInputLayout nicknameLayout, idLayout;

    private LinearLayout closeBtn, sendBtn, funcBtn,custLayout;


    private void initViews() {
        intentExtras = this.getIntent().getExtras();

        //初始化 globalVariable
        globalVariable20 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable20. createProgressDialog(this, progressDialog);

        this.rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);
        globalVariable20.attachTouchListenerRecursive(rootLayout);
        this.prefs = ExtendedDataHolder.getInstance(ENubmerEditV3Activity.this);
        // The activity must be started with a "dataMap" extra; every later read of electricData
        // depends on it.
        electricData = (HashMap) intentExtras.getSerializable("dataMap");

        Objects.toString(electricData);
        idEditText = findViewById(R.id.id_editText);
        nicknameEditText = findViewById(R.id.nickname_editText);
        nicknameLayout = findViewById(R.id.til_nickname);
        idLayout = findViewById(R.id.til_id);

        funcBtn = findViewById(R.id.func_btn);
        funcBtn.setOnClickListener(this);
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        sendBtn = (LinearLayout) this.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);


        custNameView = this.findViewById(R.id.custName_textView);
        custAddrView = this.findViewById(R.id.custAddr_textView);
        custNoView = this.findViewById(R.id.custNo_textView);
        outageIdView = this.findViewById(R.id.outageId_textView);
        funcTitleView = this.findViewById(R.id.func_title_textView);
        funcDescView = this.findViewById(R.id.func_desc_textView);

        // The name and address are masked after being set. The number is shown through
        // formatBarcode, while its tag keeps the raw string from the map.
        custNameView.setText(electricData.get("electricName").toString());
        globalVariable20.maskMiddleTextView(custNameView);
        custAddrView.setText(electricData.get("electricAddr").toString());
        globalVariable20.maskTextView(custAddrView);
        custNoView.setText(InputValidator.formatBarcode(electricData.get("electricNumber").toString()));
        custNoView.setTag(electricData.get("electricNumber").toString());

        outageIdView.setText("輪停組別  ");

        // Prefills the nickname field with the nickname stored in the map.
        nicknameEditText.setText(electricData.get("nickname").toString());

        amiFlagView = findViewById(R.id.ami_flag);
        custFlagImageView = findViewById(R.id.cust_flag_imageView);
        custFlagTextView= findViewById(R.id.cust_flag_textView);



        //依是否已認證顯示標記，並將ami flag,戶名,地址,電號填入內容描述
        String ami = electricData.get("ami").toString();
        // This class acts on three values: "1" for verified, "0" for not verified and "9" for a
        // number shared to this member.
        String verifiedLevel = electricData.get("verifiedLevel").toString();
        // Only "1" shows the verified mark. Any other value hides it with INVISIBLE, so the mark
        // keeps its space in the layout.
        if (verifiedLevel.equals("1")) {
           custFlagImageView.setVisibility(View.VISIBLE);
           custFlagTextView.setVisibility(View.VISIBLE);
        } else {
            custFlagImageView.setVisibility(View.INVISIBLE);
            custFlagTextView.setVisibility(View.INVISIBLE);
        }
        // The value is compared as a string, so a Boolean true in the map also matches because its
        // toString() is "true". Any other value removes the AMI flag with GONE.
        amiFlagView.setVisibility(ami.equals("true") ? View.VISIBLE : View.GONE);
        custLayout = findViewById(R.id.cust_layout);
        // Reads the text as the views hold it after the mask and format calls. For example, ami
        // "true" gives "此為A.M.I.電號,戶名:…,地址:…,電號:…", and any other ami value drops the prefix.
        StringBuffer contentDescriptionBuffer = new StringBuffer();
        contentDescriptionBuffer
                .append(ami.equals("true")?"此為A.M.I.電號,":"")
                .append("戶名:"+custNameView.getText().toString()+",")
                .append("地址:"+custAddrView.getText().toString()+",")
                .append("電號:"+custNoView.getText().toString());
        custLayout.setContentDescription(contentDescriptionBuffer.toString());

        // Must run after funcBtn, funcTitleView, funcDescView and idEditText have been looked up
        // above.
        bindVerificationState();

        // Level "9" logs a different event name; every other level logs the plain number-data
        // event.
        if(verifiedLevel.equals("9")){
            //被授權電號資料查看
            globalVariable20.logFunctionEvent(this,"Y","電號管理","電號管理-被授權電號資料");

        }else {
            //檢視電號頁
            globalVariable20.logFunctionEvent(this,"Y","電號管理","電號管理-電號資料");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.close_btn:
                this.finish();
                break;
            // Only "1" and "0" do anything here. For "9" the button is hidden by
            // bindVerificationState, and any other value falls through to break.
            case R.id.func_btn:

                String verifiedLevel = electricData.get("verifiedLevel").toString();
                //已認證
                if (verifiedLevel.equals("1")) {
                    //電號共享
                    Intent intent = new Intent(ENubmerEditV3Activity.this, ENubmerShareV3Activity.class);
                    //傳入電號
                    intent.putExtra("electricNumber", electricData.get("electricNumber").toString());
                    // Passes the raw number under "electricNumber", which ENubmerShareV3Activity
                    // sends with each of its requests.
                    startActivity(intent);
                } else if (verifiedLevel.equals("0")) {
                    //進入電號認證流程
                    ElectricDialogs.routeVerification(ENubmerEditV3Activity.this,electricData);
                }
                break;


            case R.id.send_btn:
                //驗證輸入字串
                if (!InputValidator.isAlnumOrChinese(nicknameEditText.getText().toString())){
                    globalVariable20.showSimpleErrorDialog(ENubmerEditV3Activity.this, "暱稱需為中英文字");
                    return;
                }

                //判斷電號是否為被授權人
                String originLevel = electricData.get("verifiedLevel").toString();
                // For a shared number the nickname never goes to the server. It is saved under
                // "<electricNumber>_nickname", for example "123_nickname", and removed when empty
                // so that fetchMemberData's null check can fall back to the server's nickname.
                if("9".equals(originLevel)) {
                    //儲存暱稱到local端
                    globalVariable20.savePreference(electricData.get("electricNumber").toString()+"_nickname", nicknameEditText.getText().toString(),this);
                    //若暱稱內容為空，要清空舊資料
                    if(nicknameEditText.getText().toString().length() == 0){
                        globalVariable20.removePreference(electricData.get("electricNumber").toString()+"_nickname",this);
                    }
                    //重新取得電號資料
                    fetchMemberData(true);
                }else {
                    //更新暱稱
                    updateNickname();
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enumber_edit_v3);

        initViews();
    }
    /**
     * The first onResume follows initViews, which already filled the views from the intent, so the
     * refresh only runs on later resumes, such as returning from sharing or verification.
     */
    private boolean isFirstResume=true;
    @Override
    public void onResume() {
        super.onResume();
        //更新 Activity Context
        globalVariable20.activityContext = this;


        if(!isFirstResume) {
            // Expects "memberData" in the holder with an "idNumber" entry. An empty idNumber skips
            // the refresh.
            memberData = (Map) prefs.getExtra("memberData", this);
            if (!memberData.get("idNumber").toString().equals("")) {
                // Passing false keeps the page open and merges the fetched entry into
                // electricData.
                fetchMemberData(false);
            }
        }

        isFirstResume= false;

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.root_layout) {
            globalVariable20.hideKeyboard(v);
        }
        // Returns false so the touch is not consumed and child views still receive it.
        return false;
    }


    /**
     * 編輯暱稱
     */
    private void updateNickname() {
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("electricNumber", electricData.get("electricNumber").toString());
        params.put("nickname", nicknameEditText.getText().toString());
        RequestTask apiRequest = new RequestTask();
        // Sends the raw number and the nickname text with the stored access token.
        apiRequest.execute("POST", "member/electric/v2/updateNickname", globalVariable20.getStringPreference("access_token", ENubmerEditV3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    // A missing or non-integer code throws, and the catch shows the generic error.
                    int code = (int) result.get("code");
                    switch (code) {
                        // Code 1 refetches the member's data and then closes the page.
                        case 1:
                            reloadMemberData();
                            break;
                        // Code 2 shows a non-cancelable dialog with the server's message. The
                        // reload, and with it the close, happens only after the user taps OK.
                        case 2:
                            final AlertDialog errorDlg = new AlertDialog.Builder(ENubmerEditV3Activity.this, R.style.errorDialog_v2).create();
                            errorDlg.setCancelable(false);
                            errorDlg.show();

                            LayoutInflater inflater = getLayoutInflater();
                            View dialogView = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                            // 顯示對話框
                            errorDlg.getWindow().setContentView(dialogView);

                            //取得錯誤訊息，顯示
                            TextView msgTextView = dialogView.findViewById(R.id.msg_textView);
                            msgTextView.setText(result.get("message").toString());

                            LinearLayout okBtn = dialogView.findViewById(R.id.ok_btn);
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorDlg.dismiss();
                                    //重新取得電號資料
                                    reloadMemberData();
                                }
                            });
                            break;
                        // Any other code shows the server's message and leaves the page open so
                        // the user can retry.
                        default:
                            //顯示message
                            globalVariable20.showSimpleErrorDialog(ENubmerEditV3Activity.this, result.get("message").toString());
                    }

                } catch (Exception e) {
                    globalVariable20.showSimpleErrorDialog(ENubmerEditV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Reached after every branch, including the catch, so the spinner never stays up
                // after a response.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                // On login timeout only the spinner is dismissed; no data is changed.
                progressDialog.dismiss();
            }
        });


    }

    //重新取得電號資料
    private void reloadMemberData() {
        // Always reloads in closing mode.
        fetchMemberData(true);
    }


    /**
     * @param isReload 為 true 時取得資料後關閉此頁，否則更新此頁的電號資料。
     */
    private void fetchMemberData(boolean isReload) {
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();


        RequestTask apiRequest = new RequestTask();
        // The parameter map is empty; the member is identified by the access token alone.
        apiRequest.execute("POST", "member/getData", globalVariable20.getStringPreference("access_token", ENubmerEditV3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1) {
                        //電號綁定資料
                        ArrayList<Map<String, Object>> electricList = (ArrayList<Map<String, Object>>) ((Map) result.get("data")).get("electricList");


                        //若為被授權電號，取出local端暱稱覆蓋api端暱稱
                        for (int i = 0; i < electricList.size(); i++) {
                            Map<String, Object> singleElectricData = electricList.get(i);
                            String verifiedLevel = singleElectricData.get("verifiedLevel").toString();
                            String number = singleElectricData.get("electricNumber").toString();
                            if( "9".equals(verifiedLevel)){
                               String localNickname = globalVariable20.getStringPreference(number+"_nickname",ENubmerEditV3Activity.this);
                               //若local端暱稱為空
                               if(localNickname==null){
                                   localNickname = singleElectricData.get("nickname").toString();
                               }
                               //以local端暱稱蓋過api端暱稱
                               singleElectricData.put("nickname",localNickname);
                            }
                        }
                        //重新儲存資料
                        ExtendedDataHolder prefs = ExtendedDataHolder.getInstance(ENubmerEditV3Activity.this);
                        //更新memberData
                        prefs.putExtra("memberData", result.get("data"), ENubmerEditV3Activity.this);
                        //更新ELECTRIC_LIST
                        prefs.putExtra("electricList", electricList, ENubmerEditV3Activity.this);
                        //更新相關設定
                        ArrayList<Map<String, Object>> settingsList = (ArrayList<Map<String, Object>>) ((Map) result.get("data")).get("settings");
                        // Each setting is saved as a string preference under its "param" key. A
                        // missing "settings" list throws into the catch after memberData and
                        // electricList have already been stored.
                        for (Map<String, Object> setting : settingsList) {
                            globalVariable20.savePreference(setting.get("param").toString(), setting.get("value").toString(), ENubmerEditV3Activity.this);
                        }
                        // With true the page closes, and onResume of the previous screen can read
                        // the stored data.
                        if (isReload){
                            finish();
                        }else {
                            //更新電號資料
                            for (int i = 0; i < electricList.size(); i++) {
                                Map<String, Object> singleElectricData = electricList.get(i);
                                // Matches entries by number string. putAll overwrites shared keys
                                // such as nickname and keeps keys the server entry lacks.
                                if(singleElectricData.get("electricNumber").toString().equals(electricData.get("electricNumber").toString())){
                                    electricData.putAll(singleElectricData);
                                }
                            }
                            onMemberDataRefreshed();
                    }

                    }else {
                        globalVariable20.showSimpleErrorDialog(ENubmerEditV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable20.showSimpleErrorDialog(ENubmerEditV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Dismissed after success, error or exception alike.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Sets the function button from the level. "1" shows it with the sharing text and disables the
     * ID field. "9" hides the button. "0" sets the verification text but leaves the button's
     * visibility unchanged, and any other value changes nothing.
     */
    private void bindVerificationState() {
        String verifiedLevel = electricData.get("verifiedLevel").toString();

        if (verifiedLevel.equals("1")) {
            //已驗證的電號
            funcBtn.setVisibility(View.VISIBLE);
            funcTitleView.setText("電號共享");
            funcDescView.setText("授權第三人，得享有查看用電歷史帳單與用電圖表等服務");
            // Builds the spoken label from the texts just set, for example
            // "前往電號共享按鈕(電號共享，授權第三人…)".
            funcBtn.setContentDescription("前往" + "電號共享" + "按鈕(" + funcTitleView.getText().toString() + "，" + funcDescView.getText().toString() + ")");

            idEditText.setEnabled(false);

        }else if (verifiedLevel.equals("9")) {
            //被授權電號資料查看
            //電號功能按鈕隱藏
            funcBtn.setVisibility(View.GONE);
        } else if (verifiedLevel.equals("0")) {
            //未認證
            funcTitleView.setText("電號認證");
            funcDescView.setText("完成認證可查詢用電歷史帳單與用電分析圖表，讓您輕鬆掌握用電趨勢");
            // Builds the same kind of label for the verification text, so screen readers hear the
            // title and the description together.
            funcBtn.setContentDescription("前往" + "電號認證" + "按鈕(" + funcTitleView.getText().toString() + "，" + funcDescView.getText().toString() + ")");
        }
    }

    private void onMemberDataRefreshed(){

    }



}
