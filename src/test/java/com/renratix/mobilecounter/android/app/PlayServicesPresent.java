package com.renratix.mobilecounter.android.app;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The test host is a device with Google Play services installed (Robolectric has none). */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Every availability check reports success, so code that needs Play services runs as it
        // would on a real device.
        return ConnectionResult.SUCCESS;
    }
}
