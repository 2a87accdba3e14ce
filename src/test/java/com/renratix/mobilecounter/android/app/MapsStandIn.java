package com.renratix.mobilecounter.android.app;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for Google's map renderer on the test host (it lives in Play services, which the host
 * has not got): a map that draws nothing, is ready at once, and keeps the long-press listener the
 * app registers so that a test can press a point.
 */
@Implements(MapView.class)
public class MapsStandIn extends ShadowViewGroup {
    /**
     * Static, so the listener outlives the map that set it. Only the last one registered is kept,
     * and a press before any registration throws a NullPointerException.
     */
    private static GoogleMap.OnMapLongClickListener longPress;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(nothing(ICameraUpdateFactoryDelegate.class));
        GoogleMap map = new GoogleMap(nothing(IGoogleMapDelegate.class));
        // Posted rather than called, so onMapReady runs after getMapAsync returns, as it does with
        // a real map. The test must let the main looper run before the listener exists.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** A long press on the map at the point, as the member makes it. */
    public static void longPress(LatLng point) {
        longPress.onMapLongClick(point);
    }

    /** An object of the interface whose methods do nothing (interfaces they return are such objects too). */
    @SuppressWarnings("unchecked")
    static <T> T nothing(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName() + " stand-in";
                default:
                    break;
            }
            // Primitive return types need a non-null value, because a proxy that returns null for
            // one throws a NullPointerException.
            if (r == boolean.class) {
                return false;
            } else if (r == int.class) {
                return 0;
            } else if (r == float.class) {
                return 0f;
            } else if (r == double.class) {
                return 0d;
            } else if (r == long.class) {
                return 0L;
            } else if (r.isInterface()) {
                return nothing(r);
            }
            return null;
        });
    }

    /** The map keeps the app's long-press listener. */
    @Implements(GoogleMap.class)
    public static class Map {
        @Implementation
        protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
            longPress = listener;
        }
    }
}
