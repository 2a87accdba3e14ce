/*
 * Runs the final payment step for an external wallet app: the user picks how the e-invoice is
 * issued, and the order is sent to the server, which returns a trade token. The user chooses
 * either a mobile barcode with an optional tax id (tab 0) or a donation code (tab 1). On submit,
 * inputs are checked locally and sometimes by the server, then one of two payment endpoints is
 * posted depending on the "type" extra. The response is kept in resultBundle and the wallet app is
 * launched by deep link. Its result comes back through onNewIntent and leads to the receipt page.
 * initViews must run before any click, because app, progressDialog, orderData and payList are set
 * there.
 */
package com.renratix.mobilecounter.android.app.v3;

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
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * 繳費載具編號(OPay)
 *
 */
public class PaymentCarrierNo4OPayV3Activity extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnTouchListener{

    public static final String TAG = PaymentCarrierNo4OPayV3Activity.class.getSimpleName();

    /**
     * Application-wide helper object. It is set in both branches of onCreate because onResume uses
     * it even when the extras were missing.
     */
    public GlobalVariable app;
    public LinearLayout rootLayout, inputLayout, tabZone1, tabZone2;
    public ImageView backBtn, tabIcon1, tabIcon2;
    public EditText phoneCodeEditText, invoiceEditText, givenCodeEditText;
    public LinearLayout paymentBtn;
    public TextView tabTextView1, tabTextView2, invoiceNoteTextView, givenCodeBtn;
    public FrameLayout tabBtn1, tabBtn2;
    public View tabBg1, tabBg2;
    /**
     * 0 means the mobile-barcode/tax-id tab is active, 1 means the donation-code tab. It decides
     * which fields onClick validates and which fields the submit methods send.
     */
    public int tabIndex = 0;

    public CheckBox statusCheckBox;
    public TextInputLayout phoneCodeLayout, invoiceLayout, givenCodeLayout;

    public Bundle intentExtra;
    /**
     * Order map taken from the "data" extra. It is filled only for the case, trial and trial-case
     * types, which are exactly the types that submitPayment routes to submitCasePayment.
     */
    public HashMap orderData;
    /**
     * List of payment-item maps from the "payList" extra. Each item must carry a "bussinessId"
     * key, or the loop in initViews throws.
     */
    public ArrayList payList;

    /**
     * Holds the last tax id that the server confirmed through verifyEinvoiceCode with codeType
     * "empNumber".
     */
    public String verifiedEmpNumber = "";

    /**
     * A successful payment response replaces this bundle, and handlePaymentResult reads it later.
     * Until then it is empty, so type and orderNo read back as null.
     */
    public Bundle resultBundle = new Bundle(); // 儲存回傳資訊

    /**
     * These defaults are overwritten in onCreate with the links returned by app.getWebLink.
     */
    public String opayTermsUrl = "https://www.opay.tw/About/ProvisionOnMember", // 服務條款網址
            einvoiceSearchUrl = "https://www.einvoice.nat.gov.tw/portal/btc/btc603w/search";  //財政部電子發票整合服務平台-捐贈碼查詢

    /**
     * Created in initViews and shown around every server request. Each request callback dismisses
     * it, including the login-timeout path.
     */
    public Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the page cannot tell which payment type it handles, so it shows an error
        // and never inflates the layout.
        intentExtra = getIntent().getExtras();
        if (intentExtra == null) {
            app = ((GlobalVariable) getApplicationContext());
            GlobalVariable.showErrorDialog(PaymentCarrierNo4OPayV3Activity.this, "資料讀取錯誤", true);
        } else {
            // The layout has to be inflated before initViews, because initViews looks up every
            // view by id.
            setContentView(R.layout.activity_payment_carrierno_opay_v3);

            initViews();

            // When the isTesting flag is set, the stored password must be re-entered before the
            // page can be used.
            if (getResources().getBoolean(R.bool.isTesting)) {
                showPasswdVerifyDialog();
            }

            // 取得各網頁連結
            opayTermsUrl = "" + app.getWebLink(this, "102"); // 服務條款
            // Concatenating with an empty string turns whatever getWebLink returns into a String
            // for the link fields.
            einvoiceSearchUrl = "" + app.getWebLink(this, "110"); // 捐贈碼查詢

            // 記錄事件
            app.logFunctionEvent(this, "Y", "繳費", "繳費-歐付寶");
        }
    }

    /**
     * This runs when a new intent is delivered to this existing instance, which is how the payment
     * app's redirect result comes back here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // 接收歐付寶回傳結果
            handlePaymentResult(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this page as the current context for the app's global dialogs on every resume.
        app.activityContext = this;
        app.dialogActivities.add(this);
    }

    /**
     * 接收歐付寶回傳結果
     */
    private void handlePaymentResult(Intent intent) {
        // The result arrives as query parameters on the intent's data URI. An intent with no URI
        // is ignored.
        Uri data = intent.getData();
        if (data != null) {

            data.getQuery();

            // 回傳代碼
            String rtnCode = data.getQueryParameter("RtnCode"),
                    rtnMsg = data.getQueryParameter("RtnMsg");

            // Only an RtnCode of exactly "1" counts as success. Any other value, including a
            // missing one, shows RtnMsg and stays on this page.
            if (!"1".equals(rtnCode)) {
                app.showSimpleErrorDialog(this, rtnMsg);
                return;
            }

            // type and orderNo come from resultBundle, which the payment response filled before
            // the wallet app was opened.
            String type = resultBundle.getString("type"),
                    orderNo = resultBundle.getString("orderNo");

            Intent i = new Intent(this, ReceiptSuccessV3Activity.class);

            // 趸繳例外
            if ("trial".equals(type) || "trial-case".equals(type)) {
                // The trial types also need the original order and the posted parameters on the
                // receipt page. Both were stored in resultBundle by submitCasePayment.
                HashMap order = (HashMap) resultBundle.getSerializable("data"),
                        postParam = (HashMap) resultBundle.getSerializable("params");
                i.putExtra("data", order);
                i.putExtra("params", postParam);

                // Copies every stored field onto the intent. The explicit type, orderNo and
                // message extras below are put after this, so they take precedence.
                i.putExtras(resultBundle);
            }

            // 傳送交易完成的訊息到收據頁面
            i.putExtra("type", type)
                    .putExtra("orderNo", orderNo)
                    .putExtra("message", "交易成功");

            startActivity(i);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the back button, the lookup link, the submit button and the two tab
        // buttons, and is told apart by view id.
        switch (v.getId()) {
            // 上一頁
            case R.id.back_btn:
                finish();
                break;
            // 捐贈碼查詢
            case R.id.givenCode_btn:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(einvoiceSearchUrl));
                startActivity(intent);
                break;
            // 送出
            case R.id.payment_btn:
                // The terms checkbox has to be ticked before any validation or request runs.
                if (!statusCheckBox.isChecked()) {
                    app.showSimpleErrorDialog(this, "未勾選歐付寶繳費說明");
                } else {
                    // Tab 0 path. The tax id is checked first, then the barcode. An empty field of
                    // either kind skips its check.
                    if (tabIndex == 0) { // 情況一: 使用手機條碼/統一編號
                        // 驗證電子發票統一編號
                        if (!invoiceEditText.getText().toString().matches("") && !InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
                            // isValidChecksum8 is applied only to non-empty input. An empty tax id
                            // is allowed and is sent as "".
                            app.showInputErrorWithFocus(invoiceLayout, "統一編號錯誤");
                            return;
                        }

                        // 驗證電子發票手機條碼
                        if (!phoneCodeEditText.getText().toString().matches("")) {
                            // 驗證手機條碼格式, 只需要驗證輸入不為空時
                            if (!InputValidator.isSlashCodeLoose(phoneCodeEditText.getText().toString())) {
                                app.showInputErrorWithFocus(phoneCodeLayout, "手機條碼格式錯誤");
                                return;
                            } else {
                                // A barcode equal to the one saved in preferences is taken as
                                // already verified, which skips the server round trip.
                                String code = app.getStringPreference("personal_einvoice_code", this);
                                // 與已儲存的手機條碼相同時直接繳費
                                if (phoneCodeEditText.getText().toString().equals(code)) {
                                    submitPayment();
                                    // Leaves the switch right away, because payment has already
                                    // been submitted for this click.
                                    break;
                                } else {
                                    // 驗證電子發票手機條碼是否正確
                                    verifyEinvoiceCode("einvoiceCode", phoneCodeEditText.getText().toString(), true);
                                }
                            }
                        } else {

                            // 統一編號與手機條碼皆有輸入時不繼續
                            if (!invoiceEditText.getText().toString().matches("") && !phoneCodeEditText.getText().toString().matches("")) {
                                // This branch runs only when the barcode is empty, so the
                                // two-filled check here cannot be true, and submission goes on
                                // with no carrier.
                                break;
                            }
                            // With no barcode, payment goes ahead with whatever tax id passed the
                            // checksum above, or with none.
                            submitPayment();
                        }
                    } else { // 情況二: 使用捐贈碼

                        // Tab 1 path. A donation code must pass server verification, whose
                        // callback then calls submitPayment. An empty code submits with no
                        // carrier.
                        if (!givenCodeEditText.getText().toString().matches("")) {
                            // 驗證電子發票捐贈碼是否正確
                            verifyEinvoiceCode("donationCode", givenCodeEditText.getText().toString(), true);
                            break;
                        } else {
                            submitPayment();
                            break;
                        }
                    }
                }
                break;
            // 手機條碼/統一編號分頁
            case R.id.tab_btn1:
                // Switching tabs only changes tabIndex and what is visible. Text already typed in
                // the hidden tab's fields is kept, but only the active tab's fields are sent.
                tabIndex = 0;
                // 切換分頁外觀
                tabTextView1.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);

                // 切換輸入內容外觀
                tabZone1.setVisibility(View.VISIBLE);
                tabZone2.setVisibility(View.GONE);
                break;
            // 捐贈碼分頁
            case R.id.tab_btn2:
                tabIndex = 1;
                // 切換分頁外觀
                tabTextView2.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);

                // 切換輸入內容外觀
                tabZone2.setVisibility(View.VISIBLE);
                tabZone1.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 執行繳費
     */
    private void submitPayment() {
        // Disables the button so it cannot be clicked twice. It is enabled again only in the
        // request callbacks of the submit method that runs next.
        paymentBtn.setEnabled(false);
        // 趸繳與趸繳例外
        if ("case".equals(intentExtra.getString("type")) || "trial".equals(intentExtra.getString("type")) || "trial-case".equals(intentExtra.getString("type"))) {
            submitCasePayment();
        } else {
            // 申辦繳費
            submitMultiPayment();
        }
    }

    /**
     * 趸繳
     */
    private void submitCasePayment() {

        // Tax id or donation-code path for single-order payments. It sends orderData, while
        // submitMultiPayment sends payList.
        progressDialog.show();

        HashMap params = new HashMap();
        params.put("phoneNo", app.getEncryptedPreference("mmMyKey", this, true)); // 會員手機號碼
        params.put("deviceId", app.getAndroidId()); // 裝置識別碼

        // carrierType is "0" when the chosen carrier field is empty, "1" when a mobile barcode is
        // given on tab 0, and "2" when a donation code is given on tab 1.
        if (tabIndex == 0) { // 情況一: 使用手機條碼/統一編號
            // 載具類別
            String carrierType = "0";
            if (!phoneCodeEditText.getText().toString().equals("")) {
                carrierType = "1";
            }

            params.put("carrierType", carrierType);
            params.put("carrierNo", phoneCodeEditText.getText().toString()); // 載具編號
            // Sends the tax id even when the field is hidden or empty. In that case it is ""
            // unless initViews filled it.
            params.put("bussinessId", invoiceEditText.getText().toString()); // 統一編號
        } else { // 情況二: 使用捐贈碼
            // 載具類別
            String carrierType = "0";
            if (!givenCodeEditText.getText().toString().equals("")) {
                carrierType = "2";
            }
            params.put("carrierType", carrierType);
            params.put("carrierNo", givenCodeEditText.getText().toString()); // 捐贈碼
            // The donation tab never sends a tax id.
            params.put("bussinessId", ""); // 統一編號
        }

        // 訂單資料
        params.put("data", orderData);

        // 付款項目(趸繳例外)
        if ("trial".equals(intentExtra.getString("type")) || "trial-case".equals(intentExtra.getString("type"))) {
            // Trial types also send the paymentInfo map supplied by the caller in the extras.
            HashMap payment = (HashMap) intentExtra.getSerializable("paymentInfo");
            params.put("paymentInfo", payment);
        }

        RequestTask postRequest = new RequestTask();
        // The request runs asynchronously. Its handler gets either onPostExecute with the parsed
        // response map or loginTimeOut.
        postRequest.execute("POST", "api/pay/opay/case", app.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map result) {
                try {
                    // Casting to int requires "code" to be an Integer. A missing or differently
                    // typed value throws and ends in the generic error dialog of the catch below.
                    int code = (int) result.get("code");

                    if (code != 1) {
                        app.showSimpleErrorDialog(PaymentCarrierNo4OPayV3Activity.this, result.get("message").toString());
                    } else {
                        // Every field read here must be present and non-null. Any gap throws into
                        // the catch, so the wallet app is never opened with partial data.
                        HashMap data = (HashMap) result.get("data");
                        String orderNo = data.get("orderNo").toString(),
                                sendSeqNo = data.get("sendSeqNo").toString(),
                                opayMerchantID = data.get("opayMerchantID").toString(),
                                opayVersion = data.get("opayVersion").toString(),
                                opayTradeToken = data.get("opayTradeToken").toString();
                        int totalAmount = (int) data.get("totalAmount");

                        // 儲存回傳資訊
                        resultBundle = new Bundle();
                        // Everything the receipt page will need is stored now, because the wallet
                        // app's redirect comes back later through onNewIntent.
                        resultBundle.putString("type", intentExtra.getString("type"));
                        resultBundle.putString("orderNo", orderNo);
                        resultBundle.putString("sendSeqNo", sendSeqNo);
                        resultBundle.putInt("totalAmount", totalAmount);
                        resultBundle.putString("url", getResources().getString(R.string.host_url) + "pay/page");
                        resultBundle.putString("title", "歐付寶繳費");
                        resultBundle.putString("fillWidth", "true");
                        resultBundle.putSerializable("data", orderData);
                        // Keeps the exact request parameters so the trial receipt flow in
                        // handlePaymentResult can pass them on.
                        resultBundle.putSerializable("params", params);
                        resultBundle.putSerializable("payList", payList);

                        // Builds the deep-link query from the server's merchant id, version and
                        // trade token. It also carries a redirect link and native=1 for the wallet
                        // app to use when it returns.
                        String opayParam = "MerchantID=" + opayMerchantID +
                                "&" +
                                "Version=" + opayVersion +
                                "&" +
                                "TradeToken=" + opayTradeToken +
                                "&" +
                                "redirectURL=counterapp://app.example/opay/applink&native=1";

                        String opayScheme = getResources().getString(R.string.opayScheme) + "?" + opayParam;

                        // If no installed app handles the scheme, startActivity throws
                        // ActivityNotFoundException, and the user is offered the download dialog
                        // instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(opayScheme));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showDownloadAppDialog();
                        }
                    }
                } catch (Exception e) {
                    app.showSimpleErrorDialog(PaymentCarrierNo4OPayV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after both success and failure, so the dialog is dismissed and the button
                // is enabled again in every case except a timeout, which does this itself.
                progressDialog.dismiss();
                paymentBtn.setEnabled(true);
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
                paymentBtn.setEnabled(true);
            }
        });
    }

    /**
     * 申辦繳費
     */
    private void submitMultiPayment() {

        // Application-payment path. It sends payList, an optional application number, and no
        // carrierType field.
        progressDialog.show();

        HashMap params = new HashMap();
        params.put("phoneNo", app.getEncryptedPreference("mmMyKey", this, true)); // 會員手機號碼
        params.put("deviceId", app.getAndroidId()); // 裝置識別碼

        if (tabIndex == 0) { // 情況一: 使用手機條碼
            params.put("carrierNo", phoneCodeEditText.getText().toString()); // 載具編號
            params.put("bussinessId", invoiceEditText.getText().toString()); // 統一編號
        } else { // 情況二: 使用捐贈碼
            params.put("carrierNo", givenCodeEditText.getText().toString()); // 捐贈碼
            params.put("bussinessId", ""); // 統一編號
        }

        // 如有取得申請單號, 將申請單號帶入
        if (intentExtra != null && "prepaid".equals(intentExtra.getString("type"))) {
            // applNo is sent only for the "prepaid" type, and only when the caller provided it.
            if (intentExtra.containsKey("applNo")) {
                params.put("applNo", intentExtra.getString("applNo"));
            }
        }

        // 付款項目
        params.put("data", payList);

        RequestTask postRequest = new RequestTask();
        // The response handling here matches submitCasePayment. The only difference is that
        // resultBundle keeps payList but not orderData or params.
        postRequest.execute("POST", "api/pay/opay/multi", app.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map result) {
                try {
                    int code = (int) result.get("code");

                    if (code != 1) {
                        app.showSimpleErrorDialog(PaymentCarrierNo4OPayV3Activity.this, result.get("message").toString());
                    } else {
                        HashMap data = (HashMap) result.get("data");
                        String orderNo = data.get("orderNo").toString(),
                                sendSeqNo = data.get("sendSeqNo").toString(),
                                opayMerchantID = data.get("opayMerchantID").toString(),
                                opayVersion = data.get("opayVersion").toString(),
                                opayTradeToken = data.get("opayTradeToken").toString();
                        int totalAmount = (int) data.get("totalAmount");

                        // 儲存回傳資訊
                        resultBundle = new Bundle();
                        resultBundle.putString("type", intentExtra.getString("type"));
                        resultBundle.putString("orderNo", orderNo);
                        resultBundle.putString("sendSeqNo", sendSeqNo);
                        resultBundle.putInt("totalAmount", totalAmount);
                        resultBundle.putString("url", getResources().getString(R.string.host_url) + "pay/page");
                        resultBundle.putString("title", "歐付寶繳費");
                        resultBundle.putString("fillWidth", "true");
                        resultBundle.putSerializable("payList", payList);

                        String opayParam = "MerchantID=" + opayMerchantID +
                                "&" +
                                "Version=" + opayVersion +
                                "&" +
                                "TradeToken=" + opayTradeToken +
                                "&" +
                                "redirectURL=counterapp://app.example/opay/applink&native=1";

                        String opayScheme = getResources().getString(R.string.opayScheme) + "?" + opayParam;

                        // As in submitCasePayment, a missing wallet app leads to the download
                        // dialog rather than a crash.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(opayScheme));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showDownloadAppDialog();
                        }
                    }
                } catch (Exception e) {
                    app.showSimpleErrorDialog(PaymentCarrierNo4OPayV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
                paymentBtn.setEnabled(true);
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
                paymentBtn.setEnabled(true);
            }
        });
    }

    /**
     * 驗證電子發票條碼是否正確
     *
     * @param codeType 條碼類別
     * @param code 條碼
     * @param submitPayment 驗證後接續執行繳費
     */
    private void verifyEinvoiceCode(String codeType, String code, boolean submitPayment) {
        // Asks the server whether a barcode, donation code or tax id is valid. The codeType string
        // picks the kind. When submitPayment is true, payment starts only after a positive answer.
        progressDialog.show();

        HashMap params = new HashMap();
        params.put("code", code);
        params.put("codeType", codeType);

        RequestTask postRequest = new RequestTask();
        // Shares progressDialog with the submit methods. When submitPayment is chained from here,
        // that method shows the same dialog again before this callback dismisses it at the end.
        postRequest.execute("POST", "member/verifyEinvoice", app.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map result) {
                try {
                    // Success needs both code 1 and a Boolean true in "data". code 1 with false
                    // shows the server's message, just as any other code does.
                    int resultCode = (int) result.get("code");

                    // 驗證是成功
                    if (resultCode == 1) {
                        if ((Boolean) result.get("data")) {

                            // 進行繳費動作
                            if (submitPayment) {
                                // Payment starts from inside the callback, so the submit button is
                                // disabled only once verification has passed.
                                submitPayment();
                            }

                            // 儲存已驗證的統一編號
                            if ("empNumber".equals(codeType)) {
                                // Only tax-id checks are recorded. Barcode and donation-code
                                // checks leave verifiedEmpNumber alone.
                                verifiedEmpNumber = code;
                            }
                        } else {
                            app.showSimpleErrorDialog(PaymentCarrierNo4OPayV3Activity.this, result.get("message").toString());
                        }
                    } else {
                        // 驗證發生錯誤
                        app.showSimpleErrorDialog(PaymentCarrierNo4OPayV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    app.showSimpleErrorDialog(PaymentCarrierNo4OPayV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // The submit button is not touched here. If verification fails, it was never
                // disabled.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * TextWatcher
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * Tied to invoiceEditText only, so each edit of the tax id re-runs validation.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        validateInvoiceNumber();
    }

    /**
     * Checks only once the tax id is exactly 8 characters long. A failed checksum shows an inline
     * error, and a valid one is confirmed with the server without paying.
     */
    private void validateInvoiceNumber() {
        // An empty field or any length other than 8 returns silently. For example, typing
        // "1234567" does nothing, and the eighth digit triggers the check.
        if (invoiceEditText.getText().toString().matches("") || invoiceEditText.getText().toString().length() != 8) {
            return;
        }

        // 驗證電子發票統一編號
        if (!InputValidator.isValidChecksum8(invoiceEditText.getText().toString())) {
            app.showInputErrorWithFocus(invoiceLayout, "統一編號錯誤");
        } else {
            verifyEinvoiceCode("empNumber", invoiceEditText.getText().toString(), false);
        }
    }

    /**
     * 初始化頁面
     */
    private void initViews() {
        // app is assigned before progressDialog, because the dialog is created through app.
        app = ((GlobalVariable) getApplicationContext());
        progressDialog = app.createProgressDialog(PaymentCarrierNo4OPayV3Activity.this, progressDialog);

        // 點擊整塊 Layout 就隱藏鍵盤
        rootLayout = findViewById(R.id.root_layout);
        rootLayout.setOnTouchListener(this);
        inputLayout = findViewById(R.id.input_layout);
        // Attaches touch handling to the views inside inputLayout, so taps in the form area are
        // handled as well as taps on the root.
        app.attachTouchListenerRecursive(inputLayout);

        //region 電子發票統一編號判斷

        HashMap bussinessIdMap = new HashMap(); // 電子發票統一編號(判斷統一編號是否顯示)
        // bussinessIdMap records the tax ids found in the order. "1" and "2" hold distinct ids,
        // and "-1" marks that some entry had none. The size and keys decide below whether the
        // field is shown.
        if (intentExtra != null && "case".equals(intentExtra.getString("type"))) { // 趸繳
            orderData = (HashMap) intentExtra.getSerializable("data");
            // Single-order type reads "bussinessId". The trial types below read "employerId" for
            // the same purpose.
            String bussinessId = orderData.get("bussinessId").toString();
            if (!bussinessId.equals("")) {
                bussinessIdMap.put("1", bussinessId);
            } else {
                bussinessIdMap.put("-1", "1");
            }
        } else if (intentExtra != null && "trial".equals(intentExtra.getString("type"))) { // 趸繳例外
            orderData = (HashMap) intentExtra.getSerializable("data");
            String bussinessId = orderData.get("employerId").toString();
            if (!bussinessId.equals("")) {
                bussinessIdMap.put("1", bussinessId);
            } else {
                bussinessIdMap.put("-1", "1");
            }
        } else if (intentExtra != null && "trial-case".equals(intentExtra.getString("type"))) { // 趸繳例外
            orderData = (HashMap) intentExtra.getSerializable("data");
            String bussinessId = orderData.get("employerId").toString();
            if (!bussinessId.equals("")) {
                bussinessIdMap.put("1", bussinessId);
            } else {
                bussinessIdMap.put("-1", "1");
            }
        } else if (intentExtra != null && intentExtra.getSerializable("payList") != null) { // 申辦
            // Application type. It scans every item, so mixed or missing tax ids across items keep
            // the field hidden.
            payList = (ArrayList) intentExtra.getSerializable("payList");
            for (int i = 0; i < payList.size(); i++) {
                String bussinessId = ((HashMap) payList.get(i)).get("bussinessId").toString();
                if (!bussinessId.equals("")) {
                    // 統編與先前不同時另存為第二筆
                    if (!bussinessIdMap.containsKey("1") || ((String)bussinessIdMap.get("1")).equals(bussinessId)) {
                        bussinessIdMap.put("1", bussinessId);
                    } else {
                        bussinessIdMap.put("2", bussinessId);
                    }
                } else {
                    // Any item without a tax id adds "-1". For example, items A and "" give
                    // {"1":A, "-1":"1"}, size 2, so the field stays hidden.
                    bussinessIdMap.put("-1", "1");
                }
            }
        }
        //endregion

        // 手機條碼/統一編號分頁按鈕
        tabBtn1 = findViewById(R.id.tab_btn1);
        tabBtn1.setOnClickListener(this);

        // 捐贈碼分頁按鈕
        tabBtn2 = findViewById(R.id.tab_btn2);
        tabBtn2.setOnClickListener(this);

        // 手機條碼/統一編號分頁標題
        tabTextView1 = findViewById(R.id.tab_textView1);

        // 捐贈碼分頁標題
        tabTextView2 = findViewById(R.id.tab_textView2);

        // 手機條碼/統一編號分頁圖示
        tabIcon1 = findViewById(R.id.tab_icon1);

        // 捐贈碼分頁圖示
        tabIcon2 = findViewById(R.id.tab_icon2);

        // 手機條碼/統一編號分頁背景
        tabBg1 = findViewById(R.id.tab_bg1);

        // 捐贈碼分頁背景
        tabBg2 = findViewById(R.id.tab_bg2);

        // 手機條碼/統一編號輸入欄
        tabZone1 = findViewById(R.id.tab_zone1);

        // 捐贈碼輸入欄
        tabZone2 = findViewById(R.id.tab_zone2);

        // 手機條碼Layout
        phoneCodeLayout = findViewById(R.id.til_phone_code);

        // 統一編號Layout
        invoiceLayout = findViewById(R.id.til_invoice);

        // 捐贈碼Layout
        givenCodeLayout = findViewById(R.id.til_givenCode);

        // 返回
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        // 確定繳費
        paymentBtn = findViewById(R.id.payment_btn);
        paymentBtn.setOnClickListener(this);

        // 捐贈碼查詢
        givenCodeBtn = findViewById(R.id.givenCode_btn);
        givenCodeBtn.setPaintFlags(givenCodeBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        givenCodeBtn.setOnClickListener(this);

        // 歐付寶服務說明確認
        statusCheckBox = findViewById(R.id.status_checkbox);

        // 手機條碼
        phoneCodeEditText = findViewById(R.id.phone_code_editText);

        // 統一編號
        invoiceEditText = findViewById(R.id.invoice_editText);

        // 捐贈碼
        givenCodeEditText = findViewById(R.id.givenCode_editText);

        // Pre-fills the barcode saved in preferences. onClick compares against the same preference
        // to skip server verification.
        String barcode = app.getStringPreference("personal_einvoice_code", this);
        // 填入手機條碼
        if (barcode != null && !"".equals(barcode)) {
            phoneCodeEditText.setText(barcode);
        } else {
            phoneCodeEditText.setText("");
        }

        // 隱藏手機條碼 End icon
        phoneCodeLayout.setEndIconVisible(false);

        // 統一編號監聽
        invoiceEditText.addTextChangedListener(this);

        // 繳費及繳費注意事項
        setupNoteViews();

        //region 填入電子發票統一編號

        // 統一編號注意事項
        invoiceNoteTextView = findViewById(R.id.invoice_note_textView);
        // 只有單一統一編號時填入並鎖定
        if (bussinessIdMap.size() == 1 && !bussinessIdMap.containsKey("-1")) {
            // Only a single tax id and no entry without one fill and lock the field. For example,
            // items A, A give {"1":A}, size 1.
            invoiceEditText.setText((String) bussinessIdMap.get("1"));
            invoiceEditText.setEnabled(false);
            invoiceLayout.setEndIconVisible(false);
        } else {
            // 否則隱藏統一編號欄位
            invoiceLayout.setVisibility(View.GONE);
        }
        //endregion
    }

    /**
     * 繳費注意事項
     */
    private void setupNoteViews() {
        // Each string in the array fills a TextView whose id is built from its position,
        // "note1_textView", "note2_textView" and so on. The layout must have one such view for
        // every entry.
        String[] paymentNote = getResources().getStringArray(R.array.payment_opay_note);

        for (int i = 0; i < paymentNote.length; i++) {
            // 取得文字
            TextView noteTextView = findViewById(getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName()));
            // OrderSpan is given the 1-based position, so the notes are numbered from 1.
            String text = paymentNote[i];

            // 加入項目符號
            OrderSpan noteNumberSpan = new OrderSpan(i + 1);

            // Only the second note has a link. Characters 8 to 10 of its text become a colored,
            // enlarged link that opens opayTermsUrl, so the text must be at least 11 characters
            // long.
            if (i == 1) { // 第二個注意事項, 可連到服務條款
                SpannableStringBuilder clickSpannableBuilder = new SpannableStringBuilder();
                clickSpannableBuilder.append(text);
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(opayTermsUrl));
                        startActivity(i);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.text_greenBlue));
                    }
                };
                clickSpannableBuilder.setSpan(clickSpan, 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                clickSpannableBuilder.setSpan(new RelativeSizeSpan(1.2f), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString spannableString = new SpannableString(clickSpannableBuilder);
                // The numbering span covers the whole text. It is added after the link spans are
                // copied in, so both take effect together.
                spannableString.setSpan(noteNumberSpan, 0, clickSpannableBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(spannableString);
                // LinkMovementMethod is required for the ClickableSpan to respond to taps.
                noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(noteNumberSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(spannableString);
            }
        }
    }

    /**
     * 隱藏鍵盤
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Both the root and the input layout hide the keyboard when touched.
        switch (view.getId()) {
            // 整個表格畫面, 點擊後隱藏鍵盤
            case R.id.input_layout:
            case R.id.root_layout:
                app.hideKeyboard(view);
                break;
        }
        // Returning false does not consume the event, so child views and other handlers still
        // receive the touch.
        return false;
    }

    /**
     * 顯示下載APP訊息
     */
    private void showDownloadAppDialog() {
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
        spannableBuilder.append("本服務需安裝「歐付寶」app，點擊「確定」將前往下載，或按下「取消」改以其他繳費方式辦理。");
        // Colors characters 4 to 13 of the message in the default green.
        spannableBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), 4, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableString = new SpannableString(spannableBuilder);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        // The dialog is shown before its window content is replaced, so the custom layout takes
        // the place of the default dialog content.
        dialog.show();

        View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        dialog.getWindow().setContentView(view);

        // 錯誤訊息區域
        TextView errorMsgView = view.findViewById(R.id.msg_textView);
        errorMsgView.setText(spannableString);

        // 確定按鈕
        LinearLayout actionBtn = view.findViewById(R.id.ok_btn);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 前往下載
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the store listing for the wallet app, with flags that reuse an existing
                // top instance and clear the activities above it.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setData(Uri.parse("market://details?id=com.allpay.tw"));
                startActivity(i);
            }
        });

        // Close按鈕
        LinearLayout cancelBtn = view.findViewById(R.id.close_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancelling leaves this payment page entirely, not just the dialog.
                finish(); // 關閉歐付寶繳費頁面
            }
        });
        // The close button is made visible here, so this dialog offers both choices.
        cancelBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 顯示密碼驗證視窗
     */
    private void showPasswdVerifyDialog() {
        final Dialog beginDialog =  new Dialog(
                PaymentCarrierNo4OPayV3Activity.this, android.R.style.Theme_Translucent_NoTitleBar);

        beginDialog.setContentView(R.layout.layout_passwd_verify_dialog);
        // The dialog cannot be dismissed by back or by tapping outside. The user must enter the
        // right password or cancel, and cancelling closes the page.
        beginDialog.setCancelable(false);

        //輸入密碼內容
        final EditText beginTextView = beginDialog.findViewById(R.id.begin_text);

        //取消按鈕
        LinearLayout closeBtn = beginDialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginDialog.dismiss();
                finish(); //關閉頁面
            }
        });

        //確定按鈕
        LinearLayout okBtn = beginDialog.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取得輸入的密碼
                String begin = beginTextView.getText().toString();
                //檢查是否密碼正確
                String pw = app.getEncryptedPreference("mmMypword", PaymentCarrierNo4OPayV3Activity.this,  true);
                // The input is compared with the encrypted preference value as returned by
                // getEncryptedPreference. A mismatch keeps the dialog open and shows an error.
                if(pw.equals(begin))
                {
                    //密碼正確
                    beginDialog.dismiss();
                }else{
                    //密碼錯誤
                    app.showSimpleErrorDialog(PaymentCarrierNo4OPayV3Activity.this, "密碼驗證錯誤");
                }
            }
        });

        beginDialog.show();
    }
}
