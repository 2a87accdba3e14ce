/*
 * Shows the third step of a questionnaire as one Yes/No radio row per entry of the "step3List"
 * carried in "dataResultMap" from the previous step, then posts the whole map to the
 * "member/nilm/answer" endpoint. Each radio change writes "Y" or "N" into the matching item map,
 * so the list inside dataResultMap fills in as the user answers. On submit, validateAndSubmit
 * checks that every item has a non-empty answer before submitAnswers sends the JSON form of the
 * map. On a success code, the cached "electricList" entry for this electric number is flagged
 * through markElectricOrdered, and then a completion dialog or a reward dialog is shown. Closing
 * either dialog calls finishAllActivitiesV.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * The Activity is its own click listener for the back and send buttons. bindViews runs from
 * onCreate after extra is read, so extra must be set before any field is bound.
 */
public class BillNilmQuestionnaireStep3V3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = BillNilmQuestionnaireStep3V3Activity.class.getSimpleName();

    public GlobalVariable appGlobals;
    public Dialog progressDialog;
    /**
     * Holds the map passed in from the previous step. Its "step3List" items are changed in place,
     * so the map that is serialized on submit already holds the answers.
     */
    public HashMap<String, Object> dataResultMap;
    public Bundle extra;
    public ArrayList items = new ArrayList();
    public ImageView backButton;
    public FrameLayout sendButton;
    public LinearLayout checkboxLayout;
    /**
     * Set from the "checkBox_cold" extra in bindViews. Bundle.getBoolean returns false when the
     * key is absent, which locks every matching question to "No".
     */
    public boolean coldChecked = false;

    /**
     * Must run after extra is assigned, because it reads both "dataResultMap" and "checkBox_cold"
     * from it. It also sets appGlobals, which onResume uses later.
     */
    private void bindViews() {
        appGlobals = (GlobalVariable) getApplicationContext();
        progressDialog = appGlobals.createProgressDialog(this, progressDialog);

        // 接收到先前步驟資料
        dataResultMap = (HashMap) extra.getSerializable("dataResultMap");
        coldChecked = extra.getBoolean("checkBox_cold");
        String toJsonString = dataResultMap.toString();

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        checkboxLayout = findViewById(R.id.checkbox_layout);

        populateQuestions();
    }

    /**
     * Builds two views per list item, a bold question label and a horizontal group of "有"/"無"
     * radios, and appends them to checkboxLayout in list order.
     */
    private void populateQuestions() {
        // Clearing first means a repeat call rebuilds the rows instead of appending a second copy.
        checkboxLayout.removeAllViews();

        //選項
        ArrayList<Map> itemList = (ArrayList<Map>) dataResultMap.get("step3List");

        // Each item needs non-null "quesId", "subId" and "description" values, because toString is
        // called on each of them.
        for (Map item : itemList) {
            //題ID
            String quesId = item.get("quesId").toString();
            //項目ID
            String subId = item.get("subId").toString();

            // Question Text
            TextView questionTextView = new TextView(this);
            questionTextView.setText(item.get("description").toString());
            questionTextView.setTextColor(getResources().getColor(R.color.Black));
            questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            questionTextView.setTypeface(Typeface.DEFAULT_BOLD);

            RadioGroup   radioGroup  = new RadioGroup(BillNilmQuestionnaireStep3V3Activity.this);
            // The tag joins the two ids with "@", so quesId 5 and subId 2 give "5@2".
            radioGroup.setTag(quesId + "@" + subId);
            radioGroup.setOrientation(RadioGroup.HORIZONTAL);

            // RadioButton 1 (Yes)
            RadioButton yesButton = new RadioButton(BillNilmQuestionnaireStep3V3Activity.this);
            yesButton.setButtonTintList(getResources().getColorStateList(R.color.default_green));
            yesButton.setTag("Y");
            yesButton.setTextColor(getResources().getColorStateList(R.color.Black));
            yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            yesButton.setText("有");

            // RadioButton 2 (No)
            RadioButton noButton = new RadioButton(BillNilmQuestionnaireStep3V3Activity.this);
            noButton.setButtonTintList(getResources().getColorStateList(R.color.default_green));
            noButton.setTag("N");
            noButton.setTextColor(getResources().getColorStateList(R.color.Black));
            noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            noButton.setText("無");

            // Add RadioButtons to RadioGroup
            radioGroup.addView(yesButton);
            radioGroup.addView(noButton);
            // The listener is attached before the forced default below is applied, so that
            // setChecked(true) call also fires it and stores "N" in the item.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton selectedRadioButton = group.findViewById(checkedId);
                    String val = selectedRadioButton.getTag().toString();
                    // Writes the tag of the chosen button, "Y" or "N", back into the shared item
                    // map, which is the same object that validateAndSubmit and submitAnswers read.
                    item.put("answer", group.findViewById(checkedId).getTag().toString());
                }
            });

            // 如果是冷氣且未勾選，設定為無，無法勾選有
            if (item.get("description").toString().contains("冷氣") && !coldChecked) {
                // The match is a substring test on the description, so every question whose text
                // contains "冷氣" is locked when coldChecked is false.
                yesButton.setEnabled(false);
                noButton.setChecked(true);
            }

            // Set Layout Parameters for Question Text
            LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The 20 dp margin sits above each question label and separates it from the previous
            // row's radios; the radio group itself gets only 5 dp below its label.
            questionParams.topMargin = appGlobals.dpToPx(this, 20);

            // Set Layout Parameters for RadioGroup
            LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            radioGroupParams.topMargin = appGlobals.dpToPx(this, 5);

            questionTextView.setLayoutParams(questionParams);
            radioGroup.setLayoutParams(radioGroupParams);

            // Add the QuestionTextView and RadioGroup to the parent layout
            checkboxLayout.addView(questionTextView);
            checkboxLayout.addView(radioGroup);
        }
    }

    /**
     * Clicks from any view other than the two buttons fall through the switch and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.send_btn:
                validateAndSubmit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before bindViews, because its findViewById calls look up
        // views in this content.
        setContentView(R.layout.activity_bill_nilm_step3_v3);

        // 接收上頁資料
        extra = getIntent().getExtras();

        // 取元件實體
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen on each resume in the application-wide list that
        // finishAllActivitiesV is later called on.
        appGlobals.finishableActivitiesV.add(this);
    }


    /**
     * 表單內容驗證
     */
    public final void validateAndSubmit() {

        // Submission stops at the first item whose answer string is empty and shows one error
        // dialog. Items answered "Y" or "N" pass.
        ArrayList<Map> itemList = (ArrayList<Map>) dataResultMap.get("step3List");
        for (Map item : itemList) {
            if ("".equals(item.get("answer").toString())) {
                appGlobals.showSimpleErrorDialog(this, "尚有題目未完成作答");
                return;
            }
        }

        // The JSON built here is not passed on; submitAnswers builds it again from the same map.
        JSONObject jsonObject = new JSONObject(dataResultMap);
        String convertedJsonObject = jsonObject.toString();
        submitAnswers();
    }

    /**
     * Shows the progress dialog before the request starts. Both callback paths, onPostExecute and
     * loginTimeOut, dismiss it.
     */
    public final void submitAnswers() {
        progressDialog.show();

        HashMap<String, Object> apiParameters = new HashMap();
        JSONObject jsonObject = new JSONObject(dataResultMap);
        String convertedJsonObject = jsonObject.toString();
        // The whole dataResultMap, including "step3List" with the answers, is sent as one JSON
        // string under the "answer" parameter. The same string is also passed as the last argument
        // of execute.
        apiParameters.put("answer", new JSONObject(dataResultMap).toString());

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST",
                                "member/nilm/answer",
                                appGlobals.getStringPreference("access_token", this),
                                apiParameters,
                                this.getApplicationContext(),
                                new RequestTaskHandler() {
                        @Override
                        public void onPostExecute(Map response) {
                                try {
                                    // Only code 1 counts as success; any other code shows the
                                    // server's "message". A missing key or a non-Integer code
                                    // throws inside the try and ends in the generic error dialog
                                    // instead.
                                    if (((int) response.get("code")) != 1) {
                                        appGlobals.showSimpleErrorDialog(BillNilmQuestionnaireStep3V3Activity.this, response.get("message").toString());
                                    } else {
                                        // 完成訂閱
                                        markElectricOrdered();
                                        // A missing or empty "data" means the subscription
                                        // succeeded with no reward to show, so the plain
                                        // completion dialog is used.
                                        if (!response.containsKey("data") || "".equals(response.get("data"))) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(BillNilmQuestionnaireStep3V3Activity.this,
                                                    R.style.errorDialog_v2).create();
                                            alertDialog.setCancelable(false);
                                            alertDialog.show();

                                            LayoutInflater mInflater = null;
                                            mInflater = getLayoutInflater();
                                            View layout = mInflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                                            alertDialog.getWindow().setContentView(layout);
                                            // 設定Dialog 內容
                                            LinearLayout btnReset = (LinearLayout) layout.findViewById(R.id.ok_btn);

                                            TextView titleTextView = (TextView) layout.findViewById(R.id.title_textView);
                                            TextView msgTextView = (TextView) layout.findViewById(R.id.msg_textView);
                                            TextView okTextView = (TextView) layout.findViewById(R.id.ok_textView);

                                            titleTextView.setText("恭喜完成訂閱");
                                            titleTextView.setVisibility(View.VISIBLE);
                                            msgTextView.setText("您已完成訂閱用電分析！");
                                            okTextView.setText("我知道了");
                                            btnReset.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertDialog.dismiss();
                                                    appGlobals.finishAllActivitiesV();
                                                }
                                            });
                                        } else {
                                            // When "data" is present it is expected to be a Map
                                            // with a "rewardPoint" value.
                                            Map rewardData = (Map) response.get("data");
                                            String point = rewardData.get("rewardPoint").toString();
                                            // A reward point of "" or "0" is treated like no
                                            // reward and shows the same completion dialog. Any
                                            // other value, for example "50", opens
                                            // showRewardDialog with that text.
                                            if ("".equals(point) || "0".equals(point)) {
                                                AlertDialog alertDialog = new AlertDialog.Builder(BillNilmQuestionnaireStep3V3Activity.this,
                                                        R.style.errorDialog_v2).create();
                                                alertDialog.setCancelable(false);
                                                alertDialog.show();

                                                LayoutInflater mInflater = null;
                                                mInflater = getLayoutInflater();
                                                View layout = mInflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                                                alertDialog.getWindow().setContentView(layout);
                                                // 設定Dialog 內容
                                                LinearLayout btnReset = (LinearLayout) layout.findViewById(R.id.ok_btn);

                                                TextView titleTextView = (TextView) layout.findViewById(R.id.title_textView);
                                                TextView msgTextView = (TextView) layout.findViewById(R.id.msg_textView);
                                                TextView okTextView = (TextView) layout.findViewById(R.id.ok_textView);

                                                titleTextView.setText("恭喜完成訂閱");
                                                titleTextView.setVisibility(View.VISIBLE);
                                                msgTextView.setText("您已完成訂閱用電分析！");
                                                okTextView.setText("我知道了");
                                                btnReset.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        alertDialog.dismiss();
                                                        appGlobals.finishAllActivitiesV();
                                                    }
                                                });
                                            }
                                            else {
                                                // 成功且有獲得獎勵，跳出領獎窗
                                                showRewardDialog(point);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception thrown by any step above ends here, and the
                                    // generic system error dialog is shown in place of the result.
                                    Log.getStackTraceString(e);
                                    appGlobals.showSimpleErrorDialog(BillNilmQuestionnaireStep3V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                                }
                                // Runs after the try/catch, so the progress dialog is dismissed
                                // whether the response succeeded, failed or threw.
                                progressDialog.dismiss();
                            }
                                
                            @Override
                            public void loginTimeOut(Map response) {
                                // Only the progress dialog is dismissed on a login timeout; no
                                // message or navigation is triggered here.
                                progressDialog.dismiss();
                            }
                        }, convertedJsonObject);
    }

    /**
     * Shows the earned points in a dialog that cannot be cancelled, so the OK button is the only
     * way out, and that button ends with finishAllActivitiesV.
     */
    public void showRewardDialog(String point) {

        final Dialog dialog = new Dialog(BillNilmQuestionnaireStep3V3Activity.this, R.style.selectorDialog_v3);//創建dialog frame
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_result_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp =  window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);


        // 設定Dialog 內容
        TextView rewardPointTxt   = (TextView) dialog.findViewById(R.id.rewardPoint_textView);
        rewardPointTxt.setText(point);

        // The width is the display width minus appGlobals.dpToPx(this, 40). For example, if that
        // gives 120 px on a 1080 px wide display, the dialog is 960 px wide and as tall as its
        // content.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - appGlobals.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);
        FrameLayout okBtn = (FrameLayout) dialog.findViewById(R.id.ok_btn);

        LinearLayout pointBtn = (LinearLayout) dialog.findViewById(R.id.point_btn);
        // The layout's point button is hidden, so this dialog only reports the points and offers
        // just the OK action.
        pointBtn.setVisibility(View.GONE);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                appGlobals.finishAllActivitiesV();
            }
        });

        dialog.show();
    }

    /**
     * Runs on every success code before the dialogs are shown. It updates the cached electric list
     * so that entries matching this questionnaire's "electricNumber" are marked as ordered.
     */
    public final void markElectricOrdered() {
        String electricNumber = dataResultMap.get("electricNumber").toString();
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);
        ArrayList<Map<String, Object>> electricList = (ArrayList<Map<String, Object>>) preferenceStore.getExtra("electricList", this);
        // Every entry with an equal number is marked, not only the first one. If nothing matches,
        // the list is stored back unchanged.
        for (Map<String, Object> obj : electricList) {
            if (electricNumber.equals(obj.get("electricNumber").toString())) {
                obj.put("orderEdc", "true");
            }
        }
        // The list read from the holder is updated in place and then stored back under the same
        // "electricList" key.
        preferenceStore.putExtra("electricList", electricList, this);
    }
}
