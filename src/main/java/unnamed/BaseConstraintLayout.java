/*
 * ConstraintLayout base whose constructor passes a null context and attributes.
 */
package unnamed;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ViewComponent {
   /**
    * Static, so one flag is shared by every instance.
    */
   public static boolean enabled;

   protected BaseConstraintLayout() {
      super(null, null);
   }

}
