// Stand-in for the app's on/off command wrapper over the Google Home APIs (not served): no device
// can be reached, so every command reports an error.
package unnamed;

import com.google.home.HomeDevice;

import kotlin.Unit;

public final class DeviceControl {

    private DeviceControl() {
    }

    public interface ToggleCallback<T> {
        void onResult(T result);

        void onError(Throwable t);
    }

    public static void setOnOff(HomeDevice device, boolean on, ToggleCallback<Unit> callback) {
        callback.onError(new UnsupportedOperationException("Google Home device control is not available"));
    }
}
