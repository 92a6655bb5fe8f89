// Stands in for androidx.work.WorkerParameters with only the members this project calls,
// written from its callers (unnamed.UniqueWorkEnqueuer hands one to each run of a worker).
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    public final UUID id;
    // 0 on the first run, then one more for each retry
    public final int runAttemptCount;

    public WorkerParameters(UUID id, int runAttemptCount) {
        this.id = id;
        this.runAttemptCount = runAttemptCount;
    }
}
