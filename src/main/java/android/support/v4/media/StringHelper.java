/*
 * Joins two strings with +, so a null operand becomes "null".
 */
package android.support.v4.media;

/**
 * Outlined string concatenation.
 */
public class StringHelper {

    public static String concat(String a, String b) {
        return a + b;
    }
}
