/*
 * Static helpers for dialogs, format checks on names, codes, tax-style numbers and phone numbers,
 * and string formatting for barcodes, amounts, dates and counts. It also has device-info,
 * stored-list lookup and QR decoding utilities. The dialog methods all funnel into buildDialog,
 * which adds only the buttons whose titles are non-empty. Most validators trim the input and match
 * it against a whole-string regular expression, so they throw on null. The ones that check the
 * length first return false on null or empty input. The class is abstract and has only static
 * members, so it is used without instances.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 通用小工具
public abstract class InputValidator {

    public static final Pattern EMAIL_PATTERN = Pattern.compile(".+@([A-Za-z0-9-]+\\\\.)+[A-Za-z]{2}[A-Za-z]*");

    /**
     * Ignores both arguments and shows nothing.
     */
    public static void showNothing(Context c, String msg) {

    }

    public static AlertDialog showAlert(Context c, String msg) {
        // Shows a non-cancelable dialog with the alert title and a single confirm button. Its
        // listener is empty, so a tap only closes the dialog through the platform's default button
        // handling.
        return showDialog(c, c.getString(R.string.alert_title_alert), msg, c.getString(R.string.button_confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, null, null, null, null);
    }

    public static AlertDialog showDialog(Context c, String title, final String msg, String pos_title, DialogInterface.OnClickListener pos_func,
                                                  String neg_title, DialogInterface.OnClickListener nag_func,
                                                  String neu_title, DialogInterface.OnClickListener neu_func){

        // Same as buildDialog with no dismiss listener.
        return buildDialog(c, title, msg, pos_title, pos_func, neg_title, nag_func, neu_title, neu_func, null);
    }
    public static AlertDialog buildDialog(Context c, String title, final String msg, String pos_title, DialogInterface.OnClickListener pos_func,
                                          String neg_title, DialogInterface.OnClickListener nag_func,
                                          String neu_title, DialogInterface.OnClickListener neu_func, DialogInterface.OnDismissListener neu_dismiss){
        AlertDialog.Builder builder = new AlertDialog.Builder(c);//用於傳遞Activity-Layout至 AlertDialog.Builder產生新的Alert Dialog
        builder.setMessage(msg)//設置內容
                .setTitle(title)
                .setCancelable(false);//是否可以點空白跳AlertDialog
        // A button is added only when its title is non-empty, so a null or empty title leaves that
        // button out. A title with a null listener still gives a button that just closes the
        // dialog.
        if (!TextUtils.isEmpty(pos_title)) builder.setPositiveButton(pos_title, pos_func);//設置positive按鈕(確認)
        if (!TextUtils.isEmpty(neg_title)) builder.setNegativeButton(neg_title, nag_func);//設置negative按鈕(取消)
        if (!TextUtils.isEmpty(neu_title)) builder.setNeutralButton(neu_title, neu_func);//設置中斷按鈕
        if (neu_dismiss != null) builder.setOnDismissListener(neu_dismiss);
        // show() both creates and displays the dialog, so the caller gets one that is already
        // visible. Because setCancelable(false) is set, the back key and outside taps do not close
        // it, and only a button or code can.
        AlertDialog alertDialog = builder.show();

        return alertDialog;
    }

    /**
     * 讀取 assets 檔案內容
     *
     * @param fileName
     * @param context
     * @return
     */
    public static String readAssetText(String fileName, Context context) throws IOException {
        InputStream stream = context.getAssets().open(fileName);
        byte[] buffer = new byte[stream.available()];
        stream.read(buffer);
        stream.close();
        // The bytes are decoded with the platform default charset.
        return new String(buffer);
    }

    /**
     * 圖片以 JPEG 壓縮後的大小 (KB)
     *
     * @param bitmap
     * @return
     */
    public static long getJpegSizeKb(Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap counts as size 0.
            return 0L;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        // Integer division rounds down, so 150,000 bytes gives 146 and anything under 1024 bytes
        // gives 0. The size reflects JPEG quality 90 as used here, not how the image is stored
        // elsewhere.
        return stream.toByteArray().length / 1024L;
    }

    /**
     * 檢查是否是字母或漢字
     *
     * @param str
     * @return
     */
    public static boolean isLetterOrChinese(String str) {

        // Matches one or more ASCII letters, asterisks or CJK ideographs from U+4E00 to U+9FA5,
        // checked after trimming. Empty or all-space input fails, and null throws.
        String variableFormat = "^[A-Za-z*\u4E00-\u9FA5]+$";

        boolean flag = Pattern.matches(variableFormat, str.trim());

        return flag;
    }

    /**
     * 任何值都可以
     *
     * @param str
     * @return
     */
    public static boolean isAnyValue(String str) {
        // Accepts every input, including null.
        return true;
    }

    /**
     * 檢查斜線碼格式
     *
     * @param str
     * @return
     */
    public static boolean isSlashCode(String str) {

        // After trimming, the input must be a slash followed by exactly seven characters from
        // digits, uppercase letters, '.', '+' and '-'. For example, "/ABC+123" passes and
        // "/abc+123" fails on case.
        String variableFormat = "^\\/[0-9A-Z.+-]{7}$";

        boolean flag = Pattern.matches(variableFormat, str.trim());

        return flag;
    }

    public static boolean isSlashCodeLoose(String variable) {

        boolean isValid = false;
        // Unlike isSlashCode, there is no trimming and the length must already be 8, so
        // surrounding spaces fail. Null or empty input returns false.
        if (TextUtils.isEmpty(variable) || variable.length() != 8) {
            return false;
        }
        String pattern = "[/][0-9A-Zw+-.]{7}";

        // The match is case-insensitive, so lowercase letters that isSlashCode rejects pass here.
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(variable);
        if (!m.matches())
            return false;
        isValid = true;


        return isValid;
    }

    /**
     * 檢查是否不能有特殊符號
     *
     * @param str
     * @return
     */
    public static boolean hasNoSpecialChars(String str) {

        // Passes when none of ! @ $ ^ & * ( ) ~ ' " appear after trimming. An empty string passes.
        String variableFormat = "^[^!@$^&*\\(\\)~'\"]*$";

        boolean flag = Pattern.matches(variableFormat, str.trim());

        return flag;
    }

    /**
     * 檢查是否是字母或數字或漢字
     *
     * @param str
     * @return
     */
    public static boolean isAlnumOrChinese(String str) {

        // Matches zero or more ASCII letters, digits or CJK ideographs after trimming. Empty or
        // all-space input therefore passes, unlike in isLetterOrChinese.
        String variableFormat = "^[A-Za-z0-9\u4E00-\u9FA5]*$";

        boolean flag = Pattern.matches(variableFormat, str.trim());

        return flag;
    }

    /**
     * 檢查是否是8碼統一編號
     *
     * @param str
     * @return
     */
    public static boolean isValidChecksum8(String str) {

        boolean isValid = false;
        // The input must be exactly eight digits before any checksum work, and null, empty or
        // other lengths return false.
        if (TextUtils.isEmpty(str) || str.length() != 8) {
            return false;
        }
        String pattern = "[0-9]{8}";

        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        if (m.matches()) {
            isValid = true;
        } else {
            isValid = false;
        }
        if (!isValid) {
            return false;
        }

        // Each digit is multiplied by its weight, and the two decimal digits of the product are
        // added, e.g. 9*2=18 adds 1+8=9. For "04595257" the contributions are 0,8,5,9,5,4,2,7,
        // summing to 40, which divides by 5, so the number is valid.
        int[] validate = {1, 2, 1, 2, 1, 2, 4, 1, 1, 2};
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            int mul = Integer.parseInt(str.substring(i, i + 1)) * validate[i];
            sum += mul / 10 + mul % 10;
        }
        // Handle special case : 7th digit equals '7'.
        // Explain : There are two possible solutions - either 7 or 7+1.
        // Therefore, when both solutions are correct(sum % 5 == 0 || (sum+1) % 5 == 0), we
        // consider it to be valid.
        int remains = sum % 5;
        if (remains == 0)
            return true;

        // A remainder of 4 means sum+1 divides by 5, which is accepted only when the seventh
        // character is '7'. So a sum of 39 passes with '7' there and fails otherwise.
        String sub = str.substring(6, 7);
        return (sub.equals("7") && remains == 4);
    }

    /**
     * 確認Email格式是否正確
     *
     * @param email
     * @return
     */
    public static boolean isValidEmail(String email) {
        // Null or empty input returns false before the platform's e-mail address pattern is
        // applied.
        return (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    /**
     * 確認是否是 區碼-號碼#分機 格式
     *
     * @param str
     * @return
     */
    public static boolean isPhoneWithExtension(String str) {

        // Matches a 0 plus 1 to 3 more digits, a hyphen, 5 to 8 digits, then an optional # with 1
        // to 5 digits, e.g. "02-12345678#123". The input is not trimmed, and null throws.
        String variableFormat = "0\\d{1,3}-(\\d{5,8})(#\\d{1,5}){0,1}";


        boolean flag = Pattern.matches(variableFormat, str);

        return flag;
    }

    /**
     * 是否是手機號碼
     *
     * @param str
     * @return
     */
    public static boolean isMobileNumber(String str) {
        boolean isValid = false;
        // Requires exactly ten characters: '0', then '9', then eight digits. For example,
        // "0912345678" passes and "0812345678" fails.
        if (TextUtils.isEmpty(str) || str.length() != 10) {
            return false;
        }
        String pattern = "^0[9]{1}[0-9]{8}";

        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        if (m.matches()) {
            isValid = true;
        } else {
            isValid = false;
        }
        if (!isValid) {
            return false;
        }

        return true;
    }

    /**
     * 撥電話
     *
     * @param context
     * @param str
     */
    public static void dialPhone(Context context,String str) {

        TelephonyManager manager = ((TelephonyManager) context.getSystemService("phone"));

        // Devices without telephony get an alert instead of the dialer.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            showAlert(context, (String) (context.getResources().getText(R.string.alert_none_telephony)));
            return;
        }
        // ACTION_DIAL opens the dialer with the number filled in, so the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", str)));

        context.startActivity(intent);
    }

    /**
     * 格式化條碼
     *
     * @param origin
     * @return
     */
    public static String formatBarcode(String origin) {

        if(TextUtils.isEmpty(origin))
            return "";
        // Both ASCII spaces and full-width ideographic spaces are removed before the length check.
        String input = origin.replaceAll(" ", "").replaceAll("　", "");

        if (input.length() != 11) {
            return "";//條碼長度錯誤，必須為11碼
        }
        String pattern = "[0-9]*";
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        if (!m.matches()) {
            return "";//條碼只能為數字
        }

        // Splits the 11 digits as 2-2-4-2-1, so "12345678901" becomes "12-34-5678-90-1".
        StringBuffer sb = new StringBuffer();
        sb.append(input.substring(0, 2)).append("-").append(input.substring(2, 4)).append("-");
        sb.append(input.substring(4, 8)).append("-").append(input.substring(8, 10)).append("-");
        sb.append(input.substring(10, 11));

        return sb.toString();
    }

    /**
     * 金額加上千位符
     */
    public static String formatThousands(String s) {

        // Formats with grouping, no fraction digits and DecimalFormat's default half-even
        // rounding, so "1234567.8" gives "1,234,568". The grouping symbol follows the default
        // locale, and a non-numeric or null string throws.
        DecimalFormat decimalFormat = new DecimalFormat("##,###,###,###,##0");
        String number = decimalFormat.format(Double.parseDouble(s));

        return number;
    }

    /**
     * 年月格式化
     * 1060101 -> 106/01
     */
    public static String formatYearMonth(String stringDate) {
        String formatDate = stringDate;

        // Only 7-character input is reformatted, and anything else, including null, comes back
        // unchanged.
        if (!TextUtils.isEmpty(stringDate) && 7 == stringDate.length()) {
            formatDate = String.format("%s/%s", stringDate.substring(0, 3),
                    stringDate.substring(3, 5));
        }

        return formatDate;
    }

    /**
     * 日期格式化
     * 1060101 -> 106/01/01
     */
    public static String formatDate(String date) {
        String formatDate = date;

        // As in formatYearMonth, input of any length other than 7 is returned unchanged.
        if (!TextUtils.isEmpty(date) && 7 == date.length()) {
            formatDate = String.format("%s/%s/%s", date.substring(0, 3),
                    date.substring(3, 5), date.substring(5, 7));
        }

        return formatDate;
    }

    /**
     * Get Device Info
     * @return
     */
    public static String getDeviceInfo(Context context) {
        org.json.JSONObject json = new org.json.JSONObject();
        // Any exception stops filling at that point and is printed, so the returned JSON can hold
        // only the keys added before the failure.
        try {
            // build property
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("device", Build.DEVICE);
            json.put("product", Build.PRODUCT);
            json.put("hardware", Build.HARDWARE);
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("buildDisplay", Build.DISPLAY);
            json.put("buildId", Build.ID);
            json.put("buildType", Build.TYPE);
            json.put("buildTags", Build.TAGS);

            // These values come back empty when the reflective lookup in getSystemProperty fails.
            json.put("roBuildFlavor", getSystemProperty("ro.build.flavor"));
            json.put("roBuildDescription", getSystemProperty("ro.build.description"));
            json.put("roProductName", getSystemProperty("ro.product.name"));
            json.put("roProductDevice", getSystemProperty("ro.product.device"));
            json.put("roProductModel", getSystemProperty("ro.product.model"));

            TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            // Empty strings keep both country keys present when no TelephonyManager is available.
            if (tm != null) {
                json.put("simCountryIso", tm.getSimCountryIso());
                json.put("networkCountryIso", tm.getNetworkCountryIso());
            } else {
                json.put("simCountryIso", "");
                json.put("networkCountryIso", "");
            }

            String countryCode = Locale.getDefault().getCountry();
            json.put("localeCountry",countryCode);

            // Runs getprop as a separate process and keeps only the first line of its output. With
            // no output the line is null, and JSONObject.put then leaves that key out.
            Process process = Runtime.getRuntime().exec("getprop ro.boot.flash.locked");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = bufferedReader.readLine();

            bufferedReader.close();
            json.put("locked",line);

            process = Runtime.getRuntime().exec("getprop ro.boot.verifiedbootstate");

            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            line = bufferedReader.readLine();

            bufferedReader.close();
            json.put("verifiedbootstate",line);

        } catch (Exception ex){
            ex.printStackTrace();
        }


        String json_str = json.toString();

        json_str.toString();

        return json.toString();
    }

    /**
     * 取得系統屬性
     * @param propName
     * @return
     */
    public static String getSystemProperty(String propName){
        try {
            // SystemProperties is reached by reflection, and because get is static the receiver
            // passed to invoke is ignored. Any failure, including a missing class or method,
            // returns an empty string.
            Class clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("get", String.class);
            return (String)method.invoke(clz, propName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 電號轉電名
     * @param elNo
     * @param c
     * @return
     */
    public static String getElectricNameByNumber(String elNo, Activity c ) {
        String elName = "";
        try {
            ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            // Scans every entry of the stored electricList and keeps the last one whose
            // electricNumber equals elNo. If the list is absent or nothing matches, the result is
            // empty.
            ExtendedDataHolder settings = ExtendedDataHolder.getInstance(c);
            if (!settings.hasExtra("electricList")) {
            } else {
                data = (ArrayList<Map<String, Object>>) settings
                        .getExtra("electricList", c);
                for (int j = 0; j < data.size(); j++) {
                    Map<String, Object> item = data.get(j);
                    // An entry missing either key throws here. The catch swallows the exception
                    // and returns whatever name was found before that entry.
                    String electricNumber = item.get("electricNumber").toString();
                    String electricName = item.get("electricName").toString();
                    if(electricNumber.equals(elNo)) {
                        elName = electricName;
                    }
                }
            }
        } catch (Exception e) {
        }

        return elName;
    }

    public static String formatCount(long cnt) {
        // From 100000 up, the count is shown in thousands rounded to a whole number with a K
        // suffix, so 123456 becomes "123K". Smaller counts print in full, so 99999 stays "99999".
        if (cnt >= 100000) {
            return String.format("%.0fK", cnt/1000.00);
        } else {
            return String.valueOf(cnt);
        }
    }

    public static String getElectricNickname(String elNo, Activity c) {
        String elName = "";
        try {
            ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            // Same lookup as getElectricNameByNumber, but it returns the nickname field of the
            // last matching entry.
            ExtendedDataHolder settings = ExtendedDataHolder.getInstance(c);
            if (!settings.hasExtra("electricList")) {
            } else {
                data = (ArrayList<Map<String, Object>>) settings
                        .getExtra("electricList", c);
                for (int j = 0; j < data.size(); j++) {
                    Map<String, Object> item = data.get(j);
                    String electricNumber = item.get("electricNumber").toString();
                    String electricName = item.get("nickname").toString();
                    if (electricNumber.equals(elNo)) {
                        elName = electricName;
                    }
                }
            }
        } catch (Exception e) {
        }

        return elName;
    }

    public static int randomInt(int min, int max){
        Random rand = new Random();
        // Both bounds are inclusive: (1, 6) calls nextInt(6) and adds 1, giving 1 to 6. A max
        // below min makes the bound non-positive, which nextInt rejects with
        // IllegalArgumentException.
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }
    public static String formatTaipeiTime(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        // The current time is always rendered in the Asia/Taipei zone, whatever the device zone
        // is, while month and day names follow the default locale.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        String formattedDate = sdf.format(new Date());
        return formattedDate;
    }
    public static String decodeQrCode(Bitmap bitmap){
           MultiFormatReader reader = new MultiFormatReader();  //這裡可以建構HashTable對條碼的編碼格式做設置
            // These hints restrict decoding to QR codes, so other barcode types in the image are
            // not found.
            Hashtable<DecodeHintType,Object> hints = new Hashtable<DecodeHintType,Object>();

            List<BarcodeFormat> vector = new ArrayList<>();
            vector.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, vector);
              reader.setHints(hints);

        int width = bitmap.getWidth();//獲取寬
        int height= bitmap.getHeight();//獲取高
        int []piexls = new int[width*height];//圖片陣列,圖片的長度
        // Copies every ARGB pixel row by row, using the width as the stride, so the luminance
        // source sees the whole bitmap.
        bitmap.getPixels(piexls, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, piexls);

            BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));
            String qrCodeResult = null;
            Result rs = null;
            // A missing QR code leaves rs null, so the method returns null. reset runs either way
            // to clear the reader's state.
            try {
                    rs = reader.decodeWithState(bBitmap);

            } catch (NotFoundException e) {
                    e.printStackTrace();
            } finally{
                reader.reset();
            }

            if(rs != null){
                qrCodeResult = rs.getText();
            }
            return qrCodeResult;
    }
}
