/*
 * Lets the signage web page drive the device through @JavascriptInterface methods: screen, volume,
 * orientation, kiosk and back-key state, server URL, OTA health, boot log, frame capture, LEDs and
 * Philips monitor commands. Interface calls arrive off the UI thread, so anything that touches
 * windows, activities or the WebView is posted with runOnUiThread as a runnable that reaches the
 * private *OnUiThread bodies through the public run* wrappers. Monitor settings go synchronously
 * through MainActivity.sendSicp and return whether it accepted them. Settings persist in
 * activity.prefs. getBootLog and clearBootLog work as a pair through OtaLog.lock and
 * OtaLog.shownCount.
 */
package fr.zalravo.signage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import unnamed.ListUtils;
import unnamed.MainActivityTask;
import unnamed.InstallIdCallback;
import unnamed.StringUtils;
import unnamed.SetTitleRunnable;
import unnamed.ScreenWakeTask;
import unnamed.MatchGroupValues;
import unnamed.RegexMatch;
import unnamed.FileHelpers;
import unnamed.LockTaskRunnable;
import unnamed.OtaLog;
import unnamed.Checks;
import unnamed.BridgeTask;
import unnamed.IndexedRunnable;
import unnamed.LazyProtocol;
import unnamed.BaseResult;
import unnamed.ConstructorMarker;
import unnamed.Platform;

// Pont JavaScript (@JavascriptInterface) de la webview signage : ecran, volume, config serveur,
// OTA, kiosque, LED et controle du moniteur Philips.
public final class SignageBridge {
/**
 * Owning activity; most calls read its prefs, audio manager, webview or helpers, or post work onto
 * its UI thread.
 */
private final MainActivity activity;
/**
 * Optional mirror view. When it and captureWindow are both set, captureFrame reads it instead of
 * the main webview. While it is set, setMultiTouch does nothing.
 */
private final WebView captureView;
private final Window captureWindow;

@JavascriptInterface
public final boolean isDeviceOwner() { return activity.isDeviceOwner(); }

@JavascriptInterface
public final void setKiosk(boolean enabled) {
// Lock-task changes are posted to the UI thread instead of running on the interface thread.
activity.runOnUiThread(new LockTaskRunnable(activity, enabled, 0));
}

@JavascriptInterface
public final void openLauncher() {
// Each MainActivityTask carries a selector number that picks the activity action; only that number
// differs between these delegating methods.
activity.runOnUiThread(new MainActivityTask(activity, 3));
}

@JavascriptInterface
public final void openDiag() {
activity.runOnUiThread(new MainActivityTask(activity, 9));
}

@JavascriptInterface
public final void openServerConfig() {
activity.runOnUiThread(new MainActivityTask(activity, 13));
}

@JavascriptInterface
public final void openBattery() {
activity.runOnUiThread(new MainActivityTask(activity, 11));
}

@JavascriptInterface
public final void quitApp() {
activity.runOnUiThread(new MainActivityTask(activity, 10));
}

@JavascriptInterface
public final void releaseDeviceOwner() {
activity.runOnUiThread(new MainActivityTask(activity, 8));
}

@JavascriptInterface
public final void reboot() {
// Restarts the activity, not the device; see rebootOnUiThread.
activity.runOnUiThread(new BridgeTask(this, 0));
}

@JavascriptInterface
public final void powerOff() {
// The posted body only dims the screen, the same as screenOff.
activity.runOnUiThread(new BridgeTask(this, 2));
}

@JavascriptInterface
public final boolean isPhilipsSignage() { return Platform.isSupported(); }

@JavascriptInterface
public final int getVolume() {
LazyProtocol audio = activity.audioManager;
try {
  // Converts the music stream step to a percentage: 7 of 15 steps gives 7*100/15 = 46.67, rounded
  // to 47. A zero maximum or any exception returns -1, kept apart from a real 0%.
  int streamMaxVolume = ((AudioManager) audio.get()).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  if (streamMaxVolume > 0) {
    return Math.round(((AudioManager) audio.get()).getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0F / streamMaxVolume);
  }
} catch (Exception e) {}
return -1;
}

@JavascriptInterface
public final void wipeCache() {
activity.runOnUiThread(new MainActivityTask(activity, 7));
}

@JavascriptInterface
public final boolean setVolume(int percent) {
LazyProtocol audio = activity.audioManager;
boolean done = false;
try {
  // Clamped first, so 150 becomes 100 and -5 becomes 0. Then 50% of 15 steps is round(7.5) = 8.
  int p = Checks.coerceIn(percent, 0, 100);
  int streamMaxVolume = ((AudioManager) audio.get()).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  if (streamMaxVolume > 0) {
    int round = Math.round(p * streamMaxVolume / 100.0F);
    ((AudioManager) audio.get()).setStreamVolume(AudioManager.STREAM_MUSIC, round, 0);
    // A non-zero level also unmutes the stream, and a failed unmute does not change the result.
    // Setting 0 leaves the mute state as it was.
    if (p > 0) {
      try { ((AudioManager) audio.get()).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0); } catch (Exception e) {}
    }
    Log.i("SLS-Volume", "volume media -> " + p + "% (cran " + round + "/" + streamMaxVolume + ")");
    // true only once a step was written; a zero maximum or an AudioManager failure returns false.
    done = true;
  }
} catch (Exception e) {
  Log.w("SLS-Volume", "reglage volume KO: " + e.getMessage());
}
return done;
}

@JavascriptInterface
public final void getPhilipsDiag() { new Thread(new MainActivityTask(activity, 2)).start(); }

/**
 * Returns the text setLedColor last left in ledDiag: an ack, a socket error, or the su exit code
 * and output.
 */
@JavascriptInterface
public final String getLedDiag() { return activity.ledDiag; }

@JavascriptInterface
public final boolean setPhilipsLock(String mode) {
// Any value other than the two lock modes falls back to unlockAll, and a null mode throws from
// equals. The cleaned mode is saved before lockKeys runs, so it persists even when the command
// fails.
if (!mode.equals("lockAllButPower") && !mode.equals("lockAll")) {
  mode = "unlockAll";
}
activity.prefs.edit().putString("philips_lock", mode).apply();
activity.philipsLockApplied = false;
return MainActivity.lockKeys(mode);
}

@JavascriptInterface
public final boolean setPhilipsAutoSignal(String scope) {
// 'all' maps to 1, 'failover' to 5, and any other string to 0.
return MainActivity.sendSicp("auto-signal", 0xAE, scope.equals("all") ? 1 : (scope.equals("failover") ? 5 : 0));
}

// Valeurs hors plage ramenees aux limites ; retour true si au moins une commande a ete acceptee.
@JavascriptInterface
public final boolean setPhilipsFrameCompensation(int hSeconds, int vLines) {
// Both commands are always sent, one after the other, even if the first is refused.
boolean h = MainActivity.sendSicp("frame-comp-h", 0x5F, 0, Checks.coerceIn(hSeconds, 0, 100));
boolean v = MainActivity.sendSicp("frame-comp-v", 0x68, 0, Checks.coerceIn(vLines, 0, 100));
return h || v;
}

@JavascriptInterface
public final String getAppVersion() { return "1.2.26"; }

/**
 * A null manufacturer reads as "Unknown".
 */
@JavascriptInterface
public final String getManufacturer() { String s = Build.MANUFACTURER; return s == null ? "Unknown" : s; }

@JavascriptInterface
public final String getSerialNumber() {
try {
// getSerial may throw SecurityException when the app is not permitted to read it. That case, null,
// blank and 'unknown' all give an empty string.
String s = Build.getSerial();
if (s != null && !StringUtils.isBlank(s) && !s.equals("unknown")) return s;
} catch (Exception ig) {}
return "";
}

@JavascriptInterface
public final String getModel() { String s = Build.MODEL; return s == null ? "Unknown" : s; }

@JavascriptInterface
public final String getAndroidVersion() { return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"; }

@JavascriptInterface
public final long getFreeSpaceMB() {
try {
StatFs sf = new StatFs(activity.getFilesDir().getAbsolutePath());
// Free bytes on the files partition divided by 1 MiB, truncated: 2,000,000 blocks of 4096 bytes
// give 7812 MB. Any failure gives -1.
return sf.getAvailableBlocksLong() * sf.getBlockSizeLong() / (1024L * 1024L);
} catch (Exception e) { return -1; }
}

@JavascriptInterface
public final boolean batteryOk() {
try {
  // true when the app is exempt from battery optimizations; any failure reads as false.
  return ((PowerManager) activity.getSystemService("power")).isIgnoringBatteryOptimizations(activity.getPackageName());
} catch (Exception e) { return false; }
}

@JavascriptInterface
public final boolean setPhilipsStorageLock(boolean locked) { return MainActivity.sendSicp("storage-lock", 0xF1, locked ? 1 : 0); }

/**
 * The clamped percentage goes out twice, as both command arguments.
 */
@JavascriptInterface
public final boolean setPhilipsVolume(int percent) { int p = Checks.coerceIn(percent, 0, 100); return MainActivity.sendSicp("volume", 0x44, p, p); }

/**
 * Enabled sends 5*18+1 = 91, and disabled sends 0.
 */
@JavascriptInterface
public final boolean setPhilipsPixelShift(boolean enabled) { return MainActivity.sendSicp("pixel-shift", 0xB2, enabled ? 5 * 18 + 1 : 0); }

@JavascriptInterface
public final boolean setPhilipsInfoOsd(int seconds) { int s = Checks.coerceIn(seconds, 0, 60); return MainActivity.sendSicp("info-osd", 0x2C, s); }

// Mur d'ecrans : position = (ligne-1)*15 + colonne, grille bornee a 15 x 15.
@JavascriptInterface
public final boolean setPhilipsTiling(int cols, int rows, int idx, boolean enabled, boolean cancel) {
// Columns and rows are clamped to 1..15, then the index to 1..cols*rows. For 3 columns by 2 rows,
// max = 6, idx 9 becomes 6, and flags = (2-1)*15 + 3 = 18. The largest grid gives 14*15+15 = 225,
// inside the 0..255 clamp.
int h = Checks.coerceIn(cols, 1, 15);
int v = Checks.coerceIn(rows, 1, 15);
int max = h * v;
int d = Checks.coerceIn(idx, 1, max);
int r = v < 1 ? 1 : v, c = h < 1 ? 1 : h; int flags = ((r - 1) * 15) + c;
return MainActivity.sendSicp("tiling", 0x22, cancel ? 1 : 0, enabled ? 1 : 0, d, Checks.coerceIn(flags, 0, 255));
}

@JavascriptInterface
public final boolean setPhilipsBootSource(String sourceName) {
// An unknown source name gets no code from Platform.sourceCode, so false returns without anything
// being sent.
Integer c = Platform.sourceCode(sourceName); return c != null ? MainActivity.sendSicp("boot-source", 0xBB, c, 0) : false; }

@JavascriptInterface
public final boolean setPhilipsOsdRotation(boolean flip) { return MainActivity.sendSicp("osd-rotation", 0x26, flip ? 1 : 0); }

@JavascriptInterface
public final boolean setPhilipsInputSource(String sourceName) {
Integer c = Platform.sourceCode(sourceName); return c != null ? MainActivity.sendSicp("input-source", 0xAC, c, 0, 0x01, 0) : false; }

@JavascriptInterface
public final boolean setPhilipsPowerLed(boolean on) { return MainActivity.sendSicp("power-led", 0x49, on ? 1 : 0); }

/**
 * Only stores the flag; autoRestartEnabled reads it back, defaulting to true.
 */
@JavascriptInterface
public final void setAutoRestart(boolean enabled) { activity.prefs.edit().putBoolean("auto_restart_enabled", enabled).apply(); }

@JavascriptInterface
public final void checkOtaUpdate() {
// Posted because checkOtaUpdateOnUiThread calls WebView.evaluateJavascript, which must run on the
// UI thread.
activity.runOnUiThread(new BridgeTask(this, 3));
}

// getInstallId : ANDROID_ID (Settings.Secure.ANDROID_ID), vide si indisponible.
@JavascriptInterface
public final String getInstallId() {
String id;
try { id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception e) { return ""; }
return id == null ? "" : id;
}

@JavascriptInterface
public final void clearBootLog() {
Context ctx = activity.getApplicationContext();
try {
  // Shares OtaLog.lock with getBootLog, so the read, trim and rewrite happen as one step.
  synchronized (OtaLog.lock) {
    SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("sls_ota_log", Context.MODE_PRIVATE);
    String stored = sp.getString("lines", null);
    ArrayList<String> all = new ArrayList<>();
    // Corrupt JSON yields an empty list, so the stored value is removed below instead of the call
    // failing.
    if (stored != null && !StringUtils.isBlank(stored)) {
      try {
        JSONArray array = new JSONArray(stored);
        int length = array.length();
        for (int i = 0; i < length; i++) {
          all.add(array.optString(i));
        }
      } catch (Exception e) {}
    }
    // ne retire que les lignes deja renvoyees par getBootLog
    List remaining = ListUtils.drop(all, OtaLog.shownCount);
    // Reset, so a second clear without a fresh getBootLog passes 0 to drop.
    OtaLog.shownCount = 0;
    if (remaining.isEmpty()) {
      // commit() writes synchronously, so the stored log is already updated when the call returns
      // to the page.
      sp.edit().remove("lines").commit();
    } else {
      sp.edit().putString("lines", new JSONArray(remaining).toString()).commit();
    }
  }
} catch (Exception e) {}
}

@JavascriptInterface
public final boolean overlayGranted() { return Settings.canDrawOverlays(activity); }

// Remet a 0 le compteur de demarrages ; si la version 31 n'etait pas encore confirmee,
// elle devient le nouveau point de restauration.
@JavascriptInterface
public final void otaConfirmHealthy() {
Context ctx = activity.getApplicationContext();
SharedPreferences p = ctx.getSharedPreferences("sls", Context.MODE_PRIVATE);
int confirmed = p.getInt("ota_confirmed_code", 0);
// Boot attempts are zeroed on every call. With 30 confirmed, 31 is stored, the pending code is
// dropped and a restore point is saved. With 31 already confirmed, only a pending code is dropped.
p.edit().putInt("ota_boot_attempts", 0).apply();
if (31 > confirmed) {
  p.edit().putInt("ota_confirmed_code", 31).remove("ota_pending_code").apply();
  Checks.saveRestorePoint(ctx);
  Log.i("SLS-OTA", "version 31 confirmée saine → nouveau point de restauration");
  OtaLog.record(ctx, "version 31 confirmée saine (point de restauration mis à jour)");
} else if (p.getInt("ota_pending_code", 0) != 0) {
  p.edit().remove("ota_pending_code").apply();
}
}

@JavascriptInterface
public final void setOrientation(String orientation) {
// Any value other than 'portrait' selects sensor landscape, and a null value throws in the
// UI-thread body.
activity.runOnUiThread(new IndexedRunnable(this, 8, orientation));
}

@JavascriptInterface
public final void requestOverlay() {
activity.runOnUiThread(new MainActivityTask(activity, 6));
}

@JavascriptInterface
public final void screenOn() {
activity.runOnUiThread(new BridgeTask(this, 1));
}

@JavascriptInterface public final boolean homeAppSet() {
try {
Intent h = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
// true only when the default HOME activity belongs to this package. A null resolution, a missing
// activityInfo or any failure gives false.
ResolveInfo ri = activity.getPackageManager().resolveActivity(h, PackageManager.MATCH_DEFAULT_ONLY);
String pkg = (ri != null && ri.activityInfo != null) ? ri.activityInfo.packageName : null;
return Checks.areEqual(pkg, activity.getPackageName());
} catch (Exception e) { return false; }
}

@JavascriptInterface
public final void setMultiTouch(final boolean on) {
// Only takes effect when no mirror capture view was given.
if (captureView == null) activity.multiTouchEnabled = on;
}

@JavascriptInterface
public final String getBootLog() {
Context ctx = activity.getApplicationContext();
try {
String stored;
synchronized (OtaLog.lock) {
  // Returns the stored JSON text unchanged. It returns null when that text is missing, blank,
  // unparseable or an empty array.
  stored = ctx.getApplicationContext().getSharedPreferences("sls_ota_log", Context.MODE_PRIVATE).getString("lines", null);
  ArrayList<String> all = new ArrayList<>();
  if (stored != null && !StringUtils.isBlank(stored)) {
    try {
      JSONArray array = new JSONArray(stored);
      int length = array.length();
      for (int i = 0; i < length; i++) {
        all.add(array.optString(i));
      }
    } catch (Exception e) {}
  }
  // memorise le nombre de lignes lues pour que clearBootLog ne retire que celles-ci
  OtaLog.shownCount = all.size();
  // An empty parse result returns null rather than the raw text, while shownCount is still set to
  // 0.
  if (all.isEmpty()) stored = null;
}
return stored;
} catch (Exception e) { return null; }
}

@JavascriptInterface public final void setServerUrl(String url) {
// Surrounding whitespace and trailing '/' characters are stripped, so ' abc/ ' becomes 'abc'. A
// blank result is ignored.
String u = StringUtils.trimEnd(StringUtils.trim(url).toString(), '/');
if (StringUtils.isBlank(u)) return;
activity.runOnUiThread(new SetTitleRunnable(activity, u, 4));
}

public SignageBridge(MainActivity activity, WebView captureView, Window captureWindow) {
this.activity = activity;
this.captureView = captureView; this.captureWindow = captureWindow;
}

public SignageBridge(MainActivity activity, WebView view, Window window, int mask, ConstructorMarker marker) {
// Mask bit 2 drops the view and bit 4 drops the window. Mask 6 gives a bridge with no mirror, so
// captureFrame uses the main webview and setMultiTouch applies.
this(activity, (mask & 2) != 0 ? null : view, (mask & 4) != 0 ? null : window);
}

@JavascriptInterface
public final String captureFrame() { return captureFrame(960); }

// Capture la vue miroir si elle existe, sinon la webview principale (vide si indisponible).
@JavascriptInterface
public final String captureFrame(int width) {
// The mirror is used only when both view and window exist; one without the other falls through to
// the main webview.
if (captureView != null && captureWindow != null) {
  return activity.readPage(captureView, captureWindow, width);
}
// The main webview is read only while the activity is not paused; otherwise the result is an empty
// string.
if (activity.webView != null && !activity.paused) {
  Window window = activity.getWindow();
  return activity.readPage(activity.webView, window, width);
}
return "";
}

/**
 * The id is clamped to 1..255 before sending.
 */
@JavascriptInterface
public final boolean setPhilipsMonitorId(int id) { return MainActivity.sendSicp("monitor-id", 0x69, Checks.coerceIn(id, 1, 255)); }

/**
 * Sends 0, then the clamped percentage.
 */
@JavascriptInterface
public final boolean setPhilipsBrightness(int percent) { int p = Checks.coerceIn(percent, 0, 100); return MainActivity.sendSicp("brightness", 0x7D, 0, p); }

@JavascriptInterface
public final boolean setPhilipsMute(boolean muted) { return MainActivity.sendSicp("mute", 0x47, muted ? 1 : 0); }

@JavascriptInterface
public final void screenOff() {
activity.runOnUiThread(new BridgeTask(this, 4));
}

@JavascriptInterface
public final boolean setPhilipsColdStartPower(String state) {
// 'off' maps to 0, 'forcedOn' to 1, and any other string to 2.
int enable = state.equals("off") ? 0 : (state.equals("forcedOn") ? 1 : 2);
return MainActivity.sendSicp("coldStart", 0xA3, enable);
}

@JavascriptInterface
public final void setBackBlocked(final boolean blocked) {
// The UI-thread body only stores back_blocked in prefs.
activity.runOnUiThread(new LockTaskRunnable(this, blocked, 2));
}

@JavascriptInterface
public final boolean backBlocked() { return activity.isBackBlocked(); }

@JavascriptInterface
public final String getServerUrl() { return activity.getServerUrl(); }

@JavascriptInterface
public final boolean setLedColor(final String mode) {
MainActivity a = this.activity;
// A null model is treated as empty, which matches neither family, so the call returns false.
String k = Build.MODEL == null ? "" : Build.MODEL;
// Models containing 10BDL go through the local socket and models containing TW1025 through su; any
// other model returns false.
if (StringUtils.contains(k, "10BDL", true)) {
  Pattern pattern = Pattern.compile("^#([0-9a-fA-F]{6})$");
  Matcher matcher = pattern.matcher(mode);
  // The anchored pattern accepts only '#' followed by exactly six hex digits.
  RegexMatch hx = matcher.find(0) ? new RegexMatch(matcher, mode) : null;
  int on, r, g, b;
  if (mode.equals("green")) {
    on = 1; r = 0; g = 255; b = 0;
  } else if (mode.equals("red")) {
    on = 1; r = 255; g = 0; b = 0;
  } else if (mode.equals("violet")) {
    on = 1; r = 255; g = 0; b = 255;
  } else if (hx != null) {
    if (hx.groupValues == null) hx.groupValues = new MatchGroupValues(hx);
    String digits = hx.groupValues.get(1);
    BaseResult.checkRadix(16);
    int v = Integer.parseInt(digits, 16);
    // '#FF8000' parses to 0xFF8000, giving r=255, g=128, b=0.
    on = 1; r = (v >> 16) & 255; g = (v >> 8) & 255; b = v & 255;
  } else {
    // Unrecognised modes, 'off' included, send on=0; the colour bytes are then red.
    on = 0; r = 255; g = 0; b = 0;
  }
  // Trame LED (243) vers le service local sur le port 5000 : {allume, rouge, vert, bleu}.
  // Timeout 1,5 s pour ne jamais bloquer.
  try (Socket s = new Socket()) {
    s.connect(new InetSocketAddress("127.0.0.1", 5000), 1500);
    s.setSoTimeout(1500);
    // true means the packet exchange returned without throwing; the ack text is kept for
    // getLedDiag.
    a.ledDiag = "philips " + mode + " sent ack=[" + MainActivity.sendPacket(s, new int[] { 9, 1, 0, 243, on, r, g, b }) + "]";
    Log.i("SLS-LED", a.ledDiag);
    return true;
  } catch (Exception pe) {
    a.ledDiag = "philips " + mode + " socket-fail=" + pe.getMessage();
    Log.e("SLS-LED", a.ledDiag, pe);
  }
  return false;
}
if (!StringUtils.contains(k, "TW1025", true)) return false;
// LED iiyama : codes ecrits via su dans le fichier de commande de la LED
Map ledCodes = MainActivity.ledCodes;
String id = (String) ledCodes.get(mode);
// A mode with no code returns false before any process starts.
if (id == null) return false;
String onId = (String) ledCodes.get("on");
try {
  Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
  DataOutputStream out = new DataOutputStream(p.getOutputStream());
  out.writeBytes("cd /\n");
  // For every mode except 'off', the 'on' code is written first, then the mode's own code.
  if (onId != null && !mode.equals("off")) {
    out.writeBytes("echo w " + onId + " > " + a.zigbeeResetPath + "\n");
  }
  out.writeBytes("echo w " + id + " > " + a.zigbeeResetPath + "\n");
  // The echoed rc and the ls listing land in the captured output, so ledDiag shows how the write
  // went.
  out.writeBytes("echo rc=$?\n");
  out.writeBytes("ls -l " + a.zigbeeResetPath + " 2>&1\n");
  out.writeBytes("exit\n");
  // Closing stdin after 'exit' lets the shell run to the end.
  out.flush(); out.close();
  InputStreamReader reader = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
  // Output, with stderr merged, is read to the end before waitFor, so the shell cannot stall on a
  // full pipe. Newlines become ' | ' to keep ledDiag on one line.
  String output = StringUtils.replace(StringUtils.trim(FileHelpers.readText(new BufferedReader(reader, 8192))).toString(), "\n", " | ");
  p.waitFor();
  a.ledDiag = "id=" + id + " exit=" + p.exitValue() + " out=[" + output + "]";
  Log.i("SLS-LED", "iiyama " + a.ledDiag);
  // true whenever the shell ran, even with a non-zero exit; the exit code and output are only kept
  // in ledDiag.
  return true;
} catch (Exception e) {
  a.ledDiag = "id=" + id + " exception=" + e.getMessage();
  Log.e("SLS-LED", "iiyama fail " + a.ledDiag, e);
  return false;
}
}

@JavascriptInterface
public final boolean kioskEnabled() { return activity.prefs.getBoolean("kiosk_locked", false); }

@JavascriptInterface
public final boolean autoRestartEnabled() {
return activity.prefs.getBoolean("auto_restart_enabled", true);
}

/**
 * Public static wrappers give the posted runnables access to the private *OnUiThread bodies; they
 * add no logic.
 */
public static void runSetOrientation(SignageBridge bridge, String s) {
setOrientationOnUiThread(bridge, s);
}

public static void runCheckOtaUpdate(SignageBridge bridge) {
checkOtaUpdateOnUiThread(bridge);
}

public static void runScreenOn(SignageBridge bridge) {
screenOnOnUiThread(bridge);
}

public static void runSetBackBlocked(SignageBridge bridge, boolean blocked) {
setBackBlockedOnUiThread(bridge, blocked);
}

public static void runReboot(SignageBridge bridge) {
rebootOnUiThread(bridge);
}

public static void runPowerOff(SignageBridge bridge) {
powerOffOnUiThread(bridge);
}

public static void runScreenOff(SignageBridge bridge) {
screenOffOnUiThread(bridge);
}

// Lit l'identifiant d'installation stocke par la page dans localStorage.
private static final void checkOtaUpdateOnUiThread(SignageBridge bridge) {
MainActivity activity = bridge.activity;
Context appCtx = activity.getApplicationContext();
AtomicBoolean done = new AtomicBoolean(false);
try {
  // The script returns the stored id or '', swallowing storage errors. The callback receives it as
  // a JSON-encoded string.
  activity.webView.evaluateJavascript("(function(){try{return localStorage.getItem('sls_install_id')||''}catch(e){return ''}})()",
      new InstallIdCallback(activity, done, appCtx));
  // This 3 s delayed runnable and the callback share the same done flag and application context.
  new Handler(Looper.getMainLooper()).postDelayed(new IndexedRunnable(done, 5, appCtx), 3000L);
} catch (Exception e) {
  Log.w("SLS-OTA", "lecture de l'identifiant dans la page impossible: " + e.getMessage());
  // If the page cannot be queried, for example with a null webView, the check is requested at once
  // with the same flag.
  MainActivity.requestOtaCheck(done, appCtx);
}
}

private static final void powerOffOnUiThread(SignageBridge bridge) {
bridge.activity.dimScreen();
}

private static final void rebootOnUiThread(SignageBridge bridge) {
MainActivity activity = bridge.activity;
activity.finish();
// finish() comes first, then the same intent relaunches the activity.
activity.startActivity(activity.getIntent());
}

private static final void screenOffOnUiThread(SignageBridge bridge) {
bridge.activity.dimScreen();
}

private static final void screenOnOnUiThread(SignageBridge bridge) {
MainActivity activity = bridge.activity;
// Each call gets a new request number, which is handed on to ScreenWakeTask.
activity.wakeRequests++;
int request = activity.wakeRequests;
WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
// -1 removes any per-window brightness override, and the screen is then kept on.
attributes.screenBrightness = -1.0F;
activity.getWindow().setAttributes(attributes);
activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
PowerManager manager = null;
try {
  manager = (PowerManager) activity.getSystemService("power");
} catch (Exception e) {
  Log.w("SLS-Screen", "reveil dalle impossible: " + e.getMessage());
}
// The wake lock and the foreground steps run only when the device is not interactive. The 5 s
// timeout releases the lock by itself, and with reference counting off a single release is enough.
if (manager != null && !manager.isInteractive()) {
  try {
    PowerManager.WakeLock lock = manager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SmartSignage:WakeScreen");
    lock.setReferenceCounted(false);
    lock.acquire(5000L);
    Log.i("SLS-Screen", "reveil dalle demande (wake lock ACQUIRE_CAUSES_WAKEUP)");
  } catch (Exception e) {
    Log.w("SLS-Screen", "reveil dalle impossible: " + e.getMessage());
  }
  try {
    // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of stacking a
    // new one.
    activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    Log.i("SLS-Screen", "reveil dalle : fenetre ramenee au premier plan (TURN_SCREEN_ON)");
  } catch (Exception e) {
    Log.w("SLS-Screen", "reveil dalle (premier plan) impossible: " + e.getMessage());
  }
}
if (Platform.isSupported()) {
  // On supported Philips hardware, a background thread also gets this request number.
  new Thread(new ScreenWakeTask(activity, request)).start();
}
}

private static final void setBackBlockedOnUiThread(SignageBridge bridge, boolean blocked) {
bridge.activity.prefs.edit().putBoolean("back_blocked", blocked).apply();
}

private static final void setOrientationOnUiThread(SignageBridge bridge, String s) {
// Only the exact string 'portrait' picks sensor portrait; a null string throws from equals.
bridge.activity.setRequestedOrientation(s.equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
}
}
