package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a one-time nonce from the cloud before each provisioning or login request, signs it
 * with the app secret and hands both to MMApiProvisionService.continueWithNonce, which sends the request.
 * Any failure clears the provisioning service's outstanding-request flag.
 */
public class Nonce {
    private static final String LOG_TAG = "Nonce";
    private static final String MY_URL = "/v1/gdi/nonce.json";
    private static Nonce sInstance = null;

    public static synchronized Nonce getInstance() {
        if (sInstance == null) {
            sInstance = new Nonce();
        }
        return sInstance;
    }

    private Nonce() {
    }

    /**
     * The root url of the nonce request; the block service and rate limits key on it.
     */
    public static String getRequestRootUrl() {
        return MY_URL;
    }

    /**
     * Asynchronous: the answer goes to MMApiProvisionService from the web service's thread.
     */
    public void getNonce(Context context, IPlatform env, MMApiWebService ws) {
        IPlatform.Configurations config = env.getConfiguration();
        final String appSecret = config.getCCEAppSecret();
        Log.d(LOG_TAG, "getNonce: requesting a nonce");
        ws.initiateWebRequest(new Request(config.getCCEAppId(), appSecret),
                new MMApiWebService.WSRequestCallback() {
                    @Override
                    public boolean handleResponse(MMApiWSResponse resp) {
                        return onNonce((Response) resp, appSecret);
                    }
                });
    }

    private boolean onNonce(Response response, String appSecret) {
        String nonce = response.getNonce();
        String signature = null;
        if (response.isOk() && !TextUtils.isEmpty(nonce)) {
            signature = sign(appSecret, nonce);
        }
        if (TextUtils.isEmpty(signature)) {
            Log.e(LOG_TAG, "getNonce: failed, error: " + response.getError() + " (" + response.getNonceError() + ")");
            MMApiProvisionService.getInstance(null, null).setOutstandingReq(false);
            return false;
        }
        MMApiProvisionService.getInstance(null, null).continueWithNonce(nonce, signature);
        return true;
    }

    /**
     * Base64 (no line breaks) of HMAC-SHA1 over the nonce's UTF-8 bytes, keyed with the app
     * secret's UTF-8 bytes. Null on failure.
     */
    private static String sign(String appSecret, String nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(LOG_TAG, "sign: failed to sign the nonce", e);
            return null;
        }
    }

    public static class Request extends MMApiWSRequest {
        private static final int MAX_RETRIES = 3;

        /**
         * GET https://<MMAPI_URL>/v1/gdi/nonce.json?appid=<appId>; the device need not be
         * provisioned, so no device id is added to the url.
         */
        public Request(String appId, String appSecret) {
            this.mMaxRetries = MAX_RETRIES;
            this.mUseOAuth = true;
            this.mAppId = appId;
            this.mAppSecret = appSecret;
            this.mRequireProvisionedDevice = false;
            this.mHttpRequestType = MMApiWSRequest.HttpRequestType.GET;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data);
        }

        @Override
        public String id() {
            return "nonce.json";
        }

        @Override
        public boolean isSecure() {
            return true;
        }
    }

    /**
     * Reply {"error":"OK","nonce":"..."}. The nonce is kept only when "error" is "OK".
     */
    public static class Response extends MMApiWSResponse {
        private String mNonceError = "";
        private String mNonce;

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            if (getError() != ErrorTranslator.ErrorCodes.None) {
                return;
            }
            if (this.mData == null) {
                Log.e(LOG_TAG, "Nonce.Response: missing message data");
                setError(ErrorTranslator.ErrorCodes.ProtocolError);
                return;
            }
            try {
                JSONObject rdata = new JSONObject(new String(this.mData, StandardCharsets.UTF_8));
                this.mNonceError = rdata.optString("error");
                if ("OK".equals(this.mNonceError)) {
                    this.mNonce = rdata.getString("nonce");
                }
                this.mIsOk = true;
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Nonce.Response: got JSON exception: " + ex);
                this.mException = ex;
                setError(ErrorTranslator.ErrorCodes.ProtocolError);
            }
        }

        @Override
        public String getAction() {
            return "";
        }

        public String getNonce() {
            return this.mNonce;
        }

        public String getNonceError() {
            return this.mNonceError;
        }
    }
}
