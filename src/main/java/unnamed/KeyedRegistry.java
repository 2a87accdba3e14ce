/*
 * Base class holding an insertion-ordered map that getEntries() returns directly, not copied;
 * EmptyRegistry is a shared instance that adds no entries.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class KeyedRegistry {
  public static final class EmptyRegistry extends KeyedRegistry {
    public static final EmptyRegistry INSTANCE = new EmptyRegistry();
  }

  public final Map entries = new LinkedHashMap();

  public interface Tag {}

  public final Map getEntries() {
    return entries;
  }
}
