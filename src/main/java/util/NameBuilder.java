package util;

/**
 * Builds a per-slot view id name: prefix builder + slot index + suffix, e.g. "photo" + 2 + "_btn".
 */
public class NameBuilder {

    /**
     * Appends to the caller's builder, so a reused builder keeps earlier indexes and suffixes.
     */
    public static String build(StringBuilder builder, int index, String suffix) {
        builder.append(index);
        builder.append(suffix);
        return builder.toString();
    }
}
