package util;

/**
 * Starts an API path builder: base + separator, e.g. "homeAnnouncement/cdn/groupPush/get" + "/",
 * for the caller to append the id to.
 */
public class PathUtil {

    /**
     * A new builder on each call; the caller appends the id and calls toString().
     */
    public static StringBuilder join(String base, String separator) {
        StringBuilder builder = new StringBuilder();
        builder.append(base);
        builder.append(separator);
        return builder;
    }
}
