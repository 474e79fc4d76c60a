/*
 * Static helpers shared by the email service and the opt-in receiver. Utils forwards web-service
 * requests as an intent whose reply comes back on the given action with a wsResponse extra. It
 * also reads and writes configuration values, turning any failure into a log line plus a null or a
 * no-op. Prefs wraps a private preference file with null-context and wrong-type guards that fall
 * back to the caller's default.
 */
package com.motorola.ccc.cce.email;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Version;
import com.motorola.ccc.cce.CCEUtils;

import java.io.IOException;

public class EmailUtils {

    /**
     * Log tag for logging
     */
    public static final String LOG_TAG = "Email";

    /*
     * static class containing helpers for web-service requests and BS configuration values
     */
    static class Utils {
        /**
         * The request body goes in wsRequest and the reply action in respondTo. Callers then get
         * the answer as an intent with that action, carrying a wsResponse extra.
         */
        public static void sendWSRequest(Context context, String request, String respAction) {
            Intent intent = new Intent(
                    "com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
            intent.putExtra("wsRequest", request);
            intent.putExtra("respondTo", respAction);
            CCEUtils.sendIntent(context, intent);
        }
        public static String getConfigValue(String name) {
            String value = null;
            try {
                // Any exception, not just a missing key, yields null, so callers must treat null
                // as unknown.
                value = BlurServiceMother.getConfigValue(name);
            } catch (Exception e) {
                Log.e(LOG_TAG, "got " + e);
            }
            return value;
        }

        public static void setConfigValue(String name, String value) {
            try {
                // Failures are logged and swallowed, so callers cannot tell whether the value was
                // stored.
                BlurServiceMother.setConfigValue(name, value, false);
            } catch (Exception e) {
                Log.e(LOG_TAG, "got " + e);
            }
        }

        public static boolean getOptInDefault() {
            // A missing or unreadable value is null, which parseBoolean turns into false. The
            // opt-in default is therefore false unless the config holds true in any letter case.
            String value = getConfigValue(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName());
            return Boolean.parseBoolean(value);
        }

        public static void setOptInDefault(String value) {
            // Input is normalized before storing: TRUE is stored as true, while yes, empty or null
            // are stored as false.
            setConfigValue(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName(),
                            Boolean.toString(Boolean.parseBoolean(value)));
        }

        public static String getAppId() {
            return getConfigValue(Configuration.MMAPI_APP_ID.dbName());
        }

        public static String getAppSecret() {
            return getConfigValue(Configuration.MMAPI_APP_SECRET.dbName());
        }

        public static String getDeviceId() {
            return getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
        }

        public static boolean isDeviceProvisioned() {
            // A null from getConfigValue counts as not provisioned, the same as an empty id.
            return !TextUtils.isEmpty(getDeviceId());
        }

        public static String getCarrier() {
            String value = null;
            try {
                // The carrier is parsed from the version string, and an IOException during parsing
                // yields null.
                value = Version.fromString(BSUtils.getBlurVersion()).getCarrier();
            } catch (IOException e) {
                Log.e(LOG_TAG, "got " + e);
            }
            return value;
        }

        public static String getCountry() {
            String value = null;
            try {
                // Same parsing as getCarrier, but it takes the geography field, with null on
                // IOException.
                value = Version.fromString(BSUtils.getBlurVersion()).getGeography();
            } catch (IOException e) {
                Log.e(LOG_TAG, "got " + e);
            }
            return value;
        }
    }

    /*
     * static class containing helper methods for accessing shared preferences
     */
    static class Prefs {
        /**
         * This file is separate from the opt-in receiver's own preference file.
         */
        private static final String PREFS_NAME = "email_service";

        public static String getValue(Context context, String key, String defaultValue) {
            String value = defaultValue;
            if (context != null) {
                try {
                    // If the key holds another type, the ClassCastException is swallowed and the
                    // default is returned, as for a null context. The boolean and int getters do
                    // the same.
                    value = getPrefs(context).getString(key, defaultValue);
                } catch (ClassCastException e) {
                    // ignore
                }
            }
            return value;
        }

        public static void setValue(Context context, String key, String value) {
            // Writes use apply, so they complete asynchronously. A null context makes every writer
            // here a no-op.
            if (context != null)
                getPrefs(context).edit().putString(key, value).apply();
        }

        public static boolean getValue(Context context, String key, boolean defaultValue) {
            boolean value = defaultValue;
            if (context != null) {
                try {
                    value = getPrefs(context).getBoolean(key, defaultValue);
                } catch (ClassCastException e) {
                    // ignore
                }
            }
            return value;
        }

        public static void setValue(Context context, String key, boolean value) {
            if (context != null)
                getPrefs(context).edit().putBoolean(key, value).apply();
        }

        public static int getValue(Context context, String key, int defaultValue) {
            int value = defaultValue;
            if (context != null) {
                try {
                    value = getPrefs(context).getInt(key, defaultValue);
                } catch (ClassCastException e) {
                    // ignore
                }
            }
            return value;
        }

        public static void setValue(Context context, String key, int value) {
            if (context != null)
                getPrefs(context).edit().putInt(key, value).apply();
        }

        public static boolean hasValue(Context context, String key) {
            // Reports whether the key exists, whatever type it holds, and false for a null
            // context.
            return context != null && getPrefs(context).contains(key);
        }

        public static void removeValue(Context context, String key) {
            if (context != null)
                getPrefs(context).edit().remove(key).apply();
        }

        public static void clearAll(Context context) {
            if (context != null)
                getPrefs(context).edit().clear().apply();
        }

        private static SharedPreferences getPrefs(Context context) {
            // Returns null for a null context, but each caller checks the context first, so that
            // null is never dereferenced.
            return (context != null) ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
        }
    }

}
