/*
 * Shows the details of one blackout repair case and lets the user confirm whether power has come
 * back. onCreate sets the layout, keeps the intent extras and calls initViews. initViews reads the
 * "dataMap" extra into caseDataMap, wires the views and starts loadCaseDetail. That method posts
 * to applyCase/blackout/getCase and, on code 1, stores the reply in caseDetail and calls
 * bindCaseDetail to fill the text views. When the reply sets showCheckDialog to "Y", a
 * non-cancelable dialog offers two buttons, and each one calls updateRenewCheck, which posts "N"
 * or "Y" to applyCase/blackout/updateCheck. Both requests read "applNo" from caseDataMap, so that
 * key must be present in the extra.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.DisplayUtil;

public class CaseBlackoutDetailV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "CaseBlackoutDetailV3Activity";
    public ImageView backButton;
    public TextView titleTextView, applNoTextView, customNoTextView, applyDateTextView, applyMethodTextView, applyItemTextView, nameTextView,
            telTextView, statusTextView, applNoTitleTextView;
    public Bundle intentExtras;
    public GlobalVariable globalVariable11;
    /**
     * caseDataMap is the map passed in by the previous screen, while caseDetail is the server
     * reply; caseDetail stays null until a getCase request succeeds.
     */
    public HashMap caseDetail, caseDataMap;
    public Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_blackout_detail_v3);
        this.intentExtras = this.getIntent().getExtras();
        this.initViews();

        // Runs after initViews because globalVariable11 is only assigned there; calling it earlier
        // would dereference null.
        globalVariable11.logFunctionEvent(this, "Y", "我的案件", "我的案件-案件資料");
    }

    private void initViews() {
        // Assigned first, since the dialog, touch listener and both requests below all go through
        // it.
        this.globalVariable11 = (GlobalVariable) this.getApplicationContext();

        // The returned dialog is the one both requests show before posting and dismiss in their
        // callbacks.
        this.loadingDialog = globalVariable11.createProgressDialog(this, this.loadingDialog);
        //監聽螢幕點擊事件
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        this.globalVariable11.attachTouchListenerRecursive(rootLayout);
        // Throws if the activity was started without extras, since intentExtras would be null.
        HashMap templateDataMap = (HashMap) this.intentExtras.getSerializable("dataMap");
        this.caseDataMap = templateDataMap;

        this.backButton = (ImageView) findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);

        this.titleTextView = (TextView) findViewById(R.id.title_textView);
        this.titleTextView.setText("案件資料");
        this.applNoTextView = (TextView) findViewById(R.id.applNo_textView);
        this.applNoTitleTextView = (TextView) findViewById(R.id.applNoTitle_textView);
        this.customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        this.applyDateTextView = (TextView) findViewById(R.id.applyDate_textView);
        this.applyMethodTextView = (TextView) findViewById(R.id.applyMethod_textView);
        this.applyItemTextView = (TextView) findViewById(R.id.applyitem_textView);
        this.nameTextView = (TextView) findViewById(R.id.name_textView);
        this.telTextView = (TextView) findViewById(R.id.tel_textView);
        this.statusTextView = (TextView) findViewById(R.id.status_textView);
        // The application number title and value get scaled sizes of 10 and 16 through
        // DisplayUtil.
        this.applNoTitleTextView.setTextSize(DisplayUtil.scaleTextSize(this,10f));
        this.applNoTextView.setTextSize(DisplayUtil.scaleTextSize(this,16f));


        // Called last because the request needs loadingDialog and caseDataMap, both set above.
        this.loadCaseDetail();

    }

    /**
     * Runs only from the getCase success callback, inside its try block, so a missing key that
     * makes toString throw ends in the generic error dialog rather than a crash.
     */
    private void bindCaseDetail() {

        this.caseDetail.get("type").toString().equals("1");

        this.applNoTextView.setText(this.caseDetail.get("applNo").toString());
       this.customNoTextView.setText(this.caseDetail.get("customNo").toString());
        this.applyDateTextView.setText(this.caseDetail.get("applyDateText").toString());
        this.applyItemTextView.setText(this.caseDetail.get("applyItemName").toString());
        this.nameTextView.setText(this.caseDetail.get("contactName").toString());
        this.telTextView.setText(this.caseDetail.get("contactPhone").toString());

        // Called after setText, so the mask is applied to views that already hold the contact name
        // and phone.
        globalVariable11.maskMiddleTextView(nameTextView);
        globalVariable11.maskMiddleTextView(telTextView);

        this.statusTextView.setText(this.caseDetail.get("statusText").toString());

        // Only an exact "Y" opens the restore check; any other value leaves the screen as a plain
        // detail view.
        if ("Y".equals(this.caseDetail.get("showCheckDialog").toString())) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            dialog.setCancelable(false);
            // show() comes first so the dialog builds its own layout before the window content is
            // replaced; setting the view earlier would be overwritten.
            dialog.show();
            //關鍵在下面的兩行,使用window.setContentView,替換整個對話框窗口的內容
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_new_error_dialog, null);
            dialog.getWindow().setContentView(dialogView);

            TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
            msgTextView.setText("是否確實復電");
            LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
            LinearLayout closeBtn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
            TextView closeTextView = (TextView) dialogView.findViewById(R.id.close_textView);
            TextView okTextView = (TextView) dialogView.findViewById(R.id.ok_textView);
            // The OK button reads "power restored" and the close button "report again"; the two
            // handlers below map them to "N" and "Y".
            okTextView.setText("已復電");
            closeTextView.setText("再次通報");

            // Both choices are required here, so the second button is made visible explicitly.
            closeBtn.setVisibility(View.VISIBLE);

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // "N" means power is back and no new report is filed, so the success callback
                    // shows nothing.
                    updateRenewCheck("N");
                }
            });

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // "Y" files a new report; on success the callback shows the new acceptance
                    // number.
                    updateRenewCheck("Y");

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; other views routed here do nothing.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the stored encrypted "mmMyKey" value, the Android ID and the case's applNo, with the
     * "access_token" preference as the token.
     */
    public final void loadCaseDetail() {
        //顯示等待的diloag
        this.loadingDialog.show();

        HashMap data = new HashMap();
        data.put("phoneNo", this.globalVariable11.getEncryptedPreference("mmMyKey", this, true));
        data.put("deviceId", this.globalVariable11.getAndroidId());
        data.put("applNo", this.caseDataMap.get("applNo").toString());
        String url = "applyCase/blackout/getCase";
        RequestTask apiRequest = new RequestTask();
        String token = this.globalVariable11.getStringPreference("access_token", this);
        apiRequest.execute("POST", url, token, data, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {

                    // A reply without a "code" makes the unboxing in the comparison throw, and the
                    // catch below shows the generic error title.
                    Integer code = (Integer) data.get("code");
                    if (code == 1) {
                        caseDetail = (HashMap) data.get("data");
                        bindCaseDetail();
                    } else {
                        globalVariable11.showSimpleErrorDialog(CaseBlackoutDetailV3Activity.this, data.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable11.showSimpleErrorDialog(CaseBlackoutDetailV3Activity.this,
                            getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Placed after the try/catch so the loading dialog closes on success, on a server
                // error and on an exception alike.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map data) {
                // On login timeout only the loading dialog is closed; no message is shown here.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * renewApply is "Y" to report the outage again or "N" to confirm power is back; it is sent as
     * is and also picks the success handling.
     */
    public final void updateRenewCheck(String renewApply) {
        HashMap data = new HashMap();
        data.put("phoneNo", this.globalVariable11.getEncryptedPreference("mmMyKey", this, true));
        data.put("deviceId", this.globalVariable11.getAndroidId());
        data.put("applNo", this.caseDataMap.get("applNo").toString());
        data.put("renewApply", renewApply);
        String url = "applyCase/blackout/updateCheck";
        RequestTask apiRequest = new RequestTask();
        String token = this.globalVariable11.getStringPreference("access_token", this);
        //顯示等待的diloag
        this.loadingDialog.show();
        apiRequest.execute("POST", url, token, data, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    Integer code = (Integer) data.get("code");
                    if (code == 1) {
                        if ("Y".equals(renewApply)) {
                            ArrayList dataList = (ArrayList) data.get("data");
                            // Only the first list entry is read; an empty or missing list throws
                            // and falls into the generic error dialog.
                            Map item = (Map) dataList.get(0);
                            String applNo = item.get("applNo").toString();
                            // If the server returns applNo "A100" in the first entry, the message
                            // ends in "(A100)", telling the user the number of the new report.
                            globalVariable11.showSimpleErrorDialog(CaseBlackoutDetailV3Activity.this, "已為您再次報修，受理號碼為(" + applNo + ")");
                        }

                    } else {
                        globalVariable11.showSimpleErrorDialog(CaseBlackoutDetailV3Activity.this, data.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable11.showSimpleErrorDialog(CaseBlackoutDetailV3Activity.this,
                            getResources().getString(R.string.system_alert_dialog_error_title));
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map data) {
                loadingDialog.dismiss();
            }
        });
    }
}
