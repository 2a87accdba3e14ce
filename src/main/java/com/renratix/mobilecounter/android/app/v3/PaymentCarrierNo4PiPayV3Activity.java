/*
 * Collects e-invoice carrier details before paying through an external wallet app, then hands off
 * to that app and reacts when control comes back. The carrier is either a phone barcode with an
 * optional business ID, or a donation code. onCreate reads the launching intent's extras, and
 * initViews parses them into a single case map (data) or a list of bills (payList) and decides
 * whether the business ID field is shown. onClick validates input, may check a code with the
 * server through verifyCode, then calls submitPayment, which picks the single-case or multi-bill
 * endpoint by the extras' type. A successful reply fills resultBundle and opens the wallet URL
 * returned by the server; when the activity later receives a new intent, handlePaymentResult reads
 * its URI and uses resultBundle to open the receipt screen or show a failure.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

public class PaymentCarrierNo4PiPayV3Activity extends BaseActivity
        implements android.view.View.OnClickListener, TextWatcher, android.view.View.OnTouchListener {

    public static final String TAG = "PaymentCarrierNo4PiPayV3Activity";
    public LinearLayout rootLayout, inputLayout;
    public GlobalVariable globalVariable;
    /**
     * Extras of the launching intent, set in onCreate; every submit path reads "type" from it, so
     * it must be non-null before initViews or any payment call runs.
     */
    public android.os.Bundle intentExtras;

    public FrameLayout tabButton1, tabButton2;
    public TextView tabTitle1, tabTitle2;
    public ImageView tabIcon1, tabIcon2;
    public View tabBackground1, tabBackground2;
    public LinearLayout tabZone1, tabZone2;
    public TextInputLayout phoneCodeLayout, invoiceLayout, givenCodeLayout;
    public ImageView backButton;
    public LinearLayout paymentButton;
    public TextView givenCodeButton;
    public CheckBox statusCheckBox;
    public EditText phoneCodeEditText, invoiceEditText, givenCodeEditText;
    public TextView invoiceNoteTextView;
    public Dialog loadingDialog;
    public int selectedTab = 0; //0:手機條碼統一編號 1:贈與碼
    /**
     * Single-case record taken from the "data" extra for the case, trial and trial-case types;
     * stays null on the multi-bill path, where payList is used instead.
     */
    public HashMap data;
    /**
     * Written by verifyCode when an "empNumber" check succeeds; nothing shown here reads it back.
     */
    public String verifiedEmpNumber = "";
    /**
     * Filled only after the server accepts a payment request, then read by handlePaymentResult
     * when the wallet app returns, so it carries order details across the hand-off.
     */
    public Bundle resultBundle = new Bundle();
    /**
     * Defaults that onCreate replaces with links looked up through globalVariable; the clickable
     * note spans read these fields at click time, so they open the replaced values.
     */
    public String serviceUrl = "https://www.piapp.com.tw/service_policy.html",
            privacyUrl = "https://www.piapp.com.tw/privacy_policy.html";
    /**
     * List of bill maps from the "payList" extra; each entry is expected to hold a "bussinessId"
     * key, and the list is sent as the body data of the multi-bill request.
     */
    public ArrayList payList;
    public String einvoiceUrl = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";

    /**
     * 提示安裝 Pi App
     */
    private void openInstallDialog(){
        //初始化 Dialog
        android.text.SpannableStringBuilder spannableStringBuilder = new android.text.SpannableStringBuilder();
        spannableStringBuilder.append("本服務需安裝「Pi拍錢包」app，點擊「確定」將前往下載，或按下「取消」改以其他繳費方式辦理。");
        // Colours characters 4 to 15 of the message green; the offsets are tied to the exact
        // wording appended above, so editing the text means recounting them.
        spannableStringBuilder.setSpan(new android.text.style.ForegroundColorSpan(PaymentCarrierNo4PiPayV3Activity.this.getResources().getColor(com.renratix.mobilecounter.R.color.default_green)),4,16, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableString = new SpannableString(spannableStringBuilder);
        // Not cancelable, so the user must pick one of the two buttons: one goes to the app store,
        // the other closes this screen.
        final AlertDialog alertDialog = new AlertDialog.Builder(this, com.renratix.mobilecounter.R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        // The dialog is shown before its window content is replaced, because an AlertDialog sets
        // up its own layout when first shown and would otherwise overwrite the custom view.
        alertDialog.show();
        View view = getLayoutInflater().inflate(com.renratix.mobilecounter.R.layout.layout_new_error_dialog_v3, null);
        alertDialog.getWindow().setContentView(view);
        ((TextView) view.findViewById(com.renratix.mobilecounter.R.id.msg_textView)).setText(spannableString);

        LinearLayout ok_btn = (LinearLayout) view.findViewById(com.renratix.mobilecounter.R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳到google play下載Pi App
                alertDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market URI opens the app store listing for the wallet package; CLEAR_TOP
                // with SINGLE_TOP reuses an existing matching activity instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse("market://details?id=tw.com.pchome.android.pi"));
                PaymentCarrierNo4PiPayV3Activity.this.startActivity(intent);
            }
        });

        LinearLayout close_btn = (LinearLayout) view.findViewById(com.renratix.mobilecounter.R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Declining the install leaves this payment screen entirely, since no payment can
                // proceed without the wallet app.
                finish();
            }
        });
        close_btn.setVisibility(View.VISIBLE);
    }

    //密碼驗證
    private void showPasswordVerifyDialog(){
        // Built only when the isTesting resource flag is true (see onCreate); full-screen,
        // translucent and not cancelable, so the form is blocked until the check passes or the
        // user backs out.
        Dialog verifyDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        verifyDialog.setContentView(com.renratix.mobilecounter.R.layout.layout_passwd_verify_dialog);
        verifyDialog.setCancelable(false);

        final EditText passwd = (EditText) verifyDialog.findViewById(com.renratix.mobilecounter.R.id.begin_text);

        //關閉按鈕的監聽器
        LinearLayout closeBtn = (LinearLayout) verifyDialog.findViewById(com.renratix.mobilecounter.R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyDialog.dismiss();
                finish(); //退回上一頁
            }
        });

        //確定按鈕的監聽器
        LinearLayout okBtn = (LinearLayout) verifyDialog.findViewById(com.renratix.mobilecounter.R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String verifyPassword = passwd.getText().toString();
                // The entered text is compared with a value read from encrypted preferences; a
                // mismatch keeps the dialog open and only shows an error, so the user can retry.
                final String password = globalVariable.getEncryptedPreference("mmMypword",PaymentCarrierNo4PiPayV3Activity.this,true);
                if(password.equals(verifyPassword)) {
                    verifyDialog.dismiss();
                } else {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this,"密碼驗證錯誤");
                }
            }
        });

        // Show the dialog
        verifyDialog.show();
    }

    private void initViews() {
        // The application object doubles as the shared GlobalVariable; it must be set before
        // anything below uses its helpers.
        globalVariable = (GlobalVariable) getApplicationContext();
        // Created before the text watcher is attached further down, because setting a locked
        // business ID can trigger verifyCode, which shows this dialog.
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        rootLayout = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.root_layout);
        rootLayout.setOnTouchListener(this);
        inputLayout = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.input_layout);
        // Installs touch handling on the children of the input area as well, alongside the root
        // layout's own listener, so tapping outside a field can hide the keyboard.
        globalVariable.attachTouchListenerRecursive(inputLayout);
        //處理統一編號顯示
        HashMap<String,String> bussinessSet = new HashMap<>();
        // bussinessSet collects the business IDs involved: keys "1" and "2" hold up to two
        // distinct IDs, and "-1" marks that some record has none. Case reads "bussinessId"; trial
        // and trial-case read "employerId". Any other type falls to the payList branch, and with
        // no payList the set stays empty.
        if (this.intentExtras != null && "case".equals(this.intentExtras.getString("type"))) {
            //單戶預繳解析統編
            data = (HashMap) this.intentExtras.getSerializable("data");
            // An empty ID records "-1" rather than an ID, which later forces the business ID field
            // to be hidden.
            String bussinesid = data.get("bussinessId").toString();
            if(!bussinesid.equals(""))
                bussinessSet.put("1",bussinesid);
            else
                bussinessSet.put("-1","1"); //無統編需求
        } else if (this.intentExtras != null && "trial".equals(this.intentExtras.getString("type"))) {
            //單戶試辦解析統編
            data = (HashMap) this.intentExtras.getSerializable("data");
            String bussinesid = data.get("employerId").toString();
            if(!bussinesid.equals(""))
                bussinessSet.put("1",bussinesid);
            else
                bussinessSet.put("-1","1"); //無統編需求
        } else if(this.intentExtras != null && "trial-case".equals(this.intentExtras.getString("type"))){
            //單戶試辦轉正式
            data = (HashMap) this.intentExtras.getSerializable("data");
            String bussinesid = data.get("employerId").toString();
            if(!bussinesid.equals(""))
                bussinessSet.put("1",bussinesid);
            else
                bussinessSet.put("-1","1");
        } else if (this.intentExtras != null && this.intentExtras.getSerializable("payList") != null ) {
            payList = (ArrayList) this.intentExtras.getSerializable("payList");
            //確認繳款單中統編數量候顯示與否
            for (int i = 0; i < payList.size(); i++) {
                HashMap singleData = (HashMap) payList.get(i);
                String bussinesid = singleData.get("bussinessId").toString();
                if(!bussinesid.equals("")){
                    // A different ID goes under "2" only when "1" is already taken by another
                    // value; a repeat of the same ID just rewrites "1".
                    if(bussinessSet.containsKey("1") && !bussinessSet.get("1").equals(bussinesid))
                        bussinessSet.put("2",bussinesid);
                    else
                        bussinessSet.put("1",bussinesid);
                }else{
                    bussinessSet.put("-1","1"); //無統編需求
                }
            }
        }
        // get view
        tabButton1 = (FrameLayout) findViewById(com.renratix.mobilecounter.R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = (FrameLayout) findViewById(com.renratix.mobilecounter.R.id.tab_btn2);
        tabButton2.setOnClickListener(this);
        tabTitle1 = (TextView) findViewById(com.renratix.mobilecounter.R.id.tab_textView1);
        tabTitle2 = (TextView) findViewById(com.renratix.mobilecounter.R.id.tab_textView2);
        tabIcon1 = (ImageView) findViewById(com.renratix.mobilecounter.R.id.tab_icon1);
        tabIcon2 = (ImageView) findViewById(com.renratix.mobilecounter.R.id.tab_icon2);
        tabBackground1 = findViewById(com.renratix.mobilecounter.R.id.tab_bg1);
        tabBackground2 = findViewById(com.renratix.mobilecounter.R.id.tab_bg2);
        tabZone1 = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.tab_zone1);
        tabZone2 = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.tab_zone2);
        phoneCodeLayout = (TextInputLayout) findViewById(com.renratix.mobilecounter.R.id.til_phone_code);
        invoiceLayout = (TextInputLayout) findViewById(com.renratix.mobilecounter.R.id.til_invoice);
        givenCodeLayout = (TextInputLayout) findViewById(com.renratix.mobilecounter.R.id.til_givenCode);
        backButton = (ImageView) findViewById(com.renratix.mobilecounter.R.id.back_btn);
        backButton.setOnClickListener(this);
        paymentButton = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.payment_btn);
        paymentButton.setOnClickListener(this);
        givenCodeButton = (TextView) findViewById(com.renratix.mobilecounter.R.id.givenCode_btn);
        givenCodeButton.setPaintFlags(givenCodeButton.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        givenCodeButton.setOnClickListener(this);
        statusCheckBox = (CheckBox) findViewById(com.renratix.mobilecounter.R.id.status_checkbox);
        phoneCodeEditText = (EditText) findViewById(com.renratix.mobilecounter.R.id.phone_code_editText);
        invoiceEditText = (EditText) findViewById(com.renratix.mobilecounter.R.id.invoice_editText);
        givenCodeEditText = (EditText) findViewById(com.renratix.mobilecounter.R.id.givenCode_editText);
        //依據後台會員資訊填入手機條碼。有就顯示，沒有則為空
        String userCode = globalVariable.getStringPreference("personal_einvoice_code",this);
        phoneCodeEditText.setText((userCode==null||"".equals(userCode)?"":userCode));
        phoneCodeLayout.setEndIconVisible(false);

        // Attached before the invoice field may be filled below, so the programmatic setText also
        // fires afterTextChanged and sends a server check for the locked ID.
        invoiceEditText.addTextChangedListener(this);
        // note textView
        setupNoteViews(); //設定須知顯示
        invoiceNoteTextView = findViewById(com.renratix.mobilecounter.R.id.invoice_note_textView);
        // Only one real ID and no record without an ID lets the field be shown, filled and
        // disabled. An empty set, two IDs, or any "-1" hides it, so the payment then sends an
        // empty business ID.
        if(bussinessSet.size() == 1 && !bussinessSet.containsKey("-1")){ //單一編號且編號需求
            invoiceEditText.setText(bussinessSet.get("1"));
            invoiceEditText.setEnabled(false);
            invoiceLayout.setEndIconVisible(false);//鎖定無法編輯
        }else{//無需統一編號或多個編號
            invoiceLayout.setVisibility(View.GONE);//隱藏統一編號欄位
        }
    }

    private void submitCasePayment() {
        // Shown before building the request; the callbacks below dismiss it and re-enable the
        // button that submitPayment disabled.
        loadingDialog.show();
        // 參數的儲存設定
        final String api = "api/pay/pipay/case";
        // The two tabs fill the same keys. Tab 0 sends carrierType "1" with a phone code or "0"
        // without one, plus the business ID field. Tab 1 sends "2" with a donation code or "0"
        // without one, and always an empty business ID.
        HashMap parame = new HashMap();
        parame.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", PaymentCarrierNo4PiPayV3Activity.this, true));
        parame.put("deviceId", globalVariable.getAndroidId());
        if (selectedTab == 0) {
            parame.put("carrierType", (!phoneCodeEditText.getText().toString().equals("") ? "1" : "0"));
            parame.put("carrierNo", phoneCodeEditText.getText().toString());
            parame.put("bussinessId", invoiceEditText.getText().toString());
        } else {
            parame.put("carrierType", (!givenCodeEditText.getText().toString().equals("") ? "2" : "0"));
            parame.put("carrierNo", givenCodeEditText.getText().toString());
            parame.put("bussinessId", "");
        }
        // May be null if the case map was never set; this path is only reached for the case, trial
        // and trial-case types, which set it in initViews.
        parame.put("data", data);
        // Trial types also forward the "paymentInfo" extra unchanged; plain case requests omit
        // that key.
        if("trial".equals(this.intentExtras.getString("type")) || "trial-case".equals(this.intentExtras.getString("type"))){
            HashMap paymentInfo =  (HashMap) this.intentExtras.getSerializable("paymentInfo");
            parame.put("paymentInfo",paymentInfo);
        }
        new RequestTask().execute("POST", api, globalVariable.getStringPreference("access_token",PaymentCarrierNo4PiPayV3Activity.this), parame, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map result) {
                try {
                    // code 1 means accepted. Any other code shows the server's message. A missing
                    // key or a cast failure on the reply lands in the catch and shows a generic
                    // error title instead.
                    int code = (int) result.get("code");
                    if (code == 1) {
                        HashMap all_result = (HashMap) result.get("data");
                        final String orderNo = all_result.get("orderNo").toString();
                        final String sendSeqNo = all_result.get("sendSeqNo").toString();
                        final int totalAmount = (int) all_result.get("totalAmount");

                        // Replaced only on success, so an earlier failed attempt cannot leave
                        // stale order details for handlePaymentResult. The request params are
                        // stored too, because the trial receipt flow needs them.
                        resultBundle = new android.os.Bundle();
                        resultBundle.putString("type", PaymentCarrierNo4PiPayV3Activity.this.intentExtras.getString("type"));
                        resultBundle.putString("orderNo", orderNo);
                        resultBundle.putString("sendSeqNo", sendSeqNo);
                        resultBundle.putInt("totalAmount", totalAmount);
                        resultBundle.putString("url", getResources().getString(R.string.host_url) + "pay/page");
                        resultBundle.putString("title", "Pi拍錢包繳費");
                        resultBundle.putString("fillWidth", "true");
                        resultBundle.putSerializable("data", data);
                        resultBundle.putSerializable("params", parame);
                        resultBundle.putSerializable("payList", payList);

                        // The server returns a URL for the wallet app. If no installed app can
                        // handle it, startActivity throws ActivityNotFoundException and the
                        // install prompt is shown instead.
                        String pipayAndroidUrl = all_result.get("pipayAndroidUrl").toString();
                        Intent openMyUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(pipayAndroidUrl));
                        try {
                            startActivity(openMyUrl);  // Success
                        } catch (ActivityNotFoundException e) {
                            openInstallDialog();
                        }

                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this, result.get("message").toString());

                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Runs after success, failure and exception alike, so the button is always usable
                // again once a reply arrives.
                loadingDialog.dismiss();
                paymentButton.setEnabled(true);
            }

            @Override
            public void loginTimeOut(Map result) {
                // On a login timeout nothing else happens here beyond restoring the dialog and
                // button state.
                loadingDialog.dismiss();
                paymentButton.setEnabled(true);
            }
        });
    }

    private void submitMultiPayment() {
        loadingDialog.show();
        // 參數的儲存設定
        final String api = "api/pay/pipay/multi";
        HashMap parame = new HashMap();
        parame.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", PaymentCarrierNo4PiPayV3Activity.this, true));
        parame.put("deviceId", globalVariable.getAndroidId());
        // Unlike the single-case request, no carrierType is sent here; the server gets only the
        // code and business ID.
        if (selectedTab == 0) {
            parame.put("carrierNo", phoneCodeEditText.getText().toString());
            parame.put("bussinessId", invoiceEditText.getText().toString());
        } else {
            parame.put("carrierNo", givenCodeEditText.getText().toString());
            parame.put("bussinessId", "");
        }
        // Prepaid requests that carry an application number pass it through; other types omit the
        // key.
        if(this.intentExtras != null && "prepaid".equals(this.intentExtras.getString("type")) && this.intentExtras.containsKey("applNo")){
            parame.put("applNo",this.intentExtras.getString("applNo"));
        }
        // The whole bill list is sent as data; the case map is not used on this path.
        parame.put("data", payList);
        new RequestTask().execute("POST", api, globalVariable.getStringPreference("access_token",PaymentCarrierNo4PiPayV3Activity.this), parame, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1 ) {
                        HashMap all_result = (HashMap) result.get("data");
                        final String orderNo = all_result.get("orderNo").toString();
                        final String sendSeqNo = all_result.get("sendSeqNo").toString();
                        final int totalAmount = (int) all_result.get("totalAmount");
                        resultBundle = new android.os.Bundle();
                        resultBundle.putString("type", PaymentCarrierNo4PiPayV3Activity.this.intentExtras.getString("type"));
                        resultBundle.putString("orderNo", orderNo);
                        resultBundle.putString("sendSeqNo", sendSeqNo);
                        resultBundle.putInt("totalAmount", totalAmount);
                        resultBundle.putString("url", getResources().getString(R.string.host_url) + "pay/page");
                        resultBundle.putString("title", "Pi拍錢包繳費");
                        resultBundle.putString("fillWidth", "true");
                        // Only the bill list is saved with the order details; handlePaymentResult
                        // reads data and params just for trial types, which never reach this
                        // method.
                        resultBundle.putSerializable("payList", payList);

                        String pipayAndroidUrl = all_result.get("pipayAndroidUrl").toString();
                        Intent openMyUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(pipayAndroidUrl));
                        try {
                            startActivity(openMyUrl);  // Success
                        } catch (ActivityNotFoundException e) {
                            openInstallDialog();
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
                paymentButton.setEnabled(true);
            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
                paymentButton.setEnabled(true);
            }
        });
    }


    private void submitPayment() {
        // Disabled to block repeat submissions while a request is pending; each request callback
        // re-enables it.
        paymentButton.setEnabled(false);
        // These three types post to the single-case endpoint; every other type, including a
        // missing one, uses the multi-bill endpoint, which relies on payList.
        if ("case".equals(PaymentCarrierNo4PiPayV3Activity.this.intentExtras.getString("type"))
                || "trial".equals(PaymentCarrierNo4PiPayV3Activity.this.intentExtras.getString("type"))
                || "trial-case".equals(PaymentCarrierNo4PiPayV3Activity.this.intentExtras.getString("type"))
        ) { //單戶預繳送出
            PaymentCarrierNo4PiPayV3Activity.this.submitCasePayment();
        } else {    //多戶預繳送出
            PaymentCarrierNo4PiPayV3Activity.this.submitMultiPayment();
        }
    }

    private void handlePaymentResult(android.content.Intent intent) {
        android.net.Uri uri = intent.getData();
        if (uri != null) {
            // Any value other than "success", including a missing parameter, is treated as a
            // failed payment. An intent with no URI is ignored.
            String pi_status = uri.getQueryParameter("pi_status");
            if("success".equals(pi_status)){
                // Read from the bundle saved when the request succeeded, not from the incoming
                // intent.
                String type = this.resultBundle.getString("type"),
                        orderNo = resultBundle.getString("orderNo");
                android.content.Intent successIntent = new android.content.Intent(PaymentCarrierNo4PiPayV3Activity.this, ReceiptSuccessV3Activity.class);
                //添加試辦資料
                if("trial".equals(type) || "trial-case".equals(type)){
                    HashMap data = (HashMap) this.resultBundle.getSerializable("data");
                    HashMap params = (HashMap) this.resultBundle.getSerializable("params");
                    successIntent.putExtra("data", data);
                    successIntent.putExtra("params", params);
                    successIntent.putExtras(resultBundle);
                }
                // Set last, so these values override any same-named keys copied from the bundle
                // above.
                successIntent.putExtra("type",type).putExtra("orderNo",orderNo).putExtra("message","交易成功");
                startActivity(successIntent);
            }else{
                globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this, "支付失敗");
            }

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The return from the wallet app arrives here as a new intent to this running activity,
        // rather than through onCreate.
        super.onNewIntent(intent);
        if (intent != null) {
            handlePaymentResult(intent);
        }
    }


    private void setupNoteViews() {
        // Each note string in the array maps to a TextView found by its built resource name,
        // note1_textView, note2_textView and so on; the layout must define one per entry or
        // findViewById returns null.
        final String[] n = getResources().getStringArray(com.renratix.mobilecounter.R.array.payment_pipay_note);
        for (int index = 0; index < n.length; ++index) {
            TextView noteTextView = (TextView) findViewById(getResources().getIdentifier("note"+(index + 1)+"_textView", "id", getPackageName()));
            String str = n[index];
            // Only the second note carries links. Characters 8 to 12 open serviceUrl and 23 to 27
            // open privacyUrl, each drawn 1.2 times larger, so those offsets must follow the
            // wording of that string.
            if(index == 1){
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(str);
                ClickableSpan click_serviceUrl = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(serviceUrl));
                        startActivity(intent);
                    }
                    @Override
                    public void updateDrawState(android.text.TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(PaymentCarrierNo4PiPayV3Activity.this.getResources().getColor(com.renratix.mobilecounter.R.color.default_green));//设置文字颜色
                    }
                };
                ClickableSpan click_privacyUrl = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(privacyUrl));
                        startActivity(intent);
                    }
                    @Override
                    public void updateDrawState(android.text.TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(PaymentCarrierNo4PiPayV3Activity.this.getResources().getColor(com.renratix.mobilecounter.R.color.default_green));//设置文字颜色
                    }
                };
                spannableStringBuilder.setSpan(click_serviceUrl,8,13, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new android.text.style.RelativeSizeSpan(1.2f),8,13, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableStringBuilder.setSpan(click_privacyUrl,23,28, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new android.text.style.RelativeSizeSpan(1.2f),23,28, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString spannableString = new SpannableString(spannableStringBuilder);
                // OrderSpan receives the 1-based position of the note, for example 2 for this
                // second entry, and covers the whole text.
                spannableString.setSpan(new OrderSpan(index + 1), 0, spannableStringBuilder.length(), android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(spannableString);
                //開啟鏈接
                noteTextView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            }else{
                // Plain notes get only the numbering span and no click handling.
                SpannableString spannableString = new SpannableString(str);
                spannableString.setSpan(new OrderSpan(index + 1), 0, str.length(), android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(spannableString);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // --------------------->填寫前置資料處理<---------------------
// get data from intent
        intentExtras = this.getIntent().getExtras();
        // Without extras the screen cannot tell what to pay for. globalVariable is still set
        // before returning, because onResume dereferences it even when onCreate exits early.
        if (intentExtras == null) {
            // error
            globalVariable = (GlobalVariable) getApplicationContext();
            GlobalVariable.showErrorDialog(this, "資料讀取錯誤", true);
            return;
        }
        // --------------------->填寫前置資料處理結束<---------------------
        // ui
        setContentView(com.renratix.mobilecounter.R.layout.activity_payment_carrierno_pipay_v3);
        // Must come after setContentView, since initViews looks up views in this layout.
        this.initViews();
        if(getResources().getBoolean(R.bool.isTesting))
            showPasswordVerifyDialog();

        // Done after initViews, but the note links read these fields only when clicked, so they
        // still open the updated values.
        serviceUrl = ""+globalVariable.getWebLink(this,"125");
        privacyUrl = ""+globalVariable.getWebLink(this,"126");
        globalVariable.logFunctionEvent(this, "Y", "繳費", "繳費-PI 錢包");
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity as the current context and adds it to the shared list on every
        // resume.
        globalVariable.activityContext = this;
        globalVariable.dialogActivities.add(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.renratix.mobilecounter.R.id.back_btn:
                finish();
                break;
            case com.renratix.mobilecounter.R.id.payment_btn:
                // Checks run in order: the consent checkbox, then the active tab's fields, so only
                // the first problem found is reported.
                if (!statusCheckBox.isChecked())
                    globalVariable.showSimpleErrorDialog(this, "未勾選Pi拍錢包繳費說明");
                else if (selectedTab == 0) {
                    // An empty business ID is allowed; a non-empty one must pass the 8-character
                    // checksum test before anything is sent.
                    if (!invoiceEditText.getText().toString().matches("") && !InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                        globalVariable.showInputErrorWithFocus(invoiceLayout, "統一編號錯誤");
                        break;
                    }
                    // With no phone code on tab 0, payment is submitted directly. A code must
                    // first pass the format check; a format error stops here.
                    if (!phoneCodeEditText.getText().toString().matches("")) {
                        if (InputValidator.isSlashCodeLoose(phoneCodeEditText.getText().toString())) {
                            //判斷是否為會員資訊中手機條碼，是則直接進行支付，否則先驗證
                            String userCode = globalVariable.getStringPreference("personal_einvoice_code",this);
                            // A code equal to the stored member code is trusted as is. Any other
                            // code is checked by the server first, and verifyCode submits only
                            // when the reply says it is valid.
                            if(phoneCodeEditText.getText().toString().equals(userCode)){
                                submitPayment();
                            }else{
                                verifyCode("einvoiceCode", phoneCodeEditText.getText().toString(), true);
                            }
                        } else {
                            globalVariable.showInputErrorWithFocus(phoneCodeLayout, "手機條碼格式錯誤");
                            break;
                        }
                    } else if ( invoiceEditText.getText().toString().matches("") || phoneCodeEditText.getText().toString().matches("")) {
                        submitPayment();
                    }
                } else {
                    //進行驗證，驗證完畢才開始與主機聯繫進行送出
                    if (!givenCodeEditText.getText().toString().matches("")) {
                        verifyCode("donationCode",givenCodeEditText.getText().toString(), true);
                    } else {
                        submitPayment();
                    }

                }
                break;
            case com.renratix.mobilecounter.R.id.tab_btn1:
                // Only selectedTab decides which fields the submit methods read; the rest of this
                // branch swaps colours, backgrounds, icons and visible zones between the two tabs.
                selectedTab = 0;
                tabTitle1.setTextColor(getResources().getColor(com.renratix.mobilecounter.R.color.text_dark));
                tabTitle2.setTextColor(getResources().getColor(com.renratix.mobilecounter.R.color.text_555555));
                tabBackground1.setBackgroundResource(com.renratix.mobilecounter.R.drawable.tab_normal_white_shape_v3);
                tabBackground2.setBackgroundResource(com.renratix.mobilecounter.R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabZone1.setVisibility(View.VISIBLE);
                tabZone2.setVisibility(View.GONE);
                break;
            case com.renratix.mobilecounter.R.id.tab_btn2:
                selectedTab = 1;
                tabTitle2.setTextColor(getResources().getColor(com.renratix.mobilecounter.R.color.text_dark));
                tabTitle1.setTextColor(getResources().getColor(com.renratix.mobilecounter.R.color.text_555555));
                tabBackground2.setBackgroundResource(com.renratix.mobilecounter.R.drawable.tab_normal_white_shape_v3);
                tabBackground1.setBackgroundResource(com.renratix.mobilecounter.R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabZone2.setVisibility(View.VISIBLE);
                tabZone1.setVisibility(View.GONE);
                break;
            // Opens the external e-invoice lookup page in a browser; nothing here reads back a
            // result.
            case com.renratix.mobilecounter.R.id.givenCode_btn:
                startActivity(new android.content.Intent(Intent.ACTION_VIEW, android.net.Uri.parse(einvoiceUrl)));
                break;
        }
    }

    /**
     * 驗證載具資料
     *
     * @param codeType 載具類型
     * @param code     要驗證的代碼
     * @param doPay    驗證成功後是否送出繳費
     */
    private void verifyCode(String codeType, String code, boolean doPay) {
        // Shown for the duration of the check and dismissed in both callbacks.
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("codeType", codeType);
        new RequestTask().execute("POST", "member/verifyEinvoice", globalVariable.getStringPreference("access_token",PaymentCarrierNo4PiPayV3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map result) {
                try {
                    // A reply is accepted only when code is 1 and data is boolean true; a false
                    // result or another code shows the server message, and a bad reply shows the
                    // generic error.
                    if ((int) result.get("code") == 1) {
                        boolean isValid = (boolean) result.get("data");
                        if (isValid) {
                            // Called from onClick with doPay true and from verifyInvoiceNumber
                            // with false, so a business ID check alone never submits a payment.
                            if (doPay) submitPayment();
                            //確認已成功，將填寫的值取出，準備提交
                            if ("empNumber".equals(codeType))
                                verifiedEmpNumber = code; //儲存統一編號
                        } else
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this, result.get("message").toString());
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this, result.get("message").toString());
                    }

                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4PiPayV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after submitPayment may have started its own request on the same dialog, so
                // this dismiss also applies while that request is pending.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Fires on every edit of the business ID field, including the setText in initViews.
     */
    @Override
    public void afterTextChanged(Editable s) {
        //檢查統編是否需要驗證
        verifyInvoiceNumber();
    }

    private void verifyInvoiceNumber() {
        // Acts only once the text is exactly 8 characters long. For example, typing the eighth
        // digit triggers a check, and a ninth digit skips it. A failed checksum only shows a field
        // error; a pass sends an "empNumber" check without paying.
        if (!invoiceEditText.getText().toString().matches("") && invoiceEditText.getText().toString().length() == 8) {
            if (InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                verifyCode("empNumber", invoiceEditText.getText().toString(), false);
            } else {
                globalVariable.showInputErrorWithFocus(invoiceLayout, "統一編號錯誤");
            }
        }
    }

    /**
     * touch to hidekeyboard
     *
     * @param v     mLayout
     * @param event event
     * @return false
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case com.renratix.mobilecounter.R.id.input_layout:
            case com.renratix.mobilecounter.R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs
        // after the keyboard is hidden.
        return false;
    }
}
