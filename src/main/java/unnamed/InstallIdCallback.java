/*
 * Parses the value the page's script returned as JSON and stores a non-blank string result in
 * Checks.pageInstallId. It then calls MainActivity.requestOtaCheck with the shared done flag.
 */
package unnamed;

import android.content.Context;
import android.webkit.ValueCallback;

import fr.zalravo.signage.MainActivity;

import org.json.JSONTokener;

import java.util.concurrent.atomic.AtomicBoolean;

// Receives the page's localStorage install id (a JSON string), keeps it, then asks for the check
public final class InstallIdCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final AtomicBoolean done;
    public final Context context;

    public InstallIdCallback(MainActivity activity, AtomicBoolean done, Context context) {
        this.activity = activity;
        this.done = done;
        this.context = context;
    }

    @Override
    public final void onReceiveValue(String value) {
        try {
            // evaluateJavascript returns a JSON-encoded result, so "\"abc\"" yields abc; a result
            // of "null" parses to JSONObject.NULL, which is not a String, and leaves the id
            // unchanged.
            Object id = value == null ? null : new JSONTokener(value).nextValue();
            if (id instanceof String && !StringUtils.isBlank((String) id)) {
                Checks.pageInstallId = (String) id;
            }
        } catch (Exception ignored) {
        }
        // This call sits outside the try, so the check is requested even when parsing fails or no
        // id comes back.
        MainActivity.requestOtaCheck(this.done, this.context);
    }
}
