/*
 * Runs device and package checks and shows the dialogs used to warn about them. verifySignature
 * hashes the first signing certificate with SHA-256 and compares its Base64 form to a stored
 * constant. isEmulator combines system properties, read by reflection through getSystemProperty,
 * with Build fields. isRooted tries build tags, known su paths, a which su command and a SuperSU
 * package lookup in turn. The checks keep no state, and both dialogs let the user either continue
 * or finish the task.
 */
package com.renratix.mobilecounter.android.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.renratix.mobilecounter.android.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class SecurityUtil {

    /**
     * Base64 of the SHA-256 digest of the expected signing certificate, in the same encoding
     * getSignature produces.
     */
    private static final String APP_SIGNATURE = "4s5AcazVJZ1v/QvEr36/EVxCn2Zx8wwnf/SOoV41NLo=";

    /**
     *  抓應用程式的簽章 SHA 256
     *  並與app裡面 存的簽章資料來比較
     *  進一步判斷是否為同一份簽章
     */
    public static boolean verifySignature(Context context) {
        // A null from getSignature compares unequal, so any lookup or hashing failure yields
        // false.
        boolean result = APP_SIGNATURE.equals(getSignature(context));
        return result;
    }

    public static String getSignature(Context c) {
        try {
            // Only signatures[0] is hashed; any exception, including one from an empty signature
            // array, falls through to return null.
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    /**
     * android:debuggable
     *
     * @param context
     * @return 此 App 是否為 debuggable
     */
    public static boolean isDebugMode(Context context) {
        // A null ApplicationInfo short-circuits to false before the flag test.
        return ((context.getApplicationInfo() != null) && ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
    }


    /**
     * 讀取系統屬性
     *
     * @return 屬性值，失敗時為空字串
     */
    private static String getSystemProperty(String propName) {
        String line = "";

        try {
            // android.os.SystemProperties is not in the public SDK, so get(String) is found and
            // invoked by reflection; the method is static, so the receiver passed to invoke is
            // ignored.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            Object[] params = new Object[1];
            params[0] = new String(propName);
            String value = (String)get.invoke(SystemProperties, params);
            if (value != null) {
                line = value;
            }
        }catch (ClassNotFoundException e) {
            e.getMessage();
        } catch (IllegalAccessException e) {
            e.getMessage();
        } catch (InvocationTargetException e) {
            e.getMessage();
        } catch (NoSuchMethodException e) {
            e.getMessage();
        }catch (Exception e) {
            e.getMessage();
        }finally {
            // Returning from finally discards any exception thrown in the try, so the result is
            // never null.
            return line;
        }
    }

    /**
     * @return 是否在模擬環境上
     */
    public static boolean isEmulator() {
        // getSystemProperty never returns null, so these calls need no null checks; emu is true
        // whenever ro.kernel.qemu has any value at all.
        boolean goldfish = getSystemProperty("ro.hardware").contains("goldfish");
        boolean emu = getSystemProperty("ro.kernel.qemu").length() > 0;
        boolean sdk = getSystemProperty("ro.product.model").equals("sdk");

        // Any single property signal decides; otherwise Build fingerprint, model, manufacturer,
        // brand with device, and product are matched, so a fingerprint starting with generic
        // returns true.
        if (goldfish||emu||sdk) {
            return true;
        } else if ((Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT))) {
            return true;
        }

        return false;
    }

    /**
     * 是否在用 root 版本 - 偵測 SuperSU
     */
    public static boolean isRooted(Context context) {
        boolean result = false;

        // 判斷是否為Test打包
        String buildTags = android.os.Build.TAGS;
        // Test-keys builds return true at once, before any file or command check.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // 判斷是否有其他ROOT標記
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su",
                "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" , "/su/bin/su"};
        // The first listed path that exists ends the search with true.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        // 判斷用不同的指令是否抓的到root
        Process process = null;
        try {
            String[] rootCheckCMD = new String[]{"/system/xbin/which", "su"};
            // Any output line from which su counts as root. If the command runs without throwing,
            // the method returns here either way. The SuperSU package check below is reached only
            // when exec or reading throws.
            process = Runtime.getRuntime().exec(rootCheckCMD);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                process.destroy();
                return true;
            }
            process.destroy();
            return false;

        }catch (Throwable t){
            if (process != null)
                process.destroy();
        }

        // 3. Check "eu.chainfire.supersu" package
        PackageManager packageManager = context.getPackageManager();

        try {
            // A found package sets result; NameNotFoundException leaves it false.
            packageManager.getPackageInfo("eu.chainfire.supersu", PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        return result;
    }

    /**
     * 顯示 Root/Emulator 提示
     */
    public static void showAlertDialog(final Activity activity, int title, int msg) {
        // The dialog is non-cancelable; the positive button only dismisses it, while the negative
        // finishes the activity and removes its task. title and msg are string resource ids.
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);
        alertDlg.setCancelable(false);

        alertDlg.setMessage(msg).setTitle(title);
        alertDlg.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });

        alertDlg.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                activity.finishAndRemoveTask();
            }
        });

        AlertDialog dialog = alertDlg.create();
        dialog.show();
    }

    /**
     * 顯示一般訊息提示
     */
    public static void showMessageDialog(final Activity activity, String title, String msg) {
        // Same buttons and behavior as showAlertDialog, but the title and message are literal
        // strings.
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);
        alertDlg.setCancelable(false);

        alertDlg.setMessage(msg).setTitle(title);
        alertDlg.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });

        alertDlg.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                activity.finishAndRemoveTask();
            }
        });

        AlertDialog dialog = alertDlg.create();
        dialog.show();
    }

} // end class
