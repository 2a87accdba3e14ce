/*
 * Routes broadcasts to NotificationJobIntentService and checks the cases in a fixed order.
 * User-present is sent as aup with no extras. Extras holding a type key are sent as pig. Actions
 * that ActionFilter accepts are dropped here. A notification_deleted intent is rebuilt as a
 * three-field bundle. Anything else is forwarded with its own action and extras. Every forward
 * goes through dispatch, and exceptions are only logged.
 */
package com.minevel.aiqua.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import sdkcore.LogLevel
import sdkcore.Logger

class NotificationInterceptionProcessor : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // This check runs before the flag reset, so a user-present broadcast leaves
            // notificationFlag unchanged.
            if (Intent.ACTION_USER_PRESENT == intent.action) {
                Logger.log(LogLevel.DEBUG, "NotificationInterceptionProcessor", "inside user is present")
                dispatch(context, "aup", null)
                return
            }
            NotificationJobIntentService.notificationFlag = false
            val extras = intent.extras
            if (extras != null && extras.containsKey("type")) {
                dispatch(context, "pig", extras)
                return
            }
            // When ActionFilter accepts the action, this returns without dispatching, so this
            // receiver never queues those actions.
            if (NotificationInterceptionActivity.ActionFilter.shouldIntercept(
                    intent.action,
                    intent.extras
                )) {
                return
            } else if ("notification_deleted" == intent.action) {
                // Only the three ids are copied into a fresh bundle. Missing extras take the
                // defaults written here, so the Android id becomes 0 and the channel becomes null.
                val bundle = Bundle()
                bundle.putLong(
                    "notificationId",
                    intent.getLongExtra("notificationId", 281739L)
                )
                bundle.putInt(
                    "androidNotificationId",
                    intent.getIntExtra("androidNotificationId", 0)
                )
                bundle.putString(
                    "androidNotificationChannelId",
                    intent.getStringExtra("androidNotificationChannelId")
                )
                dispatch(context, "notification_deleted", bundle)
                return
            }
            val deepLinkRefer = intent.getStringExtra("deepLink")
            Logger.log(LogLevel.DEBUG, "NotificationInterceptionProcessor", "deepLink::: $deepLinkRefer")
            if (intent.hasExtra("deepLink")) {
                val uri = Uri.parse(deepLinkRefer)
                Logger.log(LogLevel.DEBUG, "NotificationInterceptionProcessor", uri.scheme + " ::scheme " + ("notify" == uri.scheme))
                intent.putExtra("pn", true)
            }
            dispatch(context, intent.action, intent.extras)
        } catch (ex: Exception) {
            Logger.logFormat(LogLevel.DEBUG, "NotificationInterceptionProcessor", "Exception - %s", ex)
        }
    }

    companion object {
        @JvmStatic
        fun dispatch(
            context: Context,
            action: String?,
            extras: Bundle?
        ) {
            // Builds an explicit service intent. A null action or null extras leaves that part
            // unset before the intent is enqueued.
            val fwdIntent = Intent(context, NotificationJobIntentService::class.java)
            if (action != null) {
                fwdIntent.action = action
            }
            if (extras != null) {
                fwdIntent.putExtras(extras)
            }
            NotificationJobIntentService.enqueue(context, fwdIntent)
        }
    }
}
