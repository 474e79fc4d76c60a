/*
 * Builds the POST call that verifies a user against the pin endpoint, using the user's session
 * token. Request checks that the user id and token are non-empty before filling the inherited
 * request settings and marking itself valid; if either check fails, the request is left invalid.
 * Its URL appends the user id to the root path. Response parses its body through WSResponseParser
 * once, caches the result and exposes only the resulting error code.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.Utils;

class VerifyUserWS {
    private static final String TAG = "UserAuth.VerifyUserWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private VerifyUserWS() {
    }

    static class Request extends BaseWS.Request {
        private static final int DO_NOT_RETRY = 0;
        private static final String MY_URL = "/v1/gui/pin.json";
        private String mUserId;

        /**
         * Fields are assigned only after both checks pass, so an invalid request carries no
         * partial settings.
         */
        protected Request(String userId, String token) {
            try {
                Utils.Assert.assertArgNotEmpty(userId, "userId is empty");
                Utils.Assert.assertArgNotEmpty(token, "token is empty");
            } catch (IllegalArgumentException e) {
                // Leaves the request invalid
                Log.e(TAG, "Request: " + e.getMessage());
                return;
            }
            mUserId = userId;
            // DO_NOT_RETRY is 0, so the inherited retry limit permits no retries for this POST.
            mMaxRetries = DO_NOT_RETRY;
            mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
            mUseOAuth = true;
            mSessionToken = token;
            mTokenType = MMApiWSRequest.TokenType.USER;
            mSkipUserSessionValidation = true;
            // Unlike the unlink request, this call does not set the provisioned-device
            // requirement.
            mRequireProvisionedDevice = false;
            setValid(true);
        }

        @Override
        protected String logTag() {
            return TAG;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(String baseUrl, String appId, String deviceId, String loadBalancerValue) {
            // Example: baseUrl B, user id "u7" and app id "a b" give B +
            // "/v1/gui/pin.json/u7?appid=a%20b". Only appId is encoded.
            StringBuilder sb = new StringBuilder(baseUrl);
            sb.append(getRootUrl());
            sb.append("/" + mUserId);
            sb.append("?appid=").append(Uri.encode(appId));
            if (DEBUG()) {
                Log.d(TAG, "Request: url = " + sb.toString());
            }
            return sb.toString();
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] message) {
            return new Response(statusCode, message, this);
        }
    }

    static class Response extends BaseWS.Response {
        private WSResponseParser.ResponseData mParsedData;

        private Response(int statusCode, byte[] message, Request request) {
            super(statusCode, message, request);
        }

        @Override
        protected String logTag() {
            return TAG;
        }

        /**
         * Parses on first call and keeps the result; parse never returns null, so later calls
         * reuse it.
         */
        private WSResponseParser.ResponseData getParsedData() {
            if (mParsedData == null) {
                mParsedData = WSResponseParser.parse(this);
            }
            return mParsedData;
        }

        /**
         * Returns None when both the response status and the payload's "error" field mean success.
         */
        public ErrorTranslator.ErrorCodes getProcessedError() {
            return getParsedData().error;
        }
    }
}
