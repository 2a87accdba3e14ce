/*
 * Confirmation screen at the end of an employee customer application. It reads the returned applNo
 * and customNo from the Intent, displays the application number with part of the message coloured,
 * and updates the matching electricList entry in ExtendedDataHolder to the review status. Back,
 * the back button and the send button all go through getRandom. getRandom clears
 * applyEmpCustVerify and requests a random questionnaire. A reply with code 1 and non-empty data
 * shows the questionnaire dialog; otherwise finishAllActivitiesV runs. The dialog's own buttons
 * also end in finishAllActivitiesV.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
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

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ApplyEmpCustStep3Activity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = ApplyEmpCustStep3Activity.class.getSimpleName();
    /**
     * Filled in declare() from getApplicationContext(). Later steps use it for preferences and
     * finishing activities.
     */
    public GlobalVariable globalVariable;
    public LinearLayout root_layout;
    public TextView applNo_textView;
    public ImageView back_btn;
    public FrameLayout send_btn;
    public Dialog progress_dialog;
    public final static int DEFAULT_VALUE = 0;
    /**
     * Extras from the launching Intent; declare() expects a "ret" entry in them.
     */
    public Bundle bundle;

    /**
     * Needs the layout inflated and bundle set. A "ret" without a "data" map holding applNo and
     * customNo throws here.
     */
    private void declare() {
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        LinearLayout rootLayout = (LinearLayout)this.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);
        applNo_textView = (TextView)this.findViewById(R.id.applNo_textView);
        back_btn = (ImageView)this.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        send_btn = (FrameLayout)this.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        HashMap<String, Object> ret = (HashMap<String, Object>)bundle.getSerializable("ret");
        HashMap<String, Object> retData = (HashMap<String, Object>)ret.get("data");
        String applNo = retData.get("applNo").toString();
        String customNo = retData.get("customNo").toString();

        String applyMessage1 = "\u60a8\u53ef\u65bc\u3010 \u6211\u7684\u6848\u4ef6\u3011\u8ffd\u8e64\u9032\u5ea6\n\u6848\u865f\uff1a";
        // The message is the fixed prompt followed by applNo.
        String applyMessage2 = ScreenSnippets.concat(applyMessage1, applNo);
        SpannableStringBuilder spannableStringBuilder1 = ScreenSnippets.newSpannableBuilder(applyMessage2);
        // The coloured span begins at the first match of the four-character substring; end1 equals
        // that length, 4.
        int start1 = applyMessage2.indexOf("\u6211\u7684\u6848\u4ef6");
        int end1 = 4;
        SpannableString spannableString1 = ScreenSnippets.setSpanThenCopy(
                start1,
                end1,
                spannableStringBuilder1,
                new ForegroundColorSpan(this.getResources().getColor(R.color.text_greenBlue)),
                start1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                spannableStringBuilder1
        );
        applNo_textView.setText(spannableString1);

        // change status of electricList for "資料審核中"
        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(this);
        // Items are edited in place in the list read from the holder.
        ArrayList<Map<String, Object>> electricList = (ArrayList<Map<String, Object>>)extendedDataHolder.getExtra("electricList", this);
        // Each item whose electricNumber equals customNo is marked, including duplicates; a list
        // with no match is stored back as it was.
        for (Map<String, Object> electricItem : electricList) {
            boolean isElectricNumberMatch = ScreenSnippets.textEquals(electricItem, "electricNumber", customNo);
            if (isElectricNumberMatch) {
                electricItem.put("applyStatus", "1");
                electricItem.put("applyStatusText", "\u8cc7\u6599\u5be9\u6838\u4e2d");
            }
        }
        // Put back under the same key so later readers of electricList see applyStatus "1".
        extendedDataHolder.putExtra("electricList", electricList, this);

    }

    /**
     * The single exit path of the screen. applyEmpCustVerify is removed before the request, so it
     * is cleared even when the request fails.
     */
    private void getRandom() {
        globalVariable.removePreference("applyEmpCustVerify", this);
        HashMap<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);

        // POST with the stored access_token; the result comes back through loginTimeOut or
        // onPostExecute.
        new RequestTask().execute("POST", "/questionnaire/random/3", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> ret) {
                // A login timeout only hides the progress dialog, leaving the screen open.
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> ret) {
                // Hidden before parsing, so it closes even when parsing throws.
                progress_dialog.dismiss();
                try {
                    // A null or non-Integer code throws and is handled by the catch, which
                    // finishes the activities.
                    int code = (Integer) ret.get("code");

                    if (code == 1) {
                        String data = Objects.toString(ret.get("data"));

                        // Example: code 1 with a data map opens the dialog. Code 1 with data "" or
                        // a code other than 1 falls through to finishAllActivitiesV.
                        if (!"".equals(ret.get("data"))) {
                            HashMap<String, Object> dataMap = (HashMap<String, Object>)ret.get("data");
                            launchQuestionnaireDialog(ApplyEmpCustStep3Activity.this, dataMap);
                            return;
                        }
                    }
                    globalVariable.finishAllActivitiesV();
                } catch (Exception e) {
                    globalVariable.finishAllActivitiesV();
                    String stack = Log.getStackTraceString(e);
                }
            }
        });
    }
    /**
     * Non-cancelable, centered dialog showing subject and description from dataMap. It closes only
     * through its close or send button.
     */
    private void showQuestionnaireDialog(HashMap<String, Object> dataMap) {
        // Shadows the field with the same application object.
        GlobalVariable globalVariable = (GlobalVariable)getApplicationContext();

        final Dialog dialog = new Dialog(ApplyEmpCustStep3Activity.this, R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
        // Width equals the display width minus 40 dp in pixels; height wraps the content.
        window.setLayout(
                GlobalVariable.getDisplayWidth(ApplyEmpCustStep3Activity.this) - globalVariable.dpToPx(this, 40.0F),
                WindowManager.LayoutParams.WRAP_CONTENT
        );

        TextView title1TextView = (TextView)dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView)dialog.findViewById(R.id.title3_textView);
        TextView send_btn_textView = (TextView)dialog.findViewById(R.id.send_btn_textView);

        ScreenSnippets.setTextsFromMap(dataMap, "subject", title1TextView, "description", title3TextView);

        LinearLayout close_btn = (LinearLayout)dialog.findViewById(R.id.close_btn);
        LinearLayout send_btn = (LinearLayout)dialog.findViewById(R.id.send_btn);

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putSerializable("dataMap", dataMap);
                Intent intent = new Intent(ApplyEmpCustStep3Activity.this, QuestionnaireDetailActivity.class);
                intent.putExtras(bundle);

                // Each dataMap key is also sent as its own extra, next to the serialized map.
                for (String key : dataMap.keySet()) {
                    ScreenSnippets.putExtraText(dataMap, key, intent, key);
                }
                // The detail screen starts before the tracked activities are finished.
                startActivity(intent);
                globalVariable.finishAllActivitiesV();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                globalVariable.finishAllActivitiesV();
            }
        });

        dialog.show();
    }
    /**
     * Lets the request callback open the dialog on a given instance.
     */
    public static void launchQuestionnaireDialog(ApplyEmpCustStep3Activity instance, HashMap<String, Object> dataMap) {
        instance.showQuestionnaireDialog(dataMap);
    }
    /**
     * globalVariable is set in onCreate through declare(), before any onResume.
     */
    public void onResume() {
        super.onResume();
        // Added on every resume so that finishAllActivitiesV can close it.
        globalVariable.finishableActivitiesV.add(this);
    }
    /**
     * Window settings precede setContentView; bundle is set before declare() reads it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_apply_emp_cust_step3);

        Intent intent = this.getIntent();
        bundle = intent.getExtras();

        declare();
    }
    /**
     * Back does not call super, so it starts the questionnaire request rather than closing the
     * screen.
     */
    public void onBackPressed() {
        getRandom();
    }
    /**
     * Both on-screen buttons run getRandom; any other id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: case R.id.send_btn: {
                getRandom();
                break;
            }
            default: break;
        }
    }
}
