package com.motorola.ccc.sso.accounts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.AccountAuthException.AuthError;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.util.PackageUtils;
import com.motorola.ccc.util.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide access to the single Moto account. The proxy application keeps the account in its
 * private preferences; every other application reads it through the proxy's external API and
 * cannot change it.
 */
public class MotoAccountManager {
    private static final String TAG = "MotAcctManager";

    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    private static final String NOTIFICATION_TAG = "motoid_sign_in_error";
    private static final String NOTIFICATION_CHANNEL_ID = "motoid";

    /** A Moto token has no lifetime of its own; this only serves the expiration arithmetic. */
    private static final long MOTO_AUTH_TOKEN_VALIDITY_INTERVAL = 24 * 3600 * 1000L; // 1 day

    /**
     * Callbacks run on the thread that made the change, which is not always the main thread.
     */
    public interface AccountChangeListener {
        void onAccountCreated(String login);

        void onAccountRemoved(String login);

        void onAppAccountRemoved(String login);

        void onAccountAuthChanged(String login, boolean authenticated);
    }

    private static MotoAccountManager sInstance;

    private final Context mContext;
    private final MotoAccountHelper mHelper;
    private final List<AccountChangeListener> mListeners = new CopyOnWriteArrayList<AccountChangeListener>();
    private final ProviderAuthenticator mMotorolaAuthenticator = new MotorolaAuthenticator();

    public static synchronized MotoAccountManager get(Context context) {
        if (sInstance == null) {
            sInstance = new MotoAccountManager(context.getApplicationContext());
            // Checked once the instance is set, so a removal during the check reports through it.
            sInstance.mHelper.checkAccount();
        }
        return sInstance;
    }

    private MotoAccountManager(Context context) {
        mContext = context;
        mHelper = CCEUtils.amIProxyApp(context) ?
                new PrivateAccountHelper(context) :
                new ExternalAccountHelper(context);
        mHelper.setAccountChangeCallbacks(new MotoAccountHelper.AccountChangeCallbacks() {
            @Override
            public void onAccountCreated(String login) {
                notifyAccountCreated(login);
            }

            @Override
            public void onAccountRemoved(String login) {
                notifyAccountRemoved(login);
            }
        });
    }

    /** Returns the account of the device, or null when there is none. */
    public MotoAccount getAccount() {
        return mHelper.getAccount(this);
    }

    /** False where the account belongs to the proxy application. */
    public boolean canModifyAccount() {
        return mHelper.whatAccountAccess() != MotoAccountHelper.AccountAccess.External;
    }

    /**
     * Makes sure the account holds a valid Moto token, renewing the provider token on the way.
     * Where the user has to sign in again, a notification leads to the sign-in screen. Not for
     * the main thread.
     */
    public void validateAccountAuthenticated() throws AccountNotFoundException, AccountAuthException {
        Utils.Assert.assertNotMainThread();

        final MotoAccount account = getAccount();
        if (account == null) {
            throw new AccountNotFoundException();
        }
        final String login = account.getLogin();
        final Provider provider = account.getProvider();
        final ProviderAuthenticator authenticator = getProviderAuthenticator(provider);
        try {
            if (provider != Provider.Motorola && !account.isCachedProviderAuthTokenValid()) {
                final String token;
                try {
                    token = authenticator.getAuthToken(login, account.getCachedProviderAuthToken());
                } catch (AccountNotFoundException e) {
                    // the provider account is gone, not the Moto account
                    throw new AccountAuthException(AuthError.ProviderAccountNotFound);
                }
                account.setCachedProviderAuthToken(token);
            }

            if (account.isCachedMotoAuthTokenValid()) {
                return;
            }
            if (provider == Provider.Motorola) {
                throw new AccountAuthException(AuthError.UserInteractionNeeded);
            }
            // The provider token signs in again; the account takes the new Moto token when the
            // response comes, which is announced by ACCOUNT_LOGIN_CHANGED.
            new UserAuthClient(mContext).loginUser(login, account.getCachedProviderAuthToken(), provider);
            throw new AccountAuthException("moto auth token is not valid, sign-in requested");
        } catch (AccountAuthException e) {
            if (e.getError() == AuthError.UserInteractionNeeded) {
                showSignInErrorNotification(authenticator.newAccountAuthIntent(login));
            }
            Log.w(TAG, "account " + StringUtils.obfuscate(login) + " is not authenticated: " + e.getMessage());
            throw e;
        }
    }

    /** Intent of the screen that creates an account. */
    public Intent newCreateAccountIntent(String login, Provider provider, boolean hideUpButton) {
        final Intent intent = new Intent();
        intent.setClassName(mContext, "com.motorola.ccc.sso.ui.MultiProviderLoginActivity");
        intent.putExtra("login", login);
        intent.putExtra("provider", (provider != null) ? provider.toString() : null);
        intent.putExtra("hideUpButton", hideUpButton);
        return intent;
    }

    /** Intent of the account settings screen. */
    public Intent newAccountSettingsIntent() {
        final Intent intent = new Intent();
        intent.setClassName(mContext, "com.motorola.ccc.sso.ui.MainSettingsActivity");
        return intent;
    }

    public boolean isProviderSupported(Provider provider) {
        final String providers = mContext.getString(R.string.motoid_supported_providers);
        return Utils.Convert.providersToSet(providers).contains(provider)
                && getProviderAuthenticator(provider).isSupported();
    }

    public void addAccountChangeListener(AccountChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeAccountChangeListener(AccountChangeListener listener) {
        mListeners.remove(listener);
    }

    /** Called when the application forgets the account it worked with. */
    public void onAppAccountRemoved(String login) {
        for (final AccountChangeListener listener : mListeners) {
            listener.onAppAccountRemoved(login);
        }
    }

    /**
     * Signs the account out on the server, then removes it. The removal service retries in the
     * background; both of its components stay disabled until they are needed.
     */
    public void requestAccountRemovalWithLogout() {
        Log.i(TAG, "account removal requested");
        PackageUtils.setComponentEnabled(mContext,
                new ComponentName(mContext, "com.motorola.ccc.sso.app.AccountRemovalReceiver"), true);
        PackageUtils.setComponentEnabled(mContext,
                new ComponentName(mContext, "com.motorola.ccc.sso.app.AccountRemovalService"), true);
        BSUtils.sendBroadcast(mContext, new Intent("com.motorola.ccc.sso.action.REMOVE_ACCOUNT"));
    }

    /** Stores a provider token for the account after a sign-in. */
    public void updateProviderAuthToken(MotoAccount account, String authToken) throws AccountNotFoundException {
        account.setCachedProviderAuthToken(authToken);
    }

    //-----------------------------------------------------------------------------------------------
    String getAccountData(String login, String key) throws AccountNotFoundException {
        return mHelper.getAccountData(login, key);
    }

    /**
     * A change of the token, its expired flag or the verification status can change whether the
     * account is authenticated; that change is announced.
     */
    synchronized void setAccountData(String login, String key, String value) throws AccountNotFoundException {
        final boolean wasAuthenticated = isAuthenticated(login);
        mHelper.setAccountData(login, key, value);
        final boolean authenticated = isAuthenticated(login);
        if (authenticated != wasAuthenticated) {
            notifyAccountAuthChanged(login, authenticated);
        }
    }

    ProviderAuthenticator getProviderAuthenticator(Provider provider) {
        return Provider.Google.equals(provider) ? GoogleAuthenticator.get(mContext) : mMotorolaAuthenticator;
    }

    boolean createAccount(MotoAccount.AccountData accountData) {
        return mHelper.createAccount(accountData);
    }

    boolean removeAccount() {
        return mHelper.removeAccount();
    }

    //-----------------------------------------------------------------------------------------------
    private boolean isAuthenticated(String login) {
        final MotoAccount account = new MotoAccount(login, this);
        try {
            return account.isVerified() && account.isCachedMotoAuthTokenValid();
        } catch (AccountNotFoundException e) {
            return false;
        }
    }

    private void notifyAccountCreated(String login) {
        BSUtils.sendBroadcast(mContext,
                new Intent("com.motorola.ccc.sso.action.ACCOUNT_ADDED").putExtra("login", login), PERMISSION);
        for (final AccountChangeListener listener : mListeners) {
            listener.onAccountCreated(login);
        }
        if (isAuthenticated(login)) {
            notifyAccountAuthChanged(login, true);
        }
    }

    private void notifyAccountRemoved(String login) {
        cancelSignInErrorNotification();
        BSUtils.sendBroadcast(mContext,
                new Intent("com.motorola.ccc.sso.action.ACCOUNT_REMOVED").putExtra("login", login), PERMISSION);
        for (final AccountChangeListener listener : mListeners) {
            listener.onAccountRemoved(login);
        }
    }

    private void notifyAccountAuthChanged(String login, boolean authenticated) {
        Log.i(TAG, "account " + StringUtils.obfuscate(login) + " authenticated: " + authenticated);
        if (authenticated) {
            cancelSignInErrorNotification();
        }
        final Intent intent = new Intent("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED");
        intent.putExtra("login", login);
        intent.putExtra("authenticated", authenticated);
        BSUtils.sendBroadcast(mContext, intent, PERMISSION);
        for (final AccountChangeListener listener : mListeners) {
            listener.onAccountAuthChanged(login, authenticated);
        }
    }

    private void showSignInErrorNotification(Intent contentIntent) {
        final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    mContext.getString(R.string.motoid_account_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentTitle(mContext.getString(R.string.motoid_sign_in_error_notification_title))
                .setContentText(mContext.getString(R.string.motoid_sign_in_error_notification_text))
                .setSmallIcon(R.drawable.motoid_ic_notification)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        nm.notify(NOTIFICATION_TAG, 0, builder.build());
    }

    private void cancelSignInErrorNotification() {
        final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_TAG, 0);
    }

    /**
     * The Moto ID itself as a provider. Its token comes only from a sign-in with the password, so
     * renewing it needs the user.
     */
    private class MotorolaAuthenticator implements ProviderAuthenticator {
        @Override
        public Intent newAccountLoginIntent(String login) {
            final Intent intent = new Intent();
            intent.setClassName(mContext, "com.motorola.ccc.sso.ui.MultiProviderLoginActivity");
            intent.putExtra("login", login);
            return intent;
        }

        @Override
        public Intent newAccountAuthIntent(String login) {
            final Intent intent = new Intent();
            intent.setClassName(mContext, "com.motorola.ccc.sso.ui.motorola.ConfirmPasswordActivity");
            intent.putExtra("login", login);
            return intent;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public boolean accountExists(String login) {
            final MotoAccount account = getAccount();
            try {
                return account != null && login != null && login.equalsIgnoreCase(account.getLogin());
            } catch (AccountNotFoundException e) {
                return false;
            }
        }

        @Override
        public long getAuthTokenValidityInterval() {
            return MOTO_AUTH_TOKEN_VALIDITY_INTERVAL;
        }

        @Override
        public String getAuthToken(String account, String oldToken)
                throws AccountNotFoundException, AccountAuthException {
            final MotoAccount motoAccount = new MotoAccount(account, MotoAccountManager.this);
            final String token = motoAccount.getCachedMotoAuthToken();
            if (!motoAccount.isCachedMotoAuthTokenValid() || TextUtils.equals(token, oldToken)) {
                throw new AccountAuthException(AuthError.UserInteractionNeeded);
            }
            return token;
        }
    }
}
