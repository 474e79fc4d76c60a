/*
 * Drives the signed web-request engine with boot and external-request broadcasts, while the
 * inherited cloud is primed through failNext to answer one chosen request with an error. The
 * engine's reaction is then judged from the cloud's request counts, the app's stored settings and
 * the broadcasts it sent. Each test follows one order: set the cloud's failure or the network
 * state first, then trigger the work with a broadcast, then poll with waitFor, because the engine
 * works off the test thread. Covered are rate-limit blocking, clock-skew correction, re-login on a
 * lost session, signing when no method is given, and holding requests until a connection is
 * reported.
 */
package com.motorola.blur.service.blur.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.host.AndroidHost;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The signed web-request engine's rules on the cloud's answers. */
@RunWith(RobolectricTestRunner.class)
public class WebEngineTest extends AndroidHost {
    /**
     * Nonce endpoint; the rate-limit test primes its failure here and reads the block recorded
     * under this same path.
     */
    private static final String NONCE = "/v1/gdi/nonce.json";

    @Test
    public void rateLimitBlocksThatApi() throws Exception {
        // A 403 with RATE_LIMITED and a delay in error_text must become a block on this path
        // alone; failNext affects only the next request to it.
        cloud.failNext(NONCE, 403, "{\"error\":\"RATE_LIMITED\",\"error_text\":\"[delay=600]\"}");
        // Boot completion starts provisioning, whose first call is the nonce request primed above.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The block is kept per API, so a positive timeout looked up by NONCE shows it was
        // recorded for that path.
        assertTrue(waitFor(() -> MMApiBlockService.getInstance(null).getBlockingTimeoutMillis(NONCE) > 0));
        // No device registration is sent, so the blocked nonce halts provisioning before
        // registration.
        assertEquals(0, requests("POST", "/v1/gdi/devices.json"));
    }

    @Test
    public void refusedTimestampSetsTheClockSkewAndIsRetried() throws Exception {
        // The server's clock is set 300000 ms (5 minutes) ahead, so the skew stored in seconds
        // should be 300, or 299 if a second boundary passes before the engine reads its own clock.
        long serverTime = System.currentTimeMillis() + 300_000;
        cloud.failNext("/v1/gdi/devices.json", 403,
                "{\"error\":\"OAUTH_TIMESTAMP_REFUSED\",\"error_text\":\"serverTimeInMills:" + serverTime + "\"}");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A refused timestamp puts the engine into back-off under the name
        // "MMAPIWebServiceRequest" before it retries.
        assertTrue(waitFor(() -> MMApiBackOffService.getInstance(null).isAppBackingOff("MMAPIWebServiceRequest")));
        // A minute of fake main-looper time lets the back-off timer fire without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the engine's back-off runs out
        // The successful-login broadcast, its action spelled as the app sends it, shows that the
        // retried registration went through.
        assertTrue(waitFor(() -> sent("com.motorola.blur.service.mmapi.succesful.login") != null));
        // The "0" default makes a missing value fail the range check instead of throwing in
        // parseLong.
        long skew = Long.parseLong(CCESettings.getValue(app, "blur.service.cred.timeskew", "0"));
        assertTrue(skew >= 299 && skew <= 300);
        // Two POSTs: the refused one and the retry that carries the corrected timestamp.
        assertEquals(2, requests("POST", "/v1/gdi/devices.json"));
    }

    @Test
    public void invalidSessionLogsInAgainAndRetries() throws Exception {
        // Provisioning first gives the device an id and a session before the status request is
        // made.
        boot();
        // INVALID_SESSION on the first status call must make the engine sign in again and repeat
        // the call.
        cloud.failNext("/v1/dm/status", 403, "{\"error\":\"INVALID_SESSION\"}");
        // appendDeviceId makes the engine add the device id to baseUrl, which is why the GET
        // counted below ends in the id.
        JSONObject req = new JSONObject().put("wsReqId", "r1").put("httpMethod", "get").put("isSecure", true)
                .put("baseUrl", "v1/dm/status").put("appendDeviceId", true);
        // The request travels as JSON under "wsRequest", wrapped in a "request" object, and the
        // reply is broadcast with the respondTo action.
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION")
                .setPackage(app.getPackageName())
                .putExtra("wsRequest", new JSONObject().put("request", req).toString())
                .putExtra("respondTo", "test.status.reply"));
        assertTrue(waitFor(() -> sent("test.status.reply") != null));
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        // Two GETs: the one refused for its session and the retry made after signing in again.
        assertEquals(2, requests("GET", "/v1/dm/status/" + id));
        // The re-login appears as a PUT to the device's entry; it is polled separately because it
        // may not be counted yet when the reply arrives.
        assertTrue(waitFor(() -> requests("PUT", "/v1/gdi/devices.json/" + id) == 1));
    }

    @Test
    public void requestWithoutAMethodIsSignedForTheOneItIsSentWith() throws Exception {
        boot();
        // With neither httpMethod nor a body the engine picks GET, and the signature has to cover
        // that method.
        JSONObject req = new JSONObject().put("wsReqId", "r2").put("isSecure", true)
                .put("baseUrl", "v1/dm/status").put("appendDeviceId", true); // no body: sent as GET
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION")
                .setPackage(app.getPackageName())
                .putExtra("wsRequest", new JSONObject().put("request", req).toString())
                .putExtra("respondTo", "test.status.reply"));
        assertTrue(waitFor(() -> sent("test.status.reply") != null));
        // the cloud refuses a signature over another method with 403
        assertNotEquals(403, new JSONObject(sent("test.status.reply").getStringExtra("wsResponse"))
                .getJSONObject("response").getInt("statusCode"));
        // A single GET shows the request needed no retry.
        assertEquals(1, requests("GET", "/v1/dm/status/"));
    }

    @Test
    public void withoutNetworkTheRequestWaitsForConnectivity() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A disconnected Wi-Fi network is set before boot, so provisioning finds no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The sleep and the run of started services give the engine time to send anything it
        // would, so the zero count shows it held back instead of not having started yet.
        Thread.sleep(500);
        runStartedServices();
        assertEquals(0, cloud.getRequests().size());

        // Changing the shadow's network state sends no broadcast, so the connectivity broadcast
        // below is sent by hand.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On a Moto device the platform's polling manager announces the connection.
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")
                .putExtra("com.motorola.blur.service.blur.pm.connectivity", true));
        // A stored device id shows that provisioning completed once the connection was reported.
        assertTrue(waitFor(() -> setting(Configuration.MMAPI_DEVICE_ID) != null));
    }
}
