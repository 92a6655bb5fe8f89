/*
 * Runs one of several activity actions, chosen by the task number given at construction, so a
 * single Runnable type can be posted for timeouts, reloads, settings screens, kiosk control,
 * display diagnostics and cache upkeep. Every action reads or changes the MainActivity it was
 * given, such as its WebView, SharedPreferences, server URL, renderer and reload flags, and
 * page-load handler. Most steps catch their own exceptions, so a system call that fails does not
 * stop the later steps of that action. The diagnostic action queries a local socket and then posts
 * its report to the UI thread through runOnUiThread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import fr.zalravo.signage.KeepAliveService;
import fr.zalravo.signage.MainActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivityTask
implements Runnable {
    /**
     * Picks the branch in run: values 0 through 16 have their own cases, and any other value runs
     * the snapshot copy.
     */
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    private void dispatchKeyToPlayer() {
        MainActivity activity = this.activity;
        try {
            WebView webView = activity.webView;
            // Dispatches a synthetic keydown for key 'A' inside the loaded page; a failing call is
            // ignored.
            webView.evaluateJavascript("window.dispatchEvent(new KeyboardEvent('keydown',{key:'A'}))", null);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    private void quitApp() {
        MainActivity activity = this.activity;
        // Each shutdown step has its own try, so a failure in one still lets lock task mode end,
        // the keep-alive service stop and the task close before System.exit ends the process.
        try {
            activity.stopLockTask();
        }
        catch (Exception exception) {
            // empty catch block
        }
        try {
            activity.stopService(new Intent(activity, KeepAliveService.class));
        }
        catch (Exception exception) {
            // empty catch block
        }
        try {
            activity.finishAndRemoveTask();
        }
        catch (Exception exception) {
            // empty catch block
        }
        System.exit(0);
    }

    private void runStartupChecks() {
        this.activity.runStartupChecks();
    }

    private void runHealthCheck() {
        this.activity.showServerDialog();
    }

    private void retryWebViewRecreation() {
        MainActivity activity = this.activity;
        // Acts only while the renderer is marked dead; otherwise the current WebView is left
        // alone.
        if (!activity.rendererDead) {
            return;
        }
        Log.w("SLS", "Renderer : essai diff\u00e9r\u00e9 de recr\u00e9ation de la WebView principale");
        String serverUrl = activity.serverUrl;
        // Prefers the stored server URL and falls back to getServerUrl when none is stored.
        activity.loadPlayerUrl(serverUrl == null ? activity.getServerUrl() : serverUrl);
    }

    private void enterImmersiveModeFirst() {
        this.activity.enterImmersiveMode();
    }

    private void enterImmersiveModeAgain() {
        this.activity.enterImmersiveMode();
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                MainActivity activity = this.activity;
                // Sets needsReload and shows a server-timeout message; case 1 clears the flag
                // again when it starts a reload.
                activity.needsReload = true;
                activity.showNetworkError("Le serveur ne r\u00e9pond pas (d\u00e9lai d\u00e9pass\u00e9).");
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                String url = activity.serverUrl;
                // Reloads only with a known URL and a live renderer; otherwise nothing changes and
                // needsReload keeps its value.
                if (url != null && !activity.rendererDead) {
                    activity.needsReload = false;
                    activity.updateOverlayText("Reconnexion au serveur\u2026", url.concat("/player"));
                    // LOAD_DEFAULT, so the reload may use the cache again.
                    activity.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    try {
                        // A loadUrl failure is ignored, so the page-load timeout below is still
                        // armed.
                        activity.webView.loadUrl(url.concat("/player"));
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    // Removing the timeout before posting it keeps only one pending; it runs 8000
                    // ms after this reload unless it is removed first.
                    activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeout);
                    activity.pageLoadHandler.postDelayed(activity.pageLoadTimeout, 8000L);
                }
                return;
            }
            case 2: {
                // Collects diagnostics from the Philips display over its local control socket
                MainActivity activity = this.activity;
                String report;
                // When Platform.isSupported is false, no socket is opened and an empty report is
                // still posted to the UI.
                if (!Platform.isSupported()) {
                    report = "";
                } else {
                    LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                    try {
                        Socket socket = new Socket();
                        try {
                            // The connect waits at most 1500 ms and each later read at most 800
                            // ms; a timeout throws and ends up in the catch that stores
                            // philipsDiagError.
                            socket.connect(new InetSocketAddress("127.0.0.1", 5000), 1500);
                            socket.setSoTimeout(800);
                            // One RetryCounter instance is passed to every request in this
                            // session.
                            RetryCounter state = new RetryCounter();
                            values.put("philipsModel", MainActivity.readString(state, activity, socket, 161, 0));
                            values.put("philipsFw", MainActivity.readString(state, activity, socket, 161, 1));
                            values.put("philipsBuild", MainActivity.readString(state, activity, socket, 161, 2));
                            values.put("philipsSerial", MainActivity.readString(state, activity, socket, 21));
                            int[] temperature = MainActivity.sendAndParse(state, activity, socket, 47);
                            // The value sits at index 4 of the reply array, and each read checks
                            // the length first, so a null or short reply just leaves that key out.
                            if (temperature != null && temperature.length > 4) {
                                values.put("philipsTempC", String.valueOf(temperature[4]));
                            }
                            int[] fan = MainActivity.sendAndParse(state, activity, socket, 98);
                            if (fan != null && fan.length > 4) {
                                List fanModes = ListUtils.asList(new String[]{"off", "auto", "low", "middle", "high"});
                                int mode = fan[4];
                                // Maps fan[4] to a name by list position, so 2 gives "low"; any
                                // value outside 0 to 4 gives "unknown".
                                values.put("philipsFan", mode >= 0 && mode < fanModes.size() ? fanModes.get(mode) : "unknown");
                            }
                            int[] videoSignal = MainActivity.sendAndParse(state, activity, socket, 89);
                            if (videoSignal != null && videoSignal.length > 4) {
                                // Reports true only when the value is 1.
                                values.put("philipsVideoSignal", String.valueOf(videoSignal[4] == 1));
                            }
                            int[] backlight = MainActivity.sendAndParse(state, activity, socket, 113);
                            if (backlight != null && backlight.length > 4) {
                                // The test is reversed here: backlight is reported true when the
                                // value is 0.
                                values.put("philipsBacklight", String.valueOf(backlight[4] == 0));
                            }
                            int[] volume = MainActivity.sendAndParse(state, activity, socket, 69);
                            if (volume != null && volume.length > 4) {
                                values.put("philipsVolume", String.valueOf(volume[4]));
                            }
                            int[] mute = MainActivity.sendAndParse(state, activity, socket, 70);
                            if (mute != null && mute.length > 4) {
                                values.put("philipsMute", String.valueOf(mute[4] == 1));
                            }
                            int[] coldStart = MainActivity.sendAndParse(state, activity, socket, 164);
                            if (coldStart != null && coldStart.length > 4) {
                                List coldStartModes = ListUtils.asList(new String[]{"off", "forcedOn", "lastStatus"});
                                int mode = coldStart[4];
                                values.put("philipsColdStart", mode >= 0 && mode < coldStartModes.size() ? coldStartModes.get(mode) : "unknown");
                            }
                            int[] lock = MainActivity.sendAndParse(state, activity, socket, 27);
                            if (lock != null && lock.length > 4) {
                                int mode = lock[4];
                                values.put("philipsLock",
                                        mode != 1 ? mode != 2 ? mode != 3 ? "unknown" : "lockAllButPower" : "lockAll" : "unlockAll");
                            }
                            int[] brightness = MainActivity.sendAndParse(state, activity, socket, 124, 0);
                            if (brightness != null && brightness.length > 4) {
                                int level = brightness[4];
                                // Levels outside 0 to 100 are left out of the report.
                                if (level >= 0 && level < 101) {
                                    values.put("philipsBrightness", String.valueOf(level));
                                }
                            }
                            int[] source = MainActivity.sendAndParse(state, activity, socket, 173);
                            if (source != null && source.length > 4) {
                                Integer sourceCode = source[4];
                                String sourceName = (String) Platform.SOURCE_NAMES.get(sourceCode);
                                values.put("philipsSource",
                                        sourceName == null ? String.format("0x%02X", sourceCode) : sourceName);
                            }
                            int[] bootSource = MainActivity.sendAndParse(state, activity, socket, 186);
                            if (bootSource != null && bootSource.length > 4) {
                                Integer sourceCode = bootSource[4];
                                String sourceName = (String) Platform.SOURCE_NAMES.get(sourceCode);
                                values.put("philipsBootSource",
                                        sourceName == null ? String.format("0x%02X", sourceCode) : sourceName);
                            }
                            int[] hours = MainActivity.sendAndParse(state, activity, socket, 15, 2);
                            if (hours != null && hours.length > 5) {
                                // The hour count spans two values, high byte first: 1 and 44 give
                                // 256 + 44 = 300.
                                int high = hours[4] << 8;
                                values.put("philipsHours", String.valueOf(hours[5] | high));
                            }
                            int[] tiling = MainActivity.sendAndParse(state, activity, socket, 35);
                            if (tiling != null && tiling.length > 7) {
                                int layout = tiling[7];
                                values.put("philipsTiling",
                                        tiling[4] == 1 ? layout % 15 + "x" + (layout / 15 + 1) + "@" + tiling[6] : "off");
                            }
                            int[] pixelShift = MainActivity.sendAndParse(state, activity, socket, 177);
                            if (pixelShift != null && pixelShift.length > 4) {
                                values.put("philipsPixelShift", String.valueOf(pixelShift[4] != 0));
                            }
                            int[] usbLock = MainActivity.sendAndParse(state, activity, socket, 242);
                            if (usbLock != null && usbLock.length > 4) {
                                values.put("philipsUsbLock", String.valueOf(usbLock[4] == 1));
                            }
                            int[] powerLed = MainActivity.sendAndParse(state, activity, socket, 72);
                            if (powerLed != null && powerLed.length > 4) {
                                values.put("philipsPowerLed", String.valueOf(powerLed[4] == 1));
                            }
                            int[] powerState = MainActivity.sendAndMatch(state, activity, socket, 25);
                            if (powerState != null) {
                                int mode = powerState[4];
                                // Value 1 reads as off and 2 as on; any other value gives
                                // "unknown".
                                values.put("philipsPowerState", mode != 1 ? mode != 2 ? "unknown" : "on" : "off");
                            }
                            int[] offTimer = MainActivity.sendAndMatch(state, activity, socket, 145);
                            if (offTimer != null) {
                                int timer = offTimer[4];
                                // Only timer values from 0 to 24 are stored.
                                if (timer >= 0 && timer < 25) {
                                    values.put("philipsOffTimer", String.valueOf(timer));
                                }
                            }
                            int[] powerSave = MainActivity.sendAndMatch(state, activity, socket, 211);
                            if (powerSave != null) {
                                List powerSaveModes = ListUtils.asList(new String[]{"rgbOffVideoOff", "rgbOffVideoOn",
                                        "rgbOnVideoOff", "rgbOnVideoOn", "mode1", "mode2", "mode3", "mode4"});
                                int mode = powerSave[4];
                                // Eight names are matched by position; any value outside 0 to 7
                                // gives "unknown".
                                values.put("philipsPowerSave", mode >= 0 && mode < powerSaveModes.size() ? powerSaveModes.get(mode) : "unknown");
                            }
                            ArrayList<String> schedules = new ArrayList<>();
                            int replies = 0;
                            // Queries schedule slots 1 to 7.
                            for (int slot = 1; slot < 8; slot++) {
                                int[] schedule = MainActivity.sendAndMatch(state, activity, socket, 91, slot);
                                if (schedule != null) {
                                    // Counts every slot that answered, even one too short to parse
                                    // or one that is disabled, so the key appears whenever any
                                    // slot replied.
                                    replies++;
                                    if (schedule.length > 8) {
                                        int flags = schedule[4];
                                        int startHour = schedule[5];
                                        int startMinute = schedule[6];
                                        int endHour = schedule[7];
                                        int endMinute = schedule[8];
                                        String range;
                                        // A slot is kept when the low four bits of its flags equal
                                        // 1 and at least one of its start and end hours lies in 0
                                        // to 23; flags 0x21 with 8:00-18:30 passes, while flags
                                        // 0x20 is dropped.
                                        if ((flags & 0xf) != 1 || (startHour < 0 || startHour >= 24) && (endHour < 0 || endHour >= 24)) {
                                            range = null;
                                        } else {
                                            range = Platform.formatTime(startHour, startMinute) + "-" + Platform.formatTime(endHour, endMinute);
                                        }
                                        if (range != null) {
                                            schedules.add(range);
                                        }
                                    }
                                }
                            }
                            if (replies > 0) {
                                // "none" means some slots answered but none was active; with no
                                // answers the key is left out.
                                values.put("philipsSchedule", schedules.isEmpty() ? "none" : ListUtils.joinToString(schedules, ",", null, 62));
                            }
                        }
                        catch (Throwable failure) {
                            // Closes the socket with the failure attached and rethrows it, so the
                            // outer catch can store it; keys gathered before the failure stay in
                            // the report.
                            SafeClose.closeFinally(socket, failure);
                            throw failure;
                        }
                        socket.close();
                    }
                    catch (Exception exception) {
                        String message = exception.getMessage();
                        // A null exception message is stored as "socket-fail".
                        values.put("philipsDiagError", message == null ? "socket-fail" : message);
                    }
                    Set entries = values.entrySet();
                    // LinkedHashMap keeps insertion order, so the fields appear in the order they
                    // were queried, joined with ";".
                    report = ListUtils.joinToString(entries, ";", new StringTransform(1), 30);
                    Log.i("SLS-Philips", report);
                }
                // Posts the report, empty or not, to the UI thread as MainActivityTextTask action
                // 1.
                activity.runOnUiThread(new MainActivityTextTask(activity, report, 1));
                return;
            }
            case 3: {
                Context context = this.activity;
                Intent intent = new Intent("android.settings.HOME_SETTINGS");
                try {
                    // Opens the system home-app settings; a launch that fails is ignored.
                    context.startActivity(intent);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                return;
            }
            case 4: {
                MainActivity activity = this.activity;
                SharedPreferences prefs = activity.prefs;
                // Asks at most once: the flag is saved before the request screen opens, so a
                // launch that fails is not tried again. Only an app that is not yet exempt from
                // battery optimization is asked.
                if (!prefs.getBoolean("battery_asked", false)) {
                    try {
                        PowerManager powerManager = (PowerManager) activity.getSystemService("power");
                        if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                            activity.prefs.edit().putBoolean("battery_asked", true).apply();
                            activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                    Uri.parse("package:" + activity.getPackageName())));
                        }
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                }
                return;
            }
            case 5: {
                // Releases a stored panel lock at startup so a bad lock cannot brick the display
                MainActivity activity = this.activity;
                if (Platform.isSupported()) {
                    // A null or missing preference counts as "unlockAll", so nothing happens
                    // unless a real lock was saved.
                    String lock = activity.prefs.getString("philips_lock", "unlockAll");
                    if (lock == null) {
                        lock = "unlockAll";
                    }
                    if (!lock.equals("unlockAll")) {
                        // Sets lockRestorePending and releases the lock now; the saved preference
                        // is left unchanged.
                        activity.lockRestorePending = true;
                        Log.i("SLS-Philips",
                                "anti-brick: verrou '" + lock
                                + "' relache au demarrage, reprise apres 2 min de player sain");
                        MainActivity.lockKeys("unlockAll");
                    }
                }
                return;
            }
            case 6: {
                Context context = this.activity;
                try {
                    // Tries the per-app overlay permission page first and, if that throws, opens
                    // the general overlay settings.
                    context.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + context.getPackageName())));
                }
                catch (Exception exception) {
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    try {
                        context.startActivity(intent);
                    }
                    catch (Exception exception2) {
                        // empty catch block
                    }
                }
                return;
            }
            case 7: {
                // Clears the WebView caches and recreates empty cache directories
                MainActivity activity = this.activity;
                try {
                    // Clears the WebView's own cache and all web storage before deleting files
                    // from the cache directory.
                    activity.webView.clearCache(true);
                    WebStorage.getInstance().deleteAllData();
                    WebResourceCache dirs = activity.getResourceCache();
                    File cacheDir = dirs.cacheDir;
                    FileWalkIterator iterator = new FileWalkIterator(new FileWalk(cacheDir));
                    boolean allDeleted = true;
                    while (iterator.hasNext()) {
                        File file = (File) iterator.next();
                        // A file that is already gone counts as deleted.
                        allDeleted = (file.delete() || !file.exists()) && allDeleted;
                    }
                    // Recreates both cache directories, in case the walk removed them, so later
                    // cache writes find them.
                    cacheDir.mkdirs();
                    dirs.stableCacheDir.mkdirs();
                }
                catch (Exception exception) {
                    // empty catch block
                }
                return;
            }
            case 8: {
                MainActivity activity = this.activity;
                // The kiosk preference is cleared first, so it stays cleared even if the steps
                // below fail.
                activity.prefs.edit().putBoolean("kiosk_locked", false).apply();
                try {
                    activity.stopLockTask();
                }
                catch (Exception exception) {
                    // empty catch block
                }
                try {
                    // Device ownership is cleared only when this app holds it, because
                    // clearDeviceOwnerApp requires that status.
                    if (activity.isDeviceOwner()) {
                        activity.getDevicePolicyManager().clearDeviceOwnerApp(activity.getPackageName());
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
                return;
            }
            case 9:
                dispatchKeyToPlayer();
                return;
            case 10:
                quitApp();
                return;
            case 11: {
                Context context = this.activity;
                Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                try {
                    context.startActivity(intent);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                return;
            }
            case 12:
                runStartupChecks();
                return;
            case 13:
                runHealthCheck();
                return;
            case 14:
                retryWebViewRecreation();
                return;
            case 15:
                enterImmersiveModeFirst();
                return;
            case 16:
                enterImmersiveModeAgain();
                return;
            default: {
                // Copies cached HTML, script, style and JSON entries into the snapshot directory
                MainActivity activity = this.activity;
                WebResourceCache dirs = activity.getResourceCache();
                File cacheDir = dirs.cacheDir;
                File snapshotDir = dirs.stableCacheDir;
                try {
                    // Empties the snapshot directory before copying, so the snapshot holds only
                    // the files from this run.
                    File[] oldFiles = snapshotDir.listFiles();
                    if (oldFiles != null) {
                        for (File file : oldFiles) {
                            file.delete();
                        }
                    }
                    File[] cachedFiles = cacheDir.listFiles();
                    if (cachedFiles != null) {
                        // Gathers the .mime files first; each one names a cached body stored
                        // beside it with a .bin extension.
                        ArrayList<File> mimeFiles = new ArrayList<>();
                        for (File file : cachedFiles) {
                            if (file.getName().endsWith(".mime")) {
                                mimeFiles.add(file);
                            }
                        }
                        for (File mimeFile : mimeFiles) {
                            String mimeType = StringUtils.trim(FileHelpers.readText(mimeFile)).toString();
                            String name = mimeFile.getName();
                            if (name.endsWith(".mime")) {
                                // Strips the 5-character ".mime", so "page.mime" becomes "page",
                                // whose body is "page.bin".
                                name = name.substring(0, name.length() - 5);
                            }
                            File body = new File(cacheDir, name + ".bin");
                            String lowerType = mimeType.toLowerCase(Locale.ROOT);
                            // Copies only HTML, CSS, JavaScript or JSON types, and only when the
                            // body exists and is under 8,000,000 bytes; the type
                            // "Application/JSON" lowercases and matches.
                            if (!lowerType.startsWith("text/html") && !StringUtils.contains(lowerType, "javascript", false)
                                    && !lowerType.startsWith("text/css") && !StringUtils.contains(lowerType, "json", false) || !body.exists()
                                    || body.length() >= 8000000L) {
                                continue;
                            }
                            // The body and its .mime are copied under the same base name, body
                            // first.
                            FileHelpers.copy(body, new File(snapshotDir, name + ".bin"));
                            FileHelpers.copy(mimeFile, new File(snapshotDir, name + ".mime"));
                        }
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
                // An exception stops the loop; files already copied stay in the snapshot.
                return;
            }
        }
    }
}
