/*
 * Holds a process-wide map of extras that can be persisted as an encrypted JSON string in the
 * application's preferences under the key "ExtendedDataHolder". The constructor loads that string
 * through AndroidDesUtil.decrypt and RequestTask.toMap. putExtra with a context rewrites the whole
 * stored map, while the other put, remove and clear calls change memory only until the next
 * persisting put. getExtra with a context refreshes one key from storage before reading it.
 */
package com.renratix.mobilecounter.android.app.tool.GlobalVariable;

import android.content.Context;
import android.util.Log;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class ExtendedDataHolder {
    private static final String TAG = "ExtendedDataHolder";
    private final Map<String, Object> extras = new HashMap<>();
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static ExtendedDataHolder ourInstance = null;
    private Context mContext;

    private ExtendedDataHolder(final Context context) {
        mContext = context;
        GlobalVariable globalVariable = ((GlobalVariable) context.getApplicationContext());
        try {
            // A missing, undecryptable or malformed stored value leaves the map empty, since any
            // exception is caught and ignored.
            final String jsonArrayString = AndroidDesUtil.decrypt(globalVariable.getStringPreference(TAG, context), context);
            final Map<String, Object> tempmap = RequestTask.toMap(new JSONObject(jsonArrayString), context);
            extras.putAll(tempmap);
        } catch (Exception ex) {

        }
    }

    public static ExtendedDataHolder getInstance(final Context context) {
        if (ourInstance == null) {
            ourInstance = new ExtendedDataHolder(context);
        }
        return ourInstance;
    }

    public void clear() {
        extras.clear();
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public Object getExtra(String key, Context context) {
        GlobalVariable globalVariable = ((GlobalVariable) context.getApplicationContext());
        try {

            final String extrasJsonencryptedString = globalVariable.getStringPreference(ExtendedDataHolder.TAG, context);
            final String extrasJsonString = AndroidDesUtil.decrypt(extrasJsonencryptedString, context);
            final JSONObject extrasJsonOject = new JSONObject(extrasJsonString);
            final Map<String, Object> extrasMap = RequestTask.toMap(extrasJsonOject, context);
            // A key present in storage overwrites the in-memory value; if it is absent, the
            // in-memory value, if any, is returned unchanged.
            if (extrasMap.containsKey(key)) {
                extras.put(key, extrasMap.get(key));
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
        Objects.toString(extras.get(key));
        return extras.get(key);
    }

    public boolean hasExtra(String key) {
        return extras.containsKey(key);
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public void putExtra(String key, Object value, Context context) {
        extras.put(key, value);
        GlobalVariable globalVariable = ((GlobalVariable) context.getApplicationContext());
        try {
            // toJSONObject trims String values, so strings saved here come back trimmed on the
            // next load.
            final JSONObject json = RequestTask.toJSONObject(extras);
            final String jsonString = json.toString();
            final String encryptedJSONString = AndroidDesUtil.encrypt(jsonString, context);
            globalVariable.savePreference(TAG, encryptedJSONString, context);
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
    }

    public void remove(String key) {
        extras.remove(key);
    }
}
