/*
 * Shows one payment record's details: the header comes from the "dataMap" intent extra, then a
 * POST for that order's detail list fills bill_layout with one inflated row per record. The detail
 * callback stores the list in recordList and only then calls showBillData through the static
 * refreshBillData wrapper, so rows are built only from a received response. Row buttons lead to
 * further requests (invoice lookup, payment certificate PDFs) or to a barcode dialog. Every
 * request callback, including the login-timeout path, dismisses the shared progress_dialog. The
 * static open* and refresh methods only forward to private methods of the activity they are given.
 */
package com.renratix.mobilecounter.android.app.v2;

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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MemberPaymentRecordDetailActivity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = "MemberPaymentRecordDetailActivity";

    public ImageView back_btn;

    public TextView payWay_textView;

    /**
     * Summary passed in as the "dataMap" extra; declare reads payDateText, feeTypeText and orderNo
     * from it, so each of those keys must be present or toString throws before the detail request
     * is sent.
     */
    public HashMap<String, Object> dataMap;
    /**
     * Detail rows from the response's "data" field; null until getDetailData's callback assigns
     * it, and showBillData iterates it, so that method may only run after the assignment.
     */
    public ArrayList<Map<String, Object>> recordList;

    public Bundle bundle;
    public TextView title_textView;
    public TextView date_textView;
    public TextView note1_textView;
    public TextView note2_textView;
    public TextView note3_textView;
    public TextView note4_textView;

    public LinearLayout bill_layout;

    /**
     * Shared by every request in this screen and dismissed at the end of each callback, whether
     * the result succeeded, failed or timed out.
     */
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public final static int ZERO = 0;

    /**
     * Only back_btn registers this listener, in declare; any other id falls to the default branch
     * and is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; the framework rejects window
        // features requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_payment_record_detail);

        // declare reads "dataMap" from these extras, so the launching intent has to supply that
        // entry.
        bundle = getIntent().getExtras();

        declare();
    }

    /**
     * Binds views, fills everything available from the dataMap extra, then starts the detail
     * request; it depends on bundle having been set in onCreate first.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        title_textView = (TextView) findViewById(R.id.title_textView);

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        bill_layout = (LinearLayout) findViewById(R.id.bill_layout);

        date_textView = (TextView) findViewById(R.id.date_textView);
        date_textView.setText(dataMap.get("payDateText").toString());

        payWay_textView = (TextView) findViewById(R.id.payWay_textView);

        note1_textView = (TextView) findViewById(R.id.note1_textView);

        note2_textView = (TextView) findViewById(R.id.note2_textView);
        // The clickable range below, indices 32 to 37 with an exclusive end, covers the five
        // characters right after 將顯示發票資訊或可至 in this text; changing the wording means recounting
        // these offsets.
        SpannableStringBuilder note2 = android.support.v4.media.ScreenSnippets.newSpannableBuilder("載具號碼非屬「手機條碼」者，繳費完成5日後，將顯示發票資訊或可至能源小平台查詢電子發票號碼。");
        note2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the external e-invoice search page in whichever app handles ACTION_VIEW
                // for that URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://einvoice.power-company.example/einvoice/search_1"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super keeps the default link styling such as the underline; only the colour is
                // replaced.
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
        }, 32, 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        OrderSpan note2Span = new OrderSpan(1);
        // The builder is copied into a SpannableString so the OrderSpan can cover the whole note,
        // from 0 to note2.length(), next to the clickable span.
        SpannableString note2Info = new SpannableString(note2);
        note2Info.setSpan(note2Span, 0, note2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note2_textView.setText(note2Info);
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the linked text
        // would not respond.
        note2_textView.setMovementMethod(LinkMovementMethod.getInstance());

        note3_textView = (TextView) findViewById(R.id.note3_textView);
        OrderSpan note3Span = new OrderSpan(2);
        SpannableString note3 = new SpannableString("中獎後，請以載具號碼至超商KIOSK列印中獎發票證明聯，持憑向中獎獎金代發單位兌領獎。");
        // 43 is the full length of the note3 text (4+9+5+10+15 characters), so the OrderSpan
        // covers the entire string; edit the text and the number together.
        note3.setSpan(note3Span, 0, 43, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note3_textView.setText(note3);

        note4_textView = (TextView) findViewById(R.id.note4_textView);
        // Only the "搬家結算" fee type gets the certificate note; any other type leaves note4 empty.
        if (dataMap.get("feeTypeText").equals("搬家結算")) {
            OrderSpan note4Span = new OrderSpan(3);
            SpannableString note4 = new SpannableString("貴戶繳費時，倘有勾選「索取繳費憑證」，請至我的案件，點選該案件後，便可下載繳費憑證。");
            // 42 is the full length of note4 (6+4+8+1+7+7+9 characters), so again the span covers
            // the whole sentence.
            note4.setSpan(note4Span, 0, 42, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            note4_textView.setText(note4);
        } else {
            note4_textView.setText("");
        }
        // Requested last, after every static view is filled, so the response only has to populate
        // bill_layout and payWay_textView.
        getDetailData();
    }

    private void getDetailData() {
        // ScreenSnippets.showThenNewParams receives progress_dialog and supplies the parameter
        // map; the detail request is keyed only by the summary's orderNo.
        Map<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("orderNo", dataMap.get("orderNo").toString());
        // The access token is read from stored preferences on each call, and RequestTask hands the
        // outcome to the handler below.
        new RequestTask().execute("POST", "api/pay/records/detail", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    // A missing or non-integer code throws here and lands in the catch, which
                    // shows the generic error title.
                    int statusCode = (int) result.get("code");
                    if (statusCode == 1) {
                        // A data field whose string form is "null" leaves recordList untouched and
                        // builds no rows; a missing data field throws into the catch instead.
                        if (!result.get("data").toString().equals("null")) {
                            recordList = (ArrayList<Map<String, Object>>) result.get("data");
                            refreshBillData(MemberPaymentRecordDetailActivity.this);
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailActivity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Runs after both the success and the failure branch, so the spinner closes
                // whatever the outcome.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });
    }

    private void showBillData() {
        // Clears earlier rows so a repeated call rebuilds the list instead of appending
        // duplicates.
        bill_layout.removeAllViews();
        for (Map<String, Object> data : recordList) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_payment_record_detail_item_v2, null);
            final String feeType = data.get("feeTypeText").toString();
            TextView fee1_text = (TextView) view.findViewById(R.id.fee1_text);
            fee1_text.setText(data.get("feeTypeText").toString());

            // payCert stays empty unless the record carries that key, and only the value "Y" is
            // compared below. The pay-way view set next is shared by all rows, so with several
            // records the last record's payWayText is what stays shown.
            String payCert = "";
            if (data.containsKey("payCert")) {
                payCert = data.get("payCert").toString();
            }

            // 繳費方式
            payWay_textView.setText(data.get("payWayText").toString());

            TextView fee2_title = (TextView) view.findViewById(R.id.fee2_title);
            TextView fee2_text = (TextView) view.findViewById(R.id.fee2_text);

            // ScreenSnippets.textEquals is checked with queryNo and an empty string; when it
            // holds, the row shows custNoText under the title "電號", otherwise queryNoText under
            // "受理號碼".
            if (android.support.v4.media.ScreenSnippets.textEquals(data, "queryNo", "")) {
                fee2_title.setText("電號");
                fee2_text.setText(data.get("custNoText").toString());
            } else {
                fee2_title.setText("受理號碼");
                fee2_text.setText(data.get("queryNoText").toString());
            }

            TextView fee3_text = (TextView) view.findViewById(R.id.fee3_text);
            fee3_text.setText(data.get("address").toString());

            TextView fee4_text = (TextView) view.findViewById(R.id.fee4_text);
            fee4_text.setText(data.get("chargeDateText").toString());

            TextView fee41_text = (TextView) view.findViewById(R.id.fee41_text);
            // String.valueOf prints a null period as "null" instead of throwing; its zone is
            // switched to visible only for the "電費" fee type.
            fee41_text.setText(String.valueOf(data.get("period")));
            View info41_zone = (View) view.findViewById(R.id.info41_zone);
            if (feeType.equals("電費")) {
                info41_zone.setVisibility(View.VISIBLE);
            }

            final TextView fee5_text = (TextView) view.findViewById(R.id.fee5_text);
            fee5_text.setText(data.get("amountText").toString());
            fee5_text.setTextColor(getResources().getColor(R.color.text_greenBlue));
            fee5_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

            final String carrierNo = data.get("carrierNo").toString();
            TextView fee6_text = (TextView) view.findViewById(R.id.fee6_text);
            fee6_text.setText(data.get("carrierNo").toString());

            TextView fee6_title = (TextView) view.findViewById(R.id.fee6_title);
            // Exactly 8 characters with a slash gives "手機條碼", anything else "捐贈碼"; for example
            // "/AB12345" (8 characters) takes the first title, while a 36-character carrier number
            // takes the second.
            fee6_title.setText(carrierNo.length() == 8 && carrierNo.contains("/") ? "手機條碼" : "捐贈碼");

            LinearLayout info4_zone = (LinearLayout) view.findViewById(R.id.info4_zone);
            LinearLayout info5_zone = (LinearLayout) view.findViewById(R.id.info5_zone);
            LinearLayout info6_zone = (LinearLayout) view.findViewById(R.id.info6_zone);
            LinearLayout carrierNo_zone = (LinearLayout) view.findViewById(R.id.carrierNo_zone);
            LinearLayout carrierNo_btn = (LinearLayout) view.findViewById(R.id.carrierNo_btn);
            LinearLayout invoice_btn = (LinearLayout) view.findViewById(R.id.invoice_btn);

            info4_zone.setVisibility(feeType.equals("電費") ? View.VISIBLE : View.GONE);

            // 載具號碼
            info6_zone.setVisibility(carrierNo.length() > 0 ? View.VISIBLE : View.GONE);
            // Three cases by carrierNo length: 0 hides both zones, 1 to 29 shows only the plain
            // text zone, and 30 or more hides that zone and shows the barcode zone with its two
            // buttons.
            carrierNo_zone.setVisibility(View.GONE);
            if (carrierNo.length() >= 30) {
                info6_zone.setVisibility(View.GONE);
                carrierNo_zone.setVisibility(View.VISIBLE);
                // The buttons are wired only in the 30-or-more case, where their zone is visible;
                // the record must hold bar1, bar2 and bar3 or the tap throws.
                carrierNo_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(data.get("bar1").toString(), data.get("bar2").toString(), data.get("bar3").toString());
                    }
                });
                invoice_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through the static wrapper to queryInv, which posts this carrier
                        // number under the key "carrierCode".
                        openQueryInv(MemberPaymentRecordDetailActivity.this, carrierNo);
                    }
                });
            }

            LinearLayout info7_zone = (LinearLayout) view.findViewById(R.id.info7_zone);
            info7_zone.setVisibility(View.GONE);
            info7_zone.setVisibility("搬家結算".equals(feeType) ? View.VISIBLE : View.GONE);
            if ("搬家結算".equals(feeType) && "Y".equals(payCert)) {
                info7_zone.setVisibility(View.VISIBLE);
            }
            TextView fee7_text = (TextView) view.findViewById(R.id.fee7_text);
            ImageView fee7_imageView = (ImageView) view.findViewById(R.id.fee7_imageView);
            // The certificate icon picks its request by fee type: "搬家結算" goes to getPayCert, "電費"
            // to getBillPayCert, and any other type does nothing. Both pass the record's orderNo
            // and custNo.
            fee7_imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("搬家結算".equals(feeType)) {
                        openPayCert(MemberPaymentRecordDetailActivity.this, data.get("orderNo").toString(), data.get("custNo").toString());
                    } else if ("電費".equals(feeType)) {
                        openBillPayCert(MemberPaymentRecordDetailActivity.this, data.get("orderNo").toString(), data.get("custNo").toString());
                    }
                }
            });
            bill_layout.addView(view);
        }
    }

    /**
     * These static methods only forward to the given activity's private methods, letting anonymous
     * listeners and callbacks reach them through an explicit instance.
     */
    public static void openQueryInv(MemberPaymentRecordDetailActivity act, String s) {
        act.queryInv(s);
    }

    public static void refreshBillData(MemberPaymentRecordDetailActivity act) {
        act.showBillData();
    }

    public static void openBillPayCert(MemberPaymentRecordDetailActivity act, String s1, String s2) {
        act.getBillPayCert(s1, s2);
    }

    public static void openPayCert(MemberPaymentRecordDetailActivity act, String s1, String s2) {
        act.getPayCert(s1, s2);
    }

    private void getBillPayCert(String orderNo, String custNo) {
        progress_dialog.show();
        Map<String, Object> params = new HashMap<>();
        params.put("orderNo", orderNo);
        params.put("custNo", custNo);
        new RequestTask().execute("POST", "api/pay/records/detail/paycert", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int statusCode = (int) result.get("code");
                    if (statusCode == 1) {
                        // Expects the file named by the response's fileName inside the app's
                        // internal files directory; FileProvider then turns it into a content URI.
                        String filePath = getFilesDir().getAbsolutePath() + File.separator + result.get("fileName");

                        File file = new File(filePath);
                        // The authority packageName + ".fileprovider" has to match a provider
                        // declared for this app with a path covering the files directory,
                        // otherwise getUriForFile throws and the catch runs.
                        Uri path = FileProvider.getUriForFile(MemberPaymentRecordDetailActivity.this, getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // setFlags replaces any existing flags, so the read grant has to be added
                        // afterwards with addFlags, not before.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The content URI handed to another app needs a read grant, or the
                        // viewer cannot open the file.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The PDF MIME type lets the system choose a viewer; if no app handles it,
                        // startActivity throws and the catch runs instead.
                        intent.setDataAndType(path, "application/pdf");

                        startActivity(intent);
                    } else {
                        globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailActivity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }

                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });
    }

    private void getPayCert(String orderNo, String customNo) {
        progress_dialog.show();
        Map<String, Object> params = new HashMap<>();
        params.put("orderNo", orderNo);
        // This endpoint receives the customer value under the key "customNo", unlike the "custNo"
        // key that getBillPayCert sends.
        params.put("customNo", customNo);
        new RequestTask().execute("POST", "applyCase/getPayCert", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int statusCode = (int) result.get("code");
                    if (statusCode == 1) {
                        String filePath = getFilesDir().getAbsolutePath() + File.separator + result.get("fileName");

                        File file = new File(filePath);
                        Uri path = FileProvider.getUriForFile(MemberPaymentRecordDetailActivity.this, getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(path, "application/pdf");

                        startActivity(intent);
                    } else {
                        globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailActivity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });
    }

    private void queryInv(String carrierNo) {
        progress_dialog.show();
        Map<String, Object> params = new HashMap<>();
        // A successful result must carry a data map with invoiceNumber, period and winningText;
        // any of them missing throws and the catch shows the generic error.
        params.put("carrierCode", carrierNo);
        new RequestTask().execute("POST", "api/mybill/queryInv", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int statusCode = (int) result.get("code");
                    if (statusCode == 1) {
                        HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
                        showInv(data.get("invoiceNumber").toString(), data.get("period").toString(), data.get("winningText").toString());
                    } else {
                        globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailActivity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MemberPaymentRecordDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });
    }

    public void show(String bar1, String bar2, String bar3) {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog);
        // Not cancelable, so back presses and outside taps leave it open; only close_btn or
        // invoice_btn dismiss it.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_carrierno_barcode_dialog);

        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        LinearLayout invoice_btn = (LinearLayout) dialog.findViewById(R.id.invoice_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);

        TextView barcode1_textView = (TextView) dialog.findViewById(R.id.barcode1_textView);
        // The labels describe bar1 as 6 characters, bar2 as 5 plus 10 and bar3 as 15, shown under
        // each raw value.
        barcode1_textView.setText(bar1 + "\n載具類別(6位)");
        TextView barcode2_textView = (TextView) dialog.findViewById(R.id.barcode2_textView);
        barcode2_textView.setText(bar2 + "\n年期別(5位)載具流水號(10位)");
        TextView barcode3_textView = (TextView) dialog.findViewById(R.id.barcode3_textView);
        barcode3_textView.setText(bar3 + "\n檢核碼(15位)");

        ImageView barcode1_imageView = (ImageView) dialog.findViewById(R.id.barcode1_image);
        ImageView barcode2_imageView = (ImageView) dialog.findViewById(R.id.barcode2_image);
        ImageView barcode3_imageView = (ImageView) dialog.findViewById(R.id.barcode3_image);

        // Each segment is requested in CODE_128 format; bar1 gets 130dp width and the longer bar2
        // and bar3 get 250dp, all 50dp high, converted to pixels first.
        barcode1_imageView.setImageBitmap(globalVariable.createQrCodeBitmap(bar1, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 130), globalVariable.dpToPx(this, 50)));
        barcode2_imageView.setImageBitmap(globalVariable.createQrCodeBitmap(bar2, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 250), globalVariable.dpToPx(this, 50)));
        barcode3_imageView.setImageBitmap(globalVariable.createQrCodeBitmap(bar3, BarcodeFormat.CODE_128, globalVariable.dpToPx(this, 250), globalVariable.dpToPx(this, 50)));

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        invoice_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The web page receives bar2 and bar3 as the "code2" and "code3" extras together
                // with a title and URL; bar1 is not passed.
                Intent clintent = new Intent(MemberPaymentRecordDetailActivity.this, WebActivity.class);
                clintent.putExtra("title", "載具歸戶");
                clintent.putExtra("code2", bar2);
                clintent.putExtra("code3", bar3);
                clintent.putExtra("url", "https://einvoice.power-company.example/einvoice/post1");
                startActivity(clintent);
            }
        });

        dialog.show();
    }

    public void showInv(String invNo, String date, String winningText) {
        // A plain Dialog, cancelable by default, whose window background is replaced by the
        // error_dialog_zero_shape drawable.
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        dialog.setContentView(R.layout.layout_payment_invinfo_dialog);
        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);

        TextView date_textView = (TextView) dialog.findViewById(R.id.date_textView);
        TextView invoice_no_textView = (TextView) dialog.findViewById(R.id.invoice_no_textView);
        TextView status_textView = (TextView) dialog.findViewById(R.id.status_textView);

        ImageView icon_dollar = (ImageView) dialog.findViewById(R.id.icon_dollar);

        date_textView.setText(date);
        invoice_no_textView.setText(invNo);
        status_textView.setText(winningText);

        // Only the exact text "恭喜中獎" shows the dollar icon in the watermelon colour; any other
        // text, including an empty one, gets the grey style with the icon hidden.
        if ("恭喜中獎".equals(winningText)) {
            icon_dollar.setVisibility(View.VISIBLE);
            status_textView.setTextColor(getResources().getColor(R.color.text_watermelon));
        } else {
            icon_dollar.setVisibility(View.GONE);
            status_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
        }

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
