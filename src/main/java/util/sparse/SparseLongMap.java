/*
 * Keeps long keys in ascending order in keys, with each value at the same index in values; only
 * the first size slots are in use. delete only swaps a value for the DELETED marker and sets
 * garbage, and gc later packs the surviving entries forward. Methods that expose positions or the
 * count run gc first. get, put and delete search the unpacked arrays directly, which works because
 * marked entries keep their keys in sorted order.
 */
package util.sparse;

/**
 * Map from long keys to objects, kept as sorted parallel arrays and searched by binary search.
 */
public final class SparseLongMap implements Cloneable {
    /**
     * Marks a removed value; it is compared by identity and never returned by get.
     */
    public static final Object DELETED = new Object();
    public long[] keys;
    public Object[] values;
    /**
     * The count of occupied slots, including DELETED ones until gc runs.
     */
    public int size;
    /* Set when deleted entries are waiting to be compacted out of the arrays */
    public boolean garbage = false;

    public SparseLongMap() {
        // Round 80 bytes up to the next ideal allocation size
        int arraySize = 80;
        // The smallest (1 << bits) - 12 that is at least 80 is 116 (bits 7), and 116 / 8 gives an
        // initial capacity of 14.
        for (int bits = 4; bits < 32; bits++) {
            int candidate = (1 << bits) - 12;
            if (80 <= candidate) {
                arraySize = candidate;
                break;
            }
        }
        arraySize /= 8;
        keys = new long[arraySize];
        values = new Object[arraySize];
    }

    public final void clear() {
        int n = size;
        Object[] values = this.values;

        // Only values are cleared, which releases the references; keys are left in place because
        // size 0 hides them.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }

    @Override
    public final SparseLongMap clone() {
        SparseLongMap clone;
        try {
            // Both arrays are copied so the clone's structure changes independently, but the value
            // objects themselves are shared.
            clone = (SparseLongMap) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
    }

    public final void gc() {
        int n = size;
        int o = 0;
        long[] keys = this.keys;
        Object[] values = this.values;

        // o is the next write position, so survivors keep their order. For example, values [A,
        // DELETED, B] with size 3 become [A, B] with size 2, and slot 2 is nulled.
        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }
        garbage = false;
        size = o;
    }

    /**
     * Returns the supplied default for a missing or deleted key, without running gc.
     */
    public final Object get(long key, Long valueIfKeyNotFound) {
        int i = SparseSearch.binarySearch(keys, size, key);

        if (i < 0) {
            return valueIfKeyNotFound;
        } else {
            Object value = values[i];
            return (value == DELETED) ? valueIfKeyNotFound : value;
        }
    }

    /**
     * gc runs first, so the index refers to the packed arrays; a missing key gives the search's
     * negative result.
     */
    public final int indexOfKey(long key) {
        if (garbage) {
            gc();
        }

        return SparseSearch.binarySearch(keys, size, key);
    }

    public final long keyAt(int index) {
        if (garbage) {
            gc();
        }

        return keys[index];
    }

    public final void put(long key, Object value) {
        int i = SparseSearch.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result is complemented into the insertion index.
            i = ~i;

            // A deleted slot at the insertion point is reused. Its old key lies between the
            // neighbours, so overwriting it keeps the order, and size stays the same.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compaction happens here only when the arrays are full, because it may free enough
            // room to avoid growing.
            if (garbage && size >= keys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~SparseSearch.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                // Grow to the next ideal allocation size
                int n = (size + 1) * 8;
                for (int bits = 4; bits < 32; bits++) {
                    int candidate = (1 << bits) - 12;
                    if (n <= candidate) {
                        n = candidate;
                        break;
                    }
                }
                n /= 8;
                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one slot to open position i.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * An absent or already deleted key leaves the map unchanged.
     */
    public final void delete(long key) {
        int i = SparseSearch.binarySearch(keys, size, key);

        if (i >= 0) {
            if (values[i] != DELETED) {
                values[i] = DELETED;
                garbage = true;
            }
        }
    }

    public final int size() {
        if (garbage) {
            gc();
        }

        return size;
    }

    public final Object valueAt(int index) {
        if (garbage) {
            gc();
        }

        return values[index];
    }

    @Override
    public final String toString() {
        if (size() <= 0) {
            return "{}";
        }

        // Starts with room for about 28 chars per entry.
        StringBuilder string = new StringBuilder(size * 28);
        string.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                string.append(", ");
            }
            string.append(keyAt(i));
            string.append('=');
            Object value = valueAt(i);
            // A value that is the map itself is printed as a placeholder, so toString does not
            // recurse without end.
            if (value != this) {
                string.append(value);
            } else {
                string.append("(this Map)");
            }
        }
        string.append('}');
        return string.toString();
    }
}
