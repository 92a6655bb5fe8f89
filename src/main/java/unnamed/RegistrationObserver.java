/*
 * Ties a result key's registration to a lifecycle: from start the registry holds this observer
 * under key, and the key is dropped on stop or destroy.
 */
package unnamed;

// Keeps the key's callback registered while its owner is started
public final class RegistrationObserver implements LifecycleObserver {
    public final ActivityResultRegistry registry;
    public final String key;
    public final Object callback;
    public final GetContentContract contract;

    public RegistrationObserver(ActivityResultRegistry registry, String key, Object callback, GetContentContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_START) {
            // Registers this observer, not the callback, so the registry reaches callback and
            // contract through it.
            this.registry.register(this.key, this);
        } else if (event == LifecycleEvent.ON_STOP || event == LifecycleEvent.ON_DESTROY) {
            // Other events, such as resume or pause, leave the registration as it is.
            this.registry.unregister(this.key);
        }
    }
}
