/*
 * Shows one moving-house settlement ("搬家結算") trial case and lets the user pay for it or download
 * its payment certificate. On creation the screen takes the case key from the intent's "dataMap"
 * extra, hides the result, payment and certificate areas, and posts applyCase/getTrialCase. The
 * response's data map is stored in the data field and drives every later step. setData fills the
 * views and chooses which areas show from readingType and status; for a paid case whose
 * certificate is still missing it posts applyCase/createPayCert. The payment button goes through a
 * notice dialog to doPay, which hands a summary map to PaymentMethodV2Activity, and the
 * certificate button posts applyCase/getPayCert and opens a PDF.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.media.ScreenSnippets;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CaseTrialDetailActivity extends BasicActivity implements View.OnClickListener{
    private static final String TAG = CaseTrialDetailActivity.class.getSimpleName();
    /**
     * Not read anywhere in this class.
     */
    public final static int defaultCode = 0;

    /**
     * Intent extras, captured in onCreate before declare runs, because declare reads the "dataMap"
     * entry from it.
     */
    public Bundle bundle;
    public GlobalVariable globalVariable;
    /**
     * One shared progress dialog. Each request shows it before posting, and each callback, whether
     * success, error or login timeout, dismisses it.
     */
    public Dialog progress_dialog;
    public ImageView back_btn;
    public LinearLayout payment_btn;

    //cert
    public LinearLayout cert_btn;

    /**
     * layout_case_trial_a holds the case details; result_zone is looked up inside it, while
     * payment_zone is looked up from the whole activity.
     */
    public LinearLayout layout_case_trial_a,payment_zone,result_zone;

    //custom info
    public TextView customNo_textView, custAddr_textView,custName_textView;

    /**
     * dataMap is the map passed in through the intent and only needs "applNo"; data is the
     * server's case record from getTrialCase and stays null until that call succeeds, so every
     * handler that reads it depends on the response having arrived.
     */
    public HashMap<String, Object> data,dataMap;

    /**
     * Binds the views and listeners, then starts the case request. It must run after
     * setContentView and after bundle is set, because it calls findViewById and reads bundle.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        // A missing "dataMap" extra leaves this null, and getTrialCase then fails with a
        // NullPointerException when it reads "applNo".
        dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");


        //title
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        payment_btn = (LinearLayout) findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);

        // result_zone is searched inside the case layout, so that layout has to be bound first.
        layout_case_trial_a = (LinearLayout) findViewById(R.id.layout_case_trial_a);
        result_zone = (LinearLayout) layout_case_trial_a.findViewById(R.id.result_zone);
        result_zone.setVisibility(View.GONE);

        payment_zone = (LinearLayout) findViewById(R.id.payment_zone);
        payment_zone.setVisibility(View.GONE);

        cert_btn = (LinearLayout) findViewById(R.id.cert_btn);
        cert_btn.setOnClickListener(this);

        // Both buttons start hidden; setData decides later, once the case status is known, whether
        // they appear.
        payment_btn.setVisibility(View.GONE);
        cert_btn.setVisibility(View.GONE);


        //call api
        getTrialCase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature is requested after super.onCreate but before setContentView; Android
        // rejects requestWindowFeature once content has been added.
        super.onCreate(savedInstanceState);
        //取消標題
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //取消狀態條
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_case_trial);

        // Taken before declare, which needs it to read the case key.
        bundle = getIntent().getExtras();

        declare();

        globalVariable.logFunctionEvent(this, "Y", "我的案件", "我的案件-案件資料");
    }

    /**
     * Routes the three registered buttons. back closes the screen, cert fetches and opens the
     * certificate, and payment shows the pre-payment notice.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.cert_btn) {
            getPayCert();
        } else if (id == R.id.payment_btn) {
            showPayAlert();
        }
    }

    /**
     * Shows a non-cancelable notice before payment. The dialog is chosen by the case's
     * "needPayCert" flag. In both branches, pressing OK dismisses the dialog and calls doPay, so
     * payment cannot start without acknowledging the notice.
     */
    public void showPayAlert() {

        // When a certificate is needed, the dialog shows two numbered paragraphs: how to get the
        // certificate after paying, and the reminder about cancelling direct debit.
        if (ScreenSnippets.textEquals(data, "needPayCert", "Y")) {
            AlertDialog dialog;
            dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2)
                    .create();
            dialog.setCancelable(false);
            dialog.show();

            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.layout_payment_trial_note_dialog, null);

            TextView note1_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog, view, R.id.note1_textView);

            TextView note2_textView = (TextView) view.findViewById(R.id.note2_textView);

            SpannableStringBuilder builder =  ScreenSnippets.newSpannableBuilder("信用卡、行動支付繳費完成可立即下載繳費憑證，" +
                    "條碼繳費於3個工作日後至我的案件，點選該案件後，便可下載繳費憑證。");

            OrderSpan span1 = new OrderSpan(1, ImageTool.dip2px(this, 10));
            // The OrderSpan covers characters 0 to 55 and carries number 1, with a 10dp value
            // converted to pixels for the current screen density.
            builder.setSpan(span1, 0, 55, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.RED);
            // Characters 13 to 21 of the first paragraph are shown in red.
            builder.setSpan(foregroundColorSpan1, 13, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString spannableString1 = new SpannableString(builder);
            note1_textView.setText(spannableString1);

            SpannableStringBuilder builder2 = new SpannableStringBuilder();
            builder2.append("提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可於【APP首頁右側快捷圓盤/申辦/取消代繳帳號】辦理。");

            OrderSpan span2 = new OrderSpan(2, ImageTool.dip2px(this, 10));
            // The second paragraph is marked with number 2, again using the 10dp value converted
            // to pixels.
            builder2.setSpan(span2, 0, 72, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.findOkButton(builder2, note2_textView, view, R.id.ok_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    doPay();
                }
            });

        } else {
            // Without the certificate requirement, only the direct-debit reminder is shown, with
            // characters 13 to 21 in red, as in the note dialog.
            SpannableStringBuilder builder = ScreenSnippets.newSpannableBuilder("提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可於【APP首頁右側快捷圓盤/申辦/取消代繳帳號】辦理");
            ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.RED);
            builder.setSpan(foregroundColorSpan1, 13, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString spannableString = new SpannableString(builder);

            AlertDialog dialog;
            dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2)
                    .create();
            dialog.setCancelable(false);
            dialog.show();
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.layout_new_error_dialog, null);
            TextView msg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog, view, R.id.msg_textView);

            msg_textView.setText(spannableString);
            LinearLayout ok_button = (LinearLayout) view.findViewById(R.id.ok_btn);
            ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    doPay();
                }
            });
        }
    }

    /**
     * Builds the payment summary from the loaded case and opens PaymentMethodV2Activity with it.
     * data must already be loaded, and "totalAmount", "unpaidFee", "amount", "applyDate" and
     * "readingType" must all be present, because they are read with toString directly.
     */
    public void doPay(){
        // Registers this activity in the shared dialogActivities list. The contains check keeps
        // repeated payment attempts from adding it twice.
        if (!globalVariable.dialogActivities.contains(this)) {
            globalVariable.dialogActivities.add(this);
        }

        // This local map shadows the field of the same name, so the intent's map is left
        // unchanged.
        HashMap<String, Object> dataMap = new HashMap<String, Object>();

        String totalAmountString = data.get("totalAmount").toString();
        String billAmtString = data.get("unpaidFee").toString();
        String movingHouseAmtString = data.get("amount").toString();

        // Each amount is parsed as a double and then truncated toward zero. For example, "1234.7"
        // becomes 1234 and "-1.5" becomes -1. A non-numeric string throws NumberFormatException
        // here.
        int totalAmount = Double.valueOf(totalAmountString).intValue();
        int billAmt = Double.valueOf(billAmtString).intValue();
        int movingHouseAmt = Double.valueOf(movingHouseAmtString).intValue();

        ApplyFormHelper.copyEntry(data, "customAddr", dataMap, "address");
        ApplyFormHelper.copyEntry(data, "customNo", dataMap, "custNo");
        // Slashes are stripped from the apply date, so "2020/01/05"-style text becomes "20200105".
        dataMap.put("fmDt", data.get("applyDate").toString().replaceAll("/", ""));
        // The item name is the fixed prefix followed by the raw readingType code, for example
        // "搬家結算2".
        dataMap.put("apitName", "搬家結算" + data.get("readingType").toString());
        dataMap.put("waitAmt", totalAmount);
        ApplyFormHelper.copyEntry(data, "customName", dataMap, "custName");
        ApplyFormHelper.copyEntry(data, "status", dataMap, "stepStatus");
        ApplyFormHelper.copyEntry(data, "applNo", dataMap, "applNo");
        ApplyFormHelper.copyEntry(data, "needPayCert", dataMap, "needPayCert");
        // The encrypted "mmMyKey" preference holds the phone key that getTrialCase also sends as
        // "phoneNo".
        dataMap.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        ApplyFormHelper.copyEntry(data, "nextReadingDate", dataMap, "nextReadingDate");
        // Flags the summary as a moving-house payment and sends the settlement amount and the
        // unpaid bill amount separately from the truncated total in "waitAmt".
        dataMap.put("movingHouse", true);
        dataMap.put("movingHouseAmt", movingHouseAmt);
        dataMap.put("billAmt", billAmt);
        ApplyFormHelper.copyEntry(data, "employerId", dataMap, "employerId");

        HashMap<String, Object> paymentInfo = (HashMap<String, Object>) data.get("paymentInfo");
        // A missing "overAgentDueDate" key defaults to false. When the key is present, its value
        // must be a Boolean, or the cast fails.
        startActivity(new Intent(this, PaymentMethodV2Activity.class)
                .putExtra("overAgentDueDate", data.containsKey("overAgentDueDate") ? (boolean) data.get("overAgentDueDate") : false)
                .putExtra("type", "trial-case")
                .putExtra("paymentInfo",paymentInfo)
                .putExtra("dataMap", dataMap));
    }

    /**
     * Posts the case key, phone key and device id to applyCase/getTrialCase. On code 1 it stores
     * the returned map and renders it; otherwise it shows the server message.
     */
    private void getTrialCase() {

        HashMap<String, Object> parm = ScreenSnippets.showThenNewParams(progress_dialog);

        String mobile_key = globalVariable.getEncryptedPreference("mmMyKey", this, true);
        parm.put("phoneNo", mobile_key);
        String deviceId = globalVariable.getAndroidId();
        parm.put("deviceId", deviceId);
        // Throws NullPointerException if the intent map has no "applNo".
        parm.put("applNo", dataMap.get("applNo").toString());

        new RequestTask().execute("POST",
                "applyCase/getTrialCase",
                globalVariable.getStringPreference("access_token", this),
                parm,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            // A null or non-Integer "code" fails here and falls through to the
                            // catch block, which shows the generic error.
                            if (((Integer) result.get("code")) == 1) {
                                data = (HashMap<String, Object>) result.get("data");
                                loadData(CaseTrialDetailActivity.this);
                            } else {
                                // The check runs on the string form of the data map, so any key or
                                // value containing "redMsg" matches. The map is then cast and its
                                // "redMsg" value is read.
                                if(result.get("data").toString().contains("redMsg")){
                                    String redMsg = ((HashMap<String, Object>)result.get("data")).get("redMsg").toString();
                                    String message = result.get("message").toString();
                                    // Finds where the highlighted phrase sits in the message. If
                                    // the phrase is absent, start is -1, setSpan throws, and the
                                    // catch block shows the generic error instead.
                                    int start = message.indexOf(redMsg);

                                    SpannableStringBuilder builder = new SpannableStringBuilder();
                                    //set text and color
                                    builder.append(message);
                                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                                    // Colors exactly the redMsg substring. For example, message
                                    // "ABCDEF" with redMsg "CD" gives start 2 and span 2 to 4.
                                    builder.setSpan(foregroundColorSpan, start, start + redMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    SpannableString spannableText = new SpannableString(builder);

                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CaseTrialDetailActivity.this);
                                    dialogBuilder.setCancelable(false);
                                    dialogBuilder.setMessage(spannableText);
                                    // The confirm button has an empty handler, so pressing it only
                                    // closes the dialog.
                                    dialogBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    dialogBuilder.show();

                                }else{
                                    globalVariable.showSimpleErrorDialog(CaseTrialDetailActivity.this, result.get("message").toString());
                                }
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(CaseTrialDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Runs after both the success path and the catch path, so the progress
                        // dialog always closes once a response is handled.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                });

    }

    /**
     * Requests the payment certificate for this case and, on code 1, opens a PDF named after the
     * application number in the app's files directory with an external viewer. data must be loaded
     * first; the cert button only becomes visible from setData or createPayCert, after the case
     * has arrived.
     */
    private void getPayCert() {

        HashMap<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);

        ApplyFormHelper.copyEntry(dataMap, "applNo", params, "applNo");
        params.put("customNo", data.get("customNo").toString());

        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "applyCase/getPayCert",
                globalVariable.getStringPreference("access_token", CaseTrialDetailActivity.this),
                params, getApplicationContext(), new RequestTaskHandler() {

                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            if (((int) result.get("code")) != 1) {
                                globalVariable.showSimpleErrorDialog(CaseTrialDetailActivity.this, result.get("message").toString());
                            } else {
                                // This method writes nothing to this path itself; it only builds
                                // the path the viewer is given, for example <filesDir>/A123.pdf
                                // for applNo "A123".
                                String filepath = CaseTrialDetailActivity.this.getFilesDir().getAbsolutePath() + File.separator + params.get("applNo") + ".pdf";
                                File filePath = new File(filepath);
                                // The authority must match a FileProvider declared as package name
                                // plus ".fileprovider". If the files directory is not covered by
                                // its paths, getUriForFile throws and the catch block shows the
                                // generic error.
                                Uri uri = FileProvider.getUriForFile(CaseTrialDetailActivity.this, getPackageName() + ".fileprovider", filePath);
                                // FLAG_ACTIVITY_NEW_TASK starts the viewer as its own task rather
                                // than stacking it in this one.
                                Intent intent = new Intent(Intent.ACTION_VIEW)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The viewer app needs a temporary read grant for the content
                                // URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(uri, "application/pdf");
                                startActivity(intent);

                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(CaseTrialDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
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
     * Asks the server to generate the payment certificate. It is called only from setData, for a
     * paid case with needPayCert "Y" and payCert "N". On success it reveals the cert button and
     * shows the server's message from the response data.
     */
    private void createPayCert() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        ApplyFormHelper.copyEntry(data, "orderNo", params, "orderNo");
        ApplyFormHelper.copyEntry(data, "applNo", params, "applNo");
        ApplyFormHelper.copyEntry(data, "customNo", params, "customNo");
        ApplyFormHelper.copyEntry(data, "needPayCert", params, "needPayCert");
        ApplyFormHelper.copyEntry(data, "carrierType", params, "carrierType");
        // The case's "carrierCode" is sent under the key "carrierNo"; every other copied entry
        // keeps its name.
        ApplyFormHelper.copyEntry(data, "carrierCode", params, "carrierNo");
        // Read directly, so a missing "employerId" throws NullPointerException before the request
        // is sent.
        params.put("employerId", data.get("employerId").toString());
        params.toString();

        RequestTask requestTask = ScreenSnippets.showThenNewRequest(progress_dialog);
        requestTask.execute("POST", "applyCase/createPayCert",
                globalVariable.getStringPreference("access_token", CaseTrialDetailActivity.this),
                params, getApplicationContext(), new RequestTaskHandler() {

                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            // A non-1 code produces no dialog here; the progress dialog is simply
                            // dismissed.
                            if (((int) result.get("code")) == 1) {
                                HashMap<String, Object> response_data = (HashMap<String, Object>) result.get("data");
                                // This is checked again against the current data, so the button
                                // only appears if the case still requires a certificate.
                                if(data.get("needPayCert").toString().equals("Y")) {
                                    cert_btn.setVisibility(View.VISIBLE);
                                    globalVariable.showSimpleErrorDialog(CaseTrialDetailActivity.this, response_data.get("message").toString());
                                }
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(CaseTrialDetailActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                }
        );
    }

    /**
     * A static entry point that the getTrialCase callback uses to render the case on a given
     * activity instance.
     */
    public static void loadData(CaseTrialDetailActivity instance) {
        instance.setData();
    }

    /**
     * Renders the loaded case. It fills the customer block, sets the reading-method rows from
     * readingType, chooses zones and buttons from status, and finally hides payment when
     * "ableToPay" is false. Every key it reads directly with toString must be present in data.
     */
    private void setData() {

        TextView period_textView,payDeadline_textView;
        TextView applNo_textView, applyDate_textView, readingDate_textView, finalMeter_textView,
                status_textView, totalAmount_textView, payStatus_textView;

        TextView finalFee_textView,shareFee_textView,basFee_textView,amount_textView,unpaidFee_textView,moveTotalAmount_textView;

        //custom info
        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        //custom info
        customNo_textView.setText(InputValidator.formatBarcode(data.get("customNo").toString()));
        ScreenSnippets.setTextFromMap(data,"customName",custName_textView);
        // The customer name and address are shown masked, not in full.
        globalVariable.maskMiddleTextView(custName_textView);
        ScreenSnippets.setTextFromMap(data,"customAddr",custAddr_textView);
        globalVariable.maskTextView(custAddr_textView);

        String readingType = data.get("readingType").toString();
        String needPayCert = data.get("needPayCert").toString();
        String payCert = data.get("payCert").toString();
        String _payStatus_s = data.get("status").toString();

        applNo_textView = (TextView) layout_case_trial_a.findViewById(R.id.applNo_textView);
        applyDate_textView = (TextView) layout_case_trial_a.findViewById(R.id.applyDate_textView);
        TextView title_text1 = (TextView) layout_case_trial_a.findViewById(R.id.content_text1);
        readingDate_textView = (TextView) layout_case_trial_a.findViewById(R.id.content_text2);
        TextView title_text2 = (TextView) layout_case_trial_a.findViewById(R.id.title_text2);

        LinearLayout otherIndex_btn = (LinearLayout) layout_case_trial_a.findViewById(R.id.otherIndex_btn);

        // Captured for the dialog listener. It is read once per render, so the dialog uses the
        // list from the latest response.
        final ArrayList<Map<String, Object>> meterNumberList = (ArrayList<Map<String, Object>>) data.get("meterNumberList");

        otherIndex_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIndex(meterNumberList);
            }
        });

        // Reading type codes "1", "2", "3" and "5" each fill the header rows differently. Any
        // other code leaves those rows as the layout defines them.
        if("2".equals(readingType)){
            layout_case_trial_a.setVisibility(View.VISIBLE);

            applNo_textView.setText(data.get("applNo").toString());
            String _gettext = "受理申請日期 " + data.get("applyDate").toString();
            applyDate_textView.setText(_gettext);
            ScreenSnippets.setTextFromMap(data,"readingDate",readingDate_textView);


        } else if("5".equals(readingType)){

            // Looked up but not used in this branch; the unbilled-kWh row is filled later, in the
            // "待繳費" branch.
            TextView info2_textView = (TextView) layout_case_trial_a.findViewById(R.id.unbilledKwh_textView);

            applNo_textView.setText(data.get("applNo").toString());
            String _gettext = "受理申請日期 " + data.get("applyDate").toString();
            applyDate_textView.setText(_gettext);
            title_text1.setText("AMI自動抄表");
            ScreenSnippets.setTextFromMap(data,"readingDate",readingDate_textView);

        } else if("3".equals(readingType)){
            // Type "3" fills the number and date straight from the map, without the "受理申請日期 "
            // prefix the other types add.
            ScreenSnippets.setTextFromMap(data,"applNo",applNo_textView);
            ScreenSnippets.setTextFromMap(data,"applyDate",applyDate_textView);
            title_text1.setText("上傳電表照片");
            ScreenSnippets.setTextFromMap(data,"readingDate",readingDate_textView);

        } else if("1".equals(readingType)){
            // Type "1" shows the requested reading date with a half-day label: reserveTime "1"
            // appends 上午, and any other value appends 下午.
            String reserveDate = InputValidator.formatDate(data.get("reserveDate").toString());
            String reserveTime = data.get("reserveTime").toString();
            if(reserveTime.equals("1")){
                reserveDate += " 上午";
            } else {
                reserveDate += " 下午";
            }

            applNo_textView.setText(data.get("applNo").toString());
            String _gettext = "受理申請日期 " + data.get("applyDate").toString();
            applyDate_textView.setText(_gettext);
            title_text1.setText("台電專人抄表");
            readingDate_textView.setText(reserveDate);
            title_text2.setText("希望抄表結算日期");
        }

        //以下共用
        TextView finalMeter01_textView = (TextView) layout_case_trial_a.findViewById(R.id.content_text3);

        finalMeter_textView = (TextView) layout_case_trial_a.findViewById(R.id.content_text4);
        status_textView = (TextView) layout_case_trial_a.findViewById(R.id.content_text5);
        totalAmount_textView = (TextView) layout_case_trial_a.findViewById(R.id.content_text6);
        payStatus_textView = (TextView) layout_case_trial_a.findViewById(R.id.content_text7);
        ScreenSnippets.setTextFromMap(data,"meter01Num",finalMeter01_textView);
        ScreenSnippets.setTextFromMap(data,"calKwh",finalMeter_textView);
        ScreenSnippets.setTextFromMap(data,"status",status_textView);
        totalAmount_textView.setText(data.get("totalAmount").toString());
        // The payment status starts as unpaid text; the "已繳費" branch below clears it.
        payStatus_textView.setText("未繳");


        //時間
        period_textView = (TextView) findViewById(R.id.period_textView);
        // The billing period is shown as "start~end", using the raw strings from the response.
        String _text = data.get("startDate").toString() + "~" + data.get("endDate").toString();
        period_textView.setText(_text);

        payDeadline_textView = (TextView) findViewById(R.id.payDeadline_textView);
        StringBuilder payDeadlineText = ScreenSnippets.newStringBuilder("繳費期限");
        payDeadlineText.append(data.get("payDeadline").toString());
        payDeadline_textView.setText(payDeadlineText.toString());

        finalFee_textView = (TextView) findViewById(R.id.fee1_text);
        shareFee_textView = (TextView) findViewById(R.id.fee2_text);
        basFee_textView = (TextView) findViewById(R.id.fee3_text);
        amount_textView = (TextView) findViewById(R.id.fee31_text);
        unpaidFee_textView = (TextView) findViewById(R.id.fee4_text);
        moveTotalAmount_textView = (TextView) findViewById(R.id.fee5_text);

        TextView tab_textView2 = (TextView) findViewById(R.id.tab_textView2);

        ScreenSnippets.setTextFromMap(data, "finalFee", finalFee_textView);
        ScreenSnippets.setTextFromMap(data, "shareFee", shareFee_textView);
        ScreenSnippets.setTextFromMap(data, "basFee", basFee_textView);
        ScreenSnippets.setTextFromMap(data, "amount", amount_textView);
        ScreenSnippets.setTextFromMap(data, "unpaidFee", unpaidFee_textView);
        ScreenSnippets.setTextFromMap(data, "totalAmount", moveTotalAmount_textView);


        LinearLayout info6_zone = (LinearLayout) layout_case_trial_a.findViewById(R.id.info6_zone);
        LinearLayout info7_zone = (LinearLayout) layout_case_trial_a.findViewById(R.id.info7_zone);

        LinearLayout info3_zone = (LinearLayout) layout_case_trial_a.findViewById(R.id.info3_zone);
        LinearLayout info4_zone = (LinearLayout) layout_case_trial_a.findViewById(R.id.info4_zone);

        // The status text picks one of three layouts: awaiting payment (result, payment zone and
        // pay button shown), paid (pay button hidden, certificate handling), or any other status
        // (the fee rows info3, info4, info6 and info7 hidden, result shown).
        if ("待繳費".equals(_payStatus_s)) {

            //result_zone
            result_zone.setVisibility(View.VISIBLE);

            //payment_zone
            payment_zone.setVisibility(View.VISIBLE);
            payment_btn.setVisibility(View.VISIBLE);

            data.get("meter04Num").toString();
            title_text2.setText("結算日期");
            ScreenSnippets.setTextFromMap(data,"readingDate",readingDate_textView);

            // An "overLowestKwhCode" of "1" triggers a notice that only actual usage is charged,
            // without the base charge.
            if(ScreenSnippets.textEquals(data,"overLowestKwhCode","1")){
                globalVariable.showSimpleErrorDialog(this, "本結算期間僅依實際使用度數計費，未含底度費用");
            }

            String useKwh1 = data.get("unbilledKwh").toString();
            // The unbilled-kWh line appears only when the value is non-empty. Its red span runs
            // from index 5 to one character before the end, so the final closing parenthesis stays
            // uncolored.
            if(!"".equals(useKwh1)){
                String info1_text = "結算度數(含已抄表未計費度數";
                info1_text = ScreenSnippets.concat(info1_text, useKwh1, "度)");
                SpannableStringBuilder builder = ScreenSnippets.newSpannableBuilder(info1_text);
                ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.RED);
                builder.setSpan(foregroundColorSpan1, 5, info1_text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString spannableString = new SpannableString(builder);

                TextView unbilledKwhTextView = (TextView)layout_case_trial_a.findViewById(R.id.unbilledKwh_textView);
                unbilledKwhTextView.setText(spannableString);
                unbilledKwhTextView.setVisibility(View.VISIBLE);

            }    //有抄表未計費度數

        } else if ("已繳費".equals(_payStatus_s)) {

            info6_zone.setVisibility(View.GONE);
            info7_zone.setVisibility(View.GONE);

            //result_zone
            result_zone.setVisibility(View.VISIBLE);

            //payment_zone
            payment_zone.setVisibility(View.VISIBLE);
            payment_btn.setVisibility(View.GONE);


            //需要憑證
            if(needPayCert.equals("Y")){
                cert_btn.setVisibility(View.VISIBLE);
            } else {
                cert_btn.setVisibility(View.GONE);
            }

            data.get("meter04Num").toString();
            title_text2.setText("結算日期");
            ScreenSnippets.setTextFromMap(data,"readingDate",readingDate_textView);

            ((TextView) layout_case_trial_a.findViewById(R.id.content_text7)).setText("");
            // INVISIBLE rather than GONE, so the deadline keeps its space in the layout.
            payDeadline_textView.setVisibility(View.INVISIBLE);

            //生成
            if(needPayCert.equals("Y")){
            	if(payCert.equals("N")){
                    createPayCert();
                    cert_btn.setVisibility(View.GONE);
                } else {
            		cert_btn.setVisibility(View.VISIBLE);
            	}
            }


        } else {

            info3_zone.setVisibility(View.GONE);
            info4_zone.setVisibility(View.GONE);
            info6_zone.setVisibility(View.GONE);
            info7_zone.setVisibility(View.GONE);

            result_zone.setVisibility(View.VISIBLE);
        }

        // This runs after the status branches, so a false value hides the pay button even when the
        // "待繳費" branch has just shown it. A missing or non-Boolean value fails the cast.
        boolean ableToPay = (boolean) data.get("ableToPay");

        if(!ableToPay){
            payment_btn.setVisibility(View.GONE);

            // A hint is shown only when the server sends a non-empty one.
            if(!data.get("unableToPayHint").toString().equals("")){
                globalVariable.showSimpleErrorDialog(CaseTrialDetailActivity.this, data.get("unableToPayHint").toString());
            }
        }
    }

    /**
     * Opens a dialog with a header row followed by one row per meter, showing meter type, meter
     * number and recorded reading. meterNumberList must be non-null, and each entry must contain
     * "meter" and "meterNo".
     */
    public void showIndex(ArrayList<Map<String, Object>> meterNumberList){
        Dialog index_dialog = new Dialog(this);
        index_dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);

        index_dialog.setContentView(R.layout.layout_trial_index_dialog);
        LinearLayout item_layout = (LinearLayout) index_dialog.findViewById(R.id.item_layout);
        // Clears any children the layout already has, so only the rows built below are shown.
        item_layout.removeAllViews();

        // Starting at -1 adds the header as an extra first row, so a list of n meters gives n+1
        // rows.
        for(int i = -1; i < meterNumberList.size(); i++){
            LayoutInflater inflater = getLayoutInflater();
            View item = inflater.inflate(R.layout.layout_trial_index_dialog_item, null);

            LinearLayout content_layout = (LinearLayout) item.findViewById(R.id.content_layout);
            TextView title_textView = (TextView) item.findViewById(R.id.title_textView);
            TextView title2_textView = (TextView) item.findViewById(R.id.title2_textView);
            TextView content_textView = (TextView) item.findViewById(R.id.content_textView);

            // Rows alternate in color by (i+1). For example, the header at i=-1 gives 0 and is
            // white, i=0 gives 1 and is grey, and i=1 gives 2 and is white.
            if((i+1)%2 == 0){
                content_layout.setBackgroundColor(0xFFFFFFFF);
            } else {
                content_layout.setBackgroundColor(getResources().getColor(R.color.text_paleGrey));
            }

            if(i == -1){ //first time
                title_textView.setText("表別");
                title2_textView.setText("表號");
                content_textView.setText("抄錄指數");
                title_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                content_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                // The header's first and third columns are set to 12sp; the second column keeps
                // the layout's size.
                title_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                content_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                Map<String, Object> index = meterNumberList.get(i);
                title_textView.setText(index.get("meter").toString());
                title2_textView.setText(index.get("meterNo").toString());

                ScreenSnippets.setTextFromMap(index, "meterNum", content_textView);
            }

            item_layout.addView(item);
        }

        LinearLayout close_btn = (LinearLayout) index_dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                index_dialog.dismiss();
            }
        });
        index_dialog.show();
    }
}
