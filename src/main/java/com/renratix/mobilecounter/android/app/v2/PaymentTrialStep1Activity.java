/*
 * Collects the input for an early electricity-fee settlement: an electricity number, a settlement
 * date, an optional payment-certificate name and the applicant's contact details. The number can
 * be picked from a bound list, typed, or read from a QR code. Typing or scanning goes through
 * check_edit into getSomeInfo, which fetches the next reading date. Picking first records the
 * choice in choosedStatus, customNo and the info panel, then calls the same fetch. The next button
 * runs getMeterInfo, which validates the form, posts to applyCase/meterInfo, stores the reply in
 * meterInfo and opens step 3 or step 2; all requests share one progress_dialog.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import analytics.EventTracker;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles its own buttons through onClick and the electricity-number field through the TextWatcher
 * callbacks, of which only afterTextChanged does any work.
 */
public class PaymentTrialStep1Activity extends BasicActivity implements View.OnClickListener, TextWatcher {

    /**
     * Log tag that logLongString uses for request replies and stack traces.
     */
    private static final String TAG = PaymentTrialStep1Activity.class.getSimpleName();
    public static final int DEFAULT_INT = 0;

    /**
     * Application object, cast in declare; it must be set before any request, dialog or preference
     * call.
     */
    public GlobalVariable globalVariable;
    /**
     * Progress dialog created once in declare and shared by getSomeInfo, getMeterInfo and
     * handleDecode; every reply callback and login-timeout callback dismisses it.
     */
    public Dialog progress_dialog;

    /**
     * Extras from the launching intent; declare copies customNo from them when they are present.
     */
    public Bundle bundle;//intent bundle

    public EditText name_editText,
            phone_editText,
            mobile_phone_editText,
            custName_editText,
            customNo_editText;
    public LinearLayout next_btn,
            data_zone,
            date_btn;
    public TextView date_textView;
    public ImageView back_btn,
            info_btn,
            scan_btn;

    /**
     * Set when the meterInfo request starts and cleared in both of its callbacks, so repeated taps
     * on next are ignored while a request is pending.
     */
    public boolean isLoading = false;
    /**
     * Number sent in requests and passed to the next step. It is set from the intent extra, from
     * an 11-character typed entry in check_edit, or from the picked entry in setCustData.
     */
    public String customNo;
    /**
     * Holds the data of the last meterInfo reply and is handed to step 2 or step 3.
     */
    public HashMap<String, Object> meterInfo = new HashMap<>();
    public TextView custName_textView,
            custAddr_textView,
            custNo_textView,
            nickname_textView,
            nextReadDate_textView,
            title_textView;
    public String applyUserType = "Y";//Y=用戶本人, N=非用戶本人

    public TextInputLayout til_name,
            til_phone,
            til_mobile_phone,
            til_custName,
            til_customNo;
    public LinearLayout picker_btn;
    public CheckBox payment_record_checkbox;

    /**
     * -1 means the number was typed or scanned; any other value is the index of the picked entry
     * in electricList, and it starts at 0 before any choice.
     */
    public int choosedStatus = 0;
    /**
     * Bound electricity numbers loaded by setPickerData; when the list is empty, picker_btn gets
     * no click listener.
     */
    public ArrayList electricList = new ArrayList();
    /**
     * Backing list of the picker dialog's adapter; show() and its search refill it in place, so
     * the same adapter sees each change.
     */
    public ArrayList dataList = new ArrayList();
    /**
     * Request codes for the camera and storage permission prompts raised in initScanDialog.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SD = 2;
    /**
     * Activity-result codes that onActivityResult uses to tell a gallery pick from a live scan.
     */
    private static int REQ_SEL_PHOTO_SCAN = 1001;
    private static int REQ_SHOT_SCAN = 1002;
    /**
     * Name of the picked entry; it is put back into the locked name field when the certificate box
     * is ticked again.
     */
    public String electricName = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature is requested before setContentView, because the platform rejects
        // that request once content has been set.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_trial_step1);
        // Read before declare runs, because declare copies customNo from this bundle.
        bundle = this.getIntent().getExtras();
        declare();
        globalVariable.logFunctionEvent(this, "Y", "搬家結算",
                "搬家結算-申請頁");//firebase記錄

    }

    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        scan_btn = (ImageView) findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);
        info_btn = (ImageView) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);
        LinearLayout root = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root);

        picker_btn = (LinearLayout) findViewById(R.id.picker_btn);
        data_zone = (LinearLayout) findViewById(R.id.data_zone);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custNo_textView = (TextView) findViewById(R.id.custNo_textView);
        nickname_textView = (TextView) findViewById(R.id.nickname_textView);
        nextReadDate_textView = (TextView) findViewById(R.id.nextReadDate_textView);
        next_btn = (LinearLayout) findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);

        // The extra is optional; without it customNo stays null until the user types, scans or
        // picks a number.
        if (bundle != null) {
            customNo = bundle.getString("customNo");
        }

        payment_record_checkbox = (CheckBox) findViewById(R.id.payment_record_checkbox);
        payment_record_checkbox.setOnClickListener(this);

        customNo_editText = (EditText) findViewById(R.id.customNo_editText);
        // Every change to this field runs check_edit through afterTextChanged, including
        // programmatic setText calls from show() and handleDecode.
        customNo_editText.addTextChangedListener(this);

        date_btn = (LinearLayout) findViewById(R.id.date_btn);
        date_btn.setOnClickListener(this);
        date_textView = (TextView) findViewById(R.id.date_textView);
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);
        custName_editText = (EditText) findViewById(R.id.custName_editText);
        name_editText = (EditText) findViewById(R.id.name_editText);

        til_name = (TextInputLayout) findViewById(R.id.til_name);
        til_phone = (TextInputLayout) findViewById(R.id.til_phone);
        til_mobile_phone = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        til_custName = (TextInputLayout) findViewById(R.id.til_custName);
        til_customNo = (TextInputLayout) findViewById(R.id.til_customNo);

        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_custName.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        // Runs before the user can tap the picker, since it decides whether picker_btn gets a
        // listener at all.
        setPickerData();//set picker data

        // Prefills the settlement date with today, in the same ROC-year form that the date picker
        // listener writes.
        setReadingDate();

        //auto fill phone
        if (globalVariable.isActive) {
            // For an active member, the stored mobile number and the username from memberData are
            // filled in, and the clear icons of those two fields are hidden.
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));

            Map memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            ApplyFormHelper.putTextFromMap(memberData,
                    "username", name_editText);

            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);

        }
    }

    //判斷輸入欄位 - 用電戶號
    private void check_edit() {
        // Empty text is ignored. This lets show() clear the field after a pick without undoing the
        // pick.
        if (!ApplyFormHelper.isEqualText(customNo_editText, "")) {
            custName_textView.setText("請選擇");//用電戶名
            data_zone.setVisibility(View.GONE);//用電資訊隱藏
            custName_editText.setText("");//用電戶名
            custName_editText.setEnabled(true);//可填寫
            // Any non-empty edit drops an earlier list choice: the info panel is hidden, the name
            // field is cleared and unlocked, and -1 marks the number as typed.
            choosedStatus = -1;//沒有選電號

            // Only a full 11-character entry becomes customNo and triggers the lookup. Shorter
            // input leaves customNo at its previous value.
            if (ApplyFormHelper.getTextLength(customNo_editText) == 11) {//填滿
                customNo = customNo_editText.getText().toString();
                getSomeInfo();//取得數值
            }

            // The certificate box is unticked and its name field hidden, so a typed number starts
            // without a certificate request.
            payment_record_checkbox.setChecked(false);//未勾選繳費憑證
            til_custName.setVisibility(View.GONE);//用電戶名輸入欄隱藏
        }
    }

    /**
     * Posts customNo to applyCase/getSomeInfo and shows the returned next reading date. The guard
     * skips the call only when the list has entries, choosedStatus is 0 and customNo is null.
     */
    private void getSomeInfo() {
        if (electricList.size() == 0 || choosedStatus != 0 || customNo != null) {

            HashMap<String, Object> params =
                    android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
            params.put("customNo", customNo);
            // Cleared before sending, so a failed lookup does not leave the date from a previous
            // number on screen.
            nextReadDate_textView.setText("");//清空上次資料


            new RequestTask().execute("POST", "applyCase/getSomeInfo", globalVariable.getStringPreference("access_token", this),
                    params, getApplicationContext(), new RequestTaskHandler() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onPostExecute(Map<String, Object> ret) {
                            try {
                                globalVariable.logLongString(TAG, "ret:" + ret.toString());
                                // Code 1 carries the date. Any other code shows the server
                                // message, using showRedMsg when the text of data mentions redMsg.
                                switch ((int) ret.get("code")) {
                                    case 1:
                                        HashMap data = (HashMap) ret.get("data");
                                        // String.valueOf turns a missing key into the text null
                                        // instead of throwing.
                                        String nextReadDateText = String.valueOf(data.get("nextReadDateText"));
                                        nextReadDate_textView.setText(nextReadDateText);
                                        break;
                                    default:
                                        if (ret.containsKey("data") && ret.get("data").toString().contains("redMsg")) {
                                            showRedMsg(ret);
                                        } else {
                                            globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, ret.get("message").toString());
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                // Failures in the reply handling, such as a missing code or a
                                // failed cast, are logged and shown as the generic error title.
                                globalVariable.logLongString(TAG, Log.getStackTraceString(e));
                                globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            // Placed after both the switch and the catch, so success and error
                            // replies both close the progress dialog.
                            progress_dialog.dismiss();
                        }

                        @Override
                        public void loginTimeOut(Map<String, Object> ret) {
                            // A login timeout only closes the progress dialog and changes nothing
                            // else on screen.
                            progress_dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * This static forwarder and the similar ones below let the picker's anonymous listeners reach
     * the private methods.
     */
    public static void callGetSomeInfo(PaymentTrialStep1Activity activity){
        activity.getSomeInfo();
    }

    /**
     * Shows the picked entry in the info panel and makes its number the active customNo. The map
     * must contain electricNumber, or toString throws.
     */
    private void setCustData(Map<String, Object> ret) {
        data_zone.setVisibility(View.VISIBLE);//用電資訊
        android.support.v4.media.ScreenSnippets.setTextFromMap(ret, "electricName", custName_textView);//用電戶名
        android.support.v4.media.ScreenSnippets.setTextFromMap(ret, "electricAddr", custAddr_textView);//用電地址
        // The formatted number is only for display; the raw number is kept as the view tag and in
        // customNo.
        custNo_textView.setText(InputValidator.formatBarcode(ret.get("electricNumber").toString()));//電號
        custNo_textView.setTag(ret.get("electricNumber").toString());//電號key
        nickname_textView.setText(String.valueOf(ret.get("nickname")));//暱稱
        customNo = ret.get("electricNumber").toString();

    }

    public static void callSetCustData(PaymentTrialStep1Activity activity,Map ret){
        activity.setCustData(ret);
    }

    /**
     * Loads electricList from ExtendedDataHolder when the holder has one. With no entries it
     * returns before wiring picker_btn, so tapping the picker does nothing.
     */
    private void setPickerData() {
        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(this);
        if (extendedDataHolder.hasExtra("electricList")) {
            electricList = (ArrayList) extendedDataHolder.getExtra("electricList", PaymentTrialStep1Activity.this);
        }

        if (electricList.size() == 0) {//無電號資料
            return;
        }

        picker_btn = (LinearLayout) findViewById(R.id.picker_btn);
        picker_btn.setOnClickListener(this);
    }

    /**
     * These getters return the activity-result codes that the scan dialog's listeners pass to
     * startActivityForResult.
     */
    public static int getReqSelPhotoScan() {
        return REQ_SEL_PHOTO_SCAN;
    }

    public static int getReqShotScan() {
        return REQ_SHOT_SCAN;
    }

    /**
     * Builds a three-choice dialog: live scan, pick from the gallery, or cancel.
     */
    @SuppressLint("NewApi")
    private void initScanDialog(String from) {
        final Dialog dialogSelectlist = new Dialog(this, R.style.selectorDialog_v3);
        dialogSelectlist.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so it closes only through one of its three buttons.
        dialogSelectlist.setCancelable(false);
        dialogSelectlist.setContentView(R.layout.layout_photo_dialog);
        //position
        Window window = dialogSelectlist.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;//置中對齊
        // The dialog is centred, then sized to the screen width from CustUtil minus 40 dp, with
        // its height wrapped to the content.
        window.setAttributes(wl);
        //width
        window.setLayout(CustUtil.getWitdth(this) - globalVariable.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

        FrameLayout photo_btn1 = (FrameLayout) dialogSelectlist.findViewById(R.id.photo_btn1);//拍照
        FrameLayout photo_btn2 = (FrameLayout) dialogSelectlist.findViewById(R.id.photo_btn2);//相簿
        FrameLayout cancel_button = (FrameLayout) dialogSelectlist.findViewById(R.id.cancel_button);//取消

        TextView textView = (TextView) dialogSelectlist.findViewById(R.id.photo1_text);
        textView.setText("直接掃瞄");

        TextView title3_textView = (TextView) dialogSelectlist.findViewById(R.id.title3_textView);
        title3_textView.setText("QrCode識別");


        photo_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSelectlist.dismiss();
                // With camera permission, ScanActivity starts with type return, and its result
                // comes back to onActivityResult under REQ_SHOT_SCAN. Without permission, only the
                // permission prompt is shown.
                if (globalVariable.hasCameraPermission()) {
                    Intent i = new Intent(PaymentTrialStep1Activity.this, ScanActivity.class);
                    i.putExtra("type", "return");
                    startActivityForResult(i, PaymentTrialStep1Activity.getReqShotScan());
                } else {
                    //相機
                    ActivityCompat.requestPermissions(PaymentTrialStep1Activity.this, //申請權限
                            new String[]{
                                    "android.permission.CAMERA"}, REQUEST_CAMERA);
                }
            }
        });
        photo_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSelectlist.dismiss();

                if (globalVariable.hasStoragePermission()) {//已有權限
                    // The picker intent starts only if countPickActivities reports at least one
                    // handler; with none, the tap just closes the dialog.
                    int count = ApplyFormHelper.countPickActivities(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", getPackageManager(), 1);
                    if (count > 0) {
                        Intent intent = ApplyFormHelper.createPickIntent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "image/*", "選取照片");
                        startActivityForResult(intent, PaymentTrialStep1Activity.getReqSelPhotoScan());
                    }
                } else {
                    //讀取SD
                    if (Build.VERSION.SDK_INT >= 33) {
                        // From API 33, image access uses READ_MEDIA_IMAGES instead of
                        // READ_EXTERNAL_STORAGE, so the permission requested depends on the SDK
                        // level.
                        ActivityCompat.requestPermissions(PaymentTrialStep1Activity.this, //申請權限
                                new String[]{
                                        "android.permission.READ_MEDIA_IMAGES" }, REQUEST_SD);
                    }
                    else {
                        ActivityCompat.requestPermissions(PaymentTrialStep1Activity.this, //申請權限
                                new String[]{
                                        "android.permission.READ_EXTERNAL_STORAGE" }, REQUEST_SD);
                    }

                }

            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSelectlist.dismiss();
            }
        });
        dialogSelectlist.show();

        // Checked after show; on a device without a camera, the live-scan choice is hidden.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {//沒有相機功能
            photo_btn1.setVisibility(View.GONE);//隱藏相機按鈕
        }

    }

    /**
     * get scan result from ScanActivity or the picked photo
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both scan paths produce a text that goes to handleDecode. Unknown request codes and any
        // result other than RESULT_OK return without effect.
        super.onActivityResult(requestCode, resultCode, data);

        String scanResult = "";
        if (requestCode == REQ_SEL_PHOTO_SCAN) {
            switch (resultCode) {
                case RESULT_OK:
                    // A gallery result without a data URI is ignored.
                    Uri uri = data.getData();
                    if (uri == null) {
                        return;
                    }

                    Uri[] uris = new Uri[1];
                    uris[0] = uri;
                    // The single URI is turned into a file through UriTool, so ImageTool can load
                    // it by path with a 512 by 512 size request.
                    File multiImagesList[] = UriTool
                            .getFilesFromUris(this, uris, true);

                    String path = multiImagesList[0].getPath();
                    Bitmap bitmap = ImageTool.getBitmapByViewSize(path, 512, 512);
                    int width = bitmap.getWidth();

                    // A null result means no QR code was read. The user is told, and handleDecode
                    // is skipped.
                    String decodeResult = InputValidator.decodeQrCode(bitmap);
                    if (decodeResult == null) {
                        globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, "無法識別");
                        return;
                    } else {
                        scanResult = decodeResult;
                    }


                    break;
                default:
                    return;
            }
        } else if (requestCode == REQ_SHOT_SCAN) {
            switch (resultCode) {
                case RESULT_OK:
                    // ScanActivity returns its decoded text in the rawResult extra.
                    scanResult = data.getExtras().getString("rawResult");
                    break;
                default:
                    return;
            }
        } else {
            return;
        }

        handleDecode(scanResult);

    }

    public static void callSetChoosedStatus(PaymentTrialStep1Activity activity, String electricNumber){
        activity.setChoosedStatus(electricNumber);
    }

    /**
     * Sets choosedStatus to the index of the electricList entry whose electricNumber matches. If
     * none matches, the previous value stays; if several match, the last one wins.
     */
    private void setChoosedStatus(String electricNumber) {
        for (int i = 0; i < electricList.size(); i++) {
            Map myMap = (Map) electricList.get(i);
            if (myMap.get("electricNumber").toString().equals(electricNumber)) {
                choosedStatus = i;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.picker_btn:
                show();
                break;
            case R.id.payment_record_checkbox:
                // The name field is shown only while the box is ticked. For a typed number (-1) it
                // is editable and empty; for a picked number it is locked to electricName.
                til_custName.setVisibility(payment_record_checkbox.isChecked() ? View.VISIBLE : View.GONE);//用電戶名欄位
                if (choosedStatus == -1) {//沒有選電號
                    custName_editText.setEnabled(true);
                    custName_editText.setText("");
                } else {
                    custName_editText.setEnabled(false);
                    custName_editText.setText(electricName);
                }
                break;
            case R.id.date_btn://日期
                showDatePicker("");
                break;
            case R.id.info_btn:
                // The highlighted sentence passed as target must appear word for word in msg,
                // because showInfoMsg finds it with indexOf.
                String msg = "本項服務提供民眾視需要提前結算電費之功能，結算日期需介於上次抄表日至下次抄表日之間，結算繳費屬預繳費用，入帳後將於新電費帳單中抵扣，" +
                        "倘結算時有電費帳單未繳，須一併繳付。";
                String orderSpan_text = "結算日期需介於上次抄表日至下次抄表日之間，結算繳費屬預繳費用，入帳後將於新電費帳單中抵扣";
                showInfoMsg(orderSpan_text, msg);
                break;
            case R.id.next_btn:
                // true makes getMeterInfo also check the applicant fields and open step 2 or step
                // 3 after a good reply.
                getMeterInfo(true);
                break;
            case R.id.scan_btn:
                initScanDialog("");
                break;

        }
    }

    /**
     * Validates the form, posts the number, certificate choice, name and date to
     * applyCase/meterInfo, and stores the reply in meterInfo. With isGoNext, it also checks the
     * applicant fields and opens the next step.
     */
    private void getMeterInfo(boolean isGoNext) {
        // Passes in the same cases as getSomeInfo; it stops with 請選擇電號 only when the list has
        // entries, choosedStatus is 0 and customNo is null.
        if (electricList.size() == 0 || choosedStatus != 0 || customNo != null) {

        } else {
            globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, "請選擇電號");

            return;
        }

        //電號不可為空或格式錯誤
        if ((choosedStatus==-1) && (ApplyFormHelper.getTextLength(customNo_editText)!=11)) {
            // Only a typed number (-1) gets the length check: 0 characters gives the empty
            // message, and any length other than 11 gives the format message.
            globalVariable.showInputErrorWithFocus(til_customNo, ApplyFormHelper.getTextLength(customNo_editText)==0? "電號不可為空":"電號格式錯誤");
            return;
        }

        //結算日期不可為空
        if (date_textView.getText().toString().equals("")) {
            // The date text is the ROC-form string from setReadingDate or the picker, so an empty
            // text stops the request here.
            globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, "請選擇結算日期");

            return;
        }

        if (isGoNext) {

            //申請人欄位驗證
            //索取繳費憑證需填用電戶名
            if (payment_record_checkbox.isChecked() && (ApplyFormHelper.getTextLength(custName_editText) == 0)) {
                // The certificate name is required only when the certificate box is ticked.
                globalVariable.showInputErrorWithFocus(til_custName, "欲索取繳費憑證請輸入用電戶名");
                return;
            }
            //申請人姓名不可為空
            if (ApplyFormHelper.getTextLength(name_editText) == 0) {
                globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
                return;
            }
            //申請人格式不符 (中文+英文)
            if (!ApplyFormHelper.isNameValid(name_editText)) {
                globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
                return;
            }

            //聯絡電話必填其一
            if (ApplyFormHelper.getTextLength(phone_editText) == 0 && ApplyFormHelper.getTextLength(mobile_phone_editText) == 0) {
                // At least one of the landline and mobile fields must be filled; each filled field
                // is then format-checked on its own.
                globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, "聯絡方式不可為空");
                return;
            }
            //聯絡電話格式錯誤
            if (!ApplyFormHelper.isPhoneEmpty(phone_editText) && !InputValidator.isPhoneWithExtension(phone_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
                return;
            }
            //行動電話格式不符
            if (ApplyFormHelper.getTextLength(mobile_phone_editText) != 0 && !ApplyFormHelper.isMobileValid(mobile_phone_editText)) {
                globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
                return;
            }

        }

        //QG Event
        sendQGEvent(customNo);
        // Emptied before each send, so the next reply's data replaces the last reply's data
        // instead of merging with it.
        meterInfo.clear();

        if (isLoading) {
            return;
        }
        isLoading = true;
        // The request sends custNo, needPayCert as Y or N, custName taken from the field by
        // putEditText, and readingDate in ROC form.
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("custNo", customNo);
        params.put("needPayCert", payment_record_checkbox.isChecked() ? "Y" : "N");
        ApplyFormHelper.putEditText(custName_editText, params, "custName");
        params.put("readingDate", date_textView.getText().toString());

        new RequestTask().execute("POST", "applyCase/meterInfo", globalVariable.getStringPreference("access_token", this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            globalVariable.logLongString(TAG, "ret:" + ret.toString());
                            // Code 1 goes ahead at once. Code 2 shows the server message first and
                            // goes ahead only after OK. Other codes show an error.
                            switch ((int) ret.get("code")) {
                                case 1:
                                    //ret - get json data
                                    HashMap data = (HashMap) ret.get("data");

                                    String trialData = String.valueOf(data.get("trialData"));
                                    // The cast unboxes ami, so a reply without a boolean ami
                                    // throws, and the catch below reports it as the generic error.
                                    boolean ami = (boolean) data.get("ami");

                                    meterInfo.putAll(data);

                                    if (isGoNext) {
                                        // Step 3 is chosen for an ami meter whose data holds
                                        // trialData. A missing key fails containsKey, and an empty
                                        // string fails the last test; both lead to step 2.
                                        if (ami && data.containsKey("trialData") && (!"".equals(trialData))) {
                                            HashMap trial_data = (HashMap) data.get("trialData");
                                            toTrialStep3Fragment(trial_data);
                                        } else {
                                            toTrialStep2Fragment();
                                        }

                                    }


                                    break;
                                case 2: {
                                    //先顯示訊息，確認後再進入下一步
                                    final AlertDialog alertDialog = new AlertDialog.Builder(PaymentTrialStep1Activity.this, R.style.errorDialog_v2).create();
                                    // This dialog cannot be cancelled, so the flow continues only
                                    // through its OK button.
                                    alertDialog.setCancelable(false);//不可取消
                                    alertDialog.show();
                                    View v_layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                    alertDialog.getWindow().setContentView(v_layout);
                                    TextView msg_textView = (TextView) v_layout.findViewById(R.id.msg_textView);//訊息
                                    msg_textView.setText(ret.get("message").toString());

                                    LinearLayout ok_button = (LinearLayout) v_layout.findViewById(R.id.ok_btn);//確認
                                    ok_button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();

                                            // Repeats the code 1 handling, but runs on the OK tap,
                                            // after the progress dialog has closed and isLoading
                                            // has been reset, and outside the try block.
                                            HashMap data = (HashMap) ret.get("data");

                                            String trialData = String.valueOf(data.get("trialData"));
                                            boolean ami = (boolean) data.get("ami");

                                            meterInfo.putAll(data);

                                            if (isGoNext) {
                                                if (ami && data.containsKey("trialData") && (!"".equals(trialData))) {
                                                    HashMap trial_data = (HashMap) data.get("trialData");
                                                    toTrialStep3Fragment(trial_data);
                                                } else {
                                                    toTrialStep2Fragment();
                                                }
                                            }
                                        }
                                    });
                                    break;
                                }
                                default:
                                    if (ret.containsKey("data") && ret.get("data").toString().contains("redMsg")) {
                                        showRedMsg(ret);
                                    } else {
                                        globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, ret.get("message").toString());
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            globalVariable.logLongString(TAG, Log.getStackTraceString(e));
                            globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Runs for every reply, so the progress dialog closes and a later tap on
                        // next can send again.
                        progress_dialog.dismiss();
                        isLoading = false;
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        // A login timeout also resets isLoading; otherwise every later call to
                        // getMeterInfo would return early.
                        progress_dialog.dismiss();
                        isLoading = false;
                    }
                });
    }

    //QG Event
    public void sendQGEvent(String customNo) {
        // Sends the 搬家結算 event, with the number replaced by an uppercase SHA-1 of the number plus
        // a fixed suffix. The tracker receives the hash rather than the number, and any exception
        // is only logged.
        EventTracker ET = EventTracker.getInstance(this);
        try {
            ET.put("電號", VerificationUtil.doSha1UpperCase(customNo + "SALT_PLACEHOLDER"));
            ET.send("搬家結算");
        } catch (Exception e) {
            globalVariable.logLongString(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Fires for user edits and for setText from show() and handleDecode, and every one of them
        // goes through check_edit.
        check_edit();
    }

    /**
     * Writes today's date as the ROC year followed by a two-digit month and day, joined with no
     * separators, the same form the date picker listener produces.
     */
    private void setReadingDate() {
        //governmental calendar day
        Calendar currentTime = Calendar.getInstance();
        int ad_year, roc_year, month_int, day_int;
        String month_string, day_string;

        ad_year = currentTime.get(Calendar.YEAR);
        // The ROC year is the Gregorian year minus 1911, so a YEAR value of 2020 gives 109.
        roc_year = ad_year - 1911;

        month_int = currentTime.get(Calendar.MONTH);
        // Calendar.MONTH counts from zero, so January (0) becomes 1 and is then padded to 01.
        month_int += 1;
        if (month_int < 10) {
            StringBuilder month_builder = new StringBuilder();
            month_builder.append("0");
            month_builder.append(month_int);
            month_string = month_builder.toString();
        } else {
            StringBuilder month_builder = new StringBuilder();
            month_builder.append(month_int);
            month_builder.append("");
            month_string = month_builder.toString();
        }

        day_int = currentTime.get(Calendar.DATE);
        // Days below 10 are given a leading zero, so the day part stays two characters long.
        if (day_int < 10) {
            day_string = android.support.v4.media.ScreenSnippets.concat("0", day_int);
        } else {
            day_string = android.support.v4.media.ScreenSnippets.concat(day_int, "");
        }

        //set readingDate
        StringBuilder sb3 = new StringBuilder();
        sb3.append(roc_year);
        sb3.append(month_string);
        sb3.append(day_string);
        date_textView.setText(sb3);
    }

    @Override
    public void onResume() {
        // Each time this activity comes to the foreground, finishableActivitiesV is emptied and
        // holds only this activity.
        globalVariable.finishableActivitiesV.clear();
        globalVariable.finishableActivitiesV.add(this);
        super.onResume();
    }

    //電號選擇dialog
    public void show() {
        // Opens the bound-number picker. Its list comes from getSortedElectricList, a search box
        // filters it, the add and edit buttons open ENubmerAddActivity and ENubmerListActivity,
        // and tapping an entry makes it the active number.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v2);
        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("請選擇電號");

        //add button on click active
        FrameLayout add_btn = (FrameLayout) dialog.findViewById(R.id.add_btn);
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PaymentTrialStep1Activity.this, ENubmerAddActivity.class);//綁定電號
                startActivity(intent);

                dialog.dismiss();
            }
        });

        //edit button on click active
        TextView edit_btn = (TextView) dialog.findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PaymentTrialStep1Activity.this, ENubmerListActivity.class));
                dialog.dismiss();

            }
        });

        //close button on click active
        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); //獲取對話方塊目前的值
        // The dialog spans the full width, with its height wrapped to the content.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT
                , WindowManager.LayoutParams.WRAP_CONTENT);

        final ListView number_listView = (ListView) dialog.findViewById(R.id.number_listView);

        final ArrayList newList_only = globalVariable.getSortedElectricList(this);

        //取出綁定清單
        dataList.clear();
        // dataList is refilled in place because the adapter holds this same list; newList_only
        // stays as the unfiltered source for searches.
        dataList.addAll(newList_only);

        final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(PaymentTrialStep1Activity.this, dataList, choosedStatus);
        number_listView.setAdapter(adapter);

        number_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                dialog.dismiss();

                // arg2 indexes dataList, so after a search it selects from the filtered entries.
                Map myMap = (Map) dataList.get(arg2);

                //未重新綁定
                if (android.support.v4.media.ScreenSnippets.textEquals(myMap, "verifiedLevel", "-1")) {
                    // Entries whose verifiedLevel is -1 are refused with a message, and nothing
                    // else changes.
                    globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    return;
                }

                String electricNumber = myMap.get("electricNumber").toString();
                // choosedStatus and the info panel are set before the number field is cleared. The
                // clearing fires check_edit, which skips empty text and so keeps this pick.
                callSetChoosedStatus(PaymentTrialStep1Activity.this,electricNumber);
                callSetCustData(PaymentTrialStep1Activity.this,myMap);
                customNo_editText.setText("");
                ApplyFormHelper.putTextFromMap(myMap, "electricName", custName_editText);

                electricName = myMap.get("electricName").toString();
                custName_editText.setEnabled(false);
                // setChecked does not fire the checkbox's OnClickListener, so the next line shows
                // the name field directly.
                payment_record_checkbox.setChecked(true);
                til_custName.setVisibility(View.VISIBLE);//用電戶名輸入欄顯示


                // Fetches the next reading date for the number that setCustData has just stored in
                // customNo.
                callGetSomeInfo(PaymentTrialStep1Activity.this);//取得數值
            }
        });

        final EditText search_editText = (EditText) dialog.findViewById(R.id.search_editText);
        final TextView search_textView = (TextView) dialog.findViewById(R.id.search_btn);
        final LinearLayout nodata_zone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        nodata_zone.setVisibility(View.GONE);

        search_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty keyword restores the full list. Otherwise an entry is kept if
                // mapValueContains finds the keyword in its address, name, number or nickname.
                String keyword = search_editText.getText().toString();
                if (keyword.equals("")) {
                    dataList.clear();
                    dataList.addAll(newList_only);
                } else {
                    dataList.clear();
                    for (int i = 0; i < newList_only.size(); i++) {
                        String electricAddr = "";
                        String electricName = "";
                        String electricNumber = "";
                        String nickname = "";

                        Map<String, Object> temp_data;
                        temp_data = (Map<String, Object>) newList_only.get(i);

                        if (ApplyFormHelper.mapValueContains(temp_data, "electricAddr", keyword)) {
                            electricAddr = "electricAddr";
                        }
                        if (ApplyFormHelper.mapValueContains(temp_data, "electricName", keyword)) {
                            electricName = "electricName";
                        }
                        if (ApplyFormHelper.mapValueContains(temp_data, "electricNumber", keyword)) {
                            electricNumber = "electricNumber";
                        }
                        if (ApplyFormHelper.mapValueContains(temp_data, "nickname", keyword)) {
                            nickname = "nickname";
                        }

                        if (electricAddr.equals("electricAddr") || electricName.equals("electricName") || electricNumber.equals("electricNumber") || nickname.equals("nickname")) {
                            dataList.add(temp_data);
                        }
                    }
                }
                // The no-data area is shown only when the filter leaves no entries.
                nodata_zone.setVisibility(dataList.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();

                globalVariable.hideKeyboard(search_editText);

            }
        });

        dialog.show();
    }

    //日期選取後設定結算日期
    private DatePickerDialog.OnDateSetListener dateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Formats the picked date the same way as setReadingDate and writes it to date_textView;
        // setMonth counts from zero, hence the +1.
        @Override
        public void onDateSet(DatePicker datePicker, int setYear, int setMonth, int setDay) {
            int ad_year, roc_year, month_int, day_int;
            String month_string, day_string;

            ad_year = setYear;
            roc_year = ad_year - 1911;

            month_int = setMonth;
            month_int += 1;
            if (month_int < 10) {
                StringBuilder month_builder = new StringBuilder();
                month_builder.append("0");
                month_builder.append(month_int);
                month_string = month_builder.toString();
            } else {
                StringBuilder month_builder = new StringBuilder();
                month_builder.append(month_int);
                month_builder.append("");
                month_string = month_builder.toString();
            }

            day_int = setDay;
            if (day_int < 10) {
                day_string = android.support.v4.media.ScreenSnippets.concat("0", day_int);
            } else {
                day_string = android.support.v4.media.ScreenSnippets.concat(day_int, "");
            }

            //set readingDate
            StringBuilder sb3 = new StringBuilder();
            sb3.append(roc_year);
            sb3.append(month_string);
            sb3.append(day_string);
            date_textView.setText(sb3);
        }
    };

    //顯示日期(日曆選擇器)
    private void showDatePicker(String type) {
        // Opens a date picker on today, with today as the latest day that can be picked; the type
        // argument is only stored as the picker's tag.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.add(Calendar.DAY_OF_MONTH, 7);

        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // 目前年
        int mMonth = c.get(Calendar.MONTH); // 目前月
        int mDay = c.get(Calendar.DAY_OF_MONTH);// 目前日

        // 顯示目前日期
        DatePickerDialog dialog = new DatePickerDialog(PaymentTrialStep1Activity.this,
                R.style.calendar_dialog_theme,
                dateOnDateSetListener,
                mYear, mMonth, mDay);

        DatePicker datePicker = dialog.getDatePicker();
        datePicker.setTag(type);

        //限制可選範圍: 最晚為今日
        datePicker.setMaxDate(c.getTimeInMillis());

        // The button colours are set after show, because getButton returns the dialog's buttons
        // only after it has been shown.
        dialog.show();
        dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE)
                .setTextColor(Color.BLACK);
    }

    public void showInfoMsg(String target, String msg) {
        // target must appear in msg; otherwise indexOf returns -1 and setSpan rejects the range.
        int index_from = msg.indexOf(target);
        SpannableStringBuilder ssb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(msg);
        //改變字體顏色
        ssb.setSpan(new ForegroundColorSpan(Color.RED), index_from, index_from + target.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 段落增加項次
        ssb.setSpan(new OrderSpan(1), 0, msg.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//顯示1.
        Spanned formattedText_1 = new SpannableString(ssb);


        //一般狀態辨識訊息AlertDialog
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);//不可取消
        alertDialog.show();
        View v_layout = getLayoutInflater().inflate(R.layout.layout_trial_info_dialog, null);

        TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, v_layout, R.id.msg_textView);//訊息
        msg_textView.setText(formattedText_1);

        TextView msg2_textView = (TextView) v_layout.findViewById(R.id.msg2_textView);//訊息2
        String msg2 = "結算電費須有結算日期之抄表指數，經檢核非屬智慧電表自動抄表戶，倘因故未取得該結算日之電表指數者，建請儘速於今日自行抄表或改以約期抄表等方式辦理。";
        SpannableStringBuilder ssb2 = new SpannableStringBuilder();
        ssb2.append(msg2);

        // 段落增加項次
        ssb2.setSpan(new OrderSpan(2), 0, msg2.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//顯示2.

        TextView msg3_textView = (TextView) ApplyFormHelper.setSpanAndFind(ssb2, msg2_textView, v_layout, R.id.msg3_textView);//訊息3
        String msg3 = "結算金額依抄表日(結算日)之電表指數計算，惟計費期間係參照本公司營業規章規定，顯示自上次抄表日起至本次抄表日前一日止。";

        // 段落增加項次
        SpannableStringBuilder ssb3 = new SpannableStringBuilder();
        ssb3.append(msg3);
        // OrderSpan numbers the three paragraphs 1, 2 and 3 across the three text views of this
        // dialog.
        ssb3.setSpan(new OrderSpan(3), 0, msg3.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//顯示3.

        //改變字體顏色
        int start_point = 21;
        int end_point = 58;
        // Characters 21 up to 58 of msg3 are drawn in text_greenBlue. These offsets depend on the
        // exact text of msg3, and an end past its length makes setSpan throw.
        ssb3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), start_point, end_point,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        LinearLayout ok_button = (LinearLayout) ApplyFormHelper.setSpanAndFind(ssb3, msg3_textView, v_layout, R.id.ok_btn);//確認
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

            }
        });
    }

    /**
     * Shows the server message with its redMsg part in red. The callers use it only when the data
     * text contains redMsg, and that part must occur in the message, or setSpan rejects the -1
     * start.
     */
    public void showRedMsg(Map<String, Object> ret) {
        HashMap data = (HashMap) ret.get("data");
        String red_msg = data.get("redMsg").toString();//紅字訊息
        String msg = ret.get("message").toString();

        int index_from = msg.indexOf(red_msg);

        SpannableStringBuilder ssb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(msg);

        //改變字體顏色
        ssb.setSpan(new ForegroundColorSpan(Color.RED), index_from, index_from + red_msg.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spanned formattedText = new SpannableString(ssb);

        //一般狀態辨識訊息AlertDialog
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);//不可取消
        alertDialog.show();
        View v_layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, v_layout, R.id.msg_textView);//訊息
        msg_textView.setText(formattedText);

        LinearLayout ok_button = (LinearLayout) v_layout.findViewById(R.id.ok_btn);//確認
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    public void handleDecode(String scanResult) {
        // Keeps the text after the last '?'; with no '?', lastIndexOf gives -1, so the whole text
        // is kept.
        String numberString = scanResult.substring(scanResult.lastIndexOf('?') + 1, scanResult.length());

        // Only 64- or 11-character results are accepted; any other length shows 格式錯誤, and its OK
        // button also dismisses the progress dialog.
        if (numberString.length() != 64 &&  numberString.length() != 11) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setMessage("格式錯誤");
            dialog.setPositiveButton(getResources().getString(R.string.correct), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    progress_dialog.dismiss();
                }
            });
            dialog.show();
            return;
        }

        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);//load動畫

        ArrayList customNoList = new ArrayList();
        customNoList.add(numberString);//電號QR code掃描結果
        // The request sends the stored mobile number, the device's Android ID and a customNoList
        // with one element, the scanned text.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey",this,true));//讀取手機號碼
        params.put("deviceId", globalVariable.getAndroidId());//讀取手機辨識碼
        params.put("customNoList", customNoList);

        new RequestTask().execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {
                        try {
                            switch ((int) ret.get("code")) {
                                case 1:
                                    // A data value whose text is null is skipped.
                                    if (!ret.get("data").toString().equals("null")) {
                                        ArrayList electricData = (ArrayList) ret.get("data");
                                        // Only a reply with exactly one entry is used; zero or
                                        // several entries leave the form unchanged.
                                        if(electricData.size()==1) {//only one data, set textview
                                            //get data -> show in cust
                                            Map<String, Object> electricMap = (Map<String, Object>) electricData.get(0);
                                            String eCustomNo = electricMap.get("customNo").toString();
                                            String eName = electricMap.get("name").toString();

                                            // Setting the field runs check_edit; an 11-character
                                            // customNo then becomes the active number and starts
                                            // getSomeInfo.
                                            customNo_editText.setText(eCustomNo);//set edittext -> call check_edit() -> getSomeInfo()

                                        }
                                    }
                                    break;
                                default:
                                    globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, ret.get("message").toString());
                                    break;
                            }
                        } catch (Exception e) {
                            globalVariable.logLongString(TAG,Log.getStackTraceString(e));
                            globalVariable.showSimpleErrorDialog(PaymentTrialStep1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /*
     *******************************************************************************************************************************************************************************************
     * 送電號至下一頁
     *******************************************************************************************************************************************************************************************
     */
    public void toTrialStep2Fragment() {
        // Starts PaymentTrialStep2Activity with the number, contact fields, date, certificate
        // choice and meterInfo; custName is sent only when the certificate box is ticked.
        Bundle bundle = new Bundle();
        bundle.putString("customNo", customNo);
        bundle.putString("applyTel", phone_editText.getText().toString());
        bundle.putString("applyPhone", mobile_phone_editText.getText().toString());
        bundle.putString("applyName", name_editText.getText().toString());
        bundle.putString("applyUserType", "N");//非用戶本人
        bundle.putString("readingDate", date_textView.getText().toString());
        bundle.putString("needPayCert", payment_record_checkbox.isChecked() ? "Y" : "N");
        bundle.putString("custName", payment_record_checkbox.isChecked() ? custName_editText.getText().toString() : "");
        bundle.putSerializable("meterInfo", meterInfo);

        Intent intent = new Intent(PaymentTrialStep1Activity.this, PaymentTrialStep2Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * Starts PaymentTrialStep3Activity with the same fields plus type A and subType A1, a params
     * map built from the form and meterInfo, and a ret map holding trialData under the key data.
     */
    public void toTrialStep3Fragment(HashMap<String, Object> trialData) {
        Bundle bundle = new Bundle();
        bundle.putString("customNo", customNo);
        bundle.putString("applyTel", phone_editText.getText().toString());
        bundle.putString("applyPhone", mobile_phone_editText.getText().toString());
        bundle.putString("applyName", name_editText.getText().toString());
        bundle.putString("applyUserType", "N");//非用戶本人
        bundle.putString("readingDate", date_textView.getText().toString());
        bundle.putString("needPayCert", payment_record_checkbox.isChecked() ? "Y" : "N");
        bundle.putString("custName", payment_record_checkbox.isChecked() ? custName_editText.getText().toString() : "");
        bundle.putString("type", "A");//試算類型
        bundle.putString("subType", "A1");//試算子類型

        HashMap params = new HashMap();
        params.put("customNo", customNo);
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey",this,true));
        // meterInfo must already hold ami; the getMeterInfo reply handler fills meterInfo before
        // calling this method.
        params.put("ami", (boolean)meterInfo.get("ami"));
        params.put("carrierNo", "");
        ApplyFormHelper.copyMapValue(meterInfo,"employerId",params,"employerId");
        ApplyFormHelper.copyMapValue(meterInfo,"countDay",params,"countDay");
        // trialData must contain meter01Num and meter04Num, or toString throws.
        params.put("meter01Num", trialData.get("meter01Num").toString());
        params.put("meter04Num", trialData.get("meter04Num").toString());
        params.put("needPayCert", payment_record_checkbox.isChecked() ? "Y" : "N");
        params.put("custName", payment_record_checkbox.isChecked() ? custName_editText.getText().toString() : "");
        params.put("readingDate", date_textView.getText().toString());

        // ret wraps trialData under the key data and travels in the bundle next to params and
        // meterInfo.
        HashMap ret = new HashMap();//記憶試算資料
        ret.put("data",trialData);//trialData

        bundle.putSerializable("ret", ret);
        bundle.putSerializable("params", params);
        bundle.putSerializable("meterInfo", meterInfo);

        Intent intent = new Intent(PaymentTrialStep1Activity.this, PaymentTrialStep3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
