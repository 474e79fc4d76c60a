package com.motorola.blur.service.blur.ws;

import android.content.Context;

import com.motorola.blur.service.blur.platform.IPlatform;

import java.security.KeyStore;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Android web engine environment. Its client hook registers the https scheme with a socket
 * factory that trusts what the default SSL context trusts and checks the host name.
 */
public class AndroidMMApiWSImpl implements IWsENV, IWsENV.Services {
    private static final String LOG_TAG = "AndroidMMApiWSImpl";
    private static final String SECURE_SCHEME = "https";
    /** Used only for URLs without a port; MMApiWSBase puts the MMAPI_URL port in every URL. */
    private static final int DEFAULT_SECURE_PORT = 443;

    private final IPlatform.Logger mLog;
    private SSLSocketFactory mSslSocketFactory;

    public AndroidMMApiWSImpl(Context context, IPlatform platform) {
        mLog = platform.getLogger();
        mLog.registerTag(LOG_TAG);
    }

    @Override
    public Services getServices() {
        return this;
    }

    @Override
    public synchronized void doAnyHttpClientConfig(DefaultHttpClient client) {
        try {
            if (mSslSocketFactory == null) {
                // A null trust store makes the factory's TLS context use the default trust
                // managers, the ones the JVM's default SSLContext uses; host names are checked
                // with the browser-compatible verifier.
                mSslSocketFactory = new SSLSocketFactory((KeyStore) null);
            }
            client.getConnectionManager().getSchemeRegistry()
                    .register(new Scheme(SECURE_SCHEME, mSslSocketFactory, DEFAULT_SECURE_PORT));
        } catch (Exception e) {
            mLog.e(LOG_TAG, "doAnyHttpClientConfig(): could not set up the https scheme", e);
        }
    }
}
