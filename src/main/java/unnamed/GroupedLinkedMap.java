/*
 * Pools values in groups, one group per PoolableKey, and keeps the groups in a circular doubly
 * linked list around the head sentinel. get moves a group to the front and pops its newest value.
 * put appends a value and places a new group at the tail. removeLast takes a value from the tail
 * group, dropping any group that has run empty. When a key is already mapped, the incoming key's
 * offer() is called and the stored entry keeps its own key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedLinkedMap {
    // sentinel of the circular list, most recently used groups follow it
    public final LinkedEntry head = new LinkedEntry();
    public final Map keyToEntry = new HashMap();

    /**
     * Unlinks an entry by joining its two neighbours. The entry's own prev and next are left as
     * they were, so callers must set them before linking it again.
     */
    public static void removeEntry(LinkedEntry entry) {
        LinkedEntry prev = entry.prev;
        prev.next = entry.next;
        entry.next.prev = prev;
    }

    /**
     * Points the neighbours named in the entry's prev and next back at the entry, which completes
     * an insertion.
     */
    public static void updateEntry(LinkedEntry entry) {
        entry.next.prev = entry;
        entry.prev.next = entry;
    }

    public Object get(PoolableKey key) {
        LinkedEntry entry = (LinkedEntry) keyToEntry.get(key);
        if (entry == null) {
            entry = new LinkedEntry(key);
            keyToEntry.put(key, entry);
        } else {
            key.offer();
        }

        makeHead(entry);
        // For a new key this returns null, because a fresh entry has no values. The empty group
        // stays in the map until removeLast drops it.
        return entry.removeLast();

    }

    /**
     * On a new entry that still points at itself, removeEntry changes nothing, so this works for
     * both new and existing entries.
     */
    public final void makeHead(LinkedEntry item) {
        removeEntry(item);
        item.prev = head;
        item.next = head.next;
        updateEntry(item);
    }

    public final void makeTail(LinkedEntry item) {
        removeEntry(item);
        item.prev = head.prev;
        item.next = head;
        updateEntry(item);
    }

    public void put(PoolableKey key, Object value) {
        LinkedEntry entry = (LinkedEntry)keyToEntry.get(key);
        if (entry == null) {
            entry = new LinkedEntry(key);
            // A new group from put goes to the tail, where removeLast starts. It is therefore the
            // first evicted until a get moves it to the front.
            makeTail(entry);
            keyToEntry.put(key, entry);
        } else {
            key.offer();
        }

        entry.add(value);

    }

    public Object removeLast() {
        LinkedEntry last = head.prev;

        Object removed;
        while(true) {
            // Reaching the sentinel means every group was empty, so the result is null. Example:
            // with group A (2 values) in front and an empty group B at the tail, B is unlinked and
            // unmapped, then A's last value is returned.
            if (!last.equals(head)) {
                removed = last.removeLast();
                if (removed == null) {
                    // drop groups that have run empty
                    removeEntry(last);
                    this.keyToEntry.remove(last.key);
                    PoolableKey key = (PoolableKey)last.key;
                    key.offer();
                    last = last.prev;
                    continue;
                }
            } else {
                removed = null;
            }

            return removed;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = (new StringBuilder()).append("GroupedLinkedMap( ");
        boolean hadAtLeastOneItem = false;

        for(LinkedEntry current = head.next; !current.equals(head ); current = current.next) {
            hadAtLeastOneItem = true;
            sb.append('{').append(current.key).append(':');
            sb.append(current.size()).append("}, ");
        }

        if (hadAtLeastOneItem) {
            // Removes the trailing ", " left by the last group.
            sb.delete(sb.length() - 2, sb.length());
        }

        return sb.append(" )").toString();
    }


    public static class LinkedEntry {

        public final Object key;

        public List values;
        public LinkedEntry next;
        public LinkedEntry prev;

        public void add(Object value) {
            if (this.values == null) {
                this.values = (List)(new ArrayList());
            }

            this.values.add(value);
        }

        public Object removeLast() {
            int size = this.size();
            // Takes values from the end of the list, so within a group the most recently put value
            // comes out first.
            return size > 0 ? this.values.remove(size - 1) : null;
        }

        public int size() {
            return this.values != null ? this.values.size() : 0;
        }

        public LinkedEntry(Object key) {
            // A new entry points at itself, so removeEntry and makeHead work on it before it is
            // linked. The no-argument form builds the head sentinel with a null key.
            this.prev = this;
            this.next = this;

            this.key = key;

        }

        public LinkedEntry() {
            this((Object)null);
        }
    }
}
