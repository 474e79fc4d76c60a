/*
 * Drives the device-management core through its outside triggers on a Robolectric host and checks
 * what follows. Dialed secret codes open the status screen or start provisioning, and boot plus
 * connectivity plus terms acceptance start set-up provisioning. A mod service coming up sends the
 * attached mods with the login. Each test triggers through broadcasts or direct receiver calls,
 * then polls with waitFor because the core finishes its work on other threads. The provisioning
 * receivers must disable their own components once done, which the tests read back from the
 * package manager.
 */
package com.motorola.ccc.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.deviceprovisioning.ModsUtil;
import com.motorola.ccc.devicemanagement.vitalStats.StatusActivity;
import com.motorola.cloud.CloudStandIn;
import com.motorola.host.AndroidHost;
import com.motorola.mod.ModManager;
import com.motorola.modservice.ModProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What sets the core going from outside, on a Moto device: secret codes, set-up, mods. */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest extends AndroidHost {
    private static final String LOGIN = "com.motorola.blur.service.mmapi.succesful.login";

    /**
     * Runs after every test, with endProcess before the status change so the core unbinds while
     * the mod service status is still the one this test left.
     */
    @After
    public void modServicesGone() throws Exception {
        endProcess(); // the core lets go of the mod service while it is still there
        // Set to 1 only once the process has ended, whatever status the test set.
        ModManager.setModServicesStatus(1);
    }

    /**
     * The dialer's secret code, delivered as Android does: to the receivers whose filter holds the
     * code (the host's broadcasts can't match a receiver's data).
     */
    private void dial(String code) throws Exception {
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
        // Each receiver the package manager resolves for this intent is created by reflection and
        // called directly, so only receivers declared for this exact code run, and a code with no
        // receiver does nothing.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        // The receivers may start services, and running them here lets their work begin before the
        // test checks results.
        runStartedServices();
    }

    /**
     * Polls until the component's enabled setting reads disabled, and returns false if waitFor
     * gives up first.
     */
    private boolean disabled(Class<?> component) throws InterruptedException {
        ComponentName name = new ComponentName(app, component);
        return waitFor(() -> app.getPackageManager().getComponentEnabledSetting(name)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Test
    public void secretCodeShowsTheVitalStats() throws Exception {
        assertTrue(boot());
        // Dialing this code must start StatusActivity as the next activity.
        dial("78287");
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), screen.getComponent().getClassName());
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, screen).setup().get();
        TextView text = status.findViewById(R.id.result);
        String id = setting(Configuration.MMAPI_DEVICE_ID);
        // The screen fills its text asynchronously, so the device-id line is polled for, and the
        // other lines are checked only once it has appeared.
        assertTrue(waitFor(() -> text.getText().toString().contains("Device Id: " + id + "\n")));
        // The address shown must be the local cloud server with its port.
        assertTrue(text.getText().toString().contains("Master Cloud: localhost:" + cloud.getPort() + "\n"));
        assertTrue(text.getText().toString().contains("Device Management App Version: 1.0\n"));
    }

    @Test
    public void provisioningSecretCodeProvisionsThenSwitchesItselfOff() throws Exception {
        platformSetting(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), "0"); // provisioning waits for set-up
        // Boot alone does not provision here; the dialed code starts it.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        dial("7768");
        // Success shows as the login broadcast, and as the stored session token matching the one
        // the cloud issued for this device id.
        assertTrue(waitFor(() -> sent(LOGIN) != null));
        assertEquals(cloud.getSessionToken(setting(Configuration.MMAPI_DEVICE_ID)),
                setting(Configuration.MMAPI_SESSION_TOKEN));

        // A second dial after provisioning makes the receiver disable its own component.
        dial("7768");
        assertTrue(disabled(ProvSecretCodeReceiver.class));
    }

    @Test
    public void setupProvisionsOnceTermsAreAcceptedThenSwitchesItselfOff() throws Exception {
        platformSetting(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), "0");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent connected = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")
                .putExtra("com.motorola.blur.service.blur.pm.connectivity", true);
        broadcast(connected); // terms not accepted yet
        // Nothing can be polled for when a thing must not happen, so the test sleeps briefly and
        // runs started services before checking that no nonce request reached the cloud.
        Thread.sleep(300);
        runStartedServices();
        assertEquals(0, requests("GET", "/v1/gdi/nonce.json"));

        // The accepted flag is written before the broadcast that announces it.
        Settings.Secure.putInt(app.getContentResolver(), "privacy_motorola_terms_of_service", 1);
        broadcast(new Intent("com.motorola.ccc.cce.SETUP_TOS_ACCEPTED"));
        assertTrue(waitFor(() -> sent(LOGIN) != null));
        // Exactly one device-registration POST, so provisioning ran once.
        assertEquals(1, requests("POST", "/v1/gdi/devices.json"));

        // A further connectivity broadcast after provisioning makes the set-up receiver switch
        // itself off.
        broadcast(connected);
        assertTrue(disabled(DeviceProvisionSetupReceiver.class));
    }

    @Test
    public void modsGoWithTheLoginAndArePersisted() throws Exception {
        assertTrue(boot());
        ModManager.setModServicesStatus(0); // the mod service comes up
        // Announces the mod service start, to which the core responds by binding to the service.
        app.sendBroadcast(new Intent("com.motorola.mod.action.SERVICE_STARTED"));
        // Delivers the broadcast queued by sendBroadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent bound = shadowOf(app).getNextStartedService(); // the mod service is another app's
        assertEquals("com.motorola.mod.action.BIND_MANAGER", bound.getAction());
        // Exactly one binding is held.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Registers the mod provider the core reads attached mods from; the row inserted below is
        // one online mod.
        Robolectric.setupContentProvider(ModProvider.class, ModProvider.AUTHORITY);
        ContentValues mod = new ContentValues();
        mod.put("vendor_id", "312");
        mod.put("product_id", "7");
        mod.put("unique_id", "mod-b-1");
        mod.put("firmware_version", "1.2");
        mod.put("online", 1);
        app.getContentResolver().insert(ModProvider.CONTENT_URI, mod);
        // First attach triggers a login that carries the mod set.
        broadcast(new Intent("com.motorola.modservice.ui.action.MOD_FIRST_ATTACH"));

        String id = setting(Configuration.MMAPI_DEVICE_ID);
        // The mod set stored at last login is polled for as the sign that the login finished.
        assertTrue(waitFor(() -> ModsUtil.getModSetFromPrefs(app, "mod_set_at_last_login").size() == 1));
        CloudStandIn.Recorded login = null;
        for (CloudStandIn.Recorded r : cloud.getRequests()) {
            // Keeps the last request to this device's path, so a later login replaces an earlier
            // one; if none matches, login stays null and the next line throws a
            // NullPointerException.
            login = r.path.equals("/v1/gdi/devices.json/" + id) ? r : login;
        }
        assertTrue(login.body.contains("mod-b-1"));
        // The online set also holds the one mod, because the row was inserted with online set to
        // 1.
        assertEquals(1, ModsUtil.getModSetFromPrefs(app, "online_mod_set_at_last_login").size());
    }
}
