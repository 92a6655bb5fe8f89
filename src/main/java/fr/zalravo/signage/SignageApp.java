/*
 * Runs at every process start to wrap the crash handler, log version changes and watch over an OTA
 * install that has not yet been confirmed healthy. It shares the "sls" preferences with OtaWorker:
 * OtaWorker sets ota_pending_code before installing, and each start on that build increments
 * ota_boot_attempts. On the third unconfirmed start, it bans the code through ota_bad_code,
 * cancels fallback work, deletes a cached upgrade APK and tries to reinstall last-good.apk.
 */
package fr.zalravo.signage;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

import unnamed.CancelByNameTask;
import unnamed.CancelTask;
import unnamed.Checks;
import unnamed.CrashHandler;
import unnamed.OtaLog;
import unnamed.WorkManagerHelper;

public final class SignageApp extends Application {

    public static final int baseCode = 0;

    @Override
    public final void onCreate() {
        super.onCreate();
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is handed to CrashHandler so it can still be reached after this one
        // is installed.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, previousHandler));
        SharedPreferences prefs = this.getSharedPreferences("sls", MODE_PRIVATE);
        String lastVersionName = prefs.getString("last_version_name", null);
        // Nothing is logged on first run, when no name was stored yet; a different stored name
        // logs the "old → 1.2.26" transition.
        if (lastVersionName != null && !lastVersionName.equals("1.2.26")) {
            StringBuilder message = new StringBuilder("application mise à jour : ");
            message.append(lastVersionName);
            message.append(" → 1.2.26 (code 31)");
            OtaLog.record(this, message.toString());
        }

        // Writes only when the stored name differs, not on every start.
        if (!Checks.areEqual(lastVersionName, "1.2.26")) {
            prefs.edit().putString("last_version_name", "1.2.26").apply();
        }
        // Runs once, when the key is absent: it seeds the confirmed code with the current build
        // and saves a restore point.
        if (!prefs.contains("ota_confirmed_code")) {
            prefs.edit().putInt("ota_confirmed_code", 31).apply();
            Checks.saveRestorePoint(this);
        }

        int pendingCode = prefs.getInt("ota_pending_code", 0);
        int confirmedCode = prefs.getInt("ota_confirmed_code", 31);
        // Counts only when the running build is at least the pending one and it is not yet
        // confirmed; e.g. pending 32 while running 31 means the install has not taken effect, so
        // nothing is counted.
        if (pendingCode > 0 && 31 >= pendingCode && confirmedCode < pendingCode) {
            int attempts = prefs.getInt("ota_boot_attempts", 0) + 1;
            StringBuilder message = new StringBuilder("démarrage ");
            message.append(attempts);
            message.append("/3 sur la version ");
            message.append(pendingCode);
            message.append(", pas encore confirmée saine");
            // commit writes synchronously so the count survives a crash right after startup.
            prefs.edit().putInt("ota_boot_attempts", attempts).commit();
            Log.w("SLS-OTA", "MAJ v" + pendingCode + " non confirmée — démarrage " + attempts + "/3");
            OtaLog.record(this, message.toString());
            // E.g. a stored count of 2 becomes 3 here and triggers the rollback.
            if (attempts >= 3) {
                // Banning the code makes OtaWorker skip it; removing the pending code stops later
                // starts from counting again.
                getSharedPreferences("sls", MODE_PRIVATE).edit().putInt("ota_bad_code", pendingCode).putInt("ota_boot_attempts", 0).remove("ota_pending_code").commit();

                try {
                    WorkManagerHelper scheduler = WorkManagerHelper.getInstance(this);
                    CancelTask cancelTask = new CancelByNameTask(scheduler, "sls-ota-philips-fallback", true);
                    // Errors from cancelling are swallowed so the rollback continues.
                    scheduler.taskExecutor.execute(cancelTask);
                } catch (Exception e) {
                }

                try {
                    File externalCacheDir = this.getExternalCacheDir();
                    if (externalCacheDir != null) {
                        new File(externalCacheDir, "sls-upgrade.apk").delete();
                    }
                } catch (Exception e) {
                }
                File lastGood = new File(this.getFilesDir(), "last-good.apk");
                // An empty backup is treated like a missing one.
                if (lastGood.exists() && lastGood.length() != 0L) {
                    // Rolling back needs INSTALL_ALLOW_DOWNGRADE (0x80); give up if the flag cannot be set here.
                    try {
                        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                        Field installFlags = PackageInstaller.SessionParams.class.getDeclaredField("installFlags");
                        installFlags.setAccessible(true);
                        installFlags.setInt(params, installFlags.getInt(params) | 0x80);
                    } catch (Exception e) {
                        Log.w("SLS-OTA", "allowDowngrade non applicable: " + e.getMessage());
                        Log.e("SLS-OTA", "ROLLBACK v" + pendingCode + " ABANDONNÉ: INSTALL_ALLOW_DOWNGRADE non posable (réflexion refusée par cette plateforme/OEM) — installer last-good.apk sans ce flag risquerait un downgrade rejeté en cours de session ou un comportement non défini. Aucun fallback natif disponible (pas de recovery/image usine dans ce build) : intervention manuelle nécessaire, l'écran reste sur la version fautive.");
                        OtaLog.record(this, "RETOUR ARRIÈRE ABANDONNÉ : réinstallation de la version précédente impossible sur cet appareil, intervention manuelle nécessaire");
                        // Leaves onCreate with the ban already committed, so later starts neither
                        // count nor retry this rollback.
                        return;
                    }
                    Log.w("SLS-OTA", "ROLLBACK v" + pendingCode + " → réinstallation de last-good.apk");
                    OtaLog.record(this, "RETOUR ARRIÈRE : version " + pendingCode + " refusée après 3 démarrages sans confirmation → réinstallation de la version précédente");
                    Checks.beforeRollback(this);
                    // Reinstalls the saved backup with the flag set to true and code 0, after
                    // Checks.beforeRollback has run.
                    Checks.installApk(this, lastGood, true, 0);
                } else {
                    Log.w("SLS-OTA", "rollback impossible: aucune sauvegarde last-good");
                    OtaLog.record(this, "RETOUR ARRIÈRE IMPOSSIBLE : aucune sauvegarde de la version précédente");
                }
            }
        }
    }
}
