// Stand-in for the marketing SDK's event facade (the AiQUA "QG" client, not served by any registry):
// the v2 screens send login/bind events through it; the v3 screens dropped these calls.
package analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class EventTracker {

    private static final String TAG = "EventTracker";
    private static EventTracker instance;

    public static void init(Application application) {
        getInstance(application);
    }

    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void setUserProperty(String key, String value) {
        Log.d(TAG, "property " + key);
    }

    public void setProperty(String key, String value) {
        setUserProperty(key, value);
    }

    public void put(String key, String value) {
        setUserProperty(key, value);
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "event " + eventName);
    }

    public void track(String eventName) {
        logEvent(eventName);
    }

    public void trackEvent(String eventName) {
        logEvent(eventName);
    }

    public void send(String eventName) {
        logEvent(eventName);
    }
}
