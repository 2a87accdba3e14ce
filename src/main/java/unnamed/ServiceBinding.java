/*
 * Manages one service binding for a ServiceIntent on behalf of the client ServiceConnections kept
 * in connections. bind asks BindingManager's connection tracker to bind, passing this object as
 * the connection. If the bind succeeds, it posts a timeout message with code 1 on the manager's
 * handler; unbind cancels that message and unbinds. The connect and disconnect callbacks run under
 * the manager's lock: they cancel the timeout, record the binder and component, forward the event
 * to each stored connection, and then set state. state is 1 once connected, 2 when idle or
 * disconnected, and 3 while a bind is pending.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ServiceBinding implements ServiceConnection, BindingCallback {
    public final Map connections;
    public final ServiceIntent serviceInfo;
    public final BindingManager manager;
    public int state;
    public IBinder binder;
    public ComponentName componentName;
    public boolean bound;

    public ServiceBinding(BindingManager manager, ServiceIntent serviceInfo) {
        this.manager = manager;
        this.serviceInfo = serviceInfo;
        this.connections = new HashMap();
        // Starts at 2, the same state that unbind and a disconnect return to.
        this.state = 2;
    }

    public final int getState() {
        return this.state;
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final IBinder getBinder() {
        return this.binder;
    }

    public final void addConnection(ServiceConnection connection, ServiceConnection serviceConnection, String action) {
        Map connections1 = this.connections;
        // Maps each client connection to the ServiceConnection whose callbacks get forwarded.
        // Adding the same client again replaces its value.
        connections1.put(connection, serviceConnection);
    }

    public final void bind(String action, Executor executor) {
        this.state = 3;
        // On Android S and later, the StrictMode VM policy is relaxed to permit unsafe intent
        // launches during the bind. The finally block restores the saved policy even if
        // bindService throws.
        StrictMode.VmPolicy old = StrictMode.getVmPolicy();
        if (SdkVersion.isAtLeastS()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(old).permitUnsafeIntentLaunch().build());
        }

        try {
            boolean result = BindingManager.getConnectionTracker(this.manager).bindService(BindingManager.getContext(this.manager), action, this.serviceInfo.toIntent(BindingManager.getContext(this.manager)), this, 4225, executor);
            this.bound = result;
            if (result) {
                // schedule the bind timeout
                Message message = BindingManager.getHandler(this.manager).obtainMessage(1, this.serviceInfo);
                BindingManager.getHandler(this.manager).sendMessageDelayed(message, BindingManager.getBindTimeout(this.manager));
            } else {
                // A failed bind goes back to state 2 and still tries to unbind. An
                // IllegalArgumentException from unbindService, which the platform throws for a
                // connection it does not have registered, is ignored.
                this.state = 2;

                try {
                    BindingManager.getConnectionTracker(this.manager).unbindService(BindingManager.getContext(this.manager), (ServiceConnection)this);
                } catch (IllegalArgumentException ignored) {}
            }
        } finally {
            StrictMode.setVmPolicy(old);
        }

    }

    public final void removeConnection(ServiceConnection connection, String action) {
        Map connections = this.connections;
        connections.remove(connection);
    }

    public final void unbind(String action) {
        ServiceIntent svcInfo = serviceInfo;
        // The pending timeout is cancelled before unbinding, so it cannot fire for a binding that
        // is already gone.
        BindingManager.getHandler(manager).removeMessages(1, svcInfo);

        BindingManager manager = this.manager;
        BindingManager.getConnectionTracker(manager).unbindService(BindingManager.getContext(manager), (ServiceConnection)this);
        this.bound = false;
        this.state = 2;

    }

    public final boolean hasConnection(ServiceConnection connection) {
        return connections.containsKey(connection);
    }

    public final boolean isConnectionsEmpty() {
        return connections.isEmpty();
    }

    public final boolean isBound() {
        return bound;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        // A dead binding is handled exactly like a disconnect.
        onServiceDisconnected(componentName);
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        synchronized(BindingManager.getLock(manager)) {
            BindingManager.getHandler(manager).removeMessages(1, serviceInfo);
            this.binder = binder;
            this.componentName = componentName;

            // Clients are notified before state becomes 1, so a client that calls getState from
            // its callback still sees the earlier value.
            for (ServiceConnection connection : (Collection<ServiceConnection>) connections.values()) {
                connection.onServiceConnected(componentName, binder);
            }

            state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized(BindingManager.getLock(manager)) {
            BindingManager.getHandler(manager).removeMessages(1, serviceInfo);
            // The binder is cleared, but the component name is updated, not cleared.
            binder = null;
            this.componentName = componentName;

            for (ServiceConnection connection : (Collection<ServiceConnection>) connections.values()) {
                connection.onServiceDisconnected(componentName);
            }

            state = 2;
        }
    }
}
