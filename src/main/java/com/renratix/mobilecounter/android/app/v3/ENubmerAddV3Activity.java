/*
 * Screen where a signed-in member adds an electricity account number by typing it with an account
 * name and optional nickname, or by filling the fields from a QR code. The code comes from a live
 * scan in ScanV3Activity or from a gallery image. Either route ends in queryCustomerByCode, which
 * strips the code from the scanned text, looks it up on the server and copies the returned number
 * and name into the form. Submitting validates the fields in order, then posts them together with
 * the member's idNumber. On success, the new record is appended to the shared "electricList" in
 * ExtendedDataHolder, which onBackPressed also reads to decide how much of the activity stack to
 * close.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.ElectricDialogs;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Listens for its own button clicks and for touches on the root layout, which hide the soft
 * keyboard.
 */
public class ENubmerAddV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    public static final String tag = "ENubmerAddV3Activity";
    public ImageView backButton, scanButton;
    public EditText customNoEditText, nameEditText, nicknameEditText;
    public TextInputLayout customNoLayout, nameLayout, nicknameLayout;
    public FrameLayout addButton;
    public Dialog loadingDialog;
    public ExtendedDataHolder preferenceStore;
    /**
     * Member profile read from ExtendedDataHolder under "memberData" in initViews. postAddElectric
     * needs its "idNumber" entry.
     */
    public Map memberData;
    public Bundle intentExtras;
    public GlobalVariable globalVariable;
    /**
     * Request codes that route gallery and scanner results in onActivityResult. They are static
     * but not final, so changing them at runtime changes the routing for every instance.
     */
    public static int pickImageRequestCode = 1001;
    public static int scanRequestCode = 1002;

    public ENubmerAddV3Activity() {
    }

    /**
     * Must run after setContentView, because every lookup here depends on the inflated layout. It
     * also fills globalVariable, which the other methods rely on.
     */
    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(ENubmerAddV3Activity.this,loadingDialog);
        preferenceStore = ExtendedDataHolder.getInstance(ENubmerAddV3Activity.this);
        LinearLayout rootLayout = findViewById(R.id.root_layout);
        // Registers the touch listener on the root and its children, which lets onTouch hide the
        // keyboard when the user taps outside a field.
        globalVariable.attachTouchListenerRecursive(rootLayout);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        scanButton = findViewById(R.id.scan_btn);
        // The scan button is forced visible here regardless of its state in the layout.
        scanButton.setVisibility(View.VISIBLE);
        scanButton.setOnClickListener(this);

        customNoEditText = findViewById(R.id.customNo_editText);
        nameEditText = findViewById(R.id.name_editText);
        nicknameEditText = findViewById(R.id.nickname_editText);
        customNoLayout = findViewById(R.id.til_customNo);
        nameLayout = findViewById(R.id.til_name);
        nicknameLayout = findViewById(R.id.til_nickname);
        addButton = findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);

        // The cast assumes the stored extra is a Map. If the key is absent, memberData may be
        // null, and postAddElectric would then fail when it reads idNumber.
        memberData = (Map) preferenceStore.getExtra("memberData", ENubmerAddV3Activity.this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Both branches end in queryCustomerByCode. A cancelled result (any code other than
        // RESULT_OK) is ignored without feedback.
        if (requestCode == pickImageRequestCode) {
            if (resultCode == RESULT_OK) {
                Uri selectedImage = imageReturnedIntent.getData();
                if (selectedImage != null) {
                    Uri[] uris = new Uri[]{selectedImage};
                    // The picked content Uri is turned into a file path by UriTool, and only the
                    // first entry of the returned array is used.
                    String imgPath = UriTool.getFilesFromUris(this, uris, true)[0].getPath();
                    // The image is decoded to a bitmap sized for a 512 by 512 target before QR
                    // decoding. This keeps large photos from being decoded at full size.
                    Bitmap bitmap = ImageTool.getBitmapByViewSize(imgPath, 512, 512);
                    bitmap.getWidth();
                    String code = InputValidator.decodeQrCode(bitmap);
                    // A null result means no QR code could be read, so an error dialog is shown
                    // instead of a lookup.
                    if (code != null) {
                        queryCustomerByCode(code);
                    } else {
                        globalVariable.showSimpleErrorDialog(ENubmerAddV3Activity.this, "無法識別");
                    }
                }
            }
        } else if (requestCode == scanRequestCode) {
            if (resultCode == RESULT_OK) {
                // The scanner returns the decoded text under the "rawResult" extra.
                queryCustomerByCode(imageReturnedIntent.getExtras().getString("rawResult"));
            }
        }

    }

    @Override
    public void onBackPressed() {

        // Defaults to an empty list, so a missing "electricList" is treated the same as an empty
        // one.
        ArrayList<HashMap> electricFilterList = new ArrayList<HashMap>();
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(ENubmerAddV3Activity.this);
        if (preferenceStore.hasExtra("electricList")) {
            electricFilterList = (ArrayList) preferenceStore.getExtra("electricList", ENubmerAddV3Activity.this);
        }

        // With no saved accounts, every activity tracked in activityStackY is finished and the
        // stack is cleared before this screen closes. With at least one account, only this screen
        // closes and the user returns to the previous one.
        if (electricFilterList.size() == 0) {
            for (Object activity : globalVariable.activityStackY) {
                ((Activity) activity).finish();
            }
            globalVariable.activityStackY.clear();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.scan_btn:
                // The text argument passed here is not used by showScanDialog.
                showScanDialog("");
                break;
            case R.id.add_btn:
                submitNewElectric();
                break;

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enumber_add_v3);
        intentExtras = getIntent().getExtras();
        initViews();

        // Records an analytics-style event for opening this screen.
        globalVariable.logFunctionEvent(this, "Y", "新增電號", "新增電號-首頁");

    }



    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as the current activity context in the application object whenever
        // it returns to the foreground.
        globalVariable.activityContext = ENubmerAddV3Activity.this;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == R.id.root_layout) {
            globalVariable.hideKeyboard(v);
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it
        // normally.
        return false;
    }


    /**
     * The checks run in order and stop at the first failure, which shows an error on the matching
     * field and moves focus there. matches("") is true only for an empty string, so a value of
     * only spaces passes the empty checks and is left to the character validators.
     */
    public final void submitNewElectric() {
        String customNo = customNoEditText.getText().toString();
        String strName = nameEditText.getText().toString();
        if (customNo.matches("")) {
            globalVariable.showInputErrorWithFocus(customNoLayout, "電號不得為空白");
        } else if (strName.matches("")) {
            globalVariable.showInputErrorWithFocus(nameLayout, "戶名不得為空白");
        }  else if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nameLayout, "戶名需為中英文字");
        } else if (!InputValidator.isAlnumOrChinese(nicknameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nicknameLayout, "如有多筆電號時，可方便識別，僅限輸入中(英)文與數字");
        } else {
            postAddElectric();
        }
    }

    /**
     * The loading dialog is shown before the request and dismissed in both callbacks. billPrint
     * and engBill are always sent as the fixed strings "true" and "false".
     */
    public final void postAddElectric() {
        loadingDialog.show();

        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("electricNumber", customNoEditText.getText().toString());
        postData.put("electricName", nameEditText.getText().toString());
        postData.put("nickname", nicknameEditText.getText().toString());
        // Throws if memberData or its idNumber is null. That happens before the request is sent,
        // while the loading dialog is already showing.
        postData.put("idNumber", memberData.get("idNumber").toString());
        postData.put("billPrint", "true");
        postData.put("engBill", "false");

        // Runs asynchronously with the stored access token. The handler's methods are expected to
        // run after the response arrives.
        new RequestTask().execute("POST", "member/electric/v2/add",
                globalVariable.getStringPreference("access_token", ENubmerAddV3Activity.this), postData, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map data) {
                try {
                    ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(ENubmerAddV3Activity.this);
                    // The unboxing cast requires "code" to be an Integer. Any other type throws,
                    // and the catch below turns that into the generic error dialog.
                    switch ((int) data.get("code")) {
                        case 1:

                            HashMap insertData = (HashMap) data.get("data");

                            // The new record is added to the cached list only if the list already
                            // exists, so a missing cache is not created here. The same list object
                            // is written back under the same key.
                            if (preferenceStore.hasExtra("electricList")) {
                                ArrayList<HashMap> electricFilterList = (ArrayList) preferenceStore.getExtra("electricList", ENubmerAddV3Activity.this);
                                electricFilterList.add(insertData);
                                preferenceStore.putExtra("electricList", electricFilterList, ENubmerAddV3Activity.this);
                            }

                            // Code 1 continues to the result flow with the server's record.
                            openResult(ENubmerAddV3Activity.this, insertData);
                            break;
                        // Code 2 updates the cache the same way as code 1, but shows the server
                        // message in a success dialog and stays on this screen instead of
                        // navigating.
                        case 2:
                            HashMap insertData2 = (HashMap) data.get("data");

                            if ( preferenceStore.hasExtra("electricList")) {
                                ArrayList<HashMap> electricFilterList2 = (ArrayList) preferenceStore.getExtra("electricList", ENubmerAddV3Activity.this);
                                electricFilterList2.add(insertData2);
                                preferenceStore.putExtra("electricList", electricFilterList2, ENubmerAddV3Activity.this);
                            }
              
                            ElectricDialogs.showAddSuccessDialog(ENubmerAddV3Activity.this, data.get("message").toString());
                            InputValidator.showNothing(ENubmerAddV3Activity.this ,"customerNo_bound");
                            break;
                        default:
                            globalVariable.showSimpleErrorDialog(ENubmerAddV3Activity.this, data.get("message").toString());
                            break;
                    }
                } catch (Exception ignored) {
                    // Any exception in handling, such as a missing "data" or "message" entry or a
                    // wrong type, shows a generic error. Because it is caught, the dismiss below
                    // still runs.
                    globalVariable.showSimpleErrorDialog(ENubmerAddV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map e) {

                loadingDialog.dismiss();
            }

        });

    }

    /**
     * Static entry point that forwards to the given activity instance. This lets the request
     * callback reach navigateToResult through an explicit activity reference.
     */
    public static void openResult(ENubmerAddV3Activity activity, HashMap insertData) {

        activity.navigateToResult(insertData);
    }

    public final void navigateToResult(HashMap insertData) {
        insertData.toString();

        // Hands the newly created record to checkMemberStatus, which is defined outside this file.
        checkMemberStatus(ENubmerAddV3Activity.this ,insertData);

    }

    /**
     * The code is the text after the last '?'. When there is no '?', lastIndexOf returns -1, so
     * the whole string is used. For example, "x?y=1?ABCDEFGHIJK" gives "ABCDEFGHIJK", which has 11
     * characters and passes the length check.
     */
    public void queryCustomerByCode(String qrCode) {

        // The code follows the last '?' and must be 64 or 11 characters long
        String code = qrCode.substring(qrCode.lastIndexOf('?') + 1, qrCode.length());
        if (code.length() != 64 && code.length() != 11) {
            globalVariable.showSimpleErrorDialog(this, "格式錯誤");
        } else {
            // The lookup sends a one-element customNoList together with the stored phone value and
            // the device's Android id.
            loadingDialog.show();

            HashMap<String, Object> postData = new HashMap<String, Object>();

            ArrayList<String> customNoList = new ArrayList<String>();
            customNoList.add(code);

            // Reads the value stored under "mmMyKey" through the encrypted-preference accessor.
            postData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey",ENubmerAddV3Activity.this,true));
            postData.put("deviceId", globalVariable.getAndroidId());
            postData.put("customNoList", customNoList);

            new RequestTask().execute("POST", "api/mybill/multi/cust/list",
                    globalVariable.getStringPreference("access_token", ENubmerAddV3Activity.this), postData, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map data) {

                    try {

                        switch ((int) data.get("code")) {
                            case 1:
                                // A "data" value whose string form is "null" is skipped without
                                // any message.
                                if (!data.get("data").toString().equals("null")) {
                                    ArrayList<HashMap<String, Object>> res = (ArrayList<HashMap<String, Object>>) data.get("data");
                                    // Fields are filled only when exactly one match comes back.
                                    // Zero or several matches leave the form unchanged, and no
                                    // dialog is shown.
                                    if (res.size() == 1) {
                                        String customNo = ((Map) res.get(0)).get("customNo").toString();
                                        String name = ((Map) res.get(0)).get("name").toString();

                                        customNoEditText.setText(customNo);
                                        nameEditText.setText(name);
                                    }
                                }
                                break;
                            default:
                                globalVariable.showSimpleErrorDialog(ENubmerAddV3Activity.this, data.get("message").toString());
                                break;
                        }
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                        globalVariable.showSimpleErrorDialog(ENubmerAddV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    loadingDialog.dismiss();

                }

                @Override
                public void loginTimeOut(Map e) {

                    loadingDialog.dismiss();

                }
            });
        }


    }

    /**
     * The text parameter is not read. The dialog cannot be dismissed by tapping outside or
     * pressing back, so it closes only through one of its three buttons.
     */
    public final void showScanDialog(String text) {

        //Photo Dialog
        final Dialog dialog = new Dialog(ENubmerAddV3Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // The dialog width is the display width minus 40dp, which leaves about a 20dp margin on
        // each side. Its height wraps the content.
        window.setLayout(GlobalVariable.getDisplayWidth(ENubmerAddV3Activity.this) - globalVariable.dpToPx(ENubmerAddV3Activity.this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout btnPhoto1 = dialog.findViewById(R.id.photo_btn1);
        FrameLayout btnPhoto2 = dialog.findViewById(R.id.photo_btn2);
        FrameLayout btnClose = dialog.findViewById(R.id.cancel_button);
        TextView text1 = dialog.findViewById(R.id.photo1_text);
        text1.setText("直接掃瞄");

        TextView title = dialog.findViewById(R.id.title3_textView);
        title.setText("QrCode識別");

        btnPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Without camera permission, this tap only requests it with code 1 and does not
                // open the scanner.
                if (globalVariable.hasCameraPermission()) {
                    Intent intent = new Intent(ENubmerAddV3Activity.this, ScanV3Activity.class);
                    intent.putExtra("type", "return");
                    // The "return" type extra goes with startActivityForResult, so the scanner
                    // hands its result back to onActivityResult under scanRequestCode.
                    startActivityForResult(intent, scanRequestCode);
                } else {
                    ActivityCompat.requestPermissions(ENubmerAddV3Activity.this, new String[]{Manifest.permission.CAMERA}, 1);

                }
            }
        });
        btnPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (globalVariable.hasStoragePermission()) {
                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    PackageManager packageManager = getPackageManager();
                    Intent testIntent = new Intent(Intent.ACTION_PICK, baseUri);
                    testIntent.setType("image/*");
                    // The chooser opens only if some app can handle ACTION_PICK for images. If
                    // none can, the tap does nothing after closing the dialog.
                    if (packageManager.queryIntentActivities(testIntent, PackageManager.GET_ACTIVITIES).size() > 0) {
                        Intent selectPicture = new Intent(Intent.ACTION_PICK, baseUri);
                        selectPicture.setType("image/*");
                        Intent chooser = Intent.createChooser(selectPicture, "選取照片");
                        startActivityForResult(chooser, pickImageRequestCode);
                    }
                } else {
                    String[] permissionList;
                    // From API 33 (TIRAMISU) on, image access uses READ_MEDIA_IMAGES. Earlier
                    // versions use READ_EXTERNAL_STORAGE. Either request uses code 2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionList = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                    } else {
                        permissionList = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                    }

                    ActivityCompat.requestPermissions(ENubmerAddV3Activity.this, permissionList, 2);
                }
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The camera option is hidden after show() on devices that report no camera feature,
        // leaving only the gallery and cancel buttons.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            btnPhoto1.setVisibility(View.GONE);
    }

    /**
     * Static accessors for the request codes and the log tag. They return the current static
     * values.
     */
    public static int getPickImageRequestCode() {
        return pickImageRequestCode;
    }

    public static int getScanRequestCode() {
        return scanRequestCode;
    }

    public static String getTag() {
        return tag;
    }
}
