/*
 * Models sign-in as an Intent request and response. The request holds a login and one credential
 * chosen by the provider: a password for Motorola, or a provider auth token for any other
 * provider. Only that credential is written to or read from the Intent. The response echoes the
 * login and carries the auth token only on success. Both classes rebuild from Intents through
 * fromIntent, which yields null for a foreign action or for failed validation, and CreateUser
 * extends both.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.util.StringUtils;

public class LoginUser {

    private LoginUser() {
    }

    public static class Request extends BaseClient.Request {
        public static final String ACTION = "com.motorola.ccc.sso.client.login.request";

        public static Request fromIntent(Intent intent) {
            Request req = null;
            if (ACTION.equals(intent.getAction())) {
                req = new Request(intent);
                if (!req.isValid()) {
                    req = null;
                }
            }
            return req;
        }

        /**
         * Lowercased when the request is built locally, but kept exactly as sent when read from an
         * Intent.
         */
        private String mLogin;
        private MotoAccount.Provider mProvider;
        private String mPassword;
        private String mProviderAuthToken;

        /**
         * Always uses the Motorola provider, so the password is the credential that isValid and
         * toIntent use.
         */
        protected Request(String login, String password) {
            super(generateNewId());
            // Lowercases through StringUtils, so "ABC" is stored and sent as "abc".
            mLogin = StringUtils.toLowerCase(login);
            mProvider = MotoAccount.Provider.Motorola;
            mPassword = password;
        }

        protected Request(String login, String providerAuthToken, MotoAccount.Provider provider) {
            super(generateNewId());
            mLogin = StringUtils.toLowerCase(login);
            mProvider = provider;
            mProviderAuthToken = providerAuthToken;
        }

        protected Request(Intent intent) {
            super(intent);
            mLogin = intent.getStringExtra(KEY_LOGIN);
            // Parses the provider name written by toIntent; the provider then selects which
            // credential extra is read, and the other credential stays null.
            mProvider = MotoAccount.Provider.fromString(intent.getStringExtra(KEY_PROVIDER));
            if (mProvider == MotoAccount.Provider.Motorola) {
                mPassword = intent.getStringExtra(KEY_PASSWORD);
            } else {
                mProviderAuthToken = intent.getStringExtra(KEY_PROVIDER_AUTH_TOKEN);
            }
        }

        @Override
        public boolean isValid() {
            // Checks only the credential that belongs to the provider: with Motorola an empty
            // password fails even if a token is set, and with any other provider the token must be
            // non-empty.
            return super.isValid() &&
                    (mProvider != null) &&
                    !TextUtils.isEmpty(mLogin) &&
                    (!TextUtils.isEmpty((mProvider == MotoAccount.Provider.Motorola) ?
                                    mPassword : mProviderAuthToken)
                    );
        }

        @Override
        protected Intent toIntent() {
            final Intent intent = super.toIntent();
            intent.putExtra(KEY_LOGIN, mLogin);
            // A null provider would throw here, but sendServiceRequest runs isValid first, and
            // isValid rejects a null provider.
            intent.putExtra(KEY_PROVIDER, mProvider.toString());
            if (mProvider == MotoAccount.Provider.Motorola) {
                intent.putExtra(KEY_PASSWORD, mPassword);
            } else {
                intent.putExtra(KEY_PROVIDER_AUTH_TOKEN, mProviderAuthToken);
            }
            return intent;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getPassword() {
            return mPassword;
        }

        public String getProviderAuthToken() {
            return mProviderAuthToken;
        }

        public MotoAccount.Provider getProvider() {
            return mProvider;
        }

        @Override
        public Response createResponse(ErrorCodes errorCode) {
            return createResponse(errorCode, null);
        }

        /**
         * On success the token must be non-empty, which Utils.Assert checks before the response is
         * built; failure codes accept a null token.
         */
        public Response createResponse(ErrorCodes errorCode, String motoAuthToken) {
            if (errorCode == ErrorCodes.None) {
                Utils.Assert.assertArgNotEmpty(motoAuthToken,
                        "motoAuthToken must not be empty if error is " + errorCode);
            }
            return new Response(this, errorCode, motoAuthToken);
        }
    }

    public static class Response extends BaseClient.Response {
        public static final String ACTION = "com.motorola.ccc.sso.client.login.response";

        public static Response fromIntent(Intent intent) {
            Response res = null;
            if (ACTION.equals(intent.getAction())) {
                res = new Response(intent);
                if (!res.isValid()) {
                    res = null;
                }
            }
            return res;
        }

        private String mLogin;
        private String mMotoAuthToken;

        /**
         * Reads the request's private login directly, which is allowed between nested classes of
         * LoginUser. The token is kept only when the code is success, so a failed response never
         * carries one.
         */
        protected Response(Request req, ErrorCodes errorCode, String motoAuthToken) {
            super(req, errorCode);
            mLogin = req.mLogin;
            if (isSuccess()) {
                mMotoAuthToken = motoAuthToken;
            }
        }

        protected Response(Intent intent) {
            super(intent);
            mLogin = intent.getStringExtra(KEY_LOGIN);
            // The token extra is read only for a success code; on failure the token stays null
            // even if the Intent holds one.
            if (isSuccess()) {
                mMotoAuthToken = intent.getStringExtra(KEY_MOTO_AUTH_TOKEN);
            }
        }

        @Override
        public boolean isValid() {
            // A success response needs a login and a token as well as the id, while a failure
            // response needs only the id and may lack a login.
            return isSuccess() ?
                    super.isValid() && !TextUtils.isEmpty(mLogin) && !TextUtils.isEmpty(mMotoAuthToken) :
                    super.isValid() ;
        }

        @Override
        public Intent toIntent() {
            final Intent intent = super.toIntent();
            intent.putExtra(KEY_LOGIN, getLogin());
            if (isSuccess()) {
                intent.putExtra(KEY_MOTO_AUTH_TOKEN, getMotoAuthToken());
            }
            return intent;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getMotoAuthToken() {
            return mMotoAuthToken;
        }
    }

}
