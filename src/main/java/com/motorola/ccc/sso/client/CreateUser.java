/*
 * Extends the login exchange for account creation. The request reuses LoginUser's login, provider
 * and credential fields and adds a user name. The response reuses LoginUser's login and token
 * handling under its own action. Because each class checks its own ACTION, a create Intent is
 * parsed only by CreateUser's fromIntent and never as a login.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;

public class CreateUser {

    private CreateUser() {
    }

    /**
     * Adds a user name, which isValid also requires for a Motorola sign-up, to the login, provider
     * and credential fields of LoginUser.Request.
     */
    public static class Request extends LoginUser.Request {
        public static final String ACTION = "com.motorola.ccc.sso.client.create.request";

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
         * Stays null when the provider constructor is used; isValid accepts that only for a
         * non-Motorola provider.
         */
        private String mUserName;

        protected Request(String userName, String login, String password) {
            super(login, password);
            mUserName = userName;
        }

        /**
         * Sets no user name, so passing the Motorola provider here yields a request that isValid
         * rejects.
         */
        protected Request(String login, String providerAuthToken, MotoAccount.Provider provider) {
            super(login, providerAuthToken, provider);
        }

        private Request(Intent intent) {
            super(intent);
            mUserName = intent.getStringExtra(KEY_USER_NAME);
        }

        @Override
        public boolean isValid() {
            // For example, a non-Motorola provider with a null name passes as long as the login
            // checks pass, while the Motorola provider with a null or empty name fails.
            return super.isValid() && (getProvider() != MotoAccount.Provider.Motorola || !TextUtils.isEmpty(mUserName));
        }

        @Override
        protected Intent toIntent() {
            final Intent intent = super.toIntent();
            intent.putExtra(KEY_USER_NAME, mUserName);
            return intent;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public String getUserName() {
            return mUserName;
        }

        @Override
        public Response createResponse(ErrorCodes errorCode) {
            // Delegates to the two-argument form with no token, so passing a success code here
            // fails the token assertion.
            return createResponse(errorCode, null);
        }

        /**
         * Overrides the LoginUser version to return a CreateUser.Response, so the reply carries
         * the create action rather than the login one.
         */
        @Override
        public Response createResponse(ErrorCodes errorCode, String motoAuthToken) {
            if (errorCode == ErrorCodes.None) {
                Utils.Assert.assertArgNotEmpty(motoAuthToken,
                        "motoAuthToken must not be empty if error is " + errorCode);
            }
            return new Response(this, errorCode, motoAuthToken);
        }
    }

    public static class Response extends LoginUser.Response {
        public static final String ACTION = "com.motorola.ccc.sso.client.create.response";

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

        private Response(Request req, ErrorCodes errorCode, String motoAuthToken) {
            super(req, errorCode, motoAuthToken);
        }

        private Response(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return ACTION;
        }
    }
}
