package com.motorola.blur.service.blur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's start: starts BlurServiceMother at boot and on START_BLUR_SERVICES, and hands it the
 * requests only its onStartCommand handles.
 */
public class StartupReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "StartupReceiver";
    private static final String CCE_EXTERNAL_WS_REQUEST_ACTION =
            "com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION";
    private static final String USER_AUTH_SERVICE_REQUEST =
            "com.motorola.ccc.sso.action.USER_AUTH_SERVICE_REQUEST";

    /** Whether BlurServiceMother has been created in this process. */
    public static boolean isServiceRunning(Context context) {
        try {
            BlurServiceMother.getInstance();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "onReceive(): " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Actions.START_BLUR_SERVICES.equals(action)) {
            context.startService(new Intent(context, BlurServiceMother.class));
        } else if (CCE_EXTERNAL_WS_REQUEST_ACTION.equals(action) || USER_AUTH_SERVICE_REQUEST.equals(action)) {
            // the same action and extras, addressed to the service
            context.startService(new Intent(intent).setClass(context, BlurServiceMother.class));
        }
    }
}
