/*
 * Drives the player activity under Robolectric against loopback page servers, checking what a
 * signage player does on its own. The player loads the page, shows a splash and reconnection
 * overlays, retries and times out on a dead or silent server, and counts launches until one proves
 * healthy. It also rebuilds a lost renderer, restarts after a crash, saves a server address typed
 * into a dialog, keeps a foreground service alive, hands picked files to the page and turns Back
 * into an Escape key. Time is moved with TestSupport.advance on the main looper's clock. The
 * static web and bridge helpers are shared with the other test classes.
 */
package fr.zalravo.signage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static fr.zalravo.signage.TestSupport.advance;
import static fr.zalravo.signage.TestSupport.launch;
import static fr.zalravo.signage.TestSupport.overlay;
import static fr.zalravo.signage.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The activity's current WebView, seen through its Robolectric shadow, which records loaded
     * URLs, evaluated scripts and registered clients.
     */
    static ShadowWebView web(MainActivity activity) {
        return (ShadowWebView) shadowOf(activity.webView);
    }

    /**
     * The bridge object the player registers for the page under the JavaScript name "SLSAndroid".
     */
    static SignageBridge bridge(MainActivity activity) {
        return (SignageBridge) web(activity).getJavascriptInterface("SLSAndroid");
    }

    @Test
    public void startLoadsThePlayerEndsTheSplashAndCountsTheLaunchHealthy() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0).edit().putString("server_url", server.url()).commit();
            // Only create() runs here, so the overlay can be read before start() triggers the
            // load.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            MainActivity activity = controller.get();
            assertEquals("Chargement de la page… | " + server.url() + "/player", overlay(activity));
            controller.start().resume().visible();
            settle();
            assertTrue(server.requests.contains("GET /player"));
            // A launch is counted as unconfirmed (boot_fail 1) as soon as the page starts loading,
            // and cleared only once it proves healthy.
            assertEquals(1, activity.prefs.getInt("boot_fail", 0));
            // The splash stays 3 s, then the page shows
            advance(1000);
            assertTrue(overlay(activity).startsWith("Reconnexion au serveur…"));
            TestSupport.waitOutSplash(activity);
            advance(3000);
            assertNull(overlay(activity));
            // 15 s after the clean finish the launch is healthy and the stable snapshot is taken
            advance(15000);
            assertEquals(0, activity.prefs.getInt("boot_fail", -1));
            File stable = new File(activity.getCacheDir(), "sls-http-stable");
            TestSupport.until(() -> stable.list().length == 4);
            assertEquals(4, stable.list().length);
            // The 30 s watchdog leaves a healthy page alone
            WebView healthy = activity.webView;
            // This brings the total to 31000 ms, past the 30 s watchdog, and the same WebView is
            // still in place with no overlay.
            advance(12000);
            assertNull(overlay(activity));
            assertEquals(healthy, activity.webView);
        }
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndRetriesEvery8Seconds() throws Exception {
        // The socket is opened only to find a free port and is closed at once, so nothing listens
        // there when the player starts.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MainActivity activity = launch("http://127.0.0.1:" + port).get();
        assertTrue(overlay(activity).startsWith("Problème de réseau — vérifiez la connexion Internet / Wi-Fi | Nouvelle tentative automatique toutes les 8 s…"));
        assertTrue(activity.needsReload);
        // A server is started on that same port, and the next 8 s retry reaches it.
        try (TestSupport.PageServer server = new TestSupport.PageServer(port)) {
            TestSupport.waitOutSplash(activity);
            advance(8000);
            assertTrue(server.requests.contains("GET /player"));
            assertNull(overlay(activity));
        }
    }

    @Test
    public void unansweredPageTimesOutAfter8Seconds() throws Exception {
        // This socket stays open and never answers, so the connection is made but the page request
        // hangs.
        try (ServerSocket silent = new ServerSocket(0)) {
            RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0).edit().putString("server_url", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Eight seconds of looper time is the page timeout, after which the overlay names the
            // timeout and a reload is pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
            assertTrue(activity.needsReload);
            assertTrue(overlay(activity).endsWith("(Le serveur ne répond pas (délai dépassé).)"));
        }
    }

    @Test
    public void launchKeepsItselfAliveAsksOnceForTheBatteryAndToastsARelaunch() {
        // The relaunch extra makes the activity show a toast about having been restarted.
        Intent relaunch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("sls_ota_relaunch", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, relaunch).setup();
        MainActivity activity = controller.get();
        assertEquals("relance automatique : application redémarrée après la mise à jour", ShadowToast.getTextOfLatestToast());
        // Launching starts the keep-alive service, which runs in the foreground with the app logo
        // and asks to be restarted if killed (START_STICKY).
        assertEquals(KeepAliveService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        assertEquals(R.drawable.logo, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        // The battery-optimisation request is made after a 4 s delay, and battery_asked is stored
        // so it is made only once.
        advance(4000);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        assertTrue(activity.prefs.getBoolean("battery_asked", false));
        // A relaunch intent reaching the running activity only toasts and does not reload the
        // page.
        controller.newIntent(relaunch);
        assertEquals("relance automatique reçue, lecteur déjà actif : aucun rechargement", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashIsLoggedAndThePlayerRestartedUnlessAutoRestartIsOff() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // The default uncaught-exception handler writes the crash into the "sls_ota_log" lines and
        // schedules an alarm that starts MainActivity again.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("sls_ota_log", 0).getString("lines", "")
                .contains("plantage : java.lang.IllegalStateException: boom"));
        // getNextScheduledAlarm also removes the alarm, so the peek after the second crash sees
        // only what that crash scheduled.
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0).edit().putBoolean("auto_restart_enabled", false).commit();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void serverDialogSavesTheTypedUrlAndABlankEntryClosesThePlayer() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            MainActivity activity = launch("http://127.0.0.1:1").get();
            bridge(activity).openServerConfig();
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Configurer la connexion serveur", dialog.getTitle());
            // The address field is the second child of the dialog's layout.
            EditText edit = (EditText) ((LinearLayout) dialog.getView()).getChildAt(1);
            // Surrounding spaces and trailing slashes are stripped before saving, so only
            // server.url() is stored and loaded.
            edit.setText("  " + server.url() + "//  ");
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(server.url(), activity.prefs.getString("server_url", null));
            assertTrue(server.requests.contains("GET /player"));

            // "done" on the keyboard saves too, and closes the dialog
            activity.showServerDialog();
            edit = (EditText) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
            edit.setText("http://127.0.0.1:2/");
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("http://127.0.0.1:2", activity.prefs.getString("server_url", null));
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            activity.showServerDialog();
            edit = (EditText) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
            // A blank entry closes the player and leaves the stored address unchanged.
            edit.setText("   ");
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(activity.isFinishing());
            assertEquals("http://127.0.0.1:2", activity.prefs.getString("server_url", null));
        }
    }

    @Test
    public void lostRendererIsRebuiltUntilTheLimiterDefersItByAMinute() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            MainActivity activity = launch(server.url()).get();
            // The first three renderer losses each replace the WebView at once.
            for (int i = 0; i < 3; i++) {
                WebView lost = activity.webView;
                web(activity).getWebViewClient().onRenderProcessGone(lost, null);
                assertNotSame(lost, activity.webView);
                assertFalse(activity.rendererDead);
            }
            WebView lost = activity.webView;
            // The fourth loss hits the limiter, which marks the renderer dead and defers the
            // rebuild by one minute.
            web(activity).getWebViewClient().onRenderProcessGone(lost, null);
            assertTrue(activity.rendererDead);
            assertEquals("L'affichage a redémarré plusieurs fois | Nouvelle tentative automatique dans 1 min…", overlay(activity));
            // After 60000 ms of looper time the WebView is rebuilt and rendererDead is cleared.
            advance(60000);
            assertFalse(activity.rendererDead);
            assertNotSame(lost, activity.webView);
        }
    }

    @Test
    public void thirdUnconfirmedLaunchIsForcedStable() {
        // With one unconfirmed launch already stored, the next launch raises the count to 2 and
        // still uses the normal page.
        RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0).edit().putInt("boot_fail", 1).commit();
        assertFalse(launch("http://127.0.0.1:1").get().forceStable);
        // The third unconfirmed launch forces the stable copy and resets boot_fail to 0.
        MainActivity third = launch("http://127.0.0.1:1").get();
        assertTrue(third.forceStable);
        assertEquals(0, third.prefs.getInt("boot_fail", -1));
    }

    @Test
    public void pageFileInputGetsThePickedFile() {
        MainActivity activity = launch("http://127.0.0.1:1").get();
        AtomicReference<Object> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        // Answering true tells the WebView that the player took the request, and the player opens
        // a GET_CONTENT picker for a result.
        assertTrue(web(activity).getWebChromeClient().onShowFileChooser(activity.webView, callback, null));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Uri file = Uri.parse("content://media/1");
        // The picked Uri is handed to the page's callback as a one-element array, and
        // fileChooserCallback is cleared so it is not reused.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, ((Uri[]) picked.get())[0]);
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void backReachesThePageAsEscapeWhileBlocked() {
        MainActivity activity = launch("http://127.0.0.1:1").get();
        String escape = "window.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}))";
        // Back is consumed and turned into an Escape keydown event dispatched to the page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(escape, web(activity).getLastEvaluatedJavascript());
        // Back is blocked by default, so onBackPressed leaves the activity running until the page
        // calls setBackBlocked(false).
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        bridge(activity).setBackBlocked(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
