package unnamed;

/**
 * A task that cancels work, run on WorkManagerHelper.taskExecutor.
 */
public abstract class CancelTask implements Runnable {
}
