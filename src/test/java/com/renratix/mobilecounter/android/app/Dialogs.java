package com.renratix.mobilecounter.android.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** The dialogs the screens show (their own layouts in plain or alert dialogs), found by the text on them. */
public final class Dialogs {
    private Dialogs() {
    }

    /** The text of a dialog's message view (R.id.msg_textView of the app's message dialogs), or null. */
    public static String message(Dialog d) {
        View v = d.findViewById(R.id.msg_textView);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Waits for a showing dialog with a text view that contains the text, and returns it. */
    public static Dialog showing(String text) {
        // A lambda can only capture effectively final locals, so each poll stores the dialog it
        // found in this one-slot array.
        Dialog[] found = new Dialog[1];
        Screens.waitUntil("a dialog saying \"" + text + "\"", () -> {
            found[0] = find(text);
            return found[0] != null;
        });
        return found[0];
    }

    /** The showing dialog, newest first, with a text view that contains the text, or null. */
    public static Dialog find(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end so the most recently shown dialog wins when several dialogs contain
        // the text.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // isShowing skips dialogs that were shown and then dismissed, so an old dialog with
            // the same text isn't returned.
            if (d.isShowing() && d.getWindow() != null && has(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    /** Waits for the dialog with the text and clicks one of its views (R.id.ok_btn...). */
    public static void click(String text, int viewId) {
        // Throws NullPointerException if the dialog has no view with viewId.
        showing(text).findViewById(viewId).performClick();
    }

    private static boolean has(View view, String text) {
        // Matches on a part of the text. Buttons are TextViews too, so a button's label also
        // counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (has(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
