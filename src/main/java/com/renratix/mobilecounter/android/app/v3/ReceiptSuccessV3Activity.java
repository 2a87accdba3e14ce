/*
 * Shows the outcome of one payment order and the follow-up actions on it. onCreate posts the order
 * number to the pay-result endpoint. The reply fills the header and amounts and adds one inflated
 * row per fee detail. For a paid moving-settlement item in a trial flow, it asks the server to
 * build a payment certificate, and the certificate button then opens that certificate's PDF.
 * Leaving the screen, by back press or the back button, first asks for a random questionnaire,
 * then either shows it or closes the registered dialog activities.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.google.zxing.BarcodeFormat;

public class ReceiptSuccessV3Activity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "ReceiptSuccessV3Activity";
    public static String getTag() {
        return TAG;
    }
    /**
     * Becomes true only when createPayCert succeeds and needPayCert is "Y". It is reset at the
     * start of every createPayCert, so a certificate click during a pending build starts a new
     * build with download requested.
     */
    public boolean certReady = false;
    /**
     * Carrier number of the last settlement row rendered, reused when the certificate button has
     * to rebuild the certificate.
     */
    public String pendingCode = "", carrierNo = "";

    /**
     * Fee rows from the pay-result reply; requestPayResult assigns it before showPayResult, which
     * iterates it without a null check.
     */
    public ArrayList details;
    /**
     * Both stay null until showPayResult renders a paid settlement row in a trial flow, yet
     * createPayCert and downloadPayCert read keys from them directly.
     */
    public HashMap receiptData, requestParams;
    public ImageView backBtn, successImage, failImage;
    public LinearLayout certBtn, billLayout;
    public TextView titleView, contentText1, contentText2, contentText3, contentText4, resultText,
            errorMsgText;
    /**
     * One progress dialog shared by all requests; each handler dismisses it on a normal reply and
     * on login timeout.
     */
    public Dialog progressDialog;
    public GlobalVariable globalVariable50;
    public int mainMode;
    public Bundle extras;

    /**
     * Builds a non-cancelable centered dialog from the questionnaire map. Its subject and
     * description keys must be present, since toString is called on them. Either button closes the
     * dialog and then finishes every registered dialog activity.
     */
    private void showQuestionnaireDialog(HashMap dataMap){
        GlobalVariable t = (GlobalVariable) getApplicationContext();
        final Dialog dialog = new Dialog(ReceiptSuccessV3Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.gravity = Gravity.CENTER;
        window.setAttributes(windowLayoutParams);

        // Width is the display width minus dpToPx(40). For example, if dpToPx returns 120 on a
        // 1080 px screen, the dialog is 960 px wide.
        window.setLayout(GlobalVariable.getDisplayWidth(ReceiptSuccessV3Activity.this)-t.dpToPx(ReceiptSuccessV3Activity.this,40f), ViewGroup.LayoutParams.WRAP_CONTENT);


        TextView title1 = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3 = (TextView) dialog.findViewById(R.id.title3_textView);
        title1.setText(dataMap.get("subject").toString());
        title3.setText((dataMap.get("description").toString()));


        TextView sendText = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        LinearLayout sendBtn = (LinearLayout) dialog.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                // The whole map travels as a Serializable under "dataMap", and each entry is also
                // copied as a string extra; any null value would throw in toString here.
                bundle.putSerializable("dataMap", dataMap);

                Intent intent = new Intent(ReceiptSuccessV3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(bundle);
                for(Object key:dataMap.keySet()) {
                    intent.putExtra(key.toString(),dataMap.get(key).toString());
                }
                startActivity(intent);
                // Runs after startActivity, so the questionnaire screen is launched before the
                // activities in the dialog list are finished.
                t.finishDialogActivities();

            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                t.finishDialogActivities();
            }
        });


        dialog.show();

    }

    private void initViews() {
        // Kept as a field because onClick, createPayCert, requestPayResult and showPayResult all
        // read orderNo, type, data or params from it.
        extras = getIntent().getExtras();
        billLayout = (LinearLayout) findViewById(R.id.bill_layout);
        titleView = (TextView) findViewById(R.id.title_textView);
        contentText1 = (TextView) findViewById(R.id.content_text1);
        contentText2 = (TextView) findViewById(R.id.content_text2);
        contentText3 = (TextView) findViewById(R.id.content_text3);
        contentText4 = (TextView) findViewById(R.id.content_text4);
        resultText = (TextView) findViewById(R.id.content_text5);
        errorMsgText = (TextView) findViewById(R.id.errorMsg_textView);
        SpannableStringBuilder spannableString = new SpannableStringBuilder()
                .append("提醒您!此筆交易結果待繳費平台回應，請勿重新操作，交易成功將推播通知。");
        // Span indices 18 to 24 (end exclusive) colour the six characters 請勿重新操作 red.
        // showPayResult later replaces this text with the server's msg.
        spannableString.setSpan(new ForegroundColorSpan(Color.RED),18,24,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable spanText = new SpannableString(spannableString);
        errorMsgText.setText(spanText);

        successImage = (ImageView) findViewById(R.id.receipt_success_image);
        failImage = (ImageView) findViewById(R.id.receipt_fail_image);

        // 初始化按鈕
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
    }

    /**
     * 下載PAY執行檔
     */
    private void downloadPayCert(){
        // Expects receiptData to hold applNo and custNo, which only exist after the settlement
        // branch of showPayResult has run.
        progressDialog.show();
        final HashMap<String,String> params = new HashMap<>();
        params.put("applNo", receiptData.get("applNo").toString());
        params.put("customNo",receiptData.get("custNo").toString());

        RequestTask apiReq = new RequestTask();

        apiReq.execute("POST","applyCase/getPayCert",
                globalVariable50.getStringPreference("access_token", ReceiptSuccessV3Activity.this),
                params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    int code2 = (Integer)result.get("code");
                    if(code2 != 1){
                        globalVariable50.showSimpleErrorDialog(ReceiptSuccessV3Activity.this, result.get("message").toString());
                    }else{

                        // The viewer opens files/<applNo>.pdf in app-private storage, e.g. applNo
                        // "A123" gives ".../files/A123.pdf"; this method does not write that file
                        // itself.
                        String localPath = getFilesDir().getAbsolutePath()+ File.separator+params.get("applNo")+".pdf";
                        File pdfFile = new File( localPath );
                        // Private files must be exposed as a content URI through the FileProvider
                        // authority "<package>.fileprovider"; a file URI could not be shared with
                        // the viewer.
                        Uri notifyUri = FileProvider.getUriForFile(ReceiptSuccessV3Activity.this, getPackageName() + ".fileprovider",pdfFile);
                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the PDF viewer start as its own task.
                        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The read grant is added on every release, since the URI handed to the
                        // viewer is always a content URI and needs a grant to be opened.
                        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        pdfIntent.setDataAndType( notifyUri, "application/pdf");
                        startActivity(pdfIntent);
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable50.showSimpleErrorDialog(ReceiptSuccessV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Placed after the try/catch so the progress dialog closes on a server error, a
                // success and an exception alike.
                progressDialog.dismiss();
            }

            // On login timeout only the progress dialog is closed; no error dialog is shown here.
            @Override
            public void loginTimeOut(Map error) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 請求問卷
     */
    private void requestRandomQuestionnaire(){
        progressDialog.show();
        // Sent empty; the endpoint path alone selects the questionnaire.
        final HashMap<String,String> params = new HashMap<>();

        RequestTask apiReq = new RequestTask();

        apiReq.execute("POST","/questionnaire/random/1",
                globalVariable50.getStringPreference("access_token", ReceiptSuccessV3Activity.this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        // Dismissed before parsing so that the questionnaire dialog or the
                        // finishing activities do not appear under a spinner.
                        progressDialog.dismiss();
                        try {
                            int code2 = (Integer)result.get("code");
                            if(code2 != 1){
                                globalVariable50.finishDialogActivities();
                            }else{
                                getTag();
                                Objects.toString(result.get("data"));
                                // An empty-string data field means no questionnaire is available,
                                // so the screen simply closes along with the other dialog
                                // activities.
                                if("".equals(result.get("data"))){
                                    globalVariable50.finishDialogActivities();
                                }else{
                                    // Any other data is cast to a map and shown as a
                                    // questionnaire; if the cast fails, the catch below still
                                    // closes the activities.
                                    HashMap dataMap = (HashMap)result.get("data");
                                    showQuestionnaireOn(ReceiptSuccessV3Activity.this, dataMap);
                                }

                            }
                        } catch (Exception e) {
                            // A failed parse also leaves the screen, so the user can always get
                            // past the back press.
                            globalVariable50.finishDialogActivities();
                            getTag();
                            Log.getStackTraceString(e);
                        }

                    }

                    @Override
                    public void loginTimeOut(Map error) {
                        progressDialog.dismiss();

                    }
                });
    }



    /**
     * 顯示載具條碼
     */
    public void showCarrierBarcodeDialog(String code1, String code2, String code3) {
        // 自定義Dialog
        final Dialog customDialog = new Dialog(ReceiptSuccessV3Activity.this, R.style.selectorDialog);
        // The dialog cannot be dismissed by tapping outside; only the close and invoice buttons
        // end it.
        customDialog.setCancelable(false); // 不可取消Dialog
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // 隱藏Title
        customDialog.setContentView(R.layout.layout_carrierno_barcode_dialog_v3);  // 套用layout

        // 控制項
        LinearLayout closeBtn = (LinearLayout) customDialog.findViewById(R.id.close_btn);
        LinearLayout invoiceBtn = (LinearLayout) customDialog.findViewById(R.id.invoice_btn);
        TextView titleText = (TextView) customDialog.findViewById(R.id.title);
        TextView barcodeText1 = (TextView) customDialog.findViewById(R.id.barcode1_textView);
        // Each label shows the code above a caption naming its part: carrier type (6), period plus
        // serial (5+10), and check code (15).
        barcodeText1.setText(code1 + "\n載具類別(6位)");
        TextView barcodeText2 = (TextView) customDialog.findViewById(R.id.barcode2_textView);
        barcodeText2.setText(code2 + "\n年期別(5位)載具流水號(10位)");
        TextView barcodeText3 = (TextView) customDialog.findViewById(R.id.barcode3_textView);
        barcodeText3.setText(code3 + "\n檢核碼(15位)");

        ImageView barcodeImage1 = (ImageView) customDialog.findViewById(R.id.barcode1_image);
        ImageView barcodeImage2 = (ImageView) customDialog.findViewById(R.id.barcode2_image);
        ImageView barcodeImage3 =  (ImageView) customDialog.findViewById(R.id.barcode3_image);
        // All three codes are drawn as CODE_128 bitmaps 50 dp high, the first 130 dp wide and the
        // longer two 250 dp wide.
        barcodeImage1.setImageBitmap(globalVariable50.createQrCodeBitmap(code1, BarcodeFormat.CODE_128, globalVariable50.dpToPx(ReceiptSuccessV3Activity.this,130), globalVariable50.dpToPx(ReceiptSuccessV3Activity.this,50)));
        barcodeImage2.setImageBitmap(globalVariable50.createQrCodeBitmap(code2, BarcodeFormat.CODE_128, globalVariable50.dpToPx(ReceiptSuccessV3Activity.this,250), globalVariable50.dpToPx(ReceiptSuccessV3Activity.this,50)));
        barcodeImage3.setImageBitmap(globalVariable50.createQrCodeBitmap(code3, BarcodeFormat.CODE_128, globalVariable50.dpToPx(ReceiptSuccessV3Activity.this,250), globalVariable50.dpToPx(ReceiptSuccessV3Activity.this,50)));

        closeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                customDialog.dismiss();
            }
        });
        // 顯示Dialog
        customDialog.show();

        invoiceBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closes the dialog before opening the carrier-linking web page with code2 and
                // code3 as extras.
                customDialog.dismiss();
                startActivity(new Intent(ReceiptSuccessV3Activity.this, WebActivity.class)
                        .putExtra("title","載具歸戶")
                        .putExtra("code2",code2)
                        .putExtra("code3",code3)
                        .putExtra("url","https://einvoice.utility.example/einvoice/post1")
                );
            }
        });

        // 顯示Dialog
        customDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Back press does not finish directly; leaving depends on the questionnaire reply handled
        // in requestRandomQuestionnaire.
        requestRandomQuestionnaire();
    }
    @Override
    public void onClick(View v) {


        String type = extras.getString("type"); // 判斷是否載具試算
        switch (v.getId()) {
            // 選單
            case R.id.back_btn:
                requestRandomQuestionnaire();
                break;

            // The certificate button is wired up only in the settlement branch of showPayResult.
            case R.id.cert_btn:
                // If the certificate is already built, its PDF is opened at once.
                if(certReady){
                    downloadPayCert();
                    break;
                }
                // Otherwise the certificate is built again with download requested, which opens it
                // on success. Control then falls into default, which does nothing further.
                createPayCert(carrierNo,true);

            default:
                break;

        }
    }

    /**
     * The static helpers let the anonymous request handlers reach this instance's private and
     * final methods through an explicit reference.
     */
    public static void callDownloadPayCert(ReceiptSuccessV3Activity that){
        that.downloadPayCert();
    }

    public static void showPayResultOn(ReceiptSuccessV3Activity that,HashMap data){
        that.showPayResult(data);
    }

    public static void showQuestionnaireOn(ReceiptSuccessV3Activity that,HashMap data){
        that.showQuestionnaireDialog(data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_success_v3);
        // The application object supplies preferences, dialogs, barcode rendering and the shared
        // activity list used throughout.
        globalVariable50 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable50.createProgressDialog(this, progressDialog);
        mainMode = globalVariable50.screenWidth;
        initViews();
        // initViews must run first, because requestPayResult reads extras and the result handler
        // writes into the views it binds.
        requestPayResult();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as current and adds it to the list that finishDialogActivities
        // closes.
        globalVariable50.activityContext = this;
        globalVariable50.dialogActivities.add(this);
    }


    /**
     * 產生pay 執行檔
     */
    public final void createPayCert(String serCode,boolean doDownload){
        // Clearing the flag first means a click during this request is handled as "not ready" and
        // starts another build with download requested.
        certReady = false;
        final HashMap<String,String> params = new HashMap<>();
        params.put("orderNo",extras.getString("orderNo"));
        params.put("applNo",receiptData.get("applNo").toString());
        params.put("customNo", receiptData.get("custNo").toString());
        params.put("needPayCert",receiptData.get("needPayCert").toString()); // 是否需要拿pay執行檔[N/Y]
        params.put("carrierType",requestParams.get("carrierType").toString());
        params.put("carrierNo",requestParams.get("carrierNo").toString());
        // Carrier type "0" sends the caller's serCode, here the row's carrier number, in place of
        // the stored carrierNo.
        if(requestParams.get("carrierType").toString().equals("0")){
            params.put("carrierNo",serCode);
        }
            // The server expects employerId, which is taken from the "bussinessId" key of the
            // stored request parameters.
            params.put("employerId",requestParams.get("bussinessId").toString());
        params.toString();
        progressDialog.show();
        RequestTask apiReq = new RequestTask();

        apiReq.execute("POST","applyCase/createPayCert",
                globalVariable50.getStringPreference("access_token", ReceiptSuccessV3Activity.this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        progressDialog.dismiss();
                        try {
                            int code2 = (Integer)result.get("code");
                            if(code2 != 1){
                                globalVariable50.showSimpleErrorDialog(ReceiptSuccessV3Activity.this, result.get("message").toString());
                            }else{
                                HashMap data  = (HashMap)result.get("data");

                                // A certificate is marked ready only when needPayCert is "Y"; for
                                // "N" a successful reply changes nothing visible.
                                if(receiptData.get("needPayCert").toString().equals("Y")){
                                    certReady = true;
                                    // The automatic call from showPayResult passes false and only
                                    // shows a prompt; a button click passes true and opens the
                                    // PDF.
                                    if(doDownload){
                                        callDownloadPayCert(ReceiptSuccessV3Activity.this);
                                    }else{
                                        globalVariable50.showSimpleErrorDialog(ReceiptSuccessV3Activity.this, "您可立即下載繳費憑證");
                                    }
                                }

                            }
                        } catch (Exception e) {
                            globalVariable50.showSimpleErrorDialog(ReceiptSuccessV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));

                      }
                    }

                    @Override
                    public void loginTimeOut(Map error) {
                        progressDialog.dismiss();
                    }
                });
    }
    /**
     * pay result
     */
    public final void requestPayResult(){
        HashMap<String,String> params = new HashMap<>();
        // The phone number is read through the app's encrypted preference helper and sent with the
        // Android ID and the order number.
        final String phoneNo = globalVariable50.getEncryptedPreference("mmMyKey",this,true);
        params.put("phoneNo",phoneNo);
        params.put("deviceId",globalVariable50.getAndroidId());
        params.put("orderNo",extras.getString("orderNo"));

        progressDialog.show();

        RequestTask apiReq = new RequestTask();
        apiReq.execute("POST","api/pay/result",
                globalVariable50.getStringPreference("access_token", ReceiptSuccessV3Activity.this),
                params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                progressDialog.dismiss();
                try {
                    int code = (Integer)result.get("code");
                    if(code != 1){
                        globalVariable50.showSimpleErrorDialog(ReceiptSuccessV3Activity.this, result.get("message").toString());
                    }else{
                        HashMap data  = (HashMap)result.get("data");
                        if((Boolean)data.get("paid")){
                        }else{

                        }
                        // Stored before showPayResult runs, since that method iterates the field
                        // rather than reading details from data.
                        details = (ArrayList) data.get("details");
                        showPayResultOn(ReceiptSuccessV3Activity.this,data);
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable50.showSimpleErrorDialog(ReceiptSuccessV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));

                }
            }

            @Override
            public void loginTimeOut(Map error) {
                progressDialog.dismiss();
            }
        });
    }


    public final void showPayResult(HashMap data){
        // Throws if paid is missing; the caller's catch then shows the generic error dialog.
        boolean paid = (Boolean) data.get("paid");
        titleView.setText(paid?"付款成功":"付款失敗");
        resultText.setText(paid?"成功":"失敗");
        // A payResultText from the server replaces the default 成功/失敗 text. An empty payResultText
        // also blanks the title.
        if(data.containsKey("payResultText")){
            resultText.setText(data.get("payResultText").toString());
            if("".equals(data.get("payResultText").toString())){
                titleView.setText("");
            }
        }
        // Black marks success and the watermelon colour marks failure; the success and fail images
        // and the error message follow the same flag.
        resultText.setTextColor(getResources().getColor(paid?R.color.Black:R.color.text_watermelon_v3));
        successImage.setVisibility(paid?View.VISIBLE:View.GONE);
        failImage.setVisibility(paid?View.GONE:View.VISIBLE);
        errorMsgText.setVisibility(paid?View.GONE:View.VISIBLE);
        // Replaces the red reminder from initViews; the server msg is visible only when payment
        // failed.
        errorMsgText.setText(data.get("msg").toString());
        if(!paid){
            errorMsgText.setTextColor(Color.RED);
            errorMsgText.setTypeface(null, Typeface.BOLD);
        }
        contentText1.setText(data.get("orderNo").toString());
        contentText2.setText(data.get("amount").toString());
        contentText3.setText(data.get("cardNo").toString());
        contentText4.setText(data.get("address").toString());

        // Clears earlier rows so that a repeated result does not duplicate them.
        billLayout.removeAllViews();
        for(Object item:details) {
            Map detail = (Map) item;
            //add rows into layout
            View v = LayoutInflater.from(ReceiptSuccessV3Activity.this).inflate(R.layout.layout_payment_result_list_v3, null);
            ((TextView) v.findViewById(R.id.fee1_text)).setText(detail.get("item").toString());
            ((TextView) v.findViewById(R.id.fee2_text)).setText(detail.get("amountText").toString()+"元");
            TextView fee3Text = (TextView) v.findViewById(R.id.fee3_text);
            fee3Text.setText(detail.get("carrierNo").toString());
            ImageView fee3Image =  (ImageView) v.findViewById(R.id.fee3_image);

            // A 30-character carrier number is shown as the label 載具號碼 with an icon, and tapping
            // it opens the three-part barcode dialog built from bar1 to bar3.
            if(detail.get("carrierNo").toString().length() ==30){
                fee3Image.setVisibility(View.VISIBLE);
                fee3Text.setText("載具號碼");
                /// 載具歸戶
                fee3Text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCarrierBarcodeDialog(detail.get("bar1").toString(), detail.get("bar2").toString(), detail.get("bar3").toString());
                    }
                });
            }else{
                fee3Image.setVisibility(View.GONE);
                // An 8-character value containing "/" is labelled a mobile barcode, e.g.
                // "/ABC1234" becomes "手機條碼 /ABC1234". Any other value is labelled a donation code.
                if(detail.get("carrierNo").toString().length()==8&&detail.get("carrierNo").toString().contains("/")){
                    fee3Text.setText("手機條碼 "+detail.get("carrierNo").toString());
                }else{
                    fee3Text.setText("捐贈碼 "+detail.get("carrierNo").toString());
                }

            }
            LinearLayout info3Zone =  v.findViewById(R.id.info3_zone);
            // The invoice-carrier zone of each row is shown only for a paid order.
            info3Zone.setVisibility(paid?View.VISIBLE:View.GONE);
            // The certificate path applies only to a paid row whose item contains 搬家結算 when type
            // is "trial" or "trial-case".
            if(paid&&detail.get("item").toString().contains("搬家結算")&&("trial".equals(extras.getString("type"))||"trial-case".equals(extras.getString("type")))){
                certBtn = (LinearLayout) findViewById(R.id.cert_btn);
                certBtn.setOnClickListener(this);
                // receiptData and requestParams are first loaded here, from the Serializable
                // extras "data" and "params".
                receiptData = (HashMap)  extras.getSerializable("data");
                requestParams = (HashMap)  extras.getSerializable("params");
                if(receiptData.get("needPayCert").toString().equals("Y")){
                    certBtn.setVisibility(View.VISIBLE);
                }
                carrierNo = detail.get("carrierNo").toString();
                // Builds the certificate without download; with several matching rows, each one
                // triggers a request, and carrierNo keeps the last row's value.
                createPayCert(detail.get("carrierNo").toString(),false);

            }
            billLayout.addView(v);

        }



    }


}
