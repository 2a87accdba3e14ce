/*
 * Collects an employer ID and up to four proof photos for the electricity customer passed in
 * through the launching intent's dataMap, then hands the finished form to
 * ApplyEmpCustStep2V3Activity. A tap on a photo slot records its index in currentPhotoIndex and
 * opens a chooser dialog. The camera or gallery result comes back to onActivityResult, which
 * scales the image, checks its JPEG size, stores a base64 string and an extension in that slot's
 * photoData/photoExt fields, and shows the slot's delete icon through resetPhotoSlot. The send
 * button opens a reminder dialog whose OK button runs submitApplication. That method checks the ID
 * against dataMap, requires at least one photo, and stores the form twice: as a JSON preference,
 * and under a timestamped ExtendedDataHolder key that is passed to the next screen.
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
import android.view.ViewGroup;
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

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Acts as the click listener for every button wired in initViews and routes each one by view id in
 * onClick.
 */
public class ApplyEmpCustStep1V3Activity extends BaseActivity implements View.OnClickListener {

    public ImageView backButton;
    public FrameLayout sendButton;
    public LinearLayout photo1Button, photo2Button, photo3Button, photo4Button, exButton;
    /**
     * Request code for the camera intent, matched again in onActivityResult; it is static and not
     * final, so every instance shares one value.
     */
    public static int cameraRequestCode = 100;

    /**
     * Request code for the gallery chooser, compared in onActivityResult the same way as
     * cameraRequestCode.
     */
    public static int pickRequestCode = 1000;

    public Bundle extras;
    public EditText invoiceEditText;
    public TextInputLayout invoiceLayout;

    /**
     * Raw map read from the intent's dataMap extra. initViews and submitApplication call toString
     * on its electricNumber, electricName, electricAddr and employerId values, so each must be
     * present and non-null.
     */
    public HashMap dataMap;
    public GlobalVariable globalVariable;

    public TextView custNameView, custAddrView, customNoView;
    public Dialog progressDialog;

    /**
     * Slot, 1 to 4, that the next camera or gallery result is written to. It is set in onClick
     * before the chooser opens and read back in onActivityResult and resetPhotoSlot; any other
     * value leaves every photo field unchanged.
     */
    public int currentPhotoIndex = 1;

    /**
     * Path of the image being processed: the fixed image_upload.jpg in internal files for the
     * camera, or the file returned by UriTool for the gallery.
     */
    public String imagePath = "";
    public String pendingText = "";
    /**
     * Bounds passed to ImageTool.getBitmapByViewSize when a result is decoded.
     */
    public int maxWidth = 1000;
    public int maxHeight = 1000;
    /**
     * Upper bound compared with InputValidator.getJpegSizeKb of the decoded bitmap, in KB.
     */
    public long maxFileSize = 1000;
    /**
     * Base64 image per slot, where an empty string means no photo; submitApplication needs at
     * least one non-empty value and sends all four.
     */
    public String photoData1 = "";
    public String photoData2 = "";
    public String photoData3 = "";
    public String photoData4 = "";
    /**
     * Text after the last dot of imagePath, such as jpg; it is cleared together with its data when
     * the slot's close icon is tapped.
     */
    public String photoExt1 = "";
    public String photoExt2 = "";
    public String photoExt3 = "";
    public String photoExt4 = "";

    public static int getCameraRequestCode() {
        return cameraRequestCode;
    }

    /**
     * Must run after setContentView and after dataMap is assigned, because it reads the customer
     * fields from dataMap; onCreate keeps that order.
     */
    private void initViews() {
        // 建立進度條
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);
        LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        invoiceEditText = findViewById(R.id.invoice_editText);
        invoiceLayout = findViewById(R.id.til_invoice);

        // Find componments
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        photo1Button = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1Button.setOnClickListener(this);

        photo2Button = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2Button.setOnClickListener(this);

        photo3Button = (LinearLayout) findViewById(R.id.photo3_btn);
        photo3Button.setOnClickListener(this);

        photo4Button = (LinearLayout) findViewById(R.id.photo4_btn);
        photo4Button.setOnClickListener(this);

        exButton = (LinearLayout) findViewById(R.id.ex_btn);
        exButton.setOnClickListener(this);

        customNoView = findViewById(R.id.customNo_textView);
        custAddrView = findViewById(R.id.custAddr_textView);
        custNameView = findViewById(R.id.custName_textView);

        // toString throws if a key is missing from dataMap.
        customNoView.setText(dataMap.get("electricNumber").toString());
        custNameView.setText(dataMap.get("electricName").toString());
        custAddrView.setText(dataMap.get("electricAddr").toString());

        // Masking runs after setText so it works on the values just shown; the customer number
        // stays unmasked.
        globalVariable.maskMiddleTextView(custNameView);
        globalVariable.maskTextViewValue(custAddrView);
    }

    // 使用者選擇「拍攝照片」或「從相簿選取」用的視窗。
    private void showPhotoChooser() {
        // 檢查是否有照相機
        final PackageManager packageManager = this.getPackageManager();
        // Without a camera the chooser is still shown, offering only the gallery option.

        // 取得使用照相機的權限
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !globalVariable.hasCameraPermission()) {
            // request camera permission
            String[] perms = {"android.permission.CAMERA"};
            // When a camera exists but its permission is missing, this requests the permission and
            // returns without showing the dialog.
            requestPermissions(perms, 1);
            return;
        }
        final Dialog photoDialog = new Dialog(ApplyEmpCustStep1V3Activity.this, R.style.selectorDialog_v3);
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the dialog's own three buttons close it.
        photoDialog.setCancelable(false);
        photoDialog.setContentView(R.layout.layout_photo_dialog_v3);
        Window window = photoDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        // Width is the display width minus 40dp; for example, a 1080px screen at 3x density gives
        // 1080 - 120 = 960px.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout photoButton1 = (FrameLayout) photoDialog.findViewById(R.id.photo_btn1);
        FrameLayout photoButton2 = (FrameLayout) photoDialog.findViewById(R.id.photo_btn2);
        FrameLayout cancelButton = (FrameLayout) photoDialog.findViewById(R.id.cancel_button);
        photoButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoDialog.dismiss();
                // 從相機取得一張照片
                File file = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");

                // The capture target is always the same internal file. An existing one is deleted
                // and recreated empty, so its earlier content is gone before the camera writes;
                // failures are only printed.
                try {
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

                // The authority is the package name plus .fileprovider, and it must match a
                // FileProvider declared for this app or getUriForFile throws.
                Uri outUri = FileProvider.getUriForFile(ApplyEmpCustStep1V3Activity.this,getPackageName() + ".fileprovider", file);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
                // Every activity that can handle the capture intent gets read and write access to
                // outUri, because the camera app writes the photo through that URI.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, outUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }



                // The photo lands in the file behind outUri, so onActivityResult reads the file
                // rather than the returned intent.
                startActivityForResult(intent, getCameraRequestCode());
            }
        });
        photoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoDialog.dismiss();
                // Without storage access, this requests READ_MEDIA_IMAGES on API 33 and above, or
                // READ_EXTERNAL_STORAGE below that, with request code 2, and returns without
                // opening the picker.
                if (!globalVariable.hasStoragePermission()) {
                    String permission = (Build.VERSION.SDK_INT >= 33)
                            ? Manifest.permission.READ_MEDIA_IMAGES
                            : Manifest.permission.READ_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(ApplyEmpCustStep1V3Activity.this, new String[]{permission}, 2);
                    return;
                }
                Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                PackageManager pm = getPackageManager();
                Intent sect = new Intent(Intent.ACTION_PICK,
                        images);
                sect.setType("image/*");
                List<ResolveInfo> appList = pm.queryIntentActivities(sect,
                        PackageManager.GET_ACTIVITIES);
                // The chooser starts only when at least one app answers ACTION_PICK for images;
                // with none, the tap does nothing after the dialog closes.
                if (appList.size() > 0) {
                    Intent i = new Intent(Intent.ACTION_PICK,
                            images);
                    i.setType("image/*");
                    Intent chooser = Intent.createChooser(i, "選取照片");
                    startActivityForResult(chooser, getPickRequestCode());
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoDialog.dismiss();
            }
        });
        // The dialog is shown before the camera-button visibility check below, which hides the
        // camera option on devices without a camera.
        photoDialog.show();
        // 沒有相機功能就把拍照功能隱藏
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            photoButton1.setVisibility(View.GONE);
        }
    }

    public static int getPickRequestCode() {
        return pickRequestCode;
    }

    /**
     * Shows a drawable resource as the background of a plain ImageView in an untitled dialog;
     * ex_btn uses it with employee_pic.
     */
    public void showImageDialog(int resourceId) {
        Dialog imageDialog = new Dialog(ApplyEmpCustStep1V3Activity.this);

        ImageView imageView = new ImageView(ApplyEmpCustStep1V3Activity.this);
        imageView.setBackgroundResource(resourceId);

        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageDialog.setContentView(imageView);
        imageDialog.show();
    }

    // 顯示目前照片格的刪除圖示，點擊後清除該格照片
    private void resetPhotoSlot() {
        // Resource ids are looked up by name from currentPhotoIndex; index 2, for example, gives
        // photo2_btn, photo2_image, photo2_text and close2_image. The layout must define all four
        // names for every index, or findViewById returns null.
        int photoButtonId = getResources().getIdentifier("photo" + currentPhotoIndex + "_btn", "id", getPackageName());
        int photoImageId = getResources().getIdentifier("photo" + currentPhotoIndex + "_image", "id", getPackageName());
        int photoTextId = getResources().getIdentifier("photo" + currentPhotoIndex + "_text", "id", getPackageName());
        int closeImageId = getResources().getIdentifier("close" + currentPhotoIndex + "_image", "id", getPackageName());

        LinearLayout photoButton = findViewById(photoButtonId);
        ImageView photoImage = findViewById(photoImageId);
        ImageView closeImage = findViewById(closeImageId);
        TextView photoText = findViewById(photoTextId);

        // Hides the placeholder icon and label so the new bitmap background can be seen, and shows
        // the close icon.
        photoImage.setVisibility(View.INVISIBLE);
        photoText.setVisibility(View.INVISIBLE);
        closeImage.setVisibility(View.VISIBLE);

        // The listener keeps these particular views, so a tap clears the slot that was current
        // when it was attached, even if currentPhotoIndex has changed since.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoImage.setVisibility(View.VISIBLE);
                photoText.setVisibility(View.VISIBLE);
                closeImage.setVisibility(View.GONE);
                // Puts back the empty-slot camera background in place of the photo preview.
                photoButton.setBackgroundResource(R.drawable.icon_apply_camera_bg);

                // Maps the captured button's id back to its data and extension fields, emptying
                // both so submitApplication treats the slot as unused.
                switch (photoButton.getId()) {
                    case R.id.photo1_btn:
                        photoData1 = "";
                        photoExt1 = "";
                        break;
                    case R.id.photo2_btn:
                        photoData2 = "";
                        photoExt2 = "";
                        break;
                    case R.id.photo3_btn:
                        photoData3 = "";
                        photoExt3 = "";
                        break;
                    case R.id.photo4_btn:
                        photoData4 = "";
                        photoExt4 = "";
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                // 處理照片
                imagePath = getFilesDir().getAbsolutePath() + "/" + "image_upload.jpg";
                Bitmap imgBitmap = null;
                File file = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                File imageFile = new File(imagePath);
                long fileSize = imageFile.length();


                // The size limit is measured by InputValidator.getJpegSizeKb on the decoded
                // bitmap, not by the file length. A result of 1200 against maxFileSize 1000, for
                // example, shows the over-limit toast and leaves the slot as it was.
                imgBitmap = ImageTool.getBitmapByViewSize(imagePath, maxWidth, maxHeight);
                long size = InputValidator.getJpegSizeKb(imgBitmap);
                if (InputValidator.getJpegSizeKb(imgBitmap) > maxFileSize){
                    Toast toast = android.widget.Toast.makeText(ApplyEmpCustStep1V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // ECLAIR_MR1 is API level 7. The extension is recorded only inside this try, so if
                // reading Exif fails, the slot's photoExt keeps its earlier value.
                if(android.os.Build.VERSION.SDK_INT >=     android.os.Build.VERSION_CODES.ECLAIR_MR1)
                {
                    try {
                        ExifInterface exif;
                        exif = new ExifInterface(file.getPath());

                        // Orientation 0 (undefined), or any value other than the three rotations,
                        // such as a flip, leaves the bitmap as decoded.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_NORMAL:
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                imgBitmap = ImageTool.rotateImage(imgBitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                imgBitmap = ImageTool.rotateImage(imgBitmap, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                imgBitmap = ImageTool.rotateImage(imgBitmap, 270);
                                break;
                        }

                        String fileName = imagePath.substring(imagePath.lastIndexOf("."));
                        // For image_upload.jpg this always yields jpg.
                        String fileExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                        if (currentPhotoIndex == 1) {
                            photoExt1 = fileExt;
                        } else if(currentPhotoIndex == 2){
                            photoExt2 = fileExt;
                        } else if(currentPhotoIndex == 3){
                            photoExt3 = fileExt;
                        } else if(currentPhotoIndex == 4){
                            photoExt4 = fileExt;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // The bitmap, rotated if needed, is base64-encoded into the slot's data field and
                // also set as the slot button's background preview.
                if (currentPhotoIndex == 1) {

                    photoData1 = ImageTool.encodeTobase64(imgBitmap);
                    photo1Button.setBackground(new BitmapDrawable(imgBitmap));
                } else if (currentPhotoIndex == 2) {
                    photoData2 = ImageTool.encodeTobase64(imgBitmap);
                    photo2Button.setBackground(new BitmapDrawable(imgBitmap));
                } else  if (currentPhotoIndex == 3) {
                    photoData3 = ImageTool.encodeTobase64(imgBitmap);
                    photo3Button.setBackground(new BitmapDrawable(imgBitmap));
                } else  if (currentPhotoIndex == 4) {
                    photoData4 = ImageTool.encodeTobase64(imgBitmap);
                    photo4Button.setBackground(new BitmapDrawable(imgBitmap));
                }

                // Runs after the preview is set so that the close icon appears over the new photo.
                resetPhotoSlot();
                Toast toast = android.widget.Toast.makeText(ApplyEmpCustStep1V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();


            }
        } else if (requestCode == pickRequestCode) {
            if (resultCode == RESULT_OK) {
                // Only the single returned URI is handled; UriTool.getFilesFromUris turns it into
                // a File whose path drives decoding.
                Uri uri = data.getData();
                if (uri != null) {
                    Uri[] uris =  {uri};
                    File[] newFileUri = UriTool.getFilesFromUris(this, uris, true);
                    File newUri = newFileUri[0];
                    imagePath = newUri.getPath();
                    File imageFile = new File(imagePath);
                    long fileSize = imageFile.length();
                    Bitmap imgBitmap = null;
                    imgBitmap = ImageTool.getBitmapByViewSize(imagePath, maxWidth, maxHeight);
                    long size = InputValidator.getJpegSizeKb(imgBitmap);
                    // A size of zero is treated as a failed decode, so a pick that is not an image
                    // is rejected with a retry message before the size limit is checked.
                    if (InputValidator.getJpegSizeKb(imgBitmap) == 0){
                        Toast toast = android.widget.Toast.makeText(ApplyEmpCustStep1V3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    if (InputValidator.getJpegSizeKb(imgBitmap) > maxFileSize){
                        Toast toast = android.widget.Toast.makeText(ApplyEmpCustStep1V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    try {
                        // The extension comes from whatever name UriTool gave the file, so
                        // photo.png gives png. A path with no dot makes this substring throw; the
                        // catch absorbs it and leaves the slot's extension unchanged.
                        String fileName = imagePath.substring(imagePath.lastIndexOf("."));
                        String fileExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                        if (currentPhotoIndex == 1) {
                            photoExt1 = fileExt;
                        } else if(currentPhotoIndex == 2){
                            photoExt2 = fileExt;
                        } else if(currentPhotoIndex == 3){
                            photoExt3 = fileExt;
                        } else if(currentPhotoIndex == 4){
                            photoExt4 = fileExt;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike the camera branch, no Exif rotation is applied to gallery images.
                    if (currentPhotoIndex == 1) {


                        photoData1 = ImageTool.encodeTobase64(imgBitmap);

                        photo1Button.setBackground(new BitmapDrawable(imgBitmap));
                    } else if (currentPhotoIndex == 2) {
                        photoData2 = ImageTool.encodeTobase64(imgBitmap);
                        photo2Button.setBackground(new BitmapDrawable(imgBitmap));
                    } else  if (currentPhotoIndex == 3) {
                        photoData3 = ImageTool.encodeTobase64(imgBitmap);
                        photo3Button.setBackground(new BitmapDrawable(imgBitmap));
                    } else  if (currentPhotoIndex == 4) {
                        photoData4 = ImageTool.encodeTobase64(imgBitmap);
                        photo4Button.setBackground(new BitmapDrawable(imgBitmap));
                    }
                    resetPhotoSlot();
                    Toast toast = android.widget.Toast.makeText(ApplyEmpCustStep1V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Each slot button stores its index before opening the chooser, because the result
            // arrives later in onActivityResult.
            case R.id.photo1_btn:
                currentPhotoIndex = 1;
                showPhotoChooser();
                break;
            case R.id.photo2_btn:
                currentPhotoIndex = 2;
                showPhotoChooser();
                break;
            case R.id.photo3_btn:
                currentPhotoIndex = 3;
                showPhotoChooser();
                break;
            case R.id.photo4_btn:
                currentPhotoIndex = 4;
                showPhotoChooser();
                break;

            // Shows employee_pic in a dialog; currentPhotoIndex becomes 4, the same as for
            // photo4_btn.
            case R.id.ex_btn:
                currentPhotoIndex = 4;
                showImageDialog(R.drawable.employee_pic);
                break;

            case R.id.send_btn: {
                // setContentView on the window comes after show, so the inflated layout replaces
                // the AlertDialog's own content. Because the dialog is not cancelable, the OK
                // button is the only way out, and it runs submitApplication.
                final Dialog alertDialog = new AlertDialog.Builder(ApplyEmpCustStep1V3Activity.this,R.style.errorDialog_v2).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                LayoutInflater inflater = getLayoutInflater();
                View view1 = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                alertDialog.getWindow().setContentView(view1);
                TextView messageTextView = view1.findViewById(R.id.msg_textView);
                messageTextView.setText("提醒您：相關佐證文件須與用電戶名相符。申辦後經審核如不符者，將取消案件。");
                LinearLayout okButton = (LinearLayout) view1.findViewById(R.id.ok_btn);
                TextView okTextView =  (TextView) view1.findViewById(R.id.ok_textView);
                okTextView.setText("我知道了");
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        submitApplication();
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_emp_cust_step1_v3);
        // The intent must carry extras with a Serializable HashMap under dataMap; with no extras
        // at all, getSerializable is called on null.
        extras = getIntent().getExtras();
        dataMap = (HashMap) extras.getSerializable("dataMap");
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity in globalVariable.finishableActivitiesV on every resume.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Called only from the reminder dialog's OK button. It validates the input, builds the form,
     * and starts step 2.
     */
    public final void submitApplication() {
        HashMap formData = new HashMap();
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);

        // Member data from ExtendedDataHolder; its username is read later with toString, so it
        // must be present.
        Map user = (Map) preferenceStore.getExtra("memberData",this);

        // 驗證聯絡用電戶統編是否與統編相符
        if (!dataMap.get("employerId").toString().equals(invoiceEditText.getText().toString()))
        {
            // The entered ID must equal dataMap's employerId exactly, with no trimming, so a
            // trailing space fails; the error is shown on invoiceLayout.
            globalVariable.showInputErrorWithFocus(invoiceLayout,"統編與電號資料不符");
            return;
        }

        // 未新增任何一張圖片時，提示使用者新增
        if (photoData1.length() == 0 && photoData2.length() == 0 && photoData3.length() == 0 && photoData4.length() == 0){
             // The ID is checked first and the photos second; with all four data strings empty,
             // submission stops here.
             globalVariable.showSimpleErrorDialog(this, "請至少新增一張圖片");
             return;
        }



        // The entered text is sent, and by this point it equals employerId.
        formData.put("empId", invoiceEditText.getText().toString());
        formData.put("empName", "");

        // All four slots are sent, with empty strings for unused ones, so the receiver always gets
        // eight image keys.
        formData.put("empImage1", photoData1);
        formData.put("empImageExt1", photoExt1);
        formData.put("empImage2", photoData2);
        formData.put("empImageExt2", photoExt2);
        formData.put("empImage3", photoData3);
        formData.put("empImageExt3", photoExt3);
        formData.put("empImage4", photoData4);
        formData.put("empImageExt4", photoExt4);

        // phoneNo, applyTel and applyPhone all carry the same stored preference value under the
        // key mmMyKey.
        formData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        formData.put("deviceId", globalVariable.getAndroidId());
        formData.put("customNo", dataMap.get("electricNumber").toString());
        formData.put("customName", dataMap.get("electricName").toString());
        formData.put("customAddr", dataMap.get("electricAddr").toString());
        formData.put("applyUserType", "Y");

        formData.put("applyName", user.get("username").toString());
        formData.put("applyTel", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        formData.put("applyPhone", globalVariable.getEncryptedPreference("mmMyKey", this, true));

        int size = formData.size();
        String mm = formData.toString();
        try {
            // The old JSON form is removed before the new one is saved under applyEmpCustVerify.
            // An exception in this block is caught, and the flow still goes on to the next screen.
            globalVariable.removePreference("applyEmpCustVerify", this);
            JSONObject jsonObject = RequestTask.toJSONObject(formData);
            globalVariable.savePreference("applyEmpCustVerify", jsonObject.toString(), this);
        } catch (Exception e) {
            String stackTrace = Log.getStackTraceString(e);

        }

        long timestamp = System.currentTimeMillis();
        // The timestamp makes each submission's key distinct: applyEmpCustVerify followed by the
        // current millisecond count. Only the key travels in the intent, while the map itself
        // stays in ExtendedDataHolder.
        String key = "applyEmpCustVerify" + timestamp;

        // Clears any entry under the same key before storing the new form map.
        preferenceStore.remove(key);
        preferenceStore.putExtra(key, formData);

        Intent intent = new Intent(this, com.renratix.mobilecounter.android.app.v3.apply.ApplyEmpCustStep2V3Activity.class);

        intent.putExtra("key", key);
        // Passes the customer number on its own, alongside the key, so step 2 receives it
        // directly.
        intent.putExtra("customNo", dataMap.get("electricNumber").toString());
        startActivity(intent);
    }


}
