/*
 * Collects an ID number and up to four photos for an application, checks them, and forwards a
 * request map to ApplyCustAStep2Activity. onCreate reads the incoming "dataMap" extra, and
 * declare() wires the views and fills the read-only labels from it. Tapping a photo slot sets
 * imgIndex and opens a camera/gallery dialog; the result comes back in onActivityResult, where it
 * is scaled, size-checked, Base64-encoded into that slot's field pair and shown as the slot
 * background. Send shows a reminder whose OK runs applyCustVerify, which validates, builds a fresh
 * map, stores it and starts step 2.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.media.MediaDialogUtil;
import android.util.Log;
import android.view.Gravity;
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
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Slots are numbered 1 to 4 and each keeps its state in parallel fields (imgBase64_N,
 * imgExtension_N) plus views whose ids follow the pattern photoN_btn, photoN_image, photoN_text
 * and closeN_image.
 */
public class ApplyCustAStep1Activity extends BasicActivity implements View.OnClickListener {
  private static final String TAG = ApplyCustAStep1Activity.class.getSimpleName();
  public GlobalVariable globalVariable;
  public Dialog progress_dialog;
  public Bundle bundle;
  public HashMap<String, Object> dataMap;
  public LinearLayout photo1_btn;
  public LinearLayout photo2_btn;
  public LinearLayout photo3_btn;
  public LinearLayout photo4_btn;
  public LinearLayout info_btn;
  public FrameLayout send_btn;
  public ImageView back_btn;
  /**
   * Slot that the next camera or gallery result belongs to. onClick sets it before the dialog
   * opens, and onActivityResult and setPhotobg read it, so it must not change between launching
   * the picker and receiving the result.
   */
  public int imgIndex = 1;
  /**
   * Path of the last processed image; its text after the final dot becomes the slot's extension.
   */
  private String picFilePath = "";
  private String pivFileDesc = "";
  /**
   * Target size handed to ImageTool.getBitmapByViewSize when loading a picked or captured image.
   */
  private int ivWidth = 1000, ivHeight = 1000;
  /**
   * Upper bound compared with InputValidator.getJpegSizeKb of the loaded bitmap; a larger value
   * rejects the image with a toast and leaves the slot unchanged.
   */
  private long imageMaxSize = 1000;
  /**
   * Request codes that tell the camera result from the gallery result in onActivityResult; read
   * through getReqShot and getReqSelPhoto.
   */
  private static int REQ_SHOT = 100;
  private static int REQ_SEL_PHOTO = 1000;
  /**
   * Base64 image per slot; an empty string means the slot has no photo, and that is what
   * applyCustVerify tests.
   */
  private String imgBase64_1 = "", imgBase64_2 = "", imgBase64_3 = "", imgBase64_4 = "";
  private String imgExtension1 = "", imgExtension2 = "", imgExtension3 = "", imgExtension4 = "";
  /**
   * Request codes passed to the camera and storage permission requests in initPhotoDialog.
   */
  private static final int REQUEST_CAMERA = 1;
  private static final int REQUEST_SD = 2;
  /**
   * Fixed file in the app's files directory that the camera writes to and onActivityResult reads
   * back, so each new shot replaces the previous file.
   */
  private static final String IMG_FILE_NAME = "image_upload.jpg";
  public ExtendedDataHolder extras;
  public Map<String,Object> memberData;
  public LinearLayout root_layout;
  public EditText id_editText;
  public TextInputLayout til_invoice;
  public TextView customNo_textView;
  public TextView custAddr_textView;
  public TextView custName_textView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to run before setContentView, otherwise the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_apply_cust_a_step1);
    // The launching intent must carry extras with a serializable "dataMap"; declare() and
    // applyCustVerify both read from this map.
    bundle = getIntent().getExtras();
    dataMap = (HashMap) bundle.getSerializable("dataMap");
    Objects.toString(dataMap);

    declare();
    globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-自然人電號認證-申請頁");
  }

  private void declare() {
    // globalVariable is assigned first because every later step in this method and the rest of the
    // activity calls through it.
    globalVariable = (GlobalVariable) getApplicationContext();
    progress_dialog = globalVariable.createProgressDialog(ApplyCustAStep1Activity.this, progress_dialog);
    LinearLayout root_layout = findViewById(R.id.root_layout);
    globalVariable.attachTouchListenerRecursive(root_layout);
    id_editText = findViewById(R.id.id_editText);
    til_invoice = findViewById(R.id.til_invoice);
    back_btn = findViewById(R.id.back_btn);
    back_btn.setOnClickListener(this);
    send_btn = findViewById(R.id.send_btn);
    send_btn.setOnClickListener(this);
    photo1_btn = findViewById(R.id.photo1_btn);
    photo1_btn.setOnClickListener(this);
    photo2_btn = findViewById(R.id.photo2_btn);
    photo2_btn.setOnClickListener(this);
    photo3_btn = findViewById(R.id.photo3_btn);
    photo3_btn.setOnClickListener(this);
    photo4_btn = findViewById(R.id.photo4_btn);
    photo4_btn.setOnClickListener(this);
    info_btn = findViewById(R.id.info_btn);
    info_btn.setOnClickListener(this);
    customNo_textView = findViewById(R.id.customNo_textView);
    custAddr_textView = findViewById(R.id.custAddr_textView);
    custName_textView = findViewById(R.id.custName_textView);
    // The three labels are filled from the incoming map; masking runs afterwards so it acts on the
    // loaded values.
    MediaDialogUtil.setTextFromMap(dataMap,"electricNumber", customNo_textView);
    MediaDialogUtil.setTextFromMap(dataMap,"electricName", custName_textView);
    MediaDialogUtil.setTextFromMap(dataMap,"electricAddr", custAddr_textView);
    globalVariable.maskMiddleTextView(custName_textView);
    globalVariable.maskTextViewValue(custAddr_textView);
    // The transformation method changes only how the ID is displayed; getText still returns what
    // was typed, and that is what validation reads.
    id_editText.setTransformationMethod(new IDChangeInputTransformationMethod());
  }

  /**
   * Marks slot imgIndex as filled. The view ids are looked up by name, e.g. imgIndex 3 gives
   * "photo3_btn", "photo3_image", "photo3_text" and "close3_image", so the layout must define all
   * four for every slot.
   */
  private void setPhotobg(){
    int photo_btn_res_id = getResources().getIdentifier("photo" + imgIndex + "_btn", "id", getPackageName());
    int photo_image_res_id = getResources().getIdentifier("photo" + imgIndex + "_image", "id", getPackageName());
    int photo_text_res_id = getResources().getIdentifier("photo" + imgIndex + "_text", "id", getPackageName());
    int close_image_res_id = getResources().getIdentifier("close" + imgIndex + "_image", "id", getPackageName());
    LinearLayout photo_btn = findViewById(photo_btn_res_id);
    ImageView photo_image = findViewById(photo_image_res_id);
    ImageView close_image = findViewById(close_image_res_id);
    TextView photo_text = findViewById(photo_text_res_id);
    photo_image.setVisibility(View.INVISIBLE);
    photo_text.setVisibility(View.INVISIBLE);
    close_image.setVisibility(View.VISIBLE);
    // The close listener captures these views, not imgIndex, so tapping it later clears the right
    // slot even after imgIndex has moved on.
    close_image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        photo_image.setVisibility(View.VISIBLE);
        photo_text.setVisibility(View.VISIBLE);
        close_image.setVisibility(View.GONE);
        // Putting back the camera background replaces the bitmap the slot showed.
        photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);
        // Maps the captured button back to its slot number so that only that slot's Base64 and
        // extension are emptied.
        switch (photo_btn.getId()){
          case R.id.photo1_btn:
            clearPhoto1Base64(ApplyCustAStep1Activity.this);
            clearPhoto1Extension(ApplyCustAStep1Activity.this);
            break;
          case R.id.photo2_btn:
            clearPhoto2Base64(ApplyCustAStep1Activity.this);
            clearPhoto2Extension(ApplyCustAStep1Activity.this);
            break;
          case R.id.photo3_btn:
            clearPhoto3Base64(ApplyCustAStep1Activity.this);
            clearPhoto3Extension(ApplyCustAStep1Activity.this);
            break;
          case R.id.photo4_btn:
            clearPhoto4Base64(ApplyCustAStep1Activity.this);
            clearPhoto4Extension(ApplyCustAStep1Activity.this);
            break;
        }
      }
    });
  }
  /**
   * Static helpers that blank one slot's Base64 or extension on the given activity; the
   * close-button listener in setPhotobg calls them.
   */
  public static void clearPhoto1Base64(ApplyCustAStep1Activity applyCustAStep1Activity){
    applyCustAStep1Activity.imgBase64_1 = "";
  }
  public static void clearPhoto2Base64(ApplyCustAStep1Activity applyCustAStep1Activity){
    applyCustAStep1Activity.imgBase64_2 = "";
  }
  public static void clearPhoto3Base64(ApplyCustAStep1Activity applyCustAStep1Activity){
    applyCustAStep1Activity.imgBase64_3 = "";
  }
  public static void clearPhoto4Base64(ApplyCustAStep1Activity applyCustAStep1Activity){
    applyCustAStep1Activity.imgBase64_4 = "";
  }
  public static void clearPhoto1Extension(ApplyCustAStep1Activity applyCustAStep1Activity){
    applyCustAStep1Activity.imgExtension1 = "";
  }
  public static void clearPhoto2Extension(ApplyCustAStep1Activity applyCustAStep1Activity){
    applyCustAStep1Activity.imgExtension2 = "";
  }
  public static void clearPhoto3Extension(ApplyCustAStep1Activity applyCustAStep1Activity){
    applyCustAStep1Activity.imgExtension3 = "";
  }
  public static void clearPhoto4Extension(ApplyCustAStep1Activity applyCustAStep1Activity){
    applyCustAStep1Activity.imgExtension4 = "";
  }
  /**
   * Static entry used by the send reminder dialog's OK button.
   */
  public static void invokeApplyCustVerify(ApplyCustAStep1Activity applyCustAStep1Activity){
   applyCustAStep1Activity.applyCustVerify();
  }
  /**
   * Validation runs in order: empty ID, ID format, hash match against the incoming map, then at
   * least one photo. The first failure shows its message and returns without navigating.
   */
  private void applyCustVerify(){
    ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(this);
    // memberData is read from ExtendedDataHolder; its "username" entry becomes applyName, so it
    // must be present before send.
    Map<String, Object> m = (Map) extendedDataHolder.getExtra("memberData", this);
      if (ApplyFormHelper.textEquals(id_editText, "")){
        globalVariable.showInputErrorWithFocus(til_invoice, "用電戶名身分證字號不可為空");
        return;
      }
      if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())){
        globalVariable.showInputErrorWithFocus(til_invoice, "用電戶名身分證字號檢核錯誤");
        return;
      }
      // The upper-cased input is hashed with SHA-256 and compared with the stored idNumberSha. An
      // empty stored hash skips the comparison. If the key is missing, the toString call throws,
      // the catch absorbs it and validation continues.
      String idNumberSha = "";
      String input_NameSha = "";
      try{
        idNumberSha = dataMap.get("idNumberSha").toString();
        input_NameSha = VerificationUtil.doSha256UpperCase(id_editText.getText().toString().toUpperCase());
        if (!"".equals(idNumberSha) && !idNumberSha.equals(input_NameSha)) {
          globalVariable.showInputErrorWithFocus(til_invoice, "與電號資料不符");
          return;
        }
      }catch(Exception e){
        Log.getStackTraceString(e);
      }
      // Only slots 1 and 2 count here; a photo only in slot 3 or 4 still shows the "at least one
      // image" dialog.
      if (imgBase64_1.length() == 0 && imgBase64_2.length() == 0) {
        globalVariable.showSimpleErrorDialog(this, "請至少新增一張圖片");
        return;
      }

      // This local map is the outgoing request and shadows the field; the incoming map is reached
      // through this.dataMap below.
      HashMap<String, Object> dataMap = new HashMap<>();
      dataMap.put("empId", "");
      dataMap.put("empName", "");

      dataMap.put("idNumber", id_editText.getText().toString().toUpperCase());

      // All four slots are sent, with empty strings for slots that have no photo.
      dataMap.put("empImage1", imgBase64_1);
      dataMap.put("empImageExt1", imgExtension1);
      dataMap.put("empImage2", imgBase64_2);
      dataMap.put("empImageExt2", imgExtension2);
      dataMap.put("empImage3", imgBase64_3);
      dataMap.put("empImageExt3", imgExtension3);
      dataMap.put("empImage4", imgBase64_4);
      dataMap.put("empImageExt4", imgExtension4);

      // The same encrypted preference "mmMyKey" fills phoneNo, applyTel and applyPhone.
      dataMap.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
      dataMap.put("deviceId", globalVariable.getAndroidId());
      // Copies values from the incoming map into the request under new names, e.g. electricNumber
      // becomes customNo.
      ApplyFormHelper.copyValue(this.dataMap,"electricNumber",dataMap,"customNo");
      ApplyFormHelper.copyValue(this.dataMap,"electricName",dataMap,"customName");
      ApplyFormHelper.copyValue(this.dataMap,"electricAddr",dataMap,"customAddr");

      dataMap.put("applyUserType", "Y");
      dataMap.put("applyName", m.get("username").toString());
      dataMap.put("applyTel", globalVariable.getEncryptedPreference("mmMyKey", this, true));
      dataMap.put("applyPhone", globalVariable.getEncryptedPreference("mmMyKey", this, true));
      dataMap.put("applyType", "A");
      dataMap.size();
      dataMap.toString();

      // The request is also saved as JSON under "applyCustVerifyA", after any old value is
      // removed. A failure here is caught, so navigation to step 2 still happens.
      try {
        //SharedPreferences清空
        globalVariable.removePreference("applyCustVerifyA", this);
        //SharedPreferences寫入
        String jsonString_applyCust = RequestTask.toJSONObject(dataMap).toString();
        globalVariable.savePreference("applyCustVerifyA", jsonString_applyCust, this);
      } catch (Exception e) {
        Log.getStackTraceString(e);
      }

      // Appending the current time gives each submission its own holder key. Step 2 receives only
      // this key and customNo, and must fetch the full map from ExtendedDataHolder.
      String key = "applyCustVerifyA" + System.currentTimeMillis();
      extendedDataHolder.remove(key);
      extendedDataHolder.putExtra(key, dataMap);
      Intent intent = new Intent(this, ApplyCustAStep2Activity.class);
      intent.putExtra("key",key);
      MediaDialogUtil.putExtraFromMap(this.dataMap,"electricNumber",intent,"customNo");
      startActivity(intent);
  }

  /**
   * Shows the photo source dialog only when the device has a camera and camera permission is held.
   * Without permission it only requests it, so the user must tap the slot again once it is
   * granted.
   */
  @SuppressLint("NewApi")
  private void initPhotoDialog() {
    PackageManager pm = ApplyCustAStep1Activity.this.getPackageManager();
    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      if (globalVariable.hasCameraPermission()) {

        final Dialog dialog = new Dialog(ApplyCustAStep1Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // The dialog is as wide as the value from CustUtil.getWitdth minus 40 dp, and its height
        // wraps its content.
        window.setLayout(CustUtil.getWitdth(ApplyCustAStep1Activity.this) - globalVariable.dpToPx(ApplyCustAStep1Activity.this, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        FrameLayout photo_btn1 = dialog.findViewById(R.id.photo_btn1);
        FrameLayout photo_btn2 = dialog.findViewById(R.id.photo_btn2);
        FrameLayout cancel_button = dialog.findViewById(R.id.cancel_button);
        // open camera
        photo_btn1.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            // An existing capture file is deleted and recreated empty before the camera writes
            // into it.
            File newfile = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
            try {
              if (newfile.exists()) {
                newfile.delete();
                newfile.createNewFile();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            // The authority must match the FileProvider declared for this package. A content URI
            // is needed because plain file URIs cannot be shared with other apps on newer Android
            // versions.
            Uri outputFileUri = FileProvider.getUriForFile(ApplyCustAStep1Activity.this, getPackageName() + ".fileprovider", newfile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // Every activity able to handle the capture intent is granted read and write access to
            // the URI, since the camera app has to write into this app's private file.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
              String packageName = resolveInfo.activityInfo.packageName;
              grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(intent, getReqShot());
          }
        });
        // open gallery
        photo_btn2.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            // The gallery also needs read permission. On Android 13 (TIRAMISU) and later this is
            // READ_MEDIA_IMAGES, and on earlier versions READ_EXTERNAL_STORAGE.
            if (globalVariable.hasStoragePermission()) {
              Uri sendUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
              // The chooser launches only when ApplyFormHelper.countActivities reports more than
              // zero matches; otherwise the tap does nothing.
              long picCount = ApplyFormHelper.countActivities(Intent.ACTION_PICK, sendUri, "image/*", getPackageManager(), 1);
              if (picCount > 0) {
                Intent intent = ApplyFormHelper.createChooser(Intent.ACTION_PICK, sendUri, "image/*", "選取照片");
                startActivityForResult(intent, getReqSelPhoto());
              }
            } else {
              String[] permissions = new String[]{
                      android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                              "android.permission.READ_MEDIA_IMAGES" :
                              "android.permission.READ_EXTERNAL_STORAGE"};

              ActivityCompat.requestPermissions(ApplyCustAStep1Activity.this, permissions, REQUEST_SD);
            }
          }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
          }
        });
        dialog.show();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
          photo_btn1.setVisibility(View.GONE);
        }
      } else {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
      }
      // no camera
    } else {
      globalVariable.showSimpleErrorDialog(ApplyCustAStep1Activity.this, "無法使用此功能");
    }
  }

  public static int getReqSelPhoto() {
    return REQ_SEL_PHOTO;
  }
  public static int getReqShot() {
    return REQ_SHOT;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == getReqShot()) {
      Bitmap bitmap = null;
      Toast toast;

      if (resultCode != RESULT_OK) {
        return;
      }
      // Only the camera branch corrects orientation from EXIF; gallery images are stored as
      // decoded.
      int orientation = ExifInterface.ORIENTATION_UNDEFINED;
      picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;

      File newfile = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
      long beforeImgSize = (new File(picFilePath).length() / 1024);
      bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
      long afterImgSize = InputValidator.getJpegSizeKb(bitmap);
      // Only the upper limit is checked for camera shots; the gallery branch also rejects a zero
      // size.
      if (InputValidator.getJpegSizeKb(bitmap) > imageMaxSize) {
        Toast slamToast;
        slamToast = Toast.makeText(ApplyCustAStep1Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
        slamToast.setGravity(Gravity.CENTER, 0, 0);
        slamToast.show();
        return;
      } else {
        Integer rotate = 0;
        try {
          ExifInterface exif = new ExifInterface(newfile.getPath());
          orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                  ExifInterface.ORIENTATION_UNDEFINED);
          // Other orientation values, such as normal, flips or undefined, leave rotate at 0, so
          // the bitmap is kept as is.
          switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
              rotate = 90;
              break;
            case ExifInterface.ORIENTATION_ROTATE_180:
              rotate = 180;
              break;
            case ExifInterface.ORIENTATION_ROTATE_270:
              rotate = 270;
              break;
          }
          if (rotate != 0) {
            bitmap = ImageTool.rotateImage(bitmap, rotate);
          }
          // The extension is the text after the last dot; for the fixed camera file
          // "image_upload.jpg" it is always "jpg". If reading EXIF throws, the slot's extension is
          // not updated and the unrotated bitmap is stored.
          String imageFileName = picFilePath.substring(picFilePath.lastIndexOf("."));
          String extension = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
          if (imgIndex == 1) {
            imgExtension1 = extension;
          } else if (imgIndex == 2) {
            imgExtension2 = extension;
          } else if (imgIndex == 3) {
            imgExtension3 = extension;
          } else if (imgIndex == 4) {
            imgExtension4 = extension;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Encodes the possibly rotated bitmap for the current slot and shows it as that slot's
        // button background.
        if (imgIndex == 1) {
          imgBase64_1 = ImageTool.encodeTobase64(bitmap);
          photo1_btn.setBackground(new BitmapDrawable(bitmap));
        } else if (imgIndex == 2) {
          imgBase64_2 = ImageTool.encodeTobase64(bitmap);
          photo2_btn.setBackground(new BitmapDrawable(bitmap));
        } else if (imgIndex == 3) {
          imgBase64_3 = ImageTool.encodeTobase64(bitmap);
          photo3_btn.setBackground(new BitmapDrawable(bitmap));
        } else if (imgIndex == 4) {
          imgBase64_4 = ImageTool.encodeTobase64(bitmap);
          photo4_btn.setBackground(new BitmapDrawable(bitmap));
        }
        // Called after the background is set, so the slot switches to its close-button state over
        // the new image.
        setPhotobg();
      }
      // Reached only when the image was accepted, because the size rejection returns earlier.
      toast = Toast.makeText(ApplyCustAStep1Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();

    } else if (requestCode == getReqSelPhoto()) {

      if (resultCode != RESULT_OK) {
        return;
      }
      // The picked URI is turned into a File through UriTool, and the first entry gives the path
      // to load.
      Uri uri = data.getData();
      Uri[] uris;
      File[] files;
      if (uri == null) {
        return;
      }
      uris = new Uri[]{uri};
      files = UriTool.getFilesFromUris(ApplyCustAStep1Activity.this, uris, true);
      picFilePath = files[0].getPath();
      long beforeImgSize = (new File(picFilePath).length() / 1024);
      Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
      long afterImgSize = InputValidator.getJpegSizeKb(bitmap);
      // A zero size is taken as a failed decode, e.g. a non-image file, and the user is asked to
      // pick again.
      if (InputValidator.getJpegSizeKb(bitmap) == 0) {
        Toast slamToast;
        slamToast = Toast.makeText(ApplyCustAStep1Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
        slamToast.setGravity(Gravity.CENTER, 0, 0);
        slamToast.show();
        return;
      } else if (InputValidator.getJpegSizeKb(bitmap) > imageMaxSize) {
        Toast slamToast;
        slamToast = Toast.makeText(ApplyCustAStep1Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
        slamToast.setGravity(Gravity.CENTER, 0, 0);
        slamToast.show();
        return;
      } else {
        try {
          // For a path such as ".../IMG_01.png" the extension is "png". A path with no dot makes
          // this substring call throw, and the catch leaves the slot's previous extension in
          // place.
          String imageFileName = picFilePath.substring(picFilePath.lastIndexOf("."));
          String extension = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
          if (imgIndex == 1) {
            imgExtension1 = extension;
          } else if (imgIndex == 2) {
            imgExtension2 = extension;
          } else if (imgIndex == 3) {
            imgExtension3 = extension;
          } else if (imgIndex == 4) {
            imgExtension4 = extension;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (imgIndex == 1) {
          imgBase64_1 = ImageTool.encodeTobase64(bitmap);
          photo1_btn.setBackground(new BitmapDrawable(bitmap));
        } else if (imgIndex == 2) {
          imgBase64_2 = ImageTool.encodeTobase64(bitmap);
          photo2_btn.setBackground(new BitmapDrawable(bitmap));
        } else if (imgIndex == 3) {
          imgBase64_3 = ImageTool.encodeTobase64(bitmap);
          photo3_btn.setBackground(new BitmapDrawable(bitmap));
        } else if (imgIndex == 4) {
          imgBase64_4 = ImageTool.encodeTobase64(bitmap);
          photo4_btn.setBackground(new BitmapDrawable(bitmap));
        }
        setPhotobg();
        Toast toast = Toast.makeText(ApplyCustAStep1Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    }
  }

  @Override
  public void onClick(View view) {
    // Photo buttons record their slot before opening the dialog, and the result handler relies on
    // that order.
    switch (view.getId()) {
      case R.id.photo1_btn:
        imgIndex = 1;
        initPhotoDialog();
        break;
      case R.id.photo2_btn:
        imgIndex = 2;
        initPhotoDialog();
        break;
      case R.id.photo3_btn:
        imgIndex = 3;
        initPhotoDialog();
        break;
      case R.id.photo4_btn:
        imgIndex = 4;
        initPhotoDialog();
        break;
      case R.id.back_btn:
        finish();
        break;
      case R.id.info_btn:
        showInfoDialog();
        break;
      // Send first shows a reminder that cannot be cancelled; only its OK button starts
      // validation, so any validation error appears after the reminder closes.
      case R.id.send_btn:
        final AlertDialog alertDialog = new AlertDialog.Builder(ApplyCustAStep1Activity.this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        // show() comes before setting the window's content, so the custom layout replaces the one
        // the AlertDialog installs when first shown.
        alertDialog.show();
        View view_1 = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        Window window = alertDialog.getWindow();
        window.setContentView(view_1);
        TextView messageText = view_1.findViewById(R.id.msg_textView);
        String message = "提醒您：相關佐證文件須與用電戶名相符。申辦後經審核如不符者，將取消案件。";
        messageText.setText(message);
        LinearLayout ok_btn = view_1.findViewById(R.id.ok_btn);
        TextView ok_textView = view_1.findViewById(R.id.ok_textView);
        ok_textView.setText("我知道了");
        ok_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            alertDialog.dismiss();
            invokeApplyCustVerify(ApplyCustAStep1Activity.this);
          }
        });

        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The activity is added again on every resume. finishableActivitiesV can therefore hold the same
    // instance more than once.
    globalVariable.finishableActivitiesV.add(this);
  }
  /**
   * Informational dialog built the same way as the send reminder; its OK button only dismisses it.
   */
  public void showInfoDialog() {
    final AlertDialog alertDialog = new AlertDialog.Builder(ApplyCustAStep1Activity.this, R.style.errorDialog_v2).create();
    alertDialog.setCancelable(false);
    alertDialog.show();
    View alertView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
    Window window = alertDialog.getWindow();
    window.setContentView(alertView);
    TextView title_textView = alertView.findViewById(R.id.title_textView);
    String title = "上傳電戶名身分證件說明";
    title_textView.setText(title);
    title_textView.setVisibility(View.VISIBLE);
    TextView msg_textView = alertView.findViewById(R.id.msg_textView);
    String message = "本項是針對戶名本人未使用app，經戶名同意他人申辦，以取得該電號之認證資格，享有查詢用電圖表與歷史帳單等功能。";
    msg_textView.setText(message);
    LinearLayout ok_btn = alertView.findViewById(R.id.ok_btn);
    TextView ok_textView = alertView.findViewById(R.id.ok_textView);
    ok_textView.setText("我知道了");
    ok_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        alertDialog.dismiss();
      }
    });
  }
}
