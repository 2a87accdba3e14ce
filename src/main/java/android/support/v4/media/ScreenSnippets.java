package android.support.v4.media;

import android.app.Dialog;
import android.content.Intent;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Outlined snippets shared by the v2 screens (dialogs, request parameters, map-to-view copies,
 * string and span building).
 */
public class ScreenSnippets {

    /**
     * Sets the text on textView and finds id in view.
     */
    public static View setTextThenFind(CharSequence text, TextView textView, View view, int id) {
        textView.setText(text);
        // The lookup runs in view, not textView. The text is set even when the id is not found.
        return view.findViewById(id);
    }

    /**
     * Appends index + step and suffix to builder, e.g. "note" + (0 + 1) + "_textView", and returns
     * index + step.
     */
    public static int appendNext(int index, int step, StringBuilder builder, String suffix) {
        // The returned sum lets the caller pass it back as the next index to carry the count on.
        int next = index + step;
        builder.append(next).append(suffix);
        return next;
    }

    /**
     * Colours length characters from start (span from spanStart to start + length) and returns the
     * text as a SpannableString.
     */
    public static SpannableString setSpanThenCopy(int start, int length, SpannableStringBuilder builder,
                                                  Object span, int spanStart, int flags, CharSequence text) {
        // The copy is made from text, not builder, so the span reaches the result only when text
        // is builder. E.g. spanStart 4, start 4, length 3 colours characters 4 to 6.
        builder.setSpan(span, spanStart, start + length, flags);
        return new SpannableString(text);
    }

    public static SpannableStringBuilder newSpannableBuilder(String text) {
        return new SpannableStringBuilder(text);
    }

    /**
     * Puts view into the dialog's window and finds id in it.
     */
    public static View setDialogContentThenFind(Dialog dialog, View view, int id) {
        // Setting the window's content replaces anything the dialog showed before.
        dialog.getWindow().setContentView(view);
        return view.findViewById(id);
    }

    /**
     * Creates the dialog, sets whether it can be cancelled and shows it.
     */
    public static AlertDialog createAndShow(AlertDialog.Builder builder, boolean cancelable) {
        AlertDialog dialog = builder.create();
        // This must be set before show so it applies from the first frame the dialog is visible.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the progress dialog and returns a new request.
     */
    public static RequestTask showThenNewRequest(Dialog progressDialog) {
        progressDialog.show();
        return new RequestTask();
    }

    public static RequestTask putThenNewRequest(Map params, String key, Object value) {
        params.put(key, value);
        return new RequestTask();
    }

    public static String concat(int number, String text) {
        // A null text gives "null", e.g. concat(5, null) is "5null".
        return number + text;
    }

    public static String concat(String text, int number) {
        return text + number;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * Shows the progress dialog and returns a new parameter map.
     */
    public static HashMap showThenNewParams(Dialog progressDialog) {
        progressDialog.show();
        return new HashMap();
    }

    public static void setText(CharSequence text, TextView textView) {
        textView.setText(text);
    }

    /**
     * Copies map.get(key) as text into the intent under extraKey.
     */
    public static void putExtraText(Map map, String key, Intent intent, String extraKey) {
        // A missing key throws NullPointerException before the intent changes.
        intent.putExtra(extraKey, map.get(key).toString());
    }

    public static void setTextFromMap(Map map, String key, TextView textView) {
        textView.setText(map.get(key).toString());
    }

    public static void setTextsFromMap(Map map, String key1, TextView textView1, String key2, TextView textView2) {
        textView1.setText(map.get(key1).toString());
        textView2.setText(map.get(key2).toString());
    }

    public static boolean textEquals(Map map, String key, String value) {
        // A null value returns false, while a missing key throws NullPointerException.
        return map.get(key).toString().equals(value);
    }
}
