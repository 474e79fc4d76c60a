/*
 * Watches the device accounts while the Moto account is signed in through Google, and requests
 * removal with logout once the Google account with the Moto account's e-mail is gone. setEnabled
 * switches the component and starts or stops the service together. onCreate registers the
 * AccountManager listener and onDestroy removes it, so the listener lives exactly as long as the
 * service. The service disables itself as soon as there is nothing left to watch or the removal
 * has been requested.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.util.PackageUtils;

/**
 * Runs while the account signs in with Google: once that Google account leaves the device, the
 * account is signed out and removed.
 */
public class GoogleAccountWatcherService extends Service implements OnAccountsUpdateListener {

    private static final String TAG = "MotAcct.GoogleWatcher";

    public static void setEnabled(Context context, boolean enable) {
        // The component is enabled before startService, because a disabled component cannot be
        // started; disabling also stops a running instance.
        PackageUtils.setComponentEnabled(context,
                new ComponentName(context, GoogleAccountWatcherService.class), enable);
        Intent intent = new Intent(context, GoogleAccountWatcherService.class);
        if (enable) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // true: checks the accounts as they are now, then at every change
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY brings the service back after it is killed, so watching resumes through
        // onCreate; all the work is in the listener.
        return START_STICKY;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        AccountManager am = AccountManager.get(this);
        Account account = MotorolaAccountUtility.Utils.getAccount(am);
        // With no Moto account, or one from a provider other than Google, there is nothing to
        // watch, so the service turns itself off.
        if (account == null || MotorolaAccountUtility.Utils.getAccountProvider(am, account)
                != MotorolaAccountUtility.Utils.Provider.GOOGLE) {
            setEnabled(this, false);
        } else if (MotorolaAccountUtility.Utils.getGoogleAccount(am,
                MotorolaAccountUtility.Utils.getAccountEmail(am, account)) == null) {
            Log.i(TAG, "google account removed");
            // The removal request comes before the service disables itself, so a later account
            // change cannot request it a second time.
            MotoAccountManager.get(this).requestAccountRemovalWithLogout();
            setEnabled(this, false);
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
