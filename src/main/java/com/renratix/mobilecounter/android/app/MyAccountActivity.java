/*
 * Routes deep links that open the app to the login screen. It reads the launch intent's URI. For
 * scheme "tpmyaccount" with a Base64 ApID decoding to "TPMA", it passes the Base64-decoded bindID
 * as extra "id". For scheme "tppip" with ApID equal to "tppip", it passes the raw token. Both
 * paths add the scheme, start LoginV3Activity and finish this activity, and onResume records this
 * activity as the shared context.
 */
package com.renratix.mobilecounter.android.app;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;
import com.renratix.mobilecounter.android.security.AndroidBase64Util;

import java.util.Iterator;
import java.util.List;

public class MyAccountActivity extends FragmentActivity {
    /**
     * Set in onCreate, which runs before onResume writes through it.
     */
    public GlobalVariable globalVariable;

    @Override
    public final void onBackPressed()
    {
        super.onBackPressed();

        // After the default handling finishes the activity, the whole process is terminated.
        System.exit(0);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.myaccount_activity);
        // Requires the application object to be a GlobalVariable, or this cast throws
        // ClassCastException.
        this.globalVariable = (GlobalVariable) getApplicationContext();
        // Looks for the main page among the running tasks; the result is not used.
        Iterator<ActivityManager.RunningTaskInfo> taskIterator = ((ActivityManager) this.globalVariable.getBaseContext().getSystemService(ACTIVITY_SERVICE)).getRunningTasks(2147483647).iterator();
        while (taskIterator.hasNext())
        {
            if (MainPageV3Activity.class.getCanonicalName().equalsIgnoreCase(taskIterator.next().baseActivity.getClassName()))
                break;
        }
        Intent launchIntent = getIntent();
        Uri uri = launchIntent.getData();
        // A plain launch without data routes nowhere and just shows the layout.
        if (uri != null)
        {
            String uriString = uri.toString();
            String fullUri = uri.toString();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            List<String> pathSegments = uri.getPathSegments();
            String query = uri.getQuery();
            String apId = uri.getQueryParameter("ApID");
            // Here ApID must be Base64-encoded; the decoded bytes become a String in the platform
            // default charset before the compare.
            if (("tpmyaccount".equals(scheme)) && ("TPMA".equals(new String(AndroidBase64Util.decode(apId)))))
            {
                String encodedAccId = uri.getQueryParameter("AccID");
                String accID = new String(AndroidBase64Util.decode(encodedAccId));
                String bindID = uri.getQueryParameter("bindID");
                String id = new String(AndroidBase64Util.decode(bindID));
                Intent intent = new Intent(this, LoginV3Activity.class);
                intent.putExtra("scheme", scheme);
                intent.putExtra("id", id);
                startActivity(intent);
                // Finishing removes this routing screen, so going back from login does not return
                // here.
                finish();
            }
            // The schemes differ, so at most one of the two branches can start the login screen.
            if ("tppip".equals(scheme))
            {
                // Unlike the tpmyaccount branch, ApID is compared as-is, not decoded.
                if ("tppip".equals(apId))
                {
                    // Passed through unchanged; it is null when the link has no token parameter.
                    String token = uri.getQueryParameter("token");
                    Intent intent = new Intent(this, LoginV3Activity.class);
                    intent.putExtra("scheme", scheme);
                    intent.putExtra("token", token);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the shared context points here again each
        // time.
        this.globalVariable.activityContext = this;
    }
}
