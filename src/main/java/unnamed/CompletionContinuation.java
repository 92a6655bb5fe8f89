package unnamed;

/**
 * Receives the outcome of a suspended computation when it resumes.
 */
public interface CompletionContinuation {
    void resumeWith(Object result);
}
