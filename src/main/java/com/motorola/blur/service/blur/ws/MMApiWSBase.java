/*
 * Sends the app's web-service requests over one shared Apache HttpClient and turns each HTTP reply
 * into an MMApiWSResponse. The single instance reads server address, OAuth token, timeouts, clock
 * skew and chunk size from the platform configuration, and rebuilds its HTTP client whenever
 * updateConfiguration runs. doRequest picks the secure or clear base URL, builds the method and
 * headers, and adds an OAuth Authorization header when asked. A 405 reply is retried once as a
 * POST that carries a PUT override. Bodies can be split on newlines and handed to the notifier
 * piece by piece, and request and byte counts are posted to a statistics content provider after
 * every call.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.chunking.io.ChunkedInputStream;
import com.motorola.blur.service.blur.BlurBadSignatureException;
import com.motorola.blur.service.blur.BlurIllegalLengthException;
import com.motorola.blur.service.blur.BlurOAuthException;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.optimized.io.ItemListInputStream;
import com.motorola.ccc.sso.accounts.MotoAccount;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * Each setting read from configuration lives in instance fields, so every caller shares one
 * client, one skew and one chunk size through getInstance.
 */
public class MMApiWSBase implements IMMApiWSRequestHandler {
    private static final String LOG_TAG = "MMApiWSBase";
    private static final String TIME_TAG = "CCE:TimeMarkers";
    private static final String SECURE_PREFIX = "https://";
    private static final String SECURE_PORT = "443";
    private static final int DEFAULT_TIMESKEW = 0;
    private static final String CLEAR_PREFIX = "http://";
    private static final String CLEAR_PORT = "80";
    private static final String INDIGO_SERVICE_VERSION = "v1";
    private static final String OAUTH_PROVIDER = "oauth_provider";
    private static final String STATS_METHOD = "update";
    private static final int MAX_CHUNK_SIZE = 256000;
    /**
     * Volatile so the double-checked locking in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile MMApiWSBase instance_;
    private int mSocketTimeout;
    private Context mContext;
    private IPlatform.Logger mLog;
    private IPlatform.Network mNetwork;
    private IPlatform.Configurations mConfig;
    /**
     * Seconds added to the local clock when building the OAuth timestamp, for example -30 when the
     * device runs 30 seconds ahead of the server.
     */
    private Long mTimeSkew;
    private String mOAuthToken;
    private String mOAuthTokenSecret;
    private DefaultHttpClient mHttpClient;
    /**
     * Size of the read buffer used to drain successful bodies; updateConfiguration keeps it above
     * 0 and below MAX_CHUNK_SIZE.
     */
    private int mChunkSize;
    private IWsENV mIWebServiceENV;
    private String mMasterServerUrlSSL;
    private String mMasterServerUrlClear;
    private long mWakeLockTime;
    /**
     * Provider that receives the per-request counters through ContentResolver.call at the end of
     * doRequest.
     */
    private static final Uri STATS_URL = Uri.parse("content://com.motorola.ccc.cce.datausage/statistics");

    /**
     * Only the first call's platform and environment are used; arguments passed on any later call
     * are ignored.
     */
    public static MMApiWSBase getInstance(IPlatform platformEnv,
            IWsENV wsEnv) {
        if (instance_ == null) {
            synchronized (MMApiWSBase.class) {
                if (instance_ == null) {
                    instance_ = new MMApiWSBase(platformEnv, wsEnv);
                }
            }
        }
        return instance_;
    }

    /**
     * Applies to the next OAuth signature only until updateConfiguration runs again, which reloads
     * the skew from configuration.
     */
    void setTimeSkew(long newTimeSkew) {
        mTimeSkew = newTimeSkew;
    }

    /**
     * Order matters here: the base URLs and socket timeout must be read before setupHttpClient
     * builds the client from mSocketTimeout, and the environment hook runs last so it sees the new
     * client.
     */
    public void updateConfiguration() {
        constructMasterUrl();
        mOAuthToken = mConfig.getOAuthToken();
        mOAuthTokenSecret = mConfig.getOAuthSecret();
        mSocketTimeout = mConfig.getSocketTimeout();
        // A missing skew in configuration becomes 0, so timestamps then use the device clock
        // unchanged.
        mTimeSkew = (mConfig.getTimeSkew() != null ? mConfig.getTimeSkew()
                : DEFAULT_TIMESKEW);
        mChunkSize = mConfig.getChunkSize();
        // Out-of-range sizes fall back to the configured default; for example 0 or 300000 is
        // replaced, while 4096 is kept.
        if (mChunkSize <= 0 || mChunkSize >= MAX_CHUNK_SIZE) {
            mChunkSize = mConfig.getChunkSizeDefault();
        }
        setupHttpClient();

        // token values are masked so they never reach the log
        mLog.d(LOG_TAG, String.format(
                "MMApiWSBase configured as mOAuthToken=%s, mOAuthTokenSecret=%s, mSocketTimeout=%s, mTimeSkew=%s, mChunkSize=%s",
                TextUtils.isEmpty(mOAuthToken) ? mOAuthToken : "***",
                TextUtils.isEmpty(mOAuthTokenSecret) ? mOAuthTokenSecret : "***",
                mSocketTimeout,
                mTimeSkew, mChunkSize));
        // Lets the web-service environment adjust the freshly built client; doRequest calls the
        // same hook again before each request.
        mIWebServiceENV.getServices().doAnyHttpClientConfig(mHttpClient);
    }

    private MMApiWSBase(IPlatform platformEnv,
            IWsENV wsEnv) {
        // Every field updateConfiguration touches (config, logger, environment) has to be assigned
        // before it is called on the next lines.
        mContext = platformEnv.getContext();
        mLog = platformEnv.getLogger();
        mLog.registerTag(LOG_TAG);
        mNetwork = platformEnv.getNetwork();
        mConfig = platformEnv.getConfiguration();
        mIWebServiceENV = wsEnv;
        updateConfiguration();
    }

    /**
     * Builds a new client on each call. Connect and read timeouts both use mSocketTimeout, and the
     * shared connection manager lets several threads run requests at once.
     */
    private void setupHttpClient() {
        final BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, mSocketTimeout);
        HttpConnectionParams.setSoTimeout(params, mSocketTimeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // The scheme name is the text before the colon, so this registers "http" on port 80; the
        // secure block below registers "https" on 443 the same way.
        schemeRegistry.register(new Scheme(CLEAR_PREFIX.substring(0, CLEAR_PREFIX.indexOf(":")),
                PlainSocketFactory.getSocketFactory(), Integer.parseInt(CLEAR_PORT)));

        try {
            KeyStore sslKeyStore = loadDefaultKeystore();

            SSLSocketFactory sf = new SSLSocketFactory(sslKeyStore);
            schemeRegistry.register(new Scheme(SECURE_PREFIX.substring(0, SECURE_PREFIX.indexOf(":")),
                    sf, Integer.parseInt(SECURE_PORT)));
        } catch (Exception e) {
            mLog.e(LOG_TAG, "exception creating SSL socket factory ", e);
        }

        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        mHttpClient = new DefaultHttpClient(cm, params);
        // Zero retries with retry-after-sent off, so a failed request reaches doRequest's error
        // handling instead of being resent by the client.
        mHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

        mLog.v(LOG_TAG, "started new http client ");
    }

    /**
     * Loads the device's system CA store; on any load failure the error is logged and null is
     * returned to setupHttpClient.
     */
    private KeyStore loadDefaultKeystore() {
        KeyStore sslKeyStore = null;
        String keyStoreName = "AndroidCAStore";
        mLog.v(LOG_TAG, "loading default keystore. keystorename=" + keyStoreName);

        try {
            sslKeyStore = KeyStore.getInstance(keyStoreName);
            // A null stream and password load the store's built-in contents rather than reading a
            // file.
            sslKeyStore.load(null, null);
        } catch (CertificateException cex) {
            mLog.e(LOG_TAG,
                    "CertificateException creating SSL socket factory. keyStoreName=" + keyStoreName,
                    cex);
        } catch (NoSuchAlgorithmException nsaex) {
            mLog.e(LOG_TAG, "NoSuchAlgorithmException creating SSL socket factory. keyStoreName="
                    + keyStoreName, nsaex);
        } catch (IOException ioex) {
            mLog.e(LOG_TAG,
                    "IOException creating SSL socket factory. keyStoreName=" + keyStoreName, ioex);
        } catch (KeyStoreException kex) {
            mLog.e(LOG_TAG, "KeyStoreException creating SSL socket factory. keyStoreName="
                    + keyStoreName, kex);
        }

        return sslKeyStore;
    }

    /**
     * Each updateConfiguration swaps in a new client, so a reference held across that call keeps
     * pointing at the old one.
     */
    public DefaultHttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * Runs one request synchronously and always returns a response: on failure it carries status 0
     * and the caught exception. bytesOut adds up the URL length, body size and header string
     * lengths, bytesIn adds up body lengths, and these feed the statistics bundle posted at the
     * end.
     */
    public MMApiWSResponse doRequest(final MMApiWSRequest wsRequest, String deviceToken,
            WSRequestNotifyType wsNotify) {
        mIWebServiceENV.getServices().doAnyHttpClientConfig(mHttpClient);
        MMApiWSResponse r = null;
        Exception exception = null;
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        HttpRequestBase httpRequest = null;
        int reqCount = 0;
        int reqError = 0;
        int bytesOut = 0;
        int bytesIn = 0;

        try {
            String masterServerUrl;
            if (wsRequest.isSecure()) {
                masterServerUrl = mMasterServerUrlSSL;
            } else {
                masterServerUrl = mMasterServerUrlClear;
            }

            // The secure or clear base chosen above is combined by the request itself with its app
            // id and the device token.
            String requestUrl = wsRequest.getUrl(masterServerUrl, wsRequest.getAppId(), deviceToken, null);
            bytesOut += requestUrl.length();

            MMApiWSRequest.HttpRequestType reqtype = wsRequest.getHttpRequestType();
            if (reqtype != MMApiWSRequest.HttpRequestType.NONE) {
                switch (reqtype) {
                    case POST:
                        HttpPost postRequest = new HttpPost(requestUrl);
                        if (wsRequest.hasData()) {
                            postRequest.setEntity(wsRequest.getEntity());
                            bytesOut += wsRequest.getBodySize();
                        }
                        httpRequest = postRequest;
                        break;
                    case PUT:
                        HttpPut putRequest = new HttpPut(requestUrl);
                        if (wsRequest.hasData()) {
                            putRequest.setEntity(wsRequest.getEntity());
                            bytesOut += wsRequest.getBodySize();
                        }
                        httpRequest = putRequest;
                        break;
                    case GET:
                        httpRequest = new HttpGet(requestUrl);
                        break;
                    case DELETE:
                        httpRequest = new HttpDelete(requestUrl);
                        break;
                    default:
                        mLog.e(LOG_TAG, "doRequest(): invalid http method specified: " + reqtype);
                        mLog.d(LOG_TAG, "doRequest(): using HTTP GET as the default method type ");
                        httpRequest = new HttpGet(requestUrl);
                        break;
                }
            } else {
                // With no explicit method, a request with a body goes as POST and one without goes
                // as GET.
                if (wsRequest.hasData()) {
                    HttpPost otherPostRequest = new HttpPost(requestUrl);
                    otherPostRequest.setEntity(wsRequest.getEntity());
                    bytesOut += wsRequest.getBodySize();
                    httpRequest = otherPostRequest;
                } else {
                    httpRequest = new HttpGet(requestUrl);
                }
            }

            // Asks the server to close the connection after the reply, so no pooled connection is
            // reused between requests.
            BasicHeader connHeader = new BasicHeader("Connection", "close");
            httpRequest.addHeader(connHeader);
            bytesOut += getHeaderSize(connHeader);

            List<Header> headers = wsRequest.getHeaders();
            mLog.v(LOG_TAG, "doRequest(): Headers " + headers.size());
            for (Header h : headers) {
                mLog.v(LOG_TAG, "doRequest(): Header: " + h.getName() + ":" + h.getValue());
                httpRequest.addHeader(h);
                bytesOut += getHeaderSize(h);
            }

            // The OAuth header has to be added after the URL and method are final, because the
            // signature covers both.
            if (wsRequest.useOAuth()) {
                OAuthMessage oauthRequest = computeOAuthRequest(httpRequest.getMethod(),
                        requestUrl, wsRequest.getAppId(), wsRequest.getAppSecret(), wsRequest.getToken(), wsRequest.getTokenProvider());
                BasicHeader authHeader = new BasicHeader("Authorization",
                        oauthRequest.getAuthorizationHeader(""));
                httpRequest.addHeader(authHeader);
                bytesOut += getHeaderSize(authHeader);
            }

            mLog.i(LOG_TAG, "doRequest(): url: " + httpRequest.getURI() + getLoggableDetails(wsRequest));

            mLog.v(TIME_TAG, "About to execute HTTP request");
            reqCount++;
            // reqCount counts network sends, so it ends at 1, or 2 when the 405 retry below runs.
            httpResponse = mHttpClient.execute(httpRequest);
            mLog.v(TIME_TAG, "HTTP connection is open");

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // A 405 counts as one error. Its body is drained and counted, then the request is
            // rebuilt as a POST with the query flag and X-HTTP-Method-Override PUT.
            if(statusCode == HttpStatus.SC_METHOD_NOT_ALLOWED) {
                reqError++;
                entity = httpResponse.getEntity();
                if(entity != null) {
                    byte[] data = EntityUtils.toByteArray(entity);
                    bytesIn += data.length;
                }
                mLog.i(LOG_TAG, "doRequest(): got http error code "
                        + HttpStatus.SC_METHOD_NOT_ALLOWED + " - retrying this request as a POST");
                // The longer URL is added to bytesOut in full, so the retry counts the whole URL
                // again rather than just the added text.
                requestUrl = requestUrl + "&xhttpmethod=PUT";
                bytesOut += requestUrl.length();
                HttpPost postRetryingRequest = new HttpPost(requestUrl);
                if(wsRequest.hasData()){
                    postRetryingRequest.setEntity(wsRequest.getEntity());
                    bytesOut += wsRequest.getBodySize();
                }
                httpRequest = postRetryingRequest;
                connHeader = new BasicHeader("Connection", "close");
                httpRequest.addHeader(connHeader);
                bytesOut += getHeaderSize(connHeader);

                BasicHeader methodHeader = new BasicHeader("X-HTTP-Method-Override","PUT");
                httpRequest.addHeader(methodHeader);
                bytesOut += getHeaderSize(methodHeader);

                // The caller's headers are copied onto the new POST, but the original request
                // object is not reused.
                for (Header h : headers) {
                    httpRequest.addHeader(h);
                    bytesOut += getHeaderSize(h);
                }
                if (wsRequest.useOAuth()) {
                    // Re-signed with "POST" and the changed URL, since the first signature covered
                    // the old method and URL and would not match.
                    OAuthMessage oauthRequest = computeOAuthRequest("POST",
                            requestUrl, wsRequest.getAppId(), wsRequest.getAppSecret(), wsRequest.getToken(), wsRequest.getTokenProvider());
                    BasicHeader authHeader = new BasicHeader("Authorization",
                            oauthRequest.getAuthorizationHeader(""));
                    httpRequest.addHeader(authHeader);
                    bytesOut += getHeaderSize(authHeader);
                }
                mLog.i(LOG_TAG, "doRequest(): url: " + httpRequest.getURI() + getLoggableDetails(wsRequest));
                reqCount++;
                httpResponse = mHttpClient.execute(httpRequest);
                statusCode = httpResponse.getStatusLine().getStatusCode();
            }
            // Checked after the possible retry, so a 405 followed by another failing status adds
            // up to two errors.
            if(statusCode >= 400) {
                reqError++;
            }

            entity = httpResponse.getEntity();
            byte[] data = null;
            String chunkSeparator = wsRequest.getChunkSeparator();

            if (entity != null) {
                // Only 200 and 400 bodies are streamed, so a 400 error payload reaches the caller
                // the same way a success does. Any other status is read whole in the else branch.
                if ((statusCode == HttpStatus.SC_OK)
                        ||
                        (statusCode == HttpStatus.SC_BAD_REQUEST)
                ) {

                    InputStream httpStream = entity.getContent();
                    ByteArrayBuffer dataBuffer = new ByteArrayBuffer(mChunkSize);
                    byte[] buffer = new byte[mChunkSize];
                    int readBytes = 0;
                    int chunkCounter = 0;
                    do {
                        readBytes = httpStream.read(buffer);
                        if (readBytes != -1) {
                            // Only whether a separator is set matters here; the split is always on
                            // newline bytes, and the newline itself is dropped.
                            if (chunkSeparator != null) {
                                mLog.d(TIME_TAG, "Read " + readBytes + " bytes");
                                int startIdx = 0;
                                // For a read of "ab\ncd\nef", chunks "ab" and "cd" are sent to the
                                // notifier as separate responses, and "ef" stays in dataBuffer to
                                // join the next read or become the final body.
                                for (int i = 0; i < readBytes; i ++) {
                                    if (buffer[i] == '\n') {
                                        int length = i - startIdx;
                                        dataBuffer.append(buffer, startIdx, length);
                                        mLog.d(TIME_TAG, "Packing chunk #: " + chunkCounter);
                                        // Each chunk reply reuses the final HTTP status code and
                                        // goes out before the stream is fully read.
                                        MMApiWSResponse wsResponse = wsRequest.createResponse(statusCode, dataBuffer.toByteArray());
                                        wsResponse.setMessageFormat(wsRequest.getMessageFormat());
                                        wsNotify.notifyOfResponse(wsResponse);
                                        mLog.d(TIME_TAG, "Chunk #: " + chunkCounter++ + " sent");
                                        // A new buffer per chunk, since the previous bytes have
                                        // already been copied out by toByteArray.
                                        dataBuffer = new ByteArrayBuffer(mChunkSize);
                                        startIdx = i + 1;
                                    }
                                }
                                dataBuffer.append(buffer, startIdx, readBytes - startIdx);
                            } else {
                                dataBuffer.append(buffer, 0, readBytes);
                            }
                        }
                    } while (readBytes != -1);
                    // With splitting on, this holds only the bytes after the last newline; without
                    // it, the whole body.
                    data = dataBuffer.toByteArray();
                    bytesIn += data.length;
                    // An empty body becomes null, so the response gets null and not a zero-length
                    // array.
                    if (data.length == 0) data = null;
                } else {
                    mLog.i(LOG_TAG, "doRequest(): error in response: " + statusCode);
                    // Error bodies other than 400 are read whole and logged as text, then still go
                    // into the response.
                    data = EntityUtils.toByteArray(entity);
                    bytesIn += data.length;
                    if (data.length == 0) data = null;
                    mLog.i(LOG_TAG, "doRequest(): error in response: " + (data != null ? new String(data) : ""));
                }
            }
            // The separate per-chunk replies don't replace this one; the caller always gets a
            // final response as well.
            r = wsRequest.createResponse(statusCode, data);
            r.setMessageFormat(wsRequest.getMessageFormat());
        } catch (RuntimeException rtex) {
            // catch clause for any non checked exceptions
            if(httpRequest != null)
                httpRequest.abort();
            exception = rtex;
        } catch (ChunkedInputStream.BadSignatureException bsex) {
            // Stream format failures and OAuth problems are wrapped in the app's own exception
            // types before being attached to the response.
            exception = new BlurBadSignatureException(bsex.toString());
        } catch (ItemListInputStream.IllegalLengthException illex) {
            exception = new BlurIllegalLengthException(illex.toString());
        } catch (OAuthProblemException oauthex) {
            exception = new BlurOAuthException(oauthex.getMessage(),
                    oauthex.getCause());
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (httpResponse != null && entity != null) {
                    // Drains whatever is left of the body so the connection can be released. A
                    // failure here replaces any exception caught earlier.
                    entity.consumeContent();
                }
            } catch (Exception ex) {
                exception = ex;
            }
            if (r == null) {
                // Status 0 with no data marks a request that never produced a usable reply.
                r = wsRequest.createResponse(0, null);
            }
            // The request key is copied on every path, so the caller can match replies to requests
            // even after a failure.
            r.setReqKey(wsRequest.getReqKey());
            mLog.d(LOG_TAG, "doRequest(): " + wsRequest.getRootUrl() + " resp length: " + bytesIn);
        }
        if(exception != null) {
            mLog.e(LOG_TAG, "doRequest(): got exception: " + exception);
            r.setException(exception);
        }

        // Falls back to the configured app id when the request has none. If both are empty, no
        // statistics are posted.
        String appId = TextUtils.isEmpty(wsRequest.getAppId()) ? mConfig.getCCEAppId() : wsRequest.getAppId();
        if(!TextUtils.isEmpty(appId)) {
            try {
                Bundle bundle = new Bundle();
                bundle.putLong("out", reqCount);
                bundle.putLong("out_bytes", bytesOut);
                bundle.putLong("err", reqError);
                bundle.putLong("in_bytes", bytesIn);
                // Sends the four counters with the "update" method and the app id as the argument.
                // A failure must not affect the returned response, so it is caught and logged only
                // when verbose logging is on.
                mContext.getContentResolver().call(STATS_URL,
                        STATS_METHOD,
                        appId,
                        bundle);
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    mLog.w(LOG_TAG, "failed to update stat counter for ws request: " + e);
                }
            }
        }
        return r;
    }

    /**
     * Measures a header by the length of its string form, and a null header counts as 0.
     */
    private int getHeaderSize(Header header) {
        String hData = header != null ? header.toString() : null;
        return hData != null ? hData.length() : 0;
    }

    /**
     * Signs only the method and URL: the body is not added as parameters, and there is no token
     * secret. Checked OAuth errors from addRequiredParameters reach doRequest's catch blocks.
     */
    private OAuthMessage computeOAuthRequest(String httpMethod,
            String requestUrl, String consumerKey, String consumerSecret,
            String authToken, MotoAccount.Provider tokenProvider) throws IOException, OAuthException, URISyntaxException {

        OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, consumerSecret, null);
        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.accessToken = authToken;
        accessor.requestToken = null;
        accessor.tokenSecret = null;

        OAuthMessage oAuthRequest = new OAuthMessage(httpMethod, requestUrl, null);
        // Seconds, not milliseconds, shifted by the skew; for example 1,000,000,000,000 ms with
        // skew -30 gives 999999970.
        oAuthRequest.addParameter("oauth_timestamp", String.valueOf(System.currentTimeMillis()
                / 1000L + mTimeSkew));
        // The provider parameter is added before the required parameters, so it is part of the
        // signed set.
        if(tokenProvider != null) {
            oAuthRequest.addParameter(OAUTH_PROVIDER, tokenProvider.toString());
        }
        oAuthRequest.addRequiredParameters(accessor);

        return oAuthRequest;
    }

    private void constructMasterUrl() {
        String masterServerUrl = mConfig.getMmiApiBaseUrl();
        // check to make sure that this URL does not already contain the port
        if (masterServerUrl.contains(":")) {
            mLog.d(LOG_TAG,
                    "constructMasterUrl(): MMI URL already contains port, not adding default ssl/clear ports to url: "
                            + masterServerUrl);
            mMasterServerUrlSSL = SECURE_PREFIX + masterServerUrl;
            mMasterServerUrlClear = CLEAR_PREFIX + masterServerUrl;
        } else {
            mMasterServerUrlSSL = SECURE_PREFIX + masterServerUrl + ":" + SECURE_PORT;
            mMasterServerUrlClear = CLEAR_PREFIX + masterServerUrl;
        }
    }

    /**
     * Builds a log suffix that shows only which credentials are present, never their values. For
     * example, an app id and secret with a USER token gives " (oauth:a+u+)". "-" marks a missing
     * part, and "n" marks a token with no known type.
     */
    private static String getLoggableDetails(MMApiWSRequest req) {
        StringBuilder loggableDetails = new StringBuilder();
        if (req.useOAuth()) {
            loggableDetails.append(" (oauth:");
            loggableDetails.append("a");
            loggableDetails.append((!TextUtils.isEmpty(req.getAppId()) && !TextUtils.isEmpty(req.getAppSecret())) ? "+" : "-");
            // The token-type part is added only when a token or a token type exists; otherwise the
            // suffix is just " (oauth:a+)" or " (oauth:a-)".
            if (!TextUtils.isEmpty(req.getToken()) || req.getTokenType() != null) {
                final MMApiWSRequest.TokenType tType = req.getTokenType();
                if (tType != null) {
                    switch (tType) {
                    case DEVICE:
                        loggableDetails.append("d");
                        break;
                    case USER:
                        loggableDetails.append("u");
                        break;
                    case SIGNATURE:
                        loggableDetails.append("s");
                        break;
                    default:
                        loggableDetails.append("n");
                    }
                } else {
                    loggableDetails.append("n");
                }
                loggableDetails.append((TextUtils.isEmpty(req.getToken())) ? "-" : "+");
            }
            loggableDetails.append(")");
        }
        return loggableDetails.toString();
    }

    @Override
    public MMApiWSResponse doRequest(MMApiWSRequest req, WSRequestNotifyType rnt) {
        return null;
    }
}
