package unnamed;

import java.util.ArrayList;

// The lifecycle that one result key is tied to, with the observers registered for that key
public final class RegistrationEntry {
    public final LifecycleRegistry lifecycle;
    /**
     * Starts empty. Observers are added as they are registered for the key.
     */
    public final ArrayList<LifecycleObserver> observers = new ArrayList<>();

    public RegistrationEntry(LifecycleRegistry lifecycle) {
        this.lifecycle = lifecycle;
    }
}
