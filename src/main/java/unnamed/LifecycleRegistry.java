package unnamed;

import java.util.ArrayList;

/**
 * Holds the current state of one lifecycle owner and tells its observers of each event.
 */
public final class LifecycleRegistry {
    public final LifecycleOwner owner;
    public LifecycleState state = LifecycleState.INITIALIZED;
    public final ArrayList<LifecycleObserver> observers = new ArrayList<>();

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    /**
     * An observer added twice is told of each event twice.
     */
    public final void addObserver(LifecycleObserver observer) {
        this.observers.add(observer);
    }

    // Handles an event: moves to the state it leads to, then tells every observer
    public final void handleLifecycleEvent(LifecycleEvent event) {
        // No order is checked: any event is applied, even one that skips or goes back a state.
        this.state = event.target;
        // A copy, so that an observer may add another while it is told
        for (LifecycleObserver observer : new ArrayList<>(this.observers)) {
            observer.onStateChanged(this.owner, event);
        }
    }
}
