/*
 * Close-button listener for the link-style maintenance notice. It only dismisses the dialog, so
 * the original action is not carried out.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class MaintainCloseListener implements View.OnClickListener {

    public final MaintainResponseHandler handler;
    public final AlertDialog dialog;

    public MaintainCloseListener(MaintainResponseHandler handler, AlertDialog dialog) {
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }

}
