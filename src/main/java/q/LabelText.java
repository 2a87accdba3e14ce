package q;

/**
 * Outlined snippet of v2/BillInfoLatestFragment (axis label building).
 */
public class LabelText {

    /**
     * A new StringBuilder holding a followed by b.
     */
    public static StringBuilder newBuilder(String a, String b) {
        // A null argument is appended as "null". The caller can keep appending to the returned
        // builder.
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        builder.append(b);
        return builder;
    }
}
