/*
 * Decides whether a bill action runs now or waits behind a maintenance notice. onPostExecute reads
 * the code and then the data map, and each dialog is built by showing an AlertDialog and putting
 * an inflated layout into its window. The deferred action reaches fragment.handleAction either at
 * once or from the confirm button. Every path through the catch also runs it.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;

import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

/**
 * Handles the maintenance-notice response for LatestBillFragment, as MaintainResponseHandler does
 * for HomeFragment. Any code other than 1, empty data or a parse failure runs the action directly.
 * Type "L" shows a dialog with a link and a cancel button. Other types show a single confirm button
 * that runs the action unless interrupt is "Y". Network errors do nothing.
 */
public class MaintenanceCallback implements RequestTaskHandler {

    /**
     * Hosts the dialogs through its activity and runs the action through handleAction.
     */
    public final LatestBillFragment fragment;
    /**
     * Passed unchanged to handleAction on each path that runs it.
     */
    public final String action;

    public MaintenanceCallback(LatestBillFragment fragment, String action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onPostExecute(Map json) {
        try {
            Integer code = (Integer) json.get("code");
            // A missing code unboxes to a NullPointerException, which the catch turns into running
            // the action.
            if (code != 1) {
                this.fragment.handleAction(this.action);
                return;
            }

            // An empty-string data means no notice; a null data throws and falls into the catch,
            // which runs the action.
            if (!json.get("data").toString().equals("")) {
                Map data = (Map) json.get("data");
                // interrupt, type and content are required for both dialog kinds; a missing key
                // throws here, before any dialog is built.
                final String interrupt = data.get("interrupt").toString();
                String type = data.get("type").toString();
                String content = data.get("content").toString();

                if ("L".equals(type)) {
                    // submitName and link are read only for type "L".
                    String submitName = data.get("submitName").toString();
                    final String link = data.get("link").toString();
                    final AlertDialog dialog = (new AlertDialog.Builder(this.fragment.requireActivity(), R.style.errorDialog_v2)).create();
                    // Not cancelable, so back and outside taps do nothing and only the buttons
                    // close the notice.
                    dialog.setCancelable(false);
                    // The content view is set only after show(), because an AlertDialog installs
                    // its own layout when first shown and would replace a view set earlier.
                    dialog.show();
                    View view = this.fragment.requireActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                    dialog.getWindow().setContentView(view);
                    TextView msg = (TextView) view.findViewById(R.id.msg_textView);
                    msg.setText(content);
                    LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
                    LinearLayout closeBtn = (LinearLayout) view.findViewById(R.id.close_btn);
                    TextView closeText = (TextView) view.findViewById(R.id.close_textView);
                    TextView submitNameText = (TextView) view.findViewById(R.id.ok_textView);
                    submitNameText.setText(submitName);
                    closeText.setText(this.fragment.getResources().getString(R.string.dialog_btn_cancel));
                    closeBtn.setVisibility(View.VISIBLE);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link opens unless interrupt is "Y"; the action never runs here.
                            dialog.dismiss();
                            if (!"Y".equals(interrupt)) {
                                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            }
                        }
                    });
                    // Cancel only closes the notice: no link opens and the action does not run.
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                } else {
                    final AlertDialog dialog = (new AlertDialog.Builder(this.fragment.requireActivity(), R.style.errorDialog_v2)).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    // Other types use the v3 layout, where only the confirm button is wired.
                    View view = this.fragment.requireActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                    dialog.getWindow().setContentView(view);
                    TextView msg = (TextView) view.findViewById(R.id.msg_textView);
                    msg.setText(content);
                    LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // interrupt "Y" makes the notice blocking: confirm closes it and the
                            // action is dropped.
                            if (!"Y".equals(interrupt)) {
                                fragment.handleAction(action);
                            }
                        }
                    });
                    dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
            } else {
                this.fragment.handleAction(this.action);
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
            // Any exception, such as a reply of an unexpected shape, falls back to running the
            // action.
            this.fragment.handleAction(this.action);
        }
    }

    /**
     * Login timeouts show nothing and run no action.
     */
    @Override
    public void loginTimeOut(Map json) {

    }
}
