/*
 * Callback interface that hands a Context to onContextReady.
 */
package unnamed;

import android.content.Context;

public interface ContextListener {
  public abstract void onContextReady(Context context);
}
