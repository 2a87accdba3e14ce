// Stand-in replacement of the app's server (not the original): undoes the app's field encryption
// (security/AndroidAesUtil, and the older security/AndroidDesUtil) with the shared settings, and
// checks the tokens of the Play Integrity / App Check stand-ins.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class AppCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Settings settings;

    public AppCrypto(Settings settings) {
        this.settings = settings;
    }

    /**
     * The plain text of a value the app encrypted: AES "<urlsafe base64>@<hex key>@<app ver>@<hex
     * HMAC-SHA256 of the cipher bytes>" (IV and transformation from the settings), or DES
     * "<hex>@<24-char seed>". Null when the value is in neither form or fails its HMAC.
     */
    public String decrypt(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.trim().split("@");
        try {
            if (parts.length == 4) {
                byte[] cipherBytes = base64(parts[0]);
                SecretKeySpec key = aesKey(parts[1]);
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(key);
                if (!MessageDigest.isEqual(mac.doFinal(cipherBytes), hex(parts[3]))) {
                    return null;
                }
                Cipher cipher = Cipher.getInstance(settings.get("aes_meta_data"));
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(hex(settings.get("aes_iv"))));
                return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
            }
            if (parts.length == 2 && parts[0].matches("([0-9a-fA-F]{2})+")) {
                Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(parts[1].getBytes(StandardCharsets.UTF_8), "DESede"));
                return new String(cipher.doFinal(hex(parts[0])), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** AndroidAesUtil's key: the hex key zero-padded or cut to 32 bytes. */
    private static SecretKeySpec aesKey(String hexKey) {
        byte[] key = new byte[32];
        byte[] given = hex(hexKey);
        System.arraycopy(given, 0, key, 0, Math.min(given.length, 32));
        return new SecretKeySpec(key, "AES");
    }

    private static byte[] base64(String s) {
        String b = s.replace('+', '-').replace('/', '_').replaceAll("=+$", "");
        return Base64.getUrlDecoder().decode(b);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /**
     * Why a Play Integrity (or, with appCheck, App Check) stand-in token is refused, or null when
     * it passes. Token = base64url(payload JSON) + "." + hex HMAC-SHA256(integrity_key, that
     * base64url text); the payload names this app's package, a timestamp within the window, and
     * deviceIntegrity MEETS_DEVICE_INTEGRITY (App Check: appCheck OK).
     */
    public String integrityProblem(String token, boolean appCheck, long nowMillis) {
        if (token == null || token.isEmpty()) {
            return "未提供完整性權杖";
        }
        int dot = token.lastIndexOf('.');
        if (dot <= 0) {
            return "完整性權杖格式錯誤";
        }
        String payload = token.substring(0, dot);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.get("integrity_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(expected, hex(token.substring(dot + 1).toLowerCase()))) {
                return "完整性權杖簽章不符";
            }
            JSONObject p = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
            if (!settings.packageName.equals(p.optString("packageName"))) {
                return "完整性權杖的應用程式不符";
            }
            if (!p.has("timestampMillis") || Math.abs(nowMillis - p.getLong("timestampMillis")) > settings.integrityWindowMillis) {
                return "完整性權杖已逾時";
            }
            boolean verdict = appCheck ? "OK".equals(p.optString("appCheck"))
                    : "MEETS_DEVICE_INTEGRITY".equals(p.optString("deviceIntegrity"));
            return verdict ? null : "裝置未通過完整性驗證";
        } catch (Exception e) {
            return "完整性權杖無法解析";
        }
    }

    /** SHA-256 as upper-case hex, as the app hashes ID numbers (idNumberSha). */
    public static String sha256Upper(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static boolean constantEquals(String a, String b) {
        return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
