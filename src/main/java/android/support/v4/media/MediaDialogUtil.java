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
 * Named forms of the outlined snippets in {@link a_2}, as the v2 screens call them.
 */
public class MediaDialogUtil {

    // 顯示進度框並建立參數 Map (a_2.t)

    public static HashMap buildRequestMap(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap createParamMap(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap createParams(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap createParamsMap(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap createRequestMap(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap createRequestParams(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap newParams(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap showDialogAndCreateParams(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap showProgressAndNewMap(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    public static HashMap showProgressParams(Dialog progressDialog) {
        return a_2.t(progressDialog);
    }

    // 顯示進度框並建立 RequestTask (a_2.l)

    public static RequestTask createRequestTask(Dialog progressDialog) {
        return a_2.l(progressDialog);
    }

    public static RequestTask createTask(Dialog progressDialog) {
        return a_2.l(progressDialog);
    }

    public static RequestTask newHttpsConnection(Dialog progressDialog) {
        return a_2.l(progressDialog);
    }

    public static RequestTask showProgressRequestTask(Dialog progressDialog) {
        return a_2.l(progressDialog);
    }

    // 放入參數並建立 RequestTask (a_2.m)

    public static RequestTask addParam(Map params, String key, Object value) {
        return a_2.m(params, key, value);
    }

    public static RequestTask addParamTask(Map params, String key, Object value) {
        return a_2.m(params, key, value);
    }

    public static RequestTask putParam(Map params, String key, Object value) {
        return a_2.m(params, key, value);
    }

    public static RequestTask putParamForTask(Map params, String key, Object value) {
        return a_2.m(params, key, value);
    }

    // Map 值寫入 TextView (a_2.w / a_2.x)

    public static void bindNumText(Map map, String key, TextView textView) {
        a_2.w(map, key, textView);
    }

    public static void bindText(Map map, String key, TextView textView) {
        a_2.w(map, key, textView);
    }

    public static void setMapText(Map map, String key, TextView textView) {
        a_2.w(map, key, textView);
    }

    public static void setTextFromMap(Map map, String key, TextView textView) {
        a_2.w(map, key, textView);
    }

    public static void setTitleFromPeriod(Map map, String key, TextView textView) {
        a_2.w(map, key, textView);
    }

    public static void bindTwoTexts(Map map, String key1, TextView textView1, String key2, TextView textView2) {
        a_2.x(map, key1, textView1, key2, textView2);
    }

    public static void setMapTexts(Map map, String key1, TextView textView1, String key2, TextView textView2) {
        a_2.x(map, key1, textView1, key2, textView2);
    }

    public static void setTextsFromMap(Map map, String key1, TextView textView1, String key2, TextView textView2) {
        a_2.x(map, key1, textView1, key2, textView2);
    }

    // Map 值比對 (a_2.z)

    public static boolean hasEntry(Map map, String key, String value) {
        return a_2.z(map, key, value);
    }

    public static boolean isFieldEqual(Map map, String key, String value) {
        return a_2.z(map, key, value);
    }

    public static boolean isMapValueEqual(Map map, String key, String value) {
        return a_2.z(map, key, value);
    }

    public static boolean isValueEqual(Map map, String key, String value) {
        return a_2.z(map, key, value);
    }

    public static boolean mapValueEquals(Map map, String key, String value) {
        return a_2.z(map, key, value);
    }

    // 字串組合 (a_2.n / a_2.q / a_2.r / a_2.s)

    public static String concatNumber(int number, String text) {
        return a_2.n(number, text);
    }

    public static String buildUrl(String path, String id) {
        return a_2.q(path, id);
    }

    public static String concatText(String a, String b, String c) {
        return a_2.r(a, b, c);
    }

    public static StringBuilder labelBuilder(String text) {
        return a_2.s(text);
    }

    public static StringBuilder newStringBuilder(String text) {
        return a_2.s(text);
    }

    public static StringBuilder prefixedBuilder(String text) {
        return a_2.s(text);
    }

    // Spannable (a_2.i / a_2.u)

    public static SpannableStringBuilder createSpannable(String text) {
        return a_2.i(text);
    }

    public static SpannableStringBuilder newSpannableBuilder(String text) {
        return a_2.i(text);
    }

    public static SpannableStringBuilder spannableBuilder(String text) {
        return a_2.i(text);
    }

    public static SpannableStringBuilder toSpannable(String text) {
        return a_2.i(text);
    }

    public static SpannableStringBuilder toSpannableBuilder(String text) {
        return a_2.i(text);
    }

    public static void applyToTextView(CharSequence text, TextView textView) {
        a_2.u(text, textView);
    }

    public static void setBuilderText(CharSequence text, TextView textView) {
        a_2.u(text, textView);
    }

    public static void setSpannableText(CharSequence text, TextView textView) {
        a_2.u(text, textView);
    }

    // 對話框 (a_2.j / a_2.k)

    public static View findDialogView(Dialog dialog, View view, int id) {
        return a_2.j(dialog, view, id);
    }

    public static View findViewIn(Dialog dialog, View view, int id) {
        return a_2.j(dialog, view, id);
    }

    public static View setViewAndFind(Dialog dialog, View view, int id) {
        return a_2.j(dialog, view, id);
    }

    public static AlertDialog createDialog(AlertDialog.Builder builder, boolean cancelable) {
        return a_2.k(builder, cancelable);
    }

    // Map 值放入 Intent (a_2.v)

    public static void putExtraFrom(Map map, String key, Intent intent, String extraKey) {
        a_2.v(map, key, intent, extraKey);
    }

    public static void putExtraFromMap(Map map, String key, Intent intent, String extraKey) {
        a_2.v(map, key, intent, extraKey);
    }

    public static void putMapExtra(Map map, String key, Intent intent, String extraKey) {
        a_2.v(map, key, intent, extraKey);
    }
}
