/*
 * Shows the form for cancelling the automatic-payment account on one electricity account, checks
 * the applicant's input, and passes it to the shared confirmation screen. onCreate reads the
 * intent extras and calls initViews, which binds the views, fills the masked account header and,
 * for a logged-in member, prefills the name and mobile phone. The send button runs
 * validateAndSubmit, which stops at the first failing field. Once every check passes, it builds a
 * request map that openConfirmPage packs, with the labels and keys for the confirm and result
 * rows, into an intent for ApplyFun1ConfirmV3Activity. The extras must carry customNo, customName,
 * customAddr and bankNo.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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

import unnamed.InputValidator;
import unnamed.IdHasher;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyFun4V3Activity extends BaseActivity implements
        View.OnClickListener {

    //global utilities
    public GlobalVariable globalVariable;
    public Dialog dialog;
    /**
     * Intent extras, read once in onCreate; initViews, validateAndSubmit and the account check all
     * read from them, so this must be set before initViews runs.
     */
    public Bundle extras;

    //views
    public TextView titleTextView;
    public TextView customNoTextView;
    public TextView customNameTextView;
    public TextView customAddrTextView;
    public EditText nameEditText;
    public EditText phoneEditText;
    public EditText mobilePhoneEditText;
    public EditText accountEditText;
    public ImageView backButton, scanButton;
    public LinearLayout closeButton, sendButton;
    public TextInputLayout nameInputLayout;
    public TextInputLayout phoneInputLayout;
    public TextInputLayout mobilePhoneInputLayout;
    public TextInputLayout accountInputLayout;

    //activity life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_fun4_v3);

        extras = getIntent().getExtras();
        // globalVariable is assigned inside initViews, so the event log call below depends on
        // initViews running first.
        initViews();

        //Firebase Log
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-取消代繳帳號-申請頁");
    }

    //click event
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                //返回
                finish();
                break;
            case R.id.scan_btn:
                openApplyNote("01","取消代繳帳號");
                break;

            case R.id.close_btn:
                //關閉
                finish();
                break;

            case R.id.send_btn:
                //確認申請
                validateAndSubmit();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this activity to the application's finishableActivitiesV collection on every
        // resume, not only once at creation.
        globalVariable.finishableActivitiesV.add(this);
    }

    private void initViews() {
        // The Application object is cast to GlobalVariable, and every later helper call on this
        // screen goes through this instance.
        globalVariable = (GlobalVariable) getApplicationContext();
        dialog = globalVariable.createProgressDialog(this, dialog);

        titleTextView = findViewById(R.id.title_textView);
        titleTextView.setText(getResources().getString(R.string.icon_apply_title5));

        LinearLayout linearLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(linearLayout);

        nameInputLayout = findViewById(R.id.til_name);
        phoneInputLayout = findViewById(R.id.til_phone);
        mobilePhoneInputLayout = findViewById(R.id.til_mobile_phone);
        accountInputLayout = findViewById(R.id.til_account);

        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobilePhoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        accountInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNoTextView = findViewById(R.id.customNo_textView);
        customAddrTextView = findViewById(R.id.custAddr_textView);
        customNameTextView = findViewById(R.id.custName_textView);
        // Each masking helper takes the TextView itself, so it runs after that view's setText; the
        // unmasked values stay in extras and are what the request carries.
        customNoTextView.setText(extras.getString("customNo"));
        customNameTextView.setText(extras.getString("customName"));
        globalVariable.maskMiddleTextView(customNameTextView);
        customAddrTextView.setText(extras.getString("customAddr"));
        globalVariable.maskTextViewValue(customAddrTextView);

        nameEditText = findViewById(R.id.name_editText);
        phoneEditText = findViewById(R.id.phone_editText);
        mobilePhoneEditText = findViewById(R.id.mobile_phone_editText);
        accountEditText = findViewById(R.id.account_editText);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        scanButton = findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        // For a logged-in member, the mobile phone comes from the encrypted preference and the
        // name from the username entry of the cached memberData map. The clear icons on those two
        // fields are hidden so the prefilled values are not wiped with one tap.
        if (globalVariable.isActive) {
            mobilePhoneEditText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            ExtendedDataHolder p = ExtendedDataHolder.getInstance(this);
            Map p_result = (Map) p.getExtra("memberData", this);
            nameEditText.setText(p_result.get("username").toString());
            nameInputLayout.setEndIconVisible(false);
            mobilePhoneInputLayout.setEndIconVisible(false);
        }
    }

    /**
     * Checks the fields in a fixed order: name present, name only letters or Chinese, mobile
     * present and well formed, account present and matching, then the optional landline. It
     * returns at the first failure, so the user sees one error at a time. Only when every check
     * passes does it build the request and open the confirm page.
     */
    public final void validateAndSubmit() {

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
        //原代繳帳號
        if (accountEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(accountInputLayout, "原代繳帳號資料不可為空");
            return;
        }

        try {
            // The typed account is hashed and compared with the bankNo extra. Any exception falls
            // into the catch and shows the same mismatch message as a plain mismatch, including a
            // missing bankNo extra making equals throw.
            String get_encrypted = IdHasher.hash(accountEditText.getText().toString());
            if (!extras.getString("bankNo").equals(get_encrypted)) {
                globalVariable.showInputErrorWithFocus(accountInputLayout, "原代繳帳號資料不符合，為維護您的帳戶安全，請至金融機構辦理終止繳電費約定");
                return;
            }
        } catch (Exception e) {
            globalVariable.showInputErrorWithFocus(accountInputLayout, "原代繳帳號資料不符合，為維護您的帳戶安全，請至金融機構辦理終止繳電費約定");
            return;
        }

        //聯絡電話格式不正確
        if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
            if (!InputValidator.isPhoneWithExtension(phoneEditText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(phoneInputLayout, "聯絡電話格式錯誤");
                return;
            }
        }

        HashMap<String, String> parameters = new HashMap<>();
        // phoneNo is the stored value from the encrypted preference. applyPhone is whatever is in
        // the mobile field, so the two can differ if the user edits a prefilled number.
        parameters.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        parameters.put("deviceId", globalVariable.getAndroidId());
        parameters.put("customNo", extras.getString("customNo"));
        parameters.put("customName", extras.getString("customName"));
        parameters.put("customAddr", extras.getString("customAddr"));
        parameters.put("applyUserType", "N");
        parameters.put("applyName", nameEditText.getText().toString());
        parameters.put("applyTel", phoneEditText.getText().toString());
        parameters.put("applyPhone", mobilePhoneEditText.getText().toString());
        // bankNo is sent exactly as typed; the hash above was used only for the comparison.
        parameters.put("bankNo", accountEditText.getText().toString());


        openConfirmPage(parameters);

        parameters.toString();
    }

    /**
     * Packs what ApplyFun1ConfirmV3Activity reads: the request map under params, the endpoint
     * under apiName, five left-side title/value rows and seven right-side rows in which
     * resultTitleN pairs with resultkeyN by number. confirmCount and resultCount equal the number
     * of numbered entries put here, so adding a row needs both entries and a raised count.
     */
    public void openConfirmPage(HashMap parameters) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", parameters);
        bundle.putString("apiName", "applyCase/cancelBankAccount");
        bundle.putString("customNo", (String) parameters.get("customNo"));
        bundle.putString("customAddr", (String) parameters.get("customAddr"));
        bundle.putString("customName", (String) parameters.get("customName"));
        bundle.putString("title1", "申請項目"); //左邊直行1 left line 1
        bundle.putString("title2", "電號"); //左邊直行2 left line 2
        bundle.putString("title3", "用電戶名"); //左邊直行3 left line 3
        bundle.putString("title4", "用電地址"); //左邊直行4 left line 4
        bundle.putString("title5", "取消代繳\n帳號"); //左邊直行5 left line 5


        bundle.putString("value1", "取消代繳帳號"); //左邊直行1 left line 1
        // Only the displayed row goes through formatBarcode; the request map keeps the raw
        // customNo.
        bundle.putString("value2", InputValidator.formatBarcode((String) parameters.get("customNo"))); //左邊直行2 left line 2
        bundle.putString("value3", (String) parameters.get("customName")); //左邊直行3 left line 3
        bundle.putString("value4", (String) parameters.get("customAddr")); //左邊直行4 left line 4
        bundle.putString("value5", (String) parameters.get("bankNo")); //左邊直行5 left line 5
        bundle.putInt("confirmCount", 5);

        bundle.putString("resultTitle1", "受理號碼"); //右邊直行1 right line 1
        bundle.putString("resultTitle2", "申請項目");//右邊直行2 right line 2
        bundle.putString("resultTitle3", "申請日期");//右邊直行3 right line 3
        bundle.putString("resultTitle4", "電號"); //右邊直行4 right line 4
        bundle.putString("resultTitle5", "用電戶名"); //右邊直行5 right line 5
        bundle.putString("resultTitle6", "用電地址"); //右邊直行6 right line 6
        bundle.putString("resultTitle7", "取消代繳\n帳號"); //右邊直行7 right line 7

        // The first three result keys (applNo, applyItemName, applyDate) are not in the request
        // map, while resultkey4 to resultkey7 reuse names that are request map keys.
        bundle.putString("resultkey1", "applNo"); //右邊直行1對應的key right line 1 key
        bundle.putString("resultkey2", "applyItemName");//右邊直行2對應的key right line 2 key
        bundle.putString("resultkey3", "applyDate");//右邊直行3對應的key right line 3 key

        bundle.putString("resultkey4", "customNo"); //右邊直行4對應的key right line 4 key
        bundle.putString("resultkey5", "customName"); //右邊直行5對應的key right line 5 key
        bundle.putString("resultkey6", "customAddr"); //右邊直行6對應的key right line 6 key
        bundle.putString("resultkey7", "bankNo"); //右邊直行7對應的key right line 7 key


        bundle.putInt("resultCount", 7);

        ArrayList<String> greenTextList = new ArrayList<>();
        // The list holds bundle key names, not values: value5 highlights the account on the
        // confirm rows and resultkey7 the account on the result rows.
        greenTextList.add("value5");//確認頁要用綠色顯示的文字所對應的key
        greenTextList.add("resultkey7");//結果頁要用綠色顯示的文字所對應的key
        bundle.putStringArrayList("greenTextList", greenTextList);

        Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }


}
