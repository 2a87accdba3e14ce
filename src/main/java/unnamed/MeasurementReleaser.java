/*
 * ResourceHolder whose release() stops the held AppMeasurement through its static stopMeasurement
 * helper.
 */
package unnamed;

public final class MeasurementReleaser extends ResourceHolder {
  public final AppMeasurement measurement;

  public MeasurementReleaser(AppMeasurement measurement, ContextProvider resource) {
    super(resource);
    this.measurement = measurement;
  }

  @Override
  public final void release() {
    AppMeasurement.stopMeasurement(measurement);
  }
}
