/*
 * Runs as a short-lived activity that receives notification intents and uses ActionFilter to
 * decide whether to handle them. When it handles one, it copies the action and extras into a new
 * intent and queues that intent on NotificationJobIntentService. The finally block finishes the
 * activity on every path: an early return, a forward or a caught exception.
 * NotificationInterceptionProcessor calls ActionFilter too.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import sdkcore.LogLevel
import sdkcore.Logger

class NotificationInterceptionActivity : Activity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Cleared before the filter runs, so intents that are ignored still reset the
            // service's flag.
            NotificationJobIntentService.notificationFlag = false
            val intent = intent

            if (!ActionFilter.shouldIntercept(intent.action, intent.extras)) {
                return
            }
            val deepLinkRefer = intent.getStringExtra("deepLink")
            Logger.log(LogLevel.DEBUG, "NotificationInterceptionActivity", "deepLink::: " + deepLinkRefer)
            if (intent.hasExtra("deepLink")) {
                val uri = Uri.parse(deepLinkRefer)
                Logger.log(LogLevel.DEBUG, "NotificationInterceptionActivity", uri.scheme + " ::scheme " + ("notify" == uri.scheme))
                // Added before the extras are copied below, so the forwarded intent carries the pn
                // marker whenever a deepLink extra is present.
                intent.putExtra("pn", true)
            }
            val action = intent.action
            val extras = intent.extras
            val serviceIntent = Intent(this, NotificationJobIntentService::class.java)
            if (action != null) {
                serviceIntent.action = action
            }
            if (extras != null) {
                serviceIntent.putExtras(extras)
            }
            NotificationJobIntentService.enqueue(this, serviceIntent)
        } catch (ex: Exception) {
            Logger.logFormat(LogLevel.DEBUG, "NotificationInterceptionActivity", "Exception - %s", ex)
        } finally {
            finish()
        }
    }

    object ActionFilter {
        @JvmStatic
        fun shouldIntercept(action: String?, extras: Bundle?): Boolean {
            Logger.logFormat(LogLevel.DEBUG, "NotificationInterceptionActivity", "Action - %s ", action)
            // Click actions pass if either share flag is set, or if a deep link's host is not
            // next, prev, change or dismiss. For example, a deep link with host next returns
            // false. Any other action passes only if it equals notification_clicked.
            if ("actionClicked" == action) {
                if (extras?.getBoolean("sharePhoneNumber") == true) {
                    return true
                } else if (extras?.getBoolean("shareEmail") == true) {
                    return true
                } else {
                    extras?.getString("deepLink")?.let {
                        val uri = Uri.parse(it)
                        return uri.host != "next" && uri.host != "prev" && uri.host != "change" && uri.host != "dismiss"
                    }
                    return false
                }
            } else {
                return "notification_clicked" == action
            }
        }
    }
    companion object {
        const val defaultIndex = 0
    }
}
