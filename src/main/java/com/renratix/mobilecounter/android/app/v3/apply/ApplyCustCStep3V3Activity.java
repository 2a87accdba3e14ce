/*
 * Final screen of a customer application flow. onCreate reads applNo and customNo from the "data"
 * map inside the "ret" extra, shows the case number with "我的案件" coloured, and marks the matching
 * stored electric number as under review. The send button, the back icon and the system back key
 * all lead to requestQuestionnaire. That method clears the "applyCustVerifyC" preference and asks
 * the server for a questionnaire. A returned questionnaire opens a dialog; any other outcome calls
 * finishAllActivitiesV to close the flow.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireDetailV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Both click listeners and onBackPressed go through requestQuestionnaire, so every exit from this
 * screen is routed through the questionnaire request.
 */
public class ApplyCustCStep3V3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ApplyCustCStep3V3Activity";
    /**
     * Created in initViews, shown before the request, and dismissed in both request callbacks.
     */
    public Dialog progressDialog;
    //View
    public FrameLayout sendButton;
    public ImageView backButton;
    public TextView applNoTextView;//案件編號

    //傳遞
    public Bundle extras;
    /**
     * Holds the application context cast in initViews. It stays null until onCreate has run, and
     * onResume relies on that order.
     */
    public GlobalVariable globalVariable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.renratix.mobilecounter.R.layout.activity_apply_cust_c_step3_v3);
        // The intent must carry a serializable "ret" map; initViews reads it without a null check.
        extras = getIntent().getExtras();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen so finishAllActivitiesV can close it together with the rest of the
        // flow. The add runs on every resume, so the same instance can be added more than once.
        globalVariable.finishableActivitiesV.add(this);
    }

    private void initViews() {
        // Assumes the Application subclass is GlobalVariable; otherwise this cast throws and the
        // screen fails to open.
        globalVariable = (GlobalVariable) getApplicationContext();

        //設置轉圈圈dialog
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        //全局觸控監聽
        LinearLayout rootLayout = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        //初始化組件
        applNoTextView = (TextView) findViewById(com.renratix.mobilecounter.R.id.applNo_textView);
        backButton = (ImageView) findViewById(com.renratix.mobilecounter.R.id.back_btn);
        backButton.setOnClickListener(this);
        sendButton = (FrameLayout) findViewById(com.renratix.mobilecounter.R.id.send_btn);
        sendButton.setOnClickListener(this);




        // Requires "ret" to hold a "data" map with non-null applNo and customNo; a missing key
        // throws here while onCreate is still running.
        HashMap hashMap = (HashMap) ((HashMap) extras.getSerializable("ret")).get("data");
        String applNo = hashMap.get("applNo").toString();
        String customNo = hashMap.get("customNo").toString();
        String content = "您可於【 我的案件】追蹤進度\n" + "案號：" + applNo;

        //字體設置
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);
        // indexOf finds the four-character label, so the span runs from startIndex to
        // startIndex+4. The prefix "您可於【 " is five characters, so startIndex is 5 and characters 5
        // to 8 turn green.
        int startIndex = content.indexOf("我的案件");
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(com.renratix.mobilecounter.R.color.default_green)), startIndex, startIndex+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spanStr = new SpannableString(builder);
        applNoTextView.setText(spanStr);

        //在我的電號的地方修改
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);
        // The loop below assumes getExtra returns a list whose entries each hold a non-null
        // electricNumber.
        ArrayList<Map> elecList = (ArrayList<Map>) preferenceStore.getExtra("electricList", this);

        for(Map map : elecList){
            String elecTemp = map.get("electricNumber").toString();
            // Every entry matching customNo is changed, not only the first. The maps are changed
            // in place, and the whole list is written back so later reads see the new status.
            if(customNo.equals(elecTemp)){
                map.put("applyStatus", "1");
                map.put("applyStatusText", "資料審核中");
            }
        }
        preferenceStore.putExtra("electricList", elecList, this);
    }

    @Override
    public void onClick(View view) {
        // Both buttons behave the same, and ids not listed here are ignored.
        switch (view.getId()){
            case com.renratix.mobilecounter.R.id.send_btn:
                requestQuestionnaire();
                break;
            case com.renratix.mobilecounter.R.id.back_btn:
                requestQuestionnaire();
                break;
        }

    }

    /**
     * 按返回鍵
     */
    @Override
    public void onBackPressed(){
        // super is not called, so back does not simply pop this screen; it waits for the
        // questionnaire result.
        requestQuestionnaire();
    }


    /**
     * 問卷調查
     */
    private void requestQuestionnaire(){
        // The preference is removed before the request, so it is cleared even when the request
        // fails or times out.
        globalVariable.removePreference("applyCustVerifyC", this);

        progressDialog.show();
        Map<String, Object> requestData = new HashMap<String, Object>();

        RequestTask apiRequest = new RequestTask();
        // POSTs an empty body with the stored access token; the handler runs once the request
        // completes.
        apiRequest.execute("POST", "/questionnaire/random/3", globalVariable.getStringPreference("access_token", this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                progressDialog.dismiss();
                try{
                    // A missing code, or one that is not an Integer, throws and lands in the
                    // catch, which also closes the flow.
                    int code = ((Integer) response.get("code")).intValue();
                    if(code!=1){
                        globalVariable.finishAllActivitiesV();
                    } else {
                        Objects.toString(response.get("data"));
                        //對不上格式就直接過
                        if("".equals(response.get("data"))){
                            globalVariable.finishAllActivitiesV();
                        }else {
                            HashMap data = (HashMap) response.get("data");
                            showQuestionnaireDialog(data);
                        }

                    }
                }catch (Exception e){
                    //對不上格式就直接過
                    globalVariable.finishAllActivitiesV();
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map response) {
                // On a login timeout only the spinner is dismissed, and the flow is left open.
                progressDialog.dismiss();
            }
        });

    }

    /**
     * 顯示問卷調查dialog
     */
    private void showQuestionnaireDialog(HashMap<String, Object> data){
        //init Views
        final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so only its two buttons close it, and each of them also
        // ends the flow.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(layoutParams);

        // Width is the screen width minus 40dp converted to pixels. For example, if dpToPx(40)
        // returns 110 on a 1080-pixel screen, the dialog is 970 pixels wide.
        dialogWindow.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        TextView title1_textView = dialog.findViewById(R.id.title1_textView);
        TextView title3_textView = dialog.findViewById(R.id.title3_textView);
        TextView send_btn_textView = dialog.findViewById(R.id.send_btn_textView);

        // subject and description must be present and non-null, or toString throws before the
        // dialog is shown.
        title1_textView.setText(data.get("subject").toString());
        title3_textView.setText(data.get("description").toString());

        LinearLayout closeButton = dialog.findViewById(R.id.close_btn);

        final LinearLayout send_btn = dialog.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle dataMap = new Bundle();
                // The questionnaire is passed twice: as the serializable "dataMap" and as one
                // string extra per key. A null value in data would throw in the loop.
                dataMap.putSerializable("dataMap", data);
                Intent intent = new Intent(ApplyCustCStep3V3Activity.this, QuestionnaireDetailV3Activity.class);

                intent.putExtras(dataMap);
                for (String key : data.keySet()) {
                    String data2Value = data.get(key).toString();
                    intent.putExtra(key, data2Value);
                }

                startActivity(intent);
                // The new screen is started before the registered flow screens, this one included,
                // are finished.
                globalVariable.finishAllActivitiesV();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Closing skips the questionnaire but still ends the whole flow.
                globalVariable.finishAllActivitiesV();
            }
        });

        dialog.show();

    }



}
