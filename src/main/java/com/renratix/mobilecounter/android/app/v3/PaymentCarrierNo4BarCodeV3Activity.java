/*
 * Collects e-invoice carrier or donation details for a barcode payment, asks the server for three
 * barcode strings and shows them as Code 39 images in a dialog. onCreate reads the launching
 * Intent's extras. Their "type" and their "data" or "payList" entries decide how the tax ID field
 * is prefilled and, later, which endpoint submitPayment calls. The payment button checks the
 * active tab's inputs. A carrier or donation code that is not the saved one goes through
 * verifyCode first, and that method's success handler calls submitPayment. Both request methods
 * share loadingDialog, selectedTab and the extras read in onCreate, and on a success response both
 * open showBarcodeDialog.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.google.zxing.BarcodeFormat;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * The activity registers itself as the click, text and touch listener, so one onClick,
 * afterTextChanged and onTouch serve every view that is wired to it.
 */
public class PaymentCarrierNo4BarCodeV3Activity extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnTouchListener {

    public static final String TAG = PaymentCarrierNo4BarCodeV3Activity.class.getSimpleName();

    public CheckBox statusCheckBox;
    public LinearLayout paymentButton;
    public ImageView backButton;
    public TextView invoiceNoteTextView;
    /**
     * phoneCodeEditText and invoiceEditText belong to the first tab (carrier code and tax ID).
     * givenCodeEditText is the donation code on the second tab.
     */
    public EditText phoneCodeEditText, invoiceEditText, givenCodeEditText;
    public GlobalVariable globalVariable35;
    public Dialog loadingDialog;
    public Bundle intentExtras;
    public ArrayList payList;  // 帶付繳帳單資料
    /**
     * Holds the single record passed as "data" for the case, trial and trial-case types.
     * requestCasePayment sends it and reads its employerId.
     */
    public HashMap dataMap;
    public TextInputLayout phoneCodeLayout, invoiceLayout, givenCodeLayout;
    public TextView givenCodeButton, tabTextView1 ,tabTextView2;
    public FrameLayout tabButton1,tabButton2;
    public View tabBackground1,tabBackground2;
    public ImageView  tabIcon1, tabIcon2;
    public LinearLayout inputLayout, rootLayout, tabZone1, tabZone2;
    /**
     * 0 means the first tab, with carrier code and tax ID, is active. 1 means the donation code
     * tab is active. Both request methods branch on this value.
     */
    public int selectedTab = 0;
    /**
     * Set only when the server confirms an 8-digit tax ID through verifyCode with codeType
     * "empNumber".
     */
    public String empNumber = "";
    public String fiscUrl = "https://www.fisc.com.tw/TC/News/Content?CAID=e329d2f6-4914-4d0b-b1f1-f1078c6c7c9e&CTID=27cad4e1-0693-4766-b516-4bcd0c606bae";
    public String einvoiceUrl = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews and kept in a field, because initViews, the request methods and
        // submitPayment all branch on its "type" entry.
        intentExtras = getIntent().getExtras();

        setContentView(R.layout.activity_payment_carrierno_barcode_v3);

        // The application object must be set before the dialog and initViews, since both use it.
        globalVariable35 = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable35.createProgressDialog(this, loadingDialog);
        initViews();
        // The empty-string concatenation turns a null link into the text "null" rather than
        // leaving the field null.
        fiscUrl = "" + globalVariable35.getWebLink(this, "108");
        einvoiceUrl = "" + globalVariable35.getWebLink(this, "110");

        //Firebase 事件追蹤
        globalVariable35.logFunctionEvent(this, "Y", "繳費", "繳費-條碼繳費");
    }

    private void initViews() {

        rootLayout = findViewById(R.id.root_layout);
        rootLayout.setOnTouchListener(this);
        inputLayout = findViewById(R.id.input_layout);
        globalVariable35.attachTouchListenerRecursive(inputLayout);
        // 統編處理, "-1" 表示有帳單未帶統編
        HashMap invoicesMap = new HashMap<String, String>();
        // Each single-record type puts its tax ID under key "1", or marks "-1" when that ID is
        // empty. Case reads bussinessId, while trial and trial-case read employerId.
        if (intentExtras != null && "case".equals(intentExtras.getString("type"))) {
            dataMap = (HashMap) intentExtras.getSerializable("data");
            String bussinessId = dataMap.get("bussinessId").toString();
            if (!bussinessId.equals("")) {
                invoicesMap.put("1", bussinessId);
            } else {
                invoicesMap.put("-1", "1");
            }
        } else if (intentExtras != null && "trial".equals(intentExtras.getString("type"))) {
            dataMap = (HashMap) intentExtras.getSerializable("data");
            String employerId = dataMap.get("employerId").toString();
            if (!employerId.equals("")) {
                invoicesMap.put("1", employerId);
            } else {
                invoicesMap.put("-1", "1");
            }
        } else if (intentExtras != null && "trial-case".equals(intentExtras.getString("type"))) {
            dataMap = (HashMap) intentExtras.getSerializable("data");
            String employerId = dataMap.get("employerId").toString();
            if (!employerId.equals("")) {
                invoicesMap.put("1", employerId);
            } else {
                invoicesMap.put("-1", "1");
            }
        } else if (intentExtras != null && intentExtras.getSerializable("payList") != null) {
            payList = (ArrayList) intentExtras.getSerializable("payList");
            // Key "1" holds the first non-empty ID. A later, different ID goes to "2" and is
            // overwritten by any further differing ID. Any empty ID adds "-1". For example, IDs A,
            // A give {1=A}, IDs A, B give {1=A, 2=B}, and IDs A with "" give {1=A, -1=1}.
            for (int i = 0; i < payList.size(); i++) {
                String bussinessId = ((HashMap) payList.get(i)).get("bussinessId").toString();
                if (!bussinessId.equals("")) {
                    if (invoicesMap.containsKey("1") && !((String) invoicesMap.get("1")).equals(bussinessId)) {
                        invoicesMap.put("2", bussinessId);
                    } else {
                        invoicesMap.put("1", bussinessId);
                    }
                } else {
                    invoicesMap.put("-1", "1");
                }
            }
        }

        // Button Tab, 公司專區, 個人專區
        tabButton1 = findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);
        tabTextView1 = findViewById(R.id.tab_textView1);
        tabTextView2 = findViewById(R.id.tab_textView2);
        tabIcon1 = findViewById(R.id.tab_icon1);
        tabIcon2 = findViewById(R.id.tab_icon2);
        tabBackground1 = findViewById(R.id.tab_bg1);
        tabBackground2 = findViewById(R.id.tab_bg2);
        tabZone1 = findViewById(R.id.tab_zone1);
        tabZone2 = findViewById(R.id.tab_zone2);

        phoneCodeLayout = findViewById(R.id.til_phone_code);
        invoiceLayout = findViewById(R.id.til_invoice);
        givenCodeLayout = findViewById(R.id.til_givenCode);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        paymentButton = findViewById(R.id.payment_btn);
        paymentButton.setOnClickListener(this);
        givenCodeButton = findViewById(R.id.givenCode_btn);
        givenCodeButton.setPaintFlags(givenCodeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        givenCodeButton.setOnClickListener(this);

        statusCheckBox = findViewById(R.id.status_checkbox);
        phoneCodeEditText = findViewById(R.id.phone_code_editText);
        invoiceEditText = findViewById(R.id.invoice_editText);
        givenCodeEditText = findViewById(R.id.givenCode_editText);

        String _code = globalVariable35.getStringPreference("personal_einvoice_code", this);
        phoneCodeEditText.setText((_code == null || "".equals(_code)) ? "" : _code);
        phoneCodeLayout.setEndIconVisible(false);
        // The listener is attached before the prefill below, so setText there already runs
        // afterTextChanged and can start a server check.
        invoiceEditText.addTextChangedListener(this);

        invoiceNoteTextView = findViewById(R.id.invoice_note_textView);
        // The field is filled and locked only when all bills share one non-empty ID, for example
        // {1=A}. Mixed, missing or empty IDs hide the field, and so does the case where no extras
        // matched and the map stays empty.
        if (invoicesMap.size() == 1 && !(invoicesMap.containsKey("-1"))) {
            invoiceEditText.setText((String) invoicesMap.get("1"));
            invoiceEditText.setEnabled(false);
            invoiceLayout.setEndIconVisible(false);
        }
        else {
            invoiceLayout.setVisibility(View.GONE);
        }


        // 超商繳費將於三個工作天後入帳，入帳後可至【會員專區>付款紀錄】查詢已繳費明細。
        TextView textView = findViewById(R.id.note_textView);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("超商繳費將於三個工作天後入帳，入帳後可至【會員專區>付款紀錄】查詢已繳費明細。");
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);// 紅色
        // Characters 0 to 14 are the first clause, up to the comma. That clause is drawn 1.1 times
        // larger and in red.
        ssb.setSpan(new RelativeSizeSpan(1.1f), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(redSpan, 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(new SpannableString(ssb));
    }


    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit of the tax ID field, including the programmatic prefill.
        validateInvoiceInput();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    private void validateInvoiceInput() {
        // matches("") is true only for the empty string, so empty input is never checked.
        if (!invoiceEditText.getText().toString().matches("")) {
            // The check waits until exactly 8 characters are present, so partial input shows no
            // error.
            if (invoiceEditText.getText().toString().length() == 8) {
                // check format
                if (!InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                    globalVariable35.showInputErrorWithFocus(invoiceLayout, "統一編號錯誤");
                } else {
                    // nextPayment is false here, so a successful server answer only stores
                    // empNumber and does not start a payment.
                    verifyCode("empNumber", invoiceEditText.getText().toString(), false);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.root_layout:
                globalVariable35.hideKeyboard(view);
                break;
            case R.id.input_layout:
                globalVariable35.hideKeyboard(view);
                break;
        }
        // Returning false lets the touch continue to other handlers after the keyboard is hidden.
        return false;
    }

    public final void verifyCode(String codeType, String code, boolean nextPayment) {
        // The loading dialog stays up until the callback dismisses it, on both the normal path and
        // the login timeout path.
        loadingDialog.show();

        HashMap map = new HashMap();
        map.put("code", code);
        map.put("codeType", codeType);
        String url = "member/verifyEinvoice";
        String method = "POST";
        RequestTask request = new RequestTask();
        // The request is sent as a POST with the stored access token. The handler runs when the
        // response map arrives.
        request.execute(method, url, globalVariable35.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    // A response counts as a pass only when code is 1 and data is true. Any other
                    // answer shows the server's message. A missing key or a wrong type falls into
                    // the catch and shows the generic error title.
                    if (((Integer) map.get("code")) == 1) {
                        if ((Boolean) map.get("data")) {
                            // This is how the payment button continues after a code is verified.
                            // onClick passes true so that payment starts only after the server
                            // accepts the code.
                            if (nextPayment) {
                                triggerPayment(PaymentCarrierNo4BarCodeV3Activity.this);
                            }
                            if ("empNumber".equals(codeType)) {
                                empNumber = code;
                            }
                        } else {
                            globalVariable35.showSimpleErrorDialog(PaymentCarrierNo4BarCodeV3Activity.this, map.get("message").toString());
                        }
                    } else {
                        globalVariable35.showSimpleErrorDialog(PaymentCarrierNo4BarCodeV3Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable35.showSimpleErrorDialog(PaymentCarrierNo4BarCodeV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Reached after both success and failure, so the loading dialog closes whatever
                // the outcome.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Builds the request from member data and tab inputs, picks the endpoint from the extras type
     * and shows the barcodes returned by the server.
     */
    public final void requestBarcodePayment(String payType) {
        loadingDialog.show();

        HashMap map = new HashMap();
        //會員資料
        map.put("phoneNo", globalVariable35.getEncryptedPreference("mmMyKey", this, true));
        map.put("deviceId", globalVariable35.getAndroidId());
        // The first tab sends the carrier code and tax ID. The donation tab sends the donation
        // code with an empty tax ID.
        if (selectedTab == 0) {// 選項卡公司區
            map.put("carrierNo", phoneCodeEditText.getText().toString());
            map.put("bussinessId", invoiceEditText.getText().toString());
        } else {//個人區
            map.put("carrierNo", givenCodeEditText.getText().toString());
            map.put("bussinessId", "");
        }
        // Sends the bill list read in initViews. The value is null when the activity was started
        // without a payList.
        map.put("data", payList);
        String url = "api/pay/barcode";
        // The "prepaid" type switches to the pre-payment endpoint. Every other type uses the
        // default barcode path.
        if ("prepaid".equals(intentExtras.getString("type"))) {// 預繳單
            url = "api/pay/barcode/pre";
        }
        try {
            // Replaces the tab's tax ID with the first bill's bussinessId. If the list is null or
            // that entry is missing, the exception is logged and the earlier value stays.
            map.put("bussinessId", ((HashMap) payList.get(0)).get("bussinessId").toString());
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        if ("prepaid".equals(intentExtras.getString("type"))) {// 傳送申請編號
            if (intentExtras.containsKey("applNo")) {
                // The application number is added only for prepaid requests that carry it.
                map.put("applNo", intentExtras.containsKey("applNo") ? intentExtras.getString("applNo") : "");
            }
        }
        String method = "POST";
        RequestTask request = new RequestTask();
        request.execute(method, url, globalVariable35.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    if (((Integer) map.get("code")) == 1) {
                        // A data value whose string form is "null" shows no dialog, but the
                        // loading dialog is still dismissed below. bc1, bc2 and bc3 fill the three
                        // barcode rows in order.
                        if (!map.get("data").toString().equals("null")) {
                            Map dataMap = (Map) map.get("data");
                            showBarcodeDialog(dataMap.get("bc1").toString(), dataMap.get("bc2").toString(), dataMap.get("bc3").toString());
                        }
                    } else {
                        globalVariable35.showSimpleErrorDialog(PaymentCarrierNo4BarCodeV3Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable35.showSimpleErrorDialog(PaymentCarrierNo4BarCodeV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * The endpoint for trial and trial-case types. It sends the single dataMap record plus the
     * paymentInfo extra instead of the bill list.
     */
    public final void requestCasePayment() {
        loadingDialog.show();

        HashMap map = new HashMap();
        //會員資料
        map.put("phoneNo", globalVariable35.getEncryptedPreference("mmMyKey", this, true));
        map.put("deviceId", globalVariable35.getAndroidId());
        String _code = globalVariable35.getStringPreference("personal_einvoice_code", this);
        if (selectedTab == 0) {// 選項卡公司區
            map.put("carrierNo", phoneCodeEditText.getText().toString());
            map.put("bussinessId", invoiceEditText.getText().toString());
        } else {//個人區
            map.put("carrierNo", givenCodeEditText.getText().toString());
            map.put("bussinessId", "");
        }
        map.put("data", dataMap);
        map.put("paymentInfo", (HashMap) intentExtras.getSerializable("paymentInfo"));

        String url = "api/pay/barcode/case";
        try {
            // Replaces the tab's tax ID with the record's employerId. If that key is missing, the
            // exception is logged and the tab value is kept.
            map.put("bussinessId", dataMap.get("employerId").toString());
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        String method = "POST";
        RequestTask request = new RequestTask();
        request.execute(method, url, globalVariable35.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    if (((Integer) map.get("code")) == 1) {
                        if (!map.get("data").toString().equals("null")) {
                            Map dataMap = (Map) map.get("data");
                            showBarcodeDialog(dataMap.get("bc1").toString(), dataMap.get("bc2").toString(), dataMap.get("bc3").toString());
                        }
                    } else {
                        globalVariable35.showSimpleErrorDialog(PaymentCarrierNo4BarCodeV3Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable35.showSimpleErrorDialog(PaymentCarrierNo4BarCodeV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.payment_btn:
                if (selectedTab == 0) {// 選項卡公司區
                    // A non-empty tax ID must pass the 8-digit checksum before anything is sent.
                    // An empty one is allowed.
                    if (!invoiceEditText.getText().toString().matches("")) {
                        if (!InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                            globalVariable35.showInputErrorWithFocus(invoiceLayout, "統一編號錯誤");
                            return;
                        }
                    }
                    // A non-empty carrier code must match the loose slash-code format before any
                    // server check.
                    if (!phoneCodeEditText.getText().toString().matches("")) {
                        if (!InputValidator.isSlashCodeLoose(phoneCodeEditText.getText().toString())) {
                            globalVariable35.showInputErrorWithFocus(phoneCodeLayout, "手機條碼格式錯誤");
                            return;
                        } else {
                            String _code = globalVariable35.getStringPreference("personal_einvoice_code", this);
                            // A code equal to the one saved in preferences is submitted directly.
                            // Any other code is first sent to verifyCode with nextPayment true.
                            if (phoneCodeEditText.getText().toString().equals(_code)) {
                                submitPayment();
                            } else {
                                // 手機條碼判別
                                verifyCode("einvoiceCode", phoneCodeEditText.getText().toString(), true);
                            }
                        }
                    } else {
                        // With the phone code empty this test always holds, so the payment is
                        // submitted at once without any server verification.
                        if (invoiceEditText.getText().toString().matches("") || phoneCodeEditText.getText().toString().matches("")) {
                            submitPayment();
                            return;
                        }
                    }
                }
                else {// 捐贈碼
                    // A non-empty donation code is verified by the server before paying. An empty
                    // one submits directly.
                    if (!givenCodeEditText.getText().toString().matches("")) {
                        // 捐贈碼判別
                        verifyCode("donationCode", givenCodeEditText.getText().toString(), true);
                    } else {
                        submitPayment();
                    }
                }
                break;
            case R.id.givenCode_btn:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(einvoiceUrl)));// 電子發票證明聯網頁
                break;
            case R.id.tab_btn1:// 選項卡公司區
                // The tab buttons only swap colours, backgrounds, icons and visible zones and set
                // selectedTab. Input already typed in the hidden zone is kept.
                selectedTab = 0;
                tabTextView1.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabZone1.setVisibility(View.VISIBLE);
                tabZone2.setVisibility(View.GONE);
                break;
            case R.id.tab_btn2:
                selectedTab = 1;
                tabTextView2.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabZone2.setVisibility(View.VISIBLE);
                tabZone1.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Called from verifyCode's anonymous handler with the activity instance, so that code can
     * reach submitPayment.
     */
    public static void triggerPayment(PaymentCarrierNo4BarCodeV3Activity activity) {
        activity.submitPayment();
    }

    public void showBarcodeDialog(String barcode1, String barcode2, String barcode3) {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so only the two close controls can dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_barcode_payment_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // The dialog width is the GlobalVariable field screenWidth in pixels minus 40dp. Its
        // margins rely on that field.
        int width = globalVariable35.screenWidth - globalVariable35.dpToPx(this, 40);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout closeButton = dialog.findViewById(R.id.close_btn);
        ImageView closeButton2 = dialog.findViewById(R.id.close_btn2);
        TextView barcode1TextView = dialog.findViewById(R.id.barcode1_textView);
        barcode1TextView.setText(barcode1);
        TextView barcode2TextView = dialog.findViewById(R.id.barcode2_textView);
        barcode2TextView.setText(barcode2);
        TextView barcode3TextView = dialog.findViewById(R.id.barcode3_textView);
        barcode3TextView.setText(barcode3);
        ImageView barcode1ImageView = dialog.findViewById(R.id.barcode1_image);
        ImageView barcode2ImageView = dialog.findViewById(R.id.barcode2_image);
        ImageView barcode3ImageView = dialog.findViewById(R.id.barcode3_image);

        // Each barcode bitmap is 320dp wide, or 340dp when screenWidth converts to more than
        // 320dp, and 70dp tall.
        int widthDp = 320;
        if (globalVariable35.pxToDp(this, globalVariable35.screenWidth) > 320) {
            widthDp = 340;
        }
        // All three barcodes use the same size. The bitmaps are built before the dialog is shown
        // and assigned to the image views after dialog.show().
        Bitmap barcode1Bitmap = globalVariable35.createQrCodeBitmap(barcode1, BarcodeFormat.CODE_39, globalVariable35.dpToPx(this, widthDp), globalVariable35.dpToPx(this, 70));
        Bitmap barcode2Bitmap = globalVariable35.createQrCodeBitmap(barcode2, BarcodeFormat.CODE_39, globalVariable35.dpToPx(this, widthDp), globalVariable35.dpToPx(this, 70));
        Bitmap barcode3Bitmap = globalVariable35.createQrCodeBitmap(barcode3, BarcodeFormat.CODE_39, globalVariable35.dpToPx(this, widthDp), globalVariable35.dpToPx(this, 70));
        barcode1ImageView.setPadding(0, 0, 0, 0);//左上右下
        barcode2ImageView.setPadding(0, 0, 0, 0);
        barcode3ImageView.setPadding(0, 0, 0, 0);

        TextView noteTextView2 = dialog.findViewById(R.id.note2_textView);
        TextView noteTextView3 = dialog.findViewById(R.id.note3_textView);
        TextView noteTextView4 = dialog.findViewById(R.id.note4_textView);
        OrderSpan span2 = new OrderSpan(1);
        String note2 = "可持本條碼至7-11、全家、萊爾富或OK便利商店繳交費用。";
        SpannableString spString2 = new SpannableString(note2);
        // The span ranges 0..29, 0..18 and 0..78 match the full length of each note string, so
        // each OrderSpan covers the whole text. These numbers must change if the text
        // changes.
        spString2.setSpan(span2, 0, 29, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        noteTextView2.setText(spString2);
        OrderSpan span3 = new OrderSpan(2);
        String note3 = "若有任何問題請撥打客服專線1911。";
        SpannableString spString3 = new SpannableString(note3);
        spString3.setSpan(span3, 0, 18, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        noteTextView3.setText(spString3);
        OrderSpan span4 = new OrderSpan(3);
        String note4 = "倘同一條碼重複繳費者，因條碼與發票對應關係，首筆自動列入「付款紀錄」，其餘他筆重複交易則不會列入「付款紀錄」，待入帳後本公司將另掣據開立繳費憑證並郵寄通知。";
        SpannableString spString4 = new SpannableString(note4);
        spString4.setSpan(span4, 0, 78, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        noteTextView4.setText(spString4);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Shown before the bitmaps are set. closeButton2 also gets its listener only after the
        // dialog is visible.
        dialog.show();
        barcode1ImageView.setImageBitmap(barcode1Bitmap);
        barcode2ImageView.setImageBitmap(barcode2Bitmap);
        barcode3ImageView.setImageBitmap(barcode3Bitmap);

        closeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public final void submitPayment() {
        // trial and trial-case go to the case endpoint. Every other type, including case and
        // prepaid, goes to requestBarcodePayment, which receives the type string.
        if ("trial".equals(intentExtras.getString("type")) || "trial-case".equals(intentExtras.getString("type"))) {
            requestCasePayment();
        } else {
            requestBarcodePayment(intentExtras.getString("type"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the shared application object points at this activity and the
        // activity is added to dialogActivities again each time.
        globalVariable35.activityContext = this;
        globalVariable35.dialogActivities.add(this);
    }
}
