// Stand-in for the Matter commissioning client of play-services-home (not served): there is no
// Google Play services Matter module here, so every commissioning request fails.
package com.google.android.gms.home.matter.commissioning;

import android.content.Context;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CommissioningClient {

    private final Context context;

    public CommissioningClient(Context context) {
        this.context = context;
    }

    /**
     * The IntentSender that starts the device setup flow; here a failed task.
     */
    public Task<IntentSender> commissionDevice(CommissioningRequest request) {
        return Tasks.forException(new UnsupportedOperationException("Matter commissioning is not available"));
    }
}
