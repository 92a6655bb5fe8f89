package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The atomic steps of filling a ResultHolder.
 */
public final class AtomicHelper {
    /**
     * newUpdater requires ResultHolder.value to be a volatile Object field; otherwise it throws
     * when this class loads.
     */
    private static final AtomicReferenceFieldUpdater<ResultHolder, Object> VALUE =
            AtomicReferenceFieldUpdater.newUpdater(ResultHolder.class, Object.class, "value");

    public static final AtomicHelper ops = new AtomicHelper();

    // Sets holder.value to update only if it is still expect (compared by identity)
    public final boolean compareAndSetValue(ResultHolder holder, Object expect, Object update) {
        return VALUE.compareAndSet(holder, expect, update);
    }

    public static Object resolveValue(ValueSource source) {
        return source.getValue();
    }

    // Wakes every thread waiting on the holder's monitor
    public static void notifyCompletion(ResultHolder holder) {
        // notifyAll is only legal while holding the holder's monitor; otherwise it throws
        // IllegalMonitorStateException.
        synchronized (holder) {
            holder.notifyAll();
        }
    }
}
