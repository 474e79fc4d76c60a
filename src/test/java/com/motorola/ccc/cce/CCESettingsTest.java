package com.motorola.ccc.cce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.motorola.blur.service.blur.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings on a non-Moto device (plain Robolectric): the app's own preferences. */
@RunWith(RobolectricTestRunner.class)
public class CCESettingsTest {

    @Test
    public void unsetKeysFallBackToTheirDefaultAndWrittenValuesStay() {
        Context ctx = RuntimeEnvironment.getApplication();
        String url = Configuration.MMAPI_URL.dbName();
        assertEquals(Configuration.MMAPI_URL.defaultValue(), CCESettings.getValue(ctx, url, null));
        assertNull(CCESettings.getValue(ctx, Configuration.MMAPI_DEVICE_SECRET.dbName(), null));

        CCESettings.insertValue(ctx, url, "localhost:8443");
        assertEquals("localhost:8443", CCESettings.getValue(ctx, url, null));
        CCESettings.removeValue(ctx, url);
        assertEquals(Configuration.MMAPI_URL.defaultValue(), CCESettings.getValue(ctx, url, null));

        CCESettings.insertValue(ctx, "other.key", "v");
        CCESettings.removeValue(ctx, "other.key");
        assertEquals("def", CCESettings.getValue(ctx, "other.key", "def"));
    }
}
