package api;

import android.widget.EditText;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

import java.util.Map;

/**
 * Outlined snippets of the request-building code.
 */
public class ApiParamHelper {

    /**
     * Puts one parameter and returns a new request to send the map with.
     */
    public static RequestTask putAndCreateRequest(Map params, String key, String value) {
        // The new request does not carry the map, so the caller must send the map along with it.
        params.put(key, value);
        return new RequestTask();
    }

    public static int textLength(EditText editText) {
        // This counts UTF-16 chars, so a character outside the BMP counts as 2.
        return editText.getText().toString().length();
    }

    /**
     * Puts the field's text into the map under the key.
     */
    public static void putText(EditText editText, Map params, String key) {
        // The text is copied when this is called, so later edits to the field do not reach the
        // map.
        params.put(key, editText.getText().toString());
    }
}
