/*
 * Checks provisioning on a device that has the platform settings app. A boot makes one nonce
 * request and one device create, stores the device id and session token, and schedules a
 * session-refresh job. Later tests age the session or force a login, and inject one cloud reply
 * with failNext. They then check whether the core logs in again under the same id with a PUT,
 * provisions a new device with a second create, rejects the reply, or starts a back-off.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Provisioning of a Moto device with the cloud, and its logins. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends AndroidHost {
    /**
     * Path for device creates; per-device logins go to DEVICES + "/" + id.
     */
    private static final String DEVICES = "/v1/gdi/devices.json";
    private static final String PROVISIONED = "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE";

    @Test
    public void bootProvisionsTheDevice() throws Exception {
        assertTrue(boot());
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        assertEquals(cloud.getSessionToken(id), setting(Configuration.MMAPI_SESSION_TOKEN));
        assertEquals(1, requests("GET", "/v1/gdi/nonce.json"));
        assertEquals(1, requests("POST", DEVICES));
        // sent by the provisioning worker just after the login broadcast that boot() waits for
        assertTrue(waitFor(() -> sent(PROVISIONED) != null));
        assertEquals("ERROR_OK", sent(PROVISIONED).getStringExtra("com.motorola.blur.service.blur.deviceprovisioning.error"));
        assertNotNull(sent("com.motorola.blur.service.mmapi.succesful.login"));
        boolean refresh = false;
        // The refresh job is found by the "action" extra of any pending job, not by a job id.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            refresh |= MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION.equals(job.getExtras().getString("action"));
        }
        assertTrue(refresh);
    }

    @Test
    public void sessionExpiryLogsInWithTheStoredId() throws Exception {
        boot();
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        String session = setting(Configuration.MMAPI_SESSION_TOKEN);
        twoDaysPass();
        assertTrue(runJob(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION));
        assertTrue(waitFor(() -> !session.equals(setting(Configuration.MMAPI_SESSION_TOKEN))));
        assertEquals(id, setting(Configuration.MMAPI_DEVICE_ID));
        assertEquals(cloud.getSessionToken(id), setting(Configuration.MMAPI_SESSION_TOKEN));
        // A login with the stored id is a PUT on the device's path; the create count stays at 1,
        // so no new device was made.
        assertEquals(1, requests("PUT", DEVICES + "/" + id));
        assertEquals(1, requests("POST", DEVICES));
    }

    @Test
    public void refusedLoginProvisionsAgain() throws Exception {
        boot();
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        // The reply is HTTP 200; the refusal is carried in the body's error field, whose names
        // match DPException.Error.
        cloud.failNext(DEVICES + "/", 200, "{\"error\":\"DM_INVALID_CREDENTIALS\"}");
        twoDaysPass();
        runJob(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION);
        // A new id and a second create show the device was provisioned again.
        assertTrue(waitFor(() -> !id.equals(setting(Configuration.MMAPI_DEVICE_ID))));
        assertEquals(2, requests("POST", DEVICES));
    }

    @Test
    public void refusedForcedLoginProvisionsAgain() throws Exception {
        boot();
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        cloud.failNext(DEVICES + "/", 200, "{\"error\":\"DM_INVALID_CREDENTIALS\"}");
        // The forced login runs without aging the session, and the same refusal must lead to a new
        // device just as in the refresh case.
        broadcast(new Intent(MMApiProvisionService.MMAPI_FORCED_LOGIN_ACTION)); // the session is still current
        assertTrue(waitFor(() -> !id.equals(setting(Configuration.MMAPI_DEVICE_ID))));
        assertEquals(2, requests("POST", DEVICES));
    }

    @Test
    public void incompleteReplyIsRefusedWithoutLoggingItsToken() throws Exception {
        // The test expects this reply to be rejected as ERROR_FAIL.
        cloud.failNext(DEVICES, 200, "{\"error\":\"OK\",\"deviceId\":\"d9\",\"sessionToken\":\"tok-9\"}");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> sent(PROVISIONED) != null));
        assertEquals("ERROR_FAIL", sent(PROVISIONED).getStringExtra("com.motorola.blur.service.blur.deviceprovisioning.error"));
        // Every captured log message is checked, and the message itself is the failure text, so a
        // leak shows the line that logged it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("tok-9"));
        }
    }

    @Test
    public void busyServerBacksOff() throws Exception {
        boot();
        // The refusal carries retry_after; a back-off must then be active under the
        // "MMApiProvisionServiceResponse" key.
        cloud.failNext(DEVICES + "/", 200, "{\"error\":\"DM_SERVER_ERROR\",\"retry_after\":\"120\"}");
        twoDaysPass();
        runJob(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION);
        assertTrue(waitFor(() -> MMApiBackOffService.getInstance(null).isAppBackingOff("MMApiProvisionServiceResponse")));
    }
}
