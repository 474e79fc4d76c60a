/*
 * Exposes the authenticator for the Moto account type to the system AccountManager. The service
 * builds one Authenticator in onCreate and hands out its binder only to authenticator binds.
 * addAccount answers with an intent for the creation screen that carries the AccountManager
 * response; every other authenticator operation throws UnsupportedOperationException. isEnabled
 * lets callers read the component's state, falling back to the manifest when no setting has been
 * made.
 */
package com.motorola.ccc.sso.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.motorola.ccc.sso.accounts.MotoAccountManager;

/**
 * Authenticator of the Moto account type in the system AccountManager. Adding an account there
 * opens the account creation screen. While this service is enabled, an account kept by the system
 * is taken over into the private store once.
 */
public class GAMSMotoIdService extends Service {

    /**
     * Built in onCreate, so it exists before any bind is answered.
     */
    private Authenticator mAuthenticator;

    /**
     * True when the component is enabled, by its setting or, with the default setting, by the
     * manifest.
     */
    public static boolean isEnabled(Context context) {
        final PackageManager pm = context.getPackageManager();
        final ComponentName component = new ComponentName(context, GAMSMotoIdService.class);
        // An explicit enabled setting means true; every disabled state falls to default and gives
        // false.
        switch (pm.getComponentEnabledSetting(component)) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                try {
                    // MATCH_DISABLED_COMPONENTS lets the lookup succeed even when the service is
                    // off in the manifest, so info.enabled reports the manifest's own value.
                    final ComponentInfo info = pm.getServiceInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
                    return info.enabled;
                } catch (PackageManager.NameNotFoundException e) {
                    // A component the package manager cannot find counts as disabled.
                    return false;
                }
            default:
                return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the AccountManager's authenticator bind gets the binder; any other bind gets null.
        return AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()) ?
                mAuthenticator.getIBinder() : null;
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            final Intent intent = MotoAccountManager.get(mContext).newCreateAccountIntent(null, null, false);
            // The AccountManager response travels with the intent, so the started screen can
            // report the outcome of the add back through it.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle result = new Bundle();
            // A result holding KEY_INTENT asks AccountManager to launch that screen rather than
            // finish the add at once.
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // This and every operation below throws UnsupportedOperationException instead of
            // returning a result bundle.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
