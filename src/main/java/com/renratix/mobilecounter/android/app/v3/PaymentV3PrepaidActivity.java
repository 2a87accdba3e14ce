/*
 * Shows one customer number's unpaid electricity bills and a typed prepaid amount, then forwards
 * both to the payment-method screen. onCreate keeps the launching Bundle and wires the views. Each
 * onResume posts the customer number to the bill-list endpoint, and its callback fills payList and
 * bills, draws the bill rows and shows the pay button only for accepted return codes. Every edit
 * of the amount field recomputes totalAmount from bills plus the typed value. Tapping pay checks
 * the 67 to 3000 range, replaces any earlier prepaid row in every customer's bill list with a
 * fresh one, and starts PaymentMethodV3Activity with payList.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

public class PaymentV3PrepaidActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {

    public static final String TAG = "PaymentV3PrepaidActivity";
    public Dialog loadingDialog;
    public GlobalVariable globalVariable;
    /**
     * Bill rows of the first customer in the response, set by showCustomerBills; this is the same
     * list object as that customer's "bills" entry in payList.
     */
    public ArrayList bills  = new ArrayList();	           //繳費資料
    /**
     * Replaced by the server's "data" list on each load; each entry is a customer map holding a
     * "bills" list, and onClick changes those lists before sending them on.
     */
    public ArrayList payList = new ArrayList();           //傳送list
    public ArrayList payMethod = new ArrayList();

    public List customNoList = new ArrayList();
    public String customNo;

    public TextView custNameText, custAddrText, customNoText, t2 ;
    public TextView total_textView, note_title_textView ;
    public TextView note1_textView, note2_textView ;
    public LinearLayout payment_btn ;
    public LinearLayout bill_layout ;
    public TextInputLayout til_fee;
    public EditText fee_editText ;

    //	表單欄位
    public ImageView back_btn;
    public Bundle callBundle ;

    /**
     * Last sum from refreshTotal; onClick writes it into every payList entry as "totalAmount".
     */
    public int totalAmount = 0 ;
    /**
     * Both are read from the launching Bundle; enableMask adds a flag to the bill query.
     */
    public boolean inActionTime, enableMask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_prepaid_v3);

        // 取得呼叫Activity時帶來的Bundle
        callBundle = getIntent().getExtras();
        initViews();
    }


    @Override
    public void onResume() {
        super.onResume();

        //	查詢設定的電號繳費資料
        loadCustomerData();

        // initViews ran in onCreate, so globalVariable is already set; the activity is registered
        // again on every resume.
        globalVariable.activityContext = this;
        globalVariable.dialogActivities.add(this);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {			//返回
            finish();
        } else if (id == R.id.payment_btn) {
            // The empty check comes first so Integer.parseInt is never called on an empty string;
            // both failing checks show the same range message on the fee field.
            if(fee_editText.getText().toString().equals(""))
            {
                globalVariable.showInputErrorWithFocus(til_fee, "請輸入67~3000元");
            }
            else if(Integer.parseInt(fee_editText.getText().toString()) < 67 ||
                    Integer.parseInt(fee_editText.getText().toString()) > 3000 )
            {
                globalVariable.showInputErrorWithFocus(til_fee, "請輸入67~3000元");
            }
            else
            {
                // At this point the amount lies between 67 and 3000, inclusive.
                int prepaid = Integer.parseInt( fee_editText.getText().toString() );

                String yy="";
                // Builds the prepaid row's charge date in ROC-year form: from the yyyyMMdd string,
                // year Y becomes Y minus 1911, and MMdd is appended, giving a three-digit year
                // followed by MMdd for current years.
                String now = InputValidator.formatTaipeiTime("yyyyMMdd");
                String mm = now.substring(4, 8);
                String year = now.substring(0, 4);
                yy = (Integer.parseInt(year) - 1911)+"";
                mm = yy+mm;

                Map mp;
                ArrayList cb;
                // Covers every customer entry, not only the first one that is displayed.
                for(int i = 0 ; i < payList.size() ; i++)
                {
                    Map item = (Map) payList.get(i);
                    item.put("totalAmount", totalAmount);
                    cb = (ArrayList)item.get("bills");
                    // Walks backwards so removing a row does not shift the indices still to be
                    // visited.
                    for(int j = cb.size() - 1 ; j >= 0 ; j--)
                    {
                        // Drops prepaid rows added by an earlier tap, so changing the amount and
                        // tapping again leaves only one prepaid row.
                        if(isPrepaidRow((Map) cb.get(j)))
                            cb.remove(j);
                    }
                    // The empty amountText is what isPrepaidRow uses to recognise this row later;
                    // type "B" with the label 預繳 marks it as a prepayment.
                    mp = new HashMap();
                    mp.put("chargeDate", mm);
                    mp.put("chargeDateText", "");
                    mp.put("amount", prepaid);
                    mp.put("amountText", "");
                    mp.put("type", "B");
                    mp.put("typeText", "預繳");
                    mp.put("kwh", "0");
                    // Map equality compares every field, so tapping again with the same amount
                    // adds no second prepaid row. Any earlier prepaid row was removed above, so
                    // only the current amount is kept.
                    if(!cb.contains(mp))
                        cb.add(mp);
                }


                // payList goes out as a Serializable extra, which holds because it is an ArrayList
                // of HashMaps.
                Intent paymainIntent = new Intent(this, PaymentMethodV3Activity.class);
                paymainIntent.putExtra("type", "prepaid");
                paymainIntent.putExtra("payList",payList);
                startActivity(paymainIntent);
            }
        }
    }


    public static String getLogTag() {
        return TAG;
    }


    public void initViews() {
        // Must run before any other method here, since every later step uses globalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        LinearLayout root_layout=(LinearLayout) findViewById(R.id.root_layout);
        // Lets the shared helper attach its touch handling to every view under the root layout.
        globalVariable.attachTouchListenerRecursive(root_layout);

        t2 = (TextView) findViewById(R.id.title_textView);
        note1_textView = (TextView) findViewById(R.id.note1_textView);
        note2_textView = (TextView) findViewById(R.id.note2_textView);
        customNoText = (TextView) findViewById(R.id.customNo_textView);
        custAddrText = (TextView) findViewById(R.id.custAddr_textView);
        custNameText = (TextView) findViewById(R.id.custName_textView);
        til_fee = findViewById(R.id.til_fee);

        // Without a Bundle, customNo stays null and both flags stay false, so the bill query is
        // sent with an empty customNoList.
        if(callBundle != null){
            customNo = callBundle.getString("customNo");
            enableMask = callBundle.getBoolean("enableMask");
            inActionTime = callBundle.getBoolean("inActionTime");
            note2_textView = (TextView) findViewById(R.id.note2_textView);
        }

        bill_layout=(LinearLayout) findViewById(R.id.bill_layout);
        payment_btn=(LinearLayout) findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);
        // Hidden until the bill query returns an accepted return code.
        payment_btn.setVisibility(View.INVISIBLE);

        note_title_textView = findViewById(R.id.note_title_textView);
        note_title_textView.setVisibility(View.GONE);
        total_textView = (TextView) findViewById(R.id.tab_textView2);

        fee_editText = findViewById(R.id.fee_editText);
        // total_textView is looked up before the watcher is added, because each edit calls
        // refreshTotal, which writes to it.
        fee_editText.addTextChangedListener(this);

        //  顯示預繳餘額資訊
        showPrepaidInfo();
    }


    ////////////////////////////////// ①.查詢繳費資料
    public final void loadCustomerData(){
        // Dismissed at the end of onPostExecute and in loginTimeOut.
        loadingDialog.show();
        // Rebuilt on each resume so the customer number is not added twice.
        customNoList = new ArrayList();
        if(customNo != null){
            customNoList.add(customNo);
        }
        // 依照路徑，封裝路徑裡會用到的參數
        Map requestParameters = new HashMap<>();
        // The key is sent only when masking is on.
        if(enableMask) requestParameters.put("enableMask", true);
        requestParameters.put("customNoList", customNoList);
        // 取得GlobalVariable，從GlobalVariable取得Token並傳入此次request
        String access_token = globalVariable.getStringPreference("access_token", this);
        // 宣告 ApiRequest
        RequestTask apiRequest = new RequestTask();
        // Runs asynchronously; the handler receives a map whose "code", "data" and "message" keys
        // are read below.
        apiRequest.execute("POST", "api/mybill/multi/cust/list", access_token, requestParameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    // A code of 1 means the query succeeded; any other code shows the server's
                    // message.
                    if((int)result.get("code") == 1){
                        //  伺服器回應結果：成功
                        if(!result.get("data").toString().equals("null")){
                            //  得到查詢結果
                            // 資料清空並重設
                            payList.clear();
                            // Replacing the list on every resume discards prepaid rows added on an
                            // earlier visit, so returning from the next screen starts from the
                            // server's data.
                            payList = (ArrayList) result.get("data");

                            // Only the first customer entry is shown and checked for eligibility.
                            if(payList.size() > 0){
                                Map cd = (Map)payList.get(0);
                                showCustomerBills(cd );

                                String rtnCode = cd.get("rtnCode").toString();

                                // Return codes 0, -1, -2 and -3 count as eligible;
                                // showCustomerBills uses the same test to decide whether to draw
                                // bills.
                                if( rtnCode.equals("0") || rtnCode.equals("-1") || rtnCode.equals("-2") || rtnCode.equals("-3") ) {
                                    payment_btn.setVisibility(View.VISIBLE);
                                    // Replaces the server total that showCustomerBills just
                                    // displayed with the bills plus the typed amount.
                                    refreshTotal();

                                } else {
                                    payment_btn.setVisibility(View.INVISIBLE);
                                    note_title_textView.setVisibility(View.GONE);
                                    //在此插入自訂義僅有確定按鈕的errorDialog
                                    note_title_textView.setText("貴戶不符可預繳電費之適用對象");

                                    // 自訂對話框的內容
                                    AlertDialog dialog = new AlertDialog.Builder(PaymentV3PrepaidActivity.this, R.style.errorDialog_v2).create();
                                    // Not cancelable, so the OK button is the only way out, and it
                                    // also closes this screen.
                                    dialog.setCancelable(false) ;
                                    // show() comes before the window content is set, so the custom
                                    // layout replaces the content the AlertDialog installs when it
                                    // first appears.
                                    dialog.show();
                                    View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                    dialog.getWindow().setContentView(dialogView);

                                    TextView tvDialogMessage = dialogView.findViewById(R.id.msg_textView);
                                    tvDialogMessage.setText("貴戶不符可預繳電費之適用對象");
                                    LinearLayout dialogAcceptBtn = dialogView.findViewById(R.id.ok_btn);
                                    dialogAcceptBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                }
                            }
                        }
                    }else{
                        //  伺服器回應結果：失敗
                        // 主檔單元無法取得資料
                        ArrayList billList;
                        Map item;
                        // Writes the current totalAmount into each entry still held in payList
                        // before the server's message is shown.
                        for(int i = 0 ; i < payList.size() ; i++){
                            item = (Map) payList.get(i);
                            item.put("totalAmount", totalAmount);
                            billList = (ArrayList)item.get("bills");
                            for(int j = 0 ; j < billList.size() ; j++) {
                                item = (Map) billList.get(j);
                                if(item.containsKey("type")){
                                    if(item.get("type").equals("B"))
                                        ;
                                }
                            }
                        }
                        //  伺服器回應的訊息另外以對話框顯示出來
                        globalVariable.showSimpleErrorDialog(PaymentV3PrepaidActivity.this, result.get("message").toString());
                    }
                }catch (Exception e){
                    // Any exception in handling the response, such as a missing key or a failed
                    // cast, is logged and turned into a generic error dialog; the loading dialog
                    // is still dismissed afterwards.
                    Log.d(getLogTag(), android.util.Log.getStackTraceString(e));
                    String errorMessageString = getResources().getString(R.string.system_alert_dialog_error_title);
                    globalVariable.showSimpleErrorDialog(PaymentV3PrepaidActivity.this, errorMessageString);
                }
                // 關閉對話框
                loadingDialog.dismiss();
            }

            // On session timeout the only action here is closing the loading dialog.
            @Override
            public void loginTimeOut(Map exceptionData) {
                // 關閉對話框
                loadingDialog.dismiss();
            }
        });

    }//  查詢繳費資料 (END)


    /**
     * Sums every non-prepaid bill amount and adds the typed amount, an empty field counting as 0;
     * for example, bills of 500 and 1200 with 100 typed give 1800, shown with thousands
     * separators.
     */
    private void refreshTotal() {
        int prepaid = (fee_editText.getText().toString().equals(""))? 0 : Integer.parseInt(fee_editText.getText().toString()) ;

        totalAmount = 0 ;

        for(Object bill : bills) {		//繳費資料內容
            Map row = (HashMap)bill ;
            // Skipping rows added by onClick keeps an old prepaid amount from being counted
            // alongside the typed one, since bills shares its list with payList.
            if(isPrepaidRow(row))
                continue;
            totalAmount = totalAmount + Integer.parseInt(row.get("amount").toString()) ;
        }

        totalAmount += prepaid ;

        total_textView.setText(InputValidator.formatThousands(totalAmount+""));
    }

    // 判斷是否為本頁加入的預繳列
    private boolean isPrepaidRow(Map row) {
        // A row counts as this page's prepaid row only when its type is "B" and its amountText is
        // empty; rows of type "B" from the server with a non-empty amountText are kept, and a
        // missing type yields false.
        return "B".equals(row.get("type")) && "".equals(row.get("amountText"));
    }

    /**
     * Fills the header with the customer number, the locally stored nickname if one exists
     * (otherwise the server name) and the address, masking name and address; bill rows are drawn
     * only for accepted return codes.
     */
    public final void showCustomerBills(Map cd){
        LayoutInflater inflater;
        //	顯示戶名地址(全部單元)
        customNoText.setText(InputValidator.formatBarcode(cd.get("customNo").toString()));
        // 用電號查詢替代名稱
        String customsNickName = InputValidator.getElectricNickname(cd.get("customNo").toString(), this);
        custNameText.setText(customsNickName.length() == 0 ? cd.get("name").toString() : customsNickName);
        globalVariable.maskMiddleTextView(custNameText);
        custAddrText.setText(cd.get("address").toString());
        globalVariable.maskTextView(custAddrText);

        String rtnCode = cd.get("rtnCode").toString();

        if( rtnCode.equals("0") || rtnCode.equals("-1") || rtnCode.equals("-2") || rtnCode.equals("-3") ) {
            //	顯示繳費資料
            bills = (ArrayList) cd.get("bills");
            if(bills.size()>0) {
                note_title_textView.setVisibility(View.VISIBLE);
                note_title_textView.setText("您尚有未繳電費，敬請一併繳付");
            }
            else
                note_title_textView.setVisibility(View.GONE);

            String chargeDate = "" ;
            String dateText = "" ;
            // Cleared first so repeated loads on resume do not stack duplicate rows.
            bill_layout.removeAllViews();

            for(Object bill : bills) {
                Map row = (Map)bill ;

                inflater = LayoutInflater.from(this);
                View rowView = inflater.inflate(R.layout.layout_payment_result_list_v3, null);

                chargeDate = row.get("chargeDate").toString() ;
                // chargeDate is read as a three-digit year then a two-digit month, so "YYYMM…" is
                // shown as "YYY/MM" before the type label.
                dateText = chargeDate.substring(0, 3) + "/" + chargeDate.substring(3, 5) ;
                ((TextView) rowView.findViewById(R.id.fee1_text)).setText(dateText + row.get("typeText").toString()) ;
                ((TextView) rowView.findViewById(R.id.fee2_text)).setText(row.get("amountText").toString() + "元") ;

                ((LinearLayout) rowView.findViewById(R.id.info3_zone)).setVisibility(View.GONE) ;

                bill_layout.addView(rowView);
            }

            // Shows the server's total; the caller overwrites it via refreshTotal when the
            // customer is eligible.
            total_textView.setText(InputValidator.formatThousands(cd.get("totalAmount").toString()));
        }
    }


    // 顯示預繳餘額資訊
    public final void showPrepaidInfo() {
        TextView prepaid_textView = (TextView) findViewById(R.id.prepaid_textView);
        TextView prepaid_title_textView = (TextView) findViewById(R.id.prepaid_title_textView);
        TextView prepaid_note_textView = (TextView) findViewById(R.id.prepaid_note_textView);
        // The prepaid balance comes from the launching Bundle and its three views are shown only
        // when the "prepaid" value exists and is not empty.
        if(callBundle.containsKey("prepaid")){
            if (!callBundle.getString("prepaid").equals("")) {
                prepaid_title_textView.setVisibility(View.VISIBLE);
                prepaid_textView.setVisibility(View.VISIBLE);
                prepaid_note_textView.setVisibility(View.VISIBLE);
                prepaid_textView.setText(callBundle.getString("prepaid") + "元");
            }else {
                prepaid_title_textView.setVisibility(View.GONE);
                prepaid_textView.setVisibility(View.GONE);
                prepaid_note_textView.setVisibility(View.GONE);
            }
        } else {
            prepaid_title_textView.setVisibility(View.GONE);
            prepaid_textView.setVisibility(View.GONE);
            prepaid_note_textView.setVisibility(View.GONE);
        }
    } // END - 顯示預繳餘額資訊


    /**
     * Runs on every change to the amount field, so the total always matches what is typed.
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        // 重新更新估算金額
        refreshTotal();
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}


    //    點擊螢幕空白處
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Returns false, so the touch is never consumed and normal handling continues.
        int id = v.getId() ;
        switch (id){
        }
        return false;
    }
}
