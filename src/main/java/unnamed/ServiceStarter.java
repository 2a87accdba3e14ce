/*
 * Runnable that binds the measurement service by its component name, built with the host
 * measurement's context.
 */
package unnamed;

import android.content.ComponentName;

public final class ServiceStarter implements Runnable {
  public final ServiceHost host;

  public ServiceStarter(ServiceHost host) {
    this.host = host;
  }

  @Override
  public final void run() {
    AppMeasurement.bindService(host.measurement, new ComponentName(host.measurement.getContext(),
        "com.google.android.gms.measurement.AppMeasurementService"));
  }
}
