/*
 * Collects a feedback report and hands it to an email app through an ACTION_SEND_MULTIPLE chooser.
 * The report holds a case type picked from a fixed list, an account, a note and up to four photos.
 * onClick routes every tap: each photo slot sets PHOTO_NUMBER and then calls showPhotoDialog,
 * which starts a camera capture or a gallery pick. When the result arrives, onActivityResult reads
 * PHOTO_NUMBER again to choose which slot's base64 string, extension, Uri and background to fill,
 * then calls clearPhotoSlot to give that slot a remove button. sendFeedback checks
 * selectedCaseType and the note, and attaches only the slot Uris that are non-null.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.Objects;

import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

/**
 * Registers itself as the click listener for the back, type, send and photo-slot views, so onClick
 * is the single entry point for those taps.
 */
public class AboutFeedbackV3Activity extends BaseActivity implements View.OnClickListener {
    public ImageView backButton;
    public LinearLayout typeLayout, photo1Layout, photo2Layout, photo3Layout, photo4Layout;
    public TextView typeTextView;
    public EditText emailEditText, accountEditText, noteEditText;
    public TextInputLayout mailInputLayout, accountInputLayout;
    public FrameLayout sendButton;
    public Dialog progressDialog;
    public GlobalVariable globalVariable3;
    public Bundle extras;
    /**
     * Request code for the camera capture; onActivityResult compares against it to pick the camera
     * branch.
     */
    public static int PHOTO_REQUEST= 100;
    /**
     * Request code for the gallery chooser; it must differ from PHOTO_REQUEST so onActivityResult
     * can tell the two results apart.
     */
    public static int PHOTO_SELECT = 1000;
    /**
     * captureUri is the FileProvider Uri handed to the camera and is copied into a slot on
     * success. The photoNUri fields are what sendFeedback attaches, and null marks an empty slot.
     */
    public Uri captureUri,photo1Uri,photo2Uri,photo3Uri,photo4Uri;
    /**
     * Current slot, 1 to 4. onClick sets it before showPhotoDialog, and it must still hold the
     * same value when onActivityResult runs, because both methods use it to choose a slot.
     */
    public int PHOTO_NUMBER = 1;
    public String photoPath="";
    public String tempPath="";
    /**
     * Bounds passed to ImageTool.getBitmapByViewSize when the captured or picked file is decoded.
     */
    public int maxWidth = 1000;
    public int maxHeight = 1000;
    public long maxSize = 1000L;
    /**
     * Base64 of each slot's processed bitmap; an empty string means no photo. The remove button
     * resets it. sendFeedback attaches the Uri fields, not these strings.
     */
    public String photo1="";
    public String photo2="";
    public String photo3="";
    public String photo4="";
    /**
     * Text after the last dot of the photo's file path, for example "jpg"; it is reset to empty
     * when the slot is removed.
     */
    public String photo1Extension="";
    public String photo2Extension="";
    public String photo3Extension="";
    public String photo4Extension="";
    /**
     * Index into caseTypes; -1 means nothing chosen yet, and sendFeedback refuses to send in that
     * state.
     */
    public int selectedCaseType = -1;
    /**
     * Order matters: the list dialog position becomes selectedCaseType, and sendFeedback uses that
     * index to build the subject line.
     */
    public static String[] caseTypes = {"電子帳單相關","帳號相關","繳費相關","申辦相關","系統相關","AMI用電相關","其他"};
    /**
     * Used twice: as the prefilled text of the email field and as the EXTRA_EMAIL recipient.
     */
    public String customerEmail = "feedback@service.example";

    public static int getPHOTO_REQUEST() {
        return PHOTO_REQUEST;
    }

    public static String[] getCaseTypes() {
        return caseTypes;
    }

    /**
     * Name of the camera output file in getFilesDir. Each slot has its own name, so capturing into
     * one slot does not overwrite another slot's file. showPhotoDialog sets it and
     * onActivityResult rebuilds the path from it.
     */
    public String tmpImgName = "image_upload1.jpg";
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there looks in this
        // content view.
        setContentView(R.layout.activity_about_feedback_v3);
        extras = getIntent().getExtras();
        // initViews assigns globalVariable3, so the logging call below must come after it or it
        // would dereference a null field.
        initViews();
        globalVariable3.logFunctionEvent(this,"Y","關於我們","關於我們-給我們鼓勵或建議");
    }

    private void initViews(){
        // Cast assumes the application object is a GlobalVariable; any other application class
        // throws ClassCastException here.
        globalVariable3 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable3.createProgressDialog(this, progressDialog);
        // Member data comes from the shared holder and is null when no member is loaded; the
        // account prefill below depends on it.
        Map<String, Object> userMap = (Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData",this);
        LinearLayout layout = findViewById(R.id.root_layout);
        globalVariable3.attachTouchListenerRecursive(layout);
        typeLayout = findViewById(R.id.type_btn);
        typeLayout.setOnClickListener(this);
        typeTextView = findViewById(R.id.type_textView);
        accountEditText = findViewById(R.id.account_editText);
        emailEditText = findViewById(R.id.email_editText);
        noteEditText = findViewById(R.id.note_editText);
        mailInputLayout = findViewById(R.id.til_mail);
        accountInputLayout = findViewById(R.id.til_account);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        photo1Layout = findViewById(R.id.photo1_btn);
        photo1Layout.setOnClickListener(this);
        photo2Layout = findViewById(R.id.photo2_btn);
        photo2Layout.setOnClickListener(this);
        photo3Layout = findViewById(R.id.photo3_btn);
        photo3Layout.setOnClickListener(this);
        photo4Layout = findViewById(R.id.photo4_btn);
        photo4Layout.setOnClickListener(this);

        emailEditText.setText(customerEmail);

        // Only a session that is active and has member data gets the stored account filled in and
        // the two end icons hidden; otherwise both fields stay editable as laid out.
        if(globalVariable3.isActive && userMap!=null) {
            mailInputLayout.setEndIconVisible(false);
            accountEditText.setText(globalVariable3.getEncryptedPreference("mmMyKey",this,true));
            accountInputLayout.setEndIconVisible(false);

        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Request code used only for the camera permission request; the storage request in the gallery
     * branch uses the literal 2.
     */
    private final static int REQUEST_CAMERA = 1;

    public final void showPhotoDialog(){

        // Picks the output file name for the current slot, e.g. PHOTO_NUMBER 3 gives
        // "image_upload3.jpg". A value outside 1 to 4 keeps the previous name.
        if(PHOTO_NUMBER==1)
            tmpImgName = "image_upload1.jpg";
        else if(PHOTO_NUMBER==2)
            tmpImgName = "image_upload2.jpg";
        else if(PHOTO_NUMBER==3)
            tmpImgName = "image_upload3.jpg";
        else if(PHOTO_NUMBER==4)
            tmpImgName = "image_upload4.jpg";
        // A device without a camera is offered the gallery only.
        {
            // Non-cancelable, so the dialog closes only through its camera, gallery or cancel
            // button.
            final Dialog photoDialog = new Dialog(this, R.style.selectorDialog_v3);
            photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            photoDialog.setCancelable(false);
            photoDialog.setContentView(R.layout.layout_photo_dialog_v3);
            Window window = photoDialog.getWindow();
            photoDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            // Dialog width is the display width minus 40dp; centred, that leaves 20dp on each
            // side.
            window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable3.dpToPx(this, 40.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
            FrameLayout photoButton = photoDialog.findViewById(R.id.photo_btn1);
            FrameLayout gallaryButton = photoDialog.findViewById(R.id.photo_btn2);
            FrameLayout cancelButton = photoDialog.findViewById(R.id.cancel_button);
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoDialog.dismiss();
                    // Without camera permission only the permission is requested; the user taps
                    // the camera option again after granting it.
                    if (!globalVariable3.hasCameraPermission()) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA);
                        return;
                    }
                    // The camera writes into this file in the app's private files directory
                    // through the content Uri below.
                    File file = new File(getFilesDir().getAbsolutePath(), tmpImgName);
                    try {
                        // An existing file from an earlier capture for the same slot is replaced
                        // by an empty one. A missing file is not created here.
                        if (file.exists()) {
                            file.delete();
                            file.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The authority must match a FileProvider declared for this package whose
                    // paths cover the files directory; otherwise getUriForFile throws
                    // IllegalArgumentException.
                    captureUri = FileProvider.getUriForFile(AboutFeedbackV3Activity.this, getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

                    // The intent flag only grants read access, but the camera must write to
                    // EXTRA_OUTPUT. So every activity that can handle the capture intent is
                    // granted both read and write on captureUri.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, captureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // The image comes back through the file, not the result Intent;
                    // onActivityResult reads it from tmpImgName.
                    startActivityForResult(intent,PHOTO_REQUEST);

                }
            });
            gallaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoDialog.dismiss();


                    // With read permission the picker starts at once; without it only the
                    // permission is requested, and the user must tap the gallery option again
                    // after granting.
                    if(globalVariable3.hasStoragePermission()) {

                        //ACTION_PICK
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");

                        //檢查是否有任何app可以對Intent進行處理
                        PackageManager packageManager = getPackageManager();
                        List activities = packageManager.queryIntentActivities(intent,
                                PackageManager.GET_ACTIVITIES);

                        // If no app handles ACTION_PICK for images, nothing happens and the dialog
                        // is already dismissed.
                        boolean isIntentSafe = activities.size() > 0;
                        if (isIntentSafe) {
                            //點選之後可以有多個功能進行圖片選取
                            Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickIntent.setType("image/*");

                            // Wrapping in a chooser lets the user pick among several gallery apps;
                            // the result still arrives under PHOTO_SELECT.
                            Intent chooser = Intent.createChooser(pickIntent, "選取照片");
                            startActivityForResult(chooser, PHOTO_SELECT);
                        }
                    }else{
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        // From Android 13 image access needs READ_MEDIA_IMAGES; earlier versions
                        // use READ_EXTERNAL_STORAGE.
                        if (currentapiVersion >= android.os.Build.VERSION_CODES.TIRAMISU){
                            ActivityCompat.requestPermissions(AboutFeedbackV3Activity.this,
                                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                                    2);
                        } else{
                            ActivityCompat.requestPermissions(AboutFeedbackV3Activity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    2);
                        }
                    }

                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoDialog.dismiss();
                }
            });

            photoDialog.show();

            // The dialog's views already exist, so hiding the camera button right after show still
            // takes effect before the user can tap it.
            if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                photoButton.setVisibility(View.GONE);
            }

        }
    }

    public final void sendFeedback(){

        // Checks run in order: the case type first, then the note. Only an empty note is rejected,
        // so a note of spaces passes.
        if(selectedCaseType==-1){
            globalVariable3.showSimpleErrorDialog(AboutFeedbackV3Activity.this, "請選擇您想反映的分類");
        }else if(noteEditText.getText().toString().length()==0){
            globalVariable3.showSimpleErrorDialog(AboutFeedbackV3Activity.this, "請輸入您的問題或寶貴意見");
        } else {
            Intent sendIntent =  new Intent(Intent.ACTION_SEND_MULTIPLE);
            // A wildcard type lets the same intent carry text together with image streams.
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{customerEmail});
            // Subject is the case label followed by the account in brackets, e.g. index 1 with
            // account "A123" gives caseTypes[1] + "[帳號:A123]".
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, caseTypes[selectedCaseType] + "[帳號:" + accountEditText.getText().toString() + "]");
            sendIntent.putExtra(Intent.EXTRA_TEXT, noteEditText.getText().toString());

            ArrayList<CharSequence> emailBodyList = new ArrayList<>();
            emailBodyList.add(noteEditText.getText().toString()+"\n\n\n");

            // Slots are collected in order 1 to 4, skipping empty ones. For example, photos in
            // slots 2 and 4 give [photo2Uri, photo4Uri].
            ArrayList<Uri> uri = new ArrayList<Uri>();
            if(photo1Uri!=null){
                uri.add(photo1Uri);
            }
            if(photo2Uri!=null){
                uri.add(photo2Uri);
            }
            if(photo3Uri!=null){
                uri.add(photo3Uri);
            }
            if(photo4Uri!=null){
                uri.add(photo4Uri);
            }
            // EXTRA_STREAM is added only when at least one photo exists, so a text-only report
            // carries no stream extra.
            if(uri.size()>0)
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);

            // A notice dialog is shown only when some app can take the intent; otherwise an error
            // dialog reports that no mail app is set up.
            if(sendIntent.resolveActivity(getPackageManager()) !=null){

                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                View customDialog = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                alertDialog.getWindow().setContentView(customDialog);
                TextView msgTextView = customDialog.findViewById(R.id.msg_textView);
                msgTextView.setText("請選取email類app，方能發送回饋建議。");
                alertDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout ok_btn = customDialog.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        // The read grant lets the chosen mail app open the FileProvider and
                        // gallery Uris attached in EXTRA_STREAM.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The chooser opens only after the user taps OK on the notice dialog.
                        startActivity(Intent.createChooser(sendIntent,"請選取發信軟體"));
                    }
                });

            } else {
                globalVariable3.showSimpleErrorDialog(AboutFeedbackV3Activity.this, "沒有設定發信軟體");
            }

            uri.toString();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK fills a slot; a cancelled capture or pick leaves the current slot as it
        // was.
        if (requestCode == PHOTO_REQUEST) {
            if (resultCode == RESULT_OK) {//拍照
                // Rebuilds the camera output path from tmpImgName, which showPhotoDialog last set
                // for the same PHOTO_NUMBER.
                photoPath = getFilesDir().getAbsolutePath()+"/"+tmpImgName;
                File targetFile = new File(getFilesDir().getAbsolutePath(), tmpImgName);
                new File(photoPath).length();
                Bitmap bitmap = ImageTool.getBitmapByViewSize(photoPath, maxWidth, maxHeight);
                InputValidator.getJpegSizeKb(bitmap);
                // maxSize is 1000. It is compared with the KB that InputValidator.getJpegSizeKb
                // returns, and an image over the limit is dropped without touching the slot.
                if (InputValidator.getJpegSizeKb(bitmap) > maxSize) {
                    android.widget.Toast toast = android.widget.Toast.makeText(this, "圖片大小超過上傳限制", android.widget.Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else{
                    try {
                        // EXIF orientation is read from the original file, since the decoded
                        // bitmap does not carry it. A missing tag yields 0, which falls to the
                        // default branch.
                        ExifInterface ei = new ExifInterface(targetFile.getPath());
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        // Only the plain 90, 180 and 270 degree orientations rotate the bitmap;
                        // flipped or transposed values fall to default and stay unrotated.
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

                            default: break;
                        }

                        String tmpPath = photoPath;
                        // Both lines derive the extension from the last dot; the second result,
                        // without the dot, is the one kept, e.g. ".../image_upload1.jpg" gives
                        // "jpg".
                        String extension = tmpPath.substring(tmpPath.lastIndexOf("."));
                        tmpPath = photoPath;
                        extension = tmpPath.substring(tmpPath.lastIndexOf(".")+1);

                        if(PHOTO_NUMBER==1){
                            photo1Extension = extension;
                        }else if(PHOTO_NUMBER==2){
                            photo2Extension = extension;
                        }else if(PHOTO_NUMBER==3){
                            photo3Extension = extension;
                        }else if(PHOTO_NUMBER==4){
                            photo4Extension = extension;
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // The slot keeps captureUri, the FileProvider Uri, so sendFeedback attaches
                    // the saved file itself.
                    if(PHOTO_NUMBER==1){
                        photo1 = ImageTool.encodeTobase64(bitmap);
                        photo1Layout.setBackground(new BitmapDrawable(bitmap));
                        photo1Uri = captureUri;
                        Objects.toString(photo1Uri);
                    }else if(PHOTO_NUMBER==2){
                        photo2 = ImageTool.encodeTobase64(bitmap);
                        photo2Layout.setBackground(new BitmapDrawable(bitmap));
                        photo2Uri = captureUri;
                    }else if(PHOTO_NUMBER==3){
                        photo3 = ImageTool.encodeTobase64(bitmap);
                        photo3Layout.setBackground(new BitmapDrawable(bitmap));
                        photo3Uri = captureUri;
                    }else if(PHOTO_NUMBER==4){
                        photo4 = ImageTool.encodeTobase64(bitmap);
                        photo4Layout.setBackground(new BitmapDrawable(bitmap));
                        photo4Uri = captureUri;
                    }
                    // Runs after the slot fields are filled, turning the slot into its removable
                    // state for the same PHOTO_NUMBER.
                    clearPhotoSlot();
                    android.widget.Toast toast = android.widget.Toast.makeText(this, "圖片處理完成", android.widget.Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        }else if (requestCode == PHOTO_SELECT) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The picked content URI is resolved to a file path because
                    // ImageTool.getBitmapByViewSize and the extension parsing both work on paths.
                    // Only the first resolved file is used.
                    photoPath = UriTool.getFilesFromUris(this, new Uri[]{uri}, true)[0].getPath();
                    new File(photoPath).length();
                    Bitmap bitmap = ImageTool.getBitmapByViewSize(photoPath, maxWidth, maxHeight);
                    InputValidator.getJpegSizeKb(bitmap);
                    // A size of 0 is treated as a failed decode (for example, a non-image file).
                    // It is checked before the size limit, so such a file gets the retry message
                    // rather than the too-large one.
                    if (InputValidator.getJpegSizeKb(bitmap) == 0) {
                        android.widget.Toast toast = android.widget.Toast.makeText(this, "圖檔處理失敗，限傳圖檔，請重新選取。", android.widget.Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (InputValidator.getJpegSizeKb(bitmap) > maxSize) {
                        android.widget.Toast toast = android.widget.Toast.makeText(this, "圖片大小超過上傳限制", android.widget.Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        try {
                            String tmpPath = photoPath;
                            // If the resolved path has no dot, the first substring gets index -1
                            // and throws. The catch logs it, the slot's extension stays unchanged,
                            // and the photo is still stored below.
                            String extension = tmpPath.substring(tmpPath.lastIndexOf("."));
                            tmpPath = photoPath;
                            extension = tmpPath.substring(tmpPath.lastIndexOf(".")+1);

                            if (PHOTO_NUMBER == 1) {
                                photo1Extension = extension;
                            } else if (PHOTO_NUMBER == 2) {
                                photo2Extension = extension;
                            } else if (PHOTO_NUMBER == 3) {
                                photo3Extension = extension;
                            } else if (PHOTO_NUMBER == 4) {
                                photo4Extension = extension;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (PHOTO_NUMBER == 1) {

                            photo1 = ImageTool.encodeTobase64(bitmap);
                            photo1Layout.setBackground(new BitmapDrawable(bitmap));

                            // The slot keeps the picked content Uri, not the resolved path, so the
                            // mail app receives the gallery item.
                            photo1Uri = uri;
                        } else if (PHOTO_NUMBER == 2) {
                            photo2 = ImageTool.encodeTobase64(bitmap);
                            photo2Layout.setBackground(new BitmapDrawable(bitmap));
                            photo2Uri = uri;
                        } else if (PHOTO_NUMBER == 3) {
                            photo3 = ImageTool.encodeTobase64(bitmap);
                            photo3Layout.setBackground(new BitmapDrawable(bitmap));
                            photo3Uri = uri;
                        } else if (PHOTO_NUMBER == 4) {
                            photo4 = ImageTool.encodeTobase64(bitmap);
                            photo4Layout.setBackground(new BitmapDrawable(bitmap));
                            photo4Uri = uri;
                        }
                        clearPhotoSlot();
                        android.widget.Toast toast = android.widget.Toast.makeText(this, "圖片處理完成", android.widget.Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Resolves the slot's views by name, e.g. PHOTO_NUMBER 2 gives photo2_btn, photo2_image,
     * photo2_text and close2_image. These ids must exist for every slot from 1 to 4, or
     * findViewById returns null and the calls below fail.
     */
    public final void clearPhotoSlot(){
        int photoId = getResources().getIdentifier("photo"+PHOTO_NUMBER+"_btn", "id", getPackageName());
        int backImageId = getResources().getIdentifier("photo"+PHOTO_NUMBER+"_image", "id", getPackageName());
        int backTextId = getResources().getIdentifier("photo"+PHOTO_NUMBER+"_text", "id", getPackageName());
        int removeViewId = getResources().getIdentifier("close"+PHOTO_NUMBER+"_image", "id", getPackageName());
        LinearLayout photoLayout = findViewById(photoId);
        ImageView backImageView = findViewById(backImageId);
        ImageView removeImageView = findViewById(removeViewId);
        TextView removeTextView = findViewById(backTextId);
        // Hides the placeholder icon and text so the photo background shows, and reveals the close
        // image as a remove button.
        backImageView.setVisibility(View.INVISIBLE);
        removeTextView.setVisibility(View.INVISIBLE);
        removeImageView.setVisibility(View.VISIBLE);
        // The listener captures this slot's views and switches on photoLayout's id. A later change
        // of PHOTO_NUMBER therefore does not change which slot it clears.
        removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backImageView.setVisibility(View.VISIBLE);
                removeTextView.setVisibility(View.VISIBLE);
                removeImageView.setVisibility(View.GONE);
                // Restores the camera placeholder background and empties the base64, extension and
                // Uri of the slot, so sendFeedback no longer attaches it.
                photoLayout.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                switch(photoLayout.getId()){
                    case R.id.photo1_btn:
                        photo1="";
                        photo1Extension="";
                        photo1Uri=null;
                        break;
                    case R.id.photo2_btn:
                        photo2="";
                        photo2Extension="";
                        photo2Uri = null;
                        break;
                    case R.id.photo3_btn:
                        photo3="";
                        photo3Extension="";
                        photo3Uri = null;
                        break;
                    case R.id.photo4_btn:
                        photo4="";
                        photo4Extension="";
                        photo4Uri = null;
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each photo slot sets PHOTO_NUMBER before opening the dialog, because the dialog and
        // onActivityResult both rely on it.
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.type_btn:
                showCaseTypeDialog();
                break;
            case R.id.photo1_btn:
                PHOTO_NUMBER = 1;
                showPhotoDialog();
                break;
            case R.id.photo2_btn:
                PHOTO_NUMBER = 2;
                showPhotoDialog();
                break;
            case R.id.photo3_btn:
                PHOTO_NUMBER = 3;
                showPhotoDialog();
                break;
            case R.id.photo4_btn:
                PHOTO_NUMBER = 4;
                showPhotoDialog();
                break;
            case R.id.send_btn:
                sendFeedback();
                break;
        }
    }

    public static int getPHOTO_SELECT() {
        return PHOTO_SELECT;
    }

    public void showCaseTypeDialog(){
        // Builds one map per case type under the key "key", which the SimpleAdapter below binds to
        // picker_textView.
        ArrayList<Map<String, String>> listItem = new ArrayList<Map<String,String>>();
        for(int i=0;i<caseTypes.length;i++) {
            Map<String,String> map = new HashMap<String, String>();
            map.put("key", caseTypes[i]);
            listItem.add(map);
        }
        final Dialog caseTypeDialog = new Dialog(this);
        caseTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        caseTypeDialog.setContentView(R.layout.layout_case_status_dialog_v3);
        TextView titleTextView = caseTypeDialog.findViewById(R.id.title_textView);
        titleTextView.setText("問題分類");
        LinearLayout closeButton = caseTypeDialog.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                caseTypeDialog.dismiss();
            }
        });
        Window window = caseTypeDialog.getWindow();
        window.getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final WindowManager.LayoutParams wlp = window.getAttributes();
        // The list dialog spans the full width and wraps its content vertically.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ListView listview = (ListView) caseTypeDialog.findViewById(R.id.number_listView);
        SimpleAdapter adapter = new SimpleAdapter(this,
                listItem,
                R.layout.layout_case_status_dialog_item_v3,
                new String[]{"key"},
                new int[]{R.id.picker_textView});
        listview.setAdapter(adapter);
        listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                caseTypeDialog.dismiss();
                // The list was built from caseTypes in the same order, so the clicked position is
                // a valid caseTypes index.
                selectedCaseType = position;
                typeTextView.setText(getCaseTypes()[selectedCaseType]);
                // The content description is updated so screen readers announce the chosen
                // category and how to change it.
                typeLayout.setContentDescription("目前選取問題分類為"+typeTextView.getText()+"輕觸兩下可重新選擇您想反映的分類");
            }
        });
        caseTypeDialog.show();
    }

}
