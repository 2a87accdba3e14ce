/*
 * Handles the confirm button of the link announcement dialog: it dismisses the dialog and, unless
 * interrupt is exactly "Y", asks the system to view the link through the callback's activity. It
 * never opens the menu page.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class LinkDialogOkListener implements View.OnClickListener {
    private final AnnouncementCallback callback;
    private final AlertDialog dialog;
    private final String interrupt;
    private final String link;

    public LinkDialogOkListener(AnnouncementCallback callback, AlertDialog dialog, String interrupt, String link) {
        this.callback = callback;
        this.dialog = dialog;
        this.interrupt = interrupt;
        this.link = link;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (!"Y".equals(interrupt)) {
            // If no installed app can handle the URI, startActivity throws
            // ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            callback.activity.startActivity(intent);
        }
    }
}
