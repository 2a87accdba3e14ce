/*
 * Hashes a string's UTF-8 bytes with SHA-256 or SHA-1 and returns the digest as upper-case hex;
 * both public helpers go through one private method that uses AndroidAesUtil.bytesToHex. The
 * constructor's verifyCode is not read by these static methods.
 */
package com.renratix.mobilecounter.android.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 雜湊工具：回傳大寫十六進位的 SHA-256 / SHA-1 摘要。
 */
public class VerificationUtil {

    private String verifyCode;

    public VerificationUtil(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public static String doSha256UpperCase(String value) {
        return digestUpperCase("SHA-256", value);
    }

    public static String doSha1UpperCase(String value) {
        return digestUpperCase("SHA-1", value);
    }

    private static String digestUpperCase(String algorithm, String value) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
            return AndroidAesUtil.bytesToHex(hash).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked because Java platforms are required to provide both algorithms,
            // so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
