/*
 * Collects the e-invoice choice for a credit-card payment, submits the payment order and hands the
 * returned order to PaymentWebActivity. declare() reads the intent bundle and wires the views. The
 * bundle holds either one record (type "case", "trial" or "trial-case" with a "data" map) or a
 * "payList" of records, and declare() prefills the business-id field when exactly one id is found.
 * The payment button validates the active tab's fields and may verify a code through
 * doVerifyEinvoice. startPay then chooses doCasePay or doMultiPay by bundle type, and tabType, set
 * by onClick, decides which fields those requests send.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.PaymentWebActivity;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentCarrierNoV2Activity extends BasicActivity implements View.OnClickListener, TextWatcher, View.OnTouchListener{

    private static final String TAG = PaymentCarrierNoV2Activity.class.getSimpleName();
    /**
     * Value of tabType for the first tab; onClick and the payment builders compare against the
     * literal 0 rather than this constant.
     */
    public static final int ZERO_CODE = 0;

    public ImageView back_btn;
    public TextView title_textView;

    public TextView givenCode_btn;

    public TextView invoice_note_textView;

    public LinearLayout payment_btn;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;

    public LinearLayout root_layout;
    public LinearLayout input_layout;

    public Bundle bundle;
    /**
     * Raw list of HashMap records from the bundle's "payList"; null on the single-record paths but
     * still passed on as an extra to PaymentWebActivity.
     */
    public ArrayList payList;
    public EditText phone_code_editText;
    public EditText invoice_editText;
    public EditText givenCode_editText;
    /**
     * Single record from the bundle's "data" entry, set only on the case/trial/trial-case paths
     * and sent as the request "data" by doCasePay.
     */
    public HashMap<String,Object> dataMap;
    /**
     * Set by doVerifyEinvoice when an "empNumber" check succeeds; doMultiPay builds its own local
     * of the same name from invoice_editText.
     */
    public String bussinessId = "";

    /**
     * 0 while the first tab (phone code and business id) is shown, 1 while the second tab
     * (givenCode) is shown; onClick sets it and doCasePay/doMultiPay read it to pick the fields to
     * send.
     */
    public int tabType = ZERO_CODE;
    public FrameLayout tab_btn1;
    public FrameLayout tab_btn2;
    public TextView tab_textView1;
    public TextView tab_textView2;
    public ImageView tab_icon1;
    public ImageView tab_icon2;
    public LinearLayout tab_zone1;
    public LinearLayout tab_zone2;
    public TextInputLayout til_phone_code;
    public TextInputLayout til_invoice;
    public TextInputLayout til_givenCode;
    public CheckBox status_checkbox;

    /**
     * Default link targets; onCreate replaces both with globalVariable.getWebLink results, and the
     * click handlers read these fields at click time, so the later replacement still takes effect.
     */
    public String webUrl_108 = "https://www.fisc.com.tw/TC/News/Content?CAID=e329d2f6-4914-4d0b-b1f1-f1078c6c7c9e&CTID=27cad4e1-0693-4766-b516-4bcd0c606bae";
    public String webUrl_110 = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window calls run before setContentView, which requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Get Bundle
        bundle = getIntent().getExtras();

        setContentView(R.layout.activity_payment_carrierno_v2);
        // declare() must run before showVerifyDialog and the getWebLink calls because it is what
        // assigns globalVariable.
        declare();

        // In builds where isTesting is true, a password dialog guards the screen; closing it
        // finishes the activity.
        if(getResources().getBoolean(R.bool.isTesting)){
            showVerifyDialog();
        }
        webUrl_108 = globalVariable.getWebLink(this, "108") + "";
        webUrl_110 = globalVariable.getWebLink(this, "110") + "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity with the application object on every resume, not only the first.
        globalVariable.activityContext = this;
        globalVariable.dialogActivities.add(this);
    }


    /**
     * Called from afterTextChanged on every edit of invoice_editText. Only a value of exactly 8
     * characters is checked: a bad checksum shows an error on til_invoice, and a good one starts a
     * server check with isToPay false, which on success only records bussinessId. Example: typing
     * the 8th digit triggers a request; 7 or 9 characters do nothing.
     */
    private void check_edit(){
        String invoiceStr = invoice_editText.getText().toString();


        if(!"".equals(invoiceStr)){
            if(invoiceStr.length()==8){
                if(!InputValidator.isValidChecksum8(invoiceStr)){
                    globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
                }else {
                    doVerifyEinvoice("empNumber",invoice_editText.getText().toString(), false);
                }
            }
        }


    }

    /**
     * Reads the bundle into dataMap or payList and builds bussinessIdHashMap, then finds and wires
     * the views. The map uses "-1" to mark that some record has an empty id, "1" for the first
     * non-empty id and "2" for a later different one; its size decides the prefill and the warning
     * dialog below.
     */
    private void declare(){
        // The Application object is cast to GlobalVariable, so the app must declare that class as
        // its application.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);


        root_layout = (LinearLayout) findViewById(R.id.root_layout);
        root_layout.setOnTouchListener(this);

        input_layout = (LinearLayout) findViewById(R.id.input_layout);
        globalVariable.attachTouchListenerRecursive(input_layout);


        HashMap<String,String> bussinessIdHashMap = new HashMap<>();
        //单筆
        if(bundle != null && "case".equals(bundle.getString("type"))){
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            // On this path the id comes from the record's "bussinessId"; a missing key throws on
            // toString.
            String BussinessId_get = dataMap.get("bussinessId").toString();

            if(BussinessId_get.equals("")){
                bussinessIdHashMap.put("-1", "1");
            }else{
                bussinessIdHashMap.put("1", BussinessId_get);
            }
        } else if(bundle != null && "trial".equals(bundle.getString("type"))){
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            // Both trial paths read the id from "employerId" instead of "bussinessId".
            Object bussinessId_get = dataMap.get("employerId");
            String BussinessId_get = bussinessId_get.toString();
            if(BussinessId_get.equals("")){
                bussinessIdHashMap.put("-1", "1");
            }else{
                bussinessIdHashMap.put("1", BussinessId_get);
            }

        } else if(bundle != null && "trial-case".equals(bundle.getString("type"))){
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            Object bussinessId_get = dataMap.get("employerId");
            String BussinessId_get = bussinessId_get.toString();
            if(BussinessId_get.equals("")){
                bussinessIdHashMap.put("-1", "1");
            }else{
                bussinessIdHashMap.put("1", BussinessId_get);
            }

        }
        else if (bundle != null && bundle.getSerializable("payList") != null){
            //多筆
            payList = (ArrayList) bundle.getSerializable("payList");
            // Multi-record path. An id differing from key "1" goes into "2", overwriting any
            // earlier "2"; otherwise it goes into "1". Example: ids A, B, C give "1"=A, "2"=C and
            // size 2; ids A and "" give "1"=A, "-1"="1", also size 2.
            for (int i = 0; i<payList.size();i++){
                HashMap<String,Object> tempMap = (HashMap<String,Object>)payList.get(i);
                String BussinessId_get = tempMap.get("bussinessId").toString();

                if (!BussinessId_get.equals("")){
                    //有兩個以上
                    if(bussinessIdHashMap.containsKey("1") && !bussinessIdHashMap.get("1").equals(BussinessId_get)){
                        bussinessIdHashMap.put("2", BussinessId_get);
                    } else {
                        bussinessIdHashMap.put("1", BussinessId_get);
                    }
                }else{
                    bussinessIdHashMap.put("-1", "1");
                }
            }
        }


        //首選頁
        tab_btn1 = (FrameLayout) findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(this);

        tab_btn2 = (FrameLayout) findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(this);

        tab_textView1 = (TextView) findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView) findViewById(R.id.tab_textView2);
        tab_icon1 = (ImageView) findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView) findViewById(R.id.tab_icon2);
        tab_zone1 = (LinearLayout) findViewById(R.id.tab_zone1);
        tab_zone2 = (LinearLayout) findViewById(R.id.tab_zone2);

        til_phone_code = (TextInputLayout) findViewById(R.id.til_phone_code);
        til_invoice = (TextInputLayout) findViewById(R.id.til_invoice);
        til_givenCode = (TextInputLayout) findViewById(R.id.til_givenCode);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        payment_btn = (LinearLayout) findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);

        givenCode_btn = (TextView) findViewById(R.id.givenCode_btn);
        // Adds the underline flag while keeping the existing paint flags.
        givenCode_btn.setPaintFlags(givenCode_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        givenCode_btn.setOnClickListener(this);

        status_checkbox = (CheckBox) findViewById(R.id.status_checkbox);

        phone_code_editText = (EditText) findViewById(R.id.phone_code_editText);
        invoice_editText = (EditText) findViewById(R.id.invoice_editText);
        givenCode_editText = (EditText) findViewById(R.id.givenCode_editText);

        String carrier_code = globalVariable.getStringPreference("personal_einvoice_code", this);
        // Prefills the carrier code from the saved preference; null or empty leaves the field
        // empty.
        phone_code_editText.setText(carrier_code!= null && !"".equals(carrier_code) ? carrier_code : "");
        til_phone_code.setEndIconVisible(false);
        // The watcher is attached before the business-id prefill below, so that setText runs
        // check_edit and, for a valid 8-character id, a verification request.
        invoice_editText.addTextChangedListener(this);
        setNoteView();



        invoice_note_textView = (TextView) findViewById(R.id.invoice_note_textView);
        // Prefill only when exactly one non-empty id was found and no record was blank; the note
        // is then shown and the end icon hidden.
        if(bussinessIdHashMap.size()==1 && !bussinessIdHashMap.containsKey("-1")){
            invoice_editText.setText(bussinessIdHashMap.get("1"));
            invoice_note_textView.setVisibility(View.VISIBLE);
            til_invoice.setEndIconVisible(false);
        }
        // Two or more keys means either different ids or a blank record next to an id; a
        // non-cancelable dialog shows the fixed notice with characters 20 to 32 coloured
        // text_watermelon.
        if(bussinessIdHashMap.size() >= 2){
            SpannableStringBuilder content = new SpannableStringBuilder("提醒您!\n選取多筆不同統編之電號，系統將依所輸入之統編一併開立發票，敬請確認統編資料再繳費；如需開立不同統編，請分批操作繳費。");
            content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon)), 20, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final AlertDialog alertDialog = new AlertDialog.Builder(PaymentCarrierNoV2Activity.this,R.style.errorDialog_v2).create();
            alertDialog.setCancelable(false);
            alertDialog.show();

            LayoutInflater inflater1 = getLayoutInflater();
            View dialogView = inflater1.inflate(R.layout.layout_new_error_dialog, null);

            // Custom content is set on the window after show(); since the dialog is not
            // cancelable, only ok_btn closes it.
            alertDialog.getWindow().setContentView(dialogView);
            TextView msg_textView = (TextView) dialogView.findViewById(R.id.msg_textView);
            msg_textView.setText(content);

            LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

        }


    }

    /**
     * Fills note1_textView, note2_textView and so on from the payment_card_note array, one view
     * per entry, looking each id up by its built name. The layout needs a view for every built
     * name or findViewById returns null. Each text gets an OrderSpan numbered from 1.
     */
    private void setNoteView(){
        String[] orderStr = getResources().getStringArray(R.array.payment_card_note);
        for (int i = 0; i < orderStr.length; ++i) {
            int num = i + 1;
            StringBuilder nameStrBuilder = new StringBuilder("note");
            nameStrBuilder.append(num);
            nameStrBuilder.append("_textView");

            int id = getResources().getIdentifier(nameStrBuilder.toString(), "id", getPackageName());
            TextView textView = (TextView) findViewById(id);

            String str = orderStr[i];

            OrderSpan span = new OrderSpan(num);
            // Only the second entry gets a link: characters 41 to 44 become clickable, open
            // webUrl_108 in a browser and are drawn 1.1 times larger in text_greenBlue. That entry
            // must be at least 45 characters long for these offsets.
            if(i==1) {
                SpannableStringBuilder noteContent = new SpannableStringBuilder(str);
                noteContent.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_108));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.text_greenBlue));
                    }
                }, 41, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                noteContent.setSpan(new RelativeSizeSpan(1.1f), 41, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableString spannableString = new SpannableString(noteContent);
                spannableString.setSpan(span, 0, noteContent.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
                // LinkMovementMethod is what lets the ClickableSpan receive taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                SpannableString spannableString = new SpannableString(str);
                spannableString.setSpan(span, 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.payment_btn:
                // The checkbox must be ticked before any field is checked.
                if(!status_checkbox.isChecked()){
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this,"未勾選信用卡繳費說明");
                    break;
                }
                if(tabType == 0) {
                    // Stops only when the business id is non-empty and fails the checksum; an
                    // empty id passes.
                    if("".equals(invoice_editText.getText().toString()) || !InputValidator.isValidChecksum8(invoice_editText.getText().toString()))
                        if(!"".equals(invoice_editText.getText().toString())){
                            globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
                            break;
                        }
                    // With a phone code, a wrong format stops with an error and a code equal to
                    // the saved preference pays at once. Any other code is verified with isToPay
                    // true, which starts payment only if the server accepts it.
                    if(!"".equals(phone_code_editText.getText().toString())) {
                        if(!InputValidator.isSlashCodeLoose(phone_code_editText.getText().toString())){
                            globalVariable.showInputErrorWithFocus(til_phone_code, "手機條碼格式錯誤");
                        }else{
                            String carrier_code = globalVariable.getStringPreference("personal_einvoice_code", this);
                            if(phone_code_editText.getText().toString().equals(carrier_code)){
                                startPay();
                            }else{
                                doVerifyEinvoice("einvoiceCode",phone_code_editText.getText().toString(), true);
                            }
                        }
                    } else if("".equals(invoice_editText.getText().toString())
                            || "".equals(phone_code_editText.getText().toString())){
                        startPay();
                    }
                }else{
                    // Second tab: a non-empty givenCode is verified as "donationCode" before
                    // paying; an empty one pays directly.
                    if(!"".equals(givenCode_editText.getText().toString())) {
                        doVerifyEinvoice("donationCode", givenCode_editText.getText().toString(), true);
                    }else{
                        startPay();
                    }
                }
                break;
            // The two tab cases mirror each other: highlight one button, show its zone, set the
            // other zone to GONE and set tabType.
            case R.id.tab_btn1:
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                tab_zone1.setVisibility(View.VISIBLE);
                tab_zone2.setVisibility(View.GONE);
                tabType = 0;
                break;
            case R.id.tab_btn2:
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                tab_zone2.setVisibility(View.VISIBLE);
                tab_zone1.setVisibility(View.GONE);

                tabType = 1;
                break;
            case R.id.givenCode_btn:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_110));
                startActivity(intent);
                break;
        }
    }

    /**
     * Static entry used by doVerifyEinvoice's callback to start payment on the given activity.
     */
    public static void payAfterVerify(PaymentCarrierNoV2Activity paymentCarrierNoV2Activity) {
        paymentCarrierNoV2Activity.startPay();
    }

    /**
     * Posts codeType and code to member/verifyEinvoice behind the progress dialog. Success needs
     * result code 1 and a data value of true; then isToPay starts payment, and an "empNumber"
     * check stores the code in bussinessId. Any other answer shows the server message. An
     * exception while reading the result, such as a missing key or wrong type, shows the generic
     * error title.
     */
    private void doVerifyEinvoice(String _codeType, String _code, boolean isToPay) {
        progress_dialog.show();
        //構造傳遞參數
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("codeType", _codeType);
        params.put("code", _code);
        // Final copies so the anonymous callback can read them.
        final String codeType = _codeType;
        final String empNumber = _code;


        //建立連線
        RequestTask requestTask = new RequestTask();
        requestTask.execute(
                "POST",
                "member/verifyEinvoice",
                globalVariable.getStringPreference("access_token", this),
                params,
                this.getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            if ((int) result.get("code") == 1) {
                                Boolean call_api_result = (Boolean) result.get("data");
                                if (call_api_result) {
                                    if(isToPay){
                                        payAfterVerify(PaymentCarrierNoV2Activity.this);
                                    }

                                    if ("empNumber".equals(codeType)) {
                                        bussinessId = empNumber;
                                    }
                                } else {
                                    globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this, result.get("message").toString());
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this, result.get("message").toString());
                            }

                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                });
    }


    /**
     * Covers the screen with a non-cancelable dialog until the typed text equals the encrypted
     * preference "mmMypword". A mismatch keeps it open with an error, and close_btn finishes the
     * activity.
     */
    private void showVerifyDialog() {
        final EditText begin_text;
        final Dialog product_modify_dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        product_modify_dialog.setContentView(R.layout.layout_passwd_verify_dialog);
        product_modify_dialog.setCancelable(false);
        begin_text = (EditText) product_modify_dialog.findViewById(R.id.begin_text);


        LinearLayout close_btn = (LinearLayout) product_modify_dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                product_modify_dialog.dismiss();
                PaymentCarrierNoV2Activity.this.finish();
            }
        });
        LinearLayout ok_btn = (LinearLayout) product_modify_dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = begin_text.getText().toString();
                if (globalVariable.getEncryptedPreference("mmMypword", PaymentCarrierNoV2Activity.this, true).equals(pwd)) {
                    product_modify_dialog.dismiss();
                } else {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this, "密碼驗證錯誤");
                }
            }
        });
        product_modify_dialog.show();
    }

    private void startPay(){
        // Disabled to stop a second submission; doCasePay and doMultiPay re-enable it in both of
        // their callbacks.
        payment_btn.setEnabled(false);
        // The three single-record types go to doCasePay; every other type, including "prepaid",
        // goes to doMultiPay. bundle must be non-null here.
        if ("case".equals(bundle.getString("type")) || "trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            doCasePay();
        } else{
            doMultiPay();
        }
    }

    /**
     * Builds the multi-record order from the phone key, device id, the active tab's carrierNo and
     * bussinessId, the optional applNo and the whole payList. It posts to
     * api/pay/credit-card/multi, and on code 1 opens PaymentWebActivity with the reply's order
     * number, sequence number and total.
     */
    private void doMultiPay() {
        //構造傳遞參數
        progress_dialog.show();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        // Stays empty on the second tab, so only the first tab sends a business id.
        String bussinessId = "";
        if(tabType==0){
            params.put("carrierNo", phone_code_editText.getText().toString());
            bussinessId = invoice_editText.getText().toString();
        }else{
            params.put("carrierNo", givenCode_editText.getText().toString());
        }
        params.put("bussinessId", bussinessId);

        // applNo is sent only for the "prepaid" type and only when the bundle holds it.
        if (bundle != null && "prepaid".equals(bundle.getString("type"))) {
            if ( bundle!= null && bundle.containsKey("applNo")) {
                params.put("applNo", bundle.getString("applNo"));
            }
        }

        params.put("data", payList);

        //建立連線
        RequestTask requestTask = new RequestTask();
        requestTask.execute(
                "POST",
                "api/pay/credit-card/multi",
                globalVariable.getStringPreference("access_token", this),
                params,
                this.getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        //向后台提交订单之后的回馈
                        try {

                            if ((int) result.get("code") == 1) {
                                HashMap<String, Object> payResult = (HashMap<String, Object>) result.get("data");
                                String orderNo = payResult.get("orderNo").toString();
                                String sendSeqNo = payResult.get("sendSeqNo").toString();
                                // The cast needs totalAmount to arrive as an Integer; any other
                                // type lands in the catch and shows the generic error.
                                int totalAmount = (int) payResult.get("totalAmount");

                                startActivity(new Intent(PaymentCarrierNoV2Activity.this, PaymentWebActivity.class)
                                        .putExtra("type", bundle.getString("type"))
                                        .putExtra("orderNo", orderNo)
                                        .putExtra("sendSeqNo", sendSeqNo)
                                        .putExtra("totalAmount", totalAmount)
                                        .putExtra("url", getResources().getString(R.string.host_url) + "pay/page")
                                        .putExtra("title", "信用卡繳費")
                                        .putExtra("fillWidth", "true")
                                        .putExtra("payList", payList));

                            } else {
                                globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Runs after success, server error and exception alike, so the button is
                        // usable again even after PaymentWebActivity is started.
                        progress_dialog.dismiss();
                        payment_btn.setEnabled(true);
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                        payment_btn.setEnabled(true);
                    }
                });
    }

    /**
     * Same flow as doMultiPay for a single record, posted to api/pay/credit-card/case with dataMap
     * as "data" and an added carrierType code.
     */
    private void doCasePay() {

        //構造傳遞參數
        progress_dialog.show();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());



        if(tabType==0){
            // carrierType is "1" for a phone code on the first tab, "2" for a givenCode on the
            // second, and "0" when the active tab's code is empty. Example: the second tab with an
            // empty givenCode sends "0", an empty carrierNo and an empty bussinessId.
            params.put("carrierType", !phone_code_editText.getText().toString().equals("") ? "1" : "0");
            params.put("carrierNo", phone_code_editText.getText().toString());
            params.put("bussinessId", invoice_editText.getText().toString());
        }else{
            params.put("carrierType", !givenCode_editText.getText().toString().equals("") ? "2" : "0");
            params.put("carrierNo",  givenCode_editText.getText().toString());
            params.put("bussinessId",  "");
        }


        params.put("data", dataMap);

        // Trial types also forward the bundle's "paymentInfo" map.
        if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            HashMap<String, Object> paymentInfo = (HashMap<String, Object>) bundle.getSerializable("paymentInfo");
            params.put("paymentInfo",  paymentInfo);
        }

        //建立連線
        RequestTask requestTask = new RequestTask();
        requestTask.execute(
                "POST",
                "api/pay/credit-card/case",
                globalVariable.getStringPreference("access_token", this),
                params,
                this.getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        //向后台提交订单之后的回馈
                        try {

                            if ((int) result.get("code") == 1) {
                                HashMap<String, Object> payResult = (HashMap<String, Object>) result.get("data");
                                String orderNo =  payResult.get("orderNo").toString();
                                String sendSeqNo = payResult.get("sendSeqNo").toString();
                                int totalAmount = (int) payResult.get("totalAmount");

                                // Unlike the multi path, the single record and the full request
                                // params are also passed on as extras.
                                startActivity(new Intent(PaymentCarrierNoV2Activity.this, PaymentWebActivity.class)
                                        .putExtra("type", bundle.getString("type"))
                                        .putExtra("orderNo", orderNo)
                                        .putExtra("sendSeqNo", sendSeqNo)
                                        .putExtra("totalAmount", totalAmount)
                                        .putExtra("url", getResources().getString(R.string.host_url) + "pay/page")
                                        .putExtra("title", "信用卡繳費")
                                        .putExtra("fillWidth", "true")
                                        .putExtra("data", dataMap)
                                        .putExtra("params", params)
                                        .putExtra("payList", payList));


                            } else {
                                globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this, result.get("message").toString());
                            }

                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNoV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        progress_dialog.dismiss();
                        payment_btn.setEnabled(true);
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                        payment_btn.setEnabled(true);
                    }
                });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on either container layout hide the keyboard; returning false lets the view keep
        // handling the event.
        switch (v.getId()) {
            case R.id.input_layout:
            case R.id.root_layout:
                //close keyboard
                globalVariable.hideKeyboard(v);
                break;
        }
        return false;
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
}
