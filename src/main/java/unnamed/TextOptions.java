/*
 * Mutable holder of text and visibility. The default constructor leaves text null and visibility
 * false; the other constructor validates a ParcelableOptions and copies both values from it.
 */
package unnamed;

public final class TextOptions {
    
    public String text;

    public Boolean visible;

    public final TextOptions setText(String text) {
        this.text = text;
        return this;
    }

    public TextOptions() {
        visible = false;
    }

    public TextOptions(ParcelableOptions that) {
        ParcelableOptions.validate(that);
        visible = ParcelableOptions.readVisible(that);
        text = ParcelableOptions.readText(that);
    }
}
