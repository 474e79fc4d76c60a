/*
 * Background service that keeps retrying a logout request until the account is removed, giving up
 * after five requests. activate enables the receiver and service components and broadcasts the
 * start action. handleIntent updates the activated, request-sent and try-count preferences for
 * each action, then calls either removeAccount or onComplete. onComplete clears those preferences
 * and disables both components, so nothing runs again until activate is called.
 */
package com.motorola.ccc.sso.app;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class AccountRemovalService extends MotorolaAccountService {

    private static final String TAG = "MotAcct.AccountRemoval";

    /**
     * Upper bound on logout requests: with the stored count at 5, the next attempt computes 6 and
     * stops.
     */
    private static final int MAX_TRY_COUNT = 5;
    private static final String KEY_ACTIVATED = "removal:activated";
    private static final String KEY_REQUEST_SENT = "removal:requestSent";
    private static final String KEY_TRY_COUNT = "removal:tryCount";

    protected static void activate(Context context) {
        setEnabled(context, true);
        BSUtils.sendBroadcast(context, new Intent("com.motorola.ccc.sso.action.REMOVE_ACCOUNT"));
    }

    private static void setEnabled(Context context, boolean enable) {
        setEnabled(context, AccountRemovalReceiver.class, enable);
        setEnabled(context, AccountRemovalService.class, enable);
    }

    public AccountRemovalService() {
        super(AccountRemovalService.class.getSimpleName());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "got " + action);
        }
        if ("com.motorola.ccc.sso.action.REMOVE_ACCOUNT".equals(action)) {
            // A fresh removal request wipes any earlier counters before marking the removal
            // active.
            resetState();
            MotorolaAccountUtility.Prefs.setValue(this, KEY_ACTIVATED, true);
        } else if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            // Clearing the flag after services start lets removeAccount send again, instead of
            // waiting for a response to a request made before the start.
            MotorolaAccountUtility.Prefs.setValue(this, KEY_REQUEST_SENT, false);
        } else if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            boolean connected = intent.getBooleanExtra(
                    "com.motorola.blur.service.blur.pm.connectivity", false);
            // A lost connection ends handling here; a connected event falls through to another
            // attempt.
            if (!connected) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "no connection, postpone");
                }
                return;
            }
        } else if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {
            // Any response clears the pending flag. A failure code is only logged and falls
            // through, so the next attempt is counted against the try limit.
            MotorolaAccountUtility.Prefs.setValue(this, KEY_REQUEST_SENT, false);
            UserLogoutWS.Response resp = new UserLogoutWS.Response(intent);
            int statusCode = resp.getStatusCode();
            if (statusCode == 0) {
                // nothing more has to be done
                onComplete();
                return;
            } else {
                Log.e(TAG, "error code: " + statusCode);
            }
        }
        // in most cases we go here (except ignored actions)
        if (MotorolaAccountUtility.Utils.accountExists(AccountManager.get(this))
                && MotorolaAccountUtility.Prefs.getValue(this, KEY_ACTIVATED, false)) {
            // Another attempt starts only when the account still exists and removal is active;
            // otherwise onComplete switches the components off.
            removeAccount();
        } else {
            onComplete();
        }
    }

    private void removeAccount() {
        if (!MotorolaAccountUtility.Utils.isNetworkConnected(this)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "no connection, postpone");
            }
            return;
        }
        if (MotorolaAccountUtility.Prefs.getValue(this, KEY_REQUEST_SENT, false)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "still waiting for response");
            }
            // wait for response before next try
            return;
        }
        // The counter and pending flag are written only after logoutUser is called. For example, a
        // stored count of 2 makes this try 3, which is still within the limit.
        int tryCount = MotorolaAccountUtility.Prefs.getValue(this, KEY_TRY_COUNT, 0) + 1;
        if (tryCount > MAX_TRY_COUNT) {
            Log.e(TAG, "max number of retries exceeded");
            onComplete();
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "request remove account");
            }
            IUserAccountSetupWSClient accountWSClient = UserAccountSetupWSClientFactory
                    .getClient(this);
            accountWSClient.logoutUser();
            MotorolaAccountUtility.Prefs.setValue(this, KEY_TRY_COUNT, tryCount);
            MotorolaAccountUtility.Prefs.setValue(this, KEY_REQUEST_SENT, true);
        }
    }

    private void resetState() {
        MotorolaAccountUtility.Prefs.removeValue(this, KEY_ACTIVATED);
        MotorolaAccountUtility.Prefs.removeValue(this, KEY_TRY_COUNT);
        MotorolaAccountUtility.Prefs.removeValue(this, KEY_REQUEST_SENT);
    }

    private void onComplete() {
        resetState();
        setEnabled(this, false);
    }
}
