/*
 * Callback that takes one object of any type and returns nothing.
 */
package unnamed;

public interface ValueConsumer {
  void accept(Object object);
}
