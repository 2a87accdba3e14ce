/*
 * Applies live state updates from a device subscription to the matching card. Each update is
 * handled on the UI thread and located in the activity's items by device id. It is then turned
 * into a connection label, a state text and an on flag, and only that row is refreshed. Updates
 * are dropped when the adapter or list is null or the activity is finishing or destroyed, and ids
 * not in the list are ignored.
 */
package com.renratix.mobilecounter.android.app.v2.homeControl;

import unnamed.ApplianceItem;
import unnamed.HomeApiHelper;

/**
 * Update details for smart device.
 */
public class SubscriptionCallback implements HomeApiHelper.StateCallback {
    private final HomeControlActivity homeActivity;
    private final String name;
    private final String id;

    public SubscriptionCallback(HomeControlActivity homeActivity, String name, String scenesName) {
        this.homeActivity = homeActivity;
        this.name = name;
        this.id = scenesName;
    }

    @Override
    public void onStateChanged(HomeApiHelper.DeviceState result) {
        final String updatedState = result.getState();

        // 在 UI 執行緒安全更新清單內部的狀態
        homeActivity.runOnUiThread(() -> {
            if (homeActivity.getAdapter() == null || homeActivity.items == null || homeActivity.isFinishing() || homeActivity.isDestroyed()) {
                return;
            }

            // 找到清單中對應的物件並更新它
            int targetIndex = -1;
            for (int i = 0; i < homeActivity.items.size(); i++) {
                if (id.equals(homeActivity.items.get(i).getId())) {
                    targetIndex = i;
                    break;
                }
            }

            if (targetIndex != -1) {
                ApplianceItem itemToUpdate = homeActivity.items.get(targetIndex);
                // A state counts as on when it is exactly "On" or starts with "On ("; e.g. "On
                // (50%)" is on, while "Online" and "Offline" are not.
                boolean isOn = "On".equals(updatedState) || updatedState.startsWith("On (");
                String connectionText;

                if ("Offline".equals(updatedState)) {
                    connectionText = "離線";
                } else {
                    connectionText = "已連線";
                }

                itemToUpdate.setConnectionStatus(connectionText);
                if (connectionText.equals("離線")) {
                    itemToUpdate.setState("");
                } else {
                    itemToUpdate.setState(updatedState);
                }
                itemToUpdate.setOn(isOn);

                // 通知 adapter 只刷新這一項
                homeActivity.getAdapter().refreshItem(targetIndex);
            }
        });
    }

    @Override
    public void onError(Throwable th) {
    }
}
