package unnamed;

import java.util.function.Supplier;

/**
 * A value computed on first use, once, even when several threads ask at the same time. A supplier
 * that throws is tried again on the next call.
 */
public final class LazyProtocol {
    private static final Object UNSET = new Object();

    private Supplier<?> initializer;
    private volatile Object value = UNSET;

    public LazyProtocol(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public Object get() {
        Object current = value;
        if (current != UNSET) {
            return current;
        }
        synchronized (this) {
            // Checked again under the lock, since another thread may have set it meanwhile.
            if (value == UNSET) {
                value = initializer.get();
                // Dropped once set; after a throw it is kept for the next try.
                initializer = null;
            }
            return value;
        }
    }
}
