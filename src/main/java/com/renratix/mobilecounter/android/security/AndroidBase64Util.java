/*
 * Wraps android.util.Base64 without line wrapping, with standard and URL-safe encoders and a
 * decoder that restores missing '=' padding and picks the alphabet from the input.
 */
package com.renratix.mobilecounter.android.security;

import android.util.Base64;

public class AndroidBase64Util {

    public static byte[] decode(String value) {
        //不管網路上傳遞參數時是否把 (=) 轉碼，都重新把 base64 結尾的 =做補齊。
        //否則即便只有1個字元，只要沒有補齊 ='s ，base64完整性是會壞掉的
        if(value != null) {
            if(!value.endsWith("=")) {
                // A 6-character unpadded input leaves remainder 2 and gets "==", a 7-character one
                // gets "="; a remainder of 0 or 1 is left unchanged.
                int modNum = value.length() % 4;
                if(modNum == 2){
                    value = value.concat("==");
                }else if(modNum == 3){
                    value = value.concat("=");
                }
            }
            // URL-safe alphabet: decode as URL-safe, otherwise as standard Base64
            if(value.matches("^([A-Za-z0-9-_]{4})*([A-Za-z0-9-_]{3}=|[A-Za-z0-9-_]{2}==)?$")) {
                return Base64.decode(value, Base64.NO_WRAP | Base64.URL_SAFE);
            }else{
                return Base64.decode(value, Base64.NO_WRAP);
            }
        }
        return null;
    }


    public static String encodeToString(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    public static String encodeToUrlSafeString(byte[] input){
        return Base64.encodeToString(input, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Strips only the trailing run of '=' characters, e.g. "QQ==" becomes "QQ".
     */
    public static String trimEndPadding(String originalKey) {
        return originalKey.replaceAll("=+$", "");
    }

}
