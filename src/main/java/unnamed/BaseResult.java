package unnamed;

/**
 * Base of the results that a worker's work returns (SuccessResult, RetryResult).
 */
public abstract class BaseResult {
    // Integer.parseInt accepts radixes from 2 to 36 only
    public static void checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range 2..36");
        }
    }

    /**
     * Suspend function: asks delegate for the result of request and returns it, or returns
     * ContinuationImplBase.SUSPENDED when the delegate will resume later. The caller's
     * continuation is then completed with the result. A SuspendResumeState with its sign bit set
     * is a resumption: it re-enters here, and the result stored in it is returned without asking
     * the delegate again.
     */
    public static Object awaitResult(SuspendDelegate delegate, Object request, CompletionContinuation continuation) {
        SuspendResumeState state;
        if (continuation instanceof SuspendResumeState
                && (((SuspendResumeState) continuation).labelBits & Integer.MIN_VALUE) != 0) {
            state = (SuspendResumeState) continuation;
            // Clearing the sign bit leaves the real label. Example: 0x80000001 becomes 1, which
            // goes straight to the stored result.
            state.labelBits -= Integer.MIN_VALUE;
        } else {
            // Not a resumption: a new state wraps the caller's continuation.
            state = new SuspendResumeState(continuation);
        }
        if (state.labelBits == 0) {
            // Label 1: waiting for the delegate, which the state keeps until it resumes
            state.delegate = delegate;
            state.labelBits = 1;
            return delegate.await(request, state);
        }
        // Second pass: the state drops its delegate reference and returns the result stored on
        // resumption.
        state.delegate = null;
        return state.result;
    }
}
