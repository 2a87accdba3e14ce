/*
 * Handles OAuth token errors returned by API calls. doRefreshToken and the expired-token branch of
 * praseErrorCode both post a refresh_token grant to "oauth/token" through RefreseTokenTask and
 * block on its result, which is "1" when the reply held an access_token and "0" otherwise; the
 * task's onPostExecute then saves the new tokens to preferences. praseErrorCode chooses by the
 * reply's code: an invalid token opens the login screen, an expired token triggers a refresh, and
 * other codes show a dialog.
 */
package com.renratix.mobilecounter.android.app.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.HttpsConnection;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.v2.LoginV2Activity;
import com.renratix.mobilecounter.android.app.v2.MainPageV2Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OauthTool {

    /**
     * Values of the "code" field in an API reply that praseErrorCode tests for.
     */
    public static final int EXPIRED_TOKEN = 9101;
    public static final int INVALID_TOKEN = 9102;
    private static final String TAG = "OauthTool";

    /**
     * Returns the task's "1" or "0" status, not the token itself, or "" if the call fails or is
     * interrupted.
     */
    public static String doRefreshToken(final Activity activity) {
        GlobalVariable globalVariable = (GlobalVariable) activity.getApplicationContext();
        Map<String, String> p = new HashMap<>();
        p.put("grant_type", "refresh_token");
        p.put("refresh_token", "" + globalVariable.getStringPreference("refresh_token", activity));
        globalVariable.getStringPreference("refresh_token",activity);
        String param;
        try {
            param = RequestTask.getParamString(p);
            RefreseTokenTask refreshTokenTask = new RefreseTokenTask(activity.getBaseContext());
            // get() returns once doInBackground ends, while the tokens are saved later by
            // onPostExecute on the main thread, so on return the preferences may still hold the
            // old tokens.
            String accessToken = refreshTokenTask.execute("oauth/token", param, "").get();
            return accessToken;
        } catch (Exception e) {
            Log.getStackTraceString(e);
            return "";
        }
    }

    /**
     * Expects ret to hold an Integer "code" and a non-null "message"; otherwise the exception is
     * printed and nothing is shown.
     */
    public static void praseErrorCode(final Activity activity, Map<String, Object> ret, Class intentClass) {
        GlobalVariable globalVariable = (GlobalVariable) activity.getApplicationContext();
        try {
            int errorCode = (Integer) ret.get("code");
            String message = ret.get("message").toString();
            if (INVALID_TOKEN == errorCode) {//無效的Token
                final Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Intent e = new Intent(activity, LoginV2Activity.class);
                e.putExtra("class", intentClass);
                activity.startActivity(e);
            } else if (EXPIRED_TOKEN == errorCode) {//過期的Token
                Map<String, String> p = new HashMap<>();
                p.put("grant_type", "refresh_token");
                p.put("refresh_token", globalVariable.getStringPreference("refresh_token", activity));
                globalVariable.getStringPreference("refresh_token", activity);
                String param = RequestTask.getParamString(p);
                RefreseTokenTask refreshTokenTask = new RefreseTokenTask(activity.getBaseContext());
                // Blocks the calling thread until the refresh request completes.
                String accessToken = refreshTokenTask.execute("oauth/token", param, "").get();
                // Only a failed refresh ("0") leads back to the main page
                if (!"0".equals(accessToken)) {
                    return;
                }
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Intent intent = new Intent(activity, MainPageV2Activity.class);
                if (intentClass != null) {
                    intent.putExtra("class", intentClass);
                }
                activity.startActivity(intent);

            } else {
                // The dialog is skipped for a finishing activity, and its button only dismisses
                // it.
                if (!activity.isFinishing()) {
                    new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(message)
                            .setNegativeButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
                // Returning here keeps the activity open; only the invalid-token and
                // failed-refresh paths reach finish().
                return;
            }
            activity.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Non-cancelable warning whose only button closes the activity.
     */
    public static void showAlert(final Activity activity) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("警示訊息")
                .setCancelable(false)
                .setMessage("您無權限")
                .setNegativeButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }


    /**
     * Posts a form-encoded refresh request; execute takes the path, the encoded body and the auth
     * token, in that order.
     */
    public static class RefreseTokenTask extends AsyncTask<String, Void, String> {

        public GlobalVariable globalVariable;
        /**
         * Decoded reply, set by doInBackground and read by onPostExecute; stays null if the
         * request fails or the reply is not a JSON object.
         */
        public Map<String, Object> ret;
        private Context context;

        public RefreseTokenTask(Context context) {
            globalVariable = (GlobalVariable) context.getApplicationContext();
            this.context = context;
        }

        @Override
        public String doInBackground(String... info) {
            HttpsConnection conn;
            String ret;
            try {
                conn = new HttpsConnection(this.context);
                ret = conn.postItems(info[0], info[1], info[2]);
                JSONObject json = new JSONObject(ret);
                this.ret = RequestTask.toMap(json, this.context);
                // Success is judged only by an access_token key in the reply.
                if (this.ret.containsKey("access_token")) {
                    return "1";
                } else {
                    return "0";
                }
            } catch (Exception e) {
                Log.getStackTraceString(e);
                return "0";
            }


        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Saves access_token, refresh_token and expires_in together, and only when the reply
            // carried an access_token; otherwise the stored tokens stay as they were.
            if (this.ret != null) {
                if (this.ret.containsKey("access_token")) {
                    globalVariable.savePreference("access_token", this.ret.get("access_token").toString(), this.context);
                    globalVariable.savePreference("refresh_token", this.ret.get("refresh_token").toString(), this.context);
                    globalVariable.savePreference("expires_in", this.ret.get("expires_in").toString(), this.context);
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }
}
