package unnamed;

/**
 * Result of a worker's work asking to be run again after a back-off.
 */
public final class RetryResult extends BaseResult {
    @Override
    public final String toString() {
        // The string form is the fixed word RETRY. It has no fields.
        return "RETRY";
    }
}
