/*
 * Builds the DELETE call that removes the association between a device and a user. Request checks
 * its three arguments and, only if all are non-empty, fills the inherited request settings and
 * marks itself valid; if any check fails, the request is left invalid. Its URL puts the device id
 * and then the user id after the root path. Response hands its body to WSResponseParser.parse,
 * runs that once on first use, caches the result and exposes only the resulting error code.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.Utils;

class UnlinkUserWS {
    private static final String TAG = "UserAuth.UnlinkUserWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private UnlinkUserWS() {
    }

    static class Request extends BaseWS.Request {
        private static final String MY_URL = "/v1/gui/association.json";
        private static final int RETRY_COUNT = 3;
        private String mDeviceId;
        private String mUserId;

        /**
         * The inherited fields are set only after all three checks pass, so a rejected request
         * never carries a partly filled configuration.
         */
        protected Request(String userId, String token, String deviceId) {
            try {
                Utils.Assert.assertArgNotEmpty(userId, "userId is empty");
                Utils.Assert.assertArgNotEmpty(token, "token is empty");
                Utils.Assert.assertArgNotEmpty(deviceId, "deviceId is empty");
            } catch (IllegalArgumentException e) {
                // Leaves the request invalid
                Log.e(TAG, "Request: " + e.getMessage());
                return;
            }
            mUserId = userId;
            mDeviceId = deviceId;
            // Sets the inherited retry limit to RETRY_COUNT, which is 3.
            mMaxRetries = RETRY_COUNT;
            mHttpRequestType = MMApiWSRequest.HttpRequestType.DELETE;
            mUseOAuth = true;
            mSessionToken = token;
            mTokenType = MMApiWSRequest.TokenType.USER;
            mSkipUserSessionValidation = true;
            mRequireProvisionedDevice = true;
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
            // Example: baseUrl B, device id "d1", user id "u7" and app id "a b" give B +
            // "/v1/gui/association.json/d1/u7?appid=a%20b". Only appId goes through Uri.encode.
            StringBuilder sb = new StringBuilder(baseUrl);
            sb.append(getRootUrl());
            sb.append("/" + mDeviceId);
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
         * Parses lazily and caches the result. parse always returns a non-null object, so the
         * cached value is reused on every later call.
         */
        private WSResponseParser.ResponseData getParsedData() {
            if (mParsedData == null) {
                mParsedData = WSResponseParser.parse(this);
            }
            return mParsedData;
        }

        /**
         * Returns None on success; otherwise returns the transport-level or service-reported code
         * that WSResponseParser chose.
         */
        public ErrorTranslator.ErrorCodes getProcessedError() {
            return getParsedData().error;
        }
    }
}
