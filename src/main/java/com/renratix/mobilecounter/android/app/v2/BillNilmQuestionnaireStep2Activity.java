/*
 * Runs the second questionnaire step, rendering "step2List" from the map passed by step 1 as
 * checkboxes. The item whose description equals "冷氣" is drawn from layout_nilm_cold instead, which
 * holds its own checkbox, count text and button. Tapping that row's cold_btn while its box is
 * ticked opens showColdDialog, whose NumberPicker choice fills cold_textView. verifyStep2 writes
 * answers back into each item and starts BillNilmQuestionnaireStep3Activity with the map plus a
 * checkBox_cold flag. The activity registers itself in finishableActivitiesV on every resume.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * nilm問卷帶STEP2
 * */

public class BillNilmQuestionnaireStep2Activity extends BasicActivity implements View.OnClickListener{
    private final static String TAG = BillNilmQuestionnaireStep2Activity.class.getSimpleName();

    public ArrayList data = new ArrayList();

    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public FrameLayout send_btn;

    public ImageView
        back_btn;

    public HashMap<String, Object> dataResultMap;

    public Bundle bundle;
    public TextView  title_textView;
    public LinearLayout checkbox_layout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bill_nilm_step2);
        bundle = this.getIntent().getExtras();

        declare();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        globalVariable.finishableActivitiesV.add(this);
    }

    private void declare() {
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        // The answered map from step 1; it must contain "step2List".
        dataResultMap = (HashMap<String, Object>)bundle.getSerializable("dataResultMap");

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        send_btn = (FrameLayout)findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        checkbox_layout = (LinearLayout)findViewById(R.id.checkbox_layout);
        setCheckbox();
    }

    private void setCheckbox(){
        // setCheckbox runs only from declare, so the list is built once per activity instance.
        checkbox_layout.removeAllViews();
        ArrayList<Map<String,Object>> list = (ArrayList)dataResultMap.get("step2List");
        for (Map<String,Object> map : list) {
            String quesId = map.get("quesId").toString();
            String subId = map.get("subId").toString();

            if(ScreenSnippets.textEquals(map, "description", "冷氣")){
                // The special row is found later by its view ids, checkBox_cold, cold_textView and
                // cold_btn, rather than by a tag, so lookups return the first such row.
                View view = LayoutInflater.from(this).inflate(R.layout.layout_nilm_cold, null);
                LinearLayout cold_btn = (LinearLayout)view.findViewById(R.id.cold_btn);
                cold_btn.setOnClickListener(this);
                checkbox_layout.addView(view);
            }else{
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = globalVariable.dpToPx(this, 5);

                CheckBox checkBox = new CheckBox(this);
                checkBox.setLayoutParams(params);
                checkBox.setText(map.get("description").toString());
                checkBox.setButtonTintList(getResources().getColorStateList(R.color.text_greenBlue));
                checkBox.setTextColor(getResources().getColor(R.color.text_dark));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                checkBox.setTag(quesId+"@"+subId);

                // Every ordinary item must already carry an "answer" key; items whose answer is
                // "Y" start ticked.
                if (map.get("answer").toString().equals("Y")){
                    checkBox.setChecked(true);
                }

                checkbox_layout.addView(checkBox);
            }
        }
    }

    /**
     * The special item's answer is "0" when its box is unticked, or the picked count otherwise,
     * and an empty count stops with an error. Other items get "Y" or "N". For example, with the
     * special box ticked at count "3" and nothing else ticked, the answer is "3" and the flow
     * continues.
     */
    private void verifyStep2(){
        ArrayList<Map<String,Object>> list = (ArrayList)dataResultMap.get("step2List");
        Boolean checked = false;
        for (Map<String,Object> map : list) {
            String quesId = map.get("quesId").toString();
            String subId = map.get("subId").toString();
            if(ScreenSnippets.textEquals(map, "description", "冷氣")) {
                CheckBox checkBox_cold = (CheckBox)checkbox_layout.findViewById(R.id.checkBox_cold);
                if(!checkBox_cold.isChecked()){
                    map.put("answer", "0");
                }else{
                    TextView cold_textView = (TextView)checkbox_layout.findViewById(R.id.cold_textView);
                    if(cold_textView.getText().toString().length() == 0){
                        globalVariable.showSimpleErrorDialog(BillNilmQuestionnaireStep2Activity.this,
                                "冷氣台數不可為空");
                        return;
                    }else{
                        map.put("answer", cold_textView.getText().toString());
                    }

                    checked = true;
                }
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

        // At least one item, special or ordinary, must be ticked before step 3 opens.
        if(!checked){
            globalVariable.showSimpleErrorDialog(BillNilmQuestionnaireStep2Activity.this,
                    "請選擇電器");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("dataResultMap", dataResultMap);
        // The checkBox_cold row may be missing. If step2List has no "冷氣" item, findViewById
        // returns null and false is passed.
        CheckBox checkBox_cold = (CheckBox)checkbox_layout.findViewById(R.id.checkBox_cold);
        bundle.putBoolean("checkBox_cold", checkBox_cold != null && checkBox_cold.isChecked());

        Intent intent = new Intent(this, BillNilmQuestionnaireStep3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fills 15 display labels and 15 codes through the ScreenSnippets helpers, with the loop index
     * advancing to the value appendNext returns. The picker shows the labels, and OK writes the
     * code at the chosen index into cold_textView.
     */
    public void showColdDialog(){
        int size = 15;
        String[] rate = new String[size];
        final String[] rateCode = new String[size];
        int next;
        for(int i = 0 ; i < size ; i = next){
            StringBuilder sb = new StringBuilder();
            next = ScreenSnippets.appendNext(i, 1, sb, "");
            rate[i] = sb.toString();
            rateCode[i] = ScreenSnippets.concat(next, "");
        }
        final Dialog dialog = new Dialog(BillNilmQuestionnaireStep2Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("冷氣台數");
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // The range 0 to 14 matches size - 1, so every picker value indexes both rate and
        // rateCode; a change to size needs a change here too.
        np.setMaxValue(14);
        np.setMinValue(0);
        np.setDisplayedValues( rate );
        np.setWrapSelectorWheel(true);
        //避免彈出軟鍵盤
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = np.getValue();
                // The dialog closes first, then the chosen code is written into the special row's
                // count text.
                dialog.dismiss();
                TextView cold_textView = (TextView)checkbox_layout.findViewById(R.id.cold_textView);
                cold_textView.setText(rateCode[index]);
            }
        });

        dialog.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                verifyStep2();
                break;
            case R.id.cold_btn:
                CheckBox checkBox_cold = (CheckBox)checkbox_layout.findViewById(R.id.checkBox_cold);
                // A tap on the row does nothing while its checkbox is unticked.
                if(checkBox_cold.isChecked()){
                    showColdDialog();
                }
                break;

        }
    }
}
