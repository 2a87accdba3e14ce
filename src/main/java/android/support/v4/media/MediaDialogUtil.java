/*
 * Static aliases that each forward one-to-one to a ScreenSnippets method and return exactly what
 * it returns, often several names for one snippet. Nothing here keeps state, so null handling,
 * ordering and exceptions are those of the target; the map-based helpers, for example, call
 * toString on map.get(key) and throw NullPointerException when the key is absent.
 */
package android.support.v4.media;

import android.app.Dialog;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Named forms of the outlined snippets in {@link ScreenSnippets}, as the v2 screens call them.
 */
public class MediaDialogUtil {

    // 顯示進度框並建立參數 Map (ScreenSnippets.showThenNewParams)

    public static HashMap buildRequestMap(Dialog progressDialog) {
        // The dialog is shown before the empty map is made, so the progress indicator is already
        // up while the caller fills in parameters; nothing here dismisses it.
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    /**
     * Each call returns a fresh raw HashMap, never a shared one.
     */
    public static HashMap createParamMap(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    public static HashMap createParams(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    public static HashMap createParamsMap(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    public static HashMap createRequestMap(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    public static HashMap createRequestParams(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    /**
     * A null progressDialog throws NullPointerException from show() before any map is made.
     */
    public static HashMap newParams(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    public static HashMap showDialogAndCreateParams(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    public static HashMap showProgressAndNewMap(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    public static HashMap showProgressParams(Dialog progressDialog) {
        return ScreenSnippets.showThenNewParams(progressDialog);
    }

    // 顯示進度框並建立 RequestTask (ScreenSnippets.showThenNewRequest)

    public static RequestTask createRequestTask(Dialog progressDialog) {
        // Shows the dialog, then returns a newly constructed RequestTask; each call makes a
        // separate instance.
        return ScreenSnippets.showThenNewRequest(progressDialog);
    }

    public static RequestTask createTask(Dialog progressDialog) {
        return ScreenSnippets.showThenNewRequest(progressDialog);
    }

    /**
     * Same behaviour as the other three in this group: show the dialog, return a new RequestTask.
     */
    public static RequestTask newHttpsConnection(Dialog progressDialog) {
        return ScreenSnippets.showThenNewRequest(progressDialog);
    }

    public static RequestTask showProgressRequestTask(Dialog progressDialog) {
        return ScreenSnippets.showThenNewRequest(progressDialog);
    }

    // 放入參數並建立 RequestTask (ScreenSnippets.putThenNewRequest)

    public static RequestTask addParam(Map params, String key, Object value) {
        // The pair is put into params, replacing any earlier value under key, before the task is
        // made; params must be mutable, and this code does not link the task to the map.
        return ScreenSnippets.putThenNewRequest(params, key, value);
    }

    public static RequestTask addParamTask(Map params, String key, Object value) {
        return ScreenSnippets.putThenNewRequest(params, key, value);
    }

    public static RequestTask putParam(Map params, String key, Object value) {
        return ScreenSnippets.putThenNewRequest(params, key, value);
    }

    public static RequestTask putParamForTask(Map params, String key, Object value) {
        return ScreenSnippets.putThenNewRequest(params, key, value);
    }

    // Map 值寫入 TextView (ScreenSnippets.setTextFromMap / ScreenSnippets.setTextsFromMap)

    public static void bindNumText(Map map, String key, TextView textView) {
        // Writes map.get(key).toString() to the view, so a number 12 shows as "12"; a missing key
        // throws NullPointerException.
        ScreenSnippets.setTextFromMap(map, key, textView);
    }

    public static void bindText(Map map, String key, TextView textView) {
        ScreenSnippets.setTextFromMap(map, key, textView);
    }

    public static void setMapText(Map map, String key, TextView textView) {
        ScreenSnippets.setTextFromMap(map, key, textView);
    }

    public static void setTextFromMap(Map map, String key, TextView textView) {
        ScreenSnippets.setTextFromMap(map, key, textView);
    }

    /**
     * Sets the same plain text as setTextFromMap; nothing here formats a period.
     */
    public static void setTitleFromPeriod(Map map, String key, TextView textView) {
        ScreenSnippets.setTextFromMap(map, key, textView);
    }

    /**
     * key1 is written before key2, so if key2 is missing, textView1 has already changed when the
     * exception is thrown.
     */
    public static void bindTwoTexts(Map map, String key1, TextView textView1, String key2, TextView textView2) {
        ScreenSnippets.setTextsFromMap(map, key1, textView1, key2, textView2);
    }

    public static void setMapTexts(Map map, String key1, TextView textView1, String key2, TextView textView2) {
        ScreenSnippets.setTextsFromMap(map, key1, textView1, key2, textView2);
    }

    public static void setTextsFromMap(Map map, String key1, TextView textView1, String key2, TextView textView2) {
        ScreenSnippets.setTextsFromMap(map, key1, textView1, key2, textView2);
    }

    // Map 值比對 (ScreenSnippets.textEquals)

    public static boolean hasEntry(Map map, String key, String value) {
        // Compares by String.equals on the value's toString: an Integer 5 matches "5" but not
        // "05", case matters, and a missing key throws instead of returning false.
        return ScreenSnippets.textEquals(map, key, value);
    }

    public static boolean isFieldEqual(Map map, String key, String value) {
        return ScreenSnippets.textEquals(map, key, value);
    }

    public static boolean isMapValueEqual(Map map, String key, String value) {
        return ScreenSnippets.textEquals(map, key, value);
    }

    public static boolean isValueEqual(Map map, String key, String value) {
        return ScreenSnippets.textEquals(map, key, value);
    }

    public static boolean mapValueEquals(Map map, String key, String value) {
        return ScreenSnippets.textEquals(map, key, value);
    }

    // 字串組合 (ScreenSnippets.concat / ScreenSnippets.newStringBuilder)

    public static String concatNumber(int number, String text) {
        // Number first: concatNumber(3, "ab") gives "3ab".
        return ScreenSnippets.concat(number, text);
    }

    /**
     * No separator is added: buildUrl("api/case/", "7") gives "api/case/7", so path must end with
     * its own slash; a null id appends "null".
     */
    public static String buildUrl(String path, String id) {
        return ScreenSnippets.concat(path, id);
    }

    public static String concatText(String a, String b, String c) {
        return ScreenSnippets.concat(a, b, c);
    }

    /**
     * Each call returns a new StringBuilder seeded with text; a null text throws
     * NullPointerException.
     */
    public static StringBuilder labelBuilder(String text) {
        return ScreenSnippets.newStringBuilder(text);
    }

    public static StringBuilder newStringBuilder(String text) {
        return ScreenSnippets.newStringBuilder(text);
    }

    public static StringBuilder prefixedBuilder(String text) {
        return ScreenSnippets.newStringBuilder(text);
    }

    // Spannable (ScreenSnippets.newSpannableBuilder / ScreenSnippets.setText)

    public static SpannableStringBuilder createSpannable(String text) {
        // Returns a new mutable builder over text so spans can be set on it afterwards.
        return ScreenSnippets.newSpannableBuilder(text);
    }

    public static SpannableStringBuilder newSpannableBuilder(String text) {
        return ScreenSnippets.newSpannableBuilder(text);
    }

    public static SpannableStringBuilder spannableBuilder(String text) {
        return ScreenSnippets.newSpannableBuilder(text);
    }

    public static SpannableStringBuilder toSpannable(String text) {
        return ScreenSnippets.newSpannableBuilder(text);
    }

    public static SpannableStringBuilder toSpannableBuilder(String text) {
        return ScreenSnippets.newSpannableBuilder(text);
    }

    /**
     * Takes any CharSequence, so spans on a SpannableStringBuilder are kept when set on the view.
     */
    public static void applyToTextView(CharSequence text, TextView textView) {
        ScreenSnippets.setText(text, textView);
    }

    public static void setBuilderText(CharSequence text, TextView textView) {
        ScreenSnippets.setText(text, textView);
    }

    public static void setSpannableText(CharSequence text, TextView textView) {
        ScreenSnippets.setText(text, textView);
    }

    // 對話框 (ScreenSnippets.setDialogContentThenFind / ScreenSnippets.createAndShow)

    public static View findDialogView(Dialog dialog, View view, int id) {
        // The view becomes the window's content before the lookup, and the search runs in view
        // itself, so id must lie inside it; an absent id gives null.
        return ScreenSnippets.setDialogContentThenFind(dialog, view, id);
    }

    public static View findViewIn(Dialog dialog, View view, int id) {
        return ScreenSnippets.setDialogContentThenFind(dialog, view, id);
    }

    public static View setViewAndFind(Dialog dialog, View view, int id) {
        return ScreenSnippets.setDialogContentThenFind(dialog, view, id);
    }

    /**
     * Creates, applies the cancelable flag, then shows; with false, the back key and outside
     * touches do not close the returned dialog.
     */
    public static AlertDialog createDialog(AlertDialog.Builder builder, boolean cancelable) {
        return ScreenSnippets.createAndShow(builder, cancelable);
    }

    // Map 值放入 Intent (ScreenSnippets.putExtraText)

    public static void putExtraFrom(Map map, String key, Intent intent, String extraKey) {
        // The value is stored as a String extra via toString, so 42 arrives as "42" and must be
        // read with getStringExtra; a missing key throws NullPointerException.
        ScreenSnippets.putExtraText(map, key, intent, extraKey);
    }

    public static void putExtraFromMap(Map map, String key, Intent intent, String extraKey) {
        ScreenSnippets.putExtraText(map, key, intent, extraKey);
    }

    public static void putMapExtra(Map map, String key, Intent intent, String extraKey) {
        ScreenSnippets.putExtraText(map, key, intent, extraKey);
    }
}
