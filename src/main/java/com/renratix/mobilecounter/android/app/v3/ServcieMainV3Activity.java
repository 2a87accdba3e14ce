/*
 * Shows a customer-service menu with phone, text-chat and optional AI buttons, and fills in its
 * links from a server request made while the views are set up. loadServiceLinks overwrites
 * serviceUrl and aiLink when the response arrives and shows the AI button only if an AI link came
 * back. Until then, clicks use the field defaults. The text-chat button either opens serviceUrl
 * directly or, when the screen was started without extras, first fetches an exchange code and
 * appends it to the URL. Both network handlers dismiss the shared loadingDialog whether the
 * request succeeds, fails to parse or times out.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v2.ServcieLinkWebActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

public class ServcieMainV3Activity extends BaseActivity implements View.OnClickListener{
    public ImageView backBtn;
    public TextView titleTextView;
    /**
     * aiBtn starts hidden and becomes visible only once a non-empty AI link is loaded.
     */
    public RelativeLayout phoneServiceBtn,textServiceBtn,aiBtn;
    public GlobalVariable globalVariable78;
    public Dialog loadingDialog;
    public Bundle extras;
    public String serviceUrl="https://service.utility.example:4433/smartrobot/",aiLink="";
    // 0 opens the chat link in the in-app web page, otherwise in an external viewer
    public int chatMode=1;
    public static final String logTag="ServcieMainV3Activity";

    public static String getLogTag(){
        return logTag;
    }

    private void initViews(){
        globalVariable78=(GlobalVariable)this.getApplicationContext();
        loadingDialog=globalVariable78.createProgressDialog(this,loadingDialog);
        // A null extras bundle is what sends the text-chat button through requestExchangeCode
        // instead of opening the link directly.
        extras=getIntent().getExtras();
        backBtn=(ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        titleTextView=(TextView) findViewById(R.id.title_textView);
        titleTextView.setText("我的客服");
        phoneServiceBtn=(RelativeLayout) findViewById(R.id.phoneService_btn);
        phoneServiceBtn.setOnClickListener(this);
        textServiceBtn=(RelativeLayout) findViewById(R.id.textService_btn);
        textServiceBtn.setOnClickListener(this);
        aiBtn=(RelativeLayout) findViewById(R.id.ai_btn);
        aiBtn.setOnClickListener(this);
        aiBtn.setVisibility(View.GONE);
        // The request is sent from view setup, so loadingDialog must already exist, which the
        // earlier createProgressDialog call ensures.
        loadServiceLinks();
    }

    private void loadServiceLinks(){
        loadingDialog.show();
        HashMap<String,String> reqMap=new HashMap<>();
        // The user ID is read from encrypted preferences and the access token from plain
        // preferences; both are sent with the request.
        reqMap.put("userID",
                globalVariable78.getEncryptedPreference("mmMyKey",this,true));
        RequestTask apiRequest=new RequestTask();
        apiRequest.execute(
                "POST",
                "common/webLink/home",
                globalVariable78.getStringPreference("access_token",ServcieMainV3Activity.this),
                reqMap,
                this.getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map data) {
                        try {
                            int rstCode=(int)data.get("code");
                            // For any code other than 1, the defaults stay in place: serviceUrl
                            // keeps its initial value and the AI button stays hidden.
                            if(rstCode==1){
                                ArrayList<Map<String,Object>> dList=(ArrayList<Map<String,Object>>)data.get("data");
                                for(Map<String,Object> dMap:dList){
                                    // The id is compared as text, so both an Integer 10 and the
                                    // String "10" match. If an id appears more than once, the
                                    // later entry wins.
                                    String idStr=String.valueOf(dMap.get("id"));
                                    if("10".equals(idStr)){
                                        serviceUrl=String.valueOf(dMap.get("link"));
                                    }
                                    if("132".equals(idStr)){
                                        aiLink=String.valueOf(dMap.get("link"));
                                    }
                                }
                                // The button state is decided after the whole list is scanned, so
                                // it reflects the last "132" entry, if any.
                                if("".equals(aiLink)){
                                    aiBtn.setVisibility(View.GONE);
                                }else{
                                    aiBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        }catch(Exception e){
                            ServcieMainV3Activity.getLogTag();
                            Log.getStackTraceString(e);
                        }
                        // Dismissing after the try block closes the loading dialog even when a
                        // cast or missing field throws.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map data) {
                        loadingDialog.dismiss();
                    }
                }

        );
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.phoneService_btn:
                InputValidator.dialPhone(this,"5550100");
                break;
            case R.id.textService_btn:
                globalVariable78.logFunctionEvent(this,"Y","客服","客服-智能AI客服");
                // With the text-chat switch on and no extras, the tap does nothing. With the
                // switch off, extras decide between opening the link and fetching an exchange
                // code.
                if (!getResources().getBoolean(R.bool.isTextChatSwitch)||extras!=null) {
                    Objects.toString(extras);
                    if (extras != null) {
                        String targetUrl = serviceUrl + "?eservice=TPCWEB" ;
                        // chatMode starts at 1, so unless it is changed the link goes to an
                        // external viewer through ACTION_VIEW.
                        if (chatMode == 0) {
                            openWebLink("智能客服",targetUrl);
                        } else {
                            Uri eservUri = Uri.parse(targetUrl).buildUpon().build();
                            Intent linkToEservIntent = new Intent(Intent.ACTION_VIEW, eservUri);
                            startActivity(linkToEservIntent);
                        }
                    }else {
                        // Reached only when the switch is off and the screen was opened without
                        // extras.
                        requestExchangeCode();
                    }
                }
                break;
            case R.id.ai_btn:
                // aiLink stays empty until the server supplies one, and then the button is hidden
                // anyway, so this guards against a tap before loading finishes.
                if(!"".equals(aiLink)) {
                    Uri eservUri = Uri.parse(aiLink).buildUpon().build();
                    Intent linkToEservIntent = new Intent(Intent.ACTION_VIEW, eservUri);
                    startActivity(linkToEservIntent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_main_v3);
        initViews();
        globalVariable78.logFunctionEvent(this,"Y","客服","客服-首頁");
    }

    public final void requestExchangeCode(){
        loadingDialog.show();
        HashMap<String,String> reqData=new HashMap<>();
        reqData.put("targetClient","tptcs");
        RequestTask apiRequest=new RequestTask();
        apiRequest.execute(
                "POST",
                "member/ots/getExchangeCode",
                globalVariable78.getStringPreference("access_token",ServcieMainV3Activity.this),
                reqData,
                ServcieMainV3Activity.this.getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map data) {
                        try {
                            int rstCode = (int) data.get("code");
                            if (rstCode == 1) {
                                // The exchange code is appended as tpcdata after the same eservice
                                // parameter used by the direct link, then opened externally. If
                                // the code is not 1, nothing opens.
                                Map dataMap=(HashMap<String,String>)data.get("data");
                                String eCode=""+dataMap.get("exchangeCode");
                                Uri eservUri=null;
                                String targetUrl=serviceUrl
                                        +"?eservice=TPCWEB"
                                        +"&tpcdata="+eCode;
                                eservUri=Uri.parse(targetUrl).buildUpon().build();
                                Intent linkToEservIntent=new Intent(Intent.ACTION_VIEW,eservUri);
                                startActivity(linkToEservIntent);
                            }
                        }catch(Exception e){
                            ServcieMainV3Activity.getLogTag();
                            Log.getStackTraceString(e);
                        }
                        // As in loadServiceLinks, the dialog is dismissed on success, on an
                        // exception and, through loginTimeOut, on a timed-out login.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map data) {
                        loadingDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Opens the in-app ServcieLinkWebActivity with the given title and URL as "title" and "url"
     * extras. It is used only when chatMode is 0.
     */
    public void openWebLink(String title,String url){
        Bundle bundle=new Bundle();
        bundle.putString("title",title);
        bundle.putString("url",url);
        Intent eServLinkIntent=new Intent(ServcieMainV3Activity.this,ServcieLinkWebActivity.class);
        eServLinkIntent.putExtras(bundle);
        startActivity(eServLinkIntent);
    }


}
