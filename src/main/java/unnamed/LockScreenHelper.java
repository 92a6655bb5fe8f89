package unnamed;

import android.app.Activity;

// API 27 replacements for the window's show-when-locked and turn-screen-on flags
public final class LockScreenHelper {
    /**
     * Both calls need API 27 or later, so callers check the level first.
     */
    public static void showOverLockScreen(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
