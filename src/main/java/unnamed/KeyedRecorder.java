/*
 * Step that records each applied value under a fixed key and returns the same recorder, so steps
 * can chain.
 */
package unnamed;

public final class KeyedRecorder implements RecorderStep {
  public final EvaluationContext recorder;
  public final String key;

  public KeyedRecorder(EvaluationContext recorder, String key) {
    this.recorder = recorder;
    this.key = key;
  }

  @Override
  public final EvaluationContext apply(Value value) {
    recorder.record(key, value);
    return recorder;
  }
}
