/*
 * Static helpers for comparing and printing any Map, plus two reusable functions that pick the key
 * or the value out of a Map.Entry.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

public abstract class MapHelpers {
    public static boolean mapEquals(Map map, Object object) {
        if (map == object) {
            return true;
        }
        if (object instanceof Map) {
            Map other = (Map)object;
            // Equality rests only on the entry sets, so two maps holding the same mappings are
            // equal whatever their implementation classes.
            return map.entrySet().equals(other.entrySet());
        }
        return false;
    }

    public static EntryFunction keyFunction() {
        return EntryProjection.KEY;
    }

    public static String mapToString(Map map) {
        StringBuilder stringBuilder = StringBuilders.forSize(map.size()).append('{');
        boolean first = true;
        // The separator goes before every entry except the first, so keys a and b with values 1
        // and 2 print as {a=1, b=2}, and an empty map prints as {}.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (!first) {
                stringBuilder.append(", ");
            }
            first = false;
            stringBuilder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return stringBuilder.append('}').toString();
    }

    public static EntryFunction valueFunction() {
        return EntryProjection.VALUE;
    }

    /**
     * KEY and VALUE are the single shared instances returned by keyFunction and valueFunction.
     */
    public enum EntryProjection implements EntryFunction<Map.Entry, Object>
    {
        KEY{

            @Override
            public Object apply(Map.Entry entry) {
                return entry.getKey();
            }
        }
        ,
        VALUE{

            @Override
            public Object apply(Map.Entry entry) {
                return entry.getValue();
            }
        };


    }

}
