/*
 * Collects how the electronic invoice for a credit-card payment is issued, either to a phone
 * barcode with an optional eight-digit business number or to a donation code, then creates the
 * order on the server and opens the card payment web page. onCreate reads the intent extras,
 * initViews builds the screen and decides from the incoming items whether a business number is
 * prefilled and locked, and the payment button's click handler validates the input. Changed phone
 * barcodes and any donation code go through verifyEinvoice, whose success callback calls
 * submitPayment; unchanged or empty inputs call submitPayment directly. submitPayment disables the
 * button and picks the single-case or multi-item endpoint by the type extra, and every response
 * callback re-enables it.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * Acts as its own click, text and touch listener, so one onClick and one onTouch dispatch by view
 * id for all the views wired in initViews.
 */
public class PaymentCarrierNoV3Activity  extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnTouchListener {
    public static final String TAG = PaymentCarrierNoV3Activity.class.getSimpleName();

    /**
     * Intent extras captured in onCreate before initViews runs; the type, data, payList,
     * paymentInfo and applNo keys drive both setup and submission.
     */
    public Bundle extras;
    /**
     * Single-item payload from the data extra for the case, trial and trial-case types; stays null
     * for other types and is forwarded both in the request body and to the payment page.
     */
    public HashMap<String, Object> data;

    public GlobalVariable globalVariable40;
    public Dialog loadingDialog;

    /**
     * 0 means the phone barcode tab with business number, 1 the donation code tab; set only by the
     * tab clicks and read when validating and building requests.
     */
    public int selectedTab = 0;

    public FrameLayout tabButton1;
    public FrameLayout tabButton2;
    public TextView tabTextView1;
    public TextView tabTextView2;
    public ImageView tabIcon1;
    public ImageView tabIcon2;
    public LinearLayout tabZone1;
    public LinearLayout tabZone2;
    public View tabBg1;
    public View tabBg2;

    public LinearLayout paymentButton;
    public ImageView backButton;
    public TextView givenCodeButton;

    public TextInputLayout phoneCodeLayout;
    public TextInputLayout invoiceLayout;
    public TextInputLayout givenCodeLayout;

    public EditText phoneCodeEditText;
    public EditText invoiceEditText;
    public EditText givenCodeEditText;

    public CheckBox statusCheckbox;

    /**
     * Item list from the payList extra, each entry a map holding at least bussinessId; null when
     * that extra is absent.
     */
    public ArrayList payList;

    /**
     * Holds the last business number the server confirmed through verifyEinvoice with codeType
     * empNumber.
     */
    public String verifiedEmpNumber = "";

    /**
     * Starting link targets; onCreate replaces both from getWebLink, and the click handlers read
     * the fields at click time, so they see the replaced values.
     */
    public String donationUrl = "https://www.fisc.com.tw/TC/News/Content?CAID=e329d2f6-4914-4d0b-b1f1-f1078c6c7c9e&CTID=27cad4e1-0693-4766-b516-4bcd0c606bae";
    public String einvoiceUrl = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";

    public TextView invoiceNoteTextView;
    public LinearLayout rootLayout;
    public LinearLayout inputLayout;

    /**
     * Path appended to the host_url string to form the payment page address; onCreate switches it
     * to pay/page_v2 for one specific host.
     */
    public String paymentPath = "pay/page";
    /**
     * True when the OS release string is exactly 10 or 11, which routes to PaymentWeb4A11Activity
     * instead of PaymentWebV3Activity.
     */
    public boolean useNewPaymentPage = false;

    public static String getLogTag() {
        return TAG;
    }

    /**
     * Runs on every invoice edit but acts only when the text is exactly eight characters long, so
     * typing the eighth digit triggers the check; a failed checksum shows an inline error, a
     * passing one asks the server to confirm the number without submitting payment.
     */
    private void validateInvoiceNumber() {
        String newText = invoiceEditText.getText().toString();

        if (!newText.matches("") && newText.length() == 8) {
            if (!InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                globalVariable40.showInputErrorWithFocus(invoiceLayout, "統一編號錯誤");
            } else {
                verifyEinvoice("empNumber", invoiceEditText.getText().toString(), false);
            }
        }
    }

    /**
     * Requires setContentView and extras to be set first, since it looks up views and branches on
     * the type extra.
     */
    private void initViews() {
        globalVariable40 = (GlobalVariable)getApplicationContext();
        loadingDialog = globalVariable40.createProgressDialog(this, loadingDialog);

        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        Objects.toString(rootLayout);
        rootLayout.setOnTouchListener(this);

        inputLayout = (LinearLayout) findViewById(R.id.input_layout);
        Objects.toString(inputLayout);
        globalVariable40.attachTouchListenerRecursive(inputLayout);

        // Collects distinct business numbers: key 1 holds the first, key 2 a different one, and
        // key -1 marks that some item had none. Only a map whose single entry is under key 1
        // prefills the invoice field below.
        HashMap<String, String> bussinessIds = new HashMap<>();
        if (extras != null && "case".equals(extras.getString("type"))) {
            data = (HashMap<String, Object>) extras.getSerializable("data");
            // For a case, an empty bussinessId yields only the -1 entry, which keeps the invoice
            // field hidden below.
            String bussinessId = data.get("bussinessId").toString();
            if (!bussinessId.equals("")) {
                bussinessIds.put("1", bussinessId);
            } else {
                bussinessIds.put("-1", "1");
            }
        } else if (extras != null && "trial".equals(extras.getString("type"))) {
            data = (HashMap<String, Object>) extras.getSerializable("data");
            String bussinessId = data.get("employerId").toString();
            if (!bussinessId.equals("")) {
                bussinessIds.put("1", bussinessId);
            } else {
                bussinessIds.put("-1", "1");
            }
        } else if (extras != null && "trial-case".equals(extras.getString("type"))) {
            data = (HashMap<String, Object>) extras.getSerializable("data");
            String bussinessId = data.get("employerId").toString();
            if (!bussinessId.equals("")) {
                bussinessIds.put("1", bussinessId);
            } else {
                bussinessIds.put("-1", "1");
            }
        } else {
            // Example: ids A, A, B give 1=A, then 1=A again, then 2=B, size 2, so the field is
            // hidden; ids A and empty give 1=A and -1=1, also size 2. A third distinct id
            // overwrites key 2, since only key 1 is compared.
            if (extras != null && extras.getSerializable("payList") != null) {
                payList = (ArrayList) extras.getSerializable("payList");
                for (int i = 0; i < payList.size(); i ++) {
                    HashMap<String, Object> payItem = (HashMap<String, Object>) payList.get(i);
                    String bussinessId = payItem.get("bussinessId").toString();
                    if (!bussinessId.equals("")) {
                        // 若“已有一筆”，檢查“本次要插入”的 ID 是否跟“已有”的一樣
                        if (bussinessIds.containsKey("1")
                                && !bussinessIds.get("1").equals(bussinessId)) {
                            // 不一樣就放到 "2"
                            bussinessIds.put("2", bussinessId);
                        } else {
                            // 還沒有、或已有且與本次相同，就插入到 "1"
                            bussinessIds.put("1", bussinessId);
                        }
                    } else {
                        bussinessIds.put("-1", "1");
                    }
                }
            }
        }
        Objects.toString(data);

        tabButton1 = (FrameLayout) findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);

        tabButton2 = (FrameLayout) findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);

        tabTextView1 = (TextView) findViewById(R.id.tab_textView1);
        tabTextView2 = (TextView) findViewById(R.id.tab_textView2);

        tabIcon1 = (ImageView) findViewById(R.id.tab_icon1);
        tabIcon2 = (ImageView) findViewById(R.id.tab_icon2);

        tabBg1 = findViewById(R.id.tab_bg1);
        tabBg2 = findViewById(R.id.tab_bg2);

        tabZone1 = (LinearLayout) findViewById(R.id.tab_zone1);
        tabZone2 = (LinearLayout) findViewById(R.id.tab_zone2);

        phoneCodeLayout = (TextInputLayout) findViewById(R.id.til_phone_code);
        invoiceLayout = (TextInputLayout) findViewById(R.id.til_invoice);
        givenCodeLayout = (TextInputLayout) findViewById(R.id.til_givenCode);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        paymentButton = (LinearLayout) findViewById(R.id.payment_btn);
        paymentButton.setOnClickListener(this);

        givenCodeButton = (TextView) findViewById(R.id.givenCode_btn);
        givenCodeButton.setPaintFlags(givenCodeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        givenCodeButton.setOnClickListener(this);

        statusCheckbox = (CheckBox) findViewById(R.id.status_checkbox);

        phoneCodeEditText = (EditText) findViewById(R.id.phone_code_editText);
        invoiceEditText = (EditText) findViewById(R.id.invoice_editText);
        givenCodeEditText = (EditText) findViewById(R.id.givenCode_editText);

        // 帶入預設值
        String code = globalVariable40.getStringPreference("personal_einvoice_code", this);
        // Prefills the phone barcode from the saved preference; this field has no text watcher, so
        // the prefill triggers nothing.
        phoneCodeEditText.setText((code != null && !"".equals(code)) ? code : "");
        phoneCodeLayout.setEndIconVisible(false);

        // Attached before the prefill below, so setting a locked business number immediately runs
        // validateInvoiceNumber and may fire a server check.
        invoiceEditText.addTextChangedListener(this);

        setupNoteTexts();

        bussinessIds.toString();
        invoiceNoteTextView = (TextView)findViewById(R.id.invoice_note_textView);
        // Example: a single item with id A gives {1=A}, so the field shows A and cannot be edited;
        // no items, differing ids or a missing id hide the whole field, leaving the business
        // number empty when sent.
        if (bussinessIds.size() == 1 && !bussinessIds.containsKey("-1")) {
            invoiceEditText.setText(bussinessIds.get("1"));
            invoiceEditText.setEnabled(false);
            invoiceLayout.setEndIconVisible(false);
        } else {
            invoiceLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one order from the single data payload, posts it, and on success opens the card
     * payment page with the returned order number, sequence number and amount.
     */
    private void submitCaseOrder() {
        loadingDialog.show();

        HashMap<String, Object> sendData = new HashMap<>();
        sendData.put("phoneNo", globalVariable40.getEncryptedPreference("mmMyKey", this, true));
        sendData.put("deviceId", globalVariable40.getAndroidId());

        // carrierType encodes which field was used: 1 for a phone barcode, 2 for a donation code,
        // 0 when the active tab's field is empty.
        if (selectedTab == 0) {
            // 有填寫就會是「個人雲端」，否則為 0
            sendData.put("carrierType", (!phoneCodeEditText.getText().toString().equals(""))
                    ? "1"
                    : "0" );

            sendData.put("carrierNo", phoneCodeEditText.getText().toString());
            sendData.put("bussinessId", invoiceEditText.getText().toString());
        } else {
            // 捐贈碼若有填寫，就會是「捐贈碼」，否則為 0
            sendData.put("carrierType", (!givenCodeEditText.getText().toString().equals(""))
                    ? "2"
                    : "0");

            sendData.put("carrierNo", givenCodeEditText.getText().toString());
            sendData.put("bussinessId", ""); // 捐贈的話一定是空字串
        }
        sendData.put("data", data);

        // Trial types also forward the paymentInfo map from the extras.
        if ("trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type"))) {
            HashMap<String, Object> paymentInfo = (HashMap<String, Object>)extras.getSerializable("paymentInfo");
            sendData.put("paymentInfo", paymentInfo);
            Objects.toString(paymentInfo);
        }

        sendData.toString();

        // This copy is what the callback passes on to the payment page as params.
        final HashMap<String, Object> finalSendData = sendData;
        new RequestTask().execute("POST", "api/pay/credit-card/case",
                globalVariable40.getStringPreference("access_token", this),
                sendData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    // A code other than 1 shows the server message; a missing field or a
                    // totalAmount that is not an Integer throws and falls to the generic error
                    // below.
                    if (((int) result.get("code")) == 1) {
                        HashMap<String, Object> orderData = (HashMap<String, Object>) result.get("data");
                        String orderNo = orderData.get("orderNo").toString();
                        String sendSeqNo = orderData.get("sendSeqNo").toString();
                        int totalAmount = (int) orderData.get("totalAmount");

                        startActivity(new Intent(PaymentCarrierNoV3Activity.this,
                                useNewPaymentPage ? PaymentWeb4A11Activity.class : PaymentWebV3Activity.class)
                                .putExtra("type", extras.getString("type"))
                                .putExtra("orderNo", orderNo)
                                .putExtra("sendSeqNo", sendSeqNo)
                                .putExtra("totalAmount", totalAmount)
                                .putExtra("url",
                                        getResources().getString(R.string.host_url) + paymentPath)
                                .putExtra("title", "信用卡繳費")
                                .putExtra("fillWidth", "true")
                                .putExtra("data", data)
                                .putExtra("params", finalSendData)
                                .putExtra("payList", payList));
                    } else {
                        globalVariable40.showSimpleErrorDialog(PaymentCarrierNoV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    PaymentCarrierNoV3Activity.getLogTag();
                    Log.getStackTraceString(e);
                    globalVariable40.showSimpleErrorDialog(PaymentCarrierNoV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Runs after success, error and exception alike, so the button disabled in
                // submitPayment becomes usable again; on success the payment page has already been
                // started.
                loadingDialog.dismiss();
                paymentButton.setEnabled(true);
            }

            @Override
            public void loginTimeOut(Map result) {
                // A login timeout shows nothing here; it only releases the loading state and the
                // button.
                loadingDialog.dismiss();
                paymentButton.setEnabled(true);
            }
        });
    }

    /**
     * Posts all items in payList as one order; unlike the case path it sends no carrierType and
     * passes only payList, not data or params, to the payment page.
     */
    private void submitMultiOrder() {
        loadingDialog.show();

        HashMap<String, Object> sendData = new HashMap<>();
        sendData.put("phoneNo", globalVariable40.getEncryptedPreference("mmMyKey", this, true));
        sendData.put("deviceId", globalVariable40.getAndroidId());

        if (selectedTab == 0) {
            sendData.put("carrierNo", phoneCodeEditText.getText().toString());
            sendData.put("bussinessId", invoiceEditText.getText().toString());
        } else {
            sendData.put("carrierNo", givenCodeEditText.getText().toString());
            sendData.put("bussinessId", ""); // 捐贈的話一定是空字串
        }

        // applNo is added only for the prepaid type and only when that extra exists.
        if (extras != null && "prepaid".equals(extras.getString("type")) && extras.containsKey("applNo")) {
            sendData.put("applNo", extras.getString("applNo"));
        }

        sendData.put("data", payList);

        new RequestTask().execute("POST", "api/pay/credit-card/multi",
                globalVariable40.getStringPreference("access_token", PaymentCarrierNoV3Activity.this),
                sendData, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            // Same response handling as the case path: code 1 opens the payment
                            // page, anything else shows the server message, and a throw shows the
                            // generic error.
                            if (((int) result.get("code")) == 1) {
                                HashMap<String, Object> orderData = (HashMap<String, Object>) result.get("data");
                                String orderNo = orderData.get("orderNo").toString();
                                String sendSeqNo = orderData.get("sendSeqNo").toString();
                                int totalAmount = (int) orderData.get("totalAmount");
                                startActivity(new Intent(PaymentCarrierNoV3Activity.this,
                                        useNewPaymentPage ? PaymentWeb4A11Activity.class : PaymentWebV3Activity.class)
                                        .putExtra("type", extras.getString("type"))
                                        .putExtra("orderNo", orderNo)
                                        .putExtra("sendSeqNo", sendSeqNo)
                                        .putExtra("totalAmount", totalAmount)
                                        .putExtra("url", getResources().getString(R.string.host_url) + paymentPath)
                                        .putExtra("title", "信用卡繳費")
                                        .putExtra("fillWidth", "true")
                                        .putExtra("payList", payList));
                            } else {
                                globalVariable40.showSimpleErrorDialog(PaymentCarrierNoV3Activity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            PaymentCarrierNoV3Activity.getLogTag();
                            Log.getStackTraceString(e);
                            globalVariable40.showSimpleErrorDialog(PaymentCarrierNoV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        // Same release as the case path, covering every outcome.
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

    /**
     * Asks the server whether a phone barcode, donation code or business number is valid.
     * isReadyToSend true means the caller is the payment button, so a confirmed code continues
     * straight into submitPayment; false, used by validateInvoiceNumber, only records the result.
     * The payment button is not touched here.
     */
    private void verifyEinvoice(String codeType, String code, boolean isReadyToSend) {
        loadingDialog.show();

        HashMap<String, Object> sendData = new HashMap<>();
        sendData.put("code", code);
        sendData.put("codeType", codeType);

        new RequestTask().execute("POST", "member/verifyEinvoice",
                globalVariable40.getStringPreference("access_token", this),
                sendData, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            // The check passed only when code is 1 and the boolean data is true;
                            // both other outcomes show the server message.
                            if ((int)result.get("code") != 1) {
                                globalVariable40.showSimpleErrorDialog(PaymentCarrierNoV3Activity.this, result.get("message").toString());
                            } else {
                                boolean data = (boolean)result.get("data");

                                if (data) {
                                    // data 是 true 表示成功、false 才是失敗，此處直接使用送單
                                    if (isReadyToSend) {
                                        proceedAfterVerify(PaymentCarrierNoV3Activity.this);
                                    }

                                    // Only business number checks update verifiedEmpNumber; phone
                                    // and donation codes leave it as is.
                                    if ("empNumber".equals(codeType)) {
                                        verifiedEmpNumber = code;
                                    }
                                } else {
                                    globalVariable40.showSimpleErrorDialog(PaymentCarrierNoV3Activity.this, result.get("message").toString());
                                }
                            }
                        } catch (Exception e) {
                            PaymentCarrierNoV3Activity.getLogTag();
                            Log.getStackTraceString(e);
                            globalVariable40.showSimpleErrorDialog(PaymentCarrierNoV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        // Dismissed on every outcome; the login-timeout path below does the same.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map result) {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Fills the numbered note views from the payment_card_note string array, finding each view by
     * the generated id name note1_textView, note2_textView and so on, so the layout needs one such
     * view per array entry. Each note gets an OrderSpan built with its 1-based number.
     */
    private void setupNoteTexts() {
        String[] notes = getResources().getStringArray(R.array.payment_card_note);

        for (int i = 0; i < notes.length; i++) {
            TextView noteTextView = (TextView)findViewById(getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName()));

            String text = notes[i];
            OrderSpan noteNumberSpan = new OrderSpan(i + 1);

            // The second note, at index 1, also gets a clickable link.
            if (i == 1) {
                // 這個要外連，單獨處理
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(text);

                // Fixed character offsets: the link covers indices 41 to 44, four characters, so
                // this note must be at least 45 characters long or setSpan throws; changing the
                // string resource means adjusting these.
                final int start = 41;
                final int end = 45;
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Reads donationUrl when tapped, so it opens the address set in onCreate,
                        // not the field's initial value.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(donationUrl));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.default_green));
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Enlarges the same four characters by ten percent.
                spannableStringBuilder.setSpan(new RelativeSizeSpan(1.1f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableString spannableString = new SpannableString(spannableStringBuilder);
                // The number span covers the whole text, and INCLUSIVE_EXCLUSIVE lets it extend
                // over text inserted at the start.
                spannableString.setSpan(noteNumberSpan, 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                noteTextView.setText(spannableString);
                // Without LinkMovementMethod the ClickableSpan would not receive taps.
                noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // 生成自定义的Span
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(noteNumberSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // 将自定义的Span应用到TextView上
                noteTextView.setText(spannableString);
            }
        }
    }

    /**
     * Shown only in testing builds; the dialog cannot be cancelled by back or outside taps, so the
     * user either enters the stored password or leaves the screen.
     */
    private void showPasswordVerifyDialog() {
        final Dialog dialog = new Dialog(PaymentCarrierNoV3Activity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.layout_passwd_verify_dialog);
        dialog.setCancelable(false);

        final EditText passwordText = dialog.findViewById(R.id.begin_text);

        LinearLayout closeButton = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing also finishes the activity, so the payment screen cannot be used without
                // the password.
                finish();
            }
        });

        LinearLayout okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwd = passwordText.getText().toString();

                // Compares against the encrypted mmMypword preference; a mismatch keeps the dialog
                // open and shows an error.
                if (globalVariable40.getEncryptedPreference("mmMypword", PaymentCarrierNoV3Activity.this, true).equals(passwd)) {
                    dialog.dismiss();
                } else {
                    globalVariable40.showSimpleErrorDialog(PaymentCarrierNoV3Activity.this, "密碼驗證錯誤");
                }
            }
        });

        dialog.show();
    }

    /**
     * Single entry point for sending; the button stays disabled until a request callback
     * re-enables it.
     */
    private void submitPayment() {
        // 防爆，避免使用者多點幾下炸出一堆請求
        paymentButton.setEnabled(false);

        // Case, trial and trial-case go to the single-order endpoint; every other type, including
        // prepaid or none, goes to the multi-item endpoint.
        if ("case".equals(extras.getString("type")) || "trial".equals(extras.getString("type")) || "trial-case".equals(extras.getString("type"))) {
            submitCaseOrder();
        } else {
            submitMultiOrder();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * Only this watcher callback is used, so validation sees the final text after each edit.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        validateInvoiceNumber();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;

            // Each tab click sets selectedTab and swaps colours, backgrounds, icons and the
            // visible input zone; the hidden tab's field keeps its text but is ignored when
            // building the request.
            case R.id.tab_btn1:
                selectedTab = 0;
                tabTextView1.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabZone1.setVisibility(View.VISIBLE);
                tabZone2.setVisibility(View.GONE);
                break;

            case R.id.tab_btn2:
                selectedTab = 1;
                tabTextView2.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabZone2.setVisibility(View.VISIBLE);
                tabZone1.setVisibility(View.GONE);
                break;

            case R.id.givenCode_btn:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(einvoiceUrl));
                startActivity(intent);
                break;

            case R.id.payment_btn:
                // The checkbox must be ticked before any validation or request happens.
                if (!statusCheckbox.isChecked()) {
                    globalVariable40.showSimpleErrorDialog(this, "未勾選信用卡繳費說明");
                } else {
                    // Example on the first tab: a filled business number that fails the checksum
                    // stops here; with a valid or empty business number, a new barcode goes to
                    // verification and the saved barcode goes straight to submitPayment.
                    if (selectedTab == 0) {
                        // 個人雲端 + 統編
                        if (!invoiceEditText.getText().toString().matches("") && !InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                            globalVariable40.showInputErrorWithFocus(invoiceLayout, "統一編號錯誤");
                        } else {
                            if (!phoneCodeEditText.getText().toString().matches("")) {
                                if (!InputValidator.isSlashCodeLoose(phoneCodeEditText.getText().toString())) {
                                    globalVariable40.showInputErrorWithFocus(phoneCodeLayout, "手機條碼格式錯誤");
                                } else {
                                    // The saved preference is the reference; a barcode equal to it
                                    // skips the server check.
                                    String oldCode = globalVariable40.getStringPreference("personal_einvoice_code", this);

                                    // 兩個驗證都通過了，檢查是否要驗證條碼
                                    if (!phoneCodeEditText.getText().toString().equals(oldCode)) {
                                        // 如果手機條碼跟之前不同，要重新送出驗證
                                        verifyEinvoice("einvoiceCode", phoneCodeEditText.getText().toString(), true);
                                    } else {
                                        // 手機條碼沒有改變，不需要驗證
                                        submitPayment();
                                    }
                                }
                            } else {
                                // With an empty phone barcode the payment proceeds, since the
                                // business number has either passed the checksum above or is
                                // empty.
                                if (invoiceEditText.getText().toString().matches("") || phoneCodeEditText.getText().toString().matches("")) {
                                    // 沒輸入統編，就符合空字串 (同時也兩個都空的情況)，直接開搞
                                    submitPayment();
                                }
                            }
                        }
                    } else {
                        // 捐贈碼
                        if (!givenCodeEditText.getText().toString().matches("")) {
                            // A non-empty donation code is always verified first, and
                            // submitPayment follows only from the verification callback.
                            verifyEinvoice("donationCode", givenCodeEditText.getText().toString(), true);
                        } else {
                            // 沒輸入捐贈碼
                            submitPayment();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Static bridge used by the verification callback to reach the private submitPayment of the
     * given activity.
     */
    public static void proceedAfterVerify(PaymentCarrierNoV3Activity activity) {
        activity.submitPayment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before initViews, which branches on it.
        extras = getIntent().getExtras();

        setContentView(R.layout.activity_payment_carrierno_v3);

        initViews();

        // Checked after initViews but before any submission, which is when paymentPath is read.
        if (this.getResources().getString(R.string.host_url).contains("service.utility.example")) {
            paymentPath = "pay/page_v2";
        }

        // Exact string comparison with the release name, so only the values 10 and 11 select the
        // other payment page.
        useNewPaymentPage = Build.VERSION.RELEASE.equals("11") || Build.VERSION.RELEASE.equals("10");

        if (getResources().getBoolean(R.bool.isTesting)) {
            showPasswordVerifyDialog();
        }

        // Replaces the starting link values with those returned for these keys.
        donationUrl = "" + globalVariable40.getWebLink(this, "108");
        einvoiceUrl = "" + globalVariable40.getWebLink(this, "110");

        globalVariable40.logFunctionEvent(this, "Y", "繳費", "繳費-信用卡");
    }
    @Override
    public void onResume() {
        super.onResume();

        // Registers this screen with the shared application object on every resume, not only on
        // first creation.
        globalVariable40.activityContext = this;
        globalVariable40.dialogActivities.add(this);
    }

    /**
     * Hides the keyboard when the root or input layout is touched; returning false leaves the
     * event unconsumed, so other handling of it still happens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.input_layout:
                globalVariable40.hideKeyboard(v);
                break;

            case R.id.root_layout:
                globalVariable40.hideKeyboard(v);
                break;
        }

        return false;
    }
}
