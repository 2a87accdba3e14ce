package unnamed;

/**
 * Detail dialog of a fan card.
 */
public class DeviceFanControlDialog extends DeviceControlDialog {

    public static DeviceFanControlDialog newInstance(ApplianceItem item) {
        DeviceFanControlDialog dialog = new DeviceFanControlDialog();
        // The dialog is built by the base class's onCreateDialog, so it shows the same texts as
        // the base dialog.
        dialog.item = item;
        return dialog;
    }
}
