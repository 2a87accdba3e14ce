/*
 * Encrypts and decrypts text with AES, taking the cipher transformation and IV from string
 * resources and handling keys as hex strings. Each encrypt overload turns a hex key into a 32-byte
 * key and encrypts the UTF-8 text. It returns four '@'-joined fields: the URL-safe Base64
 * ciphertext, the hex key, the app version string, and a hex HMAC-SHA256 of the ciphertext under
 * the same key. decryptLocal splits that format and hands the ciphertext and key fields to
 * decrypt, and bytesToHex and hexToBytes do all hex conversions.
 */
package com.renratix.mobilecounter.android.security;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import common.AppHelper;

public class AndroidAesUtil {
    private static final String TAG = "AndroidAesUtil";

    public static String generateKey() {
        return generateKey(256);
    }

    /**
     * The encoded key is returned as lowercase hex, so 256 bits give 64 characters; any length
     * other than 128, 192 or 256 falls back to 256.
     */
    public static String generateKey(int keyLen) {
        KeyGenerator keyGen = null;
        SecureRandom sr = null;
        try {
            keyGen = KeyGenerator.getInstance("AES");
            sr = new SecureRandom();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyLen == 256 || keyLen == 192 || keyLen == 128) {
            keyGen.init(keyLen, sr);
        } else {
            keyGen.init(256, sr);
        }

        SecretKey  secretKey = keyGen.generateKey();
        return bytesToHex(secretKey.getEncoded());
    }


    /**
     * A fresh 256-bit key is generated on every call and returned as the second field, so each
     * result carries its own key. Null input returns null, and so does any exception in the
     * cipher, Base64 or HMAC steps. Before returning null, the stack trace is reported through
     * GlobalVariable, and the cast there requires context to be an Activity.
     */
    public static String encrypt(String values, Context context, String customKey) {
        if (values != null) {

            String tempKey = generateKey();
            SecretKey secretKey = convertSecretKey(tempKey);

            byte[] iv = hexToBytes(context.getResources().getString(R.string.aes_iv));

            IvParameterSpec ivspec = new IvParameterSpec(iv);
            Cipher cipher;

            try {
                cipher = Cipher.getInstance(context.getResources().getString(R.string.aes_meta_data));
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);

                byte[] encodedValue = cipher.doFinal(values.getBytes("UTF8"));
                String encStr = AndroidBase64Util.encodeToUrlSafeString(encodedValue);

                String hmacStr = bytesToHex(generateHMAC(encodedValue, secretKey));
                String appVer = context.getResources().getString(R.string.app_verstion);
                return encStr + "@" + tempKey + "@" + appVer + "@" + hmacStr;


            } catch (Exception e) {
                Log.getStackTraceString(e);
                GlobalVariable globalVariable = (GlobalVariable)context.getApplicationContext();
                HashMap inputError = new HashMap();
                inputError.put("exception",Log.getStackTraceString(e));
                globalVariable.sendCommonLogWithPhone((Activity) context,"APP AES encryptV2 error\n is " + inputError.toString(),"0999999999");

                return null;
            }


        }
        else
            return null;
    }


    /**
     * Same output layout and error handling as the overload above, but it uses the caller's hex
     * key, which is also echoed back as the second field.
     */
    public static String encrypt(String values, Context context, String customKey,String tempKey) {

        if (values != null) {

            SecretKey key = convertSecretKey(tempKey);

            byte[] iv = hexToBytes(context.getResources().getString(R.string.aes_iv));

            IvParameterSpec ivspec = new IvParameterSpec(iv);
            Cipher cipher;

            try {
                cipher = Cipher.getInstance(context.getResources().getString(R.string.aes_meta_data));
                cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);

                byte[] encodedValue = cipher.doFinal(values.getBytes("UTF8"));
                String encStr = AndroidBase64Util.encodeToUrlSafeString(encodedValue);
                String hmacStr = bytesToHex(generateHMAC(encodedValue, key));
                String appVer = context.getResources().getString(R.string.app_verstion);
                return encStr + "@" + tempKey + "@" + appVer + "@" + hmacStr;


            } catch (Exception e) {
                Log.getStackTraceString(e);
                GlobalVariable globalVariable = (GlobalVariable)context.getApplicationContext();
                HashMap inputError = new HashMap();
                inputError.put("exception",Log.getStackTraceString(e));
                globalVariable.sendCommonLogWithPhone((Activity) context,"APP AES encryptV2 error\n is " + inputError.toString(),"0999999999");

                return null;
            }


        }
        else
            return null;
    }


    public static String decryptLocal(Context context, String encryptedData) {
        String appVer = "";
        String secertMsg= encryptedData;

        // Example: "C@K@V@H" splits into four parts, so C is decrypted with K, the key field of
        // encrypt's output; input with two or fewer parts is passed whole as the ciphertext.
        if(encryptedData.split("@").length > 2) {
            secertMsg= encryptedData.split("@")[0];
            appVer = encryptedData.split("@")[1];
        }

        return decrypt(secertMsg,appVer,context);
    }

    /**
     * Reverses encrypt's first field: the Base64 is decoded in either alphabet, then decrypted
     * with the same resource IV and transformation. The plaintext bytes become a String in the
     * platform default charset. Only the listed crypto exceptions give null; other runtime errors
     * propagate to the caller.
     */
    public static String decrypt(String encryptedData, String key, Context context) {
        if (encryptedData != null && key!=null) {
            SecretKey secKey = convertSecretKey(key);

            byte[] iv = hexToBytes(context.getResources().getString(R.string.aes_iv));
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            try {
                Cipher cipher = Cipher.getInstance(context.getResources().getString(R.string.aes_meta_data));
                cipher.init(Cipher.DECRYPT_MODE, secKey, ivspec);

                byte[] resultBytes = cipher.doFinal(AndroidBase64Util.decode(encryptedData));
                String decryptedStr = new String(resultBytes);
                return decryptedStr;
            } catch (NoSuchAlgorithmException |
                    NoSuchPaddingException |
                    InvalidKeyException |
                    InvalidAlgorithmParameterException |
                    IllegalBlockSizeException |
                    BadPaddingException e) {
                Log.getStackTraceString(e);
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits: byte -1 gives "ff",
     * and byte 10 gives "a", padded to "0a".
     */
    public static String bytesToHex(byte[] hash) {
        String hex = "";
        for (int i = 0; i < hash.length; i++) {
            String h = Integer.toHexString(0xFF & hash[i]);
            if (h.length() == 1) {
                hex = AppHelper.concat(hex, "0");
            }
            hex = AppHelper.concat(hex, h);
        }
        return hex;
    }

    /**
     * Reads two characters per byte, so an odd trailing character is ignored; "ff" parses to 255,
     * whose byteValue is -1, and non-hex text throws NumberFormatException.
     */
    public static byte[] hexToBytes(String key) {
        int len = 0;
        byte[] b;

        len = key.length() / 2;
        b = new byte[len];

        for (int i = 0; i < len; i++) {
            b[i] = Integer.valueOf(key.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return b;

    }

    private static SecretKey convertSecretKey(String key) {
        return convertSecretKeySpec(key);
    }

    /**
     * Because the result is always 32 bytes, keys from generateKey(128) or generateKey(192) are
     * used at AES-256 length rather than their own.
     */
    private static SecretKeySpec convertSecretKeySpec(String key) {
        // 32-byte AES key, zero-padded or truncated
        byte[] bytes = new byte[32];
        Arrays.fill(bytes, (byte) 0);
        byte[] keys = hexToBytes(key);
        System.arraycopy(keys, 0, bytes, 0, keys.length < 32 ? keys.length : 32);

        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * The AES key bytes serve as the HMAC-SHA256 key over the ciphertext, giving 32 bytes, which
     * encrypt renders as 64 hex characters.
     */
    private static byte[] generateHMAC(byte[] encData, SecretKey key) throws InvalidKeyException, NoSuchAlgorithmException {
        //hmac
        String algorithm = "HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(key);
        return mac.doFinal(encData);
    }

    /**
     * A Provider named Crypto, version 1.0, mapping SecureRandom.SHA1PRNG to the named
     * implementation class; its entries apply only once the provider is installed or passed to a
     * getInstance call.
     */
    public static final class CryptoProvider extends Provider {
        private static final long serialVersionUID = 1113666841803162842L;

        @SuppressWarnings("unchecked")
        public CryptoProvider() {
            super("Crypto", 1.0, "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");
            put("SecureRandom.SHA1PRNG", "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

}
