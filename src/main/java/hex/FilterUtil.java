/*
 * Encodes each byte as two lower-case hex characters, high nibble first, and turns one hex
 * character back into its value, reporting the character's position when it is not a hex digit.
 */
package hex;

import codec.HexDecodeException;

/**
 * Hex encoding and decoding of cipher bytes (lower-case digits).
 */
public class FilterUtil {

    public static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static char[] encodeBytes(byte[] data) {
        char[] out = new char[data.length << 1];
        for (int i = 0, j = 0; i < data.length; i++) {
            // Masking with 0xF0 before the unsigned shift keeps negative bytes in 0..15; byte -1
            // gives 0xF0 >>> 4 = 15, which is 'f'.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }

    public static int toDigit(char ch, int index) throws HexDecodeException {
        // Character.digit accepts both upper- and lower-case digits, so decoding is not limited to
        // this class's lower-case output.
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new HexDecodeException("Illegal hexadecimal character " + ch + " at index " + index, index);
        }
        return digit;
    }
}
