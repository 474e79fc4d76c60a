/*
 * Builds the JSON request that sets a user's marketing opt-in flag through a web service, and
 * parses the reply to it. The request gets a timestamp id, checks that every credential and the
 * flag are non-empty, and only then builds its nested object. The reply is parsed for that id, the
 * HTTP status code and, on HTTP 200, an application error from the embedded payload. The caller
 * matches replies to requests by comparing getId values and judges success from hasHttpError and
 * hasAppError.
 */
package com.motorola.ccc.cce.email;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SetOptInWS {

    private static final String TAG = "Email.SetOptInWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static class Response {
        public static final String APP_ERROR_OK = "OK";

        private JSONObject mResponse = null;

        //
        // primary fields
        //
        private String mWsReqId = "";
        /**
         * -1 is never an HTTP status, so a reply missing statusCode reports hasHttpError.
         */
        private int mHttpStatusCode = -1;

        //
        // secondary fields
        //
        private String mHttpError = "";
        private String mAppError = "";


        public Response(String response) {
            parse(response);
        }

        private void parse(String response) {
            if (DEBUG()) {
                Log.d(TAG, "Response: " + response);
            }

            try {
                // A failure here leaves mWsReqId empty, which the caller treats as an unexpected
                // reply.
                mResponse = new JSONObject(response).getJSONObject("response");

                mWsReqId = mResponse.getString("wsReqId");
                mHttpStatusCode = mResponse.getInt("statusCode");
                mHttpError = mResponse.optString("error");

                if (hasHttpError()) {
                    dump();
                } else {
                    // The payload is itself a JSON string; a missing one yields an empty string,
                    // which fails to parse and leaves mAppError empty, so hasAppError reports
                    // true.
                    JSONObject payload = new JSONObject(mResponse.optString("payload"));
                    mAppError = payload.getString("error");
                }
            } catch (Exception e) {
                Log.e(TAG, "Response: got exception: " + e);
                dump();
            }
        }

        public boolean hasHttpError() {
            return mHttpStatusCode != HttpURLConnection.HTTP_OK;
        }

        public boolean hasAppError() {
            // The comparison ignores case; an empty mAppError counts as an error.
            return !APP_ERROR_OK.equalsIgnoreCase(mAppError);
        }

        public String getId() {
            return mWsReqId;
        }

        @Override
        public String toString() {
            return (mResponse != null) ? mResponse.toString() : null;
        }

        private void dump() {
            if (DEBUG()) {
                Log.d(TAG, "Response:");
                Log.d(TAG, "    id: " + mWsReqId);
                Log.d(TAG, "    http:");
                Log.d(TAG, "        status code: " + mHttpStatusCode);
                Log.d(TAG, "        error: " + mHttpError);
                Log.d(TAG, "    app:");
                Log.d(TAG, "        error: " + mAppError);
            }
        }
    }

    public static class Request {
        private static final String BASE_URL = "v1/gui/marketingoptin";

        /**
         * Passed to the transport under "retries"; this class does not retry anything itself.
         */
        private static final int RETRY_COUNT = 3;

        private JSONObject mData = null;

        //
        // primary fields
        //
        private String mWsReqId = "";
        private String mOptIn = "";

        //
        // secondary fields
        //
        private String mAppId = "";
        private String mAppSecret = "";
        private String mUserId = "";
        private String mUserToken = "";


        public Request(String optIn, String appId, String appSecret, String userId, String userToken) {
            // The id is the current time in milliseconds as a decimal string, so two requests
            // built within the same millisecond get the same id.
            mWsReqId = Long.toString(System.currentTimeMillis());
            mOptIn = optIn;

            mAppId = appId;
            mAppSecret = appSecret;
            mUserId = userId;
            mUserToken = userToken;

            // With any value missing nothing is built, so isValid returns false and toString
            // returns null.
            if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAppSecret) ||
                TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mUserToken) ||
                TextUtils.isEmpty(mOptIn)) {
                dump();
                return;
            }

            build();
        }

        private void build() {
            try {
                //
                // request fields
                //
                JSONObject req = new JSONObject();

                req.put("wsReqId", mWsReqId);
                req.put("requestFormat", "json");
                req.put("httpMethod", "post");
                req.put("baseUrl", BASE_URL);
                req.put("isSecure", true);
                req.put("useOAuth", true);
                req.put("retries", RETRY_COUNT);
                req.put("appendDeviceId", false);

                //
                // request query parameters
                //
                JSONObject params = new JSONObject();
                // The user id travels as a query parameter here, next to the app id.
                params.put("userid", mUserId);
                params.put("appid", mAppId);

                req.put("queryParams", params);

                //
                // request oauth data
                //
                JSONObject oauth = new JSONObject();
                oauth.put("signPayloadWithAppSecret", false);
                oauth.put("token", mUserToken);
                oauth.put("appId", mAppId);
                oauth.put("appSecret", mAppSecret);

                req.put("customOAuth", oauth);

                //
                // request payload
                //
                JSONObject payloadData = new JSONObject();
                // Sent exactly as given, so the caller's "true" or "false" string reaches the
                // service as a string, not a JSON boolean.
                payloadData.put("optin", mOptIn);

                JSONObject payload = new JSONObject();
                payload.put("type", "json");
                payload.put("data", payloadData);

                req.put("payload", payload);

                //
                // build full request
                //
                mData = new JSONObject();
                mData.put("request", req);

                if (DEBUG()) {
                    // log the request without its oauth credentials
                    JSONObject logged = new JSONObject(req.toString());
                    logged.remove("customOAuth");
                    Log.d(TAG, "Request: " + logged.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Request: got exception: " + e);
                dump();
            }
        }

        public boolean isValid() {
            // Validity depends only on mData, so a request whose debug logging threw after mData
            // was assigned still counts as valid.
            return mData != null;
        }

        public String getId() {
            return mWsReqId;
        }

        @Override
        public String toString() {
            return (mData != null) ? mData.toString() : null;
        }

        private void dump() {
            if (DEBUG()) {
                Log.d(TAG, "Request:");
                Log.d(TAG, "    id: " + mWsReqId);
                // Logs the opt-in value itself but only the presence of the credentials.
                Log.d(TAG, "    optin: " + mOptIn);
                Log.d(TAG, "    app: " + (!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppSecret)));
                Log.d(TAG, "    sso: " + (!TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mUserToken)));
            }
        }
    }
}
