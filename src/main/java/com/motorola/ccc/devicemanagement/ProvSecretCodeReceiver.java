/*
 * Handles the telephony secret-code broadcast to start device provisioning for the admin user. If
 * a device ID already exists, or the configured API URL is one of the two listed production hosts,
 * the receiver disables its own component so later broadcasts no longer reach it. Otherwise it
 * requests provisioning, unless global provisioning is off or single-parent mode is on, and then
 * starts the BlurServiceMother service.
 */
package com.motorola.ccc.devicemanagement;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;

import java.util.Arrays;
import java.util.List;

public class ProvSecretCodeReceiver extends BroadcastReceiver {

    private static final String ACTION_SECRET_CODE = "android.provider.Telephony.SECRET_CODE";

    private static final String LOG_TAG = "ProvSecretCodeReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ((intent != null) && (intent.getAction() != null)) {
            final String action = intent.getAction();
            if (!ACTION_SECRET_CODE.equals(action)) {
                Log.i(LOG_TAG, "Unknown action " + action);
                return;
            }
        }
        else {
            Log.i(LOG_TAG, "Null Intent or Action");
            return;
        }
        // Only the admin user may provision; other users return without disabling the receiver, so
        // it keeps listening.
        if(!CCEUtils.isAdminUser(context)) {
            Log.i(LOG_TAG, "Not a primary user, aborting Device Provisioning");
            return;
        }

        final String deviceId = CCESettings.getDeviceID(context);
        // Any non-empty stored device ID counts as already provisioned.
        final boolean isDeviceProvisioned = !TextUtils.isEmpty(deviceId);

        if (isDeviceProvisioned) {
            Log.i(LOG_TAG, "Device is already provisioned");

            // Disable this component
            disableProvSecretCodeReceiver(context);
        } else  {
            if (isPointingToInternalCloud(context)) {
                // Initiate the Device Provisioning
                initiateDeviceProvisioning(context);
            } else {
                Log.i(LOG_TAG, "Pointing to Production Cloud, cannot initiate device provisioning");

                // Disable this component
                disableProvSecretCodeReceiver(context);
            }
        }
    }

    private void disableProvSecretCodeReceiver(final Context context) {
        // The component change runs on a new thread, so onReceive returns without waiting on the
        // package manager; failures are only logged.
        new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ComponentName receiver = new ComponentName(context, ProvSecretCodeReceiver.class);
                        PackageManager pm = context.getPackageManager();
                        // DONT_KILL_APP keeps the running process alive while the component is
                        // disabled.
                        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        Log.i(LOG_TAG, "ProvSecretCodeReceiver Disabled");
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "Error while disabling the Component "+e);
                    }
                }
            }).start();

    }

    private void initiateDeviceProvisioning(Context context) {
        final String singleParentMode =
            CCESettings.getValue(
                context,
                Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(),
                null);
        // The provisioning broadcast is sent only when global provisioning is enabled and
        // single-parent mode is off; the service below starts in either case.
        if(DeviceProvisionSetupReceiver.isGlobalDeviceProvisioningEnabled(context)
               && !DeviceProvisionSetupReceiver.isSingleParentMode(context)) {
            Log.i(LOG_TAG, "initiateDeviceProvisioning(): sending provisioning request");
            BSUtils.sendBroadcast(context, new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
        }
        else {
            Log.i(LOG_TAG, "Single parent mode enabled");
        }
        startProxyMother(context);
    }

    private boolean isPointingToInternalCloud(final Context context) {
        final List<String> prodUrl =
            Arrays.asList("cloud-one.example", "cloud-two.example");
        final String mmApiUrl =
            CCESettings.getValue(
                context,
                Configuration.MMAPI_URL.dbName(),
                null);
        // A null URL is not in the list, so it counts as internal and provisioning is allowed.
        return !prodUrl.contains(mmApiUrl);
    }

    private void startProxyMother(final Context context) {
        final Intent service = new Intent();
        // Uses an explicit class name inside this application's package, so the start request goes
        // straight to this service.
        service.setClassName("com.motorola.ccc.devicemanagement", BlurServiceMother.class.getName());
        context.startService(service);
    }
}
