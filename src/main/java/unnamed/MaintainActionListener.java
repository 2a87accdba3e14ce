/*
 * Click listener for the OK button of the plain maintenance notice. It closes the dialog and then
 * continues the original action unless the notice said to interrupt.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class MaintainActionListener implements View.OnClickListener {

    public final MaintainResponseHandler handler;
    public final AlertDialog dialog;
    public final String interrupt;

    public MaintainActionListener(MaintainResponseHandler handler, AlertDialog dialog, String interrupt) {
        this.handler = handler;
        this.dialog = dialog;
        this.interrupt = interrupt;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        // An interrupt value of exactly "Y" blocks the action. Any other value, including "N" or
        // empty, lets dispatchMaintainAction run with the handler's action and params.
        if (!"Y".equals(this.interrupt)) {
            this.handler.fragment.dispatchMaintainAction(this.handler.action, this.handler.params);
        }
    }

}
