/*
 * Holds a tracker, key and timestamp so that a later run() call passes all three to
 * SessionTracker.record.
 */
package unnamed;

public final class DeferredTask implements Runnable {
  public final SessionTracker tracker;
  public final long timestamp;
  public final String key;

  public DeferredTask(SessionTracker tracker, String key, long timestamp) {
    this.key = key;
    this.timestamp = timestamp;
    this.tracker = tracker;
  }

  @Override
  public final void run() {
    SessionTracker.record(tracker, key, timestamp);
  }
}
