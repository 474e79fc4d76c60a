/*
 * Requests a refresh of user information and reports back whether anything changed. The request
 * carries only the shared id. The response adds a changed flag, which is kept only when the error
 * code is success.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

public class SyncUserInfo {

    private SyncUserInfo() {
    }

    public static class Request extends BaseClient.Request {
        public static final String ACTION = "com.motorola.ccc.sso.client.sync.request";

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

        protected Request() {
            super(generateNewId());
        }

        private Request(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        @Override
        public Response createResponse(ErrorCodes errorCode) {
            // Defaults changed to false, so a caller that only reports an error does not need to
            // pass a flag.
            return createResponse(errorCode, false);
        }

        public Response createResponse(ErrorCodes errorCode, boolean changed) {
            return new Response(this, errorCode, changed);
        }
    }

    public static class Response extends BaseClient.Response {
        public static final String ACTION = "com.motorola.ccc.sso.client.sync.response";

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

        /**
         * False unless the response is a success; only the constructors set it.
         */
        private boolean mChanged;

        private Response(Request req, ErrorCodes errorCode, boolean changed) {
            super(req, errorCode);
            // A changed value of true passed with a failure code is dropped, so isChanged is false
            // for every failed sync.
            if (isSuccess()) {
                mChanged = changed;
            }
        }

        private Response(Intent intent) {
            super(intent);
            if (isSuccess()) {
                mChanged = intent.getBooleanExtra(KEY_CHANGED, false);
            }
        }

        @Override
        public Intent toIntent() {
            final Intent intent = super.toIntent();
            // Written for every code; on failure it is false, and the Intent constructor ignores
            // it unless the code is success.
            intent.putExtra(KEY_CHANGED, mChanged);
            return intent;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public boolean isChanged() {
            return mChanged;
        }
    }
}
