package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates one column of an ArrayMapImpl (0 keys, 1 values). remove() deletes the whole row of
 * the element last returned.
 */
public class KeyIterator implements Iterator {
    public final ArrayMapImpl map;
    public final int column;
    /**
     * Row of the next element to return; canRemove is true only between next() and one remove().
     */
    public int index;
    public boolean canRemove;

    public KeyIterator(ArrayMapImpl map, int column) {
        this.map = map;
        this.column = column;
    }

    @Override
    public final boolean hasNext() {
        // The size is read on each call, so rows removed through remove() shorten the walk.
        return this.index < this.map.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object value = this.map.valueAt(this.index, this.column);
        this.index++;
        this.canRemove = true;
        return value;
    }

    @Override
    public final void remove() {
        if (!this.canRemove) {
            throw new IllegalStateException();
        }
        // The rows after it move down by one, so the next row is now at index - 1
        this.index--;
        this.map.removeAt(this.index);
        this.canRemove = false;
    }
}
