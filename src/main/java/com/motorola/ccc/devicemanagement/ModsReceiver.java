/*
 * Reacts to two broadcasts: a mod's first attach and the mod service having started. Any intent is
 * dropped when it or its action is null, when the device is not AMP compatible, or when the Blur
 * service is not yet running. On first attach, a registered device asks for a device-info update
 * by broadcast. An unregistered one does nothing and leaves the mod report to device activation.
 * On service start, it binds to the mod manager service.
 */
package com.motorola.ccc.devicemanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.StartupReceiver;
import com.motorola.blur.service.blur.deviceprovisioning.ModsUtil;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;

/**
 * Receiver to handle MOD first time attach and ModService start actions
 * */
public class ModsReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "3CDM."
            + ModsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.e(LOG_TAG, "Null intent or action");
            return;
        }

        String intentAction = intent.getAction();

        // The checks run in order, and each failed one only logs and returns, so a later check
        // never runs for a dropped intent.
        if (!CCEUtils.isAmpCompatibleDevice(context)) {
            Log.e(LOG_TAG, "Invalid intent, device is not AMP compatible "
                    + intentAction);
            return;
        }

        if (!StartupReceiver.isServiceRunning(context)) {
            Log.e(LOG_TAG, "Blur Service is not up yet, ignore intent "
                    + intentAction);
            return;
        }

        if ("com.motorola.modservice.ui.action.MOD_FIRST_ATTACH".equals(intentAction)) {
            Log.i(LOG_TAG, "Mod is attached for the first time, initiating login");

            // A device counts as registered only when its device ID is neither null nor empty.
            boolean deviceRegistered = !TextUtils.isEmpty(CCESettings.getDeviceID(context));
            // check if device is registered
            if (deviceRegistered) {
                // trigger Update Device Info
                Intent updateDeviceInfoIntent = new Intent(
                        "com.motorola.blur.service.update.device.info");
                // The broadcast is sent via BSUtils rather than context.sendBroadcast.
                BSUtils.sendBroadcast(context, updateDeviceInfoIntent);
            } else {
                Log.i(LOG_TAG,
                        "Device not Provisioned, will report Mod Activation along with"
                                + "Device Activation");
                return;
            }
        } else if ("com.motorola.mod.action.SERVICE_STARTED".equals(intentAction)) {
            Log.i(LOG_TAG, "ModService is up, binding to it");

            // Binding uses the long-lived application context of the Blur service, because a
            // receiver's own context may not bind to services.
            Context blurContext = BlurServiceMother.getInstance()
                    .getApplicationContext();
            ModsUtil.bindModManagerService(blurContext);
        } else {
            // Actions other than the two handled ones are logged and ignored.
            Log.i(LOG_TAG, "Unknown action = " + intentAction);
        }

    }
}
