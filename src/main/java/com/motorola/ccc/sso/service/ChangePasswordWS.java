/*
 * Builds the password-change web-service call and reads its reply. The Request constructor checks
 * all four inputs and stores them. It then builds a JSON body of the login and the old and new
 * passwords, and configures a single-attempt signed POST; only after that is the request marked
 * valid. The user id goes into the URL query rather than the body. The Response parses the reply
 * once, on first access, and exposes the error, user id and auth token from that parsed data.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class ChangePasswordWS {

    private static final String TAG = "UserAuth.ChangePwdWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private ChangePasswordWS() {
    }

    static class Request extends BaseWS.Request {
        private static final String MY_URL = "/v2/gui/password/change.json";
        private static final int DO_NOT_RETRY = 0;
        private String mLogin;
        private String mUserId;
        private String mPassword;
        private String mNewPassword;

        /**
         * If any argument is empty, the error is logged and the constructor returns with no fields
         * set and the request left invalid. The assertions run in order, so only the first failure
         * is reported.
         */
        protected Request(String login, String userId, String password, String newPassword) {
            try {
                Utils.Assert.assertArgNotEmpty(login, "login is empty");
                Utils.Assert.assertArgNotEmpty(userId, "userId is empty");
                Utils.Assert.assertArgNotEmpty(password, "password is empty");
                Utils.Assert.assertArgNotEmpty(newPassword, "new password is empty");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Request: " + e.getMessage());
                return; // Invalid Request; Nothing more to do
            }

            mLogin = login;
            mUserId = userId;
            mPassword = password;
            mNewPassword = newPassword;

            // A null or empty payload also leaves the request invalid, since none of the transport
            // settings below are then applied.
            String payload = getPayload();
            if (!TextUtils.isEmpty(payload)) {
                mMaxRetries = DO_NOT_RETRY;
                mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
                mData = payload.getBytes();
                mUseOAuth = true;
                mSignPayloadWithAppSecret = true;
                mRequireProvisionedDevice = false;

                setValid(true);
            }
        }

        /**
         * Returns null when a put fails, which the constructor treats as an invalid request.
         */
        private String getPayload() {
            JSONObject payloadJson = new JSONObject();
            try {
                payloadJson.put("login", mLogin);
                payloadJson.put("password", mPassword);
                payloadJson.put("newPassword", mNewPassword);
            } catch (JSONException e) {
                Log.e(TAG, "Request: failed to construct: " + e);
                return null; // Invalid Request; Nothing more to do
            }
            return payloadJson.toString();
        }

        @Override
        protected String logTag() {
            return TAG;
        }

        public String getUserId() {
            return mUserId;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        /**
         * Builds root plus path plus query, with both query values URI-encoded. For example, root
         * R with app id "a b" and user id u1 gives
         * R/v2/gui/password/change.json?appid=a%20b&userid=u1.
         */
        @Override
        public String getUrl(String rootUri, String appId, String deviceId, String loadBalancerToUse) {
            StringBuilder url = new StringBuilder(rootUri);
            url.append(getRootUrl());
            url.append("?appid=").append(Uri.encode(appId));
            url.append("&userid=").append(Uri.encode(mUserId));
            if (DEBUG()) Log.d(TAG, "Request: url = " + url.toString());
            return url.toString();
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data, this);
        }
    }

    static class Response extends BaseWS.Response {
        private WSResponseParser.SessionData mParsedData;

        private Response(int statusCode, byte[] data, Request request) {
            super(statusCode, data, request);
        }

        @Override
        protected String logTag() {
            return TAG;
        }

        /**
         * Parses on first use and caches the result, so the three getters below share one parse. A
         * null result is not cached and would be parsed again on the next call.
         */
        private WSResponseParser.SessionData getParsedData() {
            if (mParsedData == null) {
                mParsedData = WSResponseParser.parse(this);
            }
            return mParsedData;
        }

        public ErrorTranslator.ErrorCodes getProcessedError() {
            return getParsedData().error;
        }

        public String getUserId() {
            return getParsedData().userId;
        }

        public String getMotoAuthToken() {
            return getParsedData().motoAuthToken;
        }
    }
}
