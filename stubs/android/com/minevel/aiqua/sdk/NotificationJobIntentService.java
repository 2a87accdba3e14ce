// Stand-in for the marketing SDK's notification work service (the SDK is not served by any
// registry): cancels the SDK's notification; the forwarded notification events are only logged.
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import sdkcore.LogLevel;
import sdkcore.Logger;

public final class NotificationJobIntentService {

    /** Cleared when a notification is tapped, deleted or acted on. */
    public static boolean notificationFlag;

    private NotificationJobIntentService() {
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    public static void enqueue(Context context, Intent intent) {
        Logger.log(LogLevel.DEBUG, "NotificationJobIntentService", "event " + intent.getAction() + " " + intent.getExtras());
    }
}
