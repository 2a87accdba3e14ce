/*
 * OK-button listener for the link-style maintenance notice. It closes the dialog and opens the
 * notice's link through the fragment.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class MaintainOkListener implements View.OnClickListener {

    public final MaintainResponseHandler handler;
    public final AlertDialog dialog;
    public final String interrupt;
    public final String link;

    public MaintainOkListener(MaintainResponseHandler handler, AlertDialog dialog, String interrupt, String link) {
        this.handler = handler;
        this.dialog = dialog;
        this.interrupt = interrupt;
        this.link = link;
    }

    @Override
    public void onClick(View view) {

        this.dialog.dismiss();
        // An interrupt of exactly "Y" only closes the dialog. Otherwise the link is opened with
        // ACTION_VIEW. The original AMI or PAY action is not dispatched from this path either way.
        if (!"Y".equals(this.interrupt)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.link));
            this.handler.fragment.startActivity(intent);
        }

    }
}
