/*
 * Builds the create-account web-service call and reads its reply. Two public constructors cover
 * the two sign-up modes: a Motorola account with a user name and password, or another provider
 * with its auth token. Both feed one private constructor, which validates and stores the fields,
 * builds the JSON body and configures a single-attempt signed POST before marking the request
 * valid. The Response parses the reply once and exposes the new account's ids, token, names and
 * verification state.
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

class CreateUserWS {

    private static final String TAG = "UserAuth.CreateUserWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private CreateUserWS() {
    }

    static class Request extends BaseWS.Request {
        private static final String MY_URL = "/v2/gui/user.json";
        private static final int DO_NOT_RETRY = 0;
        private String mUserName;
        private String mLogin;
        private String mPassword;
        private String mProviderAuthToken;
        private MotoAccount.Provider mProvider;
        private String mDeviceId;

        /**
         * Motorola sign-up: no provider token is passed, and the provider is fixed to Motorola.
         */
        protected Request(String userName, String login, String password, String deviceId) {
            this(userName, login, password, null, MotoAccount.Provider.Motorola, deviceId);
        }

        /**
         * Third-party sign-up: the user name and password stay null, so passing Motorola as the
         * provider fails validation on the missing user name.
         */
        protected Request(String login, String providerAuthToken, MotoAccount.Provider provider, String deviceId) {
            this(null, login, null, providerAuthToken, provider, deviceId);
        }

        /**
         * The checks depend on the provider. Login and provider are always required; Motorola also
         * needs a user name and password, and any other provider needs a token. The device id is
         * never checked and may be null. A failed check logs the error and returns, leaving the
         * request invalid.
         */
        private Request(String userName, String login, String password, String providerAuthToken,
                        MotoAccount.Provider provider, String deviceId) {
            try {
                Utils.Assert.assertArgNotEmpty(login, "login is empty");
                Utils.Assert.assertArgNotNull(provider, "provider is null");
                if (provider == MotoAccount.Provider.Motorola) {
                    Utils.Assert.assertArgNotEmpty(userName, "user name is empty");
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
            mUserName = userName;
            mPassword = password;
            mProviderAuthToken = providerAuthToken;
            mProvider = provider;
            mDeviceId = deviceId;

            // Setup request object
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
         * Body fields follow the provider. Motorola gives email, userName, password,
         * sendVerifyEmail "true", providerType and deviceId. Another provider gives email, token,
         * oauthType "oauth2", providerType and deviceId. A null deviceId is left out of the body,
         * since JSONObject.put with a null value removes the key.
         */
        private String getPayload() {
            JSONObject payloadJson = new JSONObject();
            try {
                payloadJson.put("email", mLogin);
                if (mProvider == MotoAccount.Provider.Motorola) {
                    payloadJson.put("userName", mUserName);
                    payloadJson.put("password", mPassword);
                    payloadJson.put("sendVerifyEmail", Boolean.toString(true));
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

        /**
         * Returns the login as it was given to the constructor; Response.getLogin reads the one in
         * the parsed reply.
         */
        public String getLogin() {
            return mLogin;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        /**
         * Only the encoded app id goes in the query; the account details travel in the POST body.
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
         * Parsed on first use and cached for all the getters below.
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

        public String getLogin() {
            return getParsedData().login;
        }

        public String getUserName() {
            return getParsedData().userName;
        }

        /**
         * True only for the Verified status; any other or missing status reads as not verified.
         */
        public boolean isVerified() {
            return getParsedData().verificationStatus == MotoAccount.VerificationStatus.Verified;
        }
    }
}
