package unnamed;

/**
 * Clock for the signed request headers (X-Timestamp). The code names no time server, so the
 * device clock is the source and sync() has nothing to fetch.
 */
public class TimeSource {

    private static TimeSource instance;

    /**
     * Created on first use; synchronized so concurrent first calls get the same instance.
     */
    public static synchronized TimeSource getInstance() {
        if (instance == null) {
            instance = new TimeSource();
        }
        return instance;
    }

    public void sync() {
    }

    public long getTime() {
        // Wall-clock milliseconds, so the value jumps if the device clock is changed.
        return System.currentTimeMillis();
    }
}
