/*
 * Anything that exposes the LifecycleRegistry holding its lifecycle state and observers.
 */
package unnamed;

public interface LifecycleOwner {
    LifecycleRegistry getLifecycle();
}
