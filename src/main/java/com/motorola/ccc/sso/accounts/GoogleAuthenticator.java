/*
 * Looks up Google accounts and gets OAuth tokens for them through Android's AccountManager, and
 * builds the intents that pick or authenticate an account. A shared instance is kept on the
 * application context; if that context is null, a separate instance is returned that is not kept.
 * The blocking token request checks the account, drops any stale token and checks connectivity. It
 * then hands the account to a long-lived worker thread, which calls AccountManager and posts the
 * result back under a shared lock. The caller waits at most 60 seconds per attempt and retries
 * only network errors, up to three attempts in total.
 */
package com.motorola.ccc.sso.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.sso.accounts.AccountAuthException.AuthError;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.ui.google.GoogleAuthActivity;
import com.motorola.ccc.sso.app.SelectAccountActivity;
import com.motorola.ccc.util.DataConnectivity;
import com.motorola.ccc.util.StringUtils;

import java.io.IOException;

/**
 * {@link ProviderAuthenticator} implementation for Google authentication
 */
public final class GoogleAuthenticator implements ProviderAuthenticator {

    private static final String TAG = "MotAcct.GoogleAuth";

    private static final long DEFAULT_AUTH_TOKEN_VALIDITY_INTERVAL = 3600000L; // 1 hour
    /**
     * Total attempts in the blocking getAuthToken; only NetworkError leads to another attempt.
     */
    private static final int AUTH_TRY_COUNT = 3;
    /**
     * Time in milliseconds the caller waits for the worker; a timeout is reported as
     * OperationTimeout and is not retried.
     */
    private static final int AUTH_TIMEOUT = 60000; // 60 sec
    public static final String GOOGLE_AUTH_TOKEN_TYPE =
            "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Only set when an application context exists, so a failed first call leaves it null and a
     * later call tries again.
     */
    private static GoogleAuthenticator sInstance;
    private final AccountManager    mAccountManager;
    private final Context           mContext;
    /**
     * When false, the worker thread is stopped after every blocking request, whether it succeeded
     * or failed; the shared instance keeps its worker running.
     */
    private final boolean           mIsSingleton;

    /**
     * Null means the authenticator types have not been scanned yet; after the first scan the
     * answer is cached for the life of the instance.
     */
    private Boolean                 mIsSupported;
    /**
     * Created lazily by startThread and cleared by stopThread; at most one worker exists per
     * instance.
     */
    private GoogleAuthThread        mGoogleAuthThread;
    /**
     * Zero means the setting has not been read yet; once set it is always positive, so the setting
     * is read only once.
     */
    private long                    mAuthTokenValidityInterval;

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Gets global {@link GoogleAuthenticator} instance
     */
    public static synchronized GoogleAuthenticator get(Context context) {
        Utils.Assert.assertArgNotNull(context, "context is null");
        // The instance is bound to the application context so that it does not hold on to an
        // activity or service context.
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                Log.w(TAG, "app context is null (" + context.getApplicationInfo() + ")");
                // Returned without being stored, so each such call builds a new instance with its
                // own worker.
                return new GoogleAuthenticator(context, false);
            }
            sInstance = new GoogleAuthenticator(appContext, true);
        }
        return sInstance;
    }

    private GoogleAuthenticator(Context context, boolean isSingleton) {
        mContext = context;
        mIsSingleton = isSingleton;
        mAccountManager = AccountManager.get(mContext);

        if (DEBUG()) {
            Log.d(TAG, "initialized");
        }
    }

    /**
     * Prepares Intent to choose Google account
     */
    public Intent newChooseAccountIntent(String selectedAccount) {
        // The permission check only logs; the account lookup proceeds either way.
        checkIfPermissionAvailable();
        Account selectedAccountObj = null;
        if (!TextUtils.isEmpty(selectedAccount)) {
            // Matches names case-insensitively; an unknown name yields null, so the chooser opens
            // with nothing preselected.
            selectedAccountObj = getAccount(selectedAccount);
        }

        // Limits the chooser to Google accounts and always prompts, even when only one account
        // exists.
        return AccountManager.newChooseAccountIntent(selectedAccountObj,
                null, new String[]{ GOOGLE_ACCOUNT_TYPE },
                true, null /* description */, null /* authTokenType */,
                null, null);
    }

    /**
     * Prepares Intent for Google account login
     */
    @Override
    public Intent newAccountLoginIntent(String login) {
        Intent intent = new Intent(mContext, SelectAccountActivity.class);
        intent.putExtra("login", login);
        return intent;
    }

    /**
     * Prepares Intent for Google account authentication
     */
    @Override
    public Intent newAccountAuthIntent(String login) {
        Intent intent = new Intent(mContext, GoogleAuthActivity.class);
        intent.putExtra("login", login);
        return intent;
    }

    /** @return true if Google account type is supported on this platform */
    @Override
    public synchronized boolean isSupported() {
        // Synchronized so that concurrent first callers share one scan of the registered
        // authenticator types.
        if (mIsSupported == null) {
            mIsSupported = false;
            for (AuthenticatorDescription authenticator : mAccountManager.getAuthenticatorTypes()) {
                if (GOOGLE_ACCOUNT_TYPE.equalsIgnoreCase(authenticator.type)) {
                    mIsSupported = true;
                    break;
                }
            }
        }
        return mIsSupported;
    }

    @Override
    public boolean accountExists(String login) {
        checkIfPermissionAvailable();
        // getAccount asserts that the login is not empty before it searches.
        return getAccount(login) != null;
    }

    /**
     * Get default Google account
     *
     * @return the email of the default account or null
     */
    public String getDefaultAccountEmail() {
        checkIfPermissionAvailable();
        Account[] accounts = mAccountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        // Takes the first entry in AccountManager's order, or null when no Google account is
        // present.
        return accounts == null || accounts.length < 1 ? null : accounts[0].name;
    }

    @Override
    public long getAuthTokenValidityInterval() {
        if (mAuthTokenValidityInterval <= 0) {
            // A setting that fails to parse takes the default handed to parseLong; a parsed value
            // of zero or less, such as "-5", is replaced by 3600000 below.
            String interval = CCESettings.getGoogleValidityInterval(mContext);
            mAuthTokenValidityInterval = StringUtils.parseLong(interval, DEFAULT_AUTH_TOKEN_VALIDITY_INTERVAL);
            if (mAuthTokenValidityInterval <= 0) {
                mAuthTokenValidityInterval = DEFAULT_AUTH_TOKEN_VALIDITY_INTERVAL;
            }
        }
        return mAuthTokenValidityInterval;
    }

    /**
     * Requests an auth token asynchronously
     * @param account account name to get auth token for
     * @param callback callback to receive the result
     * @param oldToken old auth token to invalidate
     * @throws AccountNotFoundException
     */
    public void getAuthToken(String account,
            AccountManagerCallback<Bundle> callback, String oldToken) throws AccountNotFoundException {
        // Asynchronous variant: it neither blocks nor uses the worker thread; the result arrives
        // through the callback.
        checkIfPermissionAvailable();
        Account a = getAccountWithException(account);
        // The old token is invalidated first so that AccountManager does not hand back the same
        // cached token.
        invalidateAuthToken(oldToken);
        // No activity is passed, so when the user has to act, the result bundle holds an intent
        // rather than a token.
        mAccountManager.getAuthToken(a, GOOGLE_AUTH_TOKEN_TYPE, null, null, callback, null);
    }

    /**
     * Get auth token for a Google account
     *
     * @param account account name to get auth token for
     * @param oldToken old auth token to invalidate
     */
    @Override
    public synchronized String getAuthToken(String account, String oldToken)
            throws AccountNotFoundException, AccountAuthException {
        // This call blocks for up to a minute per attempt, so it is refused on the main thread.
        Utils.Assert.assertNotMainThread();

        final Account a = getAccountWithException(account);
        invalidateAuthToken(oldToken);

        // Fails fast while offline, without starting the worker.
        if (!DataConnectivity.isConnected(mContext)) {
            throw new AccountAuthException(AuthError.NetworkError);
        }

        // run the request on a worker thread so that it has a timeout
        startThread();
        String token = "";
        for (int i = 0; i < AUTH_TRY_COUNT; i++) {
            try {
                token = mGoogleAuthThread.getAuthToken(a);
                break;
            } catch (AccountAuthException e) {
                // NetworkError on attempts 0 and 1 continues the loop; on attempt 2
                // (AUTH_TRY_COUNT - 1) it falls out of the switch and is rethrown. Every other
                // error is rethrown on its first occurrence.
                switch (e.getError()) {
                case NetworkError: // IOException
                    if (i < (AUTH_TRY_COUNT - 1)) {
                        Log.w(TAG, "I/O problem, retry now");
                        continue;
                    }
                }
                Log.w(TAG, e.getMessage());
                if (!mIsSingleton) {
                    stopThread();
                }
                throw e;
            }
        }
        if (!mIsSingleton) {
            stopThread();
        }
        // Keeps an empty token from reaching callers; it is reported as a RuntimeError.
        if (TextUtils.isEmpty(token)) {
            throw new AccountAuthException(AuthError.RuntimeError);
        }
        return token;
    }

    /**
     * Returns the first Google account whose name matches case-insensitively, or null; an empty
     * name fails the assertion.
     */
    private Account getAccount(String account) {
        checkIfPermissionAvailable();
        Utils.Assert.assertArgNotEmpty(account, "email is empty");
        for (Account a : mAccountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (a.name.equalsIgnoreCase(account)) {
                return a;
            }
        }
        return null;
    }

    private Account getAccountWithException(String account) throws AccountNotFoundException {
        checkIfPermissionAvailable();
        Account a = getAccount(account);
        if (a == null) {
            throw new AccountNotFoundException(Provider.Google + " account does not exist");
        }
        return a;
    }

    /**
     * A null or empty token is skipped, so callers may pass whatever old token they hold.
     */
    private void invalidateAuthToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            mAccountManager.invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
        }
    }

    /**
     * Runs on the worker thread because getResult blocks until AccountManager answers.
     * Notifications are disabled, so an account that needs user input yields an intent in the
     * bundle, which is mapped to UserInteractionNeeded.
     */
    private String getAuthTokenInternal(Account a) throws AccountAuthException {
        AccountManagerFuture<Bundle> f = mAccountManager.getAuthToken(a,
                GOOGLE_AUTH_TOKEN_TYPE, null, false, null, null);
        Bundle result = null;
        try {
            // Cancellation becomes OperationAborted, authenticator failure becomes UnknownError
            // and an I/O failure becomes NetworkError, which is the only error the caller retries.
            result = f.getResult();
        } catch (OperationCanceledException e) {
            Log.e(TAG, "got " + e.getMessage());
            throw new AccountAuthException(AuthError.OperationAborted);
        } catch (AuthenticatorException e) {
            Log.e(TAG, "got " + e.getMessage());
            throw new AccountAuthException(AuthError.UnknownError);
        } catch (IOException e) {
            Log.e(TAG, "got " + e.getMessage());
            throw new AccountAuthException(AuthError.NetworkError);
        }
        if (result == null) {
            Log.e(TAG, "unexpected result received from AccountManager");
            throw new AccountAuthException(AuthError.UnknownError);
        }

        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (TextUtils.isEmpty(token)) {
            if (result.containsKey(AccountManager.KEY_INTENT)) {
                throw new AccountAuthException(AuthError.UserInteractionNeeded);
            }
            Log.e(TAG, "unexpected result received from AccountManager");
            throw new AccountAuthException(AuthError.UnknownError);
        }
        return token;
    }

    /**
     * Synchronized with stopThread so that the worker field is not created and cleared at the same
     * time.
     */
    private synchronized void startThread() {
        if (mGoogleAuthThread == null) {
            mGoogleAuthThread = new GoogleAuthThread();
            mGoogleAuthThread.start();
            // Polls up to ten times at 5 ms intervals, about 50 ms in all, then continues even if
            // the worker is not ready yet; the worker still checks the pending request flag before
            // it waits.
            for (int i = 0; i < 10; i++) {
                if (mGoogleAuthThread.isReady()) {
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignore) {}
            }
        }
    }

    /**
     * The interrupt either breaks the worker's wait or is seen by isStopping, and either way run
     * returns; clearing the field makes the next startThread create a new worker.
     */
    private synchronized void stopThread() {
        if (mGoogleAuthThread != null) {
            mGoogleAuthThread.interrupt();
            mGoogleAuthThread = null;
        }
    }
    /**
     * A single-slot handoff: callers post one Request and the worker fills one Result, with all
     * fields of both guarded by mLock, so only one request can be outstanding at a time.
     */
    private class GoogleAuthThread extends Thread {

        private final Result mResult = new Result();
        private final Request mRequest = new Request();
        private final Object mLock = new Object();
        /**
         * Set by the worker when it first takes the lock; startThread polls it.
         */
        private boolean mIsReady = false;

        private GoogleAuthThread() {
            super("GoogleAuthThread");
        }

        public boolean isReady() {
            return mIsReady;
        }

        private boolean isStopping() {
            return isInterrupted(); // Thread.interrupted() clears interrupt flag
        }

        /**
         * Runs on the caller's thread; the wait releases mLock so that the worker can take the
         * request.
         */
        public String getAuthToken(Account a) throws AccountAuthException {
            synchronized (mLock) {
                // Happens when an earlier request timed out while the worker is still inside
                // AccountManager; the new call is refused rather than queued.
                if (mResult.inProgress) {
                    long ms = SystemClock.elapsedRealtime() - mResult.startTime;
                    Log.e(TAG, "previous auth request is still in progress for " + ms + " ms");
                    throw new AccountAuthException(AuthError.OperationAborted);
                }
                mRequest.account = a;
                mRequest.isReady = true;
                // A result left from an earlier request must not answer this one.
                mResult.isReady = false;
                mLock.notify();
                try {
                    if (DEBUG()) {
                        Log.d(TAG, "waiting for a auth response");
                    }
                    // The wait can end through notify, through the timeout or spuriously, so the
                    // isReady flag decides the outcome, not the reason for waking.
                    mLock.wait(AUTH_TIMEOUT);
                } catch (InterruptedException ignore) {}
                if (!mResult.isReady) {
                    throw new AccountAuthException(AuthError.OperationTimeout);
                }
                if (DEBUG()) {
                    Log.d(TAG, "got an auth response");
                }
                // An error raised on the worker is rethrown here on the caller's thread.
                if (mResult.exception != null) {
                    throw mResult.exception;
                }
                return mResult.authToken;
            }
        }

        @Override
        public void run() {
            if (DEBUG()) {
                Log.d(TAG, "GoogleAuthThread started");
            }

            // Alternates between waiting for a request under the lock and running it outside the
            // lock.
            while (true) {
                // wait for a request
                Account a;
                synchronized (mLock) {
                    mIsReady = true;
                    while (true) {
                        if (isStopping()) {
                            if (DEBUG()) {
                                Log.d(TAG, "GoogleAuthThread stopped");
                            }
                            return;
                        }
                        try {
                            if (DEBUG()) {
                                Log.d(TAG, "waiting for a new auth request");
                            }
                            // Cleared while idle so that the next caller is not refused as if a
                            // request were still running.
                            mResult.inProgress = false;
                            // A request posted before the worker got here is taken at once.
                            if (!mRequest.isReady) {
                                mLock.wait();
                            }
                        } catch (InterruptedException ignore) {
                            if (DEBUG()) {
                                Log.d(TAG, "GoogleAuthThread stopped");
                            }
                            return;
                        }
                        // A wakeup with no pending request, whether spurious or a stray notify,
                        // loops back and waits again.
                        if (mRequest.isReady) {
                            if (DEBUG()) {
                                Log.d(TAG, "got a new auth request to process");
                            }
                            break; // go and process the request
                        }
                    }
                    // The request is consumed and the result reset under the lock before the slow
                    // call starts, and startTime records when it began for the in-progress log.
                    a = mRequest.account;
                    mRequest.account = null;
                    mRequest.isReady = false;
                    mResult.inProgress = true;
                    mResult.isReady = false;
                    mResult.startTime = SystemClock.elapsedRealtime();
                }

                String token = null;
                AccountAuthException e = null;
                try {
                    // Called without holding the lock so that a caller can time out, and later
                    // callers can see inProgress, while AccountManager blocks.
                    token = getAuthTokenInternal(a);
                } catch (AccountAuthException ex) {
                    e = ex;
                }

                synchronized (mLock) {
                    mResult.authToken = token;
                    mResult.exception = e;
                    mResult.isReady = true;
                    // Wakes the waiting caller; if that caller has already timed out, the result
                    // stays here until the next request resets it.
                    mLock.notify();
                }
            } // back to waiting for a request
        }   // run

        private class Request {
            private boolean isReady = false;
            private Account account = null;
        }
        private class Result {
            /**
             * True from the moment the worker takes a request until it returns to waiting.
             */
            private boolean inProgress = false;
            private boolean isReady = false;
            private String authToken = null;
            private AccountAuthException exception = null;
            private long startTime = 0L;
        }
    }   // GoogleAuthThread
    /**
     * Logs the caller if neither GET_ACCOUNTS_PRIVILEGED nor GET_ACCOUNTS permission is granted.
     */
    private void checkIfPermissionAvailable() {
        // Runtime permission checks exist only from Android M onward; older releases skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission("android.permission.GET_ACCOUNTS_PRIVILEGED") != PackageManager.PERMISSION_GRANTED &&
                    mContext.checkSelfPermission("android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
                String methodNameAndLine = "";
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                // Uses a frame a few levels up the stack to name the calling method and line in
                // the log; a shorter stack leaves that part blank.
                if (stack.length > 5) {
                    methodNameAndLine = "MethodName:" + stack[4].getMethodName() + " LineNumber:" + stack[4].getLineNumber();
                }
                // Only logs; the caller carries on, and the AccountManager call that follows
                // decides what happens without the permission.
                Log.e(TAG, "Unable to get account info. No permissions : GET_ACCOUNTS " + methodNameAndLine);
            }
        }
    }
}   // GoogleAuthenticator
