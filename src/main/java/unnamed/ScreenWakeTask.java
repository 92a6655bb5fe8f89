package unnamed;

import fr.zalravo.signage.MainActivity;

// After a screen-on request, powers the Philips display on and its backlight back on, unless a
// newer request came
public final class ScreenWakeTask implements Runnable {
    public final MainActivity activity;
    public final int request;

    public ScreenWakeTask(MainActivity activity, int request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        // Any newer request has changed wakeRequests, so only the latest request acts.
        if (this.activity.wakeRequests != this.request) {
            return;
        }
        // SICP power state get 0x19 / set 0x18: 1 = off, 2 = on
        Integer power = MainActivity.queryDisplayValue(0x19);
        // A null answer means the display did not reply, and then power-on is skipped.
        if (power != null && power == 1) {
            MainActivity.sendSicp("power-on", 0x18, 2);
        }
        // dimmed is cleared only when sendSicp reports true.
        if (MainActivity.sendSicp("backlight-on", 0x72, 0)) {
            this.activity.dimmed = false;
        }
    }
}
