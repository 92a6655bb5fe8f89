package unnamed;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Map kept as two parallel lists, keys and values, in insertion order. Index-based access lets
 * ArrayMapView read column 0 (keys) or column 1 (values) of a row.
 */
public final class ArrayMapImpl extends AbstractMap {
    /**
     * keys and values always have the same length, and row i of one belongs to row i of the other.
     * Every change touches both.
     */
    private final ArrayList keys = new ArrayList();
    private final ArrayList values = new ArrayList();

    @Override
    public final int size() {
        return this.keys.size();
    }

    // Index of the key (null allowed), or -1
    public final int indexOf(Object key) {
        return this.keys.indexOf(key);
    }

    // Column 0 is the key of row index, column 1 its value
    public final Object valueAt(int index, int column) {
        return column == 0 ? this.keys.get(index) : this.values.get(index);
    }

    // Replaces the value of an existing key, else appends a row; returns the previous value
    @Override
    public final Object put(Object key, Object value) {
        // Linear search, so put costs O(n) in the number of rows.
        int index = indexOf(key);
        if (index >= 0) {
            return this.values.set(index, value);
        }
        this.keys.add(key);
        this.values.add(value);
        return null;
    }

    public final void removeAt(int index) {
        // Later rows shift down by one, so indexes taken before a removal no longer match
        // afterwards.
        this.keys.remove(index);
        this.values.remove(index);
    }

    @Override
    public final void clear() {
        this.keys.clear();
        this.values.clear();
    }

    // This map itself, for the Map operations the views borrow
    public final Map toMap() {
        return this;
    }

    @Override
    public final Set entrySet() {
        return new ArrayMapView(this, 0);
    }

    /**
     * Copies one column into array, or into a new array of the same type when it is too short. As
     * Collection.toArray requires, the slot after the last copied element is set to null.
     */
    public final Object[] toArrayImpl(Object[] array, int column) {
        int size = size();
        if (array.length < size) {
            // Example: with 3 rows, a String[2] is replaced by a new String[3]. A String[5] is
            // filled in place, and slot 3 is set to null.
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = valueAt(index, column);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    // Set equality: same size and every element of other is in set
    public static boolean equalsImpl(Set set, Object other) {
        if (set == other) {
            return true;
        }
        if (!(other instanceof Set)) {
            return false;
        }
        Set otherSet = (Set) other;
        try {
            return set.size() == otherSet.size() && set.containsAll(otherSet);
        } catch (NullPointerException | ClassCastException e) {
            return false;
        }
    }
}
