package fr.zalravo.signage.start;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import fr.zalravo.signage.MainActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as Android would (manifest, SignageApp, MainActivity)
 * against a server URL, for a number of seconds, makes the page's bridge calls on a thread of
 * their own and prints their results, every overlay text the screen shows and the app's log.
 * Arguments: server URL, seconds, calls ("name arg arg;name …"). The device it plays may be set
 * with -Dmanufacturer=… -Dmodel=… (a Philips display answers SICP on 127.0.0.1:5000) and
 * -DandroidId=… (its Settings.Secure.ANDROID_ID, the screen's id for OTA).
 */
public final class Start {
    public static void main(String[] args) {
        // System properties, since Robolectric's sandbox loads its own copy of this class
        System.setProperty("sls.server", args[0]);
        // Parsed later as an int number of seconds.
        System.setProperty("sls.seconds", args[1]);
        // The calls argument is optional. An empty string runs no calls.
        System.setProperty("sls.calls", args.length > 2 ? args[2] : "");
        // Running Host through JUnit lets RobolectricTestRunner build the Android sandbox around
        // it.
        Result result = new JUnitCore().run(Request.method(Host.class, "run"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // Exits with 1 on any failure. System.exit also ends the JavaBridge thread if it is still
        // running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void run() throws Exception {
            if (!System.getProperty("manufacturer", "").isEmpty()) {
                ShadowBuild.setManufacturer(System.getProperty("manufacturer"));
            }
            if (!System.getProperty("model", "").isEmpty()) {
                ShadowBuild.setModel(System.getProperty("model"));
            }
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId"));
            // commit rather than apply, so the URL is stored before MainActivity is built.
            RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0).edit().putString("server_url", System.getProperty("sls.server")).commit();
            // setup takes the activity through create, start, resume and visible, as a launch
            // would.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Object bridge = ((ShadowWebView) shadowOf(activity.webView)).getJavascriptInterface("SLSAndroid");
            // Calls run off the main thread, as a page's calls do, so any UI work they post is run
            // by the loop below.
            Thread caller = new Thread(() -> callBridge(bridge), "JavaBridge");
            caller.start();
            String shown = null;
            Dialog dialog = null;
            // Multiplied as a long, so a large seconds value does not overflow an int.
            long end = System.currentTimeMillis() + Integer.parseInt(System.getProperty("sls.seconds")) * 1000L;
            while (System.currentTimeMillis() < end) {
                // The looper's clock follows the real one, so delays and timeouts fire on time
                Thread.sleep(50);
                // Advances the main looper by 50 ms and runs what has come due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                String now = activity.overlayLayout == null ? "(no overlay)"
                        : text(activity.overlayTitle) + " | " + text(activity.overlaySubtitle);
                // The overlay is printed only when its text changes.
                if (!now.equals(shown)) {
                    System.out.println("overlay: " + now);
                    shown = now;
                }
                // Compared by identity, so each new dialog prints its title once.
                if (ShadowDialog.getLatestDialog() != dialog) {
                    dialog = ShadowDialog.getLatestDialog();
                    System.out.println("dialog: " + shadowOf(dialog).getTitle());
                }
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // Only tags starting with SLS are printed.
                if (item.tag.startsWith("SLS")) {
                    System.out.println("log " + item.tag + ": " + item.msg);
                }
            }
        }
    }

    static String text(TextView view) {
        return view == null ? "" : String.valueOf(view.getText());
    }

    // Each call: a method name and its arguments, as the page's script would make them
    static void callBridge(Object bridge) {
        for (String call : System.getProperty("sls.calls").split(";")) {
            String[] words = call.trim().split("\\s+");
            // A blank call splits to a single empty word and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                // Matched by name and argument count only. The first such public method wins.
                Method method = find(bridge, words[0], words.length - 1);
                Class<?>[] types = method.getParameterTypes();
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < types.length; i++) {
                    String word = words[i + 1];
                    // int and boolean arguments are parsed, and any other type gets the word as a
                    // String. Boolean.parseBoolean gives false for anything but "true", in any
                    // case.
                    values.add(types[i] == int.class ? (Object) Integer.parseInt(word)
                            : types[i] == boolean.class ? (Object) Boolean.parseBoolean(word) : word);
                }
                Object answer = method.invoke(bridge, values.toArray());
                String shown = String.valueOf(answer);
                // Answers longer than 120 characters are cut and end with an ellipsis.
                System.out.println("call " + call.trim() + " -> " + (shown.length() > 120 ? shown.substring(0, 120) + "…" : shown));
                // The half-second pause gives posted UI work time to run before the next call.
                Thread.sleep(500);
            } catch (Exception e) {
                // A failing call, including a bad number, is printed, and the remaining calls
                // still run.
                System.out.println("call " + call.trim() + " failed: " + e);
            }
        }
    }

    static Method find(Object bridge, String name, int arguments) throws NoSuchMethodException {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments) {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + arguments + " arguments");
    }
}
