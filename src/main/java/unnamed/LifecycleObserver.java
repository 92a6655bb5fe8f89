package unnamed;

/**
 * Told of every event that its lifecycle handles, with the owner the event belongs to.
 */
public interface LifecycleObserver {
    /**
     * Called after the registry's state already equals the event's target.
     */
    void onStateChanged(LifecycleOwner owner, LifecycleEvent event);
}
