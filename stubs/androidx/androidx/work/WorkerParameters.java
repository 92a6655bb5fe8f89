// Stands in for androidx.work.WorkerParameters with only the members this project calls,
// written from its callers (unnamed.UniqueWorkEnqueuer hands one to each run of a worker).
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    private final UUID id;
    private final int runAttemptCount;

    public WorkerParameters(UUID id, int runAttemptCount) {
        this.id = id;
        this.runAttemptCount = runAttemptCount;
    }

    public UUID getId() {
        return this.id;
    }

    // 0 on the first run, then one more for each retry
    public int getRunAttemptCount() {
        return this.runAttemptCount;
    }
}
