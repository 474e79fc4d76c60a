/*
 * Implements MotoAccountHelper for an account kept by an external provider and reached through
 * MotoAccountExternalApi. The provider's API version is read at construction and refreshed from
 * every result bundle, and it selects the protocol. Below 2, keys are renamed and the login is
 * confirmed by a separate query; from 2, each reply carries the login alongside the data. Writes
 * are refused or redirected on older versions, and creation, removal and change callbacks are
 * unsupported.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

class ExternalAccountHelper implements MotoAccountHelper {
    private static final String TAG = "MotAcctManagerExt";
    //-----------------------------------------------------------------------------------------------
    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
    
    //-----------------------------------------------------------------------------------------------
    private final Context mContext;
    private SystemAccountHelper mSystemAccountHelper;
    private int mApiVersion;
    
    protected ExternalAccountHelper(final Context context) {
        mContext = context;
        try {
            // Any failure here leaves version 0, which setAccountData() treats as no provider
            // available.
            mApiVersion = MotoAccountExternalApi.getApiVersion(mContext);
        } catch (Exception e) {
            mApiVersion = 0;
        }
        Log.i(TAG, "using API version: " + mApiVersion);
        
        if (DEBUG()) {
            Log.d(TAG, "initialized");
        }
    }

    @Override
    public AccountAccess whatAccountAccess() {
        return AccountAccess.External;
    }

    @Override
    public void setAccountChangeCallbacks(final AccountChangeCallbacks callbacks) {
        // account change callbacks are not supported
    }
    
    @Override
    public synchronized boolean accountExists() {
        // Asks the provider on every call instead of caching, so an empty or missing login means
        // no account.
        return !TextUtils.isEmpty(getAccountLoginLocked());
    }

    @Override
    public synchronized void checkAccount() {
    }
    
    @Override
    public synchronized MotoAccount getAccount(final MotoAccountManager accountMgr) {
        Utils.Assert.assertArgNotNull(accountMgr, "manager is null");
        
        final String login = getAccountLoginLocked();
        // Builds a new MotoAccount per call around the provider's current login, or returns null
        // if there is none.
        return TextUtils.isEmpty(login) ? null : new MotoAccount(login, accountMgr);
    }

    @Override
    public boolean createAccount(final MotoAccount.AccountData accountData) {
        throw new UnsupportedOperationException("account creation is not supported");
    }
    
    @Override
    public boolean removeAccount() {
        throw new UnsupportedOperationException("account removal is not supported");
    }
    
    @Override
    public synchronized String getAccountData(final String login, final String key) throws AccountNotFoundException {
        Utils.Assert.assertArgNotEmpty(login, "login is empty");
        
        final String data;
        // Versions 0 and 1 take this path; except when the login itself is requested, ownership is
        // confirmed with a second login query.
        if (mApiVersion < 2) {
            final String motoKey;
            // Provider token keys are renamed to the older access-token keys; a request for
            // KEY_PROVIDER_AUTH_TOKEN is sent as KEY_GOOGLE_ACCESS_TOKEN and read back under that
            // key.
            if (MotoAccount.KEY_PROVIDER_AUTH_TOKEN.equals(key)) {
                // handle Google auth token
                motoKey = MotoAccount.KEY_GOOGLE_ACCESS_TOKEN;
            } else if (MotoAccount.KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME.equals(key)) {
                // handle Google auth token expiration time
                motoKey = MotoAccount.KEY_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME;
            } else {
                // handle as-is
                motoKey = key; 
            }
            
            final Bundle results = MotoAccountExternalApi.getAccountData(mContext, motoKey);
            updateApiVersion(results);
            
            data = getStringOrNull(results, motoKey);
            
            // When the login itself is requested, the returned value is compared directly, which
            // saves a second query; a case-only difference such as "ABC" against "abc" still
            // passes.
            if (MotoAccount.KEY_LOGIN.equals(motoKey)) {
                if (!login.equalsIgnoreCase(data)) {
                    throw new AccountNotFoundException();
                }
            } else {
                if (!login.equalsIgnoreCase(getAccountLoginLocked())) {
                    throw new AccountNotFoundException();
                }
            }
        } else {
            final Bundle results = MotoAccountExternalApi.getAccountData(mContext, key);
            updateApiVersion(results);
            
            // If the reply reports a version below 2, no login is taken from it and the current
            // login is fetched instead.
            if (mApiVersion < 2) {
                Log.w(TAG, "API version unexpectedly changed");
                
                if (!login.equalsIgnoreCase(getAccountLoginLocked())) {
                    throw new AccountNotFoundException();
                }
            } else {
                // From version 2, the owning login comes back under "login" in each reply, so one
                // call both reads the data and confirms the account.
                final String resultsLogin = getStringOrNull(results, "login");
                if (!login.equalsIgnoreCase(resultsLogin)) {
                    throw new AccountNotFoundException();
                }
            }
            
            data = getStringOrNull(results, key);
        }
        
        return data;
    }

    @Override
    public synchronized void setAccountData(final String login, final String key, final String value) throws AccountNotFoundException {
        Utils.Assert.assertArgNotEmpty(login, "login is empty");
        
        // Version 0 only logs and returns, so the write is dropped without an exception.
        if (mApiVersion == 0) {
            Log.e(TAG, "external API provider is not available");
        } else if (mApiVersion < 2) {
            // Version 1 writes only unprotected keys, through the local system helper, and renames
            // just the expiration-time key; protected keys throw IllegalStateException.
            if (MotoAccount.isUnprotectedKey(key)) {
                final String motoKey;
                if (MotoAccount.KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME.equals(key)) {
                    // handle Google auth token expiration time
                    motoKey = MotoAccount.KEY_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME;
                } else {
                    // handle as-is
                    motoKey = key; 
                }
                getSystemAccountHelper().setAccountData(login, motoKey, value);
            } else {
                throw new IllegalStateException("account modification is not allowed");
            }
        } else {
            final Bundle results = MotoAccountExternalApi.setAccountData(mContext, login, key, value);
            updateApiVersion(results);
            
            // Any error other than None is reported as AccountNotFoundException.
            final MotoAccountExternalApi.ApiError error = MotoAccountExternalApi.getApiError(results);
            if (error != MotoAccountExternalApi.ApiError.None) {
                throw new AccountNotFoundException();
            }
        }
    }

    /**
     * Created on the first version-1 write and reused afterwards.
     */
    private synchronized SystemAccountHelper getSystemAccountHelper() {
        if (mSystemAccountHelper == null) {
            mSystemAccountHelper = new SystemAccountHelper(mContext);
        }
        return mSystemAccountHelper;
    }

    /**
     * Runs after every external call so the next operation picks its protocol from the latest
     * reported version; each change is logged.
     */
    private synchronized void updateApiVersion(final Bundle results) {
        final int apiVer = MotoAccountExternalApi.getApiVersion(results);
        if (mApiVersion != apiVer) {
            mApiVersion = apiVer;
            Log.i(TAG, "using API version: " + mApiVersion);
        }
    }
    
    /**
     * Called only from synchronized methods here, so the login query and version update happen
     * under this object's monitor.
     */
    private String getAccountLoginLocked() {
        final Bundle results = MotoAccountExternalApi.getAccountData(mContext, MotoAccount.KEY_LOGIN);
        updateApiVersion(results);
        
        return getStringOrNull(results, MotoAccount.KEY_LOGIN);
    }
    
    //-----------------------------------------------------------------------------------------------
    private static String getStringOrNull(final Bundle bundle, final String key) {
        return MotoAccountExternalApi.getStringOrNull(bundle, key);
    }
}
