/*
 * Builds the signed JSON request that creates or updates a device registration on the provisioning
 * service, and parses its reply. Request uses POST for create_device and PUT for update_device,
 * and getUrl adds the encoded device id as a path segment only for updates. The web service gets a
 * Response from Request.createResponse, which passes the request type through. Response first
 * reads the DP error fields, then reads the device id, session token, expiry and optional settings
 * block only when that error equals DPException.Error.OK.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.net.Uri;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.dp.exception.DPException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionWS {

    /**
     * Returns Request.MY_URL without needing an instance.
     */
    public static String getRequestRootUrl() {
        return Request.MY_URL;
    }

    /**
     * Request for the device-provisioning endpoint; the constructor fixes OAuth, app-secret
     * payload signing and the HTTP method, and sets mRequireProvisionedDevice to false.
     */
    public static class Request extends MMApiWSRequest {
        private static final int RETRY_FOREVER = -1;
        private static final String ID = "devices.json";
        private static final String MY_URL = "/v1/gdi/devices.json";
        private String _id;
        private IDeviceProvisioning.request_type mType;

        public Request(String data, IDeviceProvisioning.request_type type, String appId, String appSecret) {
            this.mMaxRetries = RETRY_FOREVER;
            // The payload string is encoded with the platform default charset; a null data throws
            // NullPointerException here, before any other field is set.
            this.mData = data.getBytes();
            this.mType = type;
            this.mUseOAuth = true;
            this.mAppId = appId;
            this.mAppSecret = appSecret;
            this.mSignPayloadWithAppSecret = true;
            this.mRequireProvisionedDevice = false;
            // Only create_device and update_device choose a method; any other type leaves
            // mHttpRequestType as the base class left it.
            switch (type) {
                case create_device:
                    this.mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
                    return;
                case update_device:
                    this.mHttpRequestType = MMApiWSRequest.HttpRequestType.PUT;
                    return;
                default:
                    return;
            }
        }

        @Override
        public HttpEntity getEntity() {
            ByteArrayEntity reqEntity = new ByteArrayEntity(this.mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverUrlBase).append(getRootUrl());
            if (this.mType == IDeviceProvisioning.request_type.update_device) {
                // An update must name the device, so a null id throws instead of producing a URL
                // without the device segment.
                if (deviceId == null) {
                    throw new IllegalArgumentException();
                }
                url.append("/" + Uri.encode(deviceId));
            }
            url.append("?appid=").append(Uri.encode(appId));
            return url.toString();
        }

        protected void setHttpRequestType(MMApiWSRequest.HttpRequestType httpReqType) {
            this.mHttpRequestType = httpReqType;
        }

        @Override
        public MMApiWSRequest.HttpRequestType getHttpRequestType() {
            return this.mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // Passing mType lets holders of the Response tell a create reply from an update reply
            // through getType.
            return new Response(this.mType, statusCode, data);
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean isSecure() {
            return true;
        }
    }

    public static class Response extends MMApiWSResponse {
        private static final String LOG_TAG = "MMApiProvisionService";
        private IDeviceProvisioning.request_type mType;
        private String mDPError = "";
        private String mDPErrorText = "";
        private String mDeviceId;
        private String mChannelId;
        private String mSessionToken;
        private String mSessionExpiration;
        private String mSettingsVersion;
        private JSONObject mSettings;

        public Response(IDeviceProvisioning.request_type type, int statusCode, byte[] data) {
            super(statusCode, data);
            this.mType = type;
            // A non-None error from the base constructor skips all parsing, so every field below
            // stays null and mDPError stays empty.
            if (getError() != ErrorTranslator.ErrorCodes.None) {
                return;
            }
            // mIsOk is set before the body checks, and setError with ProtocolError does not clear
            // it, so after a protocol error only getError() shows the failure.
            this.mIsOk = true;
            if (this.mData == null) {
                Log.e(LOG_TAG, "ProvisionWS.Response: Missing mandatory message data in response from DM server...");
                setError(ErrorTranslator.ErrorCodes.ProtocolError);
                return;
            }
            // Fills mDPError and mDPErrorText from a first parse; if the body is not JSON or lacks
            // "error", mDPError stays "" and the OK branch below is skipped.
            decodeDPMessage();
            String respData = new String(this.mData);
            try {
                JSONObject rdata = new JSONObject(respData);
                // the response body carries the session token, so it is not logged
                Log.d(LOG_TAG, "ProvisionWS.Response: processing response data");
                // deviceId, sessionToken and sessionExpiration are mandatory, because getString
                // throws into the ProtocolError handler; channelId falls back to "".
                if (this.mDPError.equals(DPException.Error.OK.toString())) {
                    this.mDeviceId = rdata.getString("deviceId");
                    this.mChannelId = rdata.optString("channelId", "");
                    this.mSessionToken = rdata.getString("sessionToken");
                    this.mSessionExpiration = rdata.getString("sessionExpiration");
                    JSONObject config = rdata.optJSONObject("config");
                    // A missing, non-object or empty config such as {} yields no settings; a
                    // non-empty one must carry both version and settings, or parsing fails as a
                    // protocol error.
                    if (config != null && config.length() > 0) {
                        this.mSettingsVersion = config.getString("version");
                        this.mSettings = config.getJSONObject("settings");
                        Log.d(LOG_TAG, "ProvisionWS.Response: Completed parsing response and found settings");
                        return;
                    }
                    this.mSettings = null;
                    Log.d(LOG_TAG, "ProvisionWS.Response: Completed parsing response.. no settings sent by server");
                    return;
                }
                // A non-OK DP error is only logged: getError() stays None, and callers tell it
                // apart through getDPError().
                Log.e(LOG_TAG, "ProvisionWS.Response: received error code: " + this.mDPError + " Extra Info: " + this.mDPErrorText);
            } catch (JSONException ex) {
                // neither the body nor the exception text (which may quote it) is logged: it holds the session token
                Log.e(LOG_TAG, "ProvisionWS.Response: got JSON exception parsing the response data");
                this.mException = ex;
                setError(ErrorTranslator.ErrorCodes.ProtocolError);
            }
        }

        @Override
        public String getAction() {
            Log.e(LOG_TAG, "ProvisionWS.Response: getAction(): should never be called!!!");
            return "";
        }

        /**
         * Parsed separately so the DP error code is known before the constructor decides which
         * fields to read; a parse failure is logged and leaves both strings at their "" defaults.
         */
        private void decodeDPMessage() {
            try {
                String respData = new String(this.mData);
                JSONObject rdata = new JSONObject(respData);
                this.mDPError = rdata.getString("error");
                this.mDPErrorText = rdata.optString("error_text");
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "ProvisionWS.Response: got JSON exception trying to parse error for data: " + this.mData + " ex: " + ex);
            }
        }

        @Override
        public void setError(ErrorTranslator.ErrorCodes error) {
            // The base records the code first; None and ProtocolError leave mIsOk unchanged, and
            // any other code is logged and clears it.
            super.setError(error);
            switch (error) {
                case None:
                case ProtocolError:
                    return;
                default:
                    Log.e(LOG_TAG, "ProvisionWS.Response.setError: error " + getError());
                    this.mIsOk = false;
                    return;
            }
        }

        public String getDPError() {
            return this.mDPError;
        }

        public String getDPErrorText() {
            return this.mDPErrorText;
        }

        public String getDeviceId() {
            return this.mDeviceId;
        }

        public String getChannelId() {
            return this.mChannelId;
        }

        public String getSessionToken() {
            return this.mSessionToken;
        }

        public String getSessionExpiration() {
            return this.mSessionExpiration;
        }

        public String getSettingsVersion() {
            return this.mSettingsVersion;
        }

        public IDeviceProvisioning.request_type getType() {
            return this.mType;
        }

        /**
         * True only after an OK reply whose config block was non-empty.
         */
        public boolean hasSettings() {
            return this.mSettings != null;
        }

        public JSONObject getSettings() {
            return this.mSettings;
        }
    }
}
