/*
 * Keeps a single account as string values in shared preferences, one entry per MotoAccount key,
 * and reports itself as the private access mode. checkAccount is the maintenance path. While a
 * persistent flag is unset, it copies an account from SystemAccountHelper into an empty slot. It
 * then upgrades an older stored version, or removes the account when the upgrade fails or the data
 * is invalid. Public methods are synchronized on the helper, and the private ...Locked methods are
 * called with that monitor held. Creating or removing an account notifies the registered callbacks
 * with the login.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.sso.service.GAMSMotoIdService;
import com.motorola.ccc.util.StringUtils;

class PrivateAccountHelper implements MotoAccountHelper {

    private static final String TAG = "MotAcctManagerPriv";

    private final Context mContext;

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private static final String KEY_ACCOUNT_MIGRATED = "account:migrated";
    /**
     * Persistent flag; once it is true, checkAccount never attempts migration again.
     */
    private Utils.PermanentBoolean mIsAccountMigrated;

    /**
     * May be null, in which case creation and removal happen without any notification.
     */
    private MotoAccountHelper.AccountChangeCallbacks mCallback;

    protected PrivateAccountHelper(Context context) {
        mContext = context;
        mIsAccountMigrated = new Utils.PermanentBoolean(mContext, KEY_ACCOUNT_MIGRATED, false);

        if (DEBUG()) {
            Log.d(TAG, "initialized");
        }
    }

    @Override
    public MotoAccountHelper.AccountAccess whatAccountAccess() {
        return MotoAccountHelper.AccountAccess.Private;
    }

    @Override
    public void setAccountChangeCallbacks(MotoAccountHelper.AccountChangeCallbacks callback) {
        mCallback = callback;
    }

    @Override
    public synchronized boolean accountExists() {
        // An account exists exactly when a non-empty login is stored; other keys are not checked.
        return !TextUtils.isEmpty(getAccountLoginLocked());
    }

    @Override
    public synchronized void checkAccount() {
        if (shouldMigrateAccount()) {
            migrateAccountLocked();
        }

        // Runs after migration, so a freshly migrated account is upgraded and validated in the
        // same call.
        if (accountExists()) {
            final int accountVersion = getAccountVersionLocked();

            if (DEBUG()) {
                Log.d(TAG, "current account version: " + accountVersion);
            }

            final int upgradeAccountVersion = MotoAccount.CURRENT_VERSION;

            // Example: version 1 with a target of 2 upgrades and falls to the else branch, so the
            // upgraded data is still validated. A stored version below 1 fails the upgrade's range
            // check, and the account is removed.
            if (accountVersion < upgradeAccountVersion
                    && !upgradeAccountLocked(accountVersion, upgradeAccountVersion)) {
                Log.e(TAG, "account upgrade failed, initiate removal");
                removeAccount();
            } else {
                final MotoAccount.AccountData accountData = getAllAccountData();
                if (accountData.isInvalid()) {
                    Log.e(TAG, "account is corrupted, initiate removal");
                    removeAccount();
                }
            }
        }
    }

    @Override
    public synchronized MotoAccount getAccount(MotoAccountManager manager) {
        Utils.Assert.assertArgNotNull(manager, "manager is null");

        final String login = getAccountLoginLocked();

        // Builds a new MotoAccount wrapper on each call; null when no login is stored.
        return (TextUtils.isEmpty(login)) ? null : new MotoAccount(login, manager);
    }

    @Override
    public synchronized boolean createAccount(MotoAccount.AccountData accountData) {
        if (accountExists()) {
            throw new IllegalStateException("account already exists, only single account supported");
        }

        final String login = accountData.getLogin();
        Utils.Assert.assertNotEmpty(login, "login is empty");

        createAccountLocked(accountData);
        Log.i(TAG, "account created: " + StringUtils.obfuscate(login));

        if (mCallback != null) {
            mCallback.onAccountCreated(login);
        }

        return true;
    }

    @Override
    public synchronized boolean removeAccount() {
        final String login = getAccountLoginLocked();

        // Keys are cleared even when no login is stored, which also wipes leftovers without a
        // login. The method always returns true.
        removeAccountLocked();

        if (TextUtils.isEmpty(login)) {
            Log.i(TAG, "no account found to remove");
        } else {
            Log.i(TAG, "account removed: " + StringUtils.obfuscate(login));
            if (mCallback != null) {
                mCallback.onAccountRemoved(login);
            }
        }

        return true;
    }

    private synchronized MotoAccount.AccountData getAllAccountData() {
        final MotoAccount.AccountData accountData = new MotoAccount.AccountData();

        for (String key : MotoAccount.ALL_KEYS) {
            accountData.set(key, getAccountDataLocked(key));
        }

        // Version 1 data still holds the legacy keys that the upgrade renames, so those keys are
        // read only for that version.
        if (accountData.getVersion() == 1) {
            for (String key : MotoAccount.DEPRECATED_V1_KEYS) {
                accountData.set(key, getAccountDataLocked(key));
            }
        }

        return accountData;
    }

    @Override
    public synchronized String getAccountData(String login, String key)
            throws AccountNotFoundException {

        Utils.Assert.assertArgNotEmpty(login, "login is empty");

        // The login match ignores case; both a mismatch and having no stored account raise
        // AccountNotFoundException.
        if (!login.equalsIgnoreCase(getAccountLoginLocked())) {
            throw new AccountNotFoundException();
        }

        return getAccountDataLocked(key);
    }

    @Override
    public synchronized void setAccountData(String login, String key, String data)
            throws AccountNotFoundException {

        Utils.Assert.assertArgNotEmpty(login, "login is empty");

        if (!login.equalsIgnoreCase(getAccountLoginLocked())) {
            throw new AccountNotFoundException();
        }

        // Only this path checks read-only keys; createAccountLocked and upgradeAccountLocked write
        // through their own editors.
        if (MotoAccount.isReadOnlyKey(key)) {
            throw new IllegalArgumentException("read only key: " + key);
        }

        setAccountDataLocked(key, data);
    }

    private void createAccountLocked(final MotoAccount.AccountData accountData) {
        final SharedPreferences.Editor editor = Utils.Prefs.getEditor(mContext);

        // Only keys present in accountData are written; other existing entries stay as they are.
        for (final String key : accountData.keys()) {
            editor.putString(key, accountData.get(key));
        }

        editor.apply();
    }

    private void removeAccountLocked() {
        final SharedPreferences.Editor editor = Utils.Prefs.getEditor(mContext);

        for (final String key : MotoAccount.ALL_KEYS) {
            editor.remove(key);
        }

        // Deprecated v1 keys are removed as well, so an account of either layout is fully cleared.
        for (final String key : MotoAccount.DEPRECATED_V1_KEYS) {
            editor.remove(key);
        }

        editor.apply();
    }

    private boolean shouldMigrateAccount() {
        return !mIsAccountMigrated.get();
    }

    private void migrateAccountLocked() {
        try {
            // Migration only fills an empty slot, and only when GAMSMotoIdService.isEnabled is
            // true.
            if (!accountExists() && GAMSMotoIdService.isEnabled(mContext)) {

                final SystemAccountHelper helper = new SystemAccountHelper(mContext);
                final MotoAccount.AccountData accountData = helper.getAllAccountData();

                if (accountData == null) {
                    Log.i(TAG, "no account found to migrate");
                    return;
                }

                final String login = accountData.getLogin();

                if (!TextUtils.isEmpty(login)) {
                    createAccountLocked(accountData);
                    Log.i(TAG, "account successfully migrated");
                } else {
                    Log.w(TAG, "no valid account found to migrate");
                }
            } else {
                Log.i(TAG, "no migration needed");
            }
        } finally {
            // Set in finally, so a failed or empty migration is not retried on later calls.
            mIsAccountMigrated.set(true);
        }
    }

    private boolean upgradeAccountLocked(int oldVersion, int newVersion) {
        // Rejects versions below 1 and downgrades; on false, checkAccount removes the account.
        if (oldVersion < 1 ||
            newVersion < 1 ||
            oldVersion > newVersion) {

            Log.e(TAG, "account upgrade from version: " + oldVersion + " to "
                    + newVersion + " is not supported");
            return false;
        }

        int v = oldVersion;

        // Only version 1 has a step. It moves the Google token and its expiration to the provider
        // keys and rewrites the expired flag as "true" or "false", with false as the fallback.
        if (v == 1) {
            final SharedPreferences.Editor e = Utils.Prefs.getEditor(mContext);

            final String googleAccessToken = getAccountDataLocked(
                    MotoAccount.KEY_GOOGLE_ACCESS_TOKEN);
            e.putString(MotoAccount.KEY_PROVIDER_AUTH_TOKEN, googleAccessToken);
            e.remove(MotoAccount.KEY_GOOGLE_ACCESS_TOKEN);

            final String googleAccessTokenExpirationTime = getAccountDataLocked(
                    MotoAccount.KEY_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME);
            e.putString(MotoAccount.KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME,
                        googleAccessTokenExpirationTime);
            e.remove(MotoAccount.KEY_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME);

            final String tokenExpired = getAccountDataLocked(
                    MotoAccount.KEY_MOTO_AUTH_TOKEN_EXPIRED);
            e.putString(MotoAccount.KEY_MOTO_AUTH_TOKEN_EXPIRED,
                    Boolean.toString(StringUtils.parseBoolean(tokenExpired, false)));

            v++;

            // The new version goes into the same editor batch as the renamed keys, so all of them
            // are applied by one apply call.
            e.putString(MotoAccount.KEY_VERSION, Integer.toString(v));
            e.apply();

            Log.i(TAG, "account successfully upgraded to version: " + v);
        }

        // From 1 to 2 this returns true. From 2 to 2 no step runs and it is still true. From 1 to
        // 3, v stops at 2 and false is returned.
        return (v == newVersion);
    }

    private String getAccountLoginLocked() {
        return Utils.Prefs.getValue(mContext, MotoAccount.KEY_LOGIN, null);
    }

    private int getAccountVersionLocked() {
        final String value = getAccountDataLocked(MotoAccount.KEY_VERSION);

        // A value that does not parse becomes 0, which the upgrade range check then rejects.
        return StringUtils.parseInt(value, 0);
    }

    private String getAccountDataLocked(String key) {
        Utils.Assert.assertArgNotEmpty(key, "key is empty");

        String value = Utils.Prefs.getValue(mContext, key, null);

        // sanity check
        if (TextUtils.isEmpty(value)) {
            // Empty required values are only logged; the empty or null value is still returned to
            // the caller.
            if (MotoAccount.isRequiredKey(key)) {
                Log.e(TAG, "required account data is empty for key \"" + key + "\"");
            } else if (DEBUG()) {
                Log.d(TAG, "found no account data associated with key \"" + key + "\"");
            }
        }

        return value;
    }

    private void setAccountDataLocked(String key, String data) {
        Utils.Assert.assertArgNotEmpty(key, "key is empty");

        Utils.Prefs.setValue(mContext, key, data);
    }

}
