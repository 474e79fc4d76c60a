/*
 * Registers the signed-in user's device with the user device service and keeps the returned device
 * id, session token and expiry in the blur_services_config preferences. One lazily created
 * instance reads the current account. createDevice sends a POST when no device id is stored and
 * otherwise hands over to loginDevice, which sends a PUT carrying the stored id and session token.
 * Both build a JSON payload with device info, serial number and fixed setting filters, then pass a
 * Request to the MMApi web service, which reports back through handleResponse. handleResponse
 * broadcasts the outcome while CCE has no device id and, on success, writes the new values back;
 * removeDeviceInfo blanks them.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.AccountException;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDevice implements MMApiWebService.WSRequestCallback {
    private static final String KEY_ERROR = "com.motorola.blur.service.blur.deviceprovisioning.error";
    private static final String LOG_TAG = "UserDevice";
    private static final String PREFS_NAME = "blur_services_config";
    private static final int RETRY_COUNT = 3;
    /**
     * Created on the first getInstance call; the Request constructor also calls getInstance, so
     * building a Request creates the instance if none exists.
     */
    private static UserDevice sInstance = null;
    /**
     * Field initializers run in textual order: the context needs the platform, and the preferences
     * and account manager need the context, so reordering these lines would dereference null.
     */
    private IPlatform mIPlatform = BlurServiceMother.getInstance().getPlatform();
    private Context mContext = this.mIPlatform.getContext();
    private SharedPreferences mPrefs = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    private MotoAccountManager mMotoAccountManager = MotoAccountManager.get(this.mContext);

    public static UserDevice getInstance() {
        if (sInstance == null) {
            sInstance = new UserDevice();
        }
        return sInstance;
    }

    private UserDevice() {
    }

    public void createDevice() {
        // An empty string marks "no device", which matches what removeDeviceInfo writes.
        String deviceId = this.mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
        if (!TextUtils.isEmpty(deviceId)) {
            loginDevice();
            return;
        }
        Log.i(LOG_TAG, "createDevice");
        // The account must exist, have a cached provider token and be verified; a failed check
        // throws, and the AccountException handler below only logs and ends the call.
        MotoAccount account = this.mMotoAccountManager.getAccount();
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }
            String userId = account.getUserId();
            String accessToken = account.getCachedProviderAuthToken();
            if (TextUtils.isEmpty(accessToken)) {
                throw new AccountAuthException("no cached provider auth token");
            }
            if (!account.isVerified()) {
                throw new AccountAuthException(AccountAuthException.AuthError.AccountNotVerified);
            }
            JSONObject payload = new JSONObject();
            try {
                JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(true);
                payload.put("deviceInfo", devInfo);
                payload.put("serialNumber", this.mIPlatform.getDeviceInfo().getSerialNumber());
                JSONObject filter = new JSONObject();
                // hwType, region and carrier are fixed values; only extra varies, derived from the
                // channelID in the device info, which getString requires to be present.
                filter.put("hwType", "NonMoto");
                filter.put("region", "US");
                filter.put("carrier", "NA");
                filter.put("extra", BSUtils.getExtraSettingsFilter(this.mContext, devInfo.getString("channelID")));
                payload.put("settingFilters", filter);
                Request request = new Request(userId, accessToken, payload.toString());
                executeRequest(request);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Request: failed to construct: " + e);
                throw new RuntimeException("We are constructing the json wrong!");
            }
        } catch (AccountException e) {
            Log.i(LOG_TAG, "createDevice: canceled since " + e.getMessage());
        }
    }

    public void loginDevice() {
        Log.i(LOG_TAG, "loginDevice");
        MotoAccount account = this.mMotoAccountManager.getAccount();
        String uid;
        String accessToken;
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }
            uid = account.getUserId();
            accessToken = account.getCachedProviderAuthToken();
            if (TextUtils.isEmpty(accessToken)) {
                throw new AccountAuthException("no cached provider auth token");
            }
            if (!account.isVerified()) {
                throw new AccountAuthException(AccountAuthException.AuthError.AccountNotVerified);
            }
        } catch (AccountNotFoundException e) {
            // without an account the stored device registration is no longer valid
            removeDeviceInfo();
            Log.i(LOG_TAG, "loginDevice: canceled since " + e.getMessage());
            return;
        } catch (AccountAuthException e) {
            Log.i(LOG_TAG, "loginDevice: postponed since " + e.getMessage());
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            // Missing stored values are sent as empty strings rather than left out of the payload.
            String deviceID = this.mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
            String sessionToken = this.mPrefs.getString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "");
            payload.put("deviceId", deviceID);
            payload.put("sessionToken", sessionToken);
            payload.put("serialNumber", this.mIPlatform.getDeviceInfo().getSerialNumber());
            JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(false);
            payload.put("deviceInfo", devInfo);
            JSONObject filter = new JSONObject();
            filter.put("hwType", "NonMoto");
            filter.put("region", "US");
            filter.put("carrier", "NA");
            filter.put("extra", BSUtils.getExtraSettingsFilter(this.mContext, devInfo.getString("channelID")));
            payload.put("settingFilters", filter);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Request: failed to construct: " + e);
            throw new RuntimeException("We are constructing the json wrong!");
        }
        Request request = new Request(uid, accessToken, payload.toString());
        // Switching to PUT also makes getUrl append the device id path segment, so it has to
        // happen before executeRequest hands the request over.
        request.setHttpRequestType(MMApiWSRequest.HttpRequestType.PUT);
        executeRequest(request);
    }

    private void executeRequest(Request req) {
        Log.i(LOG_TAG, "Request: executing...");
        MMApiWebService webService = BlurServiceMother.getInstance().getMMApiWebService();
        // Passing this instance as the callback is how the reply reaches handleResponse.
        webService.initiateWebRequest(req, this);
    }

    @Override
    public boolean handleResponse(MMApiWSResponse resp) {
        Log.i(LOG_TAG, "Response: processing...");
        // The cast holds because Request.createResponse builds this class's Response.
        Response response = (Response) resp;
        ErrorTranslator.ErrorCodes errorCode = response.getError();
        if (errorCode != ErrorTranslator.ErrorCodes.None) {
            Log.w(LOG_TAG, "Response: got error " + errorCode);
        }
        // While no device is provisioned, listeners learn the outcome, failure included.
        if (TextUtils.isEmpty(CCESettings.getDeviceID(this.mContext))) {
            Intent provRespIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
            // Listeners receive only ERROR_OK or ERROR_FAIL under KEY_ERROR; setPackage limits
            // delivery to this app's own package.
            provRespIntent.putExtra(KEY_ERROR, errorCode == ErrorTranslator.ErrorCodes.None ? "ERROR_OK" : "ERROR_FAIL");
            provRespIntent.setPackage(this.mContext.getPackageName());
            BSUtils.sendBroadcast(this.mContext, provRespIntent);
        }
        // Only a None error stores the body; a failed reply leaves the stored registration
        // untouched.
        if (errorCode == ErrorTranslator.ErrorCodes.None) {
            saveToSharedPref(response.mRespData);
        }
        return true;
    }

    /**
     * Expects the raw JSON body; all three fields must be present, otherwise getString throws
     * before apply and the editor is dropped, so nothing is written.
     */
    private void saveToSharedPref(String response) {
        try {
            SharedPreferences prefs = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Both this method and removeDeviceInfo lock the same shared preferences object, so
            // their edits do not interleave within this process.
            synchronized (prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                JSONObject payloadObj = new JSONObject(response);
                edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), payloadObj.getString("deviceId"));
                edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), payloadObj.getString("sessionToken"));
                edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), payloadObj.getString("sessionExpiration"));
                // The provision time is kept as the decimal string of System.currentTimeMillis().
                edit.putString(Configuration.PROVISION_TIME.dbName(), Long.toString(System.currentTimeMillis()));
                // apply updates the in-memory values at once and writes to disk asynchronously, so
                // a read right after sees the new values.
                edit.apply();
            }
            Log.i(LOG_TAG, "Response: success");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Response: failed, got " + e);
        }
    }

    /**
     * Writes empty strings instead of removing keys; createDevice treats these as absent, so its
     * next call sends a new POST. PROVISION_TIME is kept.
     */
    public void removeDeviceInfo() {
        SharedPreferences prefs = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
            edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "");
            edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), "");
            edit.apply();
        }
    }

    /**
     * Request to the user device endpoint, authenticated with the user's provider token; the app
     * id and secret come from the platform configuration, and the app id and user id travel as
     * query parameters.
     */
    public static class Request extends MMApiWSRequest {
        private static final String ID = "devices.json";
        private static final String MY_URL = "/v1/gdi/user/devices.json";
        private HashMap<String, String> mQueryParams = null;

        public Request(String uid, String accessToken, String payloadData) {
            // Three retries, the same value getRetryCount returns.
            this.mMaxRetries = RETRY_COUNT;
            this.mData = payloadData.getBytes();
            this.mAppId = UserDevice.getInstance().mIPlatform.getConfiguration().getCCEAppId();
            this.mAppSecret = UserDevice.getInstance().mIPlatform.getConfiguration().getCCEAppSecret();
            this.mSessionToken = accessToken;
            this.mTokenType = MMApiWSRequest.TokenType.USER;
            this.mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
            this.mUseOAuth = true;
            this.mSignPayloadWithAppSecret = true;
            this.mRequireProvisionedDevice = false;
            this.mQueryParams = new HashMap<>();
            this.mQueryParams.put("appid", this.mAppId);
            this.mQueryParams.put("userid", uid);
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(String serverBaseUrl, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverBaseUrl).append(getRootUrl());
            // The device segment comes from the deviceId argument the web service passes, not from
            // the payload; a POST gets no segment.
            if (getHttpRequestType() == MMApiWSRequest.HttpRequestType.PUT) {
                url.append("/" + Uri.encode(deviceId));
            }
            // The constructor always sets mQueryParams, so the query string is always added.
            // HashMap order is unspecified: with app id "A" and user "U" the result is
            // "?appid=A&userid=U" or "?userid=U&appid=A". The hasNext check puts "&" only between
            // pairs, and only the values are encoded.
            if (this.mQueryParams != null) {
                url.append("?");
                Iterator<Map.Entry<String, String>> it = this.mQueryParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    url.append(pairs.getKey() + "=" + Uri.encode(pairs.getValue().toString()));
                    if (it.hasNext()) {
                        url.append("&");
                    }
                }
            }
            // The full URL is logged only when debug logging is enabled for the tag.
            if (Log.isLoggable(UserDevice.LOG_TAG, Log.DEBUG)) {
                Log.d(UserDevice.LOG_TAG, "Request: url = " + url.toString());
            }
            return url.toString();
        }

        @Override
        public String toString() {
            return this.mData.toString();
        }

        protected int getRetryCount() {
            return RETRY_COUNT;
        }

        @Override
        public HttpEntity getEntity() {
            ByteArrayEntity reqEntity = new ByteArrayEntity(this.mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        }

        public void setHttpRequestType(MMApiWSRequest.HttpRequestType httpReqType) {
            this.mHttpRequestType = httpReqType;
        }

        @Override
        public MMApiWSRequest.HttpRequestType getHttpRequestType() {
            return this.mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data);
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

    /**
     * Keeps the body as a string for handleResponse; success or failure comes from the base class
     * error state, not from any parsing here.
     */
    public static class Response extends MMApiWSResponse {
        private String mRespData = "";

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            Log.i(UserDevice.LOG_TAG, "Response: received statusCode=" + statusCode);
            // A null body leaves mRespData as "", which saveToSharedPref would reject with a JSON
            // error.
            if (data != null) {
                this.mRespData = new String(data);
                if (Log.isLoggable(UserDevice.LOG_TAG, Log.DEBUG)) {
                    // the body carries the session token, so only its length is logged
                    Log.d(UserDevice.LOG_TAG, "Response: length=" + this.mRespData.length());
                }
            }
        }

        @Override
        public String getAction() {
            return "";
        }
    }
}
