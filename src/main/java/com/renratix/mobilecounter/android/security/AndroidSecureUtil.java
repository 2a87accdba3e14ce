/*
 * Encrypts and decrypts app-local strings with an AES key kept in the Android Keystore under the
 * app's package name, and encrypts strings for a backend with RSA-OAEP using a public key read
 * from a raw resource. Local encryption creates the key on first use and returns the Base64
 * ciphertext and IV joined by '#'; decryption splits that format and reverses it. Cipher
 * transformation names come from NativeSecurityUtil.getNativeData. The public encrypt, decrypt and
 * key methods return null on any exception instead of throwing.
 */
package com.renratix.mobilecounter.android.security;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class AndroidSecureUtil {


    private static final String TAG = "AndroidAesUtil";

    /**
     * Generates a Keystore-held AES key aliased by the package name, limited to encrypt/decrypt in
     * GCM mode with no padding; callers fetch it back by alias rather than using a return value.
     */
    private static void createKey(String packageName) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException{
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                        packageName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
        keyGenerator.generateKey();
    }

    /**
     * 將資訊進行加密後回傳
     * @param oriValue  原始資料
     * @return 回傳加密過後的資料
     */
    public static String encryptLocalData(Context context, String oriValue)
    {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before lookups; null means no stream or password
            // is needed.
            keyStore.load(null);
            String packageName = context.getPackageName();
            SecretKey key1 = (SecretKey)keyStore.getKey(packageName, null);
            // On the first call for this install no key exists yet, so one is created and read
            // back.
            if (key1 == null) {
                createKey(packageName);
                key1 = (SecretKey)keyStore.getKey(packageName, null);
            }
            Objects.toString(key1);
            Cipher cipher = Cipher.getInstance(NativeSecurityUtil.getNativeData(context, "4"));
            // No IV is supplied, so the cipher picks a fresh one on each call; it must be kept
            // with the ciphertext or the data cannot be decrypted.
            cipher.init(Cipher.ENCRYPT_MODE, key1);
            byte[] iv = cipher.getIV();
            // Output is "ciphertext#iv"; decryptLocalData splits on the '#'.
            return AndroidBase64Util.encodeToUrlSafeString(cipher.doFinal(oriValue.getBytes("UTF-8"))) + "#" + AndroidBase64Util.encodeToUrlSafeString(iv);
        } catch (Exception e) {
            Log.getStackTraceString(e);
            // The error path casts the context to Activity and its application context to
            // GlobalVariable, and reports only the input length, never the value.
            GlobalVariable global = (GlobalVariable)context.getApplicationContext();
            HashMap param = new HashMap();
            param.put("oriValueLength", oriValue == null ? "null" : String.valueOf(oriValue.length()));
            param.put("exception", Log.getStackTraceString(e));
            global.sendCommonLogWithPhone((Activity)context, "APP AES encryptV2 error\n is " + param.toString(), "0999999999");
            return null;
        }
    }


    /**
     * 將資料進行解密
     * @param encryptKey  加密後的資料
     * @return 回傳解密過後的資料
     */
    public static String decryptLocalData(Context context, String encryptKey)
    {

        try {
            // Input without a '#' throws here, and like a null input it ends in the catch and
            // yields null.
            String encryptedText = encryptKey.split("#")[0];
            String iv = encryptKey.split("#")[1];
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String key = context.getPackageName();
            SecretKey key1 = (SecretKey)keyStore.getKey(key, null);
            // A newly created key cannot decrypt data sealed under an earlier one, so doFinal then
            // fails and the method returns null.
            if(key1 == null){
                createKey(key);
                key1 = (SecretKey) keyStore.getKey(key, null);
            }
            Cipher cipher = Cipher.getInstance(NativeSecurityUtil.getNativeData(context,"4"));
            // Rebuilds the GCM parameters from the stored IV with a 128-bit authentication tag.
            GCMParameterSpec spec = new GCMParameterSpec(128, AndroidBase64Util.decode(iv));
            cipher.init(Cipher.DECRYPT_MODE, key1, spec);
            // doFinal checks the GCM tag, so altered ciphertext or IV throws and the result is
            // null.
            byte[] vals = cipher.doFinal(AndroidBase64Util.decode(encryptedText));
            String decryptText = new String(vals, "UTF-8");
            return decryptText;
        } catch (Exception e) {
            Log.getStackTraceString(e);
            return null;
        }
    }

    /**
     * 回傳 Basic 認證用的 "clientId:clientSecret"（由 NativeSecurityUtil.startNativeLogic 取得的資料）
     */
    public static String build(Context context, byte[] nativeLogicData)
    {
        // Only decodes the given bytes as UTF-8; the context is not consulted.
        return new String(nativeLogicData, StandardCharsets.UTF_8);
    }

    public static String encryptForBackend(Context context, final String oriValue)
    {
        String accountID = null;
        // OAEP with SHA-256 for both the digest and MGF1 and the default empty label; the server
        // must decrypt with the same parameters.
        final OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"),
                PSource.PSpecified.DEFAULT);
        try {
            Cipher localCipher = Cipher.getInstance(NativeSecurityUtil.getNativeData(context,"2"));
            // Mode 1 is Cipher.ENCRYPT_MODE; if the public key could not be loaded it is null,
            // init throws and the method returns null.
            localCipher.init(1,getServerPublicKey(context), spec);
            // OAEP caps the plaintext size: with a 2048-bit key and SHA-256 the limit is 256 -
            // 2*32 - 2 = 190 bytes, and longer input fails and returns null.
            byte[] encryptedBytes = localCipher.doFinal(oriValue.getBytes("UTF8"));
            accountID = AndroidBase64Util.encodeToUrlSafeString(encryptedBytes);
            return accountID;
        }
        catch (Exception e)
        {
            Log.getStackTraceString(e);
            return null;
        }
    }

    /**
     * Returns null instead of throwing if the resource cannot be read or parsed as an RSA key.
     */
    public static PublicKey getServerPublicKey(Context localContext) {
        PublicKey publicKey = null;
        try {
            // raw resource holding the server's X.509-encoded RSA public key
            byte[] pubRaw = loadResourceBytes(localContext, 2131755010);
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pubRaw);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKey = kf.generatePublic(pubSpec);
        } catch (Exception e) {
            e.getMessage();
        }
        return publicKey;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read.
     */
    private static byte[] loadResourceBytes(Context context, int resourceId)
            throws IOException {
        Resources resources = context.getResources();
        InputStream is = resources.openRawResource(resourceId);
        byte[] data = new byte[is.available()];
        is.read(data);
        return data;
    }
}
