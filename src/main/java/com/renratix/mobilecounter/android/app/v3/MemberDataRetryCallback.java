/*
 * Re-runs the member data request with the original routing flag when verifyIntegrity succeeds,
 * completing MemberDataCallback's single 4001 retry.
 */
package com.renratix.mobilecounter.android.app.v3;

import java.util.Map;

import unnamed.SuccessCallback;

public class MemberDataRetryCallback implements SuccessCallback {
    public final MemberDataCallback callback;

    public MemberDataRetryCallback(MemberDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Map data) {
        callback.activity.fetchMemberData(callback.routeAfterLogin);
    }
}
