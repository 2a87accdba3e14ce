/*
 * Collects and validates a request to apply for or change the employer ID printed on an
 * electricity account's bills, then hands the data to a confirmation screen. onCreate stores the
 * launching Intent's extras in bundle before declare() wires the views, masks the account name and
 * address, and builds the billing-date note. Typing in the employer-ID field calls check_edit() on
 * each change, which validates locally and then asks the server through doVerifyEinvoice(). The
 * send button runs changeEmployerId(), which checks the fields in a fixed order, builds the
 * request map and passes it to toNextFragment(), which opens ApplyFun1ConfirmActivity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplyFun6Activity extends BasicActivity implements View.OnClickListener, TextWatcher {

    private static final String TAG = ApplyFun6Activity.class.getSimpleName();
    public static final int ZERO_CODE = 0x000;

    public ImageView back_btn, scan_btn;
    public LinearLayout close_btn, send_btn, invoice_zone;
    public Dialog progress_dialog;
    public Bundle bundle;
    public GlobalVariable globalVariable;
    public TextView title_textView, note_textView;
    public EditText name_editText, phone_editText, mobile_phone_editText, invoice_editText;

    public TextView custName_textView, custAddr_textView, customNo_textView;
    public TextInputLayout til_name, til_phone, til_mobile_phone, til_invoice;


    /**
     * Holds the actionType sent to the server: "1" for the rb_apply option and "2" for rb_change;
     * changeEmployerId() resets it from the radio group on each submit.
     */
    public String caseType = "1"; // 預設申請

    public RadioGroup rgType;

    /**
     * Reads bundle on many lines, so it must run after bundle is assigned; the extras "employerId"
     * and "nextBillDate" are trimmed without a null check, so the launching Intent must supply
     * both.
     */
    private void declare() {
        //Dialog mode
        globalVariable = (GlobalVariable) getApplicationContext();
        // The returned dialog is reused by doVerifyEinvoice(), which shows it before each request
        // and dismisses it in both callbacks.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        title_textView = findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.icon_apply_title7));

        LinearLayout root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        til_name = findViewById(R.id.til_name);
        til_phone = findViewById(R.id.til_phone);
        til_mobile_phone = findViewById(R.id.til_mobile_phone);
        til_invoice = findViewById(R.id.til_invoice);

        // 設置 EndIconMode 為 Clear Text
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_invoice.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNo_textView = findViewById(R.id.customNo_textView);
        custAddr_textView = findViewById(R.id.custAddr_textView);
        custName_textView = findViewById(R.id.custName_textView);

        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        // The name and address are masked for display only; changeEmployerId() still sends the
        // unmasked values taken from bundle.
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddr_textView);

        back_btn = findViewById(R.id.back_btn);
        scan_btn = findViewById(R.id.scan_btn);
        close_btn = findViewById(R.id.close_btn);
        send_btn = findViewById(R.id.send_btn);
        invoice_zone = findViewById(R.id.invoice_zone);

        back_btn.setOnClickListener(this);
        scan_btn.setOnClickListener(this);
        close_btn.setOnClickListener(this);
        send_btn.setOnClickListener(this);

        name_editText = findViewById(R.id.name_editText);// 申辦人
        phone_editText = findViewById(R.id.phone_editText); // 連絡電話
        mobile_phone_editText = findViewById(R.id.mobile_phone_editText);// 行動電話

        invoice_editText = findViewById(R.id.invoice_editText);// 統一編號

        // The activity is its own TextWatcher, so each edit of the employer-ID field reaches
        // afterTextChanged() and then check_edit().
        invoice_editText.addTextChangedListener(this);


        // 申請項目
        rgType = findViewById(R.id.rgType);
        // 設定點擊監聽器
        int[] radioButtonIds = {R.id.rb_apply, R.id.rb_change};

        // Both radio buttons report to onClick(), which shows or hides invoice_zone for the chosen
        // option.
        for (int radioButtonId : radioButtonIds) {
            RadioButton radioButton = findViewById(radioButtonId);
            radioButton.setOnClickListener(this);
        }


        /**
         * 使否有統一編號，沒有不能申辦統編變更，僅能申辦統編申請
         */
        String employerID = bundle.getString("employerId").trim();
        // An account with no current employer ID can only apply for one, so the change option is
        // hidden; INVISIBLE keeps the button's space in the layout.
        if (employerID.equals("")) {
            RadioButton rb_change = findViewById(R.id.rb_change);
            rb_change.setVisibility(View.INVISIBLE);
        }

        // With isActive set, the mobile number comes from the encrypted "mmMyKey" preference and
        // the name from the cached "memberData" map; the clear-text icons are hidden so these
        // prefilled values are not wiped by one tap.
        if (globalVariable.isActive) {//是否帶自動填寫
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            Map<String, String> memberDataExtra = (Map<String, String>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            ApplyFormHelper.setTextFromMap(memberDataExtra, "username", name_editText);
            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }

        note_textView = findViewById(R.id.note_textView);

        String nextBillDate = bundle.getString("nextBillDate").trim();
        String billDateText = nextBillDate;
        // An empty date skips formatting, leaving both billDateText and the note's date as an
        // empty string.
        if (!nextBillDate.equals("")) {
            StringBuilder billDateBuilder = new StringBuilder();

            // year
            ApplyFormHelper.appendDateSegment(nextBillDate, 0, 3, billDateBuilder, "年");
            // month
            billDateText = billDateBuilder.append(nextBillDate.substring(4, 6)).append("月").toString();

        }

        // The note uses the date twice: formatted in billDateText and raw in nextBillDate.
        String note = "申辦資料變更完成後，此電號於" + billDateText + "之後的電費帳單將開立為您設定之新統一編號(下期電費將於" + nextBillDate + "開出寄送，倘資料未及變更，將延至後期帳單變更。)";
        note_textView.setText(note);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, because Android rejects window
        // features once content has been added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, passed as both the flag and the
        // mask, so it hides the status bar.
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.activity_apply_fun6);

        // Must be assigned before declare(), which reads the account data and flags from it.
        bundle = getIntent().getExtras();
        declare();
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-變更統一編號-申請頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity registers itself on every resume, so the same instance can appear in
        // finishableActivitiesV more than once.
        globalVariable.finishableActivitiesV.add(this);
    }


    /**
     * Asks the server to check a code; codeType tells it the kind of code, and check_edit() always
     * passes "empNumber". A response is accepted silently only when "code" is 1 and "data" is
     * true; otherwise the server's "message" is shown. A missing key or a value of the wrong type
     * throws inside the try and shows the generic error title.
     */
    private void doVerifyEinvoice(String codeType, String code) {
        progress_dialog.show();

        String domain = "member/verifyEinvoice";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        params.put("codeType", codeType);

        RequestTask async = new RequestTask();

        // The stored access token goes with the request; on a login timeout only the progress
        // dialog is dismissed and no message is shown.
        String my_access_token = globalVariable.getStringPreference("access_token", this);
        async.execute("POST", domain, my_access_token, params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {

                try {
                    int responseCode = (int) result.get("code");
                    if (responseCode != 1) {
                        globalVariable.showSimpleErrorDialog(ApplyFun6Activity.this, result.get("message").toString());
                    } else {
                        boolean isVerified = (boolean) result.get("data");
                        if (!isVerified) {
                            globalVariable.showSimpleErrorDialog(ApplyFun6Activity.this, result.get("message").toString());
                        }

                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyFun6Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // The dismiss sits after the try/catch, so the dialog closes on success, rejection
                // and exceptions alike.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });

    }

    /**
     * Runs after every edit, so the server is called only when the field holds exactly 8
     * characters and passes the local checksum. For example, typing an eighth digit triggers the
     * check, while a ninth digit does nothing. A checksum failure shows the error dialog without a
     * server call.
     */
    private void check_edit() {
        String employerId = invoice_editText.getText().toString();

        if (!ApplyFormHelper.isTextEqualTo(invoice_editText, "")) {
            if (ApplyFormHelper.getLength(invoice_editText) == 8) {
                if (InputValidator.isValidChecksum8(invoice_editText.getText().toString())) {
                    //請求遠端檢核統一編號
                    doVerifyEinvoice("empNumber", employerId);
                } else {
                    globalVariable.showSimpleErrorDialog(this, "統一編號錯誤");
                }
            }
        }
    }

    /**
     * Validates the form fields in a fixed order and stops at the first failure, putting the error
     * and focus on that field's TextInputLayout. Only when every check passes is the request map
     * built and the confirmation screen opened.
     */
    private void changeEmployerId() {
        // When no radio button is checked, getCheckedRadioButtonId() returns -1, which falls to
        // the else branch and defaults to "1".
        int selectedRadioButtonId = rgType.getCheckedRadioButtonId();
        if (selectedRadioButtonId == R.id.rb_apply) {
            caseType = "1";
        } else if (selectedRadioButtonId == R.id.rb_change) {
            caseType = "2";
        } else {
            caseType = "1";
        }

        // 申請人姓名不可為空
        if (ApplyFormHelper.getLength(name_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
        }
        // 申請人姓名需為中英文字
        else if (!ApplyFormHelper.isEnglishOrChineseName(name_editText)) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
        }
        //行動電話不可為空
        else if (ApplyFormHelper.getLength(mobile_phone_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
        }
        //行動電話格式錯誤
        else if (!ApplyFormHelper.isValidMobileFormat(mobile_phone_editText)) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
        }
        //聯絡電話格式錯誤
        else if (!ApplyFormHelper.isEmpty(phone_editText) && !InputValidator.isPhoneWithExtension(phone_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
        }
        //統一編號格式 00000000
        else if (!caseType.equals("1") || InputValidator.isValidChecksum8(invoice_editText.getText().toString())) {

            HashMap<String, String> inputData = new HashMap<String, String>();

            // phoneNo is the stored "mmMyKey" preference and the device ID, not the mobile number
            // typed into the form, which goes separately under applyPhone.
            inputData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            inputData.put("deviceId", globalVariable.getAndroidId());
            // The account fields come from bundle unmasked, not from the masked TextViews.
            inputData.put("customNo", bundle.getString("customNo"));
            inputData.put("customName", bundle.getString("customName"));
            inputData.put("customAddr", bundle.getString("customAddr"));
            inputData.put("applyUserType", "N");
            ApplyFormHelper.putText(name_editText, inputData, "applyName");
            ApplyFormHelper.putText(phone_editText, inputData, "applyTel");
            ApplyFormHelper.putText(mobile_phone_editText, inputData, "applyPhone");
            inputData.put("actionType", caseType);
            inputData.put("newEmployerId", invoice_editText.getText().toString());

            toNextFragment(inputData);
            inputData.toString();
        } else {
            globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;
            case R.id.scan_btn: {
                toApplyNoteItemFragment("05", "變更統一編號");
                break;
            }
            case R.id.rb_apply: {
                invoice_zone.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.rb_change: {
                invoice_zone.setVisibility(View.GONE);
                break;
            }
            case R.id.send_btn: {
                changeEmployerId();
                break;
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        check_edit();
    }

    /**
     * Packs everything the shared confirmation screen needs into one Bundle: the request map under
     * "params", the endpoint under "apiName", and paired title/value labels for the confirm step
     * and the result step.
     */
    public void toNextFragment(HashMap<String, String> inputData) {
        //確認頁
        Bundle data = new Bundle();
        data.putSerializable("params", inputData);
        data.putString("apiName", "applyCase/changeEmployerId");

        data.putString("customNo", inputData.get("customNo"));
        data.putString("customAddr", inputData.get("customAddr"));
        data.putString("customName", inputData.get("customName"));

        /////////////////////////////////////////////////////////////////////////////////////////
        // 送出資訊顯示
        data.putString("title1", "申請項目");
        data.putString("title2", "電號");
        data.putString("title3", "用電戶名");
        data.putString("title4", "用電地址");

        data.putString("title5", "新統一編號");

        // caseType "1" is shown as one label and any other value as the other.
        data.putString("value1", caseType.equals("1") ? "變更統一編號" : "取消統一編號");
        data.putString("value2", InputValidator.formatBarcode(inputData.get("customNo")));
        data.putString("value3", inputData.get("customName"));
        data.putString("value4", inputData.get("customAddr"));
        data.putString("value5", inputData.get("newEmployerId"));

        // Tells the confirm screen to read title1..title5 with value1..value5, so it must match
        // the number of pairs put above.
        data.putInt("confirmCount", 5);

        /////////////////////////////////////////////////////////////////////////////////////////
        // 回應資訊顯示
        data.putString("resultTitle1", "受理號碼");
        data.putString("resultTitle2", "申請項目");
        data.putString("resultTitle3", "電號");
        data.putString("resultTitle4", "申請日期");
        data.putString("resultTitle5", "用電戶名");
        data.putString("resultTitle6", "用電地址");

        data.putString("resultTitle7", "新統一編號");


        // The resultkeyN entries name fields of the server response, which the result screen shows
        // under the matching resultTitleN labels.
        data.putString("resultkey1", "applNo");
        data.putString("resultkey2", "applyItemName");

        data.putString("resultkey3", "customNo");
        data.putString("resultkey4", "applyDate");
        data.putString("resultkey5", "customName");
        data.putString("resultkey6", "customAddr");

        data.putString("resultkey7", "newEmployerId");


        // Must match the seven resultTitle/resultkey pairs above, just as confirmCount matches the
        // five confirm pairs.
        data.putInt("resultCount", 7);

        // Lists by key the entries to be drawn in green: the new employer ID on both the confirm
        // and the result screens.
        ArrayList<String> greenList = new ArrayList<String>();
        greenList.add("value5");

        greenList.add("resultkey7");

        data.putStringArrayList("greenTextList", greenList);


        Intent intent = new Intent(ApplyFun6Activity.this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(data);
        startActivity(intent);
    }

}
