/*
 * Contract that turns a route and a server response into an optional follow-up request. NO_OP
 * always answers null, and DEFAULT is a preconstructed DefaultInterceptor.
 */
package unnamed;

public interface Interceptor {
    public static final Companion COMPANION = Companion.INSTANCE;
    public static final Interceptor NO_OP = new Companion.NoOpInterceptor();
    public static final Interceptor DEFAULT = new DefaultInterceptor(null, 1, null);

    OutgoingRequest intercept(ConnectionRoute route, ServerResponse response);

    public static final class Companion {
        public static final Companion INSTANCE = new Companion();

        public static final class NoOpInterceptor implements Interceptor {
            @Override
            public OutgoingRequest intercept(ConnectionRoute route, ServerResponse response) {
                // The response is still checked here, although this implementation never reads it.
                ParamChecks.checkNotNullParam(response, "response");
                return null;
            }
        }
    }
}
