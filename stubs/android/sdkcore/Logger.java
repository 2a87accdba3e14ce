// Stand-in for the marketing SDK's logger (the SDK is not served by any registry): writes to
// android.util.Log under the caller's tag.
package sdkcore;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void log(LogLevel level, String tag, String message) {
        if (level == LogLevel.ERROR) {
            Log.e(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    /** The message is a String.format pattern filled with the arguments. */
    public static void logFormat(LogLevel level, String tag, String format, Object... args) {
        log(level, tag, String.format(format, args));
    }

    /** As logFormat, always at error priority. */
    public static void logError(LogLevel level, String tag, String format, Object... args) {
        log(LogLevel.ERROR, tag, String.format(format, args));
    }
}
