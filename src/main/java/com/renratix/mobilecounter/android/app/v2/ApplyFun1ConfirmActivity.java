/*
 * Shows a confirmation screen for an application the user is about to submit, then posts it to the
 * server. declare() builds a row per numbered title/value pair from the intent extras, and fills
 * three customer views whose name and address are passed through masking helpers. When apiName
 * contains "migrateCircuit" it shows a commitment note and hides those customer views. onClick
 * either sends at once or first shows a reminder dialog, depending on apiName and whether params
 * carry a transactionId. doAction() picks the request params, posts them, and on a result code of
 * 1 hands everything to ApplyFun1OKActivity through toNextFragment(). bundle must be set in
 * onCreate before declare(), because declare(), onClick and doAction all read it.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ApplyFun1ConfirmActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = ApplyFun1ConfirmActivity.class.getSimpleName();
    public static final int DEFAULT_CODE = 0;


    public LinearLayout item_layout;
    public LinearLayout note_layout;
    /**
     * The intent extras, assigned once in onCreate and read by every other method; getExtras()
     * returns null when the intent carries no extras, so every lookup here would then throw.
     */
    public Bundle bundle;
    public GlobalVariable globalVariable;
    /**
     * Built in declare() and passed to the request helper in doAction(); each response path
     * dismisses it.
     */
    public Dialog progress_dialog;
    public ArrayList data = new ArrayList();
    public ImageView back_btn;
    public LinearLayout close_btn;
    public TextView customNo_textView;
    public TextView custAddr_textView;
    public TextView custName_textView;
    public TextView note1_textView;
    public TextView note2_textView;
    public LinearLayout send_btn;

  /**
   * Params are chosen by substring tests on apiName, and the first match wins. For the four listed
   * names they come from the ExtendedDataHolder entry stored under that same literal key; for
   * every other name they come from the "params" extra. For example, apiName
   * "/apply/applyPaymentProof" reads the holder entry "applyPaymentProof".
   */
  private void doAction()
    {

        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(ApplyFun1ConfirmActivity.this);

       HashMap params = null;
       // A missing "apiName" extra makes getString return null, and contains() then throws before
       // any request is made.
       if (bundle.getString("apiName").contains("applyReadingByImage"))
        {

            params = (HashMap<String, Object >)extendedDataHolder.getExtra("applyReadingByImage");
        }
       else if (bundle.getString("apiName").contains("applyPaymentProof"))
       {
           params = (HashMap<String, Object >)extendedDataHolder.getExtra("applyPaymentProof");
       }
       else if (bundle.getString("apiName").contains("changeCustomerName"))
       {
           params = (HashMap<String, Object >)extendedDataHolder.getExtra("changeCustomerName");
       }
       else if (bundle.getString("apiName").contains("applyIdNumberCheck"))
       {
           params = (HashMap<String, Object >)extendedDataHolder.getExtra("applyIdNumberCheck");
       }
       else
       {
           params = (HashMap)bundle.getSerializable("params");
       }



        Objects.toString(params);


        // Posts to the apiName path with the stored access token and the chosen params; the result
        // comes back only through the handler below.
        ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", bundle.getString("apiName"), globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> ret) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> ret) {

                try {
                    // A missing or non-Integer "code" throws here and lands in the catch, which
                    // shows the generic error title. A code of 1 moves to the result screen; any
                    // other code shows the server's "message", and a null message also falls into
                    // the catch.
                    int result_code = ((Integer) ret.get("code")).intValue();
                    if (result_code == 1) {
                        toNextFragment((HashMap) ret);
                    } else {
                        globalVariable.showSimpleErrorDialog(ApplyFun1ConfirmActivity.this, ret.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyFun1ConfirmActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after the success, error and exception paths alike, including after the
                // next activity has been started.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Must run after setContentView and after bundle is set. It looks up views, wires the three
     * buttons and fills the item list.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(ApplyFun1ConfirmActivity.this, progress_dialog);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        close_btn = (LinearLayout) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = (LinearLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        note_layout = (LinearLayout) findViewById(R.id.note_layout);
        item_layout = (LinearLayout) findViewById(R.id.item_layout);
        // Clears item_layout so that only the rows built below appear in it.
        item_layout.removeAllViews();
        ArrayList greenTextList = bundle.getStringArrayList("greenTextList");
        // The bound is inclusive and 1-based. For example, confirmCount 3 reads title1..title3 and
        // value1..value3. A missing confirmCount gives 0, so no rows are built.
        for (int i = 1; i <= bundle.getInt("confirmCount"); i ++) {
            View item = getLayoutInflater().inflate(R.layout.layout_apply_confirm_item_v2, null);
            TextView title_textView = (TextView) item.findViewById(R.id.title_textView);
            TextView content_textView = (TextView) item.findViewById(R.id.content_textView);
            title_textView.setText(bundle.getString("title" + i));
            title_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
            content_textView.setText(bundle.getString("value" + i));
            content_textView.setTextColor(getResources().getColor(R.color.text_dark));

            String title = bundle.getString("title" + i);
            // greenTextList holds extra key names such as "value2", not titles or displayed text,
            // so a row is highlighted by its index.
            if (null != greenTextList && greenTextList.contains("value" + i)) {
                content_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
            }
            if ("申請項目".equals(title)) {
                content_textView.setTypeface(content_textView.getTypeface(), Typeface.BOLD);
            }

            // 個資
            if ("電號".equals(title) || "用電戶名".equals(title) || "用電地址".equals(title)) {
                // Rows for the account number, customer name and address are built but never
                // added. Those values appear only in the dedicated views below, where name and
                // address are masked.
                continue;
            }

            item_layout.addView(item);
        }
        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        note1_textView = (TextView) findViewById(R.id.note1_textView);
        note2_textView = (TextView) findViewById(R.id.note2_textView);


        // A missing params extra or a missing "applyNoteString" entry throws a
        // NullPointerException here.
        if (bundle.getString("apiName").contains("migrateCircuit")) {
            HashMap params = (HashMap)bundle.getSerializable("params");
            note_layout.setVisibility(View.VISIBLE);
            note1_textView.setText("承諾事項");
            note2_textView.setText(((String) params.get("applyNoteString")).trim());

            // 個資
            customNo_textView.setVisibility(View.GONE);
            custName_textView.setVisibility(View.GONE);
            custAddr_textView.setVisibility(View.GONE);
        } else {
            note_layout.setVisibility(View.GONE);
        }

        // The texts are set even when the views were hidden above. Only the name and address views
        // are passed to the masking helpers, and only after their text is set; the customer number
        // is shown as is.
        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskMiddleTextView(custName_textView);
        globalVariable.maskTextViewValue(custAddr_textView);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun1_confirm);
        bundle = this.getIntent().getExtras();

        declare();


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;

            case R.id.send_btn:

                // For applyTimeUseRate a reminder dialog is always shown first. With a
                // transactionId it mentions only the customer-supplied meter box; without one it
                // also asks for a later signature.
                if (bundle.getString("apiName").contains("applyTimeUseRate"))
                {
                    HashMap params = (HashMap)bundle.getSerializable("params");
                    // The ID counts as present only if the key exists, the value is non-null and
                    // it is not an empty string. A non-String value would throw ClassCastException
                    // at the cast.
                    if (params.containsKey("transactionId") && params.get("transactionId") != null && !((String)params.get("transactionId")).equals(""))
                    {
                        String xA = (String)params.get("transactionId");
                        AlertDialog alertDialog_simple = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                        // The dialog cannot be cancelled, so only its two buttons close it.
                        alertDialog_simple.setCancelable(false);
                        // The dialog is shown before its view is built; ScreenSnippets.setDialogContentThenFind is given the dialog
                        // and view together.
                        alertDialog_simple.show();
                        LayoutInflater layoutInflater = getLayoutInflater();
                        View alertview = layoutInflater.inflate(R.layout.layout_new_error_dialog, null);
                        TextView errorMsg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog_simple, alertview, R.id.msg_textView);
                        errorMsg_textView.setText("提醒您，因電表箱屬用戶自備，如需更換電表箱，敬請配合辦理。");

                        final AlertDialog finalAlertDialog_simple = alertDialog_simple;
                        // The request is sent only from this confirm button, after the dialog is
                        // dismissed.
                        LinearLayout ok_btn=(LinearLayout)alertview.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalAlertDialog_simple.dismiss();
                                doAction();
                            }
                        });

                        LinearLayout close_btn=(LinearLayout)alertview.findViewById(R.id.close_btn);
                        TextView close_textView=(TextView)alertview.findViewById(R.id.close_textView);
                        TextView ok_textView=(TextView)alertview.findViewById(R.id.ok_textView);

                        ok_textView.setText(getResources().getString(R.string.dialog_btn_iknow));
                        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                        // Making close_btn visible gives a second button. Cancel only dismisses
                        // the dialog, so the user stays here and can press send again.
                        close_btn.setVisibility(View.VISIBLE);

                        final AlertDialog finalAlertDialog_simple1 = alertDialog_simple;
                        close_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalAlertDialog_simple1.dismiss();
                            }
                        });
                    }
                    else
                    {
                        // Same dialog as above, but with the signature reminder, used when no
                        // transactionId is present.
                        AlertDialog alertDialog_simple = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                        alertDialog_simple.setCancelable(false);
                        alertDialog_simple.show();
                        LayoutInflater layoutInflater = getLayoutInflater();
                        View alertview = layoutInflater.inflate(R.layout.layout_new_error_dialog, null);
                        TextView errorMsg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog_simple, alertview, R.id.msg_textView);
                        errorMsg_textView.setText("提醒您，本項需簽章申辦，\n將與您約定時間補上用電戶名簽章，另電表箱屬用戶自備，如需更換電表箱\n，敬請配合辦理。");

                        final AlertDialog finalAlertDialog_simple = alertDialog_simple;
                        LinearLayout ok_btn=(LinearLayout)alertview.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalAlertDialog_simple.dismiss();
                                doAction();
                            }
                        });

                        LinearLayout close_btn=(LinearLayout)alertview.findViewById(R.id.close_btn);
                        TextView close_textView=(TextView)alertview.findViewById(R.id.close_textView);
                        TextView ok_textView=(TextView)alertview.findViewById(R.id.ok_textView);

                        ok_textView.setText(getResources().getString(R.string.dialog_btn_iknow));
                        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                        close_btn.setVisibility(View.VISIBLE);

                        final AlertDialog finalAlertDialog_simple1 = alertDialog_simple;
                        close_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalAlertDialog_simple1.dismiss();
                            }
                        });
                    }
                }
                else if (bundle.getString("apiName").contains("migrateCircuit"))
                {
                    // For migrateCircuit, a present transactionId sends immediately with no
                    // dialog. Without one, a signature reminder must be confirmed first.
                    HashMap params = (HashMap)bundle.getSerializable("params");
                    if (params.containsKey("transactionId") && params.get("transactionId") != null && !((String)params.get("transactionId")).equals(""))
                    {
                        String xA = (String)params.get("transactionId");
                        doAction();
                    }
                    else
                    {

                        AlertDialog alertDialog_simple = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                        alertDialog_simple.setCancelable(false);
                        alertDialog_simple.show();
                        LayoutInflater layoutInflater = getLayoutInflater();
                        View alertview = layoutInflater.inflate(R.layout.layout_new_error_dialog, null);
                        TextView errorMsg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog_simple, alertview, R.id.msg_textView);
                        errorMsg_textView.setText("提醒您，本項需簽章申辦，\n將與您約定時間補簽章，敬請配合辦理或以臨櫃等方式申辦。");

                        final AlertDialog finalAlertDialog_simple = alertDialog_simple;
                        LinearLayout ok_btn=(LinearLayout)alertview.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalAlertDialog_simple.dismiss();
                                doAction();
                            }
                        });

                        LinearLayout close_btn=(LinearLayout)alertview.findViewById(R.id.close_btn);
                        TextView close_textView=(TextView)alertview.findViewById(R.id.close_textView);
                        TextView ok_textView=(TextView)alertview.findViewById(R.id.ok_textView);

                        ok_textView.setText(getResources().getString(R.string.dialog_btn_iknow));
                        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                        close_btn.setVisibility(View.VISIBLE);

                        final AlertDialog finalAlertDialog_simple1 = alertDialog_simple;
                        close_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalAlertDialog_simple1.dismiss();
                            }
                        });
                    }
                }
                else
                {
                    // Any other apiName is sent at once with no reminder.
                    doAction();
                }
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen on each resume so finishAllActivitiesV can close the whole apply
        // flow later; repeated resumes may add it more than once.
        globalVariable.finishableActivitiesV.add(
                ApplyFun1ConfirmActivity.this
        );
    }


    /**
     * Copies every extra from this screen and adds the server response under "ret", so the result
     * screen can read both the resultN keys and the response data. params and apiName are written
     * again with the same values. This screen is not finished here, so it stays on the back stack
     * under the result screen.
     */
    public void toNextFragment(HashMap<String, Object> ret) {
        Bundle bun = new Bundle();
        bun.putAll(bundle);
        bun.putSerializable("ret", ret);
        bun.putSerializable("params", (HashMap)bundle.getSerializable("params"));
        bun.putString("apiName", bundle.getString("apiName"));


        Intent intent = new Intent(ApplyFun1ConfirmActivity.this, ApplyFun1OKActivity.class);

        intent.putExtras(bun);

        startActivity(intent);
    }

}
