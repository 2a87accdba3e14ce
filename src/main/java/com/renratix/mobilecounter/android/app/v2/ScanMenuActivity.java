/*
 * Shows a scan menu with four entries, each sending an event label first. Three entries open
 * ScanActivity with a "type" extra ("invoice_query", "invoice" or "case_scan") when camera
 * permission is held, and otherwise request it under REQUEST_CAMERA. The first entry opens a
 * centered dialog that offers either a direct scan with no type extra or an image pick from the
 * gallery. The gallery pick is started for a result under REQ_SEL_PHOTO, and a missing storage or
 * media permission is requested under REQUEST_SD. onRequestPermissionsResult reacts only to
 * REQUEST_CAMERA, and only when permission is refused.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.ScanActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

public class ScanMenuActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = ScanMenuActivity.class.getSimpleName();
    //region declare
    private static final int REQUEST_CAMERA = 0; // 權限
    private static final int REQUEST_SD = 1; // 權限
    public ImageView back_btn;
    public LinearLayout link_btn1;
    /**
     * Holds the last checkSelfPermission result stored by check_permission.
     */
    public int camera_permission;
    public LinearLayout link_btn2;
    public LinearLayout link_btn3;
    public LinearLayout link_btn4;
    public ImageView scan_btn;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    /**
     * Request code 1000 for the gallery pick; it is exposed through getReqSelPhoto so the pick
     * started here can be matched to its returned result.
     */
    private static int REQ_SEL_PHOTO = 1000;
    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {//照相權限
        if (REQUEST_CAMERA == requestCode) {
            // An empty grantResults array means the permission interaction was interrupted, so it
            // is treated as a refusal; only index 0 is checked because every camera request here
            // asks for a single permission.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // custom dialog
                final AlertDialog mDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                // The dialog cannot be dismissed with back or outside taps; only the OK button
                // closes it.
                mDialog.setCancelable(false);
                mDialog.show();
                View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);

                // The custom layout is set on the window after show(), because AlertDialog
                // installs its own content while it is being shown and would replace a view set
                // earlier.
                mDialog.getWindow().setContentView(view);
                TextView msg_tv = (TextView) view.findViewById(R.id.msg_textView);
                msg_tv.setText(getResources().getString(R.string.camera_error));
                LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
                TextView ok_tv = (TextView) view.findViewById(R.id.ok_textView);
                ok_tv.setText(getResources().getString(R.string.I_know));
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
            }
        }
    }
    /**
     * Lets other code compare an activity result's request code against the one this class uses
     * for the gallery pick.
     */
    public static int getReqSelPhoto(){
        return REQ_SEL_PHOTO;
    }
    /**
     * Asks for the camera only when it is not already granted; the answer arrives in
     * onRequestPermissionsResult under REQUEST_CAMERA.
     */
    private void check_permission() {
        camera_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (camera_permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    /**
     * Looks views up by id, so it must run after setContentView; the cast requires the application
     * object to be a GlobalVariable.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        link_btn1 = findViewById(R.id.link_btn1);
        link_btn2 = findViewById(R.id.link_btn2);
        link_btn3 = findViewById(R.id.link_btn3);
        link_btn4 = findViewById(R.id.link_btn4);
        back_btn.setOnClickListener(this);
        link_btn1.setOnClickListener(this);
        link_btn2.setOnClickListener(this);
        link_btn4.setOnClickListener(this);
        link_btn3.setOnClickListener(this);
    }

    /**
     * Builds and shows the choice between a direct QR scan and a gallery image, with a cancel
     * button; a new dialog is created on each tap of the first entry.
     */
    private void initPaymentDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel disabled, the dialog closes only when one of its three buttons is pressed.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        // The width is CustUtil.getWitdth less dpToPx(40f); if those return 1080 and 120, the
        // dialog is 960 px wide and its height wraps the content.
        int width = CustUtil.getWitdth(ScanMenuActivity.this) - globalVariable.dpToPx(ScanMenuActivity.this, 40f);
        dialogWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        FrameLayout photo_btn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
        FrameLayout photo_btn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
        FrameLayout cancel_button = (FrameLayout) dialog.findViewById(R.id.cancel_button);
        TextView photo1_text = (TextView) dialog.findViewById(R.id.photo1_text);
        photo1_text.setText("直接掃瞄");
        TextView title3_textView = (TextView) dialog.findViewById(R.id.title3_textView);
        title3_textView.setText("QrCode識別");

        photo_btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each button dismisses first, so the dialog is gone before another activity or a
                // permission prompt appears.
                dialog.dismiss();
                if (globalVariable.hasCameraPermission()) {
                    Intent scan_activity = new Intent(ScanMenuActivity.this, ScanActivity.class);
                    startActivity(scan_activity);
                } else {
                    // After a grant the user has to tap again, because the permission callback
                    // does not start the scan.
                    ActivityCompat.requestPermissions(ScanMenuActivity.this,
                            new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
            }
        });
        photo_btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if(globalVariable.hasStoragePermission()) {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The pick intent is started only when count is above zero, so
                    // startActivityForResult is not called on a device with no activity that can
                    // pick images.
                    int count = ApplyFormHelper.countIntentActivities(Intent.ACTION_PICK,
                            uri, "image/*", getPackageManager(),1);
                    if(count>0) {
                        //取出照片路徑
                        Intent photoPickerIntent = ApplyFormHelper.createPickIntent(
                                Intent.ACTION_PICK,uri, "image/*", "選取照片");
                        // The chosen image comes back through onActivityResult under request code
                        // 1000.
                        startActivityForResult(photoPickerIntent, ScanMenuActivity.getReqSelPhoto());
                    }
                }else{
                    String pm = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                    // From Android 13 (API 33, TIRAMISU), image access uses READ_MEDIA_IMAGES
                    // instead of READ_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        pm = android.Manifest.permission.READ_MEDIA_IMAGES;
                    }
                    ActivityCompat.requestPermissions(ScanMenuActivity.this, new String[]{pm}, REQUEST_SD);
                }
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // FEATURE_CAMERA reports a camera facing away from the screen; without one, the
        // direct-scan button is hidden after the dialog is shown, which leaves only the gallery
        // and cancel options.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            photo_btn1.setVisibility(View.GONE);
        }
    }

    //region Override function
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.link_btn1:
                // Each entry passes its label to sendEvent before acting, so a tap is recorded
                // even when the permission is missing.
                sendEvent("掃描繳費");
                initPaymentDialog();
                break;
            case R.id.link_btn2:
                sendEvent("發票查詢");
                // The three scan entries differ only in the "type" extra that ScanActivity
                // receives.
                if (globalVariable.hasCameraPermission()) {
                    intent = new Intent(this, ScanActivity.class);
                    intent.putExtra("type", "invoice_query");
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
                break;
            case R.id.link_btn3:
                sendEvent("載具歸戶");
                if (globalVariable.hasCameraPermission()) {
                    intent = new Intent(this, ScanActivity.class);
                    intent.putExtra("type", "invoice");
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
                break;
            case R.id.link_btn4:
                sendEvent("臨櫃案件進度查詢");
                if (globalVariable.hasCameraPermission()) {
                    intent = new Intent(this, ScanActivity.class);
                    intent.putExtra("type", "case_scan");
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, which would otherwise
        // throw; the full-screen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_scan_menu);

        // declare runs after the layout is set, because it looks up views and creates the progress
        // dialog used by this screen.
        declare();
        globalVariable.logFunctionEvent(this, "Y", "掃描條碼", "掃描條碼-首頁");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    //endregion
}
