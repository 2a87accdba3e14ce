/*
 * Collects a 屋內線檢驗 request for one electricity account whose number, name and address arrive as
 * intent extras. initViews binds the form and masks the name and address. For an active member it
 * also fills the mobile phone and name from stored data. A date must be picked before sending:
 * showDayPicker fills dayTexts and dayIds from the "workDayList" extra and keeps the choice in
 * selectedDayIndex. submitApply checks the fields in a fixed order, stops at the first failure,
 * and builds the request params. startConfirmActivity packs the params, API path and row labels
 * into ApplyFun1ConfirmV3Activity, so this screen never sends the request itself.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyFun11V3Activity extends BaseActivity implements View.OnClickListener {
    public GlobalVariable globalVariable;
    public Dialog loadingDialog;
    public Bundle intentExtras;
    public TextView titleTextView;
    public TextView customNoTextView;
    public TextView custNameTextView;
    public TextView custAddrTextView;
    public ImageView backButton;
    public LinearLayout closeButton;
    public LinearLayout sendButton;
    public EditText nameEditText;
    public TextInputLayout nameInputLayout;
    public EditText phoneEditText;
    public TextInputLayout phoneInputLayout;
    public EditText mobilePhoneEditText;
    public TextInputLayout mobilePhoneInputLayout;
    public EditText reasonEditText;
    public TextInputLayout reasonInputLayout;

    public TextView dateTextView;
    /**
     * dayTexts holds the labels shown in the picker. dayIds holds the values sent as reserveDate.
     * They are parallel arrays, share an index, and stay null until showDayPicker runs with a
     * non-empty list.
     */
    public String[] dayTexts;
    public String[] dayIds;
    public ImageView scanButton;
    public LinearLayout dateButton;
    /**
     * This index into dayTexts and dayIds survives between picker openings, so the picker reopens
     * at the last confirmed day.
     */
    public int selectedDayIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_fun11_v3);
        intentExtras = getIntent().getExtras();
        initViews();

        globalVariable.logFunctionEvent(this, "Y",
                "申辦", "申辦-屋內線檢驗-申請頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here lets finishAllActivitiesV close this screen together with the rest of
        // the apply flow.
        globalVariable.finishableActivitiesV.add(this);
    }

    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        titleTextView = (TextView) findViewById(R.id.title_textView);
        titleTextView.setText(getResources().getString(R.string.icon_apply_title11));

        LinearLayout rootLinearLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLinearLayout);

        dateTextView = (TextView) findViewById(R.id.date_textView);
        nameInputLayout = (TextInputLayout) findViewById(R.id.til_name);
        phoneInputLayout = (TextInputLayout) findViewById(R.id.til_phone);
        mobilePhoneInputLayout = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        reasonInputLayout = (TextInputLayout) findViewById(R.id.til_reason);

        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobilePhoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        reasonInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        custAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        custNameTextView = (TextView) findViewById(R.id.custName_textView);

        // The values come straight from the extras. Masking is applied after setText, because the
        // mask helpers work on the text already shown.
        customNoTextView.setText(intentExtras.getString("customNo"));

        custNameTextView.setText(intentExtras.getString("customName"));
        globalVariable.maskMiddleTextView(custNameTextView);

        custAddrTextView.setText(intentExtras.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddrTextView);

        scanButton = (ImageView) findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        closeButton = (LinearLayout) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        sendButton = (LinearLayout) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        dateButton = (LinearLayout) findViewById(R.id.date_btn);
        dateButton.setOnClickListener(this);

        nameEditText = (EditText) findViewById(R.id.name_editText);
        phoneEditText = (EditText) findViewById(R.id.phone_editText);
        mobilePhoneEditText = (EditText) findViewById(R.id.mobile_phone_editText);
        reasonEditText = (EditText) findViewById(R.id.reason_editText);

        //確認是否為有效會員登入
        if(globalVariable.isActive) {
            String mobilePhone = globalVariable.getEncryptedPreference("mmMyKey", this, true);
            mobilePhoneEditText.setText(mobilePhone);
            Map memberData = (Map)ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            nameEditText.setText(memberData.get("username").toString());

            nameInputLayout.setEndIconVisible(false);
            mobilePhoneInputLayout.setEndIconVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                finish();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.scan_btn:
                // Opens the note for this item, passing its code and title.
                openApplyNote("06", "屋內線檢驗");
                break;
            case R.id.send_btn:
                submitApply();
                break;
            case R.id.date_btn:
                showDayPicker();
                break;
        }
    }

    /**
     * The checks run in this order: name, mobile phone, optional landline, date, reason. Only the
     * first failure is shown, with focus on its field or in a dialog for the date.
     */
    public final void submitApply() {
        String name = nameEditText.getText().toString();
        String applPhone = mobilePhoneEditText.getText().toString();
        String applTel = phoneEditText.getText().toString();
        String reason = reasonEditText.getText().toString();

        if(name.length() == 0) {
            globalVariable.showInputErrorWithFocus(nameInputLayout,"申請人姓名不可為空");
            return;
        }else if(!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nameInputLayout,"申請人姓名需為中英文字");
            return;
        }
        if(applPhone.length() == 0) {
            globalVariable.showInputErrorWithFocus(mobilePhoneInputLayout,"行動電話不可為空");
            return;
        }else if(!InputValidator.isMobileNumber(mobilePhoneEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(mobilePhoneInputLayout,"行動電話格式錯誤");
            return;
        }
        // The landline is optional and is checked only when something is typed. An empty value is
        // still sent below as applyTel.
        if(!TextUtils.isEmpty(phoneEditText.getText().toString())){
            if(!InputValidator.isPhoneWithExtension(phoneEditText.getText().toString())){
                globalVariable.showInputErrorWithFocus(phoneInputLayout,"聯絡電話格式錯誤");
                return;
            }
        }
        // The date text is set only by the picker's OK button, so passing this check means dayIds
        // has been filled and selectedDayIndex is valid for it.
        if(dateTextView.getText().toString().length() == 0) {
            globalVariable.showSimpleErrorDialog(this,"勘驗日期不可為空");
            return;
        }
        if(reason.length() == 0) {
            globalVariable.showInputErrorWithFocus(reasonInputLayout,"勘驗原因不可為空");
            return;
        }

        final HashMap<String, String> params = new HashMap<String, String>();
        // phoneNo always comes from the stored encrypted preference, not from the form. The typed
        // mobile number is sent separately as applyPhone.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", intentExtras.getString("customNo"));
        params.put("customName", intentExtras.getString("customName"));
        params.put("customAddr", intentExtras.getString("customAddr"));
        params.put("applyUserType", "N");
        params.put("applyName", nameEditText.getText().toString());
        params.put("applyTel", phoneEditText.getText().toString());
        params.put("applyPhone", mobilePhoneEditText.getText().toString());
        // The day id is sent, not the label shown in dateTextView.
        params.put("reserveDate", dayIds[selectedDayIndex]);
        params.put("reason", reasonEditText.getText().toString());

        startConfirmActivity(params);
        params.toString();
    }

    public void showDayPicker() {
        // "workDayList" must be present, or isEmpty throws. An empty list shows no dialog, so the
        // date stays blank and submitApply stops at the date check.
        ArrayList<Map> details = (ArrayList<Map>) intentExtras.getSerializable("workDayList");
        if (details.isEmpty()) {
            return;
        }
        // The arrays are rebuilt from the extra each time the picker opens.
        dayTexts = new String[details.size()];
        dayIds = new String[details.size()];
        for (int i = 0; i < details.size(); i++) {
            Map map = details.get(i);
            dayTexts[i] = map.get("dayText").toString();
            dayIds[i] = map.get("dayId").toString();
        }

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);

        TextView sendTextView = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        titleTextView.setText("選擇日期");

        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // An empty workDayList returns early above, so the max is never below the min of 0.
        picker.setMaxValue(dayTexts.length - 1);
        picker.setMinValue(0);
        picker.setValue(selectedDayIndex);
        picker.setDisplayedValues(dayTexts);
        picker.setWrapSelectorWheel(true);
        // Blocking descendant focus stops the picker's inner text field from taking keyboard
        // input, so a day can only be chosen by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        sendTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The choice is committed only on OK. The dialog has no other button, so closing
                // it any other way keeps the previous index and text.
                selectedDayIndex = picker.getValue();
                dialog.dismiss();
                dateTextView.setText(dayTexts[selectedDayIndex]);
            }
        });
        dialog.show();
    }

    /**
     * The confirm screen is configured only through extras: the request body under "params", the
     * API path, and numbered title and value pairs.
     */
    public void startConfirmActivity(HashMap params) {
        Bundle extras = new Bundle();
        extras.putSerializable("params", params);
        extras.putString("apiName", "applyCase/inspectHouseCircuit");
        extras.putString("customNo", (String) params.get("customNo"));
        extras.putString("customAddr", (String) params.get("customAddr"));
        extras.putString("customName", (String) params.get("customName"));

        extras.putString("title1",  "申請項目");
        extras.putString("title2",  "電號");
        extras.putString("title3",  "用電戶名");
        extras.putString("title4",  "用電地址");
        extras.putString("title5",  "約定會勘\n日期");

        extras.putString("value1", "屋內線檢驗");
        extras.putString("value2", InputValidator.formatBarcode((String) params.get("customNo")));
        extras.putString("value3", (String) params.get("customName"));
        extras.putString("value4", (String) params.get("customAddr"));
        // value5 is the reserveDate day id, not the label the user picked in the dialog.
        extras.putString("value5", (String) params.get("reserveDate"));

        // confirmCount must match the number of titleN and valueN pairs, here 1 to 5. When adding
        // a row, update the count as well.
        extras.putInt("confirmCount", 5);

        extras.putString("resultTitle1",  "受理號碼");
        extras.putString("resultTitle2",  "申請項目");
        extras.putString("resultTitle3",  "申請日期");
        extras.putString("resultTitle4",  "電號");
        extras.putString("resultTitle5",  "用電戶名");
        extras.putString("resultTitle6",  "用電地址");
        extras.putString("resultTitle7", "約定會勘\n日期");

        // Each resultkeyN pairs by number with resultTitleN above. resultCount 7 covers pairs 1 to
        // 7.
        extras.putString("resultkey1", "applNo");
        extras.putString("resultkey2", "applyItemName");
        extras.putString("resultkey3", "applyDate");
        extras.putString("resultkey4", "customNo");
        extras.putString("resultkey5", "customName");
        extras.putString("resultkey6", "customAddr");
        extras.putString("resultkey7", "reserveDate");

        extras.putInt("resultCount", 7);

        // The list holds extra key names, value5 and resultkey7, which are the date rows of the
        // confirm and result sets.
        ArrayList<String> greenList = new ArrayList<>();
        greenList.add("value5");
        greenList.add("resultkey7");
        extras.putStringArrayList("greenTextList", greenList);

        Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

}
