/*
 * Collects and checks a request to cancel the bank account registered for automatic payment of one
 * customer number, then passes the request to a confirmation screen. The launching Intent's extras
 * supply customNo, customName, customAddr and bankNo. onCreate stores those extras before declare
 * wires the views and fills them from the extras. Pressing send runs cancelBankAccount, which
 * stops at the first invalid field with an error on its input layout. Otherwise it builds a
 * parameter map, which toNextFragment packs with display titles and result keys into extras for
 * ApplyFun1ConfirmActivity.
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
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplyFun4Activity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = ApplyFun4Activity.class.getSimpleName();

    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    /**
     * Extras of the launching Intent, assigned in onCreate and read by both declare and
     * cancelBankAccount, so it must be set before either runs.
     */
    public Bundle bundle;

    public TextInputLayout til_name;
    public TextInputLayout til_phone;
    public TextInputLayout til_mobile_phone;
    public TextInputLayout til_account;

    public EditText name_editText;
    public EditText phone_editText;
    public EditText mobile_phone_editText;
    public EditText account_editText;
    public TextView title_textView;

    public LinearLayout close_btn;
    public LinearLayout send_btn;
    public ImageView back_btn;
    public ImageView scan_btn;

    public TextView customNo_textView;
    public TextView custName_textView;
    public TextView custAddr_textView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this precedes it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun4);

        Intent it = getIntent();
        // Assigned before declare, because declare immediately copies customNo, customName and
        // customAddr from these extras into the text views.
        bundle = it.getExtras();

        declare();
        globalVariable.logFunctionEvent(ApplyFun4Activity.this, "Y", "申辦", "申辦-取消代繳帳號-申請頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this activity to a list kept on the shared application object, and does so again on
        // every resume.
        globalVariable.finishableActivitiesV.add(ApplyFun4Activity.this);
    }

    /**
     * Validates in a fixed order: name, mobile phone, account match, then the optional contact
     * phone. It returns at the first failure, so only one error is shown at a time. When all pass,
     * it builds the request map and starts the confirmation screen.
     */
    private void cancelBankAccount() {

        if (ApplyFormHelper.getTextLength(name_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }

        if(!ApplyFormHelper.isChineseOrEnglish(name_editText)){
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }


        if (ApplyFormHelper.getTextLength(mobile_phone_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }

        if(!ApplyFormHelper.isValidMobile(mobile_phone_editText)){
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }

        // The entered account must match the account on record
        if(!bundle.getString("bankNo").equals(account_editText.getText().toString())){
            globalVariable.showInputErrorWithFocus(til_account, "代繳帳號資料不符合，為維護您的帳戶安全，請至金融機構辦理終止繳電費約定");
            return;
        }

        // The contact phone is optional; its format is checked only when something other than
        // blank text was entered.
        if(!ApplyFormHelper.isBlank(phone_editText)) {
            if (!InputValidator.isPhoneWithExtension(phone_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
                return;
            }
        }


        HashMap<String,String> params = new HashMap<String,String>();

        // The stored phone number sent as phoneNo is separate from the typed mobile number sent as
        // applyPhone. For an active member, declare pre-fills the mobile field with this same
        // stored value.
        params.put("phoneNo",globalVariable.getEncryptedPreference("mmMyKey",this,true));
        params.put("deviceId",globalVariable.getAndroidId());
        params.put("customNo",bundle.getString("customNo"));
        params.put("customName",bundle.getString("customName"));
        params.put("customAddr",bundle.getString("customAddr"));
        // Marks the applicant type sent with the request; the value is fixed here rather than
        // taken from input.
        params.put("applyUserType","N");

        ApplyFormHelper.putEditText(name_editText, params, "applyName");
        ApplyFormHelper.putEditText(phone_editText , params, "applyTel");
        ApplyFormHelper.putEditText(mobile_phone_editText , params, "applyPhone");

        // Taken from the extras rather than the typed field; the check above already requires the
        // two to be equal.
        params.put("bankNo",bundle.getString("bankNo"));

        toNextFragment(params);
        params.toString();
    }


    private void declare() {

        // The application object doubles as the shared helper for dialogs, preferences, masking
        // and logging used throughout this screen.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        title_textView = findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.icon_apply_title5));

        LinearLayout root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        til_name = (TextInputLayout) findViewById(R.id.til_name);
        til_phone = (TextInputLayout) findViewById(R.id.til_phone);
        til_mobile_phone = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        til_account = (TextInputLayout) findViewById(R.id.til_account);

        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_account.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);

        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        // Masking runs after setText because it works on the text already in the view; reversing
        // the two lines would leave the name unmasked.
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddr_textView);

        name_editText = (EditText) findViewById(R.id.name_editText);
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);
        account_editText = (EditText) findViewById(R.id.account_editText);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        scan_btn = findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);

        close_btn = (LinearLayout) findViewById(R.id.close_btn);

        close_btn.setOnClickListener(this);
        send_btn = (LinearLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        // For an active member, the mobile number and name are pre-filled. Their clear icons are
        // hidden, although the fields stay editable and are still validated on send.
        if (globalVariable.isActive) {
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));

            // The stored extra is cast unchecked to a string map; fillEditText then copies its
            // username entry into the name field.
            Map<String, String> memberData = (Map<String, String>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            ApplyFormHelper.fillEditText(memberData, "username", name_editText);

            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }
    }


    @Override
    public void onClick(View v) {
        // Back and close both just finish the screen without sending; only send_btn starts
        // validation.
        switch (v.getId()) {
            case R.id.back_btn: case R.id.close_btn:
                finish();
                break;
            case R.id.send_btn:
                cancelBankAccount();
                break;
            case R.id.scan_btn:

                // Opens the notes screen for this application type, identified by the code 01 and
                // the item name shown.
                toApplyNoteItemFragment("01","取消代繳帳號");
                break;
            default:
                break;
        }
    }

    /**
     * Packs everything the shared confirmation screen needs, so that screen can serve other
     * application types. The local bundle shadows the field of the same name, so the launching
     * extras are left untouched.
     */
    public void toNextFragment(HashMap<String,String> params){

        Bundle bundle = new Bundle();
        bundle.putSerializable("params", params);
        bundle.putString("apiName","applyCase/cancelBankAccount");

        bundle.putString("customNo",params.get("customNo"));
        bundle.putString("customAddr",params.get("customAddr"));
        bundle.putString("customName",params.get("customName"));

        bundle.putString("title1","申請項目");
        bundle.putString("title2","電號");
        bundle.putString("title3","用電戶名");
        bundle.putString("title4","用電地址");
        bundle.putString("title5","取消代繳\n帳號");

        bundle.putString("value1","取消代繳帳號");
        // Only the displayed copy is formatted; params keeps the raw customNo that is sent to the
        // API.
        bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        bundle.putString("value3",params.get("customName"));
        bundle.putString("value4",params.get("customAddr"));
        bundle.putString("value5",params.get("bankNo"));

        // Must equal the number of title/value pairs above (title1–title5, value1–value5); a
        // mismatch would make the confirmation screen read missing or skip existing entries.
        bundle.putInt("confirmCount",5);

        bundle.putString("resultTitle1","受理號碼");
        bundle.putString("resultTitle2","申請項目");
        bundle.putString("resultTitle3","申請日期");
        bundle.putString("resultTitle4","電號");
        bundle.putString("resultTitle5","用電戶名");
        bundle.putString("resultTitle6","用電地址");
        bundle.putString("resultTitle7","取消代繳\n帳號");


        // Each resultkeyN names the field in the API response shown under resultTitleN, for
        // example resultkey1 applNo under resultTitle1.
        bundle.putString("resultkey1","applNo");
        bundle.putString("resultkey2","applyItemName");
        bundle.putString("resultkey3","applyDate");
        bundle.putString("resultkey4","customNo");
        bundle.putString("resultkey5","customName");
        bundle.putString("resultkey6","customAddr");
        bundle.putString("resultkey7","bankNo");
        // Must equal the seven resultTitle/resultkey pairs above.
        bundle.putInt("resultCount",7);

        ArrayList<String> greenTextList = new ArrayList<String>();
        // Lists the keys whose entries are highlighted: value5 and resultkey7, both the bank
        // account number, on the confirmation and result views.
        greenTextList.add("value5");
        greenTextList.add("resultkey7");

        bundle.putStringArrayList("greenTextList",greenTextList);

        Intent it = new Intent(this,ApplyFun1ConfirmActivity.class);
        it.putExtras(bundle);
        startActivity(it);
    }

}
