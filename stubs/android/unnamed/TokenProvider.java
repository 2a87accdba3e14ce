// Stand-in for the Play Integrity token provider (Google attestation, not available here): it gives
// tokens signed with R.string.integrity_key, which the replacement server checks; it decides nothing.
package unnamed;

import android.content.Context;
import android.util.Base64;

import com.renratix.mobilecounter.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenProvider {

    private final Context context;

    public TokenProvider(Context context) {
        this.context = context;
    }

    /**
     * Blocking request for a new integrity token.
     */
    public String requestToken() throws TokenRequestException, TokenVerificationException, InterruptedException {
        try {
            return createToken(context, "deviceIntegrity", "MEETS_DEVICE_INTEGRITY");
        } catch (GeneralSecurityException e) {
            throw new TokenRequestException("integrity token request failed", e);
        }
    }

    /**
     * A new integrity token, or null when none can be made.
     */
    public String getToken() {
        try {
            return createToken(context, "deviceIntegrity", "MEETS_DEVICE_INTEGRITY");
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * base64url(payload JSON, no padding) + "." + hex HMAC-SHA256 of that text, keyed with
     * R.string.integrity_key.
     */
    public static String createToken(Context context, String verdictName, String verdictValue) throws GeneralSecurityException {
        String payloadJson = "{\"packageName\":\"" + context.getPackageName()
                + "\",\"nonce\":\"" + UUID.randomUUID()
                + "\",\"timestampMillis\":" + System.currentTimeMillis()
                + ",\"" + verdictName + "\":\"" + verdictValue + "\"}";
        String payload = Base64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(context.getResources().getString(R.string.integrity_key)
                .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return payload + "." + hex;
    }

    public static class TokenRequestException extends Exception {
        public TokenRequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class TokenVerificationException extends Exception {
        public TokenVerificationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
