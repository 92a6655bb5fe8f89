package unnamed;

/**
 * Results that a worker's work returns.
 */
public final class WorkResults {
    private WorkResults() {
    }

    public static SuccessResult success() {
        // Returns a new SuccessResult on every call.
        return new SuccessResult();
    }
}
