/*
 * Lets other apps make MMApi web calls by broadcast. The receiver, registered in the constructor
 * and removed in shutdown, parses each request envelope into a Request and hands it to
 * MMApiWebService with a callback. That callback broadcasts each response back to the caller's
 * respondTo action. A request that cannot be parsed, or whose file payload cannot be read, is
 * answered at once with an error envelope instead of reaching the engine. The Request builds its
 * own URL from the envelope's path, optional device id, segments and query parameters.
 */
package com.motorola.blur.service.blur.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.WSConstants;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web-service proxy for the apps: takes the JSON request envelopes broadcast on
 * APPWSPROXY_CCE_EXTERNAL_WS_REQUEST_ACTION (extras "wsRequest" and "respondTo"), runs each as a
 * signed MMApi request through MMApiWebService, and broadcasts every response (each chunk too,
 * when the request names a chunk separator) to the "respondTo" action as the JSON reply envelope
 * in the extra "wsResponse".
 */
public class AppWSProxy implements IInterface {
    private static final String LOG_TAG = "AppWSProxy";

    private static final String ACTION_WS_REQUEST =
            "com.motorola.blur.APPWSPROXY_CCE_EXTERNAL_WS_REQUEST_ACTION";

    private final MMApiWebService mWebService;

    private final Context mCtxt;

    private final IPlatform.Logger mLog;

    /** Local binder for BIND_WSPROXY_SVC; its local interface is this proxy. */
    private final Binder mBinder = new Binder();

    public AppWSProxy(MMApiWebService webService, IPlatform env) {
        mWebService = webService;
        mCtxt = env.getContext();
        mLog = env.getLogger();
        mLog.registerTag(LOG_TAG);
        // Attaching this proxy under its class name lets a local caller of getBinder() reach it
        // through queryLocalInterface.
        mBinder.attachInterface(this, AppWSProxy.class.getName());
        // mRecv is declared below the constructor, but field initializers run before the
        // constructor body, so it is already set here.
        BSUtils.registerReceiver(mCtxt, mRecv, new IntentFilter(ACTION_WS_REQUEST));
    }

    public IBinder getBinder() {
        return mBinder;
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    public void shutdown() {
        mLog.d(LOG_TAG, "Shutting down ...");
        // After this, new request broadcasts are no longer received. Requests already passed to
        // the web service are left as they are.
        BSUtils.unregisterReceiver(mCtxt, mRecv);
    }

    private final BroadcastReceiver mRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleRequest(intent.getStringExtra("wsRequest"), intent.getStringExtra("respondTo"));
        }
    };

    private void handleRequest(String wsRequest, final String respondTo) {
        // Starts as null so that a failure before the id is read still produces a reply, with a
        // null request id.
        String reqId = null;
        try {
            // The envelope is {"request":{...}}. A missing "request" object throws JSONException
            // and goes to the catch below.
            JSONObject req = new JSONObject(wsRequest).getJSONObject(WSConstants.Request.REQUEST);
            reqId = req.optString(WSConstants.Request.REQUEST_ID, null);
            final Request request = new Request(req, respondTo);
            mLog.d(LOG_TAG, "handleRequest(): " + reqId + " -> " + respondTo);
            mWebService.initiateWebRequest(request, new MMApiWebService.WSRequestCallback() {
                public boolean handleResponse(MMApiWSResponse response) {
                    // Each response the engine delivers is forwarded. For a request with a chunk
                    // separator, that can be several broadcasts for one request id.
                    sendResponse(respondTo, request.id(), response);
                    return true;
                }
            });
        } catch (JSONException | IOException e) {
            // a request that cannot be built is answered at once, as the engine answers a
            // request it does not allow
            mLog.e(LOG_TAG, "handleRequest(): bad request " + reqId + ": " + e);
            // The error reply uses status code 0 and InvalidParamsError, and it carries the
            // exception text as the error message.
            CCEUtils.sendIntent(mCtxt, new Intent(respondTo).putExtra("wsResponse",
                    CCEUtils.generateRespJsonString(reqId, 0,
                            ErrorTranslator.ErrorCodes.InvalidParamsError.toString(),
                            e.toString(), null)));
        }
    }

    private void sendResponse(String respondTo, String reqId, MMApiWSResponse response) {
        ErrorTranslator.ErrorCodes error = response.getError();
        // Error text is sent only when the engine reports an error, so a successful reply carries
        // null there.
        String errorText = (error != ErrorTranslator.ErrorCodes.None) ? response.getErrorMsg() : null;
        mLog.d(LOG_TAG, "sendResponse(): " + reqId + " status: " + response.getStatusCode()
                + " error: " + error);
        CCEUtils.sendIntent(mCtxt, new Intent(respondTo).putExtra("wsResponse",
                CCEUtils.generateRespJsonString(reqId, response.getStatusCode(),
                        error.toString(), errorText, response.getMessage())));
    }

    /** One request envelope ({"request":{...}}, keys as in WSConstants.Request). */
    static class Request extends MMApiWSRequest {
        /**
         * May be null when the envelope has no request id. id() then returns null, and so does
         * every reply for this request.
         */
        private final String mWsReqId;
        private final String mRespondTo;
        private final String mRootUrl;
        private final boolean mSecure;
        private final JSONArray mUrlSegments;
        private final JSONObject mQueryParams;
        private String mContentType = "application/octet-stream";

        Request(JSONObject req, String respondTo) throws JSONException, IOException {
            mWsReqId = req.optString(WSConstants.Request.REQUEST_ID, null);
            mRespondTo = respondTo;
            // A leading slash is added, so the envelope's base URL is written without one, e.g.
            // "v1/x" becomes "/v1/x".
            mRootUrl = "/" + req.getString(WSConstants.Request.BASE_URL);
            mSecure = req.optBoolean(WSConstants.Request.IS_SECURE);
            // When true, getUrl inserts the device id right after the root path.
            mRequireProvisionedDevice = req.optBoolean(WSConstants.Request.APPEND_DEVICE_ID);
            mUrlSegments = req.optJSONArray(WSConstants.Request.URL_SEGMENTS);
            mQueryParams = req.optJSONObject(WSConstants.Request.QUERY_PARAMS);
            // OAuth signing stays on unless the envelope turns it off. The retry count from optInt
            // is 0 when absent.
            mUseOAuth = req.optBoolean(WSConstants.Request.USE_OAUTH, true);
            mMaxRetries = (byte) req.optInt(WSConstants.Request.RETRIES);
            mChunkSeparator = req.optString(WSConstants.Request.CHUNK_SEPARATOR, null);

            // Method names match in any case. An unrecognized or missing method leaves the request
            // type that MMApiWSRequest set.
            String method = req.optString(WSConstants.Request.HTTP_METHOD);
            if (WSConstants.Request.METHOD_GET.equalsIgnoreCase(method)) {
                mHttpRequestType = HttpRequestType.GET;
            } else if (WSConstants.Request.METHOD_POST.equalsIgnoreCase(method)) {
                mHttpRequestType = HttpRequestType.POST;
            } else if (WSConstants.Request.METHOD_PUT.equalsIgnoreCase(method)) {
                mHttpRequestType = HttpRequestType.PUT;
            }

            // without custom credentials the engine signs with the CCE app and the device session
            JSONObject oauth = req.optJSONObject(WSConstants.Request.CUSTOM_OAUTH);
            if (oauth != null) {
                mAppId = oauth.optString(WSConstants.Request.OAUTH_APPID, null);
                mAppSecret = oauth.optString(WSConstants.Request.OAUTH_APPSECRET, null);
                mSignPayloadWithAppSecret = oauth.optBoolean(WSConstants.Request.OAUTH_SIGN_WITH_SECRET);
                // The custom token is set as a USER token. Its absence sets a null token rather
                // than skipping the call.
                setToken(oauth.optString(WSConstants.Request.OAUTH_TOKEN, null), TokenType.USER, null);
            }

            JSONObject headers = req.optJSONObject(WSConstants.Request.HTTP_HEADER);
            if (headers != null) {
                Iterator<String> names = headers.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    // Each key in the header object becomes one request header with that value.
                    addHeader(new BasicHeader(name, headers.getString(name)));
                }
            }

            JSONObject payload = req.optJSONObject(WSConstants.Request.PAYLOAD);
            if (payload != null) {
                // data is a JSON object or its text, or for a file payload the file's path
                String data = payload.getString(WSConstants.Request.PAYLOAD_DATA);
                if (WSConstants.Request.PAYLOAD_TYPE_FILE.equals(
                        payload.optString(WSConstants.Request.PAYLOAD_TYPE))) {
                    // A file payload is read whole into memory. A missing file throws IOException,
                    // which handleRequest answers as a bad request.
                    RandomAccessFile file = new RandomAccessFile(data, "r");
                    try {
                        mData = new byte[(int) file.length()];
                        file.readFully(mData);
                    } finally {
                        file.close();
                    }
                } else {
                    // A JSON payload is sent as UTF-8 with the JSON content type. A file payload
                    // keeps the octet-stream type.
                    mData = data.getBytes("UTF-8");
                    mContentType = WSConstants.Request.FORMAT_APPLICATION_JSON;
                }
            }
        }

        @Override
        protected String getRootUrl() {
            return mRootUrl;
        }

        /** The query is the request's own queryParams, so no appid is added here. */
        @Override
        public String getUrl(String serverBaseUrl, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverBaseUrl).append(getRootUrl());
            if (requireProvisionedDevice()) {
                url.append("/").append(Uri.encode(deviceId));
            }
            if (mUrlSegments != null) {
                for (int i = 0; i < mUrlSegments.length(); i++) {
                    url.append("/").append(Uri.encode(mUrlSegments.optString(i)));
                }
            }
            if (mQueryParams != null) {
                char separator = '?';
                Iterator<String> keys = mQueryParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    url.append(separator).append(Uri.encode(key)).append("=")
                            .append(Uri.encode(mQueryParams.optString(key)));
                    // The first parameter is preceded by '?' and each later one by '&'. Keys
                    // follow the JSON object's iteration order.
                    separator = '&';
                }
            }
            return url.toString();
        }

        @Override
        public HttpEntity getEntity() {
            ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
            reqEntity.setContentType(mContentType);
            return reqEntity;
        }

        @Override
        public boolean isSecure() {
            return mSecure;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // Every response carries the caller's respondTo action, which getAction() returns.
            return new Response(statusCode, data, mRespondTo);
        }

        @Override
        public String id() {
            return mWsReqId;
        }
    }

    static class Response extends MMApiWSResponse {
        private final String mAction;

        Response(int statusCode, byte[] data, String action) {
            super(statusCode, data);
            mAction = action;
        }

        @Override
        public String getAction() {
            return mAction;
        }
    }
}
