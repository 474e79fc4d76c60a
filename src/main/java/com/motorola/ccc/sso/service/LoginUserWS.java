/*
 * Builds the sign-in web-service call and reads its reply. Two public constructors cover password
 * sign-in to a Motorola account and token sign-in through another provider. Both go through one
 * private constructor, which validates by provider, stores the fields, builds a JSON body and
 * configures a single-attempt signed POST before marking the request valid. The Response parses
 * the reply once and exposes the user id, auth token, login, user name and verification state.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class LoginUserWS {

    private static final String TAG = "UserAuth.LoginUserWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private LoginUserWS() {
    }

    static class Request extends BaseWS.Request {
        private static final String MY_URL = "/v1/gui/login.json";
        private static final int DO_NOT_RETRY = 0;
        private String mLogin;
        private String mPassword;
        private String mProviderAuthToken;
        private MotoAccount.Provider mProvider;
        private String mDeviceId;

        /**
         * Password sign-in: the provider is fixed to Motorola and no token is passed.
         */
        protected Request(String login, String password, String deviceId) {
            this(login, password, null, MotoAccount.Provider.Motorola, deviceId);
        }

        /**
         * Token sign-in: the password stays null, so passing Motorola as the provider fails
         * validation.
         */
        protected Request(String login, String providerAuthToken, MotoAccount.Provider provider, String deviceId) {
            this(login, null, providerAuthToken, provider, deviceId);
        }

        /**
         * Login and provider are always required; Motorola needs a password, and any other
         * provider needs a token. The device id is not checked. On the first failed check the
         * error is logged and the constructor returns, leaving the request invalid and its fields
         * null.
         */
        private Request(String login, String password, String providerAuthToken,
                        MotoAccount.Provider provider, String deviceId) {
            try {
                Utils.Assert.assertArgNotEmpty(login, "login is empty");
                Utils.Assert.assertArgNotNull(provider, "provider is null");
                if (provider == MotoAccount.Provider.Motorola) {
                    Utils.Assert.assertArgNotEmpty(password, "password is empty");
                } else {
                    Utils.Assert.assertArgNotEmpty(providerAuthToken, "token is empty");
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Request: " + e.getMessage());
                return; // Invalid Request; Nothing more to do
            }

            // Copy member variables
            mLogin = login;
            mPassword = password;
            mProviderAuthToken = providerAuthToken;
            mProvider = provider;
            mDeviceId = deviceId;

            // Setup request object
            String payload = getPayload();
            // A null or empty payload skips all transport setup and leaves the request invalid.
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
         * Motorola gives email, password, providerType and deviceId; another provider gives email,
         * token, oauthType "oauth2", providerType and deviceId. Unlike account creation, there is
         * no user name or verify-email flag. A null deviceId is dropped from the body, since
         * JSONObject.put with a null value removes the key.
         */
        private String getPayload() {
            JSONObject payloadJson = new JSONObject();
            try {
                payloadJson.put("email", mLogin);
                if (mProvider == MotoAccount.Provider.Motorola) {
                    payloadJson.put("password", mPassword);
                } else {
                    payloadJson.put("token", mProviderAuthToken);
                    payloadJson.put("oauthType", "oauth2");
                }
                payloadJson.put("providerType", mProvider);
                payloadJson.put("deviceId", mDeviceId);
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

        public String getLogin() {
            return mLogin;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        /**
         * Only the app id is in the query, encoded, so "a b" becomes appid=a%20b; the credentials
         * stay in the body.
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
        private WSResponseParser.SessionExtendedData mParsedData;

        private Response(int statusCode, byte[] data, Request request) {
            super(statusCode, data, request);
        }

        @Override
        protected String logTag() {
            return TAG;
        }

        /**
         * Parsed on first use and cached, so every getter reads the same result.
         */
        private WSResponseParser.SessionExtendedData getParsedData() {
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

        /**
         * Read from the parsed reply, while Request.getLogin returns the value that was sent.
         */
        public String getLogin() {
            return getParsedData().login;
        }

        public String getUserName() {
            return getParsedData().userName;
        }

        /**
         * True only for the Verified status.
         */
        public boolean isVerified() {
            return getParsedData().verificationStatus == MotoAccount.VerificationStatus.Verified;
        }
    }
}
