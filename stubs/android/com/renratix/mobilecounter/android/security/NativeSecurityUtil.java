// Stand-in for the app's native (JNI) security library, which is not in the tree: instead of the
// native values it gives this project's own settings (res) and the ciphers the calling code needs.
package com.renratix.mobilecounter.android.security;

import android.content.Context;

import com.renratix.mobilecounter.android.app.R;

import java.nio.charset.StandardCharsets;

public class NativeSecurityUtil {

    /**
     * "2": RSA-OAEP (SHA-256) cipher of AndroidSecureUtil.encryptForBackend; "4": cipher of the
     * AndroidKeyStore key (GCM, no padding) used by AndroidSecureUtil; "5"/"6": client id/secret.
     */
    public static String getNativeData(Context context, String index) {
        switch (index) {
            case "2":
                return "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
            case "4":
                return "AES/GCM/NoPadding";
            case "5":
                return context.getResources().getString(R.string.requestbody_cId);
            case "6":
                return context.getResources().getString(R.string.requestbody_cSecret);
            default:
                return null;
        }
    }

    /**
     * The client credential "clientId:clientSecret" (UTF-8), read by AndroidSecureUtil.build.
     */
    public byte[] startNativeLogic(Context context) {
        return (getNativeData(context, "5") + ":" + getNativeData(context, "6")).getBytes(StandardCharsets.UTF_8);
    }
}
