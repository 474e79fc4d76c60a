/*
 * Covers the hand-off between provisioning and the personalization app. Before each test it
 * installs that app's package entry, a DpProvider holding one bootstrap id and secret, and a
 * DpReceiver that records deliveries. After boot, the core is expected to fetch the bootstrap info
 * for the new device id, deliver it to the receiver, and acknowledge it when the secret matches.
 * In both the match and mismatch cases it must then disable its own PersonalizationReceiver and
 * PersonalizationService. One test drives PersonalizationService directly to check that its wake
 * lock is held across queued starts.
 */
package com.motorola.blur.service.blur.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.digitalpersonalization.DpProvider;
import com.motorola.digitalpersonalization.DpReceiver;
import com.motorola.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The digital-personalization handshake after provisioning, on a Moto device. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizationTest extends AndroidHost {
    /**
     * Records each delivery as a status code, a space, then the JSON body.
     */
    private final DpReceiver mDpApp = new DpReceiver();

    /** The personalization app is installed with the bootstrap it got at its set-up. */
    @Before
    public void personalizationApp() {
        PackageInfo dp = new PackageInfo();
        dp.packageName = "com.motorola.digitalpersonalization";
        shadowOf(app.getPackageManager()).installPackage(dp);
        // Registers the provider under its authority, so the core can query it through the content
        // resolver.
        Robolectric.setupContentProvider(DpProvider.class, DpProvider.AUTHORITY);
        ContentValues bootstrap = new ContentValues();
        bootstrap.put("bootstrap_id", "bs-7");
        bootstrap.put("bootstrap_secret", "open-sesame");
        app.getContentResolver().insert(DpProvider.CONTENT_URI, bootstrap);
        app.registerReceiver(mDpApp, new IntentFilter(DpReceiver.ACTION_PERSONALIZATION_INFO));
    }

    private boolean switchedOff() throws InterruptedException {
        PackageManager pm = app.getPackageManager();
        // Both components must be disabled; waitFor polls because the switch happens off the test
        // thread.
        return waitFor(() -> pm.getComponentEnabledSetting(new ComponentName(app, PersonalizationReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && pm.getComponentEnabledSetting(new ComponentName(app, PersonalizationService.class))
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Test
    public void provisioningLeadsToInfoDeliveredAndAcknowledged() throws Exception {
        // The cloud bootstrap matches the id and secret in the provider row.
        cloud.addBootstrap("bs-7", "open-sesame", "blue-theme");
        assertTrue(boot());
        assertTrue(waitFor(() -> cloud.isAcknowledged("bs-7")));
        assertTrue(switchedOff());
        assertEquals(1, mDpApp.received.size());
        // With limit 2, "200 {...}" splits into "200" and the whole JSON, even when the JSON holds
        // spaces.
        String[] got = mDpApp.received.get(0).split(" ", 2);
        assertEquals("200", got[0]);
        assertEquals("blue-theme", new JSONObject(got[1]).getString("profile"));
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        // Exactly one info request on the path built from the device id and the bootstrap id.
        assertEquals(1, requests("POST", "/v1/dp/bootstrap/info/" + id + "/bs-7"));
    }

    @Test
    public void aStartQueuedBehindAnotherIsHandledUnderTheWakeLock() {
        PersonalizationService service = Robolectric.buildService(PersonalizationService.class).create().get();
        // Reads the service's private worker looper, so pausing it can queue both starts before
        // either runs.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).pause();
        service.onStartCommand(null, 0, 1); // restarted by Android: nothing left to do
        service.onStartCommand(null, 0, 2);
        shadowOf(worker).runOneTask();
        // After the first start is handled the wake lock is still held, because the second start
        // is queued; it is released only after the second.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(worker).runOneTask();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void wrongSecretIsReportedAndEndsWithoutAck() throws Exception {
        // The cloud's secret differs from the one in the provider row.
        cloud.addBootstrap("bs-7", "another-secret", "blue-theme");
        assertTrue(boot());
        assertTrue(switchedOff());
        assertTrue(waitFor(() -> !mDpApp.received.isEmpty()));
        assertEquals("BS_WRONG_SECRET", new JSONObject(mDpApp.received.get(0).split(" ", 2)[1]).getString("error"));
        // The error reaches the app in the delivery's JSON, and no acknowledgement request is
        // recorded.
        assertEquals(0, requests("POST", "/v1/dp/bootstrap/ack/"));
    }
}
