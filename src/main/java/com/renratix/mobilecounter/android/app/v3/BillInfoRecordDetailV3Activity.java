/*
 * Shows one past bill, passed in as a serializable map under the extra "dataMap", filling fixed
 * text fields and adding one row per "name:amount" entry of its floatFields list. initViews must
 * run before anything that touches globalVariable, because that is where the application object is
 * assigned. onCreate then replaces baseUrl, which the note link reads only when tapped. When the
 * billPrint extra is "false", loadPdfInfo fetches two PDF links, shows the matching download
 * buttons and keeps each link in its button's tag. A tap hands that tag to downloadPdf, which
 * opens the saved file through a FileProvider URI.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyLinkWebV3Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

public class BillInfoRecordDetailV3Activity extends BaseActivity implements View.OnClickListener {

    // Logcat tag
    public static final String logTag = "BillInfoRecordDetailV3Activity";
    public static String getLogTag() { return logTag; }

    // Global variable
    public GlobalVariable globalVariable;
    public Dialog loadingDialog;

    // UI Objects
    public ImageView backBtn;
    /**
     * fee7Zone is shown only when the bill's hasPaid value is "C". billDownloadZone stays hidden
     * until loadPdfInfo finds at least one PDF link.
     */
    public LinearLayout billLayout, fee7Zone, billDownloadBtn, billPaidDownloadBtn, billDownloadZone;
    public TextView fee1Text, fee2Text, fee3Text, fee4Text, fee5Text, fee6Text, fee61Text, fee7Text, fee8Text, day1Text, day2Text, fee5NameText;

    public Bundle intentExtras;
    /**
     * Bill record handed over by the list screen. Every key read in fillBillFields comes from it,
     * and loadPdfInfo sends its billId.
     */
    public HashMap dataMap;
    public ArrayList floatFields;

    /**
     * Initial value only; onCreate overwrites it with the result of getWebLink(this, "107") after
     * initViews has run.
     */
    public String baseUrl = "https://ebill-service.example";
    /**
     * Read each time the note link is tapped, so a change at runtime takes effect on the next tap.
     */
    public int linkMode = 1; // 0: Open in WebView 1: Open in Browser

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_record_detail_v3);
        // Must be set before initViews, which reads dataMap, billPrint and customNo from these
        // extras.
        intentExtras = getIntent().getExtras();

        initViews();

        // Placed after initViews because globalVariable is first assigned there; calling it
        // earlier would dereference null.
        globalVariable.logFunctionEvent(this, "Y", "用電總覽", "用電總覽-帳單歷史資訊-帳單內容");

        // Get base url from API and overwrites it
        baseUrl = "" + globalVariable.getWebLink(this, "107");
    }

    // Initialization UI Objects
    private void initViews(){
        // Initial global variables and create progress dialog
        globalVariable = (GlobalVariable) getApplicationContext();
        // loadingDialog is still null here. The helper's return value becomes the dialog that is
        // shown and dismissed around each request.
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        // The caller must supply this extra, because fillBillFields dereferences dataMap without a
        // null check.
        dataMap = (HashMap) intentExtras.getSerializable("dataMap");

        // Back button
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        billLayout = (LinearLayout) findViewById(R.id.bill_layout);

        fee7Zone = (LinearLayout) findViewById(R.id.fee7_zone);
        fee1Text = (TextView) findViewById(R.id.fee1_text);
        fee2Text = (TextView) findViewById(R.id.fee2_text);
        fee3Text = (TextView) findViewById(R.id.fee3_text);
        fee4Text = (TextView) findViewById(R.id.fee4_text);
        fee5Text = (TextView) findViewById(R.id.fee5_text);
        fee6Text = (TextView) findViewById(R.id.fee6_text);
        fee61Text = (TextView) findViewById(R.id.fee61_text);
        fee7Text = (TextView) findViewById(R.id.fee7_text);
        fee8Text = (TextView) findViewById(R.id.fee8_text);
        day1Text = (TextView) findViewById(R.id.day1_text);
        day2Text = (TextView) findViewById(R.id.day2_text);
        fee5NameText = (TextView) findViewById(R.id.fee5Name_text);

        // Runs only after every text view above has been looked up, since it writes into all of
        // them.
        fillBillFields();

        // 設定更多資訊text
        initNoteText();

        String billPrint = intentExtras.getString("billPrint");

        // 帳單PDF下載按鈕
        billDownloadBtn = (LinearLayout) findViewById(R.id.bill_download_btn);
        billDownloadBtn.setOnClickListener(this);

        // 電子銷帳單PDF下載按鈕
        billPaidDownloadBtn = (LinearLayout) findViewById(R.id.bill_paid_download_btn);
        billPaidDownloadBtn.setOnClickListener(this);

        // Bill download zone
        billDownloadZone = (LinearLayout) findViewById(R.id.bill_download_zone);

        // default hide
        billDownloadZone.setVisibility(View.GONE);

        // Only the exact string "false" triggers the PDF lookup; a missing extra or any other
        // value leaves the download zone hidden. Calling "false".equals keeps a null billPrint
        // from throwing.
        if ("false".equals(billPrint)) {
            loadPdfInfo();
        }
    }

    /***** 設定更多資訊text >>>>>>>>  *****/
    private void initNoteText() {
        TextView noteText = (TextView) findViewById(R.id.note_textView);

        // Note
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The span below covers indices 8 to 16, the last eight characters of this
        // sixteen-character text, so any change to the wording must move those offsets too.
        CharSequence seqText = "更多資訊，請登入電子帳單服務系統";
        ssb.append(seqText);

        // 電子帳單服務系統 link
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Mode 0 opens baseUrl inside the app through openWebPage; any other value hands
                // it to an external viewer with ACTION_VIEW.
                if (linkMode == 0) {
                    openWebPage("電子帳單服務系統", baseUrl);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl)));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 8, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString ss = new SpannableString(ssb);
        noteText.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        noteText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /***** <<<<<<<<< 設定更多資訊text *****/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.bill_download_btn: // 帳單PDF下載
                // The button tag holds the link stored by loadPdfInfo. The file name is customNo
                // plus a suffix, so customNo 123 gives 123Bill here and 123Enotice below.
                downloadPdf(billDownloadBtn.getTag().toString(), intentExtras.getString("customNo") + "Bill");
                break;
            case R.id.bill_paid_download_btn: // 電子銷帳單PDF下載
                downloadPdf(billPaidDownloadBtn.getTag().toString(), intentExtras.getString("customNo") + "Enotice");
                break;
            default:
                break;
        }
    }

    // Load pdf info
    public final void loadPdfInfo(){
        // Posts customNo and the record's billId. The dialog is dismissed on every path the
        // handler takes, including swallowed exceptions and login timeout.
        loadingDialog.show();

        final String url = "api/mybill/pdf/ebpps/info";
        Map p = new HashMap();
        p.put("customNo", intentExtras.getString("customNo"));
        p.put("billId", String.valueOf(dataMap.get("billId")));

        String auth = globalVariable.getStringPreference("access_token", BillInfoRecordDetailV3Activity.this);
        RequestTask apiRequest = new RequestTask();

        apiRequest.execute("POST", url, auth, p, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map r) {
                try {
                    if (((int) r.get("code") == 1)) {
                        // Parse data from map
                        Map dataMap = (Map)r.get("data");
                        // String.valueOf turns a missing or null entry into the text "null", which
                        // is why both "null" and the empty string count as no link below.
                        String ebppsPdfUrl = String.valueOf(dataMap.get("ebppsPdfUrl"));
                        String certPdfUrl = String.valueOf(dataMap.get("certPdfUrl"));

                        // When both links are absent in the same form, the whole zone is hidden.
                        // Otherwise each button is shown only when its own link is neither empty
                        // nor "null". For example, ebppsPdfUrl "null" with certPdfUrl set shows
                        // only billPaidDownloadBtn.
                        if ((ebppsPdfUrl.equals("null") && certPdfUrl.equals("null")) || (ebppsPdfUrl.equals("") && certPdfUrl.equals(""))) {
                            billDownloadZone.setVisibility(View.GONE);
                        } else {
                            billDownloadZone.setVisibility(View.VISIBLE);

                            // ebppsPdfUrl and certPdfUrl maybe "null"
                            billDownloadBtn.setVisibility(((ebppsPdfUrl.equals("") || ebppsPdfUrl.equals("null")) ? View.GONE : View.VISIBLE));
                            billPaidDownloadBtn.setVisibility(((certPdfUrl.equals("") || certPdfUrl.equals("null")) ? View.GONE : View.VISIBLE));

                            // Set tags
                            billDownloadBtn.setTag(ebppsPdfUrl);
                            billPaidDownloadBtn.setTag(certPdfUrl);

                        }

                    }

                } catch (Exception ex) {
                    // Nothing
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map r) {
                loadingDialog.dismiss();
            }
        });
    }

    // Downloads pdf
    public final void downloadPdf(String url, final String fileName) {
        // The reply's fileName is resolved under getFilesDir(), so the handler expects the PDF to
        // be stored there by the time onPostExecute runs.
        loadingDialog.show();
        final String access_token = globalVariable.getStringPreference("access_token", BillInfoRecordDetailV3Activity.this);
        final String requestUrl = "api/mybill/pdf/ebpps";

        Map p = new HashMap();
        p.put("downloadUrl", url);
        p.put("fileName", fileName);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", requestUrl, access_token, p, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map r) {
                // Get local file name from response
                try {
                    if (((int) r.get("code") == 1)) {
                        String fileNameTmp = r.get("fileName").toString();
                        // Open PDF
                        String filePath = getFilesDir().getAbsolutePath() + File.separator + fileNameTmp;
                        File file = new File(filePath);
                        // The authority is the package name plus ".fileprovider" and must match a
                        // provider declared in the manifest. Otherwise getUriForFile throws and
                        // the catch shows the generic error.
                        Uri uri = FileProvider.getUriForFile(BillInfoRecordDetailV3Activity.this, (BillInfoRecordDetailV3Activity.this.getPackageName()) + ".fileprovider", file);

                        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);

                        // setFlags replaces any earlier flags, so NEW_TASK goes first and the read
                        // grant is added afterwards with addFlags so it is kept.
                        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Lets the receiving PDF viewer read the content URI, which it could
                            // not open otherwise.
                            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        openFileIntent.setDataAndType(uri, "application/pdf");

                        startActivity(openFileIntent);

                    } else {
                        // A code other than 1 shows the server's message. A missing message throws
                        // and falls through to the generic error dialog.
                        globalVariable.showSimpleErrorDialog(BillInfoRecordDetailV3Activity.this, r.get("message").toString());
                    }
                } catch (Exception ex) {
                    // Besides missing response fields, this also catches startActivity failing
                    // when no installed app can view PDFs.
                    Log.e(getLogTag(), Log.getStackTraceString(ex));

                    globalVariable.showSimpleErrorDialog(BillInfoRecordDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map r) {
                loadingDialog.dismiss();
            }
        });

    }

    /**
     * Keys read with toString() (issueYM, ctrClassType, billFromAndToDate, totalKwh, collName,
     * collDate, totalCharge, billFormula) must be present or a NullPointerException is thrown.
     * Keys read with String.valueOf instead show the text "null" when absent.
     */
    public final void fillBillFields(){
        // 發單年月
        fee1Text.setText(dataMap.get("issueYM").toString());
        // 契約類別
        fee2Text.setText(dataMap.get("ctrClassType").toString());
        // 帳單起迄
        fee3Text.setText(dataMap.get("billFromAndToDate").toString());
        // 本期度數
        fee4Text.setText(dataMap.get("totalKwh").toString() + "度");
        // 銷帳單位
        String collName = dataMap.get("collName").toString();
        fee5NameText.setText(collName);
        // 應繳日
        String collDate = dataMap.get("collDate").toString();
        fee5Text.setText(InputValidator.formatDate(collDate));
        // 應繳總金額
        fee6Text.setText(dataMap.get("totalCharge").toString() + "元");
        // 銷帳編號
        fee61Text.setText(String.valueOf(dataMap.get("outageId")));
        // 繳費方式
        fee7Text.setText(String.valueOf(dataMap.get("payMethod")));
        // 平均電價
        fee8Text.setText(String.valueOf(dataMap.get("avgPrice")));
        // 本期抄表日(本期起日)
        String curReadMtrDate = String.valueOf(dataMap.get("curReadMtrDate"));
        day1Text.setText(InputValidator.formatDate(curReadMtrDate));
        // 下次抄表日(本期迄日)
        String nextReadMtrDate = String.valueOf(dataMap.get("nextReadMtrDate"));
        day2Text.setText(InputValidator.formatDate(nextReadMtrDate));

        //為繳狀態=C：未繳費
        if ("C".equals(String.valueOf(dataMap.get("hasPaid")))) {
            // Only hasPaid "C" reveals the zone holding payMethod; any other value, including a
            // missing one rendered as "null", hides it.
            fee7Zone.setVisibility(View.VISIBLE);
        } else {
            fee7Zone.setVisibility(View.GONE);
        }

        // 流動電費公式
        String billFormula = dataMap.get("billFormula").toString();

        /********** 建立新的frame >>>>>>>>> **********/
        // 移除所有child view
        billLayout.removeAllViews();

        // 費用項目 (名稱:金額)
        floatFields = (ArrayList) dataMap.get("floatFields");

        // billLayout was cleared above, so calling this method again rebuilds the rows instead of
        // duplicating them. Rows are added in the order of floatFields.
        for (Object objFloat : floatFields) {
            String strFloat = (String) objFloat;

            View newView = LayoutInflater.from(this).inflate(R.layout.layout_bill_record_detail_float_item_v3, null);

            // Only the first two parts of the split are used. "流動電費:850" gives name 流動電費 and
            // amount 850; an entry with no colon throws ArrayIndexOutOfBoundsException, and text
            // after a second colon is dropped.
            String feeNameText = strFloat.split(":")[0];
            String feeFeeText = strFloat.split(":")[1];

            TextView nameText = (TextView) newView.findViewById(R.id.name_text);
            nameText.setText(feeNameText);

            TextView feeText = (TextView) newView.findViewById(R.id.fee_text);
            feeText.setText(feeFeeText);


            // All three branches add the row and differ only in extra styling. The 流動電費 row also
            // shows the formula line when billFormula is non-empty.
            if (feeNameText.equals("流動電費")) {

                billLayout.addView(newView);
                // 流動電費公式
                if (!"".equals(billFormula)) {
                    TextView formulaText = (TextView) newView.findViewById(R.id.formula_text);
                    formulaText.setText("流動電費公式 " + billFormula);
                    formulaText.setVisibility(View.VISIBLE);
                }
            } else if (feeNameText.equals("應繳總金額")) {
                // The total row gets a visible divider and larger text: 18sp for the name and 24sp
                // for the amount.
                newView.findViewById(R.id.line).setVisibility(View.VISIBLE);

                nameText.setTextColor(getResources().getColor(R.color.text_black));
                feeText.setTextColor(getResources().getColor(R.color.text_dark));

                nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                feeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

                billLayout.addView(newView);
            } else {
                billLayout.addView(newView);
            }
        }
        /********** <<<<<<<<< 建立新的frame **********/

    }

    // Open webPage with webView
    public void openWebPage(String title, String url) {
        // ApplyLinkWebV3Activity receives mainTitle, title and url through these extras; mainTitle
        // is a fixed string here.
        Bundle bundle = new Bundle();
        bundle.putString("mainTitle", "帳單歷史資訊");
        bundle.putString("title", title);
        bundle.putString("url", url);

        // Activity transfer
        Intent intent = new Intent(BillInfoRecordDetailV3Activity.this, ApplyLinkWebV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
