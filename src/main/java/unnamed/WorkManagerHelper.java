package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The work queue of the application: one background thread that runs, in order, the tasks given
 * to taskExecutor and the queued works (retries come back on it after their back-off).
 */
public final class WorkManagerHelper {
    private static WorkManagerHelper instance;

    final Context context;
    /**
     * One thread, so tasks and works run one at a time.
     */
    final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "sls-work");
        // A daemon thread, so a pending back-off does not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The same executor as scheduler, so tasks queue with the works.
     */
    public final Executor taskExecutor = this.scheduler;
    // Unique works by name, guarded by itself
    final Map<String, UniqueWorkEnqueuer> works = new HashMap<>();

    private WorkManagerHelper(Context context) {
        this.context = context;
    }

    // One instance per application context; a new one (a new test's Application) stops the old queue.
    public static synchronized WorkManagerHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            // Falls back to the given context when it has no application context.
            appContext = context;
        }
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                // shutdownNow interrupts the running task and drops the old queue's pending tasks
                // and retries.
                instance.scheduler.shutdownNow();
            }
            instance = new WorkManagerHelper(appContext);
        }
        return instance;
    }
}
