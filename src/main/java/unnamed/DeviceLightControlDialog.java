/*
 * Light-card variant of the device detail dialog. newInstance only sets the item, so it shows the
 * same title and texts as the base dialog.
 */
package unnamed;

/**
 * Detail dialog of a light card.
 */
public class DeviceLightControlDialog extends DeviceControlDialog {

    public static DeviceLightControlDialog newInstance(ApplianceItem item) {
        DeviceLightControlDialog dialog = new DeviceLightControlDialog();
        dialog.item = item;
        return dialog;
    }
}
