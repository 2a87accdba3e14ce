/*
 * Shows one electricity-number entry passed in through the "dataMap" intent extra, with a masked
 * name and address, badges and a nickname field, and lets the user change that nickname. On send,
 * the nickname is checked with InputValidator. Entries with verifiedLevel "9" keep the nickname
 * only in local preferences; other levels post it to the server. Either path ends in
 * getMemberData, which reloads the member data, applies the local nicknames and caches the result
 * in ExtendedDataHolder and preferences. It then either finishes the screen or merges the fresh
 * entry back into dataMap. onResume reloads again when the user returns to this screen.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One screen for editing a single entry; its fields are filled once in declare() from the dataMap
 * extra and refreshed by getMemberData.
 */
public class ENubmerEditActivity extends BasicActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = ENubmerEditActivity.class.getSimpleName();


    public ImageView back_btn;
    public LinearLayout close_btn;
    public LinearLayout func_btn;
    public LinearLayout send_btn;
    public LinearLayout root_layout;
    public GlobalVariable globalVariable;
    public Bundle bundle;
    public Dialog progress_dialog;

    public ExtendedDataHolder extras;
    public HashMap<String,Object> dataMap;
    public EditText id_editText;
    public EditText nickname_editText;

    public TextView custName_textView;
    public TextView custAddr_textView;
    public TextView outageId_textView;
    public TextView custNo_textView;

    public Map<String, Object> memberData;
    /**
     * Stays true through the first onResume, which runs right after onCreate, so that resume skips
     * the reload; every later resume, such as a return from ENubmerShareActivity, may fetch member
     * data again.
     */
    public boolean isInit = true;

    public View ami_flag;
    public View cust_flag_imageView;
    public View cust_flag_textView;

    public TextView func_title_textView;
    public TextView func_desc_textView;

    public TextInputLayout til_nickname;
    public TextInputLayout til_id;

    /**
     * Must run after setContentView, since every view here comes from findViewById. dataMap must
     * hold electricNumber, nickname, ami and verifiedLevel, because each value is read with
     * toString() and a missing key throws NullPointerException.
     */
    private void declare() {

        bundle = getIntent().getExtras();
        globalVariable = ((GlobalVariable) getApplicationContext());
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        root_layout = findViewById(R.id.root_layout);
        // onTouch below reacts to root_layout by hiding the keyboard.
        globalVariable.attachTouchListenerRecursive(root_layout);

        extras = ExtendedDataHolder.getInstance(ENubmerEditActivity.this);
        // The starting intent must carry a serialized HashMap under "dataMap"; without extras,
        // bundle is null and this line throws.
        dataMap = (HashMap<String, Object>)bundle.getSerializable("dataMap");
        Objects.toString(dataMap);
        id_editText = findViewById(R.id.id_editText);
        nickname_editText = findViewById(R.id.nickname_editText);
        til_nickname = findViewById(R.id.til_nickname);
        til_id = findViewById(R.id.til_id);

        func_btn = findViewById(R.id.func_btn);
        func_btn.setOnClickListener(this);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        close_btn = findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        // 設定電號資訊
        custName_textView = findViewById(R.id.custName_textView);
        custAddr_textView = findViewById(R.id.custAddr_textView);
        custNo_textView = findViewById(R.id.custNo_textView);
        outageId_textView = findViewById(R.id.outageId_textView);
        func_title_textView = findViewById(R.id.func_title_textView);
        func_desc_textView = findViewById(R.id.func_desc_textView);


        // Each mask call follows its setTextFromMap, so it works on the text that was just filled
        // in.
        ScreenSnippets.setTextFromMap(dataMap, "electricName", custName_textView);
        globalVariable.maskMiddleTextView(custName_textView);

        ScreenSnippets.setTextFromMap(dataMap, "electricAddr", custAddr_textView);
        globalVariable.maskTextView(custAddr_textView);

        // The raw number is kept in the tag while the text shows the form returned by
        // InputValidator.formatBarcode, so later code can read the unformatted value.
        custNo_textView.setText(InputValidator.formatBarcode(dataMap.get("electricNumber").toString()));
        custNo_textView.setTag(dataMap.get("electricNumber").toString());
        outageId_textView.setText("輪停組別  ");
        nickname_editText.setText(dataMap.get("nickname").toString());

        ami_flag = findViewById(R.id.ami_flag);
        cust_flag_imageView = findViewById(R.id.cust_flag_imageView);
        cust_flag_textView = findViewById(R.id.cust_flag_textView);

        // Both values are compared as strings, so a Boolean true from the map becomes "true". Only
        // verifiedLevel "1" shows the personal badge. Other levels, such as "0" or "9", hide it
        // with INVISIBLE, which keeps its space, while the ami badge uses GONE and frees it.
        String ami = dataMap.get("ami").toString();
        String personal_flag = dataMap.get("verifiedLevel").toString();
        if(personal_flag.equals("1")){
            cust_flag_imageView.setVisibility(View.VISIBLE);
            cust_flag_textView.setVisibility(View.VISIBLE);
        }else{
            cust_flag_imageView.setVisibility(View.INVISIBLE);
            cust_flag_textView.setVisibility(View.INVISIBLE);
        }
        if(ami.equals("true")){
            ami_flag.setVisibility(View.VISIBLE);
        }else{
            ami_flag.setVisibility(View.GONE);
        }

        // Called last because it writes to func_title_textView, func_desc_textView and
        // id_editText, which are looked up above.
        setFunc_btn();
    }

    /**
     * 發送資料並更新電號資訊
     */
    private void doUpdateAction(final HashMap<String,String> params){

        ScreenSnippets.showThenNewRequest(progress_dialog).execute(
                "POST",
                "member/electric/update",
                globalVariable.getStringPreference("access_token", this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> results){
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> results) {
                        try {
                            int code = (Integer) results.get("code");
                            switch (code){
                                case 1:
                                    reloadMemberData(ENubmerEditActivity.this);
                                    break;
                                case 2:
                                    // setCancelable(false) leaves the OK button as the only way
                                    // out. The custom layout replaces the window content after
                                    // show(), and msg_textView and ok_btn are then looked up
                                    // inside that layout.
                                    androidx.appcompat.app.AlertDialog.Builder builder3 = new androidx.appcompat.app.AlertDialog.Builder(ENubmerEditActivity.this, R.style.errorDialog_v2);
                                    final androidx.appcompat.app.AlertDialog dialog3 = builder3.create();
                                    dialog3.setCancelable(false);
                                    dialog3.show();
                                    View dialogView3 = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                    dialog3.getWindow().setContentView(dialogView3);
                                    TextView msg = dialogView3.findViewById(R.id.msg_textView);
                                    msg.setText(results.get("message").toString());

                                    LinearLayout ok = dialogView3.findViewById(R.id.ok_btn);
                                    ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog3.dismiss();
                                            reloadMemberData(ENubmerEditActivity.this);
                                        }
                                    });
                                    break;
                                default:
                                    globalVariable.showSimpleErrorDialog(ENubmerEditActivity.this, results.get("message").toString());
                                    break;
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(ENubmerEditActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }
                });

    }

    /**
     * 修改暱稱
     */
    private void doUpdateNickname(){

        HashMap<String,String> m = ScreenSnippets.showThenNewParams(progress_dialog);
        ApplyFormHelper.copyString(dataMap, "electricNumber", m , "electricNumber");
        // The raw text is sent; the send button checks it with InputValidator.isAlnumOrChinese first.
        m.put("nickname", nickname_editText.getText().toString());

        new RequestTask().execute(
                "POST",
                "member/electric/v2/updateNickname",
                globalVariable.getStringPreference("access_token", this),
                m,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> results){
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> results) {
                        try {
                            // Same code handling as doUpdateAction: 1 reloads, 2 shows the
                            // blocking dialog and reloads after OK, anything else shows the server
                            // message.
                            int code = (Integer) results.get("code");
                            switch (code){
                                case 1:
                                    reloadMemberData(ENubmerEditActivity.this);
                                    break;
                                case 2:
                                    androidx.appcompat.app.AlertDialog.Builder builder3 = new androidx.appcompat.app.AlertDialog.Builder(ENubmerEditActivity.this, R.style.errorDialog_v2);
                                    final androidx.appcompat.app.AlertDialog dialog3 = builder3.create();
                                    dialog3.setCancelable(false);
                                    dialog3.show();
                                    View dialogView3 = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                    dialog3.getWindow().setContentView(dialogView3);
                                    TextView msg = dialogView3.findViewById(R.id.msg_textView);
                                    msg.setText(results.get("message").toString());

                                    LinearLayout ok = dialogView3.findViewById(R.id.ok_btn);
                                    ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog3.dismiss();
                                            reloadMemberData(ENubmerEditActivity.this);
                                        }
                                    });
                                    break;
                                default:
                                    globalVariable.showSimpleErrorDialog(ENubmerEditActivity.this, results.get("message").toString());
                                    break;
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(ENubmerEditActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }
                });

    }

    /**
     * Fetches member data and rewrites the cached copies. When isFinish is true, a successful
     * fetch closes the screen. Otherwise the matching entry is merged into dataMap and
     * refreshStatus runs. A non-1 code shows the server message, and any cast or missing-key
     * failure shows the generic error.
     */
    private void getMemberData(final boolean isFinish){
        // 會員資訊
        HashMap<String,String> params = ScreenSnippets.showThenNewParams(progress_dialog);
        new RequestTask().execute(
                "POST",
                "member/getData",
                globalVariable.getStringPreference("access_token", this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> results){
                        progress_dialog.dismiss();
                    }
                    @Override
                    public void onPostExecute(Map<String, Object> results) {
                        try {
                            int code = (Integer) results.get("code");

                            if(code == 1){
                                // Expects data.electricList as a list of maps; if it is absent,
                                // the call on the null list throws and the catch shows the generic
                                // error.
                                ArrayList<Map<String, Object>> r = (ArrayList<Map<String, Object>>)((Map<String, Object>)results.get("data")).get("electricList");
                                for(int i =0;i<r.size();i++){
                                    Map<String, Object> m = r.get(i);
                                    String verifiedLevel = m.get("verifiedLevel").toString();
                                    String key = m.get("electricNumber").toString();
                                    // For level "9" entries, a nickname saved locally under
                                    // electricNumber + "_nickname" overrides the server one. For
                                    // example, electricNumber "123" with the preference
                                    // "123_nickname" set to "Home" gets nickname "Home". If the
                                    // preference is null, because it was never saved or was
                                    // removed, the server value stays.
                                    if("9".equals(verifiedLevel )){
                                        String nickname = globalVariable.getStringPreference(key+"_nickname",ENubmerEditActivity.this);
                                        if(nickname==null){
                                            nickname = m.get("nickname").toString();
                                        }
                                        m.put("nickname",nickname);
                                    }
                                }
                                // Caches the whole data map and the adjusted list, which already
                                // carries the local nicknames, under "memberData" and
                                // "electricList"; onResume reads "memberData" back.
                                ExtendedDataHolder extras = ExtendedDataHolder.getInstance(ENubmerEditActivity.this);
                                extras.putExtra("memberData", results.get("data"), ENubmerEditActivity.this);
                                extras.putExtra("electricList", r, ENubmerEditActivity.this);

                                ArrayList<Map<String, Object>> setting = (ArrayList<Map<String, Object>>)((Map<String, Object>)results.get("data")).get("settings");
                                // Each settings entry is written to preferences with its param as
                                // the key and its value as the stored string.
                                for(Map<String, Object> m : setting ){

                                    globalVariable.savePreference(m.get("param").toString(), m.get("value").toString(), ENubmerEditActivity.this);

                                }

                                if(isFinish) {
                                    finish();
                                }else{
                                    for(Map<String, Object> n : r){
                                        // Entries are matched by electricNumber as a string, and
                                        // putAll overwrites every key of dataMap with the server's
                                        // values, such as verifiedLevel and nickname, for that
                                        // entry.
                                        if(n.get("electricNumber").toString().equals(dataMap.get("electricNumber").toString())){
                                            dataMap.putAll(n);
                                        }
                                    }
                                    refreshStatus(ENubmerEditActivity.this);
                                }

                            }else{
                                globalVariable.showSimpleErrorDialog(ENubmerEditActivity.this, results.get("message").toString());
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(ENubmerEditActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }
                });

    }

    private void updateStatus(){

    }

    /**
     * Sets the function button from verifiedLevel. "1" shows the share function and disables
     * id_editText. "9" hides the button. "0" sets the verification texts and leaves visibility as
     * the layout has it. Any other value changes nothing.
     */
    private void setFunc_btn() {

        String level = dataMap.get("verifiedLevel").toString();

        if(level.equals("1")){
            func_btn.setVisibility(View.VISIBLE);
            func_title_textView.setText("電號共享");
            func_desc_textView.setText("授權第三人，得享有查看用電歷史帳單與用電圖表等服務");
            id_editText.setEnabled(false);
        }else if(level.equals("9")){
            func_btn.setVisibility(View.GONE);
        }else if(level.equals("0")){
            func_title_textView.setText("電號認證");
            func_desc_textView.setText("完成認證可查詢用電歷史帳單與用電分析圖表，讓您輕鬆掌握用電趨勢");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_enumber_edit);
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this activity in the application object's activityContext on each resume.
        globalVariable.activityContext = ENubmerEditActivity.this;

        // The reload needs the "memberData" cached in ExtendedDataHolder and is skipped when its
        // idNumber is an empty string.
        if(!isInit) {
            memberData = (Map<String, Object>) extras.getExtra("memberData", ENubmerEditActivity.this);
            if(!memberData.get("idNumber").toString().equals("")) {
                getMemberData(false);
            }
        }
        isInit = false;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
            case R.id.back_btn:
                finish();
                break;
            case R.id.func_btn:
                // Level "1" opens the share screen with this electricNumber, and level "0" hands
                // dataMap to CustUtil.checkStatus. Other levels do nothing here, since setFunc_btn
                // hides the button for "9".
                String verifiedLevel = dataMap.get("verifiedLevel").toString();
                if(verifiedLevel.equals("1")){
                    Intent intent = new Intent(ENubmerEditActivity.this, ENubmerShareActivity.class);
                    ScreenSnippets.putExtraText(dataMap, "electricNumber", intent, "electricNumber");
                    startActivity(intent);
                }else if(verifiedLevel.equals("0")){
                    CustUtil.checkStatus(this,dataMap);
                }
                break;

            case R.id.send_btn:
                // Validation runs before any saving or request, and on failure returns with only
                // an error dialog.
                if(!InputValidator.isAlnumOrChinese(nickname_editText.getText().toString())){
                    globalVariable.showSimpleErrorDialog(ENubmerEditActivity.this, "暱稱需為中英文字");
                    return;
                }

                // Level "9" entries never reach the server. The text is saved locally and the
                // preference is removed again when the field is empty. For example, clearing
                // "Home" to "" leaves no "123_nickname" key, so getMemberData falls back to the
                // server nickname. getMemberData(true) then reloads and closes the screen.
                if(ScreenSnippets.textEquals(dataMap, "verifiedLevel", "9")){
                    globalVariable.savePreference(dataMap.get("electricNumber").toString()+"_nickname",nickname_editText.getText().toString(),this);
                    if(ApplyFormHelper.textLength(nickname_editText)==0){
                        globalVariable.removePreference(dataMap.get("electricNumber").toString()+"_nickname",this);
                    }
                    getMemberData(true);
                    return;
                }else{
                    // All other levels post the nickname to the server, and that request's handler
                    // triggers the reload.
                    doUpdateNickname();
                }

                break;
        }

    }

    /**
     * Lets the anonymous request handlers reach the private getMemberData; passing true makes a
     * successful reload finish the screen.
     */
    public static void reloadMemberData(ENubmerEditActivity activity) {
        activity.getMemberData(true);
    }

    /**
     * Called from getMemberData after the fresh entry has been merged into dataMap.
     */
    public static void refreshStatus(ENubmerEditActivity activity) {
        activity.updateStatus();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch(v.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;

        }

        return false;
    }
}
