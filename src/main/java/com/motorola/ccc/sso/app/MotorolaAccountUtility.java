/*
 * Reads and writes the settings of the single Motorola account on the device, and gathers helpers
 * used by the sign-in screens and receivers. Utils reads and writes per-account user data through
 * AccountHelper and AccountManager, reads server-pushed settings through BSSettings, and fetches
 * Google OAuth tokens. Reads never return null strings: a missing or failed lookup gives "", so
 * callers can test with TextUtils.isEmpty. Prefs keeps this app's own flags and counters in a
 * separate private preferences file.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSSettings;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.ccc.util.StringUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The class-wide deprecation suppression covers the NetworkInfo and getActiveNetworkInfo calls in
 * isNetworkConnected.
 */
@SuppressWarnings("deprecation")
public class MotorolaAccountUtility implements IMotorolaAccountSetup {

    /**
     * Stateless static helpers. Every read swallows and logs exceptions and falls back to "", 0,
     * false or null, so no method here throws except the IOException from the Google token calls.
     */
    static class Utils{
        /**
         * Returns the first account of the Motorola account type, or null when none exists;
         * accountExists and the callers in the other files rely on that null.
         */
        public static Account getAccount(AccountManager am) {
            return AccountHelper.getAccount(am, "com.motorola.blur.service.bsutils.motorola");
        }

        public static boolean accountExists(AccountManager am) {
            return getAccount(am) != null;
        }

        /**
         * The AccountManager only gates the lookup; the value itself is read through AccountHelper
         * by the account's type, with no content resolver passed.
         */
        private static String getAccountData(AccountManager am, Account account, String key) {
            String value = null;
            if (am != null && account != null) {
                try {
                    value = AccountHelper.getAccountData(null, key, account.type);
                } catch(Exception e) {
                    Log.e("MotAcct", "got " + e);
                }
            }
            // A missing key and a failed lookup both become "", so the typed getters below parse
            // "" rather than null.
            if (value == null) {
                value = "";
            }
            return value;
        }

        private static void setAccountData(AccountManager am, Account account, String key, String value) {
            if (am != null && account != null) {
                try {
                    am.setUserData(account, key, value);
                } catch(Exception e) {
                    Log.e("MotAcct", "got " + e);
                }
            }
        }

        public static String getAccountEmail(AccountManager am, Account account) {
            return getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
        }

        public static Provider getAccountProvider(AccountManager am, Account account) {
            // Both the Motorola and Google spellings are mapped by Provider.fromString; an empty
            // or unknown value yields UNKNOWN.
            String provider = getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER");
            return Provider.fromString(provider);
        }

        public static String getAccountAuthToken(AccountManager am, Account account) {
            return getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
        }

        public static boolean isAccountAuthTokenExpired(AccountManager am, Account account) {
            // parseBoolean("") is false, so an account that never had the flag written counts as
            // not expired.
            String tokenExpired = getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED");
            return Boolean.parseBoolean(tokenExpired);
        }

        public static boolean isDummyAccount(AccountManager am, Account account) {
            // True only when the stored user id matches this fixed marker value, ignoring case; an
            // empty id never matches.
            String uid = getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
            return "s0medUMmyvAluE1SusEDhERe".equalsIgnoreCase(uid);
        }

        /**
         * Returns 0 when the value is absent or not a decimal number, so callers cannot tell a
         * missing time from a zero time.
         */
        public static long getDummyAccountExpirationTime(AccountManager am, Account account) {
            long value = 0;
            String expirationTime = getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_DUMMY_ACCOUNT_EXPIRATION_TIME");
            if (!TextUtils.isEmpty(expirationTime)) {
                try {
                    value = Long.parseLong(expirationTime);
                } catch (NumberFormatException e) {
                    Log.e("MotAcct", "got " + e);
                }
            }
            return value;
        }

        /**
         * Stored as the text "true" or "false", which isAccountAuthTokenExpired parses back.
         */
        public static void setAccountAuthTokenExpired(AccountManager am, Account account, boolean expired) {
            setAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED", Boolean.toString(expired));
        }

        public static String getAccountGoogleAuthToken(AccountManager am, Account account) {
            return getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN");
        }

        public static void setAccountGoogleAuthToken(AccountManager am, Account account, String token) {
            setAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN", token);
        }

        /**
         * Same parsing as the dummy expiration time: "" or non-numeric text gives 0, boxed into a
         * Long.
         */
        public static Long getAccountGoogleAuthTokenExpirationTime(AccountManager am, Account account) {
            long value = 0;
            String expirationTime = getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME");
            if (!TextUtils.isEmpty(expirationTime)) {
                try {
                    value = Long.parseLong(expirationTime);
                } catch (NumberFormatException e) {
                    Log.e("MotAcct", "got " + e);
                }
            }
            return value;
        }

        /**
         * Written as decimal text so the getter above can read it back with Long.parseLong.
         */
        public static void setAccountGoogleAuthTokenExpirationTime(AccountManager am, Account account, long time) {
            setAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME", Long.toString(time));
        }

        /**
         * Context variant that always reads the Motorola account type through the content
         * resolver, without needing an Account object; same "" fallback on null context, failure
         * or missing key.
         */
        private static String getAccountData(Context context, String key) {
            String value = null;
            if (context != null) {
                try {
                    value = AccountHelper.getAccountData(context.getContentResolver(), key, "com.motorola.blur.service.bsutils.motorola");
                } catch(Exception e) {
                    Log.e("MotAcct", "got " + e);
                }
            }
            if (value == null) {
                value = "";
            }
            return value;
        }

        public static String getAccountEmail(Context context) {
            return getAccountData(context, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
        }

        public static Provider getAccountProvider(Context context) {
            String provider = getAccountData(context, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER");
            return Provider.fromString(provider);
        }

        public static String getAccountAuthToken(Context context) {
            return getAccountData(context, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
        }

        public static boolean isAccountVerified(Context context) {
            String status = getAccountData(context, "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS");
            return isStatusVerified(status);
        }

        /**
         * Compares against the VERIFIED enum constant's name ignoring case; "" or null gives
         * false.
         */
        public static boolean isStatusVerified(String status) {
            return MotoAccount.UserProfile.AccountVerificationStatus.VERIFIED.toString().equalsIgnoreCase(status);
        }

        /**
         * Reads a server-pushed setting; a null context, an exception or an unset key all give "".
         */
        private static String getCCESetting(Context context, BSSettings.ReadableKeys key) {
            String value = null;
            if (context != null) {
                try {
                    value = BSSettings.getSetting(context, context.getContentResolver(), key);
                } catch (Exception e) {
                    Log.e("MotAcct", "got " + e);
                }
            }
            if (value == null) {
                value = "";
            }
            return value;
        }

        /**
         * UNKNOWN is never supported and Google is always supported; any other provider must
         * appear in the comma-separated UserIdentityProviders setting. Example: with the setting
         * "motorola,google", MOTOID is supported because "motorola" maps to MOTOID.
         */
        public static boolean isProviderSupported(Context context, Provider provider) {
            if (provider == Provider.UNKNOWN) {
                return false;
            }
            Log.d("MotAcct", "provider : " + provider.toString());
            if ("Google".equalsIgnoreCase(provider.toString())) {
                return true;
            }

            // When the setting is unset, split returns one empty element, which maps to UNKNOWN
            // and matches nothing, so the method returns false.
            String[] providers = getCCESetting(context, BSSettings.ReadableKeys.UserIdentityProviders).split(",");
            if (providers != null && providers.length > 0) {
                for (String p : providers) {
                    if (provider == Provider.fromString(p)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public static long getGoogleTokenValidityInterval(Context context) {
            long value = 0;
            // Value is in milliseconds. Empty, non-numeric, zero or negative text all fall through
            // to the default below, so the result is always positive.
            String interval = getCCESetting(context, BSSettings.ReadableKeys.GoogleTokenValidityInterval);
            if (!TextUtils.isEmpty(interval)) {
                try {
                    value = Long.parseLong(interval);
                } catch (NumberFormatException e) {
                    Log.e("MotAcct", "got " + e);
                }
            }
            if (value <= 0) {
                // default: one hour
                value = DateUtils.HOUR_IN_MILLIS;
            }
            return value;
        }

        public static String getForgotPasswordHelpUrl(Context context) {
            return getCCESetting(context, BSSettings.ReadableKeys.ForgotPasswordHelpUrl);
        }

        /**
         * Finds the device's Google account whose name equals the email, ignoring case; null when
         * the email is empty or no account matches.
         */
        public static Account getGoogleAccount(AccountManager am, String email) {
            if (am != null && !TextUtils.isEmpty(email)) {
                for (Account account : am.getAccountsByType("com.google")) {
                    if (account.name.equalsIgnoreCase(email)) {
                        return account;
                    }
                }
            }
            return null;
        }

        /**
         * blockingGetAuthToken blocks until the authenticator answers, so this must run off the
         * main thread. With notifyAuthFailure false no notification is posted when the user must
         * act. Authenticator errors and cancellation give null; only IOException reaches the
         * caller.
         */
        public static String getGoogleAccountAuthToken(AccountManager am, Account account) throws IOException {
            if (am != null && account != null) {
                try {
                    return am.blockingGetAuthToken(account,
                            "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                            false);
                } catch (AuthenticatorException e) {
                    Log.e("MotAcct", "got " + e);
                } catch (OperationCanceledException e) {
                    Log.e("MotAcct", "got " + e);
                }
            }
            return null;
        }

        /**
         * Invalidating first stops AccountManager from handing back the same cached token; an
         * empty tokenToInvalidate skips that and just fetches.
         */
        public static String getGoogleAccountAuthTokenExt(AccountManager am, Account account, String tokenToInvalidate) throws IOException {
            if (am != null && account != null) {
                if (!TextUtils.isEmpty(tokenToInvalidate)) {
                    am.invalidateAuthToken("com.google", tokenToInvalidate);
                }
                return getGoogleAccountAuthToken(am, account);
            }
            return null;
        }

        /**
         * Draws 20 random bytes, turns them into hex text and keeps at most the first 20
         * characters, the largest length isPasswordValid accepts. Returns null if the SHA1PRNG
         * algorithm is unavailable.
         */
        public static String generateRandomPassword() {
            String password = null;
            try {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                byte[] bytes = new byte[20];
                sr.nextBytes(bytes);
                password = SRPUtil.tohex(bytes);
                if (password.length() > 20) {
                    password = password.substring(0, 20);
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e("MotAcct", "error generating a random password");
            }
            return password;
        }

        public static boolean isPasswordValid(String password) {
            // A null password counts as length 0 and so fails the check.
            int length = password != null ? password.length() : 0;
            // Accepts lengths 4 through 20 inclusive: "abc" fails, "abcd" passes, 21 characters
            // fail.
            return length >= 4 && length <= 20;
        }

        /**
         * True only when an active network exists and reports connected; a null context or missing
         * ConnectivityManager gives false.
         */
        protected static boolean isNetworkConnected(Context context) {
            boolean hasNetwork = false;
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo nwInfo = cm != null ? cm.getActiveNetworkInfo() : null;
                if (nwInfo != null && nwInfo.isConnected()) {
                    hasNetwork = true;
                }
            }
            return hasNetwork;
        }

        protected static String obfuscate(String text) {
            return StringUtils.obfuscate(text);
        }

        enum Provider {
            MOTOID,
            GOOGLE,
            UNKNOWN;

            /**
             * Matching ignores case, and both "MOTOID" and "Motorola" give MOTOID. Null or any
             * other text, including "", gives UNKNOWN, since equalsIgnoreCase(null) is false.
             */
            static Provider fromString(String provider) {
                if (MOTOID.toString().equalsIgnoreCase(provider) ||
                    "Motorola".equalsIgnoreCase(provider)) {
                    return MOTOID;
                } else if (GOOGLE.toString().equalsIgnoreCase(provider)) {
                    return GOOGLE;
                }
                return UNKNOWN;
            }
        }
    }

    /**
     * Typed wrappers over this version's private preferences, kept apart from the "moto_account"
     * file that holds the account itself, which clearAll must not wipe. With a null context,
     * setters do nothing and getters return the default.
     */
    static class Prefs {
        private final static String PREFS_NAME = "moto_account_app";

        /**
         * If the key holds a value of another type, getBoolean throws ClassCastException and the
         * default is returned instead.
         */
        public static boolean getValue(Context context, String key, boolean defValue) {
            boolean value = defValue;
            if (context != null) {
                try {
                    value = getPrefs(context).getBoolean(key, defValue);
                } catch(ClassCastException e) {
                    // NOP
                }
            }
            return value;
        }

        public static void setValue(Context context, String key, boolean value) {
            if (context != null) {
                // apply writes to disk asynchronously, but later reads in this process already see
                // the new value.
                getPrefs(context).edit().putBoolean(key, value).apply();
            }
        }

        /**
         * Same type-mismatch fallback as the boolean getter.
         */
        public static int getValue(Context context, String key, int defValue) {
            int value = defValue;
            if (context != null) {
                try {
                    value = getPrefs(context).getInt(key, defValue);
                } catch(ClassCastException e) {
                    // NOP
                }
            }
            return value;
        }

        public static void setValue(Context context, String key, int value) {
            if (context != null) {
                getPrefs(context).edit().putInt(key, value).apply();
            }
        }

        public static void removeValue(Context context, String key) {
            if (context != null) {
                getPrefs(context).edit().remove(key).apply();
            }
        }

        public static void clearAll(Context context) {
            if (context != null) {
                // Removes every key in this app's preferences file only.
                getPrefs(context).edit().clear().apply();
            }
        }

        /**
         * Returns null for a null context, but every caller checks the context first, so the null
         * is never dereferenced.
         */
        private static SharedPreferences getPrefs(Context context) {
            return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
        }
    }
}
