package unnamed;

import fr.zalravo.signage.MainActivity;

// After a screen-off press, turns the Philips backlight off unless a newer press came
public final class DimRunnable implements Runnable {
    public final int press;
    public final MainActivity activity;

    public DimRunnable(int press, MainActivity activity) {
        this.press = press;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // pressCount has moved on, so a later press decides the screen state, and this delayed dim
        // is dropped.
        if (this.activity.pressCount != this.press) {
            return;
        }
        // SICP backlight set 0x72: 1 = off (the diagnostic reads it back with get 0x71, 0 = on)
        if (MainActivity.sendSicp("backlight-off", 0x72, 1)) {
            // dimmed is set only when the command was actually sent.
            this.activity.dimmed = true;
        }
    }
}
