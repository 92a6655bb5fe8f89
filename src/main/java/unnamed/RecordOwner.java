package unnamed;

/**
 * Owner of a LifecycleRecord. It declares nothing of its own.
 */
public interface RecordOwner {
}
