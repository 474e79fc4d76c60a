/*
 * Asks for a password reset for one login. Both the request and the response carry that login
 * along with the shared id, and the response adds the error code. The login is lowercased only
 * when the request is built locally; Intents carry it as given.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.util.StringUtils;

public class ResetPassword {

    private ResetPassword() {
    }

    public static class Request extends BaseClient.Request {
        public static final String ACTION = "com.motorola.ccc.sso.client.reset.password.request";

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

        private String mLogin;

        /**
         * Lowercases the login through StringUtils, so "ABC" is stored and sent as "abc".
         */
        protected Request(String login) {
            super(generateNewId());
            mLogin = StringUtils.toLowerCase(login);
        }

        protected Request(Intent intent) {
            super(intent);
            mLogin = intent.getStringExtra(KEY_LOGIN);
        }

        @Override
        public boolean isValid() {
            // A reset needs a non-empty login besides the id; without one, sending is dropped and
            // fromIntent returns null.
            return super.isValid() && !TextUtils.isEmpty(mLogin);
        }

        @Override
        protected Intent toIntent() {
            final Intent intent = super.toIntent();
            intent.putExtra(KEY_LOGIN, mLogin);
            return intent;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public String getLogin() {
            return mLogin;
        }

        @Override
        public Response createResponse(ErrorCodes errorCode) {
            return new Response(this, errorCode);
        }
    }

    public static class Response extends BaseClient.Response {
        public static final String ACTION = "com.motorola.ccc.sso.client.reset.password.response";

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

        private Response(Request req, ErrorCodes errorCode) {
            super(req, errorCode);
            // Copies the login from the request so that the reply names the account even when the
            // reset fails.
            mLogin = req.mLogin;
        }

        private Response(Intent intent) {
            super(intent);
            mLogin = intent.getStringExtra(KEY_LOGIN);
        }

        @Override
        public boolean isValid() {
            // The login is required for every error code, unlike LoginUser.Response, where a
            // failed response may lack it.
            return super.isValid() && !TextUtils.isEmpty(mLogin);
        }

        @Override
        public Intent toIntent() {
            final Intent intent = super.toIntent();
            intent.putExtra(KEY_LOGIN, getLogin());
            return intent;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public String getLogin() {
            return mLogin;
        }
    }

}
