package unnamed;

import java.util.UUID;

/**
 * One request to run a worker: its id and its WorkSpec.
 */
public final class WorkRequest {
    /**
     * Passed to the worker in its WorkerParameters on every attempt.
     */
    public final UUID id;
    public final WorkSpec workSpec;

    public WorkRequest(UUID id, WorkSpec workSpec) {
        this.id = id;
        this.workSpec = workSpec;
    }
}
