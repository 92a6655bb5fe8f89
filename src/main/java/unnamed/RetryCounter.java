package unnamed;

/**
 * Consecutive failed exchanges on one display socket (see MainActivity.sendAndParse).
 */
public final class RetryCounter {
    /**
     * A plain int with no synchronization of its own.
     */
    public int count;
}
