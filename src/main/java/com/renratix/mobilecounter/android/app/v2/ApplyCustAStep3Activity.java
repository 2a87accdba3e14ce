/*
 * Final screen of an application flow. It reads the submitted result from the launching Intent,
 * shows the application number in a styled message, and marks the matching entry in the shared
 * electricList as under review. A back press, the back button and the send button all call
 * getRandom. getRandom clears the applyCustVerifyA preference and POSTs to
 * /questionnaire/random/3. A reply with code 1 and non-empty data opens a non-cancelable
 * questionnaire dialog; any other reply, or an exception while reading it, calls
 * finishAllActivitiesV. State is shared through the GlobalVariable application object
 * (preferences, access token, finishable list) and through ExtendedDataHolder.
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

public class ApplyCustAStep3Activity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = ApplyCustAStep3Activity.class.getSimpleName();
    /**
     * Assigned in declare() from the application context, then used for preferences, the progress
     * dialog and finishAllActivitiesV.
     */
    public GlobalVariable globalVariable;
    public LinearLayout root_layout;
    public TextView applNo_textView;
    public ImageView back_btn;
    public FrameLayout send_btn;
    public Dialog progress_dialog;
    public final static int DEFAULT_VALUE = 0;
    /**
     * The launching Intent's extras. onCreate stores them before declare() reads the "ret" entry.
     */
    public Bundle bundle;

    /**
     * Binds views and listeners, then builds the message from the extras. "ret" must hold a
     * HashMap whose "data" map has non-null applNo and customNo, or the toString() calls throw;
     * onCreate does not catch this.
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
        // applNo goes after the fixed prompt, so only the tail of the message changes from one
        // application to the next.
        String applyMessage2 = ScreenSnippets.concat(applyMessage1, applNo);
        SpannableStringBuilder spannableStringBuilder1 = ScreenSnippets.newSpannableBuilder(applyMessage2);
        // The span starts at the first occurrence of a four-character substring, and end1 is 4,
        // the same as that substring's length.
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
        // The list comes from ExtendedDataHolder and its maps are changed in place.
        ArrayList<Map<String, Object>> electricList = (ArrayList<Map<String, Object>>)extendedDataHolder.getExtra("electricList", this);
        // Every item whose electricNumber matches customNo is updated, not just the first; if none
        // match, the list is stored back unchanged.
        for (Map<String, Object> electricItem : electricList) {
            boolean isElectricNumberMatch = ScreenSnippets.textEquals(electricItem, "electricNumber", customNo);
            if (isElectricNumberMatch) {
                electricItem.put("applyStatus", "1");
                electricItem.put("applyStatusText", "\u8cc7\u6599\u5be9\u6838\u4e2d");
            }
        }
        // Stores the list back under the same key, so later reads of electricList get the updated
        // applyStatus "1" items.
        extendedDataHolder.putExtra("electricList", electricList, this);

    }

    /**
     * Runs for every way out of the screen. The preference is removed before the request, so it is
     * gone even if the request fails or times out.
     */
    private void getRandom() {
        globalVariable.removePreference("applyCustVerifyA", this);
        HashMap<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);

        // Sent with the stored access_token and the params from showThenNewParams; the reply
        // arrives in one of the two handler methods below.
        new RequestTask().execute("POST", "/questionnaire/random/3", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> ret) {
                // Only the progress dialog is dismissed here. finishAllActivitiesV is not called, so
                // the screen stays open.
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> ret) {
                // Dismissed before parsing, so the dialog closes even for replies that then throw.
                progress_dialog.dismiss();
                try {
                    // A missing code unboxes null and throws, and a non-Integer throws
                    // ClassCastException; both reach the catch and finish the activities.
                    int code = (Integer) ret.get("code");

                    if (code == 1) {
                        String data = Objects.toString(ret.get("data"));

                        // Worked cases: {code:1, data:{subject, description}} shows the dialog and
                        // returns. {code:1, data:""} and {code:0} fall through to
                        // finishAllActivitiesV. A data value that is not a HashMap throws on the
                        // cast and is finished by the catch.
                        if (!"".equals(ret.get("data"))) {
                            HashMap<String, Object> dataMap = (HashMap<String, Object>)ret.get("data");
                            launchQuestionnaireDialog(ApplyCustAStep3Activity.this, dataMap);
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
     * Builds a centered, untitled dialog from layout_questionnaire_dialog and fills its two titles
     * from dataMap's subject and description.
     */
    private void showQuestionnaireDialog(HashMap<String, Object> dataMap) {
        // Shadows the field, but both come from getApplicationContext(), so they are the same
        // object.
        GlobalVariable globalVariable = (GlobalVariable)getApplicationContext();

        // Not cancelable, so the dialog ends only through close_btn or send_btn, and both end in
        // finishAllActivitiesV.
        final Dialog dialog = new Dialog(ApplyCustAStep3Activity.this, R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
        // Width is the display width less 40 dp, and height follows the content. For example, if
        // dpToPx gives 120 px on a 1080 px display, the dialog is 960 px wide.
        window.setLayout(
                GlobalVariable.getDisplayWidth(ApplyCustAStep3Activity.this) - globalVariable.dpToPx(this, 40.0F),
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
                Intent intent = new Intent(ApplyCustAStep3Activity.this, QuestionnaireDetailActivity.class);
                intent.putExtras(bundle);

                // Besides the serialized map, each key is also copied as its own extra under the
                // same name.
                for (String key : dataMap.keySet()) {
                    ScreenSnippets.putExtraText(dataMap, key, intent, key);
                }
                // startActivity runs before finishAllActivitiesV, so the detail screen is launched
                // while this activity is still alive.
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
     * Static entry point for the request callback. It forwards to showQuestionnaireDialog on the
     * given instance.
     */
    public static void launchQuestionnaireDialog(ApplyCustAStep3Activity instance, HashMap<String, Object> dataMap) {
        instance.showQuestionnaireDialog(dataMap);
    }
    /**
     * globalVariable is set by declare() in onCreate, which runs before onResume, so it is
     * non-null here.
     */
    public void onResume() {
        super.onResume();
        // This activity is registered each time it resumes, so finishAllActivitiesV can reach it.
        globalVariable.finishableActivitiesV.add(this);
    }
    /**
     * requestWindowFeature must precede setContentView, and the layout must exist before declare()
     * looks up views. bundle is stored first because declare() reads it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_apply_cust_a_step3);

        Intent intent = this.getIntent();
        bundle = intent.getExtras();

        declare();
    }
    /**
     * super.onBackPressed() is not called, so the back key does not close the screen directly; it
     * starts the questionnaire request instead.
     */
    public void onBackPressed() {
        getRandom();
    }
    /**
     * The back and send buttons behave the same and both call getRandom; other view ids are
     * ignored.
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
