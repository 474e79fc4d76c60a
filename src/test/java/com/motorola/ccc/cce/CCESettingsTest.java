/*
 * Checks where CCESettings keeps values on each kind of device: in the app's own preferences when
 * no platform package is installed, and in the platform provider when a system mainplm package and
 * its provider are present. Also checks that on an old Moto device, recognised by a system cce
 * package declaring BlurServiceMother, the check-in is addressed to that package. Static caches in
 * CCEUtils and CCESettings are cleared by reflection before and after every test, so each test's
 * device type is decided again from the packages it installs. That is why each test installs its
 * packages before its first settings or utility call.
 */
package com.motorola.ccc.cce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.mainplm.PlmSettingsProvider;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings on a non-Moto device (plain Robolectric): the app's own preferences; on a Moto device:
 * the platform's store; and the check-in on an old Moto device.
 */
@RunWith(RobolectricTestRunner.class)
public class CCESettingsTest {

    /** A new process: the device type and the settings' store are looked up again. */
    @Before
    @After
    public void newProcess() throws Exception {
        // These four static fields are reset; a new static cache in these classes has to be added
        // here, or its state carries over into the next test.
        for (Field f : new Field[] {CCEUtils.class.getDeclaredField("sDeviceType"),
                CCESettings.class.getDeclaredField("sContext"), CCESettings.class.getDeclaredField("sPrefs"),
                CCESettings.class.getDeclaredField("sProviderClient")}) {
            // setAccessible lets the reset write the fields whatever their access modifier; the
            // null target works because the fields are static.
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Installs a platform package as a system app, with the services it declares. */
    private static void systemApp(String packageName, String... services) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // FLAG_SYSTEM makes the package count as a platform app and not a user-installed one.
        info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        info.services = new ServiceInfo[services.length];
        for (int i = 0; i < services.length; i++) {
            info.services[i] = new ServiceInfo();
            info.services[i].name = services[i];
            info.services[i].packageName = packageName;
            // Every ServiceInfo shares the package's ApplicationInfo, so a service found by lookup
            // leads back to the system package.
            info.services[i].applicationInfo = info.applicationInfo;
        }
        // Installed into Robolectric's package manager, where the code's package queries find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void unsetKeysFallBackToTheirDefaultAndWrittenValuesStay() {
        Context ctx = RuntimeEnvironment.getApplication();
        String url = Configuration.MMAPI_URL.dbName();
        // Even though null is passed as the fallback, an unwritten Configuration key returns its
        // configured default.
        assertEquals(Configuration.MMAPI_URL.defaultValue(), CCESettings.getValue(ctx, url, null));
        // The device secret comes back null, so not every key supplies a non-null default.
        assertNull(CCESettings.getValue(ctx, Configuration.MMAPI_DEVICE_SECRET.dbName(), null));

        CCESettings.insertValue(ctx, url, "localhost:8443");
        assertEquals("localhost:8443", CCESettings.getValue(ctx, url, null));
        // Removal brings back the configured default and leaves no empty value behind.
        CCESettings.removeValue(ctx, url);
        assertEquals(Configuration.MMAPI_URL.defaultValue(), CCESettings.getValue(ctx, url, null));

        // A key outside Configuration has no configured default, so after removal the caller's
        // "def" is returned.
        CCESettings.insertValue(ctx, "other.key", "v");
        CCESettings.removeValue(ctx, "other.key");
        assertEquals("def", CCESettings.getValue(ctx, "other.key", "def"));
    }

    @Test
    public void onAMotoDeviceTheFirstWriteToThePlatformStoreStays() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A system mainplm package plus its provider at AUTHORITY make this a Moto device whose
        // store is that provider.
        systemApp("com.motorola.ccc.mainplm");
        Robolectric.setupContentProvider(PlmSettingsProvider.class, PlmSettingsProvider.AUTHORITY);
        String url = Configuration.MMAPI_URL.dbName();
        // Written straight to the platform store; reading it back through getValue shows the first
        // write is kept.
        CCESettings.insertIntoDB(ctx, url, "localhost:8443");
        assertEquals("localhost:8443", CCESettings.getValue(ctx, url, null));
    }

    @Test
    public void onAnOldMotoDeviceTheCheckinGoesToTheCcePackage() {
        Application app = RuntimeEnvironment.getApplication();
        // A system cce package that declares BlurServiceMother marks an old Moto device.
        systemApp("com.motorola.ccc.cce", "com.motorola.blur.service.blur.BlurServiceMother");
        CCEUtils.startCheckinService(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is taken as the check-in; earlier broadcasts are ignored.
        Intent checkin = sent.get(sent.size() - 1);
        assertEquals("com.motorola.cce.Actions.CCE_LAUNCH_CW_CHECKIN", checkin.getAction());
        assertEquals("com.motorola.ccc.cce", checkin.getPackage());
    }
}
