/*
 * Collects the carrier and invoice details for a payment and asks the server for the payment
 * barcodes, which it then shows in a dialog. declare() fills the form from the launching extras: a
 * "data" map for case, trial and trial-case launches, otherwise a "payList" of entries. The
 * payment button checks the fields locally, may confirm a code with member/verifyEinvoice, and
 * then calls startPay(). startPay() picks the barcode endpoint from the launch type, and show()
 * draws the three returned codes as CODE_39 images. Two further request methods post the same kind
 * of form to credit-card endpoints and open PaymentWebActivity with the returned order.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDialogUtil;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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

import com.google.zxing.BarcodeFormat;

public class PaymentCarrierNo4BarCodeActivity extends BasicActivity implements View.OnClickListener, TextWatcher
        , View.OnTouchListener {
    private static final String TAG = PaymentCarrierNo4BarCodeActivity.class.getSimpleName();

    public ImageView back_btn;
    public TextView title_textView;
    public EditText invoice_editText, phone_code_editText, givenCode_editText;
    public TextView givenCode_btn;
    public FrameLayout tab_btn1, tab_btn2;
    public ImageView tab_icon1, tab_icon2;
    public LinearLayout tab_zone1, tab_zone2;
    public LinearLayout payment_btn;
    public TextView tab_textView1, tab_textView2;
    /**
     * Selects the active tab. 0 is the tab that uses the phone code and invoice fields
     * (tab_zone1); 1 is the tab that uses the donation code field (tab_zone2). Every request
     * builder reads it to decide which fields go into the body.
     */
    public int tabType = 0;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    /**
     * Set only for case, trial and trial-case launches, from the "data" extra. It is sent as the
     * request "data", and its employerId overrides bussinessId on the trial barcode path.
     */
    public HashMap<String, Object> dataMap;
    public Bundle bundle;
    public LinearLayout input_layout;
    public LinearLayout root_layout;
    public CheckBox status_checkbox;
    /**
     * Filled from the "payList" extra when the launch type is none of the three dataMap types.
     * Each element is read as a map that carries a "bussinessId"; the list is sent as the request
     * "data".
     */
    public ArrayList payList;
    public TextView invoice_note_textView;
    public TextInputLayout til_phone_code,til_invoice,til_givenCode;
    /**
     * Holds the invoice number once the server confirms it as an "empNumber" code in
     * doVerifyEinvoice; it starts empty.
     */
    public String bussinessId = "";
    public static final int DEFAULT_CODE = 0;
    /**
     * Replaced in onCreate by globalVariable.getWebLink(this, "108"). Opened by the clickable part
     * of the second note in setNoteView.
     */
    public String webUrl_108 =
            "https://www.fisc.com.tw/TC/News/Content?CAID=e329d2f6-4914-4d0b-b1f1-f1078c6c7c9e&CTID=27cad4e1-0693-4766-b516-4bcd0c606bae";
    /**
     * Replaced in onCreate by the "110" web link. Opened in the browser by givenCode_btn.
     */
    public String webUrl_110 =
            "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";//捐贈碼查詢連結
    /**
     * Runs after every edit of the invoice field. It acts only once the text is exactly 8
     * characters: a failed checksum shows an error on the field, and a valid one is sent for
     * server verification with no payment afterwards.
     */
    private void check_edit() {
        if(!ApplyFormHelper.isEmpty(invoice_editText,"") && ApplyFormHelper.getLength(invoice_editText)==8 ){
            if(!InputValidator.isValidChecksum8(invoice_editText.getText().toString())){
                globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
            }else{
                doVerifyEinvoice("empNumber", invoice_editText.getText().toString(), false);
            }
        }
    }
    /**
     * Must run after setContentView and after bundle is assigned, since it binds views by id and
     * reads the launch extras. globalVariable and progress_dialog are created first because the
     * invoice prefill below can trigger a verification request that uses both.
     */
    private void declare() {
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        root_layout = (LinearLayout) findViewById(R.id.root_layout);
        root_layout.setOnTouchListener(this);
        input_layout = (LinearLayout) findViewById(R.id.input_layout);
        globalVariable.attachTouchListenerRecursive(input_layout);
        // Records which invoice numbers the payment items carry. Key "1" holds the first non-empty
        // number, "2" holds a different one, and "-1" marks any item with an empty number. The
        // invoice field is prefilled only when this ends up holding only key "1".
        HashMap<String , String> item = new HashMap<>();
        // All three dataMap launch types read a single number: "case" reads bussinessId and the
        // trial types read employerId. A missing key throws here, because toString() is called on
        // the result of get().
        if(bundle!=null&&"case".equals(bundle.getString("type"))){
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            String bussinessId = dataMap.get("bussinessId").toString();
            if( bussinessId.equals("") ){
                item.put("-1", "1");
            }else{
                item.put("1", bussinessId);
            }
        }else if(bundle!=null&&"trial".equals(bundle.getString("type"))){
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            String bussinessId = dataMap.get("employerId").toString();
            if( bussinessId.equals("") ){
                item.put("-1", "1");
            }else{
                item.put("1", bussinessId);
            }
        }else if(bundle!=null&&"trial-case".equals(bundle.getString("type"))){
            dataMap = (HashMap<String, Object>) bundle.getSerializable("data");
            String bussinessId = dataMap.get("employerId").toString();
            if( bussinessId.equals("") ){
                item.put("-1", "1");
            }else{
                item.put("1", bussinessId);
            }
        }else{
            // Example: payList numbers ["A","A"] give {1:A}, so the field is prefilled; ["A","B"]
            // give {1:A,2:B} and ["A",""] give {1:A,-1:1}, so neither is prefilled.
            if(bundle!=null && bundle.getSerializable("payList") != null){
                payList = (ArrayList) bundle.getSerializable("payList");
                for(int i=0 ; i<payList.size(); i++) {
                    HashMap<String , String> _ele = (HashMap<String, String>) payList.get(i);
                    String bussinessId = _ele.get("bussinessId").toString();
                    if (!bussinessId.equals("")) {
                        // When "1" already holds the same number this just writes it again, so
                        // repeats of one number never create a "2" entry.
                        if (item.containsKey("1") && !item.get("1").equals(bussinessId))
                            item.put("2", bussinessId);
                        else
                            item.put("1", bussinessId);
                    } else {
                        item.put("-1", "1");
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
        til_phone_code = (TextInputLayout) findViewById(R.id.til_phone_code);
        til_invoice = (TextInputLayout) findViewById(R.id.til_invoice);
        til_givenCode = (TextInputLayout) findViewById(R.id.til_givenCode);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        payment_btn = (LinearLayout) findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);
        givenCode_btn = (TextView) findViewById(R.id.givenCode_btn);
        givenCode_btn.setPaintFlags(givenCode_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        givenCode_btn.setOnClickListener(this);

        status_checkbox = (CheckBox) findViewById(R.id.status_checkbox);

        phone_code_editText = (EditText) findViewById(R.id.phone_code_editText);
        invoice_editText = (EditText) findViewById(R.id.invoice_editText);
        givenCode_editText = (EditText) findViewById(R.id.givenCode_editText);
        String ownCode = globalVariable.getStringPreference("personal_einvoice_code", this);
        phone_code_editText.setText(ownCode != null && !"".equals(ownCode) ? ownCode:"");
        til_phone_code.setEndIconVisible(false);
        // The listener is attached before the prefill below, so setting the text fires
        // afterTextChanged and check_edit() verifies a prefilled 8-digit number right away.
        invoice_editText.addTextChangedListener(this);
        invoice_note_textView = (TextView) findViewById(R.id.invoice_note_textView);
        // A single shared invoice number is filled in automatically and its end icon is hidden.
        if(item.size() == 1 && !item.containsKey("-1")){
            invoice_editText.setText(item.get("1"));
            invoice_note_textView.setVisibility(View.VISIBLE);
            til_invoice.setEndIconVisible(false);
        }
        TextView note_textView = (TextView) findViewById(R.id.note_textView);
        // The first 14 characters, the clause up to the first comma, are drawn 1.1 times larger
        // and in red.
        SpannableStringBuilder _span = MediaDialogUtil.createSpannable("超商繳費將於三個工作天後入帳，入帳後可至【會員專區>付款紀錄】查詢已繳費明細。");
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        _span.setSpan(new RelativeSizeSpan(1.1f), 0,14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _span.setSpan(span, 0,14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        MediaDialogUtil.applyToTextView(_span, note_textView);
    }
    /**
     * Builds a credit-card request for a single case, sends it, and on success opens
     * PaymentWebActivity with the returned order number, sequence number and total. The request
     * map and dataMap are passed along as well.
     */
    private void doCasePay() {
        HashMap<String, Object> item = MediaDialogUtil.createParamsMap(progress_dialog);
        item.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this,true));
        item.put("deviceId", globalVariable.getAndroidId());
        if(tabType == 0){
            // carrierType is "1" when the phone code field holds any text and "0" when it is
            // empty. On the donation tab the same test on the donation field gives "2" or "0".
            item.put("carrierType", !ApplyFormHelper.isTextEqual(phone_code_editText,"") ? "1" : "0");
            ApplyFormHelper.putTextInto(phone_code_editText,item,"carrierNo");
            ApplyFormHelper.putTextInto(invoice_editText,item,"bussinessId");
        }else{
            item.put("carrierType", !ApplyFormHelper.isTextEqual(givenCode_editText,"") ? "2" : "0");
            item.put("carrierNo", givenCode_editText.getText().toString());
            item.put("bussinessId", "");
        }
        item.put("data", dataMap);
        // Only trial launches send a paymentInfo map, taken from the "paymentInfo" extra.
        if("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))){
            HashMap<String, Object> paymentInfoMap = (HashMap<String, Object>)  bundle.getSerializable("paymentInfo");
            item.put("paymentInfo",paymentInfoMap);
        }
        RequestTask task = new RequestTask();
        // The reply arrives in onPostExecute. A code of 1 means success; any other code shows the
        // server's "message" in an error dialog.
        task.execute("POST", "api/pay/credit-card/case", globalVariable.getStringPreference("access_token",this), item, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    // A missing key or an unexpected type in the reply throws inside this try, and
                    // the catch shows the generic error title instead.
                    if ((int) result.get("code") == 1) {
                        HashMap<String, Object> resultMap = (HashMap<String, Object>) result.get("data");
                        String orderNo = resultMap.get("orderNo").toString();
                        String sendSeqNo = resultMap.get("sendSeqNo").toString();
                        int totalAmount = (int)resultMap.get("totalAmount");
                        startActivity(new Intent(PaymentCarrierNo4BarCodeActivity.this, PaymentWebActivity.class)
                                .putExtra("type", bundle.getString("type"))
                                .putExtra("orderNo", orderNo)
                                .putExtra("sendSeqNo", sendSeqNo)
                                .putExtra("totalAmount", totalAmount)
                                .putExtra("url", getResources().getString(R.string.host_url) + "pay/page")
                                .putExtra("title", "信用卡繳費")
                                .putExtra("fillWidth", "true")
                                .putExtra("data", dataMap)
                                .putExtra("params",item)
                                .putExtra("payList" , payList));
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, result.get("message").toString());
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // This runs whether the request succeeded or failed, so the progress dialog is
                // closed and the payment button is enabled in both cases; a login timeout does the
                // same.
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
     * Multi-item credit-card request: it sends payList as the data and, for prepaid launches, the
     * applNo extra. A successful reply opens PaymentWebActivity with the order fields and payList.
     */
    private void doMultiPay() {
        HashMap<String, Object> item = MediaDialogUtil.createParamsMap(progress_dialog);
        item.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this,true));
        item.put("deviceId", globalVariable.getAndroidId());

        String bussiness = "";

        // The invoice number is taken from the field only on the phone tab. On the donation tab
        // bussinessId is sent as an empty string.
        if(tabType == 0){
            ApplyFormHelper.putTextInto(phone_code_editText,item,"carrierNo");
            bussiness = invoice_editText.getText().toString();
        }else{
            ApplyFormHelper.putTextInto(givenCode_editText,item,"carrierNo");
        }
        item.put("bussinessId", bussiness);
        if(bundle != null && "prepaid".equals(bundle.getString("type"))){
            if(bundle.containsKey("applNo"))
                item.put("applNo" , bundle.getString("applNo"));
        }
        item.put("data", payList);
        RequestTask task = new RequestTask();
        task.execute("POST", "api/pay/credit-card/multi", globalVariable.getStringPreference("access_token",this), item, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    if ((int) result.get("code") == 1) {
                        HashMap<String, Object> resultMap = (HashMap<String, Object>) result.get("data");
                        String orderNo = resultMap.get("orderNo").toString();
                        String sendSeqNo = resultMap.get("sendSeqNo").toString();
                        int totalAmount = (int)resultMap.get("totalAmount");
                        startActivity(new Intent(PaymentCarrierNo4BarCodeActivity.this, PaymentWebActivity.class)
                                .putExtra("type", bundle.getString("type"))
                                .putExtra("orderNo", orderNo)
                                .putExtra("sendSeqNo", sendSeqNo)
                                .putExtra("totalAmount", totalAmount)
                                .putExtra("url", getResources().getString(R.string.host_url) + "pay/page")
                                .putExtra("title", "信用卡繳費")
                                .putExtra("fillWidth", "true")
                                .putExtra("payList" , payList));
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, result.get("message").toString());
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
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
    /**
     * Posts the barcode request for non-trial launches and shows the returned codes. The _type
     * argument is not read; the endpoint is chosen from the bundle instead.
     */
    private void getPaybarcodeData(String _type) {
        HashMap<String, Object> item = MediaDialogUtil.createParamsMap(progress_dialog);
        item.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this,true));
        item.put("deviceId", globalVariable.getAndroidId());
        // Prepaid launches switch this to api/pay/barcode/pre; every other non-trial type uses the
        // plain endpoint.
        String filePath = "api/pay/barcode";
        if(tabType == 0){
            ApplyFormHelper.putTextInto(phone_code_editText,item,"carrierNo");
            ApplyFormHelper.putTextInto(invoice_editText,item,"bussinessId");
        }else{
            item.put("carrierNo", givenCode_editText.getText().toString());
            item.put("bussinessId", "");
        }
        item.put("data", payList);
        if("prepaid".equals(bundle.getString("type"))){
            filePath = "api/pay/barcode/pre";
        }
        // This replaces any bussinessId set above with the first payList item's number. If payList
        // is null, empty or lacks the key, the exception is only logged and the value from the
        // form stays.
        try {
            item.put("bussinessId", ((HashMap<String , Object>)payList.get(0)).get("bussinessId").toString());
        }catch (Exception e){
            Log.getStackTraceString(e);
        }
        // applNo is added only for prepaid launches whose extras contain it, so the inner
        // containsKey check always takes its first branch.
        if("prepaid".equals(bundle.getString("type")) && bundle.containsKey("applNo")){
            item.put("applNo", bundle.containsKey("applNo") ? bundle.getString("applNo") : "");
        }
        RequestTask task = new RequestTask();
        task.execute("POST", filePath, globalVariable.getStringPreference("access_token",this), item, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    if ((int) result.get("code") == 1) {
                        // A successful reply with a null payload shows nothing. Otherwise bc1, bc2
                        // and bc3 become the three barcodes in show().
                        if (!result.get("data").toString().equals("null")){
                            Map<String, Object> resultMap = (Map<String, Object>) result.get("data");
                            show(resultMap.get("bc1").toString(), resultMap.get("bc2").toString(), resultMap.get("bc3").toString());
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, result.get("message").toString());
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();

            }
        });
    }
    //Set if trial
    private void getPaybarcodeData4Trial() {

        // Trial counterpart of getPaybarcodeData: it posts dataMap and the paymentInfo extra to
        // api/pay/barcode/case and shows the same barcode dialog on success.
        globalVariable.getStringPreference("personal_einvoice_code" , this);
        HashMap<String, Object> item = MediaDialogUtil.createParamsMap(progress_dialog);
        item.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this,true));
        item.put("deviceId", globalVariable.getAndroidId());
        String bussiness = "";
        String filePath = "api/pay/barcode/case";

        if(tabType == 0){
            ApplyFormHelper.putTextInto(phone_code_editText,item,"carrierNo");
            bussiness = invoice_editText.getText().toString();
        }else{
            ApplyFormHelper.putTextInto(givenCode_editText,item,"carrierNo");
        }
        item.put("bussinessId", bussiness);

        item.put("data", dataMap);
        item.put("paymentInfo",(HashMap<String, Object>) bundle.getSerializable("paymentInfo"));
        // The employerId from dataMap overrides the bussinessId taken from the form. If dataMap is
        // null or lacks that key, the exception is only logged and the form value stays.
        try {
            item.put("bussinessId", dataMap.get("employerId").toString());
        }catch (Exception e){
            Log.getStackTraceString(e);
        }
        RequestTask task = new RequestTask();
        task.execute("POST", filePath, globalVariable.getStringPreference("access_token",this), item, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    if ((int) result.get("code") == 1) {
                        if (!result.get("data").toString().equals("null")){
                            Map<String, Object> resultMap = (Map<String, Object>) result.get("data");
                            show(resultMap.get("bc1").toString(), resultMap.get("bc2").toString(), resultMap.get("bc3").toString());
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, result.get("message").toString());
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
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
     * Fills one numbered TextView per entry of the payment_card_note array. The views are found by
     * the names note1_textView, note2_textView and so on, and each text is prefixed through
     * OrderSpan with its 1-based position.
     */
    private void setNoteView(){
        String[] _String = this.getResources().getStringArray(R.array.payment_card_note);
        // index is advanced inside the identifier lookup below
        for (int index=0; index<_String.length ; ){
            // Example: with three strings the loop reads note1_textView to note3_textView and
            // builds OrderSpan(1) to OrderSpan(3). Inside the body index is already 1-based, so
            // _String[index-1] is the current entry.
            TextView note_textView = (TextView) findViewById(this.getResources().getIdentifier("note" + (++index) + "_textView", "id", this.getPackageName()));
            String _string = _String[index-1];
            OrderSpan _span = new OrderSpan(index);
            // Only the second entry gets a link. Characters 41 to 45 become clickable, are drawn
            // 1.1 times larger in the greenBlue color, and open webUrl_108. That string must be at
            // least 45 characters long, or setSpan throws.
            if(index-1 == 1){
                Spannable _Span = MediaDialogUtil.createSpannable(_string);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.text_greenBlue));
                    }

                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_108));
                        startActivity(intent);
                    }
                };
                _Span.setSpan(clickableSpan, 41, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                _Span.setSpan(new RelativeSizeSpan(1.1f), 41, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Spannable _span2 = new SpannableString(_Span);
                // The linked text is copied into a new SpannableString so the OrderSpan covers its
                // whole length. LinkMovementMethod is set so taps on the ClickableSpan reach
                // onClick.
                _span2.setSpan(_span, 0, _Span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                note_textView.setText(_span2);
                note_textView.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                Spannable _span2 = new SpannableString(_string);
                _span2.setSpan(_span, 0, _span2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                note_textView.setText(_span2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Order of checks on the phone tab: first the invoice checksum, then the phone code
            // format. A code equal to the stored personal code pays at once; any other non-empty
            // code is verified on the server, which starts the payment when it succeeds. An empty
            // phone code falls through to startPay().
            case R.id.payment_btn:
                if( tabType == 0){
                    // An empty invoice field passes. A non-empty one must pass the 8-digit
                    // checksum before anything is sent.
                    if(!ApplyFormHelper.isEmpty(invoice_editText,"") && !InputValidator.isValidChecksum8(invoice_editText.getText().toString())){
                        globalVariable.showInputErrorWithFocus(til_invoice, "統一編號錯誤");
                        break;
                    }
                    if(!ApplyFormHelper.isEmpty(phone_code_editText,"") && !InputValidator.isSlashCodeLoose(phone_code_editText.getText().toString())){
                        globalVariable.showInputErrorWithFocus(til_phone_code, "手機條碼格式錯誤");
                        break;
                    }else if(!ApplyFormHelper.isEmpty(phone_code_editText,"")){
                        final String ownCode = globalVariable.getStringPreference("personal_einvoice_code", this);
                        if(ApplyFormHelper.isTextEqual(phone_code_editText,ownCode)) {
                            startPay();
                            break;
                        }else{
                            doVerifyEinvoice("einvoiceCode", phone_code_editText.getText().toString(), true);
                            break;
                        }
                    }
                    if(!ApplyFormHelper.isEmpty(invoice_editText,"") && !ApplyFormHelper.isEmpty(phone_code_editText,""))
                        break;
                }else{
                    // On the donation tab a non-empty code is verified as "donationCode" before
                    // paying. With the field empty the button goes straight to startPay().
                    if(!ApplyFormHelper.isEmpty(givenCode_editText,"")){
                        doVerifyEinvoice("donationCode", givenCode_editText.getText().toString(), true);
                        break;
                    }
                }

                startPay();

                break;
            case R.id.givenCode_btn:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_110));
                startActivity(intent);
                break;
            // Tab switches only change tabType and the tab styling and visibility. Text typed into
            // the hidden zone stays but is not sent while the other tab is active.
            case  R.id.tab_btn2:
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
            case R.id.tab_btn1:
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
        }
    }

    /**
     * Sends the code and its codeType to member/verifyEinvoice. The reply's data is read as a
     * Boolean verdict.
     */
    private void doVerifyEinvoice(String codeType ,final String code, final boolean isToPayAfter){
        this.progress_dialog.show();
        HashMap<String, Object> item = new HashMap<>();
        item.put("code", code);
        item.put("codeType", codeType);
        RequestTask task = new RequestTask();
        task.execute("POST", "member/verifyEinvoice", this.globalVariable.getStringPreference("access_token",this), item, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    if ((int) result.get("code") == 1) {
                        Boolean resultMap = (Boolean) result.get("data");
                        // A false verdict shows the server message. A true one may start the
                        // payment and, for invoice numbers, stores the confirmed value in
                        // bussinessId.
                        if(!resultMap){
                            globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, result.get("message").toString());
                        }else{
                            // The payment starts from inside this callback, so on the button path
                            // the barcode request is sent only after the server confirms the code.
                            if(isToPayAfter) startPayFromActivity(PaymentCarrierNo4BarCodeActivity.this);
                            if("empNumber".equals(codeType)) bussinessId = code;
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, result.get("message").toString());
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();

            }
        });
    }
    private void showVerifyDialog() {
        final Dialog product_modify_dialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        product_modify_dialog.setContentView(R.layout.layout_passwd_verify_dialog);
        product_modify_dialog.setCancelable(false);
        final EditText begin_text = (EditText) product_modify_dialog.findViewById(R.id.begin_text);
        View close_image = product_modify_dialog.findViewById(R.id.close_image);
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                product_modify_dialog.dismiss();
                finish();
            }
        });
        View submit_image = product_modify_dialog.findViewById(R.id.ok_image);
        submit_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = begin_text.getText().toString();
                if(globalVariable.getEncryptedPreference("mmMypword", PaymentCarrierNo4BarCodeActivity.this,true).equals(password)){
                    product_modify_dialog.dismiss();
                }
                else{
                    globalVariable.showSimpleErrorDialog(PaymentCarrierNo4BarCodeActivity.this, "密碼驗證錯誤");
                }

            }
        });
        product_modify_dialog.show();
    }
    /**
     * The launch type decides the path: trial and trial-case use the case barcode endpoint with
     * dataMap, and every other type uses payList.
     */
    private void startPay(){
        if("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))){
            getPaybarcodeData4Trial();
        }else{
            getPaybarcodeData(bundle.getString("type"));
        }
    }

    /**
     * Touches on the root or input layouts hide the soft keyboard.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.input_layout || id == R.id.root_layout) {
            globalVariable.hideKeyboard(v);
        }
        // Returning false leaves the event unconsumed, so the views still get their normal touch
        // handling.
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
        // Every change to the invoice field runs the length and checksum check.
        check_edit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The extras are read before declare(), which branches on their "type".
        bundle = this.getIntent().getExtras();
        setContentView(R.layout.activity_payment_carrierno_barcode);
        declare();
        // The links can be set only after declare() has assigned globalVariable. The empty-string
        // concatenation turns a null link into the text "null".
        webUrl_108 = ""+globalVariable.getWebLink(this,"108");
        webUrl_110 = ""+globalVariable.getWebLink(this,"110");

    }
    @Override
    public void onResume() {
        super.onResume();
        // On each resume this activity is recorded as globalVariable's activityContext and
        // appended to dialogActivities.
        globalVariable.activityContext = PaymentCarrierNo4BarCodeActivity.this;
        globalVariable.dialogActivities.add(PaymentCarrierNo4BarCodeActivity.this);
    }
    /**
     * Static entry point used by the verification callback to reach the private startPay() of a
     * given activity.
     */
    public static void startPayFromActivity(PaymentCarrierNo4BarCodeActivity activity){
        activity.startPay();
    }

    /**
     * Shows the three payment codes as text and as CODE_39 images in a modal dialog, with three
     * numbered notes below them.
     */
    public void show(String code1, String code2, String code3) {
        final Dialog pop_dialog = new Dialog(this, R.style.selectorDialog);
        pop_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close the dialog; only its two close controls dismiss it.
        pop_dialog.setCancelable(false);
        pop_dialog.setContentView(R.layout.layout_barcode_payment_dialog_v2);
        Window mWindow = pop_dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        mWindow.setAttributes(lp);
        // The dialog is as wide as the screen minus 40dp and as tall as its content, centered both
        // ways.
        mWindow.setLayout(globalVariable.screenWidth - globalVariable.dpToPx(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout pay_btn = (LinearLayout) pop_dialog.findViewById(R.id.close_btn);
        ImageView close_btn = (ImageView) pop_dialog.findViewById(R.id.close_btn2);
        TextView barcode1_textView = (TextView) pop_dialog.findViewById(R.id.barcode1_textView);
        TextView barcode2_textView = (TextView) pop_dialog.findViewById(R.id.barcode2_textView);
        TextView barcode3_textView = (TextView) pop_dialog.findViewById(R.id.barcode3_textView);
        barcode1_textView.setText(code1);
        barcode2_textView.setText(code2);
        barcode3_textView.setText(code3);
        ImageView barcode1_image = (ImageView) pop_dialog.findViewById(R.id.barcode1_image);
        ImageView barcode2_image = (ImageView) pop_dialog.findViewById(R.id.barcode2_image);
        ImageView barcode3_image = (ImageView) pop_dialog.findViewById(R.id.barcode3_image);
        // Example: a screen reported as 360dp wide gets 340dp-wide images, and one reported as
        // exactly 320dp gets 320dp. All three images are 70dp tall.
        int imageWidth = globalVariable.pxToDp(this, globalVariable.screenWidth) > 320 ? 340 : 320;
        Bitmap originBitmap1 = globalVariable.createQrCodeBitmap(code1, BarcodeFormat.CODE_39, globalVariable.dpToPx(this, imageWidth), globalVariable.dpToPx(this, 70));
        Bitmap originBitmap2 = globalVariable.createQrCodeBitmap(code2, BarcodeFormat.CODE_39, globalVariable.dpToPx(this, imageWidth), globalVariable.dpToPx(this, 70));
        Bitmap originBitmap3 = globalVariable.createQrCodeBitmap(code3, BarcodeFormat.CODE_39, globalVariable.dpToPx(this, imageWidth), globalVariable.dpToPx(this, 70));

        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        barcode1_image.setPadding(left, right, top, bottom);
        barcode2_image.setPadding(left, right, top, bottom);
        barcode3_image.setPadding(left, right, top, bottom);
        pop_dialog.show();
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop_dialog.dismiss();
            }
        });
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop_dialog.dismiss();
            }
        });
        barcode1_image.setImageBitmap(originBitmap1);
        barcode2_image.setImageBitmap(originBitmap2);
        barcode3_image.setImageBitmap(originBitmap3);


        TextView note2_textView = (TextView) pop_dialog.findViewById(R.id.note2_textView);
        TextView note3_textView = (TextView) pop_dialog.findViewById(R.id.note3_textView);
        TextView note4_textView = (TextView) pop_dialog.findViewById(R.id.note4_textView);

        // Each note gets an OrderSpan numbered 1 to 3, which sets its order in the list.
        OrderSpan _span = new OrderSpan(1);
        Spannable _Span = new SpannableString("可持本條碼至7-11、全家、萊爾富或OK便利商店繳交費用。");
        _Span.setSpan(_span, 0, _Span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note2_textView.setText(_Span);

        _span = new OrderSpan(2);
        _Span = new SpannableString("若有任何問題請撥打客服專線5550。");
        _Span.setSpan(_span, 0, _Span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note3_textView.setText(_Span);

        _span = new OrderSpan(3);
        _Span = new SpannableString("倘同一條碼重複繳費者，因條碼與發票對應關係，首筆自動列入「付款紀錄」，其餘他筆重複交易則不會列入「付款紀錄」，待入帳後本公司將另掣據開立繳費憑證並郵寄通知。");
        _Span.setSpan(_span, 0, _Span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note4_textView.setText(_Span);
    }
}
