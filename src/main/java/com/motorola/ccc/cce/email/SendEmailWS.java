/*
 * Builds and parses the JSON messages for an email-sending web service call. Request checks its
 * id, payload and response action, then its credentials, locale and carrier, and only then builds
 * the nested request object; its status field records the first check that failed. Response
 * extracts the request id, HTTP status code and error from the "response" object. Only on HTTP 200
 * does it read the application error from the embedded payload. Both classes log field presence or
 * values through dump when debug logging for the tag is enabled.
 */
package com.motorola.ccc.cce.email;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SendEmailWS {

    private static final String TAG = "Email.SendEmailWS";

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static class Response {
        public static final String APP_ERROR_OK = "OK";

        /**
         * Stays ERROR_BAD_RESPONSE unless the reply has status 200 and an app error of "OK"; any
         * parse failure leaves it.
         */
        private int mStatus = EmailService.ERROR_BAD_RESPONSE;
        /**
         * Holds the parsed "response" object; it stays null if the outer text is not JSON or lacks
         * that key.
         */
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
                // getString and getInt throw when the keys are missing, which ends parsing early
                // and leaves later fields at their defaults.
                mResponse = new JSONObject(response).getJSONObject("response");

                mWsReqId = mResponse.getString("wsReqId");
                mHttpStatusCode = mResponse.getInt("statusCode");
                mHttpError = mResponse.optString("error");

                if (hasHttpError()) {
                    dump();
                } else {
                    // The payload is itself a JSON string; a missing payload yields an empty
                    // string, which fails to parse and leaves the status at its default.
                    JSONObject payload = new JSONObject(mResponse.optString("payload"));
                    mAppError = payload.getString("error");

                    if (!hasAppError()) {
                        mStatus = EmailService.ERROR_OK;
                    }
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
            // The comparison ignores case, so "ok" also counts as success; an empty mAppError (no
            // payload parsed) counts as an error.
            return !APP_ERROR_OK.equalsIgnoreCase(mAppError);
        }

        public int getStatus() {
            return mStatus;
        }

        public String getId() {
            return mWsReqId;
        }

        @Override
        public String toString() {
            // Returns null when parsing failed before the "response" object was found.
            return (mResponse != null) ? mResponse.toString() : null;
        }

        private void dump() {
            if (DEBUG()) {
                Log.d(TAG, "Response:");
                Log.d(TAG, "    status: " + mStatus);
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
        private static final String BASE_URL = "v1/ges/email";

        /**
         * Passed to the transport under "retries"; this class does not retry anything itself.
         */
        private static final int RETRY_COUNT = 3;
        /**
         * ERROR_BAD_REQUEST covers missing id, payload or action, and also a build failure;
         * ERROR_NOT_READY covers missing credentials, locale or carrier; ERROR_OK means built.
         */
        private int mStatus = EmailService.ERROR_BAD_REQUEST;
        private JSONObject mData = null;

        //
        // primary fields
        //
        private String mWsReqId = "";
        private String mPayload = "";
        private String mRespAction = "";

        //
        // secondary fields
        //
        private String mLocale = "";
        private String mCarrier = "";
        private String mAppId = "";
        private String mAppSecret = "";
        private String mUserId = "";
        private String mUserToken = "";


        public Request(
            String reqId, String payload, String action,
            String locale, String carrier,
            String appId, String appSecret,
            String userId, String userToken) {
            mWsReqId = reqId;
            mPayload = payload;
            mRespAction = action;
            // A request missing any of these three is never built, so isValid stays false and
            // toString returns null.
            if (TextUtils.isEmpty(mWsReqId) ||
                TextUtils.isEmpty(mPayload) ||
                TextUtils.isEmpty(mRespAction)) {
                mStatus = EmailService.ERROR_BAD_REQUEST;
                dump();
                return;
            }

            mAppId = appId;
            mAppSecret = appSecret;
            mUserId = userId;
            mUserToken = userToken;
            mLocale = locale;
            mCarrier = carrier;
            // Empty credentials, locale or carrier mark the request not ready rather than bad,
            // letting callers tell a transient gap from a malformed call.
            if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAppSecret) ||
                TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mUserToken) ||
                TextUtils.isEmpty(mLocale) || TextUtils.isEmpty(mCarrier)) {
                mStatus = EmailService.ERROR_NOT_READY;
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
                // request url segments
                //
                JSONArray seg = new JSONArray();
                // The user id is the only URL segment; the sibling opt-in request sends it as a
                // query parameter instead.
                seg.put(mUserId);

                req.put("urlSegments", seg);

                //
                // request query parameters
                //
                JSONObject params = new JSONObject();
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
                JSONObject payloadData = new JSONObject(mPayload);
                payloadData.put("locale", mLocale);
                payloadData.put("carrier", mCarrier);

                JSONObject payload = new JSONObject();
                payload.put("type", "json");
                payload.put("data", payloadData);

                req.put("payload", payload);

                //
                // build full request
                //
                mData = new JSONObject();
                // mData is assigned before mStatus becomes OK, so an exception in the debug
                // logging below can leave mData set while the status is still not OK.
                mData.put("request", req);

                if (DEBUG()) {
                    // log the request without its oauth credentials
                    JSONObject logged = new JSONObject(req.toString());
                    logged.remove("customOAuth");
                    Log.d(TAG, "Request: " + logged.toString());
                }

                mStatus = EmailService.ERROR_OK;
            } catch (Exception e) {
                Log.e(TAG, "Request: got exception: " + e);
                dump();
            }
        }

        public boolean isValid() {
            // Both conditions are checked because mData alone can be non-null after a late
            // exception in build.
            return (mStatus == EmailService.ERROR_OK) && (mData != null);
        }

        public int getStatus() {
            return mStatus;
        }

        public String getId() {
            return mWsReqId;
        }

        public String getResponseAction() {
            return mRespAction;
        }

        @Override
        public String toString() {
            return (mData != null) ? mData.toString() : null;
        }

        private void dump() {
            if (DEBUG()) {
                Log.d(TAG, "Request:");
                Log.d(TAG, "    status: " + mStatus);
                Log.d(TAG, "    id: " + mWsReqId);
                // Payload, action and credentials are logged only as present or absent, never by
                // value.
                Log.d(TAG, "    payload: " + !TextUtils.isEmpty(mPayload));
                Log.d(TAG, "    action: " + !TextUtils.isEmpty(mRespAction));
                Log.d(TAG, "    app: " + (!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppSecret)));
                Log.d(TAG, "    sso: " + (!TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mUserToken)));
                Log.d(TAG, "    locale: " + mLocale);
                Log.d(TAG, "    carrier: " + mCarrier);
            }
        }
    }
}
