package q;

/**
 * Outlined snippet of v2/BillInfoLatestFragment (axis label building).
 */
public class f_2 {

    /**
     * A new StringBuilder holding a followed by b.
     */
    public static StringBuilder d(String a, String b) {
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        builder.append(b);
        return builder;
    }
}
