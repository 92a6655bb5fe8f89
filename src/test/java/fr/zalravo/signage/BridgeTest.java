/*
 * Exercises the player's JavaScript bridge under Robolectric. Each test launches the main activity
 * against a server URL and gets its bridge through PlayerTest.bridge. It then calls bridge methods
 * and checks the effect through Android shadows, the activity's own counters, the web engine stub
 * or a local PageServer. JUnit builds a new instance for every test method, so the three fields
 * give each test a fresh activity. Tests that load pages wait with settle or until, and capture
 * keeps the main looper moving while another thread makes the bridge call.
 */
package fr.zalravo.signage;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ShadowWebEngine;

import static fr.zalravo.signage.PlayerTest.bridge;
import static fr.zalravo.signage.PlayerTest.web;
import static fr.zalravo.signage.TestSupport.advance;
import static fr.zalravo.signage.TestSupport.launch;
import static fr.zalravo.signage.TestSupport.overlay;
import static fr.zalravo.signage.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The launch URL is one nothing answers on, so tests that need a real page load a PageServer
     * URL themselves.
     */
    final MainActivity activity = launch("http://127.0.0.1:1").get();
    final SignageBridge bridge = bridge(activity);
    /**
     * The device-owner test registers this component with the policy shadow, and lock-task
     * packages are read back under it.
     */
    final ComponentName admin = new ComponentName(activity, SignageDeviceAdminReceiver.class);

    @Test
    public void deviceInfo() {
        // Build fields, ANDROID_ID, the battery exemption, the overlay permission and file-system
        // stats are all faked first, so each getter below reads a known value.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Panel 55");
        ShadowBuild.setSerial("SN123");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        // registerStats takes total, free and available blocks, and the expected free space
        // follows the available count: 2560 blocks times the shadow block size, divided by
        // 1024*1024 for MB.
        ShadowStatFs.registerStats(activity.getFilesDir(), 10000, 5000, 2560);
        assertEquals("1.2.26", bridge.getAppVersion());
        assertEquals("Acme", bridge.getManufacturer());
        assertEquals("Panel 55", bridge.getModel());
        assertEquals("SN123", bridge.getSerialNumber());
        // The string joins the release name and SDK level of the platform Robolectric emulates.
        assertEquals("Android 15 (API 35)", bridge.getAndroidVersion());
        assertEquals(2560L * ShadowStatFs.BLOCK_SIZE / (1024 * 1024), bridge.getFreeSpaceMB());
        // The install id is the ANDROID_ID written above.
        assertEquals("a1b2", bridge.getInstallId());
        assertEquals("http://127.0.0.1:1", bridge.getServerUrl());
        // No device owner is registered in this test, so ownership and kiosk both read false.
        assertFalse(bridge.isDeviceOwner());
        assertTrue(bridge.homeAppSet());
        assertTrue(bridge.batteryOk());
        assertTrue(bridge.overlayGranted());
        assertFalse(bridge.kioskEnabled());
        assertTrue(bridge.backBlocked());
        assertTrue(bridge.autoRestartEnabled());
        // The getter reads back what setAutoRestart stored, flipping the default true to false.
        bridge.setAutoRestart(false);
        assertFalse(bridge.autoRestartEnabled());
    }

    @Test
    public void kioskLocksTheTaskAsDeviceOwnerAndReleaseGivesOwnershipUp() {
        DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class);
        // Becoming device owner is what lets setKiosk list the package for lock task and start it.
        shadowOf(policy).setDeviceOwner(admin);
        assertTrue(bridge.isDeviceOwner());
        bridge.setKiosk(true);
        assertTrue(bridge.kioskEnabled());
        // The package must be the first lock-task package under the admin.
        assertEquals(activity.getPackageName(), policy.getLockTaskPackages(admin)[0]);
        ActivityManager activities = activity.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.getLockTaskModeState());
        bridge.setKiosk(false);
        assertFalse(bridge.kioskEnabled());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activities.getLockTaskModeState());
        // Kiosk is switched back on so that releaseDeviceOwner is seen to leave lock task mode and
        // report kiosk off as well.
        bridge.setKiosk(true);
        bridge.releaseDeviceOwner();
        assertFalse(bridge.kioskEnabled());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activities.getLockTaskModeState());
    }

    @Test
    public void settingsScreensOpenAndDiagPressesAKeyInThePage() {
        // Each call starts a settings activity, and getNextStartedActivity pops them in start
        // order, so the asserts must follow the call order.
        bridge.openLauncher();
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openBattery();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        bridge.requestOverlay();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        // The overlay permission screen is aimed at this package through a package: URI.
        assertEquals("package:" + activity.getPackageName(), overlay.getDataString());
        // openDiag starts no activity; it evaluates a script that dispatches an 'A' keydown event
        // in the page.
        bridge.openDiag();
        assertEquals("window.dispatchEvent(new KeyboardEvent('keydown',{key:'A'}))", web(activity).getLastEvaluatedJavascript());
    }

    @Test
    @SuppressWarnings("removal")
    public void quitAppStopsTheKeepAliveServiceAndTheTaskThenExits() {
        // The previous manager is kept so finally can restore it for the tests that follow.
        SecurityManager previous = System.getSecurityManager();
        // The exit is stopped here, or it would end the test run
        System.setSecurityManager(new SecurityManager() {
            // All other permission checks pass, so only the exit call is intercepted.
            public void checkPermission(java.security.Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            bridge.quitApp();
            // Reaching fail means quitApp returned without calling exit.
            fail();
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // These asserts run after the exit was caught, so the service stop and finish happen
        // before quitApp reaches exit.
        assertEquals(KeepAliveService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeIsAPercentOfTheMediaStreamClampedTo0To100() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // 150 is clamped to 100 percent, which sets the music stream to its maximum index, and
        // setVolume still returns true.
        assertTrue(bridge.setVolume(150));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(100, bridge.getVolume());
        assertTrue(bridge.setVolume(-5));
        assertEquals(0, bridge.getVolume());
        bridge.setVolume(50);
        // 50 percent sets index round(max/2), and reading back gives round(index*100/max): with a
        // maximum of 15, index round(7.5)=8 reads back as round(53.3)=53, so the expected value is
        // derived rather than 50.
        assertEquals(Math.round(Math.round(audio.getStreamMaxVolume(3) / 2f) * 100f / audio.getStreamMaxVolume(3)), bridge.getVolume());
    }

    @Test
    public void screenOffDimsAndScreenOnRestoresTheBrightness() {
        // screenOff sets the window brightness to 0.004 rather than 0 and increments
        // activity.pressCount once.
        bridge.screenOff();
        assertEquals(0.004f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(1, activity.pressCount);
        bridge.screenOn();
        // -1 is the window's no-override value, so screenOn hands brightness back to the system
        // and makes one wake request.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(1, activity.wakeRequests);
        // powerOff acts like screenOff here: the same dim value and a second count.
        bridge.powerOff();
        assertEquals(0.004f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(2, activity.pressCount);
    }

    @Test
    public void orientationAndMultiTouch() {
        // Both strings map to the sensor variants, so the screen can still turn within portrait or
        // landscape.
        bridge.setOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        bridge.setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // A two-pointer MOVE event serves as the pinch, and a single ACTION_DOWN as the tap.
        MotionEvent pinch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // While multi-touch is off, the listener returns true for the pinch, so the WebView never
        // gets it, and false for the tap, which passes through.
        assertTrue(shadowOf(activity.webView).getOnTouchListener().onTouch(activity.webView, pinch));
        assertFalse(shadowOf(activity.webView).getOnTouchListener().onTouch(activity.webView, tap));
        bridge.setMultiTouch(true);
        assertFalse(shadowOf(activity.webView).getOnTouchListener().onTouch(activity.webView, pinch));
        // A new page starts with multi-touch off again
        web(activity).getWebViewClient().onPageStarted(activity.webView, "http://127.0.0.1:1/player", null);
        assertTrue(shadowOf(activity.webView).getOnTouchListener().onTouch(activity.webView, pinch));
    }

    @Test
    public void setServerUrlSavesAndLoadsItAndIgnoresABlankOne() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            // The URL is trimmed and its trailing slash dropped before saving, so the stored value
            // equals server.url().
            bridge.setServerUrl(" " + server.url() + "/ ");
            // settle lets the player load reach the server, which the GET /player check relies on.
            settle();
            assertEquals(server.url(), bridge.getServerUrl());
            assertTrue(server.requests.contains("GET /player"));
            // A blank URL leaves the saved one unchanged.
            bridge.setServerUrl("  ");
            assertEquals(server.url(), bridge.getServerUrl());
        }
    }

    @Test
    public void captureFrameGivesTheShownPlayerAsAJpegDataUrl() throws Exception {
        // While the activity is shown the frame comes back as a JPEG data URL, and after onPause
        // the bridge returns an empty string.
        assertTrue(capture().startsWith("data:image/jpeg;base64,/9j/"));
        activity.onPause();
        assertEquals("", capture());
    }

    // The page calls the bridge on its own thread while the UI thread runs
    String capture() throws Exception {
        // The frame is produced through the UI thread, so captureFrame runs on another thread
        // while this loop keeps advancing the main looper in 10 ms steps until that call returns.
        AtomicReference<String> frame = new AtomicReference<>();
        Thread page = new Thread(() -> frame.set(bridge.captureFrame(320)));
        page.start();
        while (page.isAlive()) {
            advance(10);
            SystemClock.sleep(0);
        }
        return frame.get();
    }

    @Test
    public void tlsDateErrorReloadsWhenTheServerClockAgreesElseWarns() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            // A page is loaded first so that its requests can be cleared, leaving only those
            // caused by the SSL error.
            activity.loadPlayerUrl(server.url());
            settle();
            server.requests.clear();
            // A date-invalid error while the server is reachable sends HEAD / to the server and
            // then reloads the player page, and until polls because both finish asynchronously.
            web(activity).getWebViewClient().onReceivedSslError(activity.webView, null, new SslError(SslError.SSL_DATE_INVALID, (android.net.http.SslCertificate) null, server.url()));
            TestSupport.until(() -> server.requests.contains("GET /player"));
            assertTrue(server.requests.toString(), server.requests.contains("HEAD /"));
            assertTrue(server.requests.contains("GET /player"));
        }
        // With the server gone the real time is unknown: the clock warning shows
        web(activity).getWebViewClient().onReceivedSslError(activity.webView, null, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, activity.serverUrl));
        // The clock warning appears asynchronously, and its text then carries the screen's own
        // time.
        TestSupport.until(() -> String.valueOf(overlay(activity)).startsWith("Date et heure"));
        assertTrue(overlay(activity).startsWith("Date et heure incorrectes sur cet écran | Heure de l'écran : "));
    }

    // A self-signed certificate for 127.0.0.1, expired since January 2020, and its EC key
    static final String EXPIRED_CERTIFICATE = "MIIBTzCB9qADAgECAghDO9eSXIGvtDAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwkxMjcuMC4wLjEwHhcNMjAwMTAxMDI0NjMyWhcNMjAwMTMx"
            + "MDI0NjMyWjAUMRIwEAYDVQQDEwkxMjcuMC4wLjEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATaJm+jSmERdqpuIXYxqEZmTYWjYlqFrH1VgSiTAOoz2JbpoptjJcat"
            + "vXrcmW8Ba2/iMpZFp0P4YuzfkfsCMDtFozIwMDAdBgNVHQ4EFgQUAKqUFsNGl88Qtbmu23lv+x6/XP4wDwYDVR0RBAgwBocEfwAAATAKBggqhkjOPQQDAgNIADBFAiBv"
            + "XRhQe1w7PZX+Bd6UUdK1QoxPj8LI1pmcmHXBPWxxpwIhAOYjjr5Esj3GP9Mwlcnf6/vT6+IiQxJCMFe6a+IQaACL";
    static final String EXPIRED_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCCXAf87J3XJvoiPU52OwB9/D01FN8/vQcOf4H0nQXJeQQ==";

    @Test
    public void refusedServerCertificateIsShownWithItsMostSevereError() throws Exception {
        // The expired key and certificate go into an in-memory PKCS12 store, which feeds a key
        // manager and a TLS context, so the HTTPS server presents that certificate.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(EXPIRED_KEY))),
                "pw".toCharArray(), new Certificate[]{CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.getDecoder().decode(EXPIRED_CERTIFICATE)))});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "pw".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        try (TestSupport.PageServer server = new TestSupport.PageServer(https)) {
            activity.loadPlayerUrl(server.url());
            settle();
            // The engine stub keeps the last SSL error it was given, and this one must be flagged
            // both untrusted and expired.
            SslError error = ((ShadowWebEngine) web(activity)).getLastSslError();
            assertTrue(String.valueOf(error), error.hasError(SslError.SSL_UNTRUSTED) && error.hasError(SslError.SSL_EXPIRED));
            // The overlay names code 3, SslError.SSL_UNTRUSTED, which outranks SSL_EXPIRED (1) as
            // the primary error.
            assertEquals("Problème de réseau — vérifiez la connexion Internet / Wi-Fi | Nouvelle tentative automatique toutes les 8 s…  (Certificat non valide (code 3))",
                    overlay(activity));
        }
    }
}
