/*
 * Forwards an activity-created event to the measurement service when the task runs, using the
 * inherited timestamp.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

public final class ActivityCreatedTask extends MeasurementClient.Task {
    public final Activity activity;
    public final MeasurementClient.LifecycleCallbacks callback;
    public final Bundle extras;

    public ActivityCreatedTask(MeasurementClient.LifecycleCallbacks boundService, Bundle bundle, Activity activity) {
        // This is an inner-class super call, so the task belongs to the same client instance that
        // the callback belongs to.
        boundService.outer.super();
        extras = bundle;
        this.activity = activity;
        callback = boundService;
    }

    @Override
    public final void execute() throws RemoteException {
        Bundle bundle;
        if (extras != null) {
            // Only a Bundle stored under screen_service is copied into the new bundle. Other keys
            // are dropped, and null extras stay null.
            bundle = new Bundle();
            if (extras.containsKey("com.google.app_measurement.screen_service")) {
                Object obj = this.extras.get("com.google.app_measurement.screen_service");
                if (obj instanceof Bundle) {
                    bundle.putBundle("com.google.app_measurement.screen_service", (Bundle) obj);
                }
            }
        } else {
            bundle = null;
        }
        ((MeasurementService) NullChecks.checkNotNull(MeasurementClient.getService(this.callback.outer))).onActivityCreated(ObjectWrapping.wrap(this.activity), bundle, timestamp);
    }

}
