/*
 * Process-wide lifecycle owner, held in one static INSTANCE, that counts started components and
 * sends ON_START to its registry when the count goes from zero to one.
 */
package unnamed;

import android.os.Handler;

public final class ProcessLifecycle implements LifecycleOwner {
    public static final ProcessLifecycle INSTANCE = new ProcessLifecycle();
    public Handler handler;
    public boolean firstLaunch = true;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);
    public final StopTask stopRunnable = new StopTask(14, this);
    public boolean stopPending = true;
    public final InitTask deferredInit = new InitTask(25, this);
    public int resumeCount;
    public int startedCount;

    public final void dispatchStart() {
        int i = this.startedCount + 1;
        this.startedCount = i;
        // Only the first started component acts; for example, counts of 2 or 3 return here.
        if (i != 1) {
            return;
        }
        if (this.firstLaunch) {
            // On first launch start is dispatched directly; later starts instead cancel the
            // pending stop task.
            this.registry.handleLifecycleEvent(LifecycleEvent.ON_START);
            this.firstLaunch = false;
            return;
        }
        // handler must be set before a later start reaches here, or this call throws.
        this.handler.removeCallbacks(this.stopRunnable);
    }

    @Override
    public final LifecycleRegistry getLifecycle() {
        return this.registry;
    }
}
