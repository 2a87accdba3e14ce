/*
 * Handles the server replies for the reward-point bind screen, told apart by which. With code 1,
 * which 0 fills the period text and latestPeriod, and any other which opens the success hint. Any
 * other code shows the server message in an error dialog. A reply that can't be read, such as a
 * missing code or data field, shows the generic error dialog instead. The progress dialog is
 * dismissed on every path.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.util.Log;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.Map;

/**
 * Replies of RewardPointBindActivity: 0 is member/tppip/elec/info (the latest bill period),
 * 1 is member/tppip/bindElectric (then the success hint).
 */
public class RewardPointBindCallback implements RequestTaskHandler {
    private final RewardPointBindActivity activity;
    private final int which;

    public RewardPointBindCallback(RewardPointBindActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onPostExecute(Map<String, Object> response) {
        try {
            // The cast unboxes an Integer; a null or non-integer code throws into the catch.
            int code = (Integer) response.get("code");
            if (code == 1) {
                if (which == 0) {
                    Map<String, Object> info = (Map<String, Object>) response.get("data");
                    // 本期帳單期間 (shown, and compared with the period of a scanned bill)
                    activity.statusText.setText(info.get("theLastPeriodText").toString());
                    activity.latestPeriod = info.get("theLastPeriod").toString();
                } else {
                    activity.showHintDialog();
                }
            } else {
                activity.globalVariable.showSimpleErrorDialog(activity, response.get("message").toString());
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
            activity.globalVariable.showSimpleErrorDialog(activity, activity.getResources().getString(R.string.system_alert_dialog_error_title));
        }
        // Runs after success, server error and exception alike; only loginTimeOut skips the checks
        // above.
        activity.progressDialog.dismiss();
    }

    @Override
    public void loginTimeOut(Map<String, Object> response) {
        activity.progressDialog.dismiss();
    }
}
