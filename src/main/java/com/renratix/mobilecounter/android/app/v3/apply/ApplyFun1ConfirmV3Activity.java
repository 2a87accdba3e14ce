/*
 * Shows a confirmation screen built from the intent extras and posts the application when the user
 * presses send. initViews turns the numbered title/value extras into rows. onClick looks at the
 * apiName extra and either shows a reminder dialog that the user must acknowledge or calls
 * submitRequest at once. submitRequest picks the request body, posts it with the stored access
 * token, and on a success code passes the server reply to openOkPage, which opens the result
 * screen. The extras Bundle, read once in onCreate, is the state every later step reads.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONArray;
import org.json.JSONException;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyFun1ConfirmV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = ApplyFun1ConfirmV3Activity.class.getSimpleName();
    /**
     * Launching intent's extras. initViews, onClick, submitRequest and openOkPage all read it, so
     * it must be assigned before any of them runs.
     */
    public Bundle extras;
    public GlobalVariable globalVariable70;
    public ArrayList itemList = new ArrayList();
    public LinearLayout itemLayout;
    public TextView custAddrTextView, custNameTextView, customNoTextView;
    public TextView note1TextView, note2TextView;

    public ImageView backBtn;
    public LinearLayout closeBtn, sendBtn;
    public LinearLayout noteLayout;
    public Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_fun1_confirm_v3);
        // Must come before initViews, which reads extras throughout.
        extras = getIntent().getExtras();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, so the same instance can be added more than once. Whatever
        // finishAllActivitiesV does with this collection has to cope with duplicates.
        globalVariable70.finishableActivitiesV.add(this);
    }

    @Override
    public void onClick(View v) {
        // Back and close both just finish this screen. Send chooses a path from the apiName extra,
        // and contains() matches any apiName that includes the given substring.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.send_btn:
                // For applyTimeUseRate both branches show a reminder. The transactionId only picks
                // the message text. submitRequest runs only from the dialog's ok button, and
                // cancel just dismisses.
                if (extras.getString("apiName").contains("applyTimeUseRate")) {
                    HashMap params = (HashMap) extras.getSerializable("params");
                    // The null test comes before equals(""), so a null value never reaches equals.
                    // For example, params without the key, or {"transactionId": ""}, both get the
                    // longer signature reminder.
                    if (!params.containsKey("transactionId") || params.get("transactionId") == null || params.get("transactionId").equals("")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(ApplyFun1ConfirmV3Activity.this, R.style.errorDialog_v2).create();
                        // Not cancelable, so the dialog can only be left through its ok or cancel
                        // button.
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        // Done after show(), once the dialog window exists, so the custom layout
                        // replaces the window's whole content.
                        alertDialog.getWindow().setContentView(dialogView);

                        TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
                        msgTextView.setText("提醒您，本項需簽章申辦，\n將與您約定時間補上用電戶名簽章，另電表箱屬用戶自備，如需更換電表箱\n，敬請配合辦理。");
                        LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                        LinearLayout closeBtn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
                        TextView closeTextView = (TextView) dialogView.findViewById(R.id.close_textView);
                        TextView oktextView = (TextView) dialogView.findViewById(R.id.ok_textView);
                        oktextView.setText(getResources().getString(R.string.dialog_btn_iknow));
                        closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
                        // The layout's close button is made visible so the reminder offers a
                        // cancel choice next to ok.
                        closeBtn.setVisibility(View.VISIBLE);

                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                submitRequest();
                            }
                        });
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                    } else {
                        String nextNo = (String) params.get("transactionId");
                        // The reminder for a request that already carries a transactionId. The
                        // flow is otherwise the same as the branch above.
                        AlertDialog alertDialog = new AlertDialog.Builder(ApplyFun1ConfirmV3Activity.this, R.style.errorDialog_v2).create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog.getWindow().setContentView(dialogView);

                        TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
                        msgTextView.setText("提醒您，因電表箱屬用戶自備，如需更換電表箱，敬請配合辦理。");
                        LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                        LinearLayout closeBtn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
                        TextView closeTextView = (TextView) dialogView.findViewById(R.id.close_textView);
                        TextView oktextView = (TextView) dialogView.findViewById(R.id.ok_textView);
                        oktextView.setText(getResources().getString(R.string.dialog_btn_iknow));
                        closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
                        closeBtn.setVisibility(View.VISIBLE);

                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                submitRequest();
                            }
                        });
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                    }
                } else if (extras.getString("apiName").contains("migrateCircuit")) {
                    HashMap params = (HashMap) extras.getSerializable("params");
                    if (!params.containsKey("transactionId") || params.get("transactionId") == null || params.get("transactionId").equals("")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(ApplyFun1ConfirmV3Activity.this, R.style.errorDialog_v2).create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog.getWindow().setContentView(dialogView);

                        TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
                        msgTextView.setText("提醒您，本項需簽章申辦，\n將與您約定時間補簽章，敬請配合辦理或以臨櫃等方式申辦。");
                        LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                        LinearLayout closeBtn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
                        TextView closeTextView = (TextView) dialogView.findViewById(R.id.close_textView);
                        TextView oktextView = (TextView) dialogView.findViewById(R.id.ok_textView);
                        oktextView.setText(getResources().getString(R.string.dialog_btn_iknow));
                        closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
                        closeBtn.setVisibility(View.VISIBLE);

                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                submitRequest();
                            }
                        });
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                    } else {
                        String nextNo = (String) params.get("transactionId");
                        submitRequest();
                    }

                } else {
                    // Any apiName not matched above is submitted without a reminder.
                    submitRequest();
                }
                break;
        }
    }


    private void initViews() {
        globalVariable70 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable70.createProgressDialog(this, progressDialog);

        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        closeBtn = (LinearLayout) findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        sendBtn = (LinearLayout) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        noteLayout = (LinearLayout) findViewById(R.id.note_layout);
        itemLayout = (LinearLayout) findViewById(R.id.item_layout);
        itemLayout.removeAllViews();


        // Holds keys of the form "value"+i. Row i's value turns green when its key is in this
        // list, for example "value3" for the third row. A missing list leaves every value black.
        ArrayList greenTextList = extras.getStringArrayList("greenTextList");

        // Rows are numbered from 1 through confirmCount inclusive, reading title1/value1,
        // title2/value2 and so on. If confirmCount is absent, getInt returns 0 and no rows are
        // built.
        for (int i = 1; i <= extras.getInt("confirmCount"); i++) {

            View item_layout = getLayoutInflater().inflate(R.layout.layout_apply_confirm_item_v2, null);
            TextView title_textview = item_layout.findViewById(R.id.title_textView);
            TextView content_textview = item_layout.findViewById(R.id.content_textView);

            title_textview.setText(extras.getString("title" + i));
            title_textview.setTextColor(getResources().getColor(R.color.text_666666));
            content_textview.setText(extras.getString("value" + i));
            content_textview.setTextColor(getResources().getColor(R.color.Black));
            // The row title doubles as the key that decides bolding and whether the row is left
            // out of itemLayout.
            String key = extras.getString("title" + i);
            if (greenTextList != null) {
                if (greenTextList.contains("value" + i)) {
                    content_textview.setTextColor(getResources().getColor(R.color.default_green));
                }
            }
            // Only the value of the row titled "申請項目" is drawn bold. Its title keeps the normal
            // typeface.
            if ("申請項目".equals(key)) {
                content_textview.setTypeface(content_textview.getTypeface(), Typeface.BOLD);
            }
            // customer number, name and address rows are shown in their own views instead
            if ("電號".equals(key) || "用電戶名".equals(key) || "用電地址".equals(key)) {

            } else {
                itemLayout.addView(item_layout);
            }

        }


        customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        custAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        custNameTextView = (TextView) findViewById(R.id.custName_textView);
        note1TextView = (TextView) findViewById(R.id.note1_textView);
        note2TextView = (TextView) findViewById(R.id.note2_textView);
        // For migrateCircuit the note area shows the applyNoteString from params, trimmed, and the
        // three customer views are hidden. Every other apiName hides the note area instead.
        if (extras.getString("apiName").contains("migrateCircuit")) {
            HashMap params = (HashMap) extras.getSerializable("params");
            noteLayout.setVisibility(View.VISIBLE);
            note1TextView.setText("承諾事項");
            note2TextView.setText(((String) params.get("applyNoteString")).trim());

            customNoTextView.setVisibility(View.GONE);
            custNameTextView.setVisibility(View.GONE);
            custAddrTextView.setVisibility(View.GONE);
        } else {
            noteLayout.setVisibility(View.GONE);
        }
        // These are filled for every apiName, including when the views are hidden. Name and
        // address are then passed to the global masking helpers. The customer number is passed to
        // neither.
        customNoTextView.setText(extras.getString("customNo"));
        custNameTextView.setText(extras.getString("customName"));
        custAddrTextView.setText(extras.getString("customAddr"));

        globalVariable70.maskMiddleTextView(custNameTextView);
        globalVariable70.maskTextViewValue(custAddrTextView);

    }

    /**
     * Picks the body by apiName. Five names read a map that ExtendedDataHolder keeps under the
     * same name. Anything else uses the serializable "params" extra.
     */
    private void submitRequest() {
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);
        HashMap params;
        if (extras.getString("apiName").contains("applyReadingByImage")) {
            params = (HashMap) preferenceStore.getExtra("applyReadingByImage");
        } else if (extras.getString("apiName").contains("applyPaymentProof")) {
            params = (HashMap) preferenceStore.getExtra("applyPaymentProof");
        } else if (extras.getString("apiName").contains("applyMultiPaymentProof")) {
            params = (HashMap) preferenceStore.getExtra("applyMultiPaymentProof");
            // payProofMonthList is parsed from its string form into a JSONArray and put back into
            // the same map. The posted body then holds an array, for example "[1,2]" becomes a
            // two-element array. If parsing fails, the string value stays in place.
            String temp_string = params.get("payProofMonthList").toString();
            try {
                JSONArray json = new JSONArray(temp_string);
                params.put("payProofMonthList", json);
            } catch (JSONException jSONException) {
                jSONException.printStackTrace();
                Log.getStackTraceString(jSONException);
            }

        } else if (extras.getString("apiName").contains("changeCustomerName")) {
            params = (HashMap) preferenceStore.getExtra("changeCustomerName");
        } else if (extras.getString("apiName").contains("applyIdNumberCheck")) {
            params = (HashMap) preferenceStore.getExtra("applyIdNumberCheck");
        } else {
            params = (HashMap) extras.getSerializable("params");
        }

        // Shown before the request starts. Both callbacks dismiss it, and the code gives no other
        // path that dismisses it.
        progressDialog.show();
        RequestTask request = new RequestTask();
        // POST to the path given by apiName, authorised with the access_token preference.
        request.execute("POST", extras.getString("apiName"), globalVariable70.getStringPreference("access_token", this), params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    // Only code 1 counts as success and opens the result page. Any other code
                    // shows the server's message. A missing or non-Integer code, or a missing
                    // message, throws and falls to the generic error below.
                    if ((Integer) result.get("code") != 1) {
                        globalVariable70.showSimpleErrorDialog(ApplyFun1ConfirmV3Activity.this, result.get("message").toString());
                    } else {
                        openOkPage((HashMap) result);
                    }
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                    globalVariable70.showSimpleErrorDialog(ApplyFun1ConfirmV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // After the try/catch, so the progress dialog closes on success, on a server error
                // and on an exception alike.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                // On login timeout the progress dialog is only dismissed. No error is shown and
                // this screen stays open.
                progressDialog.dismiss();
            }
        });
    }


    /**
     * Copies all extras so the result screen also gets resultCount, resultTitleN, resultkeyN and
     * greenTextList. The server reply is added under "ret". This screen is not finished here.
     */
    public void openOkPage(HashMap result) {
        Bundle b = new Bundle();
        b.putAll(extras);
        b.putSerializable("ret", result);
        b.putSerializable("params", (HashMap) extras.getSerializable("params"));
        b.putString("apiName", extras.getString("apiName"));

        Intent intent = new Intent(this, ApplyFun1OKV3Activity.class);
        intent.putExtras(b);
        startActivity(intent);
    }
}
