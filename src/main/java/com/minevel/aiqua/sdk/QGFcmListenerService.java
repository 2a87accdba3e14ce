/*
 * Receives Firebase Cloud Messaging messages and passes each one to the AiquaManager bound to the
 * application context. When handleMessage returns false, the sender from getFrom() is logged at
 * debug level.
 */
package com.minevel.aiqua.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;

import sdkcore.AiquaManager;
import sdkcore.LogLevel;
import sdkcore.Logger;

import com.google.firebase.messaging.RemoteMessage;

public class QGFcmListenerService extends FirebaseMessagingService {
    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        if (!AiquaManager.get(getApplicationContext()).handleMessage(remoteMessage)) {
            Logger.log(LogLevel.DEBUG, "QGFcmListenerService", "Received unexpected message: ".concat(String.valueOf(remoteMessage.getFrom())));
        }
    }
}
