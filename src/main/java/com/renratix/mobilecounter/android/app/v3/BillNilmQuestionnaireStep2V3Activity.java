/*
 * Runs the second step of the questionnaire, taking dataResultMap from the extras and showing its
 * step2List as checkboxes. The entry described as "冷氣" gets an inflated layout instead, with its
 * own checkbox and a count text filled from a NumberPicker dialog offering 1 to 15. Plain
 * checkboxes start checked when their stored answer is "Y". submit writes "Y"/"N" for plain
 * entries and a count or "0" for the "冷氣" entry, and requires at least one selection. It then
 * forwards the map and a flag for the "冷氣" checkbox to the step-3 activity.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillNilmQuestionnaireStep2V3Activity extends BaseActivity implements View.OnClickListener {
    public GlobalVariable globalVariable10;
    public ArrayList items = new ArrayList();
    public Dialog dialog;
    public Bundle extras;
    public HashMap dataResultMap;
    public LinearLayout checkboxLayout;
    public FrameLayout sendBtn;
    public ImageView backBtn;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_nilm_step2_v3);
        extras = getIntent().getExtras();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only after creation.
        globalVariable10.finishableActivitiesV.add(this);
    }

    private void initViews() {
        globalVariable10 = (GlobalVariable)this.getApplicationContext();
        //動畫
        dialog = globalVariable10.createProgressDialog(this, dialog);
        //設定顯示數值
        dataResultMap = (HashMap)extras.getSerializable("dataResultMap");
        dataResultMap.toString();
        //button
        backBtn = (ImageView)findViewById(R.id.back_btn);backBtn.setOnClickListener(this);
        sendBtn = (FrameLayout)findViewById(R.id.send_btn);sendBtn.setOnClickListener(this);
        //checkbox
        checkboxLayout = (LinearLayout) findViewById(R.id.checkbox_layout);
        // buildCheckboxes reads step2List from dataResultMap, so it must run after the map is
        // taken from the extras.
        buildCheckboxes();
    }
    /**
     * Plain entries are tagged "quesId@subId" for lookup in submit. Their answer value is read
     * with toString, so each such entry must already carry an "answer".
     */
    private void buildCheckboxes(){
        checkboxLayout.removeAllViews();
        ArrayList step2List = (ArrayList) dataResultMap.get("step2List");
        for (Object object:step2List) {
            final Map questionMap = (Map)object;
            String quesid = questionMap.get("quesId").toString();
            String subid = questionMap.get("subId").toString();
            //需要特別處理冷氣
            if("冷氣".equals(questionMap.get("description").toString())){
                // The inflated row's checkbox and count text are found later by R.id, which
                // returns the first match, so a single "冷氣" entry is assumed.
                View coldView = LayoutInflater.from(this).inflate(R.layout.layout_nilm_cold_v3, null);
                LinearLayout coldBtn = (LinearLayout) coldView.findViewById(R.id.cold_btn);
                // Tapping the row goes to onClick, which opens the picker only if the row's
                // checkbox is checked at that moment.
                coldBtn.setOnClickListener(this);
                checkboxLayout.addView(coldView);
            }else{//其他照原排版
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = globalVariable10.dpToPx(this,5f);
                CheckBox checkBox = new CheckBox(this);
                checkBox.setLayoutParams(layoutParams);
                checkBox.setText(questionMap.get("description").toString());
                checkBox.setButtonTintList(getResources().getColorStateList(R.color.default_green));
                checkBox.setTextColor(getResources().getColor(R.color.Black));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP,14.0f);
                String tag = quesid+"@"+subid;
                checkBox.setTag(tag);

                String answer = questionMap.get("answer").toString();
                if(answer.equals("Y")){
                    checkBox.setChecked(true);
                }
                checkboxLayout.addView(checkBox);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.cold_btn://開啟台數選擇
                CheckBox checkBox =  checkboxLayout.findViewById(R.id.checkBox_cold);
                if(checkBox.isChecked()){
                    showColdPicker();
                }
                break;
            case R.id.send_btn:
                submit();
                break;
        }
    }
    /**
     * The picker's value is an index from 0 to 14, shown through list as "1" to "15". textList
     * maps the index back to the text, so selecting "4" gives index 3 and textList[3] is "4". list
     * and textList hold the same strings.
     */
    public void showColdPicker(){
        final int maxValue = 15;
        final String[] list = new String[maxValue];
        final String[] textList = new String[maxValue];
        for(int i =0 ; i < maxValue ; i++){
            list[i] = i+1+"";
            textList[i] = i+1+"";
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog_v3);
        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);title.setText("冷氣台數");
        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);

        // With min 0 and max 14, the range spans 15 values, which matches the length of the
        // displayed-values array.
        numberPicker.setMaxValue(maxValue-1);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(list);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //ok button
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectValue = numberPicker.getValue();
                //關閉Dialog
                dialog.dismiss();
                // Only the count text changes; the checkbox state stays as it was.
                TextView coldTextView = checkboxLayout.findViewById(R.id.cold_textView);
                coldTextView.setText(textList[selectValue]);
            }
        });

        dialog.show();
    }
    public final void submit(){
        ArrayList step2List = (ArrayList) dataResultMap.get("step2List");
        //check all unchecked
        boolean result = false;
        for (Object object:step2List) {
            Map questionMap = (Map)object;
            String quesid = questionMap.get("quesId").toString();
            String subid = questionMap.get("subId").toString();
            //冷氣額外處理
            if("冷氣".equals(questionMap.get("description").toString())){
                CheckBox checkBox =  checkboxLayout.findViewById(R.id.checkBox_cold);
                // An unchecked box answers "0" whatever the text shows. A checked box needs
                // non-empty count text, otherwise submit returns with answers for earlier entries
                // already written into the map.
                if(!checkBox.isChecked()) {
                    questionMap.put("answer","0");
                }else{
                    TextView coldTextView = checkboxLayout.findViewById(R.id.cold_textView);
                    String quantity = coldTextView.getText().toString();
                    if(quantity.length()==0){
                        globalVariable10.showSimpleErrorDialog(BillNilmQuestionnaireStep2V3Activity.this,"冷氣台數不可為空");
                        return;
                    }
                    // The answer is the picked count as a string, for example "3".
                    questionMap.put("answer",quantity);
                    result = true;
                }
            }else{
                CheckBox checkBox =  checkboxLayout.findViewWithTag(quesid+"@"+subid);
                questionMap.put("answer",(checkBox.isChecked()?"Y":"N"));
                if(checkBox.isChecked()){
                    result = true;
                }
            }
        }
        // True once any plain box is checked or the "冷氣" box is checked with a count.
        if(result){
            dataResultMap.toString();
            Bundle extras = new Bundle();
            extras.putSerializable("dataResultMap",dataResultMap);
            //saved checkBox
            CheckBox checkBox =  checkboxLayout.findViewById(R.id.checkBox_cold);
            // Null when no "冷氣" row was built, so the flag is then false.
            extras.putBoolean("checkBox_cold",checkBox != null && checkBox.isChecked());
            Intent intent = new Intent(this, BillNilmQuestionnaireStep3V3Activity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }else{
            globalVariable10.showSimpleErrorDialog(BillNilmQuestionnaireStep2V3Activity.this,"請選擇電器");
        }

    }
}
