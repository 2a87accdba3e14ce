/*
 * Abstract source of a long value paired with a text label.
 */
package unnamed;

abstract public class ValueSource {

  abstract public long getValue();

  abstract public String getLabel();

}
