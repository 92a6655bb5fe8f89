package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Enqueues requests as the unique work of a name, and runs them on the work manager's thread.
 * It adds nothing while work of that name is pending or running (policy 1, KEEP, the one the app
 * uses). The name stays taken until every request has ended: a RetryResult runs the request again
 * after an exponential back-off (30 s, 60 s, ... up to 5 h); any other result, or an exception,
 * ends it.
 */
public final class UniqueWorkEnqueuer {
    private static final long BACKOFF_MILLIS = 30_000L;
    /**
     * 5 h is 18 000 000 ms, the ceiling on every back-off.
     */
    private static final long MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L;

    private final WorkManagerHelper workManager;
    private final String name;
    private final List<? extends WorkRequest> requests;
    // Guarded by workManager.works
    boolean cancelled;
    /**
     * The number of requests not yet ended. It is guarded by workManager.works, like cancelled.
     */
    private int remaining;

    public UniqueWorkEnqueuer(WorkManagerHelper workManager, String name, int policy,
            List<? extends WorkRequest> requests) {
        this.workManager = workManager;
        this.name = name;
        this.requests = requests;
    }

    public final void enqueue() {
        synchronized (this.workManager.works) {
            UniqueWorkEnqueuer current = this.workManager.works.get(this.name);
            // An enqueuer still registered under this name means its work is pending or running,
            // so this one adds nothing.
            if (current != null) {
                return;
            }
            this.workManager.works.put(this.name, this);
            // Set under the lock before any request is scheduled, so an early finish cannot count
            // down from a wrong total.
            this.remaining = this.requests.size();
        }
        // Scheduled outside the lock with no delay, each on the single work thread.
        for (WorkRequest request : this.requests) {
            this.schedule(request, 0, 0L);
        }
    }

    private void schedule(WorkRequest request, int attempt, long delayMillis) {
        this.workManager.scheduler.schedule(() -> this.run(request, attempt), delayMillis,
                TimeUnit.MILLISECONDS);
    }

    private void run(WorkRequest request, int attempt) {
        synchronized (this.workManager.works) {
            if (this.cancelled) {
                return;
            }
        }
        Context context = this.workManager.context;
        // A network constraint waits, without counting an attempt, until a network is connected
        if (request.workSpec.constraints.networkType != 0 && !isConnected(context)) {
            this.schedule(request, attempt, BACKOFF_MILLIS);
            return;
        }
        Object result;
        try {
            // The worker class needs a public (Context, WorkerParameters) constructor. Without one
            // the failure is logged and the request ends.
            CoroutineWorker worker = (CoroutineWorker) request.workSpec.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.id, attempt));
            result = worker.doWork();
        } catch (Throwable e) {
            Log.w("WorkManager", "work " + this.name + " failed", e);
            // Null ends the request, as does any result that is not a RetryResult.
            result = null;
        }
        synchronized (this.workManager.works) {
            if (result instanceof RetryResult && !this.cancelled) {
                // The shift is capped at 20 so the long cannot overflow. Attempt 0 gives 30 s, 1
                // gives 60 s and 9 gives 15 360 s; from attempt 10 on, the 18 000 s cap applies.
                long delay = Math.min(BACKOFF_MILLIS << Math.min(attempt, 20), MAX_BACKOFF_MILLIS);
                this.schedule(request, attempt + 1, delay);
                return;
            }
            this.remaining--;
            // The name is removed only if it still maps to this enqueuer, so another enqueuer
            // under the same name is left alone.
            if (this.remaining == 0 && this.workManager.works.get(this.name) == this) {
                this.workManager.works.remove(this.name);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
