/*
 * A queued callback that logs one analytics event through the service that its MeasurementClient
 * provides. The constructor captures the event name, origin, parameter bundle, two flags and an
 * optional timestamp, and execute later forwards them all in a single logEvent call.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

public final class MeasurementEventTask extends MeasurementClient.MeasurementCallback {
    public final Long timestamp;
    public final String eventName;
    public final String origin;
    public final Bundle params;
    public final boolean isFirstEvent;
    public final boolean isSystemEvent;
    public final MeasurementClient client;

    public MeasurementEventTask(MeasurementClient measurement, Long timestamp, String eventName, String origin, Bundle params, boolean isFirstEvent, boolean isSystemEvent) {
        // Qualified superclass call, needed because MeasurementCallback is an inner class bound to
        // a MeasurementClient instance. The same client is also kept in client so execute can
        // fetch its service.
        measurement.super();
        this.timestamp = timestamp;
        this.eventName = eventName;
        this.origin = origin;
        this.params = params;
        this.isFirstEvent = isFirstEvent;
        this.isSystemEvent = isSystemEvent;
        this.client = measurement;
    }

    @Override
    public final void execute() throws RemoteException {
        Long timestamp = this.timestamp;
        // Without an explicit timestamp the callback's own creation time is used
        long time = timestamp == null ? creationTime : timestamp.longValue();
        ((MeasurementService) Preconditions2.checkNotNull(MeasurementClient.getService(this.client))).logEvent(this.eventName,
                this.origin, this.params, this.isFirstEvent, this.isSystemEvent, time);
    }
}
