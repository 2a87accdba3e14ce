/*
 * Small helper for broadcast PendingIntents, plus a flag constant whose value depends on the
 * running SDK level.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PendingIntentUtil {
    public static final int FLAG_MUTABLE_COMPAT;

    static {
        // The flag is zero below SDK 31. createBroadcast never adds it, so callers must OR it into
        // flags themselves.
        FLAG_MUTABLE_COMPAT = Build.VERSION.SDK_INT >= 31 ? 33554432 : 0;
    }

    public static PendingIntent createBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

}
