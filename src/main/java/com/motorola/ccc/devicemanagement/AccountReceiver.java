/*
 * Handles account broadcasts, but only after DeviceAdminSetup.isCompleted() returns true. A
 * removed or added account switches between showing and cancelling the add-account notification,
 * and either one clears any pending MotoID verification and cancels the resume-setup notification.
 * A login change is compared with the pending MotoID login. A matching, authenticated login
 * completes the verification, and any other login drops it.
 */
package com.motorola.ccc.devicemanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.devicemanagement.setup.DeviceAdminSetup;

public class AccountReceiver extends BroadcastReceiver {

    private static final String TAG = DMLoggerTag.TAG + ".AcctReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setup completes are dropped, not deferred, so a later
        // completion does not replay them.
        if (!DeviceAdminSetup.isCompleted()) {
            // don't bother to process
            return;
        }

        String action = intent.getAction();
        Log.d(TAG, "received " + action);

        if ("com.motorola.ccc.sso.action.ACCOUNT_REMOVED".equals(action)) {
            DeviceAdminSetup.showAddAccountNotification(context);
            resetPendingState();
            DeviceAdminSetup.cancelResumeSetupNotification(context);

        } else if ("com.motorola.ccc.sso.action.ACCOUNT_ADDED".equals(action)) {
            DeviceAdminSetup.cancelAddAccountNotification(context);
            resetPendingState();
            DeviceAdminSetup.cancelResumeSetupNotification(context);

        } else if ("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED".equals(action)) {
            String pendingLogin = DeviceAdminSetup.getMotoIDPendingVerification();
            // A null or empty pending login means nothing is awaiting verification, so a login
            // change is ignored entirely.
            if (!TextUtils.isEmpty(pendingLogin)) {
                String login = intent.getStringExtra("login");
                boolean verified = intent.getBooleanExtra("authenticated", false);
                // The match ignores case, so "User@x" matches "user@x". A missing "login" extra is
                // null, which never matches and falls through to clearing the pending state.
                if (pendingLogin.equalsIgnoreCase(login)) {
                    // A matching but unauthenticated login, including one with no "authenticated"
                    // extra, keeps the pending value so a later authenticated broadcast can still
                    // finish it.
                    if (verified) {
                        resetPendingState();
                        DeviceAdminSetup.sendWelcomeEmail(context);
                        DeviceAdminSetup.showResumeSetupNotification(context);
                    }
                } else {
                    resetPendingState();
                }
            }
        }
    }

    private void resetPendingState() {
        // Clears only when something is pending, which avoids a needless preference write.
        if (DeviceAdminSetup.hasMotoIDPendingVerification()) {
            DeviceAdminSetup.setMotoIDPendingVerification(null);
        }
    }
}
