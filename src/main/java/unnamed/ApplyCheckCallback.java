/*
 * Handles the server reply to the customer-number check posted by ElectricDialogs.checkCustomerNo.
 * A reply code other than 1 opens a non-cancelable error dialog with the server message. Code 1
 * picks the next apply screen from the application type, copies every entry of the reply's data
 * map and the caller's customer number, name and data map into the intent, and starts it. The
 * action string decides whether the launching activity is finished, either after that start or
 * when the error dialog's OK button is pressed. Both callbacks end by dismissing the loading
 * dialog that ElectricDialogs shares.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyEmpCustStep1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun1Step1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyIdNubmerV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

public class ApplyCheckCallback implements RequestTaskHandler {

    /**
     * Must be an Activity. The error layout is inflated and the next screen is started through a
     * cast to Activity, and on failure its application context is cast to GlobalVariable.
     */
    public final Context context;
    public final String applType;
    /**
     * The caller's electric-number data. On success electricNumber and electricName are required,
     * and type is required as well when applType is "08".
     */
    public final HashMap dataMap;
    public final String action;

    public ApplyCheckCallback(Context context, String applType, HashMap dataMap, String action) {
        this.context = context;
        this.applType = applType;
        this.dataMap = dataMap;
        this.action = action;
    }

    @Override
    public void onPostExecute(Map map) {
        try {
            int code = ((Integer) map.get("code")).intValue();
            if (code != 1) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.errorDialog_v2);
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                // Not cancelable, so the OK button and its listener are the only way out, and the
                // "add" finish step runs there.
                dialog.setCancelable(false);
                dialog.show();
                final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                // The custom layout is set on the window after show(), because AlertDialog
                // installs its own content when first shown and would otherwise cover this view.
                dialog.getWindow().setContentView(view);
                TextView msgTextView = (TextView) view.findViewById(R.id.msg_textView);
                msgTextView.setText(map.get("message").toString());
                LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
                okBtn.setOnClickListener(new ErrorOkListener(dialog));
                // 2 is View.IMPORTANT_FOR_ACCESSIBILITY_NO, applied to the dialog's decor view.
                dialog.getWindow().getDecorView().setImportantForAccessibility((2));
            } else {
                // Any type other than "J1", "K2" or "08" falls back to this J1 screen.
                Intent i = new Intent(context, ApplyFun1Step1V3Activity.class);
                if ("J1".equals(applType)) {
                    i = new Intent(context, ApplyFun1Step1V3Activity.class);
                } else if ("K2".equals(applType)) {
                    i = new Intent(context, ApplyEmpCustStep1V3Activity.class);
                } else if ("08".equals(applType)) {
                    i = new Intent(context, ApplyIdNubmerV3Activity.class);
                    // Carries the "add" or "edit" value that the ID-number dialogs store in
                    // dataMap before they call checkCustomerNo.
                    i.putExtra("type", dataMap.get("type").toString());
                }
                Map<String, Object> resultMap = (Map<String, Object>) map.get("data");
                Set set = resultMap.keySet();
                for (Object key : set) {
                    // workDayList is passed on as a list of strings; every other reply value is
                    // sent as its toString() text.
                    if ("workDayList".equals(key)) {
                        ArrayList<String> workDayList = (ArrayList<String>) resultMap.get(key);
                        i.putExtra(key.toString(), workDayList);
                    } else {
                        i.putExtra(key.toString(), resultMap.get(key).toString());
                    }
                }
                // These are put after the loop, so they override any same-named entries from the
                // reply.
                i.putExtra("customNo", dataMap.get("electricNumber").toString());
                i.putExtra("customName", dataMap.get("electricName").toString());
                i.putExtra("dataMap", dataMap);
                ((Activity) context).startActivity(i);
                // Only "add" finishes the launching activity; any other action leaves it open
                // behind the new screen.
                if ("add".equals(action)) {
                    Activity a = (Activity) context;
                    a.finish();
                }
            }
        } catch (Exception ex) {
            // A missing key or a wrong type anywhere above lands here: the trace is logged under
            // ElectricDialogs' tag, and a generic error dialog is shown.
            String stack = Log.getStackTraceString(ex);
            if (ElectricDialogs.getTag() != null) {
                Log.e(String.valueOf(ElectricDialogs.getTag()), stack);
            }
            ((GlobalVariable) context.getApplicationContext()).showSimpleErrorDialog(context, context.getResources().getString(R.string.system_alert_dialog_error_title));
        }
        ElectricDialogs.loadingDialog.dismiss();
    }

    @Override
    public void loginTimeOut(Map map) {
        ElectricDialogs.loadingDialog.dismiss();
    }

    private class ErrorOkListener implements View.OnClickListener {
        private final androidx.appcompat.app.AlertDialog dialog;

        ErrorOkListener(androidx.appcompat.app.AlertDialog a) {
            this.dialog = a;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            Activity a = (Activity) context;
            if ("add".equals(action)) {
                Activity a2 = (Activity) context;
                a2.finish();
            }
        }
    }
}
