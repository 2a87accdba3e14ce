/*
 * Runs the first step of a questionnaire tied to a customer number. initViews shows the formatted
 * number and calls loadQuestions. loadQuestions posts electricNumber to "member/nilm/questionList"
 * with the stored access token. On success it keeps the response data in dataResultMap, may
 * prefill and lock the email field, and builds checkboxes. submit validates the household count
 * and the email, then writes answers into the entries of step1List. It then forwards the same map
 * to the step-2 activity, which reads its own questions from it.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

public class BillNilmQuestionnaireStep1V3Activity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = BillNilmQuestionnaireStep1V3Activity.class.getSimpleName();
    public GlobalVariable globalVariable9;
    public ArrayList items = new ArrayList();
    public Bundle extras;
    public Dialog dialog;
    public TextInputLayout peopleLayout,emailLayout;
    public EditText emailEditText,peopleEditText;
    public String customNo;
    public TextView custNoTextView;
    public LinearLayout checkboxLayout;
    /**
     * Null until loadQuestions receives non-null data. After that it holds "step1List" and
     * "email", is changed in place by submit, and is sent on to step 2.
     */
    public HashMap dataResultMap;
    public FrameLayout sendBtn;
    public ImageView backBtn;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_nilm_step1_v3);
        extras = getIntent().getExtras();
        initViews();

    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only after creation.
        globalVariable9.finishableActivitiesV.add(this);
    }
    private void initViews() {
        globalVariable9 = (GlobalVariable)this.getApplicationContext();
        //動畫
        dialog = globalVariable9.createProgressDialog(this, dialog);

        LinearLayout viewGroup = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable9.attachTouchListenerRecursive(viewGroup);
        emailEditText = (EditText)findViewById(R.id.email_editText);
        peopleEditText = (EditText)findViewById(R.id.people_editText);
        emailLayout = (TextInputLayout)findViewById(R.id.til_mail);
        peopleLayout =(TextInputLayout)findViewById(R.id.til_people); peopleLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT); emailLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        backBtn = (ImageView)findViewById(R.id.back_btn);backBtn.setOnClickListener(this);
        sendBtn = (FrameLayout)findViewById(R.id.send_btn);sendBtn.setOnClickListener(this);

        //設定顯示數值
        customNo =  extras.getString("customNo");
        custNoTextView = (TextView)findViewById(R.id.custNo_textView);
        // The formatted number is only displayed; loadQuestions sends the raw customNo.
        String showCustNo = InputValidator.formatBarcode(customNo);
        custNoTextView.setText(showCustNo);
        checkboxLayout = (LinearLayout) findViewById(R.id.checkbox_layout);

        loadQuestions();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                submit();
                break;
        }
    }
    //載入問卷題目
    public final void loadQuestions(){
        // The progress dialog is shown before the request and dismissed in both callbacks.
        dialog.show();
        HashMap parameterMap = new HashMap();
        parameterMap.put("electricNumber", customNo);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "member/nilm/questionList",globalVariable9.getStringPreference("access_token", this), parameterMap,getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map resultMap) {
                try{
                    // A missing or non-Integer code throws here and lands in the catch, which
                    // shows the generic error dialog.
                    Integer code = (Integer)resultMap.get("code");
                    if(code.intValue()==1){
                        // A JSON null reaches this point as the string "null". In that case no
                        // questions are shown and dataResultMap stays null, so a later submit
                        // stops with an error dialog.
                        if(!resultMap.get("data").toString().equals("null")){
                            dataResultMap = (HashMap)resultMap.get("data");

                            ArrayList step1List = (ArrayList) dataResultMap.get("step1List");
                            // An empty email leaves the field editable. A non-empty one is filled
                            // in and disabled, so submit sends back that same value.
                            String email = dataResultMap.get("email").toString();
                            if(!"".equals(email)){
                                emailEditText.setText(email);
                                emailEditText.setEnabled(false);
                            }
                            step1List.size();
                            // Must come after the assignment above, because addCheckboxes reads
                            // step1List from dataResultMap again.
                            addCheckboxes();
                        }
                    }else{
                        globalVariable9.showSimpleErrorDialog(BillNilmQuestionnaireStep1V3Activity.this,resultMap.get("message").toString());
                    }

                }catch (Exception ex){
                    globalVariable9.showSimpleErrorDialog(BillNilmQuestionnaireStep1V3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map resultMap) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Creates one checkbox per step1List entry whose quesId is "2" and tags it "quesId@subId". For
     * example, quesId 2 and subId 3 give the tag "2@3", which submit uses to find the checkbox
     * again. Clearing the layout first prevents duplicate boxes if this method runs more than
     * once.
     */
    public final void addCheckboxes(){
        checkboxLayout.removeAllViews();
        ArrayList list = (ArrayList) dataResultMap.get("step1List");
        for (Object object:list) {
            Map questionMap = (Map)object;
            String quesid = questionMap.get("quesId").toString();
            String subid = questionMap.get("subId").toString();
            if(quesid.equals("2")){
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = globalVariable9.dpToPx(this,5f);
                CheckBox checkBox = new CheckBox(this);
                checkBox.setLayoutParams(layoutParams);
                checkBox.setText(questionMap.get("description").toString());
                checkBox.setButtonTintList(getResources().getColorStateList(R.color.default_green));
                checkBox.setTextColor(getResources().getColor(R.color.Black));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP,14.0f);
                String tag = quesid+"@"+subid;
                checkBox.setTag(tag);
                checkboxLayout.addView(checkBox);
            }
        }
    }

    public final void submit(){
        //check 家庭人口數
        if(peopleEditText.getText().toString().length()==0){
            globalVariable9.showInputErrorWithFocus(peopleLayout,"家庭人口總數不可為空");
            return;
        }
        // Integer.parseInt accepts only a whole number within int range; submit has no catch
        // around it.
        int peopleCount = Integer.parseInt(peopleEditText.getText().toString());
        if(peopleCount<=0 ){
            globalVariable9.showInputErrorWithFocus(peopleLayout,"家庭人口總數不正確");
            return;
        }
        //email
        if(emailEditText.getText().toString().length()==0){
            globalVariable9.showInputErrorWithFocus(emailLayout,"請輸入EMAIL");
            return;
        }
        boolean checkEmail = InputValidator.isValidEmail(emailEditText.getText().toString());
        if(!checkEmail){
            globalVariable9.showInputErrorWithFocus(emailLayout,"Email格式錯誤");
            return;
        }
        // Still null when loadQuestions failed, timed out or returned null data.
        if(dataResultMap == null){
            globalVariable9.showSimpleErrorDialog(this,getResources().getString(R.string.system_alert_dialog_error_title));
            return;
        }
        //put answer
        dataResultMap.put("email",emailEditText.getText().toString());
        ArrayList step1List = (ArrayList) dataResultMap.get("step1List");
        boolean result = false;
        for (Object object:step1List) {
            Map questionMap = (Map)object;
            String quesid = questionMap.get("quesId").toString();
            String subid = questionMap.get("subId").toString();
            // quesId "1" takes the household count as its answer. Every other entry looks up a
            // checkbox by tag, and addCheckboxes creates those only for quesId "2", so every other
            // entry is expected to have quesId "2".
            if(quesid.equals("1")){
                questionMap.put("answer",peopleEditText.getText().toString());
            }else{
                CheckBox checkBox =  checkboxLayout.findViewWithTag(quesid+"@"+subid);
                questionMap.put("answer",(checkBox.isChecked()?"Y":"N"));
                //check all unchecked
                if(checkBox.isChecked()){
                    result = true;
                }
            }
        }
        // At least one checkbox must be checked; a valid household count on its own does not pass.
        if(result){
            dataResultMap.toString();
            Bundle extras = new Bundle();
            // The whole map is forwarded, now holding the step-1 answers and the email, and step 2
            // reads its step2List from it.
            extras.putSerializable("dataResultMap",dataResultMap);
            Intent intent = new Intent(this, BillNilmQuestionnaireStep2V3Activity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }else{
            globalVariable9.showSimpleErrorDialog(this,"請選擇家庭人口組成");
        }

    }
}
