/*
 * Sends each platform lifecycle callback on to lifecycleRegistry as the matching event, and passes
 * activity results to activityResultRegistry before the platform's default handling.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's activities: a plain Activity that moves its own lifecycle registry through its
 * states and hands activity results to its result registry.
 */
public abstract class BaseActivity extends Activity implements LifecycleOwner {
    // Shared by every instance, so that two activities never register under the same key
    public static final AtomicInteger nextLocalRequestCode = new AtomicInteger();

    /**
     * Both registries get this activity as their owner when the instance is built, before onCreate
     * runs.
     */
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry(this);

    @Override
    public final LifecycleRegistry getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On the way up, each event is sent after super returns, so observers see an activity that
        // is already created, started or resumed.
        this.lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_RESUME);
    }

    @Override
    public void onPause() {
        // On the way down, each event is sent before super, so observers react while the activity
        // is still in the state it is leaving.
        this.lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        this.lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        this.lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // dispatchResult returns false only for request codes it never assigned, and only those go
        // on to super; a known code whose callback is not registered yet is kept as pending
        // instead.
        if (!this.activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
