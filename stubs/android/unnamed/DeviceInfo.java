// Stand-in for the app's device-trait reader over the Google Home APIs (not served).
package unnamed;

import com.google.home.HomeDevice;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * The device type name, e.g. "FanDevice".
     */
    public static String getTypeName(HomeDevice device) {
        return device.getTypeName();
    }

    public static String getId(HomeDevice device) {
        return device.getId();
    }
}
