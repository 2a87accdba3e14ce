/*
 * Lets the user verify an electricity account by one of three checks chosen in a picker: the
 * latest bill's amount, the last five digits of a bill number, or the last five digits of a debit
 * account. onCreate reads the intent extras into bundle and then calls initViews, which fills the
 * customer details and shows the first check's input. The picker dialog sets the shared
 * selectedType and swaps which input is visible. The send button runs submitCheck, which posts the
 * chosen check and, on success, reloads member data through fetchMemberData and stores it before
 * closing the screen.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Serves as the click listener for all five buttons registered in initViews; onClick routes each
 * tap by view id.
 */
public class EbillAuthV3Activity extends BaseActivity implements View.OnClickListener {

    public static final String logTag = "EbillAuthV3Activity";
    public GlobalVariable globalVariable;
    public Dialog progressDialog;
    public Bundle bundle;

    public ImageView backBtn, infoBtn;
    public LinearLayout closeBtn, sendBtn, pickerBtn;
    public TextView pickerText, methodALabel,methodAValue,customNoText,custNameText,custAddrText;
    public EditText input1EditText, input2EditText , input3EditText;
    public TextInputLayout input1Layout, input2Layout, input3Layout;
    public View customLayout;

    /**
     * Picker labels indexed by selectedType; submitCheck maps index 0, 1 and 2 to checkType "1",
     * "2" and "3".
     */
    public String[] types = {"最新一期帳單月份流動電費金額","最新一期帳單月份單據號碼末五碼","代繳帳號末五碼(限以帳戶扣款者)"};
    /**
     * Starts at 0, so the screen opens on the bill-amount check; only the picker's OK button
     * changes it.
     */
    public int selectedType=0;


    /**
     * Needs bundle set first, as onCreate does; it reads the extras billYm, electricNumber,
     * electricName and electricAddr, and the toString calls on name and address expect those keys
     * to be present.
     */
    private void initViews(){
        globalVariable = (GlobalVariable) getApplicationContext();
        // The one progress dialog is created here and then shown and dismissed by both network
        // requests.
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);

        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        infoBtn = findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);

        pickerBtn = findViewById(R.id.picker_btn);
        pickerBtn.setOnClickListener(this);

        pickerText = findViewById(R.id.picker_textView);

        methodALabel = findViewById(R.id.methodA_textView);
        methodAValue = findViewById(R.id.methodA_value_textView);
        // This bill month from the extras is the same value submitCheck later sends as billYm for
        // checks 0 and 1.
        methodAValue.setText(bundle.getString("billYm"));

        input1Layout = findViewById(R.id.til_input1);
        input2Layout = findViewById(R.id.til_input2);
        input3Layout = findViewById(R.id.til_input3);
        input1EditText = findViewById(R.id.input1_editText);
        input2EditText = findViewById(R.id.input2_editText);
        input3EditText = findViewById(R.id.input3_editText);
        // This starting visibility matches the picker's case 0.
        pickerText.setText(types[selectedType]);
        methodALabel.setVisibility(View.VISIBLE);
        methodAValue.setVisibility(View.VISIBLE);
        input1Layout.setVisibility(View.VISIBLE);
        input2Layout.setVisibility(View.GONE);
        input3Layout.setVisibility(View.GONE);

        customNoText = findViewById(R.id.customNo_textView);
        custAddrText = findViewById(R.id.custAddr_textView);
        custNameText = findViewById(R.id.custName_textView);

        // Name and address are set first and then handed to the globalVariable masking helpers,
        // which take the TextView itself.
        customNoText.setText(InputValidator.formatBarcode(bundle.getString("electricNumber")));
        custNameText.setText(bundle.getString("electricName").toString());
        globalVariable.maskMiddleTextView(custNameText) ;
        custAddrText.setText(bundle.getString("electricAddr").toString());
        globalVariable.maskTextView(custAddrText) ;

        //無障礙
        customLayout = findViewById(R.id.custom_layout);
        // Built from the views' text after the masking calls have run, so screen readers get
        // whatever those helpers left on screen.
        StringBuffer customContent = new StringBuffer();
        customContent.append("戶名:"+custNameText.getText().toString()+",");
        customContent.append("地址:"+custAddrText.getText().toString()+",");
        customContent.append("電號:"+customNoText.getText().toString());
        customLayout.setContentDescription(customContent.toString());
    }
    /*取得會員資料*/
    private void fetchMemberData(final boolean isFinish) {
        progressDialog.show();
        HashMap<String, String> paramMap = new HashMap<>();
        new RequestTask().execute("POST", "member/getData", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        try{
                            // A code of 1 means success; any other code shows the server message.
                            // If code is missing or not an Integer, the exception drops to the
                            // catch and a generic error is shown.
                            if(((Integer) response.get("code")).intValue()==1){
                                Map dataMap = (Map) response.get("data");
                                ArrayList electricList = (ArrayList) dataMap.get("electricList");
                                for (int i = 0; i < electricList.size(); i++) {
                                    Map eleMap = (Map) electricList.get(i);
                                    String verifiedLevel = eleMap.get("verifiedLevel").toString();
                                    String electricNumber = eleMap.get("electricNumber").toString();
                                    //verifiedLevel為9的電號資料，檢查是否有存暱稱並更新
                                    if("9".equals(verifiedLevel)){
                                        String nickname = globalVariable.getStringPreference(electricNumber+ "_nickname", EbillAuthV3Activity.this);
                                        if(nickname==null){
                                            nickname = "";
                                        }
                                        eleMap.put("nickname",nickname);
                                    }
                                }
                                //存取memberData與electricList
                                ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(EbillAuthV3Activity.this);
                                preferenceStore.putExtra("memberData", response.get("data") , EbillAuthV3Activity.this);
                                preferenceStore.putExtra("electricList", electricList, EbillAuthV3Activity.this);
                                //存取settings參數
                                ArrayList settingList = (ArrayList) dataMap.get("settings");
                                // Each setting entry becomes one preference, with param as the key
                                // and value as the value; a missing param or value throws and
                                // lands in the catch.
                                for (Object setting: settingList) {
                                    Map settingMap = (Map) setting;
                                    globalVariable.savePreference(settingMap.get("param").toString(),settingMap.get("value").toString(), EbillAuthV3Activity.this);
                                }
                                // Reached only after every storage step succeeded; an exception
                                // earlier skips finish and leaves the screen open with an error.
                                if(isFinish==true){
                                    finish();
                                }
                            }else{
                                globalVariable.showSimpleErrorDialog(EbillAuthV3Activity.this, response.get("message").toString());
                            }
                        }catch (Exception e){
                            globalVariable.showSimpleErrorDialog(EbillAuthV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Runs after success, server error and exception alike, so the dialog
                        // never stays up after a response.
                        progressDialog.dismiss();
                    }
                    @Override
                    public void loginTimeOut(Map response) {
                        progressDialog.dismiss();
                    }
                });
    }
    @Override
    public void onClick(View v) {
        // Back and close both just finish the activity without sending anything.
        switch (v.getId()) {
            case R.id.picker_btn:
                showTypePicker();
                break;
            case R.id.info_btn:
                showInfoImage(R.drawable.ebill_pic);
                break;
            case R.id.send_btn:
                submitCheck();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.close_btn:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebill_auth_v3);
        bundle = getIntent().getExtras();
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the image full size in an untitled dialog; tapping the image closes it.
     */
    public void showInfoImage(int imageId){
        final Dialog dialog = new Dialog(this);
        ImageView imageView = new ImageView(this);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        imageView.setBackgroundResource(imageId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);
        dialog.show();
    }
    /**
     * Builds a wheel over indices 0 to types.length - 1, labelled with types and opened at the
     * current selection. Blocking descendant focus keeps the picker's inner text field from taking
     * keyboard input, so only wheel values can be chosen.
     */
    public void showTypePicker(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        TextView text = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇種類");
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        picker.setMaxValue(types.length - 1);
        picker.setMinValue(0);
        picker.setValue(selectedType);
        picker.setDisplayedValues(types);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each case shows exactly one input layout and clears all three fields, so a value
                // typed for one check is never sent under another. Case 2 also hides the bill
                // month, because that check sends no billYm.
                selectedType = picker.getValue();
                dialog.dismiss();
                pickerText.setText(types[selectedType]);
                if(selectedType==0){
                    methodALabel.setVisibility(View.VISIBLE);
                    methodAValue.setVisibility(View.VISIBLE);
                    input1Layout.setVisibility(View.VISIBLE);
                    input2Layout.setVisibility(View.GONE);
                    input3Layout.setVisibility(View.GONE);

                    input1EditText.setText("");
                    input2EditText.setText("");
                    input3EditText.setText("");
                }else if(selectedType==1){
                    methodALabel.setVisibility(View.VISIBLE);
                    methodAValue.setVisibility(View.VISIBLE);
                    input1Layout.setVisibility(View.GONE);
                    input2Layout.setVisibility(View.VISIBLE);
                    input3Layout.setVisibility(View.GONE);

                    input1EditText.setText("");
                    input2EditText.setText("");
                    input3EditText.setText("");
                }else if(selectedType==2){
                    methodALabel.setVisibility(View.GONE);
                    methodAValue.setVisibility(View.GONE);
                    input1Layout.setVisibility(View.GONE);
                    input2Layout.setVisibility(View.GONE);
                    input3Layout.setVisibility(View.VISIBLE);

                    input1EditText.setText("");
                    input2EditText.setText("");
                    input3EditText.setText("");
                }
            }
        });
        dialog.show();
    }
    //提交資料進行驗證
    public final void submitCheck() {

        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("electricNumber",bundle.getString("electricNumber").toString());
        if (selectedType==0) {
            if(input1EditText.getText().toString().length()==0) {
                globalVariable.showInputErrorWithFocus(input1Layout, "流動電費不可為空");
                return;
            }else{
                paramMap.put("checkValue",input1EditText.getText().toString());
                paramMap.put("checkType","1");
                paramMap.put("billYm",bundle.getString("billYm"));
            }
        } else if (selectedType==1) {
            if(input2EditText.getText().toString().length()==0){
                globalVariable.showInputErrorWithFocus(input2Layout, "單據號碼末5碼不可為空");
                return;
            }else{
                paramMap.put("checkValue",input2EditText.getText().toString());
                paramMap.put("checkType","2");
                paramMap.put("billYm",bundle.getString("billYm"));
            }
        } else if (selectedType==2) {
            if(input3EditText.getText().toString().length()==0){
                globalVariable.showInputErrorWithFocus(input3Layout, "代繳帳號末5碼不可為空");
                return;
            }else{
                paramMap.put("checkValue",input3EditText.getText().toString());
                paramMap.put("checkType","3");
                paramMap.put("billYm","");
            }
        }
            progressDialog.show();
            // The request carries the stored access token; a code of 1 starts
            // fetchMemberData(true), whose own callback closes the screen once the data is stored.
            new RequestTask().execute("POST", "member/electric/v2/unverifyEbppsCheck", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(),
                    new RequestTaskHandler() {
                        @Override
                        public void onPostExecute(Map response) {
                            try {
                                if (((Integer) response.get("code")).intValue() == 1) {
                                    fetchMemberData(true);
                                }else{
                                    globalVariable.showSimpleErrorDialog(EbillAuthV3Activity.this, response.get("message").toString());
                                }
                            }catch (Exception e){
                                globalVariable.showSimpleErrorDialog(EbillAuthV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            progressDialog.dismiss();

                        }
                        @Override
                        public void loginTimeOut(Map response) {
                            progressDialog.dismiss();
                        }
                    });


    }

}
