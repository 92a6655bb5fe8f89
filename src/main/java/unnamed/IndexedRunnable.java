package unnamed;

import android.content.Context;

import fr.zalravo.signage.MainActivity;
import fr.zalravo.signage.SignageBridge;

import java.util.concurrent.atomic.AtomicBoolean;

// 8: the bridge's orientation change; 5: the OTA check when the page gave no install id in time
public final class IndexedRunnable implements Runnable {
    public final Object target;
    public final int id;
    public final Object arg;

    public IndexedRunnable(Object target, int id, Object arg) {
        this.target = target;
        this.id = id;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Every id other than 8 runs the OTA check, so the target must then be an AtomicBoolean
        // and arg a Context.
        if (this.id == 8) {
            SignageBridge.runSetOrientation((SignageBridge) this.target, (String) this.arg);
        } else {
            MainActivity.requestOtaCheck((AtomicBoolean) this.target, (Context) this.arg);
        }
    }
}
