/*
 * Collects e-invoice carrier details for a payment, either a mobile barcode with an optional
 * business number or a donation code, then asks the server to create the payment and opens the
 * payment URL it returns. declare reads the launch extras: the types "case", "trial" and
 * "trial-case" carry one data map, and any other type carries a payList of records whose business
 * numbers either pre-fill the field or raise a warning. Pressing pay checks the consent box and
 * the input formats, and may first ask member/verifyEinvoice to confirm a code; its success
 * callback then calls invokeStartPay. startPay sends the request to the case or multi endpoint
 * according to the launch type. A successful payment stores the order number under jko_orderNo,
 * which onCreate clears each time the screen is created.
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
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the click listener for the tabs and buttons, as the text watcher for the business number
 * field only, and as the touch listener that hides the keyboard.
 */
public class PaymentCarrierNo4JkoActivity extends BasicActivity implements View.OnClickListener , TextWatcher, View.OnTouchListener{
    private static final String TAG = PaymentCarrierNo4JkoActivity.class.getSimpleName();

    public static final int ZERO = 0;

    public TextView title_textView;

    public TextView invoice_note_textView;

    public EditText phone_code_editText;

    public TextInputLayout til_phone_code;

    public EditText invoice_editText;

    public EditText givenCode_editText;

    public LinearLayout payment_btn;

    public ImageView back_btn;

    public TextView tab_textView1;

    public TextView tab_textView2;

    public ImageView tab_icon1;

    public ImageView tab_icon2;

    public FrameLayout tab_btn1;

    public FrameLayout tab_btn2;

    public TextInputLayout til_invoice;

    public TextInputLayout til_givenCode;

    public LinearLayout root_layout;

    public LinearLayout input_layout;

    public CheckBox status_checkbox;

    public TextView givenCode_btn;

    public LinearLayout tab_zone1;

    public LinearLayout tab_zone2;

    /**
     * 0:手機條碼 1:捐贈碼
     */
    public int tabType = 0;

    /**
     * 統一編號 for 手機條碼
     */
    public String bussinessId = "";

    /**
     * Launch extras; its "type" string chooses how declare reads the data and which endpoint
     * startPay calls.
     */
    public Bundle bundle;

    /**
     * Shown when each request starts and dismissed in that request's callbacks.
     */
    public Dialog progress_dialog;

    public GlobalVariable globalVariable;

    /**
     * Set only for the single-record types ("case", "trial", "trial-case") and sent as "data" by
     * doCasePay.
     */
    public HashMap<String, Object> dataMap;

    /**
     * Raw list of HashMap records for every other launch type, each expected to hold a
     * "bussinessId" entry; sent as "data" by doMultiPay.
     */
    public ArrayList payList;

    /**
     * Starting value only; onCreate replaces it with the configured link for key "106", which the
     * second note's clickable terms open.
     */
    public String webUrl_106 = "https://www.jkopay.com/legals/user-rules.html";

    /**
     * Replaced in onCreate by the link for key "110", which givenCode_btn opens.
     */
    public String webUrl_110 = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must be read before declare, because declare takes the data and the business numbers
        // from these extras.
        bundle = getIntent().getExtras();
        setContentView(R.layout.activity_payment_carrierno_jko);
        declare();
        // When the isTesting resource flag is set, a password dialog covers the screen before use,
        // and closing it finishes the activity.
        if (getResources().getBoolean(R.bool.isTesting)) {
            showVerifyDialog();
        }
        // Removes the order number left by an earlier payment; the pay callbacks write it again
        // only when a request succeeds.
        globalVariable.removePreference("jko_orderNo", PaymentCarrierNo4JkoActivity.this);
        // Concatenating with "" turns a null link into the text "null" rather than a null
        // reference before Uri.parse sees it.
        webUrl_106 = "" + globalVariable.getWebLink(PaymentCarrierNo4JkoActivity.this, "106");
        webUrl_110 = "" + globalVariable.getWebLink(PaymentCarrierNo4JkoActivity.this, "110");
    }

    /**
     * Binds the views and listeners, loads the data from the extras, and decides from the business
     * numbers found whether to pre-fill the business number field or warn about several numbers.
     */
    private void declare() {
        // The cast requires the application object to be a GlobalVariable, or it throws.
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(PaymentCarrierNo4JkoActivity.this, progress_dialog);
        //手指直接在root_layout範圍內點一下手機鍵盤就消掉
        root_layout = findViewById(R.id.root_layout);
        Objects.toString(root_layout);
        root_layout.setOnTouchListener(this);
        input_layout = findViewById(R.id.input_layout);
        Objects.toString(input_layout);
        globalVariable.attachTouchListenerRecursive(input_layout);
        // Summarises the business numbers in the data: key "1" holds the first number, "2" a
        // different one, and "-1" marks that at least one record had an empty number.
        HashMap<String, String> bussinessIdMap = new HashMap<>();
        // The case type reads "bussinessId", while both trial types read "employerId" from the
        // same data map.
        if (bundle != null && "case".equals(bundle.getString("type"))) {
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            String bussinessId = dataMap.get("bussinessId").toString();
            if (bussinessId.equals("")) {
                bussinessIdMap.put("-1", "1");
            } else {
                bussinessIdMap.put("1", bussinessId);
            }
        } else if (bundle != null && "trial".equals(bundle.getString("type"))) {
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            String bussinessId = dataMap.get("employerId").toString();
            if (bussinessId.equals("")) {
                bussinessIdMap.put("-1", "1");
            } else {
                bussinessIdMap.put("1", bussinessId);
            }
        } else if (bundle != null && "trial-case".equals(bundle.getString("type"))) {
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            String bussinessId = dataMap.get("employerId").toString();
            if (bussinessId.equals("")) {
                bussinessIdMap.put("-1", "1");
            } else {
                bussinessIdMap.put("1", bussinessId);
            }
        } else if (bundle != null) {
            // For payList, "A", "", "B" gives {"1":"A","-1":"1","2":"B"}, while "A","B","A" gives
            // {"1":"A","2":"B"}; a third distinct number would overwrite key "2".
            if (bundle.getSerializable("payList") != null) {
                payList = (ArrayList) bundle.getSerializable("payList");
                for (int i = 0; i < payList.size(); i++) {
                    String bussinessId = ((HashMap) payList.get(i)).get("bussinessId").toString();
                    if (!bussinessId.equals("")) {
                        if (bussinessIdMap.containsKey("1") && !bussinessIdMap.get("1").equals(bussinessId)) {
                            bussinessIdMap.put("2", bussinessId);
                        } else {
                            bussinessIdMap.put("1", bussinessId);
                        }
                    } else {
                        bussinessIdMap.put("-1", "1");
                    }
                }
            }
        }
        Objects.toString(dataMap);
        tab_btn1 = findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(PaymentCarrierNo4JkoActivity.this);
        tab_btn2 = findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(PaymentCarrierNo4JkoActivity.this);
        tab_textView1 = findViewById(R.id.tab_textView1);
        tab_textView2 = findViewById(R.id.tab_textView2);
        tab_icon1 = findViewById(R.id.tab_icon1);
        tab_icon2 = findViewById(R.id.tab_icon2);
        tab_zone1 = findViewById(R.id.tab_zone1);
        tab_zone2 = findViewById(R.id.tab_zone2);
        til_phone_code = findViewById(R.id.til_phone_code);
        til_invoice = findViewById(R.id.til_invoice);
        til_givenCode = findViewById(R.id.til_givenCode);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(PaymentCarrierNo4JkoActivity.this);
        payment_btn = findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(PaymentCarrierNo4JkoActivity.this);
        givenCode_btn = findViewById(R.id.givenCode_btn);
        //底線
        givenCode_btn.setPaintFlags(givenCode_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        givenCode_btn.setOnClickListener(PaymentCarrierNo4JkoActivity.this);
        status_checkbox = findViewById(R.id.status_checkbox);
        phone_code_editText = findViewById(R.id.phone_code_editText);
        invoice_editText = findViewById(R.id.invoice_editText);
        givenCode_editText = findViewById(R.id.givenCode_editText);
        //手機條碼
        String einvoiceCode = globalVariable.getStringPreference("personal_einvoice_code", PaymentCarrierNo4JkoActivity.this);
        // Pre-fills the mobile barcode saved in preferences; a missing value leaves the field
        // empty.
        phone_code_editText.setText(einvoiceCode == null || "".equals(einvoiceCode) ? "" : einvoiceCode);
        til_phone_code.setEndIconVisible(false);
        // The listener is attached before the pre-fill below, so setting an 8-character number
        // there already runs check_edit, which may send a verification request.
        invoice_editText.addTextChangedListener(this);
        setNoteView();

        bussinessIdMap.toString();
        invoice_note_textView = findViewById(R.id.invoice_note_textView);
        // Pre-fills only when exactly one number was found and no record was empty: {"1":"X"}
        // fills "X", {"-1":"1"} fills nothing, and {"1":"X","-1":"1"} falls through to the
        // warning.
        if (bussinessIdMap.size() == 1 && !bussinessIdMap.containsKey("-1")) {
            invoice_editText.setText(bussinessIdMap.get("1"));
            invoice_note_textView.setVisibility(View.VISIBLE);
            til_invoice.setEndIconVisible(false);
        }
        // Two or more keys means either two different numbers, or a number mixed with records that
        // have none.
        if (bussinessIdMap.size() >= 2) {
            SpannableStringBuilder message = new SpannableStringBuilder("提醒您!\n選取多筆不同統編之電號，系統將依所輸入之統編一併開立發票，敬請確認統編資料再繳費；如需開立不同統編，請分批操作繳費。");
            // Colours characters 20 to 32 of the message; the offsets depend on the exact text
            // above, so both must change together.
            message.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon)), 20, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder builder = new AlertDialog.Builder(PaymentCarrierNo4JkoActivity.this, R.style.errorDialog_v2);
            final AlertDialog alertDialog = builder.create();
            // Not cancelable, so only the OK button in the custom layout closes it.
            alertDialog.setCancelable(false);
            alertDialog.show();
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_new_error_dialog, null);
            alertDialog.getWindow().setContentView(dialogView);
            TextView msg_textView = dialogView.findViewById(R.id.msg_textView);
            msg_textView.setText(message);
            LinearLayout ok_btn = dialogView.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Writes each string of payment_jko_note into the TextView whose id name is "note<n>_textView"
     * with n counting from 1, and prefixes it with an OrderSpan number. The layout must hold a
     * matching TextView for every array entry, or noteView is null.
     */
    private void setNoteView() {
        String[] notes = getResources().getStringArray(R.array.payment_jko_note);
        int order;
        // The step i = order advances by one, so note i goes to the view numbered i + 1.
        for (int i = 0; i < notes.length; i = order) {
            //編號
            order = i + 1;
            String textViewName = "note" + order + "_textView";
            TextView noteView = findViewById(getResources().getIdentifier(textViewName, "id", getPackageName()));
            String noteText = notes[i];
            OrderSpan orderSpan = new OrderSpan(order);
            //條款
            if (i == 1) {
                SpannableStringBuilder termsSP = new SpannableStringBuilder(noteText);
                ClickableSpan termsCS = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webUrl_106));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.text_greenBlue));
                    }
                };
                // Characters 8 to 11 of that note open webUrl_106 and are drawn larger in the link
                // colour; the offsets are tied to the resource text.
                termsSP.setSpan(termsCS, 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                termsSP.setSpan(new RelativeSizeSpan(1.2f), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString _term = new SpannableString(termsSP);
                // INCLUSIVE_EXCLUSIVE over the whole text makes the OrderSpan cover the paragraph
                // from its first character.
                _term.setSpan(orderSpan, 0, termsSP.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                noteView.setText(_term);
                // Without LinkMovementMethod the TextView does not deliver taps to the
                // ClickableSpan.
                noteView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                SpannableString _note = new SpannableString(noteText);
                _note.setSpan(orderSpan, 0, noteText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                noteView.setText(_note);
            }
        }
    }

    /**
     * Tab 0 is the mobile barcode with an optional business number, tab 1 the donation code.
     * Switching tabs clears neither tab's fields, but only the active tab's fields are checked and
     * sent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.tab_btn1:
                // tabType decides both the validation branch below and which fields doCasePay and
                // doMultiPay put into the request.
                tabType = 0;
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);

                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                tab_zone1.setVisibility(View.VISIBLE);
                tab_zone2.setVisibility(View.GONE);
                break;
            case R.id.tab_btn2:
                tabType = 1;
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);

                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                tab_zone2.setVisibility(View.VISIBLE);
                tab_zone1.setVisibility(View.GONE);
                break;
            case R.id.payment_btn:
                // The consent checkbox must be ticked before any check or request.
                if (!status_checkbox.isChecked()) {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, "未勾選街口支付繳費說明");
                    return;
                }
                if (tabType == 0) {
                    // The business number is optional, but when it is present it must pass the
                    // 8-character checksum.
                    if (!invoice_editText.getText().toString().equals("") && !InputValidator.isValidChecksum8(invoice_editText.getText().toString())) {
                        globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
                        return;
                    }
                    if (!phone_code_editText.getText().toString().equals("")) {
                        if (!InputValidator.isSlashCodeLoose(phone_code_editText.getText().toString())) {
                            globalVariable.showInputErrorWithFocus(til_phone_code, "手機條碼格式錯誤");
                            return;
                        } else {
                            //驗證手機條碼是否存在
                            String einvoiceCode = globalVariable.getStringPreference("personal_einvoice_code", PaymentCarrierNo4JkoActivity.this);
                            // A code equal to the saved personal code skips server verification;
                            // any other code is verified first, and the verify callback starts
                            // payment only if the server accepts it.
                            if (phone_code_editText.getText().toString().equals(einvoiceCode)) {
                                startPay();
                            } else {
                                doVerifyEinvoice("einvoiceCode", phone_code_editText.getText().toString(), true);
                            }
                            // Leaves the switch, so the check below is reached only when the
                            // mobile barcode is empty, and in that case it always starts payment.
                            break;
                        }
                    }
                    if (invoice_editText.getText().toString().equals("") || phone_code_editText.getText().toString().equals("")) {
                        startPay();
                    }
                } else {
                    //驗證捐贈碼是否存在
                    if (!givenCode_editText.getText().toString().equals("")) {
                        doVerifyEinvoice("donationCode", givenCode_editText.getText().toString(), true);
                    } else {
                        startPay();
                    }
                }
                break;
            case R.id.givenCode_btn:
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webUrl_110));
                startActivity(intent);
                break;
            default:
                return;
        }
    }

    /**
     * Runs on every change to the business number but acts only at exactly 8 characters: typing
     * "1234567" does nothing, and the eighth character triggers it. A bad checksum shows a field
     * error; a good one is verified with isToPay false, and success stores it in bussinessId.
     * Deleting a character and retyping one sends another request.
     */
    private void check_edit() {
        if (invoice_editText.getText().toString().equals("")) {
            return;
        }
        int count = invoice_editText.getText().toString().length();
        if (count == 8) {
            if (!InputValidator.isValidChecksum8(invoice_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
            } else {
                doVerifyEinvoice("empNumber", invoice_editText.getText().toString(), false);
            }
        }
    }

    /**
     * 多筆支付
     */
    private void doMultiPay() {
        // Unlike doCasePay, this request carries no carrierType; on tab 1 the business number is
        // sent as an empty string.
        progress_dialog.show();
        HashMap params = new HashMap();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", PaymentCarrierNo4JkoActivity.this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        String bussinessId = "";
        if (tabType == 0) {
            //手機條碼
            params.put("carrierNo", phone_code_editText.getText().toString());
            bussinessId = invoice_editText.getText().toString();
        } else {
            //捐贈碼
            params.put("carrierNo", givenCode_editText.getText().toString());
        }
        params.put("bussinessId", bussinessId);
        // applNo is added only for the "prepaid" type when the extras contain it.
        if (bundle != null && "prepaid".equals(bundle.getString("type")) && bundle.containsKey("applNo")) {
            params.put("applNo", bundle.getString("applNo"));
        }
        params.put("data", payList);
        RequestTask requestTask = new RequestTask();
        // startPay disabled payment_btn, so every callback path here enables it again.
        requestTask.execute("POST", "api/pay/jko/multi", globalVariable.getStringPreference("access_token", PaymentCarrierNo4JkoActivity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> responseMap) {
                progress_dialog.dismiss();
                payment_btn.setEnabled(true);
            }

            @Override
            public void onPostExecute(Map<String, Object> responseMap) {
                try {
                    // Any code other than 1 shows the server message. A missing or non-integer
                    // code, or missing data keys, throws into the catch below, which shows the
                    // generic error.
                    if ((Integer) responseMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, responseMap.get("message").toString());
                    } else {
                        HashMap content = (HashMap) responseMap.get("data");
                        String orderNo = content.get("orderNo").toString();
                        //儲存 orderNo
                        globalVariable.savePreference("jko_orderNo", orderNo, PaymentCarrierNo4JkoActivity.this);
                        String jkoPaymentUrl = content.get("jkoPaymentUrl").toString();
                        globalVariable.getStringPreference("jko_orderNo", PaymentCarrierNo4JkoActivity.this);
                        // Opens the server's payment URL in whatever app handles a VIEW intent for
                        // it.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(jkoPaymentUrl));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after both the success and the error branch, so the progress dialog is
                // hidden and the button enabled again in every case that reaches onPostExecute.
                progress_dialog.dismiss();
                payment_btn.setEnabled(true);
            }
        });
    }

    /**
     * 單筆支付
     */
    private void doCasePay() {
        progress_dialog.show();
        HashMap params = new HashMap();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", PaymentCarrierNo4JkoActivity.this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        // carrierType is "1" when a mobile barcode is given, "2" when a donation code is given,
        // and "0" otherwise. For example, tab 1 with an empty donation code sends carrierType "0",
        // carrierNo "" and bussinessId "".
        if (tabType == 0) {
            //手機條碼
            params.put("carrierType", (!phone_code_editText.getText().toString().equals("")) ? "1" : "0");
            params.put("carrierNo", phone_code_editText.getText().toString());
            params.put("bussinessId", invoice_editText.getText().toString());
        } else {
            //捐贈碼
            params.put("carrierType", (!givenCode_editText.getText().toString().equals("")) ? "2" : "0");
            params.put("carrierNo", givenCode_editText.getText().toString());
            params.put("bussinessId", "");
        }
        params.put("data", dataMap);
        // Both trial types also send the paymentInfo map from the extras.
        if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            HashMap paymentInfo = (HashMap<String, Object>) bundle.getSerializable("paymentInfo");
            params.put("paymentInfo", paymentInfo);
            Objects.toString(paymentInfo);
        }

        params.toString();
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "api/pay/jko/case", globalVariable.getStringPreference("access_token", PaymentCarrierNo4JkoActivity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> responseMap) {
                progress_dialog.dismiss();
                payment_btn.setEnabled(true);
            }

            @Override
            public void onPostExecute(Map<String, Object> responseMap) {
                try {
                    if ((Integer) responseMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, responseMap.get("message").toString());
                    } else {
                        HashMap content = (HashMap) responseMap.get("data");
                        String orderNo = content.get("orderNo").toString();
                        //儲存 orderNo
                        globalVariable.savePreference("jko_orderNo", orderNo, PaymentCarrierNo4JkoActivity.this);
                        // Besides the order number, stores the launch type, and for trial types
                        // the applNo, custNo and needPayCert from dataMap plus the carrier values
                        // actually sent, so they remain in preferences after leaving for the
                        // payment page.
                        globalVariable.savePreference("jko_type", bundle.getString("type"), PaymentCarrierNo4JkoActivity.this);
                        if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
                            globalVariable.savePreference("jko_applNo", dataMap.get("applNo").toString(), PaymentCarrierNo4JkoActivity.this);
                            globalVariable.savePreference("jko_customNo", dataMap.get("custNo").toString(), PaymentCarrierNo4JkoActivity.this);
                            globalVariable.savePreference("jko_needPayCert", dataMap.get("needPayCert").toString(), PaymentCarrierNo4JkoActivity.this);
                            globalVariable.savePreference("jko_carrierType", params.get("carrierType").toString(), PaymentCarrierNo4JkoActivity.this);
                            globalVariable.savePreference("jko_carrierNo", params.get("carrierNo").toString(), PaymentCarrierNo4JkoActivity.this);
                            globalVariable.savePreference("jko_bussinessId", params.get("bussinessId").toString(), PaymentCarrierNo4JkoActivity.this);
                        }
                        String jkoPaymentUrl = content.get("jkoPaymentUrl").toString();
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(jkoPaymentUrl));
                        startActivity(intent);
                        globalVariable.getStringPreference("jko_orderNo", PaymentCarrierNo4JkoActivity.this);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
                payment_btn.setEnabled(true);
            }
        });
    }


    /**
     * @param codeType:  empNumber 統一編號驗證
     *                   einvoiceCode 手機條碼驗證
     *                   donationCode 捐贈碼驗證
     * @param code_value 數值
     */
    private void doVerifyEinvoice(String codeType, String code_value, boolean isToPay) {
        progress_dialog.show();
        HashMap params = new HashMap();
        params.put("code", code_value);
        params.put("codeType", codeType);

        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "member/verifyEinvoice", globalVariable.getStringPreference("access_token", PaymentCarrierNo4JkoActivity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> responseMap) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> responseMap) {
                try {
                    if ((Integer) responseMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, responseMap.get("message").toString());
                    } else {
                        // A null or non-Boolean data value throws during unboxing or the cast and
                        // ends in the generic error dialog.
                        Boolean ifok = (Boolean) responseMap.get("data");
                        if (ifok) {
                            if (isToPay) {
                                invokeStartPay(PaymentCarrierNo4JkoActivity.this);
                            }
                            if ("empNumber".equals(codeType)) {
                                bussinessId = code_value;
                            }
                        } else {
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, responseMap.get("message").toString());
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
        });
    }


    /**
     * Full-screen password gate that cannot be cancelled. OK closes it only when the typed text
     * matches the stored "mmMypword" preference; otherwise it shows an error and stays open. Close
     * finishes the activity.
     */
    private void showVerifyDialog() {
        final Dialog product_modify_dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        product_modify_dialog.setContentView(R.layout.layout_passwd_verify_dialog);
        product_modify_dialog.setCancelable(false);
        final EditText begin_text = product_modify_dialog
                .findViewById(R.id.begin_text);
        LinearLayout close_btn = product_modify_dialog
                .findViewById(R.id.close_btn);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                product_modify_dialog.dismiss();
                finish();
            }
        });
        LinearLayout ok_btn = (LinearLayout) product_modify_dialog
                .findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = begin_text.getText().toString();
                if (globalVariable.getEncryptedPreference("mmMypword", PaymentCarrierNo4JkoActivity.this, true).equals(password)) {
                    product_modify_dialog.dismiss();
                } else {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4JkoActivity.this, "密碼驗證錯誤");
                }
            }
        });

        product_modify_dialog.show();
    }

    /**
     * Disables the pay button to block repeated taps until a request callback enables it again.
     */
    private void startPay() {
        payment_btn.setEnabled(false);
        // Only the three single-record types use the case endpoint; every other type, "prepaid"
        // included, goes to the multi endpoint.
        if ("case".equals(bundle.getString("type")) || "trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            doCasePay();
        } else {
            doMultiPay();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Registered only on invoice_editText, so only business number edits reach check_edit.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        check_edit();
    }

    @Override
    public void onResume() {
        super.onResume();
        globalVariable.activityContext = PaymentCarrierNo4JkoActivity.this;
        globalVariable.dialogActivities.add(PaymentCarrierNo4JkoActivity.this);
    }

    /**
     * Touching the root or input layout hides the keyboard. Returning false lets the touch
     * continue to the view's other handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.root_layout:
            case R.id.input_layout:
                globalVariable.hideKeyboard(v);
                break;

            default:
                return false;
        }
        return false;
    }

    /**
     * Static entry that the verify callback uses to run the private startPay on the given
     * activity.
     */
    public static void invokeStartPay(PaymentCarrierNo4JkoActivity activity) {
        activity.startPay();
    }
}
