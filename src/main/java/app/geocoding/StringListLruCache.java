/*
 * A LinkedHashMap from String keys to List values that drops its eldest entry once it holds more
 * than 40. When built with accessOrder true, eldest means least recently read or written, so the
 * map acts as an LRU cache. With false, entries are evicted in insertion order. The lookup and
 * remove overrides return null, false or the default for keys that aren't Strings or values that
 * aren't Lists, without consulting the map.
 */
package app.geocoding;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StringListLruCache extends LinkedHashMap {
    public StringListLruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    public final Object remove(Object k) {
        if (k instanceof String) {
            // The stored value is cast to List on the way out; a missing key still returns null.
            return (List) super.remove((String) k);
        } else {
            return null;
        }
    }

    /**
     * Both type checks must pass before the map is touched. A mismatched key or value simply
     * reports false.
     */
    public final boolean remove(Object k, Object v) {
        if (!(k instanceof String)) {
            return false;
        } else if (!(v instanceof List)) {
            return false;
        } else {
            return super.remove((String) k, (List) v);
        }
    }

    public final boolean containsKey(Object k) {
        if (k instanceof String) {
            return super.containsKey((String) k);
        } else {
            return false;
        }
    }

    public final boolean containsValue(Object v) {
        if (v instanceof List) {
            return super.containsValue((List) v);
        } else {
            return false;
        }
    }

    public final Object get(Object k) {
        if (k instanceof String) {
            return (List) super.get((String) k);
        } else {
            return null;
        }
    }

    public final Object getOrDefault(Object k, Object defaultValue) {
        // A non-String key returns defaultValue as given. For a String key the default is cast to
        // List first, so a non-List, non-null default throws ClassCastException.
        return !(k instanceof String) ? defaultValue : (List) super.getOrDefault((String) k, (List) defaultValue);
    }

    // Keeps at most 40 entries
    public final boolean removeEldestEntry(Map.Entry eldest) {
        // LinkedHashMap calls this after each insertion. Returning true at size 41 removes exactly
        // one eldest entry, bringing the size back to 40.
        return super.size() > 40;
    }
}
