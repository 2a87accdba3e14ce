/*
 * Reports the outcome of one on/off command sent from a card's switch. The constructor captures
 * the device, the requested state, the switch and its card item, and each result runs its UI work
 * through runOnUiThread. On success, only a toast names the new state. On failure, the card and
 * switch go back to the state before the toggle and the whole list is redrawn.
 */
package com.renratix.mobilecounter.android.app.v2.homeControl;

import android.widget.Toast;

import com.google.android.material.switchmaterial.SwitchMaterial;

import com.google.home.HomeDevice;

import kotlin.Unit;
import unnamed.ApplianceItem;
import unnamed.DeviceControl;

public class DeviceToggleCallback implements DeviceControl.ToggleCallback<Unit> {

    private final HomeControlActivity activity;
    private final HomeDevice device;
    /**
     * The requested state; its negation is taken as the state the switch had before the toggle.
     */
    private final boolean checked;
    private final SwitchMaterial material;
    private final ApplianceItem item;
    public DeviceToggleCallback(HomeControlActivity activity, HomeDevice device, boolean checked, SwitchMaterial material, ApplianceItem item) {
        this.activity = activity;
        this.device = device;
        this.checked = checked;
        this.material = material;
        this.item = item;
    }


    @Override
    public void onResult(Unit opResult) {
        onToggleSuccess(opResult);
    }

    private void onToggleSuccess(Unit opResult) {
        device.getName();
        activity.runOnUiThread(() ->
                Toast.makeText(activity,
                        device.getName() + " 已" + (checked ? "開啟" : "關閉"),
                        Toast.LENGTH_SHORT).show()
        );
    }

    @Override
    public void onError(Throwable t) {
        device.getName();
        activity.runOnUiThread(() -> {
            Toast.makeText(activity,
                    device.getName() + " 控制失敗",
                    Toast.LENGTH_LONG).show();
            // 1. 移除 listener，避免還原時再次觸發
            material.setOnCheckedChangeListener(null);
            // 2. 還原狀態與 UI
            boolean originalState = !checked;
            item.setOn(originalState);
            // Restores the opposite word, e.g. a failed request to turn on (checked true) sets
            // "Off".
            item.setState(checked ? "Off" : "On");
            material.setChecked(originalState);
            // 3. 刷新 adapter
            activity.getAdapter().refreshAll();
        });
    }
}
