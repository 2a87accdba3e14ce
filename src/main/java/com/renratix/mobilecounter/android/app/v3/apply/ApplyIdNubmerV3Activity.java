/*
 * Collects an applicant's name, phone numbers and ID number for an application on a customer
 * account, gathers proof of identity, and hands the assembled request to a confirmation screen.
 * The account's number, name and address arrive in the launching intent. Identity is proven in one
 * of two ways. The first is two ID-card images, taken with the camera or picked from the gallery,
 * which onActivityResult stores in the slot that photoType selects. The second is a
 * certificate-app verification that startFidoVerification starts and handleFidoCallback completes
 * through onNewIntent. submitApply reads the shared verification state (spTicket, transactionId,
 * fidoVerified), validates the form, skips the image check when verified, and passes the payload
 * to goToConfirm.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * All fields are public. The static helpers at the bottom let other code read or set the
 * verification fields and open the note dialog on a given instance.
 */
public class ApplyIdNubmerV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String logTag = ApplyIdNubmerV3Activity.class.getSimpleName();
    public Bundle extras;
    public ImageView backButton;
    public LinearLayout closeButton, sendButton, photo1Button, photo2Button;
    public GlobalVariable globalVariable;
    public TextView customNoTextView, customAddrTextView, customNameTextView;
    public Dialog progressDialog;
    public ExtendedDataHolder cacheManager;
    /**
     * Serialized map from the launching extras. initViews and submitApply call toString on its
     * electricNumber, electricName and electricAddr entries, so each of those entries must be
     * present and non-null.
     */
    public HashMap dataMap;
    public RadioButton applyRadioButton, changeRadioButton;
    public EditText nameEditText, phoneEditText, mobilePhoneEditText, idEditText;
    public View photoZone, fidoZone;
    public TextInputLayout nameInputLayout, phoneInputLayout, mobilePhoneInputLayout, idInputLayout;
    /**
     * Selects which image slot the next camera or gallery result fills: 1 for the front image, 2
     * for the back. onClick sets it before the chooser opens, and onActivityResult reads it when
     * the result arrives.
     */
    public int photoType = 1;
    /**
     * onActivityResult uses these to tell a camera result from a gallery result. The permission
     * requests use the separate codes 1 and 2.
     */
    public static int captureRequestCode = 100, pickRequestCode = 1000;
    public String imagePath = "", reservedText = "";
    /**
     * Bounds passed to ImageTool.getBitmapByViewSize, so each decoded bitmap is at most 1000 by
     * 1000 before any size check or encoding.
     */
    public int maxImageWidth = 1000, maxImageHeight = 1000;
    /**
     * Both result branches compare InputValidator.getJpegSizeKb output against this value.
     */
    public long maxImageSize = 1000;
    /**
     * Base64 of each processed image. An empty string means no image yet, and submitApply checks
     * for exactly that.
     */
    public String image1Base64 = "", image2Base64 = "";
    /**
     * Extension of each image without the dot, taken from the file path, for example "jpg" from
     * image_upload.jpg.
     */
    public String imageExt1 = "", imageExt2 = "";
    /**
     * Becomes true only in handleFidoCallback on a matching successful callback.
     * startFidoVerification resets it to false before each new request.
     */
    public Boolean fidoVerified = false;
    public String transactionId;
    /**
     * Ticket returned by the sign request. handleFidoCallback accepts a callback only if the
     * callback carries this same ticket.
     */
    public String spTicket;

    /**
     * 呼叫 FIDO 自然人憑證行動快辦服務身份驗證授權碼（MoiCA ID Verify）
     */
    private void startFidoVerification() {
        // This probe intent uses the same scheme, host and path as the real deep link. A null
        // resolveActivity means no installed app handles it, so the note dialog offers the
        // download instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
        if (intent.resolveActivity(getPackageManager()) == null) {
            showFidoNoteDialog();
            return;
        }

        // matches("") is true only for an empty string. These two ID checks are the same ones
        // submitApply runs.
        if (idEditText.getText().toString().matches("")) {
            globalVariable.showInputErrorWithFocus(idInputLayout, "身分證字號不可為空");
            return;
        }

        if (!GlobalVariable.isValidIdNumber(idEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(idInputLayout, "身分證檢核錯誤");
            return;
        }

        // The progress dialog is dismissed in both callbacks below, on a normal response and on a
        // login timeout.
        progressDialog.show();
        HashMap<String, Object> postData = new HashMap<>();
        // userId comes from the same encrypted preference that submitApply sends as phoneNo.
        postData.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        postData.put("idNumber", idEditText.getText().toString());
        postData.put("applTp", "08");
        postData.put("custNo", extras.getString("customNo"));

        // Clearing the state before the request means a callback from an earlier attempt cannot
        // match. While spTicket is null, handleFidoCallback's equals check fails.
        transactionId = "";
        spTicket = null;
        fidoVerified = false;

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "applyCase/fido/moi/sign", globalVariable.getStringPreference("access_token", this), postData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseBody) {
                try {
                    // Only code 1 counts as success. A missing code, a wrong type or an absent
                    // data map throws, and the catch below swallows it, so the dismiss after it
                    // still runs.
                    if ((Integer) responseBody.get("code") == 1) {
                        spTicket = (String) ((Map) responseBody.get("data")).get("spTicket");
                        transactionId = (String) ((Map) responseBody.get("data")).get("transactionId");
                        String rtnUrl = (String) ((Map) responseBody.get("data")).get("rtnUrl");
                        String rtnVal = (String) ((Map) responseBody.get("data")).get("rtnVal");

                        // The token parameter is sent empty. The server's ticket, return URL and
                        // return value are appended to the same deep link that was probed above.
                        String url = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket=" + spTicket + "&rtn_url=" + rtnUrl + "&rtn_val=" + rtnVal;
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            showFidoNoteDialog();
                        }

                    } else {
                        // Any other code shows the server's message text. A missing message throws
                        // here and is caught below.
                        globalVariable.showSimpleErrorDialog(ApplyIdNubmerV3Activity.this, responseBody.get("message").toString());
                    }
                } catch (Exception e) {
                    // a malformed response is ignored
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseMap) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 顯示拍照或相片 Dialog
     */
    private void showPhotoChooser() {
        // Kept for the camera-feature check made after the dialog is shown.
        PackageManager packageManager = getPackageManager();
        {
            // The dialog is not cancelable, so only its three buttons close it.
            final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_photo_dialog);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            // Width is the display width minus 40dp. For example, a 1080px display at density 3
            // gives 1080 - 120 = 960px.
            window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40f), LinearLayout.LayoutParams.WRAP_CONTENT);

            FrameLayout b1Button = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
            FrameLayout b2Button = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
            FrameLayout cButton = (FrameLayout) dialog.findViewById(R.id.cancel_button);

            b1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (!globalVariable.hasCameraPermission()) {
                        // When camera permission is missing, only the permission request happens,
                        // so the user must tap the camera option again after granting.
                        String[] permissionStrings = {Manifest.permission.CAMERA};
                        requestPermissions(permissionStrings, 1);
                        return;
                    }
                    // The camera writes to this fixed file in internal storage, and the capture
                    // branch of onActivityResult reads the same path back. An earlier capture is
                    // replaced by an empty file before the camera starts.
                    File tmpFile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                    try {
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                            tmpFile.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The authority is the package name plus ".fileprovider", so it must match the
                    // provider the app declares with that authority.
                    Uri photoURI = FileProvider.getUriForFile(ApplyIdNubmerV3Activity.this, ApplyIdNubmerV3Activity.this.getPackageName() + ".fileprovider", tmpFile);
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    // Besides the read flag on the intent, each activity that can handle the
                    // capture gets explicit read and write access to the URI so it can save the
                    // photo.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // The result arrives with captureRequestCode. photoType, as set when the photo
                    // button was tapped, decides which slot the result fills.
                    startActivityForResult(takePhotoIntent, getCaptureRequestCode());
                }
            });

            b2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Without storage permission only the request (code 2) happens, so the user
                    // must tap the gallery option again after granting.
                    if (globalVariable.hasStoragePermission()) {
                        Uri selectedImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        PackageManager packageManager = getPackageManager();
                        Intent testIntent = new Intent(Intent.ACTION_PICK, selectedImage);
                        testIntent.setType("image/*");
                        // The chooser opens only if some activity handles an image pick. When none
                        // does, the tap does nothing further.
                        List list = packageManager.queryIntentActivities(testIntent, PackageManager.GET_ACTIVITIES);
                        if (list.size() > 0) {
                            Intent intent = new Intent(Intent.ACTION_PICK, selectedImage);
                            intent.setType("image/*");
                            Intent destIntent = Intent.createChooser(intent, "選取照片");
                            startActivityForResult(destIntent, getPickRequestCode());
                        }
                    } else {
                        // From API 33 the media-images permission replaces the general
                        // external-storage read permission.
                        String[] permissionStrings = {Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(ApplyIdNubmerV3Activity.this, permissionStrings, 2);
                    }
                }
            });
            cButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // The camera option is hidden when there is no camera; the gallery option stays.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                b1Button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 顯示認證提示Dialog
     */
    private void showFidoNoteDialog() {
        // The dialog is shown first, and then its window content is replaced with the inflated
        // layout. Every view below is therefore looked up in noteDialog, not in the alert's own
        // layout.
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        View noteDialog = getLayoutInflater().inflate(R.layout.layout_fido_note_dialog, null);
        alertDialog.getWindow().setContentView(noteDialog);

        TextView titleTextView = noteDialog.findViewById(R.id.title_textView);
        TextView msgTextView = noteDialog.findViewById(R.id.msg_textView);
        TextView note1TextView = noteDialog.findViewById(R.id.note1_textView);
        TextView note2TextView = noteDialog.findViewById(R.id.note2_textView);

        SpannableStringBuilder note1 = new SpannableStringBuilder();
        String note1str = "本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。";
        note1.append(note1str);
        // OrderSpan is given order 1 and a 10dp value and spans the whole first note. The second
        // note uses order 2 with the same value.
        note1.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10f)), 0, note1str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Colors characters 4 through 17, since the end index 18 is exclusive. In this string that
        // is the install instruction up to and including the app name, stopping before the first
        // comma.
        note1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 4, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1TextView.setText(new SpannableString(note1));


        SpannableStringBuilder note2 = new SpannableStringBuilder();
        String note2str = "如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。";
        note2.append(note2str);
        note2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10f)), 0, note2str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Unlike the first note, the second note is colored along its whole length.
        note2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 0, note2str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2TextView.setText(new SpannableString(note2));

        LinearLayout okBtn = (LinearLayout) noteDialog.findViewById(R.id.ok_btn);
        LinearLayout closeBtn = (LinearLayout) noteDialog.findViewById(R.id.close_btn);
        TextView closeTv = (TextView) noteDialog.findViewById(R.id.close_textView);
        TextView okTv = (TextView) noteDialog.findViewById(R.id.ok_textView);
        okTv.setText("確定");
        closeTv.setText(getResources().getString(R.string.dialog_btn_cancel));
        // Cancel only closes the dialog. As the first note says, the user then proves identity by
        // uploading the ID images.
        closeBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm closes the dialog and opens the certificate app's store listing through
                // a market: URI.
                alertDialog.dismiss();

                String fidoAppId = "tw.gov.moi.tfido";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(0x24000000);
                intent.setData(Uri.parse("market://details?id=" + fidoAppId));
                startActivity(intent);

            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras. Without them an error dialog is shown and the
        // method returns before setContentView, so initViews never runs. globalVariable is
        // assigned here because initViews normally assigns it.
        extras = getIntent().getExtras();
        if (extras == null) {
            globalVariable = (GlobalVariable) getApplicationContext();
            GlobalVariable.showErrorDialog(this, "資料讀取錯誤", true);
            return;
        }

        setContentView(R.layout.activity_apply_idnumber_v3);

        initViews();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The certificate app's callback arrives here when this existing activity receives a new
        // intent.
        super.onNewIntent(intent);
        if (intent != null) {
            handleFidoCallback(intent);
        }
    }

    /**
     * 處理回傳參數
     */
    private void handleFidoCallback(Intent intent) {
        // Intents without data are ignored, and the verification state stays as it was.
        Uri uri = intent.getData();
        if (uri != null) {
            String error_code = uri.getQueryParameter("error_code");
            String sp_ticket = uri.getQueryParameter("sp_ticket");
            // Success needs both the stored ticket and error_code "0". For example, with spTicket
            // "t1", a callback carrying sp_ticket=t1 and error_code=0 succeeds. The same callback
            // with error_code=1, or after a new start has reset spTicket to null, fails.
            if (sp_ticket != null && sp_ticket.equals(spTicket) && "0".equals(error_code)) {
                fidoVerified = true;
                globalVariable.showSimpleErrorDialog(this, "取得行動自然人憑證授權碼成功");
                // Hiding the photo area matches submitApply, which skips the image checks once
                // fidoVerified is true.
                photoZone.setVisibility(View.GONE);
            } else {
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
                photoZone.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initViews() {
        // Holds larger shared data by key. It is used here for memberData and in goToConfirm for
        // the payload.
        cacheManager = ExtendedDataHolder.getInstance(this);

        globalVariable = (GlobalVariable) getApplicationContext();
        // Must run before any request is sent, because startFidoVerification shows and dismisses
        // this dialog.
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        dataMap = (HashMap) extras.getSerializable("dataMap");
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        nameInputLayout = findViewById(R.id.til_name);
        phoneInputLayout = findViewById(R.id.til_phone);
        mobilePhoneInputLayout = findViewById(R.id.til_mobile_phone);
        idInputLayout = findViewById(R.id.til_id);

        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobilePhoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        idInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);


        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        photo1Button = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1Button.setOnClickListener(this);

        photo2Button = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2Button.setOnClickListener(this);

        customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        customAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        customNameTextView = (TextView) findViewById(R.id.custName_textView);
        // Each value is set on its view before masking, since the masking helpers work on the
        // view's current text.
        customNoTextView.setText(dataMap.get("electricNumber").toString());
        customNameTextView.setText(dataMap.get("electricName").toString());
        globalVariable.maskMiddleTextView(customNameTextView);
        customAddrTextView.setText(dataMap.get("electricAddr").toString());
        globalVariable.maskTextViewValue(customAddrTextView);

        applyRadioButton = (RadioButton) findViewById(R.id.rb_apply);
        changeRadioButton = (RadioButton) findViewById(R.id.rb_change);

        // "add" shows only the apply option and "edit" only the change option. Any other type
        // leaves both radio buttons as the layout defines them.
        if ("add".equals(extras.getString("type"))) {
            applyRadioButton.setVisibility(View.VISIBLE);
            applyRadioButton.setChecked(true);
            changeRadioButton.setVisibility(View.GONE);
        } else if ("edit".equals(extras.getString("type"))) {
            applyRadioButton.setVisibility(View.GONE);
            changeRadioButton.setChecked(true);
            changeRadioButton.setVisibility(View.VISIBLE);
        }

        nameEditText = (EditText) findViewById(R.id.name_editText);
        phoneEditText = (EditText) findViewById(R.id.phone_editText);
        mobilePhoneEditText = (EditText) findViewById(R.id.mobile_phone_editText);
        idEditText = (EditText) findViewById(R.id.id_editText);

        // For an active member, the mobile phone, name and ID fields are prefilled. The cached
        // memberData must hold non-null username and idNumber entries.
        if (globalVariable.isActive) {
            mobilePhoneEditText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            Map<String, Object> cacheMap = (Map<String, Object>) cacheManager.getExtra("memberData", this);
            nameEditText.setText(cacheMap.get("username").toString());
            idEditText.setText(cacheMap.get("idNumber").toString());

            // hide the clear icons on the prefilled fields
            nameInputLayout.setEndIconVisible(false);
            mobilePhoneInputLayout.setEndIconVisible(false);
            idInputLayout.setEndIconVisible(false);
        }
        // Changes only how the ID text is displayed. submitApply still reads the raw text.
        idEditText.setTransformationMethod(new IDChangeInputTransformationMethod());

        photoZone = findViewById(R.id.photo_zone);
        fidoZone = findViewById(R.id.fido_zone);

        TextView fidoButton = (TextView) findViewById(R.id.fido_btn);
        fidoButton.setOnClickListener(this);
        fidoButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A camera result carries no image data of its own. The photo is read back from the fixed
        // file the chooser handed to the camera.
        if (requestCode == captureRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                imagePath = getFilesDir().getAbsolutePath() + "/" + "image_upload.jpg";
                File file = new File(imagePath);
                long imageSize = file.length();
                Bitmap bitmapImage = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);
                long bitmapBytes = InputValidator.getJpegSizeKb(bitmapImage);

                // This limit is compared against InputValidator.getJpegSizeKb of the already
                // down-sampled bitmap (at most 1000x1000), not the file on disk. maxImageSize is
                // 1000 KB.
                if (InputValidator.getJpegSizeKb(bitmapImage) > maxImageSize) {
                    Toast toast = Toast.makeText(ApplyIdNubmerV3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                } else {
                    try {
                        // Orientation is read from the original file's EXIF tags and applied to
                        // the decoded bitmap. Only the 90, 180 and 270 rotations change it; any
                        // other value leaves the bitmap as decoded.
                        ExifInterface ei = new ExifInterface(file.getPath());
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmapImage = ImageTool.rotateImage(bitmapImage, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmapImage = ImageTool.rotateImage(bitmapImage, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmapImage = ImageTool.rotateImage(bitmapImage, 270);
                                break;
                        }

                        // For image_upload.jpg, extensionSmall is "jpg". If this block throws, the
                        // slot keeps its previous extension, but the image is still encoded below.
                        String extension = imagePath.substring(imagePath.lastIndexOf("."));
                        String extensionSmall = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                        if (photoType == 1) {
                            imageExt1 = extensionSmall;
                        } else if (photoType == 2) {
                            imageExt2 = extensionSmall;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Any photoType other than 1 fills the second slot. The button background then
                    // shows the processed image as a preview.
                    if (photoType == 1) {
                        image1Base64 = ImageTool.encodeTobase64(bitmapImage);
                        photo1Button.setBackground(new BitmapDrawable(bitmapImage));
                    } else {
                        image2Base64 = ImageTool.encodeTobase64(bitmapImage);
                        photo2Button.setBackground(new BitmapDrawable(bitmapImage));
                    }
                    Toast toast = Toast.makeText(ApplyIdNubmerV3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        } else if (requestCode == pickRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery result carries a content URI. UriTool copies it to a file so the
                // path-based decoding and extension logic can work.
                Uri fileUri = intent.getData();
                if (fileUri != null) {
                    Uri[] uris = new Uri[1];
                    uris[0] = fileUri;
                    File[] fileArray = UriTool.getFilesFromUris(ApplyIdNubmerV3Activity.this, uris, true);

                    imagePath = fileArray[0].getPath();
                    File file = new File(imagePath);
                    // Size in KB by integer division. A file of 800 bytes gives 0, which the limit
                    // check below treats as unknown size.
                    long imageSize = file.length() / 1024;
                    Bitmap bitmapImage = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);
                    long bitmapBytes = InputValidator.getJpegSizeKb(bitmapImage);
                    // A zero-KB encoding of the decoded bitmap is taken to mean the pick was not a
                    // readable image.
                    if (InputValidator.getJpegSizeKb(bitmapImage) == 0) {
                        Toast toast = Toast.makeText(ApplyIdNubmerV3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    // The limit applies only when the file is at least 1 KB.
                    if (InputValidator.getJpegSizeKb(bitmapImage) > maxImageSize && imageSize > 0) {
                        Toast toast = Toast.makeText(ApplyIdNubmerV3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    try {
                        // For a copied file named photo.png the extension is "png". A name with no
                        // dot makes substring(-1) throw, and the slot keeps its old extension.
                        String extension = imagePath.substring(imagePath.lastIndexOf("."));
                        String extensionSmall = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                        if (photoType == 1) {
                            imageExt1 = extensionSmall;
                        } else if (photoType == 2) {
                            imageExt2 = extensionSmall;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike the camera branch, this one fills a slot only when photoType is 1 or
                    // 2.
                    if (photoType == 1) {
                        image1Base64 = ImageTool.encodeTobase64(bitmapImage);
                        photo1Button.setBackground(new BitmapDrawable(bitmapImage));
                    } else if (photoType == 2) {
                        image2Base64 = ImageTool.encodeTobase64(bitmapImage);
                        photo2Button.setBackground(new BitmapDrawable(bitmapImage));
                    }
                    Toast toast = Toast.makeText(ApplyIdNubmerV3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_btn:
                submitApply();
                break;
            case R.id.fido_btn:
                startFidoVerification();
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.photo1_btn:
                // photoType is set before the chooser opens, so the later result lands in the slot
                // of the button that was tapped.
                photoType = 1;
                showPhotoChooser();
                break;
            case R.id.photo2_btn:
                photoType = 2;
                showPhotoChooser();
                break;
        }
    }

    /**
     * 送出申請
     */
    public final void submitApply() {
        // Checks run in the order the fields appear. The first failure focuses that field and
        // stops, so only one error shows at a time. The landline phone is checked only when it is
        // filled in.
        if (nameEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "申請人姓名不可為空");
            return;
        }
        if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "申請人姓名需為中英文字");
            return;
        }
        if (mobilePhoneEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(mobilePhoneInputLayout, "行動電話不可為空");
            return;
        }
        if (!InputValidator.isMobileNumber(mobilePhoneEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(mobilePhoneInputLayout, "行動電話格式錯誤");
            return;
        }
        if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
            if (!InputValidator.isPhoneWithExtension(phoneEditText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(phoneInputLayout, "聯絡電話格式錯誤");
                return;
            }
        }
        if (idEditText.getText().toString().matches("")) {
            globalVariable.showInputErrorWithFocus(idInputLayout, "身分證字號不可為空");
            return;
        }
        if (!GlobalVariable.isValidIdNumber(idEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(idInputLayout, "身分證檢核錯誤");
            return;
        }

        if (!fidoVerified) { //沒有透過自然人憑證認證
            // The front image (slot 1) is required before the back image (slot 2).
            if (image1Base64.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證明文件正面不可為空");
                return;
            }
            if (image2Base64.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證明文件反面不可為空");
                return;
            }
        }

        // A new payload is built on each submit. Both image fields are always included and stay
        // empty strings when verification replaced the uploads.
        HashMap<String, Object> postData = new HashMap<>();
        postData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        postData.put("deviceId", globalVariable.getAndroidId());
        postData.put("customNo", dataMap.get("electricNumber").toString());
        postData.put("customName", dataMap.get("electricName").toString());
        postData.put("customAddr", dataMap.get("electricAddr").toString());
        postData.put("applyUserType", "N");
        postData.put("applyName", nameEditText.getText().toString());
        postData.put("applyTel", phoneEditText.getText().toString());
        postData.put("applyPhone", mobilePhoneEditText.getText().toString());
        // Only the ID sent in the payload is upper-cased. The validations above ran on the text as
        // typed.
        postData.put("idNumber", idEditText.getText().toString().toUpperCase());
        postData.put("image1", image1Base64);
        postData.put("imageExt1", imageExt1);
        postData.put("image2", image2Base64);
        postData.put("imageExt2", imageExt2);

        // The transactionId from the sign response links this application to the completed
        // verification.
        if (fidoVerified) {
            postData.put("transactionId", transactionId);
        }

        // "add" maps to actionType "1" and "edit" to "3". Any other type sends no actionType.
        if ("add".equals(extras.getString("type"))) {
            postData.put("actionType", "1");
        } else if ("edit".equals(extras.getString("type"))) {
            postData.put("actionType", "3");
        }

        goToConfirm(postData);
    }

    public void goToConfirm(HashMap<String, Object> postData) {
        Bundle intentBundle = new Bundle();
        // The payload travels through ExtendedDataHolder under this key instead of the intent
        // bundle. apiName names the request the confirmation screen will make.
        ExtendedDataHolder.getInstance(this).putExtra("applyIdNumberCheck", postData);
        intentBundle.putString("apiName", "applyCase/applyIdNumberCheck");
        intentBundle.putString("customNo", (String) postData.get("customNo"));
        intentBundle.putString("customAddr", (String) postData.get("customAddr"));
        intentBundle.putString("customName", (String) postData.get("customName"));
        // titleN and valueN pair up by number, and confirmCount gives the number of pairs shown,
        // four here.
        intentBundle.putString("title1", "申請項目");
        intentBundle.putString("title2", "電號");
        intentBundle.putString("title3", "用電戶名");
        intentBundle.putString("title4", "用電地址");

        intentBundle.putString("value1", "身分證字號建置");
        // The account number is shown through InputValidator.formatBarcode. The other values are
        // passed as stored.
        intentBundle.putString("value2", InputValidator.formatBarcode((String) postData.get("customNo")));
        intentBundle.putString("value3", (String) postData.get("customName"));
        intentBundle.putString("value4", (String) postData.get("customAddr"));

        intentBundle.putInt("confirmCount", 4);

        // Each resultTitleN labels the response field named by resultkeyN, and resultCount gives
        // the number of pairs, six here.
        intentBundle.putString("resultTitle1", "受理號碼");
        intentBundle.putString("resultTitle2", "申請項目");
        intentBundle.putString("resultTitle3", "申請日期");
        intentBundle.putString("resultTitle4", "電號");
        intentBundle.putString("resultTitle5", "用電戶名");
        intentBundle.putString("resultTitle6", "用電地址");


        intentBundle.putString("resultkey1", "applNo");
        intentBundle.putString("resultkey2", "applyItemName");
        intentBundle.putString("resultkey3", "applyDate");
        intentBundle.putString("resultkey4", "customNo");
        intentBundle.putString("resultkey5", "customName");
        intentBundle.putString("resultkey6", "customAddr");

        intentBundle.putInt("resultCount", 6);

        // Names the entries that the confirmation screen is given for green text.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("value5");
        arrayList.add("resultkey7");
        intentBundle.putStringArrayList("greenTextList", arrayList);

        Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);

        intent.putExtras(intentBundle);
        startActivity(intent);
    }

    public static int getPickRequestCode() {
        return pickRequestCode;
    }

    public static int getCaptureRequestCode() {
        return captureRequestCode;
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Instance-targeted setters and getters let code outside the instance update or read the
     * verification fields that handleFidoCallback and submitApply depend on.
     */
    public static void setSpTicket(ApplyIdNubmerV3Activity activity, String spTicket) {
        activity.spTicket = spTicket;
    }

    public static void setTransactionId(ApplyIdNubmerV3Activity activity, String transactionId) {
        activity.transactionId = transactionId;
    }

    public static String getSpTicket(ApplyIdNubmerV3Activity activity) {
        return activity.spTicket;
    }

    /**
     * Opens the same install prompt that startFidoVerification shows when no app handles the deep
     * link.
     */
    public static void showFidoNoteDialogFrom(ApplyIdNubmerV3Activity activity) {
        activity.showFidoNoteDialog();
    }
}
