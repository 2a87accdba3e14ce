/*
 * Shows the customer service home screen. declare wires the title and the three buttons, then
 * getHomeData posts an empty body to "common/webLink/home" with the stored access token. When the
 * response code is 1, the link of the webLink entry with id "10" is stored in defaultUrl. The text
 * service button either opens TextRobotActivity or builds a URL from defaultUrl and opens it in
 * the app or in an external browser. The request is asynchronous, so a tap before the response
 * arrives uses the initial defaultUrl.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ServcieMainActivity extends BasicActivity implements View.OnClickListener {
    public static final int EXCEPTION_FLAG = 0;
    private static final String TAG = ServcieMainActivity.class.getSimpleName();
    //region declare
    public ImageView back_btn;
    public RelativeLayout privacy_btn;
    public RelativeLayout phoneService_btn;
    public RelativeLayout textService_btn;
    public GlobalVariable globalVariable;
    /**
     * Holds the launching intent's extras, which may be null; null versus non-null decides both
     * the text service branch and the URL form.
     */
    public Bundle bundle;
    public Dialog progress_dialog;
    public String defaultUrl = "https://chat-service.example/Webhook/";
    // 0: open inside the app's web page, otherwise open in an external browser
    public int openType = 1;
    public TextView title_textView;
    //endregion

    private void getHomeData(){
        // The dialog is shown here and dismissed in both callbacks, including after a parse
        // failure.
        progress_dialog.show();
        final HashMap<String, Object> data = new HashMap<>();
        new RequestTask().execute(
                "POST",
                "common/webLink/home",
                globalVariable.getStringPreference("access_token", this),
                data,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> response) {
                        try {
                            // Any code other than 1 leaves defaultUrl unchanged; a missing code or
                            // missing data throws and lands in the catch block.
                            int code = (Integer) response.get("code");
                            if (code == 1) {
                                HashMap<String, Object> data = (HashMap<String, Object>) response.get("data");
                                ArrayList<Map<String, Object>> webLink = (ArrayList<Map<String, Object>>) data.get("webLink");
                                for(Map<String, Object> input : webLink){
                                    // String.valueOf matches both an Integer 10 and the String
                                    // "10", but a Double 10.0 becomes "10.0" and does not match;
                                    // the first match wins because of the break.
                                    if("10".equals(String.valueOf(input.get("id")))){
                                        defaultUrl = String.valueOf(input.get("link"));
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            int flag = ServcieMainActivity.EXCEPTION_FLAG;
                            Log.getStackTraceString(e);
                        }

                        // Placed after try/catch so the dialog closes even when the response could
                        // not be read.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> response) {
                        // A login timeout only closes the dialog, and defaultUrl keeps its
                        // previous value.
                        progress_dialog.dismiss();
                    }
                });
    }


    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        // getExtras returns null when the activity was started without extras.
        bundle = getIntent().getExtras();

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText("我的客服");

        privacy_btn = (RelativeLayout) findViewById(R.id.privacy_btn);
        privacy_btn.setOnClickListener(this);

        phoneService_btn = (RelativeLayout) findViewById(R.id.phoneService_btn);
        phoneService_btn.setOnClickListener(this);

        textService_btn = (RelativeLayout) findViewById(R.id.textService_btn);
        textService_btn.setOnClickListener(this);

        // The fetch starts last, after progress_dialog exists, because getHomeData shows it at
        // once.
        getHomeData();
    }

    //region Override function
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.privacy_btn:
                intent = new Intent(this, ServciePrivcayActivity.class);
                startActivity(intent);
                break;
            case R.id.phoneService_btn:
                InputValidator.dialPhone(
                        this,
                        "0800000000"
                );
                break;
            case R.id.textService_btn:
                // The chat robot is used only when the resource switch is on and there are no
                // extras; every other case opens the web chat URL.
                if (getResources().getBoolean(R.bool.isTextChatSwitch)&&
                        bundle==null) {
                    Intent text_urs_activity = new Intent(this, TextRobotActivity.class);
                    startActivity(text_urs_activity);
                } else {
                    Objects.toString(bundle);
                    // With extras the URL is defaultUrl plus only the eservice parameter; without
                    // extras the stored access token is also appended as tpcdata.
                    String url = bundle != null ? defaultUrl + "?eservice=TPCWEB" : defaultUrl + "?eservice=TPCWEB&tpcdata=" +
                            globalVariable.getStringPreference("access_token", this);

                    // Without extras the URL always opens inside the app; the external browser is
                    // used only when extras are present and openType is not 0.
                    if (openType == 0 || bundle == null) {
                        toWebFragment("文字客服", url);
                    } else {
                        Uri uri = Uri.parse(url);
                        // buildUpon().build() with no changes yields an equivalent Uri.
                        uri = uri.buildUpon()
                                .build();
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_service_main);

        declare();
        globalVariable.logFunctionEvent(this, "Y", "客服", "客服-首頁");
    }

    /**
     * Sends the title and URL as "title" and "url" extras to ServcieLinkWebActivity; the local
     * bundle hides the field of the same name.
     */
    public void toWebFragment(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        Intent linktoAb_Intent = new Intent(this, ServcieLinkWebActivity.class);
        linktoAb_Intent.putExtras(bundle);
        startActivity(linktoAb_Intent);
    }

    //endregion
}
