/*
 * Shows an application form for one customer, validates it, and passes it to a confirmation
 * screen. The customer number, name, address and the list of bookable days come from the launching
 * intent's extras, held in bundle. showDaysDialog builds the parallel dayKey/dayCode arrays and
 * stores the picked index in choosedDay. inspectHouseCircuit reads those to build the request map,
 * then toNextFragment packs the map with display titles and result keys. declare must run after
 * setContentView and before any handler, since every view and globalVariable is bound there.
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

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles all of its own buttons through onClick, so each button is registered with this as its
 * listener in declare.
 */
public class ApplyFun11Activity extends BasicActivity implements View.OnClickListener {

    /**********************
     * initial
     */
    private static final String TAG = ApplyFun11Activity.class.getSimpleName();
    /**
     * Assigned in declare by casting the application context, and used by every handler
     * afterwards.
     */
    public GlobalVariable globalVariable;
    /**
     * Extras of the launching intent; if they are absent, the first getString in declare throws.
     */
    public Bundle bundle;
    /**********************
     * global
     */

    //layout
    public Dialog progress_dialog;
    public TextView title_textView, customNo_textView, custName_textView, custAddr_textView,date_textView;
    public ImageView back_btn, scan_btn;
    public EditText name_editText, phone_editText, mobile_phone_editText,reason_editText;
    public LinearLayout close_btn, send_btn, date_btn;
    public TextInputLayout til_name, til_phone, til_mobile_phone, til_reason;

    /**
     * Parallel arrays built by showDaysDialog: dayKey holds the labels shown in the picker and
     * dayCode holds the ids sent as reserveDate. Both stay null until the picker is first opened.
     */
    private String[] dayKey, dayCode;
    /**
     * Index into dayKey and dayCode. It is kept across picker openings, so reopening the dialog
     * starts at the last choice.
     */
    public int choosedDay = 0;
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;
            case R.id.date_btn:
                showDaysDialog();
                break;
            case R.id.scan_btn:
                toApplyNoteItemFragment("06", "屋內線檢驗");
                break;
            case R.id.send_btn:
                // Navigates only when every check passes; otherwise it stops at the first failing
                // field.
                inspectHouseCircuit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so this line
        // has to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//hide title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//hide statusBar
        //載入view
        setContentView(R.layout.activity_apply_fun11);

        /**********************
         * object
         */
        bundle = getIntent().getExtras();

        // Binds views, so it must follow setContentView; it also sets globalVariable, which the
        // logging call below needs.
        declare();

        //Firebase紀錄
        globalVariable.logFunctionEvent(this, "Y", "申辦","申辦-屋內線檢驗-申請頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume adds this activity to finishableActivitiesV again, so returning to the screen can
        // add it more than once.
        globalVariable.finishableActivitiesV.add(this);
    }

    private void declare(){
        // The cast succeeds only if the app's Application class is GlobalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        /**********************
         *  setting
         */
        // 標題
        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.icon_apply_title11));

        // 滑動點選 其他區域 關閉 keyboard
        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        // Applied to the whole root layout, so touching or sliding anywhere outside an input
        // closes the keyboard.
        globalVariable.attachTouchListenerRecursive(root_layout);

        date_textView = (TextView) findViewById(R.id.date_textView);

        til_name  = (TextInputLayout) findViewById(R.id.til_name);
        til_phone  = (TextInputLayout) findViewById(R.id.til_phone);
        til_mobile_phone  = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        til_reason  = (TextInputLayout) findViewById(R.id.til_reason);

        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_reason.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        // 申辦基本資料設置
        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        // Shown values are masked in place below; the request later takes the unmasked strings
        // from bundle, not from these views.
        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddr_textView);

        // 按鈕
        scan_btn = (ImageView) findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        close_btn = (LinearLayout) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = (LinearLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        date_btn = (LinearLayout) findViewById(R.id.date_btn);
        date_btn.setOnClickListener(this);


        /**********************
         *  object
         */
        // 申辦人基本資料
        name_editText = (EditText) findViewById(R.id.name_editText);
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);
        reason_editText = (EditText) findViewById(R.id.reason_editText);
        // For an active member, the mobile number is prefilled from the stored preference and the
        // name from the cached memberData map. Their clear icons are hidden.
        if (globalVariable.isActive) {
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            Map<String, Object> userInfo = (Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            ApplyFormHelper.setTextFromMap(userInfo,"username",name_editText);
            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }
    }

    /**********************
     *  檢查輸入資料
     */
    private void inspectHouseCircuit() {
        // Checks run in a fixed order: name, mobile phone, optional phone, date, reason. Each
        // failure shows its message and returns, so only one error appears at a time.
        int length = ApplyFormHelper.textLength(name_editText);
        if (length == 0) {
            globalVariable.showInputErrorWithFocus(til_name,"申請人姓名不可為空");
            return;
        } else {
            if (!ApplyFormHelper.isValidName(name_editText)) {
                globalVariable.showInputErrorWithFocus(til_name,"申請人姓名需為中英文字");
                return;
            }
        }
        length = ApplyFormHelper.textLength(mobile_phone_editText);
        if (length == 0) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone,"行動電話不可為空");
            return;
        } else {
            if (!ApplyFormHelper.isValidMobilePhone(mobile_phone_editText)) {
                globalVariable.showInputErrorWithFocus(til_mobile_phone,"行動電話格式錯誤");
                return;
            }
        }
        // The landline is optional and is validated only when the field holds text.
        if (!ApplyFormHelper.isEmpty(phone_editText)) {
            String tel = phone_editText.getText().toString();
            if (!InputValidator.isPhoneWithExtension(tel)) {
                globalVariable.showInputErrorWithFocus(til_phone,"聯絡電話格式錯誤");
                return;
            }
        }
        // date_textView is filled only by the picker's OK button, so passing this check guarantees
        // dayCode was built before reserveDate reads it.
        if (date_textView.getText().toString().length() == 0) {
            globalVariable.showSimpleErrorDialog(this,"勘驗日期不可為空");
            return;
        }
        if (ApplyFormHelper.textLength(reason_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_reason,"勘驗原因不可為空");
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        // phoneNo comes from the stored preference, while applyPhone below comes from the form
        // field, so the two can differ.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        //header帶入
        params.put("customNo", bundle.getString("customNo"));
        params.put("customName", bundle.getString("customName"));
        params.put("customAddr", bundle.getString("customAddr"));
        //其他固定帶入
        params.put("applyUserType", "N");

        //已填資料
        ApplyFormHelper.putText(name_editText, params, "applyName");
        ApplyFormHelper.putText(phone_editText, params, "applyTel");
        ApplyFormHelper.putText(mobile_phone_editText, params, "applyPhone");
        // Sends the id, not the label, of the chosen day. For example, with three days listed and
        // the second picked, choosedDay is 1: dayKey[1] was shown and dayCode[1] is sent.
        params.put("reserveDate", dayCode[choosedDay]);
        params.put("reason", reason_editText.getText().toString());
        // toNextFragment
        toNextFragment(params);
        params.toString();

    }
    /**********************
     *  選擇日期
     */
    public void showDaysDialog() {
        // The arrays are rebuilt on every opening from the bundle's workDayList. Each entry must
        // have dayText and dayId, or toString throws. A missing list throws at size(), and an
        // empty list opens no picker.
        ArrayList<Map<String, Object>> dayList = (ArrayList<Map<String, Object>>) bundle.getSerializable("workDayList");
        // An empty day list opens no dialog, and the date field stays empty, so sending stays
        // blocked at the date check.
        if (dayList.isEmpty()) {
            return;
        }
        // Rebuilt from the bundle on each opening. The bundle never changes, so the array length,
        // and with it the saved choosedDay, stays valid between openings.
        dayKey = new String[dayList.size()];
        dayCode = new String[dayList.size()];
        for (int i=0;i<dayList.size();i++) {
            Map<String , Object> dayMap = dayList.get(i);
            dayKey[i] = dayMap.get("dayText").toString();
            dayCode[i] = dayMap.get("dayId").toString();
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇日期");
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // The count of days sets the picker's range.
        int maxValue = dayKey.length;
        ApplyFormHelper.setupNumberPicker(maxValue, 1, np, 0);
        np.setValue(choosedDay);
        np.setDisplayedValues(dayKey);
        np.setWrapSelectorWheel(true);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker value is used directly as the array index, which relies on the picker
                // being set up to start at 0.
                choosedDay = np.getValue();
                dialog.dismiss();
                // Setting this text is what satisfies the date check in inspectHouseCircuit.
                date_textView.setText(dayKey[choosedDay]);
            }
        });

        dialog.show();
    }
    /**********************
     *  jump to next Activity
     */
    public void toNextFragment(HashMap<String, String> params) {
        // This local bundle shadows the field and carries only what the confirmation screen needs.
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", params);
        // Names the request the confirmation screen sends with params.
        bundle.putString("apiName", "applyCase/inspectHouseCircuit");
        bundle.putString("customNo", params.get("customNo"));
        bundle.putString("customAddr", params.get("customAddr"));
        bundle.putString("customName", params.get("customName"));
        bundle.putString("title1", "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        bundle.putString("title5", "約定會\n勘日期");
        bundle.putString("value1", "屋內線檢驗");
        // The customer number is shown in barcode format, while params keeps the raw value.
        bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        bundle.putString("value3", params.get("customName"));
        bundle.putString("value4", params.get("customAddr"));
        bundle.putString("value5", params.get("reserveDate"));
        // Must equal the number of title/value pairs above, 1 to 5.
        bundle.putInt("confirmCount", 5);
        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "申請日期");
        bundle.putString("resultTitle4", "電號");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");
        bundle.putString("resultTitle7", "約定會\n勘日期");
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "reserveDate");
        // Must equal the number of resultTitle/resultkey pairs, 1 to 7.
        bundle.putInt("resultCount", 7);
        // Lists the keys whose values the next screen highlights; both refer to the reservation
        // date, once on the confirmation rows and once on the result rows.
        ArrayList<String> greenTextList = new ArrayList<String>();
        greenTextList.add("value5");
        greenTextList.add("resultkey7");
        bundle.putStringArrayList("greenTextList", greenTextList);
        Intent intent = new Intent(this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
