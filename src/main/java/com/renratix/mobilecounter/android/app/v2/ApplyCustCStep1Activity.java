/*
 * Collects a tax ID and up to four supporting photos for an account verification request, then
 * hands the assembled request to the next step screen. onCreate reads a serialized dataMap from
 * the intent extras, and declare binds the views and fills the account number, name and address
 * from that map. Tapping a photo slot stores its number in imgIndex and opens a camera-or-gallery
 * dialog; onActivityResult then decodes the returned image into that slot's Base64 and extension
 * fields, and setPhotobg marks the slot as filled. The send button shows a reminder dialog whose
 * OK button runs applyCustVerify, which validates the input, saves the request as JSON in
 * preferences and passes it through ExtendedDataHolder to ApplyCustCStep2Activity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyCustCStep1Activity extends BasicActivity implements OnClickListener{
    private static final String TAG = ApplyCustCStep1Activity.class.getSimpleName();
    public GlobalVariable globalVariable;
    //進度條
    public Dialog progress_dialog;
    public ExtendedDataHolder extras;
    public LinearLayout root_layout;
    public Bundle bundle;
    /**
     * Account data from the launching intent; the keys read here are electricNumber, electricName,
     * electricAddr and employerId.
     */
    public HashMap<String, Object> dataMap;
    public Map<String,Object> memberData;
    /**
     * Photo slot, 1 to 4, that the next camera or gallery result fills. The click handler sets it
     * before opening the dialog, and onActivityResult and setPhotobg read it when the result
     * arrives.
     */
    public int imgIndex=1;
    //view
    public ImageView back_btn;
    public EditText invoice_editText;
    public TextInputLayout til_invoice;
    public FrameLayout send_btn;
    public LinearLayout photo1_btn;
    public LinearLayout photo2_btn;
    public LinearLayout photo3_btn;
    public LinearLayout photo4_btn;
    public LinearLayout ex_btn;
    public TextView customNo_textView;
    public TextView custName_textView;
    public TextView custAddr_textView;

    // 請求調用相機的識別碼
    private static final int REQUEST_CAMERA = 1;
    // 請求調用SD卡的識別碼
    private static final int REQUEST_SD = 2;
    // 調用拍照功能的識別碼
    private static int REQ_SHOT = 100;
    // 調用讀取檔案的識別碼
    private static int REQ_SEL_PHOTO = 1000;
    /**
     * Fixed name in the app's internal files directory. The camera writes here and
     * onActivityResult reads it back, so each new shot overwrites the previous one.
     */
    private  static final String IMG_FILE_NAME ="image_upload.jpg";

    /**
     * Path of the image last decoded: for camera results it is always the files directory plus
     * IMG_FILE_NAME; for gallery results it is the first file UriTool returns.
     */
    private String picFilePath = "";
    private String pivFileDesc = "";
    /**
     * Bounds passed to ImageTool.getBitmapByViewSize when decoding, so the stored image is the
     * decoded bitmap, not the original file.
     */
    private int ivWidth = 1000;
    private int ivHeight = 1000;
    /**
     * Limit in KB, compared with the value InputValidator.getJpegSizeKb returns. The check is
     * strictly greater-than, so 1000 is accepted and 1001 is rejected.
     */
    private long imageMaxSize = 1000;
    /**
     * An empty string marks an empty slot. applyCustVerify requires at least one non-empty slot,
     * and a slot's close icon resets its slot to "".
     */
    private String imgBase64_1 ="";
    private String imgBase64_2 ="";
    private String imgBase64_3 ="";
    private String imgBase64_4 ="";
    /**
     * Text after the last dot of the source path, e.g. "scan.png" gives "png". It is sent next to
     * the matching image.
     */
    private String imgExtension1 ="";
    private String imgExtension2 ="";
    private String imgExtension3 ="";
    private String imgExtension4 ="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, and declare must run after both
        // setContentView and the dataMap lookup, because it finds views and reads dataMap.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_cust_c_step1);
        bundle = getIntent().getExtras();
        // The extras must contain a serializable "dataMap"; without one the cast yields null and
        // declare fails when it reads the account fields.
        dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");
        declare();
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-非自然人電號認證-申請頁");

    }
    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the same activity is added to finishableActivitiesV again each
        // time it returns to the foreground.
        globalVariable.finishableActivitiesV.add(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                final AlertDialog alertDialog_error = new AlertDialog.Builder(this,R.style.errorDialog_v2).create();
                // The reminder cannot be cancelled, so its OK button is the only way out, and that
                // button also starts applyCustVerify.
                alertDialog_error.setCancelable(false);
                alertDialog_error.show();
                LayoutInflater inflater_error = getLayoutInflater();
                View view2 = inflater_error.inflate(R.layout.layout_new_error_dialog, null);
                // The custom layout is set on the dialog window after show(), which replaces the
                // default alert content with the error-dialog layout.
                alertDialog_error.getWindow().setContentView(view2);

                TextView msg_textView = (TextView) view2.findViewById(R.id.msg_textView);
                msg_textView.setText("提醒您：相關佐證文件須與用電戶名相符。申辦後經審核如不符者，將取消案件。");

                LinearLayout ok_btn = (LinearLayout) view2.findViewById(R.id.ok_btn);
                TextView ok_textView = (TextView)view2.findViewById(R.id.ok_textView);
                ok_textView.setText("我知道了");
                ok_btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog_error.dismiss();
                        applyCustVerify();
                    }
                });
                break;
            case R.id.photo1_btn:
                imgIndex=1;
                initPhotoDialog();
                break;
            case R.id.photo2_btn:
                imgIndex=2;
                initPhotoDialog();
                break;
            case R.id.photo3_btn:
                imgIndex=3;
                initPhotoDialog();
                break;
            case R.id.photo4_btn:
                imgIndex=4;
                initPhotoDialog();
                break;
            case R.id.ex_btn:
                // Shows the example picture. It also sets imgIndex to 4, so a result that arrives
                // without another slot being tapped first fills slot 4.
                imgIndex=4;
                showBarCodePicDialog(R.drawable.employee_pic);
                break;
            default:
                break;
        }
    }
    private void declare() {
        // The cast requires the application class to be GlobalVariable; any other Application type
        // throws ClassCastException here.
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // The touch listener is attached to the root layout and, going by the method name, to its
        // children.
        globalVariable.attachTouchListenerRecursive(rootLayout);
        invoice_editText = (EditText) findViewById(R.id.invoice_editText);
        til_invoice = (TextInputLayout) findViewById(R.id.til_invoice);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        send_btn = (FrameLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        photo1_btn = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);
        photo3_btn = (LinearLayout) findViewById(R.id.photo3_btn);
        photo3_btn.setOnClickListener(this);
        photo4_btn = (LinearLayout) findViewById(R.id.photo4_btn);
        photo4_btn.setOnClickListener(this);
        ex_btn = (LinearLayout) findViewById(R.id.ex_btn);
        ex_btn.setOnClickListener(this);
        customNo_textView = (TextView)findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView)findViewById(R.id.custAddr_textView);
        custName_textView = (TextView)findViewById(R.id.custName_textView);
        // Each value is cast to String, so these dataMap entries must be strings (or null); any
        // other type throws ClassCastException.
        customNo_textView.setText((String)dataMap.get("electricNumber"));
        custName_textView.setText((String)dataMap.get("electricName"));
        custAddr_textView.setText((String)dataMap.get("electricAddr"));

        // The name and address views are passed through the masking helpers, while the account
        // number is shown unchanged.
        globalVariable.maskMiddleTextView(custName_textView);
        globalVariable.maskTextViewValue(custAddr_textView);
    }

    /**
     * 點選拍照/選照片有所反應
     */
    private void setPhotobg(){
        Resources resources = getResources();
        int resoureId = resources.getIdentifier("photo" + imgIndex + "_btn", "id", getPackageName());
        int imageId = resources.getIdentifier("photo" + imgIndex + "_image", "id", getPackageName());
        int txtId = resources.getIdentifier("photo" + imgIndex + "_text", "id", getPackageName());
        int closeId = resources.getIdentifier("close" + imgIndex + "_image", "id", getPackageName());
        final LinearLayout photo_btn = (LinearLayout)findViewById(resoureId);
        final ImageView photo_image = (ImageView)findViewById(imageId);
        final ImageView close_image = (ImageView)findViewById(closeId);
        final TextView photo_text = (TextView)findViewById(txtId);
        // Hides the placeholder icon and caption and shows the close icon over the thumbnail that
        // onActivityResult has just set as the background.
        photo_image.setVisibility(View.INVISIBLE);
        photo_text.setVisibility(View.INVISIBLE);
        close_image.setVisibility(View.VISIBLE);

        // The listener captures this slot's views rather than imgIndex, so it still clears the
        // right slot after imgIndex changes. It branches on the button id to reset that slot's
        // Base64 and extension to "".
        close_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photo_image.setVisibility(View.VISIBLE);
                photo_text.setVisibility(View.VISIBLE);
                close_image.setVisibility(View.GONE);
                // Restores the camera placeholder background in place of the photo bitmap.
                photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                switch (photo_btn.getId()) {
                    case R.id.photo1_btn:
                        imgBase64_1="";
                        imgExtension1 = "";
                        break;
                    case R.id.photo2_btn:
                        imgBase64_2="";
                        imgExtension2 = "";
                        break;
                    case R.id.photo3_btn:
                        imgBase64_3="";
                        imgExtension3 = "";
                        break;
                    case R.id.photo4_btn:
                        imgBase64_4="";
                        imgExtension4 = "";
                        break;
                    default:
                        break;
                }
            }
        });
    }
    /**
     * 申請－待完成待審核詳細頁
     */
    private void applyCustVerify(){
        // memberData must contain "username", because it is read with toString when the parameters
        // are built.
        ExtendedDataHolder data = ExtendedDataHolder.getInstance(this);
        Map<String,Object> memberData = (Map<String,Object>)data.getExtra("memberData",this);

        // The entered ID must equal employerId exactly, with no trimming: for employerId 12345678,
        // the input "12345678 " fails. On a mismatch an inline error is set on til_invoice and
        // nothing is sent; employerId must be present or toString throws.
        if(!dataMap.get("employerId").toString().equals(invoice_editText.getText().toString())){
            globalVariable.showInputError(til_invoice,"統編與電號資料不符");
            return;
        }
        // Runs only after the ID check passes, so a wrong ID is reported first even when no photo
        // has been added.
        if(imgBase64_1.length() == 0 && imgBase64_2.length() == 0 && imgBase64_3.length() == 0 && imgBase64_4.length() == 0){
            globalVariable.showSimpleErrorDialog(this,"請至少新增一張圖片");
            return;
        }

        // All four image and extension pairs are always sent, with "" for unused slots. empName
        // and idNumber go out blank, and phoneNo, applyTel and applyPhone all take the same
        // encrypted preference value.
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("empId",invoice_editText.getText().toString());
        paramMap.put("empName","");
        paramMap.put("idNumber","");
        paramMap.put("empImage1",imgBase64_1);
        paramMap.put("empImageExt1",imgExtension1);
        paramMap.put("empImage2",imgBase64_2);
        paramMap.put("empImageExt2",imgExtension2);
        paramMap.put("empImage3",imgBase64_3);
        paramMap.put("empImageExt3",imgExtension3);
        paramMap.put("empImage4",imgBase64_4);
        paramMap.put("empImageExt4",imgExtension4);
        paramMap.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        paramMap.put("deviceId", globalVariable.getAndroidId());
        paramMap.put("customNo", dataMap.get("electricNumber"));
        paramMap.put("customName", dataMap.get("electricName"));
        paramMap.put("customAddr", dataMap.get("electricAddr"));
        paramMap.put("applyUserType", "Y");
		paramMap.put("applyName", memberData.get("username").toString());
		paramMap.put("applyTel", globalVariable.getEncryptedPreference("mmMyKey", this, true));
		paramMap.put("applyPhone",globalVariable.getEncryptedPreference("mmMyKey", this, true));
        // applyType "C" and applyUserType "Y" are fixed for this screen.
        paramMap.put("applyType", "C");

        try {
            // The previous request under applyCustVerifyC is removed and replaced with the JSON
            // form of paramMap. Any exception in this block is caught, and the code goes on to the
            // next screen regardless.
            globalVariable.removePreference("applyCustVerifyC",ApplyCustCStep1Activity.this);
            String applyCustVerify = RequestTask.toJSONObject(paramMap).toString();
            globalVariable.savePreference("applyCustVerifyC",applyCustVerify,ApplyCustCStep1Activity.this);
        }catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // The key adds the current time in milliseconds to a fixed prefix, so each submission gets
        // its own holder entry. The key goes into the intent so the next activity can fetch
        // paramMap from the holder.
        String dataHolderKey = "applyCustVerifyC" + System.currentTimeMillis();
        data.remove(dataHolderKey);
        data.putExtra(dataHolderKey,paramMap);

        Intent intent = new Intent(this, ApplyCustCStep2Activity.class);
        intent.putExtra("key",dataHolderKey);
        intent.putExtra("customNo", (String)dataMap.get("electricNumber"));
        startActivity(intent);

    }

    //拍照片、選照片dialog
    @SuppressLint("NewApi")
    private void initPhotoDialog() {
        PackageManager pm = getPackageManager();
        // check camera
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            globalVariable.showSimpleErrorDialog(ApplyCustCStep1Activity.this, "無法使用此功能");
            return;
        }
        // check camera permission
        if (globalVariable.hasCameraPermission()) {
            final Dialog photoDialog = new Dialog(ApplyCustCStep1Activity.this, R.style.selectorDialog_v3);
            photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            photoDialog.setCancelable(false);
            photoDialog.setContentView(R.layout.layout_photo_dialog);
            Window dialogWindow = photoDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
            // Dialog width is the screen width minus 40 dp; e.g. on a 1080 px wide screen where 40
            // dp is 120 px, the dialog is 960 px wide.
            dialogWindow.setLayout(CustUtil.getWitdth(this) - globalVariable.dpToPx(this, 40), LayoutParams.WRAP_CONTENT);

            final FrameLayout photo_btn1 = (FrameLayout)photoDialog.findViewById(R.id.photo_btn1);
            final FrameLayout photo_btn2 = (FrameLayout)photoDialog.findViewById(R.id.photo_btn2);
            final FrameLayout cancel_button = (FrameLayout)photoDialog.findViewById(R.id.cancel_button);

            photo_btn1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //相機拍照
                    photoDialog.dismiss();

                    // The camera output goes to IMG_FILE_NAME in the private files directory and
                    // is shared through FileProvider under the authority packageName +
                    // ".fileprovider", which must match a provider declared for the app.
                    final File file = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                    try {
                        if (file.exists()) {// 檢查檔案是否存在
                            file.delete();
                            file.createNewFile();// 創建一個新檔
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 相片存到手機
                    Uri uri = FileProvider.getUriForFile(ApplyCustCStep1Activity.this, getPackageName() + ".fileprovider", file);

                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");// 創建 intent
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // "output" is the key the capture intent reads for a destination URI; the
                    // camera writes the full image to uri, and onActivityResult reads that file
                    // instead of the returned intent.
                    intent.putExtra("output", uri);
                    // 設置完成後開啟相機回傳圖像
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    // Read and write access to the content URI is granted to every activity that
                    // can handle the capture intent, because the camera app must write to a file
                    // it does not own.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(intent, REQ_SHOT);
                }
            });

            // 來源為相簿
            // SelPhotoFromPhone
            photo_btn2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //相簿選照片
                    photoDialog.dismiss();
                    if (globalVariable.hasStoragePermission()) {

                        String strPhotoURL = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
                        final String strIntentType = "image/*";
                        final String strIntentString = Intent.ACTION_PICK;
                        int sizeList = ApplyFormHelper.queryActivityCount(strIntentString, Uri.parse(strPhotoURL), strIntentType,
                                ApplyCustCStep1Activity.this.getPackageManager(), 1);

                        if (sizeList > 0) {
                            Intent choiceIntent = ApplyFormHelper.createChooserIntent(strIntentString,
                                    Uri.parse(strPhotoURL), strIntentType, "選取照片");
                            startActivityForResult(choiceIntent, REQ_SEL_PHOTO);
                        }
                    }else {
                        // Request code 2 matches REQUEST_SD. From API 33 (TIRAMISU) the permission
                        // asked for is READ_MEDIA_IMAGES, before that READ_EXTERNAL_STORAGE. The
                        // picker is not opened on this tap.
                        ActivityCompat.requestPermissions(ApplyCustCStep1Activity.this,
                                new String[] {Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                        Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                    }
				}
			});

			// 取消
			cancel_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photoDialog.dismiss();
				}
			});
            photoDialog.show();

            // only photo
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                photo_btn1.setVisibility(View.GONE);
            }
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
        }
    }
    /**
     * Shows the given drawable as the background of a bare ImageView in an untitled dialog; the
     * dialog keeps the default cancelable behaviour, so back or an outside tap closes it.
     */
    public void showBarCodePicDialog(int picId) {
        final Dialog dialog = new Dialog(this);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(picId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);
        dialog.show();
    }
    /**
     * getReqShot and getReqSelPhoto expose request codes 100 and 1000, which onActivityResult uses
     * to tell camera results from gallery results.
     */
    public static int getReqShot() {
        return REQ_SHOT;
    }

    public static int getReqSelPhoto() {
        return REQ_SEL_PHOTO;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == getReqShot()) {
            if (resultCode == RESULT_OK) {
                File file = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
                // 取得圖片大小
                long len = new File(picFilePath).length() / 1024;
                // The size check uses what InputValidator.getJpegSizeKb reports for this decoded,
                // bounded bitmap, not the length of the file on disk.
                Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                long kb = InputValidator.getJpegSizeKb(bitmap);
                // 大小超標顯示
                if (InputValidator.getJpegSizeKb(bitmap) > imageMaxSize) {
                    Toast toast = Toast.makeText(ApplyCustCStep1Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else {// 成功
                    try {
                        // Reads the EXIF orientation of the saved camera file and rotates the
                        // bitmap by 90, 180 or 270 degrees to match; any other value, including
                        // undefined, leaves it as is. If this throws, the catch is logged and the
                        // bitmap is still stored unrotated.
                        ExifInterface exif = new ExifInterface(file.getPath());
                        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        switch (rotation) {
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = ImageTool.rotateImage(bitmap, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = ImageTool.rotateImage(bitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = ImageTool.rotateImage(bitmap, 270);
                                break;
                            default:
                                break;
                        }

                        // The camera path always ends with ".jpg", so pivFileDesc becomes ".jpg",
                        // with the dot, and the stored extension is "jpg".
                        pivFileDesc = picFilePath.substring(picFilePath.lastIndexOf("."));// 取得圖片的副檔名
                        String pivFileExtension = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);// 取得圖片的副檔名

                        if (imgIndex == 1) {
                            imgExtension1 = pivFileExtension;
                        } else if (imgIndex == 2) {
                            imgExtension2 = pivFileExtension;
                        } else if (imgIndex == 3) {
                            imgExtension3 = pivFileExtension;
                        } else if (imgIndex == 4) {
                            imgExtension4 = pivFileExtension;
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The bitmap, rotated when EXIF asked for it, is the one both encoded and
                    // shown, so the preview matches what is sent.
                    if(imgIndex == 1){
                        imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                        photo1_btn.setBackground(new BitmapDrawable(bitmap));
                    }else if(imgIndex == 2){
                        imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                        photo2_btn.setBackground(new BitmapDrawable(bitmap));
                    }else if(imgIndex == 3){
                        imgBase64_3 = ImageTool.encodeTobase64(bitmap);
                        photo3_btn.setBackground(new BitmapDrawable(bitmap));
                    }else if(imgIndex == 4){
                        imgBase64_4 = ImageTool.encodeTobase64(bitmap);
                        photo4_btn.setBackground(new BitmapDrawable(bitmap));
                    }

                    // Runs after the background is set, so the placeholder is hidden and the close
                    // icon appears over the new thumbnail.
                    setPhotobg();

                    Toast toast = Toast.makeText(ApplyCustCStep1Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }

            }
        }else if(requestCode == getReqSelPhoto()){
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                // A success result with no data URI is dropped silently, and the slot keeps its
                // previous image.
                if (uri == null) {
                    return;
                }
                // UriTool resolves the picked URI to a local File, and only the first entry is
                // used. Gallery images go through no EXIF rotation.
                File[] sourceFiles = UriTool.getFilesFromUris(ApplyCustCStep1Activity.this, new Uri[] { uri }, true);
                picFilePath = sourceFiles[0].getPath();

                // 選完後
                long len = new File(picFilePath).length() / 1024;
                Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                long kb = InputValidator.getJpegSizeKb(bitmap);
                // 判斷失敗：限傳圖檔
                if (InputValidator.getJpegSizeKb(bitmap) == 0) {
                    Toast toast = Toast.makeText(ApplyCustCStep1Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
                // 大小超標顯示
                else if (InputValidator.getJpegSizeKb(bitmap) > imageMaxSize) {
                    Toast toast = Toast.makeText(ApplyCustCStep1Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else {// 成功

                    try {
                        // If the resolved path has no dot, lastIndexOf returns -1 and substring
                        // throws. The catch leaves the slot's extension as it was, while the image
                        // below is still stored.
                        pivFileDesc = picFilePath.substring(picFilePath.lastIndexOf("."));// 取得圖片副檔名
                        String pivFileExtension = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);// 取得圖片的副檔名
                        if (imgIndex == 1) {
                            imgExtension1 = pivFileExtension;
                        } else if (imgIndex == 2) {
                            imgExtension2 = pivFileExtension;
                        } else if (imgIndex == 3) {
                            imgExtension3 = pivFileExtension;
                        } else if (imgIndex == 4) {
                            imgExtension4 = pivFileExtension;
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(imgIndex == 1){
                        imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                        photo1_btn.setBackground(new BitmapDrawable(bitmap));
                    }else if(imgIndex == 2){
                        imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                        photo2_btn.setBackground(new BitmapDrawable(bitmap));
                    }else if(imgIndex == 3){
                        imgBase64_3 = ImageTool.encodeTobase64(bitmap);
                        photo3_btn.setBackground(new BitmapDrawable(bitmap));
                    }else if(imgIndex == 4){
                        imgBase64_4 = ImageTool.encodeTobase64(bitmap);
                        photo4_btn.setBackground(new BitmapDrawable(bitmap));
                    }
                    // As in the camera branch, the slot is marked filled only after its Base64 and
                    // background have been set.
                    setPhotobg();
                    Toast toast = Toast.makeText(ApplyCustCStep1Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();


                }
            }
        }
    }

}
