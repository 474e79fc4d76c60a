/*
 * Builds the JSON body of web-service requests and parses the JSON responses for the
 * personalization handshake. Request subclasses supply the base URL and the retry count. The
 * constructor builds a nested "request" object holding a time-based id, the bootstrap id as the
 * only URL segment, the app id as a query parameter, and the secret inside a JSON-string payload.
 * Response reads the id, the HTTP status and, for status 200, an application error code from the
 * payload, and keeps defaults for anything it cannot read.
 */
package com.motorola.blur.service.blur.personalization;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizationWS {
    private static final String TAG = PersonalizationService.TAG;
    /**
     * Debug output is on only when the platform allows DEBUG logging for this tag.
     */
    private static final boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static abstract class Request {
        /**
         * The id is the time in milliseconds when the object was built; field initializers run
         * before the constructor body, so build already sees it.
         */
        private String mWsReqId = Long.toString(System.currentTimeMillis());
        private JSONObject mData;

        public Request(String id, String secret, String ccAppId) {
            // build calls the abstract getters from the superclass constructor, so subclass
            // overrides must not rely on subclass instance fields, which are still unset at this
            // point.
            build(id, secret, ccAppId);
        }

        public String getId() {
            return mWsReqId;
        }

        public String toString() {
            return mData.toString();
        }

        protected abstract String getBaseUrl();
        protected abstract int getRetryCount();

        private void build(String id, String secret, String ccAppId) {
            try {
                mData = new JSONObject();
                JSONObject reqObj = new JSONObject();
                // fixed stuff
                reqObj.put("wsReqId", mWsReqId);
                reqObj.put("requestFormat", "json");
                reqObj.put("httpMethod", "post");
                reqObj.put("baseUrl", getBaseUrl());
                reqObj.put("isSecure", true);
                reqObj.put("useOAuth", true);
                // The retry count is sent as a string, for example "3", not as a JSON number.
                reqObj.put("retries", Integer.toString(getRetryCount()));
                reqObj.put("appendDeviceId", true);
                // url segments
                JSONArray segmentsArr = new JSONArray();
                segmentsArr.put(id);
                reqObj.put("urlSegments", segmentsArr);
                // query params
                JSONObject paramsObj = new JSONObject();
                paramsObj.put("appid", ccAppId);
                reqObj.put("queryParams", paramsObj);
                // payload
                String payloadData = new JSONObject().put("secret", secret).toString();
                JSONObject payloadObj = new JSONObject();
                payloadObj.put("type", "json");
                payloadObj.put("data", payloadData);
                reqObj.put("payload", payloadObj);
                mData.put("request", reqObj);
                // the request carries the bootstrap secret, so only its id is logged
                if (DEBUG()) Log.d(TAG, "Request: " + mWsReqId);
            } catch (Exception e) {
                Log.e(TAG, "Request: got exception: " + e);
            }
        }
    }

    public static class Response {
        public static final String APP_ERROR_OK = "OK";
        public static final String APP_ERROR_BS_NOT_EXIST = "BS_NOT_EXIST";
        public static final String APP_ERROR_BS_WRONG_SECRET = "BS_WRONG_SECRET";

        /**
         * Defaults apply when parsing fails. An empty id never passes isValid, and -1 is never
         * successful. BS_NOT_EXIST makes a status-200 response with no payload map to
         * ERROR_NOT_EXIST.
         */
        private String mWsReqId = "";
        private int mStatusCode = -1;
        private String mHttpError = "";
        private String mHttpErrorText = "";
        private String mPayload = "";
        private String mAppError = APP_ERROR_BS_NOT_EXIST;

        public Response(String data) {
            parse(data);
        }

        public boolean isValid(String wsReqId) {
            // Fails when this response has no id, and when the expected id is null, because
            // equals(null) is false.
            return !TextUtils.isEmpty(mWsReqId) && mWsReqId.equals(wsReqId);
        }

        public boolean isSuccessful() {
            return mStatusCode == 200;
        }

        public String getId() {
            return mWsReqId;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getPayload() {
            return mPayload;
        }

        /**
         * Any unknown code, for example "FOO", is logged and replaced in the field by
         * BS_NOT_EXIST, so later calls return it without logging again.
         */
        public String getAppError() {
            if (!APP_ERROR_OK.equals(mAppError)
                    && !APP_ERROR_BS_WRONG_SECRET.equals(mAppError)
                    && !APP_ERROR_BS_NOT_EXIST.equals(mAppError)) {
                Log.e(TAG, "Response: got unexpected app error: " + mAppError);
                mAppError = APP_ERROR_BS_NOT_EXIST;
            }
            return mAppError;
        }

        private void parse(String data) {
            if (DEBUG()) Log.d(TAG, "Response: " + data);
            try {
                JSONObject dataObj = new JSONObject(data);
                JSONObject responseObj = dataObj.getJSONObject("response");
                // getString and getInt throw when a key is missing, and fields already set keep
                // their values. For example, with wsReqId present but statusCode missing, the id
                // is set, the status stays -1 and isSuccessful is false.
                mWsReqId = responseObj.getString("wsReqId");
                mStatusCode = responseObj.getInt("statusCode");
                mHttpError = responseObj.optString("error");
                mHttpErrorText = responseObj.optString("errorText");
                if (isSuccessful()) {
                    mPayload = responseObj.optString("payload");
                    if (TextUtils.isEmpty(mPayload)) {
                        Log.e(TAG, "Response: missing mandatory message data");
                    } else {
                        JSONObject payloadObj = new JSONObject(mPayload);
                        // The payload must be a JSON string holding an "error" key; if it is
                        // missing, the exception leaves mAppError at its default.
                        mAppError = payloadObj.getString("error");
                    }
                } else {
                    Log.e(TAG, "Response: got HTTP error: statusCode=" + mStatusCode
                            + " error=" + mHttpError + " errorText=" + mHttpErrorText);
                }
            } catch (Exception e) {
                Log.e(TAG, "Response: got exception: " + e);
            }
        }
    }

}
