/*
 * Handles the OK button of the one-button announcement dialog. It dismisses the dialog, then opens
 * the callback's menu page unless interrupt is exactly "Y", in which case the user stays on the
 * menu.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DialogDismissNavigateListener implements View.OnClickListener {
    private final AnnouncementCallback callback;
    private final AlertDialog dialog;
    private final String interrupt;

    public DialogDismissNavigateListener(AnnouncementCallback callback, AlertDialog dialog, String interrupt) {
        this.callback = callback;
        this.dialog = dialog;
        this.interrupt = interrupt;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (!"Y".equals(interrupt)) {
            callback.activity.openMenuPage(callback.menuIndex);
        }
    }
}
