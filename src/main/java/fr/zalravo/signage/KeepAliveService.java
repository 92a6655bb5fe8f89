/*
 * Builds a low-importance notification channel and an ongoing notification when the service is
 * created, then promotes the service to the foreground with that notification; start requests
 * change nothing more and bind requests get null.
 */
package fr.zalravo.signage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Foreground service that keeps the player's process alive; quitApp stops it
public final class KeepAliveService extends Service {
    @Override
    public final void onCreate() {
        super.onCreate();
        // The channel has to exist before a notification that names "sls_keepalive" is posted on
        // it.
        NotificationChannel channel = new NotificationChannel("sls_keepalive", "DisplayHub", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, "sls_keepalive")
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("DisplayHub")
                .setContentText("Lecteur actif")
                .setOngoing(true)
                .build();
        // The notification id must not be 0, since startForeground rejects 0.
        startForeground(1, notification);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed; the
        // intent may then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported, so clients get no interface.
        return null;
    }
}
