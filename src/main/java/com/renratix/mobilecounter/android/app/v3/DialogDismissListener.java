/*
 * Dismisses the given dialog when clicked and does nothing else, so the menu page is not opened.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class DialogDismissListener implements View.OnClickListener {
    private final AnnouncementCallback callback;
    private final AlertDialog dialog;

    public DialogDismissListener(AnnouncementCallback callback, AlertDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
