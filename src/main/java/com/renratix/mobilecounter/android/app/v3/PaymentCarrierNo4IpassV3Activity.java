/*
 * Collects e-invoice options for a payment and sends the order to the server. The first tab takes
 * a mobile-barcode carrier and a business ID, and the second takes a donation code. initViews
 * reads the launch extras to decide which order data to hold: one orderData map for "case",
 * "trial" and "trial-case" launches, and a payList of items for all others. It also decides
 * whether the business ID field is shown locked with a value or hidden. Pressing the payment
 * button runs local checks, may ask the server to verify a code through verifyCode, and then
 * submitPayment sends the order through submitCasePayment or submitMultiPayment, which opens the
 * returned payment URL in an external app. A successful response is stored in resultBundle, which
 * openReceipt reads when a new intent with a data URI reaches this activity, and uses to start the
 * receipt screen.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * Acts as its own click, text-change and touch listener, so onClick and onTouch tell events apart
 * by view id.
 */
public class PaymentCarrierNo4IpassV3Activity extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnTouchListener {
    public static final String TAG = PaymentCarrierNo4IpassV3Activity.class.getSimpleName();
    // 頁面層
    public LinearLayout rootLayout, inputLayout;
    // 返回鍵
    public ImageView backBtn;

    public LinearLayout tabZone1, tabZone2, paymentBtn;
    public FrameLayout tabButton1, tabButton2;
    public View tabBg1, tabBg2;
    public TextView tabText1, tabText2, invoiceNoteText, givenCodeBtn;

    public ImageView tabIcon1, tabIcon2;

    public EditText invoiceEditText, givenCodeEditText, phoneCodeEditText;
    /**
     * 0 means the carrier and business ID tab, 1 the donation code tab; onClick and both submit
     * methods use it to pick which inputs to read.
     */
    public int currentTab = 0;
    public CheckBox agreeCheckbox;
    public TextInputLayout tilPhoneCode, tilInvoice, tilGivenCode;

    /**
     * Default addresses; onCreate replaces both with links looked up by key whenever launch extras
     * are present.
     */
    public String ipassContractUrl = "https://static01-ipass.cdn.hinet.net/ipassweb/doc/iPASS-ContracttheBusinessofEPI-Zh.pdf";
    public String einvoiceUrl = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";

    /**
     * List of order maps, each needing a "bussinessId" entry; set only for non-case launches that
     * carry a "payList" extra, and sent as "data" by submitMultiPayment.
     */
    public ArrayList payList;
    public GlobalVariable globalVariable;
    public Dialog loadingDialog;
    public Bundle arguments;
    /**
     * The single order map for case and trial launches; submitCasePayment sends it as "data" and
     * copies it into resultBundle on success.
     */
    public HashMap orderData;

    /**
     * Holds the last business ID the server confirmed through verifyCode; it starts empty.
     */
    public String verifiedEmpNumber = "";
    /**
     * Filled by a successful payment request and read by openReceipt; until a payment succeeds it
     * is empty, so openReceipt would forward a null type and order number.
     */
    public Bundle resultBundle = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the activity shows an error dialog instead of building its views.
        arguments = getIntent().getExtras();

        if (arguments != null) {
            // 頁面
            setContentView(R.layout.activity_payment_carrierno_ipass_v3);

            // initViews must run before the lines below because it assigns globalVariable, which
            // they use.
            initViews();

            // 測試版需先驗證密碼
            if (getResources().getBoolean(R.bool.isTesting)) {
                // In test builds a password prompt that cannot be cancelled covers the screen;
                // closing it ends the activity.
                showPasswordDialog();
            }

            // Prefixing "" turns a null link into the text "null" rather than leaving the field
            // null.
            ipassContractUrl = "" + globalVariable.getWebLink(this, "124");
            einvoiceUrl = "" + globalVariable.getWebLink(this, "110");

            // record ga
            globalVariable.logFunctionEvent(this, "Y", "繳費", "繳費-IPASS MONEY");
        } else {
            // initViews is skipped on this path, so globalVariable is assigned here; onResume also
            // depends on it.
            globalVariable = (GlobalVariable) getApplicationContext();
            GlobalVariable.showErrorDialog(PaymentCarrierNo4IpassV3Activity.this, "資料讀取錯誤", true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // dialog parent activity setup
        globalVariable.activityContext = this;
        // Each resume registers this activity with the shared application object as the host for
        // its dialogs.
        globalVariable.dialogActivities.add(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        Log.d(TAG, "" + intent);

        super.onNewIntent(intent);

        // Any non-null new intent goes to openReceipt, which acts only if the intent carries a
        // data URI.
        if (intent != null) {
            openReceipt(intent);
        }
    }

    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();

        // The dialog is created once here, then shown and dismissed around every server request.
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        // root layout
        rootLayout = findViewById(R.id.root_layout);
        Log.d(TAG, "" + rootLayout);
        // Touching the background hides the soft keyboard; see onTouch.
        rootLayout.setOnTouchListener(this);

        // input layout
        inputLayout = findViewById(R.id.input_layout);
        Log.d(TAG, "" + inputLayout);
        globalVariable.attachTouchListenerRecursive(inputLayout);

        // Collects business IDs from the order: key "1" holds the first ID found, key "2" a
        // different later one, and key "-1" marks that some order has no ID. The check at the end
        // of this method uses it to decide whether the business ID field is shown locked or
        // hidden.
        HashMap<String, Object> invoiceNoMask = new HashMap<>();

        // 檢查是否為判例
        if (arguments != null && "case".equals(arguments.getString("type"))) {
            // Case launches read the ID from "bussinessId", trial launches from "employerId"; an
            // empty ID marks the order with "-1".
            orderData = (HashMap) arguments.getSerializable("data");

            String bussinessId = orderData.get("bussinessId").toString();
            if (!bussinessId.equals("")) {
                invoiceNoMask.put("1", bussinessId);
            } else {
                invoiceNoMask.put("-1", "1"); // 判斷是否隱藏統一編號欄位
            }
        }
        // 檢查是否為試算繳費
        else if (arguments != null && "trial".equals(arguments.getString("type"))) {
            orderData = (HashMap) arguments.getSerializable("data");

            String bussinessId = orderData.get("employerId").toString();
            if (!bussinessId.equals("")) {
                invoiceNoMask.put("1", bussinessId);
            } else {
                invoiceNoMask.put("-1", "1"); // 判斷是否隱藏統一編號欄位
            }
        } else if (arguments != null && "trial-case".equals(arguments.getString("type"))) {
            orderData = (HashMap) arguments.getSerializable("data");

            String bussinessId = orderData.get("employerId").toString();
            if (!bussinessId.equals("")) {
                invoiceNoMask.put("1", bussinessId);
            } else {
                invoiceNoMask.put("-1", "1"); // 判斷是否隱藏統一編號欄位
            }
        } else {
            // Other launch types use payList; with no "payList" extra the mask stays empty and the
            // field is hidden.
            if (arguments != null) {
                // 检查是否为多张
                Serializable data = arguments.getSerializable("payList");
                if (data != null) {
                    payList = (ArrayList) arguments.getSerializable("payList");

                    // Example: IDs A, A give {1:A}; A, B give {1:A, 2:B}; A, B, C overwrite key
                    // "2" with C; A plus an empty ID gives {1:A, -1:1}. Only the first leaves
                    // exactly one key other than "-1".
                    for (int i = 0; i < payList.size(); i++) {
                        String bussinessId = ((HashMap) payList.get(i)).get("bussinessId").toString();

                        if (!bussinessId.equals("")) {
                            if (invoiceNoMask.containsKey("1") && !invoiceNoMask.get("1").equals(bussinessId)) {
                                invoiceNoMask.put("2", bussinessId);
                            } else {
                                invoiceNoMask.put("1", bussinessId);
                            }
                        } else {
                            invoiceNoMask.put("-1", "1"); // 判斷是否隱藏統一編號欄位
                        }
                    }
                }
            }
        }
        Log.d(TAG, "" + orderData);

        // 切換按鈕
        tabButton1 = findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);
        tabText1 = findViewById(R.id.tab_textView1);
        tabText2 = findViewById(R.id.tab_textView2);

        tabIcon1 = findViewById(R.id.tab_icon1);
        tabIcon2 = findViewById(R.id.tab_icon2);

        tabBg1 = findViewById(R.id.tab_bg1);
        tabBg2 = findViewById(R.id.tab_bg2);

        tabZone1 = findViewById(R.id.tab_zone1);
        tabZone2 = findViewById(R.id.tab_zone2);

        // 輸入框外框
        tilPhoneCode = findViewById(R.id.til_phone_code);
        tilInvoice = findViewById(R.id.til_invoice);
        tilGivenCode = findViewById(R.id.til_givenCode);

        // 返回鍵
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        // 繳費按鈕
        paymentBtn = findViewById(R.id.payment_btn);
        paymentBtn.setOnClickListener(this);

        // 查詢愛心碼
        givenCodeBtn = findViewById(R.id.givenCode_btn);
        // The underline makes the text look like a link; tapping it opens einvoiceUrl in onClick.
        givenCodeBtn.setPaintFlags(givenCodeBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        givenCodeBtn.setOnClickListener(this);

        // 狀態勾選
        agreeCheckbox = findViewById(R.id.status_checkbox);

        /*
         * 載具號碼
         */
        phoneCodeEditText = findViewById(R.id.phone_code_editText);

        // 統一編號
        invoiceEditText = findViewById(R.id.invoice_editText);

        // 愛心碼
        givenCodeEditText = findViewById(R.id.givenCode_editText);

        // 雲端載具
        String loadedCarrierNo = globalVariable.getStringPreference("personal_einvoice_code", this);
        // Prefills the carrier with the saved personal code, and a null preference becomes an
        // empty field. onClick compares against this saved value so that it can skip server
        // verification.
        phoneCodeEditText.setText(loadedCarrierNo == null || "".equals(loadedCarrierNo) ? "" : loadedCarrierNo);
        tilPhoneCode.setEndIconVisible(false);

        // 輸入統一編號時自動驗證
        invoiceEditText.addTextChangedListener(this);

        setupNotes();

        Log.d(TAG, "" + invoiceNoMask);

        invoiceNoteText = findViewById(R.id.invoice_note_textView);

        // The field is shown only when every order shares one non-empty ID: it is filled with that
        // ID and disabled. Mixed IDs, any order without an ID, or no orders at all hide it.
        if (invoiceNoMask.size() == 1 && !invoiceNoMask.containsKey("-1")) {
            invoiceEditText.setText((CharSequence) invoiceNoMask.get("1"));
            invoiceEditText.setEnabled(false);
            tilInvoice.setEndIconVisible(false);
        } else {
            tilInvoice.setVisibility(View.GONE);
        }
    }

    /*
     * validate invoice number input data
     */
    private void validateInvoiceInput() {
        // Runs on every edit. Only text of exactly eight characters that passes isValidChecksum8
        // is sent to the server, with submit false. Shorter or longer text is ignored, and a
        // failed checksum marks the field with an error.
        if (!invoiceEditText.getText().toString().matches("") && invoiceEditText.getText().toString().length() == 8) {
            if (InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {

                verifyCode("empNumber", invoiceEditText.getText().toString(), false);
            } else {
                globalVariable.showInputErrorWithFocus(tilInvoice, "統一編號錯誤");
            }
        }
    }

    /**
     * Disables the payment button before routing so that repeated taps cannot start a second
     * request; the callbacks of both submit methods enable it again. Case, trial and trial-case
     * launches send one order, and every other launch sends the payList.
     */
    private void submitPayment() {
        // 避免重複執行
        paymentBtn.setEnabled(false);

        if ("case".equals(arguments.getString("type"))
                || "trial".equals(arguments.getString("type"))
                || "trial-case".equals(arguments.getString("type"))) {
            submitCasePayment();
        } else {
            submitMultiPayment();
        }
    }

    /**
     * Posts the code and its type ("empNumber", "einvoiceCode" or "donationCode" in this class)
     * for verification. A response with code 1 and data true counts as valid: the payment is then
     * submitted if submit is true, and an empNumber is remembered. Any other response shows the
     * server message, and a response that cannot be read shows a generic error.
     */
    private void verifyCode(String codeType, String code, boolean submit) {
        loadingDialog.show();

        HashMap payData = new HashMap();

        payData.put("code", code);
        payData.put("codeType", codeType);

        // access token
        String uuid = globalVariable.getStringPreference("access_token", PaymentCarrierNo4IpassV3Activity.this);

        // verify einvoice api
        new RequestTask().execute(
                "POST",
                "member/verifyEinvoice",
                uuid,
                payData,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map data) {
                        try {
                            // 如果成功
                            if ((int) data.get("code") == 1) {
                                // 驗證失敗
                                if (!((boolean) data.get("data"))) {
                                    // 如果有錯誤訊息直接顯示
                                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, data.get("message").toString());
                                } else {
                                    if (submit) {
                                        submitPayment();
                                    }

                                    // 記錄已驗證的統一編號
                                    if ("empNumber".equals(codeType)) {
                                        verifiedEmpNumber = code;
                                    }
                                }
                            } else {
                                // 如果有錯誤訊息直接顯示
                                globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, data.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.e(getTag(), Log.getStackTraceString(e));

                            // system alert error dialog
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        loadingDialog.dismiss();
                    }

                    // On login timeout only the loading dialog is closed, and no payment is
                    // submitted.
                    @Override
                    public void loginTimeOut(Map data) {
                        loadingDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Static accessor used for the log tag inside the anonymous callbacks.
     */
    private static String getTag() {
        return TAG;
    }

    /**
     * Puts each string of the note array into the TextView whose id is named note1_textView,
     * note2_textView and so on. The views are found by name at run time, so the layout needs one
     * such view per entry. OrderSpan receives each note's 1-based position.
     */
    private void setupNotes() {
        // 設定注意事項內容
        String[] noteArr = getResources().getStringArray(R.array.payment_ipass_note);

        for (int i = 0; i < noteArr.length; i++) {
            int id = getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName());
            TextView noteTextView = findViewById(id);

            String note = noteArr[i];

            OrderSpan noteSpan = new OrderSpan(i + 1);

            // The second note (index 1) gets a tappable, enlarged green section that opens
            // ipassContractUrl. Characters 8 to 19 are fixed offsets, so this note must be at
            // least 19 characters long or setSpan throws.
            if (i == 1) {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(note);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ipassContractUrl));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.default_green));
                    }
                };

                stringBuilder.setSpan(clickableSpan, 8, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(new RelativeSizeSpan(1.2f), 8, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableString text = new SpannableString(stringBuilder);
                text.setSpan(noteSpan, 0, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(text);

                // Without LinkMovementMethod the ClickableSpan would not receive taps.
                noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                SpannableString text = new SpannableString(note);
                text.setSpan(noteSpan, 0, note.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(text);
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
        // Each edit of the business ID runs validation again, so typing a valid eighth character
        // triggers a server check.
        validateInvoiceInput();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();

                break;

            /*
             * 下一步按鈕
             */
            case R.id.payment_btn:
                // 判斷條款是否勾選
                if (!agreeCheckbox.isChecked()) {
                    // When the terms box is unticked, the click stops here before any input check
                    // or request.
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, "未勾選iPASS MONEY繳費說明");

                    return;
                }
                /*
                 * carrier / invoice input validation
                 */
                if (currentTab == 0) {
                    // On the carrier tab a business ID, if entered, must pass isValidChecksum8; an
                    // empty one is allowed.
                    if (!invoiceEditText.getText().toString().matches("")) {
                        if (!InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                            globalVariable.showInputErrorWithFocus(tilInvoice, "統一編號錯誤");

                            return;
                        }
                    }

                    // A non-empty carrier must pass isSlashCodeLoose. If it equals the saved
                    // personal code it is submitted directly; otherwise the server verifies it
                    // first, and the payment is submitted only if verification succeeds.
                    if (!phoneCodeEditText.getText().toString().matches("")) {
                        if (!InputValidator.isSlashCodeLoose(phoneCodeEditText.getText().toString())) {

                            globalVariable.showInputErrorWithFocus(tilPhoneCode, "手機條碼格式錯誤");

                            return;
                        } else {
                            String loadedCarrierNo = globalVariable.getStringPreference("personal_einvoice_code", this);

                            if (phoneCodeEditText.getText().toString().equals(loadedCarrierNo)) {
                                submitPayment();
                            } else {
                                verifyCode("einvoiceCode", phoneCodeEditText.getText().toString(), true);
                            }
                        }
                    } else {
                        if (!invoiceEditText.getText().toString().matches("") && !phoneCodeEditText.getText().toString().matches("")) {
                            return;
                        }

                        // With an empty carrier the payment is submitted straight away; any
                        // business ID has already passed its checksum above.
                        submitPayment();
                    }
                } else {
                    // On the donation tab a non-empty code is verified by the server and submitted
                    // only if accepted; an empty one submits directly.
                    if (!givenCodeEditText.getText().toString().matches("")) {
                        verifyCode("donationCode", givenCodeEditText.getText().toString(), true);

                        return;
                    }

                    submitPayment();
                }

                break;
            case R.id.tab_btn1:
                // Switching tabs only changes the styling and which input zone is visible. The
                // hidden tab keeps its text, but the submit methods read only the fields of the
                // current tab.
                currentTab = 0;

                tabText1.setTextColor(getResources().getColor(R.color.text_dark));
                tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                // tab button img
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);

                // case zone
                tabZone1.setVisibility(View.VISIBLE);
                tabZone2.setVisibility(View.GONE);

                break;

            case R.id.tab_btn2:
                currentTab = 1;

                tabText2.setTextColor(getResources().getColor(R.color.text_dark));
                tabText1.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                // tab button img
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);

                // case search zone
                tabZone2.setVisibility(View.VISIBLE);
                tabZone1.setVisibility(View.GONE);

                break;

            case R.id.givenCode_btn:
                // Opens the donation code lookup page in an external viewer.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(einvoiceUrl)));
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;

            case R.id.input_layout:
                globalVariable.hideKeyboard(v);
                break;
        }

        // Returning false leaves the touch unconsumed, so the touched view still handles it
        // normally.
        return false;
    }

    /**
     * Acts only when the intent carries a data URI. The URI itself is only logged; the receipt
     * screen is built from resultBundle, which the last successful payment request saved.
     */
    public final void openReceipt(Intent intent) {
        Uri uri = intent.getData();
        Log.d(TAG, "" + uri);

        if (uri != null) {
            String query = uri.getQuery();
            Log.d(TAG, "" + query);

            Log.d(TAG, "" + uri.toString());
            Log.d(TAG, "" + uri.toString());
            Log.d(TAG, "" + uri.getScheme());
            Log.d(TAG, "" + uri.getHost());
            Log.d(TAG, "" + uri.getPort());
            Log.d(TAG, "" + uri.getPath());

            String type = resultBundle.getString("type");
            String orderNo = resultBundle.getString("orderNo");

            Intent explicitIntent = new Intent(PaymentCarrierNo4IpassV3Activity.this, ReceiptSuccessV3Activity.class);

            // 試算繳費傳入data info
            if ("trial".equals(type) || "trial-case".equals(type)) {
                HashMap data = (HashMap) resultBundle.getSerializable("data");
                HashMap params = (HashMap) resultBundle.getSerializable("params");

                explicitIntent.putExtra("data", data);
                explicitIntent.putExtra("params", params);

                explicitIntent.putExtras(resultBundle);
            }

            explicitIntent.putExtra("type", type).putExtra("orderNo", orderNo).putExtra("message", "交易成功");

            startActivity(explicitIntent);
        }
    }

    /**
     * 判例繳費
     */
    public final void submitCasePayment() {
        // Builds the single-order request from the phone number in encrypted preferences, the
        // device id, the fields of the current tab and the order map.
        loadingDialog.show();

        HashMap payData = new HashMap();

        // 手機號碼
        payData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", PaymentCarrierNo4IpassV3Activity.this, true));

        // android Id
        payData.put("deviceId", globalVariable.getAndroidId());

        // carrierType is "0" when the field is empty, "1" for a mobile carrier and "2" for a
        // donation code. The donation tab always sends an empty business ID.
        if (currentTab == 0) {
            payData.put("carrierType", phoneCodeEditText.getText().toString().equals("") ? "0" : "1");
            payData.put("carrierNo", phoneCodeEditText.getText().toString());
            payData.put("bussinessId", invoiceEditText.getText().toString());
        } else {
            payData.put("carrierType", givenCodeEditText.getText().toString().equals("") ? "0" : "2");
            payData.put("carrierNo", givenCodeEditText.getText().toString());
            payData.put("bussinessId", "");
        }

        payData.put("data", orderData);

        // 試算繳費api 帶參數
        if ("trial".equals(arguments.getString("type")) || "trial-case".equals(arguments.getString("type"))) {
            // Trial launches also forward the "paymentInfo" extra.
            HashMap paymentInfo = (HashMap) arguments.getSerializable("paymentInfo");

            payData.put("paymentInfo", paymentInfo);
            Log.d(TAG, "payParams : " + paymentInfo);
        }

        Log.d(TAG, "payData : " + payData);

        // access token
        String uuid = globalVariable.getStringPreference("access_token", PaymentCarrierNo4IpassV3Activity.this);
        // A boolean resource chooses between two versions of the endpoint.
        String url = (getResources().getBoolean(R.bool.isIpassV2)) ? "api/pay/ipass/v2/case" : "api/pay/ipass/case";

        // ipass case payment api
        new RequestTask().execute(
                "POST",
                url,
                uuid,
                payData,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map data) {
                        try {
                            // 如果成功
                            int code = (int) data.get("code");
                            if (code == 1) {
                                // This local variable shadows the orderData field, which is why
                                // the field is reached through
                                // PaymentCarrierNo4IpassV3Activity.this below.
                                HashMap orderData = (HashMap) data.get("data");
                                String orderNo = orderData.get("orderNo").toString();
                                String sendSeqNo = orderData.get("sendSeqNo").toString();
                                // Each of these keys must be present with the expected type. A
                                // missing one throws, and the generic error dialog appears instead
                                // of the payment page.
                                int totalAmount = (int) orderData.get("totalAmount");
                                // opay 參數
                                String opayMerchantID = orderData.get("opayMerchantID").toString();
                                String opayVersion = orderData.get("opayVersion").toString();
                                String opayTradeToken = orderData.get("opayTradeToken").toString();

                                /*
                                 * 設定回傳參數
                                 */
                                resultBundle = new Bundle();

                                // A fresh bundle replaces any earlier result, so openReceipt
                                // always sees the latest successful order.
                                resultBundle.putString("type", arguments.getString("type"));

                                resultBundle.putString("orderNo", orderNo);
                                resultBundle.putString("sendSeqNo", sendSeqNo);
                                resultBundle.putInt("totalAmount", totalAmount);

                                resultBundle.putString("url", getResources().getString(R.string.host_url) + "pay/page");
                                resultBundle.putString("title", "歐付寶繳費");
                                resultBundle.putString("fillWidth", "true");

                                // 傳入data info
                                resultBundle.putSerializable("data", PaymentCarrierNo4IpassV3Activity.this.orderData);
                                // Stores the exact request map that was sent, so the receipt
                                // screen can reuse these parameters.
                                resultBundle.putSerializable("params", payData);
                                resultBundle.putSerializable("payList", payList);

                                /*
                                 * 開啟瀏覽器進行付款
                                 */
                                String ipassPaymentUrl = orderData.get("ipassPaymentUrl").toString();
                                // Payment happens in an external app. If no app can open the URL,
                                // the exception is ignored and the screen returns to its idle
                                // state.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ipassPaymentUrl));

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                }
                            } else {
                                // 如果有錯誤訊息直接顯示
                                globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, data.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.e(getTag(), Log.getStackTraceString(e));

                            // system alert error dialog
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        // Runs whichever branch ran above, so the dialog closes and the button
                        // works again once the request returns.
                        loadingDialog.dismiss();
                        paymentBtn.setEnabled(true);
                    }

                    @Override
                    public void loginTimeOut(Map data) {
                        loadingDialog.dismiss();
                        // A login timeout also releases the dialog and the button.
                        paymentBtn.setEnabled(true);
                    }
                }
        );
    }

    /**
     * Sends every item of payList in one request. Unlike the case request it carries no
     * carrierType, and prepaid launches add "applNo" when that extra exists.
     */
    public final void submitMultiPayment() {
        loadingDialog.show();

        HashMap params = new HashMap();

        // 手機號碼
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", PaymentCarrierNo4IpassV3Activity.this, true));
        // device id
        params.put("deviceId", globalVariable.getAndroidId());
        // 載具或愛心碼
        if (currentTab == 0) {
            params.put("carrierNo", phoneCodeEditText.getText().toString());
            params.put("bussinessId", invoiceEditText.getText().toString());
        } else {
            params.put("carrierNo", givenCodeEditText.getText().toString());
            params.put("bussinessId", "");
        }

        // 預繳帶入申請編號
        if (arguments != null && "prepaid".equals(arguments.getString("type")) && arguments.containsKey("applNo")) {
            params.put("applNo", arguments.getString("applNo"));
        }

        // payList stays null when the launch had no "payList" extra, and is then put into the
        // request as null.
        params.put("data", payList);

        // access token
        String uuid = globalVariable.getStringPreference("access_token", PaymentCarrierNo4IpassV3Activity.this);
        String url = (getResources().getBoolean(R.bool.isIpassV2)) ? "api/pay/ipass/v2/multi" : "api/pay/ipass/multi";

        // ipass multi payment api
        new RequestTask().execute(
                "POST",
                url,
                uuid,
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map data) {
                        try {
                            // 如果成功
                            int code = (int) data.get("code");
                            if (code == 1) {
                                HashMap orderData = (HashMap) data.get("data");
                                String orderNo = orderData.get("orderNo").toString();
                                String sendSeqNo = orderData.get("sendSeqNo").toString();
                                // These keys must be present with the expected types; a missing
                                // one throws into the catch below.
                                int totalAmount = (int) orderData.get("totalAmount");

                                /*
                                 * 設定回傳參數
                                 */
                                resultBundle = new Bundle();

                                // Stores the launch type and payList but, unlike the case path, no
                                // order data or request parameters.
                                resultBundle.putString("type", arguments.getString("type"));

                                resultBundle.putString("orderNo", orderNo);
                                resultBundle.putString("sendSeqNo", sendSeqNo);
                                resultBundle.putInt("totalAmount", totalAmount);

                                resultBundle.putString("url", getResources().getString(R.string.host_url) + "pay/page");
                                resultBundle.putString("title", "一卡通繳費");
                                resultBundle.putString("fillWidth", "true");

                                resultBundle.putSerializable("payList", payList);

                                /*
                                 * 開啟瀏覽器進行付款
                                 */
                                String ipassPaymentUrl = orderData.get("ipassPaymentUrl").toString();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ipassPaymentUrl));

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                }
                            } else {
                                // 如果有錯誤訊息直接顯示
                                globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, data.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.e(getTag(), Log.getStackTraceString(e));

                            // system alert error dialog
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        loadingDialog.dismiss();
                        paymentBtn.setEnabled(true);
                    }

                    @Override
                    public void loginTimeOut(Map data) {
                        loadingDialog.dismiss();
                        paymentBtn.setEnabled(true);
                    }
                }
        );
    }

    /*
     * 輸入密碼驗證
     */
    public final void showPasswordDialog() {
        // Full-screen translucent dialog that back cannot dismiss; only a matching password or the
        // close button removes it.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.layout_passwd_verify_dialog);
        dialog.setCancelable(false);

        // message
        EditText messageEdittext = dialog.findViewById(R.id.begin_text);

        LinearLayout cancelBtn = dialog.findViewById(R.id.close_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the prompt also ends the activity, so the payment screen cannot be used
                // without the password.
                dialog.dismiss();
                finish();
            }
        });

        LinearLayout submitBtn = dialog.findViewById(R.id.ok_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String verifyPassword = messageEdittext.getText().toString();

                // Compares the typed text with the stored member password; a mismatch shows an
                // error and keeps the dialog open for another try.
                String memberPassword = globalVariable.getEncryptedPreference("mmMypword", PaymentCarrierNo4IpassV3Activity.this, true);

                if (memberPassword.equals(verifyPassword)) {
                    dialog.dismiss();
                } else {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4IpassV3Activity.this, "密碼驗證錯誤");
                }
            }
        });

        dialog.show();
    }
}
