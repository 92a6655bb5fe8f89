package unnamed;

/**
 * Cancels the unique work of a name: a pending run or retry is dropped; a running one is not
 * interrupted but is not run again. The name is free again at once.
 */
public final class CancelByNameTask extends CancelTask {
    private final WorkManagerHelper workManager;
    private final String name;

    // allowReschedule has nothing to reschedule here, so it is ignored
    public CancelByNameTask(WorkManagerHelper workManager, String name, boolean allowReschedule) {
        this.workManager = workManager;
        this.name = name;
    }

    @Override
    public final void run() {
        // Removing the entry frees the name for a new work at once. The flag only tells the old
        // work not to run again. An unknown name does nothing.
        synchronized (this.workManager.works) {
            UniqueWorkEnqueuer work = this.workManager.works.remove(this.name);
            if (work != null) {
                work.cancelled = true;
            }
        }
    }
}
