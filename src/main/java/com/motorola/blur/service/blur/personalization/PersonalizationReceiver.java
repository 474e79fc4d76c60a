/*
 * Forwards every broadcast it gets to PersonalizationService by pinning the intent to that class
 * and starting the service. A provisioning-response broadcast is forwarded only when its error
 * extra says provisioning succeeded, and it is then replaced by an initiate intent, so the service
 * never sees the raw provisioning result.
 */
package com.motorola.blur.service.blur.personalization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.blur.Log;

public class PersonalizationReceiver extends BroadcastReceiver {
    private static final String TAG = PersonalizationService.TAG;
    private static final String PROVISIONING_KEY_ERROR = "com.motorola.blur.service.blur.deviceprovisioning.error";
    private static final String PROVISIONING_ERROR_OK = "ERROR_OK";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")) {
            String error = intent.getStringExtra(PROVISIONING_KEY_ERROR);
            // The constant is the receiver of equals, so a missing error extra (null) is also
            // treated as a failed provisioning and dropped.
            if (!PROVISIONING_ERROR_OK.equals(error)) {
                return; // do nothing, provisioning failed
            }
            Log.d(TAG, "provisioning status: " + error);
            // initiate personalization once provisioning successfully ended
            intent = new Intent(PersonalizationService.ACTION_P13N_INITIATE);
        }
        intent.setClass(context, PersonalizationService.class);
        context.startService(intent);
    }

}
