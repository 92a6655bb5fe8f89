// Stands in for androidx.work.CoroutineWorker with only the members this project calls,
// written from its callers (OtaWorker and unnamed.UniqueWorkEnqueuer).
package androidx.work;

import android.content.Context;

public abstract class CoroutineWorker {
    private final Context context;

    /**
     * Ignores parameters, which the real worker keeps.
     */
    public CoroutineWorker(Context context, WorkerParameters parameters) {
        this.context = context;
    }

    public final Context getApplicationContext() {
        return this.context;
    }

    // The work; returns unnamed.SuccessResult or unnamed.RetryResult
    public abstract Object doWork();
}
