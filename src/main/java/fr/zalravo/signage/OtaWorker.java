/*
 * Checks an update server for a newer APK for this install, downloads and verifies it, then hands
 * it to Checks.installApk. doWork reads the server URL from the "sls" preferences, asks fetchJson
 * for the offered version, filters it against the installed code 31 and the banned code, then
 * calls downloadApk, which uses sha256Hex to check the file. Before installing, it stores
 * ota_pending_code and resets ota_boot_attempts, the keys SignageApp reads at startup to count
 * boots on an unconfirmed version. Recoverable failures return RetryResult; cases with nothing to
 * do return success.
 */
package fr.zalravo.signage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

import unnamed.Checks;
import unnamed.OtaLog;
import unnamed.FileHelpers;
import unnamed.RetryResult;
import unnamed.SafeClose;
import unnamed.StringUtils;
import unnamed.WorkResults;

public final class OtaWorker extends CoroutineWorker {

    public OtaWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    // Returns null on any connection, HTTP status or parsing failure.
    public static JSONObject fetchJson(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            // Both timeouts are 8 s, so an unreachable server gives up quickly and the caller
            // treats it as "no version".
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            // Only 2xx is accepted; a 304 or 404 returns null without reading the body.
            if (200 > responseCode || responseCode >= 300) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), 8192);

            String body;
            try {
                body = FileHelpers.readText(reader);
            } catch (Throwable e) {
                SafeClose.closeFinally(reader, e);
                throw e;
            }
            reader.close();
            // A body that is not a JSON object throws JSONException here, which the outer catch
            // also turns into null.
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Streams the file through SHA-256 in 8 KiB chunks and returns the digest as 64 lowercase hex
     * characters; I/O and algorithm errors propagate to the caller, and the stream is closed on
     * both paths.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream stream = new FileInputStream(file);

        try {
            byte[] buffer = new byte[8192];
            int read = stream.read(buffer);

            // read returns -1 at end of stream, which ends the loop.
            while (read > 0) {
                digest.update(buffer, 0, read);
                read = stream.read(buffer);
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                SafeClose.closeFinally(stream, e);
            }
        }

        stream.close();
        byte[] hash = digest.digest();

        StringBuilder builder = new StringBuilder();
        for (byte value : hash) {
            // For a byte, %x prints the unsigned value padded to two digits, e.g. -1 becomes "ff"
            // and 10 becomes "0a".
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

    /**
     * Runs one update check; any exception along the way is caught at the end and turned into a
     * retry.
     */
    @Override
    public final Object doWork() {
        Context context = this.getApplicationContext();
        try {
            SharedPreferences prefs = context.getSharedPreferences("sls", Context.MODE_PRIVATE);
            String serverUrl = prefs.getString("server_url", null);
            String baseUrl;
            // A missing or blank server_url falls back to the default host, e.g. "   " gives the
            // default URL.
            if (serverUrl != null) {
                if (StringUtils.isBlank(serverUrl)) {
                    baseUrl = null;
                } else {
                    baseUrl = serverUrl;
                }

                if (baseUrl == null) {
                    baseUrl = "https://updates.screenhost.example";
                }
            } else {
                baseUrl = "https://updates.screenhost.example";
            }

            String trimmedUrl = StringUtils.trimEnd(baseUrl, '/');
            String installId = Checks.getInstallId(context);

            // Without an install id no query can be made; success is returned so the work is not
            // retried for this.
            if (installId == null) {
                Log.w("SLS-OTA", "OTA : identifiant d'écran introuvable (ANDROID_ID inutilisable, page illisible) → rien à faire");
                return WorkResults.success();
            }

            JSONObject version = fetchJson(trimmedUrl + "/api/apk/version?installId=" + installId);
            if (version == null) {
                StringBuilder message = new StringBuilder("serveur injoignable ou aucune version proposée à cet écran (");
                message.append(trimmedUrl);
                message.append(") — nouvel essai plus tard");
                OtaLog.record(context, message.toString());
                // An unreachable server or a non-2xx reply asks WorkManager to retry later instead
                // of finishing.
                return new RetryResult();
            }

            int versionCode = version.optInt("versionCode", 0);
            // 31 is the installed version code; a missing versionCode reads as 0 and also counts
            // as "no update".
            if (versionCode <= 31) {
                StringBuilder message = new StringBuilder("aucune mise à jour : le serveur propose le code ");
                message.append(versionCode);
                message.append(", installé 31");
                OtaLog.record(context, message.toString());
                return WorkResults.success();
            }

            int badCode = prefs.getInt("ota_bad_code", 0);
            // Versions at or below the code banned by SignageApp's rollback are skipped, e.g. with
            // 33 banned, an offer of 33 is ignored while 34 proceeds.
            if (versionCode <= badCode) {
                StringBuilder message = new StringBuilder("version ");
                message.append(versionCode);
                message.append(" ignorée (bannie après rollback)");
                Log.w("SLS-OTA", message.toString());
                OtaLog.record(context, "version " + versionCode + " ignorée : bannie après un retour arrière");
                return WorkResults.success();
            }

            String apkUrl = version.optString("url", "");
            // An offer without a download URL ends quietly as success.
            if (StringUtils.isBlank(apkUrl)) {
                return WorkResults.success();
            }

            // An empty hash here makes downloadApk reject the file, so an offer must carry sha256
            // to be installed.
            String expectedSha256 = version.optString("sha256", "");
            StringBuilder message = new StringBuilder("version ");
            message.append(version.optString("versionName", "?"));
            message.append(" (code ");
            message.append(versionCode);
            message.append(") proposée, téléchargement en cours");
            OtaLog.record(context, message.toString());
            File apkFile = this.downloadApk(apkUrl, expectedSha256);
            if (apkFile == null) {
                OtaLog.record(context, "ÉCHEC du téléchargement ou empreinte SHA-256 différente — rien installé, nouvel essai plus tard");
                return new RetryResult();
            }

            OtaLog.record(context, "téléchargement OK (" + apkFile.length() + " o), empreinte vérifiée");
            // Recording the pending code and zeroing the boot counter before installing lets
            // SignageApp count startups on the new version.
            prefs.edit().putInt("ota_pending_code", versionCode).putInt("ota_boot_attempts", 0).apply();
            Checks.installApk(context, apkFile, false, versionCode);
            message = new StringBuilder("OTA: install lancé pour versionCode ");
            message.append(versionCode);
            Log.i("SLS-OTA", message.toString());
            message = new StringBuilder("installation lancée vers le code ");
            message.append(versionCode);
            OtaLog.record(context, message.toString());
            return WorkResults.success();
        } catch (Exception e) {
            Log.w("SLS-OTA", "OTA échec: " + e.getMessage());
            // The logged message is cut to 160 characters.
            OtaLog.record(context, StringUtils.take("ÉCHEC de la mise à jour : " + e.getMessage(), 160));
            return new RetryResult();
        }
    }

    // Downloads the APK into the cache; returns null on failure, or when the SHA-256 is missing or
    // does not match.
    public final File downloadApk(String url, String expectedSha256) {
        File file;
        InputStream inputStream;
        try {
            // A fixed name in the cache dir means each download overwrites the previous one.
            file = new File(this.getApplicationContext().getCacheDir(), "sls-update.apk");
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setConnectTimeout(10000);
            // Connect waits up to 10 s, while reads may take 60 s to allow for a slow APK
            // transfer.
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(true);
            int responseCode = connection.getResponseCode();
            if (200 > responseCode || responseCode >= 300) {
                return null;
            }
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            return null;
        }

        try {
            try {
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    Checks.copyStream(inputStream, stream);
                } catch (Throwable e) {
                    SafeClose.closeFinally(stream, e);
                    throw e;
                }
                stream.close();
            } catch (Throwable e) {
                SafeClose.closeFinally(inputStream, e);
                throw e;
            }

            inputStream.close();
            // The hash comparison ignores case, so uppercase hex from the server still matches; on
            // a blank or mismatched hash the file is deleted so no unverified APK stays behind.
            if (StringUtils.isBlank(expectedSha256) || !sha256Hex(file).equalsIgnoreCase(expectedSha256)) {
                file.delete();
                return null;
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }
}
