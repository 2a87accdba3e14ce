/*
 * An item that always reports active and returns itself as its source.
 */
package unnamed;

public final class SelfReturningItem extends ItemBase implements ItemSource {
   @Override
   public boolean isActive() {
      return true;
   }

   @Override
   public SelfReturningItem self() {
      return this;
   }

   @Override
   public String toString() {
      return super.toString();
   }
}
