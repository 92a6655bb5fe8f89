package unnamed;

import android.util.Log;

import fr.zalravo.signage.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 0 (thread, at start): reads the server's time from its HTTP Date header into ClockState.
 * 5 (thread, after a TLS date error): the same, then reloads when the clock is right, else shows
 * the clock warning. 3 (UI): loads the player on url. 4 (UI): saves url as the server and loads it.
 */
public final class SetTitleRunnable implements Runnable {
    /**
     * Two minutes. An offset of 120 000 ms or more counts as a wrong clock.
     */
    public static final long CLOCK_TOLERANCE_MS = 120_000L;

    public final MainActivity activity;
    public final String url;
    public final int mode;

    public SetTitleRunnable(MainActivity activity, String url, int mode) {
        this.activity = activity;
        this.url = url;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 3 and any unknown mode fall to default, which only loads url.
        switch (this.mode) {
            case 0:
                probeServerClock();
                return;
            case 5: {
                Long offset = probeServerClock();
                // Null, meaning no date or an error, also counts as a wrong clock.
                boolean clockOk = offset != null && Math.abs(offset) < CLOCK_TOLERANCE_MS;
                this.activity.runOnUiThread(new LockTaskRunnable(clockOk, this.activity));
                return;
            }
            case 4:
                // apply writes in the background, so the load does not wait for the write.
                this.activity.prefs.edit().putString("server_url", this.url).apply();
                this.activity.loadPlayerUrl(this.url);
                return;
            default:
                this.activity.loadPlayerUrl(this.url);
        }
    }

    // Returns this clock's offset from the server's, or null when the server gave no date
    private Long probeServerClock() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // HEAD fetches only the headers, and the Date header is all that is read.
            connection.setRequestMethod("HEAD");
            // This call sends the request, so the headers are there to read.
            connection.getResponseCode();
            // The value is 0 when the header is missing or unparsable, and the check below catches
            // that.
            long serverTime = connection.getHeaderFieldDate("Date", 0L);
            connection.disconnect();
            if (serverTime <= 0L) {
                return null;
            }
            // Positive when this device is ahead: a device time of 1 005 000 ms against a server
            // time of 1 000 000 ms gives 5000.
            long offset = System.currentTimeMillis() - serverTime;
            // ClockState is written only when a date was read.
            ClockState.lastKnownMillis = serverTime;
            ClockState.clockOffsetMs = offset;
            return offset;
        } catch (Exception e) {
            Log.w("SLS", "heure du serveur illisible: " + e.getMessage());
            return null;
        }
    }
}
