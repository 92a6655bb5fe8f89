package unnamed;

import java.util.UUID;

/**
 * Builds a request that runs a worker once (again after each retry it asks for).
 */
public final class OneTimeRequestBuilder {
    public final WorkSpec workSpec;

    public OneTimeRequestBuilder(Class<?> workerClass) {
        this.workSpec = new WorkSpec(workerClass);
    }

    public final WorkRequest build() {
        // Each build gets a new random id, while all its requests share this builder's WorkSpec.
        return new WorkRequest(UUID.randomUUID(), this.workSpec);
    }
}
