package unnamed;

/**
 * Produces the result that BaseResult.awaitResult waits for: it returns it at once, or returns
 * ContinuationImplBase.SUSPENDED and later passes it to continuation.resumeWith.
 */
public interface SuspendDelegate {
    /**
     * The return value is either the result itself or ContinuationImplBase.SUSPENDED.
     */
    Object await(Object request, CompletionContinuation continuation);
}
