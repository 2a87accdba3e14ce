/*
 * Dialog button listener that runs the subclass's execute() and then always dismisses the dialog.
 * It catches ActivityNotFoundException so a missing target activity does not propagate. The static
 * factories build activity- or fragment-bound actions from an intent and a request code.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

public abstract class DialogClickAction implements DialogInterface.OnClickListener {

    public abstract void execute();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            execute();

        } catch (ActivityNotFoundException e) {

            Build.FINGERPRINT.contains("generic");


        } finally {
            dialog.dismiss();

        }
    }

    public static DialogClickAction newForActivity(Activity activity, Intent intent, int requestCode) {
        return new ActivityClickAction(intent, activity, requestCode);
    }

    public static DialogClickAction newForFragment(SupportFragment fragment, Intent intent, int requestCode) {
        return new FragmentClickAction(intent, fragment, requestCode);
    }
}
