/*
 * Checks that AndroidBase64Util.decode round-trips both URL-safe text whose trailing '=' padding
 * was stripped and text from the standard encoder.
 */
package com.renratix.mobilecounter.android.security;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Base64 that the encrypted fields travel in (AndroidAesUtil writes URL-safe text). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AndroidBase64UtilTest {

    @Test
    public void decodeRestoresStrippedPaddingOfUrlSafeText() {
        byte[] data = {(byte) 0xfb, (byte) 0xff, 0x01, 0x02};      // '-' and '_' in URL-safe form
        // Four bytes encode to eight characters ending in "=="; after trimming, six remain, and
        // decode must make up the missing padding.
        String urlSafe = AndroidBase64Util.trimEndPadding(AndroidBase64Util.encodeToUrlSafeString(data));
        assertArrayEquals(data, AndroidBase64Util.decode(urlSafe));

        byte[] text = "ab".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, AndroidBase64Util.decode(AndroidBase64Util.encodeToString(text)));
    }
}
