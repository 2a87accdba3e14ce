package com.renratix.mobilecounter.android.app;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The test host as a registered device: Google's messaging service is out of reach, so getToken gives this device's token. */
@Implements(FirebaseMessaging.class)
public class FirebaseTokenStandIn {
    /**
     * A fixed value, so tests can compare what the app sends with this token.
     */
    public static final String TOKEN = "dTestDevice:APA91bLocalRegistrationToken";

    @Implementation
    protected Task<String> getToken() {
        // An already completed task, so the app's listeners run without waiting on the network.
        return Tasks.forResult(TOKEN);
    }
}
