/*
 * Shows the last step of an apply flow. It reads the server result from the "ret" extra, shows the
 * case number with 我的案件 tinted, and marks the matching account in the cached "electricList" as
 * under review. The back press and both buttons go through requestQuestionnaire, which posts to a
 * questionnaire endpoint. An empty, failed or unreadable reply closes the whole flow through
 * finishAllActivitiesV. A data map opens a dialog that either launches
 * QuestionnaireDetailV3Activity or just closes the flow. onResume depends on globalVariable, which
 * initViews sets during onCreate.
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
import android.view.ViewGroup;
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

public class ApplyEmpCustStep3V3Activity extends BaseActivity implements View.OnClickListener{
    public static final String LOG_TAG = "ApplyEmpCustStep3V3Activity";
    public GlobalVariable globalVariable;
    public Bundle intentExtras;
    public Dialog loadingDialog;
    public TextView applNoTextView;
    public ImageView backButton;
    public FrameLayout sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_emp_cust_step3_v3);
        intentExtras = getIntent().getExtras();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on each resume so finishAllActivitiesV can close this screen with the rest of the
        // flow; a repeated resume adds the same instance again.
        globalVariable.finishableActivitiesV.add(this);
    }

    private void initViews() {
        // The application object is cast here, and every later call, including the registration in
        // onResume, goes through it.
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        LinearLayout rootLinearLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLinearLayout);

        applNoTextView = (TextView) findViewById(R.id.applNo_textView);
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton .setOnClickListener(this);
        sendButton = (FrameLayout) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        // The "ret" extra must hold a HashMap with a nested "data" map. If either is missing, this
        // screen fails in onCreate with a NullPointerException.
        HashMap retMap = (HashMap) intentExtras.getSerializable("ret");
        HashMap dataMap = (HashMap) retMap.get("data");

        // Both keys must be present, because toString on a missing value throws. customNo is
        // matched against each cached entry below.
        String applNo = dataMap.get("applNo").toString();
        String customNo = dataMap.get("customNo").toString();

        String str1 = "您可於【 我的案件】追蹤進度\n案號：";
        String string = str1 + applNo;
        SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append(string);
        // The tint covers exactly the four characters of 我的案件. str1 starts with 您可於【 and a space,
        // so startIndex is 5 and the span runs from 5 to 9.
        int startIndex = string.indexOf("我的案件");
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), startIndex, startIndex+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString applNoText = new SpannableString(sp);
        applNoTextView.setText(applNoText);

        // The cached account list is changed in place and written back, so other screens that read
        // "electricList" see the new status. Every entry whose electricNumber equals customNo is
        // updated, not only the first. If the holder returns null, the loop throws.
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);
        ArrayList<Map<String, Object>> electricNoList = (ArrayList<Map<String, Object>>) preferenceStore.getExtra("electricList", this);
        for (Map<String, Object> data: electricNoList) {
            if(customNo.equals(data.get("electricNumber").toString())) {
                data.put("applyStatus", "1");
                data.put("applyStatusText", "資料審核中");
            }
        }
        preferenceStore.putExtra("electricList", electricNoList, this);
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen; it runs the same questionnaire path as the
        // buttons so the flow is always closed through finishAllActivitiesV.
        requestQuestionnaire();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                requestQuestionnaire();
                break;
            case R.id.send_btn:
                requestQuestionnaire();
                break;
        }
    }

    /**
     * The verification preference is removed before the request, so it is gone even when the
     * request fails or times out.
     */
    private void requestQuestionnaire() {
        // 要把 preference 的驗證資料移除
        globalVariable.removePreference("applyEmpCustVerify", this);
        // loading
        loadingDialog.show();

        String requestMethod = "POST";
        String apiName = "/questionnaire/random/3";

        final String access_token = globalVariable.getStringPreference("access_token", this);

        // 參數 map
        final HashMap<String, String> params = new HashMap<String, String>();

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute(requestMethod, apiName, access_token, params, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map ret) {
                loadingDialog.dismiss();
                try {
                    // The cast fails with a ClassCastException if "code" is not an Integer. The
                    // catch below then closes the flow.
                    int code = (int) ret.get("code");
                    if (code == 1) {
                        // result object
                        Log.e(LOG_TAG, Objects.toString(ret.get("data")));
                        // An empty-string "data" means there is no questionnaire to offer, so the
                        // flow is closed without a dialog.
                        if("".equals(ret.get("data"))) {
                            // finish activities
                            globalVariable.finishAllActivitiesV();
                            return;
                        }

                        // Any other non-map "data" throws here and is handled by the catch, which
                        // also closes the flow.
                        HashMap dataMap = (HashMap) ret.get("data");
                        showQuestionnaireDialog(dataMap);
                    } else {
                        // finish activities
                        globalVariable.finishAllActivitiesV();
                    }
                } catch (Exception e) {
                    // finish activities
                    globalVariable.finishAllActivitiesV();
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void loginTimeOut(Map ret) {
                loadingDialog.dismiss();
            }

        });

    }

    private void showQuestionnaireDialog(HashMap<String, Object> map) {
        Dialog dialog = new Dialog(ApplyEmpCustStep3V3Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so it leaves only through its two buttons, and both
        // close the flow.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // The width leaves a 40dp margin in total. For example, on a 1080px display at density 3,
        // 40dp is 120px, so the dialog is 960px wide.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this,40),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);

        // Both "subject" and "description" must be present in the reply, or toString throws.
        title1TextView.setText(map.get("subject").toString());
        title3TextView.setText(map.get("description").toString());

        LinearLayout sendEmailButton = (LinearLayout) dialog.findViewById(R.id.send_btn);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle dataBundle = new Bundle();
                // The map is passed twice: whole as the serializable "dataMap", and below as one
                // string extra per key. Any null value throws in the loop.
                dataBundle.putSerializable("dataMap", map);

                Intent intent = new Intent(ApplyEmpCustStep3V3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(dataBundle);

                for (String key : map.keySet()) {
                    intent.putExtra(key, map.get(key).toString());
                }
                // The detail screen is started before finishAllActivitiesV tears down the
                // registered flow screens.
                startActivity(intent);

                // finish activities
                globalVariable.finishAllActivitiesV();
            }
        });

        LinearLayout closeButton = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // finish activities
                globalVariable.finishAllActivitiesV();
            }
        });

        dialog.show();
    }

}
