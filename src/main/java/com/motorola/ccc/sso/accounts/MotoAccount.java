package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.sso.accounts.AccountAuthException.AuthError;
import com.motorola.ccc.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a MOTOAccount existing in AccountManager service. The class
 * provides methods for retrieving Motorola account fields including
 * {@link #getMotoAuthToken auth token}. Some of the methods are only available to
 * Moto sync service.
 */
public final class MotoAccount {
    /** The Motorola account name. */
    public static final String NAME = "Motorola";

    /** The Motorola account type. */
    public static final String TYPE = "com.motorola.blur.service.bsutils.motorola";

    /** Key for user name */
    protected static final String KEY_USER_NAME = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME";
    /** Key for user token */
    protected static final String KEY_MOTO_AUTH_TOKEN = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN";
    /** Key for user token expired state */
    protected static final String KEY_MOTO_AUTH_TOKEN_EXPIRED = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED";
    /** Key for provider auth token */
    protected static final String KEY_PROVIDER_AUTH_TOKEN = "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN";
    /** Key for provider token expiration time */
    protected static final String KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME = "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME";
    /** Key for user verification status */
    protected static final String KEY_VERIFICATION_STATUS = "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS";

    /** Key for main user id */
    protected static final String KEY_USER_ID = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID";

    /** Key for login */
    protected static final String KEY_LOGIN = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL";
    /** Key for provider */
    protected static final String KEY_PROVIDER = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER";
    /** The version of the Account */
    protected static final String KEY_VERSION = "com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION";

    // Deprecated V1 keys
    /** Key for provider user auth token */
    protected static final String KEY_GOOGLE_ACCESS_TOKEN = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN";
    /** Key for provider token expiration time */
    protected static final String KEY_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME";

    /** The current version of the MotoAccount. */
    protected static final int CURRENT_VERSION = 2;
    
    /** all V2 keys of account data bundle */
    protected static final String[] ALL_KEYS = {
        KEY_PROVIDER,
        KEY_LOGIN,
        KEY_USER_ID,
        KEY_USER_NAME,
        KEY_MOTO_AUTH_TOKEN,
        KEY_MOTO_AUTH_TOKEN_EXPIRED,
        KEY_PROVIDER_AUTH_TOKEN,
        KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME,
        KEY_VERIFICATION_STATUS,
        KEY_VERSION,
    };

    /** required V2 keys of account data bundle */
    protected static final String[] REQUIRED_KEYS = {
        KEY_PROVIDER,
        KEY_LOGIN,
        KEY_USER_ID,
        KEY_VERSION,
    };
    
    /** read-only V2 keys of account data bundle */
    protected static final String[] READ_ONLY_KEYS = {
        KEY_PROVIDER,
        KEY_LOGIN,
        KEY_USER_ID,
    };
    
    /** unprotected V2 keys of account data bundle */
    protected static final String[] UNPROTECTED_KEYS = {
        KEY_MOTO_AUTH_TOKEN_EXPIRED,
        KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME,
    };

    /**
     * These keys are not part of ALL_KEYS.
     */
    protected static final String[] DEPRECATED_V1_KEYS = {
        KEY_GOOGLE_ACCESS_TOKEN,
        KEY_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME,
    };

    /** This is an immutable part to be associated with a particular account */
    protected final String login;
    
    /** Manager used for all account data operations of this account. */
    private final MotoAccountManager mMotoAccountManager;
    
    /**
     * Filled lazily by getProviderInternal.
     */
    private Provider mProvider = null;

    /** 
     * Creates a MotoAccount with provided login.
     * <p>
     * It's hidden to the public. 
     */
    protected MotoAccount(String login, MotoAccountManager motoAccountManager) {
        // This login identifies the account in every manager lookup. getLogin returns the stored
        // value instead.
        this.login = login;
        mMotoAccountManager = motoAccountManager;
    }

    /**
     * Queries AccountManager about account existence.
     *
     * @return true if account exists on the device.
     */
    public boolean exists() {
        // Only AccountNotFoundException means absence. An account whose stored login is null or
        // empty still counts as existing.
        boolean exists = true;
        try {
            mMotoAccountManager.getAccountData(login, KEY_LOGIN);
        } catch (AccountNotFoundException e) {
            exists = false;
        }
        return exists;
    }

    /** 
     * Returns {@link Provider} used by the account. 
     * 
     * @throws AccountNotFoundException if account is deleted from the device 
    */
    public Provider getProvider() throws AccountNotFoundException {
        final String provider = mMotoAccountManager.getAccountData(login, KEY_PROVIDER);
        return Provider.fromString(provider);
    }
    
    // hidden to public
    private Provider getProviderInternal() throws AccountNotFoundException {
        if (mProvider == null) {
            mProvider = getProvider();
        }
        return mProvider;
    }

    /**
     * Returns the login of an account. This should be equal to the account
     * name.
     *
     * @throws AccountNotFoundException if account is deleted from the device
     */
    public String getLogin() throws AccountNotFoundException {
        return mMotoAccountManager.getAccountData(login, KEY_LOGIN);
    }

    /** Returns {@link com.motorola.ccc.sso.accounts.MotoAccount.LoginFormat} of an account */
    public LoginFormat getLoginFormat() {
        // Uses the login given at construction rather than the stored one, so no account lookup is
        // made and this still works after the account is deleted. Email is tested before phone
        // number.
        return Utils.Format.isEmail(login) ?
            LoginFormat.Email :
            Utils.Format.isPhoneNumber(login) ?
                LoginFormat.PhoneNumber :
                LoginFormat.Unknown;
    }

    /**
     * Returns the ID of an account. This ID is a main user ID.
     *
     * @throws AccountNotFoundException if account is deleted from the device
     */
    public String getUserId() throws AccountNotFoundException {
        return mMotoAccountManager.getAccountData(login, KEY_USER_ID);
    }
    
    /** Returns user name of the account. */
    public String getUserName() throws AccountNotFoundException {
        return mMotoAccountManager.getAccountData(login, KEY_USER_NAME);
    }

    // hidden to public
    /**
     * Sets user name for the account.
     *
     * @param name the user name to set
     * 
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    protected void setUserName(String name) throws AccountNotFoundException  {
        mMotoAccountManager.setAccountData(login, KEY_USER_NAME, name);
    }
    
    /**
     * Returns a Motorola auth token.
     * <p>
     * The method shouldn't be called on the main thread.
     *
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     * @throws AccountAuthException if the account is not authenticated or
     *             the cached auth token is not valid
     */
    public String getMotoAuthToken() throws AccountNotFoundException, AccountAuthException {
        // Unlike the non-Motorola path of getProviderAuthToken, an authentication failure is
        // thrown here even when a valid token is cached.
        Utils.Assert.assertNotMainThread();
        mMotoAccountManager.validateAccountAuthenticated();
        final String authToken = getCachedMotoAuthToken();
        if (!isTokenValid(authToken, isCachedMotoAuthTokenExpired())) {
            throw new AccountAuthException(AuthError.UnknownError);
        }
        return authToken;
    }
    
    /**
     * Marks the cached auth token of the account as expired.
     *
     * @throws AccountNotFoundException if account is deleted from
     *             the device
     */
    public void invalidateMotoAuthToken() throws AccountNotFoundException {
        mMotoAccountManager.setAccountData(login, KEY_MOTO_AUTH_TOKEN_EXPIRED, Boolean.toString(true));
    }

    /**
     * Retrieves Motorola auth token from device's cache.
     *
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    public String getCachedMotoAuthToken() throws AccountNotFoundException {
        return mMotoAccountManager.getAccountData(login, KEY_MOTO_AUTH_TOKEN);
    }

    // hidden to public
    /**
     * Caches a Motorola auth token.
     * <p>
     * If the token is invalid, i.e. null or empty, {@link #invalidateMotoAuthToken()} is called.
     *
     * @param authToken the token to set
     * 
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    protected void setCachedMotoAuthToken(String authToken) throws AccountNotFoundException {
        // An empty or null token is never stored; it only marks the existing token expired. A
        // valid token clears the expired flag before the token itself is written.
        if (isTokenValid(authToken)) {
            mMotoAccountManager.setAccountData(login, KEY_MOTO_AUTH_TOKEN_EXPIRED, Boolean.toString(false));
            mMotoAccountManager.setAccountData(login, KEY_MOTO_AUTH_TOKEN, authToken);
        } else {
            invalidateMotoAuthToken();
        }
    }
    
    /**
     * Checks if a cached auth token is still valid, i.e. non-empty and
     * not yet expired.
     *
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    public boolean isCachedMotoAuthTokenValid() throws AccountNotFoundException {
        return isTokenValid(getCachedMotoAuthToken(), isCachedMotoAuthTokenExpired());
    }

    /**
     * A missing or unparsable flag counts as not expired, so a stored token without the flag is
     * treated as valid.
     */
    private boolean isCachedMotoAuthTokenExpired() throws AccountNotFoundException {
        final String expired = mMotoAccountManager.getAccountData(login, KEY_MOTO_AUTH_TOKEN_EXPIRED);
        return StringUtils.parseBoolean(expired, false);
    }

    /**
     * Invalidates provider auth token associated with the account.
     * <p>
     * If provider is MotoID, it is just invalidating the
     * {@link #invalidateMotoAuthToken()}.
     *
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    public void invalidateProviderAuthToken() throws AccountNotFoundException {
        if (getProviderInternal() == Provider.Motorola) {
            invalidateMotoAuthToken();
        } else {
            // Zero is earlier than now(), so the kept token reads as expired without being
            // removed.
            mMotoAccountManager.setAccountData(login, KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME, Long.toString(0));
        }
    }

    /**
     * Returns provider auth token associated with the account.
     * <p>
     * If provider is MotoID, it is just retrieving
     * {@link #getMotoAuthToken auth token}.
     * <p>
     * The method shouldn't be called on the main thread.
     *
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     * @throws AccountAuthException if the cached provider auth token is not
     *             valid
     */
    public String getProviderAuthToken() throws AccountNotFoundException, AccountAuthException {
        // Non-Motorola providers defer an authentication failure. A still-valid cached token is
        // returned even when the account is not authenticated. The remembered error is thrown only
        // if the token is invalid, and UnknownError is used when there was none.
        if (getProviderInternal() == Provider.Motorola) {
            return getMotoAuthToken();
        } else {
            Utils.Assert.assertNotMainThread();
            AuthError authError = null;
            try {
                mMotoAccountManager.validateAccountAuthenticated();
            } catch (AccountAuthException e) {
                authError = e.getError();
            }
            final String authToken = getCachedProviderAuthToken();
            if (!isTokenValid(authToken, getCachedProviderAuthTokenExpirationTime())) {
                throw new AccountAuthException(authError == null ? AuthError.UnknownError : authError);
            }
            return authToken;
        }
    }

    /**
     * Returns provider auth token associated with the account from device's
     * cache.
     * <p>
     * If provider is MotoID, it is just retrieving
     * {@link #getCachedMotoAuthToken() auth token}.
     *
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    public String getCachedProviderAuthToken() throws AccountNotFoundException {
        return getProviderInternal() == Provider.Motorola ?
                getCachedMotoAuthToken() :
                mMotoAccountManager.getAccountData(login, KEY_PROVIDER_AUTH_TOKEN);
    }

    // hidden to public
    /**
     * Sets provider auth token for the account.
     * <p>
     * If provider is MotoID, it is just setting
     * {@link #setCachedMotoAuthToken(String) auth token}.
     *
     * @param authToken the token to set
     * 
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    protected void setCachedProviderAuthToken(String authToken) throws AccountNotFoundException {
        if (getProviderInternal() == Provider.Motorola) {
            setCachedMotoAuthToken(authToken);
        } else {
            if (isTokenValid(authToken)) {
                // The expiration is computed before any write, so a failure while reading the
                // provider leaves the token data unchanged. This reads the provider through
                // getProvider, not the cached one.
                final long expirationTime = getNewExpirationTime(mMotoAccountManager, getProvider());
                mMotoAccountManager.setAccountData(login, KEY_PROVIDER_AUTH_TOKEN, authToken);
                mMotoAccountManager.setAccountData(login, KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME, Long.toString(expirationTime));
            } else {
                invalidateProviderAuthToken();
            }
        }
    }

    /**
     * Motorola tokens have no stored time, so the expired flag maps to 0 (expired) or
     * Long.MAX_VALUE (no limit). For other providers a missing or unparsable value also yields 0,
     * which is earlier than now() and so counts as expired.
     */
    protected long getCachedProviderAuthTokenExpirationTime() throws AccountNotFoundException {
        long expirationTime = 0;
        if (getProviderInternal() == Provider.Motorola) {
            if (!isCachedMotoAuthTokenExpired()) {
                // Long.MAX_VALUE is never earlier than now(), so a non-expired Motorola token
                // never times out here.
                expirationTime = Long.MAX_VALUE;
            }
        } else {
            final String expirationString = mMotoAccountManager.getAccountData(login, KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME);
            expirationTime = StringUtils.parseLong(expirationString, 0);
        }
        return expirationTime;
    }

    /**
     * Checks if a cached provider token is still valid. I.e. it coincides with
     * {@link #isCachedMotoAuthTokenValid()} if provider is MotoID.
     *
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    public boolean isCachedProviderAuthTokenValid() throws AccountNotFoundException {
        return getProviderInternal() == Provider.Motorola ?
                isCachedMotoAuthTokenValid() :
                isTokenValid(getCachedProviderAuthToken(), getCachedProviderAuthTokenExpirationTime());
    }

    /**
     * Checks if the account is verified.
     *
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    public boolean isVerified() throws AccountNotFoundException {
        // A missing or unrecognised status reads as Unverified.
        return VerificationStatus.fromString(mMotoAccountManager.getAccountData(login, KEY_VERIFICATION_STATUS)) == VerificationStatus.Verified;
    }

    // hidden to public
    /**
     * Sets account verification status.
     *
     * @param verified new verification status
     * 
     * @throws AccountNotFoundException if account is deleted from the
     *             device
     */
    protected void setVerified(boolean verified) throws AccountNotFoundException {
        mMotoAccountManager.setAccountData(login, KEY_VERIFICATION_STATUS,
            VerificationStatus.fromBool(verified).toString());
    }
    
    /**
     * Returns version of the Account data format
     * 
     * @throws AccountNotFoundException if account is deleted from the device
     */
     public int getVersion() throws AccountNotFoundException {
         // A missing or unparsable version yields 0, which AccountData.isValid rejects.
         return StringUtils.parseInt(mMotoAccountManager.getAccountData(login, KEY_VERSION), 0);
     }
    
    /**
     * The result is now() plus the authenticator's validity interval, so the interval must also be
     * in milliseconds. For example, now() at 5,000,000 and an interval of 3,600,000 give
     * 8,600,000. The interval is asserted positive before it is used.
     */
    private static long getNewExpirationTime(MotoAccountManager motoAccountManager, Provider provider) {
        final ProviderAuthenticator authenticator = motoAccountManager.getProviderAuthenticator(provider);
        final long maxLifespan = authenticator.getAuthTokenValidityInterval();
        Utils.Assert.assertPositive(maxLifespan, "auth token validity interval is negative");
        return now() + maxLifespan;
    }

    private static boolean isTokenValid(String authToken) {
        return !TextUtils.isEmpty(authToken);
    }

    /**
     * A null or empty token is invalid whatever its expiry state.
     */
    private static boolean isTokenValid(String authToken, boolean expired) {
        return isTokenValid(authToken) && !expired;
    }

    private static boolean isTokenValid(String authToken, long expirationTime) {
        return isTokenValid(authToken, isExpired(expirationTime));
    }

    /**
     * An expiration time equal to now() is still valid; only strictly earlier times are expired.
     */
    private static boolean isExpired(long expirationTime) {
        return expirationTime < now();
    }

    /**
     * Times here are wall-clock milliseconds from System.currentTimeMillis, so a stored
     * expiration time still compares with now() after a reboot.
     */
    private static long now() {
        return System.currentTimeMillis();
    }
    
    /**
     * A null key matches nothing, because TextUtils.equals is false for null against a non-null
     * constant.
     */
    protected static boolean isRequiredKey(String key) {
        boolean found = false;
        for (final String k : REQUIRED_KEYS) {
            if (TextUtils.equals(key, k)) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    protected static boolean isReadOnlyKey(String key) {
        boolean found = false;
        for (final String k : READ_ONLY_KEYS) {
            if (TextUtils.equals(key, k)) {
                found = true;
                break;
            }
        }
        return found;
    }

    protected static boolean isUnprotectedKey(String key) {
        boolean found = false;
        for (final String k : UNPROTECTED_KEYS) {
            if (TextUtils.equals(key, k)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /** Represents account data. */
    public static class AccountData {
        /**
         * This bundle is never shared. The constructor copies the given bundle and getBundle
         * returns a copy.
         */
        private Bundle mData;

        private AccountData(Bundle data) {
            mData = new Bundle(data);
        }
        
        protected AccountData() {
            mData = new Bundle();
        }
        
        protected boolean has(String key) {
            return !TextUtils.isEmpty(get(key));
        }
        
        /**
         * Empty values remove the key, so has and isValid treat an empty string and a missing key
         * the same.
         */
        protected void set(String key, String value) {
            if (TextUtils.isEmpty(value)) {
                mData.remove(key);
            } else {
                mData.putString(key, value);
            }
        }
        
        protected String get(String key) {
            return mData.getString(key);
        }

        protected Set<String> keys() {
            return mData.keySet();
        }

        protected Provider getProvider() {
            return Provider.fromString(get(KEY_PROVIDER));
        }

        protected String getLogin() {
            return get(KEY_LOGIN);
        }
        
        protected int getVersion() {
            return StringUtils.parseInt(get(KEY_VERSION), 0);
        }
        
        protected Bundle getBundle() {
            return new Bundle(mData);
        }
        
        protected boolean isInvalid() {
            return !isValid();
        }

        /**
         * Every required key must be non-empty, the provider must parse, and the version must be
         * at least 1. Only the first missing required key is logged.
         */
        protected boolean isValid() {
            for (final String key : REQUIRED_KEYS) {
                if (TextUtils.isEmpty(get(key))) {
                    Log.e("MotAcct", 
                        "found no account data associated with required key: " + key);
                    return false;
                }
            }
            return getProvider() != null  && getVersion() > 0;
        }

        /** Helps build an {@link AccountData} instance. */
        public static class Builder {
            private Bundle mBuilderData;
            private Context mContext;

            /**
             * Creates an instance of the builder. The provided context is used
             * to retrieve a MotoAccountManager.
             *
             * @param context android context
             */
            public Builder(Context context) {
                mContext = context;
                mBuilderData = new Bundle();
            }

            private void set(String key, String value) {
                if (TextUtils.isEmpty(value)) {
                    mBuilderData.remove(key);
                } else {
                    mBuilderData.putString(key, value);
                }
            }
            
            /**
             * Sets provider into account data bundle.
             *
             * @param provider to set
             * @return reference to this builder
             */
            public Builder setProvider(Provider provider) {
                set(KEY_PROVIDER, provider.toString());
                return this;
            }

            /**
             * Sets login into account data bundle.
             *
             * @param login to set
             * @return reference to this builder
             */
            public Builder setLogin(String login) {
                set(KEY_LOGIN, StringUtils.toLowerCase(login));
                return this;
            }

            /**
             * Sets user name into account data bundle.
             *
             * @param name to set
             * @return reference to this builder
             */
            public Builder setUserName(String name) {
                set(KEY_USER_NAME, name);
                return this;
            }

            /**
             * Sets user ID into account data bundle.
             *
             * @param userId the ID to set
             * @return reference to this builder
             */
            public Builder setUserId(String userId) {
                set(KEY_USER_ID, userId);
                return this;
            }

            /**
             * Sets Moto auth token into account data bundle.
             *
             * @param token to set
             * @return reference to this builder
             */
            public Builder setMotoAuthToken(String token) {
                set(KEY_MOTO_AUTH_TOKEN, token);
                return this;
            }

            /**
             * Sets provider auth token into account data bundle.
             *
             * @param token to set
             * @return reference to this builder
             */
            public Builder setProviderAuthToken(String token) {
                set(KEY_PROVIDER_AUTH_TOKEN, token);
                return this;
            }

            /**
             * Sets verification status into account data bundle.
             *
             * @param verified status to set
             * @return reference to this builder
             */
            public Builder setVerified(boolean verified) {
                set(KEY_VERIFICATION_STATUS, VerificationStatus.fromBool(verified).toString());
                return this;
            }

            /**
             * Builds account data bundle.
             *
             * @throws IllegalStateException if some of required fields are not
             *             set
             * @return new bundle of {@link AccountData}
             */
            public AccountData build() {
                // The builder's bundle is copied, so the builder can still be changed after build
                // without affecting the result.
                final AccountData accountData = new AccountData(mBuilderData);
                // Provider is checked first because the provider token expiration below depends on
                // the provider's authenticator.
                final Provider provider = accountData.getProvider();
                if (provider == null) {
                    throw new IllegalStateException("provider is not set");
                }
                
                // An expiration is derived only when a provider token is present, and it counts
                // from the moment build runs.
                if (accountData.has(KEY_PROVIDER_AUTH_TOKEN)) {
                    final MotoAccountManager am = MotoAccountManager.get(mContext);
                    final long expirationTime = MotoAccount.getNewExpirationTime(am, provider);
                    accountData.set(KEY_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME, Long.toString(expirationTime));
                }

                // A newly supplied Motorola token starts as not expired.
                if (accountData.has(KEY_MOTO_AUTH_TOKEN)) {
                    accountData.set(KEY_MOTO_AUTH_TOKEN_EXPIRED, Boolean.toString(false));
                }
                
                // The version is always set here, before validation, because KEY_VERSION is
                // required and the builder has no setter for it.
                accountData.set(KEY_VERSION, Integer.toString(CURRENT_VERSION));
                
                if (accountData.isInvalid()) {
                    throw new IllegalStateException("missing some required parameter");
                }
                
                return accountData;
            }
        }
    }

    /**
     * Verification status.
     */
    public static enum VerificationStatus {
        Verified, Unverified;

        /**
         * Creates verification status object from string.
         *
         * @param status string to create object from
         * @return the status object
         */
        public static VerificationStatus fromString(String status) {
            // Anything other than a case-insensitive "Verified", including null, reads as
            // Unverified.
            return Verified.toString().equalsIgnoreCase(status) ? Verified : Unverified;
        }

        /**
         * Creates verification status object from boolean flag.
         *
         * @param status boolean flag to create object from
         * @return the status object
         */
        public static VerificationStatus fromBool(boolean status) {
            return status ? Verified : Unverified;
        }
    }

    /** The enum represents possible account login formats */
    public static enum LoginFormat {Email, PhoneNumber, Unknown}

    /**
     * Represents Provider of a MotoAccount. The enumeration is open to
     * extension. Predefined Providers have corresponding constants in the class.
     * Predefined providers can be referenced to using '==' operator;
     */
    public static class Provider {
        public static final Provider Motorola = new Provider("Motorola");
        public static final Provider Google = new Provider("Google");
        public static final Provider Facebook = new Provider("Facebook");
        public static final Provider Lenovo = new Provider("Lenovo");

        /**
         * Read and changed only inside the synchronized static methods, which keep additions from
         * fromString serialized.
         */
        private static final Set<Provider> values = new HashSet<Provider>() {
            {add(Motorola); add(Google); add(Facebook); add(Lenovo);}
        };
        
        /**
         * Returns a copy made under the class lock, so callers can iterate it while fromString
         * adds providers.
         */
        public static synchronized Set<Provider> values() {
            return new HashSet<Provider>(values);
        }

        /**
         * Creates an object of a Provider by its name. If such a provider
         * doesn't exist, a new Provider with such a name is created.
         *
         * @param name of the Provider
         * @return the provider object or null if the name is null or empty
         */
        public static synchronized Provider fromString(String name) {
            // Names are matched case-insensitively, so a predefined provider is always returned as
            // its own instance and '==' works for it. An unknown name is added to the shared set
            // for the life of the process and reused on later calls. Null or empty yields null.
            if (!TextUtils.isEmpty(name)) {
                for (Provider provider : values) {
                    if (provider.name.equalsIgnoreCase(name)) {
                        return provider;
                    }
                }
                // if there is no such a provider, create a new one
                Provider newProvider = new Provider(name);
                values.add(newProvider);
                return newProvider;
            }

            return null;
        }
        
        private final String name;

        private Provider(String name) {
            this.name = name;
        }

        public final String name() {
            return name;
        }
        
        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Provider)) return false;

            Provider other = (Provider) o;
            // Equality ignores case, and hashCode lowercases the name to stay consistent with it.
            return name.equalsIgnoreCase(other.name);
        }
        
        @Override
        public int hashCode() {
            return name.toLowerCase().hashCode();
        }
    }
}
