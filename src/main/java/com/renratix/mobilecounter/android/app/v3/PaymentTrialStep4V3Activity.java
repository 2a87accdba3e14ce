/*
 * Shows the result of a payment trial calculation for one of three request types ("A", "B" or "C")
 * and leads the user either on to payment or out of the flow. onCreate stores the intent extras,
 * and bindViews reads the response map under "ret" and the "type" string, then fills the customer
 * header and exactly one of three panels. The pay button goes through showPaymentNoticeDialog to
 * goToPaymentMethod, which repacks dataMap into a new map for PaymentMethodV3Activity. The back
 * button, the system back key and the cancel-proxy dialog lead to requestQuestionnaire. Its POST
 * result either opens the questionnaire dialog or calls finishAllActivitiesV, which closes this
 * screen because onResume registers it in the finishable list.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun4V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyStartV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.DisplayUtil;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * Screen for step 4 of the payment trial; it also handles the clicks for the back and pay buttons.
 */
public class PaymentTrialStep4V3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "PaymentTrialStep4V3Activity";

    /**
     * Assigned in onCreate before bindViews runs; bindViews and showMeterIndexDialog read "ret",
     * "type" and "subType" from it.
     */
    public Bundle extras = null;
    /**
     * The "data" entry of the response; the dialogs and goToPaymentMethod read it later with
     * get(key).toString(), so any key they read must be present and non-null or a
     * NullPointerException follows.
     */
    public HashMap dataMap;
    public HashMap responseMap;

    public GlobalVariable globalVariable;
    /**
     * Created in bindViews; requestQuestionnaire shows it, and both of its callbacks dismiss it.
     */
    public Dialog progressDialog;

    /**
     * One panel per trial type; bindViews makes only the matching one visible, and leaves all
     * three untouched when the type is none of "A", "B" or "C".
     */
    public LinearLayout trialA, trialB, trialC;
    public TextView custNo, custAddr, custName;
    public LinearLayout bnOk;
    public ImageView bnBack;

    /**
     * 試算類型：A、B 或 C
     */
    public String paymentType = "A";

    public static String getLogTag() {
        return TAG;
    }

    /**
     * Static entry used by the cancel-proxy dialog's close button to run the questionnaire request
     * again on the given instance.
     */
    public static void retryQuestionnaire(PaymentTrialStep4V3Activity paymentTrialStep4V3Activity) {
        paymentTrialStep4V3Activity.requestQuestionnaire();
    }

    /**
     * Static entry used from the request callback to open the questionnaire dialog on the given
     * instance.
     */
    public static void openQuestionnaireDialog(PaymentTrialStep4V3Activity paymentTrialStep4V3Activity, HashMap dataMap) {
        paymentTrialStep4V3Activity.showQuestionnaireDialog(dataMap);
    }

    /**
     * Must run after setContentView and after extras is assigned, since it looks up views and
     * dereferences extras; it fills the shared customer header and then the panel chosen by
     * paymentType.
     */
    private void bindViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        bnBack = findViewById(R.id.back_btn);
        bnBack.setOnClickListener(this);

        LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        trialA = findViewById(R.id.layout_trial_step4_a);
        trialB = findViewById(R.id.layout_trial_step4_b);
        trialC = findViewById(R.id.layout_trial_step4_c);
        bnOk = findViewById(R.id.payment_btn);
        bnOk.setOnClickListener(this);

        /**獲得傳進來的Bundle物件**/
        responseMap = (HashMap) extras.getSerializable("ret");
        dataMap = (HashMap) responseMap.get("data");
        responseMap.toString();

        // A missing "type" extra makes this null, and none of the three branches below then match.
        paymentType = extras.getString("type");

        custNo = findViewById(R.id.customNo_textView);
        custName = findViewById(R.id.custName_textView);
        custAddr = findViewById(R.id.custAddr_textView);

        // The customer number passes through formatBarcode before display; name and address are
        // shown as stored.
        custNo.setText(InputValidator.formatBarcode(dataMap.get("customNo").toString()));
        custName.setText(dataMap.get("customName").toString());
        custAddr.setText(dataMap.get("customAddr").toString());

        if ("A".equals(paymentType)) {
            trialA.setVisibility(View.VISIBLE);
            trialB.setVisibility(View.GONE);
            trialC.setVisibility(View.GONE);

            TextView applNo = trialA.findViewById(R.id.applNo_textView);
            // Both lookups resolve to the same view, so the size scaled from 16 is the one left in
            // effect.
            TextView applNos = trialA.findViewById(R.id.applNo_textView);
            applNo.setTextSize(DisplayUtil.scaleTextSize(this, 10));
            applNos.setTextSize(DisplayUtil.scaleTextSize(this, 16));
            TextView applyDate = trialA.findViewById(R.id.applyDate_textView);

            TextView content1 = trialA.findViewById(R.id.content_text1);
            TextView content2 = trialA.findViewById(R.id.content_text2);
            TextView content3 = trialA.findViewById(R.id.content_text3);
            TextView unbilledKwh = trialA.findViewById(R.id.unbilledKwh_textView);

            // For sub-type "A1" the first content line is replaced by a fixed label.
            if ("A1".equals(extras.getString("subType"))) {
                content1.setText("自動讀表");
            }

            LinearLayout bnMeterIndex = trialA.findViewById(R.id.otherIndex_btn);
            bnMeterIndex.setVisibility(View.VISIBLE);

            // meterNumberList is read from dataMap when the button is clicked, not when the panel
            // is built, and is passed to the meter index dialog.
            bnMeterIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Map> meterList = (ArrayList) dataMap.get("meterNumberList");
                    showMeterIndexDialog(meterList);
                }
            });


            applNos.setText(dataMap.get("applNo").toString());
            applyDate.setText("受理申請日期 " + dataMap.get("applyDate").toString());

            content2.setText(dataMap.get("meter01Num").toString());
            content3.setText(dataMap.get("calKwh").toString());

            // The period, deadline and fee views are looked up from the activity root rather than
            // from trialA, and they are filled only for type A.
            TextView period = findViewById(R.id.period_textView);
            period.setText(dataMap.get("startDateText").toString() + "~" + dataMap.get("endDateText").toString());

            TextView payDeadline = findViewById(R.id.payDeadline_textView);
            payDeadline.setText("繳費期限" + dataMap.get("payDeadlineText").toString());

            TextView fee1 = findViewById(R.id.fee1_text);
            TextView fee2 = findViewById(R.id.fee2_text);
            TextView fee3 = findViewById(R.id.fee3_text);
            TextView fee31 = findViewById(R.id.fee31_text);
            TextView fee4 = findViewById(R.id.fee4_text);
            TextView fee5 = findViewById(R.id.fee5_text);
            TextView tab_textView2 = findViewById(R.id.tab_textView2);
            // Each fee view maps to one key: finalFee, shareFee, basFee, amount, unpaidFee,
            // totalAmount, and pendingFee for the tab text.
            fee1.setText(dataMap.get("finalFee").toString());
            fee2.setText(dataMap.get("shareFee").toString());
            fee3.setText(dataMap.get("basFee").toString());
            fee31.setText(dataMap.get("amount").toString());
            fee4.setText(dataMap.get("unpaidFee").toString());
            fee5.setText(dataMap.get("totalAmount").toString());
            tab_textView2.setText(dataMap.get("pendingFee").toString());

            String unbilledKwhText = dataMap.get("unbilledKwh").toString();

            // An empty value hides the line. Otherwise the red span runs from index 5 to length-1:
            // with "120" the text has 19 characters, so the span covers 5..18, colouring
            // everything between the parentheses and leaving both parentheses in the default
            // colour.
            if (!"".equals(unbilledKwhText)) {
                String unbilledKwhTextContent = "結算度數(含已抄表未計費度數" + unbilledKwhText + "度)";
                SpannableStringBuilder notSettledSP = new SpannableStringBuilder();
                notSettledSP.append(unbilledKwhTextContent);
                ForegroundColorSpan notSettledFCS = new ForegroundColorSpan(Color.RED);
                notSettledSP.setSpan(notSettledFCS, 5, unbilledKwhTextContent.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                unbilledKwh.setText(new SpannableString(notSettledSP));
                unbilledKwh.setVisibility(View.VISIBLE);
            } else {
                unbilledKwh.setVisibility(View.GONE);
            }

        } else if ("B".equals(paymentType)) {
            // Type B shows the apply date without a prefix, a fixed instruction to upload a meter
            // photo, and the reading date.
            trialB.setVisibility(View.VISIBLE);
            trialA.setVisibility(View.GONE);
            trialC.setVisibility(View.GONE);

            TextView applyDate = trialB.findViewById(R.id.applyDate_textView);
            TextView applNo = trialB.findViewById(R.id.applNo_textView);

            TextView applNos = trialB.findViewById(R.id.applNo_textView);
            applNo.setTextSize(DisplayUtil.scaleTextSize(this, 10));
            applNos.setTextSize(DisplayUtil.scaleTextSize(this, 16));
            TextView content2 = trialB.findViewById(R.id.content_text2);
            TextView content3 = trialB.findViewById(R.id.content_text3);
            applNos.setText(dataMap.get("applNo").toString());
            applyDate.setText(dataMap.get("applyDate").toString());
            content2.setText("上傳電表照片");
            content3.setText(dataMap.get("readingDateText").toString());
        } else if ("C".equals(paymentType)) {
            // Type C shows the applied item's name and the reserved reading date.
            trialC.setVisibility(View.VISIBLE);
            trialA.setVisibility(View.GONE);
            trialB.setVisibility(View.GONE);

            TextView applNo = trialC.findViewById(R.id.applNo_textView);
            TextView applNos = trialC.findViewById(R.id.applNo_textView);
            applNo.setTextSize(DisplayUtil.scaleTextSize(this, 10));
            applNos.setTextSize(DisplayUtil.scaleTextSize(this, 16));
            TextView applyDate = trialC.findViewById(R.id.applyDate_textView);
            TextView content2 = trialC.findViewById(R.id.content_text2);
            TextView content3 = trialC.findViewById(R.id.content_text3);

            applNos.setText(dataMap.get("applNo").toString());
            applyDate.setText("受理申請日期 " + dataMap.get("applyDate").toString());
            content2.setText(dataMap.get("applyItemName").toString());
            content3.setText(dataMap.get("reserveReadingDateText").toString());
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, whose findViewById calls return null otherwise.
        setContentView(R.layout.activity_trial_step4_v3);

        extras = getIntent().getExtras();
        bindViews();
    }

    /**
     * 將此Activity加入可結束的Activity清單
     **/
    @Override
    public void onResume() {
        // This activity is registered every time it resumes, so finishAllActivitiesV() can close it
        // along with the rest of the flow.
        globalVariable.finishableActivitiesV.add(this);
        super.onResume();
    }

    /**
     * 用來請求問卷調查是否需要填寫
     */
    private void requestQuestionnaire() {
        // Shown before the request; each callback below dismisses it.
        progressDialog.show();

        // The request has an empty body and a fixed endpoint path; the access token comes from
        // stored preferences.
        HashMap paramMap = new HashMap();
        String url = "/questionnaire/random/2";

        final RequestTask apiRequest = new RequestTask();
        String accessToken = globalVariable.getStringPreference("access_token", this);
        apiRequest.execute("POST", url, accessToken, paramMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                progressDialog.dismiss();
                try {
                    // The code must be an Integer; a null or another type throws, and the catch
                    // below then ends the flow.
                    int resultCode = ((Integer) responseMap.get("code")).intValue();
                    if (resultCode == 1) {
                        getLogTag();
                        Objects.toString(responseMap.get("data"));
                        // An empty-string "data" means there is no questionnaire, so the flow
                        // closes; any other value is cast to a HashMap and shown in the dialog.
                        if ("".equals(responseMap.get("data"))) {
                            globalVariable.finishAllActivitiesV();
                        } else {
                            HashMap dataMap = (HashMap) responseMap.get("data");

                            openQuestionnaireDialog(PaymentTrialStep4V3Activity.this, dataMap);
                        }
                    } else {
                        // Any result code other than 1 also closes the flow without a
                        // questionnaire.
                        globalVariable.finishAllActivitiesV();
                    }
                } catch (Exception e) {
                    // Any failure in parsing or showing the dialog still closes the flow, so the
                    // user is not left on this screen.
                    globalVariable.finishAllActivitiesV();
                    getLogTag();
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map errorMap) {
                // On a login timeout only the progress dialog is dismissed; the flow stays open.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 對話窗顯示問卷調查通知
     */
    private void showQuestionnaireDialog(HashMap ret) {
        final HashMap dataMap = ret;
        final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        // Not cancelable, so the user must press one of its two buttons, and both of them end the
        // flow.
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog);
        Window window = dialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // Width is the display width minus 40dp, height wraps the content, and the window is
        // centred.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = dialog.findViewById(R.id.title1_textView);
        TextView content = dialog.findViewById(R.id.title3_textView);
        TextView sendText = dialog.findViewById(R.id.send_btn_textView);

        // The map must hold "subject" and "description", shown as title and body.
        title.setText(dataMap.get("subject").toString());
        content.setText(dataMap.get("description").toString());

        LinearLayout bnCancel = dialog.findViewById(R.id.close_btn);
        LinearLayout bnOk = dialog.findViewById(R.id.send_btn);

        bnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The data is passed twice: as one serializable "dataMap" extra and as one string
                // extra per entry under its own key. The keys must be Strings, and a null value
                // throws here.
                Bundle bundle = new Bundle();
                bundle.putSerializable("dataMap", dataMap);
                Intent intent = new Intent(PaymentTrialStep4V3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(bundle);
                for (Object key : dataMap.keySet()) {
                    intent.putExtra((String) key, dataMap.get(key).toString());
                }
                startActivity(intent);

                // The flow is closed right after the questionnaire screen is started.
                globalVariable.finishAllActivitiesV();
            }
        });
        bnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                globalVariable.finishAllActivitiesV();
            }
        });
        dialog.show();
    }

    /**
     * 返回鍵：請求問卷調查
     **/
    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish this screen directly; closing is left to
        // the questionnaire request result.
        requestQuestionnaire();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            // The back button first shows the cancel-proxy reminder rather than going straight to
            // the questionnaire.
            showCancelProxyDialog();
        } else if (id == R.id.payment_btn) {
            showPaymentNoticeDialog();
        }

    }

    /**
     * 進入下一頁選擇繳費方式
     **/
    public void goToPaymentMethod() {
        // Builds the map for the payment method screen from dataMap; every key read here must be
        // present and non-null.
        HashMap mDataMap = new HashMap();

        String totalAmount = dataMap.get("totalAmount").toString();
        String fee4 = dataMap.get("unpaidFee").toString();
        String fee31 = dataMap.get("amount").toString();

        // Amounts are parsed as doubles and truncated toward zero, so "1234.0" gives 1234 and
        // "99.9" gives 99; a non-numeric string throws NumberFormatException.
        int totalAmountInt = Double.valueOf(totalAmount).intValue();
        int fee4Int = Double.valueOf(fee4).intValue();
        int fee31Int = Double.valueOf(fee31).intValue();

        mDataMap.put("address", dataMap.get("customAddr").toString());
        mDataMap.put("custNo", dataMap.get("customNo").toString());
        // Slashes are removed from the apply date, so its parts run together as one string.
        mDataMap.put("fmDt", dataMap.get("applyDate").toString().replaceAll("/", ""));
        mDataMap.put("apitName", dataMap.get("applyItemName").toString());
        // waitAmt carries the total amount, movingHouseAmt the "amount" fee and billAmt the unpaid
        // fee, all as ints.
        mDataMap.put("waitAmt", totalAmountInt);
        mDataMap.put("custName", dataMap.get("customName").toString());
        mDataMap.put("stepStatus", dataMap.get("status").toString());
        mDataMap.put("applNo", dataMap.get("applNo").toString());
        mDataMap.put("needPayCert", dataMap.get("needPayCert").toString());
        mDataMap.put("customName", dataMap.get("customName").toString());
        mDataMap.put("phoneNo", dataMap.get("phoneNo").toString());
        mDataMap.put("nextReadingDate", dataMap.get("nextReadingDate").toString());
        // movingHouse is always true from this screen.
        mDataMap.put("movingHouse", true);
        mDataMap.put("movingHouseAmt", fee31Int);
        mDataMap.put("billAmt", fee4Int);
        mDataMap.put("employerId", dataMap.get("employerId").toString());

        // paymentInfo is forwarded unchanged, and a null value is passed through as is.
        HashMap paymentInfo = (HashMap) dataMap.get("paymentInfo");

        mDataMap.toString();
        Objects.toString(paymentInfo);

        boolean overAgentDueDate = false;

        // Defaults to false when the key is absent; when it is present the value must be a
        // Boolean, or the cast fails.
        if (dataMap.containsKey("overAgentDueDate")) {
            overAgentDueDate = (boolean) dataMap.get("overAgentDueDate");
        }

        // The next screen receives the due-date flag, the fixed type "trial", paymentInfo and the
        // repacked map.
        startActivity((new Intent(this, PaymentMethodV3Activity.class)).putExtra("overAgentDueDate", overAgentDueDate).putExtra("type", "trial").putExtra("paymentInfo", paymentInfo).putExtra("dataMap", mDataMap));
    }

    /**
     * 顯示取消代繳提醒對話窗
     */
    public void showCancelProxyDialog() {
        // The message gets no colour span, unlike the one in showPaymentNoticeDialog.
        SpannableStringBuilder errMsgSP = new SpannableStringBuilder();
        errMsgSP.append("提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可直接申辦取消代繳，終止送扣。");

        ForegroundColorSpan errMsgFCS = new ForegroundColorSpan(Color.RED);

        SpannableString errMsgSS = new SpannableString(errMsgSP);


        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        // The dialog is shown before its window content is replaced, so the custom layout takes
        // the place of the built-in dialog content.
        alertDialog.show();

        View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        alertDialog.getWindow().setContentView(layout);

        TextView msg = layout.findViewById(R.id.msg_textView);
        msg.setText(errMsgSS);
        LinearLayout bnOk = layout.findViewById(R.id.ok_btn);

        TextView okText = layout.findViewById(R.id.ok_textView);
        TextView cancelText = layout.findViewById(R.id.close_textView);

        bnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The OK button goes to ApplyStartV3Activity with the customer number, the name
                // and the target class given both by name and as a Class, then closes the flow.
                startActivity(new Intent(PaymentTrialStep4V3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("customNo", dataMap.get("customNo").toString())
                        .putExtra("customName", dataMap.get("customName").toString())
                        .putExtra("class", "ApplyFun4V3Activity")
                        .putExtra("IntentClass", ApplyFun4V3Activity.class));
                globalVariable.finishAllActivitiesV();
            }
        });

        LinearLayout bnCancel = layout.findViewById(R.id.close_btn);
        bnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The close button runs the questionnaire request, the same path as the system
                // back key.
                retryQuestionnaire(PaymentTrialStep4V3Activity.this);
            }
        });
        cancelText.setText("我知道了");
        okText.setText("取消代繳帳號");
        bnCancel.setVisibility(View.VISIBLE);
    }

    /**
     * 對話窗顯示電表度數
     */
    public void showMeterIndexDialog(ArrayList meters) {

        // A plain Dialog, so it can be dismissed by back or an outside touch as well as by its
        // close button.
        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        dialog.setContentView(R.layout.layout_trial_index_dialog_v3);

        LinearLayout layout = dialog.findViewById(R.id.item_layout);
        layout.removeAllViews();

        // Starts at -1 so the first row is the header, giving meters.size()+1 rows. The background
        // is white when (i+1) is even: header white, first meter pale grey, second white, and so
        // on.
        for (int i = -1; i < meters.size(); i++) {
            View v = getLayoutInflater().inflate(R.layout.layout_trial_index_dialog_item_v3, null);

            LinearLayout item = v.findViewById(R.id.content_layout);
            TextView t1 = v.findViewById(R.id.title_textView);
            TextView t2 = v.findViewById(R.id.title2_textView);
            TextView t3 = v.findViewById(R.id.content_textView);

            item.setBackgroundColor(((i + 1) % 2 == 0) ? Color.WHITE : getResources().getColor(R.color.text_paleGrey));

            if (i == -1) {
                t1.setText("表別");
                t2.setText("表號");
                t3.setText("抄錄指數");

                t1.setTextColor(getResources().getColor(R.color.text_666666));
                t2.setTextColor(getResources().getColor(R.color.text_666666));
                t3.setTextColor(getResources().getColor(R.color.text_666666));

                // Only the first and third header columns are set to 12sp; the middle one keeps
                // the layout's size.
                t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                t3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                // Each list element must be a Map with non-null "meter", "meterNo" and "meterNum".
                Map m = (Map) meters.get(i);

                t1.setText(m.get("meter").toString());
                t2.setText(m.get("meterNo").toString());
                t3.setText(m.get("meterNum").toString());
            }

            // For sub-type "A1" the meter number column is hidden in every row, the header
            // included.
            if ("A1".equals(extras.getString("subType"))) {
                t2.setVisibility(View.GONE);
            }

            layout.addView(v);
        }

        LinearLayout bnCancel = dialog.findViewById(R.id.close_btn);
        bnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 顯示繳費注意事項對話窗
     */
    public void showPaymentNoticeDialog() {

        // Card "Y" shows two numbered notes; any other value shows one reminder with red text.
        // Both paths continue to goToPaymentMethod from their OK button.
        if ("Y".equals(dataMap.get("needPayCert").toString())) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            alertDialog.setCancelable(false);
            alertDialog.show();

            final View layout = getLayoutInflater().inflate(R.layout.layout_payment_trial_note_dialog_v3, null);
            alertDialog.getWindow().setContentView(layout);

            TextView note1 = layout.findViewById(R.id.note1_textView);
            TextView note2 = layout.findViewById(R.id.note2_textView);

            SpannableStringBuilder note1SP = new SpannableStringBuilder();
            note1SP.append("繳費完成即可於【我的案件】或【會員專區/付款紀錄】下載繳費憑證。");
            // The span covers all 32 characters of the first note and draws the order marker 1
            // with a 10dp gap.
            note1SP.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10)), 0, 32, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan fcs1 = new ForegroundColorSpan(Color.RED);
            SpannableString note1SS = new SpannableString(note1SP);

            note1.setText(note1SS);

            SpannableStringBuilder note2SP = new SpannableStringBuilder();
            note2SP.append("提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可於【APP首頁右側快捷圓盤/申辦/取消代繳帳號】辦理。");
            // The span covers all 72 characters of the second note, with order marker 2.
            note2SP.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10)), 0, 72, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            SpannableString note2SS = new SpannableString(note2SP);

            note2.setText(note2SS);

            LinearLayout ok = layout.findViewById(R.id.ok_btn);
            // This is the only button given a listener in this dialog, and the dialog is not
            // cancelable, so payment is the only way out.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    goToPaymentMethod();
                }
            });

        } else {
            SpannableStringBuilder errMsgSP = new SpannableStringBuilder();
            errMsgSP.append("提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可於【APP首頁右側快捷圓盤/申辦/取消代繳帳號】辦理");

            ForegroundColorSpan errMsgFCS = new ForegroundColorSpan(Color.RED);
            // The range 13..21 is end-exclusive, so the eight characters starting at 逕 are
            // coloured red.
            errMsgSP.setSpan(errMsgFCS, 13, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString errMsgSS = new SpannableString(errMsgSP);

            final AlertDialog tsErrDg = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            tsErrDg.setCancelable(false);
            // As in the other dialogs, it is shown first, then its window content is replaced with
            // the custom layout.
            tsErrDg.show();

            View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            tsErrDg.getWindow().setContentView(layout);

            TextView msg = layout.findViewById(R.id.msg_textView);
            msg.setText(errMsgSS);
            LinearLayout bnOk = layout.findViewById(R.id.ok_btn);
            // Only OK is wired here; dismissing it moves on to the payment method screen.
            bnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tsErrDg.dismiss();
                    goToPaymentMethod();
                }
            });
        }
    }


}
