/*
 * Device-admin receiver that keeps every DeviceAdminReceiver default callback.
 */
package fr.zalravo.signage;

import android.app.admin.DeviceAdminReceiver;

public final class SignageDeviceAdminReceiver extends DeviceAdminReceiver {
}
