/*
 * Shows one pushed message's title, date, content and optional image, all taken from the launching
 * intent's extras, with buttons to go back, pay, or open a case. All setup runs in initViews
 * during onCreate; initViews also assigns globalVariable, which onCreate uses afterwards to log.
 * For blackout messages it either asks the user right away whether power is back (source
 * "oms_802") or first asks the server through checkBlackoutCase (source "oms" with apply "true").
 * In the server case the user's answer is then sent through submitRenewCheck. Both requests share
 * one progress dialog, shown before the call and dismissed in either callback.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutTab1V3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.bumptech.glide.RequestBuilder;

public class MsgDetailV3Activity extends BaseActivity implements View.OnClickListener{

    public static final String TAG = "MsgDetailV3Activity";

    public GlobalVariable globalVariable;
    public Dialog progressDialog;
    public TextView titleTextView, title1TextView, title2TextView, title3TextView;
    public ImageView backButton;
    public LinearLayout paymentButton, caseButton;

    /**
     * Set once in initViews and read again by the click handler and by both requests for
     * "applyNo", so it must stay the original intent's extras.
     */
    public Bundle extras;

    /**
     * Both stay null unless the extras carry "src" and "apply"; the constant-first equals checks
     * in initViews treat null as no match.
     */
    public String source,applyFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail_v3);

        initViews();

        // Must come after initViews, since globalVariable is only assigned there; reversing the
        // order throws a NullPointerException.
        globalVariable.logFunctionEvent(MsgDetailV3Activity.this,"Y","個人訊息","個人訊息-訊息內容");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, not only at creation, so after returning from another screen the
        // shared object again refers to this activity.
        globalVariable.activityContext = MsgDetailV3Activity.this;
    }

    private void initViews() {
        // The extras are assumed present; an intent without extras throws at the first getString
        // below.
        extras = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        // Created once here and reused by checkBlackoutCase and submitRenewCheck.
        progressDialog = globalVariable.createProgressDialog(MsgDetailV3Activity.this, progressDialog);
        titleTextView = findViewById(R.id.title_textView);
        title1TextView = findViewById(R.id.title1_textView);
        title1TextView.setText(extras.getString("title"));
        title2TextView = findViewById(R.id.title2_textView);
        title2TextView.setText(extras.getString("pushDate"));
        title3TextView = findViewById(R.id.title3_textView);
        title3TextView.setText(extras.getString("pushContent"));

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        paymentButton = findViewById(R.id.payment_btn);
        paymentButton.setOnClickListener(this);

        caseButton = findViewById(R.id.case_btn);
        caseButton.setOnClickListener(this);

        // Shown only when payFlag is exactly "1"; a missing key yields null and hides the button.
        if ("1".equals(extras.getString("payFlag"))) {
            paymentButton.setVisibility(View.VISIBLE);
        } else {
            paymentButton.setVisibility(View.GONE);
        }

        // Requires a non-null "title" extra, or contains throws. The case button appears only for
        // these three case-progress notice titles.
        if (extras.getString("title").contains("案件進度通知-待改善") || extras.getString("title").contains("案件進度通知-待報竣") || extras.getString("title").contains("案件進度通知-已取消")) {
            caseButton.setVisibility(View.VISIBLE);
        } else {
            caseButton.setVisibility(View.GONE);
        }

        if (extras.containsKey("src")){
            source = extras.getString("src");
            source = extras.getString("src");
        }

        if (extras.containsKey("apply")){
            applyFlag = extras.getString("apply");
            applyFlag = extras.getString("apply");
        }

        // The server check runs only when both conditions hold; a missing "src" or "apply" key
        // skips it.
        if ("oms".equals(source) && "true".equals(applyFlag)) {
            checkBlackoutCase();
        }

        // For "oms_802" the question is asked locally, with no server call, and only when
        // showCheck is "Y".
        if("oms_802".equals(source)){
            if("Y".equals(extras.getString("showCheck"))){
                //顯示訊息是否真的復電？
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this,R.style.errorDialog_v2);
                final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                // Not cancelable, so the user must pick one of the two buttons to close it.
                alertDialog.setCancelable(false);
                alertDialog.show();
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                // Done after show() because the dialog installs its own content when first shown,
                // which would otherwise replace this layout.
                alertDialog.getWindow().setContentView(view);
                TextView msgTextView = (TextView) view.findViewById(R.id.msg_textView);
                msgTextView.setText("是否確實復電");
                LinearLayout okButton = (LinearLayout) view.findViewById(R.id.ok_btn);
                LinearLayout closeButton = (LinearLayout) view.findViewById(R.id.close_btn);
                TextView okTextView = (TextView) view.findViewById(R.id.ok_textView);
                TextView closeTextView = (TextView) view.findViewById(R.id.close_textView);

                // Here ok reports a fault and opens the blackout application screen, while close
                // only confirms power is back. The server-driven dialog in checkBlackoutCase swaps
                // these roles, so check which button is which before changing either.
                okTextView.setText("我要報修");
                closeTextView.setText("已復電");
                closeButton.setVisibility(View.VISIBLE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        startActivity(new Intent(MsgDetailV3Activity.this, ApplyBlackoutTab1V3Activity.class));
                    }
                });
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        }

        // Loads only for a non-empty "image" extra. Glide fetches it asynchronously into
        // image_view with no placeholder, so the view stays as laid out until the image arrives.
        String img = extras.getString("image");
        if (img != null && !"".equals(img)) {
            ImageView imgView = findViewById(R.id.image_view);
            RequestBuilder rb = (RequestBuilder) Glide.with(this).load(img).placeholder(null);
            rb.into(imgView);
        }
    }

    /**
     * Asks the server whether this blackout case needs a restore check and, if it does, shows the
     * yes/no dialog whose answer goes to submitRenewCheck.
     */
    private void checkBlackoutCase() {

        progressDialog.show();

        //call api
        HashMap hashMap = new HashMap();
        // The body holds the phone number from encrypted preferences, the device id and the case
        // number. The case number is read from the "applyNo" extra but sent under the key
        // "applNo".
        hashMap.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        hashMap.put("deviceId", globalVariable.getAndroidId());
        hashMap.put("applNo", extras.getString("applyNo"));

        final RequestTask apiRequest = new RequestTask();
        apiRequest.execute(
                "POST",
                "applyCase/blackout/getCase",
                globalVariable.getStringPreference("access_token",this),
                hashMap,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            // Only code 1 counts as success. A missing code, missing data or
                            // missing showCheckDialog throws here or below and ends in the catch,
                            // which shows the generic error title.
                            if ((int) map.get("code") == 1) {
                                HashMap data = (HashMap) map.get("data");
                                Object showCheckDialog = data.get("showCheckDialog");
                                // Any value other than "Y" shows nothing, and only the progress
                                // dialog is dismissed.
                                if ("Y".equals(showCheckDialog.toString())) {
                                    //顯示訊息是否真的復電？
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MsgDetailV3Activity.this,R.style.errorDialog_v2);
                                    final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                    LayoutInflater inflater = getLayoutInflater();
                                    View view = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                                    alertDialog.getWindow().setContentView(view);
                                    TextView msgTextView = (TextView) view.findViewById(R.id.msg_textView);
                                    msgTextView.setText("是否確實復電");
                                    LinearLayout okButton = (LinearLayout) view.findViewById(R.id.ok_btn);
                                    LinearLayout closeButton = (LinearLayout) view.findViewById(R.id.close_btn);
                                    TextView okTextView = (TextView) view.findViewById(R.id.ok_textView);
                                    TextView closeTextView = (TextView) view.findViewById(R.id.close_textView);

                                    // Ok means power is restored and sends "N"; close means report
                                    // again and sends "Y".
                                    okTextView.setText("已復電");
                                    closeTextView.setText("再次通報");
                                    closeButton.setVisibility(View.VISIBLE);
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();
                                            //已復電
                                            submitRenewCheck("N");
                                        }
                                    });
                                    closeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();
                                            //再次通報
                                            submitRenewCheck("Y");
                                        }
                                    });
                                }
                            } else {
                                // A non-success reply shows the server's own message text, which
                                // must be present or the catch takes over.
                                globalVariable.showSimpleErrorDialog(MsgDetailV3Activity.this, map.get("message").toString());
                            }

                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(MsgDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Reached after success, failure and the catch alike, so the spinner never
                        // stays up after a reply.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        // On login timeout only the spinner is closed; no message is shown from
                        // here.
                        progressDialog.dismiss();
                    }
                }
        );

    }

    /**
     * renewApply is "Y" to file the report again or "N" to confirm power is back. On success only
     * the "Y" path reads the reply, to show the new acceptance number.
     */
    private void submitRenewCheck(String renewApply){

        // Same identifying fields as checkBlackoutCase, plus the user's choice.
        HashMap hashMap = new HashMap();
        hashMap.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        hashMap.put("deviceId", globalVariable.getAndroidId());
        hashMap.put("applNo", extras.getString("applyNo"));
        hashMap.put("renewApply", renewApply);

        progressDialog.show();

        final RequestTask apiRequest = new RequestTask();
        apiRequest.execute(
                "POST",
                "applyCase/blackout/updateCheck",
                globalVariable.getStringPreference("access_token",this),
                hashMap,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            if ((int) map.get("code") == 1) {
                                if("Y".equals(renewApply)){
                                    // The reply's data must be a list whose first entry has
                                    // applNo. An empty list or a missing field throws and falls to
                                    // the generic error in the catch.
                                    ArrayList<Map> data = (ArrayList<Map>) map.get("data");
                                    String applNo = data.get(0).get("applNo").toString();
                                    globalVariable.showSimpleErrorDialog(MsgDetailV3Activity.this,"已為您再次報修，受理號碼為("+applNo+")");
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(MsgDetailV3Activity.this, map.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(MsgDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Dismissed on every path of the reply, as in checkBlackoutCase.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        progressDialog.dismiss();
                    }
                }
        );

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.payment_btn) {
            // Any value other than the empty string, including null when the key is missing, opens
            // payment for that case. Only "" falls back to scan mode with the customer number from
            // "custNo".
            String applyNo = extras.getString("applyNo");
            if (!"".equals(applyNo)) {
                startActivity(new Intent(MsgDetailV3Activity.this, PaymentV3Activity.class)
                        .putExtra("toCase", true)
                        .putExtra("applyNo", applyNo));
            } else {
                startActivity(new Intent(MsgDetailV3Activity.this, PaymentV3Activity.class)
                        .putExtra("type", "scan")
                        .putExtra("customNo", extras.getString("custNo")));
            }

            // Every activity recorded in the shared activityStackX is finished and the list is
            // cleared before this one finishes. The newly started payment screen therefore does
            // not return to those screens on back.
            for (Object a : globalVariable.activityStackX) {
                ((Activity) a).finish();
            }
            globalVariable.activityStackX.clear();
            finish();
        } else if (id == R.id.case_btn) {
            // With an empty applyNo no case screen starts, yet the stacked activities and this one
            // still close.
            if (!"".equals(extras.getString("applyNo"))) {
                Intent intent2 = new Intent(MsgDetailV3Activity.this, CaseV3Activity.class);
                intent2.putExtra("toCase", true);
                intent2.putExtra("applyNo", extras.getString("applyNo"));
                startActivity(intent2);
            }

            for (Object a : globalVariable.activityStackX) {
                ((Activity) a).finish();
            }
            globalVariable.activityStackX.clear();
            finish();
        }
    }

}
