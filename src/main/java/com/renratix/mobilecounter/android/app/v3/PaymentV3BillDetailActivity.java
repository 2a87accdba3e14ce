/*
 * Shows the bills in the map passed by PaymentV3Activity.openBillDetail, one row each with a
 * checkbox, and totals the checked amounts. Every bill starts checked, and the first row's
 * checkbox is disabled. Each row toggle writes isChecked back into that bill's map, then
 * refreshTotal rebuilds totalAmount from all checked bills. Whether the page-level agreement
 * checkbox and the numbered notes appear depends on the bill count and on whether a bill of type F
 * exists. The payment button checks agreement and selection, then starts PaymentMethodV3Activity
 * with the total, the full map and the checked bills.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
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

import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

public class PaymentV3BillDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Integer sum of "amount" over checked bills; refreshTotal rebuilds it from zero each time.
     */
    public int totalAmount = 0; // 累計繳費金額
    public HashMap dataMap;
    public Dialog dialog;
    public GlobalVariable globalVariable;
    public Bundle extras;
    /**
     * The same list object held in dataMap, so the isChecked flags written into its maps are also
     * present in the dataMap sent to the next activity.
     */
    public ArrayList bills;
    public LinearLayout paymentBtn;
    /**
     * Only ever set to true. populateBills runs once, from initViews.
     */
    public boolean hasFBill = false;
    public LinearLayout billLayout;

    public ImageView backBtn;
    public TextView customNoTextView;
    public TextView custAddrTextView;
    public TextView custNameTextView;
    public TextView titleTextView;

    public TextView noteTitleTextView;
    public TextView totalAmountTextView;

    /**
     * The page-level agreement checkbox (status_checkbox_22). It is separate from the per-row
     * local checkbox of the same name in populateBills.
     */
    public CheckBox statusCheckBox;

    public LinearLayout feeInfoLayout;

    private void initViews(){
        this.globalVariable = (GlobalVariable) getApplicationContext();
        this.dialog = this.globalVariable.createProgressDialog(this, this.dialog);
        // extras must be set before this runs, which onCreate does. dataMap must hold customNo,
        // address and bills, plus name when the lookup below returns empty, or toString throws.
        this.dataMap = (HashMap) extras.getSerializable("dataMap");

        this.titleTextView = (TextView) findViewById(R.id.title_textView);
        this.backBtn = (ImageView) findViewById(R.id.back_btn);
        this.backBtn.setOnClickListener(this);

        this.customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        this.custAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        this.custNameTextView = (TextView) findViewById(R.id.custName_textView);

        this.customNoTextView.setText(this.dataMap.get("customNo").toString());

        // 依電號取得戶名，取不到時使用資料中的戶名
        String current_cust_name = InputValidator.getElectricNameByNumber(this.dataMap.get("customNo").toString(), this);
        // The lookup result must be non-null; an empty result falls back to the map's name.
        if(current_cust_name.length() == 0 ){
            current_cust_name = this.dataMap.get("name").toString();
        }
        this.custNameTextView.setText(current_cust_name);
        this.globalVariable.maskMiddleTextView(custNameTextView);

        this.custAddrTextView.setText(this.dataMap.get("address").toString());
        this.globalVariable.maskTextView(custAddrTextView);

        // 繳費按鈕
        this.paymentBtn = (LinearLayout) findViewById(R.id.payment_btn);
        this.paymentBtn.setOnClickListener(this);

        this.totalAmountTextView = (TextView) findViewById(R.id.tab_textView2);

        this.billLayout = (LinearLayout) findViewById(R.id.bill_layout);

        this.feeInfoLayout = (LinearLayout) findViewById(R.id.fyrpe_info);
        this.statusCheckBox = (CheckBox) findViewById(R.id.status_checkbox_22);
        this.noteTitleTextView = (TextView) findViewById(R.id.note_title_textView);

        // Shows a raw 0 for now; the refreshTotal call at the end of populateBills replaces it
        // with the formatted total.
        this.totalAmountTextView.setText(totalAmount+"");

        // Must come after every lookup above, because populateBills uses billLayout,
        // feeInfoLayout, statusCheckBox, noteTitleTextView and paymentBtn.
        this.populateBills();
    }

    @Override
    /**
     * interface, 處理view event,
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.payment_btn:
                //酌收狀態
                if (statusCheckBox.getVisibility() == View.VISIBLE &&
                        statusCheckBox.isChecked() == false) {
                    globalVariable.showSimpleErrorDialog(PaymentV3BillDetailActivity.this, "\u5c1a\u672a\u540c\u610f\u8fa6\u7406\u65b9\u5f0f");
                    return;
                }

                ArrayList result = new ArrayList();
                // The boolean cast is safe only because populateBills puts isChecked into every
                // bill. result holds the same map objects as bills.
                for (Object item : bills){
                    HashMap currentMap = (HashMap) item;
                    if ((boolean) currentMap.get("isChecked") == true){
                        result.add(item);
                    }
                }
                result.size();
                // The first bill is forced checked and its checkbox disabled, so this is reached
                // only when the bill list is empty.
                if (result.size() == 0) {
                    globalVariable.showSimpleErrorDialog(PaymentV3BillDetailActivity.this, "\u8acb\u81f3\u5c11\u9078\u53d6\u4e00\u7b46");
                    return;
                }

                // totalAmt is the int total, type is the fixed string "single", and payList is the
                // list of checked bill maps. This activity stays open beneath the new one.
                Intent myIntent = new Intent(this, PaymentMethodV3Activity.class)
                        .putExtra("totalAmt", totalAmount)
                        .putExtra("type", "single")
                        .putExtra("dataMap", dataMap)
                        .putExtra("payList", result);
                startActivity(myIntent);

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_bill_detail_v3);
        extras = getIntent().getExtras();
        initViews();

        this.globalVariable.logFunctionEvent(this, "Y", "\u7e73\u8cbb", "\u7e73\u8cbb-\u96fb\u8cbb\u8cc7\u6599");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps this activity as the single dialogActivities entry, the same as PaymentV3Activity
        // does.
        this.globalVariable.dialogActivities.clear();
        this.globalVariable.dialogActivities.add(this);
    }

    public final void refreshTotal() {
        // For example, checked amounts "1200" and "350" give 1550, which is then passed through
        // formatThousands. Each amount must be a plain integer string, or parseInt throws
        // NumberFormatException.
        totalAmount = 0; // 累計繳費金額
        for (Object item : bills){
            HashMap currentMap = (HashMap) item;
            if ((boolean) currentMap.get("isChecked") == true){
                int amount = Integer.parseInt(currentMap.get("amount").toString());
                this.totalAmount += amount;
            }
        }
        totalAmountTextView.setText(InputValidator.formatThousands(totalAmount+""));
    }

    public final void populateBills() {
        // Each bill map must contain type, chargeDate, period, typeText, amountText, kwh,
        // payDueDateText, agentDueDateText and amount.
        this.bills = (ArrayList) this.dataMap.get("bills");

        this.statusCheckBox.getVisibility();

        // Resets the rows and hides the agreement box and the note title; the blocks after the
        // loop show only what the current case needs.
        this.billLayout.removeAllViews();
        this.statusCheckBox.setVisibility(View.GONE);
        this.noteTitleTextView.setVisibility(View.GONE);

        this.statusCheckBox.getVisibility();

        for (int i = 0; i < this.bills.size(); i++) {
            final Map bill = (Map) this.bills.get(i);
            // hasFBill is updated inside the loop, so the i == 0 check below sees true only when
            // the first bill itself is type F.
            if ("F".equals(bill.get("type").toString())) {
                this.hasFBill = true;
            }
            // Every bill starts checked to match setChecked(true) below, so the first total covers
            // all bills.
            bill.put("isChecked", true);

            View billView = LayoutInflater.from(this).inflate(R.layout.layout_payment_list_single_v3, null);

            TextView fee1Text = (TextView) billView.findViewById(R.id.fee1_text);
            String chargeDate = bill.get("chargeDate").toString();

            // chargeDate needs at least five characters, or substring throws; for example, "11203"
            // becomes "112/03".
            String chargeDateText = chargeDate.substring(0,3)+"/"+chargeDate.substring(3,5);
            fee1Text.setText(chargeDateText);

            TextView fee11Text = (TextView) billView.findViewById(R.id.fee11_text);
            fee11Text.setText(bill.get("period").toString());

                TextView fee2Text = (TextView) billView.findViewById(R.id.fee2_text);
                fee2Text.setText(bill.get("typeText").toString());

                TextView fee3Text = (TextView) billView.findViewById(R.id.fee3_text);
                fee3Text.setText(bill.get("amountText").toString()+"");

                TextView fee4Text = (TextView) billView.findViewById(R.id.fee4_text);
                fee4Text.setText(bill.get("kwh").toString()+"\u5ea6");

                TextView fee5Text = (TextView) billView.findViewById(R.id.fee5_text);
                fee5Text.setText(bill.get("payDueDateText").toString());

                TextView fee6Text = (TextView) billView.findViewById(R.id.fee6_text);
                fee6Text.setText(bill.get("agentDueDateText").toString());

                LinearLayout info4Zone = (LinearLayout) billView.findViewById(R.id.info4_zone);
                LinearLayout info5Zone = (LinearLayout) billView.findViewById(R.id.info5_zone);
                LinearLayout info6Zone = (LinearLayout) billView.findViewById(R.id.info6_zone);

                LinearLayout infoZone = (LinearLayout) billView.findViewById(R.id.info_zone);
                CheckBox statusCheckBox = (CheckBox) billView.findViewById(R.id.status_checkbox);
                // The tag carries the bill type so the shared listener can recognise F rows.
                statusCheckBox.setTag(bill.get("type").toString());
                statusCheckBox.setChecked(true);
                statusCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox current_checkbox = (CheckBox) v;
                        // The map is updated before refreshTotal, because refreshTotal reads
                        // isChecked from the maps.
                        bill.put("isChecked", current_checkbox.isChecked());
                        refreshTotal();

                        String currentType = (String) current_checkbox.getTag();
                        // Unchecking an F bill warns the user; cancel re-checks the box and
                        // restores isChecked and the total.
                        if (current_checkbox.isChecked() == false && "F".equals(currentType)) {
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(PaymentV3BillDetailActivity.this, R.style.errorDialog_v2);

                            final AlertDialog dialog2 = builder2.create();
                            dialog2.setCancelable(false);
                            dialog2.show();
                            LayoutInflater inflater2 = getLayoutInflater();
                            View mView2 = inflater2.inflate(R.layout.layout_new_error_dialog_v3, null);
                            // As with the info dialog, the layout is set after show() so
                            // AlertDialog's own content does not replace it.
                            dialog2.getWindow().setContentView(mView2);
                            TextView msgTextView2 = (TextView) mView2.findViewById(R.id.msg_textView);
                            msgTextView2.setText("1.\u9700\u5fa9\u96fb\uff0c\u8acb\u7e73\u63a5\u96fb\u8cbb\u3002\n2.\u4e0d\u9700\u5fa9\u96fb\uff0c\u8acb\u81e8\u6ac3\u8fa6\u7406\u66ab\u505c\u7528\u96fb\u3002");
                            LinearLayout okBtn2 = (LinearLayout) mView2.findViewById(R.id.ok_btn);
                            LinearLayout closeBtn2 = (LinearLayout) mView2.findViewById(R.id.close_btn);
                            TextView closeTextView2 = (TextView) mView2.findViewById(R.id.close_textView);
                            TextView okTextView2 = (TextView) mView2.findViewById(R.id.ok_textView);

                            okTextView2.setText(getResources().getString(R.string.app_declare_agree_title));
                            closeTextView2.setText(getResources().getString(R.string.dialog_btn_cancel));
                            closeBtn2.setVisibility(View.VISIBLE);
                            okBtn2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.dismiss();
                                }
                            });

                            closeBtn2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.dismiss();
                                    current_checkbox.setChecked(true);
                                    bill.put("isChecked", true);
                                    refreshTotal();
                                }
                            });
                        }

                    }
                });

            // 第一筆固定勾選，不可取消
            if (i == 0) {
                bill.put("isChecked", true);
                statusCheckBox.setEnabled(false);
                if (this.hasFBill) {
                    statusCheckBox.setVisibility(View.GONE);
                    this.paymentBtn.setVisibility(View.GONE);
                }
            }
            this.billLayout.addView(billView);
        }

        // This case and the F case below exclude each other through hasFBill. With one bill and no
        // F, neither runs and no notes or agreement box appear.
        if (this.bills.size() == 2 && !this.hasFBill) {
            this.feeInfoLayout.setVisibility(View.VISIBLE);
            this.statusCheckBox.setVisibility(View.VISIBLE);

            this.feeInfoLayout.removeAllViews();
            String[] infos = getResources().getStringArray(R.array.payment_2_bills);
                for (int x = 0; x < infos.length; x++) {
                    String info = infos[x];
                    TextView currentInfo = new TextView(this);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Every note line gets a 45dp left and 30dp right margin, converted through
                    // dpToPx.
                    layoutParams.leftMargin = globalVariable.dpToPx(PaymentV3BillDetailActivity.this, 45);
                    layoutParams.rightMargin = globalVariable.dpToPx(PaymentV3BillDetailActivity.this, 30);
                    layoutParams.topMargin = globalVariable.dpToPx(PaymentV3BillDetailActivity.this, 0);
                    layoutParams.bottomMargin = globalVariable.dpToPx(PaymentV3BillDetailActivity.this, 0);

                    currentInfo.setLayoutParams(layoutParams);

                    // Lines are numbered 1 to n in array order.
                    OrderSpan span = new OrderSpan(x+1);
                    SpannableString s = new SpannableString(info);
                    s.setSpan(span, 0, info.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    currentInfo.setText(s);
                    this.feeInfoLayout.addView(currentInfo);
                }
        }

        if (this.hasFBill) {
            this.statusCheckBox.setVisibility(View.VISIBLE);
            // With a single F bill, the agreement box stays hidden and the notes come from
            // payment_only_F_bills instead.
            if (this.bills.size() == 1) {
                this.statusCheckBox.setVisibility(View.GONE);

            }
            this.feeInfoLayout.setVisibility(View.VISIBLE);
            this.noteTitleTextView.setVisibility(View.GONE);
            this.feeInfoLayout.removeAllViews();
            String[] infos = getResources().getStringArray(R.array.payment_F_bills);
            if (this.bills.size() == 1) {
                infos = getResources().getStringArray(R.array.payment_only_F_bills);
            }
            for (int x = 0; x < infos.length; x++) {
                String info = infos[x];
                TextView currentInfo = new TextView(this);

                // Only the first line is bold, and only when there is more than one bill.
                if (this.bills.size() != 1 && x == 0) {
                    currentInfo.setTypeface(null, Typeface.BOLD);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                layoutParams.leftMargin = globalVariable.dpToPx(PaymentV3BillDetailActivity.this, 45);
                layoutParams.rightMargin = globalVariable.dpToPx(PaymentV3BillDetailActivity.this, 30);
                layoutParams.topMargin = globalVariable.dpToPx(PaymentV3BillDetailActivity.this, 0);
                layoutParams.bottomMargin = globalVariable.dpToPx(PaymentV3BillDetailActivity.this, 0);

                currentInfo.setLayoutParams(layoutParams);

                OrderSpan span = new OrderSpan(x+1);
                SpannableString s = new SpannableString(info);
                s.setSpan(span, 0, info.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                currentInfo.setText(s);
                this.feeInfoLayout.addView(currentInfo);
            }
        }

        this.statusCheckBox.getVisibility();

        // Computes the starting total from the bills, all of which are checked at this point.
        this.refreshTotal();
    }
}
