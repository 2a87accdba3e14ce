/*
 * Shows the outcome of a submitted application and, when the user leaves, offers a randomly chosen
 * questionnaire. initViews builds rows from the "ret" extra's data map, using the resultkeyN and
 * resultTitleN extras set up by the confirm screen. The back button and the system back key both
 * go through requestRandomQuestionnaire. It either shows showQuestionnaireDialog or calls
 * finishAllActivitiesV and finishes this screen. The case button skips the questionnaire and
 * returns to MainPageV3Activity with type "toCase".
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireDetailV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.DisplayUtil;

public class ApplyFun1OKV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = ApplyFun1OKV3Activity.class.getSimpleName();
    public ImageView backBtn;
    public Bundle extras;
    public LinearLayout itemLayout;
    public LinearLayout caseBtn;
    public GlobalVariable globalVariable71;
    public Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_fun1_ok_v3);
        extras = getIntent().getExtras();
        int resultCount = extras.getInt("resultCount");
        initViews();
    }

    private void initViews() {
        globalVariable71 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable71.createProgressDialog(this, progressDialog);

        itemLayout = (LinearLayout) findViewById(R.id.item_layout);
        itemLayout.removeAllViews();

        ArrayList greenTextList = extras.getStringArrayList("greenTextList");

        // Rows run from 1 through resultCount inclusive. A missing count reads as 0 and builds no
        // rows.
        for (int i = 1; i <= extras.getInt("resultCount"); i++) {

            View item_layout = getLayoutInflater().inflate(R.layout.layout_apply_confirm_item_v2, null);
            TextView title_textview = item_layout.findViewById(R.id.title_textView);
            title_textview.setTextColor(getResources().getColor(R.color.text_666666));
            TextView content_textview = item_layout.findViewById(R.id.content_textView);

            title_textview.setText(extras.getString("resultTitle" + i));
            // For i = 2, the title comes from resultTitle2. The value comes from ret.data under
            // the key stored in resultkey2, converted with toString.
            HashMap retHashMap = (HashMap) extras.getSerializable("ret");
            HashMap data = (HashMap) retHashMap.get("data");
            String key = extras.getString("resultkey" + i);
            String value = data.get(extras.getString("resultkey" + i)).toString();
            String title = extras.getString("resultTitle" + i);

            if ("customNo".equals(key)) {

            }

            content_textview.setText(data.get(extras.getString("resultkey" + i)).toString());

            if (greenTextList != null) {
                // Unlike the confirm screen's "value"+i keys, green marking here is keyed by
                // "resultkey"+i.
                if (greenTextList.contains("resultkey" + i)) {
                    content_textview.setTextColor(getResources().getColor(R.color.default_green));
                }
            }

            if ("受理號碼".equals(title)) {
                // The row titled "受理號碼" gets its value enlarged to a scaled size of 22.
                content_textview.setTextSize(DisplayUtil.scaleTextSize(this, 22.0f));
            }
            if ("申請項目".equals(title)) {
                content_textview.setTypeface(content_textview.getTypeface(), Typeface.BOLD);
            }

            itemLayout.addView(item_layout);
        }

        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        caseBtn = (LinearLayout) findViewById(R.id.case_btn);
        caseBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                requestRandomQuestionnaire();
                break;

            case R.id.case_btn:
                globalVariable71.finishAllActivitiesV();
                ApplyFun1OKV3Activity.this.finish();
                Intent intent = new Intent(this, MainPageV3Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainPageV3Activity in the task and
                // removes the activities above it. When that instance is already on top, it
                // receives this intent through onNewIntent rather than a new instance being
                // created.
                intent.putExtra("type", "toCase");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen by itself. Leaving depends on the
        // questionnaire request and its dialog.
        requestRandomQuestionnaire();
    }

    private void requestRandomQuestionnaire() {
        progressDialog.show();
        HashMap params = new HashMap();

        RequestTask request = new RequestTask();
        // Empty POST body. Only the access token identifies the caller.
        request.execute("POST", "/questionnaire/random/3", globalVariable71.getStringPreference("access_token", ApplyFun1OKV3Activity.this), params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                progressDialog.dismiss();
                try {
                    if ((Integer) result.get("code") != 1) {
                        globalVariable71.finishAllActivitiesV();
                        ApplyFun1OKV3Activity.this.finish();
                    } else {
                        // An empty-string data means there is no questionnaire. Any other value is
                        // cast to a map and shown. A non-1 code, empty data and any exception all
                        // end in the same way: registered activities are finished and so is this
                        // one.
                        if (!"".equals(result.get("data"))) {
                            HashMap dataMap = (HashMap) result.get("data");
                            showQuestionnaireDialog(dataMap);
                        } else {
                            globalVariable71.finishAllActivitiesV();
                            ApplyFun1OKV3Activity.this.finish();
                        }
                    }

                } catch (Exception ex) {
                    globalVariable71.finishAllActivitiesV();
                    ApplyFun1OKV3Activity.this.finish();
                    Log.getStackTraceString(ex);

                }
            }

            @Override
            public void loginTimeOut(Map result) {
                // On login timeout only the progress dialog closes, and this screen stays open.
                progressDialog.dismiss();
            }
        });
    }

    private void showQuestionnaireDialog(HashMap dataMap) {
        GlobalVariable globalVariable30 = (GlobalVariable) getApplicationContext();
        final Dialog d = new Dialog(this, R.style.selectorDialog_v3);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_questionnaire_dialog_v3);
        Window window = d.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // The dialog is centred, as wide as the screen minus 40 dp, and as tall as its content.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable30.dpToPx(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView title1TextView, title3TextView, sendBtnTextView;

        title1TextView = (TextView) d.findViewById(R.id.title1_textView);
        title3TextView = (TextView) d.findViewById(R.id.title3_textView);
        sendBtnTextView = (TextView) d.findViewById(R.id.send_btn_textView);

        title1TextView.setText(dataMap.get("subject").toString());
        title3TextView.setText(dataMap.get("description").toString());
        LinearLayout closeBtn = (LinearLayout) d.findViewById(R.id.close_btn);
        LinearLayout sendBtn = (LinearLayout) d.findViewById(R.id.send_btn);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                Bundle b = new Bundle();
                // The questionnaire map is passed twice: once whole as the serializable "dataMap",
                // and once entry by entry as string extras under their own keys, using each
                // value's toString.
                b.putSerializable("dataMap", dataMap);
                Intent intent = new Intent(ApplyFun1OKV3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(b);
                for (Object key : dataMap.keySet()) {
                    intent.putExtra((String) key, dataMap.get(key).toString());
                }
                startActivity(intent);
                // Runs after startActivity, so the questionnaire screen is already launched when
                // the registered activities are finished.
                globalVariable30.finishAllActivitiesV();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                globalVariable30.finishAllActivitiesV();
                ApplyFun1OKV3Activity.this.finish();
            }
        });
        d.show();
    }
}
