/*
 * Handles a successful Google Home authorization by showing a success toast on the UI thread and
 * then asking the activity to clear and reload its Homes.
 */
package com.renratix.mobilecounter.android.app.v2.homeControl;

import android.widget.Toast;

import kotlin.Unit;
import unnamed.HomeApiHelper;

/**
 * Process Google Home authorization result.
 */
public class AuthorizationCallback implements HomeApiHelper.ResultCallback<Unit> {
    private final HomeControlActivity homeActivity;

    public AuthorizationCallback(HomeControlActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onResult(Unit authorizationResult) {
        onAuthorized(authorizationResult);
    }

    private void onAuthorized(Unit authorizationResult) {
        homeActivity.runOnUiThread(() -> { // 確保 Toast 在 UI 執行緒中顯示
            Toast.makeText(homeActivity, "Google Home 授權成功！", Toast.LENGTH_SHORT).show();
            // Passes the activity's current homeAccount field, since the Unit result carries no
            // data.
            homeActivity.onAccountVerified(homeActivity.homeAccount);
        });
    }

    @Override
    public void onError(Throwable t) {
    }
}
