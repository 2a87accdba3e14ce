package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.view.View;

/**
 * A dialog button that only closes its dialog (the number tells the buttons apart).
 */
public class DialogButtonListener implements View.OnClickListener {
    private final Dialog dialog;

    public DialogButtonListener(Dialog dialog, int which) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Every button does the same thing: the dialog closes and nothing else runs.
        dialog.dismiss();
    }
}
