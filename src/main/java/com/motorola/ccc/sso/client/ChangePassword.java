/*
 * Carries a password change as an Intent request holding the current and the new password,
 * answered by a response that holds only the request id and an error code. A caller builds the
 * request and sends its Intent. The receiver rebuilds the request with fromIntent and replies
 * through createResponse. The caller then parses the reply with Response.fromIntent and pairs it
 * with the request by id.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

public class ChangePassword {

    private ChangePassword() {
    }

    public static class Request extends BaseClient.Request {
        public static final String ACTION = "com.motorola.ccc.sso.client.change.password.request";

        /**
         * Returns null both for a different action and for an Intent whose id or either password
         * is missing or empty, so a non-null result has every field filled.
         */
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

        private String mPassword;
        private String mNewPassword;

        /**
         * Takes a fresh id from generateNewId; the passwords are stored as given and are not
         * checked until isValid runs.
         */
        protected Request(String password, String newPassword) {
            super(generateNewId());
            mPassword = password;
            mNewPassword = newPassword;
        }

        protected Request(Intent intent) {
            super(intent);
            mPassword = intent.getStringExtra(KEY_PASSWORD);
            mNewPassword = intent.getStringExtra(KEY_NEW_PASSWORD);
        }

        @Override
        public boolean isValid() {
            // Both passwords must be non-empty in addition to the id; an empty new password makes
            // UserAuthClient drop the request instead of sending it.
            return super.isValid() &&
                    !TextUtils.isEmpty(mPassword) &&
                    !TextUtils.isEmpty(mNewPassword);
        }

        @Override
        protected Intent toIntent() {
            final Intent intent = super.toIntent();
            intent.putExtra(KEY_PASSWORD, mPassword);
            intent.putExtra(KEY_NEW_PASSWORD, mNewPassword);
            return intent;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public String getPassword() {
            return mPassword;
        }

        public String getNewPassword() {
            return mNewPassword;
        }

        @Override
        public Response createResponse(ErrorCodes errorCode) {
            return new Response(this, errorCode);
        }
    }

    public static class Response extends BaseClient.Response {
        public static final String ACTION = "com.motorola.ccc.sso.client.change.password.response";

        /**
         * Follows the same null rule as Request.fromIntent; validity here depends only on the
         * request id being present.
         */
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

        private Response(Request req, ErrorCodes errorCode) {
            super(req, errorCode);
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
