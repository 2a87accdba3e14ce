/*
 * Maps a Status to an Exception by delegating to StatusExceptionFactory.createException.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public class StatusExceptionConverter implements ApiExceptionMapper {

    @Override
    public final Exception getException(Status status) {

        return StatusExceptionFactory.createException(status);
    }

}
