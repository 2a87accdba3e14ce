/*
 * Verifies the holder of one electricity number, passed in the intent extras, by one of three
 * methods, and then refreshes the cached member data. The user picks a method in a NumberPicker
 * dialog; choosedPhoneType holds that index, which decides the visible input field and bill-month
 * rows and later the checkType sent by unverifyEbppsCheck. After a successful check,
 * refreshMemberData calls getMemberData(true), which reloads the member data, attaches locally
 * stored nicknames, saves the data to ExtendedDataHolder and preferences, and closes the screen.
 * Every request shares the progress dialog field and dismisses it in its callbacks.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EbillAuthActivity extends BasicActivity implements View.OnClickListener{
    //Log tag
    private static final String TAG = "EbillAuthActivity";

    //Global
    public GlobalVariable globalVariable;
    /**
     * Created in declare and dismissed by every request callback in this class.
     */
    public Dialog progress_dialog;
    //request param
    public String customNo;

    //UI元件
    public LinearLayout close_btn;
    public ImageView back_btn;
    public LinearLayout send_btn;
    public TextInputLayout til_input1, til_input2, til_input3;
    public EditText input1_editText, input2_editText, input3_editText;
    public ImageView info_btn;
    public LinearLayout picker_btn;
    public TextView picker_textView;
    public TextView methodA_textView;
    public TextView methodA_value_textView;
    public TextView customNo_textView;
    public TextView custAddr_textView;
    public TextView custName_textView;
    public TextView title_textView;

    /**
     * Intent extras. declare and unverifyEbppsCheck read "electricNumber", "billYm",
     * "electricName" and "electricAddr" from it without a null check, so the caller must supply
     * them.
     */
    public Bundle bundle;

    /**
     * Labels for the three verification methods. The index into this array (0 to 2) is the method
     * number used by the picker and the visibility switch, and checkType is that index plus one.
     */
    private String[] phoneKey = {"最新一期用電月份流動電費金額", "最新一期用電月份單據號碼末五碼", "代繳帳號末五碼(限以帳戶扣款者)"};
    /**
     * Index 0, the fee-amount method using input1 and the bill month, is the method shown when the
     * screen opens.
     */
    public static final int defaultPhoneType = 0;
    //用來記錄原本狀態
    public int choosedPhoneType = defaultPhoneType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //這一行必須在setContentView之前讓螢幕為全螢幕
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ebill_auth);
        // Read before declare, because declare fills text views from these extras.
        bundle = getIntent().getExtras();
        //初始化靜態頁面
        declare();
    }

    /**
     * 初始化靜態頁面
     */
    private void declare(){
        //Global
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        //UI元件
        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        close_btn = (LinearLayout)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = (LinearLayout)findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        info_btn = (ImageView)findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);
        picker_btn = (LinearLayout)findViewById(R.id.picker_btn);
        picker_btn.setOnClickListener(this);
        picker_textView = (TextView)findViewById(R.id.picker_textView);
        methodA_textView = (TextView)findViewById(R.id.methodA_textView);
        methodA_value_textView = (TextView)findViewById(R.id.methodA_value_textView);
        // The bill month from the extras is shown for methods 0 and 1 and is sent with them as
        // "billYm".
        methodA_value_textView.setText(bundle.getString("billYm"));
        til_input1 = (TextInputLayout)findViewById(R.id.til_input1);
        til_input2 = (TextInputLayout)findViewById(R.id.til_input2);
        til_input3 = (TextInputLayout)findViewById(R.id.til_input3);
        input1_editText = (EditText)findViewById(R.id.input1_editText);
        input2_editText = (EditText)findViewById(R.id.input2_editText);
        input3_editText = (EditText)findViewById(R.id.input3_editText);
        // This starting layout repeats case 0 of the picker's OK handler; the two must stay in
        // step with defaultPhoneType.
        picker_textView.setText(phoneKey[choosedPhoneType]);
        methodA_textView.setVisibility(View.VISIBLE);
        methodA_value_textView.setVisibility(View.VISIBLE);
        til_input1.setVisibility(View.VISIBLE);
        til_input2.setVisibility(View.GONE);
        til_input3.setVisibility(View.GONE);

        customNo_textView = (TextView)findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView)findViewById(R.id.custAddr_textView);
        custName_textView = (TextView)findViewById(R.id.custName_textView);
        customNo_textView.setText(InputValidator.formatBarcode(bundle.getString("electricNumber")));
        custName_textView.setText(bundle.getString("electricName").toString());
        // The masking helpers get the view only after its text is set, so they work on the full
        // value.
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("electricAddr").toString());
        globalVariable.maskTextView(custAddr_textView);
    }

    /**
     * 切換選取電費單方式時使用
     */
    public void showPhoneTypeDialog() {
        // A new dialog is built on each call, holding a NumberPicker over the phoneKey labels.
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_trans_dialog);
        TextView ok_btn = (TextView) d.findViewById(R.id.ok_btn);
        TextView title = (TextView) d.findViewById(R.id.title);
        title.setText("選擇種類");
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupNumberPicker(phoneKey.length, 1, np, 0);
        // Preselects the current method, so reopening the picker shows the last choice.
        np.setValue(choosedPhoneType);
        // The labels replace the raw numbers, so value i is shown as phoneKey[i].
        np.setDisplayedValues(phoneKey);
        np.setWrapSelectorWheel(true);
        // Blocks focus on the picker's inner text field, so the keyboard does not open and the
        // value changes only by scrolling.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the OK button commits a choice; closing the dialog any other way keeps the
                // old choosedPhoneType and layout.
                choosedPhoneType = np.getValue();
                d.dismiss();
                picker_textView.setText(phoneKey[choosedPhoneType]);
                // For example, picking index 2 hides both bill-month rows and shows only input3,
                // since that method sends no bill month.
                switch (choosedPhoneType) {
                    case 0:
                        methodA_textView.setVisibility(View.VISIBLE);
                        methodA_value_textView.setVisibility(View.VISIBLE);
                        til_input1.setVisibility(View.VISIBLE);
                        til_input2.setVisibility(View.GONE);
                        til_input3.setVisibility(View.GONE);
                        break;
                    case 1:
                        methodA_textView.setVisibility(View.VISIBLE);
                        methodA_value_textView.setVisibility(View.VISIBLE);
                        til_input1.setVisibility(View.GONE);
                        til_input2.setVisibility(View.VISIBLE);
                        til_input3.setVisibility(View.GONE);
                        break;
                    case 2:
                        methodA_textView.setVisibility(View.GONE);
                        methodA_value_textView.setVisibility(View.GONE);
                        til_input1.setVisibility(View.GONE);
                        til_input2.setVisibility(View.GONE);
                        til_input3.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // A value outside 0 to 2 returns before the inputs are cleared.
                        return;
                }
                // Clears all three inputs after a switch, so a value typed for another method is
                // not sent later.
                input1_editText.setText("");
                input2_editText.setText("");
                input3_editText.setText("");
            }
        });
        d.show();
    }

    /**
     * 按鈕點擊事件統一入口
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picker_btn:
                showPhoneTypeDialog();
                break;
            case R.id.info_btn:
                // The info button shows the sample bill image in a dismissible dialog.
                showBarCodePicDialog(R.drawable.ebill_pic);
                break;
            case R.id.send_btn:
                unverifyEbppsCheck();
                break;
            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;
        }
    }

    /**
     * Resume時機點
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 電子化驗證
     */
    private void unverifyEbppsCheck() {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("electricNumber", bundle.getString("electricNumber").toString());
        // Each method checks only that its own field is not empty; if it is, the error is shown
        // and the method returns before any request. Otherwise the text becomes "checkValue". For
        // example, method 1 with "12345" sends checkType "2", checkValue "12345" and the bill
        // month.
        switch (choosedPhoneType) {
            case 0:
                if (com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.getTextLength(input1_editText) == 0) {
                    globalVariable.showInputErrorWithFocus(til_input1, "流動電費不可為空");
                    return;
                }
                //若無錯誤，存入參數裡面
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.putText(input1_editText, param, "checkValue");
                param.put("checkType", "1");
                param.put("billYm", bundle.getString("billYm"));
                break;
            case 1:
                if (ApplyFormHelper.getTextLength(input2_editText) == 0) {
                    globalVariable.showInputErrorWithFocus(til_input2, "單據號碼末5碼不可為空");
                    return;
                }
                //若無錯誤，存入參數裡面
                ApplyFormHelper.putText(input2_editText, param, "checkValue");
                param.put("checkType", "2");
                param.put("billYm", bundle.getString("billYm"));
                break;
            case 2:
                if (ApplyFormHelper.getTextLength(input3_editText) == 0) {
                    globalVariable.showInputErrorWithFocus(til_input3, "代繳帳號末5碼不可為空");
                    return;
                }
                //若無錯誤，存入參數裡面
                param.put("checkValue", input3_editText.getText().toString());
                param.put("checkType", "3");
                // The account method has no bill month, so an empty billYm is sent, matching its
                // hidden month row.
                param.put("billYm", "");
                break;
        }
        android.support.v4.media.ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "member/electric/v2/unverifyEbppsCheck", globalVariable.getStringPreference("access_token", EbillAuthActivity.this), param, EbillAuthActivity.this.getApplicationContext(), new RequestTaskHandler() {
            public void loginTimeOut(Map<String, Object> response) {
                EbillAuthActivity.this.progress_dialog.dismiss();
            }

            public void onPostExecute(Map<String, Object> response) {
                response.toString();
                try {
                    if (((Integer) response.get("code")).intValue() == 1) {
                        // A successful check starts a second request; the screen closes only if
                        // that member-data reload also succeeds.
                        refreshMemberData(EbillAuthActivity.this);
                    } else {
                        globalVariable.showSimpleErrorDialog(EbillAuthActivity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(EbillAuthActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                EbillAuthActivity.this.progress_dialog.dismiss();
            }
        });
    }

    /**
     * 取得會員資料
     */
    private void getMemberData(final boolean refresh) {
        //初始化並取得參數
        HashMap<String, Object> param = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        // Loads the member's full data. refresh decides whether the screen closes once everything
        // is stored.
        new RequestTask().execute("POST", "member/getData", globalVariable.getStringPreference("access_token", EbillAuthActivity.this), param, EbillAuthActivity.this.getApplicationContext(), new RequestTaskHandler() {
            public void loginTimeOut(Map<String, Object> response) {
                EbillAuthActivity.this.progress_dialog.dismiss();
            }

            public void onPostExecute(Map<String, Object> response) {
                try {
                    if (((Integer) response.get("code")).intValue() == 1) {
                        //取得各用電戶資料，將本機端的「代稱」暫存帶回
                        ArrayList<Map<String, Object>> electricList = (ArrayList<Map<String, Object>>) ((Map<String, Object>) response.get("data")).get("electricList");
                        for (int i = 0; i < electricList.size(); i++) {
                            Map<String, Object> element = electricList.get(i);
                            String x = element.get("verifiedLevel").toString();
                            String z = element.get("electricNumber").toString();
                            // Only entries with verifiedLevel "9" get a nickname. For example,
                            // electricNumber "A1" reads the preference "A1_nickname", and a
                            // missing value becomes "".
                            if ("9".equals(x)) {
                                //取得用電戶代稱
                                String customName = globalVariable.getStringPreference(z + "_nickname", EbillAuthActivity.this);
                                customName = customName == null ? "" : customName;
                                element.put("nickname", customName);
                            }
                        }

                        // electricList is the same list object held inside the data map, so the
                        // stored "memberData" also carries the added nicknames.
                        ExtendedDataHolder.getInstance(EbillAuthActivity.this).putExtra("memberData", response.get("data"), EbillAuthActivity.this);
                        ExtendedDataHolder.getInstance(EbillAuthActivity.this).putExtra("electricList", electricList, EbillAuthActivity.this);

                        //更新globalVariable
                        for (Map<String, Object> element : (ArrayList<Map<String, Object>>) ((Map<String, Object>) response.get("data")).get("settings")) {
                            // Each settings entry is saved as a preference keyed by its "param"
                            // value.
                            globalVariable.savePreference(element.get("param").toString(), element.get("value").toString(), EbillAuthActivity.this);
                        }
                        // finish runs only after everything is stored; if any step above throws,
                        // the generic error dialog shows and the screen stays open.
                        if(refresh)
                            finish();
                    } else {
                        globalVariable.showSimpleErrorDialog(EbillAuthActivity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(EbillAuthActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                EbillAuthActivity.this.progress_dialog.dismiss();
            }
        });
    }

    /**
     * Static entry point used by the check callback. It always passes true, so the screen closes
     * after a successful reload.
     */
    public static void refreshMemberData(EbillAuthActivity activity) {
        activity.getMemberData(true);
    }

    /**
     * Shows a drawable in a title-less dialog, and tapping the image closes it.
     */
    public void showBarCodePicDialog(int resource) {
        final Dialog d = new Dialog(this);
        View content = new ImageView(this);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });
        // The image is set as the background rather than the source, so it is stretched to the
        // view's bounds.
        content.setBackgroundResource(resource);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(content);
        d.show();
    }
}
