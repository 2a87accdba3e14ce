/*
 * Shows a meter-inspection application form for one customer whose number, name and address arrive
 * as intent extras, then validates the input and hands it to a confirmation screen. onCreate
 * stores the extras in bundle before declare() binds the views, fills the customer fields,
 * prefills contact data for an active member and shows a reminder dialog. The date picker builds
 * the parallel arrays dayKey and dayCode from the "workDayList" extra and records the chosen index
 * in choosedDay. On send, inspectMeter checks the fields, builds the request map from the extras,
 * the inputs and dayCode[choosedDay], and toNextFragment packs it with display labels for the next
 * activity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplyFun9Activity extends BasicActivity implements View.OnClickListener{
    private static final String TAG = ApplyFun9Activity.class.getSimpleName();
    public ImageView back_btn, scan_btn;
    public LinearLayout close_btn, send_btn, date_btn;
    public TextView custName_textView, customNo_textView, custAddr_textView, title_textView, date_textView;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;
    /**
     * Index into dayKey and dayCode; starts at 0 and keeps the last confirmed pick, so the picker
     * reopens on the previous choice.
     */
    public int choosedDay = 0;
    /**
     * Parallel arrays with the same index: dayKey holds the text shown to the user, dayCode the id
     * sent as reserveDate. Both are null until showDaysDialog runs with a non-empty list.
     */
    private String[] dayKey, dayCode;
    public EditText name_editText, phone_editText, mobile_phone_editText, reason_editText;
    public TextInputLayout til_name, til_phone, til_mobile_phone, til_reason;

    /**
     * Must run after onCreate has set bundle, because the customer fields are read from it here.
     */
    private void declare(){
        globalVariable =  ((GlobalVariable) getApplicationContext());
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.icon_apply_title9));

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        date_textView = (TextView) findViewById(R.id.date_textView);

        til_name= (TextInputLayout)findViewById(R.id.til_name);
        til_phone= (TextInputLayout)findViewById(R.id.til_phone);
        til_mobile_phone = (TextInputLayout)findViewById(R.id.til_mobile_phone);
        til_reason= (TextInputLayout)findViewById(R.id.til_reason);
        // Each input gets a clear-text end icon; for an active member the name and mobile icons
        // are hidden again after prefilling.
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_reason.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);

        // The name and address views are masked after their text is set, but inspectMeter sends
        // the unmasked values from bundle, not the view text.
        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddr_textView);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        scan_btn = (ImageView) findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);

        close_btn = (LinearLayout)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        send_btn = (LinearLayout)findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        date_btn = (LinearLayout)findViewById(R.id.date_btn);
        date_btn.setOnClickListener(this);

        name_editText= (EditText)findViewById(R.id.name_editText);
        phone_editText= (EditText)findViewById(R.id.phone_editText);
        mobile_phone_editText= (EditText)findViewById(R.id.mobile_phone_editText);
        reason_editText= (EditText)findViewById(R.id.reason_editText);

        //自動帶出聯絡人
        if(globalVariable.isActive){
            // The mobile number comes from the same encrypted preference that inspectMeter later
            // sends as phoneNo; the name comes from the "username" entry of the cached member
            // data.
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            Map<String,Object> m = (Map<String,Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            ApplyFormHelper.setTextFromMap(m,"username",name_editText);
            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }

        //顯示提醒
        AlertDialog my_dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        // The dialog cannot be dismissed by back or outside touch, so the ok button's listener is
        // what closes it.
        my_dialog.setCancelable(false);
        my_dialog.show();
        View content_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(my_dialog, content_view, R.id.msg_textView);
        msg_textView.setText("提醒您，為減少因季節等因素造成用電度數增加，可先參考電費帳單所列示去年同期度數或比較上期度數後，仍有疑義再行申辦並約期會勘。");
        LinearLayout ok_btn = (LinearLayout) content_view.findViewById(R.id.ok_btn);
        LinearLayout close_btn = (LinearLayout) content_view.findViewById(R.id.close_btn);
        TextView close_textView = (TextView) content_view.findViewById(R.id.close_textView);
        TextView ok_textView = (TextView)content_view.findViewById(R.id.ok_textView);
        // Only the ok label is replaced; the dialog's other texts come from the inflated layout.
        ok_textView.setText(getResources().getString(R.string.dialog_btn_iknow));

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                my_dialog.dismiss();
            }
        });



    }

    /**
     * Checks the fields in a fixed order and returns at the first failure, so only one error is
     * shown per press: name present and valid, mobile present and valid, landline valid if filled,
     * date chosen, reason present.
     */
    private void inspectMeter(){
        if(ApplyFormHelper.getTextLength(name_editText)==0){
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }
        if(!ApplyFormHelper.isValidName(name_editText)){
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }
        if(ApplyFormHelper.getTextLength(mobile_phone_editText)==0){
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }
        if(!ApplyFormHelper.isValidMobile(mobile_phone_editText)){
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }
        // The landline is optional; its format is checked only when something was typed.
        if(!ApplyFormHelper.isTextEmpty(phone_editText)){
            if(!InputValidator.isPhoneWithExtension(phone_editText.getText().toString())){
                globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
                return;
            }
        }
        // In this class the date text is set only by the picker's ok handler, after dayKey and
        // dayCode are built, so passing this check means dayCode[choosedDay] below is available.
        if(date_textView.getText().toString().length()==0){
            globalVariable.showSimpleErrorDialog(ApplyFun9Activity.this, "勘驗日期不可為空");
            return;
        }
        if(ApplyFormHelper.getTextLength(reason_editText)==0){
            globalVariable.showInputErrorWithFocus(til_reason, "勘驗原因不可為空");
            return;
        }
        // Customer fields come from the extras rather than the views, so the masked display text
        // is never sent.
        HashMap<String, String> data_map = new HashMap<String, String>();
        data_map.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        data_map.put("deviceId", globalVariable.getAndroidId());
        data_map.put("customNo", bundle.getString("customNo"));
        data_map.put("customName", bundle.getString("customName"));
        data_map.put("customAddr", bundle.getString("customAddr"));
        data_map.put("applyUserType", "N");
        ApplyFormHelper.putText(name_editText, data_map, "applyName");
        ApplyFormHelper.putText(phone_editText, data_map, "applyTel");
        ApplyFormHelper.putText(mobile_phone_editText, data_map, "applyPhone");
        // The id, not the shown text, is sent: picking the third day in the picker gives
        // choosedDay 2 and sends dayCode[2].
        data_map.put("reserveDate", dayCode[choosedDay]);
        data_map.put("reason", reason_editText.getText().toString());
        // The form activity stays open after starting the confirmation screen, so back returns to
        // the filled form.
        toNextFragment(data_map);
        data_map.toString();



    }

    /**
     * Rebuilds dayKey and dayCode from the extra on every call. An empty list returns without a
     * dialog, leaving the date blank so inspectMeter keeps refusing to send.
     */
    public void showDaysDialog(){
        ArrayList<Map<String, String>> workDayList_al = (ArrayList)bundle.getSerializable("workDayList");
        if (workDayList_al.isEmpty()) {
            return;
        }
        dayKey = new String[workDayList_al.size()];
        dayCode = new String[workDayList_al.size()];
        for(int i = 0;i < workDayList_al.size(); i++){
            Map<String, String> workDayListItem = workDayList_al.get(i);
            // Each entry needs both "dayText" and "dayId"; a missing key returns null and the
            // toString call throws.
            String dayText = workDayListItem.get("dayText").toString();
            String dayId = workDayListItem.get("dayId").toString();
            dayKey[i] = dayText;
            dayCode[i] = dayId;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title_textView = (TextView)dialog.findViewById(R.id.title);
        title_textView.setText("選擇日期");
        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupNumberPicker(dayKey.length, 1,numberPicker, 0);
        // Restores the previous selection before the day texts replace the numeric labels, so
        // picker value i shows dayKey[i].
        numberPicker.setValue(choosedDay);
        numberPicker.setDisplayedValues(dayKey);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker value is used directly as the array index; with three days, choosing
                // the last gives 2 and shows dayKey[2].
                choosedDay = numberPicker.getValue();
                dialog.dismiss();
                date_textView.setText(dayKey[choosedDay]);
            }
        });


        dialog.show();

    }

    /**
     * Back and close both finish the form without sending; send runs validation; the date row
     * opens the picker; scan opens the note page with item code "07" and the item label.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;
            case R.id.send_btn:
                inspectMeter();
                break;
            case R.id.date_btn:
                showDaysDialog();
                break;
            case R.id.scan_btn:
                toApplyNoteItemFragment("07", "電表勘驗");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, and bundle must be set before
        // declare() reads it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun9);
        bundle = this.getIntent().getExtras();
        declare();
        this.globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-電表勘驗-申請頁");

    }

    @Override
    public void onResume(){
        super.onResume();
        // Registers this activity in the global list again on each resume, not only on creation.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Labels and values are stored as numbered pairs: titleN with valueN for the confirm rows,
     * resultTitleN with resultkeyN for the result rows, where each resultkey names a field to read
     * from the response.
     */
    public void toNextFragment(HashMap<String, String> params){

        Bundle next_bundle = new Bundle();
        next_bundle.putSerializable("params", params);
        // Tells the next screen which service endpoint receives params.
        next_bundle.putString("apiName", "applyCase/inspectMeter");
        next_bundle.putString("customNo", params.get("customNo"));
        next_bundle.putString("customAddr", params.get("customAddr"));
        next_bundle.putString("customName", params.get("customName"));
        next_bundle.putString("title1", "申請項目");
        next_bundle.putString("title2", "電號");
        next_bundle.putString("title3", "用電戶名");
        next_bundle.putString("title4", "用電地址");
        next_bundle.putString("title5", "約定會勘\n日期");


        next_bundle.putString("value1", "電表勘驗");
        // The customer number is formatted only for display; params keeps the raw value for the
        // request.
        next_bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        next_bundle.putString("value3", params.get("customName"));
        next_bundle.putString("value4", params.get("customAddr"));
        next_bundle.putString("value5", params.get("reserveDate"));

        // Must equal the number of title/value pairs above, here 5.
        next_bundle.putInt("confirmCount", 5);


        next_bundle.putString("resultTitle1", "受理號碼");
        next_bundle.putString("resultTitle2", "申請項目");
        next_bundle.putString("resultTitle3", "申請日期");
        next_bundle.putString("resultTitle4", "電號");
        next_bundle.putString("resultTitle5", "用電戶名");
        next_bundle.putString("resultTitle6", "用電地址");
        next_bundle.putString("resultTitle7", "約定會勘\n日期");

        next_bundle.putString("resultkey1", "applNo");
        next_bundle.putString("resultkey2", "applyItemName");
        next_bundle.putString("resultkey3", "applyDate");
        next_bundle.putString("resultkey4", "customNo");
        next_bundle.putString("resultkey5", "customName");
        next_bundle.putString("resultkey6", "customAddr");
        next_bundle.putString("resultkey7", "reserveDate");
        // Must equal the number of resultTitle/resultkey pairs above, here 7.
        next_bundle.putInt("resultCount", 7);
//      綠色文字陣列
        ArrayList<String> greenTextList = new ArrayList<>();
        // Both entries refer to the reservation date, in the confirm rows and in the result rows.
        greenTextList.add("value5");
        greenTextList.add("resultkey7");
        next_bundle.putStringArrayList("greenTextList",greenTextList);
        // The confirmation screen is shared with the first application form; everything specific
        // to this form travels in next_bundle.
        final Class next_class = ApplyFun1ConfirmActivity.class;
        Intent i = new Intent(this,next_class);
        i.putExtras(next_bundle);
        startActivity(i);
    }
}
