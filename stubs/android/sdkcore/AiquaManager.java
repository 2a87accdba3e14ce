// Stand-in for the marketing SDK's manager (the SDK is not served by any registry): keeps the user
// attributes the SDK screens collect in the app's own preferences; no message is the SDK's.
package sdkcore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

public final class AiquaManager {

    private static AiquaManager instance;

    private final SharedPreferences preferences;

    private AiquaManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("aiqua_attributes", Context.MODE_PRIVATE);
    }

    public static synchronized AiquaManager get(Context context) {
        if (instance == null) {
            instance = new AiquaManager(context);
        }
        return instance;
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /** True when the push belongs to the SDK; without the SDK, none does. */
    public boolean handleMessage(RemoteMessage remoteMessage) {
        return false;
    }
}
