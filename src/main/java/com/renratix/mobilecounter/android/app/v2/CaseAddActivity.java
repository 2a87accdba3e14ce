/*
 * Lets a user register a case, either by typing it in or by scanning a QR code, and sends it to
 * the api/mycase/create endpoint. A typed case has two modes, picked by a radio group: area code
 * plus 8-digit number, or a net type chosen in a picker dialog plus an 8- or 10-digit net number.
 * onClick validates the typed fields and then calls createCaseData. For a scan, toScan launches
 * ScanActivity, onActivityResult passes the raw text to handleDecode, and handleDecode parses the
 * URL query and calls createCaseData4Scan. The shared progress_dialog is handed to the parameter
 * builder, and every response callback dismisses it.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.ScanActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;

public class CaseAddActivity extends BasicActivity
        implements View.OnClickListener, View.OnTouchListener, TextWatcher {

    private static final int REQUEST_CAMERA = 1;

    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;

    public TextView title_textView;
    public ImageView back_btn;
    public ImageView add_scan_btn;

    public View root_layout;
    public LinearLayout close_btn , send_btn;
    public TextInputLayout til_name,til_areaCode,til_fmNo,til_netNo,til_netType;
    public Button netType_btn;
    public EditText name_editText,areaCode_editText,fmNo_editText,netType_editText,netNo_editText;
    /**
     * Display labels for the net-type picker. They run parallel to statusCodes: the index stored
     * in choosedStatus selects both the label and the code sent to the server.
     */
    private static String[] status_array = {"網路申請(N)","APP申請(A)"};
    private static String[] statusCodes = {"N","A"};
    public RadioGroup caseType_rg;

    private static final String TAG = CaseAddActivity.class.getSimpleName();
    /**
     * Initial picker index. With the arrays above, index 0 starts the selection on the "N" entry.
     */
    public static final int defaultCode = 0;

    /**
     * Request code for the scan activity; onActivityResult only acts on results carrying this
     * value.
     */
    private static int REQ_SHOT_SCAN = 1002;
    /**
     * Index into status_array and statusCodes. It is kept across picker openings, so reopening the
     * dialog shows the last choice.
     */
    public int choosedStatus = defaultCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getIntent().getExtras();
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_case_add);
        // declare looks up views with findViewById, so it must run after the layout is inflated.
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void declare(){
        globalVariable = (GlobalVariable) getApplicationContext();
        // The dialog created here is later passed into each request's parameter builder and
        // dismissed in the callbacks.
        progress_dialog = globalVariable.createProgressDialog(CaseAddActivity.this, progress_dialog);

        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText("新增案件");
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        root_layout = findViewById(R.id.root_layout);
        root_layout.setOnTouchListener(this);
        close_btn = (LinearLayout) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = (LinearLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        add_scan_btn = (ImageView) findViewById(R.id.add_scan_btn);
        add_scan_btn.setOnClickListener(this);

        til_name = (TextInputLayout) findViewById(R.id.til_name);
        til_areaCode = (TextInputLayout) findViewById(R.id.til_areaCode);
        til_fmNo = (TextInputLayout) findViewById(R.id.til_fmNo);
        til_netNo = (TextInputLayout) findViewById(R.id.til_netNo);
        til_netType = (TextInputLayout) findViewById(R.id.til_netType);


        netType_btn = (Button) findViewById(R.id.netType_btn);
        netType_btn.setOnClickListener(this);

        name_editText = (EditText) findViewById(R.id.name_editText);
        areaCode_editText = (EditText) findViewById(R.id.areaCode_editText);
        fmNo_editText = (EditText) findViewById(R.id.fmNo_editText);
        // Only the area-code field is watched; every edit ends in check_edit through
        // afterTextChanged.
        areaCode_editText.addTextChangedListener(this);
        netType_editText = (EditText) findViewById(R.id.netType_editText);
        netNo_editText = (EditText) findViewById(R.id.netNo_editText);

        caseType_rg = (RadioGroup) findViewById(R.id.caseType_rg);
        View[] radioView = {
                findViewById(R.id.areaCode_rb),
                findViewById(R.id.netCode_rb)
        };

        // Both radio buttons share this activity's click handler, which switches which fields are
        // enabled. setChecked does not fire a click, so the initial enabled state comes from the
        // layout, not from onClick.
        for (View rb : radioView) {
            ((View) rb).setOnClickListener(this);
            if (((View) rb).getId() == R.id.areaCode_rb) {
                ((RadioButton) rb).setChecked(true);
            }
        }
    }

    private void check_edit() {
        // 區碼輸入滿2碼後自動跳至案件號碼欄位
        if ((!ApplyFormHelper.isEmpty(areaCode_editText, ""))){
            // Example: typing the second digit "5" after "1" makes the length 2, so focus jumps to
            // the case-number field. A longer value pasted at once does not move focus.
            if (ApplyFormHelper.getTextLength(areaCode_editText) == 2) {
                fmNo_editText.requestFocus();
            }
        }
    }

    private void createCaseData() {
        // Maps the checked radio button to a case type. If neither button is matched, the default
        // "A" stays.
        int choosedCaseType = caseType_rg.getCheckedRadioButtonId();
        String caseType = "A";
        switch (choosedCaseType) {
            case R.id.areaCode_rb:
                caseType = "A";
                break;
            case R.id.netCode_rb:
                caseType = "N";
                break;
        }

        // The returned map is filled with the request fields below. Both modes send all four
        // number keys, with the unused ones as empty strings.
        Map<String, Object> apiParams = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        apiParams.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", CaseAddActivity.this, true));
        apiParams.put("deviceId", globalVariable.getAndroidId());
        apiParams.put("custName", name_editText.getText().toString());

        if ("A".equals(caseType)) {
            ApplyFormHelper.putText(areaCode_editText, apiParams, "areaCode");
            apiParams.put("fmNo", fmNo_editText.getText().toString());
            apiParams.put("netType", "");
            apiParams.put("netNO", "");
        }else if ("N".equals(caseType)) {
            apiParams.put("areaCode", "");
            apiParams.put("fmNo", "");
            // Sends the code, not the label. Example: picking the second picker entry sets
            // choosedStatus to 1, so "A" is sent.
            apiParams.put("netType", statusCodes[choosedStatus]);
            ApplyFormHelper.putText(netNo_editText, apiParams, "netNO");
        }

        new RequestTask().execute("POST", "api/mycase/create",globalVariable.getStringPreference("access_token", CaseAddActivity.this), apiParams, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> onPostExecuteMap) {
                try {
                    // A missing code or message throws here or below; the catch then shows the
                    // generic error title instead.
                    int code = (int) onPostExecuteMap.get("code");

                    switch (code) {
                        case 1:
                            // On success the form closes. Any other code shows the server's
                            // message and keeps the form open.
                            CaseAddActivity.this.finish();
                            break;
                        default:
                            globalVariable.showSimpleErrorDialog(CaseAddActivity.this, onPostExecuteMap.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(CaseAddActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after both success and error, so the dialog never stays up after a
                // response.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> loginTimeOutMap) {
                // On login timeout only the dialog is dismissed; no message is shown here.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Scan path. It always sends an area-code case, with the net fields blank, and does not run
     * the send-button validation.
     */
    private void createCaseData4Scan(final String custName,final String areaCode,final String fmNo) {
        Map<String, Object> apiParams = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        apiParams.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", CaseAddActivity.this, true));
        apiParams.put("deviceId", globalVariable.getAndroidId());
        apiParams.put("custName", custName);
        apiParams.put("areaCode", areaCode);
        apiParams.put("fmNo", fmNo);
        apiParams.put("netType", "");
        apiParams.put("netNO", "");

        new RequestTask().execute("POST", "api/mycase/create", globalVariable.getStringPreference("access_token", CaseAddActivity.this), apiParams, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> onPostExecuteMap) {
                try {
                    int code = (int) onPostExecuteMap.get("code");

                    switch (code) {
                        case 1:
                            Bundle menuBundle = new Bundle();
                            // The new case number is the concatenation, e.g. "12" + "34567890"
                            // gives "1234567890". This activity is not finished, so it stays under
                            // CaseV2Activity.
                            menuBundle.putString("applyNo", areaCode + fmNo);

                            Intent menuIntent = new Intent(CaseAddActivity.this, CaseV2Activity.class);
                            menuIntent.putExtras(menuBundle);
                            startActivity(menuIntent);
                            break;
                        default:
                            globalVariable.showSimpleErrorDialog(CaseAddActivity.this, onPostExecuteMap.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(CaseAddActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> loginTimeOutMap) {
                progress_dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int calledId = v.getId();
        v.toString();

        switch (calledId) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.close_btn:
                // Close reuses the back button's click path, so both end in finish.
                back_btn.performClick();
                break;
            case R.id.add_scan_btn:
                toScan();
                break;
            case R.id.netType_btn:
                // The net-type picker opens only in net mode; in area-code mode the button does
                // nothing.
                if (caseType_rg.getCheckedRadioButtonId() == R.id.netCode_rb) {
                    show();
                }
                break;
            case R.id.areaCode_rb:
                areaCode_editText.setEnabled(true);
                fmNo_editText.setEnabled(true);
                netNo_editText.setEnabled(false);
                break;
            case R.id.netCode_rb:
                // Choosing net mode disables the area-code fields and opens the picker straight
                // away, because a net case needs a net type.
                areaCode_editText.setEnabled(false);
                fmNo_editText.setEnabled(false);
                netNo_editText.setEnabled(true);
                if (caseType_rg.getCheckedRadioButtonId() == R.id.netCode_rb) {
                    show();
                }
                break;
            case R.id.send_btn:
                // Checks run in order and stop at the first failure. showInputErrorWithFocus marks
                // the matching TextInputLayout, and no request is sent.
                if ((ApplyFormHelper.isEmpty(name_editText, ""))){
                    globalVariable.showInputErrorWithFocus(til_name, "請輸入戶名資料");
                    return;
                }else if (!InputValidator.isLetterOrChinese(name_editText.getText().toString())) {
                    globalVariable.showInputErrorWithFocus(til_name, "戶名需為中英文字");
                    return;
                }

                {
                    // Same radio-to-type mapping as createCaseData, so the fields validated here
                    // match the fields that get sent.
                    int choosedCaseType = caseType_rg.getCheckedRadioButtonId();
                    String caseType = "A";
                    switch (choosedCaseType) {
                        case R.id.areaCode_rb:
                            caseType = "A";
                            break;
                        case R.id.netCode_rb:
                            caseType = "N";
                            break;
                    }

                    if ("A".equals(caseType)) {
                        // Only presence of the area code is checked here, while the case number
                        // must be exactly 8 characters.
                        if ((ApplyFormHelper.isEmpty(areaCode_editText, ""))){
                            globalVariable.showInputErrorWithFocus(til_areaCode, "請輸入案件號碼"); return;
                        }else if ((ApplyFormHelper.isEmpty(fmNo_editText, ""))){
                            globalVariable.showInputErrorWithFocus(til_fmNo, "請輸入案件號碼");
                            return;
                        }else if (ApplyFormHelper.getTextLength(fmNo_editText) != 8) {
                            globalVariable.showInputErrorWithFocus(til_fmNo, "請輸入案件號碼"); return;
                        }
                    }else if ("N".equals(caseType)){
                        // netType_editText is filled only by the picker's OK button, so an empty
                        // value means no type was confirmed.
                        if ((ApplyFormHelper.isEmpty(netType_editText, ""))){
                            globalVariable.showInputErrorWithFocus(til_netType, "請輸入案件號碼");
                            return;
                        }else if ((ApplyFormHelper.isEmpty(netNo_editText, ""))){
                            globalVariable.showInputErrorWithFocus(til_netNo, "請輸入案件號碼");
                            return;
                        }
                        else if (ApplyFormHelper.getTextLength(netNo_editText) != 8 && ApplyFormHelper.getTextLength(netNo_editText) != 10) {
                            globalVariable.showInputErrorWithFocus(til_netNo, "長度需為8碼或10碼"); return;
                        }
                    }
                }

                createCaseData();
                break;
        }
    }

    /**
     * Builds a fresh dialog on each call. The chosen value is applied only when OK is pressed;
     * dismissing the dialog any other way leaves choosedStatus and the net-type field unchanged.
     */
    public void show() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("請選擇");

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setPickerRange(status_array.length,
                CaseAddActivity.REQUEST_CAMERA, picker, CaseAddActivity.defaultCode);
        // Restores the last confirmed index before swapping numbers for the label text.
        picker.setValue(choosedStatus);
        picker.setDisplayedValues(status_array);
        picker.setWrapSelectorWheel(true);

        // Blocks focus on the picker's inner text field, so the selection can only change by
        // scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosedStatus = picker.getValue();
                // Shows the label in the read-out field, while createCaseData later maps the same
                // index through statusCodes.
                netType_editText.setText(getStatusArray()[choosedStatus]);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the shared static array itself, so callers see and can alter the picker labels.
     */
    public static String[] getStatusArray() {
        return status_array;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        // Returning false lets the touch continue to normal handling after the keyboard is hidden.
        return false;
    }

    private void toScan() {
        // Without camera permission the method only requests it, using REQUEST_CAMERA as the
        // request code; no scan starts in that branch.
        if(globalVariable.hasCameraPermission()){
            startActivityForResult(new Intent(CaseAddActivity.this, ScanActivity.class).putExtra("type", "case_scan_return"), REQ_SHOT_SCAN);
        }else{
            ActivityCompat.requestPermissions(
                    CaseAddActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }
    public void handleDecode(String result) {
        // Only QR text containing the expected page path is parsed; anything else gets the format
        // error dialog.
        if(result.contains("portal.example/newnas/nawp090qr.aspx")){
            String strResult = "";
            try {
                // 解析QR code網址中的查詢參數
                strResult = URLDecoder.decode(result, "UTF-8");
                // The whole text is decoded first, then the page prefix is stripped, leaving a
                // query such as "custname=X&dist=12&cpsno=34567890".
                strResult = strResult.replace("https://portal.example/newnas/nawp090qr.aspx?","");
                String[] params = strResult.split("&");
                Map map = new HashMap<String,String>();
                for (String param : params) {
                    // Each pair is split at its first "=", so values may contain further "="
                    // signs. A pair with no "=" makes substring throw, and the empty catch drops
                    // the scan without any message or request.
                    int nPos = param.indexOf("=");
                    map.put(URLDecoder.decode(param.substring(0 , nPos), "UTF-8"),
                           URLDecoder.decode(param.substring(nPos + 1) , "UTF-8"));
                }
                // A missing key yields null, which is passed on to the request unchanged.
                String custName = (String) map.get("custname");
                String areaCode = (String) map.get("dist");
                String fmNo = (String) map.get("cpsno");
                createCaseData4Scan(custName,areaCode,fmNo);
            } catch(Exception e) {

            }
        }else{
            globalVariable.showSimpleErrorDialog(CaseAddActivity.this,"QR code格式錯誤，請掃描有「本公司官網(進度查詢)」字樣之QR Code，詳見掃描範例。");
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SHOT_SCAN && resultCode == Activity.RESULT_OK) {
            // The scanner returns its decoded text under "rawResult". A cancelled scan or another
            // request code is ignored.
            handleDecode(data.getExtras().getString("rawResult"));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Fires after each change to the area-code field, including deletions. check_edit only
        // moves focus when the length is exactly 2.
        check_edit();
    }
}
