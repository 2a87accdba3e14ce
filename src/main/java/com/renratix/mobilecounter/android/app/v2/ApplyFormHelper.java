/*
 * Stateless static helpers the v2 form screens call for field text, request and member maps,
 * pickers, pick intents and note dialogs. In most groups one method holds the logic and every
 * later method in the group only forwards the same arguments to it, so a change to that first
 * method reaches all its names at once. Field text is read with getText().toString() and never
 * trimmed, and map values become text through toString() or String.valueOf, so a key mapped to
 * null makes the map helpers throw as a missing key does. Nothing is kept between calls.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Map;

import unnamed.InputValidator;

/**
 * Small form steps the v2 screens share: reading and comparing field text, moving values between
 * field and request map, the name and mobile checks, picker ranges, the photo-pick chooser and the
 * note dialogs. Each group below is one operation; the other names in a group are the names the
 * screens call it by.
 */
public class ApplyFormHelper {

    // ---- Length of the text in the field.

    public static int getTextLength(TextView textView) {
        // Counts UTF-16 chars of the untrimmed text: "王小明" gives 3, "  ab" gives 4, and one emoji
        // outside the basic plane gives 2.
        return textView.getText().toString().length();
    }

    public static int textLength(TextView textView) {
        // Only forwards; it adds no check of its own, and the same holds for each alias after its
        // group's first method.
        return getTextLength(textView);
    }

    public static int getLength(TextView textView) {
        return getTextLength(textView);
    }

    // ---- Whether the field text equals value exactly (callers pass "" for an empty check, or a
    // stored code or password to compare).

    public static boolean textEquals(TextView textView, String value) {
        // String.equals on the whole untrimmed text, case-sensitive: a field holding "abc " does
        // not equal "abc", and a null value gives false instead of throwing.
        return textView.getText().toString().equals(value);
    }

    public static boolean isEmpty(TextView textView, String value) {
        // True for an empty field only when value is ""; with any other value this is the same
        // exact comparison, e.g. a field "0912" with value "0912" gives true.
        return textEquals(textView, value);
    }

    public static boolean isEmptyText(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean isBlank(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean isBlankText(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean isEmptyInput(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean isTextEqual(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean isSameText(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean matchesText(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean equalsText(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean isEqualText(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean isTextEqualTo(TextView textView, String value) {
        return textEquals(textView, value);
    }

    /**
     * With value "" this tells whether the filter field is cleared; a field holding a single space
     * counts as filled.
     */
    public static boolean isFilterEmpty(TextView textView, String value) {
        return textEquals(textView, value);
    }

    public static boolean hasText(TextView textView, String value) {
        return textEquals(textView, value);
    }

    /**
     * Compares the typed text with the given value as is, so "Abc1" and "abc1" differ and a
     * trailing space makes it false.
     */
    public static boolean checkPassword(TextView textView, String value) {
        return textEquals(textView, value);
    }

    // ---- Whether the field is empty (optional fields are checked for format only when filled).

    public static boolean isEmpty(TextView textView) {
        // Only a zero-length text counts; a field of spaces is not empty here, so it goes on to
        // the format checks for optional fields.
        return textView.getText().toString().equals("");
    }

    public static boolean isBlank(TextView textView) {
        return isEmpty(textView);
    }

    public static boolean isEmptyText(TextView textView) {
        return isEmpty(textView);
    }

    public static boolean isEmptyField(TextView textView) {
        return isEmpty(textView);
    }

    public static boolean isEmptyPhone(TextView textView) {
        return isEmpty(textView);
    }

    public static boolean isTextEmpty(TextView textView) {
        return isEmpty(textView);
    }

    public static boolean isPhoneEmpty(TextView textView) {
        return isEmpty(textView);
    }

    // ---- Name check: Chinese or English letters only ("...需為中英文字").

    public static boolean isValidName(TextView textView) {
        // The untrimmed text goes to the validator, so whether a name with a leading or trailing
        // space passes rests on InputValidator alone.
        return InputValidator.isLetterOrChinese(textView.getText().toString());
    }

    public static boolean isChineseEnglishName(TextView textView) {
        return isValidName(textView);
    }

    public static boolean isChineseName(TextView textView) {
        return isValidName(textView);
    }

    public static boolean isChineseOrEnglish(TextView textView) {
        return isValidName(textView);
    }

    public static boolean isChineseOrEnglishName(TextView textView) {
        return isValidName(textView);
    }

    public static boolean isEnglishOrChineseName(TextView textView) {
        return isValidName(textView);
    }

    public static boolean isNameValid(TextView textView) {
        return isValidName(textView);
    }

    // ---- Mobile number check (10 digits starting with 09); the member account is the mobile
    // number.

    public static boolean isValidMobile(TextView textView) {
        // As with the name check, the raw text, spaces and dashes included, is what InputValidator
        // sees; nothing is stripped here first.
        return InputValidator.isMobileNumber(textView.getText().toString());
    }

    public static boolean isValidMobileFormat(TextView textView) {
        return isValidMobile(textView);
    }

    public static boolean isValidMobilePhone(TextView textView) {
        return isValidMobile(textView);
    }

    public static boolean isMobileFormatValid(TextView textView) {
        return isValidMobile(textView);
    }

    public static boolean isMobileValid(TextView textView) {
        return isValidMobile(textView);
    }

    public static boolean isPhoneFormatValid(TextView textView) {
        return isValidMobile(textView);
    }

    public static boolean isValidFormat(TextView textView) {
        return isValidMobile(textView);
    }

    /**
     * Forwards to the mobile check; there is no separate rule for accounts.
     */
    public static boolean isValidAccount(TextView textView) {
        return isValidMobile(textView);
    }

    public static boolean isValidPhone(TextView textView) {
        return isValidMobile(textView);
    }

    // ---- Search filter: whether the map value under key contains the keyword. A missing key
    // throws.

    public static boolean containsText(Map map, String key, String keyword) {
        // The value is turned into text with toString, so a number such as 1250 matches keyword
        // "25"; the match is case-sensitive, an empty keyword matches every present value, and a
        // null keyword throws from String.contains.
        return map.get(key).toString().contains(keyword);
    }

    public static boolean contains(Map map, String key, String keyword) {
        return containsText(map, key, keyword);
    }

    public static boolean containsField(Map map, String key, String keyword) {
        return containsText(map, key, keyword);
    }

    public static boolean containsKeyword(Map map, String key, String keyword) {
        return containsText(map, key, keyword);
    }

    public static boolean containsValue(Map map, String key, String keyword) {
        return containsText(map, key, keyword);
    }

    public static boolean mapValueContains(Map map, String key, String keyword) {
        return containsText(map, key, keyword);
    }

    public static boolean valueContains(Map map, String key, String keyword) {
        return containsText(map, key, keyword);
    }

    public static boolean matchesField(Map map, String key, String keyword) {
        return containsText(map, key, keyword);
    }

    public static boolean matchesFilter(Map map, String key, String keyword) {
        return containsText(map, key, keyword);
    }

    // ---- Copies from.get(fromKey) as text into to under toKey. A missing key throws.

    public static void copyEntry(Map from, String fromKey, Map to, String toKey) {
        // A key present with a null value throws as well; other values are stored as their
        // toString text, e.g. Integer 3 becomes "3". An existing entry under toKey is replaced,
        // and from and to may be the same map.
        to.put(toKey, from.get(fromKey).toString());
    }

    public static void copyValue(Map from, String fromKey, Map to, String toKey) {
        copyEntry(from, fromKey, to, toKey);
    }

    public static void copyField(Map from, String fromKey, Map to, String toKey) {
        copyEntry(from, fromKey, to, toKey);
    }

    public static void copyMapValue(Map from, String fromKey, Map to, String toKey) {
        copyEntry(from, fromKey, to, toKey);
    }

    public static void copyAsString(Map from, String fromKey, Map to, String toKey) {
        copyEntry(from, fromKey, to, toKey);
    }

    public static void copyParam(Map from, String fromKey, Map to, String toKey) {
        copyEntry(from, fromKey, to, toKey);
    }

    public static void copyString(Map from, String fromKey, Map to, String toKey) {
        copyEntry(from, fromKey, to, toKey);
    }

    // ---- Puts the field text into the request map under key.

    public static void putText(TextView textView, Map map, String key) {
        // The map keeps the text as it is at this call, so later edits to the field do not change
        // it; an earlier value under key is replaced.
        map.put(key, textView.getText().toString());
    }

    public static void putEditText(TextView textView, Map map, String key) {
        putText(textView, map, key);
    }

    public static void putField(TextView textView, Map map, String key) {
        putText(textView, map, key);
    }

    public static void putFieldText(TextView textView, Map map, String key) {
        putText(textView, map, key);
    }

    public static void putFormField(TextView textView, Map map, String key) {
        putText(textView, map, key);
    }

    public static void putFormValue(TextView textView, Map map, String key) {
        putText(textView, map, key);
    }

    public static void putTextInto(TextView textView, Map map, String key) {
        putText(textView, map, key);
    }

    // ---- Shows map.get(key) in the field (member data prefill). A missing key throws.

    public static void setTextFromMap(Map map, String key, TextView textView) {
        // The value is shown as its toString text, so a Double 12.0 appears as "12.0"; a key
        // mapped to null throws just as a missing key does.
        textView.setText(map.get(key).toString());
    }

    public static void fillEditText(Map map, String key, TextView textView) {
        setTextFromMap(map, key, textView);
    }

    public static void fillField(Map map, String key, TextView textView) {
        setTextFromMap(map, key, textView);
    }

    public static void fillFromExtra(Map map, String key, TextView textView) {
        setTextFromMap(map, key, textView);
    }

    public static void fillFromMap(Map map, String key, TextView textView) {
        setTextFromMap(map, key, textView);
    }

    public static void putTextFromMap(Map map, String key, TextView textView) {
        setTextFromMap(map, key, textView);
    }

    public static void setText(Map map, String key, TextView textView) {
        setTextFromMap(map, key, textView);
    }

    // ---- Sets the text colour from a colour resource.

    public static void setTextColor(Context context, int colorId, TextView textView) {
        // colorId is resolved through the context's resources without a theme; an id that names no
        // resource throws Resources.NotFoundException.
        textView.setTextColor(context.getResources().getColor(colorId));
    }

    // ---- Picker range for count entries: max = count - offset, min = minValue (callers pass 1 and
    // 0, so the values are the indexes 0..count-1).

    public static void setupPicker(int count, int offset, NumberPicker picker, int minValue) {
        // Example: count 5, offset 1, minValue 0 gives the range 0..4, one value per entry.
        // NumberPicker rejects a negative bound with IllegalArgumentException, so count 0 with
        // offset 1 throws here.
        picker.setMaxValue(count - offset);
        picker.setMinValue(minValue);
    }

    public static void setupNumberPicker(int count, int offset, NumberPicker picker, int minValue) {
        setupPicker(count, offset, picker, minValue);
    }

    public static void setPickerRange(int count, int offset, NumberPicker picker, int minValue) {
        setupPicker(count, offset, picker, minValue);
    }

    public static void configurePicker(int count, int offset, NumberPicker picker, int minValue) {
        setupPicker(count, offset, picker, minValue);
    }

    public static void initPicker(int count, int offset, NumberPicker picker, int minValue) {
        setupPicker(count, offset, picker, minValue);
    }

    // ---- Number of activities that can handle action on uri with the MIME type (the photo pickers
    // open only when it is above 0).

    public static int countActivities(String action, Uri uri, String type,
                                      PackageManager pm, int flags) {
        Intent intent = new Intent(action, uri);
        intent.setType(type);
        // Returns the size of the list queryIntentActivities gives for the built intent; flags
        // pass straight through, e.g. PackageManager.MATCH_DEFAULT_ONLY keeps only activities that
        // accept CATEGORY_DEFAULT. Zero means no activity can take the intent.
        return pm.queryIntentActivities(intent, flags).size();
    }

    public static int countIntentActivities(String action, Uri uri, String type,
                                            PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int countIntentHandlers(String action, Uri uri, String type,
                                          PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int countMatchingActivities(String action, Uri uri, String type,
                                              PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int countPickActivities(String action, Uri uri, String type,
                                          PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int countPickIntents(String action, Uri uri, String type,
                                       PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int countResolvableActivities(String action, Uri uri, String type,
                                                PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int countResolver(String action, Uri uri, String type,
                                    PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int queryActivityCount(String action, Uri uri, String type,
                                         PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int queryIntentCount(String action, Uri uri, String type,
                                       PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    public static int queryPickActivityCount(String action, Uri uri, String type,
                                             PackageManager pm, int flags) {
        return countActivities(action, uri, type, pm, flags);
    }

    // ---- Chooser for action on uri with the MIME type, titled title (e.g. "選取照片").

    public static Intent createPickIntent(String action, Uri uri, String type, String title) {
        Intent intent = new Intent(action, uri);
        intent.setType(type);
        // Wrapping in a chooser makes the system ask which app to use, with title as its heading;
        // the returned intent is the chooser, which carries the pick intent inside it.
        return Intent.createChooser(intent, title);
    }

    public static Intent createChooser(String action, Uri uri, String type, String title) {
        return createPickIntent(action, uri, type, title);
    }

    public static Intent createChooserIntent(String action, Uri uri, String type, String title) {
        return createPickIntent(action, uri, type, title);
    }

    public static Intent buildChooserIntent(String action, Uri uri, String type, String title) {
        return createPickIntent(action, uri, type, title);
    }

    public static Intent buildPickIntent(String action, Uri uri, String type, String title) {
        return createPickIntent(action, uri, type, title);
    }

    // ---- Shows text in textView and returns the view with id inside root (the dialog note
    // layouts: the OK button or the next note).

    public static View findOkButton(CharSequence text, TextView textView, View root, int id) {
        // The text is set before the lookup; a Spanned text, such as a note carrying OrderSpan,
        // keeps its spans.
        textView.setText(text);
        // findViewById searches root and its children and returns null when none has id, so a
        // wrong id gives null rather than an exception.
        return root.findViewById(id);
    }

    public static View bindButton(CharSequence text, TextView textView, View root, int id) {
        return findOkButton(text, textView, root, id);
    }

    public static View bindNoteButton(CharSequence text, TextView textView, View root, int id) {
        return findOkButton(text, textView, root, id);
    }

    public static View buildNoteOkButton(CharSequence text, TextView textView, View root, int id) {
        return findOkButton(text, textView, root, id);
    }

    public static View findButton(CharSequence text, TextView textView, View root, int id) {
        return findOkButton(text, textView, root, id);
    }

    public static View findViewAndSetText(CharSequence text, TextView textView, View root, int id) {
        return findOkButton(text, textView, root, id);
    }

    public static View setSpanAndFind(CharSequence text, TextView textView, View root, int id) {
        return findOkButton(text, textView, root, id);
    }

    public static View setTextAndFind(CharSequence text, TextView textView, View root, int id) {
        return findOkButton(text, textView, root, id);
    }

    public static View setupNote(CharSequence text, TextView textView, View root, int id) {
        return findOkButton(text, textView, root, id);
    }

    // ---- Appends src[start, end) and sep, e.g. "2024" + "/" from "20240315".

    public static void appendDatePart(String src, int start, int end,
                                      StringBuilder sb, String sep) {
        // substring throws StringIndexOutOfBoundsException when end passes the length or start
        // exceeds end. Tracing "20240315": (0,4,"/") appends "2024/", (4,6,"/") appends "03/",
        // (6,8,"") appends "15", giving "2024/03/15".
        sb.append(src.substring(start, end)).append(sep);
    }

    public static void appendDateSegment(String src, int start, int end,
                                         StringBuilder sb, String sep) {
        appendDatePart(src, start, end, sb, sep);
    }

    public static void appendFormattedDate(String src, int start, int end,
                                           StringBuilder sb, String sep) {
        appendDatePart(src, start, end, sb, sep);
    }

    public static void appendSegment(String src, int start, int end, StringBuilder sb, String sep) {
        appendDatePart(src, start, end, sb, sep);
    }

    // ---- Map value as float (chart values such as "kwh" or "contract").

    public static float getFloatValue(Map map, String key) {
        // String.valueOf turns a missing key into "null", which parseFloat rejects with
        // NumberFormatException rather than a NullPointerException; "12.5" gives 12.5f, a Double
        // 3.0 goes through "3.0", and surrounding spaces are ignored.
        return Float.parseFloat(String.valueOf(map.get(key)));
    }

    public static float getFloat(Map map, String key) {
        // Forwards to getFloatValue, so a missing or non-numeric value throws the same
        // NumberFormatException.
        return getFloatValue(map, key);
    }
}
