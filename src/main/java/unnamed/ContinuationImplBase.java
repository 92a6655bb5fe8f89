package unnamed;

/**
 * Continuation of a suspend function's state machine. Resuming runs invokeSuspend with the
 * result; unless that suspends again, its outcome goes on to completion.
 */
public abstract class ContinuationImplBase implements CompletionContinuation {
    // Returned by a suspend function that will resume its continuation later instead of returning
    public static final Object SUSPENDED = new Object();

    public final CompletionContinuation completion;

    public ContinuationImplBase(CompletionContinuation completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public final void resumeWith(Object result) {
        Object outcome = invokeSuspend(result);
        // Compared by identity: SUSPENDED is a unique object, so no real result is mistaken for
        // it. When suspended, completion is not resumed here.
        if (outcome != SUSPENDED) {
            this.completion.resumeWith(outcome);
        }
    }
}
