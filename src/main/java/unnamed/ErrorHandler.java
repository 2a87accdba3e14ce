/*
 * Declares a handler that receives an InvocationContext and the Throwable raised in it. The
 * handler may throw reflective access or invocation exceptions, and DEFAULT refers to the shared
 * DefaultErrorHandler instance.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

public interface ErrorHandler extends InvocationContext.BaseHandler {

    final class DefaultErrorHandler implements InvocationContext.Handler2 {
        public static final DefaultErrorHandler INSTANCE = new DefaultErrorHandler();
    }

    DefaultErrorHandler DEFAULT = DefaultErrorHandler.INSTANCE;

    void handleError(InvocationContext context, Throwable throwable) throws IllegalAccessException, InvocationTargetException;
}
