/*
 * Handles the maintenance-check response for one fragment action. A failed code, empty data or any
 * exception proceeds straight to dispatchMaintainAction. When data holds a notice, it shows a
 * dialog instead: type "L" gets OK and cancel buttons, where OK opens the notice link, and any
 * other type gets a single OK that continues the action. The notice's "interrupt" value is passed
 * to the OK listener, and "Y" stops it from acting.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;

import java.util.HashMap;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

public class MaintainResponseHandler implements RequestTaskHandler {

    public final HomeFragment fragment;
    public final String action;
    public final HashMap params;

    public MaintainResponseHandler(HomeFragment fragment, String action, HashMap params) {
        this.fragment = fragment;
        this.action = action;
        this.params = params;
    }

    @Override
    public void onPostExecute(Map json) {
        try {
            Integer code = (Integer) json.get("code");
            // A non-success code is treated as "no notice", so the user's action still goes ahead.
            if (code != 1) {
                this.fragment.dispatchMaintainAction(this.action, this.params);
                return;
            }

            // Empty data means no maintenance notice, handled by the else branch below. Otherwise
            // data must be a map with interrupt, type and content. A missing key throws into the
            // catch, which also proceeds with the action.
            if (!json.get("data").toString().equals("")) {
                Map data = (Map) json.get("data");
                String interrupt = data.get("interrupt").toString();
                String type = data.get("type").toString();
                String content = data.get("content").toString();

                // Type "L" also needs submitName, used as the OK button's label, and link, which
                // is opened by the OK listener.
                if ("L".equals(type)) {
                    String submitName = data.get("submitName").toString();
                    String link = data.get("link").toString();
                    // Not cancelable, so the user must pick a button. show() runs before the
                    // custom view is set so that AlertDialog does not replace it.
                    final AlertDialog dialog = (new AlertDialog.Builder(this.fragment.getActivity(), R.style.errorDialog_v2)).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    View view = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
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
                    // Neither button here calls dispatchMaintainAction, so a link notice always
                    // ends the original action.
                    okBtn.setOnClickListener(new MaintainOkListener(this, dialog, interrupt, link));
                    closeBtn.setOnClickListener(new MaintainCloseListener(this, dialog));
                    View decorView = dialog.getWindow().getDecorView();
                    decorView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                } else {
                    // Any type other than "L" uses the single-button layout and passes no link.
                    final AlertDialog dialog = (new AlertDialog.Builder(this.fragment.getActivity(), R.style.errorDialog_v2)).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    View viewx = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                    dialog.getWindow().setContentView(viewx);
                    TextView msg = (TextView) viewx.findViewById(R.id.msg_textView);
                    msg.setText(content);
                    LinearLayout okBtn = (LinearLayout) viewx.findViewById(R.id.ok_btn);
                    okBtn.setOnClickListener(new MaintainActionListener(this, dialog, interrupt));
                    View decorView = dialog.getWindow().getDecorView();
                    decorView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
            } else {
                this.fragment.dispatchMaintainAction(this.action, this.params);
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
            this.fragment.dispatchMaintainAction(this.action, this.params);
        }

    }

    /**
     * A login timeout during the check does nothing, so the action is neither shown a notice nor
     * dispatched.
     */
    @Override
    public void loginTimeOut(Map json) {

    }
}
