/*
 * Broadcast receiver that reacts to account added, updated and removed events and to the
 * services-started broadcast. It does nothing when BSUtils.isCCEIndigo returns true. On added,
 * updated or services-started, it turns on GoogleAccountWatcherService when the current account's
 * provider is GOOGLE. On removal, it clears every stored preference.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

public class AccountUpdateReceiver extends BroadcastReceiver implements IMotorolaAccountSetup {

    private static final String TAG = "MotAcct.AccountUpdate";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check comes first, so in that mode not even the action is logged.
        if (BSUtils.isCCEIndigo(context)) {
            return;
        }
        String action = intent.getAction();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "got " + action);
        }
        if ("com.motorola.ccc.sso.action.ACCOUNT_ADDED".equals(action)
                || "com.motorola.ccc.sso.action.ACCOUNT_UPDATED".equals(action)
                || "com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            AccountManager am = AccountManager.get(context);
            // A missing account leaves the watcher state untouched, and this receiver never
            // disables the watcher.
            Account account = MotorolaAccountUtility.Utils.getAccount(am);
            // check for google account
            if (account != null
                    && MotorolaAccountUtility.Utils.getAccountProvider(am, account)
                            == MotorolaAccountUtility.Utils.Provider.GOOGLE) {
                // watch google status
                GoogleAccountWatcherService.setEnabled(context, true);
            }
        } else if ("com.motorola.ccc.sso.action.ACCOUNT_REMOVED".equals(action)) {
            // cleanup all the data
            MotorolaAccountUtility.Prefs.clearAll(context);
        }
    }
}
