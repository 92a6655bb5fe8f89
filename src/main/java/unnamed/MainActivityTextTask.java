/*
 * Wraps a text in a script that fires a 'sls-philips-diag' window event with that text as its
 * detail, and runs the script in the activity's current WebView.
 */
package unnamed;

import android.webkit.WebView;

import fr.zalravo.signage.MainActivity;

import org.json.JSONObject;

// Hands the Philips diagnostic report to the page as a window event, on the UI thread
public final class MainActivityTextTask implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final int mode;

    public MainActivityTextTask(MainActivity activity, String text, int mode) {
        this.activity = activity;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public final void run() {
        WebView webView = this.activity.webView;
        // With no WebView there is nowhere to deliver the text, so the report is dropped.
        if (webView == null) {
            return;
        }
        try {
            // JSONObject.quote escapes quotes, backslashes and newlines, so a"b becomes "a\"b" and
            // any text becomes a valid string literal. The result callback is null because nothing
            // is read back.
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('sls-philips-diag',{detail:"
                    + JSONObject.quote(this.text) + "}))", null);
        } catch (Exception ignored) {
        }
    }
}
