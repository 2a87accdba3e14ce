/*
 * Shows the last screen of an apply flow. It reads the result map passed in the "ret" extra and
 * shows the application number with one phrase coloured green. It also marks the matching meter in
 * the cached "electricList" as under review. The back button, the send button and the system back
 * key all start the same request for a random questionnaire. An empty or failed answer calls
 * finishAllActivitiesV; otherwise a dialog offers the questionnaire, and either of its buttons
 * also calls finishAllActivitiesV. globalVariable64 and progressDialog are set in initViews from
 * onCreate, so onResume and the click paths depend on onCreate having run first.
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
 * Implements View.OnClickListener itself so both on-screen buttons share one onClick handler.
 */
public class ApplyCustAStep3V3Activity extends BaseActivity implements View.OnClickListener{

    public static final String TAG = ApplyCustAStep3V3Activity.class.getSimpleName();

    /**
     * Application object cast to GlobalVariable; assigned in initViews, so it is null until
     * onCreate has run.
     */
    public GlobalVariable globalVariable64;
    public Bundle extras;
    /**
     * Built once by createProgressDialog and shown only while the questionnaire request is
     * running.
     */
    public Dialog progressDialog;

    public TextView applNoTextView;
    public ImageView backButton;
    public FrameLayout sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_cust_a_step3_v3);

        // The extras must carry a serializable "ret" map, because initViews casts and reads it
        // directly.
        extras = getIntent().getExtras();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this screen on every resume, so finishAllActivitiesV can close it along with the
        // rest of the apply flow. Repeated resumes can add the same instance more than once.
        globalVariable64.finishableActivitiesV.add(this);
    }

    private void initViews() {
        // Assigned first in initViews because the progress dialog and the touch listener both come
        // from it.
        globalVariable64 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable64.createProgressDialog(ApplyCustAStep3V3Activity.this, progressDialog);

        {
            LinearLayout rootLayout = findViewById(R.id.root_layout);
            globalVariable64.attachTouchListenerRecursive(rootLayout);
        }

        applNoTextView = findViewById(R.id.applNo_textView);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        {
            // The "ret" map must hold a "data" map with "applNo" and "customNo"; calling toString
            // on a missing key throws a NullPointerException.
            HashMap<String, Object> retMap = (HashMap<String, Object>) extras.getSerializable("ret");
            HashMap<String, Object> dataMap = (HashMap<String, Object>) retMap.get("data");

            String applNo = dataMap.get("applNo").toString();
            String customNo = dataMap.get("customNo").toString();   //表號

            {
                String springMsg = "您可於【 我的案件】追蹤進度\n案號：" + applNo;
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(springMsg);
                // The span length of 4 matches the four characters of the searched phrase. If the
                // message changes, the phrase and the length must change together, or indexOf
                // returns -1 and setSpan throws.
                int foreStart = springMsg.indexOf("我的案件");
                spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), foreStart, foreStart + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString styleMsg = new SpannableString(spannableStringBuilder);
                applNoTextView.setText(styleMsg);
            }

            {
                // Edits the cached meter list in place, then writes it back under the same key so
                // later reads see the new status.
                ExtendedDataHolder mPreferenceStore = ExtendedDataHolder.getInstance(this);
                ArrayList<Map<String, Object>> electricList = (ArrayList<Map<String, Object>>) mPreferenceStore.getExtra("electricList", this);
                // Every entry whose electricNumber equals customNo is changed, so duplicate meter
                // numbers are all updated; an entry without electricNumber makes toString throw.
                for (Map<String, Object> map : electricList) {
                    if (customNo.equals(map.get("electricNumber").toString())) {
                        map.put("applyStatus", "1");
                        map.put("applyStatusText", "資料審核中");
                    }
                }
                mPreferenceStore.putExtra("electricList", electricList, this);
            }
        }

    }

    /*
     * 問卷
     *
     * start
     */
    private void requestQuestionnaire() {
        // Removed before the request is sent, so the saved preference is gone whatever the server
        // answers.
        globalVariable64.removePreference("applyCustVerifyA", this);
        progressDialog.show();

        Map<String, Object> params = new HashMap<String, Object>();
        RequestTask mApiRequest = new RequestTask();
        // POSTs an empty parameter map with the stored access token; the handler below runs when
        // the request completes.
        mApiRequest.execute("POST", "/questionnaire/random/3", globalVariable64.getStringPreference("access_token", this)
                , params, getApplicationContext(), new RequestTaskHandler() {

                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        progressDialog.dismiss();
                        try{
                            // A code of 1 with a map in "data" opens the dialog. Any other code,
                            // an empty-string "data" value, or an exception while reading the
                            // result (a missing code, or data that is not a map) ends in
                            // finishAllActivitiesV.
                            int code = (int) result.get("code");
                            if ( code == 1 ) {
                                TAG.toString();
                                Objects.toString(result.get("data"));
                                if ("".equals(result.get("data"))) {
                                    globalVariable64.finishAllActivitiesV();
                                } else {
                                    HashMap<String, Object> dataMap = (HashMap<String, Object>) result.get("data");
                                    showQuestionnaireDialog(dataMap);
                                }
                            } else {
                                globalVariable64.finishAllActivitiesV();
                            }
                        } catch(Exception e) {
                            globalVariable64.finishAllActivitiesV();
                            TAG.toString();
                            Log.getStackTraceString(e);
                        }
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> retMap) {
                        // On login timeout only the progress dialog is dismissed, and this screen
                        // stays open.
                        progressDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Builds a centred dialog from the questionnaire map, which must hold "subject" and
     * "description".
     */
    private void showQuestionnaireDialog(HashMap<String, Object> dataMap) {
        final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        final Dialog dialog = new Dialog(ApplyCustAStep3V3Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key cannot dismiss it and the user must press one of its two
        // buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;  //可設定dialog的位置
        window.setAttributes(lp);
        // The width is the display width less 40 dp. For example, a 1080 px display where dpToPx
        // returns 120 px gives a dialog 960 px wide.
        int width = GlobalVariable.getDisplayWidth(ApplyCustAStep3V3Activity.this) - globalVariable.dpToPx(ApplyCustAStep3V3Activity.this, 40.0f);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        title1TextView.setText(dataMap.get("subject").toString());
        title3TextView.setText(dataMap.get("description").toString());

        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout closeButton = (LinearLayout) dialog.findViewById(R.id.close_btn);
        LinearLayout sendBtnLayout = (LinearLayout) dialog.findViewById(R.id.send_btn);

        final HashMap<String, Object> finalHashMap = dataMap;
        sendBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                //將問卷資料帶到問卷詳細頁
                Bundle bundle = new Bundle();
                // The map is passed both as one serializable "dataMap" extra and, in the loop
                // below, as one string extra per key. A null value in the map makes toString
                // throw.
                bundle.putSerializable("dataMap", finalHashMap);
                Intent intent = new Intent(ApplyCustAStep3V3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(bundle);
                for (String key : finalHashMap.keySet()) {
                    intent.putExtra(key, finalHashMap.get(key).toString());
                }
                // The detail screen is started before finishAllActivitiesV runs.
                startActivity(intent);
                globalVariable.finishAllActivitiesV();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Closing without answering also calls finishAllActivitiesV.
                globalVariable.finishAllActivitiesV();
            }
        });

        dialog.show();
    }
    /*
     * 問卷
     *
     * end
     */

    @Override
    public void onBackPressed() {
        // The back key does not finish this screen directly; it starts the same questionnaire
        // request as the buttons.
        requestQuestionnaire();
    }

    @Override
    public void onClick(View v) {
        // Both buttons start the same request; any other view id does nothing.
        switch (v.getId()) {
            case R.id.back_btn:
                requestQuestionnaire();
                break;
            case R.id.send_btn:
                requestQuestionnaire();
                break;
        }
    }

}
