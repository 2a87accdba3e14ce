/*
 * Holds a view with a map of values and a listener list. Instances are compared, hashed and
 * printed by view identity and values.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransitionValues {
    public View view;
    public final Map values = new HashMap();
    public final ArrayList listeners = new ArrayList();

    public TransitionValues(View view) {
        this.view = view;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TransitionValues) {
            TransitionValues that = (TransitionValues)other;
            // The view is compared by identity and listeners are left out, so instances with equal
            // maps but different listener lists are equal.
            return this.view == that.view && this.values.equals(that.values);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Needs a non-null view, since its hashCode is called directly.
        return 31 * this.view.hashCode() + this.values.hashCode();
    }

    @Override
    public String toString() {
        String prefix = "";
        String text = prefix + "TransitionValues@" + Integer.toHexString(this.hashCode()) + ":\n";
        text = text + "    view = " + this.view + "\n";
        text = text + "    values:";

        String key;
        for(Iterator keys = this.values.keySet().iterator(); keys.hasNext(); text = text + "    " + key + ": " + this.values.get(key) + "\n") {
            // Keys are cast to String, so any other key type throws ClassCastException here.
            key = (String)keys.next();
        }

        return text;
    }
}
