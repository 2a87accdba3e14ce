/*
 * Runs the second step of a customer application: the user proves identity with front and back ID
 * photos, or with a round trip through an external certificate app, then confirms and submits.
 * Tapping a photo slot sets imgIndex, and the camera or gallery result is scaled, size-checked,
 * rotated and stored as Base64 with an extension in that slot's fields. The certificate path posts
 * a sign request, keeps the returned spTicket and transactionId, and opens the external app by
 * deep link; the app's return link arrives through onNewIntent, and checkFido sets isFidoOk only
 * when the ticket matches. doAction validates the inputs, merges the images into the verification
 * map and posts it, and a success opens step three.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import android.support.v4.media.ScreenSnippets;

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

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Handles its own view clicks: back, send, both photo slots and the certificate button all go
 * through onClick.
 */
public class ApplyCustAStep2Activity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = ApplyCustAStep2Activity.class.getSimpleName();

    /**
     * Starting value for the response code in the sign-request callback, replaced by the server's
     * "code" when that cast succeeds.
     */
    public final static int DEFAULT_VALUE = 0x000;

    public GlobalVariable globalVariable;
    public ExtendedDataHolder extras;
    public Dialog progress_dialog;

    public ImageView back_btn;
    public FrameLayout send_btn;
    public Bundle bundle;
    public LinearLayout root_layout;
    public CheckBox checkBox1;
    public TextView name_textView;

    public LinearLayout photo1_btn;
    public LinearLayout photo2_btn;
    public View photo_zone;
    public View fido_zone;
    /**
     * Holds 1 or 2. onClick sets it before the photo dialog opens, and onActivityResult and
     * setPhotobg read it to pick which slot the result fills.
     */
    public int imgIndex = 1;

    /**
     * The camera writes into this one fixed file in the app's internal files directory, so each
     * new shot replaces the previous one.
     */
    private static final String IMG_FILE_NAME = "image_upload.jpg";
    private static final int REQUEST_CAMERA = 1;

    private String picFilePath = "";
    private String pivFileDesc = "";
    /**
     * Bounds passed to ImageTool.getBitmapByViewSize when the photo is decoded for display and
     * upload.
     */
    private int ivWidth = 1000, ivHeight = 1000;//壓型尺寸

    /**
     * Compared with InputValidator.getJpegSizeKb of the decoded bitmap, not with the size of the
     * file on disk.
     */
    private long imageMaxSize = 1000; //限制上傳最大限制(kb)
    /**
     * An empty string means the slot has no photo. doAction rejects an empty slot unless the
     * certificate check passed.
     */
    private String imgBase64_1 = "",imgBase64_2 = "";
    private String imgExtension1 = "",imgExtension2 = "";
    public EditText id_editText;
    public  TextInputLayout til_id;
    private static final int REQUEST_SD = 2;
    /**
     * Request codes that onActivityResult uses to tell a camera shot from a gallery pick; both are
     * exposed through the static getters below.
     */
    private static int REQ_SHOT=100,REQ_SEL_PHOTO=1000;

    public static int getReqShot() {
        return REQ_SHOT;
    }
    public static int getReqSelPhoto() {
        return REQ_SEL_PHOTO;
    }
    /**
     * Set from the sign-request response in fido() and compared with the sp_ticket that comes back
     * in checkFido. fido() resets it to null first, and String.equals(null) is false, so an older
     * ticket cannot match a new round.
     */
    private String spTicket;
    private  String transactionId;
    /**
     * When true, doAction skips both photo checks and adds transactionId to the submitted map.
     */
    public Boolean isFidoOk=false;

    @SuppressLint("NewApi")
    private void initPhotoDialog() {
        PackageManager pckManager = this.getPackageManager();
        boolean hasCameraFeature = pckManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // The gallery option lives inside the same dialog, so a device without a camera gets only
        // the error message and no way to pick a photo.
        if(!hasCameraFeature){
            globalVariable.showSimpleErrorDialog(this, "無法使用此功能");
            return;
        }

        boolean checkCameraPermission = globalVariable.hasCameraPermission();
        if (checkCameraPermission) {
            final Dialog d = new Dialog(this,R.style.selectorDialog_v3);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(false);
            d.setContentView(R.layout.layout_photo_dialog);

            final Window window = d.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);

            // Dialog width is the screen width minus 40dp, which leaves a margin; the height wraps
            // the content.
            int width = CustUtil.getWitdth(this) - globalVariable.dpToPx(this, 40);
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);

            FrameLayout photo_btn1 = (FrameLayout) d.findViewById(R.id.photo_btn1);
            FrameLayout photo_btn2 = (FrameLayout) d.findViewById(R.id.photo_btn2);
            FrameLayout cancel_button = (FrameLayout) d.findViewById(R.id.cancel_button);

            photo_btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    // If the file exists it is deleted and recreated empty so the camera writes
                    // into a fresh file. If it does not exist, nothing is created here.
                    File file = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                    try {
                        if (file.exists()) {
                            file.delete();
                            file.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Uri uri = FileProvider.getUriForFile(ApplyCustAStep2Activity.this, getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                    // Read and write access is granted to every activity that can handle the
                    // capture intent, so whichever camera app the user chooses can write to
                    // EXTRA_OUTPUT.
                    List<ResolveInfo> resInfoList =
                            getPackageManager()
                                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(
                                packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // The picture itself is not in the result intent. onActivityResult reads it
                    // back from IMG_FILE_NAME under REQ_SHOT.
                    startActivityForResult(intent, REQ_SHOT);
                }
            });


            photo_btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    // Gallery picking needs storage permission first. Without it, only the
                    // permission request goes out, and the user must tap again to pick.
                    boolean checkExteralStoragePermission = globalVariable.hasStoragePermission();
                    if (checkExteralStoragePermission) {
                        Uri extra = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        // The picker starts only when ApplyFormHelper.countActivities reports more
                        // than zero handlers; otherwise the tap does nothing.
                        int cnt=ApplyFormHelper.countActivities(Intent.ACTION_PICK,extra,"image/*",getPackageManager(),1);
                        if (cnt>0) {
                           Intent intent=ApplyFormHelper.createPickIntent(Intent.ACTION_PICK,extra,"image/*","選取照片");
                            startActivityForResult(intent, REQ_SEL_PHOTO);
                        }
                    } else {
                        String permission_temp = "";
                        // From API 33 image access is requested as READ_MEDIA_IMAGES; older
                        // versions ask for READ_EXTERNAL_STORAGE.
                        if (Build.VERSION.SDK_INT < 33) {
                            permission_temp = Manifest.permission.READ_EXTERNAL_STORAGE;
                        }else{
                            permission_temp = Manifest.permission.READ_MEDIA_IMAGES;
                        }
                        ActivityCompat.requestPermissions(ApplyCustAStep2Activity.this,
                                new String[]{permission_temp}, REQUEST_SD);
                    }
                }
            });

            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }
            });

            d.show();

            if(!pckManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                photo_btn1.setVisibility(View.GONE);
            }
        } else {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SHOT){
            if (resultCode == Activity.RESULT_OK) {
                // 將保存在本地的圖片取出並縮小後顯示在界面上
                this.picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
                File file = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);

                File f = new File(picFilePath);
                long fileSize = f.length();
                //檢查照片大小
                fileSize = fileSize / 1024;
                // The decoded bitmap is limited to 1000 by 1000 pixels before its size is
                // measured.
                Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                long size = InputValidator.getJpegSizeKb(bitmap);

                // Over 1000 KB after re-encoding, the photo is refused with a toast. Neither the
                // Base64 nor the slot background is touched.
                if (InputValidator.getJpegSizeKb(bitmap) > imageMaxSize) { //照片xxxK以上
                    Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                try {
                    // Orientation is read from the original file's EXIF data, because the decoded
                    // bitmap carries none. Only the 90, 180 and 270 tags rotate; the default 0,
                    // normal and flipped values leave the bitmap as decoded.
                    ExifInterface exif = new ExifInterface(file.getPath());// 根據圖片文件地址構造ExifInterface類
                    int degree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    switch (degree) {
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

                    // The extension is the text after the last dot; for IMG_FILE_NAME that gives
                    // "jpg". A path with no dot makes substring(-1) throw, and the catch leaves
                    // the slot's extension as it was.
                    String fileName = this.picFilePath.substring(this.picFilePath.lastIndexOf("."));
                    String extention = this.picFilePath.substring(this.picFilePath.lastIndexOf(".") + 1);//取得副檔名

                    if (imgIndex==1) {
                        this.imgExtension1 = extention;
                    }else if(imgIndex==2){
                        this.imgExtension2 = extention;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any imgIndex other than 1 falls into the second slot here, while the gallery
                // branch below checks for 2 explicitly.
                if (imgIndex==1) {
                    imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                    photo1_btn.setBackground(new BitmapDrawable(bitmap));
                }else {
                    imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                    photo2_btn.setBackground(new BitmapDrawable(bitmap));
                }

            }else {
                return;
            }
        }else if(requestCode == REQ_SEL_PHOTO)
        {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // Without a URI in the result there is nothing to load, so the handler stops before
            // any slot is changed.
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            // 透過 UriTool 取得剛才所選取的檔案
            File pickedFiles[] = UriTool.getFilesFromUris(this, new Uri[]{uri} , true);
            this.picFilePath = pickedFiles[0].getPath();

            File f = new File(picFilePath);
            long fileSize = f.length();
            //檢查照片大小
            fileSize = fileSize / 1024;
            Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);

            long size  =  InputValidator.getJpegSizeKb(bitmap);
            // A size of 0 KB is taken to mean the file could not be decoded as an image, so the
            // user is asked to pick again.
            if (InputValidator.getJpegSizeKb(bitmap)==0) //無法辨識或取得圖片
            {
                Toast toast = Toast.makeText(this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            if (InputValidator.getJpegSizeKb(bitmap) > imageMaxSize) { //照片xxxK以上
                Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            try {
                String fileName = this.picFilePath.substring(this.picFilePath.lastIndexOf("."));
                String extention = this.picFilePath.substring(this.picFilePath.lastIndexOf(".") + 1);//取得副檔名

                if (imgIndex==1) {
                    this.imgExtension1 = extention;
                }else if(imgIndex==2){
                    this.imgExtension2 = extention;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (imgIndex==1) {
                imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                photo1_btn.setBackground(new BitmapDrawable(bitmap));
            }else if(imgIndex==2) {
                imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                photo2_btn.setBackground(new BitmapDrawable(bitmap));
            }
        }else {
            return;
        }

        // Reached only after a slot's Base64 was set. It swaps that slot's placeholder for the
        // close icon.
        setPhotobg();

        Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void setPhotobg() {
        // View ids are found by name from imgIndex. For example, imgIndex 2 gives photo2_btn,
        // photo2_image, photo2_text and close2_image.
        final int btnID = getResources().getIdentifier("photo"+imgIndex+"_btn","id",getPackageName());
        final int imageID = getResources().getIdentifier("photo"+imgIndex+"_image","id",getPackageName());
        final int textID = getResources().getIdentifier("photo"+imgIndex+"_text","id",getPackageName());
        final int closeID = getResources().getIdentifier("close"+imgIndex+"_image","id",getPackageName());

        LinearLayout photo_btn = (LinearLayout) findViewById(btnID);
        ImageView photo_image = (ImageView) findViewById(imageID);
        ImageView close_image = (ImageView) findViewById(closeID);
        TextView photo_text = (TextView) findViewById(textID);
        photo_image.setVisibility(View.INVISIBLE);
        photo_text.setVisibility(View.INVISIBLE);
        close_image.setVisibility(View.VISIBLE);

        // The close icon restores the placeholder and clears that slot's Base64 and extension. The
        // slot is chosen by the button's own id, not by imgIndex, which may have changed since
        // this listener was attached.
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photo_image.setVisibility(View.VISIBLE);
                photo_text.setVisibility(View.VISIBLE);
                close_image.setVisibility(View.GONE);
                photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                switch (photo_btn.getId()){
                    case R.id.photo1_btn:
                        ApplyCustAStep2Activity.clearImgBase64_1(ApplyCustAStep2Activity.this);
                        ApplyCustAStep2Activity.clearImgExtension1(ApplyCustAStep2Activity.this);
                        break;

                    case R.id.photo2_btn:
                        ApplyCustAStep2Activity.clearImgBase64_2(ApplyCustAStep2Activity.this);
                        ApplyCustAStep2Activity.clearImgExtension2(ApplyCustAStep2Activity.this);
                        break;
                }
            }
        });
    }

    /**
     * Static helpers let the anonymous close listener clear this activity's private image fields.
     */
    public static void clearImgBase64_1(ApplyCustAStep2Activity applyCustAStep2Activity) {
        applyCustAStep2Activity.imgBase64_1 ="";
    }
    public static void clearImgBase64_2(ApplyCustAStep2Activity applyCustAStep2Activity) {
        applyCustAStep2Activity.imgBase64_2 ="";
    }

    public static void clearImgExtension1(ApplyCustAStep2Activity applyCustAStep2Activity) {
        applyCustAStep2Activity.imgExtension1 = "";
    }
    public static void clearImgExtension2(ApplyCustAStep2Activity applyCustAStep2Activity) {
        applyCustAStep2Activity.imgExtension2 = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_cust_a_step2_v2);

        // The extras carry "key", used in doAction to fetch the verification map from
        // ExtendedDataHolder, and "customNo", used by doAction and fido().
        bundle = this.getIntent().getExtras();
        extras= ExtendedDataHolder.getInstance(this);
        declare();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Adds this activity to globalVariable.finishableActivitiesV on every resume; declare()
        // has already set globalVariable during onCreate.
        globalVariable.finishableActivitiesV.add(this);
    }

    private void declare() {
        // Every later use of globalVariable depends on this assignment, so declare() must run
        // before any click or resume.
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        checkBox1 = (CheckBox) findViewById(R.id.checkBox1);

        // The member data map must hold "username", since its value is turned into text directly.
        Map userdata = (Map) extras.getExtra("memberData",this);

        name_textView = (TextView) findViewById(R.id.name_textView);
        name_textView.setText(userdata.get("username").toString());

        back_btn = (ImageView) this.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        send_btn = (FrameLayout) this.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        photo1_btn = (LinearLayout) this.findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = (LinearLayout) this.findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);
        til_id=findViewById(R.id.til_id);
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        id_editText = findViewById(R.id.id_editText);
        // When globalVariable.isActive is true, the ID field is prefilled from "idNumber" and its
        // clear icon is hidden.
        if (globalVariable.isActive) {
            ApplyFormHelper.fillField(userdata, "idNumber", id_editText);
            til_id.setEndIconVisible(false);
        }
        setNoteView(R.array.apply_cust_a);
        photo_zone=findViewById(R.id.photo_zone);
        fido_zone=findViewById(R.id.fido_zone);
        TextView fido_btn = (TextView) findViewById(R.id.fido_btn);
        fido_btn.setOnClickListener(this);
        setFidoNote();

        // The transformation method changes only how the ID is shown; getText() still returns what
        // the user typed.
        id_editText.setTransformationMethod(new IDChangeInputTransformationMethod());
    }

    /**
     * Makes a fixed character range of the certificate note clickable and colours it
     * text_greenBlue. A tap opens the registration site in a browser, and LinkMovementMethod is
     * needed for the tap to register.
     */
    private void setFidoNote() {
        TextView fido_noteTextView = (TextView) findViewById(R.id.fido_noteTextView);

        SpannableStringBuilder builder = ScreenSnippets.newSpannableBuilder("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View tv) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(webIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                int color = getResources().getColor(R.color.text_greenBlue);
                ds.setColor(color);
            }
        },33,42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fido_noteTextView.setText(builder);
        fido_noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fills the note TextViews from the string array. appendNext completes the view-id name in sb
     * and returns the next loop index, and that value also becomes the number shown by each
     * OrderSpan.
     */
    private void setNoteView(int apply_cust_a) {
        String[] note_array = this.getResources().getStringArray(apply_cust_a);
        int next;
        for (int i = 0; i < note_array.length; i = next) {
            StringBuilder sb = ScreenSnippets.newStringBuilder("note");
            next = ScreenSnippets.appendNext(i, 1, sb, "_textView");
            int id = this.getResources().getIdentifier(sb.toString(), "id", this.getPackageName());
            TextView note_textView = (TextView) this.findViewById(id);
            String note = note_array[i];
            OrderSpan span=new OrderSpan(next);
            // The first note must contain the consent sentence. If it did not, indexOf would
            // return -1 and setSpan would reject the negative start.
            if(i==0){
                SpannableStringBuilder builder = ScreenSnippets.newSpannableBuilder(note);
                String agreedPermissionMessage = "本人已取得本電號用戶同意授權本次申辦之APP帳號";
                int idx=note.indexOf(agreedPermissionMessage);
                ForegroundColorSpan orangeColor = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon));
                builder.setSpan(span, 0, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // 套用顏色
                builder.setSpan(orangeColor,idx, idx + agreedPermissionMessage.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ScreenSnippets.setText(builder,note_textView);
            }else {
                SpannableString content = new SpannableString(note);
                content.setSpan(span, 0, note.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                note_textView.setText(content);
            }
        }
    }

    /**
     * Checks run in this order, and the first failure shows its message and stops: both photos
     * (skipped after a certificate success), the pledge checkbox, an empty ID, then an invalid ID.
     */
    private void doAction() {

        if (!isFidoOk){
            if(imgBase64_1.length()==0){
                globalVariable.showSimpleErrorDialog(this, "身分證正面不可為空");
                return;
            }
            if(imgBase64_2.length()==0){
                globalVariable.showSimpleErrorDialog(this, "身分證反面不可為空");
                return;
            }
        }

        if(!checkBox1.isChecked()){
            globalVariable.showSimpleErrorDialog(this, "尚未勾選承諾事項");
            return;
        }

        if (ApplyFormHelper.isEmptyText(id_editText,"")){
            globalVariable.showInputErrorWithFocus(til_id,"身分證字號不可為空");
            return;
        }

        if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())){
            globalVariable.showInputErrorWithFocus(til_id,"身分證檢核錯誤");
            return;
        }

        // The verification map comes from ExtendedDataHolder under the bundle's "key".
        HashMap<String,Object> memberVerify= (HashMap<String,Object>) this.extras.getExtra(bundle.getString("key"));
        int size = memberVerify.size();

        Objects.toString(memberVerify.get("customNo"));
        memberVerify.toString();
        // If the map's customNo equals the one passed in, the saved "applyCustVerifyA" preference
        // is removed. Otherwise the map is rebuilt from that preference's JSON, and if parsing
        // fails, the holder's map is kept.
        if(bundle.getString("customNo").equals(memberVerify.get("customNo"))) {
            Objects.toString(memberVerify.get("customNo"));
            globalVariable.removePreference("applyCustVerifyA",this);
        }else {
            try{
                String user_str = globalVariable.getStringPreference("applyCustVerifyA",this);
                JSONObject member_jsonObject = new JSONObject(user_str);
                memberVerify = (HashMap<String,Object>) RequestTask.toMap(member_jsonObject,this);
            }catch(Exception ex){
                Log.getStackTraceString(ex);
            }
            Objects.toString(memberVerify.get("customNo"));
            memberVerify.toString();
        }
        // The image fields are always put, so the certificate path sends empty strings for them.
        memberVerify.put("image1",imgBase64_1);
        memberVerify.put("imageExt1",imgExtension1);
        memberVerify.put("image2",imgBase64_2);
        memberVerify.put("imageExt2",imgExtension2);

        if (isFidoOk) {
            memberVerify.put("transactionId",transactionId);
        }

        applyCustVerify(memberVerify);
    }

    // 行動自然人憑證 APP 驗證後導回時檢查結果
    private void checkFido(final Intent intent){
        Uri uri = intent.getData();
        Objects.toString(uri);
        if (uri != null) {
            String query = uri.getQuery();
            query = uri.toString();
            query = uri.toString();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            List<String> pathSegments = uri.getPathSegments();
            String error_code = uri.getQueryParameter("error_code");
            String error_message = uri.getQueryParameter("error_message");
            String sp_ticket = uri.getQueryParameter("sp_ticket");
            String rtn_val = uri.getQueryParameter("rtn_val");
            if (sp_ticket != null && sp_ticket.equals(spTicket) && "0".equals(error_code)) {
                isFidoOk = true;
                globalVariable.showSimpleErrorDialog(this, "認證成功");
                photo_zone.setVisibility(View.GONE);
            }else{
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
                photo_zone.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        if (intent != null) {
            checkFido(intent);
        }
    }
    /**
     * Checks first that some app can open the certificate scheme and shows shoWFidoAlert if none
     * can. It then validates the ID, like doAction, before posting the sign request.
     */
    private void fido(){
        PackageManager packageManager= getPackageManager();
        String scheme = "mobilemoica://moica.moi.gov.tw/w2a/verifySign";
        Intent fidoIntent  = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        ComponentName componentName = fidoIntent.resolveActivity(packageManager);
        if (componentName==null) {
            this.shoWFidoAlert();
            return;
        }
        if (ApplyFormHelper.isEmptyText(id_editText,"")){
            globalVariable.showInputErrorWithFocus(til_id,"身分證字號不可為空");
            return;
        }

        if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())){
            globalVariable.showInputErrorWithFocus(til_id,"身分證檢核錯誤");
            return;
        }

        // progress_dialog is dismissed in both callbacks of this request.
        HashMap task_data = ScreenSnippets.showThenNewParams(progress_dialog);

        task_data.put("userId",this.globalVariable.getEncryptedPreference("mmMyKey", this,true));
        // The ID is sent upper-cased, so a lowercase letter typed by the user still matches.
        task_data.put("idNumber",id_editText.getText().toString().toUpperCase());
        task_data.put("applTp","K21");
        task_data.put("custNo",bundle.getString("customNo"));
        // Clearing the previous round's ticket, transaction and success flag means an older
        // verification cannot be reused once a new request starts.
        spTicket=null;
        transactionId="";
        isFidoOk=false;
        new RequestTask().execute("POST", "applyCase/fido/moi/sign",
                this.globalVariable.getStringPreference("access_token", this), task_data,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        // A missing or non-Integer "code" throws inside the try; the exception is
                        // swallowed, and only the dialog dismissal after it runs.
                        int errCode = DEFAULT_VALUE;
                        map.toString();
                        try {
                            errCode = (Integer) map.get("code");
                            // Code 1 carries spTicket, transactionId, rtnUrl and rtnVal. These are
                            // put into the deep link that opens the certificate app.
                            if (errCode == 1) {
                                spTicket = (String) ((Map) map.get("data")).get("spTicket");
                                transactionId=(String) ((Map) map.get("data")).get("transactionId");
                                String rtn_url = (String) ((Map) map.get("data")).get("rtnUrl");
                                String rtn_val = (String) ((Map) map.get("data")).get("rtnVal");
                                String scheme = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket="+spTicket+"&rtn_url="+rtn_url+"&rtn_val="+rtn_val;

                              try{
                                        Intent fido_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                                        startActivity(fido_intent);
                                }catch (ActivityNotFoundException e){
                                   showFidoAlertFromCallback(ApplyCustAStep2Activity.this);
                               }
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyCustAStep2Activity.this, map.get("message").toString());
                            }
                        } catch (Exception e) {
                            String exception = Log.getStackTraceString(e);
                        }
                        progress_dialog.dismiss();
                    }
                });
    }
    /**
     * Static bridge so the anonymous request callback can call the private shoWFidoAlert.
     */
    public static void showFidoAlertFromCallback(ApplyCustAStep2Activity applyCustAStep2Activity) {
        applyCustAStep2Activity.shoWFidoAlert();
    }

    private void shoWFidoAlert() {
        // The dialog is shown before its content view is set;
        // ScreenSnippets.setDialogContentThenFind then puts dialogView into it.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();

        dialog.setCancelable(false);
        dialog.show();

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_fido_note_dialog, null);

        TextView title_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog,dialogView, R.id.title_textView);
        TextView msg_textView =  dialogView.findViewById(R.id.msg_textView);
        TextView note1_textView =  dialogView.findViewById(R.id.note1_textView);
        TextView note2_textView =  dialogView.findViewById(R.id.note2_textView);
        SpannableStringBuilder builder = ScreenSnippets.newSpannableBuilder("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        // Each note gets an OrderSpan, numbered 1 and 2, with a 10dp value from dip2px over fixed
        // character ranges of its text.
        builder.setSpan(new OrderSpan(1,ImageTool.dip2px(this,10)),0,52, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),4,18,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        note1_textView.setText(new SpannableString(builder));
        builder = new SpannableStringBuilder();
        builder.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        builder.setSpan(new OrderSpan(2,ImageTool.dip2px(this,10)),0,34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),0,34,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.findButton(builder, note2_textView, dialogView, R.id.ok_btn);
        LinearLayout close_btn = dialogView.findViewById(R.id.close_btn);
        TextView ok_textView = dialogView.findViewById(R.id.ok_textView);
        TextView close_textView = dialogView.findViewById(R.id.close_textView);
        ok_textView.setText("確定");
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);

        // Confirm opens the certificate app's store listing. The flags reuse an instance already
        // on top of the task instead of stacking another one.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData (Uri.parse("market://details?id=tw.gov.moi.tfido"));
                startActivity(intent);
            }
        });

        // Cancel only closes the dialog, leaving the photo upload path available.
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
       int i = v.getId();
        switch (i) {
            case R.id.fido_btn:
                fido();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                doAction();
                break;
            case R.id.photo1_btn:
                imgIndex=1;
                initPhotoDialog();
                break;
            case R.id.photo2_btn:
                imgIndex=2;
                initPhotoDialog();
                break;
            default:
                break;
        }
    }
    /**
     * Posts the verification map. Code 1 opens ApplyCustAStep3Activity with the whole response map
     * as the serializable "ret". Any other code shows the server message, and an exception shows
     * the generic error title.
     */
    private void applyCustVerify(HashMap<String, Object> memberVerify) {

        ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST","applyCase/applyCustVerify" ,this.globalVariable.getStringPreference("access_token", this), memberVerify, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();

            }

            @Override
            public void onPostExecute(Map<String, Object> map) {

                try {
                    // A missing "code" fails this unboxing and lands in the generic error path.
                    int code = (int)map.get("code");
                    if (code!=1) {
                        globalVariable.showSimpleErrorDialog(ApplyCustAStep2Activity.this, map.get("message").toString());
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ret",  (HashMap)map);
                        Intent intent = new Intent(ApplyCustAStep2Activity.this, ApplyCustAStep3Activity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    String exception = Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyCustAStep2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Dismissed after every outcome of the response, including the error paths above.
                progress_dialog.dismiss();
            }
        });
    }
}
