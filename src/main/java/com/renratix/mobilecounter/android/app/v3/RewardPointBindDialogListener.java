/*
 * Shared click handler for the buttons of the bind screen's dialogs; it always dismisses its
 * dialog first, then acts by which. Scanning and photo picking first check their permission.
 * Without it they only request that permission, with request code 1 for the camera or 2 for
 * images, and the action is not started on that click. Results reach the activity's
 * onActivityResult with request code 1002 for a scan and 1001 for a picked photo.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;

/**
 * Buttons of the dialogs of RewardPointBindActivity: 0 closes the bind-success hint and the
 * screen, 1 scans the bill's QR code with the camera, 2 picks a photo of it.
 */
public class RewardPointBindDialogListener implements View.OnClickListener {
    private final RewardPointBindActivity activity;
    private final Dialog dialog;
    private final int which;

    public RewardPointBindDialogListener(RewardPointBindActivity activity, Dialog dialog, int which) {
        this.activity = activity;
        this.dialog = dialog;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the switch, so a denied permission or an unknown which still closes the
        // dialog.
        dialog.dismiss();
        switch (which) {
            case 0:
                activity.finish();
                break;
            case 1:
                if (activity.globalVariable.hasCameraPermission()) {
                    Intent scanIntent = new Intent(activity, ScanV3Activity.class);
                    scanIntent.putExtra("type", "point_bind");
                    // The scanner returns the text in the rawResult extra (request 1002).
                    activity.startActivityForResult(scanIntent, 1002);
                } else {
                    // Request code 1 marks the camera request in onRequestPermissionsResult; the
                    // scanner does not open on this click.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
                }
                break;
            case 2:
                if (activity.globalVariable.hasStoragePermission()) {
                    // Picks from the shared external image store.
                    Uri pickUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, pickUri);
                    pickIntent.setType("image/*");
                    // The picker opens only when some app can handle it.
                    if (activity.getPackageManager().queryIntentActivities(pickIntent, 0).size() > 0) {
                        // Request code 1001 brings the chosen image back to the activity; the
                        // title is shown above the chooser's list of apps.
                        activity.startActivityForResult(Intent.createChooser(pickIntent, "選取照片"), 1001);
                    }
                } else {
                    // From API 33 images are read under READ_MEDIA_IMAGES instead of
                    // READ_EXTERNAL_STORAGE, so the requested name follows the running version;
                    // the request code is 2 either way.
                    ActivityCompat.requestPermissions(activity, (Build.VERSION.SDK_INT >= 33)
                            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
                            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                }
                break;
        }
    }
}
