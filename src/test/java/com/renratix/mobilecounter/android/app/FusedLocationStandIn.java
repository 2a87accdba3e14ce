/*
 * Replaces the static factory for the fused location client: both overloads return a dynamic proxy
 * built by client, and that proxy reads the GPS provider's last known location again on every
 * call. A location a test sets after the client exists is therefore still seen. Location queries
 * return completed tasks holding that value, which may be null. Update requests post it once to
 * each callback and return a completed task.
 */
package com.renratix.mobilecounter.android.app;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Collections;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' fused location provider on the test host (the real one binds to
 * Google's service): it answers with the device's last GPS fix, which a test sets through
 * Robolectric's LocationManager, and hands that fix to the callbacks the app registers.
 */
@Implements(LocationServices.class)
public class FusedLocationStandIn {
    /**
     * Robolectric routes the Activity overload here; it takes the same path as the Context
     * overload below.
     */
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(context);
    }

    private static FusedLocationProviderClient client(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the FusedLocationProviderClient interface is implemented, so every call on it,
        // including Object methods, reaches the handler lambda.
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    // Read on each invocation, even for hashCode or toString, not captured when
                    // the proxy is built.
                    Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    switch (method.getName()) {
                        case "getLastLocation":
                        case "getCurrentLocation":
                            return Tasks.forResult(fix);
                        case "requestLocationUpdates":
                            for (Object a : args) {
                                // With no last location, nothing is posted and the callback is
                                // never called.
                                if (a instanceof LocationCallback && fix != null) {
                                    // If the last argument is a Looper the result is posted there,
                                    // otherwise to the main looper; either way the callback runs
                                    // later, never inside the request call.
                                    Looper looper = args[args.length - 1] instanceof Looper ? (Looper) args[args.length - 1] : Looper.getMainLooper();
                                    new Handler(looper).post(() -> ((LocationCallback) a).onLocationResult(
                                            LocationResult.create(Collections.singletonList(fix))));
                                }
                            }
                            return Tasks.forResult(null);
                        // Object methods are answered here; the default branch would return a Task
                        // where an int, boolean or String is expected and fail the cast.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "FusedLocationStandIn";
                        default:
                            return Tasks.forResult(null);
                    }
                });
    }
}
