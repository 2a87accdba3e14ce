/*
 * Shows the same full-screen payment-cancellation form as ApplyFunTest2Activity without the Test2
 * title suffix, and reads its intent's data URI through checkFido on every resume and on each
 * non-null new intent. declare binds the views and button listeners; the send button runs
 * fidoTest, which posts a fixed signing request and, on a success reply, opens a built link in
 * another app with ACTION_VIEW. cancelBankAccount validates the form in a fixed order and hands a
 * parameter map to toNextFragment, which starts ApplyFun1ConfirmActivity with titles, values and
 * result keys in a Bundle.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ApplyFunTestActivity extends BasicActivity implements
        OnClickListener {

    private static final String TAG = ApplyFunTestActivity.class.getSimpleName();
    public ImageView back_btn;
    public LinearLayout close_btn;
    public ImageView scan_btn;
    public LinearLayout send_btn;
    /**
     * Launch extras, or null when the Intent carried none; cancelBankAccount calls equals on its
     * bankNo, so that key has to be present there.
     */
    public Bundle bundle;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public TextView title_textView;
    public EditText phone_editText;
    public EditText name_editText;
    public EditText mobile_phone_editText;
    public TextInputLayout til_phone;
    public TextInputLayout til_name;
    public TextInputLayout til_mobile_phone;
    public EditText account_editText;
    public TextInputLayout til_account;
    public TextView customNo_textView;
    public TextView custAddr_textView;
    public TextView custName_textView;
    public static final int DEFAULT_CODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 不要标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setContentView follows the window feature and flag calls, since requestWindowFeature
        // must run before content is added.
        setContentView(R.layout.activity_apply_fun4);
        this.bundle = getIntent().getExtras();

        declare();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        // Only a non-null intent runs checkFido here; onResume, which follows onNewIntent, runs it
        // again.
        if (intent != null) {
            checkFido();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        globalVariable.finishableActivitiesV.add(this);
        // checkFido runs on every resume, including the first one after onCreate, once the
        // activity has been added to finishableActivitiesV.
        checkFido();
    }

    /**
     * Reads the data URI of getIntent(); when the activity was opened without one, the null check
     * skips every getter.
     */
    private void checkFido() {
        Uri uri = getIntent().getData();
        Objects.toString(uri);
        if (uri != null) {
            uri.getQuery();
            uri.toString();
            uri.toString();
            uri.getScheme();
            uri.getHost();
            uri.getPort();
            uri.getPath();
            uri.getPathSegments();
            uri.getQueryParameter("error_code");
            uri.getQueryParameter("error_message");
            uri.getQueryParameter("sp_ticket");
            // getQueryParameter yields null for an absent name; sp_ticket and rtn_val match the
            // names fidoTest writes into the link it opens.
            uri.getQueryParameter("rtn_val");
        }
    }

    private void declare() {
        // Must be assigned before onResume uses finishableActivitiesV. onCreate calls declare() first,
        // so it is.
        globalVariable = (GlobalVariable) getApplicationContext();
        // 進度條
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        title_textView = findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.icon_apply_title5));
        LinearLayout root_layout = findViewById(R.id.root_layout);

        globalVariable.attachTouchListenerRecursive(root_layout);

        // 輸入框
        til_name = findViewById(R.id.til_name);
        til_phone = findViewById(R.id.til_phone);
        til_mobile_phone = findViewById(R.id.til_mobile_phone);
        til_account = findViewById(R.id.til_account);
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_account.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNo_textView = findViewById(R.id.customNo_textView);
        custAddr_textView = findViewById(R.id.custAddr_textView);
        custName_textView = findViewById(R.id.custName_textView);
        name_editText = findViewById(R.id.name_editText);
        phone_editText = findViewById(R.id.phone_editText);
        mobile_phone_editText = findViewById(R.id.mobile_phone_editText);
        account_editText = findViewById(R.id.account_editText);

        // 左上角返回座號
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        scan_btn = findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);

        close_btn = findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // back_btn falls through to close_btn so both finish; scan_btn hands code 01 to the
        // inherited toApplyNoteItemFragment; other ids do nothing.
        switch (v.getId()) {
            case R.id.back_btn: // 返回
            case R.id.close_btn: // 關閉
                finish();
                break;
            case R.id.scan_btn:
                toApplyNoteItemFragment("01", "取消代繳帳號");
                break;
            case R.id.send_btn:
                fidoTest();
                break;
        }
    }

    private void fidoTest() {
        progress_dialog.show();

        HashMap<String, Object> clientParam = new HashMap<>();
        // userId and idNumber are fixed values, not read from the form fields.
        clientParam.put("userId", "0900000000");
        clientParam.put("idNumber", "A100000000");
        // putThenNewRequest gets clientParam with applTp and 03; execute then posts clientParam to
        // applyCase/fido/moi/sign and answers through the handler.
        android.support.v4.media.ScreenSnippets.putThenNewRequest(clientParam, "applTp", "03").execute("POST", "applyCase/fido/moi/sign", "1111", clientParam, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(java.util.Map<String, Object> response) {
                int code = DEFAULT_CODE;
                response.toString();
                try {
                    // A missing code unboxes null and throws NullPointerException, a non-Integer
                    // throws ClassCastException; the empty catch absorbs both and the dismiss
                    // below still runs.
                    code = (int) response.get("code");
                    if (code == 1) {
                        String spTicket = (String) ((Map<?, ?>) response.get("data")).get("spTicket");
                        String rtnUrl = (String) ((Map<?, ?>) response.get("data")).get("rtnUrl");
                        String rtn_url = "utilityapp://mapp.utility.example/bindIDVerify";
                        // NO_WRAP keeps the encoded return link on one line so no line break
                        // enters the query; getBytes uses the platform default charset, UTF-8 on
                        // Android.
                        String enRtnUrl = Base64.encodeToString(rtn_url.getBytes(), Base64.NO_WRAP);
                        String rtn_val = (String) ((Map<?, ?>) response.get("data")).get("rtnVal");
                        // Concatenation order is sp_ticket, then the encoded rtn_url, then
                        // rtn_val.
                        String url = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket=" + spTicket + "&rtn_url=" + enRtnUrl + "&rtn_val=" + rtn_val;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // With no app for the link's scheme, startActivity throws
                        // ActivityNotFoundException into the catch.
                        startActivity(intent);
                    } else {
//                       Alert dialog
                        globalVariable.showSimpleErrorDialog(ApplyFunTestActivity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                }
                // Reached after the success branch, the error branch or a caught exception.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(java.util.Map<String, Object> response) {
                // A timeout reply only closes the progress dialog.
                progress_dialog.dismiss();
            }

        });
    }

    /**
     * Builds the confirm screen's Bundle in a local variable that hides the bundle field, leaving
     * the launch extras untouched; numbered keys pair title1 to title5 with value1 to value5, and
     * resultTitle1 to resultTitle7 with resultkey1 to resultkey7, and confirmCount and resultCount
     * give those counts.
     */
    public void toNextFragment(HashMap<String, String> params) {
        // 1、创建 Bundle 对象
        Bundle bundle = new Bundle();
        // 2、装入数据
        bundle.putSerializable("params", params);
        bundle.putString("apiName", "applyCase/cancelBankAccount");
        bundle.putString("customNo", params.get("customNo"));
        bundle.putString("customAddr", params.get("customAddr"));
        bundle.putString("customName", params.get("customName"));

        //下個頁面相關欄位
        bundle.putString("title1", "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        bundle.putString("title5", "取消代繳\n帳號");
        bundle.putString("value1", "取消代繳帳號");
        // value2 holds customNo passed through formatBarcode, while the unformatted customNo is
        // kept under its own key.
        bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        bundle.putString("value3", params.get("customName"));
        bundle.putString("value4", params.get("customAddr"));
        bundle.putString("value5", params.get("bankNo"));
        bundle.putInt("confirmCount", 5);

        //result data
        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "申請日期");
        bundle.putString("resultTitle4", "電號");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");
        bundle.putString("resultTitle7", "取消代繳\n帳號");
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "bankNo");
        bundle.putInt("resultCount", 7);

        ArrayList<String> greenTextList = new ArrayList<>();
        // Both entries are key names for the bank-number rows: value5 on the confirm side,
        // resultkey7 on the result side.
        greenTextList.add("value5");
        greenTextList.add("resultkey7");
        bundle.putStringArrayList("greenTextList", greenTextList);

        // 3、创建 Intent 对象
        Intent intent = new Intent(this, ApplyFun1ConfirmActivity.class);
        // 4、把bundle对象 assign 给 Intent
        intent.putExtras(bundle);
        // 5、调用Intent 去激活第二个Activity
        startActivity(intent);
    }

    /**
     * Validation stops at the first failure, showing its message on that field's TextInputLayout:
     * name empty, then name characters, mobile empty, mobile format, account match, then the
     * optional phone.
     */
    private void cancelBankAccount() {
        HashMap<String, String> params = new HashMap<>();

        if (ApplyFormHelper.getTextLength(name_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }
        if (!ApplyFormHelper.isChineseOrEnglish(name_editText)) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }

        if (ApplyFormHelper.getTextLength(mobile_phone_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }
        if (!ApplyFormHelper.isValidMobile(mobile_phone_editText)) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }

        // The typed account must match the extras bankNo exactly; a mismatch blocks the request
        // before any parameter is built.
        if (!bundle.getString("bankNo").equals(account_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_account, "代繳帳號資料不符合，為維護您的帳戶安全，請至金融機構辦理終止繳電費約定");
            return;
        }

        //備用電話
        if (!ApplyFormHelper.isEmptyPhone(phone_editText) && !InputValidator.isPhoneWithExtension(phone_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
            return;
        }


        // phoneNo and deviceId come from stored preferences and the Android ID rather than from
        // the form.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());

        params.put("customNo", bundle.getString("customNo"));
        params.put("customName", bundle.getString("customName"));
        params.put("customAddr", bundle.getString("customAddr"));
        params.put("applyUserType", "N");
        ApplyFormHelper.putFormField(name_editText, params, "applyName");
        ApplyFormHelper.putFormField(phone_editText, params, "applyTel");
        ApplyFormHelper.putFormField(mobile_phone_editText, params, "applyPhone");
        // bankNo comes from the extras, already confirmed equal to the typed account text.
        params.put("bankNo", bundle.getString("bankNo"));

        toNextFragment(params);

        params.toString();
    }
}
