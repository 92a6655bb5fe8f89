/*
 * Static wrappers around newer Android window, insets, activity and device policy calls, each
 * passing its arguments through unchanged and returning the framework's result.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

import java.util.List;

public abstract class WindowApiHelper {
    public static WindowInsetsAnimation.Bounds newInsetsBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation newWindowInsetsAnimation(int i, Interpolator interpolator, long j) {
        return new WindowInsetsAnimation(i, interpolator, j);
    }

    public static List getProcessExitReasons(ActivityManager activityManager) {
        // A null package name, pid 0 and max 0 ask for the exit reasons of the caller's own
        // package, for any process, with no limit on the count.
        return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static void noOp() {
    }

    /**
     * Turns off automatic network time on the device, and the caller must be the admin for
     * componentName.
     */
    public static void disableAutoTime(DevicePolicyManager devicePolicyManager, ComponentName componentName) {
        devicePolicyManager.setAutoTimeEnabled(componentName, false);
    }

    public static void disableDecorFit(Window window) {
        // With false, the app draws behind the system bars and must apply insets itself.
        window.setDecorFitsSystemWindows(false);
    }

    public static void setBuilderInsets(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsets(i, insets);
    }

    public static void setSystemBarsBehaviorSticky(WindowInsetsController windowInsetsController) {
        // Swiped-in system bars show briefly and hide again.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
