/*
 * Shows one electricity customer's unpaid bills and lets the user add a prepaid amount before
 * moving on to choosing a payment method. On each resume it posts the customer number from the
 * launch extras to the bill-list endpoint and renders only the first returned entry. The pay
 * button is revealed only for return codes 0, -1, -2 or -3. Every edit of the fee field recomputes
 * the shown total from the listed bills plus the typed fee. The pay button checks the fee range,
 * replaces any earlier prepaid row in each returned entry with a fresh dated one, and passes the
 * whole response list on.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PaymentV2PrepaidActivity extends BasicActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    private static final String TAG = PaymentV2PrepaidActivity.class.getSimpleName();
    /**
     * Set in setBillData to the very list stored under "bills" in the displayed response entry, so
     * rows the pay button appends to that entry also appear here; caltotalAmt skips them with
     * isPrepaidRow.
     */
    public ArrayList<Map<String, Object>> billsList = new ArrayList<>();
    public GlobalVariable globalVariable;
    public ImageView back_btn;
    public TextInputLayout til_fee;
    public Dialog progress_dialog;
    public Bundle bundle;
    public TextView title_textView;
    public TextView custName_textView;
    public TextView customNo_textView;
    public TextView custAddr_textView;
    public TextView note1_textView;
    public TextView note2_textView;

    public LinearLayout bill_layout;
    public LinearLayout payment_btn;
    public TextView note_title_textView;
    public TextView tab_textView2;
    public EditText fee_editText;
    public String customNo;
    public boolean enableMask;

    public List<String> customNoList = new ArrayList<>();
    /**
     * Replaced wholesale by each successful response; the pay button mutates its entries in place
     * and sends the list to the next screen.
     */
    public ArrayList<Map<String, Object>> dataList = new ArrayList<>();
    public ArrayList electricList = new ArrayList();
    /**
     * Starting value of the response code, kept when the code cannot be read before an exception
     * is thrown.
     */
    public static final int defaultCode = 0;
    /**
     * Sum of the listed bill amounts plus the typed fee, as last computed by caltotalAmt; the pay
     * button copies it into every entry as totalAmount.
     */
    public int totalAmt = 0;

    public boolean inActionTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_payment_prepaid_v2);
        bundle = this.getIntent().getExtras();


        // Must run after setContentView and after the extras are read, because it binds views and
        // copies customNo and enableMask from the bundle.
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bills are fetched on every resume rather than once in onCreate, so returning from
        // the payment screen reloads the list from the server and drops locally added prepaid
        // rows.
        getbillsData();
        globalVariable.activityContext = PaymentV2PrepaidActivity.this;
        // The context is appended on every resume; the list is not checked for an existing entry
        // first.
        globalVariable.dialogActivities.add(globalVariable.activityContext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.payment_btn:
                int tmpAmt;
                // The empty check comes first, so parseInt is never reached for an empty field;
                // otherwise the amount must lie between 65 and 3000 inclusive.
                if (ApplyFormHelper.textEquals(fee_editText, "") || Integer.parseInt(fee_editText.getText().toString()) < 65 || Integer.parseInt(fee_editText.getText().toString()) > 3000) {
                    globalVariable.showInputErrorWithFocus(til_fee, "請輸入65~3000元");
                } else {
                    tmpAmt = Integer.parseInt(fee_editText.getText().toString());
                    //繳費
                    String today = InputValidator.formatTaipeiTime("yyyyMMdd");
                    // Converts the Gregorian year to a year offset by 1911; the result is that
                    // number followed by MMdd, so year Y gives (Y-1911) + MMdd, a seven-character
                    // string for years 2011 through 2910.
                    int year = Integer.parseInt(today.substring(0, 4)) - 1911;
                    today = year + today.substring(4, 8);
                    for (Map<String, Object> data : dataList) {
                        // totalAmt already contains this fee, because afterTextChanged reran
                        // caltotalAmt when the field was edited.
                        data.put("totalAmount", totalAmt);
                        ArrayList<HashMap<String, Object>> billsList = (ArrayList<HashMap<String, Object>>) data.get("bills");
                        // An Iterator is used so matching rows can be removed during the walk
                        // without a ConcurrentModificationException.
                        Iterator<HashMap<String, Object>> prepaidIt = billsList.iterator();
                        while (prepaidIt.hasNext()) {
                            if (isPrepaidRow(prepaidIt.next())) {
                                prepaidIt.remove();
                            }
                        }
                        HashMap<String, Object> prepaidObj = new HashMap<>();
                        prepaidObj.put("chargeDate", today);
                        // The empty amountText is what isPrepaidRow uses to recognise this row
                        // later, so it must stay empty for the removal above and the total
                        // calculation to find it.
                        prepaidObj.put("chargeDateText", "");
                        prepaidObj.put("amount", tmpAmt);
                        prepaidObj.put("amountText", "");
                        prepaidObj.put("type", "B");
                        prepaidObj.put("typeText", "預繳");
                        prepaidObj.put("kwh", "0");

                        // HashMap equality compares every key and value, so a second tap on the
                        // same day with the same amount finds the matching prepaid entry and adds
                        // nothing. Any earlier "B" entry was removed above, so only one remains.
                        if (!billsList.contains(prepaidObj)) {
                            billsList.add(prepaidObj);
                        }
                    }

                    Intent intent = new Intent(this, PaymentMethodV2Activity.class);
                    intent.putExtra("type", "prepaid");
                    // The list goes as a Serializable extra, so every entry, including the added
                    // prepaid row, is copied into the intent.
                    intent.putExtra("payList", dataList);

                    startActivity(intent);
                }
                break;
        }
    }

    private void setBillData(Map<String, Object> data) {
        //set basic data
        customNo_textView.setText(InputValidator.formatBarcode(data.get("customNo").toString()));
        String tmp = InputValidator.getElectricNameByNumber(data.get("customNo").toString(), this);
        // The name from the locally stored lookup takes precedence; the server's "name" is used
        // only when the lookup returns an empty string.
        custName_textView.setText((tmp.length() == 0) ? data.get("name").toString() : tmp);
        //name mask
        globalVariable.maskMiddleTextView(custName_textView);
        android.support.v4.media.ScreenSnippets.setTextFromMap(data, "address", custAddr_textView);
        //addr mask
        globalVariable.maskTextView(custAddr_textView);
        String rtnCode = data.get("rtnCode").toString();
        // Only these four return codes fill the bill rows and total; for any other code the rows
        // and total are left as they were.
        if (rtnCode.equals("0") || rtnCode.equals("-1") || rtnCode.equals("-2") || rtnCode.equals("-3")) {
            billsList = (ArrayList<Map<String, Object>>) data.get("bills");
            // The reminder heading shows whenever the entry has at least one bill row.
            if (billsList.size() > 0) {
                note_title_textView.setVisibility(View.VISIBLE);
                note_title_textView.setText("您尚有未繳電費，敬請一併繳付");
            } else {
                note_title_textView.setVisibility(View.GONE);
            }
            bill_layout.removeAllViews();
            Map<String, Object> obj;
            for (int i = 0; i < billsList.size(); i = i + 1) {
                obj = billsList.get(i);
                LayoutInflater inflater = LayoutInflater.from(this);
                View info_item_view = inflater.inflate(R.layout.layout_payment_result_list_v2, null);
                String chargeDate = obj.get("chargeDate").toString();
                StringBuilder temp = new StringBuilder();
                // chargeDate is read as a year-first string: the first three characters, a slash,
                // then characters 3 and 4, so a value shaped YYYMMDD is shown as YYY/MM. Shorter
                // values throw and end up in the caller's catch block.
                temp.append(chargeDate, 0, 3);
                temp.append("/");
                temp.append(chargeDate.substring(3, 5));
                TextView text = info_item_view.findViewById(R.id.fee1_text);
                text.setText(temp + "" + obj.get("typeText").toString());
                text = info_item_view.findViewById(R.id.fee2_text);
                text.setText(obj.get("amountText").toString() + "元");
                LinearLayout info3_zone = info_item_view.findViewById(R.id.info3_zone);
                info3_zone.setVisibility(View.GONE);
                bill_layout.addView(info_item_view);
            }
            // Shows the server's totalAmount at first; refreshTotal overwrites it with the locally
            // computed sum once the caller accepts the return code.
            tab_textView2.setText(InputValidator.formatThousands(data.get("totalAmount").toString()));
        }
    }

    /**
     * Static bridge that lets the anonymous response handler call the private setBillData on a
     * given instance.
     */
    public static void applyBillData(PaymentV2PrepaidActivity app, Map<String, Object> obj) {
        app.setBillData(obj);
    }

    private void getbillsData() {
        // The progress dialog stays up until the response handler or loginTimeOut dismisses it.
        progress_dialog.show();
        customNoList = new ArrayList<>();
        // Without a customNo extra, an empty list is posted.
        if (this.customNo != null) {
            customNoList.add(this.customNo);
        }
        Map<String, Object> param = new HashMap<>();
        // The flag is only sent when true; when false the key is simply left out of the request.
        if (enableMask) {
            param.put("enableMask", true);
        }
        param.put("customNoList", customNoList);
        String url = "api/mybill/multi/cust/list";
        RequestTask request = new RequestTask();

        String access_token = globalVariable.getStringPreference("access_token", this);
        request.execute("POST", url, access_token, param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> data) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> message) {
                // Keeps a defined value if the cast of message.get("code") throws before
                // assigning.
                int code = defaultCode;
                Map<String, Object> obj = new HashMap<>();

                try {
                    code = (int) message.get("code");
                    if (code == 1) {
                        // The data field is compared with the literal text "null" through
                        // toString, so a missing data key throws and is handled by the catch
                        // block.
                        if (!message.get("data").toString().equals("null")) {
                            dataList.clear();
                            dataList = (ArrayList<Map<String, Object>>) message.get("data");
                            if (dataList.size() > 0) {
                                // Only the first entry is rendered, although the whole list is
                                // later sent on by the pay button.
                                obj = dataList.get(0);
                                applyBillData(PaymentV2PrepaidActivity.this, obj);
                                String rtnCode = obj.get("rtnCode").toString();
                                if (rtnCode.equals("0") || rtnCode.equals("-1") || rtnCode.equals("-2") || rtnCode.equals("-3")) {
                                    payment_btn.setVisibility(View.VISIBLE);
                                    // The total is recomputed right after rendering because
                                    // billsList now points at the new entry's bills while the fee
                                    // field may already hold a value.
                                    refreshTotal(PaymentV2PrepaidActivity.this);
                                } else {
                                    payment_btn.setVisibility(View.INVISIBLE);
                                    note_title_textView.setVisibility(View.GONE);
                                    note_title_textView.setText("貴戶不符可預繳電費之適用對象");

                                    final AlertDialog builder = new AlertDialog.Builder(
                                       PaymentV2PrepaidActivity.this, R.style.errorDialog_v2).create();
                                    // The dialog cannot be dismissed with back or an outside tap;
                                    // its button both closes it and finishes the activity, so an
                                    // ineligible customer cannot stay on this screen.
                                    builder.setCancelable(false);
                                    builder.show();
                                    View rootView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                    builder.getWindow().setContentView(rootView);

                                    TextView errorText = rootView.findViewById(R.id.msg_textView);
                                    errorText.setText("貴戶不符可預繳電費之適用對象");
                                    LinearLayout confirm = rootView.findViewById(R.id.ok_btn);
                                    confirm.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            builder.dismiss();
                                            finish();
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        for (Map<String, Object> data : dataList) {
                            data.put("totalAmount", totalAmt);
                            ArrayList<HashMap<String, Object>> billsList = (ArrayList<HashMap<String, Object>>) data.get("bills");
                            for (HashMap<String, Object> bills : billsList) {
                                if (bills.containsKey("type") && bills.get("type").equals("B")) {
                                    bills.get("type");
                                }
                            }
                        }
                        // For any code other than 1, the server's own message text is shown.
                        globalVariable.showSimpleErrorDialog(PaymentV2PrepaidActivity.this, message.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentV2PrepaidActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Reached on success, error code and exception alike, so the progress dialog is
                // always dismissed after a response.
                progress_dialog.dismiss();
            }
        });
    }

    private void setPrepaidData() {
        TextView prepaid_textView = (TextView) findViewById(R.id.prepaid_textView);
        TextView prepaid_title_textView = (TextView) findViewById(R.id.prepaid_title_textView);
        TextView prepaid_note_textView = (TextView) findViewById(R.id.prepaid_note_textView);
        // The prepaid amount and its notes are shown only when the extras hold a non-empty
        // "prepaid" string. Without extras they stay hidden.
        if (bundle != null && bundle.containsKey("prepaid") && !bundle.getString("prepaid").equals("")) {
            prepaid_title_textView.setVisibility(View.VISIBLE);
            prepaid_textView.setVisibility(View.VISIBLE);
            prepaid_note_textView.setVisibility(View.VISIBLE);
            prepaid_textView.setText(bundle.getString("prepaid") + "元");
        } else {
            prepaid_title_textView.setVisibility(View.GONE);
            prepaid_textView.setVisibility(View.GONE);
            prepaid_note_textView.setVisibility(View.GONE);
        }
    }

    private void check_edit() {

    }

    private void setNoteView() {
        TextView txtView = findViewById(R.id.note2_textView);
        // The builder holds the full notice text; the span below is positioned by counting back
        // from its end, so editing the text's tail means changing the offset too.
        SpannableStringBuilder tempBuilder = android.support.v4.media.ScreenSnippets.newSpannableBuilder("由此畫面預繳不適用【預繳電費試行活動】，如為活動對象請洽本公司客服0800-000-000詢問。\n活動辦法：https://rewardpoints-service.example/site/activity");

        // the link span covers the trailing 50-character URL
        tempBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // ACTION_VIEW with an https Uri hands the link to whatever app handles web links.
                Intent tempIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewardpoints-service.example/site/activity"));
                startActivity(tempIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Overrides only the colour after the default drawing state, so the underline that
                // ClickableSpan applies is kept.
                ds.setColor(PaymentV2PrepaidActivity.this.getResources().getColor(R.color.text_blue));
            }
        }, tempBuilder.length() - 50, tempBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtView.setText(tempBuilder);
        // LinkMovementMethod is required for taps on the ClickableSpan to reach its onClick;
        // without it the text renders but is not clickable.
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.root_layout:
                break;
        }
        // Returning false leaves the touch unconsumed, so the touched view's normal handling still
        // runs.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change to the fee field, including programmatic ones, keeping the
        // displayed total in step with the typed fee.
        refreshTotal(PaymentV2PrepaidActivity.this);
    }

    /**
     * Static bridge used by the response handler and the text watcher to reach the private total
     * calculation.
     */
    public static void refreshTotal(PaymentV2PrepaidActivity app) {
        app.caltotalAmt();
    }

    private void caltotalAmt() {
        int currentFee = 0;
        // An empty field counts as a fee of 0 rather than being passed to parseInt.
        if (!ApplyFormHelper.textEquals(fee_editText, "")) {
            currentFee = Integer.parseInt(fee_editText.getText().toString());
        }
        totalAmt = 0;
        // Rows added by the pay button are skipped so the fee is not counted twice; for example,
        // bills of 500 and 800 with 100 typed give 1400, even after a prepaid row of 100 has been
        // appended.
        for (Map<String, Object> bill : billsList) {
            if (isPrepaidRow(bill)) {
                continue;
            }
            totalAmt = totalAmt + Integer.parseInt(bill.get("amount").toString());
        }
        totalAmt = totalAmt + currentFee;
        tab_textView2.setText(InputValidator.formatThousands(totalAmt + ""));
    }

    // A prepaid row added by the pay button: type "B" with an empty amountText.
    private boolean isPrepaidRow(Map<String, Object> bill) {
        // Both conditions are needed: rows from the server with type "B" carry a non-empty
        // amountText and are still counted and kept.
        return "B".equals(bill.get("type")) && "".equals(bill.get("amountText"));
    }

    public void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        // The returned dialog is stored because getbillsData shows and dismisses it on every
        // resume.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        LinearLayout root_layout = findViewById(R.id.root_layout);
        // Applies the shared touch handling to every view inside the root layout.
        globalVariable.attachTouchListenerRecursive(root_layout);

        title_textView = findViewById(R.id.title_textView);

        note1_textView = findViewById(R.id.note1_textView);
        note2_textView = findViewById(R.id.note2_textView);

        customNo_textView = findViewById(R.id.customNo_textView);
        custAddr_textView = findViewById(R.id.custAddr_textView);
        custName_textView = findViewById(R.id.custName_textView);
        til_fee = findViewById(R.id.til_fee);

        // Without extras, customNo stays null and both flags stay false, so the request is sent
        // with an empty customer list.
        if (bundle != null) {
            customNo = bundle.getString("customNo");
            enableMask = bundle.getBoolean("enableMask");
            inActionTime = bundle.getBoolean("inActionTime");
            note2_textView = findViewById(R.id.note2_textView);
        }
        bill_layout = findViewById(R.id.bill_layout);

        payment_btn = findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);
        // Kept hidden until a response with an accepted return code arrives, so the pay handler
        // never runs without loaded bill data.
        payment_btn.setVisibility(View.INVISIBLE);

        note_title_textView = findViewById(R.id.note_title_textView);
        note_title_textView.setVisibility(View.GONE);
        tab_textView2 = findViewById(R.id.tab_textView2);

        fee_editText = findViewById(R.id.fee_editText);
        // The activity is its own TextWatcher; only afterTextChanged does anything.
        fee_editText.addTextChangedListener(this);

        // Runs once here at creation, not on resume, because it depends only on the launch extras.
        setPrepaidData();
    }
}
