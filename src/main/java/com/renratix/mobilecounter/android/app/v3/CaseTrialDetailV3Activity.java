/*
 * Shows one move-out settlement case for a customer. onCreate takes the case's applNo from the
 * launching intent, and loadTrialCase posts it to applyCase/getTrialCase. On a success code, the
 * response's data map becomes caseData and bindCaseData fills the layout from it, with the
 * readingType and status values choosing which texts, zones and buttons appear. The payment button
 * leads through a note dialog to PaymentMethodV3Activity, and the certificate button fetches a PDF
 * through applyCase/getPayCert and passes it to a viewer. All three requests share loadingDialog,
 * showing it before the call and dismissing it in both the result and login-timeout callbacks.
 */
package com.renratix.mobilecounter.android.app.v3;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.DisplayUtil;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

public class CaseTrialDetailV3Activity extends BaseActivity implements View.OnClickListener {

    public Bundle extras;
    public GlobalVariable globalVariable12;
    /**
     * dataMap comes from the launching intent and is read here only for applNo; caseData is the
     * server's data map, null until loadTrialCase succeeds, so every method that reads it must run
     * after that callback.
     */
    public HashMap dataMap, caseData;
    public TextView customNoTextView, custAddrTextView, custNameTextView;
    public ImageView backBtn;
    public LinearLayout caseTrialLayout, resultZone, paymentZone, paymentBtn, certBtn;
    /**
     * Shared by all three network calls; each call shows it first and dismisses it in both
     * onPostExecute and loginTimeOut, so any new request should follow the same pairing or the
     * spinner stays up.
     */
    public Dialog loadingDialog;
    public static final String TAG = CaseTrialDetailV3Activity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_trial_v3);

        extras = getIntent().getExtras();
        initViews();

        // Must stay after initViews, because globalVariable12 is only assigned there and would be
        // null before it.
        globalVariable12.logFunctionEvent(this, "Y", "我的案件", "我的案件-案件資料");
    }

    private void initViews() {
        // The cast assumes the application object is a GlobalVariable. Everything below, and the
        // later callbacks, use this shared instance.
        globalVariable12 = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable12.createProgressDialog(this, loadingDialog);
        LinearLayout container = findViewById(R.id.root_layout);
        globalVariable12.attachTouchListenerRecursive(container);

        // Throws a NullPointerException if the activity was started without extras. Only the
        // applNo entry of this map is used later.
        dataMap = (HashMap) extras.getSerializable("dataMap");

        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        paymentBtn = findViewById(R.id.payment_btn);
        paymentBtn.setOnClickListener(this);
        caseTrialLayout = findViewById(R.id.layout_case_trial_a);
        resultZone = caseTrialLayout.findViewById(R.id.result_zone);
        resultZone.setVisibility(View.GONE);
        paymentZone = findViewById(R.id.payment_zone);
        paymentZone.setVisibility(View.GONE);
        certBtn = findViewById(R.id.cert_btn);
        certBtn.setOnClickListener(this);

        // Both buttons start hidden and the payment and result zones start gone, so nothing
        // actionable shows before bindCaseData has decided from the loaded case.
        paymentBtn.setVisibility(View.GONE);
        certBtn.setVisibility(View.GONE);

        // Runs last, after loadingDialog and globalVariable12 exist, since the request shows the
        // dialog and reads preferences through globalVariable12.
        loadTrialCase();
    }

    /**
     * Called only through refreshCaseDetail inside the getTrialCase success branch, which sits in
     * a try block. Any key missing from caseData makes toString or the Boolean unboxing throw, and
     * that catch then shows the generic error dialog instead of a half-filled screen.
     */
    private void bindCaseData() {

        customNoTextView = findViewById(R.id.customNo_textView);
        custAddrTextView = findViewById(R.id.custAddr_textView);
        custNameTextView = findViewById(R.id.custName_textView);

        customNoTextView.setText(InputValidator.formatBarcode(caseData.get("customNo").toString()));
        custNameTextView.setText(caseData.get("customName").toString());
        globalVariable12.maskMiddleTextView(custNameTextView);
        custAddrTextView.setText(caseData.get("customAddr").toString());
        globalVariable12.maskTextView(custAddrTextView);

        final String readingType = caseData.get("readingType").toString();
        String needPayCert = caseData.get("needPayCert").toString();
        String payCert = caseData.get("payCert").toString();
        String status = caseData.get("status").toString();

        TextView textViewApplNoTitle = caseTrialLayout.findViewById(R.id.applNoTitle_textView);
        TextView textViewApplNo = caseTrialLayout.findViewById(R.id.applNo_textView);
        textViewApplNoTitle.setTextSize(DisplayUtil.scaleTextSize(this, 10));
        textViewApplNo.setTextSize(DisplayUtil.scaleTextSize(this, 16));

        TextView textViewApplyDate = caseTrialLayout.findViewById(R.id.applyDate_textView);
        TextView textViewContent1 = caseTrialLayout.findViewById(R.id.content_text1);
        TextView textViewContent2 = caseTrialLayout.findViewById(R.id.content_text2);
        TextView textViewTitle2 = caseTrialLayout.findViewById(R.id.title_text2);

        LinearLayout otherIndexBtn = caseTrialLayout.findViewById(R.id.otherIndex_btn);
        // Captured as final so the click listener below can pass the same list to
        // showMeterIndexDialog each time the button is tapped.
        final ArrayList meterList = (ArrayList) caseData.get("meterNumberList");
        otherIndexBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMeterIndexDialog(meterList);
            }
        });

        // readingType selects how the reading method and date are shown: "2", "5", "3" and "1"
        // each have a branch. Any other value leaves those texts as the layout defines them. Only
        // the "3" branch shows applyDate without the date prefix.
        if ("2".equals(readingType)) {
            caseTrialLayout.setVisibility(View.VISIBLE);
            textViewApplNo.setText(caseData.get("applNo").toString());
            textViewApplyDate.setText("受理申請日期 " + caseData.get("applyDate").toString());
            textViewContent2.setText(caseData.get("readingDate").toString());
        } else if ("5".equals(readingType)) {
            TextView unbilledKwhTextView = caseTrialLayout.findViewById(R.id.unbilledKwh_textView);
            textViewApplNo.setText(caseData.get("applNo").toString());
            textViewApplyDate.setText("受理申請日期 " + caseData.get("applyDate").toString());
            textViewContent1.setText("AMI自動抄表");
            textViewContent2.setText(caseData.get("readingDate").toString());
        } else if ("3".equals(readingType)) {
            //拍照
            textViewApplNo.setText(caseData.get("applNo").toString());
            textViewApplyDate.setText(caseData.get("applyDate").toString());
            textViewContent1.setText("上傳電表照片");
            textViewContent2.setText(caseData.get("readingDate").toString());
        } else if ("1".equals(readingType)) {

            String reserveDate = InputValidator.formatDate(caseData.get("reserveDate").toString());
            // reserveTime "1" appends the morning marker and any other value appends the afternoon
            // marker, so a blank value also reads as afternoon.
            if (caseData.get("reserveTime").toString().equals("1")) {
                reserveDate = reserveDate + " 上午";
            } else {
                reserveDate = reserveDate + " 下午";
            }

            textViewApplNo.setText(caseData.get("applNo").toString());
            textViewApplyDate.setText("受理申請日期 " + caseData.get("applyDate").toString());
            textViewContent1.setText("台電專人抄表");
            textViewContent2.setText(reserveDate);
            textViewTitle2.setText("希望抄表結算日期");
        }

        TextView textViewContent3 = caseTrialLayout.findViewById(R.id.content_text3);
        TextView textViewContent4 = caseTrialLayout.findViewById(R.id.content_text4);
        TextView textViewContent5 = caseTrialLayout.findViewById(R.id.content_text5);
        TextView textViewContent6 = caseTrialLayout.findViewById(R.id.content_text6);
        TextView textViewContent7 = caseTrialLayout.findViewById(R.id.content_text7);
        textViewContent3.setText(caseData.get("meter01Num").toString());
        textViewContent4.setText(caseData.get("calKwh").toString());
        textViewContent5.setText(caseData.get("status").toString());
        textViewContent6.setText(caseData.get("totalAmount").toString());
        // Defaults to the unpaid label; the paid branch below clears it.
        textViewContent7.setText("未繳");

        TextView textViewPeriod = findViewById(R.id.period_textView);
        textViewPeriod.setText(caseData.get("startDate").toString() + "~" + caseData.get("endDate").toString());

        TextView paymentDeadlineTextView = findViewById(R.id.payDeadline_textView);
        paymentDeadlineTextView.setText("繳費期限" + caseData.get("payDeadline").toString());

        TextView textViewFee1 = findViewById(R.id.fee1_text);
        TextView textViewFee2 = findViewById(R.id.fee2_text);
        TextView textViewFee3 = findViewById(R.id.fee3_text);
        TextView textViewFee31 = findViewById(R.id.fee31_text);
        TextView textViewFee4 = findViewById(R.id.fee4_text);
        TextView textViewFee5 = findViewById(R.id.fee5_text);
        TextView textViewTabTitle2 = findViewById(R.id.tab_textView2);

        textViewFee1.setText(caseData.get("finalFee").toString());
        textViewFee2.setText(caseData.get("shareFee").toString());
        textViewFee3.setText(caseData.get("basFee").toString());
        textViewFee31.setText(caseData.get("amount").toString());
        textViewFee4.setText(caseData.get("unpaidFee").toString());
        textViewFee5.setText(caseData.get("totalAmount").toString());

        LinearLayout info6Zone = caseTrialLayout.findViewById(R.id.info6_zone);
        LinearLayout info7Zone = caseTrialLayout.findViewById(R.id.info7_zone);
        LinearLayout info3Zone = caseTrialLayout.findViewById(R.id.info3_zone);
        LinearLayout info4Zone = caseTrialLayout.findViewById(R.id.info4_zone);

        // status decides the result area. Awaiting payment shows the result and payment zones and
        // the pay button. Paid shows both zones without the pay button and hides the deadline. Any
        // other status hides info zones 3, 4, 6 and 7 and shows only the result zone.
        if ("待繳費".equals(status)) {
            resultZone.setVisibility(View.VISIBLE);
            paymentZone.setVisibility(View.VISIBLE);
            paymentBtn.setVisibility(View.VISIBLE);

            String oldKwh = caseData.get("meter04Num").toString();
            textViewTitle2.setText("結算日期");
            textViewContent2.setText(caseData.get("readingDate").toString());

            String overLowestKwhCode = caseData.get("overLowestKwhCode").toString();
            // Only a code of exactly "1" triggers the notice that this period is billed on actual
            // usage without the base charge.
            if ("1".equals(overLowestKwhCode)) {
                globalVariable12.showSimpleErrorDialog(this, "本結算期間僅依實際使用度數計費，未含底度費用");
            }

            String unbilledKwh = caseData.get("unbilledKwh").toString();

            // An empty unbilledKwh keeps the extra line hidden; any other value, even "0", shows
            // it.
            if (!"".equals(unbilledKwh)) {
                String tmpText = "結算度數(含已抄表未計費度數" + unbilledKwh + "度)";
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(tmpText);
                // The span runs from index 5, just past the opening parenthesis, to one before the
                // end, so only the closing parenthesis stays uncoloured. For unbilledKwh "120" the
                // text is 14 + 3 + 2 = 19 characters long, and indices 5 to 17 are red.
                builder.setSpan(new ForegroundColorSpan(Color.RED), 5, tmpText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView textViewContent51 = caseTrialLayout.findViewById(R.id.unbilledKwh_textView);

                SpannableString sp = new SpannableString(builder);

                textViewContent51.setText(sp);
                textViewContent51.setVisibility(View.VISIBLE);
            }
        } else if ("已繳費".equals(status)) {
            info6Zone.setVisibility(View.GONE);
            info7Zone.setVisibility(View.GONE);
            resultZone.setVisibility(View.VISIBLE);
            paymentZone.setVisibility(View.VISIBLE);
            paymentBtn.setVisibility(View.GONE);
            // This is overridden just below when needPayCert is "Y". The net result is that the
            // certificate button shows only when needPayCert is "Y" and payCert is anything but
            // "N".
            certBtn.setVisibility(needPayCert.equals("Y") ? View.VISIBLE : View.GONE);

            String oldKwh = caseData.get("meter04Num").toString();
            textViewTitle2.setText("結算日期");
            textViewContent2.setText(caseData.get("readingDate").toString());
            textViewContent7.setText("");

            // INVISIBLE rather than GONE keeps the deadline line's space, so the layout does not
            // shift for paid cases.
            paymentDeadlineTextView.setVisibility(View.INVISIBLE);

            if (needPayCert.equals("Y")) {
                if (payCert.equals("N")) {
                    // A paid case whose certificate has not been created asks the server to create
                    // it. The button stays hidden until requestPayCert's success callback makes it
                    // visible.
                    requestPayCert();
                    certBtn.setVisibility(View.GONE);
                } else {
                    certBtn.setVisibility(View.VISIBLE);
                }
            }
        } else {
            info3Zone.setVisibility(View.GONE);
            info4Zone.setVisibility(View.GONE);
            info6Zone.setVisibility(View.GONE);
            info7Zone.setVisibility(View.GONE);
            resultZone.setVisibility(View.VISIBLE);
        }

        // Runs after the status branches, so it can hide a pay button they just showed. The cast
        // throws when ableToPay is absent, which the caller's catch handles. A hint dialog appears
        // only when unableToPayHint is non-empty.
        if (!(Boolean) caseData.get("ableToPay")) {
            paymentBtn.setVisibility(View.GONE);
            if (!caseData.get("unableToPayHint").toString().equals("")) {
                globalVariable12.showSimpleErrorDialog(this, caseData.get("unableToPayHint").toString());
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.payment_btn:
                showPaymentNoteDialog();
                break;
            case R.id.cert_btn:
                downloadPayCert();
                break;
        }
    }

    /**
     * Posts the case's order, applicant, customer, carrier and employer fields to
     * applyCase/createPayCert. On code 1 it shows the certificate button and the server's message,
     * but only when needPayCert is still "Y". The carrierCode value is sent under the key
     * carrierNo.
     */
    public final void requestPayCert() {
        HashMap params = new HashMap();
        params.put("orderNo", caseData.get("orderNo").toString());
        params.put("applNo", caseData.get("applNo").toString());
        params.put("customNo", caseData.get("customNo").toString());
        params.put("needPayCert", caseData.get("needPayCert").toString());
        params.put("carrierType", caseData.get("carrierType").toString());
        params.put("carrierNo", caseData.get("carrierCode").toString());
        params.put("employerId", caseData.get("employerId").toString());

        params.toString();

        loadingDialog.show();

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "applyCase/createPayCert", globalVariable12.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    // A missing or non-Integer code throws here and lands in the catch, which
                    // shows the generic error title; a code other than 1 is passed over without
                    // any dialog.
                    if ((Integer) response.get("code") == 1) {
                        HashMap dataMap = (HashMap) response.get("data");

                        if (caseData.get("needPayCert").toString().equals("Y")) {
                            certBtn.setVisibility(View.VISIBLE);
                            globalVariable12.showSimpleErrorDialog(CaseTrialDetailV3Activity.this, dataMap.get("message").toString());
                        }
                    }
                } catch (Exception e) {
                    globalVariable12.showSimpleErrorDialog(CaseTrialDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Builds the payment summary map from caseData and starts PaymentMethodV3Activity with it. The
     * three amounts go as whole numbers, and applyDate goes with its slashes removed.
     */
    public void openPaymentMethod() {

        // The contains check keeps this activity from being registered twice when the user opens
        // payment more than once.
        if (!globalVariable12.dialogActivities.contains(this)) {
            globalVariable12.dialogActivities.add(this);
        }

        HashMap map = new HashMap();
        String fee5 = caseData.get("totalAmount").toString();
        String fee4 = caseData.get("unpaidFee").toString();
        String fee31 = caseData.get("amount").toString();

        // Amount strings go through Double so decimal text parses: "1234.0" gives 1234 and "99.9"
        // gives 99, since intValue truncates. Non-numeric text throws NumberFormatException, and
        // nothing in this method catches it.
        int totalAmountInt = Double.valueOf(fee5).intValue();
        int unpaidFeeInt = Double.valueOf(fee4).intValue();
        int amountInt = Double.valueOf(fee31).intValue();

        map.put("address", caseData.get("customAddr").toString());

        map.put("custNo", caseData.get("customNo").toString());

        String s = caseData.get("applyDate").toString();
        // Every slash is removed, so a slash-separated date becomes one unbroken run of digits.
        map.put("fmDt", s.replaceAll("/", ""));

        // The readingType code is appended directly to the literal, so readingType "2" yields the
        // literal followed by "2".
        map.put("apitName", "搬家結算" + caseData.get("readingType").toString());

        map.put("waitAmt", totalAmountInt);

        map.put("custName", caseData.get("customName").toString());

        map.put("stepStatus", caseData.get("status").toString());

        map.put("applNo", caseData.get("applNo").toString());

        map.put("needPayCert", caseData.get("needPayCert").toString());
        map.put("phoneNo", globalVariable12.getEncryptedPreference("mmMyKey", this, true));
        map.put("nextReadingDate", caseData.get("nextReadingDate").toString());
        map.put("movingHouse", true);
        map.put("movingHouseAmt", amountInt);
        map.put("billAmt", unpaidFeeInt);
        map.put("employerId", caseData.get("employerId").toString());

        HashMap paymentInfo = (HashMap) caseData.get("paymentInfo");

        boolean overAgentDueDate = false;
        // Defaults to false when the server omits the key; when present, the value must be a
        // Boolean or the cast throws.
        if (caseData.containsKey("overAgentDueDate")) {
            overAgentDueDate = (Boolean) caseData.get("overAgentDueDate");
        }

        // The receiving activity gets the summary map under "dataMap", the raw paymentInfo map,
        // the agent-due flag, and the fixed type "trial-case".
        startActivity(new Intent(this, PaymentMethodV3Activity.class)
                .putExtra("overAgentDueDate", overAgentDueDate)
                .putExtra("type", "trial-case")
                .putExtra("paymentInfo", paymentInfo)
                .putExtra("dataMap", map)
        );

    }

    /**
     * Requests the payment certificate for the case. On code 1 it opens the PDF at files
     * dir/<applNo>.pdf through the app's FileProvider authority (package name + ".fileprovider")
     * in any app that can view PDFs. Any other code shows the server's message.
     */
    public final void downloadPayCert() {
        loadingDialog.show();

        final HashMap params = new HashMap();
        // applNo is taken from the intent's dataMap while customNo comes from caseData, so this
        // must only run after the case has loaded, which holds because the button is hidden until
        // then.
        params.put("applNo", dataMap.get("applNo").toString());
        params.put("customNo", caseData.get("customNo").toString());

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "applyCase/getPayCert", globalVariable12.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    if ((Integer) response.get("code") != 1) {//code 錯誤 顯示 message
                        globalVariable12.showSimpleErrorDialog(CaseTrialDetailV3Activity.this, response.get("message").toString());
                    } else {

                        String filePath;
                        File file;
                        // params is final so this callback can reuse the same applNo that was sent
                        // when it builds the file name.
                        filePath = getFilesDir().getAbsolutePath() + File.separator + params.get("applNo") + ".pdf";
                        file = new File(filePath);

                        Uri path = FileProvider.getUriForFile(CaseTrialDetailV3Activity.this, CaseTrialDetailV3Activity.this.getPackageName() + ".fileprovider", file);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the external PDF viewer start in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The read grant lets the viewer open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(path, "application/pdf");

                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable12.showSimpleErrorDialog(CaseTrialDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the case by applNo together with the phone number from the encrypted "mmMyKey"
     * preference and the device's Android ID. Success stores the data map in caseData and binds
     * the screen; failure shows the server message in a dialog.
     */
    public final void loadTrialCase() {

        loadingDialog.show();

        HashMap params = new HashMap();
        params.put("phoneNo", globalVariable12.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable12.getAndroidId());
        // applNo must come from the intent map here because caseData does not exist until this
        // request succeeds.
        params.put("applNo", dataMap.get("applNo").toString());

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "applyCase/getTrialCase", globalVariable12.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    if ((Integer) response.get("code") != 1) {//code 錯誤 顯示 message
                        // The check runs on the text form of data, so any data whose string
                        // contains "redMsg" takes this path, and the cast to HashMap then assumes
                        // data is a map.
                        if (response.get("data").toString().contains("redMsg")) {
                            String tmpText = ((HashMap) response.get("data")).get("redMsg").toString();
                            String message = response.get("message").toString();
                            // The red span covers the first place redMsg appears in message. If it
                            // does not appear, indexOf returns -1, setSpan throws, and the catch
                            // shows the generic error dialog instead.
                            int startPoint = message.indexOf(tmpText);
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(message);
                            builder.setSpan(new ForegroundColorSpan(Color.RED), startPoint, startPoint + tmpText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            SpannableString sp = new SpannableString(builder);

                            AlertDialog.Builder tmpDialog = new AlertDialog.Builder(CaseTrialDetailV3Activity.this);
                            AlertDialog dialog = tmpDialog
                                    .setCancelable(false)
                                    .setMessage(sp)
                                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        } else {
                            globalVariable12.showSimpleErrorDialog(CaseTrialDetailV3Activity.this, response.get("message").toString());
                        }

                    } else {
                        // Assigned before binding, because bindCaseData reads caseData for every
                        // field it shows.
                        caseData = (HashMap) response.get("data");
                        refreshCaseDetail(CaseTrialDetailV3Activity.this);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable12.showSimpleErrorDialog(CaseTrialDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });

    }

    /**
     * Static entry point that only delegates to the private bindCaseData of the given activity.
     */
    public static void refreshCaseDetail(CaseTrialDetailV3Activity context) {
        context.bindCaseData();
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Builds a table dialog with one header row and one row per meter map, reading the "meter",
     * "meterNo" and "meterNum" keys. Every row hides its meterNo column. An empty list gives a
     * dialog with only the header.
     */
    public void showMeterIndexDialog(final ArrayList meterList) {

        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        dialog.setContentView(R.layout.layout_trial_index_dialog_v3);

        LinearLayout itemLayout = dialog.findViewById(R.id.item_layout);

        // Clears any placeholder rows from the layout so only the rows built below appear.
        itemLayout.removeAllViews();

        // index -1 is the header row
        for (int i = -1; i < meterList.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.layout_trial_index_dialog_item_v3, null);
            LinearLayout contentLayout = view.findViewById(R.id.content_layout);
            TextView textViewTitle = view.findViewById(R.id.title_textView);
            TextView textViewTitle2 = view.findViewById(R.id.title2_textView);
            TextView textViewContent = view.findViewById(R.id.content_textView);

            // Rows alternate using i + 1: the header (i = -1) is white, the first meter (i = 0) is
            // pale grey, the second is white, and so on.
            contentLayout.setBackgroundColor((i + 1) % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.text_paleGrey));

            if (i == -1) {
                textViewTitle.setText("表別");
                textViewTitle2.setText("表號");
                textViewContent.setText("抄錄指數");

                textViewTitle.setTextColor(getResources().getColor(R.color.text_666666));
                textViewTitle2.setTextColor(getResources().getColor(R.color.text_666666));
                textViewContent.setTextColor(getResources().getColor(R.color.text_666666));

                textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textViewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                Map map = (Map) meterList.get(i);
                textViewTitle.setText(map.get("meter").toString());
                textViewTitle2.setText(map.get("meterNo").toString());
                textViewContent.setText(map.get("meterNum").toString());
            }

            textViewTitle2.setVisibility(View.GONE);

            itemLayout.addView(view);
        }

        LinearLayout closeBtn = dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Both branches show a non-cancelable note dialog whose OK button dismisses it and then calls
     * openPaymentMethod. When needPayCert is "Y", a two-note layout is used with the certificate
     * download note first. Otherwise only the auto-debit reminder is shown, with part of it in
     * red.
     */
    public void showPaymentNoteDialog() {
        if ("Y".equals(caseData.get("needPayCert").toString())) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("繳費完成即可於【我的案件】或【會員專區/付款紀錄】下載繳費憑證。");
            // The span covers indices 0 to 32, which is the whole 32-character note text; changing
            // the text means updating this end index.
            builder.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10)), 0, 32, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            SpannableString sp = new SpannableString(builder);

            AlertDialog.Builder tmpDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2);
            final AlertDialog dialog = tmpDialog.create();
            dialog.setCancelable(false);
            // show() comes before setting the window's content view, so the inflated custom layout
            // replaces the AlertDialog's own content.
            dialog.show();
            View view = getLayoutInflater().inflate(R.layout.layout_payment_trial_note_dialog_v3, null);
            dialog.getWindow().setContentView(view);
            TextView textViewNote1 = view.findViewById(R.id.note1_textView);
            TextView textViewNote2 = view.findViewById(R.id.note2_textView);

            textViewNote1.setText(sp);

            SpannableStringBuilder builder2 = new SpannableStringBuilder();
            builder2.append("提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可於【APP首頁右側快捷圓盤/申辦/取消代繳帳號】辦理。");
            // The end index 72 equals the full length of this reminder, including its final full
            // stop.
            builder2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10)), 0, 72, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            SpannableString sp2 = new SpannableString(builder2);
            textViewNote2.setText(sp2);

            LinearLayout okBtn = view.findViewById(R.id.ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openPaymentMethod();
                }
            });

        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // This copy lacks the final full stop of the other branch's reminder, which is 72
            // characters long with it.
            builder.append("提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可於【APP首頁右側快捷圓盤/申辦/取消代繳帳號】辦理");

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            // Colours the eight characters at indices 13 to 20, from just after "請" up to just
            // before the "代" of "代繳". Editing the text before or inside that range shifts what
            // gets coloured.
            builder.setSpan(foregroundColorSpan, 13, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString sp = new SpannableString(builder);

            AlertDialog.Builder tmpDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2);
            final AlertDialog dialog = tmpDialog.create();
            dialog.setCancelable(false);
            dialog.show();
            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            dialog.getWindow().setContentView(view);
            TextView textView = view.findViewById(R.id.msg_textView);

            textView.setText(sp);

            LinearLayout okBtn = view.findViewById(R.id.ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openPaymentMethod();
                }
            });
        }
    }
}
