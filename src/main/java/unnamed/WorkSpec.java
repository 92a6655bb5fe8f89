package unnamed;

import java.util.Collections;

/**
 * What a work request runs (its worker class) and under which constraints.
 */
public final class WorkSpec {
    public final Class<?> workerClass;
    /**
     * The default networkType is 0, so UniqueWorkEnqueuer never waits for a network. Assign other
     * constraints to change that.
     */
    public Constraints constraints =
            new Constraints(0, false, false, false, false, -1L, -1L, Collections.emptySet());

    public WorkSpec(Class<?> workerClass) {
        this.workerClass = workerClass;
    }
}
