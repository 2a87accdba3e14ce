/*
 * Runs a payment screen that collects invoice carrier details and then opens a payment URL
 * supplied by the server. onCreate reads the launching extras, and initViews uses them to decide
 * whether requestData (types case, trial, trial-case) or payList holds the bill data, and whether
 * the business ID field is prefilled. The pay button checks the active tab's inputs, may first
 * confirm a code through verifyEinvoice, and then pay() posts to one of two endpoints. A
 * successful reply stores the order number, fills resultBundle and opens the returned URL. When a
 * later intent with a data Uri reaches onNewIntent, resultBundle supplies the receipt screen's
 * extras, so a submit call must succeed before that return arrives.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.annotation.SuppressLint;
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
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * Acts as its own click, text-change and touch listener, so each handler below switches on the
 * view id or serves the single EditText it is attached to.
 */
public class PaymentCarrierNo4JkoV3Activity extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnTouchListener {
    public static final String TAG = "PaymentCarrierNo4JkoV3Activity";
    /**
     * Created in initViews; it is shown while each request runs and dismissed in that request's
     * callbacks.
     */
    public Dialog loadingDialog;
    /**
     * Launch extras read in onCreate; every branch after the null check in onCreate relies on them
     * being present.
     */
    public Bundle intentBundle;
    /**
     * Application object cast in initViews, or in onCreate when there are no extras; every
     * preference, dialog and keyboard helper goes through it.
     */
    public GlobalVariable globalVariable;
    //元件-----------------------------------
    public FrameLayout tabBtn1, tabBtn2;
    /**
     * tabTextView1/2 and tabIcon1/2 are restyled together in onClick, and only the icon of the
     * selected tab stays visible.
     */
    public TextView tabTextView1, tabTextView2, invoiceNoteTextView;
    public ImageView tabIcon1, tabIcon2, backBtn;
    public View tabBg1, tabBg2;
    /**
     * tabZone1 holds the phone code and business ID inputs, and tabZone2 holds the donation code
     * input; only one is visible at a time.
     */
    public LinearLayout rootLayout, inputLayout, tabZone1, tabZone2, paymentBtn;
    public CheckBox statusCheckbox;
    /**
     * phoneCodeEditText and invoiceEditText are read only when tabIndex is 0, and
     * givenCodeEditText only when it is 1.
     */
    public EditText phoneCodeEditText, invoiceEditText, givenCodeEditText;
    /**
     * The business ID layout is hidden in initViews unless exactly one business ID could be
     * prefilled.
     */
    public TextInputLayout tilPhoneCode, tilInvoice, tilGivenCode;
    public TextView givenCodeBtn;
    //var-----------------------------------
    public int tabIndex = 0;
    /**
     * Set only after the server confirms a business ID typed or prefilled in invoiceEditText.
     */
    public String verifiedEmpNumber = "";
    /**
     * These defaults are replaced in onCreate by the links that getWebLink returns for keys 106
     * and 110.
     */
    public String userRulesUrl = "https://www.jkopay.com/legals/user-rules.html", einvoiceUrl = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";
    //Var-----------------------------------
    public HashMap requestData;
    /**
     * Bill list for the other payment types, sent as "data" by submitMultiPayment; it stays null
     * when the extras carry no payList.
     */
    public ArrayList payList;
    /**
     * Filled on a successful submit and read in handleReturnIntent; it is a fresh empty bundle
     * until then, so a return before any submit passes null type and order number on to the
     * receipt screen.
     */
    public Bundle resultBundle = new Bundle();

    //Override function----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without extras the layout is never set and initViews never runs, so only the error
        // dialog is shown; the true argument is passed straight to showErrorDialog.
        super.onCreate(savedInstanceState);

        //Intent空的不給進頁面
        intentBundle = getIntent().getExtras();
        if (intentBundle == null) {
            // Assigned here because the else branch gets globalVariable from initViews, and
            // onResume needs it in both cases.
            globalVariable = ((GlobalVariable) this.getApplicationContext());
            GlobalVariable.showErrorDialog(this, "資料讀取錯誤", true);
        } else {
            setContentView(com.renratix.mobilecounter.R.layout.activity_payment_carrierno_jko_v3);

            // initViews must run before the lines below, because it assigns globalVariable, which
            // they all use.
            initViews();

            //測試顯示密碼驗證
            if (this.getResources().getBoolean(com.renratix.mobilecounter.R.bool.isTesting)) {
                // In testing builds a non-cancelable password dialog blocks the screen until the
                // stored password is entered or the screen is closed.
                showPasswordDialog();
            }

            //移除前頁的JKO預存資料
            globalVariable.removePreference("jko_orderNo", this);

            //網頁連結路徑
            userRulesUrl = "" + globalVariable.getWebLink(this, "106");
            // The empty-string concatenation turns a null link into the text "null" instead of
            // leaving the field null.
            einvoiceUrl = "" + globalVariable.getWebLink(this, "110");

            //log event
            globalVariable.logFunctionEvent(this, "Y", "繳費", "繳費-街口支付");
        }
    }

    /**
     * Registers this screen as the current dialog context each time it comes to the front, so
     * helper dialogs attach to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        globalVariable.activityContext = this;
        globalVariable.dialogActivities.add(this);
    }

    /**
     * A non-null intent is forwarded to handleReturnIntent, which acts only when it carries a data
     * Uri.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            handleReturnIntent(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Tabs only change tabIndex and visibility; the fields of a hidden tab keep their text,
        // but pay and the submit calls read only the fields of the selected tab.
        switch (v.getId()) {
            case com.renratix.mobilecounter.R.id.back_btn:
                PaymentCarrierNo4JkoV3Activity.this.finish();
                break;

            case com.renratix.mobilecounter.R.id.tab_btn1:
                // Tab 0 shows the phone code and business ID zone, highlights tab 1 and hides tab
                // 2's icon.
                tabIndex = 0;
                tabTextView1.setTextColor(getResources().getColor(com.renratix.mobilecounter.R.color.text_dark));
                tabTextView2.setTextColor(getResources().getColor(com.renratix.mobilecounter.R.color.text_555555));
                tabBg1.setBackgroundResource(com.renratix.mobilecounter.R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(com.renratix.mobilecounter.R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabZone1.setVisibility(View.VISIBLE);
                tabZone2.setVisibility(View.GONE);
                break;

            case com.renratix.mobilecounter.R.id.tab_btn2:
                // Tab 1 mirrors the branch above for the donation code zone.
                tabIndex = 1;
                tabTextView2.setTextColor(getResources().getColor(com.renratix.mobilecounter.R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(com.renratix.mobilecounter.R.color.text_555555));
                tabBg2.setBackgroundResource(com.renratix.mobilecounter.R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(com.renratix.mobilecounter.R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabZone2.setVisibility(View.VISIBLE);
                tabZone1.setVisibility(View.GONE);
                break;

            case com.renratix.mobilecounter.R.id.payment_btn:

                //是否勾選街口支付繳費說明
                if (!statusCheckbox.isChecked()) {
                    // Nothing is validated or sent until the notes checkbox is ticked.
                    globalVariable.showSimpleErrorDialog(this, "未勾選街口支付繳費說明");
                    return;
                }

                // An empty business ID is allowed; a non-empty one must pass isValidChecksum8
                // before any request goes out.
                if (tabIndex == 0) {
                    //發票驗證
                    if (!invoiceEditText.getText().toString().matches("") && !InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                        globalVariable.showInputErrorWithFocus(tilInvoice, "統一編號錯誤");
                        return;
                    }

                    //手機條碼驗證
                    if (!phoneCodeEditText.getText().toString().matches("")) {
                        //格式驗證
                        if (!InputValidator.isSlashCodeLoose(phoneCodeEditText.getText().toString())) {
                            // The format check runs before the saved-code comparison, so even the
                            // stored code must pass isSlashCodeLoose.
                            globalVariable.showInputErrorWithFocus(tilPhoneCode, "手機條碼格式錯誤");
                            return;
                        }

                        //如果不是平台理綁定過的手機條碼才會辨識
                        String savedPhoneCode = globalVariable.getStringPreference("personal_einvoice_code", PaymentCarrierNo4JkoV3Activity.this);
                        // A code equal to the one saved under personal_einvoice_code goes straight
                        // to payment; any other code is checked by the server first, and payment
                        // runs only if the server confirms it.
                        if (phoneCodeEditText.getText().toString().equals(savedPhoneCode)) {
                            pay();
                        } else {
                            verifyEinvoice("einvoiceCode", phoneCodeEditText.getText().toString(), true);
                        }
                        // Returning here means a non-empty phone code never reaches the checks
                        // below.
                        return;
                    }

                    //不做code驗證,可直接行到繳費
                    if (invoiceEditText.getText().toString().matches("") || phoneCodeEditText.getText().toString().matches("")) {
                        // Control only gets here with an empty phone code, so this condition holds
                        // and pay() runs with or without a business ID.
                        pay();
                        return;
                    }
                } else {
                    //捐贈碼驗證
                    if (!givenCodeEditText.getText().toString().matches("")) {
                        // With payAfterVerify true, payment starts only after the server confirms
                        // the donation code.
                        verifyEinvoice("donationCode", givenCodeEditText.getText().toString(), true);
                        return;
                    }
                    // An empty donation code pays at once, and submitCaseOrTrialPayment then sends
                    // carrierType "0".
                    pay();
                }
                break;

            case com.renratix.mobilecounter.R.id.givenCode_btn:
                // Opens the link resolved in onCreate through whatever app handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(einvoiceUrl)));
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Called on every edit, but validateInvoice acts only once the text is exactly eight
        // characters long.
        validateInvoice();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches on the root or input layout hide the soft keyboard.
        switch (view.getId()) {
            case com.renratix.mobilecounter.R.id.root_layout:
                globalVariable.hideKeyboard(view);
                break;
            case com.renratix.mobilecounter.R.id.input_layout:
                globalVariable.hideKeyboard(view);
                break;
        }
        // Returning false leaves the touch unconsumed, so child views and click handling still
        // receive it.
        return false;
    }

    //private function-----------------------------------------------------------------------------

    private void pay() {
        // The button stays disabled until the chosen submit call's onPostExecute or loginTimeOut
        // enables it again, which blocks a second submit while one is pending.
        paymentBtn.setEnabled(false);
        String type = intentBundle.getString("type");
        // Only these three types use the case endpoint; any other type, including a missing one,
        // goes to the multi endpoint with payList.
        if ("case".equals(type) || "trial".equals(type) || "trial-case".equals(type)) {
            submitCaseOrTrialPayment();
        } else {
            submitMultiPayment();
        }
    }

    //Jko OpenApp接收
    private void handleReturnIntent(Intent intent) {
        // Any intent with a data Uri counts as a completed payment here, and the Uri itself is not
        // examined further.
        Uri intentData = intent.getData();

        if (intentData != null) {
            // Type and order number come from the bundle the last successful submit built, not
            // from the incoming intent.
            String type = resultBundle.getString("type");
            String orderNo = resultBundle.getString("orderNo");
            Intent successIntent = new Intent(this, ReceiptSuccessV3Activity.class);

            //傳送到receipt
            if ("trial".equals(type) || "trial-case".equals(type)) {
                // Only the case endpoint puts "data" and "params" into resultBundle, so these
                // casts apply only to trial and trial-case returns.
                HashMap data = (HashMap) resultBundle.getSerializable("data");
                HashMap params = (HashMap) resultBundle.getSerializable("params");
                successIntent.putExtra("data", data);
                successIntent.putExtra("params", params);
                successIntent.putExtras(resultBundle);
            }

            // These extras are set after putExtras, so they override any same-named keys copied
            // from resultBundle.
            successIntent.putExtra("type", type)
                    .putExtra("orderNo", orderNo)
                    .putExtra("message", "交易成功");
            // This screen is not finished here, so it stays on the back stack under the receipt
            // screen.
            startActivity(successIntent);
        }
    }

    /**
     * Example: typing the eighth character triggers a checksum test. A failure shows an error on
     * tilInvoice, and a pass starts a server check with payAfterVerify false, which on success
     * records the ID in verifiedEmpNumber.
     */
    private void validateInvoice() {
        if (invoiceEditText.getText().toString().matches("") || invoiceEditText.getText().toString().length() != 8) {
            return;
        }

        //統一編號驗證
        if (!InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(tilInvoice, "統一編號錯誤");
        } else {
            verifyEinvoice("empNumber", invoiceEditText.getText().toString(), false);
        }
    }

    /**
     * Called only from onCreate with non-null extras, so the null checks on intentBundle below
     * always hold.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        //建立loadingBar----------------------------------------------------------
        globalVariable = ((GlobalVariable) this.getApplicationContext());
        // The existing (still null) field is passed in, and the returned dialog is stored for
        // later use.
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        //綁定xml物件-------------------------------------------------------------
        rootLayout = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.root_layout);
        rootLayout.setOnTouchListener(this);
        inputLayout = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.input_layout);
        // attachTouchListenerRecursive is applied to the whole input layout subtree, unlike
        // rootLayout, which gets this screen's own onTouch.
        globalVariable.attachTouchListenerRecursive(inputLayout);

        //取得繳款單各經營者的統一編號-----------------------------------------------
        HashMap invoiceInit = new HashMap();
        // invoiceInit collects business IDs by key: "1" for the first distinct one, "2" for a
        // later different one, and "-1" whenever an entry has an empty ID.
        String EmpNumber;
        // The case, trial and trial-case branches expect "data" to hold bussinessId or employerId;
        // a missing key throws on toString.
        if (intentBundle != null && "case".equals(intentBundle.getString("type"))) {
            //案件資料
            requestData = (HashMap) intentBundle.getSerializable("data");
            // Example: a case with bussinessId "A" gives {"1": "A"}, which prefills and locks the
            // field, while an empty ID gives {"-1": "1"}, which hides it.
            EmpNumber = requestData.get("bussinessId").toString();
            if (!EmpNumber.equals("")) {
                invoiceInit.put("1", EmpNumber);
            } else {
                invoiceInit.put("-1", "1");
            }
        } else if (intentBundle != null && "trial".equals(intentBundle.getString("type"))) {
            //試算資料
            requestData = (HashMap) intentBundle.getSerializable("data");
            EmpNumber = requestData.get("employerId").toString();
            if (!EmpNumber.equals("")) {
                invoiceInit.put("1", EmpNumber);
            } else {
                invoiceInit.put("-1", "1");
            }
        } else if (intentBundle != null && "trial-case".equals(intentBundle.getString("type"))) {
            //試算資料
            requestData = (HashMap) intentBundle.getSerializable("data");
            // trial-case uses employerId, as trial does, not bussinessId.
            EmpNumber = requestData.get("employerId").toString();
            if (!EmpNumber.equals("")) {
                invoiceInit.put("1", EmpNumber);
            } else {
                invoiceInit.put("-1", "1");
            }
        } else if (intentBundle != null && intentBundle.getSerializable("payList") != null) {
            //表單資料
            payList = (ArrayList) intentBundle.getSerializable("payList");
            // Example: IDs "A", "B", "A" give {"1": "A", "2": "B"}, and "A", "" gives {"1": "A",
            // "-1": "1"}; either way the size is 2, so the field is hidden. A third distinct ID
            // overwrites "2".
            for (int i = 0; i < payList.size(); i++) {
                EmpNumber = ((HashMap) payList.get(i)).get("bussinessId").toString();
                if (!EmpNumber.equals("")) {
                    if (invoiceInit.containsKey("1") && !((String) invoiceInit.get("1")).equals(EmpNumber)) {
                        invoiceInit.put("2", EmpNumber);
                    } else {
                        invoiceInit.put("1", EmpNumber);
                    }
                } else {
                    invoiceInit.put("-1", "1");
                }
            }
        }

        //Tab-----------------------------------------------------------
        tabBtn1 = (FrameLayout) findViewById(com.renratix.mobilecounter.R.id.tab_btn1);
        tabBtn1.setOnClickListener(this);
        tabBtn2 = (FrameLayout) findViewById(com.renratix.mobilecounter.R.id.tab_btn2);
        tabBtn2.setOnClickListener(this);
        tabTextView1 = (TextView) findViewById(com.renratix.mobilecounter.R.id.tab_textView1);
        tabTextView2 = (TextView) findViewById(com.renratix.mobilecounter.R.id.tab_textView2);
        tabIcon1 = (ImageView) findViewById(com.renratix.mobilecounter.R.id.tab_icon1);
        tabIcon2 = (ImageView) findViewById(com.renratix.mobilecounter.R.id.tab_icon2);
        tabBg1 = findViewById(com.renratix.mobilecounter.R.id.tab_bg1);
        tabBg2 = findViewById(com.renratix.mobilecounter.R.id.tab_bg2);
        tabZone1 = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.tab_zone1);
        tabZone2 = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.tab_zone2);

        tilPhoneCode = (TextInputLayout) findViewById(com.renratix.mobilecounter.R.id.til_phone_code);
        tilInvoice = (TextInputLayout) findViewById(com.renratix.mobilecounter.R.id.til_invoice);
        tilGivenCode = (TextInputLayout) findViewById(com.renratix.mobilecounter.R.id.til_givenCode);

        //Btn-----------------------------------------------------------
        backBtn = (ImageView) findViewById(com.renratix.mobilecounter.R.id.back_btn);
        backBtn.setOnClickListener(this);
        paymentBtn = (LinearLayout) findViewById(com.renratix.mobilecounter.R.id.payment_btn);
        paymentBtn.setOnClickListener(this);
        givenCodeBtn = (TextView) findViewById(com.renratix.mobilecounter.R.id.givenCode_btn);
        // Adds the underline flag while keeping the TextView's other paint flags.
        givenCodeBtn.setPaintFlags(givenCodeBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); //底線
        givenCodeBtn.setOnClickListener(this);

        //Checkbox----------------------------------------------------------
        statusCheckbox = (CheckBox) findViewById(com.renratix.mobilecounter.R.id.status_checkbox);

        //EditText-----------------------------------------------------------
        phoneCodeEditText = (EditText) findViewById(com.renratix.mobilecounter.R.id.phone_code_editText);
        invoiceEditText = (EditText) findViewById(com.renratix.mobilecounter.R.id.invoice_editText);
        givenCodeEditText = (EditText) findViewById(com.renratix.mobilecounter.R.id.givenCode_editText);

        //填上狀預存的手機條碼
        String savedPhoneCode = globalVariable.getStringPreference("personal_einvoice_code", PaymentCarrierNo4JkoV3Activity.this);
        // A null or empty saved code leaves the field empty; otherwise the code is prefilled, so
        // an unchanged code skips server verification in onClick.
        phoneCodeEditText.setText(savedPhoneCode != null && !"".equals(savedPhoneCode) ? savedPhoneCode : "");
        tilPhoneCode.setEndIconVisible(false);
        // The listener is attached before the prefill below, so setting an eight-character
        // business ID there already triggers validateInvoice and its server check.
        invoiceEditText.addTextChangedListener(this);


        //Text-----------------------------------------------------------
        setupNoteTexts();

        //取得統編
        invoiceNoteTextView = (TextView) findViewById(com.renratix.mobilecounter.R.id.invoice_note_textView);
        // Prefill happens only when the single entry is key "1", meaning every bill shares one
        // non-empty ID; the locked field is still sent as bussinessId by the submit calls.
        if (invoiceInit.size() == 1 && !invoiceInit.containsKey("-1")) {
            invoiceEditText.setText((String) invoiceInit.get("1"));
            invoiceEditText.setEnabled(false);
            tilInvoice.setEndIconVisible(false);
        } else {
            // Once the layout is hidden the field stays empty, so both submit calls send an empty
            // bussinessId on tab 0.
            tilInvoice.setVisibility(View.GONE);
        }
    }


    //call api use for one or more-----------------------------------------------------------
    private void submitMultiPayment() {
        //連線中
        loadingDialog.show();

        //組合body
        HashMap params = new HashMap();
        // Sends the phone number held in encrypted preferences, the device id, the carrier fields
        // of the selected tab and payList, without carrierType; the donation tab sends an empty
        // bussinessId.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", PaymentCarrierNo4JkoV3Activity.this, true));
        params.put("deviceId", globalVariable.getAndroidId());

        if (tabIndex == 0) {
            //手機條碼
            params.put("carrierNo", phoneCodeEditText.getText().toString());
            params.put("bussinessId", invoiceEditText.getText().toString());
        } else {
            //捐贈碼
            params.put("carrierNo", givenCodeEditText.getText().toString());
            params.put("bussinessId", "");
        }

        // applNo is added only for the prepaid type and only when the extras contain it.
        if (intentBundle != null && "prepaid".equals(intentBundle.getString("type"))) {
            //表單的預繳ApplNo
            if (intentBundle.containsKey("applNo")) {
                params.put("applNo", intentBundle.getString("applNo"));
            }
        }

        //繳費的資料(表單)
        params.put("data", payList);

        //連線--------------------------------------------------------
        new RequestTask().execute("POST", "api/pay/jko/multi",
                globalVariable.getStringPreference("access_token", PaymentCarrierNo4JkoV3Activity.this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    // Runs after the request; every path ends with the dialog dismissed and the
                    // pay button enabled again, including exceptions.
                    @Override
                    public void onPostExecute(Map responseMap) {
                        try {
                            // A missing or non-Integer code, or a reply without data, orderNo or
                            // jkoPaymentUrl, throws and falls into the generic error dialog below.
                            if (((Integer) responseMap.get("code")).intValue() == 1) {
                                HashMap data = (HashMap) responseMap.get("data");
                                String orderNo = data.get("orderNo").toString();

                                //將街口orderNo儲存到global去
                                globalVariable.savePreference("jko_orderNo", orderNo, PaymentCarrierNo4JkoV3Activity.this);

                                //暫存resultBundle，等候示用
                                resultBundle = new Bundle();
                                // The bundle is rebuilt from scratch, so values from an earlier
                                // attempt do not reach handleReturnIntent.
                                resultBundle.putString("type", intentBundle.getString("type"));
                                resultBundle.putString("orderNo", orderNo);
                                resultBundle.putString("title", "街口支付繳費");
                                resultBundle.putString("fillWidth", "true");
                                resultBundle.putSerializable("payList", payList);

                                //進行Jko APP OPEN頁
                                String url = data.get("jkoPaymentUrl").toString();

                                //jko open
                                Intent jkoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // The order number is saved and resultBundle is filled before the
                                // URL opens, because the return path reads them once the other app
                                // hands control back.
                                startActivity(jkoIntent);

                                globalVariable.getStringPreference("jko_orderNo", PaymentCarrierNo4JkoV3Activity.this);

                            } else {
                                //錯誤訊息
                                globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoV3Activity.this, responseMap.get("message").toString());
                            }

                        } catch (Exception e) {
                            //取得異常資訊
                            Log.getStackTraceString(e);
                            //顯示錯誤提示框
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoV3Activity.this, getResources().getString(com.renratix.mobilecounter.R.string.system_alert_dialog_error_title));
                        }
                        //停止連線
                        loadingDialog.dismiss();
                        paymentBtn.setEnabled(true);
                    }

                    // A login timeout only resets the dialog and button; any message is left to
                    // the helper that invoked this callback.
                    @Override
                    public void loginTimeOut(Map responseMap) {
                        //停止連線
                        loadingDialog.dismiss();
                        paymentBtn.setEnabled(true);
                    }
                });
    }

    //call api use for case or trail---------------------------------------------------------------------------------------------------
    private void submitCaseOrTrialPayment() {
        //連線中
        loadingDialog.show();

        //組合body
        HashMap params = new HashMap();
        // Besides the fields that submitMultiPayment sends, this adds carrierType: "0" when the
        // active code field is empty, "1" for a phone code and "2" for a donation code.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", PaymentCarrierNo4JkoV3Activity.this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        if (tabIndex == 0) {
            //手機條碼
            params.put("carrierType", phoneCodeEditText.getText().toString().equals("") ? "0" : "1");
            params.put("carrierNo", phoneCodeEditText.getText().toString());
            params.put("bussinessId", invoiceEditText.getText().toString());
        } else {
            //捐贈碼
            params.put("carrierType", givenCodeEditText.getText().toString().equals("") ? "0" : "2");
            params.put("carrierNo", givenCodeEditText.getText().toString());
            // On the donation tab the business ID is always sent empty, even if tab 0 had one.
            params.put("bussinessId", "");
        }
        //繳費的資料(案件)
        params.put("data", requestData);

        //有繳費資料才提交
        if ("trial".equals(intentBundle.getString("type")) || "trial-case".equals(intentBundle.getString("type"))) {
            //繳費資料
            HashMap paymentInfo = (HashMap) intentBundle.getSerializable("paymentInfo");
            // paymentInfo is read for both trial types and sent as it is, even when null.
            params.put("paymentInfo", paymentInfo);
        }


        //連線----------------------------------------------------------------------------------------------------
        new RequestTask().execute("POST", "api/pay/jko/case",
                globalVariable.getStringPreference("access_token", PaymentCarrierNo4JkoV3Activity.this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    // Like the multi callback, but a success also saves extra preferences and the
                    // request data for the receipt screen.
                    @Override
                    public void onPostExecute(Map responseMap) {
                        try {
                            // Any missing key used in the success branch, including applNo, custNo
                            // or needPayCert for trial types, throws and lands in the catch below.
                            if (((Integer) responseMap.get("code")).intValue() == 1) {
                                HashMap data = (HashMap) responseMap.get("data");
                                String orderNo = data.get("orderNo").toString();

                                //將街口orderNo儲存到global去
                                globalVariable.savePreference("jko_orderNo", orderNo, PaymentCarrierNo4JkoV3Activity.this);

                                //為試算就要儲存相關需要的欄位
                                globalVariable.savePreference("jko_type", intentBundle.getString("type"), PaymentCarrierNo4JkoV3Activity.this);
                                // For trial types the order context is stored in preferences as
                                // well as in resultBundle, because resultBundle exists only in
                                // this screen's memory.
                                if ("trial".equals(intentBundle.getString("type")) || "trial-case".equals(intentBundle.getString("type"))) {
                                    //試算單號,以避免Jko頁面關閉
                                    globalVariable.savePreference("jko_applNo", requestData.get("applNo").toString(), PaymentCarrierNo4JkoV3Activity.this);
                                    //試算custoNo以避免Jko頁面關閉
                                    globalVariable.savePreference("jko_customNo", requestData.get("custNo").toString(), PaymentCarrierNo4JkoV3Activity.this);
                                    //試算needPayCert以避免Jko頁面關閉
                                    globalVariable.savePreference("jko_needPayCert", requestData.get("needPayCert").toString(), PaymentCarrierNo4JkoV3Activity.this);
                                    //試算carrierType
                                    globalVariable.savePreference("jko_carrierType", params.get("carrierType").toString(), PaymentCarrierNo4JkoV3Activity.this);
                                    //試算carrierNo
                                    globalVariable.savePreference("jko_carrierNo", params.get("carrierNo").toString(), PaymentCarrierNo4JkoV3Activity.this);
                                    //試算bussinessId
                                    globalVariable.savePreference("jko_bussinessId", params.get("bussinessId").toString(), PaymentCarrierNo4JkoV3Activity.this);
                                }

                                //暫存resultBundle，等候示用
                                resultBundle = new Bundle();
                                resultBundle.putString("type", intentBundle.getString("type"));
                                resultBundle.putString("orderNo", orderNo);
                                resultBundle.putString("title", "街口支付繳費");
                                resultBundle.putString("fillWidth", "true");
                                // data and params are read back by handleReturnIntent for trial
                                // types only; payList is null on this path unless the extras also
                                // carried one.
                                resultBundle.putSerializable("data", requestData);
                                resultBundle.putSerializable("params", params);
                                resultBundle.putSerializable("payList", payList);

                                //進行Jko APP OPEN頁
                                String url = data.get("jkoPaymentUrl").toString();

                                //jko open
                                Intent jkoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // Preferences and resultBundle are complete before the external
                                // URL opens, as in the multi path.
                                startActivity(jkoIntent);

                                globalVariable.getStringPreference("jko_orderNo", PaymentCarrierNo4JkoV3Activity.this);
                            } else {
                                //錯誤訊息
                                globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoV3Activity.this, responseMap.get("message").toString());
                            }

                        } catch (Exception e) {
                            //取得異常資訊
                            Log.getStackTraceString(e);
                            //顯示錯誤提示框
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoV3Activity.this, getResources().getString(com.renratix.mobilecounter.R.string.system_alert_dialog_error_title));
                        }

                        //停止連線
                        loadingDialog.dismiss();
                        // Reached on success, server error and exception alike, so the button
                        // never stays disabled after a reply.
                        paymentBtn.setEnabled(true);
                    }

                    @Override
                    public void loginTimeOut(Map responseMap) {
                        //停止連線
                        loadingDialog.dismiss();
                        paymentBtn.setEnabled(true);
                    }

                });
    }

    //ApiCall for einvoice code verification-------------------------------------------------------------------------------------
    private void verifyEinvoice(String codeType, String code, boolean payAfterVerify) {
        //連線中
        loadingDialog.show();

        //建立body
        HashMap params = new HashMap();
        // codeType is one of einvoiceCode, donationCode or empNumber, and the server reply's data
        // field must be a Boolean.
        params.put("code", code);
        params.put("codeType", codeType);

        //connect API
        new RequestTask().execute("POST", "member/verifyEinvoice", globalVariable.getStringPreference("access_token", PaymentCarrierNo4JkoV3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            // A non-Boolean data value throws ClassCastException and shows the generic error
            // instead of the server message.
            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    if (((Integer) responseMap.get("code")).intValue() == 1) {
                        // Only a true data value counts as verified; false shows the server
                        // message and nothing is paid.
                        if ((boolean) responseMap.get("data")) {
                            //驗證成功
                            if (payAfterVerify) {
                                //呼叫繳款
                                PaymentCarrierNo4JkoV3Activity.payFromActivity(PaymentCarrierNo4JkoV3Activity.this);
                            }
                            //如果是統編，就紀錄起來
                            if ("empNumber".equals(codeType)) {
                                // This records only IDs confirmed by a check started from
                                // validateInvoice, since only that caller passes empNumber.
                                verifiedEmpNumber = code;
                            }
                        } else {
                            //驗證失敗
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoV3Activity.this, responseMap.get("message").toString());
                        }
                    } else {
                        //錯誤訊息
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoV3Activity.this, responseMap.get("message").toString());
                    }

                } catch (Exception e) {
                    //取得異常資訊
                    Log.getStackTraceString(e);
                    //顯示錯誤提示框
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoV3Activity.this, getResources().getString(com.renratix.mobilecounter.R.string.system_alert_dialog_error_title));
                }

                //停止連線
                loadingDialog.dismiss();
            }

            // A timeout dismisses the dialog without calling pay, so the payment button stays
            // enabled.
            @Override
            public void loginTimeOut(Map responseMap) {
                //停止連線
                loadingDialog.dismiss();
            }

        });
    }

    /**
     * Each note string i is shown in the view whose id is "note" + (i + 1) + "_textView"; a
     * missing id makes findViewById return null and setText throw.
     */
    private void setupNoteTexts() {
        String[] noteArray = getResources().getStringArray(com.renratix.mobilecounter.R.array.payment_jko_note);
        // Example: a three-entry array fills note1_textView to note3_textView, and each gets an
        // OrderSpan numbered 1 to 3.
        for (int i = 0; i < noteArray.length; i++) {
            int no = i + 1;
            TextView noteTextView = findViewById(getResources().getIdentifier("note" + no + "_textView", "id", getPackageName()));
            String text = noteArray[i];
            // The OrderSpan covers the whole text with inclusive start, so text inserted at the
            // front would also fall inside it.
            OrderSpan noteNumberSpan = new OrderSpan(no);
            // Only the second note gets a link; its text must be at least 12 characters long, or
            // the setSpan calls for 8 to 12 throw IndexOutOfBoundsException.
            if (i == 1) {
                SpannableStringBuilder str = new SpannableStringBuilder();
                str.append(text);
                // Characters 8 to 11 open userRulesUrl, are drawn in default_green and are scaled
                // by 1.2.
                str.setSpan(new ClickableSpan() {

                                @Override
                                public void onClick(@NonNull View view) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userRulesUrl));
                                    startActivity(intent);
                                }

                                @Override
                                public void updateDrawState(@NonNull TextPaint ds) {
                                    super.updateDrawState(ds);
                                    ds.setColor(PaymentCarrierNo4JkoV3Activity.this.getResources().getColor(
                                            com.renratix.mobilecounter.R.color.default_green));
                                }
                            }, 8,
                        12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The size span uses the same 8 to 12 range as the click span, so both stay
                // aligned if the range changes.
                str.setSpan(new RelativeSizeSpan(1.2f), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // A copy is made so the number span sits on top of the link spans without changing
                // the builder.
                SpannableString spannableString = new SpannableString(str);
                // LinkMovementMethod below is needed for the ClickableSpan to receive taps.
                spannableString.setSpan(noteNumberSpan, 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(spannableString);
                noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(noteNumberSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(spannableString);
            }
        }
    }

    //密碼驗證對話框----------------------------------------------------------------------------
    private void showPasswordDialog() {
        // Translucent full-screen dialog that cannot be dismissed by back or outside taps, so only
        // its two buttons can close it.
        final Dialog dialog = new Dialog(PaymentCarrierNo4JkoV3Activity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(com.renratix.mobilecounter.R.layout.layout_passwd_verify_dialog);
        dialog.setCancelable(false);

        // Closing the dialog also finishes the screen, so a wrong password only ever leaves the
        // user stuck in the dialog or back on the previous screen.
        final EditText passwdEditText = (EditText) dialog.findViewById(com.renratix.mobilecounter.R.id.begin_text);
        LinearLayout dialogCloseBtn = (LinearLayout) dialog.findViewById(com.renratix.mobilecounter.R.id.close_btn);
        LinearLayout dialogOkBtn = (LinearLayout) dialog.findViewById(com.renratix.mobilecounter.R.id.ok_btn);

        //關閉按鈕
        dialogCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                PaymentCarrierNo4JkoV3Activity.this.finish();
            }
        });

        //通過按鈕
        dialogOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String testPasswd = passwdEditText.getText().toString();
                // The entered text is compared with the decrypted stored password; only an exact
                // match closes the dialog.
                String clintPasswd = globalVariable.getEncryptedPreference("mmMypword", PaymentCarrierNo4JkoV3Activity.this, true);

                if (clintPasswd.equals(testPasswd)) {
                    dialog.dismiss();
                } else {
                    // A wrong entry keeps the dialog open for another try.
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoV3Activity.this, "密碼驗證錯誤");
                }

            }
        });
        dialog.show();
    }

    /**
     * Lets code without access to the private pay() start it; verifyEinvoice uses this after a
     * confirmed code when payAfterVerify is true.
     */
    public static void payFromActivity(PaymentCarrierNo4JkoV3Activity paymentCarrierNo3JKOActivity) {
        paymentCarrierNo3JKOActivity.pay();
    }

    public static String getTag() {
        return TAG;
    }
}
