/*
 * Completes a pending update on a holder: while the holder's value is still this runnable, it
 * resolves the source and swaps the result in by compare-and-set, and notifies completion only
 * when that swap wins.
 */
package unnamed;

public final class AtomicUpdateRunnable implements Runnable {
    public final ResultHolder holder;
    public final ValueSource source;

    public AtomicUpdateRunnable(ResultHolder holder, ValueSource source) {
        this.holder = holder;
        this.source = source;
    }

    @Override
    public final void run() {
        // Only act while the holder still points at this pending update
        if (this.holder.value == this) {
            Object resolved = AtomicHelper.resolveValue(this.source);
            if (AtomicHelper.ops.compareAndSetValue(this.holder, this, resolved)) {
                AtomicHelper.notifyCompletion(this.holder);
            }
        }
    }
}
