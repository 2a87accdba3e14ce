/*
 * Fetches the device's Firebase messaging token in the background and saves it encrypted under the
 * "push_token" preference; a failed task returns without saving anything.
 */
package com.renratix.mobilecounter.android.app.PushNotificationService;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class RegistrationIntentService extends IntentService {
    public GlobalVariable globalVariable;

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            // The lock is held only while the listener is registered, and the listener runs later,
            // after the block has exited. Locking on a string literal shares the monitor with any
            // other code that locks the same literal.
            synchronized ("RegIntentService") {
                globalVariable = (GlobalVariable) this.getApplicationContext();
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        task.getException();
                        return;
                    }
                    String token = (String) task.getResult();
                    // Save
                    globalVariable.saveEncryptedPreference("push_token", token, this, true);
                });
            }
        } catch (Exception e) {
            // Failures are ignored
        }
    }
}
