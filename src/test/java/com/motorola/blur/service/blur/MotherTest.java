/*
 * Boots the core on a device that has the platform settings app, then checks the results of its
 * start. The checks cover the settings provider's reads and writes, the answers to device-info and
 * privacy broadcasts, the cloud-override file on external storage, the global provisioning switch,
 * and the hand-off of server settings to device management. Values go in through platformSetting
 * before boot(), and results come back through setting(), the recorded broadcasts and the request
 * counts.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Environment;

import com.motorola.blur.service.blur.BSSettings.ReadableKeys;
import com.motorola.blur.service.blur.BSSettings.WriteableKeys;
import com.motorola.ccc.devicemanagement.DeviceAdminConfigUtils;
import com.motorola.host.AndroidHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The core service's settings provider and the broadcasts it answers, on a Moto device. */
@RunWith(RobolectricTestRunner.class)
public class MotherTest extends AndroidHost {
    /**
     * Platform setting key for the forgot-password help URL, so the provider's
     * ForgotPasswordHelpUrl read can be compared against a known value.
     */
    private static final String HELP_URL = "com.motorola.ccc.sso.forgotPasswordHelpUrl";

    @Test
    public void settingsProviderReadsEachKeyAndWritesTheWritableOnes() throws Exception {
        // Seeded before boot() because the test expects the provider to return it as soon as the
        // core has started.
        platformSetting(HELP_URL, "https://help.example/forgot");
        assertTrue(boot());
        ContentResolver cr = app.getContentResolver();
        assertEquals("1", BSSettings.getSetting(app, cr, ReadableKeys.NotificationMechanismCurrentValue));
        assertEquals("1", BSSettings.getSetting(app, cr, ReadableKeys.SendPersonalInfo));
        assertEquals("1", BSSettings.getSetting(app, cr, ReadableKeys.SingleParentMode));
        assertEquals(setting(Configuration.MMAPI_DEVICE_ID), BSSettings.getSetting(app, cr, ReadableKeys.DeviceId));
        assertEquals("1", BSSettings.getSetting(app, cr, ReadableKeys.GlobalMode));
        assertEquals("Motorola,Google", BSSettings.getSetting(app, cr, ReadableKeys.UserIdentityProviders));
        // 3600000 ms is one hour: 60 × 60 × 1000.
        assertEquals("3600000", BSSettings.getSetting(app, cr, ReadableKeys.GoogleTokenValidityInterval));
        assertEquals("https://help.example/forgot", BSSettings.getSetting(app, cr, ReadableKeys.ForgotPasswordHelpUrl));

        // Each write through WriteableKeys must report true.
        assertTrue(BSSettings.setSetting(cr, WriteableKeys.NotificationMechanismCurrentValue, "2"));
        assertTrue(BSSettings.setSetting(cr, WriteableKeys.SendPersonalInfo, "0"));
        assertTrue(BSSettings.setSetting(cr, WriteableKeys.SingleParentMode, "0"));
        // Reads the notification mechanism back through the core's stored configuration rather
        // than the provider, which shows the write reached the core's own settings.
        assertEquals("2", setting(Configuration.MOTHER_NOTIFICATION_MECHANISM));
        assertEquals("0", BSSettings.getSetting(app, cr, ReadableKeys.SendPersonalInfo));
        assertEquals("0", BSSettings.getSetting(app, cr, ReadableKeys.SingleParentMode));
    }

    @Test
    public void motherAnswersDeviceInfoAndKeepsThePrivacyChoice() throws Exception {
        assertTrue(boot());
        // KEY_EXTRA carries a caller's tag, and the answer must echo it so a requester can pair
        // the reply with its request.
        broadcast(new Intent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO")
                .putExtra("com.motorola.cce.Actions.KEY_EXTRA", "ask-1"));
        Intent answer = sent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE");
        assertEquals("ask-1", answer.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA"));
        // The device info travels as a JSON string extra; its hwType must equal Build.MODEL.
        JSONObject info = new JSONObject(answer.getStringExtra("com.motorola.cce.Actions.KEY_DEVICE_INFO"));
        assertEquals(android.os.Build.MODEL, info.getString("hwType"));

        // The privacy choice arrives as a string in KEY_EXTRA and is expected to be stored as the
        // privacy bitfield unchanged.
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE")
                .putExtra("com.motorola.cce.Actions.KEY_EXTRA", "5"));
        assertEquals("5", setting(Configuration.MMAPI_PRIVACY_BITFIELD));
    }

    @Test
    public void overrideFileNamingPartOfAKnownCloudIsIgnored() throws Exception {
        // Marks external storage as mounted, so the override file can be written there and found
        // at boot.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Properties override = new Properties();
        override.setProperty(Configuration.MMAPI_URL.dbName(), "prod"); // part of prod-global.example
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
                BlurServiceMother.CLOUD_OVERRIDE_FILENAME))) {
            override.store(out, null);
        }
        assertTrue(boot());
        // The URL must still be the local cloud address, so the override value was not applied.
        assertEquals("localhost:" + cloud.getPort(), setting(Configuration.MMAPI_URL));
    }

    @Test
    public void provisioningEnabledAfterTheStartWaitsForTheNextStart() throws Exception {
        String enabled = Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName();
        platformSetting(enabled, "0");
        // The first start happens while the switch is off.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        platformSetting(enabled, "1"); // a settings update
        // A connectivity broadcast after the switch turns on; the test expects no device create,
        // because the new value only counts from the next start.
        broadcast(new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")
                .putExtra("com.motorola.blur.service.blur.pm.connectivity", true));
        assertEquals(0, requests("POST", "/v1/gdi/devices.json"));
    }

    @Test
    public void serverSettingsOfDeviceManagementReachItsPreferences() throws Exception {
        // Fully qualified because this package has its own Configuration class with the same
        // simple name.
        String url = com.motorola.ccc.devicemanagement.Configuration.DEVICE_ADMIN_MOTOCARE_URL.dbName();
        platformSetting(url, "care.example/help");
        assertTrue(boot()); // SERVICES_STARTED
        // After the services-started point, DeviceAdminConfigUtils must return the value seeded in
        // the platform settings.
        assertEquals("care.example/help", DeviceAdminConfigUtils.getConfigValue(url));
    }
}
