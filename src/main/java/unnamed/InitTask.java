package unnamed;

import java.util.ArrayDeque;

/**
 * Two small jobs under one class, chosen by mode. Mode 27 is MainActivity's renderer-rebuild
 * limiter: at most MAX_REBUILDS rebuilds in any WINDOW_MS window, so a renderer that keeps dying
 * does not rebuild the WebView in a loop. Mode 25 (with the owner) reports a started activity to
 * ProcessLifecycle.
 */
public final class InitTask implements Runnable {
    public static final int MAX_REBUILDS = 3;
    public static final long WINDOW_MS = 10 * 60 * 1000L;

    public final int mode;
    public final Object owner;
    public final ArrayDeque<Long> rebuilds = new ArrayDeque<>();

    public InitTask(int mode) {
        this(mode, null);
    }

    public InitTask(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    // True, and counted, when fewer than MAX_REBUILDS rebuilds happened in the window before now
    public final synchronized boolean tryAcquire(long now) {
        // Drops rebuilds at least WINDOW_MS old; e.g. with rebuilds at 0, 1 and 2 min, a call at
        // 10 min drops only the first.
        while (!this.rebuilds.isEmpty() && now - this.rebuilds.peekFirst() >= WINDOW_MS) {
            this.rebuilds.pollFirst();
        }
        // A fourth call within ten minutes is refused and not counted.
        if (this.rebuilds.size() >= MAX_REBUILDS) {
            return false;
        }
        this.rebuilds.addLast(now);
        return true;
    }

    @Override
    public final void run() {
        if (this.mode == 25) {
            ((ProcessLifecycle) this.owner).dispatchStart();
        }
    }
}
