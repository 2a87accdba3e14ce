/*
 * Presents a menu of four scan entries and routes each one to a live scanning screen or a gallery
 * photo pick. Three buttons start ScanV3Activity directly with a "type" extra. The first button
 * opens a dialog offering either a live scan or a photo pick. Every path checks the camera or
 * storage permission first and, if it is missing, requests it instead of going on. A picked photo
 * comes back through onActivityResult under pickRequestCode, where the image is decoded, its QR
 * text is read and the trailing pay code is handed to PaymentV3Activity.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.List;

import androidx.core.app.ActivityCompat;
import unnamed.InputValidator;

public class ScanMenuV3Activity extends BaseActivity implements View.OnClickListener {
    public ImageView backButton;
    public LinearLayout linkBtn1,linkBtn2,linkBtn3,linkBtn4;
    /**
     * Application-wide helper used for permissions, dialogs, logging and sizing. It is null until
     * initViews runs, so onCreate must call initViews before anything uses it.
     */
    public GlobalVariable globalVariable77;
    /**
     * Request code for the gallery chooser, checked in onActivityResult. It differs from the
     * permission request codes 0 (camera) and 1 (storage), so those results never reach the pick
     * handling.
     */
    public static int pickRequestCode=1000;
    public Dialog loadingDialog;

    private void initViews(){
        // The cast throws unless the app's Application class is GlobalVariable.
        globalVariable77 =(GlobalVariable) this.getApplicationContext();
        // loadingDialog is still null here, so createProgressDialog receives null and its return
        // value becomes the field.
        loadingDialog=globalVariable77.createProgressDialog(this,loadingDialog);
        backButton=(ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        linkBtn1=(LinearLayout) findViewById(R.id.link_btn1);
        linkBtn2=(LinearLayout) findViewById(R.id.link_btn2);
        linkBtn3=(LinearLayout) findViewById(R.id.link_btn3);
        linkBtn4=(LinearLayout) findViewById(R.id.link_btn4);
        // All five click listeners are this activity, so onClick tells the buttons apart by view
        // id.
        linkBtn1.setOnClickListener(this);
        linkBtn2.setOnClickListener(this);
        linkBtn3.setOnClickListener(this);
        linkBtn4.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.link_btn1:
                onMessage("掃描繳費");
                showPhotoDialog();
                break;
            case R.id.link_btn2:
                onMessage("發票查詢");
                // Without the camera permission the scan screen is not opened. After the user
                // grants it, they must tap the button again.
                if(globalVariable77.hasCameraPermission()) {
                    // The "type" extra tells ScanV3Activity which flow to run: invoice_query here,
                    // invoice for the carrier button, case_scan for the case button.
                    startActivity(new Intent(ScanMenuV3Activity.this, ScanV3Activity.class).putExtra("type", "invoice_query"));
                }else{
                    // Request code 0 is the one onRequestPermissionsResult answers with the camera
                    // error dialog when permission is refused.
                    ActivityCompat.requestPermissions(ScanMenuV3Activity.this,new String[]{Manifest.permission.CAMERA},0);
                }
                break;
            case R.id.link_btn3:
                onMessage("載具歸戶");
                if(globalVariable77.hasCameraPermission()) {
                    startActivity(new Intent(ScanMenuV3Activity.this, ScanV3Activity.class).putExtra("type", "invoice"));
                }else{
                    ActivityCompat.requestPermissions(ScanMenuV3Activity.this,new String[]{Manifest.permission.CAMERA},0);
                }
                break;
            case R.id.link_btn4:
                onMessage("臨櫃案件進度查詢");
                if(globalVariable77.hasCameraPermission()) {
                    startActivity(new Intent(ScanMenuV3Activity.this, ScanV3Activity.class).putExtra("type", "case_scan"));
                }else{
                    ActivityCompat.requestPermissions(ScanMenuV3Activity.this,new String[]{Manifest.permission.CAMERA},0);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up its views with
        // findViewById.
        setContentView(R.layout.activity_scan_menu_v3);
        initViews();
        globalVariable77.logFunctionEvent(this,"Y","掃描條碼","掃描條碼-首頁");
    }

    // Shows an error dialog when the camera permission is denied
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permission,int[] grantResult){
        // Only code 0, the camera request, is handled. A refused storage request (code 1 from the
        // photo dialog) shows no message.
        switch (requestCode){
            case 0:
                // On a grant nothing is launched; the user's next tap finds the permission in
                // place.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, nothing to do
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                    // The dialog is not cancelable, so only the OK button in the custom layout can
                    // close it.
                    alertDialog.setCancelable(false);
                    // The custom layout is placed on the window after show(), because show()
                    // installs the dialog's default content, which would replace a view set
                    // earlier.
                    alertDialog.show();
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogV = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                    Window dialogWindow = alertDialog.getWindow();
                    dialogWindow.setContentView(dialogV);
                    TextView msgTextView = (TextView) dialogV.findViewById(R.id.msg_textView);
                    String msgText = getResources().getString(R.string.camera_error);
                    msgTextView.setText(msgText);
                    LinearLayout okButton = (LinearLayout) dialogV.findViewById(R.id.ok_btn);
                    TextView okTextView = (TextView) dialogV.findViewById(R.id.ok_textView);
                    String okText = getResources().getString(R.string.I_know);
                    okTextView.setText(okText);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                }
                break;
        }
    }

    public final void showPhotoDialog() {
        // Not cancelable, so the dialog closes only through one of its three buttons.
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // The dialog is 40 dp narrower than the display. For example, if dpToPx yields 120 on a
        // 1080-pixel-wide display, the window is 960 pixels wide.
        int windowLayoutWidth=GlobalVariable.getDisplayWidth(this)-globalVariable77.dpToPx(this,40.0F);
        window.setLayout(windowLayoutWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        final FrameLayout photoBtn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
        final FrameLayout photoBtn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
        final FrameLayout cancelButton = (FrameLayout) dialog.findViewById(R.id.cancel_button);

        TextView photo1Text=(TextView) dialog.findViewById(R.id.photo1_text);
        String text1="直接掃瞄";
        photo1Text.setText(text1);

        TextView title3 = (TextView)dialog.findViewById(R.id.title3_textView);
        String text3="QrCode識別";
        title3.setText(text3);

        photoBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (globalVariable77.hasCameraPermission()) {
                    // No "type" extra is passed here, unlike the menu buttons, so ScanV3Activity
                    // runs its default scan.
                    startActivity(new Intent(ScanMenuV3Activity.this, ScanV3Activity.class));
                }else{
                    ActivityCompat.requestPermissions(ScanMenuV3Activity.this,new String[]{Manifest.permission.CAMERA},0);
                }
            }
        });
        photoBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is already dismissed, so if the permission is missing the user must
                // reopen it after granting.
                if(globalVariable77.hasStoragePermission()) {
                    Uri imageCollection=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    PackageManager packageManager=getPackageManager();
                    Intent selectPicIntentForCheck=new Intent(Intent.ACTION_PICK,imageCollection).setType("image/*");
                    // The pick intent is resolved first, so the chooser is started only when at
                    // least one app can pick images.
                    List<ResolveInfo> selectPhotoIntentList=packageManager.queryIntentActivities(selectPicIntentForCheck,PackageManager.GET_ACTIVITIES);
                    boolean canUseSelectPhotoIntent=selectPhotoIntentList.size()>0;

                    // When no app handles ACTION_PICK for images, the tap does nothing and shows
                    // no message.
                    if(canUseSelectPhotoIntent) {
                        Intent selectPicIntent = new Intent(Intent.ACTION_PICK, imageCollection).setType("image/*");
                        Intent chooser = Intent.createChooser(selectPicIntent, "選取照片");
                        startActivityForResult(chooser, getPickRequestCode());
                    }
                }else {
                        // Android 13 (API 33) and later use READ_MEDIA_IMAGES, while earlier
                        // versions use READ_EXTERNAL_STORAGE. Request code 1 is not handled by
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(ScanMenuV3Activity.this,
                                new String[]{(Build.VERSION.SDK_INT >= 33)?
                                        Manifest.permission.READ_MEDIA_IMAGES:Manifest.permission.READ_EXTERNAL_STORAGE},
                                1);//讀取儲存空間權限
                    }
                }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The live-scan button is hidden after show() on devices without a camera, leaving only
        // the gallery pick and cancel.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            photoBtn1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from this activity's own chooser that carries a URI is handled.
        // Cancelled picks and other request codes are ignored.
        if (requestCode == getPickRequestCode() && resultCode == RESULT_OK && data.getData() != null) {
            // The picked image is decoded within 512x512 before its QR code is read, as the other
            // photo pickers do.
            Bitmap bitmap = ImageTool.getBitmapByViewSize(UriTool.getFilesFromUris(this, new Uri[]{data.getData()}, true)[0].getPath(), 512, 512);
            // A null result means no QR code was read from the bitmap, and it leads to the error
            // dialog below.
            String qrContents = InputValidator.decodeQrCode(bitmap);
            // If the text has no '?', lastIndexOf returns -1 and substring(0) passes the whole
            // text. For "x?abc", the index is 1 and "abc" is sent.
            if (qrContents != null) {
                // As in the live scan, the pay code is the text after the last '?'. The payment
                // screen looks its bill up in scan mode.
                startActivity(new Intent(this, PaymentV3Activity.class).putExtra("type", "scan").putExtra("customNo", qrContents.substring(qrContents.lastIndexOf('?') + 1)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                globalVariable77.showSimpleErrorDialog(this, "無法識別");
            }
        }
    }

    /**
     * Static accessor for the chooser request code, used both when starting the chooser and when
     * matching its result.
     */
    public static int getPickRequestCode(){
        return pickRequestCode;
    }

}
