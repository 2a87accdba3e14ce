/*
 * Shows a member's silver and gold point balances passed in by the launching screen, fetches the
 * current bill-discount terms from the server, and lets the member trade gold points for a
 * discount on the next electricity bill. onCreate stores the intent extras and calls initViews,
 * which fills the balances and starts loadBillDiscount; that response is kept in billDiscountData
 * and drawn by showDiscountData. The send button checks the amount against billDiscountData, asks
 * for confirmation and then calls applyDiscount, which posts the amount and closes the screen once
 * the server accepts it. The shared progressDialog is shown when each request starts and dismissed
 * in both of its callbacks.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

public class RewardPointBillDiscountActivity extends BaseActivity implements View.OnClickListener{

    public final static String TAG = RewardPointBillDiscountActivity.class.getSimpleName();
    public ImageView backBtn;
    public ImageView infoBtn;
    public GlobalVariable globalVariable;
    public Dialog progressDialog;
    public Bundle extras;
    public TextView silverPointTextView;
    public TextView goldPointTextView;
    public TextView amt1TextView,amt2TextView,amt3TextView,amt4TextView,amt5TextView;
    public TextView custNoTextView, discountPeriodTextView;
    public TextInputLayout tilFee;
    public EditText feeEditText;
    public FrameLayout sendBtn;
    /**
     * Balances handed over by the launching screen through the intent extra "mapS"; read once in
     * initViews.
     */
    public Map<String, Object> pointsMap;
    /**
     * Discount terms from the tppip/billDiscount response; stays null until that request succeeds,
     * which keeps the send button inert until then.
     */
    public Map<String, Object> billDiscountData;

    /**
     * Needs extras to be set first, because it reads the "mapS" SerializableMap; an intent without
     * it fails here with a NullPointerException.
     */
    private void initViews(){
        globalVariable = (GlobalVariable) getApplicationContext();
        // The progress dialog must exist before loadBillDiscount runs below, since that call shows
        // it straight away.
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        infoBtn = findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);
        goldPointTextView = findViewById(R.id.goldPoint_textView);
        silverPointTextView = findViewById(R.id.silverPoint_textView);

        custNoTextView = findViewById(R.id.custNo_textView);
        discountPeriodTextView = findViewById(R.id.discount_period_textView);


        tilFee = findViewById(R.id.til_fee);
        feeEditText = findViewById(R.id.fee_editText);
        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        amt1TextView = findViewById(R.id.amt1_textView);
        amt2TextView = findViewById(R.id.amt2_textView);
        amt3TextView = findViewById(R.id.amt3_textView);
        amt4TextView = findViewById(R.id.amt4_textView);
        amt5TextView = findViewById(R.id.amt5_textView);

        SerializableMap serializableMap = (SerializableMap) extras.getSerializable("mapS");
        pointsMap = serializableMap.getMap();

        silverPointTextView.setText(pointsMap.get("silverPoint").toString());
        goldPointTextView.setText(pointsMap.get("goldPoint").toString());
        // The formatted value replaces the raw text set above; Long.valueOf throws if the stored
        // value is not a whole number, so both balances must be integral.
        silverPointTextView.setText(InputValidator.formatCount(Long.valueOf(pointsMap.get("silverPoint").toString())));
        goldPointTextView.setText(InputValidator.formatCount(Long.valueOf(pointsMap.get("goldPoint").toString())));

        // Starts the network fetch; the discount fields stay empty until the callback fills them.
        loadBillDiscount();

        TextView note1TextView = findViewById(R.id.note1_textView);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("會員可於下一期電費單開立之前多次使用電費折抵功能，但為避免系統混淆每人每天限折抵一次。");
        // Colours characters 33 up to (not including) 42 of the note, so the range must be moved
        // if the sentence text changes.
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3)), 33, 42 , 33);
        SpannableString spanString = new SpannableString(ssb);
        note1TextView.setText(spanString);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.send_btn:
                // Before the discount terms arrive, a tap on send is ignored without feedback.
                if(billDiscountData != null) {
                    if (feeEditText.getText().toString().equals("")) {
                        globalVariable.showInputErrorWithFocus(tilFee, "請輸入預計抵扣金額");
                        return;
                    }
                    // The upper bound for the amount comes from the server, so the range message
                    // shows the live limit, for example "請輸入1~120元" when canDiscountAmt is 120.
                    int canFeeBySilver = Integer.parseInt(billDiscountData.get("canDiscountAmt").toString());
                    int fee;
                    try {
                        // Non-digit text, or a number too large for an int, lands in the catch and
                        // gets the same range message as an out-of-range value.
                        fee = Integer.parseInt(feeEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        globalVariable.showInputErrorWithFocus(tilFee, "請輸入1~" + canFeeBySilver + "元");
                        return;
                    }
                    if (fee < 1 || fee > canFeeBySilver) {
                        globalVariable.showInputErrorWithFocus(tilFee, "請輸入1~" + canFeeBySilver + "元");
                        return;
                    }
                    // Points needed are the amount times the server's exchange rate; with
                    // exchangeRate 10 and an amount of 50 the dialog asks for 500 points.
                    final int point = fee * Integer.parseInt(billDiscountData.get("exchangeRate").toString());
                    // The confirmation cannot be cancelled by tapping outside, so the only ways
                    // out are its OK and close buttons.
                    final AlertDialog alertDialog_user_confirmation = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                    alertDialog_user_confirmation.setCancelable(false);
                    alertDialog_user_confirmation.show();
                    View viewU = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                    // The custom layout is set after show(), because the dialog window's content
                    // only exists once the dialog is showing.
                    alertDialog_user_confirmation.getWindow().setContentView(viewU);
                    TextView title_textViewU = viewU.findViewById(R.id.title_textView);
                    title_textViewU.setVisibility(View.VISIBLE);
                    title_textViewU.setText("確認兌換");
                    TextView msg_textViewU = viewU.findViewById(R.id.msg_textView);
                    msg_textViewU.setText("您是否要以" + point + "金點電費折抵" + fee  + "元?");
                    LinearLayout ok_btnU = viewU.findViewById(R.id.ok_btn);
                    ok_btnU.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog_user_confirmation.dismiss();
                            // applyDiscount reads the amount from feeEditText again, so it sends
                            // the same text that was validated above.
                            applyDiscount();
                        }
                    });
                    LinearLayout cancel_btnU = viewU.findViewById(R.id.close_btn);
                    cancel_btnU.setVisibility(View.VISIBLE);
                    cancel_btnU.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog_user_confirmation.dismiss();
                        }
                    });
                }
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                showPointInfoDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_billdiscount);
        // Must come before initViews, which reads the balances from these extras.
        extras = getIntent().getExtras();
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();

    }
    /**
     * Posts the bill number from the loaded discount terms and the entered amount, then reports
     * the server's message.
     */
    public final void applyDiscount() {
        // Records a usage event for this redeem action before the request is sent.
        globalVariable.logFunctionEvent(this,"Y","電力即點","電力即點-點數兌換-電費折抵");
        progressDialog.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("electricNumber", billDiscountData.get("electricNumber").toString());
        // Sent as typed rather than as the parsed int.
        params.put("amt", feeEditText.getText().toString());
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "tppip/billDiscount/apply", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    // A code of 10000 is treated as success; a missing code makes the cast throw,
                    // which the catch below turns into the generic error dialog.
                    if ((int) map.get("code") == 10000) {
                        final AlertDialog alertDialog_user_confirmation = new AlertDialog.Builder(RewardPointBillDiscountActivity.this, R.style.errorDialog_v2).create();
                        alertDialog_user_confirmation.setCancelable(false);
                        alertDialog_user_confirmation.show();
                        View viewU = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog_user_confirmation.getWindow().setContentView(viewU);
                        TextView msg_textViewU = viewU.findViewById(R.id.msg_textView);
                        msg_textViewU.setText(map.get("message").toString());
                        LinearLayout ok_btnU = viewU.findViewById(R.id.ok_btn);
                        ok_btnU.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog_user_confirmation.dismiss();
                                // Closing the screen waits until the member acknowledges the
                                // result message.
                                finish();
                            }
                        });
                    } else {
                        globalVariable.showSimpleErrorDialog(RewardPointBillDiscountActivity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(RewardPointBillDiscountActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    // Builds the stack trace text without passing it anywhere, so nothing is
                    // written to the log.
                    Log.getStackTraceString(e);
                }
                // Runs after the success, error and exception paths alike, so the spinner is
                // cleared in every outcome of onPostExecute.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> stringObjectMap) {
                // On a login timeout the spinner is only dismissed; the screen stays open and no
                // message is shown here.
                progressDialog.dismiss();
            }
        });
    }
    public final void loadBillDiscount() {
        progressDialog.show();
        // The request carries no parameters beyond the access token.
        Map<String, String> params = new HashMap<String, String>();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "tppip/billDiscount", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    if ((int) map.get("code") == 10000) {
                        // Assigned before showDiscountData runs, so the send button is enabled
                        // even if drawing the fields then throws on a missing key.
                        billDiscountData = (Map<String, Object>) map.get("data");
                        showDiscountData(billDiscountData);
                    } else {
                        globalVariable.showSimpleErrorDialog(RewardPointBillDiscountActivity.this, map.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(RewardPointBillDiscountActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(e);
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> stringObjectMap) {
                progressDialog.dismiss();
            }
        });
    }
    /**
     * Each key is required; a missing one throws NullPointerException, which reaches the catch in
     * loadBillDiscount's callback.
     */
    public final void showDiscountData(Map<String, Object> data) {
        custNoTextView.setText(data.get("electricNumber").toString());

        amt1TextView.setText(data.get("unDiscountAmt").toString());
        amt2TextView.setText(data.get("totalDiscountAmt").toString());
        amt3TextView.setText(data.get("goldPoint").toString());
        amt4TextView.setText(data.get("canDiscountAmt").toString());
        amt5TextView.setText(data.get("exchangeRate").toString());

        // The discount period is prefixed with a fixed label rather than a string resource.
        discountPeriodTextView.setText("預計折扣月份:" + data.get("period").toString());
    }
    /**
     * Builds a centred, title-less info dialog that closes only through its own close button.
     */
    public void showPointInfoDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_info_dialog_v2);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Width is the screen width less 40dp, leaving 20dp on each side once centred; on a 1080px
        // screen at density 3 that is 1080 - 120 = 960px.
        window.setLayout(GlobalVariable.getDisplayWidth(this) -  globalVariable.dpToPx(this, 40.0f), WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout close_btn = dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
