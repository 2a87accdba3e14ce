/*
 * Fills a lookup table once, at class load, that maps seven GeneratedMessageLite.MethodToInvoke
 * constants to the numbers 1 through 7, in declaration order here.
 */
package unnamed;

// Maps each method constant (value - 1) to its case number
public abstract class MethodSwitchMap {
    /**
     * Sized by the number of MethodToInvoke values; any slot never assigned below keeps 0.
     */
    public static final int[] methodCases = new int[GeneratedMessageLite.MethodToInvoke.values().length];

    static {
        // Each store sits in its own try, so a constant missing at run time makes only that store
        // throw NoSuchFieldError and leaves its slot at 0, while class initialisation still
        // completes.
        try {
            methodCases[GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE - 1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            methodCases[GeneratedMessageLite.MethodToInvoke.NEW_BUILDER - 1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            methodCases[GeneratedMessageLite.MethodToInvoke.BUILD_MESSAGE_INFO - 1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            methodCases[GeneratedMessageLite.MethodToInvoke.GET_DEFAULT_INSTANCE - 1] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            methodCases[GeneratedMessageLite.MethodToInvoke.GET_PARSER - 1] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            methodCases[GeneratedMessageLite.MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED - 1] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            methodCases[GeneratedMessageLite.MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED - 1] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
