/*
 * Keeps at most one account of this app's account type in the platform AccountManager and serves
 * it through the helper interface: creating and removing it, reading and writing per-key user
 * data, and checking or upgrading the stored data format. Public methods are synchronized on the
 * instance and call the private Locked helpers, which expect that lock to be held. Every lookup
 * goes through getSystemAccountLocked, which also prunes duplicate accounts. Creation and removal
 * are reported to the optional change callback with the account's login.
 */
package com.motorola.ccc.sso.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.util.StringUtils;

class SystemAccountHelper implements MotoAccountHelper {
	private final Context mContext;
	private final AccountManager mAccountManager;
	/**
	 * Optional listener that may stay null, so each notification is guarded by a null check.
	 */
	private AccountChangeCallbacks mCallback;

	private static final String TAG = "MotAcctManagerSys";

	/**
	 * Evaluated on every call instead of cached, so debug logging follows the tag's current log
	 * level.
	 */
	private static boolean DEBUG() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	protected SystemAccountHelper(Context context) {
		mContext = context;
		mAccountManager = AccountManager.get(mContext);

		if (DEBUG())
			Log.d(TAG, "initialized");
	}

	@Override
	public AccountAccess whatAccountAccess() {
		return AccountAccess.System;
	}

	@Override
	public void setAccountChangeCallbacks(AccountChangeCallbacks callback) {
		mCallback = callback;
	}

	@Override
	public synchronized boolean accountExists() {
		return getSystemAccountLocked() != null;
	}

	/**
	 * Does nothing when no account exists; otherwise schedules removal, with a removal callback,
	 * when the account cannot be upgraded or its data fails validation.
	 */
	@Override
	public synchronized void checkAccount() {
		Account account = getSystemAccountLocked();
		if (account == null) {
			return;
		}
		// A missing version falls back to 0, which upgradeAccountLocked refuses, so such an
		// account is removed whenever the current version is 1 or more.
		int version = getAccountVersionLocked(account);

		if (DEBUG())
			Log.d(TAG, "current account version: " + version);
		// The upgrade runs only for an older stored version; if it succeeds, or the version is
		// already current or newer, the data is reread in full and validated. For example, stored
		// version 1 is first upgraded to 2 and then checked.
		if (version < MotoAccount.CURRENT_VERSION && !upgradeAccountLocked(account, version, MotoAccount.CURRENT_VERSION)) {
			Log.e(TAG, "account upgrade failed, initiate removal");
			removeSystemAccountsAsync(new Account[] { account }, true);
		} else {
			MotoAccount.AccountData accountData = getAllAccountDataLocked(account);
			if (accountData.isInvalid() || !hasValidLogin(account, accountData.getLogin())) {
				Log.e(TAG, "account is corrupted, initiate removal");
				removeSystemAccountsAsync(new Account[] { account }, true);
			}
		}
	}

	/**
	 * Returns a new wrapper built from the account name and the given manager, or null when no
	 * account exists; a null manager throws IllegalArgumentException.
	 */
	@Override
	public synchronized MotoAccount getAccount(MotoAccountManager accMgr) {
		Utils.Assert.assertArgNotNull(accMgr, "manager is null");

		Account account = getSystemAccountLocked();
		if (account != null) {
			return new MotoAccount(account.name, accMgr);
		}
		return null;
	}

	/**
	 * Only one account is allowed, so an existing one throws IllegalStateException, and an empty
	 * login throws RuntimeException. The account is named after the login, gets an empty password,
	 * and stores the data bundle as its user data.
	 */
	@Override
	public synchronized boolean createAccount(MotoAccount.AccountData accountData) {
		if (accountExists()) {
			throw new IllegalStateException("account already exists, only single account supported");
		}
		String login = accountData.getLogin();
		Utils.Assert.assertNotEmpty(login, "login is empty");

		Account account = new Account(login, MotoAccount.TYPE);
		boolean result;
		if (mAccountManager.addAccountExplicitly(account, "", accountData.getBundle())) {
			Log.i(TAG, "account created: " + StringUtils.obfuscate(login));

			if (mCallback != null) {
				mCallback.onAccountCreated(login);
			}
			result = true;
		} else {
			Log.e(TAG, "failed to create account: " + StringUtils.obfuscate(login));
			result = false;
		}

		return result;
	}

	/**
	 * Removes every account of the type and returns true when there are none. The callback fires
	 * once, with the last account's name, and only if all removals succeeded.
	 */
	@Override
	public synchronized boolean removeAccount() {
		Account[] accounts = mAccountManager.getAccountsByType(MotoAccount.TYPE);
		if (accounts.length == 0) {
			Log.w(TAG, "found no account to remove");
			return true;
		}
		boolean result = removeSystemAccountsLocked(accounts);
		if (result) {
			String login = accounts[accounts.length - 1].name;
			if (mCallback != null) {
				mCallback.onAccountRemoved(login);
			}
		}
		return result;
	}

	protected synchronized MotoAccount.AccountData getAllAccountData() {
		MotoAccount.AccountData accountData;
		Account account = getSystemAccountLocked();
		if (account != null) {
			accountData = getAllAccountDataLocked(account);
		} else {
			Log.w(TAG, "found no account");
			accountData = null;
		}
		return accountData;
	}

	@Override
	public synchronized String getAccountData(String login, String key) throws AccountNotFoundException {
		Account account = getSystemAccountByLoginLocked(login);
		if (account != null) {
			return getAccountDataLocked(account, key);
		} else {
			throw new AccountNotFoundException();
		}
	}

	@Override
	public synchronized void setAccountData(String login, String key, String value) throws AccountNotFoundException {
		Account account = getSystemAccountByLoginLocked(login);
		if (account != null) {
			if (!MotoAccount.isReadOnlyKey(key)) {
				setAccountDataLocked(account, key, value);
			} else {
				throw new IllegalArgumentException("read only key: " + key);
			}
		} else {
			throw new AccountNotFoundException();
		}
	}

	private Account getSystemAccountByLoginLocked(String login) {
		Account result = null;

		Utils.Assert.assertArgNotEmpty(login, "login is empty");

		Account account = getSystemAccountLocked();
		if (account != null) {
			if (login.equalsIgnoreCase(account.name)) {
				result = account;
			}
		}

		return result;
	}

	/**
	 * Returns null for zero accounts and the sole account for one. With several, the last one is
	 * kept and the rest are queued for removal without a callback: for three accounts, indexes 0
	 * and 1 are removed and index 2 is returned. The removal thread locks this instance, so it
	 * waits until the current synchronized caller returns.
	 */
	private Account getSystemAccountLocked() {
		Account result = null;
		Account[] accounts = mAccountManager.getAccountsByType(MotoAccount.TYPE);
		if (accounts.length == 1) {
			result = accounts[0];
		} else if (accounts.length > 1) {
			Log.i(TAG, "found more than one account: " + accounts.length);

			// keep the last account, remove all others
			Account[] excessAccounts = new Account[accounts.length - 1];
			for (int i = 0; i < accounts.length; i++) {
				Log.i(TAG, "account " + i + ": " + StringUtils.obfuscate(accounts[i].name));
				if (i < excessAccounts.length) {
					excessAccounts[i] = accounts[i];
				}
			}
			removeSystemAccountsAsync(excessAccounts, false);

			result = accounts[accounts.length - 1];
		}

		return result;
	}

	/**
	 * Removal runs on a new thread because each removal blocks until the platform reports its
	 * result.
	 */
	private void removeSystemAccountsAsync(final Account[] accounts, final boolean notifyRemoved) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (SystemAccountHelper.this) {
					if (accounts.length > 0) {
						boolean result = removeSystemAccountsLocked(accounts);
						if (result && notifyRemoved) {
							String login = accounts[accounts.length - 1].name;
							if (mCallback != null) {
								mCallback.onAccountRemoved(login);
							}
						}
					}
				}
			}
		}).start();
	}

	private boolean removeSystemAccountsLocked(Account[] accounts) {
		boolean result = true;

		for (Account account : accounts) {
			// Uses &= rather than && so every account is still attempted after a failure; the
			// result is true only if all were removed.
			result &= removeSystemAccountLocked(account);
		}

		return result;
	}

	private boolean removeSystemAccountLocked(Account account) {
		AccountManagerFuture<Boolean> future = mAccountManager.removeAccount(account, null, null);

		try {
			// getResult blocks until the removal finishes; any exception it throws is logged and
			// counted as a failure.
			if (future.getResult()) {
				Log.i(TAG, "account removed: " + StringUtils.obfuscate(account.name));
				return true;
			}
		} catch (Exception e) {
			// NB: OperationCanceledException, AuthenticatorException or
			// IOException can be thrown
			Log.e(TAG, "got " + e);
		}

		Log.e(TAG, "failed to remove account: " + StringUtils.obfuscate(account.name));

		return false;
	}

	/**
	 * Migrates one version step at a time and succeeds only if the steps reach toVersion exactly;
	 * versions below 1 and downgrades are refused. From 1 to 2 the single step runs and true is
	 * returned; from 1 to 3 it stops at 2 and returns false.
	 */
	private boolean upgradeAccountLocked(Account account, int fromVersion, int toVersion) {
		boolean result = true;
		if (fromVersion < 1 || toVersion < 1 || fromVersion > toVersion) {
			Log.e(TAG, "account upgrade from version: " + fromVersion + " to " + toVersion
					+ " is not supported");
			result = false;
		} else {
			int currentVersion = fromVersion;

			// Moves the old access token and its expiry time to the provider auth token keys,
			// clears the old keys by writing null, and rewrites the expired flag as "true" or
			// "false", with false as the fallback.
			if (currentVersion == 1) {// < V2:
				String token = getAccountDataLocked(account,
						MotoAccount.KEY_GOOGLE_ACCESS_TOKEN);
				setAccountDataLocked(account, MotoAccount.KEY_PROVIDER_AUTH_TOKEN, token);
				setAccountDataLocked(account, MotoAccount.KEY_GOOGLE_ACCESS_TOKEN, null);

				String tokenExpTime = getAccountDataLocked(account,
						MotoAccount.KEY_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME);
				setAccountDataLocked(account,
						MotoAccount.KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME,
						tokenExpTime);
				setAccountDataLocked(account,
						MotoAccount.KEY_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME, null);

				String tokenExpired = getAccountDataLocked(account,
						MotoAccount.KEY_MOTO_AUTH_TOKEN_EXPIRED);
				boolean isTokenExpired = StringUtils.parseBoolean(tokenExpired, false);
				setAccountDataLocked(account,
						MotoAccount.KEY_MOTO_AUTH_TOKEN_EXPIRED,
						Boolean.toString(isTokenExpired));

				currentVersion++;

				setAccountDataLocked(account, MotoAccount.KEY_VERSION,
						Integer.toString(currentVersion));
				Log.i(TAG, "account successfully upgraded to version: " + currentVersion);
			}

			// add code to upgrade to higher versions here

			if (currentVersion != toVersion) {
				result = false;
			}
		}

		return result;
	}

	private int getAccountVersionLocked(Account account) {
		String version = getAccountDataLocked(account, MotoAccount.KEY_VERSION);
		return StringUtils.parseInt(version, 0);
	}

	private MotoAccount.AccountData getAllAccountDataLocked(Account account) {
		MotoAccount.AccountData accountData = new MotoAccount.AccountData();

		for (String key : MotoAccount.ALL_KEYS) {
			String value = getAccountDataLocked(account, key);
			accountData.set(key, value);
		}

		if (accountData.getVersion() == 1) {
			for (String key : MotoAccount.DEPRECATED_V1_KEYS) {
				String value = getAccountDataLocked(account, key);
				accountData.set(key, value);
			}
		}

		return accountData;
	}

	/**
	 * Returns the stored value as is, null or empty included; an empty value is logged as an error
	 * only for required keys.
	 */
	private String getAccountDataLocked(Account account, String key) {
		Utils.Assert.assertArgNotEmpty(key, "key is empty");

		String value = mAccountManager.getUserData(account, key);
		if (TextUtils.isEmpty(value)) {
			if (MotoAccount.isRequiredKey(key)) {
				Log.e(TAG, "required account data is empty for key " + "\"" + key + "\"");
			} else {
				if (DEBUG())
					Log.d(TAG, "found no account data associated with key " + "\"" + key + "\"");
			}
		}

		return value;
	}

	private void setAccountDataLocked(Account account, String key, String value) {
		Utils.Assert.assertArgNotEmpty(key, "key is empty");

		mAccountManager.setUserData(account, key, value);
	}

	private static boolean hasValidLogin(Account account, String login) {
		return !TextUtils.isEmpty(login) && login.equalsIgnoreCase(account.name);
	}
}
