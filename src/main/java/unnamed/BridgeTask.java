/*
 * Runs one of five SignageBridge device actions on the bridge it was built with, picked by the id
 * given at construction.
 */
package unnamed;

import fr.zalravo.signage.SignageBridge;

// The bridge's device actions that run on the UI thread, chosen by id
public final class BridgeTask implements Runnable {
    public final SignageBridge bridge;
    public final int id;

    public BridgeTask(SignageBridge bridge, int id) {
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                SignageBridge.runReboot(this.bridge);
                return;
            case 1:
                SignageBridge.runScreenOn(this.bridge);
                return;
            case 2:
                SignageBridge.runPowerOff(this.bridge);
                return;
            case 3:
                SignageBridge.runCheckOtaUpdate(this.bridge);
                return;
            // Any id other than 0 to 3 turns the screen off.
            default:
                SignageBridge.runScreenOff(this.bridge);
        }
    }
}
