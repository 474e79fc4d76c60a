/*
 * Holds the application's single active account as static state and forwards account and token
 * queries to it. init() must run first to capture the application context. set() or restore() then
 * supplies the account, and the login is persisted in preferences so restore() can reattach it by
 * matching the account manager's current account. Accessors turn a missing context or account into
 * null, false, 0 or Unknown instead of throwing, and most treat an account reported not found by
 * clearing the stored login and notifying the manager. The token getters instead throw
 * AccountAuthException with AppAccountNotFound.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.util.StringUtils;

public final class AppMotoAccount {
    private static final String TAG = "AppMotAcct";
    /**
     * Preference key for the persisted login: written by init() with a login and by set(), read by
     * restore() and handleAccountNotFound(), and removed by reset() and handleAccountNotFound().
     */
    private static final String KEY_APP_LOGIN = "app:login";
    //-----------------------------------------------------------------------------------------------
    public static class NotInitializedException extends RuntimeException {
        private NotInitializedException (final String message) {
            super(message);
        }
    }
    //-----------------------------------------------------------------------------------------------
    private static Context sContext;
    /**
     * Account in use; null until set() or a successful restore(), and cleared again by reset() or
     * handleAccountNotFound().
     */
    private static MotoAccount sAccount;

    //-----------------------------------------------------------------------------------------------
    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    //-----------------------------------------------------------------------------------------------
    private AppMotoAccount() {
    }

    private static void assertInitialized() throws NotInitializedException {
        if (sContext == null) {
            throw new NotInitializedException("init() must be called before using this method");
        }
    }

    /**
     * Every public accessor goes through here, so a missing context and a missing account both
     * surface as NotInitializedException, which each accessor maps to its fallback.
     */
    private static synchronized MotoAccount getAccount() throws NotInitializedException {
        assertInitialized();
        if (sAccount == null) {
            throw new NotInitializedException("account is null");
        }
        return sAccount;
    }

    //-----------------------------------------------------------------------------------------------
    public static synchronized void init(final Context context) {
        init(context, null);
    }

    public static synchronized void init(final Context context, final String login) {
        // Keeps the application context rather than the one passed; a null context stays null and
        // is rejected by the assertion below.
        final Context appContext = (context != null) ? context.getApplicationContext(): null;
        
        Utils.Assert.assertArgNotNull(appContext, "app context is null");
        sContext = appContext;
        
        // A null or empty login leaves any previously stored login untouched, so init(context)
        // alone keeps what restore() will look for.
        if (!TextUtils.isEmpty(login)) {
            Utils.Prefs.setValue(sContext, KEY_APP_LOGIN, login);
            
            if (DEBUG()) {
                Log.d(TAG, "login changed: " + StringUtils.obfuscate(login));
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    public static synchronized void set(final MotoAccount account) throws NotInitializedException {
        assertInitialized();
        
        Utils.Assert.assertArgNotNull(account, "account is null");
        
        sAccount = account;
        // Persisting the login lets a later restore() match it against the account manager's
        // current account.
        Utils.Prefs.setValue(sContext, KEY_APP_LOGIN, sAccount.login);
        
        if (DEBUG()) {
            Log.d(TAG, "stored: " + StringUtils.obfuscate(sAccount.login));
        }
    }

    public static synchronized boolean restore() throws NotInitializedException {
        assertInitialized();
        
        boolean res = false;
        // Matching is case-insensitive, so stored "ABC" restores an account whose login is "abc";
        // any other account, or none, counts as not found.
        final String login = Utils.Prefs.getValue(sContext, KEY_APP_LOGIN, null);
        if (TextUtils.isEmpty(login)) {
            if (DEBUG()) {
                Log.d(TAG, "not stored");
            }
        } else {
            final MotoAccount account = MotoAccountManager.get(sContext).getAccount();
            if ((account != null) && (login.equalsIgnoreCase(account.login))) {
                sAccount = account;
                Log.i(TAG, "restored: " + StringUtils.obfuscate(sAccount.login));
                res = true;
            } else {
                // Clears the stored login and notifies the manager, so restore() returns false and
                // no account is left in use.
                handleAccountNotFound();
            }
        }
        
        return res;
    }

    public static synchronized void reset() throws NotInitializedException {
        assertInitialized();
        
        // Unlike handleAccountNotFound(), this drops the login without notifying the account
        // manager.
        sAccount = null;
        Utils.Prefs.removeValue(sContext, KEY_APP_LOGIN);
        
        if (DEBUG()) {
            Log.d(TAG, "cleared");
        }
    }

    //-----------------------------------------------------------------------------------------------
    private static synchronized void handleAccountNotFound() {
        // Every caller has already passed the initialization check, and the context is never set
        // back to null.
        if (sContext == null) {
            throw new IllegalStateException("context must not be null");
        }
        
        sAccount = null;
        
        final String login = Utils.Prefs.getValue(sContext, KEY_APP_LOGIN, null);
        // The manager is notified only when a login was actually stored, so repeated not-found
        // reports notify it once until a login is stored again.
        if (!TextUtils.isEmpty(login)) {
            Utils.Prefs.removeValue(sContext, KEY_APP_LOGIN);
            Log.i(TAG, "removed: " + StringUtils.obfuscate(login));
            
            MotoAccountManager.get(sContext).onAppAccountRemoved(login);
        }
    }

    public static boolean exists() {
        try {
            final MotoAccount account = getAccount();
            // An account that no longer exists goes through the same not-found path as the
            // accessors below, clearing state and returning false.
            if (!account.exists()) {
                throw new AccountNotFoundException();
            }
            return true;
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------------
    // account primary
    public static MotoAccount.Provider getProvider() {
        try {
            final MotoAccount account = getAccount();
            return account.getProvider();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return null;
    }

    public static String getLogin() {
        try {
            final MotoAccount account = getAccount();
            return account.getLogin();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return null;
    }

    /**
     * A missing context or account yields LoginFormat.Unknown rather than null.
     */
    public static MotoAccount.LoginFormat getLoginFormat() {
        try {
            final MotoAccount account = getAccount();
            return account.getLoginFormat();
        } catch (NotInitializedException e) {
            return MotoAccount.LoginFormat.Unknown;
        }
    }
    
    public static String getUserId() {
        try {
            final MotoAccount account = getAccount();
            return account.getUserId();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return null;
    }

    public static String getUserName() {
        try {
            final MotoAccount account = getAccount();
            return account.getUserName();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return null;
    }

    // account auth
    public static void invalidateMotoAuthToken() {
        try {
            final MotoAccount account = getAccount();
            account.invalidateMotoAuthToken();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
    }

    /**
     * Whether the context is missing, no account is set, or the account is reported missing, every
     * such path ends in AccountAuthException with AppAccountNotFound.
     */
    public static String getMotoAuthToken() throws AccountAuthException {
        try {
            final MotoAccount account = getAccount();
            return account.getMotoAuthToken();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        throw new AccountAuthException(AccountAuthException.AuthError.AppAccountNotFound);
    }

    public static String getCachedMotoAuthToken() {
        try {
            final MotoAccount account = getAccount();
            return account.getCachedMotoAuthToken();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return null;
    }

    /**
     * Reflects isCachedMotoAuthTokenValid(); a missing context or account reads as invalid.
     */
    public static boolean isMotoAuthTokenValid() {
        try {
            final MotoAccount account = getAccount();
            return account.isCachedMotoAuthTokenValid();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return false;
    }

    // provider auth
    public static void invalidateProviderAuthToken() {
        try {
            final MotoAccount account = getAccount();
            account.invalidateProviderAuthToken();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
    }

    /**
     * Mirrors getMotoAuthToken(): any failure to reach the account becomes AccountAuthException
     * with AppAccountNotFound.
     */
    public static String getProviderAuthToken() throws AccountAuthException {
        try {
            final MotoAccount account = getAccount();
            return account.getProviderAuthToken();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        throw new AccountAuthException(AccountAuthException.AuthError.AppAccountNotFound);
    }

    public static String getCachedProviderAuthToken() {
        try {
            final MotoAccount account = getAccount();
            return account.getCachedProviderAuthToken();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return null;
    }

    public static boolean isProviderAuthTokenValid() {
        try {
            final MotoAccount account = getAccount();
            return account.isCachedProviderAuthTokenValid();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return false;
    }

    // parameters
    public static boolean isVerified() {
        try {
            final MotoAccount account = getAccount();
            return account.isVerified();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return false;
    }

    // version
    public static int getVersion() {
        try {
            final MotoAccount account = getAccount();
            return account.getVersion();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
        }
        return 0;
    }
}
