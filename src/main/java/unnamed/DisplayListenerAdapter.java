/*
 * Each of the three DisplayManager callbacks calls updateSecondScreen on the activity whatever the
 * display id is, so that method decides from the current displays what to do.
 */
package unnamed;

import android.hardware.display.DisplayManager;

import fr.zalravo.signage.MainActivity;

// Any display added, removed or changed: the second screen is shown, rebuilt or dismissed
public final class DisplayListenerAdapter implements DisplayManager.DisplayListener {
    public final MainActivity activity;
    public final int mode;

    public DisplayListenerAdapter(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        this.activity.updateSecondScreen();
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
        this.activity.updateSecondScreen();
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        this.activity.updateSecondScreen();
    }
}
