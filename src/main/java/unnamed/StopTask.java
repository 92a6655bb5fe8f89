package unnamed;

/**
 * Mode 14 (with the owner) is ProcessLifecycle's delayed stop: posted when no activity is left
 * started, it reports pause then stop, unless a start removed it from the handler first.
 */
public final class StopTask implements Runnable {
    public final int mode;
    public final Object owner;

    public StopTask(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Any mode other than 14 does nothing.
        if (this.mode != 14) {
            return;
        }
        ProcessLifecycle lifecycle = (ProcessLifecycle) this.owner;
        // If a start came after posting, startedCount is above 0 and no pause is sent.
        if (lifecycle.startedCount == 0) {
            // The next start then dispatches start directly again, as on first launch
            lifecycle.firstLaunch = true;
            lifecycle.registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
        }
        // Stop needs the pause above (or an earlier one) and resumeCount at 0 as well
        if (lifecycle.resumeCount == 0 && lifecycle.firstLaunch) {
            lifecycle.registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
            // Set only after ON_STOP has been dispatched.
            lifecycle.stopPending = true;
        }
    }
}
