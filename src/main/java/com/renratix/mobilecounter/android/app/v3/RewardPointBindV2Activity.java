/*
 * Lets the user bind an electricity account, passed in through intent extras, by proving ownership
 * with one of three verification methods picked from a list. onCreate stores the extras and calls
 * initViews, which wires the buttons, fills in the masked customer name and address, and calls
 * loadElectricInfo to fetch the latest billing period into the shared period field. showTypePicker
 * changes selectedIndex and switches which input field is visible. submitBind then reads
 * selectedIndex to pick the matching input, type code and period, and posts them. A response code
 * of 10000 opens a non-cancelable success dialog whose OK button closes the activity.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

/**
 * Clicks on the five views registered in initViews all go to the single onClick below, which
 * dispatches them by view id.
 */
public class RewardPointBindV2Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = RewardPointBindV2Activity.class.getSimpleName();

    // set layout element
    public Bundle extras;
    /**
     * The application object, cast in initViews; it supplies the progress dialog, text masking,
     * stored preferences and error dialogs used throughout.
     */
    public GlobalVariable globalVariable;
    /**
     * Shown before each network request and dismissed in both the result callback and the
     * login-timeout callback.
     */
    public Dialog progressDialog;
    public ImageView backBtn, infoBtn;
    public LinearLayout closeBtn, sendBtn, pickerBtn;
    public TextView pickerTextView, methodATextView, methodAValueTextView;
    public EditText input1EditText, input2EditText, input3EditText;
    public TextInputLayout tilInput1,tilInput2, tilInput3;
    public TextView customNoTextView;
    public TextView custNameTextView;
    public TextView custAddrTextView;
    public View customLayout;
    // picker
    public String[] pickerItems = {"最新一期帳單月份流動電費金額", "最新一期帳單月份單據號碼末五碼", "代繳帳號末五碼(限以帳戶扣款者)"};
    /**
     * Starts at 0 so the first option and its input field are shown at first; only the picker's OK
     * button changes it.
     */
    public int selectedIndex = 0;
    /**
     * Empty until loadElectricInfo gets a 10000 response; submitBind sends whatever value it holds
     * at that moment.
     */
    public String period = "";

    /**
     * Must run after onCreate has set extras, because it reads the account number, name and
     * address from it.
     */
    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        // 建立 progressDialog
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);
        // 後退按鈕
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        // 關閉按鈕
        closeBtn = (LinearLayout) findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        // 送出按鈕
        sendBtn = (LinearLayout) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        // 資訊說明按鈕
        infoBtn = (ImageView) findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);
        // picker
        pickerBtn = (LinearLayout) findViewById(R.id.picker_btn);
        pickerBtn.setOnClickListener(this);
        pickerTextView = (TextView) findViewById(R.id.picker_textView);
        methodATextView = (TextView) findViewById(R.id.methodA_textView);
        methodAValueTextView = (TextView) findViewById(R.id.methodA_value_textView);
        tilInput1 = (TextInputLayout) findViewById(R.id.til_input1);
        tilInput2 = (TextInputLayout) findViewById(R.id.til_input2);
        tilInput3 = (TextInputLayout) findViewById(R.id.til_input3);
        input1EditText = (EditText) findViewById(R.id.input1_editText);
        input2EditText = (EditText) findViewById(R.id.input2_editText);
        input3EditText = (EditText) findViewById(R.id.input3_editText);

        // Matches the selectedIndex 0 branch of showTypePicker, so the first screen agrees with
        // the default choice.
        pickerTextView.setText(pickerItems[selectedIndex]);
        methodATextView.setVisibility(View.VISIBLE);
        methodAValueTextView.setVisibility(View.VISIBLE);
        tilInput1.setVisibility(View.VISIBLE);
        tilInput2.setVisibility(View.GONE);
        tilInput3.setVisibility(View.GONE);
        // init data
        customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        custAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        custNameTextView = (TextView) findViewById(R.id.custName_textView);
        customNoTextView.setText(InputValidator.formatBarcode(extras.getString("electricNumber")));
        custNameTextView.setText(extras.getString("electricName").toString());
        globalVariable.maskMiddleTextView(custNameTextView);
        custAddrTextView.setText(extras.getString("electricAddr").toString());
        globalVariable.maskTextView(custAddrTextView);
        // talkback accessibility
        customLayout = (View) findViewById(R.id.custom_layout);
        // Reads the views' current text after the mask helpers have run, so the spoken description
        // matches the displayed name, address and formatted account number.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("戶名:" + custNameTextView.getText().toString() + ",")
                .append("地址:" + custAddrTextView.getText().toString() + ",")
                .append("電號:" + customNoTextView.getText().toString());
        customLayout.setContentDescription(stringBuffer.toString());
        // Started last, once progressDialog and methodAValueTextView exist, because its callback
        // shows the dialog and writes into that view.
        loadElectricInfo();
    }

    @Override
    public void onClick(View v) {
        // Back and close share one case; both just finish the activity.
        switch (v.getId()) {
            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;
            case R.id.picker_btn:
                showTypePicker();
                break;
            case R.id.send_btn:
                submitBind();
                break;
            case R.id.info_btn:
                // The id is a drawable, which showImageDialog sets as the background of an image
                // that fills the dialog.
                showImageDialog(R.drawable.ebill_pic);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_bind_v2);
        // get intent extra
        Intent intent = getIntent();
        // Kept in a field before initViews runs, because initViews, loadElectricInfo and
        // submitBind all read from it.
        extras = intent.getExtras();
        // init layout component
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Builds the request from the input that belongs to the current selectedIndex. An empty input
     * shows an error on its TextInputLayout and returns before the progress dialog or any request
     * starts. Example: with selectedIndex 1 and input "12345", params become electricNumber,
     * typeData "12345", type "1" and the stored period.
     */
    public final void submitBind() {
        Map params = new HashMap();
        params.put("electricNumber", extras.getString("electricNumber").toString());
        if (selectedIndex == 0){
            if (input1EditText.getText().toString().length() == 0) {
                globalVariable.showInputErrorWithFocus(tilInput1,"流動電費不可為空");
                return;
            } else {
                params.put("typeData", input1EditText.getText().toString());
                params.put("type", "2");
                params.put("period", period);
            }
        } else if (selectedIndex == 1) {
            if (input2EditText.getText().toString().length() == 0) {
                globalVariable.showInputErrorWithFocus(tilInput2,"單據號碼末5碼不可為空");
                return;
            } else {
                params.put("typeData", input2EditText.getText().toString());
                params.put("type", "1");
                params.put("period", period);
            }
        } else if (selectedIndex == 2) {
            if (input3EditText.getText().toString().length() == 0) {
                globalVariable.showInputErrorWithFocus(tilInput3,"代繳帳號末5碼不可為空");
                return;
            } else {
                params.put("typeData", input3EditText.getText().toString());
                params.put("type", "3");
                params.put("period", period);
            }
        }
        // request
        progressDialog.show();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST",
                "tppip/bindElectric",
                globalVariable.getStringPreference("access_token", this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        result.toString();
                        try{
                            // A missing or non-Integer code, or a missing message, throws here,
                            // and the catch shows the generic error title instead.
                            if ((Integer) result.get("code") == 10000) showBindSuccessDialog();
                            else globalVariable.showSimpleErrorDialog(RewardPointBindV2Activity.this, result.get("message").toString());
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(RewardPointBindV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Placed after the try/catch, so the spinner closes after any delivered
                        // result, including one that threw.
                        progressDialog.dismiss();
                    }
                    @Override
                    public void loginTimeOut(Map result) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Fetches billing info for the account. On code 10000 it shows theLastPeriodText next to the
     * first option and keeps the raw theLastPeriod for submitBind.
     */
    public void loadElectricInfo(){
        progressDialog.show();
        Map params = new HashMap();
        params.put("electricNumber", extras.getString("electricNumber"));
        // request
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST",
                "tppip/elec/info",
                globalVariable.getStringPreference("access_token", this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try{
                            if ((Integer) result.get("code") == 10000) {
                                Map data = (Map) result.get("data");
                                methodAValueTextView.setText(data.get("theLastPeriodText").toString());
                                period = data.get("theLastPeriod").toString();
                            } else {
                                globalVariable.showSimpleErrorDialog(RewardPointBindV2Activity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(RewardPointBindV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progressDialog.dismiss();

                    }
                    @Override
                    public void loginTimeOut(Map result) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Dialog with no title that holds only an ImageView; tapping the image closes it.
     */
    public void showImageDialog(int layoutId) {
        final Dialog dialog = new Dialog(this);
        ImageView imageLayout = new ImageView(this);
        imageLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        imageLayout.setBackgroundResource(layoutId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageLayout);
        dialog.show();
    }

    /**
     * setCancelable(false) stops back presses and outside taps from closing it. The OK button
     * dismisses it and finishes the activity, so a successful bind returns to the previous screen.
     */
    public void showBindSuccessDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_bind_dialog);
        // set as layout width matchParent layout height wrapContent
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wLayoutParams = window.getAttributes();
        wLayoutParams.gravity = Gravity.CENTER;
        window.setAttributes(wLayoutParams);
        // The width is the display width minus 40dp and the height wraps the content. For example,
        // if dpToPx(40) gives 120px, a 1080px-wide display gets a 960px-wide dialog.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout okBtn = (FrameLayout) dialog.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Opens a number picker over pickerItems, starting at the current selectedIndex. Only the OK
     * button commits a choice, so closing the dialog any other way leaves the selection unchanged.
     */
    public void showTypePicker() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        final TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇種類");
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // The 0 to length-1 range must match pickerItems, because setDisplayedValues below shows
        // one string per value.
        picker.setMaxValue(pickerItems.length - 1);
        picker.setMinValue(0);
        picker.setValue(selectedIndex);
        picker.setDisplayedValues(pickerItems);
        picker.setWrapSelectorWheel(true);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // opening the keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                selectedIndex = picker.getValue();
                dialog.dismiss();
                pickerTextView.setText(pickerItems[selectedIndex]);
                // Each branch shows only the input that submitBind reads for that index. It clears
                // all three fields, so text typed under an earlier method is not left behind.
                // Index 2 also hides the billing-period labels.
                if (selectedIndex == 0){
                    methodATextView.setVisibility(View.VISIBLE);
                    methodAValueTextView.setVisibility(View.VISIBLE);
                    tilInput1.setVisibility(View.VISIBLE);
                    tilInput2.setVisibility(View.GONE);
                    tilInput3.setVisibility(View.GONE);
                    input1EditText.setText("");
                    input2EditText.setText("");
                    input3EditText.setText("");
                } else if (selectedIndex == 1) {
                    methodATextView.setVisibility(View.VISIBLE);
                    methodAValueTextView.setVisibility(View.VISIBLE);
                    tilInput1.setVisibility(View.GONE);
                    tilInput2.setVisibility(View.VISIBLE);
                    tilInput3.setVisibility(View.GONE);
                    input1EditText.setText("");
                    input2EditText.setText("");
                    input3EditText.setText("");
                } else if (selectedIndex == 2) {
                    methodATextView.setVisibility(View.GONE);
                    methodAValueTextView.setVisibility(View.GONE);
                    tilInput1.setVisibility(View.GONE);
                    tilInput2.setVisibility(View.GONE);
                    tilInput3.setVisibility(View.VISIBLE);
                    input1EditText.setText("");
                    input2EditText.setText("");
                    input3EditText.setText("");
                }
            }
        });
        dialog.show();
    }
}
