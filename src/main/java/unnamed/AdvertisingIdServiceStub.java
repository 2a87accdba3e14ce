/*
 * Turns an IBinder into an AdvertisingIdService, returning the in-process implementation when the
 * binder's local interface is one, otherwise wrapping the binder in a proxy.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends BinderStub implements AdvertisingIdService {
    public static AdvertisingIdService asInterface(final IBinder binder) {
        // A null binder yields null rather than a proxy.
        if (binder == null) {
            return null;
        }
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (queryLocalInterface instanceof AdvertisingIdService) {
            return (AdvertisingIdService)queryLocalInterface;
        }
        return new AdvertisingIdServiceProxy(binder);
    }
}
