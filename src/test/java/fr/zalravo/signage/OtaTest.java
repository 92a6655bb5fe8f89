/*
 * Drives over-the-air updates end to end. A PageServer offers a version answer and an APK, and the
 * page asks for a check through the bridge. The update work then fetches the version, downloads
 * the file, checks its SHA-256 and opens a package installer session. Results are read from the
 * JSON log in sls_ota_log and from the pending, confirmed, bad-code and boot-attempt keys in sls.
 * Other tests rerun Application.onCreate to count unconfirmed starts and roll back, and they check
 * how the bridge's boot log is trimmed and cleared.
 */
package fr.zalravo.signage;

import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import androidx.work.WorkerParameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RetryResult;
import unnamed.WorkManagerHelper;

import static fr.zalravo.signage.PlayerTest.bridge;
import static fr.zalravo.signage.TestSupport.advance;
import static fr.zalravo.signage.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * The bytes begin with a zip header, and the tests rely only on their SHA-256 and their
     * length.
     */
    static final byte[] APK = "PK\3\4 a newer player".getBytes(StandardCharsets.ISO_8859_1);

    SharedPreferences prefs;
    PackageInstaller installer;

    @Before
    public void device() {
        // The ANDROID_ID set here is the install id sent with the version query.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0);
        installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "screen-7");
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String log() {
        // org.json writes '/' as '\/', so that escape is undone before texts with URLs are
        // matched.
        String lines = RuntimeEnvironment.getApplication().getSharedPreferences("sls_ota_log", 0).getString("lines", "[]");
        return lines.replace("\\/", "/");
    }

    // The page asks for a check; with no install id from the page the check starts 3 s later
    void checkFromThePage(String serverUrl) throws Exception {
        // advance runs the 3 s delay, then a countdown queued on the helper's task executor
        // signals when the executor reaches it, and await fails the test if that takes over 20 s.
        bridge(launch(serverUrl).get()).checkOtaUpdate();
        advance(3000);
        CountDownLatch done = new CountDownLatch(1);
        WorkManagerHelper.getInstance(RuntimeEnvironment.getApplication()).taskExecutor.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    TestSupport.PageServer offering(int versionCode, String sha256) throws Exception {
        TestSupport.PageServer server = new TestSupport.PageServer(0);
        server.page("/app.apk", "application/vnd.android.package-archive", APK);
        // The version answer carries the code, name 1.2.27, the APK URL on this server and the
        // given checksum.
        server.page("/api/apk/version", "application/json", "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.2.27\",\"url\":\""
                + server.url() + "/app.apk\",\"sha256\":\"" + sha256 + "\"}");
        return server;
    }

    @Test
    public void newerVersionIsDownloadedVerifiedAndInstalled() throws Exception {
        // Code 32 is above the installed 31 and comes with the right checksum.
        try (TestSupport.PageServer server = offering(32, sha256(APK))) {
            checkFromThePage(server.url());
            assertTrue(server.requests.contains("GET /api/apk/version?installId=screen-7"));
            assertTrue(log(), log().contains("version 1.2.27 (code 32) proposée, téléchargement en cours"));
            assertTrue(log(), log().contains("téléchargement OK (" + APK.length + " o), empreinte vérifiée"));
            assertTrue(log(), log().contains("installation lancée vers le code 32"));
            // The pending code records the version installed but not yet confirmed.
            assertEquals(32, prefs.getInt("ota_pending_code", 0));
            assertEquals(1, installer.getAllSessions().size());
        }
    }

    @Test
    public void wrongOrMissingChecksumInstallsNothingAndRetries() throws Exception {
        // The checksum belongs to other bytes, so the downloaded APK does not match.
        try (TestSupport.PageServer server = offering(32, sha256("other".getBytes()))) {
            checkFromThePage(server.url());
            assertTrue(server.requests.contains("GET /app.apk"));
            assertTrue(log(), log().contains("ÉCHEC du téléchargement ou empreinte SHA-256 différente — rien installé, nouvel essai plus tard"));
            assertTrue(installer.getAllSessions().isEmpty());
            assertFalse(prefs.contains("ota_pending_code"));
        }
        // A version answer with an empty sha256 gives nothing to verify the download against. The
        // worker runs here itself: the first check's retry keeps the unique work's name taken
        try (TestSupport.PageServer server = offering(32, "")) {
            prefs.edit().putString("server_url", server.url()).commit();
            // A retry result from doWork shows that an empty checksum is refused too.
            assertTrue(new OtaWorker(RuntimeEnvironment.getApplication(), new WorkerParameters(UUID.randomUUID(), 0)).doWork() instanceof RetryResult);
            assertTrue(server.requests.contains("GET /app.apk"));
            assertTrue(installer.getAllSessions().isEmpty());
            assertFalse(prefs.contains("ota_pending_code"));
        }
    }

    @Test
    public void sameOrBannedVersionsAreLoggedAndLeft() throws Exception {
        try (TestSupport.PageServer server = offering(31, sha256(APK))) {
            checkFromThePage(server.url());
            // Code 31 equals the installed code, so nothing is downloaded.
            assertTrue(log(), log().contains("aucune mise à jour : le serveur propose le code 31, installé 31"));
        }
        // Code 33 is marked bad, so it is never downloaded.
        prefs.edit().putInt("ota_bad_code", 33).commit();
        try (TestSupport.PageServer server = offering(33, sha256(APK))) {
            checkFromThePage(server.url());
            assertTrue(log(), log().contains("version 33 ignorée : bannie après un retour arrière"));
            assertFalse(server.requests.contains("GET /app.apk"));
        }
        assertTrue(installer.getAllSessions().isEmpty());
    }

    @Test
    public void unreachableServerIsLoggedAndRetried() throws Exception {
        checkFromThePage("http://127.0.0.1:1");
        assertTrue(log(), log().contains("serveur injoignable ou aucune version proposée à cet écran (http://127.0.0.1:1) — nouvel essai plus tard"));
        // Running the worker directly also ends in a retry while the server is unreachable.
        assertTrue(new OtaWorker(RuntimeEnvironment.getApplication(), new WorkerParameters(UUID.randomUUID(), 0)).doWork() instanceof RetryResult);
    }

    @Test
    public void thirdUnconfirmedStartBansThePendingVersionAndReinstallsTheLastGood() throws Exception {
        File lastGood = new File(RuntimeEnvironment.getApplication().getFilesDir(), "last-good.apk");
        lastGood.delete();
        // Confirmed 30 and pending 31, with one start already counted; each onCreate counts one
        // more.
        prefs.edit().putInt("ota_confirmed_code", 30).putInt("ota_pending_code", 31).putInt("ota_boot_attempts", 1).commit();
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(log(), log().contains("démarrage 2/3 sur la version 31, pas encore confirmée saine"));
        // On the third start, with no last-good.apk, 31 is banned and pending is cleared, but
        // nothing is reinstalled.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(log(), log().contains("RETOUR ARRIÈRE IMPOSSIBLE : aucune sauvegarde de la version précédente"));
        assertEquals(31, prefs.getInt("ota_bad_code", 0));
        assertFalse(prefs.contains("ota_pending_code"));

        // With a backup present and the count set to 2, the next start reinstalls the backup
        // through one installer session.
        Files.write(lastGood.toPath(), APK);
        prefs.edit().putInt("ota_pending_code", 31).putInt("ota_boot_attempts", 2).commit();
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(log(), log().contains("RETOUR ARRIÈRE : version 31 refusée après 3 démarrages sans confirmation → réinstallation de la version précédente"));
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void confirmedVersionBecomesTheRestorePoint() throws Exception {
        File installed = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        File lastGood = new File(RuntimeEnvironment.getApplication().getFilesDir(), "last-good.apk");
        lastGood.delete();
        // Confirming promotes pending 31 to confirmed, resets attempts to 0, removes pending and
        // copies the installed APK from sourceDir into last-good.apk.
        prefs.edit().putInt("ota_confirmed_code", 30).putInt("ota_pending_code", 31).putInt("ota_boot_attempts", 2).commit();
        bridge(launch("http://127.0.0.1:1").get()).otaConfirmHealthy();
        assertEquals(31, prefs.getInt("ota_confirmed_code", 0));
        assertEquals(0, prefs.getInt("ota_boot_attempts", -1));
        assertFalse(prefs.contains("ota_pending_code"));
        assertTrue(Arrays.equals(Files.readAllBytes(installed.toPath()), Files.readAllBytes(lastGood.toPath())));
        assertTrue(log(), log().contains("version 31 confirmée saine (point de restauration mis à jour)"));
    }

    @Test
    public void clearBootLogDropsOnlyTheLinesAlreadyShown() throws Exception {
        SignageBridge bridge = bridge(launch("http://127.0.0.1:1").get());
        // Clearing a log with no lines makes getBootLog return null.
        bridge.clearBootLog();
        assertNull(bridge.getBootLog());
        // No code is pending, yet the line names 31, the running version's code, as the assert
        // below shows.
        prefs.edit().putInt("ota_confirmed_code", 30).commit();
        bridge.otaConfirmHealthy();
        JSONArray shown = new JSONArray(bridge.getBootLog());
        assertEquals(1, shown.length());
        // Each line starts with a date and time stamp.
        assertTrue(shown.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d version 31 confirmée saine .*"));
        // A stored version name older than the running 1.2.26 makes onCreate log an update line.
        RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0).edit().putString("last_version_name", "1.2.25").commit();
        RuntimeEnvironment.getApplication().onCreate();
        // Clearing drops the line already returned by getBootLog and keeps the update line written
        // after it.
        bridge.clearBootLog();
        JSONArray left = new JSONArray(bridge.getBootLog());
        assertEquals(1, left.length());
        assertTrue(left.getString(0).endsWith("application mise à jour : 1.2.25 → 1.2.26 (code 31)"));
    }

    @Test
    public void bootLogKeepsItsNewestLinesAndClearKeepsThoseNotYetShown() throws Exception {
        SignageBridge bridge = bridge(launch("http://127.0.0.1:1").get());
        // 205 lines are written but only the newest 200 are kept, and reading them marks them all
        // as shown.
        for (int i = 0; i < 205; i++) {
            prefs.edit().putInt("ota_confirmed_code", 30).commit();
            bridge.otaConfirmHealthy();
        }
        assertEquals(200, new JSONArray(bridge.getBootLog()).length());
        // Three more lines push the three oldest shown ones out
        for (int i = 0; i < 3; i++) {
            prefs.edit().putInt("ota_confirmed_code", 30).commit();
            bridge.otaConfirmHealthy();
        }
        // Clearing removes the shown lines still present and leaves only the three written after
        // the read.
        bridge.clearBootLog();
        assertEquals(3, new JSONArray(bridge.getBootLog()).length());
    }
}
