/*
 * Turns the response map of a case-creation request into either a jump to CaseV3Activity or an
 * error, reading ScanV4Activity's public fields (type, labelText, valueText, decoder, appState,
 * progressDialog) directly; every path ends by dismissing the progress dialog.
 */
package K3;

import android.content.Intent;
import android.util.Log;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.v3.CaseV3Activity;
import com.renratix.mobilecounter.android.app.v4.ScanV4Activity;

import java.util.Map;

/**
 * Result of api/mycase/create from the v4 scanner: on success the case list opens at the new
 * case (applyNo = area code + form number, kept in labelText/valueText); otherwise the message is
 * shown and scanning goes on.
 */
public class MyCaseCallback implements RequestTaskHandler {
    private final ScanV4Activity activity;
    private final int which;

    public MyCaseCallback(ScanV4Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onPostExecute(Map<String, Object> returnData) {
        try {
            // "code" is unboxed from an Integer, so a missing or non-Integer code throws and lands
            // in the catch, as does a missing message below.
            if (((Integer) returnData.get("code")) != 1) {
                activity.showScanError(returnData.get("message").toString());
            }
            else {
                // CLEAR_TOP with SINGLE_TOP reuses a CaseV3Activity already in the task instead of
                // stacking a second one; applyNo is labelText followed directly by valueText.
                activity.startActivity(new Intent(activity, CaseV3Activity.class).putExtra("type", activity.type)
                        .putExtra("applyNo", activity.labelText + activity.valueText)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                activity.finish();
            }
        }
        catch (Exception e) {
            Log.getStackTraceString(e);
            activity.appState.showSimpleErrorDialog(activity, activity.getResources().getString(R.string.system_alert_dialog_error_title));
            // Decoding is restarted after the error so the user can scan again.
            activity.decoder.restartPreviewAndDecode();
        }
        // Runs after success, the error message and the exception path alike.
        activity.progressDialog.dismiss();
    }

    @Override
    public void loginTimeOut(Map<String, Object> returnData) {
        activity.progressDialog.dismiss();
    }
}
