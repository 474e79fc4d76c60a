/*
 * Exercises the clients that send requests through the app's web-service proxy: the blocking
 * sendWSRequest call, the SEND_EMAIL broadcast and the sendEmail helper, the default marketing
 * opt-in fetched by MarketingOptInInitializer, and opt-in submissions that wait for a network or
 * for provisioning. Each test primes the inherited cloud with users, per-country default opt-ins
 * or queued failures, triggers the work with boot() or a broadcast, then polls with waitFor.
 * Results are read from the cloud's counters and records, the stored settings and the broadcasts
 * the app sent. The initializer's component becoming disabled marks the end of its work, whether
 * the fetch succeeded or gave up.
 */
package com.motorola.ccc.cce.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.host.AndroidHost;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The web-service proxy's clients: e-mail and marketing opt-in, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailOptInTest extends AndroidHost {
    /**
     * The address signIn registers; the submit test sends a mixed-case form of it and still reads
     * the opt-in back under this spelling.
     */
    private static final String EMAIL = "ann@example.com";
    /**
     * Mail payload with service, template and version; the cloud records a sent mail as
     * "template:address", so the send test expects "welcome:" plus EMAIL.
     */
    private static final String WELCOME = "{\"service\":\"MOTOCARE\",\"template\":\"welcome\",\"version\":\"V1\"}";
    /**
     * Used both to queue failures and to count the GETs of the opt-in fetch.
     */
    private static final String OPTIN_PATH = "/v1/gui/marketingoptin";
    /**
     * Action on which the default opt-in fetch broadcasts its final response, even when the fetch
     * gave up.
     */
    private static final String DEFAULT_OPTIN_REPLY =
            "com.motorola.ccc.cce.email.action.GET_M7G_DEFAULT_OPTIN_WS_RESPONSE";

    /** Signs in as a sign-in screen does, through the app's user-auth client. */
    private void signIn() throws Exception {
        // The user has to exist in the cloud before loginUser, which finishes asynchronously,
        // hence the wait on the account manager.
        cloud.addUser(EMAIL, "Ann", "secret1", true);
        new UserAuthClient(app).loginUser(EMAIL, "secret1");
        assertTrue(waitFor(() -> MotoAccountManager.get(app).getAccount() != null));
    }

    private void network(boolean connected) {
        // Changes only the shadow's active network and sends no broadcast, so callers send the
        // connectivity broadcast themselves.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private boolean initializerDisabled() {
        // The disabled state of the initializer component is the signal that its one-time work has
        // ended.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app,
                MarketingOptInInitializer.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    @Test
    public void sendWSRequestReturnsTheReplyEnvelope() throws Exception {
        assertTrue(boot());
        cloud.setDefaultOptIn("DE", true);
        JSONObject req = new JSONObject().put("wsReqId", "q1").put("httpMethod", "get").put("isSecure", true)
                .put("useOAuth", true).put("retries", 1).put("baseUrl", "v1/gui/marketingoptin")
                .put("queryParams", new JSONObject().put("countrycode", "DE"));
        String envelope = new JSONObject().put("request", req).toString();
        // Run on a single-thread executor so the test thread stays free to poll while the call
        // waits for its reply.
        Future<String> reply = Executors.newSingleThreadExecutor().submit(() -> CCEUtils.sendWSRequest(app, envelope));
        assertTrue(waitFor(reply::isDone));
        // The reply envelope holds a "response" object that echoes wsReqId, with statusCode and
        // the payload as a JSON string, which is parsed a second time.
        JSONObject resp = new JSONObject(reply.get()).getJSONObject("response");
        assertEquals("q1", resp.getString("wsReqId"));
        assertEquals(200, resp.getInt("statusCode"));
        // "true" matches the default set for DE, the countrycode sent in queryParams.
        assertEquals("true", new JSONObject(resp.getString("payload")).getString("optin"));
    }

    @Test
    public void sendEmailGoesOutWithTheAccountsToken() throws Exception {
        assertTrue(boot());
        signIn();
        // The result goes out on the action named in responseAction, tagged with requestId.
        broadcast(new Intent("com.motorola.ccc.cce.email.action.SEND_EMAIL").putExtra("requestId", "m1")
                .putExtra("payload", WELCOME).putExtra("responseAction", "test.email.reply"));
        assertTrue(waitFor(() -> sent("test.email.reply") != null));
        // Status 0 means success; the default of 1 makes a missing status extra fail.
        assertEquals(0, sent("test.email.reply").getIntExtra("status", 1));
        assertEquals(Collections.singletonList("welcome:" + EMAIL), cloud.getMailsSent());
    }

    @Test
    public void withoutAnAccountSendEmailFails() throws Exception {
        assertTrue(boot());
        // No one has signed in, so sendEmail answers ERROR_NOT_READY and never contacts the cloud.
        CCEUtils.sendEmail(app, "m2", WELCOME, "test.email.reply");
        assertTrue(waitFor(() -> sent("test.email.reply") != null));
        assertEquals(EmailService.ERROR_NOT_READY, sent("test.email.reply").getIntExtra("status", 1));
        assertEquals(0, requests("POST", "/v1/ges/email"));
    }

    @Test
    public void defaultOptInIsFetchedOnceProvisioned() throws Exception {
        // The default is set before boot because the initializer fetches it as soon as
        // provisioning finishes.
        cloud.setDefaultOptIn("US", true);
        assertTrue(boot());
        assertTrue(waitFor(this::initializerDisabled));
        // Stored as the string "true" and announced with a settings-updated broadcast.
        assertEquals("true", setting(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT));
        assertNotNull(sent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED"));
    }

    @Test
    public void defaultOptInGivesUpAfterItsRetryLimit() throws Exception {
        // One queued failure per attempt; the six GETs counted below show the fetch stops after
        // six attempts in all.
        for (int i = 0; i < 6; i++) {
            cloud.failNext(OPTIN_PATH, 403, "{\"error\":\"INVALID_ARGUMENT\",\"error_text\":\"countrycode\"}");
        }
        cloud.setDefaultOptIn("US", true);
        assertTrue(boot());
        assertTrue(waitFor(this::initializerDisabled));
        assertEquals(6, requests("GET", OPTIN_PATH));
        // Once the fetch gives up, the stored default is "false", and no settings-updated
        // broadcast is sent.
        assertEquals("false", setting(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT));
        assertNull(sent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED"));
        // The last failure's response is still broadcast, with its 403 named "ForbiddenError".
        JSONObject resp = new JSONObject(sent(DEFAULT_OPTIN_REPLY).getStringExtra("wsResponse")).getJSONObject("response");
        assertEquals(403, resp.getInt("statusCode"));
        assertEquals("ForbiddenError", resp.getString("error"));
    }

    @Test
    public void optInWaitsForAConnectionThenGoesOut() throws Exception {
        assertTrue(boot());
        signIn();
        // Going offline after sign-in leaves the submission unable to go out.
        network(false);
        broadcast(new Intent("com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE")
                .putExtra("email", "Ann@Example.com").putExtra("optin", true));
        // While offline, no proxied request with the SET opt-in reply action has been broadcast,
        // so the submission is being held.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i ->
                "com.motorola.ccc.cce.email.action.SET_M7G_OPTIN_WS_RESPONSE".equals(i.getStringExtra("respondTo"))));
        network(true);
        // The connectivity broadcast releases the held submission.
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")
                .putExtra("com.motorola.blur.service.blur.pm.connectivity", true));
        assertTrue(waitFor(() -> "true".equals(cloud.getOptIn(EMAIL))));
    }

    @Test
    public void externalOptInWaitsForProvisioningThenGoesOut() throws Exception {
        // Sent before boot, when the device has no id yet, so the opt-in has to wait for
        // provisioning.
        broadcast(new Intent("com.motorola.ccc.cce.email.action.EXTERNAL_MARKETOPTIN")
                .putExtra("email", "bob@example.com").putExtra("optin", false).putExtra("firstName", "Bob"));
        assertTrue(boot());
        assertTrue(waitFor(() -> "false".equals(cloud.getOptIn("bob@example.com"))));
        // One POST shows the held opt-in went out once and was not duplicated.
        assertEquals(1, requests("POST", "/v1/dm/devices/email_optin"));
    }
}
