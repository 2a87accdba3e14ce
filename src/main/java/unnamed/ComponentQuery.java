/*
 * Contract for listing components and for setting an integer state on one named component.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface ComponentQuery {
    List listComponents();

    void applyComponentState(Context context, ComponentName componentName, int state) throws ComponentStateException;

}
