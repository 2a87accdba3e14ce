/*
 * Runs the first step of a questionnaire: it collects a household headcount, an email and checkbox
 * answers, then passes everything on to step 2. declare wires the views and calls
 * getQuestionnaire, which posts the customer number to "member/nilm/questionList". On success the
 * returned data map becomes dataResultMap; its "step1List" drives the checkboxes, and its "email",
 * when non-empty, prefills and locks the email field. On send, verifyStep1 checks the inputs,
 * writes an "answer" into each step1List item and starts BillNilmQuestionnaireStep2Activity with
 * the whole map in the extras. The activity adds itself to globalVariable.finishableActivitiesV on
 * every resume.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * nilm問卷帶STEP1
 * */

public class BillNilmQuestionnaireStep1Activity extends BasicActivity implements View.OnClickListener{
    private final static String TAG = BillNilmQuestionnaireStep1Activity.class.getSimpleName();

    public ArrayList data = new ArrayList();
    public EditText email_editText;
    public EditText people_editText;


    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public FrameLayout send_btn;

    public ImageView
        back_btn;

    /**
     * Stays null until the questionnaire request succeeds; verifyStep1 checks for this before it
     * uses the map.
     */
    public HashMap<String, Object> dataResultMap;
    public String customNo;

    public static final int DEFAULT_VALUE = 0;
    public Bundle bundle;
    public TextView  title_textView, custNo_textView;
    public TextInputLayout til_mail, til_people;
    /**
     * Holds the generated checkboxes, which verifyStep1 later finds by their quesId@subId tags.
     */
    public LinearLayout checkbox_layout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bill_nilm_step1);
        bundle = this.getIntent().getExtras();

        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only the first one.
        globalVariable.finishableActivitiesV.add(this);
    }

    private void declare() {
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout) ;

        email_editText = (EditText)findViewById(R.id.email_editText);
        people_editText = (EditText)findViewById(R.id.people_editText);
        til_mail = (TextInputLayout)findViewById(R.id.til_mail);
        til_people = (TextInputLayout)findViewById(R.id.til_people);
        // Both fields show Material's clear-text end icon when they contain text.
        til_people.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mail.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        send_btn = (FrameLayout)findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        // The same customer number is shown formatted in custNo_textView and sent raw as
        // "electricNumber" in the request.
        customNo = bundle.getString("customNo");
        custNo_textView = (TextView)findViewById(R.id.custNo_textView);
        custNo_textView.setText(InputValidator.formatBarcode(customNo));

        checkbox_layout = (LinearLayout)findViewById(R.id.checkbox_layout);

        getQuestionnaire();
    }

    private void getQuestionnaire() {
        HashMap params = ScreenSnippets.showThenNewParams(progress_dialog);
        ScreenSnippets.putThenNewRequest(params, "electricNumber", customNo)
            .execute("POST", "member/nilm/questionList", globalVariable.getStringPreference("access_token", BillNilmQuestionnaireStep1Activity.this), params,
                getApplicationContext(), new RequestTaskHandler() {

                    @Override
                    public void onPostExecute(Map<String, Object> getValue) {
                        try {
                            // Code 1 means success; any other code shows the server's "message".
                            // Any exception raised while reading the response, such as a missing
                            // key or a wrong type, shows the generic error title instead.
                            if ((Integer) getValue.get("code") == 1) {
                                // If data is the string "null", nothing is loaded and
                                // dataResultMap stays null, so send later shows the generic error.
                                if (!getValue.get("data").toString().equals("null")) {
                                    dataResultMap = (HashMap<String, Object>) getValue.get("data");

                                    ArrayList list = (ArrayList)dataResultMap.get("step1List");

                                    String email = dataResultMap.get("email").toString();
                                    // A non-empty stored email is filled in and the field is
                                    // disabled; an empty one leaves the field editable.
                                    if(!"".equals(email)){
                                        email_editText.setText(email);
                                        email_editText.setEnabled(false);
                                    }
                                    refreshCheckbox(DEFAULT_VALUE, list.size());
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(BillNilmQuestionnaireStep1Activity.this, getValue.get("message").toString());
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(BillNilmQuestionnaireStep1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> getValue) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Rebuilds the checkbox list from dataResultMap by calling setCheckbox.
     */
    private void refreshCheckbox(int startingNumber, int arraySize){
        setCheckbox();
    }


    private void setCheckbox(){
        // Clearing the layout first stops a repeated call from adding the checkboxes twice.
        checkbox_layout.removeAllViews();
        ArrayList<Map<String,Object>> list = (ArrayList)dataResultMap.get("step1List");
        for (Map<String,Object> map : list) {
            String quesId = map.get("quesId").toString();
            String subId = map.get("subId").toString();

            // Only quesId "2" items become checkboxes; quesId "1" is answered through
            // people_editText instead.
            if (quesId.equals("2")){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = globalVariable.dpToPx(this, 5);

                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(map.get("description").toString());
                checkBox.setButtonTintList(getResources().getColorStateList(R.color.text_greenBlue));
                checkBox.setTextColor(getResources().getColor(R.color.text_dark));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // A tag such as "2@3" is how verifyStep1 finds this box again.
                checkBox.setTag(quesId+"@"+subId);
                checkbox_layout.addView(checkBox);
            }

        }
    }

    /**
     * The checks run in order: headcount empty, headcount at or below 0, email empty, email
     * format, then data not loaded. The first failure shows its error and stops; for example, a
     * headcount of "0" stops at the second check.
     */
    private void verifyStep1(){
        if (ApplyFormHelper.textLength(people_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_people, "家庭人口總數不可為空");
        } else if (Integer.parseInt(people_editText.getText().toString()) <= 0) {
            globalVariable.showInputErrorWithFocus(til_people, "家庭人口總數不正確");
        } else if (ApplyFormHelper.textLength(email_editText) == 0) {
            // 未輸入信箱
            globalVariable.showInputErrorWithFocus(til_mail, "請輸入EMAIL");
        } else if (!InputValidator.isValidEmail(email_editText.getText().toString())) {
            // 信箱格式有誤
            globalVariable.showInputErrorWithFocus(til_mail, "Email格式錯誤");
        } else if (dataResultMap == null) {
            globalVariable.showSimpleErrorDialog(BillNilmQuestionnaireStep1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
        } else {
            ApplyFormHelper.putText(email_editText, dataResultMap,"email");
            ArrayList<Map<String,Object>> list = (ArrayList)dataResultMap.get("step1List");
            Boolean checked = false;
            // quesId "1" items receive the typed headcount. Every other item receives "Y" or "N"
            // from the checkbox tagged quesId@subId, so each such item needs a matching checkbox.
            for (Map<String,Object> map : list) {
                String quesId = map.get("quesId").toString();
                String subId = map.get("subId").toString();
                if(quesId.equals("1")){
                    map.put("answer", people_editText.getText().toString());
                }else{
                    CheckBox checkBox = checkbox_layout.findViewWithTag(quesId+"@"+subId);
                    if (checkBox.isChecked()){
                        checked = true;
                        map.put("answer", "Y");
                    }else{
                        map.put("answer", "N");
                    }
                }
            }

            // At least one box must be ticked. The answers are already written into the map by
            // this point, even when this check stops navigation.
            if(!checked){
                globalVariable.showSimpleErrorDialog(BillNilmQuestionnaireStep1Activity.this,
                        "請選擇家庭人口組成");
                return;
            }

            // This local bundle shadows the field. It carries the answered map, including the
            // step2List that the next screen reads.
            Bundle bundle = new Bundle();
            bundle.putSerializable("dataResultMap", dataResultMap);

            Intent intent = new Intent(this, BillNilmQuestionnaireStep2Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Back only closes this screen; send runs the validation and then navigates.
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                verifyStep1();
                break;

        }
    }
}
