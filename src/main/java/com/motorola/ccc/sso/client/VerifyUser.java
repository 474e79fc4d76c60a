/*
 * Carries a verify request and its response as Intents between client and service. A Request is
 * built with a fresh id or rebuilt from an Intent, and its createResponse pairs it with an error
 * code and, on success, the verified login. The Response is sent as an Intent and rebuilt on the
 * other side by its fromIntent. Both fromIntent methods return null rather than a partly filled
 * object when the Intent's action differs or the rebuilt object fails isValid.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.ccc.sso.accounts.Utils;

public class VerifyUser {

    private VerifyUser() {
    }

    public static class Response extends BaseClient.Response {
        public static final String ACTION = "com.motorola.ccc.sso.client.verify.response";

        private String mLogin;

        /**
         * Constructor
         *
         * @param request The original request
         * @param error   The request result
         * @param login   The login user
         */
        private Response(Request request, ErrorTranslator.ErrorCodes error, String login) {
            super(request, error);
            mLogin = login;
        }

        private Response(Intent intent) {
            super(intent);
            mLogin = intent.getStringExtra(KEY_LOGIN);
        }

        /**
         * Returns null for an Intent with another action, and also for a success response that
         * lacks a login, so callers need only a null check.
         */
        public static Response fromIntent(Intent intent) {
            Response response = null;
            if (ACTION.equals(intent.getAction())) {
                response = new Response(intent);
                if (!response.isValid()) {
                    response = null;
                }
            }
            return response;
        }

        @Override
        public boolean isValid() {
            // A successful response must carry a non-empty login. A failed one is judged by the
            // base checks alone, so its login may be null.
            return isSuccess() ? (super.isValid() && !TextUtils.isEmpty(mLogin)) : super.isValid();
        }

        @Override
        public Intent toIntent() {
            Intent intent = super.toIntent();
            // Written under KEY_LOGIN, the same key the Intent constructor reads, so toIntent and
            // fromIntent round-trip.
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
    }

    public static class Request extends BaseClient.Request {
        public static final String ACTION = "com.motorola.ccc.sso.client.verify.request";

        protected Request() {
            super(generateNewId());
        }

        private Request(Intent intent) {
            super(intent);
        }

        public static Request fromIntent(Intent intent) {
            Request request = null;
            if (ACTION.equals(intent.getAction())) {
                request = new Request(intent);
                if (!request.isValid()) {
                    request = null;
                }
            }
            return request;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        @Override
        public Response createResponse(ErrorTranslator.ErrorCodes error) {
            return createResponse(error, null);
        }

        /**
         * For ErrorCodes.None the login is asserted non-empty before the Response is built,
         * matching the login rule that isValid applies to successful responses.
         */
        public Response createResponse(ErrorTranslator.ErrorCodes error, String login) {
            if (error == ErrorTranslator.ErrorCodes.None) {
                Utils.Assert.assertArgNotEmpty(login, "login must not be empty if error is " + error);
            }
            return new Response(this, error, login);
        }
    }

}
