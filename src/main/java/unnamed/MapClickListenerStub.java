/*
 * Binder stub for map click callbacks. Transaction code 1 reads a LatLng from the incoming parcel,
 * passes it to onMapClick and writes a no-exception reply; any other code returns false as
 * unhandled.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

public abstract class MapClickListenerStub extends RemoteStub implements MapClickListener {
    public MapClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMapClickListener");
    }

    @Override
    public final boolean dispatchTransaction(int transaction, Parcel send, Parcel receive, int flags) {
        if (transaction == 1) {
            onMapClick((LatLng) ParcelHelper.readParcelable(send, LatLng.CREATOR));
            receive.writeNoException();
            return true;
        }
        return false;
    }
}
