/*
 * Collects the electricity number for an application flow and checks it with the server before
 * opening the next screen. The number can be typed with an account name, picked from the member's
 * bound numbers in a dialog, or read from a QR code by the camera or from a gallery photo. The
 * bundle's "class" string names the calling flow and chooses the application type code, whether
 * manual entry is shown, the picker filter and the eligibility checks. The bundle's "IntentClass"
 * names the screen to open next. choosedStatus links the paths: -1 means the typed fields are
 * used, and any other value indexes electricList, which is loaded from ExtendedDataHolder in
 * declare and again on every onResume. Sending either checks the number at once or, with the
 * checkbox ticked, first binds it to the member and then checks it.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.ScanActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;

/**
 * Acts as its own click and text listener: onClick dispatches by view id for the header, picker,
 * scan and send controls, and afterTextChanged watches only the number field, which declare
 * registers.
 */
public class ApplyStartV2Activity extends BasicActivity implements View.OnClickListener, TextWatcher {
    /**
     * Request codes for runtime permission requests; initScanDialog passes the same values, 1 and
     * 2, as literals for the camera and the image-storage permission.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SD = 2;
    public static final int DEFAULT_VALUE = 0;
    private static final String TAG = "ApplyStartV2Activity";

    /**
     * Request codes for startActivityForResult: 0x3e9 (1001) for picking a gallery photo and 0x3ea
     * (1002) for the live scan screen. onActivityResult tells the two results apart by them, and
     * the static getters at the end return them.
     */
    private static int REQ_SEL_PHOTO_SCAN = 0x3e9;
    private static int REQ_SHOT_SCAN = 0x3ea;

    public TextView add_textView;
    public ImageView back_btn;
    public Bundle bundle;
    /**
     * customNo and customName hold the values sent to the server. checkCustNo, addENumber,
     * setCustData, setPickerData and check_edit all overwrite customNo, and toNextFragment
     * forwards both.
     */
    public String customName;
    public String customNo;
    public EditText customNo_editText;
    public GlobalVariable globalVariable;
    public ImageView info_btn;
    public LinearLayout input_layout;
    public EditText name_editText;
    public LinearLayout picker_btn;
    public Dialog progress_dialog;
    public ImageView scan_btn;
    public CheckBox select_id_checkbox;
    public LinearLayout send_btn;
    public TextInputLayout til_customNo;
    public TextInputLayout til_name;
    public TextView title_textView;

    public String nickname = "";
    /**
     * Selection state: -1 means the typed number and name are used, and any other value is an
     * index into electricList. It starts at 0, which checkCustNo also reads as "nothing picked
     * yet" while customNo is still null.
     */
    public int choosedStatus = 0;
    /**
     * Row picked in the dialog, stored by setCustData; toNextFragment forwards it only for the
     * ApplyCustA and ApplyCustC flows, and it stays null if nothing was picked.
     */
    public HashMap<String, Object> dataMap;
    public LinearLayout data_zone;
    public ExtendedDataHolder extras;
    public TextView custName_textView;
    public TextView custAddr_textView;
    public TextView custNo_textView;
    public TextView nickname_textView;
    /**
     * electricList holds the bound numbers as maps with keys such as electricNumber, electricName,
     * electricAddr and nickname, and choosedStatus indexes it. dataList is the filtered,
     * searchable list the picker dialog shows, so its positions need not match electricList.
     */
    public ArrayList electricList = new ArrayList();
    public ArrayList dataList = new ArrayList();
    /**
     * Lets setPickerData fill the customer panel from a passed-in number on the first resume only,
     * so later resumes don't overwrite a newer choice.
     */
    public boolean isInit = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE and flag 1024 is
        // WindowManager.LayoutParams.FLAG_FULLSCREEN; the feature has to be requested before
        // setContentView.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.activity_apply_start_v2);
        // The extras drive the rest of the screen: "class" names the calling flow, and
        // "IntentClass" names the activity opened after a successful check.
        this.bundle = getIntent().getExtras();
        declare();
        this.globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-首頁");
    }

    @Override
    public void onResume() {
        this.globalVariable.finishableActivitiesV.add(this);
        super.onResume();
        // Reloads electricList from the holder on every resume, so changes made to the holder's
        // list while another screen was in front are seen on return.
        setPickerData();
    }

    /**
     * Finds views, sets listeners and then applies the launch extras. It runs once, from onCreate.
     * The order matters because the ApplyFun4 branch at its end calls checkCustNo, which needs
     * globalVariable, progress_dialog and the edit texts to be set already.
     */
    private void declare() {
        this.extras = ExtendedDataHolder.getInstance(this);
        GlobalVariable application = (GlobalVariable) getApplicationContext();
        this.globalVariable = application;
        // One progress dialog is shared by every request in this activity, and each request
        // handler dismisses it.
        this.progress_dialog = application.createProgressDialog(this, this.progress_dialog);
        TextView titleView = (TextView) findViewById(R.id.title_textView);
        this.title_textView = titleView;
        titleView.setText("輸入電號");
        this.globalVariable.attachTouchListenerRecursive((LinearLayout) findViewById(R.id.root_layout));
        this.input_layout = (LinearLayout) findViewById(R.id.input_layout);
        TextView addView = (TextView) findViewById(R.id.add_textView);
        this.add_textView = addView;
        // setCompoundDrawables draws with the drawable's own bounds, so the plus icon is given a
        // 30 dp square first; without setBounds it would have no size.
        Drawable drawable = getResources().getDrawable(R.drawable.icon_plus_green);
        drawable.setBounds(0, 0, this.globalVariable.dpToPx(this, 30.0f), this.globalVariable.dpToPx(this, 30.0f));
        this.add_textView.setCompoundDrawables(null, null, drawable, null);
        this.til_customNo = (TextInputLayout) findViewById(R.id.til_customNo);
        this.til_name = (TextInputLayout) findViewById(R.id.til_name);
        this.custName_textView = (TextView) findViewById(R.id.custName_textView);
        this.custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        this.custNo_textView = (TextView) findViewById(R.id.custNo_textView);
        this.nickname_textView = (TextView) findViewById(R.id.nickname_textView);
        ImageView backButton = (ImageView) findViewById(R.id.back_btn);
        this.back_btn = backButton;
        backButton.setOnClickListener(this);
        ImageView infoButton = (ImageView) findViewById(R.id.info_btn);
        this.info_btn = infoButton;
        infoButton.setOnClickListener(this);
        ImageView scanButton = (ImageView) findViewById(R.id.scan_btn);
        this.scan_btn = scanButton;
        scanButton.setOnClickListener(this);
        LinearLayout sendButton = (LinearLayout) findViewById(R.id.send_btn);
        this.send_btn = sendButton;
        sendButton.setOnClickListener(this);
        EditText customNoEdit = (EditText) findViewById(R.id.customNo_editText);
        this.customNo_editText = customNoEdit;
        // Only the number field drives check_edit; typing in the name field leaves the selection
        // as it is.
        customNoEdit.addTextChangedListener(this);
        this.name_editText = (EditText) findViewById(R.id.name_editText);
        this.select_id_checkbox = (CheckBox) findViewById(R.id.select_id_checkbox);
        LinearLayout pickerButton = (LinearLayout) findViewById(R.id.picker_btn);
        this.picker_btn = pickerButton;
        pickerButton.setOnClickListener(this);
        this.data_zone = (LinearLayout) findViewById(R.id.data_zone);
        Bundle extrasBundle = this.bundle;
        // When a number is passed in, electricList is loaded here already, and onResume loads it
        // again. This lets setChoosedStatus map the number to its index before the first
        // setPickerData.
        if (extrasBundle != null && extrasBundle.containsKey("customNo")) {
            this.customNo = this.bundle.getString("customNo");
            // The passed number is shown only when it is one of the bound numbers.
            this.choosedStatus = -1;
            if (this.extras.hasExtra("electricList")) {
                this.electricList = (ArrayList) this.extras.getExtra("electricList", this);
            }
            setChoosedStatus(this.customNo);
        }
        // Visibility 4 is View.INVISIBLE. The customer-A and customer-C flows hide manual entry
        // but keep its space, so the picker is left as the way to choose a number.
        if ("ApplyCustAStep1Activity".equals(this.bundle.getString("class")) || "ApplyCustCStep1Activity".equals(this.bundle.getString("class"))) {
            this.input_layout.setVisibility(4);
        }
        // For the cancel-direct-debit flow with both values supplied, the fields are filled and
        // the server check starts at once. Setting the number text fires check_edit, which sets
        // choosedStatus to -1, so checkCustNo validates and sends the typed values.
        if ("ApplyFun4Activity".equals(this.bundle.getString("class")) && this.bundle.containsKey("customName") && this.bundle.containsKey("customNo")) {
            this.customNo_editText.setText(this.bundle.getString("customNo"));
            this.name_editText.setText(this.bundle.getString("customName"));
            checkCustNo();
        }
    }

    /**
     * Maps the calling flow to a screen title; an unknown flow returns early and keeps the current
     * title.
     */
    private void setTitle() {
        TextView textView;
        String str;
        String stringExtra = this.bundle.getString("class");
        switch (stringExtra) {
            case "ApplyFun6Activity":
                textView = this.title_textView;
                str = "變更統一編號";
                break;
            case "ApplyFun8Activity":
                textView = this.title_textView;
                str = "用途變更";
                break;
            case "ApplyFun3Activity":
                textView = this.title_textView;
                str = "申請繳費證明";
                break;
            case "ApplyFun5Activity":
                textView = this.title_textView;
                str = "表燈簡易型時間電價申請";
                break;
            case "ApplyFun11Activity":
                textView = this.title_textView;
                str = "屋內線檢驗";
                break;
            case "ApplyFun7Activity":
                textView = this.title_textView;
                str = "線路遷移";
                break;
            case "ApplyFun1Step1Activity":
                textView = this.title_textView;
                str = "變更用電戶名";
                break;
            case "ApplyFun2Activity":
                textView = this.title_textView;
                str = "變更電費帳單地址";
                break;
            case "ApplyFun9Activity":
                textView = this.title_textView;
                str = "電表勘驗";
                break;
            case "ApplyFun4Activity":
                textView = this.title_textView;
                str = "取消代繳帳號";
                break;
            case "ApplyFun10Activity":
                textView = this.title_textView;
                str = "自報抄表指數";
                break;
            default:
                return;
        }
        textView.setText(str);
    }

    /**
     * Validates the current selection and posts it to applyCase/check/custNo/v2; on success,
     * toNextFragment opens the next screen. It is called from the send button, after a successful
     * bind in addENumber, from declare for prefilled data, and through invokeCheckCustNo.
     */
    private void checkCustNo() {
        // With no bound numbers there is nothing to pick, so the typed fields are used.
        if (this.electricList.size() == 0) {
            this.choosedStatus = -1;
        }
        // A typed number must be exactly 11 characters. An empty field gets the empty-number
        // error, and a 10-character entry gets the format error. The name must then be non-empty
        // and pass isLetterOrChinese.
        if (this.choosedStatus == -1 && ApplyFormHelper.getTextLength(this.customNo_editText) != 11) {
            this.globalVariable.showInputErrorWithFocus(this.til_customNo, ApplyFormHelper.getTextLength(this.customNo_editText) == 0 ? "電號不可為空" : "電號格式錯誤");
        } else if (this.choosedStatus == -1 && ApplyFormHelper.getTextLength(this.name_editText) == 0) {
            this.globalVariable.showInputErrorWithFocus(this.til_name, "戶名不可為空");
        } else if (this.choosedStatus == -1 && !InputValidator.isLetterOrChinese(this.name_editText.getText().toString())) {
            this.globalVariable.showInputErrorWithFocus(this.til_name, "戶名需為中英文字");
        } else if (!(this.electricList.size() == 0 || this.choosedStatus != 0 || this.customNo != null)) {
            this.globalVariable.showSimpleErrorDialog(this, "請選擇電號");
        } else {
            // The number's source depends on choosedStatus: the typed fields for -1, otherwise the
            // electricList row at that index, which also supplies the nickname.
            if (this.choosedStatus == -1) {
                this.customNo = this.customNo_editText.getText().toString();
                this.customName = this.name_editText.getText().toString();
            } else {
                Map<String, Object> map = (Map) this.electricList.get(this.choosedStatus);
                this.customNo = map.get("electricNumber").toString();
                this.customName = map.get("electricName").toString();
                this.nickname = map.get("nickname") == null ? "" : map.get("nickname").toString();
            }
            HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(this.progress_dialog);
            params.put("customNo", this.customNo);
            params.put("customName", this.customName);
            String stringExtra = this.bundle.getString("class");
            // application type code for the calling screen
            switch (stringExtra) {
                case "ApplyFun6Activity":
                    params.put("applTp", "05");
                    break;
                case "ApplyFun8Activity":
                    params.put("applTp", "04");
                    break;
                case "ApplyFun3Activity":
                    params.put("applTp", "03");
                    break;
                case "ApplyFun5Activity":
                    params.put("applTp", "H2");
                    break;
                case "ApplyFun11Activity":
                    params.put("applTp", "06");
                    break;
                case "ApplyCustCStep1Activity":
                case "ApplyCustAStep1Activity":
                    params.put("applTp", "K2");
                    break;
                case "ApplyFun7Activity":
                    params.put("applTp", "F3");
                    break;
                case "ApplyFun1Step1Activity":
                    params.put("applTp", "J1");
                    break;
                case "ApplyFun2Activity":
                    params.put("applTp", "02");
                    break;
                case "ApplyFun9Activity":
                    params.put("applTp", "07");
                    break;
                case "ApplyFun4Activity":
                    params.put("applTp", "01");
                    break;
                case "ApplyFun10Activity":
                    params.put("applTp", "X1");
                    break;
                default:
                    break;
            }
            // Sent with the access_token preference; both callbacks dismiss the progress dialog.
            new RequestTask().execute("POST", "applyCase/check/custNo/v2", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map<String, Object> result) {
                    ApplyStartV2Activity.this.progress_dialog.dismiss();
                    try {
                        // Code 1 is success; any other code shows the server's message and stays
                        // on this screen.
                        if (((Integer) result.get("code")).intValue() != 1) {
                            ApplyStartV2Activity.this.globalVariable.showSimpleErrorDialog(ApplyStartV2Activity.this, result.get("message").toString());
                            return;
                        }
                        ApplyStartV2Activity.this.toNextFragment(result);
                    } catch (Exception e) {
                        int time = ApplyStartV2Activity.DEFAULT_VALUE;
                        Log.getStackTraceString(e);
                    }
                }

                @Override
                public void loginTimeOut(Map<String, Object> result) {
                    ApplyStartV2Activity.this.progress_dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        check_edit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Opens the activity class passed as "IntentClass", after flow-specific eligibility checks on
     * the server's data map. Each data entry is copied as a string extra, except workDayList,
     * which is passed as a list. A failed check shows a message and opens nothing.
     */
    public void toNextFragment(Map<String, Object> result) {
        try {
            Intent intent = new Intent(this, (Class) this.bundle.getSerializable("IntentClass"));
            if (result != null) {
                Map<String, Object> data_map = (Map) result.get("data");
                if ("ApplyFun4Activity".equals(this.bundle.getString("class"))) {
                    // Cancel-direct-debit needs an existing debit account: a bankNo that is blank
                    // after trimming stops the request.
                    if ("".equals(data_map.get("bankNo").toString().trim())) {
                        this.globalVariable.showSimpleErrorDialog(this, "貴戶未申請電費代繳，故不符本項申請適用對象。");
                        return;
                    }
                } else if ("ApplyFun5Activity".equals(this.bundle.getString("class"))) {
                    String ocontUsg = data_map.get("ocontUsg").toString();
                    // Only usage codes starting with 1, F or K qualify. For example, "1A" or "K3"
                    // continues, while "2B" is refused.
                    if (!ocontUsg.startsWith("1") && !ocontUsg.startsWith("F") && !ocontUsg.startsWith("K")) {
                        this.globalVariable.showSimpleErrorDialog(this, "貴戶不符本項申請適用對象，可洽客服專線1911諮詢其他申辦方式");
                        return;
                    }
                } else if ("ApplyFun9Activity".equals(this.bundle.getString("class"))) {
                    // String.valueOf turns a missing cardType into the text "null", which doesn't
                    // equal "F", so the check passes.
                    if ("F".equals(String.valueOf(data_map.get("cardType")))) {
                        this.globalVariable.showSimpleErrorDialog(this, "貴戶屬包制用電，不符本項申請適用對象，敬請見諒。");
                        return;
                    }
                } else if ("ApplyCustAStep1Activity".equals(this.bundle.getString("class")) || "ApplyCustCStep1Activity".equals(this.bundle.getString("class"))) {
                    // dataMap is the picker row stored by setCustData, forwarded whole for the
                    // customer flows.
                    intent.putExtra("dataMap", this.dataMap);
                }
                for (String key : data_map.keySet()) {
                    if ("workDayList".equals(key)) {
                        intent.putExtra(key, (ArrayList) data_map.get(key));
                    } else {
                        intent.putExtra(key, data_map.get(key).toString());
                    }
                }
            }
            // These extras are added after the loop, so they replace any data entries with the
            // same keys.
            intent.putExtra("customNo", this.customNo);
            intent.putExtra("customName", this.customName);
            intent.putExtra("nickname", this.nickname);
            startActivity(intent);
        } catch (Exception e) {
            this.globalVariable.showSimpleErrorDialog(this, "toNextFragment error is " + Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    /**
     * Typing a non-empty number cancels a picker choice: the panel is hidden, its name label is
     * reset and choosedStatus is set to -1. customNo follows the field only once it reaches 11
     * characters, so a partial number keeps the previous value.
     */
    private void check_edit() {
        if (!ApplyFormHelper.textEquals(this.customNo_editText, "")) {
            this.custName_textView.setText("請選擇");
            this.data_zone.setVisibility(8);
            this.choosedStatus = -1;
            if (ApplyFormHelper.getTextLength(this.customNo_editText) == 11) {
                this.customNo = this.customNo_editText.getText().toString();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                return;
            case R.id.info_btn:
                toInfo();
                return;
            case R.id.picker_btn:
                ArrayList arrayList = this.electricList;
                // The picker stays closed when the member has no bound numbers.
                if (arrayList == null || arrayList.size() == 0) {
                    return;
                }
                show();
                return;
            case R.id.scan_btn:
                initScanDialog("");
                return;
            case R.id.send_btn:
                // With the checkbox ticked, the number is bound to the member first; addENumber
                // calls checkCustNo itself after a successful bind.
                if (this.select_id_checkbox.isChecked()) {
                    addENumber();
                    return;
                } else {
                    checkCustNo();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Binds the selected or typed number to the member through member/electric/v2/add. Its checks
     * match checkCustNo's typed-entry checks, but it does not switch choosedStatus to -1 when
     * electricList is empty.
     */
    private void addENumber() {
        if (this.choosedStatus == -1 && ApplyFormHelper.getTextLength(this.customNo_editText) != 11) {
            this.globalVariable.showInputErrorWithFocus(this.til_customNo, ApplyFormHelper.getTextLength(this.customNo_editText) == 0 ? "電號不可為空" : "電號格式錯誤");
        } else if (this.choosedStatus == -1 && ApplyFormHelper.getTextLength(this.name_editText) == 0) {
            this.globalVariable.showInputErrorWithFocus(this.til_name, "戶名不可為空");
        } else if (this.choosedStatus == -1 && !InputValidator.isLetterOrChinese(this.name_editText.getText().toString())) {
            this.globalVariable.showInputErrorWithFocus(this.til_name, "戶名需為中英文字");
        } else {
            if (this.choosedStatus == -1) {
                this.customNo = this.customNo_editText.getText().toString();
                this.customName = this.name_editText.getText().toString();
            } else {
                Map<String, Object> map = (Map) this.electricList.get(this.choosedStatus);
                this.customNo = map.get("electricNumber").toString();
                this.customName = map.get("electricName").toString();
            }
            // memberData is read from ExtendedDataHolder, and its idNumber goes into the request.
            Map memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(this.progress_dialog);
            params.put("electricNumber", this.customNo);
            params.put("electricName", this.customName);
            params.put("nickname", "");
            params.put("idNumber", memberData.get("idNumber").toString());
            params.put("billPrint", "true");
            params.put("engBill", "false");
            new RequestTask().execute("POST", "member/electric/v2/add", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map<String, Object> result) {
                    try {
                        ExtendedDataHolder holder = ExtendedDataHolder.getInstance(ApplyStartV2Activity.this);
                        int intValue = ((Integer) result.get("code")).intValue();
                        // Codes 1 and 2 both append the returned number to the stored electricList
                        // and continue to checkCustNo. Code 2 first shows the server message in a
                        // dialog that can't be cancelled, and checks only after its OK button. Any
                        // other code shows the message.
                        if (intValue != 1) {
                            if (intValue != 2) {
                                ApplyStartV2Activity.this.globalVariable.showSimpleErrorDialog(ApplyStartV2Activity.this, result.get("message").toString());
                            } else {
                                HashMap map = (HashMap) result.get("data");
                                // The stored list is updated only when the holder already has one;
                                // the next onResume reload then includes the new number.
                                if (holder.hasExtra("electricList")) {
                                    ArrayList arrayList = (ArrayList) holder.getExtra("electricList", ApplyStartV2Activity.this);
                                    arrayList.add(map);
                                    holder.putExtra("electricList", arrayList, ApplyStartV2Activity.this);
                                }
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ApplyStartV2Activity.this);
                                builder.setCancelable(false);
                                builder.setMessage(result.get("message").toString());
                                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ApplyStartV2Activity.this.checkCustNo();
                                    }
                                });
                                builder.show();
                                InputValidator.showNothing(ApplyStartV2Activity.this, "customerNo_bound");
                            }
                        } else {
                            HashMap addedMap = (HashMap) result.get("data");
                            if (holder.hasExtra("electricList")) {
                                ArrayList storedList = (ArrayList) holder.getExtra("electricList", ApplyStartV2Activity.this);
                                storedList.add(addedMap);
                                holder.putExtra("electricList", storedList, ApplyStartV2Activity.this);
                            }
                            ApplyStartV2Activity.this.checkCustNo();
                            InputValidator.showNothing(ApplyStartV2Activity.this, "customerNo_bound");
                        }
                    } catch (Exception e) {
                        ApplyStartV2Activity.this.globalVariable.showSimpleErrorDialog(ApplyStartV2Activity.this, ApplyStartV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    // Placed outside the try, so the progress dialog closes after success, a
                    // server error or an exception alike.
                    ApplyStartV2Activity.this.progress_dialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map<String, Object> result) {
                    ApplyStartV2Activity.this.progress_dialog.dismiss();
                }
            });
        }
    }

    /**
     * Refreshes electricList from the holder. On the first resume after a bound number was passed
     * in, it also fills the customer panel from that number's row.
     */
    private void setPickerData() {
        if (this.extras.hasExtra("electricList")) {
            this.electricList = (ArrayList) this.extras.getExtra("electricList", this);
        }
        int leng = this.electricList.size();
        this.picker_btn = (LinearLayout) findViewById(R.id.picker_btn);
        this.picker_btn.setOnClickListener(this);
        // Runs only when declare found the passed number in electricList, because setChoosedStatus
        // leaves -1 when no row matches.
        if (this.isInit && this.customNo != null && this.choosedStatus != -1) {
            this.data_zone.setVisibility(View.VISIBLE);
            Map<String, Object> map = (Map) this.electricList.get(this.choosedStatus);
            android.support.v4.media.ScreenSnippets.setTextFromMap(map, "electricName", this.custName_textView);
            // Name and address are set first and then masked by the application's helpers.
            this.globalVariable.maskMiddleTextView(this.custName_textView);
            android.support.v4.media.ScreenSnippets.setTextFromMap(map, "electricAddr", this.custAddr_textView);
            this.globalVariable.maskTextView(this.custAddr_textView);
            // The label shows the number through formatBarcode, while the tag keeps the raw
            // number.
            this.custNo_textView.setText(InputValidator.formatBarcode(map.get("electricNumber").toString()));
            this.custNo_textView.setTag(map.get("electricNumber").toString());
            this.nickname_textView.setText(String.valueOf(map.get("nickname")));
            this.customNo = map.get("electricNumber").toString();
            String ami = map.get("ami").toString();
            String verifiedLevel = map.get("verifiedLevel").toString();
            this.isInit = false;
        }
    }

    /**
     * Shows the picker dialog of bound numbers, filtered for the calling flow, with a search box
     * and buttons to add or manage numbers. Its rows come from getSortedElectricList rather than
     * electricList, so a picked row is mapped back through setChoosedStatus.
     */
    public void show() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        dialog.setContentView((int) R.layout.layout_enumber_dialog_v2);
        ((TextView) dialog.findViewById(R.id.title)).setText("請選擇電號");
        ((FrameLayout) dialog.findViewById(R.id.add_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add screen (and, below, the list screen); onResume reloads
                // electricList from the holder on return.
                ApplyStartV2Activity.this.startActivity(new Intent(ApplyStartV2Activity.this, ENubmerAddActivity.class));
                dialog.dismiss();
            }
        });
        ((TextView) dialog.findViewById(R.id.edit_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplyStartV2Activity.this.startActivity(new Intent(ApplyStartV2Activity.this, ENubmerListActivity.class));
                dialog.dismiss();
            }
        });
        ((LinearLayout) dialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height fitted to the
        // content.
        dialogWindow.setLayout(-1, -2);
        ListView listView = (ListView) dialog.findViewById(R.id.number_listView);
        // Snapshot of the flow-filtered rows. Each search filters from it afresh, so an empty
        // search restores every row.
        final ArrayList<Map<String, Object>> cloneElectricList = new ArrayList<>();
        // dataList is a field reused by every dialog, so it is cleared before being refilled.
        this.dataList.clear();

        // Customer-A lists only rows with verifiedLevel "0" and an empty employerId. Customer-C
        // lists only rows with verifiedLevel "0". Every other flow lists all rows.
        if ("ApplyCustAStep1Activity".equals(this.bundle.getString("class"))) {
            ArrayList<Map<String, Object>> tempArrayList = this.globalVariable.getSortedElectricList(this);
            for (int i = 0; i < tempArrayList.size(); i++) {
                Map<String, Object> map = tempArrayList.get(i);
                String verifiedLevel = map.get("verifiedLevel").toString();
                String employerId = map.get("employerId").toString();
                if ("0".equals(verifiedLevel) && employerId.equals("")) {
                    this.dataList.add(map);
                }
            }
            cloneElectricList.clear();
            cloneElectricList.addAll(this.dataList);
        } else if (!"ApplyCustCStep1Activity".equals(this.bundle.getString("class"))) {
            cloneElectricList.clear();
            cloneElectricList.addAll(this.globalVariable.getSortedElectricList(this));
            this.dataList.addAll(cloneElectricList);
        } else {
            ArrayList<Map<String, Object>> tempArrayList = this.globalVariable.getSortedElectricList(this);
            for (int i = 0; i < tempArrayList.size(); i++) {
                Map<String, Object> map = tempArrayList.get(i);
                if (android.support.v4.media.ScreenSnippets.textEquals(map, "verifiedLevel", "0")) {
                    this.dataList.add(map);
                }
            }
            cloneElectricList.clear();
            cloneElectricList.addAll(this.dataList);
        }

        // The adapter gets dataList and the current choosedStatus; the search handler rewrites
        // that same dataList and then calls notifyDataSetChanged.
        MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(this, this.dataList, this.choosedStatus);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // position indexes the filtered dataList, so the row's electricNumber is used to
                // find the matching electricList index.
                HashMap<String, Object> tempMap = (HashMap) ApplyStartV2Activity.this.dataList.get(position);
                // Rows with verifiedLevel "-1" can't be chosen; the user is told to delete the
                // number and bind it again under the new account name.
                if (android.support.v4.media.ScreenSnippets.textEquals(tempMap, "verifiedLevel", "-1")) {
                    ApplyStartV2Activity.this.globalVariable.showSimpleErrorDialog(ApplyStartV2Activity.this, "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    return;
                }
                String electricNumber = tempMap.get("electricNumber").toString();
                ApplyStartV2Activity.this.setChoosedStatus(electricNumber);
                ApplyStartV2Activity.this.setCustData(tempMap);
                // The typed fields are cleared after the choice is set. check_edit acts only when
                // the number field isn't textEquals to the empty string, so clearing it here does
                // not reset choosedStatus to -1.
                ApplyStartV2Activity.this.customNo_editText.setText("");
                ApplyStartV2Activity.this.name_editText.setText("");
            }
        });
        final EditText search_editText = (EditText) dialog.findViewById(R.id.search_editText);
        final LinearLayout nodata_zone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        nodata_zone.setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchStringValue = search_editText.getText().toString();
                if (searchStringValue.equals("")) {
                    ApplyStartV2Activity.this.dataList.clear();
                    ApplyStartV2Activity.this.dataList.addAll(cloneElectricList);
                } else {
                    ApplyStartV2Activity.this.dataList.clear();
                    for (int i = 0; i < cloneElectricList.size(); i++) {
                        Map<String, Object> map = cloneElectricList.get(i);
                        // A row matches if the search text is found in its address, name, number
                        // or nickname. For example, searching "0123" keeps a row whose
                        // electricNumber contains it, even if no other field does.
                        boolean isChecked = ApplyFormHelper.valueContains(map, "electricAddr", searchStringValue);
                        boolean isChecked2 = ApplyFormHelper.valueContains(map, "electricName", searchStringValue);
                        boolean isChecked3 = ApplyFormHelper.valueContains(map, "electricNumber", searchStringValue);
                        boolean isChecked4 = ApplyFormHelper.valueContains(map, "nickname", searchStringValue);
                        if (isChecked || isChecked2 || isChecked3 || isChecked4) {
                            ApplyStartV2Activity.this.dataList.add(map);
                        }
                    }
                }
                // Shows the no-data message when the filter leaves nothing.
                nodata_zone.setVisibility(ApplyStartV2Activity.this.dataList.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                ApplyStartV2Activity.this.globalVariable.hideKeyboard(search_editText);
            }
        });
        dialog.show();
    }

    /**
     * Scans electricList in order by number. With duplicates, the last match wins; with no match,
     * choosedStatus keeps its previous value.
     */
    private void setChoosedStatus(String electricNumber) {
        for (int i = 0; i < this.electricList.size(); i++) {
            if (((Map) this.electricList.get(i)).get("electricNumber").toString().equals(electricNumber)) {
                this.choosedStatus = i;
            }
        }
    }

    /**
     * Fills the customer panel from a picked row and keeps the row in dataMap; the name and
     * address are masked after their text is set.
     */
    private void setCustData(HashMap<String, Object> map) {
        this.dataMap = map;
        this.data_zone.setVisibility(View.VISIBLE);
        android.support.v4.media.ScreenSnippets.setTextFromMap(map, "electricName", this.custName_textView);
        android.support.v4.media.ScreenSnippets.setTextFromMap(map, "electricAddr", this.custAddr_textView);
        this.custNo_textView.setText(InputValidator.formatBarcode(map.get("electricNumber").toString()));
        this.custNo_textView.setTag(map.get("electricNumber").toString());
        this.nickname_textView.setText(String.valueOf(map.get("nickname")));
        this.customNo = map.get("electricNumber").toString();
        this.globalVariable.maskMiddleTextView(this.custName_textView);
        this.globalVariable.maskTextView(this.custAddr_textView);
    }

    @SuppressLint({"NewApi"})
    private void initScanDialog(String type) {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        // Back and outside touches don't close it; each button dismisses it.
        dialog.setCancelable(false);
        dialog.setContentView((int) R.layout.layout_photo_dialog);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // 17 is Gravity.CENTER. The width is the screen width from CustUtil.getWitdth less 40 dp,
        // and the height wraps the content.
        layoutParams.gravity = 17;
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setLayout(CustUtil.getWitdth(this) - this.globalVariable.dpToPx(this, 40.0f), -2);
        FrameLayout photo_btn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
        FrameLayout photo_btn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
        FrameLayout cancel_button = (FrameLayout) dialog.findViewById(R.id.cancel_button);
        ((TextView) dialog.findViewById(R.id.photo1_text)).setText("直接掃瞄");
        ((TextView) dialog.findViewById(R.id.title3_textView)).setText("QrCode識別");
        photo_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Without camera permission, this tap only requests it with code 1 and does not
                // start the scan.
                if (ApplyStartV2Activity.this.globalVariable.hasCameraPermission()) {
                    ApplyStartV2Activity.this.startActivityForResult(new Intent(ApplyStartV2Activity.this, ScanActivity.class).putExtra("type", "return"), ApplyStartV2Activity.REQ_SHOT_SCAN);
                } else {
                    ActivityCompat.requestPermissions(ApplyStartV2Activity.this, new String[]{"android.permission.CAMERA"}, 1);
                }
            }
        });
        photo_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (ApplyStartV2Activity.this.globalVariable.hasStoragePermission()) {
                    Uri externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The chooser starts only if some activity handles ACTION_PICK for images;
                    // otherwise the tap does nothing.
                    if (ApplyFormHelper.countMatchingActivities("android.intent.action.PICK", externalContentUri, "image/*", ApplyStartV2Activity.this.getPackageManager(), 1) > 0) {
                        Intent photoPickerIntent = ApplyFormHelper.buildChooserIntent("android.intent.action.PICK", externalContentUri, "image/*", "選取照片");
                        ApplyStartV2Activity.this.startActivityForResult(photoPickerIntent, ApplyStartV2Activity.REQ_SEL_PHOTO_SCAN);
                    }
                } else {
                    // From API 33, gallery access uses READ_MEDIA_IMAGES; older versions use
                    // READ_EXTERNAL_STORAGE.
                    ActivityCompat.requestPermissions(ApplyStartV2Activity.this, new String[]{Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE"}, 2);
                }
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // On devices without a camera, the dialog appears without the scan button.
        if (!getPackageManager().hasSystemFeature("android.hardware.camera")) {
            photo_btn1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultMessage;
        if (requestCode == REQ_SEL_PHOTO_SCAN) {
            if (resultCode != RESULT_OK) {
                return;
            }
            Uri selectedImageUri = data.getData();
            if (selectedImageUri == null) {
                return;
            }
            // The picked image is resolved to a file through UriTool, loaded by ImageTool scaled
            // to a 512 by 512 target, and then decoded; a null result means no code was found.
            Bitmap bitmap = ImageTool.getBitmapByViewSize(UriTool.getFilesFromUris(this, new Uri[]{selectedImageUri}, true)[0].getPath(), 512, 512);
            int photoHW = bitmap.getWidth();
            resultMessage = InputValidator.decodeQrCode(bitmap);
            if (resultMessage == null) {
                this.globalVariable.showSimpleErrorDialog(this, "無法識別");
                return;
            }
        } else {
            if (requestCode != REQ_SHOT_SCAN || resultCode != RESULT_OK) {
                return;
            }
            // ScanActivity, started with type "return", hands back the decoded text in the
            // rawResult extra.
            resultMessage = data.getExtras().getString("rawResult");
        }
        handleDecode(resultMessage);
    }

    /**
     * Looks up a scanned number through api/mybill/multi/cust/list and, on a single match, copies
     * its number and name into the typed fields.
     */
    public void handleDecode(String result) {
        String rawResult = result;
        // the number is the part after the last '?'
        String scannedNo = rawResult.substring(rawResult.lastIndexOf('?') + 1, rawResult.length());
        // Only 11- or 64-character values are accepted. For example, "abc?12345678901" yields
        // "12345678901" and passes. Text without a '?' is taken whole, since lastIndexOf returns
        // -1 and the substring starts at 0.
        if (scannedNo.length() != 64 && scannedNo.length() != 11) {
            this.globalVariable.showSimpleErrorDialog(this, "格式錯誤");
            return;
        }
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(this.progress_dialog);
        ArrayList<String> customNoAry = new ArrayList<>();
        customNoAry.add(scannedNo);
        // The request carries a stored encrypted preference as phoneNo, the Android ID as
        // deviceId, and the number as a one-item customNoList.
        params.put("phoneNo", this.globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", this.globalVariable.getAndroidId());
        params.put("customNoList", customNoAry);
        new RequestTask().execute("POST", "api/mybill/multi/cust/list", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    if (((Integer) result.get("code")).intValue() != 1) {
                        ApplyStartV2Activity.this.globalVariable.showSimpleErrorDialog(ApplyStartV2Activity.this, result.get("message").toString());
                    } else if (!result.get("data").toString().equals("null")) {
                        ArrayList<Map<String, Object>> tempArrayList = (ArrayList) result.get("data");
                        // Only exactly one match fills the fields; zero or several leave them
                        // unchanged.
                        if (tempArrayList.size() == 1) {
                            String customNo = tempArrayList.get(0).get("customNo").toString();
                            String customName = tempArrayList.get(0).get("name").toString();
                            // Setting the number triggers check_edit, which switches choosedStatus
                            // to -1, so the next send uses these typed values.
                            ApplyStartV2Activity.this.customNo_editText.setText(customNo);
                            ApplyStartV2Activity.this.name_editText.setText(customName);
                        }
                    }
                } catch (Exception e) {
                    int time = ApplyStartV2Activity.DEFAULT_VALUE;
                    Log.getStackTraceString(e);
                    ApplyStartV2Activity.this.globalVariable.showSimpleErrorDialog(ApplyStartV2Activity.this, ApplyStartV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }
                ApplyStartV2Activity.this.progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                ApplyStartV2Activity.this.progress_dialog.dismiss();
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Opens the notes screen with the flow's title and the same application type code that
     * checkCustNo sends. Flows not listed here, including customer-A and customer-C, do nothing.
     */
    private void toInfo() {
        String str;
        String title;
        String stringExtra = this.bundle.getString("class");
        switch (stringExtra) {
            case "ApplyFun6Activity":
                str = "05";
                title = "變更統一編號";
                break;
            case "ApplyFun8Activity":
                str = "04";
                title = "用途變更";
                break;
            case "ApplyFun3Activity":
                str = "03";
                title = "申請繳費證明";
                break;
            case "ApplyFun5Activity":
                str = "H2";
                title = "表燈簡易型時間電價申請";
                break;
            case "ApplyFun11Activity":
                str = "06";
                title = "屋內線檢驗";
                break;
            case "ApplyFun7Activity":
                str = "F3";
                title = "線路遷移";
                break;
            case "ApplyFun1Step1Activity":
                str = "J1";
                title = "變更用電戶名";
                break;
            case "ApplyFun2Activity":
                str = "02";
                title = "變更電費帳單地址";
                break;
            case "ApplyFun9Activity":
                str = "07";
                title = "電表勘驗";
                break;
            case "ApplyFun4Activity":
                str = "01";
                title = "取消代繳帳號";
                break;
            case "ApplyFun10Activity":
                str = "X1";
                title = "自報抄表指數";
                break;
            default:
                return;
        }
        toApplyNoteItemFragment(str, title);
    }

    /**
     * Static entry points that let other code call these private methods on a given instance.
     */
    public static void invokeCheckCustNo(ApplyStartV2Activity instance) {
        instance.checkCustNo();
    }

    public static void invokeSetChoosedStatus(ApplyStartV2Activity instance, String electricNumber) {
        instance.setChoosedStatus(electricNumber);
    }

    public static void invokeSetCustData(ApplyStartV2Activity instance, HashMap map) {
        instance.setCustData(map);
    }

    public static int getReqSelPhotoScan() {
        return REQ_SEL_PHOTO_SCAN;
    }

    public static int getReqShotScan() {
        return REQ_SHOT_SCAN;
    }
}
