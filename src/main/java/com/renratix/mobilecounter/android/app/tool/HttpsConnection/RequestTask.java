/*
 * Runs one backend API call off the main thread and hands the decoded response to a
 * RequestTaskHandler. doInBackground sends a POST or GET through ApiClient and stores the result
 * in the ret field: a JSON object reply becomes a Map, and a JSON array reply becomes a map
 * holding it under "list". onPostExecute then reads ret on the main thread, substitutes an error
 * map when it is still null, and routes code -9900 to loginTimeOut and everything else to
 * onPostExecute. The static helpers convert between org.json values and plain maps and lists, and
 * build form-encoded strings.
 */
package com.renratix.mobilecounter.android.app.tool.HttpsConnection;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.InputValidator;

/**
 * 處理資料處理
 * 這個類別負責處理傳遞給後端伺服器請求以及回應。並去執行這個apiname，以及錯誤處理。
 */

public class RequestTask extends AsyncTask<Object, Integer, RequestTaskHandler> {
    private static final String TAG = "RequestTask";
    /**
     * Written by doInBackground and read by onPostExecute; holds either the decoded reply or an
     * error map with code 1001.
     */
    public Map<String, Object> ret;
    private Context mContext;
    private String apiName = "";

    /**
     * Logs a "call_api" event carrying the API name, the send time in Taipei time and, for each
     * non-null request field, only the simple class name of its value, not the value itself; for
     * {"id":"A1","count":3} it records id=String and count=Integer.
     */
    private void sendFirebaseAnalyticsData(final Context context, String apiName, Map<String, Object> map, String reqBody) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle error = new Bundle();
        error.putString("apiName", apiName);
        error.putString("reqBody", reqBody);
        error.putString("send_time", InputValidator.formatTaipeiTime("yyyy/MM/dd HH:mm:ss"));
        Bundle analyticsData = new Bundle();
        analyticsData.putString("apiName", apiName);
        for (final String key : map.keySet()) {
            if (map.get(key) != null) {
                analyticsData.putString(key, map.get(key).getClass().getSimpleName());
            }
        }
        analyticsData.putString("send_time", InputValidator.formatTaipeiTime("yyyy/MM/dd HH:mm:ss"));
        firebaseAnalytics.logEvent("call_api", analyticsData);
    }

    /**
     * Top-level conversion that recurses through the private toMap and toList; on any failure it
     * reports through GlobalVariable.sendCommonLog, casting context to Activity, and returns
     * whatever keys were converted so far.
     */
    public static Map<String, Object> toMap(JSONObject object, Context context) {
        Map<String, Object> map = new HashMap<>();
        try {

            Iterator keysItr = object.keys();
            while (keysItr.hasNext()) {
                String key = (String) keysItr.next();
                Object value = object.get(key);
                // JSONObject.NULL equals null, so JSON nulls become empty strings.
                if (value.equals(null)) {
                    value = "";
                }
                if (value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                }
                map.put(key, value);
            }
        } catch (Exception ex) {
            GlobalVariable globalVariable = ((GlobalVariable) context.getApplicationContext());
            globalVariable.sendCommonLog((Activity) context, "RequestTask toMap error\n" + Log.getStackTraceString(ex));
        }
        return map;


    }

    /**
     * Builds a form-encoded body from String values, skipping any "method" key;
     * {grant_type=refresh_token, refresh_token=abc} gives
     * grant_type=refresh_token&refresh_token=abc, in the map's iteration order.
     */
    public static final String getParamString(Map params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Object obj : params.keySet()) {
            String name = (String) obj;
            if (!"method".equals(name)) {
                String value = (String) params.get(name);
                if (result.length() > 0) {
                    result.append("&");
                }
                result.append(URLEncoder.encode(name, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return result.toString();
    }

    /**
     * Unlike toJSONObject, this leaves String elements untrimmed.
     */
    public static JSONArray toJSONArray(List<Object> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            Object value = list.get(i);
            if (value instanceof List) {
                value = toJSONArray((List<Object>) value);
            } else if (value instanceof Map) {
                value = toJSONObject((Map) value);
            }
            array.put(value);
        }
        return array;
    }

    public static JSONObject toJSONObject(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof List) {
                value = toJSONArray((List<Object>) value);
            } else if (value instanceof Map) {
                value = toJSONObject((Map) value);
            } else if (value instanceof String) {
                // Strings are trimmed, so " abc " is sent as "abc".
                value = ((String) value).trim();
            }
            json.put(key, value);
        }
        return json;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Like the public toMap, but lets JSONException propagate to the caller, which doInBackground
     * turns into its 1001 error map.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            try {
                if (value.equals(null)) {
                    value = "";
                }
            } catch (Exception ex) {
                Log.getStackTraceString(ex);
            }
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Builds the GET query string from each value's toString(); {a=1, b="x y"} gives a=1&b=x+y.
     */
    public static String toURLEncodeString(Map<String, Object> paramsMap) {
        StringBuilder encodedParams = new StringBuilder();
        for (String key : paramsMap.keySet()) {
            if (encodedParams.length() > 0) {
                encodedParams.append("&");
            }
            String value = paramsMap.get(key).toString();
            try {
                encodedParams.append(key != null ? URLEncoder.encode(key, "UTF-8") : "");
                encodedParams.append("=");
                encodedParams.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (Exception e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return encodedParams.toString();
    }

    /**
     * params must be, in order: the method String, the API path, the auth token, the field map, a
     * Context, a RequestTaskHandler and, for the two raw-body endpoints, the body String at index
     * 6. The handler is returned unchanged so that onPostExecute can call it.
     */
    @Override
    public RequestTaskHandler doInBackground(Object... params) {
        String method = (String) params[0];
        apiName = (String) params[1];
        String authToken = (String) params[2];
        Map<String, Object> postFields = (Map<String, Object>) params[3];
        mContext = (Context) params[4];
        RequestTaskHandler handler = (RequestTaskHandler) params[5];
        ApiClient connection = new ApiClient(mContext);
        String res = "";
        String body = "";
        try {
            // Any method string containing POST takes this branch; everything else is sent as a
            // GET with the fields in the query string.
            if (method.contains("POST")) {
                body = toJSONObject(postFields).toString();
                // Endpoints are matched by substring: the oauth token paths and Webhook111 get a
                // form-encoded body instead of JSON.
                if (apiName.contains("oauth/token") || apiName.contains("oauth/check_token") || apiName.contains("Webhook111")) {
                    body = getParamString(postFields);
                } else if (apiName.contains("member/electric/deleteList") || apiName.contains("member/nilm/answer")) {
                    // These endpoints send the caller-built string at params[6] as it is, so that
                    // element must be present.
                    body = (String) params[6];
                }
                res = connection.sendPost(apiName, body, authToken);
                // A reply starting with neither bracket leaves ret untouched here, so
                // onPostExecute sees null and reports a format error.
                if (res.trim().startsWith("[")) {
                    List<Object> l = toList(new JSONArray(res));
                    ret = new HashMap<>();
                    ret.put("list", l);
                } else if (res.trim().startsWith("{")) {
                    JSONObject json = new JSONObject(res);
                    ret = toMap(json);
                }
                // Analytics are sent only after a reply has been parsed without an exception.
                sendFirebaseAnalyticsData(mContext, apiName, postFields, body);
            } else {
                String encodeUrl = apiName + "?" + toURLEncodeString(postFields);
                // GET responses are not reported in the error map
                String items = connection.sendGet(encodeUrl, authToken);
                if (items.trim().startsWith("[")) {
                    List<Object> l = toList(new JSONArray(items));
                    ret = new HashMap<>();
                    ret.put("list", l);
                } else if (items.trim().startsWith("{")) {
                    JSONObject json = new JSONObject(items);
                    ret = toMap(json);
                } else {
                    ret = new HashMap<>();
                }
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
            // Any failure, including a parse error, becomes code 1001, with the request body, raw
            // reply and stack trace attached for the handler.
            ret = new HashMap<>();
            ret.put("code", 1001);
            ret.put("message", mContext.getResources().getString(R.string.system_alert_dialog_error_title));
            ret.put("apiName", apiName);
            ret.put("body", body);
            ret.put("contentAsString", res);
            ret.put("exception", Log.getStackTraceString(ex));
        }
        return handler;
    }

    /**
     * Runs on the main thread after doInBackground, so handler callbacks may touch views.
     */
    @Override
    public void onPostExecute(RequestTaskHandler handler) {
        super.onPostExecute(handler);
        Objects.toString(ret);
        // Null here means a POST reply began with neither [ nor {; the message shows the API name
        // encrypted with encryptV2.
        if (ret == null) {
            ret = new HashMap<>();
            String encryptedApiName = AndroidDesUtil.encryptV2(apiName, mContext);
            ret.put("code", 1001);
            ret.put("message", "資料格式錯誤(" + encryptedApiName + ")");
        }
        // Prefixing "" makes the check match -9900 whether the code was parsed as a number or a
        // string, and turns a missing code into "null".
        final String apicode = "" + ret.get("code");
        if (ret.containsKey("code") && "-9900".equals(apicode)) {
            handler.loginTimeOut(ret);
        } else {
            handler.onPostExecute(ret);
        }
    }
}
