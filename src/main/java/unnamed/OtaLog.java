package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Update and boot log kept for the player page (SignageBridge.getBootLog / clearBootLog): a JSON
 * array of dated lines under "lines" in the "sls_ota_log" preferences.
 */
public final class OtaLog {
    private static final String PREFS_NAME = "sls_ota_log";
    private static final String KEY_LINES = "lines";
    // Oldest lines are dropped beyond this count
    private static final int MAX_LINES = 200;

    // Guards the stored lines and shownCount, here and in SignageBridge
    public static final Object lock = new Object();
    // How many of the oldest stored lines the page has been shown, the ones clearBootLog removes
    public static int shownCount = 0;

    private OtaLog() {
    }

    public static void record(Context context, String message) {
        // Device local time, formatted with Locale.ROOT so that the digits are always ASCII.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + message;
        // Read, trimmed and written under one lock, so two records cannot lose each other's line.
        synchronized (lock) {
            try {
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // A missing or blank value starts an empty log.
                String stored = prefs.getString(KEY_LINES, null);
                List<String> lines = new ArrayList<>();
                if (stored != null && !StringUtils.isBlank(stored)) {
                    try {
                        JSONArray array = new JSONArray(stored);
                        for (int i = 0; i < array.length(); i++) {
                            lines.add(array.optString(i));
                        }
                    } catch (JSONException e) {
                        // A damaged log is started again, so none of its lines count as shown
                        lines.clear();
                        shownCount = 0;
                    }
                }
                lines.add(line);
                // E.g. 200 stored lines plus the new one make 201, so the single oldest line is
                // dropped.
                int dropped = lines.size() - MAX_LINES;
                if (dropped > 0) {
                    lines.subList(0, dropped).clear();
                    // The dropped lines were the oldest, so they leave the shown ones first
                    shownCount = Math.max(0, shownCount - dropped);
                }
                // commit, not apply: the crash handler records just before the process dies
                prefs.edit().putString(KEY_LINES, new JSONArray(lines).toString()).commit();
            } catch (Exception e) {
                // Failures are only logged, so recording never throws to its caller.
                Log.w("SLS-OTA", "journal non enregistré: " + e.getMessage());
            }
        }
    }
}
