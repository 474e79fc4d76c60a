/*
 * Stores every setting as a string in one private SharedPreferences file, opened lazily from
 * DeviceAdminApplication's global context. Typed setters convert values to strings. Typed getters
 * parse them back and return the caller's default when the value is empty or unparsable. Reads and
 * writes lock on the shared preferences object, so these helpers can be called from any thread.
 */
package com.motorola.ccc.devicemanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class DeviceAdminConfigUtils {
    private static final String PREFS_FILE = "prefs";
    private static SharedPreferences sPrefs = null;

    /**
     * Synchronizing on the class means concurrent first calls create only one instance. The global
     * context must already be available at that point.
     */
    private synchronized static SharedPreferences getPrefs() {
        if (sPrefs == null) {
            sPrefs = DeviceAdminApplication.getGlobalContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    public static String getConfigValue(String option) {
        SharedPreferences prefs = getPrefs();
        synchronized(prefs) {
            // Returns null when the option was never stored or has been removed.
            return prefs.getString(option, null);
        }
    }

    public static boolean setConfigValue(String option, String value) {
        SharedPreferences prefs = getPrefs();
        synchronized(prefs) {
            Editor edit = prefs.edit();
            edit.putString(option, value);
            // apply() writes to disk asynchronously, so the true result only means the edit was
            // queued.
            edit.apply();
            return true;
        }
    }

    public static void setBoolConfigValue(String option, boolean value) {
        setConfigValue(option, Boolean.toString(value));
    }

    public static boolean getBoolConfigValue(String option, boolean defaultValue) {
        String str = getConfigValue(option);
        // An empty or absent value gives the default. Any other text is parsed, so "yes" gives
        // false rather than the default, and "TRUE" gives true.
        return !TextUtils.isEmpty(str) ? Boolean.parseBoolean(str) : defaultValue;
    }

    public static void setIntConfigValue(String option, int value) {
        setConfigValue(option, Integer.toString(value));
    }

    public static int getIntConfigValue(String option, int defaultValue) {
        int ret;

        String str = getConfigValue(option);
        ret = defaultValue;
        if (!TextUtils.isEmpty(str)) {
            try {
                // Unparsable text such as "12a" leaves the default in place; Long parsing below
                // behaves the same way.
                ret = Integer.parseInt(str);
            } catch (NumberFormatException ignored) {
            }
        }

        return ret;
    }

    public static void setLongConfigValue(String option, long value) {
        setConfigValue(option, Long.toString(value));
    }

    public static long getLongConfigValue(String option, long defaultValue) {
        long ret;

        String str = getConfigValue(option);
        ret = defaultValue;
        if (!TextUtils.isEmpty(str)) {
            try {
                ret = Long.parseLong(str);
            } catch (NumberFormatException ignored) {
            }
        }

        return ret;
    }

    public static void removeConfigValue(String option) {
        SharedPreferences prefs = getPrefs();
        synchronized (prefs) {
            Editor edit = prefs.edit();
            // After removal, getConfigValue returns null and the typed getters return their
            // defaults.
            edit.remove(option);
            edit.apply();
        }
    }
}
