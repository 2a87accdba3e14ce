/*
 * Provides a quick screen where the user either binds an electricity customer number to their
 * account or jumps straight to payment by typing, scanning or picking a QR image of a bill.
 * onCreate builds the views, and onResume reloads memberData from ExtendedDataHolder, which
 * addElectricNumber later reads. The add path goes through validateInput to addElectricNumber,
 * which posts to the server and appends the returned record to the cached "electricList". The
 * send, camera-scan and image-pick paths all end in queryBillByCustomNo, which checks the number
 * and opens PaymentV3Activity when the server reports a payable bill.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * One listener serves the back, scan, add and send buttons, and onClick routes each tap by view
 * id.
 */
public class PaymentV3QuickActivity extends BaseActivity implements OnClickListener {
    public static final String TAG = "PaymentV3QuickActivity";
    public Dialog loadingDialog;
    /**
     * This is the request code for the gallery chooser; onActivityResult handles a result only
     * when its request code equals this value.
     */
    public static int PICK_IMAGE_REQUEST_CODE = 1001;
    public GlobalVariable globalVariable;
    public ImageView backBtn;
    public ImageView scanBtn;

    /**
     * Reloaded on every onResume; addElectricNumber needs its "idNumber" entry, so an add can only
     * run after onResume has filled it.
     */
    public Map memberData;
    public EditText customNoEditText;
    public EditText nameEditText;
    public EditText nicknameEditText;
    public TextInputLayout customNoLayout;
    public TextInputLayout nameLayout;
    public TextInputLayout nicknameLayout;
    public LinearLayout addBtn;
    public ExtendedDataHolder prefs;
    public LinearLayout sendBtn;

    /**
     * Checks run in a fixed order: empty number, empty name, name characters, nickname characters.
     * The first failure puts its message on that field's layout and stops. addElectricNumber runs
     * only when all four pass. matches("") is true only for an empty string, so whitespace counts
     * as filled.
     */
    private void validateInput() {
        if (customNoEditText.getText().toString().matches("")) {
            this.globalVariable.showInputErrorWithFocus(this.customNoLayout, "電號不得為空白");
        } else if (this.nameEditText.getText().toString().matches("")) {
            this.globalVariable.showInputErrorWithFocus(this.nameLayout, "戶名不得為空白");
        } else if (!InputValidator.isLetterOrChinese(this.nameEditText.getText().toString())) {
            this.globalVariable.showInputErrorWithFocus(this.nameLayout, "戶名需為中英文字");
        } else if (!InputValidator.isAlnumOrChinese(this.nicknameEditText.getText().toString())) {
            this.globalVariable.showInputErrorWithFocus(this.nicknameLayout, "如有多筆電號時，可方便識別，僅限輸入中(英)文與數字");
        } else {
            addElectricNumber();
        }
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     * onResume also relies on the prefs set here.
     */
    private void initViews() {
        // The application object is cast to GlobalVariable, and the dialog, touch and error
        // helpers below all come from it.
        this.globalVariable = (GlobalVariable) getApplicationContext();
        this.loadingDialog = this.globalVariable.createProgressDialog(this, this.loadingDialog);
        this.prefs = ExtendedDataHolder.getInstance(this);
        globalVariable.attachTouchListenerRecursive((LinearLayout) findViewById(R.id.root_layout));
        this.backBtn = (ImageView) findViewById(R.id.back_btn);
        this.backBtn.setOnClickListener(this);
        this.scanBtn =  (ImageView) findViewById(R.id.scan_btn);
        // The scan icon is made visible at runtime, so the layout may hide it by default.
        this.scanBtn.setVisibility(View.VISIBLE);
        this.scanBtn.setOnClickListener(this);
        this.customNoEditText = (EditText) findViewById(R.id.customNo_editText);
        this.nameEditText = (EditText) findViewById(R.id.name_editText);
        this.nicknameEditText = (EditText) findViewById(R.id.nickname_editText);
        this.customNoLayout = (TextInputLayout) findViewById(R.id.til_customNo);
        this.nameLayout = (TextInputLayout) findViewById(R.id.til_name);
        this.nicknameLayout = (TextInputLayout) findViewById(R.id.til_nickname);
        this.addBtn = (LinearLayout) findViewById(R.id.add_btn);
        addBtn.setOnClickListener(this);
        this.sendBtn = (LinearLayout) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
    }

    /**
     * Shows the loading dialog first, and every response path dismisses it. The new binding is
     * sent with fixed billPrint "true" and engBill "false" values, plus the member's idNumber.
     */
    private void addElectricNumber() {
        this.loadingDialog.show();
        Map params = new HashMap();
        params.put("electricNumber", this.customNoEditText.getText().toString());
        params.put("electricName", this.nameEditText.getText().toString());
        params.put("nickname", this.nicknameEditText.getText().toString());
        // Throws if memberData or its "idNumber" entry is null, which happens before any request
        // is sent.
        params.put("idNumber", this.memberData.get("idNumber").toString());
        params.put("billPrint", "true");
        params.put("engBill", "false");
        new RequestTask().execute("POST", "member/electric/v2/add", this.globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            public void onPostExecute(Map result) {
                try {
                    ExtendedDataHolder prefs = ExtendedDataHolder.getInstance(PaymentV3QuickActivity.this);
                    HashMap electricData;
                    AlertDialog warningDialog;
                    // Code 1 and code 2 both count as a successful bind and cache the returned
                    // data. Code 1 closes the screen at once; code 2 first shows the server
                    // message and closes only when OK is tapped.
                    switch ((Integer) result.get("code")) {
                        case 1:
                            electricData = (HashMap) result.get("data");
                            // The cached list is only extended when it already exists. If it is
                            // absent, no list is created, and the new record is not stored
                            // locally.
                            if (prefs.hasExtra("electricList")) {
                                ArrayList electricList = (ArrayList) prefs.getExtra("electricList", PaymentV3QuickActivity.this);
                                electricList.add(electricData);
                                prefs.putExtra("electricList", electricList, PaymentV3QuickActivity.this);
                            }
                            InputValidator.showNothing(PaymentV3QuickActivity.this, "customerNo_bound");
                            finish();
                            break;

                        case 2:
                            electricData = (HashMap) result.get("data");
                            if (prefs.hasExtra("electricList")) {
                                ArrayList electricList = (ArrayList) prefs.getExtra("electricList", PaymentV3QuickActivity.this);
                                electricList.add(electricData);
                                prefs.putExtra("electricList", electricList, PaymentV3QuickActivity.this);
                            }
                            // The dialog cannot be cancelled, so the OK button, which also
                            // finishes the activity, is the only way out.
                            warningDialog = new AlertDialog.Builder(PaymentV3QuickActivity.this, R.style.errorDialog_v2).create();
                            warningDialog.setCancelable(false);
                            warningDialog.show();
                            View warningDialogView = PaymentV3QuickActivity.this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                            warningDialog.getWindow().setContentView(warningDialogView);

                            ((TextView) warningDialogView.findViewById(R.id.msg_textView)).setText(result.get("message").toString());
                            ((LinearLayout) warningDialogView.findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    warningDialog.dismiss();
                                    PaymentV3QuickActivity.this.finish();
                                }
                            });
                            InputValidator.showNothing(PaymentV3QuickActivity.this, "customerNo_bound");
                            break;

                        // Any other code shows the server's message and leaves the screen open, so
                        // the user can correct the input and retry.
                        default:
                            PaymentV3QuickActivity.this.globalVariable.showSimpleErrorDialog(PaymentV3QuickActivity.this, result.get("message").toString());
                            break;
                    }
                } catch (Exception ex) {
                    // A missing or non-Integer code, or a missing data or message field, ends up
                    // here and shows the generic error title from resources.
                    PaymentV3QuickActivity.this.globalVariable.showSimpleErrorDialog(PaymentV3QuickActivity.this, PaymentV3QuickActivity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after the switch or the catch, so the loading dialog is dismissed on every
                // completed response.
                PaymentV3QuickActivity.this.loadingDialog.dismiss();
            }

            // On a login timeout only the dialog is dismissed; no message is shown here.
            public void loginTimeOut(Map result) {
                PaymentV3QuickActivity.this.loadingDialog.dismiss();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_quick_v3);
        initViews();
    }

    /**
     * Registers this activity as the global activity context and re-reads memberData each time the
     * screen returns to the foreground. This keeps the idNumber current before any add.
     */
    public void onResume() {
        super.onResume();
        this.globalVariable.activityContext = this;
        this.memberData = (Map) this.prefs.getExtra("memberData", this);
    }

    /**
     * The str argument is not read. The dialog offers live camera scanning, gallery picking and
     * cancel; every button dismisses the dialog before acting.
     */
    private void showScanOptionDialog(String str) {
        Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = 17;
        window.setAttributes(params);
        // The width is the display width minus 40dp, which keeps a 40dp margin in total around the
        // centred dialog.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - this.globalVariable.dpToPx(this, 40.0f), -2);
        final FrameLayout btn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
        final FrameLayout btn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
        final FrameLayout btn3 = (FrameLayout) dialog.findViewById(R.id.cancel_button);
        ((TextView) dialog.findViewById(R.id.photo1_text)).setText("直接掃瞄");
        ((TextView) dialog.findViewById(R.id.title3_textView)).setText("QrCode識別");
        final Dialog scanDialog = dialog;
        btn1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scanDialog.dismiss();
                // Without camera permission, the tap only requests it with request code 1 and does
                // not open the scanner.
                if (globalVariable.hasCameraPermission()) {
                    globalVariable.logFunctionEvent(PaymentV3QuickActivity.this, "Y", "掃描條碼", "掃描條碼-掃描帳單");
                    PaymentV3QuickActivity.this.startActivity(new Intent(PaymentV3QuickActivity.this, ScanV3Activity.class));
                    return;
                }
                ActivityCompat.requestPermissions(PaymentV3QuickActivity.this, new String[]{android.Manifest.permission.CAMERA}, 1);
            }
        });
        final Dialog pickDialog = dialog;
        btn2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pickDialog.dismiss();
                // Without storage permission, the tap only requests it with request code 2 (see
                // below) and opens no picker.
                if (globalVariable.hasStoragePermission()) {
                    Uri EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    PackageManager pm = PaymentV3QuickActivity.this.getPackageManager();
                    Intent intent = new Intent("android.intent.action.PICK", EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // The chooser is launched only if at least one activity can handle the pick
                    // intent. If none can, the tap does nothing.
                    if (pm.queryIntentActivities(intent, 1).size() > 0) {
                        Intent i = new Intent("android.intent.action.PICK", EXTERNAL_CONTENT_URI);
                        i.setType("image/*");
                        Intent chooser = Intent.createChooser(i, "選取照片");
                        PaymentV3QuickActivity.this.startActivityForResult(chooser, PaymentV3QuickActivity.getPickImageRequestCode());
                        return;
                    }
                    return;
                }
                // On API 33 and above READ_MEDIA_IMAGES is requested; on older versions
                // READ_EXTERNAL_STORAGE is requested.
                ActivityCompat.requestPermissions(PaymentV3QuickActivity.this, new String[]{Build.VERSION.SDK_INT >= 33 ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            }
        });
        final Dialog cancelDialog = dialog;
        btn3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cancelDialog.dismiss();
            }
        });
        dialog.show();
        // The camera option is hidden after the dialog is shown, on devices that do not report a
        // camera.
        if (!getPackageManager().hasSystemFeature("android.hardware.camera")) {
            btn1.setVisibility(8);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick from the chooser is handled; every other request code or result
        // code is ignored. data must be non-null here.
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == -1) {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                // Only the first resolved file is used, and it is decoded with a 512 by 512 size
                // bound before the QR code is read.
                Bitmap bitmap = ImageTool.getBitmapByViewSize(UriTool.getFilesFromUris(this, new Uri[]{selectedImage}, true)[0].getPath(), 512, 512);
                bitmap.getWidth();
                String decodedBarcode = InputValidator.decodeQrCode(bitmap);
                // A decoded string goes through the same format check as typed input; a null
                // result shows an error saying the code could not be recognised.
                if (decodedBarcode != null) {
                    queryBillByCustomNo(decodedBarcode);
                } else {
                    this.globalVariable.showSimpleErrorDialog(this, "無法識別");
                }
            }
        }
    }

    public static int getPickImageRequestCode() {
        return PICK_IMAGE_REQUEST_CODE;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Taps from the four registered views are routed by view id; any other id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.scan_btn:
                this.globalVariable.logFunctionEvent(this, "Y", "繳費", "繳費-條碼繳費");
                showScanOptionDialog("");
                break;

            // These checks match those in validateInput, so when they pass, validateInput runs
            // them again before calling addElectricNumber.
            case R.id.add_btn:
                if (this.customNoEditText.getText().toString().matches("")) {
                    this.globalVariable.showInputErrorWithFocus(this.customNoLayout, "電號不得為空白");
                } else if (this.nameEditText.getText().toString().matches("")) {
                    this.globalVariable.showInputErrorWithFocus(this.nameLayout, "戶名不得為空白");
                } else if (!InputValidator.isLetterOrChinese(this.nameEditText.getText().toString())) {
                    this.globalVariable.showInputErrorWithFocus(this.nameLayout, "戶名需為中英文字");
                } else if (!InputValidator.isAlnumOrChinese(this.nicknameEditText.getText().toString())) {
                    this.globalVariable.showInputErrorWithFocus(this.nicknameLayout, "如有多筆電號時，可方便識別，僅限輸入中(英)文與數字");
                } else {
                    validateInput();
                }
                break;

            // Sending only checks that the field is non-empty. The length check happens in
            // queryBillByCustomNo, so a wrong-length number gets the format error dialog there.
            case R.id.send_btn:
                if (this.customNoEditText.getText().toString().matches("")) {
                    this.globalVariable.showInputErrorWithFocus(this.customNoLayout, "電號不得為空白");
                } else {
                    queryBillByCustomNo(this.customNoEditText.getText().toString());
                }
                break;
        }
    }

    /**
     * Looks up a single customer number and opens PaymentV3Activity for it when the server reports
     * it as payable.
     */
    public void queryBillByCustomNo(final String customNo) {
        // Scanned codes may carry a query part; only the text after the last '?' is used
        int index = customNo.lastIndexOf('?');
        String customer = customNo.substring(index + 1, customNo.length());
        // Only values of 64 or 11 characters are sent. For example, "x?12345678901" gives index 1
        // and the 11-character "12345678901". With no '?', index is -1 and the whole string is
        // used.
        if (customer.length() == 64 || customer.length() == 11) {
            // An 11-character value is a plain customer number, shown masked
            boolean isReverse = customer.length() == 11;
            this.loadingDialog.show();
            Map postParams = new HashMap();
            List params = new ArrayList();
            params.add(customer);
            // The list holds exactly one number, so a valid reply has exactly one entry.
            postParams.put("phoneNo", this.globalVariable.getEncryptedPreference("mmMyKey", this, true));
            postParams.put("deviceId", this.globalVariable.getAndroidId());
            postParams.put("customNoList", params);
            new RequestTask().execute("POST", "api/mybill/multi/cust/list", this.globalVariable.getStringPreference("access_token", this), postParams, getApplicationContext(), new RequestTaskHandler() {
                public void onPostExecute(Map result) {
                    try {
                        switch ((Integer) result.get("code")) {
                            case 1:
                                // If data prints as "null", no dialog is shown and the screen
                                // stays as it is; only the loading dialog is dismissed.
                                if (!result.get("data").toString().equals("null")) {
                                    ArrayList list = (ArrayList) result.get("data");
                                    // Zero entries, or more than one, are both reported as having
                                    // no pending electricity bill.
                                    if (list.size() != 1) {
                                        PaymentV3QuickActivity.this.globalVariable.showSimpleErrorDialog(PaymentV3QuickActivity.this, "查無待繳電費");
                                        break;
                                    }
                                    Map dataMap = (Map) list.get(0);
                                    String rtCode = dataMap.get("rtnCode").toString();
                                    String message = dataMap.get("showMsg").toString();
                                    // Only rtnCode "0" or "-1" continues to payment. Any other
                                    // value shows that entry's showMsg text.
                                    if (!"0".equals(rtCode) && !"-1".equals(rtCode)) {
                                        PaymentV3QuickActivity.this.globalVariable.showSimpleErrorDialog(PaymentV3QuickActivity.this, message);
                                        break;
                                    }
                                    // Passes the stripped customer number, the "scan" type and the
                                    // mask flag, then finishes so this screen does not stay behind
                                    // the payment screen.
                                    PaymentV3QuickActivity.this.startActivity(new Intent(PaymentV3QuickActivity.this, PaymentV3Activity.class).addFlags(603979776).putExtra("type", "scan").putExtra("enableMask", isReverse).putExtra("customNo", customer));
                                    PaymentV3QuickActivity.this.finish();
                                    break;
                                }
                                break;
                            // Any response code other than 1 shows the server message.
                            default:
                                PaymentV3QuickActivity.this.globalVariable.showSimpleErrorDialog(PaymentV3QuickActivity.this, result.get("message").toString());
                                break;
                        }
                    } catch (Exception ex) {
                        PaymentV3QuickActivity.getTag();
                        Log.getStackTraceString(ex);
                        PaymentV3QuickActivity.this.globalVariable.showSimpleErrorDialog(PaymentV3QuickActivity.this, PaymentV3QuickActivity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    // Runs after every completed response, including the exception path.
                    PaymentV3QuickActivity.this.loadingDialog.dismiss();
                }

                public void loginTimeOut(Map result) {
                    PaymentV3QuickActivity.this.loadingDialog.dismiss();
                }
            });
            return;
        }
        // Reached only when the stripped value is neither 64 nor 11 characters long; no request is
        // made.
        this.globalVariable.showSimpleErrorDialog(this, "格式錯誤");
    }
}
