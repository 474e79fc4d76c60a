package com.motorola.blur.service.blur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.devicemanagement.DeviceAdminConfigUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shares the core's settings with the device-management side: answers a list of setting keys with
 * their values, and when the server's settings change (or the services start) copies the
 * device-management keys into the device-management preferences, where its classes read them.
 */
public class SharedSettingsReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "SharedSettingsReceiver";

    /**
     * The value of every key (null where unset). The caller's thread does the reads, so
     * synchronous is the only mode; listener is unused and may be null.
     */
    public static HashMap<String, String> sendSettingsList(Context context, ArrayList<String> keys,
            Object listener, boolean synchronous) {
        HashMap<String, String> values = new HashMap<String, String>();
        for (String key : keys) {
            values.put(key, CCESettings.getValue(context, key, null));
        }
        return values;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive(): " + intent.getAction());
        for (com.motorola.ccc.devicemanagement.Configuration config
                : com.motorola.ccc.devicemanagement.Configuration.values()) {
            String value = CCESettings.getValue(context, config.dbName(), null);
            if (value != null) {
                DeviceAdminConfigUtils.setConfigValue(config.dbName(), value);
            }
        }
    }
}
