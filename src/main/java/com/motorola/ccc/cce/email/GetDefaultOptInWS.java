/*
 * Builds the JSON envelope for a secured, OAuth-enabled GET that asks the server for the default
 * marketing opt-in state for a country and app id, plus an optional IMEI and network codes, and
 * parses the reply. Request builds the envelope in its constructor, and isValid tells whether it
 * can be sent. Response parses in its constructor and exposes the opt-in value only when both the
 * HTTP status and the app-level error report success. The wsReqId sent by a Request comes back in
 * the Response, so a caller can pair the two.
 */
package com.motorola.ccc.cce.email;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class GetDefaultOptInWS {
    private static final String TAG = "Email.GetDefOptInWS";

    static private boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static class Request {
        private static final String BASE_URL = "v1/gui/marketingoptin";
        private static final int RETRY_COUNT = 3;

        private JSONObject mData = null;
        private String mWsReqId = "";
        private String mAppId = "";
        private String mCountryCode = "";
        private String mImei = null;
        private String mMcc = null;
        private String mMnc = null;

        public Request(String countryCode, String appId, String imei, String mcc, String mnc) {
            // The id is the bare time in milliseconds with no prefix, e.g. 1234; it is the value
            // the reply returns as wsReqId.
            this.mWsReqId = Long.toString(System.currentTimeMillis());
            this.mCountryCode = countryCode;
            this.mAppId = appId;
            this.mImei = imei;
            this.mMcc = mcc;
            this.mMnc = mnc;
            // Only the country code and app id are required; IMEI, mcc and mnc may be null.
            if (!TextUtils.isEmpty(this.mCountryCode) && !TextUtils.isEmpty(this.mAppId)) {
                build();
            } else {
                dump();
            }
        }

        private void build() {
            try {
                JSONObject request = new JSONObject();
                request.put("wsReqId", this.mWsReqId);
                request.put("requestFormat", "json");
                request.put("httpMethod", "get");
                request.put("baseUrl", BASE_URL);
                request.put("isSecure", true);
                request.put("useOAuth", true);
                request.put("retries", RETRY_COUNT);
                request.put("appendDeviceId", false);

                JSONObject queryParams = new JSONObject();
                queryParams.put("countrycode", this.mCountryCode);
                queryParams.put("appid", this.mAppId);
                // org.json removes a key when put is given null, so a null IMEI, mcc or mnc is
                // left out of the query parameters rather than sent empty.
                queryParams.put("imei", this.mImei);
                queryParams.put("mcc", this.mMcc);
                queryParams.put("mnc", this.mMnc);

                // No payload is attached because the call is a GET; every input travels as a query
                // parameter.
                request.put("queryParams", queryParams);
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

        private void dump() {
            if (DEBUG()) {
                Log.d(TAG, "Request:");
                Log.d(TAG, "    id: " + this.mWsReqId);
                Log.d(TAG, "    countrycode: " + this.mCountryCode);
                Log.d(TAG, "    app: " + !TextUtils.isEmpty(this.mAppId));
            }
        }
    }

    public static class Response {
        public static final String APP_ERROR_OK = "OK";

        private JSONObject mResponse = null;
        private String mWsReqId = "";
        private int mHttpStatusCode = -1;
        private String mHttpError = "";
        private String mAppError = "";
        /**
         * Stays empty unless both error checks pass and the payload contains optin.
         */
        private String mOptIn = "";

        public Response(String message) {
            parse(message);
        }

        private void parse(String response) {
            if (DEBUG()) {
                Log.d(TAG, "Response: " + response);
            }

            try {
                this.mResponse = new JSONObject(response).getJSONObject("response");
                this.mWsReqId = this.mResponse.getString("wsReqId");
                this.mHttpStatusCode = this.mResponse.getInt("statusCode");
                this.mHttpError = this.mResponse.optString("error");

                // On an HTTP error the payload is not read, so mAppError stays empty and
                // hasAppError also reports true.
                if (hasHttpError()) {
                    dump();
                } else {
                    JSONObject payload = new JSONObject(this.mResponse.optString("payload"));
                    this.mAppError = payload.getString("error");

                    // Trace: a payload with error ok and optin X gives mAppError ok, hasAppError
                    // false and mOptIn X; if optin is missing, getString throws and mOptIn stays
                    // empty.
                    if (!hasAppError()) {
                        this.mOptIn = payload.getString("optin");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Response: got exception: " + e);
                dump();
            }
        }

        public boolean hasHttpError() {
            return this.mHttpStatusCode != HttpURLConnection.HTTP_OK;
        }

        public boolean hasAppError() {
            return !APP_ERROR_OK.equalsIgnoreCase(mAppError);
        }

        /**
         * Returns an empty string, not null, when no opt-in value was read.
         */
        public String getOptIn() {
            return this.mOptIn;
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
                Log.d(TAG, "        optin: " + this.mOptIn);
            }
        }
    }
}
