package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Detail dialog of a device card (air conditioner): the device name with its connection and state
 * texts. The fan and light dialogs extend it.
 */
public class DeviceControlDialog extends DialogFragment {

    protected ApplianceItem item;

    public static DeviceControlDialog newInstance(ApplianceItem item) {
        DeviceControlDialog dialog = new DeviceControlDialog();
        // The item is kept in a field, not in the fragment arguments, so it is lost when the
        // fragment is recreated. onCreateDialog handles that case.
        dialog.item = item;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item is not parcelable: a dialog restored without it closes itself.
        if (item == null) {
            // This variant does not throw when the state has already been saved, as it can be
            // during a restore.
            dismissAllowingStateLoss();
            // onCreateDialog must return a dialog, so an empty one is returned while the dismissal
            // goes through.
            return new AlertDialog.Builder(requireContext()).create();
        }
        // The OK button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(item.getName())
                .setMessage(item.getConnectionStatus() + "\n" + item.getState())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
