/*
 * Shows the details of one payment record. It reads a summary map from the launching intent,
 * fetches the record's line items from the server and inflates one row per item into billLayout.
 * initViews sets up the views and the fixed note texts, then calls loadPaymentDetail; that
 * response fills paymentItems and calls renderPaymentItems. Each row's buttons either open a
 * carrier barcode dialog, query invoice info for the carrier number, or request a payment
 * certificate PDF and hand it to a viewer app. The four server calls share one progressDialog,
 * shown before each request and dismissed in both callback paths.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.google.zxing.BarcodeFormat;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * Handles only its own back button through the View.OnClickListener it implements; every other
 * view uses an anonymous listener set up where the view is created.
 */
public class MemberPaymentRecordDetailV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "MemberPaymentRecordDetailV3Activity";

    public ImageView backButton;
    public TextView titleTextView;
    public LinearLayout billLayout;
    public TextView dateTextView;
    public TextView payWayTextView, note1TextView, note2TextView, note3TextView, note4TextView, note31TextView;

    /**
     * Intent extras kept so initViews can read the serialized "dataMap" entry; onCreate assigns
     * this before initViews runs.
     */
    public Bundle extras;
    /**
     * Raw list of per-item maps taken from the "data" field of the detail response;
     * renderPaymentItems reads it, so it stays null until that response arrives.
     */
    public ArrayList paymentItems;
    public Dialog progressDialog = null;
    public GlobalVariable globalVariable = null;
    /**
     * Summary of the selected record passed in by the caller. It must hold at least "payDateText",
     * "feeTypeText" and "orderNo", because each is read with toString() without a null check.
     */
    public HashMap dataMap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_record_detail_v3);

        Intent intent = getIntent();
        extras = intent.getExtras();
        // initViews has to run before the logging call below, because it is what assigns
        // globalVariable; logging first would throw a NullPointerException.
        initViews();

        globalVariable.logFunctionEvent(this, "Y", "會員專區", "會員專區-付款紀錄-付款資料");
    }

    public static String getTag() {
        return TAG;
    }

    private void initViews() {

        // globalVariable is assigned first because the progress dialog is created through it and
        // every later request reads the access token from it.
        globalVariable = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);
        // getSerializable returns null when the caller did not supply "dataMap", and the
        // payDateText lookup a few lines down would then throw.
        dataMap = (HashMap) extras.getSerializable("dataMap");

        this.backButton = (ImageView) findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);
        this.titleTextView = (TextView) findViewById(R.id.title_textView);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        this.billLayout = (LinearLayout) findViewById(R.id.bill_layout);
        this.dateTextView = (TextView) findViewById(R.id.date_textView);
        this.dateTextView.setText(dataMap.get("payDateText").toString());
        this.payWayTextView = (TextView) findViewById(R.id.payWay_textView);
        this.note1TextView = (TextView) findViewById(R.id.note1_textView);
        this.note2TextView = (TextView) findViewById(R.id.note2_textView);
        this.note3TextView = (TextView) findViewById(R.id.note3_textView);
        this.note4TextView = (TextView) findViewById(R.id.note4_textView);
        this.note31TextView = (TextView) findViewById(R.id.note31_textView);

        // 設定可以點擊的文字和其對應的字串
        SpannableStringBuilder clickableText = new SpannableStringBuilder();
        // Notes 2, 3 and 3.1 are built once here and do not depend on the fetched items; only note
        // 4 depends on the record's fee type.
        clickableText.append("載具號碼非屬「手機條碼」者，繳費完成5日後，將顯示發票資訊或可至台電小平台查詢電子發票號碼。");

        // Tapping the linked part of note 2 opens the e-invoice search page in an external browser
        // through ACTION_VIEW; no login state is passed along.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // 在這裡打開指定網站
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://einvoice.utility.example/einvoice/search_1"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The superclass applies the default link styling, such as the underline and link
                // colour. Only the colour is replaced afterwards, so the underline is kept.
                super.updateDrawState(ds);
                // 設置文字顏色
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        };

        // 取得要設定ClickableSpan的範圍
        int startIndex = 32; // 您點擊的文字開始位置
        // The span is SPAN_EXCLUSIVE_EXCLUSIVE over 32 to 37, so the characters at indices 32
        // through 36 are clickable: five characters just before 查詢. Any edit to the sentence
        // before index 37 changes which characters become the link.
        int endIndex = 37;   // 您點擊的文字結束位置

        // 將ClickableSpan應用到文字的特定範圍
        clickableText.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 定義String
        OrderSpan noteSpan2 = new OrderSpan(1);
        // Copying the builder into a SpannableString carries the ClickableSpan along. OrderSpan(1)
        // is then laid over the whole text, so note 2 carries both spans.
        SpannableString spannableString2 = new SpannableString(clickableText);
        spannableString2.setSpan(noteSpan2, 0, clickableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // 設定TextView的文字以及點擊事件
        this.note2TextView.setText(spannableString2);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan, and
        // the link would draw but do nothing when tapped.
        this.note2TextView.setMovementMethod(LinkMovementMethod.getInstance());

        // 定義String
        OrderSpan noteSpan3 = new OrderSpan(2);
        String noteStr3 = "中獎後，請以載具號碼至超商KIOSK列印中獎發票證明聯，持憑向中獎獎金代發單位兌領獎。";
        SpannableString spannableString3 = new SpannableString(noteStr3);
        // The span end is a fixed count, not noteStr3.length(). setSpan throws
        // IndexOutOfBoundsException if the text is shortened below that count.
        spannableString3.setSpan(noteSpan3, 0, 43, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        this.note3TextView.setText(spannableString3);

        // 定義String
        OrderSpan noteSpan31 = new OrderSpan(3);
        String noteStr31 = "倘需相關繳電費證明(不含預繳電費、搬家結算電費及重複繳納電費等)，請至「申辦」>「申請繳費證明」申請。";
        SpannableString spannableString31 = new SpannableString(noteStr31);
        // The same rule holds here: 51 must not exceed the length of noteStr31.
        spannableString31.setSpan(noteSpan31, 0, 51, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        this.note31TextView.setText(spannableString31);

        // 定義String
        if (dataMap.get("feeTypeText").equals("搬家結算")) {
            // Note 4 gets text only when the record's fee type is "搬家結算"; for other types the
            // TextView is cleared to an empty string.
            OrderSpan noteSpan4 = new OrderSpan(4);
            String noteStr4 = "貴戶繳費時，倘有勾選「索取繳費憑證」，請至我的案件，點選該案件後，便可下載繳費憑證。";
            SpannableString spannableString4 = new SpannableString(noteStr4);
            spannableString4.setSpan(noteSpan4, 0, 42, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            this.note4TextView.setText(spannableString4);
        }
        else {
            this.note4TextView.setText("");
        }

        // Runs last because it shows progressDialog, which was created at the top of this method,
        // and its response needs the views found above.
        loadPaymentDetail();
    }

    /*
        應顯示該單據6碼載具類別、5碼年期別與10碼載具流水號、15碼檢核碼
    */
    public void showCarrierBarcodeDialog(String barcode1, String barcode2,String barcode3) {
        // The dialog is not cancelable, so back presses and outside taps do not close it; only the
        // close or invoice button dismisses it.
        final Dialog barcodeDialog = new Dialog(this, R.style.selectorDialog);
        barcodeDialog.setCancelable(false);
        barcodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        barcodeDialog.setContentView(R.layout.layout_carrierno_barcode_dialog_v3);

        LinearLayout closeBtn = (LinearLayout) barcodeDialog.findViewById(R.id.close_btn);
        LinearLayout invoiceBtn = (LinearLayout) barcodeDialog.findViewById(R.id.invoice_btn);
        TextView title = (TextView) barcodeDialog.findViewById(R.id.title);

        // Set Text
        TextView barcodeTextView1 = (TextView) barcodeDialog.findViewById(R.id.barcode1_textView);
        // Each label pairs a barcode's raw value with the segment name and digit count it is meant
        // to carry; the lengths are not checked here.
        barcodeTextView1.setText(barcode1 + "\n載具類別(6位)");

        TextView barcodeTextView2 = (TextView) barcodeDialog.findViewById(R.id.barcode2_textView);
        barcodeTextView2.setText(barcode2 + "\n年期別(5位)載具流水號(10位)");

        TextView barcodeTextView3 = (TextView) barcodeDialog.findViewById(R.id.barcode3_textView);
        barcodeTextView3.setText(barcode3 + "\n檢核碼(15位)");

        // Set Barcode
        ImageView barcodeImageView1 = (ImageView) barcodeDialog.findViewById(R.id.barcode1_image);
        ImageView barcodeImageView2 = (ImageView) barcodeDialog.findViewById(R.id.barcode2_image);
        ImageView barcodeImageView3 = (ImageView) barcodeDialog.findViewById(R.id.barcode3_image);
        // All three parts are drawn as CODE_128 bitmaps through createQrCodeBitmap, with sizes
        // converted from dp. The first is 130×50 dp and the other two are 250×50 dp.
        barcodeImageView1.setImageBitmap(globalVariable.createQrCodeBitmap(barcode1, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 130.0f), globalVariable.dpToPx(this, 50.0f)));
        barcodeImageView2.setImageBitmap(globalVariable.createQrCodeBitmap(barcode2, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 250.0f), globalVariable.dpToPx(this, 50.0f)));
        barcodeImageView3.setImageBitmap(globalVariable.createQrCodeBitmap(barcode3, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 250.0f), globalVariable.dpToPx(this, 50.0f)));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodeDialog.dismiss();
            }
        });
        barcodeDialog.show();

        // The invoice button closes the dialog before opening WebActivity. It passes barcode2 and
        // barcode3 as "code2" and "code3", while barcode1 is only displayed.
        invoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalVariable.logFunctionEvent(MemberPaymentRecordDetailV3Activity.this, "Y", "會員專區", "會員專區-付款紀錄-載具歸戶");
                barcodeDialog.dismiss();
                startActivity(new Intent(MemberPaymentRecordDetailV3Activity.this, WebActivity.class)
                        .putExtra("title", "載具歸戶").putExtra("code2", barcode2)
                        .putExtra("code3", barcode3)
                        .putExtra("url", "https://einvoice.utility.example/einvoice/post1")
                );
            }
        });

        barcodeDialog.show();
    }

    public void showInvoiceInfoDialog(String invoiceNumber, String period, String winningText) {
        // The dialog is cancelable by default, unlike the barcode dialog, so a back press also
        // closes it.
        final Dialog infoDialog = new Dialog(this);

        // The window background is replaced with a drawable resource before the content view is
        // set.
        infoDialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        infoDialog.setContentView(R.layout.layout_payment_invinfo_dialog_v3);

        LinearLayout closeBtn = (LinearLayout) infoDialog.findViewById(R.id.close_btn);

        // Set Text
        TextView dateTextView = (TextView) infoDialog.findViewById(R.id.date_textView);
        TextView invoiceNoTextView = (TextView) infoDialog.findViewById(R.id.invoice_no_textView);
        TextView statusTextView = (TextView) infoDialog.findViewById(R.id.status_textView);
        ImageView dollarImg = (ImageView) infoDialog.findViewById(R.id.icon_dollar);
        dateTextView.setText(period);
        invoiceNoTextView.setText(invoiceNumber);
        statusTextView.setText(winningText);

        // With the literal first, a null winningText takes the else branch instead of throwing.
        // Only the exact text "恭喜中獎" gets the highlight colour and the dollar icon.
        if ("恭喜中獎".equals(winningText)) {
            statusTextView.setTextColor(getResources().getColor(R.color.text_watermelon_v3));
            dollarImg.setVisibility(View.VISIBLE);
        } else {
            statusTextView.setTextColor(getResources().getColor(R.color.text_666666));
            dollarImg.setVisibility(View.GONE);
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });
        infoDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only back_btn is registered with this listener, so any other id is ignored.
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        }
    }

    private void renderPaymentItems() {

        // Clearing first keeps a second render from stacking duplicate rows under the old ones.
        billLayout.removeAllViews();

        for (Iterator iterator = paymentItems.iterator(); iterator.hasNext();) {

            // Stays "" when the item has no "payCert" key, which later keeps the certificate row
            // hidden for "電費" items.
            String payCert = "";
            Map data = (Map) iterator.next();
            // The row is inflated with a null parent, so it is not attached until
            // billLayout.addView at the end of the loop.
            LayoutInflater minflater = LayoutInflater.from(MemberPaymentRecordDetailV3Activity.this);
            View view = minflater.inflate(R.layout.layout_payment_record_detail_item_v3, null);
            // A missing "feeTypeText" throws a NullPointerException here. That escapes to the try
            // in loadPaymentDetail's callback, and the generic error dialog is shown.
            String feeTypeStr = data.get("feeTypeText").toString();

            // 繳納事由

            TextView fee1TextView = (TextView) view.findViewById(R.id.fee1_text);
            fee1TextView.setText(data.get("feeTypeText").toString());

            if(data.containsKey("payCert")) payCert = data.get("payCert").toString();

            // 繳納方式
            payWayTextView.setText(data.get("payWayText").toString());

            // 電號/受號

            String customNoOrQueryNo = data.get("queryNo").toString();
            TextView fee1Title = (TextView) view.findViewById(R.id.fee2_title);
            TextView fee1TextView2 = (TextView) view.findViewById(R.id.fee2_text);

            if ("".equals(customNoOrQueryNo)) {
                fee1Title.setText("電號");
                fee1TextView2.setText(data.get("custNoText").toString());
            }
            else {
                fee1Title.setText("受理號碼");
                fee1TextView2.setText(data.get("queryNoText").toString());
            }

            // 地址
            TextView fee3TextView = (TextView) view.findViewById(R.id.fee3_text);
            fee3TextView.setText(data.get("address").toString());

            // 期別
            TextView fee4TextView = (TextView) view.findViewById(R.id.fee4_text);
            fee4TextView.setText(data.get("chargeDateText").toString());

            // 計費期數、總度數
            TextView fee41TextView = (TextView) view.findViewById(R.id.fee41_text);
            // String.valueOf turns a missing "period" or "totalKwh" into the text "null" instead
            // of throwing, unlike the toString() calls elsewhere.
            fee41TextView.setText(String.valueOf(data.get("period")));

            TextView fee42TextView = (TextView) view.findViewById(R.id.fee42_text);
            fee42TextView.setText(String.valueOf(data.get("totalKwh")));

            View layout41Zone = view.findViewById(R.id.info41_zone);
            View layout42Zone = view.findViewById(R.id.info42_zone);

            // These zones are only ever switched on, and only for "電費" items; for other fee types
            // they keep whatever visibility the row layout declares.
            if(feeTypeStr.equals("電費")) {
                layout41Zone.setVisibility(View.VISIBLE);
                layout42Zone.setVisibility(View.VISIBLE);
            }

            // 金額
            TextView fee5TextView = (TextView) view.findViewById(R.id.fee5_text);
            fee5TextView.setText(data.get("amountText").toString());
            // The amount is styled in code here: green, 20sp.
            fee5TextView.setTextColor(getResources().getColor(R.color.default_green));
            fee5TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            // 載具號碼 carrierNo
            String carrierNo = data.get("carrierNo").toString();
            TextView fee6TextView = (TextView) view.findViewById(R.id.fee6_text);
            fee6TextView.setText(data.get("carrierNo").toString());

            TextView fee6Title = (TextView) view.findViewById(R.id.fee6_title);
            // The title is chosen by shape. An 8-character value containing "/" is labelled
            // "手機條碼", and anything else, including the long carrier numbers handled below, gets
            // "捐贈碼".
            if (carrierNo.length() == 8 && carrierNo.contains("/"))
                fee6Title.setText("手機條碼");
            else
                fee6Title.setText("捐贈碼");

            LinearLayout layout4Zone = (LinearLayout) view.findViewById(R.id.info4_zone);
            LinearLayout layout5Zone = (LinearLayout) view.findViewById(R.id.info5_zone);
            LinearLayout layout6Zone = (LinearLayout) view.findViewById(R.id.info6_zone);
            LinearLayout layoutCarriernoZone = (LinearLayout) view.findViewById(R.id.carrierNo_zone);
            LinearLayout carrierNoBtn = (LinearLayout) view.findViewById(R.id.carrierNo_btn);
            LinearLayout invoiceBtn = (LinearLayout) view.findViewById(R.id.invoice_btn);

            // 處理 layout 顯示
            layout4Zone.setVisibility(feeTypeStr.equals("電費") ? View.VISIBLE : View.GONE);
            // The plain carrier row shows for any non-empty carrierNo. For a 30-plus character
            // value it is hidden again just below.
            layout6Zone.setVisibility((carrierNo.length() > 0) ? View.VISIBLE : View.GONE);

            layoutCarriernoZone.setVisibility(View.GONE);
            // With 30 or more characters, the plain row is swapped for the zone holding the
            // barcode and invoice buttons. Their listeners are attached only in this branch, and
            // for shorter numbers that zone stays hidden.
            if (carrierNo.length() >= 30) {
                layout6Zone.setVisibility(View.GONE);
                layoutCarriernoZone.setVisibility(View.VISIBLE);

                // The listener captures this iteration's data map, so each row opens the barcode
                // dialog with its own "bar1" to "bar3" values.
                carrierNoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        globalVariable.logFunctionEvent(MemberPaymentRecordDetailV3Activity.this, "Y", "會員專區", "會員專區-付款紀錄-載具號碼");
                        // The bar keys are read only on tap; a missing key throws inside the click
                        // handler, outside any try.
                        showCarrierBarcodeDialog(data.get("bar1").toString(), data.get("bar2").toString(), data.get("bar3").toString());
                    }
                });

                invoiceBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        globalVariable.logFunctionEvent(MemberPaymentRecordDetailV3Activity.this, "Y", "會員專區", "會員專區-付款紀錄-發票資訊");
                        // The full carrier number becomes the query key; the answer is shown by
                        // showInvoiceInfoDialog from that request's callback.
                        queryInvoiceByCarrierCode(carrierNo);
                    }
                });
            }

            LinearLayout layout7Zone = (LinearLayout) view.findViewById(R.id.info7_zone);
            // After these three steps the certificate row is visible for any "搬家結算" item, whatever
            // its payCert, and for "電費" items only when payCert is "Y".
            layout7Zone.setVisibility(View.GONE);

            layout7Zone.setVisibility("搬家結算".equals(feeTypeStr) ? View.VISIBLE : View.GONE);

            if("搬家結算".equals(feeTypeStr) && "Y".equals(payCert))
                layout7Zone.setVisibility(View.VISIBLE);

            if("電費".equals(feeTypeStr) && "Y".equals(payCert))
                layout7Zone.setVisibility(View.VISIBLE);

            // 繳納證明 繳電費證明下載
            TextView fee7TextView = (TextView) view.findViewById(R.id.fee7_text);

            // 繳費憑證下載
            ImageView payCertImage = (ImageView) view.findViewById(R.id.fee7_imageView);
            // The click listener is attached whether or not the row is visible. It routes by fee
            // type, and a tap on any other fee type does nothing.
            payCertImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("搬家結算".equals(feeTypeStr)) {
                        // Moving-settlement certificates are looked up by order and customer
                        // number only; "電費" certificates also need the item's "chargeDate".
                        fetchPayCertPdfByOrder(data.get("orderNo").toString(), data.get("custNo").toString());
                    } else if ("電費".equals(feeTypeStr)) {
                        fetchPayCertPdf(data.get("orderNo").toString(), data.get("custNo").toString(), data.get("chargeDate").toString());
                    }
                }
            });
            // Rows are appended in the order the server returned them.
            billLayout.addView(view);
        }
    }
    /**
     * 搬家結算才能下載
     *
     */
    public final void fetchPayCertPdfByOrder(String orderNo, String customNo) {
        // Logs the download event, then sends "orderNo" and "customNo" to the case-certificate
        // endpoint.
        globalVariable.logFunctionEvent(MemberPaymentRecordDetailV3Activity.this, "Y", "會員專區", "會員專區-付款紀錄-下載繳費憑證");
        progressDialog.show();
        // Prepare request
        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("orderNo", orderNo);
        requestMap.put("customNo", customNo);

        RequestTask apiRequest = new RequestTask();
        // The arguments are HTTP method, endpoint path, the stored access token, request body,
        // application context and the callback that receives the parsed response map.
        apiRequest.execute("POST", "applyCase/getPayCert", globalVariable.getStringPreference("access_token", this), requestMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    // The cast unboxes "code" as an Integer. A missing or non-integer code throws,
                    // and the catch below turns that into the generic error dialog.
                    if ((int) responseMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailV3Activity.this, responseMap.get("message").toString());
                    } else {
                        // The PDF is expected in the app's internal files directory under the
                        // "fileName" the server returned; this code only builds the path and does
                        // not check that the file exists.
                        String filePath = getFilesDir().getAbsolutePath() + File.separator+responseMap.get("fileName");
                        File imagefile = new File(filePath);
                        // FileProvider.getUriForFile throws IllegalArgumentException when that
                        // directory is not covered by the provider's configured paths under
                        // authority package name plus ".fileprovider"; the catch handles it.
                        Uri photoURI = FileProvider.getUriForFile(MemberPaymentRecordDetailV3Activity.this, MemberPaymentRecordDetailV3Activity.this.getPackageName()+".fileprovider", imagefile);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The read grant lets whichever app opens the PDF read the content URI,
                        // which it could not access otherwise.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        intent.setDataAndType(photoURI, "application/pdf");

                       // If no installed app handles application/pdf, this throws
                       // ActivityNotFoundException, which the catch reports with the generic error
                       // dialog.
                       startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // The dismiss call sits outside the try, so it runs on success, on a server error
                // code and after any caught exception.
                progressDialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map responseMap) {
                // On a login time-out only the spinner is cleared here; nothing else in this class
                // reacts.
                progressDialog.dismiss();
            }
        });
    }

    public final void loadPaymentDetail() {
        // Show loading dialog
        progressDialog.show();

        // Prepare request
        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        // The detail request is keyed only by the order number from the intent's dataMap.
        requestMap.put("orderNo", dataMap.get("orderNo").toString());

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "api/pay/records/detail", globalVariable.getStringPreference("access_token", this), requestMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    if ((int) responseMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailV3Activity.this, responseMap.get("message").toString());
                    } else {
                        // A "data" value whose text is "null" is skipped, leaving billLayout as it
                        // was. A truly absent value makes toString() throw, and the error dialog
                        // is shown.
                        if (!responseMap.get("data").toString().equals("null")) {
                            // The cast assumes "data" is parsed as an ArrayList of maps; anything
                            // else throws into the catch below.
                            paymentItems = (ArrayList)responseMap.get("data");
                            renderPaymentItems();
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseMap) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Same flow as fetchPayCertPdfByOrder, but for "電費" items on a different endpoint.
     */
    public final void fetchPayCertPdf(String orderNo, String custNo, String chargeDate) {
        globalVariable.logFunctionEvent(MemberPaymentRecordDetailV3Activity.this, "Y", "會員專區", "會員專區-付款紀錄-下載繳費憑證");
        progressDialog.show();
        // Prepare request
        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("orderNo", orderNo);
        requestMap.put("custNo", custNo);
        // The item's "chargeDate" is sent under the key "billDate".
        requestMap.put("billDate", chargeDate);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "api/pay/records/detail/paycert", globalVariable.getStringPreference("access_token", this), requestMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    if ((int) responseMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailV3Activity.this, responseMap.get("message").toString());
                    } else {
                        String filePath = getFilesDir().getAbsolutePath() + File.separator+responseMap.get("fileName");
                        File imagefile = new File(filePath);
                        Uri photoURI = FileProvider.getUriForFile(MemberPaymentRecordDetailV3Activity.this, MemberPaymentRecordDetailV3Activity.this.getPackageName()+".fileprovider", imagefile);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        intent.setDataAndType(photoURI, "application/pdf");

                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                progressDialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map responseMap) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Shows the spinner, posts the carrier number, and on success opens the invoice info dialog
     * with the returned fields.
     */
    public final void queryInvoiceByCarrierCode(String carrierCode) {
        // Show loading dialog
        progressDialog.show();

        // Prepare request
        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("carrierCode", carrierCode);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "api/mybill/queryInv", globalVariable.getStringPreference("access_token", this), requestMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    if ((int) responseMap.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailV3Activity.this, responseMap.get("message").toString());
                    } else {
                        // "data" must be a map holding "invoiceNumber", "period" and
                        // "winningText". A missing key or a different type throws, and the generic
                        // error dialog appears instead.
                        HashMap item2 = (HashMap) responseMap.get("data") ;

                        showInvoiceInfoDialog(item2.get("invoiceNumber").toString(), item2.get("period").toString(), item2.get("winningText").toString());

                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseMap) {
                progressDialog.dismiss();
            }
        });
    }

}
