/*
 * Each instance computes one value for the activity it was given, picked by its id: an HTTP cache,
 * one of three system services, or the component name of the device admin receiver.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

import fr.zalravo.signage.MainActivity;
import fr.zalravo.signage.SignageDeviceAdminReceiver;

import java.io.File;
import java.util.function.Supplier;

// What MainActivity's lazies compute, chosen by id
public final class ActivitySupplier implements Supplier<Object> {
    public final MainActivity activity;
    public final int id;

    public ActivitySupplier(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final Object get() {
        switch (this.id) {
            case 0:
                // The cache directory sits under the app's cache dir, which the system may clear
                // when storage runs low.
                return new WebResourceCache(new File(this.activity.getCacheDir(), "sls-http"));
            case 1:
                return this.activity.getSystemService(Context.DISPLAY_SERVICE);
            case 2:
                return this.activity.getSystemService(Context.AUDIO_SERVICE);
            case 3:
                return this.activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            default:
                // Every id other than 0 to 3 lands here, not only 4.
                return new ComponentName(this.activity, SignageDeviceAdminReceiver.class);
        }
    }
}
