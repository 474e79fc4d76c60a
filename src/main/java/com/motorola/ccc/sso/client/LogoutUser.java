/*
 * Represents sign-out as a request and a response that carry nothing beyond the shared request id
 * and, for the response, an error code. UserAuthClient.logoutUser builds the request, and the
 * receiver answers it through createResponse.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

public class LogoutUser {

    private LogoutUser() {
    }

    public static class Request extends BaseClient.Request {
        public static final String ACTION = "com.motorola.ccc.sso.client.logout.request";

        /**
         * Returns null for another action or for a missing id, which is the only check this
         * request has.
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

        /**
         * Each new request takes the next id from generateNewId, and that id is all that tells two
         * logout requests apart.
         */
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
            return new Response(this, errorCode);
        }
    }

    public static class Response extends BaseClient.Response {
        public static final String ACTION = "com.motorola.ccc.sso.client.logout.response";

        /**
         * Returns null unless the action matches and the request id is present.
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
