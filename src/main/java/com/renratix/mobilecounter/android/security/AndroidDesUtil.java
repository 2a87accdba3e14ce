/*
 * Encrypts strings with Triple DES in ECB mode and packs the result as hex ciphertext, an "@",
 * then the seed text; decrypt reverses that packed form. The cipher key is the bytes of a
 * printable seed string. That seed is either a Base64-encoded generated key or random characters
 * from a fixed table, and it is carried alongside the ciphertext. Both encrypt overloads fall back
 * to encryptV2 on any exception. encryptV2 reports its own failures through the application object
 * and returns null. decrypt returns an empty string on null, empty or undecodable input.
 */
package com.renratix.mobilecounter.android.security;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import codec.HexDecodeException;
import hex.FilterUtil;

public class AndroidDesUtil {
    private static final String TAG = "AndroidDesUtil";
    public static String decrypt(String info, Context context) {
        String str = "";
        if (info != null && !"".equals(info)) {
            SecureRandom sr = new SecureRandom();
            String seed = "";
            // Input is split at "@": the part before it is the hex ciphertext and the part after
            // it is the seed, and any further "@" sections are ignored.
            if (info.contains("@")) {
                seed = info.split("@")[1];
                info = info.split("@")[0];
            }

            char[] data = info.toCharArray();
            try {
                Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(seed.getBytes(), "DESede"), sr);

                char[] digits = FilterUtil.DIGITS;
                // hex-decode the cipher text, two characters per byte
                int length = data.length;
                // Two hex characters make one byte, so an odd length cannot be decoded; the
                // exception is caught below and the method returns the empty string.
                if ((length & 1) != 0) {
                    throw new HexDecodeException("Odd number of characters.", 0);
                }
                byte[] decoded = new byte[length >> 1];
                int i = 0;
                int j = 0;
                while (i < length) {
                    // The first character supplies the high four bits and the second the low four,
                    // so "3F" gives 0x30 | 0x0F = 0x3F.
                    int high = FilterUtil.toDigit(data[i], i) << 4;
                    i++;
                    int value = high | FilterUtil.toDigit(data[i], i);
                    i++;
                    decoded[j] = (byte) (value & 0xff);
                    j++;
                }
                // Plaintext bytes are read back as UTF-8, while the encrypt methods produce them
                // with the platform default charset from getBytes().
                str = new String(c.doFinal(decoded), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }
        }
        return str;
    }

    public static String encrypt(String info, Context context) {

        String str = "";
        String seed;
        try {
            KeyGenerator _generator = KeyGenerator.getInstance("DESede");
            _generator.init(128, new SecureRandom());
            SecretKey key = _generator.generateKey();
            // The Base64 text of the generated key, not the raw key, becomes the seed; its bytes
            // are the cipher key, and the same text is appended after "@" so decrypt can rebuild
            // the key.
            seed = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);

            SecureRandom sr = new SecureRandom();
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding", "BC");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed.getBytes(), "DESede"), sr);

            // hex-encode the cipher bytes
            byte[] cipherByte = c.doFinal(info.getBytes());
            str = new String(FilterUtil.encodeBytes(cipherByte));
        } catch (Exception e) {
            e.getMessage();
            HashMap<String, String> logMap = new HashMap<>();
            logMap.put("oriValue", info);
            logMap.put("exception", Log.getStackTraceString(e));
            // Any failure here, including a missing "BC" provider, retries with encryptV2 and its
            // random-text key.
            return encryptV2(info, context);
        }
        return str + "@" + seed;
    }

    public static String encryptV2(String info, Context context) {
        String seed = "";
        try {
            // Table characters are ASCII, so 24 characters give the 24 key bytes Triple DES uses
            // as three 8-byte DES keys.
            seed = getRandomKey(24);
            SecureRandom sr = new SecureRandom();
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding", "BC");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed.getBytes(), "DESede"), sr);

            // hex-encode the cipher bytes
            byte[] cipherByte = c.doFinal(info.getBytes());
            info = new String(FilterUtil.encodeBytes(cipherByte));
        } catch (Exception e) {
            Log.getStackTraceString(e);
            // The error path needs the application context to be a GlobalVariable and context
            // itself to be an Activity; otherwise a cast throws out of this catch block.
            GlobalVariable globalv = (GlobalVariable) context.getApplicationContext();
            String msg = "APP encryptV2 error\n is ";
            HashMap<String, String> logMap = new HashMap<>();
            logMap.put("oriLength", String.valueOf(info == null ? 0 : info.length()));
            logMap.put("exception", Log.getStackTraceString(e));
            globalv.sendCommonLogWithPhone((Activity) context, msg+ logMap.toString(),"0999999999");
            return null;
        }
        return info + "@" + seed;
    }
     /**
      * Works like the two-argument encrypt; the seed argument is overwritten, so the returned seed
      * is the newly generated one, or encryptV2's seed on failure.
      */
     public static String encrypt(String info, Context context, String seed) {
		
        try {
        	KeyGenerator _generator = KeyGenerator.getInstance("DESede");		
    		_generator.init(128, new SecureRandom());
    		SecretKey key = _generator.generateKey();
    		seed = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    		
    		SecureRandom sr = new SecureRandom();
    		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding", "BC");
    		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed.getBytes(), "DESede"), sr);
    		
    		// hex-encode the cipher bytes
    		byte[] cipherByte = c.doFinal(info.getBytes());
    		info = new String(FilterUtil.encodeBytes(cipherByte));
        } catch (Exception e) {
            e.getMessage();
            GlobalVariable globalv = (GlobalVariable) context.getApplicationContext();
            HashMap<String, String> logMap = new HashMap<>();
            logMap.put("oriValue", info);
            logMap.put("exception", Log.getStackTraceString(e));
            return encryptV2(info, context);
        }
        return info + "@" + seed;
    }

    public static String getRandomKey(int length) {
        // The table holds 65 characters: 26 uppercase letters, 10 digits, three punctuation marks
        // and 26 lowercase letters.
        return getRandomKey(length, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_abcdefghijklmnopqrstuvwxyz");
    }

    public static String getRandomKey(int length, String table) {
        StringBuffer sb = new StringBuffer();
        Random r = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently by a SecureRandom index into table; a length
            // of zero or less returns an empty string, and an empty table makes nextInt throw.
            sb.append(table.charAt(r.nextInt(table.length())));
        }
        return sb.toString();
    }
}
