// Stand-in for the Google Home APIs client (play-services-home, not served): only what the app's
// homeControl screen calls; no Google account is linked, so it holds no structures or devices.
package com.google.home;

import androidx.activity.result.ActivityResultCaller;

public class HomeClient {

    private ActivityResultCaller permissionsCaller;

    /**
     * Registers the caller that would launch the permissions UI.
     */
    public void registerActivityResultCallerForPermissions(ActivityResultCaller caller) {
        this.permissionsCaller = caller;
    }
}
