/*
 * Task continuation that returns a successful result as a Bundle and turns any failed result into
 * an IOException.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public final class BundleResponseParser implements TaskContinuation {
	public static final BundleResponseParser INSTANCE = new BundleResponseParser();
	@Override
	public final Object then(LocationResult2 result) throws IOException {
		if (result.isSuccessful()) {
			return (Bundle) result.getResult();
		} else {
			if (Log.isLoggable("Rpc", 3)) {
				"Error making request: ".concat(String.valueOf(result.getException()));
			}

			// The failed result's own exception is kept as the cause, under the fixed message
			// SERVICE_NOT_AVAILABLE.
			throw new IOException("SERVICE_NOT_AVAILABLE", result.getException());
		}
	}
}
