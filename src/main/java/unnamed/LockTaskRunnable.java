/*
 * Picks one of three actions by its mode: 0 applies or lifts kiosk lock task mode on MainActivity
 * and saves the choice, 1 either posts a title update with the server URL or shows a clock
 * warning, and any other mode passes the flag to SignageBridge's back-blocking handler. The
 * enabled flag and target are fixed at construction, and target must be the type its mode expects
 * or the cast fails.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import fr.zalravo.signage.MainActivity;
import fr.zalravo.signage.SignageBridge;

public final class LockTaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean enabled;

    public LockTaskRunnable(Object target, boolean enabled, int mode) {
        this.mode = mode;
        this.target = target;
        this.enabled = enabled;
    }

    /**
     * Shorthand for mode 1, so this form always runs the server URL or clock warning branch.
     */
    public LockTaskRunnable(boolean enabled, MainActivity mainActivity) {
        this.mode = 1;
        this.enabled = enabled;
        this.target = mainActivity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean enabled = this.enabled;
        Object target = this.target;
        switch (mode) {
            case 0: {
                // Enters or leaves kiosk lock task mode and remembers the choice
                MainActivity mainActivity = (MainActivity) target;
                LazyProtocol adminComponent = mainActivity.adminComponent;
                SharedPreferences prefs = mainActivity.prefs;
                // prefs is set up elsewhere on the activity, and a null here throws before any
                // lock state changes.
                if (prefs == null) {
                    NullChecks.throwUninitializedProperty("prefs");
                    throw null;
                }
                // The choice is saved before the device policy calls, so it is kept even if those
                // calls fail.
                prefs.edit().putBoolean("kiosk_locked", enabled).apply();
                Exception error;
                if (enabled) {
                    try {
                        // Lock task packages, the home preference and the status bar are set only
                        // when the app is device owner; startLockTask still runs below either way.
                        if (mainActivity.isDeviceOwner()) {
                            // Each policy call sits in its own try, so one failure doesn't stop
                            // the next.
                            try {
                                mainActivity.getDevicePolicyManager()
                                        .setLockTaskPackages((ComponentName) adminComponent.get(),
                                        new String[]{mainActivity.getPackageName()});
                            } catch (Exception ignored) {}
                            // Make this activity the persistent home screen
                            try {
                                IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
                                filter.addCategory("android.intent.category.HOME");
                                filter.addCategory("android.intent.category.DEFAULT");
                                mainActivity.getDevicePolicyManager()
                                        .addPersistentPreferredActivity((ComponentName) adminComponent.get(), filter,
                                        new ComponentName(mainActivity, MainActivity.class));
                            } catch (Exception ignored) {}
                            try {
                                mainActivity.getDevicePolicyManager().setStatusBarDisabled((ComponentName) adminComponent.get(), true);
                            } catch (Exception ignored) {}
                        }
                        // Already in lock task mode: nothing more to do
                        try {
                            Object systemService = mainActivity.getSystemService("activity");
                            // Any state other than LOCK_TASK_MODE_NONE means lock task is already
                            // on, so startLockTask is skipped.
                            if (((ActivityManager) systemService).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                                return;
                            }
                        } catch (Exception ignored) {}
                        mainActivity.startLockTask();
                    } catch (Exception ex) {
                        error = ex;
                    }
                } else {
                    // Lock task is stopped first, even when the app isn't device owner, and a
                    // failure there is ignored.
                    try {
                        mainActivity.stopLockTask();
                    } catch (Exception ignored) {}
                    try {
                        if (mainActivity.isDeviceOwner()) {
                            try {
                                mainActivity.getDevicePolicyManager()
                                        .clearPackagePersistentPreferredActivities((ComponentName) adminComponent.get(),
                                        mainActivity.getPackageName());
                            } catch (Exception ignored) {}
                            // Turns the status bar back on; unlike the enabling path, this call
                            // has no try of its own, so a failure is caught by the outer one.
                            mainActivity.getDevicePolicyManager().setStatusBarDisabled((ComponentName) adminComponent.get(), false);
                        }
                    } catch (Exception ex) {
                        error = ex;
                    }
                }
                return;
            }
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                if (enabled) {
                    String str = mainActivity.serverUrl;
                    // No title update is posted while serverUrl is unset.
                    if (str != null) {
                        mainActivity.runOnUiThread(new SetTitleRunnable(mainActivity, str, 3));
                    }
                } else {
                    MainActivity.showClockWarning(mainActivity);
                }
                return;
            default:
                // Modes other than 0 and 1 treat target as a SignageBridge.
                SignageBridge.runSetBackBlocked((SignageBridge) target, enabled);
                return;
        }
    }
}
