/*
 * On an uncaught exception, writes a crash line to the OTA log, reads auto_restart_enabled from
 * the "sls" preferences (true if never set), and if it is on schedules an alarm that relaunches
 * MainActivity in a new task; after that, the previous handler runs.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import fr.zalravo.signage.MainActivity;

/**
 * Records an uncaught crash in the OTA log and, unless the page turned auto-restart off, has the
 * player started again a few seconds later; then hands on to the previous handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * In milliseconds, added to the wall-clock time of the crash.
     */
    public static final long RESTART_DELAY_MS = 3000;

    public final Context context;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        // Any failure while logging or scheduling is caught, so the previous handler is still
        // called.
        try {
            OtaLog.record(this.context, StringUtils.take("plantage : " + error, 160));
            if (this.context.getSharedPreferences("sls", Context.MODE_PRIVATE).getBoolean("auto_restart_enabled", true)) {
                Intent intent = new Intent(this.context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces the pending intent of an
                // earlier crash, so at most one restart intent is held.
                PendingIntent restart = PendingIntent.getActivity(this.context, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarms = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                // AlarmManager.RTC does not wake a sleeping device, and set may fire later than
                // asked on recent platform versions.
                alarms.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MS, restart);
            }
        } catch (Throwable ignored) {
        }
        // With no previous handler there is nothing to hand on to.
        if (this.previous != null) {
            this.previous.uncaughtException(thread, error);
        }
    }
}
