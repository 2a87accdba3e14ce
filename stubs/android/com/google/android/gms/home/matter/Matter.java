// Stand-in for the Matter commissioning entry point of play-services-home (not served).
package com.google.android.gms.home.matter;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.home.matter.commissioning.CommissioningClient;

public final class Matter {

    private Matter() {
    }

    public static CommissioningClient getCommissioningClient(Activity activity) {
        return new CommissioningClient(activity);
    }

    public static CommissioningClient getCommissioningClient(Context context) {
        return new CommissioningClient(context);
    }
}
