/*
 * Shows the payment-method screen for one or more bills handed over in the launching Intent, and
 * routes the user to a card, wallet, convenience-store barcode or QR-code payment flow. declare()
 * reads the Bundle's "type" extra and fills dataMap, paymentInfo or payList, which every later
 * navigation method and server request reuses, so declare() must run before any click is handled.
 * Each server call goes through RequestTask with the stored access token and answers in a
 * RequestTaskHandler, which either opens a result dialog (barcodes, QR code, card notice) or an
 * error dialog. Every handler dismisses progress_dialog on timeout and at the end of
 * onPostExecute.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentMethodV2Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = PaymentMethodV2Activity.class.getSimpleName();

    public static final int ZERO = 0;

    /**
     * Application object cast in declare(); it supplies preferences, the device id, dialogs, unit
     * conversion and bitmap builders used throughout.
     */
    public GlobalVariable globalVariable;

    public LinearLayout root_layout;
    /**
     * Entry buttons for each payment channel; barcode_btn and qrCode_btn start hidden and are
     * revealed only by the type-specific branches in declare() or by the showBarcodeData()
     * response.
     */
    public RelativeLayout creditcard_btn, jko_btn, opay_btn, barcode_btn, qrCode_btn;
    public LinearLayout info_layout, info_btn, mobile_zone;
    public ImageView mobile_index_image, info_index_image, note_imageView;
    public ImageView back_btn;
    public TextView kiosk_text;

    public Dialog progress_dialog;
    public Bundle bundle;

    /**
     * Raw list of bill maps sent as "payList" to the next screen and as "data" to the barcode
     * endpoints; it stays null for the "case" and trial types, which use dataMap instead.
     */
    public ArrayList payList;//json物件
    public HashMap<String, Object> dataMap;
    public HashMap<String, Object> paymentInfo;

    /**
     * Real screen size in pixels, captured in onCreate; width_pixel later sizes the QR bitmap in
     * showQrcode().
     */
    public int width_pixel = 0, height_pixel = 0;

    /**
     * Customer number and name for the QR-code and card-note requests; they are filled only when
     * declare() ends up with exactly one bill, otherwise the requests send empty strings.
     */
    public String customNo4QrCode = "";
    public String customName4QrCode = "";

    /**
     * Defaults that onCreate replaces with the links returned by getWebLink for keys "113" and
     * "111"; webUrl_113 backs the clickable text in the QR dialog and webUrl_111 the query_btn
     * case.
     */
    public String webUrl_113 = "http://www.utility.example/tc/page.aspx?mid=131&cid=1622&cchk=d96809a9-b0f8-4e60-91ba-a7216cf7c885";
    public String webUrl_111 = "https://einvoice.utility.example/einvoice/search_1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, otherwise the window call
        // fails once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_payment_method_v3);

        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        width_pixel = outSize.x;
        height_pixel = outSize.y;

        // declare() runs before the link lookup because it is what assigns globalVariable; the
        // reverse order would dereference a null field.
        declare();
        // Prefixing "" turns a null lookup result into the text "null" instead of a null field.
        webUrl_113 = "" + globalVariable.getWebLink(this, "113");
        webUrl_111 = "" + globalVariable.getWebLink(this, "111");

    }

    /**
     * Binds views, registers this activity as click listener, and picks which buttons to show and
     * which data to keep from the "type" extra: "case", "trial"/"trial-case", "single", "prepaid"
     * or any other value (the multi-bill list). An absent extras Bundle makes the first bundle
     * access throw.
     */
    private void declare() {
        bundle = getIntent().getExtras();

        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        root_layout = (LinearLayout) findViewById(R.id.root_layout);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        creditcard_btn = (RelativeLayout) findViewById(R.id.creditcard_btn);
        creditcard_btn.setOnClickListener(this);

        jko_btn = (RelativeLayout) findViewById(R.id.jko_btn);
        jko_btn.setOnClickListener(this);
        opay_btn = (RelativeLayout) findViewById(R.id.opay_btn);
        opay_btn.setOnClickListener(this);

        jko_btn.setVisibility(View.VISIBLE);

        barcode_btn = (RelativeLayout) findViewById(R.id.barcode_btn);
        barcode_btn.setOnClickListener(this);
        // Barcode and QR buttons are hidden by default; each branch below turns them on only when
        // its data supports that channel.
        barcode_btn.setVisibility(View.GONE);

        qrCode_btn = (RelativeLayout) findViewById(R.id.qrCode_btn);
        qrCode_btn.setOnClickListener(this);
        qrCode_btn.setVisibility(View.GONE);

        kiosk_text = (TextView) findViewById(R.id.kiosk_text);
        kiosk_text.setVisibility(View.INVISIBLE);

        info_layout = (LinearLayout) findViewById(R.id.info_layout);
        info_layout.setVisibility(View.VISIBLE);

        info_btn = (LinearLayout) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);
        info_index_image = (ImageView) findViewById(R.id.info_index_image);
        note_imageView = (ImageView) findViewById(R.id.note_imageView);

        String type = bundle.getString("type");

        mobile_zone = (LinearLayout) findViewById(R.id.mobile_zone);
        mobile_index_image = (ImageView) findViewById(R.id.mobile_index_image);
        mobile_index_image.setOnClickListener(this);

        // "case" keeps only dataMap, so the navigation methods forward it as "data".
        if ("case".equals(bundle.getString("type"))) {
            info_layout.setVisibility(View.VISIBLE);
            dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");
        } else if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            // Trial types offer the barcode right away and keep both dataMap and paymentInfo; if
            // "overAgentDueDate" is present and true the barcode is hidden again, e.g. true gives
            // GONE, false gives VISIBLE.
            barcode_btn.setVisibility(View.VISIBLE);
            dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");
            paymentInfo = (HashMap<String, Object>) bundle.getSerializable("paymentInfo");

            if (bundle.containsKey("overAgentDueDate")) {
                boolean overAgentDueDate = bundle.getBoolean("overAgentDueDate");
                barcode_btn.setVisibility(overAgentDueDate ? View.GONE : View.VISIBLE);
            }
        } else if ("single".equals(bundle.getString("type"))) {
            // "single" merges the bill list and total into dataMap and wraps it in a one-element
            // payList, so the shared payList-based code paths work the same as for a one-bill
            // list.
            dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");
            ArrayList billsList = (ArrayList) bundle.getSerializable("payList");
            // Bundle.getInt returns 0 when "totalAmt" is missing, so the total then becomes 0.
            dataMap.put("totalAmount", bundle.getInt("totalAmt"));
            dataMap.put("bills", billsList);
            payList = new ArrayList();
            payList.add(dataMap);

            // String.valueOf turns a missing value into the text "null", so the empty-name check
            // below hides the QR button only when the name is an actual empty string.
            customNo4QrCode = String.valueOf(dataMap.get("customNo"));
            customName4QrCode = String.valueOf(dataMap.get("name"));
            qrCode_btn.setVisibility(View.VISIBLE);
            if (customName4QrCode == null || "".equals(customName4QrCode))
                qrCode_btn.setVisibility(View.GONE);

            // The cast unboxes a Boolean; a missing "singleBill" entry throws here and stops the
            // rest of declare().
            boolean singleBill = (boolean) dataMap.get("singleBill");
            if (singleBill) {
                barcode_btn.setVisibility(View.VISIBLE);
                // For a single bill the barcode button is shown, then showBarcodeData() hides it
                // again until the server confirms the barcode may be used.
                showBarcodeData();
            } else {
                kiosk_text.setVisibility(View.VISIBLE);
                // Several bills in one "single" payment cannot use the barcode, so only the kiosk
                // notice is shown.
                return;
            }
        } else if ("prepaid".equals(bundle.getString("type"))) {
            // Prepaid payments keep payList and show neither the kiosk notice nor the barcode
            // button.
            payList = (ArrayList) bundle.getSerializable("payList");
            kiosk_text.setVisibility(View.GONE);
            barcode_btn.setVisibility(View.GONE);
            return;
        } else {
            // Any other type is a list of bills: with 0 or 2+ entries only the info panel is
            // shown; with exactly 1 the same single-bill logic as above runs on that entry.
            payList = (ArrayList) bundle.getSerializable("payList");
            int size = payList.size();
            if (size != 1) {
                info_layout.setVisibility(View.VISIBLE);
            } else {
                HashMap hashMap = (HashMap) payList.get(0);
                customNo4QrCode = String.valueOf(hashMap.get("customNo"));
                customName4QrCode = String.valueOf(hashMap.get("name"));
                qrCode_btn.setVisibility(View.VISIBLE);
                if (customName4QrCode == null || "".equals(customName4QrCode))
                    qrCode_btn.setVisibility(View.GONE);

                boolean singleBill = (boolean) hashMap.get("singleBill");
                if (singleBill) {
                    barcode_btn.setVisibility(View.VISIBLE);
                    showBarcodeData();
                } else {
                    kiosk_text.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume makes this activity the current context in GlobalVariable and adds it to the
        // shared dialogActivities collection, so dialogs raised elsewhere can target it.
        globalVariable.activityContext = this;
        globalVariable.dialogActivities.add(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.root_layout:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // One dispatcher for every registered view; buttons without a listener set in declare()
        // never reach their case.
        Intent intent;
        boolean isExpand;
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.creditcard_btn:
                getPaymentNote();
                break;
            case R.id.jko_btn:
                toJkoPay();
                break;
            case R.id.opay_btn:
                toOpay();
                break;
            case R.id.barcode_btn:
                // The barcode screen receives the same extras as the other channels: "type", then
                // data/paymentInfo for case and trial types, payList otherwise, plus "applNo" for
                // prepaid payments that carry it.
                intent = new Intent(this, PaymentCarrierNo4BarCodeActivity.class);
                intent.putExtra("type", bundle.getString("type"));

                if ("case".equals(bundle.getString("type"))) {
                    intent.putExtra("data", dataMap);
                } else if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
                    intent.putExtra("data", dataMap);
                    intent.putExtra("paymentInfo", paymentInfo);
                } else {
                    intent.putExtra("payList", payList);
                }

                if ("prepaid".equals(bundle.getString("type"))) {
                    if (bundle.containsKey("applNo")) {
                        intent.putExtra("applNo", bundle.containsKey("applNo") ? bundle.getString("applNo") : "");
                    }
                }
                startActivity(intent);
                break;
            case R.id.qrCode_btn:
                getQrcode();
                break;
            case R.id.info_btn:
                // Toggle: when the note image is visible isExpand is true, so it becomes GONE and
                // the arrow flips to the down icon; when GONE it becomes VISIBLE with the up icon.
                isExpand = note_imageView.getVisibility() != View.GONE;
                note_imageView.setVisibility(isExpand ? View.GONE : View.VISIBLE);
                info_index_image.setImageResource(note_imageView.getVisibility() == View.GONE ? R.drawable.icon_dropdown_arrow_green : R.drawable.icon_dropup_arrow_green);
                break;
            case R.id.query_btn:
                // Opens the in-app web view with the invoice-query link loaded in onCreate.
                intent = new Intent(this, WebActivity.class).putExtra("title", "發票號碼查詢").putExtra("url", webUrl_111);
                startActivity(intent);
                break;
            case R.id.mobile_index_image:
                // Same toggle pattern as info_btn, applied to the mobile zone and its small black
                // arrow.
                isExpand = mobile_zone.getVisibility() != View.GONE;
                mobile_zone.setVisibility(isExpand ? View.GONE : View.VISIBLE);
                mobile_index_image.setImageResource(mobile_zone.getVisibility() == View.GONE ? R.drawable.icon_tiny_arrow_down_black : R.drawable.icon_tiny_arrow_up_black);
                break;
        }
    }

    /**
     * Starts the jko payment screen with the standard extras: case types pass dataMap, trial types
     * add paymentInfo, all others pass payList; "applNo" is added only for prepaid with that key
     * present.
     */
    public void toJkoPay() {
        Intent intent = new Intent(this, PaymentCarrierNo4JkoActivity.class);
        intent.putExtra("type", bundle.getString("type"));

        if ("case".equals(bundle.getString("type"))) {
            intent.putExtra("data", dataMap);
        } else if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            intent.putExtra("data", dataMap);
            intent.putExtra("paymentInfo", paymentInfo);
        } else {
            intent.putExtra("payList", payList);
        }

        if ("prepaid".equals(bundle.getString("type"))) {
            if (bundle.containsKey("applNo")) {
                intent.putExtra("applNo", bundle.containsKey("applNo") ? bundle.getString("applNo") : "");
            }
        }
        startActivity(intent);
    }

    /**
     * Same extra-building as toJkoPay, targeting the opay payment screen.
     */
    public void toOpay() {
        Intent intent = new Intent(this, PaymentCarrierNo4OPayActivity.class);
        intent.putExtra("type", bundle.getString("type"));

        if ("case".equals(bundle.getString("type"))) {
            intent.putExtra("data", dataMap);
        } else if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            intent.putExtra("data", dataMap);
            intent.putExtra("paymentInfo", paymentInfo);
        } else {
            intent.putExtra("payList", payList);
        }

        if ("prepaid".equals(bundle.getString("type"))) {
            if (bundle.containsKey("applNo")) {
                intent.putExtra("applNo", bundle.containsKey("applNo") ? bundle.getString("applNo") : "");
            }
        }
        startActivity(intent);
    }

    /**
     * Same extra-building as toJkoPay, targeting the card payment screen; it runs after the
     * credit-card notice from getPaymentNote() when that allows it.
     */
    public void toCardPay() {
        Intent intent = new Intent(this, PaymentCarrierNoV2Activity.class);
        intent.putExtra("type", bundle.getString("type"));

        if ("case".equals(bundle.getString("type"))) {
            intent.putExtra("data", dataMap);
        } else if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type"))) {
            intent.putExtra("data", dataMap);
            intent.putExtra("paymentInfo", paymentInfo);
        } else {
            intent.putExtra("payList", payList);
        }

        if ("prepaid".equals(bundle.getString("type"))) {
            if (bundle.containsKey("applNo")) {
                intent.putExtra("applNo", bundle.containsKey("applNo") ? bundle.getString("applNo") : "");
            }
        }
        startActivity(intent);
    }

    /**
     * Builds a two-item chooser: item 0 requests convenience-store barcodes (trial endpoint for
     * trial types, standard endpoint otherwise), item 1 requests the QR code; the neutral button
     * only closes the chooser.
     */
    private void initQrCodeDialog() {
        String[] arr = {"條碼繳費", "QRCode繳費"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "which" is the index into arr, so the order of the two labels must match these
                // branches.
                if (which == 0) {
                    if ("trial".equals(bundle.getString("type")) || "trial-case".equals(bundle.getString("type")))
                        requestPaybarcodeTrialData(PaymentMethodV2Activity.this);
                    else
                        requestPaybarcodeData(PaymentMethodV2Activity.this, bundle.getString("type"));
                } else if (which == 1) {
                    requestQrcode(PaymentMethodV2Activity.this);
                }
            }
        };
        DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setItems(arr, listener);
        builder.setNeutralButton("取消", neutralListener);
        builder.show();
    }

    /**
     * Static bridges used by the chooser's anonymous listener; each just forwards to the
     * activity's private request method.
     */
    public static void requestPaybarcodeData(PaymentMethodV2Activity activity, String type) {
        activity.getPaybarcodeData(type);
    }

    public static void requestPaybarcodeTrialData(PaymentMethodV2Activity activity) {
        activity.getPaybarcodeData4Trial();
    }

    public static void requestQrcode(PaymentMethodV2Activity activity) {
        activity.getQrcode();
    }

    /**
     * Requests three barcode strings for payList and shows them with show(). The "type" argument
     * is not read; the endpoint choice comes from the bundle instead.
     */
    private void getPaybarcodeData(String type) {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        // Phone number from the encrypted preference and the device id identify the caller to the
        // server.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());

        // A missing or empty personal e-invoice carrier code is sent as an empty string so the key
        // is always present.
        String personalEInvoiceNo = globalVariable.getStringPreference("personal_einvoice_code", this);
        if (personalEInvoiceNo == null || "".equals(personalEInvoiceNo))
            personalEInvoiceNo = "";
        params.put("carrierNo", personalEInvoiceNo);

        params.put("bussinessId", "");
        params.put("data", payList);

        // Prepaid payments use their own barcode endpoint; all other types use the standard one.
        String url = "api/pay/barcode";
        if ("prepaid".equals(bundle.getString("type"))) {
            url = "api/pay/barcode/pre";
        }
        // The business id comes from the first bill; with an empty list or a missing key the
        // exception is swallowed and the empty value set above is sent.
        try {
            params.put("bussinessId", ((HashMap) payList.get(0)).get("bussinessId").toString());
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // Prepaid requests also forward the application number when the Bundle has one.
        if ("prepaid".equals(bundle.getString("type"))) {
            if (bundle.containsKey("applNo")) {
                params.put("applNo", bundle.containsKey("applNo") ? bundle.getString("applNo") : "");
            }
        }


        (new RequestTask()).execute("POST", url, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    // A missing or non-numeric "code" throws here and falls through to the generic
                    // error dialog.
                    int code = (Integer) map.get("code");
                    if (code == 1) {
                        // Only a data value whose text is not "null" carries barcodes; a
                        // successful call with null data shows nothing.
                        if (!map.get("data").toString().equals("null")) {
                            Map<String, Object> data = (Map<String, Object>) map.get("data");
                            // bc1, bc2 and bc3 become the three barcode lines, in that order, in
                            // the convenience-store dialog.
                            show(data.get("bc1").toString(),
                                    data.get("bc2").toString(),
                                    data.get("bc3").toString());
                        }
                    } else {
                        // Any code other than 1 shows the server's message as an error.
                        globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // Any parsing failure (missing keys, wrong types) shows a generic error title
                    // instead of the server message.
                    globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Trial variant of getPaybarcodeData: it sends dataMap and the Bundle's paymentInfo to the
     * case barcode endpoint and shows the same three-barcode dialog on success.
     */
    private void getPaybarcodeData4Trial() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());

        String personalEInvoiceNo = globalVariable.getStringPreference("personal_einvoice_code", this);
        if (personalEInvoiceNo == null || "".equals(personalEInvoiceNo))
            personalEInvoiceNo = "";
        params.put("carrierNo", personalEInvoiceNo);

        params.put("bussinessId", "");
        params.put("data", dataMap);
        params.put("paymentInfo", (HashMap<String, Object>) bundle.getSerializable("paymentInfo"));

        String url = "api/pay/barcode/case";

        try {
            // For trial types the business id is the employer id in dataMap; if that key is absent
            // the empty value stays.
            params.put("bussinessId", dataMap.get("employerId").toString());
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        (new RequestTask()).execute("POST", url, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    int code = (Integer) map.get("code");
                    if (code == 1) {
                        if (!map.get("data").toString().equals("null")) {
                            Map<String, Object> data = (Map<String, Object>) map.get("data");
                            show(data.get("bc1").toString(),
                                    data.get("bc2").toString(),
                                    data.get("bc3").toString());
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Requests a payment QR code for the single customer captured in declare() and shows it with
     * showQrcode() on success; error handling mirrors the barcode requests.
     */
    private void getQrcode() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("customNo", customNo4QrCode);
        // The customer name is added through ScreenSnippets, and the returned object performs the
        // POST.
        android.support.v4.media.ScreenSnippets.putThenNewRequest(params, "customName", customName4QrCode).execute("POST", "api/mybill/qrCode", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    int code = (Integer) map.get("code");
                    if (code == 1) {
                        if (!map.get("data").toString().equals("null")) {
                            Map<String, Object> data = (Map<String, Object>) map.get("data");
                            // qrCodeString is the payload encoded into the QR bitmap.
                            showQrcode(data.get("qrCodeString").toString());
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Posts the customer fields to the credit-card note endpoint and only reports a non-1 code;
     * the response data is not read.
     */
    private void getCardNote() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("customNo", customNo4QrCode);
        android.support.v4.media.ScreenSnippets.putThenNewRequest(params, "customName", customName4QrCode).execute("POST", "announcement/credit-card/note", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    int code = (Integer) map.get("code");
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Runs when the credit-card button is pressed: fetches the card notice first and decides from
     * it whether to continue to the card payment screen.
     */
    private void getPaymentNote() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        (new RequestTask()).execute("POST", "announcement/credit-card/note", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    // With a non-1 code nothing is shown and the user stays on this screen; only
                    // the progress dialog is dismissed.
                    int code = (Integer) map.get("code");
                    if (code == 1) {
                        // An empty data value means no notice, so the flow goes straight to
                        // toCardPay(); anything else is read as a notice map.
                        if (!map.get("data").toString().equals("")) {
                            Map<String, Object> data = (Map<String, Object>) map.get("data");
                            // "interrupt" equal to "Y" blocks the follow-up action of the notice's
                            // OK button; any other value lets it proceed.
                            String interrupt = data.get("interrupt").toString();
                            String type = data.get("type").toString();
                            String content = data.get("content").toString();
                            // Type "L" shows a link notice with an OK button labelled submitName
                            // that opens "link" in an external viewer, and a cancel button; any
                            // other type shows a plain notice whose OK continues to card payment.
                            if ("L".equals(type)) {
                                String submitName = data.get("submitName").toString();
                                String link = data.get("link").toString();
                                final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(PaymentMethodV2Activity.this, R.style.errorDialog_v2).create();
                                // Not cancelable, so the user must press one of the dialog's
                                // buttons to leave it.
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                                View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                // The custom layout is set on the window after show(), since the
                                // dialog window content is replaced only once the dialog exists.
                                alertDialog.getWindow().setContentView(layout);
                                TextView msg_textView = (TextView) layout.findViewById(R.id.msg_textView);
                                msg_textView.setText(content);
                                LinearLayout ok_btn = (LinearLayout) layout.findViewById(R.id.ok_btn);
                                LinearLayout close_btn = (LinearLayout) layout.findViewById(R.id.close_btn);
                                TextView close_textView = (TextView) layout.findViewById(R.id.close_textView);
                                TextView ok_textView = (TextView) layout.findViewById(R.id.ok_textView);
                                ok_textView.setText(submitName);
                                close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                                close_btn.setVisibility(View.VISIBLE);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // With interrupt "Y" the OK button just closes the notice;
                                        // otherwise the link opens.
                                        if (!"Y".equals(interrupt)) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(intent);
                                        }
                                    }
                                });
                                close_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                            } else {
                                final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(PaymentMethodV2Activity.this, R.style.errorDialog_v2).create();
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                                View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                alertDialog.getWindow().setContentView(layout);
                                TextView msg_textView = (TextView) layout.findViewById(R.id.msg_textView);
                                msg_textView.setText(content);
                                LinearLayout ok_btn = (LinearLayout) layout.findViewById(R.id.ok_btn);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // With interrupt "Y" the user stays on this screen;
                                        // otherwise the card payment screen starts.
                                        if (!"Y".equals(interrupt)) {
                                            toCardPay();
                                        }
                                    }
                                });
                            }
                        } else {
                            toCardPay();
                        }
                    }
                } catch (Exception e) {
                    // Failures here are swallowed without an error dialog, so a malformed notice
                    // leaves the user on this screen.
                    Log.getStackTraceString(e);
                }
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Asks the server whether the barcode channel is allowed for payList and sets barcode_btn from
     * the boolean "result" in the response.
     */
    private void showBarcodeData() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());

        // Unlike getPaybarcodeData, the carrier number is always sent empty here.
        params.put("carrierNo", "");

        params.put("bussinessId", "");
        params.put("data", payList);
        // The button stays hidden while the check runs; a failed or erroring request leaves it
        // hidden.
        barcode_btn.setVisibility(View.GONE);

        String url = "/api/pay/show/barcode/v2";

        (new RequestTask()).execute("POST", url, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    int code = (Integer) map.get("code");
                    if (code == 1) {
                        HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
                        // true shows the barcode button, false keeps it hidden.
                        boolean result = (boolean) data.get("result");
                        barcode_btn.setVisibility(result ? View.VISIBLE : View.GONE);
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * 顯示QrCode
     */
    public void showQrcode(String s) {
        // Builds a non-cancelable centered dialog showing the QR bitmap with the logo overlaid, a
        // prompt with a clickable phrase and a support note; only close_btn dismisses it.
        final String qrContent = s;
        final Dialog dialog = new Dialog(this, R.style.selectorDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_qrcode_payment_dialog_v2);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);

        // Dialog width is the stored screen width minus 40dp, e.g. a 1080px screen at 3x density
        // gives 1080 - 120 = 960px.
        int width = globalVariable.screenWidth - globalVariable.dpToPx(this, 40);
        window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        ImageView qrcode_image_v2 = (ImageView) dialog.findViewById(R.id.qrcode_image);
        // The QR bitmap is scaled from the pixel width captured in onCreate and the screen size in
        // inches, then the logo bitmap is drawn over it.
        Bitmap qrcode_bmp = globalVariable.createScaledQrCode(qrContent, this.width_pixel, globalVariable.getScreenInches(this));
        Bitmap logo_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_logo);
        Bitmap merge_bmp = globalVariable.overlayBitmap(logo_bmp, qrcode_bmp);
        qrcode_image_v2.setImageBitmap(merge_bmp);

        TextView note2_textView = (TextView) dialog.findViewById(R.id.note2_textView);
        TextView note3_textView = (TextView) dialog.findViewById(R.id.note3_textView);
        // Characters 9 to 12 of the prompt become a link styled in the green-blue text color that
        // opens webUrl_113; changing the prompt text requires updating 9 and 13.
        SpannableStringBuilder builder = android.support.v4.media.ScreenSnippets.newSpannableBuilder("可使用本公司合作之行動支付掃描此QR code繳費");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_113));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }

        }, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The whole prompt is wrapped in OrderSpan(1) and the support note below in OrderSpan(2).
        OrderSpan orderSpan2 = new OrderSpan(1);
        SpannableString spannableString2 = new SpannableString(builder);
        spannableString2.setSpan(orderSpan2, 0, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note2_textView.setText(spannableString2);
        // LinkMovementMethod is what lets the ClickableSpan receive taps; without it the text is
        // not clickable.
        note2_textView.setMovementMethod(LinkMovementMethod.getInstance());

        OrderSpan orderSpan3 = new OrderSpan(2);
        SpannableString spannableString3 = new SpannableString("若有任何問題請撥打客服專線1234。");
        // 18 equals the note's length, so the span covers all of it; a longer text would need a
        // matching end index.
        spannableString3.setSpan(orderSpan3, 0, 18, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note3_textView.setText(spannableString3);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 顯示超商繳費條碼
     */
    public void show(String content1 , String content2, String content3) {
        // Builds a non-cancelable centered dialog with three CODE_39 barcode images and their
        // texts, plus two notes, and then raises a notice about when convenience-store payments
        // are credited.
        final Dialog dialog = new Dialog(this, R.style.selectorDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_barcode_payment_dialog_v2);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);

        // Same width rule as the QR dialog: screen width minus 40dp.
        int width = globalVariable.screenWidth - globalVariable.dpToPx(this, 40);
        window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        TextView barcode1_textView = (TextView) dialog.findViewById(R.id.barcode1_textView);
        barcode1_textView.setText(content1);
        TextView barcode2_textView = (TextView) dialog.findViewById(R.id.barcode2_textView);
        barcode2_textView.setText(content2);
        TextView barcode3_textView = (TextView) dialog.findViewById(R.id.barcode3_textView);
        barcode3_textView.setText(content3);

        ImageView barcode1_image = (ImageView) dialog.findViewById(R.id.barcode1_image);
        ImageView barcode2_image = (ImageView) dialog.findViewById(R.id.barcode2_image);
        ImageView barcode3_image = (ImageView) dialog.findViewById(R.id.barcode3_image);

        // Barcodes are 320dp wide, or 340dp when the screen is wider than 320dp, and 70dp tall;
        // e.g. a 360dp screen gives 340dp.
        int barWidth = 320;
        if (globalVariable.pxToDp(this, globalVariable.screenWidth) > 320) barWidth = 340;
        // Each barcode string is drawn separately in CODE_39 format, matching content1 to content3
        // with the three image views.
        Bitmap bitmap1 = globalVariable.createQrCodeBitmap(content1, BarcodeFormat.CODE_39, globalVariable.dpToPx(this, barWidth), globalVariable.dpToPx(this, 70));
        Bitmap bitmap2 = globalVariable.createQrCodeBitmap(content2, BarcodeFormat.CODE_39, globalVariable.dpToPx(this, barWidth), globalVariable.dpToPx(this, 70));
        Bitmap bitmap3 = globalVariable.createQrCodeBitmap(content3, BarcodeFormat.CODE_39, globalVariable.dpToPx(this, barWidth), globalVariable.dpToPx(this, 70));

        barcode1_image.setPadding(0, 0, 0, 0);
        barcode2_image.setPadding(0, 0, 0, 0);
        barcode3_image.setPadding(0, 0, 0, 0);

        TextView note2_textView = (TextView) dialog.findViewById(R.id.note2_textView);
        TextView note3_textView = (TextView) dialog.findViewById(R.id.note3_textView);
        OrderSpan orderSpan2 = new OrderSpan(1);
        SpannableString spannableString2 = new SpannableString("可持本條碼至7-11、全家、萊爾富或OK便利商店繳交費用。");
        // 29 equals the length of the convenience-store note, so the span covers the full text.
        spannableString2.setSpan(orderSpan2, 0, 29, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note2_textView.setText(spannableString2);

        OrderSpan orderSpan3 = new OrderSpan(2);
        SpannableString spannableString3 = new SpannableString("若有任何問題請撥打客服專線1234。");
        spannableString3.setSpan(orderSpan3, 0, 18, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note3_textView.setText(spannableString3);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The crediting notice opens on top of the barcode dialog right after it is shown.
        globalVariable.showSimpleErrorDialog(PaymentMethodV2Activity.this, "超商繳費將於三個工作天後入帳，入帳後可至「我的付款紀錄」查詢已繳費明細。");
        // Bitmaps built earlier are attached only after both dialogs are up.
        barcode1_image.setImageBitmap(bitmap1);
        barcode2_image.setImageBitmap(bitmap2);
        barcode3_image.setImageBitmap(bitmap3);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
