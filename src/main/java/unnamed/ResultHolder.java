package unnamed;

/**
 * Holds a result. While an AtomicUpdateRunnable is due, value is that runnable; it is replaced
 * by the resolved value, and the threads waiting on this holder's monitor are then notified.
 */
public final class ResultHolder {
    /**
     * Volatile, so a waiter sees the resolved value once it is notified.
     */
    public volatile Object value;
}
