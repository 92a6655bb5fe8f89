package unnamed;

/**
 * A value written by one thread and read by another.
 */
public final class StringHolder {
    /**
     * Volatile, so the reader sees the last write without locking. The value is null until one is
     * written.
     */
    public volatile String value;
}
