package unnamed;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Gives each registered key a request code, launches its contract's intent for a result, and
 * hands the parsed result to the callback registered while the owner is started; a result that
 * arrives before that is kept until the callback is there.
 */
public final class ActivityResultRegistry {
    public final Activity activity;
    public final HashMap<String, RegistrationEntry> keyToLifecycleContainers = new HashMap<>();
    public final HashMap<String, Integer> keyToRequestCode = new HashMap<>();
    public final HashMap<Integer, String> requestCodeToKey = new HashMap<>();
    public final HashMap<String, RegistrationObserver> keyToCallback = new HashMap<>();
    public final HashMap<String, Instrumentation.ActivityResult> pendingResults = new HashMap<>();

    public ActivityResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public final void registerKey(String key) {
        // A repeated registration keeps its first code, so a result for a launch made earlier
        // still maps back to this key.
        if (this.keyToRequestCode.containsKey(key)) {
            return;
        }
        // Request codes stay in the low 16 bits that startActivityForResult accepts
        int requestCode = 0x10000 - 1 - this.keyToRequestCode.size();
        this.keyToRequestCode.put(key, requestCode);
        this.requestCodeToKey.put(requestCode, key);
    }

    public final void launch(String key, GetContentContract contract, Object input) {
        // The key must be registered first. Otherwise get returns null, and unboxing it throws
        // NullPointerException.
        this.activity.startActivityForResult(contract.createIntent(input), this.keyToRequestCode.get(key));
    }

    // Called by the observer once its owner is started
    public final void register(String key, RegistrationObserver observer) {
        this.keyToCallback.put(key, observer);
        // A result that arrived while no callback was registered is delivered once, then dropped.
        Instrumentation.ActivityResult pending = this.pendingResults.remove(key);
        if (pending != null) {
            deliver(observer, pending.getResultCode(), pending.getResultData());
        }
    }

    public final void unregister(String key) {
        // Results that arrive after this are held in pendingResults until register is called
        // again.
        this.keyToCallback.remove(key);
    }

    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = this.requestCodeToKey.get(requestCode);
        // Not one of this registry's codes, so the caller passes it to the activity's default
        // handling.
        if (key == null) {
            return false;
        }
        RegistrationObserver observer = this.keyToCallback.get(key);
        if (observer == null) {
            // Only the latest result per key is kept; an earlier pending one is replaced.
            this.pendingResults.put(key, new Instrumentation.ActivityResult(resultCode, data));
        } else {
            deliver(observer, resultCode, data);
        }
        return true;
    }

    private static void deliver(RegistrationObserver observer, int resultCode, Intent data) {
        ((Consumer) observer.callback).accept(observer.contract.parseResult(resultCode, data));
    }
}
