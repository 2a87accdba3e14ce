/*
 * Shows one blackout case's details: onCreate reads the intent extras, and declare binds the views
 * and then starts getBlackoutCase, which posts the case number taken from the "dataMap" extra. On
 * a success code, the response's "data" map is stored in a field, and setData fills the text views
 * and masks the contact name and phone. When the server sends "showCheckDialog" as "Y", setData
 * also asks whether power is back. The answer goes to updateCheck, which posts it and, for a
 * repeat report, shows the new application number. Both requests share one progress dialog, which
 * every callback path closes.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CaseBlackoutDetailActivity extends BasicActivity implements View.OnClickListener{
    private static final String TAG = com.renratix.mobilecounter.android.app.v2.CaseBlackoutDetailActivity.class.getSimpleName();
    public static final int ZERO = 0;

    public TextView title_textView;
    public ImageView back_btn;
    public Dialog progress_dialog;
    public Bundle bundle;
    /**
     * Case summary from the "dataMap" extra. Both requests read only its "applNo" entry, so that
     * key must be present.
     */
    public HashMap<String, Object> dataMap;
    public TextView applNo_textView;
    public TextView customNo_textView;
    public TextView applyDate_textView;
    public TextView applyitem_textView;
    public TextView name_textView;
    public TextView tel_textView;
    public TextView status_textView;
    /**
     * Server response for the case. It is set only in the success branch of getBlackoutCase, and
     * setData reads it, so setData must not run before that response arrives.
     */
    public HashMap<String, Object> data;
    public TextView applyMethod_textView;
    public GlobalVariable globalVariable;

    /**
     * Must run after setContentView and after bundle is assigned, because it looks up views and
     * reads the "dataMap" extra.
     */
    private void declare(){
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this,progress_dialog);
        LinearLayout root_layout = (LinearLayout)findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        // Unchecked cast: the extra must deserialize to a HashMap, or a ClassCastException is
        // thrown here.
        dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");
        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        title_textView = (TextView)findViewById(R.id.title_textView);

        title_textView.setText("案件資料");
        applNo_textView = (TextView)findViewById(R.id.applNo_textView);
        customNo_textView = (TextView)findViewById(R.id.customNo_textView);
        applyDate_textView = (TextView)findViewById(R.id.applyDate_textView);
        applyMethod_textView = (TextView)findViewById(R.id.applyMethod_textView);
        applyitem_textView = (TextView)findViewById(R.id.applyitem_textView);
        name_textView = (TextView)findViewById(R.id.name_textView);
        tel_textView = (TextView)findViewById(R.id.tel_textView);
        status_textView = (TextView)findViewById(R.id.status_textView);
        // Called last so every text view above is bound before the response callback can run
        // setData.
        getBlackoutCase();
    }

    /**
     * Sends the phone key, device id and case number with the stored access token. The handler
     * runs later, so this method returns before any case data exists.
     */
    private void getBlackoutCase(){
        Map<String, Object> data = ScreenSnippets.showThenNewParams(progress_dialog);
        data.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey",this,true));
        data.put("deviceId",globalVariable.getAndroidId());
        // This runs outside any try block, so a missing "applNo" throws here before the request is
        // sent.
        data.put("applNo", dataMap.get("applNo").toString());
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST","applyCase/blackout/getCase",globalVariable.getStringPreference("access_token",this),data, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> result) {
                try{
                    // A missing or non-Integer "code" throws during the cast or unboxing, and the
                    // catch below turns that into the generic error dialog.
                    int code = (Integer) result.get("code");
                    if(code != 1){
                        globalVariable.showSimpleErrorDialog(com.renratix.mobilecounter.android.app.v2.CaseBlackoutDetailActivity.this,result.get("message").toString());
                    }else{
                        // Stores the response in the field. The local map also named data in
                        // getBlackoutCase is a separate variable holding the request parameters.
                        com.renratix.mobilecounter.android.app.v2.CaseBlackoutDetailActivity.this.data = (HashMap<String, Object>) result.get("data");
                        setData();
                    }
                }catch (Exception e){
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(com.renratix.mobilecounter.android.app.v2.CaseBlackoutDetailActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Placed after the try/catch so the dialog closes on success, on a server error
                // and on an exception alike.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Fills the screen from the data field; each string key names a server field copied into one
     * text view.
     */
    private void setData(){
        data.get("type").toString().equals("1");
        ScreenSnippets.setTextFromMap(data, "applNo", applNo_textView);
        ScreenSnippets.setTextFromMap(data, "customNo", customNo_textView);
        ScreenSnippets.setTextFromMap(data, "applyDateText", applyDate_textView);
        ScreenSnippets.setTextFromMap(data, "applyItemName", applyitem_textView);
        ScreenSnippets.setTextFromMap(data, "contactName", name_textView);
        ScreenSnippets.setTextFromMap(data, "contactPhone", tel_textView);
        // Masking must follow the setText calls above; in the reverse order, the raw values would
        // overwrite the masked text.
        globalVariable.maskMiddleTextView(name_textView);
        globalVariable.maskMiddleTextView(tel_textView);
        ScreenSnippets.setTextFromMap(data, "statusText", status_textView);

        // The confirmation dialog appears only when "showCheckDialog" equals "Y"; any other value
        // leaves a plain details screen.
        if(ScreenSnippets.textEquals(data,"showCheckDialog","Y")){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(com.renratix.mobilecounter.android.app.v2.CaseBlackoutDetailActivity.this, R.style.errorDialog_v2);
                final AlertDialog alertDialog = dialogBuilder.create();
            // Not cancelable, so the user must pick one of the two buttons, and each button sends
            // an updateCheck.
            alertDialog.setCancelable(false);
            alertDialog.show();
            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            TextView msg_textView = (TextView)ScreenSnippets.setDialogContentThenFind(alertDialog, view, R.id.msg_textView);
            msg_textView.setText("是否確實復電");
            LinearLayout ok_btn = (LinearLayout)view.findViewById(R.id.ok_btn);
            LinearLayout close_btn = (LinearLayout)view.findViewById(R.id.close_btn);
            TextView close_textView = (TextView)view.findViewById(R.id.close_textView);
            TextView ok_textView = (TextView)view.findViewById(R.id.ok_textView);
            ok_textView.setText("已復電");
            close_textView.setText("再次通報");
            // Made visible explicitly, so both choices appear whatever the layout's default
            // visibility for this button is.
            close_btn.setVisibility(View.VISIBLE);

            ok_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // "Power restored" sends renewApply "N"; the other button sends "Y" to report
                    // the outage again.
                    updateCheck("N");
                }
            });

            close_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                    updateCheck("Y");
                }
            });

        }

    }

    /**
     * renewApply is "Y" or "N" from the dialog buttons. It is final because the response handler
     * reads it to decide whether to show a new case number.
     */
    private void updateCheck(final String renewApply){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey",this,true));
        data.put("deviceId",globalVariable.getAndroidId());
        data.put("applNo", dataMap.get("applNo").toString());
        data.put("renewApply", renewApply);
        // Unlike getBlackoutCase, this method builds the parameter map itself, and the helper
        // returns the RequestTask that is executed.
        RequestTask requestTask = ScreenSnippets.showThenNewRequest(progress_dialog);
        requestTask.execute("POST","applyCase/blackout/updateCheck",globalVariable.getStringPreference("access_token",this),data, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> result) {
                try{
                    int code = (Integer) result.get("code");
                    // With "N" no message is shown and the dialog just closes. A non-1 code shows
                    // the server's message.
                    if(code == 1){
                        if("Y".equals(renewApply)){
                            // For a repeat report, "data" is read as a list whose first entry
                            // carries the new application number. An empty list throws, and the
                            // catch below turns that into the generic error.
                            ArrayList<Map<String, Object>> retList = (ArrayList<Map<String, Object>>)result.get("data");
                            Map<String, Object> retData0  = retList.get(0);
                            String applNo = retData0.get("applNo").toString();
                            // For example, an applNo of 12345 ends the message with "(12345)".
                            globalVariable.showSimpleErrorDialog(com.renratix.mobilecounter.android.app.v2.CaseBlackoutDetailActivity.this,"已為您再次報修，受理號碼為("+applNo+")");
                        }
                    }else{
                        globalVariable.showSimpleErrorDialog(com.renratix.mobilecounter.android.app.v2.CaseBlackoutDetailActivity.this,result.get("message").toString());
                    }
                }catch (Exception e){
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(com.renratix.mobilecounter.android.app.v2.CaseBlackoutDetailActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progress_dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener; any other id does nothing.
        switch(view.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_case_blackout_detail);
        // Assigned before declare, which reads "dataMap" from it.
        bundle = this.getIntent().getExtras();
        declare();
        // Logged after declare, so the case request has already been sent by this point.
        globalVariable.logFunctionEvent(this,"Y","我的案件","我的案件-案件資料");
    }


}
