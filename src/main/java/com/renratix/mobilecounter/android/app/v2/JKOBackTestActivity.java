/*
 * Test screen that requests a test payment from the server and opens the returned payment URL, and
 * that reads callback query parameters from the URI it was launched with. onCreate saves the
 * launch extras before declare wires a shared application form layout with a clear-text icon on
 * every input. send_btn drives jkoTest, back and close finish, and scan_btn calls
 * toApplyNoteItemFragment with a fixed bank number and label. cancelBankAccount checks the form
 * against the extras, builds request params and passes them to toNextFragment, which packs display
 * and result labels for ApplyFun1ConfirmActivity. checkFido runs on each resume and on each
 * non-null new intent.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JKOBackTestActivity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = "JKOBackTestActivity";
    public static final int defaultCode = 0;

    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public ImageView back_btn, scan_btn;
    public LinearLayout close_btn, send_btn;
    public TextView title_textView, customNo_textView, custAddr_textView, custName_textView;
    public EditText name_editText, phone_editText, mobile_phone_editText, account_editText;
    public TextInputLayout til_name, til_phone, til_mobile_phone, til_account;
    /**
     * Launch extras saved in onCreate before declare; cancelBankAccount requires this to be
     * non-null and to carry bankNo, customNo, customName and customAddr.
     */
    public Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun4);
        bundle = getIntent().getExtras();
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adds this activity to the app-wide finishableActivitiesV collection on every resume,
        // then checks the launch URI.
        globalVariable.finishableActivitiesV.add(this);

        checkFido();
    }

    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        // top item
        title_textView = findViewById(R.id.title_textView);
        title_textView.setText("街口轉址Back測試");

        LinearLayout root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        //inputLayout
        til_name = findViewById(R.id.til_name);
        til_phone = findViewById(R.id.til_phone);
        til_mobile_phone = findViewById(R.id.til_mobile_phone);
        til_account = findViewById(R.id.til_account);

        // Every input gets a clear-text end icon so that each field can be emptied with one tap.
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
    public void onClick(View view) {
        switch (view.getId()) {
            // Back and close share one case, and both just finish the activity.
            case R.id.back_btn:
            case R.id.close_btn: {
                finish();
                break;
            }
            case R.id.scan_btn: {
                // A fixed bank number and label go to toApplyNoteItemFragment; neither comes from
                // the form.
                String bankNo = "01";
                String bankName = "取消代繳帳號";
                toApplyNoteItemFragment(bankNo, bankName);
                break;
            }
            case R.id.send_btn: {
                jkoTest();
                break;
            }
        }
    }


    private void jkoTest() {
        String apiName = "jko/testPay";
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        // The request is a POST to the test payment endpoint with "1111" passed as the third
        // argument as given; the params map comes from ScreenSnippets.showThenNewParams with the
        // progress dialog that both callbacks dismiss.
        new RequestTask().execute("POST", apiName, "1111", params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> responseParams) {
                int resultCode = defaultCode;
                responseParams.toString();
                try {
                    // On code 1 the data map must hold payment_url, which is opened with
                    // ACTION_VIEW so the system picks an app to handle the link.
                    if ((int) (responseParams.get("code")) == 1) {
                        String platformOrderId = (String) ((Map<String,String>) responseParams.get("data")).get("platformOrderId");
                        String payment_url = (String) ((Map<String,String>) responseParams.get("data")).get("payment_url");
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment_url));
                        startActivity(mIntent);
                    } else {
                        globalVariable.showSimpleErrorDialog(JKOBackTestActivity.this, responseParams.get("message").toString());
                    }
                } catch (Exception e) {
                }
                // Any exception, such as a missing code, a missing data map, a null URL or no app
                // to handle the link, is caught without a message, and the dialog is still
                // dismissed here.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> responseParams) {
                progress_dialog.dismiss();
            }
        });
    }

    private void cancelBankAccount() {
        // Each check returns at the first failure so that only one field shows an error: empty
        // name, a name that is not Chinese or English, empty mobile, mobile format, account
        // mismatch, then the optional contact phone.
        if (ApplyFormHelper.getTextLength(name_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }
        if (!ApplyFormHelper.isChineseOrEnglishName(name_editText)) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }
        if (ApplyFormHelper.getTextLength(mobile_phone_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }
        if (!ApplyFormHelper.isValidFormat(mobile_phone_editText)) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }
        // The typed account must equal the bankNo extra exactly; if that extra is missing, this
        // line throws.
        if (!bundle.getString("bankNo").equals(account_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_account, "代繳帳號資料不符合，為維護您的帳戶安全，請至金融機構辦理終止繳電費約定");
            return;
        }
        // The contact phone is optional: it is validated, with an extension allowed, only when not
        // blank.
        if (!ApplyFormHelper.isBlank(phone_editText)) {
            if (!InputValidator.isPhoneWithExtension(phone_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
                return;
            }
        }
        HashMap<String, String> params = new HashMap<>();
        // Identity fields come from the encrypted preference stored under mmMyKey and from the
        // device's Android ID, while the customer fields come from the launch extras rather than
        // the form.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", bundle.getString("customNo"));
        params.put("customName", bundle.getString("customName"));
        params.put("customAddr", bundle.getString("customAddr"));
        params.put("applyUserType", "N");
        ApplyFormHelper.putText(name_editText, params, "applyName");
        ApplyFormHelper.putText(phone_editText, params, "applyTel");
        ApplyFormHelper.putText(mobile_phone_editText, params, "applyPhone");
        params.put("bankNo", bundle.getString("bankNo"));
        // No request is sent here; toNextFragment forwards params, with the cancelBankAccount API
        // name, to the confirmation screen.
        toNextFragment(params);
        params.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void toNextFragment(HashMap<String, String> params) {
        // This local Bundle hides the bundle field, so only params and fixed labels go into it,
        // not the launch extras.
        Bundle bundle = new Bundle();
        // HashMap is Serializable, so the whole request map travels as a single extra.
        bundle.putSerializable("params", params);
        bundle.putString("apiName", "applyCase/cancelBankAccount");
        bundle.putString("customNo", params.get("customNo"));
        bundle.putString("customAddr", params.get("customAddr"));
        bundle.putString("customName", params.get("customName"));
        bundle.putString("title1", "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        // Titles 1 to 5 pair by number with values 1 to 5 below, and confirmCount is set to 5, the
        // number of those pairs.
        bundle.putString("title5", "取消代繳\n帳號");

        bundle.putString("value1", "取消代繳帳號");
        // The customer number is displayed through InputValidator.formatBarcode, while the raw
        // value stays in params.
        bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        bundle.putString("value3", params.get("customName"));
        bundle.putString("value4", params.get("customAddr"));
        bundle.putString("value5", params.get("bankNo"));
        bundle.putInt("confirmCount", 5);

        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "申請日期");
        bundle.putString("resultTitle4", "電號");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");
        bundle.putString("resultTitle7", "取消代繳\n帳號");

        // Each resultkeyN pairs by number with resultTitleN, seven pairs in all, and resultCount
        // is set to match.
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "bankNo");
        bundle.putInt("resultCount", 7);

        ArrayList<String> greenTextList = new ArrayList<>();
        // Lists the two keys that carry the bank account number, the confirm value and the last
        // result key, under greenTextList.
        greenTextList.add("value5");
        greenTextList.add("resultkey7");
        bundle.putStringArrayList("greenTextList", greenTextList);

        Intent mIntent = new Intent(this, ApplyFun1ConfirmActivity.class);
        mIntent.putExtras(bundle);
        startActivity(mIntent);
    }

    @Override
    public void onNewIntent(Intent intent){
        Objects.toString(intent);
        super.onNewIntent(intent);

        // checkFido reads its URI from getIntent(); the intent passed in here is only checked for
        // null.
        if (intent != null)
        {
            checkFido();
        }
    }

    private void checkFido() {
        // Reads the data URI of the stored launch intent; with no URI nothing is parsed and both
        // error strings stay empty.
        Uri uri = getIntent().getData();
        String errorCode = "";
        String errorMsg = "";
        Objects.toString(uri);
        if (uri != null) {
            String query = uri.getQuery();
            uri.toString();
            String url = uri.toString();
            String s = uri.getScheme();
            String h = uri.getHost();
            int port = uri.getPort();
            String p = uri.getPath();
            List<String> segmentList = uri.getPathSegments();
            // Pulls error_code, error_message, sp_ticket and rtn_val from the query;
            // getQueryParameter returns null for any that is absent.
            errorCode = uri.getQueryParameter("error_code");
            errorMsg = uri.getQueryParameter("error_message");
            String spTicket = uri.getQueryParameter("sp_ticket");
            String rtnVal = uri.getQueryParameter("rtn_val");
        }
    }
}
