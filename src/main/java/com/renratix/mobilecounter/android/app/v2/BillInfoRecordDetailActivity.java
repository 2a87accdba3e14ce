/*
 * Shows one bill in detail from the row map passed in the extras as dataMap. It fills fixed
 * fields, then one extra row per floatFields entry, and turns part of a note text into a link to
 * an e-billing site. When the extra billPrint is "false" it asks the server for the bill's PDF
 * links and shows a download button for each link that is present. Tapping a button sends that
 * link back to the server and opens the returned file name in a PDF viewer.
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

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillInfoRecordDetailActivity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = BillInfoRecordDetailActivity.class.getSimpleName();

    public final static int NONE = 0;

    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public Bundle bundle;
    public HashMap<String, Object> dataMap;

    public TextView title_textView;
    public TextView fee1_text;
    public TextView fee2_text;
    public TextView fee3_text;
    public TextView fee4_text;
    public TextView fee5_text;
    public TextView fee6_text;
    public TextView fee61_text;
    public TextView fee7_text;
    public TextView day1_text;
    public TextView day2_text;

    public TextView fee5Name_text;

    public LinearLayout fee7_zone;

    public LinearLayout bill_layout;

    public LinearLayout bill_paid_download_btn;
    public LinearLayout bill_download_btn;

    public LinearLayout bill_download_zone;

    public ImageView back_btn;

    public ArrayList<String> recordList;

    // 用來設定要跳轉的 webView 連結
    public String webUrl = "https://ebpps2.billing.example";

    // 要開啟的外部連結，0：App內建 browser，1：跳轉到外部 browser
    public int openType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bill_record_detail);

        bundle = this.getIntent().getExtras();

        // declare runs before webUrl is reassigned, but the span's onClick reads the field at tap
        // time, so taps use the value set below.
        declare();

        // Send FireBase Analytics DATA
        globalVariable.logFunctionEvent(this, "Y", "用電總覽", "用電總覽-帳單歷史資訊-帳單內容");

        webUrl = "" + globalVariable.getWebLink(this, "107");
    }

    private void declare() {

        globalVariable = (GlobalVariable) this.getApplicationContext();

        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        // The row map from the list screen. showBillData reads many keys from it, so it has to be
        // loaded before that call.
        dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");

        /*
         * set Buttons
         */
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        bill_layout = (LinearLayout) findViewById(R.id.bill_layout);

        fee7_zone = (LinearLayout) findViewById(R.id.fee7_zone);
        fee1_text = (TextView) findViewById(R.id.fee1_text);
        fee2_text = (TextView) findViewById(R.id.fee2_text);
        fee3_text = (TextView) findViewById(R.id.fee3_text);
        fee4_text = (TextView) findViewById(R.id.fee4_text);
        fee5_text = (TextView) findViewById(R.id.fee5_text);
        fee6_text = (TextView) findViewById(R.id.fee6_text);
        fee61_text = (TextView) findViewById(R.id.fee61_text);
        fee7_text = (TextView) findViewById(R.id.fee7_text);
        day1_text = (TextView) findViewById(R.id.day1_text);
        day2_text = (TextView) findViewById(R.id.day2_text);
        fee5Name_text = (TextView) findViewById(R.id.fee5Name_text);
        showBillData();
        setNoteView();

        // Only the exact string "false" triggers the PDF info request. A null or any other value
        // leaves the download zone hidden.
        final String bill_print = bundle.getString("billPrint");

        bill_download_btn = (LinearLayout) findViewById(R.id.bill_download_btn);
        bill_download_btn.setOnClickListener(this);
        bill_paid_download_btn = (LinearLayout) findViewById(R.id.bill_paid_download_btn);
        bill_paid_download_btn.setOnClickListener(this);
        bill_download_zone = (LinearLayout) findViewById(R.id.bill_download_zone);
        // The zone stays hidden until getEbppsInfo gets a response with at least one usable link.
        bill_download_zone.setVisibility(View.GONE);
        if ("false".equals(bill_print)) {
            getEbppsInfo();
        }
    }

    private void setNoteView() {
        TextView noteView = findViewById(R.id.note_textView);
        SpannableStringBuilder ssb = android.support.v4.media.ScreenSnippets.newSpannableBuilder("更多資訊，請登入電子帳單服務系統");
        // The span covers characters 8 to 15. In the 16-character text that is four characters, a
        // comma and three more before it, then the last eight characters as the link.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                // A value of 0 opens the link in the in-app ApplyLinkWebActivity. Any other value
                // hands the URL to an external app through ACTION_VIEW.
                if (openType == 0) {
                    toWebFragment("電子帳單服務系統", webUrl);
                } else {
                    Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                    startActivity(openBrowserIntent);
                }

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The call to super keeps the default link styling, and only the color is replaced
                // after it.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
        }, 8, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteView.setText(new SpannableString(ssb));
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        noteView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    private void showBillData() {
        android.support.v4.media.ScreenSnippets.setTextFromMap(dataMap, "issueYM", fee1_text);
        android.support.v4.media.ScreenSnippets.setTextFromMap(dataMap, "ctrClassType", fee2_text);
        android.support.v4.media.ScreenSnippets.setTextFromMap(dataMap, "billFromAndToDate", fee3_text);
        // totalKwh, collDate, totalCharge and billFormula use toString, so these keys must be
        // present. outageId, payMethod and the two read dates go through String.valueOf, which
        // shows "null" when a key is missing.
        fee4_text.setText(dataMap.get("totalKwh").toString() + "度");

        android.support.v4.media.ScreenSnippets.setTextFromMap(dataMap, "collName", fee5Name_text);
        String collDate = dataMap.get("collDate").toString();
        fee5_text.setText(InputValidator.formatDate(collDate));
        fee6_text.setText(dataMap.get("totalCharge").toString() + "元");
        fee61_text.setText(String.valueOf(dataMap.get("outageId")));
        fee7_text.setText(String.valueOf(dataMap.get("payMethod")));
        String curReadDate = String.valueOf(dataMap.get("curReadMtrDate"));
        String nextReadDate = String.valueOf(dataMap.get("nextReadMtrDate"));
        day1_text.setText(InputValidator.formatDate(curReadDate));
        day2_text.setText(InputValidator.formatDate(nextReadDate));
        // The fee7 zone is shown only when hasPaid is exactly "C"; any other or missing value
        // hides it.
        if ("C".equals(String.valueOf(dataMap.get("hasPaid")))) {
            fee7_zone.setVisibility(View.VISIBLE);
        } else {
            fee7_zone.setVisibility(View.GONE);
        }


        String billFormula = dataMap.get("billFormula").toString();

        // 新增動態添加的帳單欄位
        bill_layout.removeAllViews();
        // floatFields must be a list of strings in the form name:value.
        recordList = (ArrayList) dataMap.get("floatFields");
        for (String recordText : recordList) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_bill_record_detail_float_item_v2, null);
            // The key is the text before the first colon and the value is the text between the
            // first and second colon, so "Fee A:120" gives "Fee A" and "120". An entry with no
            // colon has no index 1 and throws.
            String key = recordText.split(":")[0];
            String val = recordText.split(":")[1];
            TextView name_text = (TextView) view.findViewById(R.id.name_text);
            name_text.setText(key);
            TextView fee_text = (TextView) view.findViewById(R.id.fee_text);
            fee_text.setText(val);
            // Rows keep the list order. The 流動電費 row also shows the formula when billFormula is
            // non-empty, and the 應繳總金額 row gets a separator line and larger text (18sp name, 24sp
            // amount).
            if (key.equals("流動電費")) {
                bill_layout.addView(view);
                if (!"".equals(billFormula)) {
                    TextView formulaView = (TextView) view.findViewById(R.id.formula_text);
                    formulaView.setText("流動電費公式 " + billFormula);
                    formulaView.setVisibility(View.VISIBLE);
                }
            } else if (key.equals("應繳總金額")) {
                view.findViewById(R.id.line).setVisibility(View.VISIBLE);
                name_text.setTextColor(getResources().getColor(R.color.text_black));
                fee_text.setTextColor(getResources().getColor(R.color.text_dark));
                name_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                fee_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                bill_layout.addView(view);
            } else {
                bill_layout.addView(view);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                this.finish();
                break;
            }
            case R.id.bill_paid_download_btn: {
                // The tag holds the link that getEbppsInfo stored, and the button is visible only
                // after that. The file name is customNo plus a suffix, so customNo "123" gives
                // "123Enotice" here and "123Bill" below.
                String tempStr = bill_paid_download_btn.getTag().toString();
                getbillpdf(tempStr, bundle.getString("customNo") + "Enotice");

                break;
            }
            case R.id.bill_download_btn: {
                String tempStr = bill_download_btn.getTag().toString();
                getbillpdf(tempStr, bundle.getString("customNo") + "Bill");

                break;
            }
        }
    }

    /**
     * Shows the dialog, then posts the link and the requested name. On code 1 it points a viewer
     * at getFilesDir()/fileName using the fileName from the response; this method does not write
     * that file.
     */
    private void getbillpdf(String url, String fileName) {
        progress_dialog.show();

        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("downloadUrl", url);
        param.put("fileName", fileName);
        new RequestTask().execute("POST", "api/mybill/pdf/ebpps",
                globalVariable.getStringPreference("access_token", this), param, getApplicationContext(),
                new RequestTaskHandler() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            int code = ((Integer) result.get("code")).intValue();
                            if (code == 1) {
                                String file_name = result.get("fileName").toString();
                                // 取得暫存储存路徑
                                String tempPath = getFilesDir().getAbsolutePath()
                                        + File.separator + file_name;

                                File mFile = new File(tempPath);
                                // 取得分享檔案的 Uri
                                Uri outputFileUri = FileProvider.getUriForFile(BillInfoRecordDetailActivity.this, getPackageName() + ".fileprovider", mFile);
                                // 開啟 PDF 檢視
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The read grant lets the viewer app open the content Uri, and it
                                // is added only on API 24 and above.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                intent.setDataAndType(outputFileUri, "application/pdf");
                                // If no app handles application/pdf, startActivity throws and the
                                // generic error dialog is shown.
                                startActivity(intent);


                            } else {
                                globalVariable.showSimpleErrorDialog(BillInfoRecordDetailActivity.this,
                                        result.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(BillInfoRecordDetailActivity.this,
                                    getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // The dialog closes on every outcome of the handler, whether success,
                        // error code or exception.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                });
    }


    private void getEbppsInfo() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("customNo", bundle.getString("customNo"));
        // String.valueOf sends the text "null" when the row has no billId.
        params.put("billId", String.valueOf(dataMap.get("billId")));

        new RequestTask().execute("POST", "api/mybill/pdf/ebpps/info",
                globalVariable.getStringPreference("access_token", this), params, getApplicationContext(),
                new RequestTaskHandler() {

                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            int code = ((Integer) result.get("code")).intValue();
                            // Only code 1 changes the screen. Other codes and any exception leave
                            // the zone hidden and show no message, unlike getbillpdf.
                            if (code == 1) {
                                Map eppsInfoMap = (Map) result.get("data");
                                String ebppsPdf = String.valueOf(eppsInfoMap.get("ebppsPdfUrl"));
                                String certPdf = String.valueOf(eppsInfoMap.get("certPdfUrl"));
                                // A missing link reads as "null". The zone is hidden only when
                                // both links are "null" or both are empty, so ebpps "" with cert
                                // "null" shows the zone with both buttons gone.
                                if ((ebppsPdf.equals("null") && certPdf.equals("null")) || (ebppsPdf.equals("") && certPdf.equals(""))) {
                                    bill_download_zone.setVisibility(View.GONE);
                                } else {
                                    bill_download_zone.setVisibility(View.VISIBLE);
                                    bill_download_btn.setVisibility(ebppsPdf.equals("") || ebppsPdf.equals("null") ? View.GONE : View.VISIBLE);
                                    bill_paid_download_btn.setVisibility(certPdf.equals("") || certPdf.equals("null") ? View.GONE : View.VISIBLE);
                                    // The tags carry the links to onClick, which passes them to
                                    // getbillpdf.
                                    bill_download_btn.setTag(ebppsPdf);
                                    bill_paid_download_btn.setTag(certPdf);
                                }
                            }
                        } catch (Exception e) {

                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                });

    }

    // 開啟 ApplyLinkWebActivity 顯示網頁
    public void toWebFragment(String title, String url) {
        // This local bundle hides the field of the same name. It carries a fixed main title plus
        // the given title and url to ApplyLinkWebActivity.
        Bundle bundle = new Bundle();

        String mainTitle = "帳單歷史資訊";
        bundle.putString("mainTitle", mainTitle);
        bundle.putString("title", title);
        bundle.putString("url", url);

        Intent intent = new Intent(this, ApplyLinkWebActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
