/*
 * Wraps a Status in a ResolvableApiException when status.F() returns true, and otherwise in a
 * plain ApiException.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public abstract class StatusExceptionFactory
{
    public static ApiException createException(final Status status) {
        if (status.F()) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }
}
