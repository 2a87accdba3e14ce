/*
 * Collects invoice options for a pending payment, hands the payment to an external payment app,
 * and handles the result that app sends back. declare reads the launch bundle to pick one of two
 * flows: a single-case flow for types "case", "trial" and "trial-case", which uses dataMap, or a
 * multi-item flow, which uses payList. If every item carries the same company number, declare also
 * prefills that number. Pressing the payment button checks the fields of the active tab and may
 * confirm a code through doVerifyEinvoice. startPay then posts to the case or multi endpoint,
 * saves the order details in bundleData and opens the payment app through a URL. A returning
 * intent reaches checkResult, which reads bundleData to open the receipt screen after a success.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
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

import androidx.annotation.NonNull;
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

/**
 * The activity is its own click, text and touch listener. The text watcher is attached only to
 * invoice_editText, so afterTextChanged always concerns the company tax ID field.
 */
public class PaymentCarrierNo4OPayActivity extends BasicActivity implements View.OnClickListener, TextWatcher, View.OnTouchListener {

    private static final String TAG = "PaymentCarrierNo4OPayActivity";
    public static final int INITIAL_CODE = 0;

    // global variable
    public GlobalVariable globalVariable;
    public Bundle bundle;
    public Dialog progress_dialog;
    public LinearLayout input_layout;
    public LinearLayout root_layout;
    public TextView title_textView;
    public ImageView back_btn;
    public FrameLayout tab_btn1;
    public FrameLayout tab_btn2;
    public TextView tab_textView1;
    public TextView tab_textView2;
    public ImageView tab_icon1;
    public ImageView tab_icon2;
    public LinearLayout tab_zone1;
    public LinearLayout tab_zone2;
    public CheckBox status_checkbox;
    public EditText phone_code_editText;
    public TextInputLayout til_phone_code;
    public EditText givenCode_editText;
    public TextInputLayout til_givenCode;
    public TextInputLayout til_invoice;
    public EditText invoice_editText;
    public TextView invoice_note_textView;
    public TextView givenCode_btn;
    public LinearLayout payment_btn;
    /**
     * 0 means the carrier tab (tab_btn1) is active and 1 means the donation tab (tab_btn2) is
     * active. onClick and both pay methods branch on this value.
     */
    public int tabType = 0;
    /**
     * Holds the last tax ID that the server confirmed through an "empNumber" check. It stays ""
     * until such a check succeeds.
     */
    public String bussinessId = "";
    /**
     * Filled only in the multi-item flow, from the "payList" bundle extra. It is sent as "data" to
     * the multi endpoint and is saved into bundleData by both pay methods.
     */
    public ArrayList payList;
    /**
     * Replaced with a fresh Bundle after each successful pay request. It keeps the order details
     * until checkResult needs them, after the user has come back from the payment app.
     */
    public Bundle bundleData = new Bundle();

    // webview
    public String webUrl_102 = "https://www.opay.tw/About/ProvisionOnMember";
    public String webUrl_110 = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";

    /**
     * check invoice
     */
    private void check_edit() {
        // check invoice
        if (!ApplyFormHelper.isEmpty(invoice_editText, "") && ApplyFormHelper.getTextLength(invoice_editText) == 8) {
            // Only a non-empty value of exactly 8 characters gets here, so each keystroke below
            // that length is ignored. A failed local checksum stops the flow before any network
            // call.
            if (!InputValidator.isValidChecksum8(invoice_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
                return;
            }
            // isToPay is false, so a successful check only records bussinessId and does not start
            // a payment.
            this.doVerifyEinvoice("empNumber", invoice_editText.getText().toString(), false);
        }
    }

    /**
     * Set by declare only for the "case", "trial" and "trial-case" types. doCasePay sends it as
     * "data" and also copies it into bundleData.
     */
    public HashMap<String, Object> dataMap;

    /**
     * do declare
     */
    private void declare() {
        // initial global var
        globalVariable = (GlobalVariable) getApplicationContext();
        // The dialog is created once here and reused by every request in this activity, which
        // shows it and dismisses it.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        // get parent layout
        root_layout = findViewById(R.id.root_layout);
        // Together with the recursive listener on input_layout below, this lets a tap on the
        // background reach onTouch, which hides the keyboard.
        root_layout.setOnTouchListener(this);
        input_layout = (LinearLayout) findViewById(R.id.input_layout);
        globalVariable.attachTouchListenerRecursive(input_layout);
        // check empNumber
        HashMap unicatedHashMap = new HashMap();
        // unicatedHashMap sums up the company numbers involved. Key "1" holds the first number,
        // key "2" holds a second, different number, and key "-1" marks that at least one entry had
        // a blank number. The size checks at the end of declare read this map.
        if(bundle!=null && "case".equals(bundle.getString("type"))) {
            // The "case" type reads "bussinessId" from the data map. The two trial types below
            // read "employerId" instead.
            dataMap = (HashMap) bundle.getSerializable("data");
            String employerId = dataMap.get("bussinessId").toString();
            if(employerId.equals(""))
                unicatedHashMap.put("-1", "1");
            else
                unicatedHashMap.put("1", employerId);
        } else if(bundle!=null && "trial".equals(bundle.getString("type"))) {
            dataMap = (HashMap) bundle.getSerializable("data");
            String employerId = dataMap.get("employerId").toString();
            if(employerId.equals(""))
                unicatedHashMap.put("-1", "1");
            else
                unicatedHashMap.put("1", employerId);
        } else if(bundle!=null && "trial-case".equals(bundle.getString("type"))) {
            dataMap = (HashMap) bundle.getSerializable("data");
            String employerId = dataMap.get("employerId").toString();
            if(employerId.equals(""))
                unicatedHashMap.put("-1", "1");
            else
                unicatedHashMap.put("1", employerId);
        } else {
            // Without a recognised type, the payment list in the bundle drives the summary, one
            // entry per item.
            if (bundle!=null && bundle.getSerializable("payList") != null) {
                payList = (ArrayList) bundle.getSerializable("payList");
                for (int i = 0; i < payList.size(); i++) {
                    HashMap dt = (HashMap) payList.get(i);
                    String companyNumber = dt.get("bussinessId").toString();
                    if(!companyNumber.equals("")) {
                        // Example: ids A, A, B give {"1":A, "2":B}. Ids A, B, C give the same two
                        // keys, because C overwrites "2". Ids A, "" give {"1":A, "-1":"1"}, whose
                        // size is 2.
                        if(unicatedHashMap.containsKey("1") && !unicatedHashMap.get("1").equals(companyNumber))
                            unicatedHashMap.put("2", companyNumber);
                        else
                            unicatedHashMap.put("1", companyNumber);
                    } else {
                        unicatedHashMap.put("-1", "1");
                    }
                }
            }
        }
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
        // initial phone_code_editText
        til_phone_code = findViewById(R.id.til_phone_code);
        til_invoice = findViewById(R.id.til_invoice);
        // initial givenCode_editText
        til_givenCode = findViewById(R.id.til_givenCode);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        payment_btn = (LinearLayout) findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);
        // find view
        givenCode_btn = (TextView) findViewById(R.id.givenCode_btn);
        givenCode_btn.setPaintFlags(givenCode_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        givenCode_btn.setOnClickListener(this);
        status_checkbox = (CheckBox) findViewById(R.id.status_checkbox);
        phone_code_editText = (EditText) findViewById(R.id.phone_code_editText);
        invoice_editText = (EditText) findViewById(R.id.invoice_editText);
        givenCode_editText = (EditText) findViewById(R.id.givenCode_editText);
        String personal_einvoice_code = globalVariable.getStringPreference("personal_einvoice_code", this); //載具號碼
        // Prefills the carrier field with the saved personal code, or leaves it empty when nothing
        // is saved.
        phone_code_editText.setText(personal_einvoice_code==null || "".equals(personal_einvoice_code)?"":personal_einvoice_code);
        // check invoice
        til_phone_code.setEndIconVisible(false);
        // The listener is attached before the prefill below runs. A prefilled 8-character number
        // therefore fires check_edit at once and starts a server check when the screen opens.
        invoice_editText.addTextChangedListener(this);
        // set note view
        this.setNoteView();
        invoice_note_textView = (TextView) findViewById(R.id.invoice_note_textView);
        // Prefills only when exactly one company number was found and no entry was blank. Example:
        // {"1":A} prefills A, but {"1":A, "-1":"1"} does not.
        if(unicatedHashMap.size()==1 && !unicatedHashMap.containsKey("-1")) {
            invoice_editText.setText((CharSequence) unicatedHashMap.get("1"));
            invoice_note_textView.setVisibility(View.VISIBLE);
            til_invoice.setEndIconVisible(false);
        }
        // This also triggers when one number is mixed with blank entries, because the "-1" key
        // alone brings the size to 2.
        if(unicatedHashMap.size()>=2) {
            // warn that one invoice is issued for several company numbers
            SpannableStringBuilder showMSG = new SpannableStringBuilder("提醒您!\n選取多筆不同統編之電號，系統將依所輸入之統編一併開立發票，敬請確認統編資料再繳費；如需開立不同統編，請分批操作繳費。");
            // Colours a fixed character range of the message. The offsets must be updated whenever
            // the message text changes.
            showMSG.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon)), 20, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final AlertDialog alertDialog = new AlertDialog.Builder(PaymentCarrierNo4OPayActivity.this, R.style.errorDialog_v2).create();
            // The dialog can only be closed with its OK button, so the user has to acknowledge the
            // warning.
            alertDialog.setCancelable(false);
            alertDialog.show();
            View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            alertDialog.getWindow().setContentView(dialogView);
            TextView msg_textView = (TextView) dialogView.findViewById(R.id.msg_textView);
            msg_textView.setText(showMSG);
            LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * set invoice note
     */
    private void setNoteView() {
        // Each string in the array belongs to a layout view named note1_textView, note2_textView
        // and so on. The view is looked up by name at run time, so the array length must not
        // exceed the number of such views.
        String[] noteStringArray = getResources().getStringArray(R.array.payment_opay_note);
        for (int i = 0; i < noteStringArray.length; i++) {
            StringBuilder noteKey = new StringBuilder("note").append(i + 1).append("_textView");
            // getIdentifier returns 0 when no matching view id exists. findViewById then gives
            // null.
            int resourceId = getResources().getIdentifier(noteKey.toString(), "id", getPackageName());
            TextView noteView = (TextView) findViewById(resourceId);
            String noteText = noteStringArray[i];
            final int orderInt = i + 1;
            OrderSpan orderSpan = new OrderSpan(orderInt);
            // Only the second note (index 1) gets a clickable link. The other notes get just the
            // numbered OrderSpan.
            if (i == 1) {
                SpannableStringBuilder weblinkBuilder = new SpannableStringBuilder(noteText);
                weblinkBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // Reads webUrl_102 when clicked, so the value set in onCreate after
                        // declare is the one that opens.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webUrl_102));
                        PaymentCarrierNo4OPayActivity.this.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(PaymentCarrierNo4OPayActivity.this.getResources().getColor(R.color.text_greenBlue));
                    }
                }, 8, 11, 33);
                // The same range as the link is drawn at 1.2 times the normal size.
                weblinkBuilder.setSpan(new RelativeSizeSpan(1.2F), 8, 11, 33);
                // The text is copied into a SpannableString so the OrderSpan can cover the whole
                // text, including the link spans set above.
                SpannableString spannableString = new SpannableString(weblinkBuilder);
                spannableString.setSpan(orderSpan, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                noteView.setText(spannableString);
                // Without LinkMovementMethod, taps on the ClickableSpan would not be handled.
                noteView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                SpannableString order_string = new SpannableString(noteText);
                order_string.setSpan(orderSpan, 0, noteText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                noteView.setText(order_string);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bundle is read before declare runs, because declare branches on its "type" and
        // "data" extras.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // get bundle data
        bundle = getIntent().getExtras();
        // set content layout
        setContentView(R.layout.activity_payment_carrierno_opay);
        // do declare
        this.declare();
        // check is testing
        if (getResources().getBoolean(R.bool.isTesting)) {
            // When the isTesting resource flag is set, a password dialog blocks the screen until a
            // correct entry is made or the screen is closed.
            this.showVerifyDialog();
        }
        // Replaces the default URLs. This runs after declare, but the click handlers read the
        // fields later, so they use these values.
        webUrl_102 = "" + globalVariable.getWebLink(this,"102");
        webUrl_110 = "" + globalVariable.getWebLink(this,"110");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A returning intent is handed to checkResult, which ignores any intent that has no data
        // URI.
        if (intent != null) {
            checkResult(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity with the shared global state on every resume, so dialogs created
        // elsewhere can use it as their context.
        globalVariable.activityContext = this;
        globalVariable.dialogActivities.add(this);
    }

    /**
     * radio btn onClickListener事件
     *
     * @param view
     *            傳入view resource id
     */
    @Override
    public void onClick(View view) {
        // Only the tab cases set this. The check after the switch hides the zone of the tab that
        // was not chosen.
        View hide_layout = null;
        Intent intent;
        switch (view.getId()) {
            case R.id.back_btn://cancel_btn
                this.finish();
                break;
            case R.id.payment_btn:
                // The explanation checkbox must be ticked before any field is checked or any
                // request is sent.
                if (!status_checkbox.isChecked()) {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, "未勾選歐付寶繳費說明");
                    return;
                } else {
                    if (tabType == 0) { //載具
                        // An empty tax ID passes this check. A non-empty tax ID must pass the
                        // 8-digit checksum. Example: "" passes, and a value that fails
                        // isValidChecksum8 shows the error.
                        if(!(ApplyFormHelper.isEmpty(invoice_editText, "") || InputValidator.isValidChecksum8(invoice_editText.getText().toString()))) {
                            globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
                            return;
                        }
                        // A non-empty carrier code always ends the handler here. It either pays at
                        // once or pays after the server confirms the code.
                        if (!ApplyFormHelper.isEmpty(phone_code_editText, "")) {
                            if (!InputValidator.isSlashCodeLoose(phone_code_editText.getText().toString())) {
                                globalVariable.showInputErrorWithFocus(til_phone_code, "手機條碼格式錯誤");
                                return;
                            }
                            String personal_einvoice_code = globalVariable.getStringPreference("personal_einvoice_code", this); //使用者個人條碼
                            // A code equal to the saved personal code is taken as already valid
                            // and skips the server check.
                            if(ApplyFormHelper.matchesText(phone_code_editText, personal_einvoice_code)) { //條碼一樣不須驗證
                                this.startPay();
                            } else {
                                // isToPay is true, so a positive server answer goes on to
                                // startPay.
                                this.doVerifyEinvoice("einvoiceCode", phone_code_editText.getText().toString(), true);
                            }
                            return;
                        } else {
                            if(!ApplyFormHelper.isEmpty(invoice_editText, "") && !ApplyFormHelper.isEmpty(phone_code_editText, ""))
                                return;
                        }
                    } else { //捐贈碼
                        // A donation code must be confirmed by the server before payment. An empty
                        // one goes straight to startPay below.
                        if(!ApplyFormHelper.isEmpty(givenCode_editText, "")) {
                            this.doVerifyEinvoice("donationCode", givenCode_editText.getText().toString(), true);
                            return;
                        }
                    }
                    // Reached when the active tab has no code to confirm. Example: the carrier tab
                    // with an empty carrier field and a blank or valid tax ID.
                    this.startPay();
                    break;
                }
            case R.id.tab_btn1:
                // The two tab cases mirror each other. Each sets tabType, highlights its own
                // button and icon, and shows its own zone.
                tabType = 0;
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                tab_zone1.setVisibility(View.VISIBLE);
                // The other tab's zone is only recorded here. It is hidden after the switch.
                hide_layout = tab_zone2;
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
                hide_layout = tab_zone1;
                break;
            case R.id.givenCode_btn:
                // Opens the second configured web page in whatever app handles ACTION_VIEW for
                // that URL.
                intent = new Intent("android.intent.action.VIEW", Uri.parse(webUrl_110));
                startActivity(intent);
                break;
        }
        // Stays null for clicks other than the two tabs, so no zone is hidden for them.
        if(hide_layout != null)
            hide_layout.setVisibility(View.GONE);
    }
    //checkResult
    private void checkResult(Intent data) {
        // The payment app returns its result as query parameters on the intent's data URI. An
        // intent without a URI is ignored.
        Uri tmpUri = data.getData();
        if (tmpUri != null) {
            String rtnMessage;
            String rtnCode = tmpUri.getQueryParameter("RtnCode"); //1 成功, 其他均為失敗
            rtnMessage = tmpUri.getQueryParameter("RtnMsg");
            // Only RtnCode "1" counts as success. Any other value, or a missing one, shows RtnMsg
            // as an error.
            if(!"1".equals(rtnCode)) {
                globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, rtnMessage);
            } else {
                // These values come from bundleData, which the pay request filled in before the
                // payment app opened. They are not taken from the returning intent.
                String type = bundleData.getString("type");
                String orderNo = bundleData.getString("orderNo");
                //go to success page with parmas
                Intent intent = new Intent(PaymentCarrierNo4OPayActivity.this, ReceiptSuccessV2Activity.class);
                // Trial types also forward the original data map, the posted params and every
                // other bundleData extra to the receipt screen.
                if ("trial".equals(type) || "trial-case".equals(type)) { //試算案件動態帶入
                    HashMap dataMap = (HashMap) bundleData.getSerializable("data");
                    HashMap paramMap = (HashMap) bundleData.getSerializable("params");
                    intent.putExtra("data", dataMap);
                    intent.putExtra("params", paramMap);
                    intent.putExtras(bundleData);
                }
                // The type and orderNo extras are set after putExtras, so these values take
                // priority. Every type gets them.
                intent.putExtra("type", type).putExtra("orderNo", orderNo).putExtra("message", "交易成功");
                startActivity(intent);
            }
        }
    }

    /**
     * 檢查電子發票資料 (統編或電子發票驗證碼或捐贈碼)
     * @param inputCodeType
     * @param inputCode
     * @param isToPay
     */
    private void doVerifyEinvoice(final String inputCodeType, final String inputCode, final boolean isToPay) {
        // The progress dialog is dismissed in both callbacks below, so it closes on success,
        // failure and login timeout.
        this.progress_dialog.show(); // 顯示 progress dialog
        // initial remote post route
        String postRoute = "member/verifyEinvoice";
        // initial parameter
        HashMap<String, Object> postParams = new HashMap();
        // codeType is "empNumber", "einvoiceCode" or "donationCode", as passed in by check_edit
        // and onClick.
        postParams.put("code", inputCode);
        postParams.put("codeType", inputCodeType);
        // 初始化 RequestTask
        RequestTask requestTask = new RequestTask();
        // 取得 access token
        String TOKEN = globalVariable.getStringPreference("access_token", this);
        // 執行 request task doing
        requestTask.execute("POST", postRoute, TOKEN, postParams, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response_data) {
                try {
                    // A server code of 1 means the request succeeded. "data" then holds a Boolean
                    // that says whether the code is valid.
                    int responseCode = (Integer) response_data.get("code");
                    if (responseCode == 1) {
                        Boolean verified = (Boolean) response_data.get("data");
                        // isToPay and the "empNumber" check are separate steps. An empNumber check
                        // from check_edit passes false, so it only records bussinessId.
                        if (verified) {
                            if(isToPay)
                                PaymentCarrierNo4OPayActivity.triggerStartPay(PaymentCarrierNo4OPayActivity.this);
                            // bussinessId is set only when the server confirms a tax ID.
                            if("empNumber".equals(inputCodeType))
                                bussinessId = inputCode;
                        } else {
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, response_data.get("message").toString());
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, response_data.get("message").toString());
                    }
                } catch (Exception e) {
                    // A missing key, a null value or a wrong type in the response ends up here and
                    // shows a generic error.
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after any branch, including the catch, so the progress dialog never stays
                // on screen.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> jObject) {
                // On login timeout the dialog is only dismissed. No message is shown here.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * do verify
     */
    private void showVerifyDialog() {
        // The password dialog cannot be cancelled. It closes only when the input matches the
        // stored encrypted preference, or when the close button ends the activity.
        final Dialog product_modify_dialog = new Dialog(PaymentCarrierNo4OPayActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        product_modify_dialog.setContentView(R.layout.layout_passwd_verify_dialog);
        product_modify_dialog.setCancelable(false);
        final EditText begin_text = (EditText) product_modify_dialog.findViewById(R.id.begin_text);
        LinearLayout close_btn = (LinearLayout) product_modify_dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                product_modify_dialog.dismiss();
                // Closing the dialog also finishes the activity, so the screen cannot be used
                // without passing the check.
                PaymentCarrierNo4OPayActivity.this.finish();
            }
        });
        LinearLayout ok_btn = (LinearLayout) product_modify_dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String begin_string = begin_text.getText().toString();
                // Compares the typed text exactly with the decrypted stored value. A mismatch
                // keeps the dialog open and shows an error.
                if(globalVariable.getEncryptedPreference("mmMypword", PaymentCarrierNo4OPayActivity.this, true).equals(begin_string))
                    product_modify_dialog.dismiss();
                else
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, "密碼驗證錯誤");
            }
        });
        product_modify_dialog.show();
    }

    private void startPay() {
        // Disabling the button blocks repeat submits while a request is running. Both pay
        // callbacks turn it back on.
        this.payment_btn.setEnabled(false);
        // The same three types that made declare use dataMap go to the case endpoint. Any other
        // type goes to the multi endpoint.
        if("case".equals(bundle.getString("type")) || "trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type")))
            doCasePay();
        else
            doMultiPay();
    }

    /**
     * do multi pre_payment
     */
    private void doMultiPay() {
        // The multi request is built from payList and the active tab's fields.
        this.progress_dialog.show();
        HashMap<String, Object> postParams = new HashMap<>();
        // A decrypted stored preference is sent as phoneNo, together with the device's Android id.
        postParams.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        postParams.put("deviceId", globalVariable.getAndroidId());
        String carrierNo = "";
        // On the carrier tab the carrier code is sent as carrierNo and the tax ID as bussinessId.
        // On the donation tab the donation code is sent and bussinessId stays "".
        if(this.tabType==0) {
            //載具
            ApplyFormHelper.putFieldText(this.phone_code_editText, postParams, "carrierNo");
            carrierNo = invoice_editText.getText().toString();
        } else {
            //捐碼
            ApplyFormHelper.putFieldText(this.givenCode_editText, postParams, "carrierNo");
        }
        postParams.put("bussinessId", carrierNo);
        // applNo is added only for the "prepaid" type, and only when the bundle carries that key.
        if (bundle != null && "prepaid".equals(bundle.getString("type")) && bundle.containsKey("applNo"))
            postParams.put("applNo", bundle.getString("applNo"));
        // The whole list from the launch bundle is sent unchanged.
        postParams.put("data", payList);
        // 初始化 RequestTask
        RequestTask requestTask = new RequestTask();
        // 取得 access token
        String TOKEN = globalVariable.getStringPreference("access_token", this);
        // 執行 request task doing
        requestTask.execute("POST", "api/pay/opay/multi", TOKEN, postParams, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response_data) {
                try {
                    int responseCode = (Integer) response_data.get("code");
                    if (responseCode == 1) {
                        HashMap responseData = (HashMap) response_data.get("data");
                        String orderNo = responseData.get("orderNo").toString();
                        String sendSeqNo = responseData.get("sendSeqNo").toString();
                        int totalAmount = (Integer) responseData.get("totalAmount"); //匯款金額
                        String merchantId = responseData.get("opayMerchantID").toString();
                        String version = responseData.get("opayVersion").toString();
                        String tradeToken = responseData.get("opayTradeToken").toString();
                        // package bundle data
                        bundleData = new Bundle();
                        bundleData.putString("type", bundle.getString("type"));
                        bundleData.putString("orderNo", orderNo);
                        bundleData.putString("sendSeqNo", sendSeqNo);
                        bundleData.putInt("totalAmount", totalAmount);
                        bundleData.putString("url", getResources().getString(R.string.host_url)+"pay/page");
                        bundleData.putString("title", "歐付寶繳費");
                        bundleData.putString("fillWidth", "true");
                        bundleData.putSerializable("payList", payList);
                        String appLink = getResources().getString(R.string.opayScheme);
                        // The payment app URL is built from a configured scheme plus the merchant
                        // id, version and trade token from the server. The redirect URL tells the
                        // app where to send the user back.
                        String url = appLink+"?MerchantID="+merchantId+"&Version="+version+"&TradeToken="+tradeToken+"&redirectURL=payapp://app.example/opay/applink&native=1";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app can handle the URL, ActivityNotFoundException is raised and
                        // the install prompt is shown.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Calls showAlert through the static helper, because this code runs
                            // inside the anonymous callback.
                            PaymentCarrierNo4OPayActivity.triggerAlert(PaymentCarrierNo4OPayActivity.this);
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, response_data.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // The dialog and the button are restored after every outcome of the request.
                progress_dialog.dismiss();
                payment_btn.setEnabled(true);
            }

            @Override
            public void loginTimeOut(Map<String, Object> jObject) {
                progress_dialog.dismiss();
                payment_btn.setEnabled(true);
            }
        });
    }

    private void doCasePay() {
        this.progress_dialog.show();
        // postParams is final because the callback stores this same map in bundleData under
        // "params".
        final HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        postParams.put("deviceId", globalVariable.getAndroidId());
        // carrierType is "0" when the carrier field is empty and "1" when it is filled. The tax ID
        // goes in as typed.
        if(this.tabType==0) { //載具
            postParams.put("carrierType", ApplyFormHelper.matchesText(this.phone_code_editText, "")?"0":"1");
            ApplyFormHelper.putFieldText(this.phone_code_editText, postParams, "carrierNo");
            ApplyFormHelper.putFieldText(this.invoice_editText, postParams, "bussinessId");
        } else { //捐碼
            // On the donation tab carrierType is "0" or "2". Example: donation code "123" gives
            // carrierType "2", carrierNo "123" and bussinessId "".
            postParams.put("carrierType", ApplyFormHelper.matchesText(this.givenCode_editText, "")?"0":"2");
            postParams.put("carrierNo", this.givenCode_editText.getText().toString());
            postParams.put("bussinessId", ""); // 寫死為空字串
        }
        // The map read in declare is sent as "data", so this method relies on declare having set
        // dataMap.
        postParams.put("data", dataMap);
        // Trial types also forward the bundle's paymentInfo map.
        if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            // package param bundle data
            HashMap paymentInfo = (HashMap) bundle.getSerializable("paymentInfo");
            postParams.put("paymentInfo", paymentInfo);
        }
        // 初始化 RequestTask
        RequestTask requestTask = new RequestTask();
        // 取得 access token
        String TOKEN = globalVariable.getStringPreference("access_token", this);
        // 執行 request task doing
        requestTask.execute("POST", "api/pay/opay/case", TOKEN, postParams, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response_data) {
                try {
                    int responseCode = (Integer) response_data.get("code");
                    if (responseCode == 1) {
                        HashMap responseData = (HashMap) response_data.get("data");
                        String orderNo = responseData.get("orderNo").toString();
                        String sendSeqNo = responseData.get("sendSeqNo").toString();
                        int totalAmount = (Integer) responseData.get("totalAmount"); //匯款金額
                        String merchantId = responseData.get("opayMerchantID").toString();
                        String version = responseData.get("opayVersion").toString();
                        String tradeToken = responseData.get("opayTradeToken").toString();
                        // package bundle data
                        bundleData = new Bundle();
                        bundleData.putString("type", bundle.getString("type"));
                        bundleData.putString("orderNo", orderNo);
                        bundleData.putString("sendSeqNo", sendSeqNo);
                        bundleData.putInt("totalAmount", totalAmount);
                        bundleData.putString("url", getResources().getString(R.string.host_url)+"pay/page");
                        bundleData.putString("title", "歐付寶繳費");
                        bundleData.putString("fillWidth", "true");
                        bundleData.putSerializable("data", dataMap);
                        // The exact posted parameters are saved so checkResult can pass them to
                        // the receipt screen for trial types.
                        bundleData.putSerializable("params", postParams);
                        bundleData.putSerializable("payList", payList);
                        String appLink = getResources().getString(R.string.opayScheme);
                        String url = appLink+"?MerchantID="+merchantId+"&Version="+version+"&TradeToken="+tradeToken+"&redirectURL=payapp://app.example/opay/applink&native=1";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            PaymentCarrierNo4OPayActivity.triggerAlert(PaymentCarrierNo4OPayActivity.this);
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, response_data.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4OPayActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // As in doMultiPay, the dialog and the button are restored after every outcome.
                progress_dialog.dismiss();
                payment_btn.setEnabled(true);
            }

            @Override
            public void loginTimeOut(Map<String, Object> jObject) {
                progress_dialog.dismiss();
                payment_btn.setEnabled(true);
            }
        });
    }

    /**
     * show orderSpan message
     */
    private void showAlert() {
        // Colours a fixed character range of the prompt. The offsets must change if the wording
        // changes.
        SpannableStringBuilder showMSG = new SpannableStringBuilder("本服務需安裝「歐付寶」app，點擊「確定」將前往下載，或按下「取消」改以其他繳費方式辦理。");
        showMSG.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 4, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final SpannableString result = new SpannableString(showMSG);
        final AlertDialog alertDialog = new AlertDialog.Builder(PaymentCarrierNo4OPayActivity.this, R.style.errorDialog_v2).create();
        // The prompt cannot be dismissed by tapping outside it. The user must pick one of the two
        // buttons.
        alertDialog.setCancelable(false);
        alertDialog.show();
        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        alertDialog.getWindow().setContentView(dialogView);
        TextView msg_textView = (TextView) dialogView.findViewById(R.id.msg_textView);
        msg_textView.setText(result);
        LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing of the payment app through a market URI. Both flags are
                // set on the intent.
                alertDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse("market://details?id="+"com.allpay.tw"));
                startActivity(intent);
            }
        });
        LinearLayout close_btn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing another payment method closes this screen.
                alertDialog.dismiss();
                PaymentCarrierNo4OPayActivity.this.finish();
            }
        });
        // The close button is made visible here because this prompt needs both a confirm and a
        // cancel choice.
        close_btn.setVisibility(View.VISIBLE);
    }

    /**
     * implements onTextChanged
     *
     * @param s 傳入來源 character sequence
     * @param start 傳入 start 位置
     * @param before 傳入 before 長度
     * @param count 傳入 count 長度
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * implements afterTextChanged
     *
     * @param s 傳入來源 editable
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Every edit of the tax ID field runs check_edit, which acts only at exactly 8 characters.
        this.check_edit();
    }

    /**
     * implements beforeTextChanged
     *
     * @param s 傳入來源 character sequence
     * @param start 傳入 start 位置
     * @param count 傳入 count 長度
     * @param after 傳入 after 長度
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * implements onTouch
     *
     * @param v 傳入來源 view
     * @param event 傳入來源 motion event
     * @return 回應 touch 事件 return type
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the two background layouts hide the keyboard.
        switch (v.getId()) {
            case R.id.input_layout:
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        // Returning false leaves the touch unconsumed, so normal handling goes on.
        return false;
    }

    /**
     * Lets the anonymous request callbacks reach the private showAlert method.
     */
    public static void triggerAlert(PaymentCarrierNo4OPayActivity paymentCarrierNo4OPayActivity) {
        paymentCarrierNo4OPayActivity.showAlert();
    }

    /**
     * Lets the verification callback start payment through the private startPay method.
     */
    public static void triggerStartPay(PaymentCarrierNo4OPayActivity paymentCarrierNo4OPayActivity) {
        paymentCarrierNo4OPayActivity.startPay();
    }
}
