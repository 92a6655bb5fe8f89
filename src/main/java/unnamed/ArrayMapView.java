/*
 * Exposes the keys or the key-value pairs of an ArrayMapImpl as a Set, reading the map in place
 * without first copying it into another collection. Reads go to the map by position: valueAt with
 * slot 0 gives the key at an index, slot 1 gives its value, and indexOf finds a key's index.
 * Single-element changes go back through indexOf, removeAt, put and clear. The key view's bulk
 * checks and removals work on the Map that toMap returns, and both views delegate equality to
 * ArrayMapImpl.equalsImpl.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Set view over an ArrayMapImpl. A nonzero kind makes it a key view; zero makes it a
 * view of Map.Entry pairs. Adding through the key view and most bulk operations on the entry view
 * throw UnsupportedOperationException.
 */
public final class ArrayMapView
implements Set {
    /**
     * Picks the branch that every method takes; it is final, so a view never switches role after
     * construction.
     */
    public final int kind;
    public final ArrayMapImpl map;

    public ArrayMapView(ArrayMapImpl map, int kind) {
        this.kind = kind;
        this.map = map;
    }

    @Override
    public final boolean isEmpty() {
        if (this.kind != 0) return this.map.size() == 0;
        return this.map.size() == 0 ? true : false;
    }

    @Override
    public final Object[] toArray(Object[] objectArray) {
        if (this.kind != 0) {
            return this.map.toArrayImpl(objectArray, 0);
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        ArrayMapImpl arrayMapImpl;
        if (this.kind != 0) {
            arrayMapImpl = this.map;
        } else {
            arrayMapImpl = this.map;
        }
        arrayMapImpl.clear();
        return;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        if (this.kind != 0) {
            // The key view checks membership against the keys of toMap's result; the loop stops at
            // the first element not found, and an empty collection gives true.
            Map map = this.map.toMap();
            Iterator iterator = collection.iterator();
            do {
                if (iterator.hasNext()) continue;
                return true;
            } while (map.containsKey(iterator.next()));
            return false;
        }
        Iterator iterator = collection.iterator();
        do {
            if (iterator.hasNext()) continue;
            // The entry view checks each element through contains, so anything that is not a
            // Map.Entry ends the loop with false.
            return true;
        } while (this.contains(iterator.next()));
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        if (this.kind != 0) {
            Map map = this.map.toMap();
            int n = map.size();
            Iterator iterator = collection.iterator();
            while (iterator.hasNext()) {
                map.remove(iterator.next());
            }
            // Success is judged by size alone, so a collection holding no keys of the map leaves
            // the result false.
            if (n != map.size()) return true;
            return false;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final int hashCode() {
        // Walks from the last index down to 0; an empty map gives a hash of 0.
        int index = this.map.size() - 1;
        int hash = 0;
        if (this.kind != 0) {
            while (index >= 0) {
                Object key = this.map.valueAt(index, 0);
                // Sums the key hashes, with null counting as 0, the sum a Set's hashCode defines.
                hash += key == null ? 0 : key.hashCode();
                --index;
            }
            return hash;
        }
        while (index >= 0) {
            Object key = this.map.valueAt(index, 0);
            Object value = this.map.valueAt(index, 1);
            // Adds the key hash XOR the value hash for each pair, as Map.Entry defines, with null
            // counting as 0; key hash 3 and value hash 5 add 3 ^ 5 = 6.
            hash += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
            --index;
        }
        return hash;
    }

    @Override
    public final Iterator iterator() {
        if (this.kind != 0) return new KeyIterator(this.map, 0);
        return new EntryIterator(this.map);
    }

    @Override
    public final boolean contains(Object object) {
        if (this.kind != 0) {
            return this.map.indexOf(object) >= 0;
        }
        if (!(object instanceof Map.Entry)) return false;
        Map.Entry entry = (Map.Entry)object;
        // A key that is missing rules the entry out before its value is read.
        int index = this.map.indexOf(entry.getKey());
        if (index < 0) return false;
        Object value = entry.getValue();
        Object stored = this.map.valueAt(index, 1);
        // An identity match covers two nulls; otherwise a null stored value never matches, and
        // equals decides the rest.
        if (stored != value) {
            if (stored == null) return false;
            if (stored.equals(value)) return true;
            return false;
        }
        return true;
    }

    @Override
    public final boolean add(Object object) {
        if (this.kind != 0) {
            throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object object) {
        if (this.kind != 0) {
            ArrayMapImpl impl = this.map;
            // Removes by index, so the key and its value leave the map together.
            int n = impl.indexOf(object);
            if (n < 0) return false;
            impl.removeAt(n);
            return true;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object[] toArray() {
        if (this.kind != 0) {
            int size = this.map.size();
            Object[] objectArray = new Object[size];
            for (int index = 0; index < size; index++) {
                objectArray[index] = this.map.valueAt(index, 0);
            }
            return objectArray;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        if (this.kind != 0) throw new UnsupportedOperationException();
        // Each element must be a Map.Entry or the cast throws ClassCastException. Success is
        // judged by size alone: putting a=2 into {a=1} replaces the value but the size stays 1, so
        // the result is false.
        int n = this.map.size();
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            this.map.put(entry.getKey(), entry.getValue());
        }
        if (n != this.map.size()) return true;
        return false;
    }

    @Override
    public final int size() {
        if (this.kind != 0) return this.map.size();
        return this.map.size();
    }

    @Override
    public final boolean retainAll(Collection collection) {
        if (this.kind != 0) {
            Map map = this.map.toMap();
            int n = map.size();
            // Removes each key that the collection lacks from toMap's key set; an empty collection
            // removes every key.
            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                if (!collection.contains(iterator.next())) {
                    iterator.remove();
                }
            }
            return n != map.size();
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean equals(Object object) {
        if (this.kind != 0) return ArrayMapImpl.equalsImpl(this, object);
        return ArrayMapImpl.equalsImpl(this, object);
    }
}
