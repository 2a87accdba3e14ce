/*
 * Static helpers that return the start and end margins straight from the given layout params.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class MarginCompat {
   public static int getMarginEnd(ViewGroup.MarginLayoutParams params) {
      return params.getMarginEnd();
   }

   public static int getMarginStart(ViewGroup.MarginLayoutParams params) {
      return params.getMarginStart();
   }
}
