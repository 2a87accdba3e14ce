/*
 * Shows the detail of one push message. It first fills the title, date and content views from the
 * intent extras, then asks the server for the full message and overwrites them with the result.
 * The first request is a GET on a group-push path built from "pid". When that request throws or
 * answers with any code other than 1, getMsgPush sends a POST to "push/msg" instead, and that
 * request's failure shows an error dialog. Each response handler dismisses the shared progress
 * dialog. Leaving the screen opens LoginV2Activity first unless the extras marked the user as
 * logged in.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.media.MediaDialogUtil;

import androidx.appcompat.app.AppCompatActivity;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

import util.PathUtil;

public class MsgDetailCDNActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MsgDetailCDNActivity";
    /**
     * Its only use is as the value of a local in getMsgPush's error handler.
     */
    public static final int defaultCode = 0;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public ImageView back_btn;

    public TextView title_textView,title1_textView,title2_textView,title3_textView;

    public LinearLayout payment_btn;
    /**
     * Stays false unless the extras set it, and false sends both back paths to the login screen.
     */
    public boolean isLogin = false;
    public String src;
    public Bundle bundle;

    public String apply;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_msg_detail_v2);
        declare();
    }
    @Override
    public void onResume() {
        super.onResume();
        globalVariable.activityContext = this;
    }
    private void declare() {
        bundle = getIntent().getExtras();
        // Requires the starting intent to carry extras; "title", "pushDate", "pushContent" and
        // "pid" are read from them below.
        if (bundle.containsKey("isLogin")) {
            isLogin = bundle.getBoolean("isLogin");
        }
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        title_textView = findViewById(R.id.title_textView);


        title1_textView = (TextView) findViewById(R.id.title1_textView);
        // These extras are shown at once and are replaced by the server's values when a request
        // succeeds with code 1.
        title1_textView.setText(bundle.getString("title"));
        title2_textView = (TextView) findViewById(R.id.title2_textView);
        title2_textView.setText(bundle.getString("pushDate"));
        title3_textView = (TextView) findViewById(R.id.title3_textView);
        title3_textView.setText(bundle.getString("pushContent"));
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        payment_btn = findViewById(R.id.payment_btn);
        payment_btn.setVisibility(View.GONE);
        getCDNMsg();
    }
    // Loads the group push message; falls back to getMsgPush on failure
    private void getCDNMsg() {
        Map<String, Object> requestMap = MediaDialogUtil.createRequestMap(progress_dialog);
        RequestTask requestTask = new RequestTask();
        // The GET sends the stored access token, while the fallback POST sends an empty token.
        String token = globalVariable.getStringPreference("access_token", this);
        final String method = "GET";
        final Context context = getApplicationContext();

        StringBuilder pathBuffer = null;
        StringBuilder path = null;
        pathBuffer = PathUtil.join("homeAnnouncement/cdn/groupPush/get", "/");
        // String.replace removes every "g" in the id, not just a leading one: "g42" appends "42"
        // and "g1g2" appends "12".
        path = pathBuffer.append(bundle.getString("pid").replace("g",""));
        final String url = path.toString();

        requestTask.execute(method, url, token, requestMap, context, new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> jsonMap) {
                try {
                    // If "code" is missing, unboxing null throws, the catch below runs, and the
                    // fallback request is made.
                    int responseCode = (int) jsonMap.get("code");
                    if(responseCode == 1){
                        HashMap data = (HashMap) jsonMap.get("data");
                        title1_textView.setText(String.valueOf(data.get("pushTitle")));
                        title2_textView = (TextView) findViewById(R.id.title2_textView);
                        title2_textView.setText(String.valueOf(data.get("pushDate")));
                        title3_textView = (TextView) findViewById(R.id.title3_textView);
                        title3_textView.setText(String.valueOf(data.get("pushContent")));
                        //顯示圖片
                        if(data.containsKey("image")) {
                            String s = String.valueOf(data.get("image"));
                            if (data.containsKey("image") && !"".equals(s)) {
                                ImageView iv = (ImageView) findViewById(R.id.image_view);
                                RequestBuilder rq = Glide.with(MsgDetailCDNActivity.this).load(s);
                                rq = (RequestBuilder) rq.placeholder((Drawable) null);
                                rq.into(iv);
                            }
                        }

                    }else {
                        loadMsgPush(MsgDetailCDNActivity.this);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    loadMsgPush(MsgDetailCDNActivity.this);
                }
                // Runs after both branches, including when the fallback has just started; that
                // fallback's handler dismisses the dialog again when it ends.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> jsonMap) {
                // A login timeout only dismisses the dialog and makes no fallback request.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Static entry point that the anonymous response handler uses to start getMsgPush on the given
     * activity.
     */
    public static void loadMsgPush(MsgDetailCDNActivity msgDetailCDNActivity) {
        msgDetailCDNActivity.getMsgPush();
    }
    private void getMsgPush() {
        Map<String, Object> requestMap = MediaDialogUtil.createRequestMap(progress_dialog);
        // The raw "pid" is sent here with any "g" left in, unlike the GET path, which strips it.
        requestMap.put("pushID", bundle.getString("pid"));
        RequestTask requestTask = new RequestTask();
        final String method = "POST";
        final String url = "push/msg";
        final String token = "";
        final Context context = getApplicationContext();
        requestTask.execute(method, url, token, requestMap, context, new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> jsonMap) {
                try {
                    int responseCode = (int) jsonMap.get("code");
                    if(responseCode == 1){
                        HashMap data = (HashMap) jsonMap.get("data");
                        title1_textView.setText(String.valueOf(data.get("pushTitle")));
                        title2_textView = (TextView) findViewById(R.id.title2_textView);
                        title2_textView.setText(String.valueOf(data.get("pushDate")));
                        title3_textView = (TextView) findViewById(R.id.title3_textView);
                        title3_textView.setText(String.valueOf(data.get("pushContent")));
                        //顯示圖片
                        if(data.containsKey("image")) {
                            String s = String.valueOf(data.get("image"));
                            if (data.containsKey("image") && !"".equals(s)) {
                                ImageView iv = (ImageView) findViewById(R.id.image_view);
                                RequestBuilder rq = Glide.with(MsgDetailCDNActivity.this).load(s);
                                rq = (RequestBuilder) rq.placeholder((Drawable) null);
                                rq.into(iv);
                            }
                        }
                    }else{
                        // Shows the server's "message" text; if that key is missing, the catch
                        // below shows the generic error instead.
                        globalVariable.showSimpleErrorDialog(MsgDetailCDNActivity.this, jsonMap.get("message").toString());
                    }
                } catch (Exception e) {
                    int deCodeCode = defaultCode;
                    Log.getStackTraceString(e);
                    // The generic error title is shown for any exception, such as a missing code
                    // or a data field of the wrong type.
                    globalVariable.showSimpleErrorDialog(MsgDetailCDNActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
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
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_btn:
                // A user who is not logged in is sent to the login screen, and in both cases this
                // screen closes.
                if (!isLogin) {
                    intent = new Intent(this, LoginV2Activity.class);
                    startActivity(intent);
                }
                finish();
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // Matches back_btn: the default back behaviour applies only when logged in, and otherwise
        // the login screen opens and this one finishes.
        if (isLogin)
            super.onBackPressed();
        else {
            Intent intent = new Intent(this, LoginV2Activity.class);
            startActivity(intent);
            finish();
        }
    }





}
