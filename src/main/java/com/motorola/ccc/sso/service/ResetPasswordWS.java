/*
 * Builds the forgot-password web-service call and reads its reply. The Request needs only a login,
 * which it sends as the sole field of a JSON body. It configures a single-attempt signed POST
 * before marking itself valid. The Response parses the reply once and exposes only the error code.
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

class ResetPasswordWS {

    private static final String TAG = "UserAuth.ResetPwdWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private ResetPasswordWS() {
    }

    static class Request extends BaseWS.Request {
        private static final int DO_NOT_RETRY = 0;
        private static final String MY_URL = "/v2/gui/password/forgot.json";
        /**
         * Set only after the login check passes; it stays null on an invalid request.
         */
        private String mLogin;

        /**
         * An empty login is logged and leaves the request invalid, with nothing set up.
         */
        protected Request(String login) {
            try {
                Utils.Assert.assertArgNotEmpty(login, "login is empty");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Request: " + e.getMessage());
                return; // Invalid Request; Nothing more to do
            }
            // Copy member variables
            mLogin = login;

            // Setup request object
            String payload = getPayload();
            // The body holds just the "login" field. If building it fails, getPayload returns null
            // and the settings below are skipped, leaving the request invalid.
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
         * Returns null when the put fails.
         */
        private String getPayload() {
            JSONObject payloadJson = new JSONObject();
            try {
                payloadJson.put("login", mLogin);
            } catch (JSONException e) {
                Log.e(TAG, "Request: failed to construct: " + e);
                return null;
            }
            return payloadJson.toString();
        }

        @Override
        protected String logTag() {
            return TAG;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        /**
         * The login stays in the body, so the URL carries only the encoded app id. For example,
         * app id "a b" gives root + /v2/gui/password/forgot.json?appid=a%20b.
         */
        @Override
        public String getUrl(String rootUri, String appId, String deviceId, String loadBalancerToUse) {
            StringBuilder url = new StringBuilder(rootUri);
            url.append(getRootUrl());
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
        private WSResponseParser.ResponseData mParsedData;

        private Response(int statusCode, byte[] data, Request request) {
            super(statusCode, data, request);
        }

        @Override
        protected String logTag() {
            return TAG;
        }

        /**
         * Parsed on first use and cached; getProcessedError reads the error from it.
         */
        private WSResponseParser.ResponseData getParsedData() {
            if (mParsedData == null) {
                mParsedData = WSResponseParser.parse(this);
            }
            return mParsedData;
        }

        public ErrorTranslator.ErrorCodes getProcessedError() {
            return getParsedData().error;
        }
    }
}
