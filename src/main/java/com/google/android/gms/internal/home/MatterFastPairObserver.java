/*
 * Logs that Matter FastPair is being enabled once the observed lifecycle reaches ON_STOP, and
 * ignores every other event.
 */
package com.google.android.gms.internal.home;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import unnamed.KeyProvider;
import unnamed.LifecycleSource;
import unnamed.Logs;

public final class MatterFastPairObserver implements LifecycleEventObserver {
    @Override
    public final void onStateChanged(LifecycleSource source, Lifecycle.Event event) {
        switch (event) {
            case ON_STOP:
                ((KeyProvider) Logs.get().entry()).log("Enabling Matter FastPair, app is in background");
                return;
            default:
                return;
        }
    }
}
