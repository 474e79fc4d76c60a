/*
 * Exposes the single Moto account to other applications through ContentProvider.call, and its
 * static methods wrap ContentResolver.call on the client side. The provider checks the caller's
 * permission, then dispatches on the method name: return the version only, read one account key,
 * or write one key for the account's own login. Every reply carries apiVersion and an error name.
 * Clients turn a null reply or an unknown name into NotAvailable, and a missing version into 0.
 * Reads and writes go through MotoAccountManager, so a write that changes the account's
 * authenticated state is announced there.
 */
package com.motorola.ccc.sso.accounts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * The proxy application's account, offered to other applications through ContentProvider.call.
 * The static methods are the client side, used by ExternalAccountHelper.
 * <p>
 * Every result holds the API version and an {@link ApiError} name; account results also hold the
 * login and the value under its key.
 */
public class MotoAccountExternalApi extends ContentProvider {
    private static final String TAG = "MotAcctExtApi";

    public static final String AUTHORITY = "com.motorola.ccc.sso.accounts.external";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Sent in every reply, so a client can tell a reachable provider from an unreachable one,
     * whose version reads as 0.
     */
    private static final int API_VERSION = 2;

    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    private static final String METHOD_GET_API_VERSION = "getApiVersion";
    private static final String METHOD_GET_ACCOUNT_DATA = "getAccountData";
    private static final String METHOD_SET_ACCOUNT_DATA = "setAccountData";

    private static final String KEY_API_VERSION = "apiVersion";
    private static final String KEY_ERROR = "error";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_VALUE = "value";

    /**
     * Errors travel as their names, so renaming a constant makes older clients read it as
     * NotAvailable.
     */
    public enum ApiError { None, NotAvailable, AccountNotFound, NotAllowed }

    //-----------------------------------------------------------------------------------------------
    // client

    public static int getApiVersion(final Context context) {
        // Sends no argument; the Bundle overload below reads the reply.
        return getApiVersion(context.getContentResolver().call(CONTENT_URI, METHOD_GET_API_VERSION, null, null));
    }

    public static int getApiVersion(final Bundle results) {
        // Gives 0 for a null reply or for one without the key.
        return (results != null) ? results.getInt(KEY_API_VERSION, 0) : 0;
    }

    /** Returns null when the provider can't be reached. */
    public static Bundle getAccountData(final Context context, final String key) {
        return call(context, METHOD_GET_ACCOUNT_DATA, key, null);
    }

    /** Returns null when the provider can't be reached. */
    public static Bundle setAccountData(final Context context, final String login, final String key,
            final String value) {
        final Bundle extras = new Bundle();
        // The login travels with the value so the provider can refuse a write aimed at another
        // account.
        extras.putString(KEY_LOGIN, login);
        extras.putString(KEY_VALUE, value);
        return call(context, METHOD_SET_ACCOUNT_DATA, key, extras);
    }

    public static ApiError getApiError(final Bundle results) {
        // Example: a null reply gives a null name, which matches no constant and returns
        // NotAvailable, as does a name this client does not know.
        final String name = getStringOrNull(results, KEY_ERROR);
        for (final ApiError error : ApiError.values()) {
            if (error.name().equals(name)) {
                return error;
            }
        }
        return ApiError.NotAvailable;
    }

    public static String getStringOrNull(final Bundle bundle, final String key) {
        return (bundle != null) ? bundle.getString(key) : null;
    }

    private static Bundle call(final Context context, final String method, final String arg,
            final Bundle extras) {
        try {
            return context.getContentResolver().call(CONTENT_URI, method, arg, extras);
        } catch (RuntimeException e) {
            // no provider, or no permission to use it
            Log.e(TAG, method + " failed: " + e);
            return null;
        }
    }

    //-----------------------------------------------------------------------------------------------
    // provider

    @Override
    public boolean onCreate() {
        // Nothing to prepare; the account is looked up on each call.
        return true;
    }

    /**
     * Answers from the local account. Only the account's own keys are served, and only keys that
     * are not read-only are written, for the account's own login.
     */
    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        // Fails with a SecurityException before any account data is read; on the client, call()
        // catches it as a RuntimeException and returns null.
        getContext().enforceCallingOrSelfPermission(PERMISSION, "no permission to use the Moto account");

        final Bundle results = new Bundle();
        results.putInt(KEY_API_VERSION, API_VERSION);
        // Stays None unless a branch below sets it.
        ApiError error = ApiError.None;

        if (METHOD_GET_API_VERSION.equals(method)) {
            // version only
        } else if (METHOD_GET_ACCOUNT_DATA.equals(method) || METHOD_SET_ACCOUNT_DATA.equals(method)) {
            final MotoAccountManager manager = MotoAccountManager.get(getContext());
            // Null when the device has no account, which becomes AccountNotFound below.
            final MotoAccount account = manager.getAccount();
            try {
                if (account == null) {
                    throw new AccountNotFoundException();
                }
                final String login = account.getLogin();
                // The login is returned even when the key is refused.
                results.putString(KEY_LOGIN, login);
                // Example: a key not in ALL_KEYS gets NotAllowed and no value, for reads and
                // writes alike.
                if (!Arrays.asList(MotoAccount.ALL_KEYS).contains(arg)) {
                    error = ApiError.NotAllowed;
                } else if (METHOD_GET_ACCOUNT_DATA.equals(method)) {
                    results.putString(arg, manager.getAccountData(login, arg));
                } else if (MotoAccount.isReadOnlyKey(arg)) {
                    error = ApiError.NotAllowed;
                } else if (!login.equalsIgnoreCase(getStringOrNull(extras, KEY_LOGIN))) {
                    error = ApiError.AccountNotFound;
                } else {
                    // Goes through the manager, which compares the authenticated state before and
                    // after the write and announces a change.
                    manager.setAccountData(login, arg, extras.getString(KEY_VALUE));
                    // The written value is echoed back under its key.
                    results.putString(arg, extras.getString(KEY_VALUE));
                }
            } catch (AccountNotFoundException e) {
                error = ApiError.AccountNotFound;
            }
        } else {
            // Any other method name, null included, lands here.
            error = ApiError.NotAvailable;
        }

        // The error name is set on every path, None included.
        results.putString(KEY_ERROR, error.name());
        return results;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only call() is served; the table operations do nothing.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
