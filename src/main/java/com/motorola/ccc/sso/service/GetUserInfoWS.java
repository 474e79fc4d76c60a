/*
 * Builds the user-info lookup call and reads its reply. The Request needs a user id and the user's
 * auth token, and it sends no body. It is configured as a single-attempt GET that authenticates
 * with the token as a user session token, then marks itself valid. The Response parses the reply
 * once and exposes the login, user id, user name and verification state.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;

class GetUserInfoWS {

    private static final String TAG = "UserAuth.GetUserInfoWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private GetUserInfoWS() {
    }

    static class Request extends BaseWS.Request {
        /**
         * Same path as account creation; here the GET method and the appended user id segment mark
         * the call as a lookup.
         */
        private static final String MY_URL = "/v2/gui/user.json";
        private static final int DO_NOT_RETRY = 0;

        private String mUserId;

        /**
         * If either argument is empty, the request is left invalid with no fields set. Unlike the
         * POST requests in this package, the token is passed as the session token rather than
         * signing a payload.
         */
        protected Request(String userId, String authToken) {
            try {
                Utils.Assert.assertArgNotEmpty(userId, "userId is empty");
                Utils.Assert.assertArgNotEmpty(authToken, "token is empty");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Request: " + e.getMessage());
                return; // Invalid Request; Nothing more to do
            }
            mUserId = userId;

            mMaxRetries = DO_NOT_RETRY;
            mHttpRequestType = MMApiWSRequest.HttpRequestType.GET;
            mUseOAuth = true;
            mSessionToken = authToken;
            mTokenType = MMApiWSRequest.TokenType.USER;
            mSkipUserSessionValidation = true;
            mRequireProvisionedDevice = false;

            setValid(true);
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
         * The user id is appended as a path segment as given, while the app id is encoded. For
         * example, user u42 and app id "a b" give root + /v2/gui/user.json/u42?appid=a%20b.
         */
        @Override
        public String getUrl(String rootUri, String appId, String deviceId, String loadBalancerToUse) {
            StringBuilder url = new StringBuilder(rootUri);
            url.append(getRootUrl());
            url.append("/" + mUserId);
            url.append("?appid=").append(Uri.encode(appId));
            if (DEBUG()) Log.d(TAG, "Request: url = " + url.toString());
            return url.toString();
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data, this);
        }
    }

    static class Response extends BaseWS.Response {
        private WSResponseParser.UserData mParsedData;

        private Response(int statusCode, byte[] data, Request request) {
            super(statusCode, data, request);
        }

        @Override
        protected String logTag() {
            return TAG;
        }

        /**
         * Parses on first use and caches the result, so the getters share one parse.
         */
        private WSResponseParser.UserData getParsedData() {
            if (mParsedData == null) {
                mParsedData = WSResponseParser.parse(this);
            }
            return mParsedData;
        }

        public ErrorTranslator.ErrorCodes getProcessedError() {
            return getParsedData().error;
        }

        public String getLogin() {
            return getParsedData().login;
        }

        public String getUserId() {
            return getParsedData().userId;
        }

        public String getUserName() {
            return getParsedData().userName;
        }

        /**
         * Compares against Verified only, so any other status reads as false.
         */
        public boolean isVerified() {
            return getParsedData().verificationStatus == MotoAccount.VerificationStatus.Verified;
        }
    }
}
