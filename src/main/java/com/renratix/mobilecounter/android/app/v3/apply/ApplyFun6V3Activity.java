/*
 * Shows the form to apply for (mode 1) or change (mode 2) the unified business number on an
 * electricity account's bills, checks the number while it is typed, and hands validated input to
 * the shared confirmation screen. initViews binds the views, prefills a logged-in member, hides
 * the change option when the employerId extra is blank, and builds the billing-date note from the
 * extras. Each edit of the number field goes through afterTextChanged to checkUnifiedNumber. At
 * eight characters, that method either reports a checksum error or asks the server through
 * verifyEinvoice. The send button runs validateAndSubmit, which fixes actionType from the radio
 * group and stops at the first bad field before openConfirmPage starts ApplyFun1ConfirmV3Activity.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyFun6V3Activity extends BaseActivity implements
        View.OnClickListener, TextWatcher {
    public final static String TAG = ApplyFun6V3Activity.class.getSimpleName();
    //基本變數
    public GlobalVariable globalVariable;
    public Dialog dialog;
    public Bundle extras;

    //views
    public TextView titleTextView;
    public TextView customNoTextView;
    public TextView customNameTextView;
    public TextView customAddrTextView;
    public TextView noteTextView;
    public EditText nameEditText;
    public EditText phoneEditText;
    public EditText mobilePhoneEditText;
    public EditText invoiceEditText;
    public ImageView backButton, scanButton;
    public LinearLayout closeButton, sendButton;
    public LinearLayout invoiceZone;
    public TextInputLayout nameInputLayout;
    public TextInputLayout phoneInputLayout;
    public TextInputLayout mobilePhoneInputLayout;
    public TextInputLayout invoiceInputLayout;
    public RadioGroup typeRadioGroup;
    //1=申請 2=變更
    public String actionType = "1";

    //每次改變時檢查統一編號
    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit, including each typed character and clearing the field, so
        // checkUnifiedNumber sees the text after each change.
        checkUnifiedNumber();
    }

    //activity生命週期
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_fun6_v3);

        extras = getIntent().getExtras();
        // globalVariable is assigned inside initViews, so the log call below needs this to run
        // first.
        initViews();

        //Firebase Log
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-變更統一編號-申請頁");
    }

    //點擊事件適配器
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                //返回
                finish();
                break;
            case R.id.scan_btn:
                openApplyNote("05", "變更統一編號");
                break;
            case R.id.close_btn:
                //關閉
                finish();
                break;
            case R.id.send_btn:
                //確認送出
                validateAndSubmit();
                break;
            // These clicks only show or hide the number field's zone. The mode itself is read from
            // the radio group at submit time, and the field keeps its text while hidden.
            case R.id.rb_apply:
                //申請
                invoiceZone.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_change:
                //變更
                invoiceZone.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this activity to the application's finishableActivitiesV collection on every
        // resume.
        globalVariable.finishableActivitiesV.add(this);
    }

    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        dialog = globalVariable.createProgressDialog(this, dialog);

        titleTextView = findViewById(R.id.title_textView);
        titleTextView.setText(getResources().getString(R.string.icon_apply_title7));

        LinearLayout linearLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(linearLayout);
        nameInputLayout = findViewById(R.id.til_name);
        phoneInputLayout = findViewById(R.id.til_phone);
        mobilePhoneInputLayout = findViewById(R.id.til_mobile_phone);
        invoiceInputLayout = findViewById(R.id.til_invoice);

        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobilePhoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        invoiceInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNoTextView = findViewById(R.id.customNo_textView);
        customAddrTextView = findViewById(R.id.custAddr_textView);
        customNameTextView = findViewById(R.id.custName_textView);
        customNoTextView.setText(extras.getString("customNo"));
        customNameTextView.setText(extras.getString("customName"));
        globalVariable.maskMiddleTextView(customNameTextView);
        customAddrTextView.setText(extras.getString("customAddr"));
        globalVariable.maskTextViewValue(customAddrTextView);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        scanButton = findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        invoiceZone = findViewById(R.id.invoice_zone);
        nameEditText = findViewById(R.id.name_editText);
        phoneEditText = findViewById(R.id.phone_editText);
        mobilePhoneEditText = findViewById(R.id.mobile_phone_editText);
        invoiceEditText = findViewById(R.id.invoice_editText);
        // This activity is the field's TextWatcher, so typing here drives afterTextChanged and
        // checkUnifiedNumber.
        invoiceEditText.addTextChangedListener(this);

        typeRadioGroup = findViewById(R.id.rgType);
        // Each radio button gets the shared onClick listener individually; no change listener is
        // set on the group.
        View views[] = {findViewById(R.id.rb_apply)
                , findViewById(R.id.rb_change)};
        for (View v : views) {
            v.setOnClickListener(this);
        }

        // When the employerId extra is blank after trimming, the change option is hidden with
        // INVISIBLE, which still reserves its space in the layout.
        if (extras.getString("employerId").trim().equals("")) {
            findViewById(R.id.rb_change).setVisibility(View.INVISIBLE);
        }

        //如果有登入
        if (globalVariable.isActive) {
            mobilePhoneEditText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            ExtendedDataHolder p = ExtendedDataHolder.getInstance(this);
            Map p_result = (Map) p.getExtra("memberData", this);
            nameEditText.setText(p_result.get("username").toString());
            nameInputLayout.setEndIconVisible(false);
            mobilePhoneInputLayout.setEndIconVisible(false);
        }

        //簡化日期
        noteTextView = findViewById(R.id.note_textView);
        // Characters 0 to 2 become the year and characters 4 and 5 the month, skipping index 3; a
        // value shaped like abc/de/fg gives abc年de月. A non-empty value shorter than six characters
        // makes substring throw. An empty value leaves both parts empty inside the note.
        String next_bill_date = extras.getString("nextBillDate").trim();
        String short_bill_date = next_bill_date;
        if (!next_bill_date.equals("")) {
            short_bill_date = next_bill_date.substring(0, 3) + "年" + next_bill_date.substring(4, 6) + "月";
        }
        // The shortened form marks the billing period from which the new number applies, and the
        // full nextBillDate is quoted as the next bill's issue date.
        String note_text = "申辦資料變更完成後，此電號於" + short_bill_date + "之後的電費帳單將開立為您設定之新統一編號(下期電費將於" + next_bill_date + "開出寄送，倘資料未及變更，將延至後期帳單變更。)";

        noteTextView.setText(note_text);
    }

    //檢查統一編號
    private void checkUnifiedNumber() {
        // Empty text returns at once, and any length other than eight also does nothing. A
        // seven-character entry therefore stays silent until the eighth character arrives.
        if (invoiceEditText.getText().toString().matches("")) {
            return;
        }

        if (invoiceEditText.getText().toString().length() == 8) {

            // A failed checksum shows a dialog, not a field error, and a passing one starts a
            // server lookup with codeType empNumber. Any edit that leaves the text at eight
            // characters repeats the check and, when it passes, the call.
            if (!InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                globalVariable.showSimpleErrorDialog(this, "統一編號錯誤");
            } else {
                verifyEinvoice("empNumber", invoiceEditText.getText().toString());
            }

        }
        return;
    }

    //提交前的資料驗證
    public final void validateAndSubmit() {

        //1=申請 2=變更
        switch (typeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rb_apply: {
                actionType = "1";
            }
            break;
            case R.id.rb_change: {
                actionType = "2";
            }
            break;
            // No checked button, for example when the group starts with nothing selected, is
            // treated as apply mode.
            default: {
                actionType = "1";
            }

        }


        //申請人姓名
        if (nameEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "申請人姓名不可為空");
            return;
        }
        //申請人姓名有中英文以外字母
        if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "申請人姓名需為中英文字");
            return;
        }
        //行動電話
        if (mobilePhoneEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(mobilePhoneInputLayout, "行動電話不可為空");
            return;
        }

        //行動電話不正確
        if (!InputValidator.isMobileNumber(mobilePhoneEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(mobilePhoneInputLayout, "行動電話格式錯誤");
            return;
        }

        // The landline is optional: an empty field skips the format check and is sent as an empty
        // applyTel.
        if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
            if (!InputValidator.isPhoneWithExtension(phoneEditText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(phoneInputLayout, "聯絡電話格式錯誤");
                return;
            }
        }

        // Only apply mode runs isValidChecksum8 at submit. In change mode the field goes
        // unchecked, yet its current text, hidden or not, is still sent as newEmployerId. The
        // verifyEinvoice result is not read here, so submission does not wait on it.
        if (this.actionType.equals("1")) {
            if (!InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(invoiceInputLayout, "統一編號錯誤");
                return;
            }
        }

        HashMap<String, String> parameters = new HashMap<>();
        // phoneNo is the stored preference value, while applyPhone is the editable mobile field,
        // so the two can differ.
        parameters.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        parameters.put("deviceId", globalVariable.getAndroidId());
        parameters.put("customNo", extras.getString("customNo"));
        parameters.put("customName", extras.getString("customName"));
        parameters.put("customAddr", extras.getString("customAddr"));
        parameters.put("applyUserType", "N");
        parameters.put("applyName", nameEditText.getText().toString());
        parameters.put("applyTel", phoneEditText.getText().toString());
        parameters.put("applyPhone", mobilePhoneEditText.getText().toString());
        parameters.put("actionType", actionType);
        parameters.put("newEmployerId", invoiceEditText.getText().toString());



        openConfirmPage(parameters);

        parameters.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }


    /**
     * Shows the progress dialog, then posts code and codeType to member/verifyEinvoice with the
     * stored access_token. The handler shows the server message when code is not 1 or when data is
     * false, and says nothing when data is true. Any cast or null failure becomes a generic error
     * dialog.
     */
    public final void verifyEinvoice(String key, String value) {
        dialog.show();
        String method = "POST";
        String path = "member/verifyEinvoice";
        String token = globalVariable.getStringPreference("access_token", this);
        final HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("code", value);
        parameters.put("codeType", key);

        RequestTask api = new RequestTask();
        api.execute(method, path, token, parameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map respMap) {
                try {
                    // A missing or non-integer code throws here and lands in the catch below.
                    int returnCode = (Integer) respMap.get("code");
                    if (returnCode != 1) {
                        globalVariable.showSimpleErrorDialog(ApplyFun6V3Activity.this, respMap.get("message").toString());
                    } else {
                        boolean result = (boolean) respMap.get("data");
                        if (!result) {
                            globalVariable.showSimpleErrorDialog(ApplyFun6V3Activity.this, respMap.get("message").toString());
                        }
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyFun6V3Activity.this,
                            getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Placed after the try/catch so the progress dialog closes after both the success
                // and the error branches; loginTimeOut only closes it.
                dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map respMap) {
                dialog.dismiss();
            }

        });
    }

    /**
     * Uses the same bundle layout as ApplyFun4V3Activity: the request map under params, the
     * changeEmployerId endpoint under apiName, five confirm rows, and seven result rows in which
     * resultTitleN pairs with resultkeyN by number.
     */
    public void openConfirmPage(HashMap parameters) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", parameters);
        bundle.putString("apiName", "applyCase/changeEmployerId");
        bundle.putString("customNo", (String) parameters.get("customNo"));
        bundle.putString("customAddr", (String) parameters.get("customAddr"));
        bundle.putString("customName", (String) parameters.get("customName"));
        bundle.putString("title1", "申請項目"); //左邊直行1 left line 1
        bundle.putString("title2", "電號"); //左邊直行2 left line 2
        bundle.putString("title3", "用電戶名"); //左邊直行3 left line 3
        bundle.putString("title4", "用電地址"); //左邊直行4 left line 4
        bundle.putString("title5", "新統一編號"); //左邊直行5 left line 5


        // actionType "1" gives the change-number label and any other value the cancel-number
        // label.
        bundle.putString("value1", this.actionType.equals("1") ? "變更統一編號" : "取消統一編號"); //左邊直行1 left line 1
        bundle.putString("value2", InputValidator.formatBarcode((String) parameters.get("customNo"))); //左邊直行2 left line 2
        bundle.putString("value3", (String) parameters.get("customName")); //左邊直行3 left line 3
        bundle.putString("value4", (String) parameters.get("customAddr")); //左邊直行4 left line 4
        bundle.putString("value5", (String) parameters.get("newEmployerId")); //左邊直行5 left line 5
        bundle.putInt("confirmCount", 5);

        bundle.putString("resultTitle1", "受理號碼"); //右邊直行1 right line 1
        bundle.putString("resultTitle2", "申請項目");//右邊直行2 right line 2
        // Here the account number is the third result row and the application date the fourth, the
        // reverse of the cancel-account screen; each title must stay aligned with the key of the
        // same number.
        bundle.putString("resultTitle3", "電號");//右邊直行3 right line 3
        bundle.putString("resultTitle4", "申請日期"); //右邊直行4 right line 4
        bundle.putString("resultTitle5", "用電戶名"); //右邊直行5 right line 5
        bundle.putString("resultTitle6", "用電地址"); //右邊直行6 right line 6
        bundle.putString("resultTitle7", "新統一編號"); //右邊直行7 right line 7

        bundle.putString("resultkey1", "applNo"); //右邊直行1對應的key right line 1 key
        bundle.putString("resultkey2", "applyItemName");//右邊直行2對應的key right line 2 key
        bundle.putString("resultkey3", "customNo");//右邊直行3對應的key right line 3 key

        bundle.putString("resultkey4", "applyDate"); //右邊直行4對應的key right line 4 key
        bundle.putString("resultkey5", "customName"); //右邊直行5對應的key right line 5 key
        bundle.putString("resultkey6", "customAddr"); //右邊直行6對應的key right line 6 key
        bundle.putString("resultkey7", "newEmployerId"); //右邊直行7對應的key right line 7 key


        bundle.putInt("resultCount", 7);

        ArrayList<String> greenTextList = new ArrayList<>();
        // Bundle key names, not values: value5 highlights the new number on the confirm rows and
        // resultkey7 the new number on the result rows.
        greenTextList.add("value5");//確認頁要用綠色顯示的文字所對應的key
        greenTextList.add("resultkey7");//結果頁要用綠色顯示的文字所對應的key
        bundle.putStringArrayList("greenTextList", greenTextList);

        Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }


    /**
     * Static accessor for TAG, the class's simple name.
     */
    public static String getTag() {
        return TAG;
    }

}
