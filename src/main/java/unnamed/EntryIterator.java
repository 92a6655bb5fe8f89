package unnamed;

import java.util.AbstractMap;

/**
 * Iterates the rows of an ArrayMapImpl as read-only Map.Entry snapshots.
 */
public final class EntryIterator extends KeyIterator {
    public EntryIterator(ArrayMapImpl map) {
        super(map, 0);
    }

    @Override
    public final Object next() {
        Object key = super.next();
        // super.next() has already moved index past the row, so this row is index - 1.
        return new AbstractMap.SimpleImmutableEntry(key, this.map.valueAt(this.index - 1, 1));
    }
}
