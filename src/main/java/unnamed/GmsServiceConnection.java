/*
 * Bridges Android service binding callbacks to a GmsClient and tags each notification with the
 * serviceId given at construction. On connect it turns the IBinder into a GmsServiceInterface
 * under the client's lock and then notifies the client. On disconnect it clears that interface
 * under the same lock and posts a message to the client's handler.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

public final class GmsServiceConnection implements ServiceConnection {

    public final GmsClient client;
    public final int serviceId;

    public GmsServiceConnection(GmsClient gmsClient, int serviceId) {
        this.client = gmsClient;
        this.serviceId = serviceId;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        GmsServiceInterface gmsServiceInterface;
        // A null binder sets client state 16 and returns, so no interface is stored and
        // notifyStateChanged is not called.
        if (iBinder == null) {
            GmsClient.setState(this.client, 16);
            return;
        }
        synchronized (GmsClient.getLock(this.client)) {
            GmsClient _gmsClient = this.client;
            // queryLocalInterface returns a local object only for a binder in this process
            // registered under this descriptor; any other binder is wrapped in a GmsServiceProxy.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            if (localInterface != null && localInterface instanceof GmsServiceInterface) {
                gmsServiceInterface = (GmsServiceInterface) localInterface;
            } else {
                gmsServiceInterface = new GmsServiceProxy(iBinder);
            }
            GmsClient.setServiceInterface(_gmsClient, gmsServiceInterface);
        }
        // Called outside the synchronized block, after the interface has been stored, with code 0
        // and this connection's serviceId.
        this.client.notifyStateChanged(0, null, this.serviceId);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (GmsClient.getLock(this.client)) {
            GmsClient.setServiceInterface(this.client, (GmsServiceInterface) null);
        }
        GmsClient _gmsClient = this.client;
        int _serviceId = this.serviceId;
        Handler _handler = _gmsClient.handler;
        // Posts message what 6 with arg1 set to serviceId and arg2 set to 1, so the client's
        // handler deals with it on its own thread and not inside this callback.
        _handler.sendMessage(_handler.obtainMessage(6, _serviceId,
                1));
    }
}
