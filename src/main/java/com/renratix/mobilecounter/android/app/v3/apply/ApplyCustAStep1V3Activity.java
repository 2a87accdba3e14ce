/*
 * Collects the first step of a type "A" electricity-account verification application. The screen
 * shows the account number, name and address from the launching intent's "dataMap" extra, takes an
 * ID number, and lets the user attach up to four photos. A photo-slot click sets photoIndex and
 * opens a take/pick dialog. onActivityResult later uses photoIndex to scale and size-check the
 * image, store it as Base64 text with its extension in that slot's fields, and replace the slot's
 * background. The send button shows a reminder whose OK runs submitApplication, which validates,
 * stores the request map under a timestamped key, and starts step 2 with that key.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Implements View.OnClickListener itself, so the back, send, info and four photo-slot views all go
 * through the one onClick switch keyed by view id.
 */
public class ApplyCustAStep1V3Activity extends BaseActivity implements View.OnClickListener {

    public EditText idEditText;
    public ImageView backButton;
    public FrameLayout sendButton;
    public LinearLayout photo1Btn;
    public LinearLayout photo2Btn;
    public LinearLayout photo3Btn;
    public LinearLayout photo4Btn;
    public LinearLayout infoButton;

    /**
     * Holds the launching intent's extras, read once in onCreate.
     */
    public Bundle extras;
    /**
     * Must contain the keys "electricNumber", "electricName" and "electricAddr": initViews and
     * submitApplication call toString on each, so a missing key throws a NullPointerException.
     */
    public HashMap dataMap;
    public TextView customNoView;
    public TextView customAddrView;
    public TextView customNameView;

    /**
     * The slot (1 to 4) whose chooser was opened last. onClick sets it before showPhotoChooser,
     * and onActivityResult and setupRemoveButton read it when the result returns. A value outside
     * 1..4 would update no slot.
     */
    public int photoIndex = 1;
    /**
     * Overwritten on each accepted result: imagePath with the source file path, and fileName with
     * the dot-prefixed extension, for example ".jpg".
     */
    public String imagePath = "";
    public String fileName = "";
    /**
     * Bounds passed to ImageTool.getBitmapByViewSize when an image is scaled down.
     */
    public int maxWidth = 1000;
    public int maxHeight = 1000;
    /**
     * Compared with InputValidator.getJpegSizeKb of the scaled bitmap; any image whose value is
     * above 1000 is rejected with a toast and not stored.
     */
    public long maxFileSize = 1000L;

    /**
     * Base64 text of each slot's image from ImageTool.encodeTobase64. An empty string means the
     * slot is empty; the remove button resets a slot to "".
     */
    public String image1Data = "";
    public String image2Data = "";
    public String image3Data = "";
    public String image4Data = "";
    /**
     * Text after the last dot of the image path, for example "jpg" for the camera file
     * image_upload.jpg. It is cleared together with the matching image data.
     */
    public String imageExtension1 = "";
    public String imageExtension2 = "";
    public String imageExtension3 = "";
    public String imageExtension4 = "";

    public GlobalVariable globalVariable;
    public Dialog progressDialog;
    public TextInputLayout invoiceInputLayout;

    /**
     * Must run after setContentView and after dataMap is assigned, because it looks up layout
     * views and reads dataMap. It casts the application context to GlobalVariable, so the app's
     * Application class has to be that type.
     */
    private void initViews() {
        globalVariable = ((GlobalVariable) getApplicationContext());
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);
        LinearLayout containerView = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(containerView);

        idEditText = (EditText) findViewById(R.id.id_editText);
        invoiceInputLayout = (TextInputLayout) findViewById(R.id.til_invoice);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        sendButton = (FrameLayout) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        photo1Btn = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1Btn.setOnClickListener(this);

        photo2Btn = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2Btn.setOnClickListener(this);

        photo3Btn = (LinearLayout) findViewById(R.id.photo3_btn);
        photo3Btn.setOnClickListener(this);

        photo4Btn = (LinearLayout) findViewById(R.id.photo4_btn);
        photo4Btn.setOnClickListener(this);

        infoButton = (LinearLayout) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        customNoView = (TextView) findViewById(R.id.customNo_textView);
        customAddrView = (TextView) findViewById(R.id.custAddr_textView);
        customNameView = (TextView) findViewById(R.id.custName_textView);
        // Sets the raw values first; the masking calls below change only what is displayed.
        // submitApplication reads the unmasked values from dataMap again.
        customNoView.setText(dataMap.get("electricNumber").toString());
        customNameView.setText(dataMap.get("electricName").toString());
        customAddrView.setText(dataMap.get("electricAddr").toString());
        globalVariable.maskMiddleTextView(customNameView);
        globalVariable.maskTextViewValue(customAddrView);

        // A transformation method changes only how the text is drawn, so idEditText.getText still
        // returns the characters actually typed.
        idEditText.setTransformationMethod(new IDChangeInputTransformationMethod());
    }



    /**
     * Returns the static code 100. onActivityResult compares against the field directly, so both
     * stay in step as long as the field is the only value used.
     */
    public static int getCameraRequestCode() {
        return cameraRequestCode;
    }

    /**
     * Returns the static code 1000 used for the gallery chooser.
     */
    public static int getPhotoPickRequestCode() {
        return galleryRequestCode;
    }

    /**
     * Runs only from the OK button of the reminder dialog. Checks stop at the first
     * failure in this order: ID empty, ID format, front photo, back photo. Photos 3 and 4 are
     * optional and go out as empty strings when not set.
     */
    public final void submitApplication() {
        // memberData is fetched before validation but used only in the success branch. It must
        // contain "username", or building the map throws a NullPointerException.
        ExtendedDataHolder pref = ExtendedDataHolder.getInstance(this);
        Map memberData = (Map) pref.getExtra("memberData", this);

        // matches("") is true only for an empty field. isValidIdNumber sees the text as typed, and
        // upper-casing happens only when the map is built.
        if (idEditText.getText().toString().matches(""))
            globalVariable.showInputErrorWithFocus(invoiceInputLayout, "用電戶名身分證字號不可為空");
        else if (!GlobalVariable.isValidIdNumber(idEditText.getText().toString()))
            globalVariable.showInputErrorWithFocus(invoiceInputLayout, "用電戶名身分證字號檢核錯誤");
        else if (image1Data.length() == 0)
            globalVariable.showSimpleErrorDialog(this, "身分證明文件正面不可為空");
        else if (image2Data.length() == 0)
            globalVariable.showSimpleErrorDialog(this, "身分證明文件反面不可為空");
        else {
            // Fixed values: empId and empName are sent empty, applyUserType is "Y" and applyType
            // is "A". phoneNo, applyTel and applyPhone all take the same encrypted preference
            // "mmMyKey".
            Map params = new HashMap();
            params.put("empId", "");
            params.put("empName", "");
            params.put("idNumber", idEditText.getText().toString().toUpperCase());
            params.put("empImage1", image1Data);
            params.put("empImageExt1", imageExtension1);
            params.put("empImage2", image2Data);
            params.put("empImageExt2", imageExtension2);
            params.put("empImage3", image3Data);
            params.put("empImageExt3", imageExtension3);
            params.put("empImage4", image4Data);
            params.put("empImageExt4", imageExtension4);
            params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            params.put("deviceId", globalVariable.getAndroidId());
            params.put("customNo", dataMap.get("electricNumber").toString());
            params.put("customName", dataMap.get("electricName").toString());
            params.put("customAddr", dataMap.get("electricAddr").toString());
            params.put("applyUserType", "Y");
            params.put("applyName", memberData.get("username").toString());
            params.put("applyTel", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            params.put("applyPhone", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            params.put("applyType", "A");
            final int paramSize = params.size();
            String paramString = params.toString();

            try {
                // Removes the old copy before saving, so a failure in toJSONObject leaves no
                // "applyCustVerifyA" preference. The exception is caught, so navigation to step 2
                // still happens.
                globalVariable.removePreference("applyCustVerifyA", this);
                String payload = RequestTask.toJSONObject(params).toString();
                globalVariable.savePreference("applyCustVerifyA", payload, this);
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }

            // Appending the current milliseconds gives each submit its own holder entry, for
            // example "applyCustVerifyA" plus the current time in milliseconds. Step 2 finds the
            // map through the "key" extra.
            String key = "applyCustVerifyA" + System.currentTimeMillis();
            pref.remove(key);
            pref.putExtra(key, params);

            // This activity is not finished here, so back from step 2 returns to the filled-in
            // form.
            Intent intent = new Intent(this, ApplyCustAStep2V3Activity.class);
            intent.putExtra("key", key);
            intent.putExtra("customNo", dataMap.get("electricNumber").toString());

            startActivity(intent);
        }
    }

    /**
     * The order matters: the layout must be set before initViews looks up views, and dataMap must
     * be read before initViews uses it. If the intent has no extras, extras.getSerializable
     * throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_cust_a_step1_v3);

        extras = getIntent().getExtras();
        dataMap = (HashMap) extras.getSerializable("dataMap");
        Objects.toString(dataMap);

        initViews();

        // Records an analytics-style function event for this page through GlobalVariable.
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-自然人電號認證-申請頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this instance to GlobalVariable's finishableActivitiesV on every resume, not once
        // at creation.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Three outcomes. If there is no camera hardware, an error dialog is shown. If camera
     * permission is missing, only a permission request with code 1 is made, and the user must tap
     * the slot again. Otherwise the take/pick/cancel dialog opens.
     */
    private void showPhotoChooser() {
        PackageManager pm = this.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            globalVariable.showSimpleErrorDialog(this, "無法使用此功能");
        else {
            if (globalVariable.hasCameraPermission()) {
                // The dialog cannot be cancelled, so it closes only through one of its three
                // buttons. It is centred and 40dp narrower than the display.
                final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.layout_photo_dialog_v3);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.CENTER;
                window.setAttributes(wlp);
                window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0F), FrameLayout.LayoutParams.WRAP_CONTENT);

                FrameLayout takePhoto = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
                FrameLayout selectPhoto = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
                FrameLayout cancel = (FrameLayout) dialog.findViewById(R.id.cancel_button);

                takePhoto.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Every capture reuses one fixed file in internal storage;
                        // onActivityResult later reads this same path.
                        File newfile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                        try {
                            if (newfile.exists()) { // 如果此物件存在file暫存圖檔
                                newfile.delete(); // 將這暫存檔刪除
                                newfile.createNewFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 將此Uri用intent以uri帶出，可以得到full image
                        Uri photoUri = FileProvider.getUriForFile(ApplyCustAStep1V3Activity.this, getPackageName() + ".fileprovider", newfile);
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        // 授權所有可處理拍照的程式讀寫此Uri
                        List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                            String packageName = resolvedIntentInfo.activityInfo.packageName;
                            grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // 以startActivityForResult跳至照相功能，攝影完讓使用者選擇是否將照片儲存，存完結束相機功能，再回到本功能繼續
                        startActivityForResult(cameraIntent, getCameraRequestCode());
                    }
                });

                selectPhoto.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Picking requires storage permission. On API 33 and above it asks for
                        // READ_MEDIA_IMAGES, otherwise READ_EXTERNAL_STORAGE, with request code 2.
                        // This tap then ends without opening a picker.
                        if (globalVariable.hasStoragePermission()) {
                            Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; // 照片來源
                            PackageManager packageManager = getPackageManager(); // 為了檢查是否可以開啟該圖片檔
                            Intent intent = new Intent(Intent.ACTION_PICK, IMAGE_URI); //用來開啟圖片檔
                            intent.setType("image/*"); // 開啟圖片檔
                            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES); // 檢查是否有可以由此intent開啟的程式
                            if (list.size() > 0) { // 若有可開啟的程式則開啟選取畫面，若否則不動作
                                // Launches a fresh intent identical to the one checked above,
                                // wrapped in a system chooser. Its result returns with the gallery
                                // code.
                                Intent it = new Intent(Intent.ACTION_PICK, IMAGE_URI);
                                it.setType("image/*");
                                Intent wrapperIntent = Intent.createChooser(it, "選取照片");
                                startActivityForResult(wrapperIntent, getPhotoPickRequestCode());
                            }
                        } else
                            ActivityCompat.requestPermissions(ApplyCustAStep1V3Activity.this, new String[]{ (Build.VERSION.SDK_INT >= 33) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

                if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) takePhoto.setVisibility(LinearLayout.GONE);
            } else
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
        }
    }

    /**
     * Camera results come back with 100 and gallery results with 1000. Both differ from the
     * permission request codes 1 and 2 used in showPhotoChooser.
     */
    public static int cameraRequestCode = 100;
    public static int galleryRequestCode = 1000;

    /**
     * Any result code other than RESULT_OK is ignored, so a cancelled camera or picker leaves the
     * slot's current image unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = null;

                // 取得檔案完整路徑
                imagePath = getFilesDir().getAbsolutePath() + "/image_upload.jpg";
                File f = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                File srcFile = new File(imagePath);
                long srcFileLength = srcFile.length();


                // 壓縮圖片
                bitmap = ImageTool.getBitmapByViewSize(imagePath, maxWidth, maxHeight);

                InputValidator.getJpegSizeKb(bitmap);
                // The size check runs before rotation. On an oversized image the method returns
                // early, and the slot keeps its previous data and background.
                long destFileSize = InputValidator.getJpegSizeKb(bitmap);

                if (destFileSize > maxFileSize) {
                    Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // 旋轉圖檔
                try {
                    // Orientation is read from the original file on disk, because the scaled
                    // Bitmap carries no EXIF data. Any value other than the three rotations leaves
                    // the bitmap as decoded.
                    ExifInterface ei = new ExifInterface(f.getPath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = ImageTool.rotateImage(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = ImageTool.rotateImage(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = ImageTool.rotateImage(bitmap, 270);
                            break;
                    }

                    // If the path had no dot, lastIndexOf would return -1 and substring(-1) would
                    // throw. The catch would then leave the extension field with its old value.
                    // For the camera file the extension is always "jpg".
                    fileName = imagePath.substring(imagePath.lastIndexOf("."));
                    String extension = imagePath.substring(imagePath.lastIndexOf("." ) + 1);

                    if (photoIndex == 1) imageExtension1 = extension;
                    else if (photoIndex == 2) imageExtension2 = extension;
                    else if (photoIndex == 3) imageExtension3 = extension;
                    else if (photoIndex == 4) imageExtension4 = extension;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 將圖片放入背景
                if (photoIndex == 1) {
                    image1Data = ImageTool.encodeTobase64(bitmap);
                    photo1Btn.setBackground(new BitmapDrawable(bitmap));
                }
                else if (photoIndex == 2) {
                    image2Data = ImageTool.encodeTobase64(bitmap);
                    photo2Btn.setBackground(new BitmapDrawable(bitmap));
                }
                else if (photoIndex == 3) {
                    image3Data = ImageTool.encodeTobase64(bitmap);
                    photo3Btn.setBackground(new BitmapDrawable(bitmap));
                }
                else if (photoIndex == 4) {
                    image4Data = ImageTool.encodeTobase64(bitmap);
                    photo4Btn.setBackground(new BitmapDrawable(bitmap));
                }
                // Relies on photoIndex still naming this slot so the remove control is attached to
                // the right views.
                setupRemoveButton();
                Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {
                //取得圖檔的路徑位置
                Uri contentUri = data.getData();
                if (contentUri != null) {
                    // UriTool turns the content Uri into a File; only the first element of the
                    // returned array is used.
                    File fileLocation = UriTool.getFilesFromUris(this, new Uri[] { contentUri }, true)[0];
                    Bitmap finalBitmap = null;
                    imagePath = fileLocation.getPath();
                    File f = new File(imagePath);
                    long srcFileLength = f.length();

                    // 壓縮圖片
                    finalBitmap = ImageTool.getBitmapByViewSize(imagePath, maxWidth, maxHeight);
                    long destFileSize = 0;

                    InputValidator.getJpegSizeKb(finalBitmap);
                    destFileSize = InputValidator.getJpegSizeKb(finalBitmap);

                    // A size of 0 is treated as a failed decode, such as a non-image file. The
                    // user is told only images are accepted, and nothing is stored.
                    if (destFileSize == 0) {
                        Toast toast = Toast.makeText(this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    if (destFileSize > maxFileSize) {
                        Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    // The extension comes from the picked file's path, for example "png" for a
                    // path ending in "photo.png". This branch reads no EXIF orientation.
                    try {
                        fileName = imagePath.substring(imagePath.lastIndexOf("."));
                        String extension = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                        if (photoIndex == 1) imageExtension1 = extension;
                        else if (photoIndex == 2) imageExtension2 = extension;
                        else if (photoIndex == 3) imageExtension3 = extension;
                        else if (photoIndex == 4) imageExtension4 = extension;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 將圖片放入背景
                    if (photoIndex == 1) {
                        image1Data = ImageTool.encodeTobase64(finalBitmap);
                        photo1Btn.setBackground(new BitmapDrawable(finalBitmap));
                    } else if (photoIndex == 2) {
                        image2Data = ImageTool.encodeTobase64(finalBitmap);
                        photo2Btn.setBackground(new BitmapDrawable(finalBitmap));
                    } else if (photoIndex == 3) {
                        image3Data = ImageTool.encodeTobase64(finalBitmap);
                        photo3Btn.setBackground(new BitmapDrawable(finalBitmap));
                    } else if (photoIndex == 4) {
                        image4Data = ImageTool.encodeTobase64(finalBitmap);
                        photo4Btn.setBackground(new BitmapDrawable(finalBitmap));
                    }

                    // Same ending as the camera branch: attach the remove control for photoIndex
                    // and confirm with a centred toast.
                    setupRemoveButton();
                    Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows the explanation for uploading the account holder's ID. It cannot be cancelled, and
     * confirming only closes it.
     */
    public void showIdCardInfoDialog() {
        // show() is called before the window's setContentView because AlertDialog installs its own
        // layout when first shown, which would replace a view set earlier.
        final AlertDialog dialogXx = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialogXx.setCancelable(false);
        dialogXx.show();
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
        dialogXx.getWindow().setContentView(dialogView);
        TextView titleView = (TextView) dialogView.findViewById(R.id.title_textView);
        titleView.setText("上傳電戶名身分證件說明");
        titleView.setVisibility(View.VISIBLE);
        TextView msgView = (TextView) dialogView.findViewById(R.id.msg_textView);
        msgView.setText("本項是針對戶名本人未使用APP，經戶名同意他人申辦，以取得該電號之認證資格，享有查詢用電圖表與歷史帳單等功能。");
        LinearLayout nextButton = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
        TextView okText = (TextView) dialogView.findViewById(R.id.ok_textView);
        okText.setText("我知道了");
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogXx.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                // The reminder cannot be cancelled. Only its OK button runs submitApplication, so
                // validation and navigation happen after the user confirms.
                final AlertDialog dialogXx = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                dialogXx.setCancelable(false);
                dialogXx.show();
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                dialogXx.getWindow().setContentView(dialogView);
                TextView msgView = (TextView) dialogView.findViewById(R.id.msg_textView);
                msgView.setText("提醒您：相關佐證文件須與用電戶名相符。申辦後經審核如不符者，將取消案件。");
                LinearLayout nextButton = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                TextView okText = (TextView) dialogView.findViewById(R.id.ok_textView);
                okText.setText("我知道了");
                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialogXx.dismiss();
                        submitApplication();
                    }
                });
                break;
            case R.id.photo1_btn:
                // Each slot records its number before opening the chooser, because the result
                // arrives asynchronously in onActivityResult with no slot information of its own.
                photoIndex = 1;
                showPhotoChooser();
                break;
            case R.id.photo2_btn:
                photoIndex = 2;
                showPhotoChooser();
                break;
            case R.id.photo3_btn:
                photoIndex = 3;
                showPhotoChooser();
                break;
            case R.id.photo4_btn:
                photoIndex = 4;
                showPhotoChooser();
                break;
            case R.id.info_btn:
                showIdCardInfoDialog();
                break;
        }
    }

    // 建立照片移除按鈕與事件
    private void setupRemoveButton() {
        int photoId = getResources().getIdentifier("photo" + photoIndex + "_btn", "id", getPackageName());
        int imageId = getResources().getIdentifier("photo" + photoIndex + "_image", "id", getPackageName());
        int iconId = getResources().getIdentifier("photo" + photoIndex + "_text", "id", getPackageName());
        int closeId = getResources().getIdentifier("close" + photoIndex + "_image", "id", getPackageName());
        final LinearLayout photoBtn = findViewById(photoId); //取得拍照按鈕
        final ImageView photoImage = findViewById(imageId); //取得拍照icon
        final ImageView closeImage = findViewById(closeId); //取得移除按鈕
        final TextView photoText = findViewById(iconId); //取得註解文字
        // Hides the camera icon and hint text and shows the close icon, which marks the slot as
        // filled.
        photoImage.setVisibility(View.INVISIBLE); //將拍照icon隱藏
        photoText.setVisibility(View.INVISIBLE); //將註解文字隱藏
        closeImage.setVisibility(View.VISIBLE); //將移除按鈕顯示

        closeImage.setOnClickListener(new View.OnClickListener() {
            //將拍照icon等物件重新顯示
            @Override
            public void onClick(View view) {
                photoImage.setVisibility(View.VISIBLE);
                photoText.setVisibility(View.VISIBLE);
                closeImage.setVisibility(View.GONE);
                photoBtn.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                // Switches on the captured button's id rather than photoIndex, so the listener
                // clears the slot it was built for even after photoIndex has moved to another
                // slot.
                switch (photoBtn.getId()) {
                    case R.id.photo1_btn:
                        setImage1Data(ApplyCustAStep1V3Activity.this, "");
                        setImageExtension1(ApplyCustAStep1V3Activity.this, "");
                        break;
                    case R.id.photo2_btn:
                        setImage2Data(ApplyCustAStep1V3Activity.this, "");
                        setImageExtension2(ApplyCustAStep1V3Activity.this, "");
                        break;
                    case R.id.photo3_btn:
                        setImage3Data(ApplyCustAStep1V3Activity.this, "");
                        setImageExtension3(ApplyCustAStep1V3Activity.this, "");
                        break;
                    case R.id.photo4_btn:
                        setImage4Data(ApplyCustAStep1V3Activity.this, "");
                        setImageExtension4(ApplyCustAStep1V3Activity.this, "");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Static setters take the activity explicitly; the remove listener uses them to reset one
     * slot's Base64 data to "".
     */
    public static void setImage1Data(ApplyCustAStep1V3Activity applyCustAStep1V3Activity, String s) {
        applyCustAStep1V3Activity.image1Data = s;
    }

    public static void setImage2Data(ApplyCustAStep1V3Activity applyCustAStep1V3Activity, String s) {
        applyCustAStep1V3Activity.image2Data = s;
    }

    public static void setImage3Data(ApplyCustAStep1V3Activity applyCustAStep1V3Activity, String s) {
        applyCustAStep1V3Activity.image3Data = s;
    }

    public static void setImage4Data(ApplyCustAStep1V3Activity applyCustAStep1V3Activity, String s) {
        applyCustAStep1V3Activity.image4Data = s;
    }

    /**
     * Companion setters that clear a slot's extension together with its image data.
     */
    public static void setImageExtension1(ApplyCustAStep1V3Activity applyCustAStep1V3Activity, String s) {
        applyCustAStep1V3Activity.imageExtension1 = s;
    }

    public static void setImageExtension2(ApplyCustAStep1V3Activity applyCustAStep1V3Activity, String s) {
        applyCustAStep1V3Activity.imageExtension2 = s;
    }

    public static void setImageExtension3(ApplyCustAStep1V3Activity applyCustAStep1V3Activity, String s) {
        applyCustAStep1V3Activity.imageExtension3 = s;
    }

    public static void setImageExtension4(ApplyCustAStep1V3Activity applyCustAStep1V3Activity, String s) {
        applyCustAStep1V3Activity.imageExtension4 = s;
    }
}
