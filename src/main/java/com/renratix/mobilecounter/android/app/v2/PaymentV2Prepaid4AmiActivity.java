/*
 * Drives a prepaid electricity payment screen for a single customer number passed in the launching
 * intent's extras. On each resume it reloads that customer's bills from the server, lists any
 * unpaid bills and shows their total. The user then enters either an amount or a number of days,
 * and closing the soft keyboard sends a trial calculation request. The combined total is
 * recomputed whenever the final amount field changes. Pressing the payment button adds a prepaid
 * entry to every loaded bill record and forwards the records to the payment-method screen. The
 * shared state is held in fields: the edited-field marker inputType, the request guard isLoading,
 * the loaded bill data and the running totalAmt.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The activity listens to its own clicks and to text edits, and the fields below are shared
 * between the UI callbacks and the two network callbacks.
 */
public class PaymentV2Prepaid4AmiActivity extends BasicActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {

    private static final String TAG = PaymentV2Prepaid4AmiActivity.class.getSimpleName();
    /**
     * Compared against the hint list size, so an empty hint list leaves the hint views untouched.
     */
    public static final int ZERO_VALUE = 0;

    public LinearLayout bill_layout, day_zone, final_zone, fee_zone, payment_btn;
    public RadioGroup rgFeeType;
    public RadioButton rb_typeDay, rb_typeFee;
    public TextView customNo_textView, custName_textView, custAddr_textView, title_textView, prepaid_textView, hint1_textView, hint2_textView,
            hint0_textView, feerate_note1_textView, feerate_note2_textView, tab_textView2, note_title_textView, result_textView, result_unit_textView;
    public EditText final_editText, fee_editText, day_editText, result_editText;

    /**
     * dataList holds the bill records returned by the customer list request and is replaced on
     * every reload. billsList is the unpaid-bill list of the first record and is null until the
     * first successful load.
     */
    public ArrayList<Map<String, Object>> dataList = new ArrayList<>(), billsList;
    public ArrayList electricList = new ArrayList();
    public ImageView back_btn, info_btn;
    public Bundle bundle;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public List<String> customNoList = new ArrayList<>();
    public String customNo;
    /**
     * Sum of every unpaid bill amount plus the final amount field. It is rebuilt from scratch by
     * caltotalAmt and copied into each record when paying.
     */
    public int totalAmt = 0;
    public TextView note1_textView, note2_textView;

    /**
     * enableMask comes from the extras and decides whether the bill request asks for masked data.
     * isOnPause is set to true in onPause and back to false in onResume.
     */
    public boolean enableMask, isOnPause = false;

    /**
     * Holds "fee" or "day" after the matching field is edited, and "" otherwise. The keyboard
     * observer only starts a trial calculation while it is non-empty.
     */
    public String inputType = "";
    /**
     * True while a trial calculation is running, so repeated layout passes cannot start a second
     * request.
     */
    public boolean isLoading = false;

    /**
     * Binds the views and listeners and reads the extras. onCreate calls it after setContentView
     * and after assigning bundle, because both the view lookups and the extras reads depend on
     * that order.
     */
    public void declare()
    {
        // The layout listener is registered before globalVariable is assigned below. This still
        // works because the listener only reads globalVariable when a later layout pass fires.
        initObserverForSystemKeyboardVisibility();
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        LinearLayout root_layout = (LinearLayout)findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);


        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        info_btn = (ImageView)findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);


        title_textView = (TextView) findViewById(R.id.title_textView);
        note1_textView = (TextView) findViewById(R.id.hint2_textView);
        note2_textView = (TextView) findViewById(R.id.note2_textView);
        hint0_textView = (TextView) findViewById(R.id.hint0_textView);
        hint1_textView = (TextView) findViewById(R.id.hint1_textView);
        hint2_textView = (TextView) findViewById(R.id.hint2_textView);
        hint0_textView.setVisibility(View.GONE);
        hint1_textView.setVisibility(View.GONE);
        hint2_textView.setVisibility(View.GONE);
        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        prepaid_textView = (TextView) findViewById(R.id.prepaid_textView);
        feerate_note1_textView = (TextView) findViewById(R.id.feerate_note1_textView);
        feerate_note2_textView = (TextView) findViewById(R.id.feerate_note2_textView);

        // customNo and enableMask stay at their defaults (null and false) when no extras were
        // passed.
        if (bundle != null) {
            customNo = bundle.getString("customNo");
            enableMask = bundle.getBoolean("enableMask");
            boolean inActionTime = (boolean) bundle.getBoolean("inActionTime");

        }



        bill_layout = (LinearLayout) findViewById(R.id.bill_layout);
        fee_zone = (LinearLayout) findViewById(R.id.fee_zone);
        day_zone = (LinearLayout) findViewById(R.id.day_zone);
        final_zone = (LinearLayout) findViewById(R.id.final_zone);


        payment_btn = (LinearLayout) findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);
        // The pay button stays hidden until the bill request returns an eligible return code.
        payment_btn.setVisibility(View.INVISIBLE);
        note_title_textView = (TextView) findViewById(R.id.note_title_textView);
        note_title_textView.setVisibility(View.GONE);


        tab_textView2 = (TextView) findViewById(R.id.tab_textView2);

        ((TextView) findViewById(R.id.fee0_editText)).setText(bundle.getString("totalAmountText") + "元");
        // The prepaid text and the fee0 field above are filled once from the extras and are not
        // refreshed by later reloads.
        prepaid_textView.setText(bundle.getString("prepaid") + "元");

        final_editText = (EditText) findViewById(R.id.final_editText);
        final_editText.addTextChangedListener(this);
        fee_editText = (EditText) findViewById(R.id.fee_editText);
        fee_editText.addTextChangedListener(this);
        day_editText = (EditText) findViewById(R.id.day_editText);
        day_editText.addTextChangedListener(this);

        result_editText = (EditText) findViewById(R.id.result_editText);
        // The result field is display-only and is filled from the trial calculation response.
        result_editText.setEnabled(false);

        result_textView = (TextView) findViewById(R.id.result_textView);
        result_unit_textView = (TextView) findViewById(R.id.result_unit_textView);

        rgFeeType = (RadioGroup) findViewById(R.id.rgFeeType);
        rb_typeFee = (RadioButton) findViewById(R.id.rb_typeFee);
        rb_typeDay = (RadioButton) findViewById(R.id.rb_typeDay);

        // Amount mode is selected at start, which matches the rb_typeFee branch of onClick.
        rb_typeFee.setChecked(true);

        View[] views = new View[]{
                findViewById(R.id.rb_typeFee),
                findViewById(R.id.rb_typeDay)
        };
        for (View view : views) {
            view.setOnClickListener(this);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_payment_prepaid_ami);
        bundle = getIntent().getExtras();
        declare();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing inputType means a keyboard-close layout pass that happens while paused, or
        // right after returning, does not start a stale trial calculation.
        inputType = "";
        isOnPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bills are reloaded on every resume, including a return from the payment screen. That
        // replaces dataList, together with any prepaid entries that were added to it before
        // leaving.
        getbillsData();
        globalVariable.activityContext = this;
        globalVariable.dialogActivities.add(this);
        isOnPause = false;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                showNote();
                break;
            case R.id.payment_btn:

                // stype is "1" for amount mode and "2" for day mode. If neither radio button is
                // checked it stays "" and the day-mode checks below apply.
                String stype = "";

                switch (rgFeeType.getCheckedRadioButtonId()) {
                    case R.id.rb_typeFee: //金額
                        stype = "1";
                        break;
                    case R.id.rb_typeDay: //天數
                        stype = "2";
                        break;
                }


                int amount = 0;

                // In amount mode the final amount must be present and at least 65. For example, 60
                // shows the minimum-amount error, while 65 passes.
                if (stype.equals("1")) {
                    if (ApplyFormHelper.isEmpty(final_editText, "")) {
                        globalVariable.showSimpleErrorDialog(this, "請輸入至少65元");
                        return;
                    }
                    amount = Integer.parseInt(final_editText.getText().toString());


                    if (amount < 65) {
                        globalVariable.showSimpleErrorDialog(this, "請輸入至少65元");
                        return;
                    }
                } else {
                    // In day mode the day field must be filled and the trial calculation must
                    // already have written its total into the final field. The amount is then
                    // taken from that field, not from the day count.
                    if (ApplyFormHelper.isEmpty(day_editText, "") || ApplyFormHelper.isEmpty(final_editText, "")) {
                        globalVariable.showSimpleErrorDialog(this, "請輸入天數");
                        return;
                    }
                    amount = Integer.parseInt(final_editText.getText().toString());
                }


                // The current Taipei date as an eight-digit yyyyMMdd string.
                String cur_date = InputValidator.formatTaipeiTime("yyyyMMdd");

                // The first four digits are the year, which is reduced by 1911. The new year is
                // then prefixed to the MMdd part at substring 4..8 to form chargeDate.
                int year = Integer.parseInt(cur_date.substring(0, 4)) - 1911;

                cur_date = year + cur_date.substring(4, 8);
                // Every loaded record, not only the displayed first one, gets the current total
                // and a prepaid bill entry with type "B".
                for (Map<String, Object> billData : dataList) {
                    billData.put("totalAmount", totalAmt);
                    ArrayList<Map<String, Object>> billsInnerList = (ArrayList<Map<String, Object>>) billData.get("bills");

                    HashMap<String, Object> prepaidData = new HashMap<>();
                    prepaidData.put("chargeDate", cur_date);
                    prepaidData.put("chargeDateText", "");
                    prepaidData.put("amount", amount);
                    prepaidData.put("amountText", "");
                    prepaidData.put("type", "B");
                    prepaidData.put("typeText", "預繳");
                    prepaidData.put("kwh", "0");

                    // HashMap equality compares entries. A second tap with the same amount on the
                    // same day therefore finds the earlier entry, while a different amount adds
                    // another entry.
                    if (!billsInnerList.contains(prepaidData)) //避免多計一次
                        billsInnerList.add(prepaidData);

                    int test = billsInnerList.size();
                }

                // The whole dataList, now holding the prepaid entries, is passed as a serializable
                // extra together with applNo from the launching extras.
                startActivity(new Intent(PaymentV2Prepaid4AmiActivity.this, PaymentMethodV2Activity.class)
                        .putExtra("type", "prepaid")
                        .putExtra("applNo", bundle.getString("applNo"))
                        .putExtra("payList", dataList));
                break;
            // Switching to amount mode clears the day field, the result, the hints and the final
            // amount. Clearing the final amount triggers afterTextChanged, which recomputes the
            // total from the bills alone.
            case R.id.rb_typeFee: //金額
                result_textView.setText("試算結果(預估今日後可使用天數)");
                result_unit_textView.setText("天");
                fee_zone.setVisibility(View.VISIBLE);
                day_zone.setVisibility(View.GONE);
                day_editText.setText("");
                hint1_textView.setVisibility(View.GONE);
                hint2_textView.setVisibility(View.GONE);
                result_editText.setText("");
                result_editText.setHint("");
                final_editText.setText("");
                feerate_note1_textView.setVisibility(View.VISIBLE);
                feerate_note2_textView.setVisibility(View.GONE);
                break;
            // Switching to day mode clears the fee field and the final amount in the same way. The
            // result unit changes to the currency because the calculation now returns an amount.
            case R.id.rb_typeDay: //天數
                result_textView.setText("試算結果(含試算至昨日電費金額)");
                result_unit_textView.setText("元");
                day_zone.setVisibility(View.VISIBLE);
                fee_zone.setVisibility(View.GONE);
                fee_editText.setText("");
                hint1_textView.setVisibility(View.GONE);
                hint2_textView.setVisibility(View.GONE);
                result_editText.setText("");
                result_editText.setHint("");
                final_editText.setText("");
                feerate_note1_textView.setVisibility(View.GONE);
                feerate_note2_textView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void showNote() {


        // The note array must hold at least three strings, since indexes 0 to 2 are read below.
        final String[] note = getResources().getStringArray(R.array.ami_prepaid_func_note);

        final AlertDialog dialog = new AlertDialog.Builder(PaymentV2Prepaid4AmiActivity.this, R.style.errorDialog_v2).create();
        // The dialog cannot be cancelled by back or an outside tap, so the OK button is the only
        // way to close it.
        dialog.setCancelable(false);
        dialog.show();
        View dialog_view = getLayoutInflater().inflate(R.layout.layout_cust_note_dialog, null);
        TextView note1_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog, dialog_view, R.id.note1_textView);
        TextView note2_textView = (TextView) dialog_view.findViewById(R.id.note2_textView);
        TextView note3_textView = (TextView) dialog_view.findViewById(R.id.note3_textView);
        TextView note4_textView = (TextView) dialog_view.findViewById(R.id.note4_textView);

        // Only three notes are shown, so the fourth slot is hidden.
        note4_textView.setVisibility(View.GONE);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(note[0]);
        // Each note is wrapped in an OrderSpan carrying its position number 1, 2 or 3 and a 10dp
        // value converted to pixels, and the span covers the note's full length.
        builder.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10.0F)), 0, note[0].length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        ScreenSnippets.setText(builder, note1_textView);

        builder = ScreenSnippets.newSpannableBuilder(note[1]);
        builder.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10.0F)), 0, note[1].length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        ScreenSnippets.setText(builder, note2_textView);

        builder = ScreenSnippets.newSpannableBuilder(note[2]);
        builder.setSpan(new OrderSpan(3, ImageTool.dip2px(this, 10.0F)), 0, note[2].length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);


        // The third note's text is applied and the OK button is looked up in the same call.
        LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.setTextAndFind(builder, note3_textView, dialog_view, R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Renders one bill record: the formatted customer number, a display name, the masked address
     * and, for eligible return codes, one row per unpaid bill.
     */
    private void setBillData(Map<String, Object> map) {

        customNo_textView.setText(InputValidator.formatBarcode(map.get("customNo").toString()));
        // A locally stored name for this customer number takes priority. The server's "name" is
        // used only when that lookup returns an empty string.
        String nickName = InputValidator.getElectricNameByNumber(map.get("customNo").toString(), this);

        if (nickName.length() == 0) {
            custName_textView.setText(map.get("name").toString());

        } else {
            custName_textView.setText(nickName);
        }
        // Masking runs after either name is set, so a nickname is masked in the same way as the
        // server name.
        globalVariable.maskMiddleTextView(custName_textView);

        ScreenSnippets.setTextFromMap(map, "address", custAddr_textView);
        globalVariable.maskTextView(custAddr_textView);


        // Only return codes 0, -1, -2 and -3 fill billsList and the rows. For other codes
        // billsList keeps its previous value.
        String rtnCode = map.get("rtnCode").toString();
        if (rtnCode.equals("0") || rtnCode.equals("-1") || rtnCode.equals("-2") || rtnCode.equals("-3")) {
            billsList = (ArrayList<Map<String, Object>>) map.get("bills");

            if (billsList.size() > 0) {
                note_title_textView.setVisibility(View.VISIBLE);
                note_title_textView.setText("您尚有未繳電費，敬請一併繳付");
            } else {
                note_title_textView.setVisibility(View.GONE);
            }


            // Rows from an earlier load are removed first, so each resume rebuilds the list rather
            // than appending to it.
            bill_layout.removeAllViews();

            for (int i = 0; i < billsList.size(); i++) {

                Map<String, Object> billData = billsList.get(i);
                Objects.toString(billData);
                View layout = LayoutInflater.from(this).inflate(R.layout.layout_payment_prepaid_bill_item, null);
                TextView fee1_text = ((TextView) layout.findViewById(R.id.fee1_text));
                // chargeDate must have at least five characters. Characters 0..3 are passed to
                // appendSegment with a "/" separator, and characters 3..5 are appended after them.
                String data = billData.get("chargeDate").toString();
                StringBuilder sb = new StringBuilder();
                ApplyFormHelper.appendSegment(data, 0, 3, sb, "/");
                fee1_text.setText(sb.append(data.substring(3, 5)).append("").toString());
                ((TextView) layout.findViewById(R.id.fee2_text)).setText(billData.get("typeText").toString());
                ((TextView) layout.findViewById(R.id.fee3_text)).setText(billData.get("amountText").toString() + "元");
                ((TextView) layout.findViewById(R.id.fee4_text)).setText(billData.get("kwh").toString() + "度");
                ((TextView) layout.findViewById(R.id.fee5_text)).setText("");
                ((TextView) layout.findViewById(R.id.fee6_text)).setText("");
                bill_layout.addView(layout);
            }

            // Shows the server's totalAmount for now. getbillsData replaces it with the locally
            // computed total right after this method returns for eligible codes.
            tab_textView2.setText(InputValidator.formatThousands(map.get("totalAmount").toString()));
        }
    }


    /**
     * Recomputes totalAmt as the sum of every unpaid bill's "amount" plus the final amount field,
     * then displays it. For example, bills of 300 and 200 with a final amount of 500 give 1000,
     * which is passed to formatThousands.
     */
    private void caltotalAmt() {
        int amount = 0;


        // An empty final field counts as 0, so the total then equals the unpaid bills alone.
        if (!ApplyFormHelper.isEmpty(final_editText, ""))
            amount = Integer.parseInt(final_editText.getText().toString());

        totalAmt = 0;
        // Before the first load billsList is null, and only the entered amount is counted.
        if (billsList != null)
        for (Map<String, Object> billData : billsList) {
            totalAmt += Integer.parseInt(billData.get("amount").toString());
        }

        // Bill amounts are parsed from their "amount" values, so a non-numeric value would throw
        // from this method.
        totalAmt = totalAmt + amount;

        tab_textView2.setText(InputValidator.formatThousands(totalAmt + ""));
    }


    /**
     * Uses global layout passes of the root view as a signal that the soft keyboard has opened or
     * closed. When it closes after an edit, the trial calculation runs once for the edited field.
     */
    private void initObserverForSystemKeyboardVisibility() {
        final LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        root_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                globalVariable.isKeyboardVisible(PaymentV2Prepaid4AmiActivity.this);
                String temp = inputType;
                // when the keyboard closes, run the trial calculation for the field that was edited
                if (!(globalVariable.isKeyboardVisible(PaymentV2Prepaid4AmiActivity.this)) && !(inputType.equals("")) && !isLoading) {
                    // "fee" maps to calculation type "1" (days from an amount) and "day" maps to
                    // type "2" (an amount from days). The raw text of the matching field is sent.
                    if (inputType.equals("fee")) {
                        getPrepaidCalData("1",fee_editText.getText().toString());

                    } else if (inputType.equals("day")) {
                        getPrepaidCalData("2",day_editText.getText().toString());
                    }
                }
            }
        });
    }



    /**
     * Validates the input, posts the trial calculation and fills the result, the hints and, in day
     * mode, the final amount. isLoading and inputType are reset on every exit path, which lets the
     * keyboard observer trigger again.
     */
    private void getPrepaidCalData(String type, String value) {
        isLoading = true;

        // An empty field ends quietly without a request.
        if (value.equals("")) {
            inputType = "";
            isLoading = false;
            return;
        }

        int useAmount = value.equals("") ? 0 : Integer.parseInt(value);

        int prepaid_amt = 0;
        // The prepaid total from the extras is the baseline, and an empty string counts as 0 here.
        if (!bundle.getString("totalAmount").equals(""))
            prepaid_amt = Integer.parseInt(bundle.getString("totalAmount"));


        // In amount mode only the part above the baseline is sent. For example, with a baseline of
        // 120, entering 500 sends 380, while entering 120 or less shows 0 and an error without a
        // request.
        if (type.equals("1")) {
            if (useAmount <= prepaid_amt) {
                result_editText.setText("0");
                globalVariable.showSimpleErrorDialog(this, "金額大於試算至昨日電費金額才能換算天數。");
                inputType = "";
                isLoading = false;
                return;
            }
            useAmount = useAmount - prepaid_amt;
        } else {
            // In day mode at most 365 days are accepted. For example, 366 shows an error and sends
            // nothing.
            if (useAmount > 365) {
                globalVariable.showSimpleErrorDialog(this, "輸入天數不可超過365天");
                inputType = "";
                isLoading = false;
                return;
            }
        }

        // Hints from a previous calculation are hidden before the new request.
        hint1_textView.setVisibility(View.GONE);
        hint2_textView.setVisibility(View.GONE);

        //api/trial/prepaid-cal			POST
        // 案件編號(applNo)
        // 電號 (custNo)
        // 計算方式:1->以金額算天數  2->以天數算金額(type)
        // 金額/天數(value)
        // 總預繳  (prepaid)

        HashMap<String, Object> map = new HashMap<>();

        // value is the adjusted number, while prepaid carries the raw baseline string from the
        // extras.
        map.put("custNo", customNo);
        map.put("type", type);
        map.put("value", useAmount);
        map.put("prepaid", bundle.getString("totalAmount"));
        map.put("applNo", bundle.getString("applNo"));

        // The progress dialog is shown and the request is posted with the stored access token, and
        // both callbacks below dismiss the dialog.
        ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "api/trial/prepaid-cal", globalVariable.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
                inputType = "";
                isLoading = false;
            }

            // Runs when the request completes. The cleanup after the try block runs whether or not
            // parsing the response threw.
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    day_editText.setEnabled(true);
                    // Code 1 means success. A data value that prints as "null" leaves the result
                    // unchanged.
                    if ((int) result.get("code") == 1) {
                        if (!result.get("data").toString().equals("null")) {
                            HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
                            String contract = String.valueOf(data.get("contract"));
                            String estimatePrepaid = String.valueOf(data.get("estimatePrepaid"));
                            String estimateUseDay = String.valueOf(data.get("estimateUseDay"));
                            String estimateChrg = String.valueOf(data.get("estimateChrg"));
                            String estimatePeriod = String.valueOf(data.get("estimatePeriod"));
                            ArrayList<String> hintList = (ArrayList<String>) data.get("hintList");

                            // Only one or two hints are shown. A list with more than two entries
                            // leaves both hint views as they were.
                            if (hintList.size() != ZERO_VALUE) {
                                if (hintList.size() == 1) {
                                    hint1_textView.setText(hintList.get(0));
                                    hint1_textView.setVisibility(View.VISIBLE);
                                    hint2_textView.setVisibility(View.GONE);
                                } else if (hintList.size() == 2) {
                                    hint1_textView.setText(hintList.get(0));
                                    hint2_textView.setText(hintList.get(1));
                                    hint1_textView.setVisibility(View.VISIBLE);
                                    hint2_textView.setVisibility(View.VISIBLE);
                                }
                            }


                            // In amount mode the estimated days are shown. In day mode the
                            // baseline is added to the estimated prepaid amount.
                            if (type.equals("1")) {
                                result_editText.setText(estimateUseDay);
                            } else {
                                // For example, a baseline of 120 and an estimate of 380 give 500,
                                // which goes into both fields. Writing final_editText fires
                                // afterTextChanged, which recomputes the total. If the baseline is
                                // empty, parseInt throws and the generic error dialog is shown.
                                int total = Integer.parseInt(bundle.getString("totalAmount")) + Integer.parseInt(estimatePrepaid);
                                result_editText.setText(total + "");
                                final_editText.setText(total + "");
                            }
                        }
                    } else {
                        // Any failure in amount mode shows the maintenance hint and the server's
                        // hints. The response must still contain data with a hintList.
                        if (type.equals("1")) {
                            result_editText.setText("");
                            result_editText.setHint("本功能維護中，暫不提供換算服務");
                            ArrayList<String> hintList = (ArrayList<String>) ((HashMap<String, Object>) result.get("data")).get("hintList");
                            if (hintList.size() == 1) {
                                hint1_textView.setText(hintList.get(0));
                                hint1_textView.setVisibility(View.VISIBLE);
                                hint2_textView.setVisibility(View.GONE);
                            } else if (hintList.size() == 2) {
                                hint1_textView.setText(hintList.get(0));
                                hint2_textView.setText(hintList.get(1));
                                hint1_textView.setVisibility(View.VISIBLE);
                                hint2_textView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Codes 9920, 9930, 9940, 9950 and 9960 get the maintenance handling. Any
                        // other failure code shows the server's message instead.
                        int code = (int) result.get("code");
                        if (code == 9920 || code == 9930 || code == 9940 || code == 9950 || code == 9960) {
                            result_editText.setText("");
                            result_editText.setHint("本功能維護中，暫不提供換算服務");
                            ArrayList<String> hintList = (ArrayList<String>) ((HashMap<String, Object>) result.get("data")).get("hintList");
                            if(type.equals("1")){
                                if (hintList.size() == 1) {
                                    hint1_textView.setText(hintList.get(0));
                                    hint1_textView.setVisibility(View.VISIBLE);
                                    hint2_textView.setVisibility(View.GONE);
                                } else if (hintList.size() == 2) {
                                    hint1_textView.setText(hintList.get(0));
                                    hint2_textView.setText(hintList.get(1));
                                    hint1_textView.setVisibility(View.VISIBLE);
                                    hint2_textView.setVisibility(View.VISIBLE);
                                }
                            }else{
                                // In day mode the maintenance notice is a modal dialog, not a
                                // hint.
                                final AlertDialog dialog = new AlertDialog.Builder(PaymentV2Prepaid4AmiActivity.this, R.style.errorDialog_v2).create();
                                dialog.setCancelable(false);
                                dialog.show();
                                View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                dialog.getWindow().setContentView(dialog_view);
                                TextView message = (TextView) dialog_view.findViewById(R.id.msg_textView);
                                message.setText("本功能維護中，暫不提供換算服務");
                                LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // performClick runs this activity's onClick for
                                        // rb_typeFee, which switches the form back to amount mode
                                        // and clears the inputs.
                                        rb_typeFee.setChecked(true);
                                        rb_typeFee.performClick();
                                    }
                                });
                                hint1_textView.setVisibility(View.GONE);
                                hint2_textView.setVisibility(View.GONE);
                            }
                        } else {
                            globalVariable.showSimpleErrorDialog(PaymentV2Prepaid4AmiActivity.this, result.get("message").toString());
                        }
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(PaymentV2Prepaid4AmiActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Cleared last, so the observer stays blocked while this callback is still
                // updating fields.
                progress_dialog.dismiss();
                inputType = "";
                isLoading = false;
            }
        });
    }




    /**
     * Returning false lets every touch continue to the view's normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {

        }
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

        // Finds the edited field by comparing the hash code of the changed Editable with each
        // field's current text, checking fee, then day, then final.
        if (s.hashCode() == fee_editText.getText().hashCode()) {
            // Copying the fee text into the final field fires this method again for
            // final_editText, which recomputes the total. Fee edits therefore update the total
            // right away.
            final_editText.setText(fee_editText.getText());
            inputType = "fee";
        } else if (s.hashCode() == day_editText.getText().hashCode()) {
            inputType = "day";
        }else if (s.hashCode() == final_editText.getText().hashCode()) {
            // Day edits only mark the field, and the final field is later filled from the
            // calculation result.
            caltotalAmt();
        }
    }

    /**
     * 取得電號API
     */
    private void getbillsData() {
        // Requests the bill data for the single customer number. The result replaces dataList and
        // renders its first record.
        progress_dialog.show();
        customNoList = new ArrayList<>();
        // Without a customer number an empty list is sent.
        if(customNo != null)
            customNoList.add(customNo);

        HashMap<String, Object> map = new HashMap<>();
        // The enableMask key is sent only when masking is on and is omitted otherwise.
        if (enableMask)
            map.put("enableMask", Boolean.TRUE);
        map.put("customNoList", customNoList);

        new RequestTask().execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    // Code 1 means success. A data value that prints as "null" leaves the screen
                    // as it was.
                    if ((int) result.get("code") == 1) {
                        if (!result.get("data").toString().equals("null")) {
                            dataList.clear();
                            // The server's list replaces the field, so entries added to the old
                            // list are dropped.
                            dataList = (ArrayList<Map<String, Object>>) result.get("data");

                            // Only the first record is shown and checked, and an empty list
                            // changes nothing.
                            if (dataList.size() > 0) {
                                Map<String, Object> map = dataList.get(0);
                                setBillData(map);
                                String rtnCode = map.get("rtnCode").toString();
                                // Eligible codes show the pay button and recompute the total with
                                // the current final amount.
                                if (rtnCode.equals("0") || rtnCode.equals("-1") || rtnCode.equals("-2") || rtnCode.equals("-3")) {
                                    payment_btn.setVisibility(View.VISIBLE);
                                    caltotalAmt();
                                } else {
                                    // For any other code the pay button is hidden, and the modal
                                    // dialog's OK button closes this screen.
                                    payment_btn.setVisibility(View.INVISIBLE);
                                    note_title_textView.setVisibility(View.GONE);
                                    note_title_textView.setText("貴戶不符可預繳電費之適用對象");
                                    final AlertDialog dialog = new AlertDialog.Builder(PaymentV2Prepaid4AmiActivity.this, R.style.errorDialog_v2).create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                    dialog.getWindow().setContentView(dialog_view);
                                    TextView message = (TextView) dialog_view.findViewById(R.id.msg_textView);
                                    message.setText("貴戶不符可預繳電費之適用對象");
                                    LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
                                    ok_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                }

                            }

                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentV2Prepaid4AmiActivity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(PaymentV2Prepaid4AmiActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Dismissed after the try block, so the progress dialog closes even after an
                // error.
                progress_dialog.dismiss();

            }
        });
    }
}
