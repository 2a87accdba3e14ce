/*
 * Turns each boolean callback into a message, with what set to 1 and the boxed value as obj, and
 * sends it to the host's handler.
 */
package unnamed;

public final class HandlerNotifier implements StateMonitor.BooleanCallback {
  public final HandlerHost host;

  public HandlerNotifier(HandlerHost host) {
    this.host = host;
  }

  @Override
  public final void postBoolean(boolean value) {
    HandlerHost.getHandler(host).sendMessage(HandlerHost.getHandler(host).obtainMessage(1, Boolean.valueOf(value)));
  }
}
