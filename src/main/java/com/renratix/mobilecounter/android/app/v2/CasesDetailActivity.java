/*
 * Shows one case's details, loaded through a chain of server calls that starts from the sysId in
 * the "dataMap" extra. declare wires the views and posts that sysId to the detail endpoint. A
 * successful reply is kept in detailDataMap, and setData2 then fills the text views, decides
 * whether the fee zone and payment button show, and calls getDcisData, whose reply can reveal the
 * dcis button. detailDataMap is shared state that every later step reads, click handlers included,
 * so those paths only become reachable once the detail call has succeeded. Tapping pay either
 * opens the payment screen at once or first asks the server to recheck whether paying is allowed.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles its own back and payment clicks; the dcis button gets a separate listener once dcis data
 * arrives.
 */
public class CasesDetailActivity extends BasicActivity implements View.OnClickListener {

    public GlobalVariable globalVariable;
    private static final String TAG = "CasesDetailActivity";
    public Dialog progress_dialog;
    public Bundle bundle;

    /**
     * oriDataMap comes from the launching intent and only its sysId is read; detailDataMap holds
     * the server's detail reply.
     */
    public HashMap<String,Object> oriDataMap,detailDataMap;
    public ImageView back_btn;
    public TextView title_textView;
    public LinearLayout data_layout,dcis_btn;

    //set data2
    public TextView custAddr_textView,applNo_textView,apitName_textView,fmDt_textView,rendMrk_textView,rendAmt_textView,waitAmt_textView,custName_textView,note_titleView,stepStatus_textView,customNo_textView;
    public LinearLayout payment_btn,fee_zone;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_case_detail);
        // Read before declare, because declare pulls "dataMap" out of this bundle; with no extras
        // the bundle is null and declare fails.
        bundle = getIntent().getExtras();
        declare();
        globalVariable.logFunctionEvent(CasesDetailActivity.this, "Y", "我的案件", "我的案件-案件資料");
    }
    private void declare() {
        // The cast throws unless the app's application object is a GlobalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this,progress_dialog);
        LinearLayout root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        // Unchecked cast; the map must contain sysId, since getCaseDetailData calls toString on
        // it.
        oriDataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        title_textView = findViewById(R.id.title_textView);
        title_textView.setText("案件資料");
        data_layout = findViewById(R.id.data_layout);

        dcis_btn = findViewById(R.id.dcis_btn);
        // Started last, so the views and progress_dialog already exist when the reply callback
        // runs.
        getCaseDetailData();
    }
    /**
     * Posts sysId with the stored access_token; on success it stores the data map and hands over
     * to setData2.
     */
    private void getCaseDetailData(){
        HashMap<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("sysId",oriDataMap.get("sysId").toString());
        new RequestTask().execute("POST", "api/mycase/list/v2/detail", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> jsonMap) {
                try {
                    // Code 1 means success and any other code shows the server's message; a
                    // missing code or data field throws and ends in the generic error dialog.
                    if(((Integer) jsonMap.get("code")).intValue() ==1){
                        detailDataMap = (HashMap<String, Object>) jsonMap.get("data");
                        setData2();
                    }
                    else{
                        globalVariable.showSimpleErrorDialog(CasesDetailActivity.this,jsonMap.get("message").toString());
                    }
                }
                catch (Exception e){
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(CasesDetailActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after the success branch, the error branch and the catch alike, so the
                // progress dialog closes however the reply is handled.
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> jsonMap) {
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * Every key read here with toString must be present, or the exception reaches the caller's
     * catch and the generic error dialog shows instead.
     */
    private void setData2(){
        customNo_textView = findViewById(R.id.customNo_textView);

        custAddr_textView = findViewById(R.id.custAddr_textView);
        custName_textView = findViewById(R.id.custName_textView);
        String customNo =  detailDataMap.get("custNo").toString();
        customNo_textView.setText(InputValidator.formatBarcode(customNo));
        ScreenSnippets.setTextFromMap(detailDataMap,"custName",custName_textView);
        // Masking runs after the text is set, so it acts on the displayed name.
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(detailDataMap.get("address").toString());

        applNo_textView = findViewById(R.id.applNo_textView);
        note_titleView = findViewById(R.id.note_titleView);
        note_titleView.setText("");
        String applNoText = detailDataMap.get("applNoText").toString();
        applNo_textView.setText(applNoText);


        apitName_textView  = findViewById(R.id.apitName_textView);
        apitName_textView.setText(detailDataMap.get("apitName").toString());
        fmDt_textView = findViewById(R.id.fmDt_textView);
        fmDt_textView.setText(detailDataMap.get("fmDtText").toString());
        rendMrk_textView = findViewById(R.id.rendMrk_textView);
        rendMrk_textView.setText(detailDataMap.get("rendMrk").toString());
        rendAmt_textView = findViewById(R.id.rendAmt_textView);
        ScreenSnippets.setTextFromMap(detailDataMap,"rendAmtText",rendAmt_textView);
        // Comes after the amount was set, so for apitName "搬家結算" the render amount is blanked even
        // when the server sent one.
        if(ScreenSnippets.textEquals(detailDataMap,"apitName","搬家結算")){
            rendAmt_textView.setText("");
        }

        waitAmt_textView = findViewById(R.id.waitAmt_textView);
        waitAmt_textView.setText(detailDataMap.get("waitAmtText").toString());
        TextView tab_textView2 = findViewById(R.id.tab_textView2);
        // The same waitAmtText is shown twice, in the detail row and in tab_textView2.
        tab_textView2.setText(detailDataMap.get("waitAmtText").toString());

        stepStatus_textView = findViewById(R.id.stepStatus_textView);
        stepStatus_textView.setText(detailDataMap.get("stepStatus").toString());
        payment_btn = findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);
        // Hidden here first; getDcisData can make it visible again.
        dcis_btn.setVisibility(View.GONE);
        fee_zone = findViewById(R.id.fee_zone);
        // Both "" and "0" hide the fee zone; for example "0" gives GONE and "1,200" gives VISIBLE.
        if(ScreenSnippets.textEquals(detailDataMap,"waitAmtText","") || ScreenSnippets.textEquals(detailDataMap,"waitAmtText","0")){
            fee_zone.setVisibility(View.GONE);
        }
        else{
            fee_zone.setVisibility(View.VISIBLE);
        }
        // ableToPay must be a Boolean, because unboxing null throws; the hint dialog appears only
        // when unableToPayHint is non-empty.
        if(!(Boolean) detailDataMap.get("ableToPay")){
            payment_btn.setVisibility(View.GONE);
            if(!detailDataMap.get("unableToPayHint").toString().equals("")){
                globalVariable.showSimpleErrorDialog(this,detailDataMap.get("unableToPayHint").toString());
            }
        }

        // Called last so that detailDataMap is filled and dcis_btn is already hidden before the
        // second request goes out.
        getDcisData();
    }

    private void getDcisData(){
        String custName = detailDataMap.get("custName").toString();
        String custName2 = detailDataMap.get("netApply").toString();
        // No request is made when applNo or custName is empty, and the dcis button stays hidden.
        if(detailDataMap.get("applNo").toString().equals("") || custName.equals(""))return;
        final String tempCustName =  custName.equals("")?custName2:custName;
        HashMap<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);
        // applNo is copied from detailDataMap, and name is added through putThenNewRequest, whose
        // returned object sends the request.
        ApplyFormHelper.copyParam(detailDataMap,"applNo",params,"applNo");
        ScreenSnippets.putThenNewRequest(params,"name",tempCustName).execute("POST","api/mycase/dcis", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> jsonMap) {
                try {
                    if(((Integer) jsonMap.get("code")).intValue() ==1){
                        // A data value whose string form is "null" means there is no record, so
                        // the button stays hidden.
                        if(!jsonMap.get("data").toString().equals("null")){
                            //有資料
                            ArrayList<Map<String, Object>> constructInfoList = (ArrayList<Map<String, Object>>) ((Map) jsonMap.get("data")).get("constructInfo");
                            ArrayList<Map<String, Object>> designInfoList = (ArrayList<Map<String, Object>>) ((Map) jsonMap.get("data")).get("designInfo");
                            Boolean hasDcis = (boolean) ((Map) jsonMap.get("data")).get("hasDcis");
                            // The button shows only when hasDcis is true and at least one list is
                            // non-empty; hasDcis true with two empty lists shows it, then hides it
                            // again at the else.
                            if(hasDcis) {
                                dcis_btn.setVisibility(View.VISIBLE);
                                if ((constructInfoList != null && constructInfoList.size() > 0) || (designInfoList != null && designInfoList.size() > 0)){
                                    setDcisData(designInfoList ,constructInfoList);
                                }else{
                                    dcis_btn.setVisibility(View.GONE);

                                }
                            }
                        }

                    }
                    else{
                        globalVariable.showSimpleErrorDialog(CasesDetailActivity.this,jsonMap.get("message").toString());
                    }
                }
                catch (Exception e){
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(CasesDetailActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> jsonMap) {
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * The listener captures both lists; the design list is sent under two keys, dcisList and
     * designInfoList, along with the construct list.
     */
    private void setDcisData(ArrayList<Map<String, Object>> designInfoList,ArrayList<Map<String, Object>> constructInfoList){

        dcis_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("title", "外線工程辦理情形");
                // applNo and custName are read from detailDataMap at the moment of the tap.
                bundle.putString("applNo",detailDataMap.get("applNo").toString());
                bundle.putSerializable("dcisList",designInfoList);
                bundle.putSerializable("designInfoList",designInfoList);
                bundle.putSerializable("constructInfoList",constructInfoList);
                bundle.putString("custName",detailDataMap.get("custName").toString());
                Intent intent = new Intent(CasesDetailActivity.this, CasesDcisListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }
    @Override
    public void onClick(View view) {
        // The payment case can only fire after setData2 has registered payment_btn.
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.payment_btn:
                String AreaCode = detailDataMap.get("areaCode").toString();
                String FlowInstId = detailDataMap.get("fmNo").toString();
                // If either areaCode or fmNo is empty, payment opens without the server recheck;
                // otherwise secondCheckPay decides.
                if(AreaCode.equals("") || FlowInstId.equals("")){
                    toPay();
                }
                else{
                    secondCheckPay(AreaCode,FlowInstId);
                }
                break;
        }
    }
    /**
     * Asks the server whether this case can still be paid, using areaCode and fmNo.
     */
    private void secondCheckPay(String areaCode,String fmNo){
        HashMap<String, Object> params = new HashMap<>();
        params.put("areaCode",areaCode);
        params.put("fmNo",fmNo);
        ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST","api/mycase/second-check-pay", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> jsonMap) {
                try {
                    if(((Integer) jsonMap.get("code")).intValue() ==1){
                        if(!jsonMap.get("data").toString().equals("null")) {
                            boolean ableToPay = (boolean) ((Map) jsonMap.get("data")).get("ableToPay");
                            String unableToPayHint = (String) ((Map) jsonMap.get("data")).get("unableToPayHint");
                            String rendMrk = (String) ((Map) jsonMap.get("data")).get("rendMrk");
                            String stepStatus = (String) ((Map) jsonMap.get("data")).get("stepStatus");
                            // When payment is refused, the fresh rendMrk and stepStatus replace
                            // the shown values, the button and fee zone are hidden, and the hint
                            // is shown.
                            if (ableToPay) {
                                toPay();
                            } else {
                                rendMrk_textView.setText(rendMrk);
                                stepStatus_textView.setText(stepStatus);
                                payment_btn.setVisibility(View.GONE);
                                fee_zone.setVisibility(View.GONE);
                                globalVariable.showSimpleErrorDialog(CasesDetailActivity.this, unableToPayHint);
                            }
                        }
                    }
                    else{
                        globalVariable.showSimpleErrorDialog(CasesDetailActivity.this,jsonMap.get("message").toString());
                    }
                }
                catch (Exception e){
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(CasesDetailActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> jsonMap) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * The contains check keeps this activity in dialogActivities once, even after repeated taps;
     * detailDataMap goes along as the "dataMap" extra with type "case".
     */
    private void toPay() {
        if(!globalVariable.dialogActivities.contains(this))
            globalVariable.dialogActivities.add(this);
        startActivity(new Intent(CasesDetailActivity.this, PaymentMethodV2Activity.class).putExtra("type","case").putExtra("dataMap",detailDataMap));
    }
}
