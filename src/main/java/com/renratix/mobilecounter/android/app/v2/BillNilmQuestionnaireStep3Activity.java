/*
 * Builds the third questionnaire screen from the "step3List" entries in the dataResultMap intent
 * extra, giving each entry a yes/no radio pair that writes "Y" or "N" into that entry's "answer".
 * When the user sends, verifyStep3 blocks until every entry is answered, then sendNilmAns posts
 * the whole map as JSON to "member/nilm/answer". On a success code it first flags the matching
 * meter in the shared electricList through saveOrderEdc, then shows either a completion dialog or
 * a reward-point dialog. Every dialog's OK button calls finishAllActivitiesV, which closes this
 * screen because onResume registers it in finishableActivitiesV.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import android.support.v4.media.MediaDialogUtil;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Click handling for the back and send buttons goes through the onClick method at the end of the
 * class, which is registered as the listener in declare.
 */
public class BillNilmQuestionnaireStep3Activity extends BasicActivity implements View.OnClickListener {
    public static final int NO_VALUE = 0;
    private final static String TAG = BillNilmQuestionnaireStep3Activity.class.getSimpleName();
    public ArrayList data = new ArrayList();
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public ImageView back_btn;
    public FrameLayout send_btn;
    public LinearLayout checkbox_layout;
    public TextView title_textView;

    public Bundle bundle;
    /**
     * The map passed in by the previous step. The nested question maps are filled in place by the
     * radio listeners, so serializing this map later carries the answers with it.
     */
    public HashMap<String, Object> dataResultMap;
    /**
     * When false, questions whose description contains the air-conditioner text are forced to "N"
     * in setCheckbox.
     */
    public boolean checkBox_cold;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window flags are set before setContentView, because requestWindowFeature must run
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bill_nilm_step3);
        // The launching intent must carry extras with "dataResultMap" and "checkBox_cold". declare
        // dereferences them without any null checks.
        bundle = getIntent().getExtras();
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here lets finishAllActivitiesV, which the result dialogs call, close this
        // screen together with the rest of the flow. The add runs on every resume.
        globalVariable.finishableActivitiesV.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void declare() {
        // The cast requires the application object to be a GlobalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        // The same progress dialog is handed to newParams in sendNilmAns and dismissed in both
        // request callbacks.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        dataResultMap = (HashMap<String, Object>) bundle.getSerializable("dataResultMap");
        checkBox_cold = bundle.getBoolean("checkBox_cold");

        dataResultMap.toString();
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        send_btn = (FrameLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        checkbox_layout = findViewById(R.id.checkbox_layout);

        // This must come after checkbox_layout and checkBox_cold are set, because setCheckbox
        // reads both.
        setCheckbox();
    }

    /**
     * Adds one bold description TextView and one horizontal RadioGroup per step3List entry, in
     * list order.
     */
    private void setCheckbox() {
        // Clearing first keeps a second call from appending a duplicate set of rows.
        checkbox_layout.removeAllViews();
        for (Map map : (ArrayList<Map>) dataResultMap.get("step3List")) {
            // Each entry must hold non-null "quesId", "subId" and "description" values, or
            // toString throws.
            final String quesId = map.get("quesId").toString();
            final String subId = map.get("subId").toString();
            TextView textView = new TextView(this);
            textView.setText(map.get("description").toString());
            textView.setTextColor(getResources().getColor(R.color.text_dark));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            RadioGroup radioGroup = new RadioGroup(this);
            // The group is tagged with both ids, for example quesId "3" and subId "2" give "3@2".
            radioGroup.setTag(quesId + "@" + subId);
            radioGroup.setOrientation(RadioGroup.HORIZONTAL);
            RadioButton rb1 = new RadioButton(this);
            rb1.setButtonTintList(getResources().getColorStateList(R.color.text_greenBlue));
            // The stored answer comes from this tag, not from the visible label, so the server
            // receives "Y" or "N".
            rb1.setTag("Y");
            rb1.setTextColor(getResources().getColorStateList(R.color.text_dark));
            rb1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            rb1.setText("有");
            RadioButton rb0 = new RadioButton(this);
            rb0.setButtonTintList(getResources().getColorStateList(R.color.text_greenBlue));
            rb0.setTag("N");
            rb0.setTextColor(getResources().getColorStateList(R.color.text_dark));
            rb0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            rb0.setText("無");
            radioGroup.addView(rb1);
            radioGroup.addView(rb0);
            // The listener writes into the same map object that sits inside dataResultMap, so no
            // separate answer collection is needed.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    int noValue = NO_VALUE;
                    View radioButton = radioGroup.findViewById(i);
                    radioButton.getTag().toString();
                    // The checked id resolves to a button because RadioGroup assigns generated ids
                    // to child buttons added without one.
                    map.put("answer", radioGroup.findViewById(i).getTag().toString());
                }
            });
            // Air conditioner questions are locked to "no" when none was selected earlier
            if (map.get("description").toString().contains("冷氣") && !checkBox_cold) {
                rb1.setEnabled(false);
                rb0.setChecked(true);
            }
            LinearLayout.LayoutParams params_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // This gives 20 dp above each question's text and 5 dp between the text and its radio
            // pair.
            params_tv.topMargin = globalVariable.dpToPx(this, 20);
            LinearLayout.LayoutParams params_rg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params_rg.topMargin = globalVariable.dpToPx(this, 5);
            textView.setLayoutParams(params_tv);
            radioGroup.setLayoutParams(params_rg);
            checkbox_layout.addView(textView);
            checkbox_layout.addView(radioGroup);
        }
    }

    /**
     * Stops at the first entry whose answer is still the empty string and shows an error dialog.
     * Otherwise it sends.
     */
    private void verifyStep3() {
        for (Map map : (ArrayList<Map>) dataResultMap.get("step3List")) {
            if (MediaDialogUtil.isMapValueEqual(map, "answer", "")) {
                globalVariable.showSimpleErrorDialog(this, "尚有題目未完成作答");
                return;
            }
        }
        // The send below serializes dataResultMap again itself.
        String data = new JSONObject(dataResultMap).toString();
        sendNilmAns();
    }

    /**
     * Marks every electricList entry whose electricNumber equals this questionnaire's number, not
     * just the first, with the string "true" under "orderEdc".
     */
    private void saveOrderEdc() {
        String electricNumber = dataResultMap.get("electricNumber").toString();
        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(this);
        ArrayList electricList = (ArrayList) extendedDataHolder.getExtra("electricList", this);
        for (Map map : (ArrayList<Map>) electricList) {
            if (MediaDialogUtil.isMapValueEqual(map, "electricNumber", electricNumber)) {
                map.put("orderEdc", "true");
            }
        }
        // Writing the list back makes the flag visible to other screens that read electricList
        // from the holder.
        extendedDataHolder.putExtra("electricList", electricList, this);
    }

    private void sendNilmAns() {
        HashMap<String, Object> params = MediaDialogUtil.newParams(progress_dialog);
        // The full map, answers included, is sent both as the "answer" parameter and as the final
        // body argument.
        params.put("answer", new JSONObject(dataResultMap).toString());
        new RequestTask().execute("POST", "member/nilm/answer", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    // If "code" is missing or not an Integer, the cast throws, and the catch below
                    // shows the generic error.
                    int code = (int) map.get("code");
                    // Any code other than 1 is a failure and shows the server's "message" text.
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(BillNilmQuestionnaireStep3Activity.this, map.get("message").toString());
                    } else {
                        // The meter is flagged before any dialog is built, so both success
                        // branches record the subscription.
                        saveOrderEdc();
                        // A missing or empty "data" value means there are no reward details, so
                        // only the completion dialog is shown.
                        if (!map.containsKey("data") || "".equals(map.get("data"))) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(BillNilmQuestionnaireStep3Activity.this, R.style.errorDialog_v2).create();
                            // The dialog is not cancelable, so its OK button, which finishes the
                            // flow, is the only way out.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                            View dialogView = BillNilmQuestionnaireStep3Activity.this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                            // The custom layout replaces the window content after show, when the
                            // AlertDialog's own layout has already been installed.
                            alertDialog.getWindow().setContentView(dialogView);
                            TextView title_textView = (TextView) dialogView.findViewById(R.id.title_textView);
                            TextView msg_textView = (TextView) dialogView.findViewById(R.id.msg_textView);
                            TextView ok_textView = (TextView) dialogView.findViewById(R.id.ok_textView);
                            title_textView.setText("恭喜完成訂閱");
                            title_textView.setVisibility(View.VISIBLE);
                            msg_textView.setText("您已完成訂閱用電分析！");
                            ok_textView.setText("我知道了");
                            LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                            ok_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    globalVariable.finishAllActivitiesV();
                                }
                            });
                        } else {
                            // A non-empty "data" must be a Map with a "rewardPoint" entry.
                            Map dataMap = (Map) map.get("data");
                            String rewardPoint = dataMap.get("rewardPoint").toString();
                            // A reward of "" or "0" gets the plain completion dialog. A value such
                            // as "50" goes to showResultDialog("50").
                            if ("".equals(rewardPoint) || "0".equals(rewardPoint)) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(BillNilmQuestionnaireStep3Activity.this, R.style.errorDialog_v2).create();
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                                View dialogView = BillNilmQuestionnaireStep3Activity.this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                alertDialog.getWindow().setContentView(dialogView);
                                TextView title_textView = (TextView) dialogView.findViewById(R.id.title_textView);
                                TextView msg_textView = (TextView) dialogView.findViewById(R.id.msg_textView);
                                TextView ok_textView = (TextView) dialogView.findViewById(R.id.ok_textView);
                                title_textView.setText("恭喜完成訂閱");
                                title_textView.setVisibility(View.VISIBLE);
                                msg_textView.setText("您已完成訂閱用電分析！");
                                ok_textView.setText("我知道了");
                                LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        globalVariable.finishAllActivitiesV();
                                    }
                                });
                            } else {
                                showResultDialog(rewardPoint);
                            }
                        }
                    }
                } catch (final Exception e) {
                    int noValue = NO_VALUE;
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(BillNilmQuestionnaireStep3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // This runs after both the success path and the catch, so the spinner always
                // closes once a response is handled.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }
        }, new JSONObject(dataResultMap).toString());
    }

    /**
     * Shows the reward layout with the point value as given and hides its point button, so OK,
     * which finishes all registered activities, is the only exit.
     */
    public void showResultDialog(final String rewardPoint) {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_result_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        TextView rewardPoint_textView = (TextView) dialog.findViewById(R.id.rewardPoint_textView);
        rewardPoint_textView.setText(rewardPoint);
        // The width is the display width minus 40 dp. For example, if 40 dp is 120 px on a 1080 px
        // display, the dialog is 960 px wide.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40), FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout ok_btn = (FrameLayout) dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                globalVariable.finishAllActivitiesV();
            }
        });
        LinearLayout point_btn = (LinearLayout) dialog.findViewById(R.id.point_btn);
        point_btn.setVisibility(View.GONE);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.send_btn:
                verifyStep3();
                break;
        }
    }
}
