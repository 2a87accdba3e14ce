/*
 * Runs the first step of a settlement application. The user supplies an electric number by picking
 * it from a stored list, typing it or reading a QR code, then chooses a settlement date and fills
 * in applicant and contact fields. The "next" button validates the form and posts it to
 * applyCase/meterInfo. The reply fills meterInfo and routes the user to step 2, or straight to
 * step 3 when the meter is flagged ami and trial data came back. customNo, selectedIndex,
 * meterInfo and submitting are shared by the click handlers, the text watcher and the network
 * callbacks. onCreate must capture the intent extras before bindViews reads them.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * One instance handles every click by switching on the view id. It is also the TextWatcher, and it
 * is registered only on customNoEditText, so afterTextChanged always means the typed electric
 * number changed.
 */
public class PaymentTrialStep1V3Activity extends BaseActivity implements View.OnClickListener, TextWatcher {
    public static final String TAG = "PaymentTrialStep1V3Activity";

    /**
     * Request codes passed to startActivityForResult and compared again in onActivityResult. The
     * two values must stay distinct or a picked image would be handled as a scan result.
     */
    public static int pickRequestCode = 1001;
    public static int scanRequestCode = 1002;

    public GlobalVariable globalVariable42;
    public Dialog loadingDialog;
    public ImageView backButton;
    public ImageView scanButton;
    public ImageView infoButton;

    public LinearLayout pickerLayout;
    public LinearLayout dateLayout;
    public LinearLayout nextLayout;
    public LinearLayout dataZone;
    public TextView nameTextView;
    public TextView addrTextView;
    public TextView custNoTextView;
    public TextView nicknameTextView;
    public TextView nextReadDateTextView;
    public CheckBox paymentRecordCheckbox;
    public TextView dateTextView;
    public EditText phoneEditText;
    public EditText mobilePhoneEditText;
    public EditText nameEditText;
    public EditText customNoEditText;
    public EditText custNameEditText;

    public TextInputLayout tilName;
    public TextInputLayout tilPhone;
    public TextInputLayout tilMobilePhone;
    public TextInputLayout tilCustName;
    public TextInputLayout tilCustNo;

    public String needPayCertDefault = "Y";
    /**
     * Holds the data map of the last successful applyCase/meterInfo reply. It is cleared at each
     * validated submit and passed to step 2 and step 3. goToStep3 reads "ami", "employerId" and
     * "countDay" from it, so those keys must be present before that call.
     */
    public HashMap meterInfo = new HashMap();
    /**
     * Intent extras taken in onCreate before bindViews runs. A "customNo" entry here preselects
     * the number; the value is null when the activity was started without extras.
     */
    public Bundle savedBundle;

    /**
     * Position in electricList of the chosen stored number. It starts at 0, is set by
     * selectElectricByNumber, and becomes -1 once the user types a number by hand. The checkbox
     * handler, submitTrial and the picker adapter all branch on it.
     */
    public int selectedIndex = 0;
    /**
     * Electric number sent to the server. It is set from the extras, from a picked list entry in
     * showElectricInfo, or from the typed field once that field holds exactly 11 characters.
     */
    public String customNo;
    /**
     * electricList is the cached list read in loadElectricList. displayList backs the picker
     * adapter and is refilled in place by the search button.
     */
    public ArrayList electricList = new ArrayList();
    public ArrayList displayList = new ArrayList();
    /**
     * Name of the picked list entry. Ticking the payment-record checkbox restores it into the
     * locked customer-name field while a list entry is selected.
     */
    public String selectedElectricName = "";

    /**
     * Set to true just before the meterInfo request and reset in both callbacks, so repeated taps
     * on "next" cannot start a second request while one is pending.
     */
    public boolean submitting = false;

    //初始化
    private void  bindViews(){
        // The application object is cast to GlobalVariable. This assignment must come first,
        // because every later step uses globalVariable42 for dialogs, preferences and helpers.
        globalVariable42 = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable42.createProgressDialog(this, loadingDialog);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        scanButton = findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable42.attachTouchListenerRecursive(rootLayout);

        pickerLayout = (LinearLayout) findViewById(R.id.picker_btn);
        dataZone = (LinearLayout) findViewById(R.id.data_zone);
        nameTextView = (TextView) findViewById(R.id.custName_textView);
        addrTextView = (TextView) findViewById(R.id.custAddr_textView);
        custNoTextView = (TextView) findViewById(R.id.custNo_textView);
        nicknameTextView = (TextView) findViewById(R.id.nickname_textView);
        nextReadDateTextView = (TextView) findViewById(R.id.nextReadDate_textView);

        nextLayout = (LinearLayout) findViewById(R.id.next_btn);
        nextLayout.setOnClickListener(this);

        // A caller may pass a preselected number. Without extras, customNo stays null, which
        // loadNextReadDate and submitTrial read as "nothing chosen yet".
        if (savedBundle!=null) {
            customNo = savedBundle.getString("customNo");
        }
        paymentRecordCheckbox = (CheckBox) findViewById(R.id.payment_record_checkbox);
        paymentRecordCheckbox.setOnClickListener(this);

        customNoEditText = (EditText) findViewById(R.id.customNo_editText);
        // customNoEditText is the only view that gets this watcher, so each edit to it, including
        // programmatic setText calls, runs onCustomNoChanged.
        customNoEditText.addTextChangedListener(this);

        dateLayout = (LinearLayout) findViewById(R.id.date_btn);
        dateLayout.setOnClickListener(this);
        dateTextView = (TextView) findViewById(R.id.date_textView);

        phoneEditText = (EditText) findViewById(R.id.phone_editText);
        mobilePhoneEditText = (EditText) findViewById(R.id.mobile_phone_editText);
        custNameEditText = (EditText) findViewById(R.id.custName_editText);
        nameEditText = (EditText) findViewById(R.id.name_editText);

        tilName = (TextInputLayout) findViewById(R.id.til_name);
        tilPhone = (TextInputLayout) findViewById(R.id.til_phone);
        tilMobilePhone = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        tilCustName = (TextInputLayout) findViewById(R.id.til_custName);
        tilCustNo = (TextInputLayout) findViewById(R.id.til_customNo);

        // Clear-text end icons go on four layouts. tilCustNo gets none.
        tilName.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        tilPhone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        tilMobilePhone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        tilCustName.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        // loadElectricList connects the picker button only when the cached list is non-empty.
        // setTodayDate fills a default date, so the date check in submitTrial passes without user
        // action.
        loadElectricList();
        setTodayDate();

        // For an active member, the mobile phone and applicant name are prefilled from stored
        // data, and their clear icons are hidden. The held "memberData" map must contain
        // "username", because its value is converted with toString.
        if(globalVariable42.isActive){

            mobilePhoneEditText.setText(globalVariable42.getEncryptedPreference("mmMyKey",PaymentTrialStep1V3Activity.this, true));

            Map map = (Map) ExtendedDataHolder.getInstance(PaymentTrialStep1V3Activity.this).getExtra("memberData", PaymentTrialStep1V3Activity.this);
            nameEditText.setText(map.get("username").toString());

            //電話號碼和名稱欄位不顯示清除按鈕
            tilName.setEndIconVisible(false);
            tilMobilePhone.setEndIconVisible(false);
        }
    }

    private void loadElectricList(){
        // Reads the cached electric list if one is held. Otherwise the empty list from the field
        // initializer is kept.
        ExtendedDataHolder pref = ExtendedDataHolder.getInstance(PaymentTrialStep1V3Activity.this);

        if (pref.hasExtra("electricList")){
            electricList = (ArrayList) pref.getExtra("electricList", PaymentTrialStep1V3Activity.this);
        }

        // With no stored numbers, the picker button is left without a click listener, so tapping
        // it does nothing and the number must be typed or scanned.
        if (electricList.size() == 0 ){
            return;
        }
        pickerLayout = (LinearLayout) findViewById(R.id.picker_btn);
        pickerLayout.setOnClickListener(this);
    }

    /**
     * Linear scan over electricList with no early exit, so among duplicate numbers the last match
     * wins. If no entry matches, selectedIndex keeps its previous value. Example: entries with
     * numbers A, B, A and a search for A leave selectedIndex at 2.
     */
    private void selectElectricByNumber(String number){
        for(int i = 0; i < electricList.size(); i++) {
            Map map = (Map) electricList.get(i);
            if(map.get("electricNumber").toString().equals(number)) {
                selectedIndex = i;
            }
        }
    }

    /**
     * Reveals the info card and fills it from a list entry. The name, address and number must be
     * non-null because toString is called on them. The nickname goes through String.valueOf, so a
     * null nickname shows as the text "null".
     */
    private void showElectricInfo(Map map){
        dataZone.setVisibility(View.VISIBLE);

        nameTextView.setText(map.get("electricName").toString());
        addrTextView.setText(map.get("electricAddr").toString());
        // The displayed number goes through the barcode formatter. The raw number is kept as the
        // view's tag so it can be read back unformatted.
        custNoTextView.setText(InputValidator.formatBarcode(map.get("electricNumber").toString()));
        custNoTextView.setTag(map.get("electricNumber").toString());
        nicknameTextView.setText(String.valueOf(map.get("nickname")));

        customNo = map.get("electricNumber").toString();
    }

    /**
     * Runs on every edit of the typed number. An empty field changes nothing, so clearing it after
     * a picker choice leaves that choice intact. Any non-empty text cancels the list selection: it
     * hides the card, sets selectedIndex to -1, unlocks and clears the customer name, and unticks
     * the payment-record box.
     */
    private void onCustomNoChanged(){
        if (!customNoEditText.getText().toString().matches("")) {
            nameTextView.setText("請選擇");
            dataZone.setVisibility(View.GONE);
            custNameEditText.setText("");
            custNameEditText.setEnabled(true);
            selectedIndex = -1;

            // Only a length of exactly 11 adopts the text as customNo and fetches the next read
            // date. At any other length customNo keeps its earlier value.
            if (customNoEditText.getText().toString().length() == 11) {
                customNo = customNoEditText.getText().toString();
                loadNextReadDate();
            }

            paymentRecordCheckbox.setChecked(false);
            tilCustName.setVisibility(View.GONE);
        }
    }

    public final void loadNextReadDate() {
        // Skips the request while stored numbers exist and none has been chosen yet: index 0, no
        // customNo. Otherwise it posts customNo and blanks the old date text before the reply
        // arrives.
        if(electricList.size()!=0 && selectedIndex==0 && customNo == null) return;
        loadingDialog.show();

        HashMap params = new HashMap();
        params.put("customNo", customNo);
        nextReadDateTextView.setText("");

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST",
                "applyCase/getSomeInfo",
                globalVariable42.getStringPreference("access_token", this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        int code = 9999;
                        try {
                            PaymentTrialStep1V3Activity.getTag();
                            map.toString();
                            // A missing or non-integer code throws at this cast or at unboxing.
                            // The catch below then shows the generic error instead.
                            code = (Integer) map.get("code");
                            switch (code) {
                                //1 成功
                                case 1:
                                    // On success, data.nextReadDateText is shown. String.valueOf
                                    // shows a missing value as "null" instead of throwing.
                                    HashMap data = (HashMap) map.get("data");
                                    String nextReadDate = String.valueOf(data.get("nextReadDateText"));
                                    nextReadDateTextView.setText(nextReadDate);
                                    break;
                                default:
                                    // The data value is checked as text for "redMsg" before
                                    // showRedMessageDialog, which casts data to a HashMap and
                                    // reads that key. Other failures show the plain server
                                    // message.
                                    if(map.containsKey("data") && map.get("data").toString().contains("redMsg")) {
                                        showRedMessageDialog(map);
                                    } else {
                                        globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, map.get("message").toString() );
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            PaymentTrialStep1V3Activity.getTag();
                            Log.getStackTraceString(e);
                            globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // The loading dialog is dismissed after success, after a server error and
                        // after an exception alike. loginTimeOut below only dismisses it.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        loadingDialog.dismiss();
                    }
        });
    }

    /**
     * Builds a seven-character date from today: the year minus 1911, the month shifted from
     * Calendar's zero-based value, and a zero-padded month and day. Example: 5 March 2024 gives
     * year 113, month index 2 becomes "03", day "05", so the text is "1130305". The year part is
     * not padded.
     */
    public final void setTodayDate(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int twYear = year - 1911;
        month = month+1;
        String twMonth =(month<10) ? "0"+month : month+"";
        String twDay = (day<10) ? "0"+day : day+"";
        String date = twYear + twMonth + twDay;

        dateTextView.setText(date);
    }

    /**
     * Accepts raw scanner text or a decoded image string. Everything up to and including the last
     * '?' is dropped, so text of the form prefix?payload keeps only payload. The remainder must be
     * 64 or 11 characters long, or a format error is shown and no request is sent.
     */
    public void queryByQrValue(String qrContents) {

        //從網址取出其實際編碼內容
        int lastIndex = qrContents.lastIndexOf('?');
        if (lastIndex != -1) {
            int strlen = qrContents.length();
            qrContents = qrContents.substring(lastIndex + 1, strlen);
        }

        //判斷編碼內容規則
        if (qrContents.length() != 64 && qrContents.length() != 11 ) {
            new AlertDialog.Builder(PaymentTrialStep1V3Activity.this)
                    .setTitle(getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage("格式錯誤")
                    .setPositiveButton(getResources().getString(R.string.correct), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The loading dialog has not been shown yet on this path. Dismissing
                            // it here just keeps the dialog state consistent.
                            loadingDialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        loadingDialog.show();

        // The request carries the stored phone number, the device id and a one-element list
        // holding the scanned value.
        HashMap params = new HashMap();
        List<String> customNumberList = new ArrayList();
        customNumberList.add(qrContents);
        params.put("phoneNo", globalVariable42.getEncryptedPreference("mmMyKey", PaymentTrialStep1V3Activity.this, true));
        params.put("deviceId", globalVariable42.getAndroidId());
        params.put("customNoList", customNumberList);

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "api/mybill/multi/cust/list",
                globalVariable42.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try {
                            int code = (Integer) result.get("code");
                            if (code == 1) {
                                // Nothing is filled when the data value prints as "null". A reply
                                // with zero or several entries is also ignored, without any
                                // message.
                                if(!result.get("data").toString().equals("null")) {
                                    ArrayList customNoList = (ArrayList) result.get("data");
                                    if(customNoList.size()==1) {
                                        String customNo = ((Map) customNoList.get(0)).get("customNo").toString();
                                        String customName = ((Map) customNoList.get(0)).get("name").toString();

                                        // Writing the number into the text field fires
                                        // afterTextChanged. An 11-character number therefore also
                                        // sets customNo, cancels any list choice and loads the
                                        // next read date through onCustomNoChanged.
                                        customNoEditText.setText(customNo);
                                    }
                                }
                            } else {
                                globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            PaymentTrialStep1V3Activity.getTag();
                            Log.getStackTraceString(e);
                            globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map error) {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Builds a centred dialog 40dp narrower than the screen, offering a camera scan or a QR read
     * from a gallery image. The camera choice opens ScanV3Activity with type "return" under
     * scanRequestCode, or asks for camera permission with request code 1. Picking an image needs
     * read permission, requested with code 2.
     */
    private void showPhotoDialog(String type) {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        int displayW = GlobalVariable.getDisplayWidth(this);
        int dialogW = displayW - globalVariable42.dpToPx(this, 40.0F);
        int dialogH = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(dialogW, dialogH);

        FrameLayout photoBtn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
        FrameLayout photoBtn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
        FrameLayout cancelbutton = (FrameLayout) dialog.findViewById(R.id.cancel_button);

        TextView photo1TextView = (TextView) dialog.findViewById(R.id.photo1_text);
        photo1TextView.setText("直接掃瞄");
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        title3TextView.setText("QrCode識別");

        photoBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (globalVariable42.hasCameraPermission()) {
                    startActivityForResult(new Intent(PaymentTrialStep1V3Activity.this, ScanV3Activity.class)
                            .putExtra("type","return"),scanRequestCode);
                } else {
                    ActivityCompat.requestPermissions(PaymentTrialStep1V3Activity.this,
                            new String[]{ Manifest.permission.CAMERA }, 1);
                }
            }
        });

        photoBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (globalVariable42.hasStoragePermission()) {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    PackageManager packageManager = getPackageManager();
                    Intent test = new Intent(Intent.ACTION_PICK, uri);
                    test.setType("image/*");
                    // The pick intent is resolved first. When no app can handle ACTION_PICK for
                    // images, nothing is launched and no message appears.
                    List<ResolveInfo> list = packageManager.queryIntentActivities(test,
                            PackageManager.GET_ACTIVITIES);
                    if (list.size() > 0) {
                        Intent intent = new Intent(Intent.ACTION_PICK, uri);
                        intent.setType("image/*");
                        Intent wrapperIntent = Intent.createChooser(intent, "選取照片");
                        startActivityForResult(wrapperIntent, pickRequestCode);
                    }
                } else {
                    // From API 33 on, image access needs READ_MEDIA_IMAGES. Earlier versions use
                    // READ_EXTERNAL_STORAGE.
                    String permission = Build.VERSION.SDK_INT >= 33 ?
                            Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(PaymentTrialStep1V3Activity.this,
                            new String[]{permission}, 2);
                }
            }
        });
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The camera button is hidden after the dialog is shown when the device reports no camera
        // feature, leaving only the gallery choice.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            photoBtn1.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the stored numbers in a searchable list dialog. The add and edit buttons open other
     * screens and close the dialog. The adapter receives selectedIndex so it can mark the current
     * entry.
     */
    public void showElectricPicker(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v3);
        LinearLayout rootLayout = (LinearLayout) dialog.findViewById(R.id.root_layout);
        globalVariable42.attachTouchListenerRecursive(rootLayout);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("請選擇電號");

        FrameLayout addBtn = (FrameLayout) dialog.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PaymentTrialStep1V3Activity.this, ENubmerAddV3Activity.class));
                dialog.dismiss();
            }
        });

        TextView editBtn = (TextView) dialog.findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PaymentTrialStep1V3Activity.this, ENubmerListV3Activity.class));
                dialog.dismiss();
            }
        });

        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        int dialogW = FrameLayout.LayoutParams.MATCH_PARENT;
        int dialogH = FrameLayout.LayoutParams.WRAP_CONTENT;
        window.setLayout(dialogW, dialogH);

        ListView listView = (ListView) dialog.findViewById(R.id.number_listView);

        final ArrayList allDataList = globalVariable42.getSortedElectricList(this);

        // displayList is refilled from the sorted list each time the picker opens, so a filter
        // from an earlier search does not carry over.
        displayList.clear();
        displayList.addAll(allDataList);

        MyENumberDialogAdapter mAdapter = new MyENumberDialogAdapter(this, displayList, selectedIndex);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                dialog.dismiss();

                // The click position indexes displayList, which may be filtered, so the map is the
                // row the user actually sees.
                Map map = (Map) displayList.get(index);
                String verifiedLevel = map.get("verifiedLevel").toString(); //-1為同電號不同電戶名狀態
                // A verifiedLevel of "-1" blocks the choice with a message, and the form keeps its
                // previous state.
                if("-1".equals(verifiedLevel)){
                    globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this,"此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    return;
                }

                String number = map.get("electricNumber").toString();
                // selectedIndex is found by number in electricList instead of taking the row
                // position. displayList is sorted and filtered, so its positions do not match
                // electricList.
                selectElectricNumber(PaymentTrialStep1V3Activity.this, number);
                showElectricInfoFor(PaymentTrialStep1V3Activity.this, map);

                // The typed field is cleared before the locked name and ticked checkbox are set.
                // onCustomNoChanged ignores empty text, so this clear does not undo the list
                // choice that follows.
                customNoEditText.setText("");

                custNameEditText.setText(map.get("electricName").toString());
                selectedElectricName = map.get("electricName").toString();
                custNameEditText.setEnabled(false);
                paymentRecordCheckbox.setChecked(true);
                tilCustName.setVisibility(View.VISIBLE);
                reloadNextReadDate(PaymentTrialStep1V3Activity.this);
            }

        });

        final EditText searchEditText = (EditText) dialog.findViewById(R.id.search_editText);

        LinearLayout nodataZone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        nodataZone.setVisibility(View.GONE);

        TextView searchBtn = (TextView) dialog.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String searchText = searchEditText.getText().toString();

                // An empty query restores the full list. Otherwise a row is kept when its address,
                // name, number or nickname contains the query as a case-sensitive substring. All
                // four values must be non-null. Example: the query "12" keeps a row whose number
                // contains "12" even if its other fields do not.
                if (searchText.equals("")) {
                    displayList.clear();
                    displayList.addAll(allDataList);

                } else {
                    displayList.clear();

                    for (int i = 0; i < allDataList.size() ; i++){

                        Map map = (Map) allDataList.get(i);
                        boolean a = map.get("electricAddr").toString().contains(searchText);
                        boolean b = map.get("electricName").toString().contains(searchText);
                        boolean c = map.get("electricNumber").toString().contains(searchText);
                        boolean d = map.get("nickname").toString().contains(searchText);
                        if ( a|| b || c || d) {
                            displayList.add(map);
                        }
                    }
                }
                // displayList is changed in place, so the adapter is notified instead of being
                // rebuilt. The no-data zone appears only when the filter matched nothing.
                nodataZone.setVisibility((displayList.size()==0)? View.VISIBLE : View.GONE);
                mAdapter.notifyDataSetChanged();

                globalVariable42.hideKeyboard(searchEditText);
            }
        });

        dialog.show();
    }

    public final void showDatePicker(String type){
        Calendar microCalendar = Calendar.getInstance();
        microCalendar.add(Calendar.DAY_OF_MONTH, 7);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The picker opens on today. The maximum date is also today, so a future settlement date
        // cannot be chosen. The type argument is stored as the picker's tag.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.calendar_dialog_theme_v3, dateSetListener, year, month, day);
        datePickerDialog.getDatePicker().setTag(type);
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        datePickerDialog.show();
        // 將按鈕文字改為黑色
        datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(0xFF000000);
        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(0xFF000000);
    }

    /**
     * Formats the chosen date the same way as setTodayDate. The picker also passes a zero-based
     * month, for example year 2023, month 11, day 9 becomes "1121209".
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            int twYear = year - 1911;
            month = month+1;
            String twMonth =(month<10) ? "0"+month : month+"";
            String twDay = (day<10) ? "0"+day : day+"";
            String date = twYear + twMonth + twDay;

            dateTextView.setText(date);
        }
    };

    /**
     * Builds the info dialog out of four paragraphs, each marked with OrderSpan 1 to 4. In
     * the first paragraph, word is coloured red wherever it first appears in message.
     */
    public void showTrialInfoDialog(String word, String message){
        // word must occur in message. Otherwise indexOf returns -1 and setSpan rejects the
        // negative start.
        int start = message.indexOf(word);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(message);
        ssb.setSpan(new ForegroundColorSpan(0xFFFF0000), start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new OrderSpan(1), 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString spanText = new SpannableString(ssb);

        // The dialog is shown before its window content is replaced, so its own layout is already
        // in place when the custom layout is installed. Because it is not cancelable, only the OK
        // button closes it.
        AlertDialog errorAlertDialog =
                new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        errorAlertDialog.setCancelable(false);
        errorAlertDialog.show();
        View dialogView = getLayoutInflater().inflate(R.layout.layout_trial_info_dialog_v3, null);
        errorAlertDialog.getWindow().setContentView(dialogView);

        // Set up the message
        TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
        msgTextView.setText(spanText);

        // Set up the message 2
        TextView msg2TextView = (TextView) dialogView.findViewById(R.id.msg2_textView);
        // The second paragraph is plain text with only the ordering span attached.
        message = "結算電費須有結算日期之抄表指數，經檢核非屬智慧電表自動抄表戶，倘因故未取得該結算日之電表指數者，建請儘速於今日自行抄表或改以約期抄表等方式辦理。";
        OrderSpan note2Span = new OrderSpan(2);
        ssb = new SpannableStringBuilder();
        ssb.append(message);
        ssb.setSpan(note2Span, 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString spanText2 = new SpannableString(ssb);
        msg2TextView.setText(spanText2);

        // Set up the message 3
        TextView msg3TextView = (TextView) dialogView.findViewById(R.id.msg3_textView);
        message ="結算金額依抄表日(結算日)之電表指數計算，惟計費期間係參照本公司營業規章規定，顯示自上次抄表日起至本次抄表日前一日止。";
        OrderSpan note3Span = new OrderSpan(3);
        ssb = new SpannableStringBuilder();
        ssb.append(message);
        ssb.setSpan(note3Span, 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The green colour covers a fixed range: 37 characters starting at offset 21 of the third
        // paragraph. Any edit to that text must keep the range inside the string, or setSpan
        // throws.
        start = 21;
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)),
                start, start + 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spanText3 = new SpannableString(ssb);
        msg3TextView.setText(spanText3);

        // Set up the message 4
        TextView msg4TextView = (TextView) dialogView.findViewById(R.id.msg4_textView);
        message = "同一電號每月提供申辦2次搬家結算案件。";
        OrderSpan note4Span = new OrderSpan(4);
        ssb = new SpannableStringBuilder();
        ssb.append(message);
        ssb.setSpan(note4Span, 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString spanText4 = new SpannableString(ssb);
        msg4TextView.setText(spanText4);

        // Set up the OK button
        LinearLayout okButton = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
        // The OK button is the only way to close this non-cancelable dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorAlertDialog.dismiss();
            }
        });
    }

    /**
     * Expects data to be a HashMap holding "redMsg", and redMsg to appear inside message. Its
     * first occurrence is coloured red and the whole message is shown in the custom error layout.
     */
    public void showRedMessageDialog(Map map){
        String redMsg = ((HashMap)map.get("data")).get("redMsg").toString();
        String message = map.get("message").toString();
        int start = message.indexOf(redMsg);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(message);
        ssb.setSpan(new ForegroundColorSpan(0xFFFF0000), start, start + redMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spanText = new SpannableString(ssb);

        AlertDialog errorAlertDialog =
                new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        errorAlertDialog.setCancelable(false);
        errorAlertDialog.show();
        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        errorAlertDialog.getWindow().setContentView(dialogView);

        // Set up the message
        TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
        msgTextView.setText(spanText);

        // Set up the OK button
        LinearLayout okButton = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorAlertDialog.dismiss();
            }
        });
    }

    /**
     * Passes the form values to step 2. applyUserType is always "N". custName is sent only when
     * the payment-record box is ticked and is otherwise an empty string. meterInfo goes along as a
     * serializable map.
     */
    public void goToStep2(){
        Bundle bundle = new Bundle();
        bundle.putString("customNo", customNo);
        bundle.putString("applyTel", phoneEditText.getText().toString());
        bundle.putString("applyPhone", mobilePhoneEditText.getText().toString());
        bundle.putString("applyName", nameEditText.getText().toString());
        bundle.putString("applyUserType", "N");
        bundle.putString("readingDate", dateTextView.getText().toString());
        bundle.putString("needPayCert", (paymentRecordCheckbox.isChecked()) ? "Y" : "N");
        bundle.putString("custName", (paymentRecordCheckbox.isChecked()) ? custNameEditText.getText().toString() : "");

        bundle.putSerializable("meterInfo", meterInfo);

        Intent nextIntent = new Intent(PaymentTrialStep1V3Activity.this, PaymentTrialStep2V3Activity.class);
        nextIntent.putExtras(bundle);
        startActivity(nextIntent);
    }

    /**
     * Skips step 2 by building, for step 3, the same bundle plus type "A" and subType "A1". It
     * also builds the request parameters that step 3 receives. The trial data is wrapped under
     * "data" in ret.
     */
    public void goToStep3(HashMap trialData){
        Bundle bundle = new Bundle();
        bundle.putString("customNo", customNo);
        bundle.putString("applyTel", phoneEditText.getText().toString());
        bundle.putString("applyPhone", mobilePhoneEditText.getText().toString());
        bundle.putString("applyName", nameEditText.getText().toString());
        bundle.putString("applyUserType", "N");
        bundle.putString("readingDate", dateTextView.getText().toString());
        bundle.putString("needPayCert", (paymentRecordCheckbox.isChecked()) ? "Y" : "N");
        bundle.putString("custName", (paymentRecordCheckbox.isChecked()) ? custNameEditText.getText().toString() : "");
        bundle.putString("type", "A");
        bundle.putString("subType", "A1");

        HashMap params = new HashMap();
        params.put("customNo", customNo);
        params.put("phoneNo", globalVariable42.getEncryptedPreference("mmMyKey", PaymentTrialStep1V3Activity.this, true));
        // The ami entry in meterInfo must be a Boolean. A missing entry fails the unboxing cast.
        // employerId, countDay, meter01Num and meter04Num must also be non-null, because they are
        // converted with toString.
        boolean ami = (boolean) meterInfo.get("ami");
        params.put("ami", ami);
        params.put("carrierNo", "");
        params.put("employerId", meterInfo.get("employerId").toString());
        params.put("countDay", meterInfo.get("countDay").toString());
        params.put("meter01Num", trialData.get("meter01Num").toString());
        params.put("meter04Num", trialData.get("meter04Num").toString());
        params.put("needPayCert", (paymentRecordCheckbox.isChecked()) ? "Y" : "N");
        params.put("custName", (paymentRecordCheckbox.isChecked()) ? custNameEditText.getText().toString() : "");
        params.put("readingDate", dateTextView.getText().toString());

        HashMap ret = new HashMap();
        ret.put("data", trialData);

        bundle.putSerializable("ret", ret);
        bundle.putSerializable("params", params);
        bundle.putSerializable("meterInfo", meterInfo);

        Intent nextIntent = new Intent(PaymentTrialStep1V3Activity.this, PaymentTrialStep3V3Activity.class);
        nextIntent.putExtras(bundle);
        startActivity(nextIntent);
    }

    // Overrides method
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Fires for user typing and also for the programmatic setText calls in queryByQrValue and the
     * picker, so every change goes through the same reset logic.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        onCustomNoChanged();
    }

    /**
     * Only RESULT_OK results under the two request codes are handled. A cancelled pick or scan
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickRequestCode) {
            if (resultCode == RESULT_OK) {
                //使用 getData() 從 data 物件取得圖片的路徑
                Uri uri = data.getData();
                if (null != uri) {
                    //從本機取得圖檔內容 並取得圖檔寬度
                    Bitmap savedBitmap = ImageTool.getBitmapByViewSize(UriTool.getFilesFromUris(PaymentTrialStep1V3Activity.this, new Uri[] {uri}, true)[0].getPath(), 512, 512);
                    int imgWidth = savedBitmap.getWidth();
                    //從圖檔取得qrcode內容
                    String qrContents = InputValidator.decodeQrCode(savedBitmap);

                    if(qrContents != null) {
                        queryByQrValue(qrContents);
                    } else {
                        //圖片無法識別
                        globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, "無法識別");
                    }
                }
            }

        } else if (requestCode == scanRequestCode) {
            if (resultCode == RESULT_OK) {
                // The scanner returns its text in the "rawResult" extra, which then takes the same
                // path as a decoded image.
                Bundle bundle = data.getExtras();
                String qrContents = bundle.getString("rawResult");
                queryByQrValue(qrContents);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.scan_btn:
                showPhotoDialog("");
                break;
            case R.id.picker_btn:
                showElectricPicker();
                break;
            case R.id.info_btn:
                // The first argument is a substring of the second, so showTrialInfoDialog finds it
                // and colours it red.
                showTrialInfoDialog("結算日期需介於上次抄表日至下次抄表日之間，結算繳費屬預繳費用，入帳後將於新電費帳單中抵扣",
                        "本項服務提供民眾視需要提前結算電費之功能，結算日期需介於上次抄表日至下次抄表日之間，結算繳費屬預繳費用，入帳後將於新電費帳單中抵扣，倘結算時有電費帳單未繳，須一併繳付。");
                break;
            case R.id.payment_record_checkbox:
                // Ticking the box shows the customer-name field and unticking hides it. With a
                // typed number (selectedIndex -1) the name is cleared and editable. With a list
                // entry it is locked to that entry's name.
                Boolean isOn = ((CheckBox)view).isChecked();
                tilCustName.setVisibility((isOn) ?  View.VISIBLE : View.GONE);
                if(selectedIndex==-1){
                    custNameEditText.setEnabled(true);
                    custNameEditText.setText("");
                } else {
                    custNameEditText.setEnabled(false);
                    custNameEditText.setText(selectedElectricName);
                }

                break;
            case R.id.date_btn:
                showDatePicker("");
                break;
            case R.id.next_btn:
                // The next button always validates the contact fields and navigates, because
                // ifGoto is true.
                submitTrial(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_step1_v3);
        // The extras must be stored before bindViews, because bindViews reads customNo from
        // savedBundle.
        savedBundle = getIntent().getExtras();

        bindViews();

        // Logging runs after bindViews because globalVariable42 is assigned there.
        globalVariable42.logFunctionEvent(this, "Y", "搬家結算", "搬家結算-首頁");
    }

    @Override
    public void onResume() {
        // After each resume the finishable list holds only this activity.
        globalVariable42.finishableActivitiesV.clear();
        globalVariable42.finishableActivitiesV.add(this);
        super.onResume();
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its message. Later checks
     * are skipped. With ifGoto false, the contact checks and the navigation are skipped, but
     * meterInfo is still fetched and filled.
     */
    public final void submitTrial(boolean ifGoto) {
        // Stored numbers exist but none was picked and none came from the extras.
        if(electricList.size()!=0 && selectedIndex==0 && customNo == null) {
            globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, "請選擇電號");
            return;
        }

        // For a typed number the length must be exactly 11. Example: an empty field reports that
        // the number cannot be empty, while 10 characters report a format error.
        if(selectedIndex == -1 && customNoEditText.getText().toString().length() != 11) {
            globalVariable42.showInputErrorWithFocus(
                    tilCustNo, (customNoEditText.getText().toString().length()==0) ? "電號不可為空" : "電號格式錯誤" );
            return;
        }
        if(dateTextView.getText().toString().equals("")) {
            globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, "請選擇結算日期");
            return;
        }

        if (ifGoto) {
            // A ticked payment-record box needs a customer name.
            if(paymentRecordCheckbox.isChecked() && custNameEditText.getText().toString().length() == 0) {
                globalVariable42.showInputErrorWithFocus(tilCustName, "欲索取繳費憑證請輸入用電戶名" );
                return;
            }

            if(nameEditText.getText().toString().length() == 0) {
                globalVariable42.showInputErrorWithFocus(tilName, "申請人姓名不可為空" );
                return;
            }
            if(!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
                globalVariable42.showInputErrorWithFocus(tilName, "申請人姓名需為中英文字" );
                return;
            }

            // At least one of the two phone fields is required. Each filled field is then checked
            // against its own format, and an empty one is not checked.
            if(phoneEditText.getText().toString().length() == 0 && mobilePhoneEditText.getText().toString().length() == 0) {
                globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, "聯絡方式不可為空");
                return;
            }

            if (!TextUtils.isEmpty(phoneEditText.getText().toString())
                    && !InputValidator.isPhoneWithExtension(phoneEditText.getText().toString())) {
                globalVariable42.showInputErrorWithFocus(tilPhone, "聯絡電話格式錯誤" );
                return;
            }

            if(mobilePhoneEditText.getText().toString().length()!=0 && !InputValidator.isMobileNumber(mobilePhoneEditText.getText().toString())) {
                globalVariable42.showInputErrorWithFocus(tilMobilePhone, "行動電話格式錯誤" );
                return;
            }
        }
        // Old meter data is dropped before the new request is sent.
        meterInfo.clear(); //清除舊值
        // A request already in flight ends this call without sending another. The flag is cleared
        // in both callbacks.
        if (submitting) {
            return;
        }
        submitting = true;
        loadingDialog.show();

        HashMap params = new HashMap();
        params.put("custNo", customNo);
        params.put("needPayCert", (paymentRecordCheckbox.isChecked()) ? "Y" : "N");
        params.put("custName", custNameEditText.getText().toString());
        params.put("readingDate", dateTextView.getText().toString());

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST",
                "applyCase/meterInfo",
                globalVariable42.getStringPreference("access_token",this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        int code = 9999;
                        try {
                            PaymentTrialStep1V3Activity.getTag();
                            map.toString();
                            code = (Integer) map.get("code");
                            switch (code) {
                                // 1 成功
                                case 1:
                                    HashMap data = (HashMap) map.get("data");
                                    String trialData = String.valueOf(data.get("trialData"));
                                    boolean ami = (boolean) data.get("ami");
                                    PaymentTrialStep1V3Activity.getTag();
                                    PaymentTrialStep1V3Activity.getTag();
                                    meterInfo.putAll(data);

                                    if (ifGoto) {
                                        if(ami && data.containsKey("trialData") && !"".equals(trialData)) {
                                            HashMap trialMap = (HashMap) data.get("trialData");
                                            goToStep3(trialMap);
                                        } else {
                                            goToStep2();
                                        }
                                    }
                                    break;
                                // Code 2 shows the server message in a non-cancelable dialog. The
                                // same storing and routing as code 1 runs only after the user taps
                                // OK.
                                case 2:
                                    AlertDialog errorAlertDialog =
                                            new AlertDialog.Builder(PaymentTrialStep1V3Activity.this, R.style.errorDialog_v2).create();
                                    errorAlertDialog.setCancelable(false);
                                    errorAlertDialog.show();
                                    View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                    errorAlertDialog.getWindow().setContentView(dialogView);

                                    // Set up the message
                                    TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
                                    msgTextView.setText(map.get("message").toString());

                                    // Set up the OK button
                                    LinearLayout okButton = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            errorAlertDialog.dismiss();

                                            HashMap data = (HashMap) map.get("data");
                                            String trialData = String.valueOf(data.get("trialData"));
                                            boolean ami = (boolean) data.get("ami");
                                            PaymentTrialStep1V3Activity.getTag();
                                            PaymentTrialStep1V3Activity.getTag();
                                            meterInfo.putAll(data);

                                            if (ifGoto) {
                                                if(ami && data.containsKey("trialData") && !"".equals(trialData)) {
                                                    HashMap trialMap = (HashMap) data.get("trialData");
                                                    goToStep3(trialMap);
                                                } else {
                                                    goToStep2();
                                                }
                                            }
                                        }
                                    });
                                    break;
                                default:
                                    // Other codes show a red-highlight dialog when the data text
                                    // mentions "redMsg", or else the plain server message.
                                    if(map.containsKey("data") && map.get("data").toString().contains("redMsg")) {
                                        showRedMessageDialog(map);
                                    } else {
                                        globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, map.get("message").toString() );
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            PaymentTrialStep1V3Activity.getTag();
                            Log.getStackTraceString(e);
                            globalVariable42.showSimpleErrorDialog(PaymentTrialStep1V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // The loading dialog and the submitting flag are reset after every reply
                        // path, including exceptions, so the button works again. loginTimeOut
                        // resets both as well.
                        loadingDialog.dismiss();
                        submitting = false;
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        loadingDialog.dismiss();
                        submitting = false;
                    }
                });
    }

    /**
     * Static accessors for the request codes and the log tag.
     */
    public static int getPickRequestCode() {
        return pickRequestCode;
    }

    public static int getScanRequestCode() {
        return scanRequestCode;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Static wrappers that forward to the private instance methods. The picker's item listener
     * calls them with this activity.
     */
    public static void selectElectricNumber(PaymentTrialStep1V3Activity activity, String number) {
        activity.selectElectricByNumber(number);
    }

    public static void showElectricInfoFor(PaymentTrialStep1V3Activity activity, Map map) {
        activity.showElectricInfo(map);
    }

    public static void reloadNextReadDate(PaymentTrialStep1V3Activity activity) {
        activity.loadNextReadDate();
    }

}
