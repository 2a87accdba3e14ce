/*
 * Collects an applicant's name, phone numbers, ID number and either two ID card photos or a FIDO
 * sign-in result for the account passed in the launch extras, then hands everything to
 * ApplyFun1ConfirmActivity. declare binds the views and pre-fills fields, and onClick sends taps
 * to validation, the photo picker dialog or the FIDO flow. Photos come back through
 * onActivityResult, which uses imgIndex (set just before the dialog opens) to pick the front or
 * back slot. The FIDO flow posts a sign request, opens the external certificate app and later gets
 * its callback through onNewIntent. There checkFido sets isFidoOk, so applyIdNumberCheck skips the
 * photo check and sends transactionId instead.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import android.support.v4.media.MediaDialogUtil;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Serves as the click listener for every button wired in declare; the buttons in the photo dialog
 * and the FIDO alert use their own anonymous listeners.
 */
public class ApplyIdNubmerActivity extends BasicActivity implements View.OnClickListener{
    private static final String TAG = ApplyIdNubmerActivity.class.getSimpleName();

    public GlobalVariable globalVariable;
    public ExtendedDataHolder extras;

    /**
     * Request code passed with the storage or media-image permission request from the gallery
     * option of the photo dialog.
     */
    private static final int REQUEST_SD = 2;
    /**
     * Request code passed with the camera permission request from the camera option of the photo
     * dialog.
     */
    private static final int REQUEST_CAMERA = 1;
    /**
     * Name of the file in the app's private files directory that the camera writes to and
     * onActivityResult reads back; both places build the path from getFilesDir() and this name, so
     * they must stay in step.
     */
    private static final String IMG_FILE_NAME = "image_upload.jpg";
    /**
     * onActivityResult compares against these codes to tell a camera capture (REQ_SHOT) from a
     * gallery pick (REQ_SEL_PHOTO); any other code returns without the success toast.
     */
    private static int REQ_SHOT = 100;
    private static int REQ_SEL_PHOTO = 1000;

    /**
     * Ticket from the FIDO sign response; checkFido accepts a callback only when its sp_ticket
     * equals this value, and fido() clears it to null before each request.
     */
    private String spTicket;
    /**
     * Transaction id from the same sign response, sent as "transactionId" in the application
     * parameters only when isFidoOk is true.
     */
    private String transactionId;

    /**
     * Target size handed to ImageTool.getBitmapByViewSize when decoding both camera and gallery
     * images.
     */
    private int ivWidth = 1000, ivHeight = 1000;
    private long imageMaxSize = 1000;

    /**
     * Per-side extension and base64 data, where suffix 1 is the front photo and 2 the back; an
     * empty base64 string means that side has no accepted image, which applyIdNumberCheck rejects
     * unless FIDO succeeded.
     */
    private String imgExtension1 = "", imgExtension2 = "";
    private String imgBase64_1 = "", imgBase64_2 = "";
    private String picFilePath = "";
    private String pivFileDesc = "";
    /**
     * Side that the next captured or picked image belongs to; onClick sets it before opening the
     * photo dialog and onActivityResult reads it when the result arrives.
     */
    public int imgIndex = 1;

    public Bundle bundle;
    public String type;

    public static final int defaultCode = 0;
    /**
     * Account data from the launch bundle's "dataMap" extra; its electricNumber, electricName and
     * electricAddr entries fill the header views and become the customNo, customName and
     * customAddr parameters.
     */
    public HashMap<String, Object> dataMap;

    /**
     * Progress dialog shown while the FIDO sign request runs and dismissed in both request
     * callbacks.
     */
    public Dialog progress_dialog;

    public ImageView back_btn;
    public LinearLayout close_btn;
    public LinearLayout send_btn;
    public LinearLayout photo1_btn;
    public LinearLayout photo2_btn;

    public TextView customNo_textView;
    public TextView custAddr_textView;
    public TextView custName_textView;

    public RadioGroup rgType;
    public RadioButton rb_apply;
    public RadioButton rb_change;

    public EditText name_editText;
    public EditText phone_editText;
    public EditText mobile_phone_editText;
    public EditText id_editText;

    public TextInputLayout til_name;
    public TextInputLayout til_phone;
    public TextInputLayout til_mobile_phone;
    public TextInputLayout til_id;

    public View photo_zone;
    public View fido_zone;

    /**
     * Set to TRUE only in checkFido after a matching successful callback; fido() resets it to
     * FALSE before each new request.
     */
    public Boolean isFidoOk = Boolean.FALSE;

    /**
     * Expects the launching intent to carry extras, because declare reads "dataMap" and "type"
     * from bundle without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, since Android accepts window
        // features only before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_idnumber_v2);
        bundle = getIntent().getExtras();
        Objects.toString(bundle);
        declare();
    }

    /**
     * A callback intent delivered to this running instance is passed to checkFido, which reads the
     * sign-in result from its data URI.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        if (intent != null) {
            checkFido(intent);
        }
    }

    public static int getReqShot() {
        return REQ_SHOT;
    }

    public static int getReqSelPhoto() {
        return REQ_SEL_PHOTO;
    }

    /**
     * Binds every view, attaches listeners, fills the account header from dataMap and pre-fills
     * applicant fields for an active member. It must run after onCreate has set bundle, because it
     * reads dataMap and type from it.
     */
    private void declare() {
        extras = ExtendedDataHolder.getInstance(this);
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");
        LinearLayout root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        til_name = findViewById(R.id.til_name);
        til_phone = findViewById(R.id.til_phone);
        til_mobile_phone = findViewById(R.id.til_mobile_phone);
        til_id = findViewById(R.id.til_id);
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        close_btn = findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        photo1_btn = findViewById(R.id.photo1_btn); // 正面
        photo1_btn.setOnClickListener(this);
        photo2_btn = findViewById(R.id.photo2_btn); // 反面
        photo2_btn.setOnClickListener(this);

        customNo_textView = findViewById(R.id.customNo_textView);
        custAddr_textView = findViewById(R.id.custAddr_textView);
        custName_textView = findViewById(R.id.custName_textView);
        MediaDialogUtil.setTextFromMap(dataMap, "electricNumber", customNo_textView);
        MediaDialogUtil.setTextFromMap(dataMap, "electricName", custName_textView);
        globalVariable.maskMiddleTextView(custName_textView);
        MediaDialogUtil.setTextFromMap(dataMap, "electricAddr", custAddr_textView);
        globalVariable.maskTextViewValue(custAddr_textView);

        rb_apply = findViewById(R.id.rb_apply);
        rb_change = findViewById(R.id.rb_change);
        // "add" shows only the apply option and "edit" only the change option; any other type
        // leaves both radio buttons as the layout defines them. The same type later selects
        // actionType in applyIdNumberCheck.
        if ("add".equals(bundle.getString("type"))) {
            rb_apply.setVisibility(View.VISIBLE);
            rb_apply.setChecked(true);
            rb_change.setVisibility(View.GONE);
        } else if ("edit".equals(bundle.getString("type"))) {
            rb_apply.setVisibility(View.GONE);
            rb_change.setChecked(true);
            rb_change.setVisibility(View.VISIBLE);
        }
        name_editText = findViewById(R.id.name_editText);
        phone_editText = findViewById(R.id.phone_editText);
        mobile_phone_editText = findViewById(R.id.mobile_phone_editText);
        id_editText = findViewById(R.id.id_editText);
        // For an active member the mobile number comes from the encrypted "mmMyKey" preference,
        // the same value later sent as phoneNo, and name and ID come from the held "memberData"
        // map. Their clear icons are hidden, while the landline field stays empty and keeps its
        // icon.
        if (globalVariable.isActive) {
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            // This local map shadows the dataMap field, so the account data read earlier stays
            // untouched.
            Map<String, Object> dataMap = (Map<String, Object>) extras.getExtra("memberData", this);
            ApplyFormHelper.fillEditText(dataMap, "username", name_editText);
            ApplyFormHelper.fillEditText(dataMap, "idNumber", id_editText);
            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
            til_id.setEndIconVisible(false);
        }

        // 身分證輸入文字轉大寫
        id_editText.setTransformationMethod(new IDChangeInputTransformationMethod());

        photo_zone = findViewById(R.id.photo_zone); // 上傳圖片
        fido_zone = findViewById(R.id.fido_zone); // FIDO認證

        // The FIDO button starts hidden, so at first only the photo route is offered, and
        // applyIdNumberCheck then requires both ID images.
        TextView fido_btn = findViewById(R.id.fido_btn);
        fido_btn.setOnClickListener(this);
        fido_btn.setVisibility(View.GONE); //先隱藏

    }

    /**
     * Validates the fields in a fixed order and stops at the first failure, showing its message on
     * that field or in a dialog, so each tap reports only one error. When every check passes it
     * builds the request parameters and hands them to toNextFragment; nothing is sent to the
     * server here.
     */
    private void applyIdNumberCheck() {
        if (ApplyFormHelper.getTextLength(name_editText) == 0) { // 姓名
            globalVariable.showInputErrorWithFocus(til_name, "\u7533\u8acb\u4eba\u59d3\u540d\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }
        if (!ApplyFormHelper.isChineseOrEnglishName(name_editText)) { // 姓名格式
            globalVariable.showInputErrorWithFocus(til_name, "\u7533\u8acb\u4eba\u59d3\u540d\u9700\u70ba\u4e2d\u82f1\u6587\u5b57");
            return;
        }
        if (ApplyFormHelper.getTextLength(mobile_phone_editText) == 0) { // 行動電話
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "\u884c\u52d5\u96fb\u8a71\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }
        if (!ApplyFormHelper.isValidMobile(mobile_phone_editText)) { // 行動電話格式
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "\u884c\u52d5\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
            return;
        }
        // The landline is optional: it goes through InputValidator.isPhoneWithExtension only when
        // it is not blank.
        if (!ApplyFormHelper.isBlank(phone_editText)) {
            // 聯絡電話格式
            if (!InputValidator.isPhoneWithExtension(phone_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_phone, "\u806f\u7d61\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
                return;
            }
        }

        if (ApplyFormHelper.isBlankText(id_editText, "")) { // 身分證字號是否為空
            globalVariable.showInputErrorWithFocus(til_id, "\u8eab\u5206\u8b49\u5b57\u865f\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }
        if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
            // 身分證格式
            globalVariable.showInputErrorWithFocus(til_id, "\u8eab\u5206\u8b49\u6aa2\u6838\u932f\u8aa4");
            return;
        }

        /** FIDO驗證時不檢查身分證圖片 **/
        if(!isFidoOk){
            // The front is checked before the back, so when both are missing only the front error
            // appears.
            if (imgBase64_1.length() == 0) {
                globalVariable.showSimpleErrorDialog(ApplyIdNubmerActivity.this, "\u8eab\u5206\u8b49\u6b63\u9762\u4e0d\u53ef\u70ba\u7a7a");
                return;
            }else if (imgBase64_2.length() == 0) {
                globalVariable.showSimpleErrorDialog(ApplyIdNubmerActivity.this, "\u8eab\u5206\u8b49\u53cd\u9762\u4e0d\u53ef\u70ba\u7a7a");
                return;
            }
        }

        // phoneNo is taken from the stored preference rather than from mobile_phone_editText,
        // which is sent separately as applyPhone; the two differ if the user edited the field.
        HashMap<String, String> params = new HashMap<>();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());

        ApplyFormHelper.copyMapValue(dataMap, "electricNumber", params, "customNo"); // 將用戶選定電號資料加入參數
        ApplyFormHelper.copyMapValue(dataMap, "electricName", params, "customName"); // 將用戶選定電號資料加入參數
        ApplyFormHelper.copyMapValue(dataMap, "electricAddr", params, "customAddr"); // 將用戶選定電號資料加入參數

        params.put("applyUserType", "N");
        ApplyFormHelper.putEditText(name_editText, params, "applyName");
        ApplyFormHelper.putEditText(phone_editText, params, "applyTel");
        ApplyFormHelper.putEditText(mobile_phone_editText, params, "applyPhone");

        // Uppercased here because the transformation method set in declare only changes how the
        // text is shown, not the text the field holds; a lowercase first letter typed by the user
        // is sent in upper case.
        params.put("idNumber", id_editText.getText().toString().toUpperCase());
        // Image fields are always put, so after a FIDO success with no photos they go out as empty
        // strings.
        params.put("image1", imgBase64_1);
        params.put("imageExt1", imgExtension1);
        params.put("image2", imgBase64_2);
        params.put("imageExt2", imgExtension2);

        if(isFidoOk){
            params.put("transactionId",transactionId);
        }

        // Type "add" maps to actionType "1" and "edit" to "3"; any other type leaves actionType
        // out of params.
        if ("add".equals(bundle.getString("type"))) {
            params.put("actionType", "1");
        } else if ("edit".equals(bundle.getString("type"))) {
            params.put("actionType", "3");
        }

        toNextFragment(params);
        params.toString();
    }


    /**
     * Passes the full parameters through the ExtendedDataHolder instance under
     * "applyIdNumberCheck", which keeps the base64 images out of the Intent. The bundle for
     * ApplyFun1ConfirmActivity carries only the API name, display labels, keys and counts.
     */
    public void toNextFragment(HashMap<String, String> params) {
        Bundle mBundle = new Bundle();
        ExtendedDataHolder extras = ExtendedDataHolder.getInstance(this);

        extras.putExtra("applyIdNumberCheck", params);
        mBundle.putString("apiName", "applyCase/applyIdNumberCheck");

        mBundle.putString("customNo", params.get("customNo"));
        mBundle.putString("customAddr", params.get("customAddr"));
        mBundle.putString("customName", params.get("customName"));

        mBundle.putString("title1", "\u7533\u8acb\u9805\u76ee");
        mBundle.putString("title2", "\u96fb\u865f");
        mBundle.putString("title3", "\u7528\u96fb\u6236\u540d");
        mBundle.putString("title4", "\u7528\u96fb\u5730\u5740");

        mBundle.putString("value1", "\u8eab\u5206\u8b49\u5b57\u865f\u5efa\u7f6e");
        // The account number is shown reformatted by InputValidator.formatBarcode, while params
        // keeps the raw value.
        mBundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        mBundle.putString("value3", params.get("customName"));
        mBundle.putString("value4", params.get("customAddr"));

        // confirmCount matches the four title/value pairs above, and resultCount below matches the
        // six resultTitle/resultkey pairs; changing either set of keys means changing its count
        // with it.
        mBundle.putInt("confirmCount", 4);

        mBundle.putString("resultTitle1", "\u53d7\u7406\u865f\u78bc");
        mBundle.putString("resultTitle2", "\u7533\u8acb\u9805\u76ee");
        mBundle.putString("resultTitle3", "\u7533\u8acb\u65e5\u671f");

        mBundle.putString("resultTitle4", "\u96fb\u865f");
        mBundle.putString("resultTitle5", "\u7528\u96fb\u6236\u540d");
        mBundle.putString("resultTitle6", "\u7528\u96fb\u5730\u5740");

        mBundle.putString("resultkey1", "applNo");
        mBundle.putString("resultkey2", "applyItemName");
        mBundle.putString("resultkey3", "applyDate");
        mBundle.putString("resultkey4", "customNo");
        mBundle.putString("resultkey5", "customName");
        mBundle.putString("resultkey6", "customAddr");
        mBundle.putInt("resultCount", 6);

        ArrayList<String> greenTextList = new ArrayList<>();
        greenTextList.add("value5");
        greenTextList.add("resultkey7");

        mBundle.putStringArrayList("greenTextList", greenTextList);

        Intent intent = new Intent(this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(mBundle);
        startActivity(intent);

    }

    /**
     * Static entry used from the request callback in fido() when the certificate app cannot be
     * launched.
     */
    public static void openFidoAlert(ApplyIdNubmerActivity activity) {
        activity.shoWFidoAlert();
    }

    /**
     * Handles camera and gallery results. Both paths decode the image scaled to ivWidth by
     * ivHeight, reject it by its JPEG size, record its extension, and store base64 data and a
     * button background for the side in imgIndex. Any early return, including a cancelled or
     * unknown request, skips the success toast at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Toast toast;
        // 拍照
        if (requestCode == REQ_SHOT) {  // save pic
            if (resultCode == RESULT_OK) {
                // Rebuilt from the same directory and name the camera dialog gave the capture
                // intent, so the file read here is the one the camera wrote.
                picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
                File pictureFile = new File(picFilePath);
                long filePicSize = pictureFile.length();
                filePicSize = filePicSize / 1024;
                Bitmap pivBmp = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                InputValidator.getJpegSizeKb(pivBmp);
                // imageMaxSize is 1000, compared against InputValidator.getJpegSizeKb. An oversize photo is
                // rejected before it is rotated or stored, leaving the previous image for that
                // side in place.
                if (InputValidator.getJpegSizeKb(pivBmp) > imageMaxSize) {
                    toast = Toast.makeText(this, "\u5716\u7247\u5927\u5c0f\u8d85\u904e\u4e0a\u50b3\u9650\u5236", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // Only the camera path applies EXIF rotation. If reading EXIF throws, the image
                // stays unrotated and this side's extension is not updated; the image is still
                // stored below.
                try {
                    ExifInterface exif = new ExifInterface(pictureFile.getPath());
                    int r = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
                    switch (r) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            pivBmp = ImageTool.rotateImage(pivBmp, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            pivBmp = ImageTool.rotateImage(pivBmp, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            pivBmp = ImageTool.rotateImage(pivBmp, 270);
                            break;
                    }

                    // The extension is the text after the last dot, so the camera file
                    // "image_upload.jpg" gives "jpg". A path with no dot makes substring(-1)
                    // throw; the catch below absorbs it and the previous extension for that side
                    // is kept.
                    int index = this.picFilePath.lastIndexOf(".");
                    String ext = this.picFilePath.substring(index);
                    String extension = this.picFilePath.substring(this.picFilePath.lastIndexOf(".")+1);

                    if(imgIndex == 1){
                        this.imgExtension1 = extension;
                    }else if(imgIndex == 2){
                        this.imgExtension2 = extension;
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }

                // Any imgIndex other than 1 lands in the back slot here, while the gallery branch
                // below stores only for 1 or 2.
                if(this.imgIndex == 1){
                    imgBase64_1 = ImageTool.encodeTobase64(pivBmp); // 正面
                    photo1_btn.setBackground(new BitmapDrawable(pivBmp));
                } else {
                    imgBase64_2 = ImageTool.encodeTobase64(pivBmp); // 反面
                    photo2_btn.setBackground(new BitmapDrawable(pivBmp));
                }

            } else
                return;
        } else if (requestCode == REQ_SEL_PHOTO) {    // get photo from Gallery
            if (resultCode == RESULT_OK) {
                // A successful pick that carries no data URI is ignored and leaves both slots
                // unchanged.
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                // The picked content URI is turned into a local file so it can be decoded by path;
                // only the first returned file is used.
                File[] files = UriTool.getFilesFromUris(this, new Uri[]{uri}, true);
                picFilePath = files[0].getPath();
                File pictureFile = new File(picFilePath);
                long filePicSize = pictureFile.length();
                filePicSize = filePicSize / 1024;
                Bitmap pivBmp = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                InputValidator.getJpegSizeKb(pivBmp);
                // A JPEG size of 0 counts as a failed decode and is rejected. filePicSize is the
                // byte length divided by 1024 with integer division, so a source file under 1024
                // bytes gives 0 and skips the oversize rejection.
                if (InputValidator.getJpegSizeKb(pivBmp) == 0) {
                    toast = Toast.makeText(this, "\u5716\u6a94\u8655\u7406\u5931\u6557\uff0c\u9650\u50b3\u5716\u6a94\uff0c\u8acb\u91cd\u65b0\u9078\u53d6\u3002", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }else if (InputValidator.getJpegSizeKb(pivBmp) > imageMaxSize && filePicSize > 0) {
                    toast = Toast.makeText(this, "\u5716\u7247\u5927\u5c0f\u8d85\u904e\u4e0a\u50b3\u9650\u5236", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                try{
                    // Same extension rule as the camera path, applied to the path of the copied
                    // file, so the copied file's name decides the value.
                    int index = this.picFilePath.lastIndexOf(".");
                    String ext = this.picFilePath.substring(index);
                    String extension = this.picFilePath.substring(this.picFilePath.lastIndexOf(".")+1);
                    if(imgIndex == 1){
                        this.imgExtension1 = extension;
                    }else if(imgIndex == 2){
                        this.imgExtension2 = extension;
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }

                if(this.imgIndex == 1){
                    imgBase64_1 = ImageTool.encodeTobase64(pivBmp); // 正面
                    photo1_btn.setBackground(new BitmapDrawable(pivBmp));
                } else if(this.imgIndex == 2){
                    imgBase64_2 = ImageTool.encodeTobase64(pivBmp); // 反面
                    photo2_btn.setBackground(new BitmapDrawable(pivBmp));
                }

            } else
                return;
        } else {
            return;
        }
        // Reached only after one branch has stored an image for the current side.
        toast = Toast.makeText(this, "\u5716\u7247\u8655\u7406\u5b8c\u6210", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Builds a fresh picker dialog on each call, sized to the screen width minus 40 dp. It is not
     * cancelable, so it closes only through its three buttons, and each of them dismisses it
     * first.
     */
    @SuppressLint("NewApi")
    private void initPhotoDialog() {
        // The gallery option needs neither a camera nor camera permission.
        {
            final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_photo_dialog);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
            int width = CustUtil.getWitdth(this);
            dialogWindow.setLayout(width - globalVariable.dpToPx(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);

            FrameLayout photo_btn1 = dialog.findViewById(R.id.photo_btn1);
            FrameLayout photo_btn2 = dialog.findViewById(R.id.photo_btn2);
            FrameLayout cancel_button = dialog.findViewById(R.id.cancel_button);

            photo_btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Without camera permission this tap only asks for it and returns; the capture
                    // starts on a later tap once permission is held.
                    if (!globalVariable.hasCameraPermission()) {
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        return;
                    }
                    // An existing file is deleted and recreated empty, so an earlier capture
                    // cannot be read back as the new one; when no file exists nothing is created
                    // here. Errors are only printed and the capture still starts.
                    File cameraFile = new File(getFilesDir().getAbsolutePath(),IMG_FILE_NAME);
                    try {
                        if(cameraFile.exists()){
                            cameraFile.delete();
                            cameraFile.createNewFile();
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    // The authority is the package name plus ".fileprovider", which must match the
                    // app's FileProvider declaration, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri contentUri = FileProvider.getUriForFile(ApplyIdNubmerActivity.this, getPackageName() + ".fileprovider", cameraFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                    // Read and write access to the output URI is granted to every activity that
                    // can handle the capture intent, since the camera app must write the image
                    // through that URI.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo info : resInfoList) {
                        String packageName = info.activityInfo.packageName;
                        grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(intent, getReqShot());

                }
            });
            photo_btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (globalVariable.hasStoragePermission()) {
                        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        // The picker starts only when the helper reports at least one activity for
                        // the pick; otherwise the tap does nothing beyond closing the dialog.
                        int count = ApplyFormHelper.countPickActivities(Intent.ACTION_PICK, uri, "image/*", getPackageManager(), 1);
                        if(count > 0) {
                            Intent intent = ApplyFormHelper.createPickIntent(Intent.ACTION_PICK, uri, "image/*", "\u9078\u53d6\u7167\u7247");
                            startActivityForResult(intent, REQ_SEL_PHOTO);
                        }else
                            return;
                    } else {
                        String permission;
                        // From Android 13 (TIRAMISU) image access uses READ_MEDIA_IMAGES, and
                        // earlier versions use READ_EXTERNAL_STORAGE. As with the camera, the
                        // picker does not open in the same tap that asks for permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permission = android.Manifest.permission.READ_MEDIA_IMAGES;
                        } else {
                            permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                        }
                        ActivityCompat.requestPermissions(ApplyIdNubmerActivity.this, new String[]{permission}, REQUEST_SD);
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

            // Without a camera only the gallery option stays.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                photo_btn1.setVisibility(View.GONE);

        }

    }


    // fido
    private void fido() {
        // 第一步先檢查手機是否安裝行動自然人憑證
        Intent fido_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
        // Resolving the bare verifySign URI checks whether any app handles the certificate scheme;
        // if none does, the install alert is shown and no request is sent.
        ComponentName info = fido_intent.resolveActivity(getPackageManager());

        if(info == null){
            shoWFidoAlert();
            return;
        }

        // The ID goes through the same two checks as in applyIdNumberCheck before it is sent for
        // signing.
        if (ApplyFormHelper.isBlankText(id_editText, "")) { // 身分證字號是否為空
            globalVariable.showInputErrorWithFocus(til_id, "\u8eab\u5206\u8b49\u5b57\u865f\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }

        if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
            // 身分證格式
            globalVariable.showInputErrorWithFocus(til_id, "\u8eab\u5206\u8b49\u6aa2\u6838\u932f\u8aa4");
            return;
        }

        // The progress dialog shown here is dismissed in both callbacks of the request below.
        HashMap<String, String> parameters = MediaDialogUtil.showProgressAndNewMap(progress_dialog);
        parameters.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        parameters.put("idNumber", id_editText.getText().toString());
        parameters.put("applTp", "08"); // 申辦案件代碼 08 身分證字號建置
        // custNo comes from a "customNo" bundle extra, not from dataMap.
        parameters.put("custNo", bundle.getString("customNo"));

        // Cleared before the request so that a ticket or success from an earlier attempt cannot
        // match a later callback; the photo requirement applies again until checkFido succeeds.
        spTicket = null;
        transactionId = "";
        isFidoOk = Boolean.FALSE;

        RequestTask requestTask = new RequestTask();
        // The POST carries the stored access token, and the handler runs once the response
        // arrives.
        requestTask.execute("POST", "applyCase/fido/moi/sign",
                globalVariable.getStringPreference("access_token", this),
                parameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> requestResult) {
                int erroCode = defaultCode;
                requestResult.toString();
                try {
                    // A code other than 1 shows the server message. On success the ticket and
                    // transaction id are stored before the app URL is built, because getSpTicket
                    // reads the ticket back for that URL.
                    if ((int) requestResult.get("code") != 1) { // 錯誤訊息
                        globalVariable.showSimpleErrorDialog(ApplyIdNubmerActivity.this, requestResult.get("message").toString());
                    }else{
                        setSpTicket(ApplyIdNubmerActivity.this, (String) ((Map) requestResult.get("data")).get("spTicket"));
                        setTransactionId(ApplyIdNubmerActivity.this, (String) ((Map) requestResult.get("data")).get("transactionId"));
                        String rtnUrl = (String) ((Map) requestResult.get("data")).get("rtnUrl");
                        String rtnVal = (String) ((Map) requestResult.get("data")).get("rtnVal");
                        // The URL reuses the scheme checked at the start, with an empty token and
                        // the server's sp_ticket, rtn_url and rtn_val appended as received. The
                        // certificate app is expected to return to this activity, where
                        // onNewIntent passes its URI to checkFido.
                        String url = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket="+ getSpTicket(ApplyIdNubmerActivity.this)+ "&rtn_url="+rtnUrl+"&rtn_val="+rtnVal;
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // If no activity accepts the URL, the install alert is shown instead.
                            openFidoAlert(ApplyIdNubmerActivity.this);
                        }
                    }
                }catch (Exception e){
                    // Any failure while reading the response, such as a missing key or a wrong
                    // type, is swallowed; the dismiss below still runs because it sits outside the
                    // try.
                    Log.getStackTraceString(e);
                }
                progress_dialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map<String, Object> requestResult) {
                // On login timeout only the progress dialog is closed; the ticket stays null and
                // isFidoOk stays FALSE.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Static accessors for the FIDO state, used from the anonymous request handler and from
     * checkFido.
     */
    public static String getSpTicket(ApplyIdNubmerActivity activity) {
        return activity.spTicket;
    }

    public static void setSpTicket(ApplyIdNubmerActivity activity, String token) {
        activity.spTicket = token;
    }

    public static void setTransactionId(ApplyIdNubmerActivity activity, String token) {
        activity.transactionId = token;
    }

    // 行動自然人憑證 App 認證完成後導回本頁面
    private void checkFido(Intent data) { // 授權後 Call back
        // An intent without a data URI is ignored and leaves isFidoOk as it was.
        Uri uri = data.getData();
        Objects.toString(uri);
        if (uri != null) {
            String query = uri.getQuery();
            String response = uri.toString();
            String error_code = uri.getQueryParameter("error_code");

            String error_message = uri.getQueryParameter("error_message");
            String sp_ticket = uri.getQueryParameter("sp_ticket");
            String rtn_val = uri.getQueryParameter("rtn_val");
            uri.toString();
            uri.toString();
            uri.getScheme();
            uri.getHost();
            uri.getPort();
            uri.getPath();
            uri.getPathSegments();

            // Success needs the callback's sp_ticket to equal the stored ticket and error_code to
            // be exactly "0". With stored ticket "T1", a callback carrying sp_ticket=T1 and
            // error_code=0 passes and hides the photo zone. One with sp_ticket=T2 or error_code=1
            // fails and shows the photo zone, without changing isFidoOk.
            if(sp_ticket != null && sp_ticket.equals(getSpTicket(ApplyIdNubmerActivity.this)) && "0".equals(error_code)){
                isFidoOk = Boolean.TRUE;
                globalVariable.showSimpleErrorDialog(this, "\u8a8d\u8b49\u6210\u529f");
                photo_zone.setVisibility(View.GONE);
                return;
            }else{
                globalVariable.showSimpleErrorDialog(this, "\u8a8d\u8b49\u5931\u6557");
                photo_zone.setVisibility(View.VISIBLE);
                return;

            }
        }

    }

    /**
     * Builds the install prompt. The dialog is shown before its content view is set, and it is not
     * cancelable, so it closes only through OK or cancel.
     */
    private void shoWFidoAlert() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();
        LayoutInflater inflater = getLayoutInflater();
        View alertDialog = inflater.inflate(R.layout.layout_fido_note_dialog, null);

        TextView title_textView = (TextView) MediaDialogUtil.setViewAndFind(dialog, alertDialog, R.id.title_textView);
        TextView msg_textView = alertDialog.findViewById(R.id.msg_textView);
        TextView note1_textView = alertDialog.findViewById(R.id.note1_textView); // 本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。
        TextView note2_textView = alertDialog.findViewById(R.id.note2_textView); // 如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。
        SpannableStringBuilder ss1 = MediaDialogUtil.newSpannableBuilder("\u672c\u670d\u52d9\u9700\u5b89\u88dd\u300c\u884c\u52d5\u81ea\u7136\u4eba\u6191\u8b49\u300dapp\uff0c\u9ede\u64ca\u300c\u78ba\u5b9a\u300d\u5c07\u524d\u5f80\u4e0b\u8f09\uff0c\u6216\u6309\u4e0b\u300c\u53d6\u6d88\u300d\u6539\u4ee5\u4e0a\u50b3\u7533\u8acb\u4eba\u8b49\u4ef6\u5716\u6a94\u8fa6\u7406\u3002");
        // Span ends (52 here, and the colour range 4 to 18) must not exceed the text length or
        // setSpan throws, so changing the wording means rechecking these ranges.
        ss1.setSpan(new OrderSpan(1, ImageTool.dip2px(ApplyIdNubmerActivity.this, 10)), 0, 52, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 4, 18, 33);
        Spanned spanned1 = new SpannableString(ss1);
        note1_textView.setText(spanned1);

        SpannableStringBuilder ss2 =  new SpannableStringBuilder();
        ss2.append("\u5982\u6709\u4f7f\u7528\u6191\u8b49\u4e0a\u554f\u984c\uff0c\u8acb\u96fb\u6d3d\u6191\u8b49\u5ba2\u670d\u5c08\u7dda(0800-080-117)\u3002");
        // As above, the end index 34 of both spans must stay within the appended text.
        ss2.setSpan(new OrderSpan(2, ImageTool.dip2px(ApplyIdNubmerActivity.this, 10)), 0, 34, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 0, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        LinearLayout ok_button = (LinearLayout) ApplyFormHelper.findOkButton(ss2, note2_textView, alertDialog, R.id.ok_btn);
        LinearLayout close_btn = alertDialog.findViewById(R.id.close_btn);
        TextView close_textView = alertDialog.findViewById(R.id.close_textView);
        TextView ok_textView = alertDialog.findViewById(R.id.ok_textView);
        ok_textView.setText("\u78ba\u5b9a");
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        // The cancel button is made visible so the user can close the prompt and carry on with the
        // photo route.
        close_btn.setVisibility(View.VISIBLE);//恢復

        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // OK opens the store listing for the certificate app through a market: URI; the
                // flags clear any activities above an existing instance of the target.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse("market://details?id=" + "tw.gov.moi.tfido"));
                startActivity(intent);
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * imgIndex is set before the dialog opens, so the later result lands in the right slot. Back
     * and close both end the activity without keeping any entered data.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                applyIdNumberCheck();
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.photo1_btn:
                imgIndex = 1;
                initPhotoDialog();
                break;
            case R.id.photo2_btn:
                imgIndex = 2;
                initPhotoDialog();
                break;
            case R.id.fido_btn:
                fido();
                break;
            default:
                break;
        }
    }
}
