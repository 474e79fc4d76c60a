/*
 * Builds the JSON envelope for a secured, OAuth-enabled POST that records a user's email opt-in
 * choice for a device, and parses the JSON reply to that call. Request checks its required inputs
 * in the constructor and builds the envelope once; callers check isValid before sending the
 * toString output. Response parses in its constructor, so once it is constructed callers read
 * hasHttpError and then hasAppError, and getId lets them match a reply to the Request that was
 * sent. Both classes log their fields through dump only when debug logging is enabled for the
 * shared tag.
 */
package com.motorola.ccc.cce.email;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ExternalOptInWS {
    private static final String TAG = "Email.ExternalOptInWS";

    /**
     * Checked on each call rather than cached, so changing the tag's log level at runtime takes
     * effect on the next log statement.
     */
    static private boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static class Request {
        private static final String BASE_URL = "v1/dm/devices/email_optin";
        private static final int RETRY_COUNT = 3;

        /**
         * Stays null unless build completes; isValid and toString both depend on this.
         */
        private JSONObject mData = null;
        private String mWsReqId = "";
        private String mOptIn = "";
        private String mAppId = "";
        private String mEmail = "";
        private String mDeviceId = "";
        private String mFirstName = "";
        private String mLastName = "";

        public Request(
            String optIn,
            String appId,
            String email,
            String deviceId,
            String firstName,
            String lastName) {
            // The id is the prefix followed by the current time in milliseconds, e.g. 1234 ms
            // gives ExternalOptInWS_1234; the reply echoes it as wsReqId, and that is the only
            // link between the two.
            this.mWsReqId = "ExternalOptInWS_" + Long.toString(System.currentTimeMillis());
            this.mEmail = email;
            this.mOptIn = optIn;
            this.mAppId = appId;
            this.mDeviceId = deviceId;
            this.mFirstName = firstName;
            this.mLastName = lastName;
            // First and last name are not checked and may be empty; if any of the four required
            // fields is empty or null, mData stays null and the fields are only logged.
            if (!TextUtils.isEmpty(this.mAppId)
                && !TextUtils.isEmpty(this.mDeviceId)
                && !TextUtils.isEmpty(this.mOptIn)
                && !TextUtils.isEmpty(this.mEmail)) {
                build();
            } else {
                dump();
            }
        }

        /**
         * Nests the data as request, then queryParams holding appId and deviceId, and request,
         * then payload, then data, then userInfo, a one-element array with the email, names and
         * opt-in value; deviceId is sent both as a query parameter and in the payload.
         */
        private void build() {
            try {
                JSONObject request = new JSONObject();
                request.put("wsReqId", this.mWsReqId);
                request.put("requestFormat", "json");
                request.put("httpMethod", "post");
                request.put("baseUrl", BASE_URL);
                request.put("isSecure", true);
                request.put("useOAuth", true);
                request.put("retries", RETRY_COUNT);
                request.put("appendDeviceId", false);

                JSONObject queryParams = new JSONObject();
                queryParams.put("appId", this.mAppId);
                queryParams.put("deviceId", this.mDeviceId);
                request.put("queryParams", queryParams);

                JSONObject payloadData = new JSONObject();
                payloadData.put("deviceId", this.mDeviceId);

                JSONObject userInfoParams = new JSONObject();
                userInfoParams.put("email", this.mEmail);
                userInfoParams.put("firstName", this.mFirstName);
                userInfoParams.put("lastName", this.mLastName);
                userInfoParams.put("optin", this.mOptIn);

                JSONArray userinfoArr = new JSONArray();
                userinfoArr.put(userInfoParams);

                payloadData.put("userInfo", userinfoArr);

                JSONObject payload = new JSONObject();
                payload.put("type", "json");
                payload.put("data", payloadData);
                request.put("payload", payload);

                // mData is assigned only after every put on the inner objects has succeeded, so an
                // exception in any of them leaves it null and the request invalid.
                this.mData = new JSONObject();
                this.mData.put("request", request);

                if (DEBUG()) {
                    Log.d(TAG, "Request: " + this.mData.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Request: got exception: " + e);
                dump();
            }
        }

        public boolean isValid() {
            return this.mData != null;
        }

        public String getId() {
            return this.mWsReqId;
        }

        @Override
        public String toString() {
            return this.mData != null ? this.mData.toString() : null;
        }

        /**
         * The app id is logged only as whether it is present, not as its value.
         */
        private void dump() {
            if (DEBUG()) {
                Log.d(TAG, "Request:");
                Log.d(TAG, "    id: " + this.mWsReqId);
                Log.d(TAG, "    optin: " + this.mOptIn);
                Log.d(TAG, "    app: " + !TextUtils.isEmpty(this.mAppId));
                Log.d(TAG, "    Device Id: " + this.mDeviceId);
            }
        }
    }

    public static class Response {
        public static final String APP_ERROR_OK = "OK";

        private JSONObject mResponse = null;
        private String mWsReqId = "";
        /**
         * The value -1 means the status was never read; because it differs from 200, hasHttpError
         * reports true for any reply that could not be parsed that far.
         */
        private int mHttpStatusCode = -1;
        private String mHttpError = "";
        private String mAppError = "";

        public Response(String message) {
            parse(message);
        }

        private void parse(String message) {
            if (DEBUG()) {
                Log.d(TAG, "Response: " + message);
            }

            try {
                // getJSONObject, getString and getInt throw when a key is missing, so a reply
                // without response, wsReqId or statusCode ends in the catch with only the fields
                // read so far.
                this.mResponse = new JSONObject(message).getJSONObject("response");
                this.mWsReqId = this.mResponse.getString("wsReqId");
                this.mHttpStatusCode = this.mResponse.getInt("statusCode");
                this.mHttpError = this.mResponse.optString("error");

                if (hasHttpError()) {
                    dump();
                } else {
                    // The payload is read as a string and parsed again; if it is absent, optString
                    // yields an empty string, parsing throws, and mAppError stays empty, which
                    // hasAppError treats as an error.
                    JSONObject payload = new JSONObject(this.mResponse.optString("payload"));
                    this.mAppError = payload.getString("error");
                }
            } catch (Exception e) {
                Log.e(TAG, "Response: got exception: " + e);
                dump();
            }
        }

        public boolean hasHttpError() {
            // Only exactly 200 counts as success; other 2xx codes such as 204 are reported as
            // errors.
            return this.mHttpStatusCode != HttpURLConnection.HTTP_OK;
        }

        public boolean hasAppError() {
            // The comparison ignores case, so ok and OK both pass; an unset or empty app error
            // counts as an error.
            return !APP_ERROR_OK.equalsIgnoreCase(mAppError);
        }

        public String getId() {
            return this.mWsReqId;
        }

        @Override
        public String toString() {
            return this.mResponse != null ? this.mResponse.toString() : null;
        }

        private void dump() {
            if (DEBUG()) {
                Log.d(TAG, "Response:");
                Log.d(TAG, "    id: " + this.mWsReqId);
                Log.d(TAG, "    http:");
                Log.d(TAG, "        status code: " + this.mHttpStatusCode);
                Log.d(TAG, "        error: " + this.mHttpError);
                Log.d(TAG, "    app:");
                Log.d(TAG, "        error: " + this.mAppError);
            }
        }
    }
}
