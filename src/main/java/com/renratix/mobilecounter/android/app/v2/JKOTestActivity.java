/*
 * Shows a form screen and, when the send button is pressed, posts a request to the "jko/testPay"
 * endpoint; on a success code it opens the returned payment URL through an ACTION_VIEW intent.
 * onCreate calls declare(), which binds views and click listeners once, and onClick routes each
 * button. onResume and onNewIntent call checkFido, which reads the data URI of the activity's
 * intent. cancelBankAccount checks the form fields in a fixed order and, once every check passes,
 * hands the collected values to toNextFragment, which builds the extras for the confirmation
 * screen.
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
import java.util.Map;
import java.util.Objects;

public class JKOTestActivity extends BasicActivity implements View.OnClickListener {
    public static final int DEFAULT_VALUE = 0;
    private static final String TAG = "JKOTestActivity";
    /**
     * Extras of the launching intent; cancelBankAccount reads "bankNo", "customNo", "customName"
     * and "customAddr" from it, and calls equals on "bankNo", so that extra must be present.
     */
    public Bundle bundle;
    public GlobalVariable globalVariable;
    /**
     * Created in declare() and dismissed in both request callbacks of jkoTest.
     */
    public Dialog progress_dialog;

    public TextView title_textView;
    public TextView customNo_textView;
    public TextView custAddr_textView;
    public TextView custName_textView;
    public EditText name_editText;
    public EditText phone_editText;
    public EditText mobile_phone_editText;
    public EditText account_editText;
    public ImageView scan_btn;
    public LinearLayout close_btn;
    public LinearLayout send_btn;
    public ImageView back_btn;
    public TextInputLayout til_name,til_phone,til_mobile_phone,til_account;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun4);
        // getExtras returns null when the intent carries no extras.
        bundle = getIntent().getExtras();
        // Runs after setContentView because every findViewById in declare() looks up views in that
        // layout.
        declare();
    }
    /**
     * Checks stop at the first failure, which shows its message on the matching input layout and
     * focuses it. For example, an empty name reports only the name error, and the mobile number is
     * not checked. The request map is built only when every check passes.
     */
    private void cancelBankAccount() {
        if(ApplyFormHelper.getTextLength(name_editText)==0){
            globalVariable.showInputErrorWithFocus(til_name,"申請人姓名不可為空");
        }
        else if(!ApplyFormHelper.isChineseEnglishName(name_editText)){
            globalVariable.showInputErrorWithFocus(til_name,"申請人姓名需為中英文字");
        }
        else if(ApplyFormHelper.getTextLength(mobile_phone_editText)==0){
            globalVariable.showInputErrorWithFocus(til_mobile_phone,"行動電話不可為空");
        }
        else if(!ApplyFormHelper.isValidMobile(mobile_phone_editText)){
            globalVariable.showInputErrorWithFocus(til_mobile_phone,"行動電話格式錯誤");
        }
        else if(!bundle.getString("bankNo").equals( account_editText.getText().toString())){
            globalVariable.showInputErrorWithFocus(til_account,"代繳帳號資料不符合，為維護您的帳戶安全，請至金融機構辦理終止繳電費約定");
        }
        else if(!ApplyFormHelper.isEmpty(phone_editText) && !InputValidator.isPhoneWithExtension(phone_editText.getText().toString())){
            globalVariable.showInputErrorWithFocus(til_phone,"聯絡電話格式錯誤");
        }
        else {



            HashMap<String,String> params = new HashMap<>();
            // The phone number comes from the encrypted preference stored under "mmMyKey".
            params.put("phoneNo",globalVariable.getEncryptedPreference("mmMyKey", this, true));
            params.put("deviceId",globalVariable.getAndroidId());
            params.put("customNo",bundle.getString("customNo"));
            params.put("customName",bundle.getString("customName"));
            params.put("customAddr",bundle.getString("customAddr"));
            params.put("applyUserType","N");
            // The form fields go into the map under the applyName, applyTel and applyPhone keys.
            ApplyFormHelper.putFormValue(name_editText,params,"applyName");
            ApplyFormHelper.putFormValue(phone_editText,params,"applyTel");
            ApplyFormHelper.putFormValue(mobile_phone_editText,params,"applyPhone");
            params.put("bankNo",bundle.getString("bankNo"));


            // Hands the finished map to toNextFragment, which starts the confirmation screen.
            toNextFragment(params);


            params.toString();

        }
    }

    private void jkoTest() {

        // The request parameters come from this helper, which is given the progress dialog.
        HashMap<String,String> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

        // Sends a POST to "jko/testPay"; RequestTask delivers the response map to one of the two
        // callbacks below.
        new RequestTask().execute("POST", "jko/testPay",  "1111", params, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map<String, Object> result) {


                result.toString();
                try {
                    // A code other than 1 shows the server's message. A missing code fails the int
                    // unboxing and is caught below, so no dialog appears in that case.
                    if((int) result.get("code") != 1 ){
                        globalVariable.showSimpleErrorDialog(JKOTestActivity.this,result.get("message").toString());
                    }
                    else{
                        String platformOrderId = (String) ((Map)result.get("data")).get("platformOrderId");
                        // The "data" map must carry "payment_url"; it is parsed into a URI and
                        // opened by whatever app handles ACTION_VIEW for it.
                        String urlAutoPayment = (String) ((Map)result.get("data")).get("payment_url");
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse(urlAutoPayment));
                        startActivity(intent);
                    }

                }
                catch (Exception e){
                }
                // Placed after the try/catch so the dialog closes on the success, error and
                // exception paths.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                // A login timeout only closes the dialog; nothing else is shown.
                progress_dialog.dismiss();
            }
        });



    }
    /**
     * Reads the intent's data URI, including the error_code, error_message, sp_ticket and rtn_val
     * query parameters, without storing any of the values.
     */
    private void checkFido() {
        Uri data = getIntent().getData();
        Objects.toString(data);
        // The data URI is null when the activity is started without one, and then nothing is read.
        if ( data != null){
            String query = data.getQuery();

            data.toString();

            data.toString();
            data.getScheme();
            data.getHost();
            data.getPort();
            data.getPath();
            data.getPathSegments();
            data.getQueryParameter("error_code");
            data.getQueryParameter("error_message");
            data.getQueryParameter("sp_ticket");
            data.getQueryParameter("rtn_val");



        }
    }

    private void declare() {

        // The application object must be a GlobalVariable, or this cast throws a
        // ClassCastException.
        globalVariable = (GlobalVariable) getApplicationContext();
        // The field is still null here; the returned dialog replaces it.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText("街口付款測試");

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        // Attaches GlobalVariable's touch listener to the root layout and, given the method name,
        // to its child views.
        globalVariable.attachTouchListenerRecursive(root_layout);


        til_name = (TextInputLayout) findViewById(R.id.til_name);
        til_phone = (TextInputLayout) findViewById(R.id.til_phone);
        til_mobile_phone = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        til_account = (TextInputLayout) findViewById(R.id.til_account);


        // Each input layout gets a clear-text end icon.
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_account.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        name_editText = (EditText) findViewById(R.id.name_editText);
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);
        account_editText = (EditText) findViewById(R.id.account_editText);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        // All four buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        back_btn.setOnClickListener(this);
        scan_btn = (ImageView) findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);
        close_btn = (LinearLayout) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = (LinearLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Back and close both finish the activity, send starts jkoTest, and scan opens the note
        // item for code "01".
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                jkoTest();


                break;
            case R.id.scan_btn:
                toApplyNoteItemFragment("01", "取消代繳帳號");
                break;
            case R.id.close_btn:
                finish();
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, adding this activity to the shared finishableActivitiesV
        // collection held by GlobalVariable.
        globalVariable.finishableActivitiesV.add(this);
        // Re-reads the data URI each time the activity comes back to the foreground.
        checkFido();


    }

    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        if (intent != null) {
            // checkFido reads getIntent(), which this method does not replace with the new intent,
            // so it still sees the intent that first started the activity.
            checkFido();

        }


    }



    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    /**
     * Builds the extras for ApplyFun1ConfirmActivity: the serialized params, the API name,
     * numbered title/value pairs for confirmation and numbered resultTitle/resultkey pairs for the
     * result. The counts 5 and 7 match how many numbered entries are put, so adding a row means
     * raising the matching count.
     */
    public void toNextFragment(HashMap<String, String> params ) {
        // This local bundle hides the field of the same name; the intent's extras are not changed.
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", params);
        bundle.putString("apiName", "applyCase/cancelBankAccount");
        bundle.putString("customNo",(String) params.get("customNo"));
        bundle.putString("customAddr",(String)  params.get("customAddr"));
        bundle.putString("customName",(String)  params.get("customName"));



        bundle.putString("title1","申請項目" );
        bundle.putString("title2","電號" );
        bundle.putString("title3","用電戶名" );
        bundle.putString("title4","用電地址" );
        bundle.putString("title5","取消代繳\n帳號" );

        bundle.putString("value1" ,"取消代繳帳號");
        // The customer number is shown after formatting by InputValidator.formatBarcode, while
        // params keeps the raw value.
        bundle.putString("value2" ,InputValidator.formatBarcode((String)params.get("customNo")));
        bundle.putString("value3" ,(String)params.get("customName"));
        bundle.putString("value4" ,(String)params.get("customAddr"));
        bundle.putString("value5" ,(String)params.get("bankNo"));
        bundle.putInt("confirmCount" , 5);



        bundle.putString("resultTitle1","受理號碼" );
        bundle.putString("resultTitle2","申請項目" );
        bundle.putString("resultTitle3","申請日期" );
        bundle.putString("resultTitle4","電號" );
        bundle.putString("resultTitle5","用電戶名" );
        bundle.putString("resultTitle6","用電地址" );
        bundle.putString("resultTitle7","取消代繳\n帳號" );


        bundle.putString("resultkey1","applNo" );
        bundle.putString("resultkey2" ,"applyItemName");
        bundle.putString("resultkey3" ,"applyDate");
        bundle.putString("resultkey4" ,"customNo");
        bundle.putString("resultkey5" ,"customName");
        bundle.putString("resultkey6" ,"customAddr");
        bundle.putString("resultkey7" ,"bankNo");
        bundle.putInt("resultCount" , 7);

        // Names the value5 and resultkey7 entries, the bank account rows, for the next screen to
        // mark through "greenTextList".
        ArrayList<String> greenTextList = new ArrayList<>();
        greenTextList.add("value5");
        greenTextList.add("resultkey7");
        bundle.putStringArrayList("greenTextList" , greenTextList);

        Intent intent = new Intent(this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }
}
