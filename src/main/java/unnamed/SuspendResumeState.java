/*
 * Resume state for a suspend call: invokeSuspend stores the incoming result, sets the highest bit
 * of labelBits, and re-enters BaseResult.awaitResult with this object as its continuation.
 */
package unnamed;

// Continuation of a suspend function, re-entering it when resumed
public final class SuspendResumeState extends ContinuationImplBase
{
    public SuspendDelegate delegate;
    public Object result;
    public int labelBits;
    
    public SuspendResumeState(final CompletionContinuation completion) {
        super(completion);
    }
    
    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return BaseResult.awaitResult(null, null, this);
    }
}
