/*
 * Receives a RequestTask response map; loginTimeOut gets responses whose code is -9900.
 */
package com.renratix.mobilecounter.android.app.tool.HttpsConnection;

import java.util.Map;

public interface RequestTaskHandler {
    void onPostExecute(Map<String, Object> response);
    void loginTimeOut(Map<String,Object> response);
}
