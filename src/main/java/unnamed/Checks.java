package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.util.Log;

import fr.zalravo.signage.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Small checks and the OTA steps that the worker, the application and the bridge share.
 */
public final class Checks {
    // The install id that the player page keeps in its localStorage (InstallIdCallback)
    public static volatile String pageInstallId;

    public static boolean areEqual(Object first, Object second) {
        // Null-safe: two nulls are equal, and a null never equals a non-null.
        return first == null ? second == null : first.equals(second);
    }

    public static int coerceIn(int value, int min, int max) {
        // An empty range is refused instead of silently picking a bound. Example: coerceIn(15, 0,
        // 10) gives 10, and coerceIn(-3, 0, 10) gives 0.
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        return value < min ? min : Math.min(value, max);
    }

    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        // Only -1 (end of stream) ends the loop. The total is a long, so copies over 2 GB are
        // counted correctly.
        while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    // The page's id first, else ANDROID_ID, else null
    public static String getInstallId(Context context) {
        String id = pageInstallId;
        // A page id that is blank falls through to ANDROID_ID.
        if (id != null && !StringUtils.isBlank(id)) {
            return id;
        }
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            id = null;
        }
        return id == null || StringUtils.isBlank(id) ? null : id;
    }

    // Copies the installed APK to files/last-good.apk, the version SignageApp rolls back to
    public static void saveRestorePoint(Context context) {
        try {
            File installed = new File(context.getApplicationInfo().sourceDir);
            File target = new File(context.getFilesDir(), "last-good.apk");
            File partial = new File(context.getFilesDir(), "last-good.apk.tmp");
            // Copied under another name first, so that an interrupted copy never replaces a good
            // restore point
            FileHelpers.copy(installed, partial);
            // If the rename fails, the partial copy is removed and any earlier last-good.apk stays
            // as it was.
            if (!partial.renameTo(target)) {
                partial.delete();
            }
        } catch (Exception e) {
            // Failures are logged and swallowed; the caller carries on without a new restore
            // point.
            Log.w("SLS-OTA", "point de restauration non enregistré: " + e.getMessage());
        }
    }

    /**
     * Hands the APK to the package installer. A rollback sets INSTALL_ALLOW_DOWNGRADE (0x80); the
     * session's status comes back to MainActivity with the extra sls_ota_relaunch.
     */
    public static void installApk(Context context, File apk, boolean rollback, int versionCode) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if (rollback) {
                // installFlags is not public, hence reflection. If the field cannot be reached,
                // the exception is caught below and nothing is installed.
                Field installFlags = PackageInstaller.SessionParams.class.getDeclaredField("installFlags");
                installFlags.setAccessible(true);
                installFlags.setInt(params, installFlags.getInt(params) | 0x80);
            }
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                // The session gets the whole file as base.apk, with its full size declared up
                // front.
                OutputStream output = session.openWrite("base.apk", 0, apk.length());
                InputStream input = new FileInputStream(apk);
                try {
                    copyStream(input, output);
                    // fsync comes before the streams close, so every byte is on disk before
                    // commit.
                    session.fsync(output);
                } finally {
                    input.close();
                    output.close();
                }
                Intent intent = new Intent(context, MainActivity.class)
                        .putExtra("sls_ota_relaunch", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // versionCode as request code gives each version its own PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes a repeat of the same one. FLAG_MUTABLE lets the
                // installer add its status extras.
                PendingIntent status = PendingIntent.getActivity(context, versionCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(status.getIntentSender());
            } finally {
                // Closed in every case, including after a failed write. Closing a committed
                // session does not abandon the install.
                session.close();
            }
        } catch (Exception e) {
            // Nothing is rethrown. The failure goes to logcat and to the OTA log, cut to 160
            // characters.
            Log.e("SLS-OTA", "installation impossible: " + e.getMessage(), e);
            OtaLog.record(context, StringUtils.take("ÉCHEC de l'installation : " + e.getMessage(), 160));
        }
    }

    /**
     * Before last-good.apk is reinstalled, the refused version's downloaded APK (OtaWorker's
     * cache/sls-update.apk) is deleted, like the upgrade file SignageApp deletes just before: the
     * refused version must not stay on the device once it is banned.
     */
    public static void beforeRollback(Context context) {
        // delete just returns false when the file is absent; that result is ignored.
        new File(context.getCacheDir(), "sls-update.apk").delete();
    }

    /**
     * Visits node once per result list (so groups that contain each other stop): appends it to
     * result, lists it in set unless already there, and for a NodeGroup collects its children in
     * turn. size is passed on unchanged to nested groups.
     */
    public static void collectDependents(LayoutNode node, int size, ArrayList result, NodeSet set) {
        if (result.contains(node)) {
            return;
        }
        result.add(node);
        // set may already hold the node from an earlier result list, so it is listed there only
        // once.
        if (!set.nodes.contains(node)) {
            set.nodes.add(node);
        }
        if (node instanceof NodeGroup) {
            ((NodeGroup) node).collect(size, set, result);
        }
    }
}
