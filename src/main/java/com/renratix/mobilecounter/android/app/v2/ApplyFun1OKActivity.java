/*
 * Shows the result of a submitted application and decides how the user leaves the apply flow.
 * declare() builds rows from numbered resultTitle/resultkey extras, reading each value from the
 * "data" map inside the "ret" response. Back, through the button or the system, calls getRandom(),
 * which asks the server for a questionnaire. If one arrives, a dialog offers to open
 * QuestionnaireDetailActivity; otherwise globalVariable.finishAllActivitiesV() closes the flow and
 * this screen finishes. The case button closes the flow and returns to MainPageV2Activity with a
 * "toCase" extra.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ApplyFun1OKActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = ApplyFun1OKActivity.class.getSimpleName();
    public static final int DEFAULT_CODE = 0;

    public LinearLayout item_layout;
    public Bundle bundle;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public ImageView back_btn;
    public LinearLayout case_btn;

    /**
     * Posts to "/questionnaire/random/3" with the params returned by
     * ScreenSnippets.showThenNewParams(progress_dialog). Only a code of 1 with a non-empty data
     * value opens the questionnaire dialog. Every other response, and any exception, closes the
     * flow and finishes this screen. A login timeout only dismisses the progress dialog.
     */
    private void getRandom() {

        HashMap params = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask requestTask = new RequestTask();

        requestTask.execute("POST", "/questionnaire/random/3", globalVariable.getStringPreference("access_token", ApplyFun1OKActivity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> ret) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> ret) {
                progress_dialog.dismiss();
                try {
                    int result_code = ((Integer) ret.get("code")).intValue();
                    if (result_code == 1) {
                        Objects.toString(ret.get("data"));

                        // An empty string for data means no questionnaire. The return keeps this
                        // screen open until a dialog button decides how to leave.
                        if (!"".equals(ret.get("data"))) {
                            HashMap data = (HashMap) ret.get("data");
                            openQuestionnaire(ApplyFun1OKActivity.this, data);
                            return;
                        } else {
                            globalVariable.finishAllActivitiesV();
                        }

                    } else {
                        globalVariable.finishAllActivitiesV();
                    }
                    finish();
                } catch (Exception e) {
                    globalVariable.finishAllActivitiesV();
                    finish();
                    Log.getStackTraceString(e);
                }
            }
        });
    }

    /**
     * Static entry point that forwards straight to the host's private dialog method.
     */
    public static void openQuestionnaire(ApplyFun1OKActivity host, HashMap data) {
        host.showQuestionnaireDialog(data);
    }

    /**
     * Builds a centered dialog that cannot be cancelled, so only its send or close button leaves
     * it. Its width is the display width minus dpToPx(40): if that call gives 120 on a 1080-pixel
     * display, the dialog is 960 pixels wide.
     */
    private void showQuestionnaireDialog(final HashMap<String, Object> dataMap) {

        GlobalVariable global= (GlobalVariable)getApplicationContext();



        final Dialog d = new Dialog(ApplyFun1OKActivity.this, R.style.selectorDialog_v3);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_questionnaire_dialog);
        Window window = d.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes((android.view.WindowManager.LayoutParams) params);
        window.setLayout(GlobalVariable.getDisplayWidth(ApplyFun1OKActivity.this) -global.dpToPx(ApplyFun1OKActivity.this,40), LinearLayout.LayoutParams.WRAP_CONTENT);


        TextView title1_textView= (TextView)d.findViewById(R.id.title1_textView);
        TextView title3_textView= (TextView)d.findViewById(R.id.title3_textView);
        TextView send_btn_textView= (TextView)d.findViewById(R.id.send_btn_textView);

        ScreenSnippets.setTextsFromMap(dataMap,"subject",title1_textView,"description",title3_textView);
        LinearLayout close_btn=(LinearLayout)d.findViewById(R.id.close_btn);
        LinearLayout send_btn=(LinearLayout)d.findViewById(R.id.send_btn);

        // Passes the whole map under "dataMap" and also each key through putExtraText, then starts
        // the detail screen before closing the flow. Unlike close, it does not call finish() on
        // this screen directly.
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                d.dismiss();

                Bundle bun = new Bundle();
                bun.putSerializable("dataMap", dataMap);
                Intent intent = new Intent(ApplyFun1OKActivity.this, QuestionnaireDetailActivity.class);

                intent.putExtras(bun);
                Set<String> retparams=dataMap.keySet();

                for (String keyCRU:retparams)
                {
                    ScreenSnippets.putExtraText(dataMap,keyCRU,intent,keyCRU);

                }
                startActivity(intent);
                globalVariable.finishAllActivitiesV();
            }
        });

        // Declining the questionnaire ends the flow just as a response without one does.
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                globalVariable.finishAllActivitiesV();
                finish();
            }
        });
        d.show();
    }

    /**
     * Needs bundle to be set, and it must hold a "ret" map with a "data" map. If a resultkeyN
     * names a missing entry, toString() on the null value throws. For example, if resultkey1 is
     * "applyNo" and ret.data maps it to 12345, row 1 shows 12345. greenTextList matches key names
     * such as "resultkey1".
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(ApplyFun1OKActivity.this, progress_dialog);

        item_layout = (LinearLayout) findViewById(R.id.item_layout);
        item_layout.removeAllViews();
        ArrayList greenTextList = bundle.getStringArrayList("greenTextList");
        for (int i = 1; i <= bundle.getInt("resultCount"); i++) {
            View item = getLayoutInflater().inflate(R.layout.layout_apply_confirm_item_v2, null);
            TextView title_textView = (TextView) item.findViewById(R.id.title_textView);
            title_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
            TextView content_textView = (TextView) item.findViewById(R.id.content_textView);
            title_textView.setText(bundle.getString("resultTitle" + i));
            HashMap resultMap = (HashMap) bundle.getSerializable("ret");
            resultMap = (HashMap) resultMap.get("data");
            String resultKey = bundle.getString("resultkey" + i);
            String value = (resultMap.get(bundle.getString("resultkey" + i))).toString();
            String resultTitle = bundle.getString("resultTitle" + i);


            "customNo".equals(resultKey);

            content_textView.setText(value);
            if (null != greenTextList && greenTextList.contains("resultkey" + i)) {
                content_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
            }

            // The row titled 受理號碼 gets a 22dip text size, and the row titled 申請項目 is made bold.
            if ("受理號碼".equals(resultTitle)) {
                content_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            }
            if ("申請項目".equals(resultTitle)) {
                content_textView.setTypeface(content_textView.getTypeface(), Typeface.BOLD);
            }

            item_layout.addView(item);
        }
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        case_btn = (LinearLayout) findViewById(R.id.case_btn);
        case_btn.setOnClickListener(this);
    }

    /**
     * super is not called, so system back never simply pops this screen; it always goes through
     * the questionnaire lookup.
     */
    @Override
    public void onBackPressed() {
        getRandom();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun1_ok);
        bundle = this.getIntent().getExtras();
        int resultCount = bundle.getInt("resultCount");
        declare();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The flow is closed and this screen finished before MainPageV2Activity is started.
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance in the task, clears anything
            // above it and delivers the "toCase" extra through onNewIntent.
            case R.id.case_btn:
                globalVariable.finishAllActivitiesV();
                finish();
                Intent intent = new Intent(ApplyFun1OKActivity.this, MainPageV2Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("type", "toCase");
                startActivity(intent);
                break;

            case R.id.back_btn:
                getRandom();
                break;
        }
    }


}
