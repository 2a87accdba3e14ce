package unnamed;

import androidx.activity.result.ActivityResultRegistry;

/**
 * Supplies an ActivityResultRegistry to code holding only this interface.
 */
public interface ActivityResultRegistryProvider {
  /**
  * Retrieve a {@link ActivityResultRegistry} to be used from the implementation of this class.
  *
  * @return an {@link ActivityResultRegistry} instance.
  */
  public abstract ActivityResultRegistry getActivityResultRegistry();
}
