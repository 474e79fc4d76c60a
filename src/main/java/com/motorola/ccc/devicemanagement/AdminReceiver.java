/*
 * Reacts to this package's device admin being enabled or disabled. Disabling shows the
 * activate-admin notification, and enabling sends the launch and then cancels that notification.
 */
package com.motorola.ccc.devicemanagement;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.ccc.devicemanagement.setup.DeviceAdminSetup;

public class AdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = DMLoggerTag.TAG + ".DevAdminReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call lets DeviceAdminReceiver dispatch its standard callbacks before the
        // extra handling below.
        super.onReceive(context, intent);
        String action = intent.getAction();

        Log.d(TAG, "received " + action);

        if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED.equals(action)) {
            DeviceAdminSetup.showActivateAdminNotification(context);

        } else if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED.equals(action)) {
            DeviceAdminSetup.sendLaunch(context);
            DeviceAdminSetup.cancelActivateAdminNotification(context);
        }
    }
}
