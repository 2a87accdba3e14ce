/*
 * Shows one case's details and lets the user move on to payment or to a list of related records.
 * onCreate reads the launching extras, and initViews looks up the base views and calls loadDetail,
 * which posts the case's sysId and stores the returned map in detailData. bindDetailViews then
 * fills the text views, decides whether the fee zone and payment button show, and calls loadDcis,
 * whose response decides whether dcisButton becomes visible and clickable. Tapping the payment
 * button either opens PaymentMethodV3Activity directly or first asks the server through
 * checkSecondPay. detailData is the shared state that every step after loadDetail reads.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.DisplayUtil;
import unnamed.InputValidator;

/**
 * Handles clicks for the back and payment buttons, while dcisButton gets its own listener in
 * setDcisClickListener.
 */
public class CasesDetailV3Activity extends BaseActivity implements View.OnClickListener{
    public static final String logTag = CasesDetailV3Activity.class.getSimpleName();

    /**
     * Most of these views are looked up in bindDetailViews, so they stay null until the detail
     * request succeeds; checkSecondPay writes to rendMrkTextView and stepStatusTextView and
     * depends on that having happened.
     */
    public TextView titleTextView;
    public TextView apitNameTextView;
    public TextView rendAmtTextView;
    public TextView waitAmtTextView;
    public TextView applNoTitleTextView;
    public TextView customNoTextView;
    public TextView custAddrTextView;
    public TextView custNameTextView;
    public TextView applNoTextView;
    public TextView fmDtTextView;
    public TextView rendMrkTextView;
    public TextView stepStatusTextView;
    public TextView noteTitleView;

    public ImageView backButton;

    /**
     * paymentButton and feeZoneLayout are assigned in bindDetailViews, but dcisButton is assigned
     * in initViews because bindDetailViews hides it before loadDcis may show it again.
     */
    public LinearLayout paymentButton;
    public LinearLayout dcisButton;
    public LinearLayout feeZoneLayout;
    public LinearLayout dataLayout;

    /**
     * Assigned in onCreate before initViews, which reads the "dataMap" entry from it.
     */
    public Bundle extras;

    public Dialog progressDialog;
    public GlobalVariable globalVariable;
    /**
     * intentDataMap must hold a "sysId" entry for loadDetail; detailData stays null until
     * loadDetail receives code 1, and it is replaced on each success.
     */
    public HashMap intentDataMap;
    public HashMap detailData;

    private void initViews() {
        // Assigned first because the dialog, the touch listener and the requests all go through
        // it.
        globalVariable = (GlobalVariable) getApplicationContext();

        // Built before loadDetail, which shows it immediately.
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // Applied to the whole layout tree starting at root_layout.
        globalVariable.attachTouchListenerRecursive(rootLayout);

        //接收外部傳值
        intentDataMap = (HashMap) extras.getSerializable("dataMap");

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        titleTextView = (TextView) findViewById(R.id.title_textView);
        titleTextView.setText("案件資料");

        dataLayout = (LinearLayout) findViewById(R.id.data_layout);
        // Looked up before loadDetail so that bindDetailViews and loadDcis can hide or show it.
        dcisButton = (LinearLayout) findViewById(R.id.dcis_btn);

        // Called last, after progressDialog, intentDataMap and dcisButton are ready, since
        // loadDetail and its callback use all three.
        loadDetail();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_case_detail_v3);

        // Must precede initViews; if the launching intent carries no extras, getExtras returns
        // null and reading "dataMap" in initViews throws.
        extras = getIntent().getExtras();
        initViews();
        // Runs after initViews because globalVariable is only assigned there.
        globalVariable.logFunctionEvent(this, "Y", "我的案件", "我的案件-案件資料");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.payment_btn:
                // payment_btn gets this listener only in bindDetailViews, so detailData is already
                // set here; a missing "areaCode" or "fmNo" key would throw on toString.
                String areaCode = detailData.get("areaCode").toString();
                String fmNo = detailData.get("fmNo").toString();

                // 「付款方式」追加檢核
                if (!areaCode.equals("") && !fmNo.equals("")) {
                    // The server check runs only when both values are non-empty; for example, an
                    // areaCode of "" skips the check and opens payment directly.
                    checkSecondPay(areaCode, fmNo);
                } else {
                    startPaymentActivity();
                }
                break;
        }
    }

    /**
     * 跳轉到繳費頁面
     */
    public final void startPaymentActivity() {
        // The contains check stops repeated taps from adding this activity to dialogActivities
        // more than once.
        if (!globalVariable.dialogActivities.contains(this)) {
            globalVariable.dialogActivities.add(this);
        }

        // The whole detail map is passed along, together with type "case".
        startActivity(
                new Intent(this, PaymentMethodV3Activity.class)
                        .putExtra("type", "case")
                        .putExtra("dataMap", detailData)
        );
    }

    public final void checkSecondPay(final String areaCode, final String fmNo) {
        HashMap<String, String> map = new HashMap<>();
        map.put("areaCode", areaCode);
        map.put("fmNo", fmNo);

        // 取得 access token
        String accessToken = globalVariable.getStringPreference("access_token", this);

        // Shown before the request; onPostExecute dismisses it after its try/catch, and
        // loginTimeOut dismisses it as well.
        progressDialog.show();
        new RequestTask().execute("POST", "api/mycase/second-check-pay", accessToken, map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    // A missing or non-Integer "code" throws here and falls into the catch, which
                    // shows the generic error dialog.
                    int code = (int) map.get("code");

                    if (code == 1) {
                        // The data value is compared through its string form, so a data value
                        // whose text is "null" leads to no action apart from dismissing the
                        // dialog.
                        if (!map.get("data").toString().equals("null")) {
                            boolean ableToPay = (boolean)((Map) map.get("data")).get("ableToPay");
                            String unableToPayHint = ((String)((Map) map.get("data")).get("unableToPayHint"));
                            String rendMrk = ((String)((Map) map.get("data")).get("rendMrk"));
                            String stepStatus = ((String)((Map) map.get("data")).get("stepStatus"));
                            // When payment is refused, the screen takes the server's newer rendMrk
                            // and stepStatus, hides both the payment button and the fee zone, and
                            // then shows the hint.
                            if (ableToPay) {
                                startPaymentActivity();
                            } else {
                                rendMrkTextView.setText(rendMrk);
                                stepStatusTextView.setText(stepStatus);

                                paymentButton.setVisibility(View.GONE);
                                feeZoneLayout.setVisibility(View.GONE);

                                globalVariable.showSimpleErrorDialog(CasesDetailV3Activity.this, unableToPayHint);
                            }
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(CasesDetailV3Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // Every unexpected parse failure produces the same generic error text
                    // resource.
                    globalVariable.showSimpleErrorDialog(CasesDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                progressDialog.dismiss();
            }
        });
    }

    public final void loadDetail() {
        progressDialog.show();

        HashMap<String, String> map = new HashMap<>();
        // sysId comes from the map passed in by the launching activity, not from detailData.
        map.put("sysId", intentDataMap.get("sysId").toString());

        // 取得 access token
        String accessToken = globalVariable.getStringPreference("access_token", this);

        new RequestTask().execute("POST", "api/mycase/list/v2/detail", accessToken, map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    int code = (int) map.get("code");

                    if (code == 1) {
                        // bindDetailViews runs inside this try block, so a missing or wrongly
                        // typed key anywhere in it ends in the generic error dialog, which can
                        // leave the screen only partly filled.
                        detailData = (HashMap) map.get("data");
                        bindDetailViews();
                    } else {
                        globalVariable.showSimpleErrorDialog(CasesDetailV3Activity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(CasesDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sends a request only when both applNo and custName are non-empty; otherwise no request is
     * made and dcisButton stays hidden as bindDetailViews left it.
     */
    public final void loadDcis() {
        String custName = detailData.get("custName").toString();
        String netApply =  detailData.get("netApply").toString();
        String applNo = detailData.get("applNo").toString();

        if (!applNo.equals("") && !custName.equals("")) {
            progressDialog.show();

            HashMap<String, String> map = new HashMap<>();
            map.put("applNo", detailData.get("applNo").toString());
            map.put("name", custName.equals("")? netApply : custName);

            // 取得 access token
            String accessToken = globalVariable.getStringPreference("access_token", this);

            new RequestTask().execute("POST", "api/mycase/dcis", accessToken, map, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map map) {
                    try {
                        int code = (int) map.get("code");

                        if (code == 1) {
                            if (!map.get("data").toString().equals("null")) {
                                ArrayList constructInfo = (ArrayList) ((Map) map.get("data")).get("constructInfo");
                                ArrayList designInfo = (ArrayList) ((Map) map.get("data")).get("designInfo");
                                // hasDcis must be present as a Boolean, or the cast fails and the
                                // catch shows the generic error.
                                boolean hasDcis = (boolean) ((Map) map.get("data")).get("hasDcis");

                                // When hasDcis is false, the button keeps the GONE state set in
                                // bindDetailViews.
                                if (hasDcis) {
                                    dcisButton.setVisibility(View.VISIBLE);

                                    // The button stays visible if either list has entries; for
                                    // example, an empty constructInfo with one designInfo item
                                    // still wires the listener, while two empty lists hide the
                                    // button again.
                                    if (constructInfo != null && constructInfo.size() > 0) {
                                        setDcisClickListener(designInfo, constructInfo);
                                    } else if (designInfo != null && designInfo.size() > 0) {
                                        setDcisClickListener(designInfo, constructInfo);
                                    } else {
                                        dcisButton.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else {
                            globalVariable.showSimpleErrorDialog(CasesDetailV3Activity.this, map.get("message").toString());
                        }
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                        globalVariable.showSimpleErrorDialog(CasesDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    }

                    progressDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map map) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * 呈現 view 上的值
     */
    public final void bindDetailViews() {
        // These views are looked up here rather than in initViews, so they exist only once detail
        // data has arrived.
        customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        custAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        custNameTextView = (TextView) findViewById(R.id.custName_textView);

        // custNo is passed through InputValidator.formatBarcode before it is displayed.
        customNoTextView.setText(InputValidator.formatBarcode(detailData.get("custNo").toString()));
        custNameTextView.setText(detailData.get("custName").toString());
        custAddrTextView.setText(detailData.get("address").toString());
        // Masking runs after setText because it acts on the text already in each view.
        globalVariable.maskMiddleTextView(custNameTextView);
        globalVariable.maskTextView(custAddrTextView);

        applNoTextView = (TextView) findViewById(R.id.applNo_textView);
        applNoTitleTextView = (TextView) findViewById(R.id.applNoTitle_textView);
        // Sizes are scaled through DisplayUtil, with base values 10 and 16.
        applNoTitleTextView.setTextSize(DisplayUtil.scaleTextSize(this, 10));
        applNoTextView.setTextSize(DisplayUtil.scaleTextSize(this, 16));

        noteTitleView = (TextView) findViewById(R.id.note_titleView);
        noteTitleView.setText("");

        String applNoText = detailData.get("applNoText").toString();
        applNoTextView.setText(applNoText);

        apitNameTextView = (TextView) findViewById(R.id.apitName_textView);
        apitNameTextView.setText(detailData.get("apitName").toString());

        fmDtTextView = (TextView) findViewById(R.id.fmDt_textView);
        fmDtTextView.setText(detailData.get("fmDtText").toString());

        rendMrkTextView = (TextView) findViewById(R.id.rendMrk_textView);
        rendMrkTextView.setText(detailData.get("rendMrk").toString());

        rendAmtTextView = (TextView) findViewById(R.id.rendAmt_textView);
        rendAmtTextView.setText(detailData.get("rendAmtText").toString());
        // 如果是"搬家結算"，應收款不顯示
        String apitName = detailData.get("apitName").toString();
        // For this apitName value, the amount text set just above is cleared and the view is left
        // empty.
        if ("搬家結算".equals(apitName)) {
            rendAmtTextView.setText("");
        }

        waitAmtTextView = (TextView) findViewById(R.id.waitAmt_textView);
        waitAmtTextView.setText(detailData.get("waitAmtText").toString());

        // The tab label repeats the same waitAmtText as waitAmtTextView.
        TextView waitAmtTabTextView = (TextView) findViewById(R.id.tab_textView2);
        waitAmtTabTextView.setText(detailData.get("waitAmtText").toString());

        stepStatusTextView = (TextView) findViewById(R.id.stepStatus_textView);
        stepStatusTextView.setText(detailData.get("stepStatus").toString());

        // 初始化繳費按鈕
        paymentButton = (LinearLayout) findViewById(R.id.payment_btn);
        // The click listener is attached only here, after detailData is set, which is what onClick
        // relies on.
        paymentButton.setOnClickListener(this);

        // 先隱藏外線按鈕
        dcisButton.setVisibility(View.GONE);

        // The fee zone hides only when waitAmtText is exactly "" or "0"; for example, "1,200"
        // shows it.
        feeZoneLayout = (LinearLayout) findViewById(R.id.fee_zone);
        // 若該申請編號無需繳交工程費，也就是工程費欄位為空或0則不顯示此區塊
        if ("".equals(detailData.get("waitAmtText").toString())
            || "0".equals(detailData.get("waitAmtText").toString())) {
            feeZoneLayout.setVisibility(View.GONE);
        } else {
            feeZoneLayout.setVisibility(View.VISIBLE);
        }

        // 目前無法從 APP 端繳款
        boolean ableToPay = (boolean) detailData.get("ableToPay");
        // ableToPay must be present as a Boolean; when it is false, the button is hidden whether
        // or not a hint follows.
        if (!ableToPay) {
            paymentButton.setVisibility(View.GONE);

            // 處理 APP 阻擋款項繳交時的訊息提示
            if (!detailData.get("unableToPayHint").toString().equals("")) {
                // The hint dialog appears only when the server sent a non-empty unableToPayHint.
                globalVariable.showSimpleErrorDialog(this, detailData.get("unableToPayHint").toString());
            }
        }

        // Called last so the button, already hidden above, becomes visible only if the DCIS
        // response enables it.
        loadDcis();
    }

    /**
     * Each call replaces the button's previous listener, and the first list is stored under both
     * the "dcisList" and "designInfoList" keys.
     */
    public final void setDcisClickListener(final ArrayList dcisList, final ArrayList constructInfoList) {
        dcisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bundle is built on every click, so it reads detailData as it stands at that
                // moment.
                Bundle data = new Bundle();
                data.putString("title", "外線工程辦理情形");
                data.putString("applNo", detailData.get("applNo").toString());
                data.putSerializable("dcisList", dcisList);
                data.putSerializable("designInfoList", dcisList);
                data.putSerializable("constructInfoList", constructInfoList);
                data.putString("custName", detailData.get("custName").toString());

                Intent intent = new Intent(CasesDetailV3Activity.this, CasesDcisListV3Activity.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });
    }
}
