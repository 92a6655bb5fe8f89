package unnamed;

/**
 * The states a lifecycle moves through, in order, so that compareTo tells whether one state is
 * at least another.
 */
public enum LifecycleState {
    /**
     * DESTROYED comes first, so it compares below every other state.
     */
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
