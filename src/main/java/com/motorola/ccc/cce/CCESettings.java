/*
 * Reads and writes string settings, choosing the store by device type. On devices where
 * CCEUtils.isMotoDevice is true, values live either in a key/value/category table behind a content
 * provider or in the SharedPreferences file of the com.motorola.ccc.cce package, picked per call
 * by getSettingsDBFlag and checkCCESharedPrefsFile. On other devices a private SharedPreferences
 * file is used. setAppContext caches the application context, the private preferences and the
 * provider client in static fields, so callers must run it, directly or through getValue and
 * similar entry points, before any provider access. Values that are still missing fall back to
 * Configuration defaults and then to the caller's default, while LegacySettings reads single keys
 * from an older provider.
 */
package com.motorola.ccc.cce;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.util.StringUtils;

import java.io.File;
import java.util.HashMap;

public class CCESettings {
    private static final String LOG_TAG = "CCESettings";

    /**
     * The same file name is used for this app's private preferences and for the file looked up
     * inside the com.motorola.ccc.cce package by getCCEPrefs and checkCCESharedPrefsFile.
     */
    private static final String PREFS_NAME = "blur_services_config";
    /***************************************************
     *  Database details definitions used in plm    *
     *                                             *
     ***************************************************/
    private static final String TABLE_NAME = "settings";
    /**
     * Column names for writes; reads instead take column 0 as the key and column 1 as the value,
     * so they depend on the table keeping that column order.
     */
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String CATEGORY = "category";
    private static final String AUTHORITY = "com.motorola.ccc.plm.misc";
    /**
     * Built from the authority and table name; every provider call in the outer class uses this
     * one URI with a "key = ?" selection.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * These three fields are set together, once, by the first setAppContext call and shared by
     * every static method afterwards.
     */
    private static Context sContext = null;
    /**
     * Stays null unless the first setAppContext call saw a Moto device, and every provider query,
     * update, insert and delete goes through it.
     */
    private static ContentProviderClient sProviderClient;
    private static SharedPreferences sPrefs;


    /**
     * Checked on each log call, so changing the log level for this tag takes effect without
     * restarting.
     */
    private static boolean DEBUG() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    /**
     * Only the first call has any effect; later contexts are ignored, so the device check on that
     * first call decides whether a provider client exists at all.
     */
    public static void setAppContext(Context context) {
        if (sContext == null) {
            sContext = context.getApplicationContext();
            sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (CCEUtils.isMotoDevice(sContext)) {
                sProviderClient = sContext.getContentResolver().acquireContentProviderClient(CONTENT_URI);
            }
        }
    }



    /*****************************************************************************************
     *                          Database Table Commands                                      *
     *   Database Schema: key | value | category                                             *
     ******************************************************************************************/

    public static String getValue(Context context, String key, String defVal) {
        String value = null;
        // Ensures sPrefs and sProviderClient are populated before either store is touched.
        setAppContext(context);

        if (CCEUtils.isMotoDevice(context)) {
            String flag = CCESettings.getSettingsDBFlag(context);
            if (flag == null) {
                flag = "false";
            }
            // The provider table is used when the flag row says "true" or when the cce preferences
            // file is absent; only a "false" flag with the file present reads from that file.
            if (flag.equals("true") || !checkCCESharedPrefsFile(context)) {
                Cursor c = null;
                try {
                    try {
                        // String.valueOf turns a null key into the text "null", so a null key
                        // matches only a row literally named that.
                        c = sProviderClient.query(CONTENT_URI,
                                null, "key = ?",
                                new String[] { String.valueOf(key) }, null);
                    } catch (RemoteException e) {
                        // The failure is logged and the cursor stays null, so the loop is skipped
                        // and the lookup falls through to the defaults below.
                        Log.e(LOG_TAG, "Failed to get cursor in getValue");
                    }
                    // Scans every returned row and keeps the last match, so duplicate key rows
                    // resolve to the later one.
                    while ((null != c) && (c.moveToNext())) {
                        if (c.getString(0).equals(key)) {
                            value = c.getString(1);
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                // Settings are read from the com.motorola.ccc.cce SharedPreferences file
                value = readFromCCE(context, key);
            }
        } else {
            // Non-Moto path: a missing key is filled from Configuration.getDefaultValue and, if
            // non-empty, written back so later reads find it directly in the preferences.
            value = sPrefs.getString(key, null);
            if (value == null) {
                value = Configuration.getDefaultValue(key);
                if (!TextUtils.isEmpty(value)) {
                    // Locks on the shared preferences object, the same lock insertValue takes when
                    // it writes.
                    synchronized (sPrefs) {
                        sPrefs.edit().putString(key, value).apply();
                    }
                }
            }
        }
        // Last fallback for all three paths. For example, a key with no stored row whose config
        // default is empty returns defVal unchanged.
        if (value == null) {
            Configuration config = Configuration.getConfig(key);
            if (config != null && !TextUtils.isEmpty(config.defaultValue())) {
                value = config.defaultValue();
            }
        }
        return value != null ? value : defVal ;
    }

    /**
     * Uses the same store choice as getValue, so a value written here is read back from the same
     * place as long as the flag and the file state do not change in between.
     */
    public static void insertValue(Context context, String key, String value) {
        setAppContext(context);
        if (CCEUtils.isMotoDevice(context)) {
            String flag = CCESettings.getSettingsDBFlag(context);
            if (flag == null) {
                flag = "false";
            }
            if (flag.equals("true") || !checkCCESharedPrefsFile(context)) {
                ContentValues values = new ContentValues();
                values.put(KEY, key);
                values.put(VALUE, value);
                try {
                    // Update first and insert only when no row changed.
                    int updatedRows = sProviderClient.update(CONTENT_URI, values,
                            "key = ?", new String[] { String.valueOf(key) });
                    // No existing row was changed, so a new row is added with an empty category;
                    // that insert is skipped when the central package is not installed.
                    if (updatedRows == 0) {
                        insertDefaultValues(key, value, "");
                    }
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, " Insertion to DB failed ");
                }

            } else {
                insertIntoCCE(context, key, value);
            }
        } else {
            synchronized (sPrefs) {
                sPrefs.edit().putString(key, value).apply();
            }
        }

    }

    public static void removeValue(Context context, String key) {
        // Keys with a known configuration are reset to their default instead of being removed.
        setAppContext(context);
        // Looked up before branching because both device paths reset known keys to their default
        // rather than deleting them.
        final Configuration config = Configuration.getConfig(key);
        if (CCEUtils.isMotoDevice(context)) {
            if (config != null) {
                // Writes through insertValue so the flag and file store choice applies, and stores
                // the default under config.dbName(), not under the key that was passed in.
                insertValue(context, config.dbName(), config.defaultValue());
            } else {
                try {
                    sProviderClient.delete(CONTENT_URI, "key = ?",
                            new String[] { String.valueOf(key) });
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Remove from db failed.");
                }
            }
        } else {
            final SharedPreferences.Editor editor = sPrefs.edit();
            if (null != config) {
                editor.putString(key, config.defaultValue());
            } else {
                editor.remove(key);
            }
            // apply commits asynchronously, so the method returns before the change reaches disk.
            editor.apply();
        }
    }

    /*****************************************************************************************
     *                          Insert Default values To Database
     ******************************************************************************************/
    private static void insertDefaultValues(String key, String value, String category) {
        try {
            // Acts as a presence check: NameNotFoundException aborts the insert and is only
            // logged, so the caller gets no signal that nothing was written.
            sContext.getPackageManager().getPackageInfo("com.motorola.ccc.mainplm", 0);
            ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);
            values.put(CATEGORY, category);
            sProviderClient.insert(CONTENT_URI, values);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, " Central apk not found ");
        } catch (RemoteException e) {
            Log.e(LOG_TAG, " Insertion of Default values failed ");
        }
    }

    /*****************************************************************************************
     *                               Read All Values From DB
     ******************************************************************************************/
    public static HashMap<String, String> readAllValues(Context context) {
        // Returns every row as key to value, with later duplicate keys overwriting earlier ones. A
        // null cursor gives an empty map and a RemoteException gives null, so callers must handle
        // both.
        Cursor c = null;
        HashMap<String, String> mapDB = new HashMap<String, String>();
        setAppContext(context);
        try {
            c = sProviderClient.query(CONTENT_URI, null, null, null, null);
            while ((null != c) && (c.moveToNext())) {
                mapDB.put(c.getString(0), c.getString(1));
            }
            // Returning inside the try still runs the finally block, which closes the cursor
            // first.
            return mapDB;
        } catch (RemoteException e) {
            Log.e(LOG_TAG, " Retrieval for DB failed ");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }


    /**
     * Unlike getValue, the non-Moto branch reads the preferences directly with no Configuration
     * default. If none of the three device checks match, the result is null.
     */
    public static String getDeviceID(Context context) {
        String value = null;
        setAppContext(context);
        if (CCEUtils.isMotoDevice(context)) {
            value = getValue(context, Configuration.MMAPI_DEVICE_ID.dbName(), null);
        } else if (CCEUtils.isNonMotoDevice(context)) {
            value = sPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), null);
        } else if (CCEUtils.isOldMotoDevice(context)) {
            value = LegacySettings.getValue(context, LegacySettings.KEY_DEVICE_ID, null);
        }
        return value;
    }

    public static String getSessionToken(Context context) {
        return getValue(context, Configuration.MMAPI_SESSION_TOKEN.dbName(), null);
    }

    public static String getSettingsVersion(Context context) {
        return getValue(context, Configuration.MMAPI_SETTINGS_VERSION.dbName(), null);
    }

    /**
     * Adds 1000 times the stored session expiration count to the provisioning timestamp. For
     * example, provision time 1000000 and expiration "3600" give 1000000 + 3600000 = 4600000. The
     * result is 0 unless both values parse to positive numbers.
     */
    public static long getSessionTokenExpiration(Context context) {
        long expiration = 0;
        String expirationStr = getValue(context, Configuration.PROVISION_TIME.dbName(), null);
        long timeStamp = 0;
        if (!TextUtils.isEmpty(expirationStr)) {
            timeStamp = StringUtils.parseLong(expirationStr, 0);
        }
        if (timeStamp > 0) {
            expirationStr = getValue(context, Configuration.MMAPI_SESSION_EXPIRATION.dbName(), null);
            long seconds = 0;
            if (!TextUtils.isEmpty(expirationStr)) {
                seconds = StringUtils.parseLong(expirationStr, 0);
            }
            if (seconds > 0) {
                expiration = timeStamp + 1000L * seconds;
            }
        }
        return expiration;
    }

    /**
     * Old Moto devices read the legacy provider's own key name, while all others go through
     * getValue with the Configuration key.
     */
    public static String getGoogleValidityInterval(Context context) {
        return CCEUtils.isOldMotoDevice(context) ? LegacySettings.getValue(context,
                LegacySettings.KEY_MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL, null) :
                getValue(context, Configuration.MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL.dbName(), null);
    }

    /**
     * Does not call setAppContext, so it relies on an earlier call having set sProviderClient. Any
     * missing row or failed query yields "false", so it never returns null.
     */
    public static String getSettingsDBFlag(Context context) {
        String value = null;
        Cursor c = null;
        try {
            try {
                c = sProviderClient.query(CONTENT_URI,
                        null, "key = ?",
                        new String[] { String.valueOf(Configuration.SETTINGS_DB_FLAG.dbName()) }, null);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Failed to get cursor in getSettingsDBFlag");
            }
            if (c != null) {
                while (c.moveToNext()) {
                    if (c.getString(0).equals(Configuration.SETTINGS_DB_FLAG.dbName())) {
                        value = c.getString(1);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (value == null) {
            value = "false";
        }
        return value;
    }

    /*****************************************************************************************
     *                               Read from CCE Preferences                                               *
     ******************************************************************************************/

    private static String readFromCCE(Context context, String key) {
        // Returns null when the cce package context cannot be created, so getValue then falls back
        // to the defaults.
        SharedPreferences prefs = getCCEPrefs(context);
        String value = null;
        if (null != prefs) {
            value = prefs.getString(key, null);
        }
        return value;
    }

    /*****************************************************************************************
     *                               Insert to CCE Shared Preferences                        *
     ******************************************************************************************/

    private static void insertIntoCCE(Context context, String key, String value) {
        SharedPreferences prefs = getCCEPrefs(context);
        // When the cce preferences cannot be opened, the write is dropped without any error
        // reaching the caller.
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    /*****************************************************************************************
     *                               Read from com.motorola.ccc.cce Preferences               *
     ******************************************************************************************/

    private static SharedPreferences getCCEPrefs(Context context) {
        SharedPreferences prefs = null;
        try {
            // Opening another package's context with flags 0 can throw NameNotFoundException or
            // SecurityException, and both cases leave prefs null.
            Context contextCCE = context.createPackageContext("com.motorola.ccc.cce", 0);
            prefs = contextCCE.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "com.motorola.ccc.cce App not found ");
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "com.motorola.ccc.cce App is Secured. ");
        }
        return prefs;
    }


    /**
     * The same update-then-insert step as insertValue's table branch, but with no device type,
     * flag or file check, so it always targets the provider table.
     */
    public static void insertIntoDB(Context context, String key, String value) {
        setAppContext(context);
        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);
        try {
            int updatedRows = sProviderClient.update(CONTENT_URI, values,
                    "key = ?", new String[]{String.valueOf(key)});
            if (updatedRows == 0) {
                insertDefaultValues(key, value, "");
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, " Insertion to DB failed ");
        }
    }


    /**
     * Reports only whether the preferences XML file exists under the cce package's data directory,
     * not what it contains. Any exception, or a null files directory, yields false, which sends
     * getValue and insertValue to the provider table.
     */
    public static boolean checkCCESharedPrefsFile(Context context) {
        boolean isPresent = false;
        File f = null;
        try {

            Context contextCCE = context.createPackageContext("com.motorola.ccc.cce", 0);
            if (contextCCE.getFilesDir() != null) {
                if (DEBUG()) {
                    Log.d(LOG_TAG, " Path of the folder " + contextCCE.getFilesDir().getParentFile().getPath());
                }
                // The path is built by hand from the files dir's parent.
                f = new File(contextCCE.getFilesDir().getParentFile().getPath() + "/shared_prefs/" + PREFS_NAME + ".xml");
                // The file is looked for under the shared_prefs folder next to the files
                // directory, named after PREFS_NAME with an .xml suffix.
                if (f.exists()) {
                    isPresent = true;
                    if (DEBUG()) {
                        Log.d(LOG_TAG, " File present ");
                    }
                } else {
                    if (DEBUG()) {
                        Log.d(LOG_TAG, " File not present ");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "com.motorola.ccc.cce App not found ");
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "com.motorola.ccc.cce App is Secured. ");
        }
        return isPresent;
    }

    /**
     * Reads single values from an older provider by putting the key into the URI path instead of
     * using a selection.
     */
    public static class LegacySettings {

        private static final String[] PROJECTION = new String[]{"value"};

        private static final Uri CONTENT_URI = Uri.parse(
                "content://com.motorola.blur.service.blur.bsmotherprovider");
        public static final String KEY_DEVICE_ID = "DeviceId";
        public static final String KEY_MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL = "GoogleTokenValidityInterval";


        public static String getValue(Context context, String key, String defValue) {
            String value = defValue;

            // This check sits outside the try block, so a null or empty key throws to the caller
            // rather than returning the default.
            if (TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("key is empty");
            }

            Cursor c = null;
            try {
                // The key becomes the last path segment, for example KEY_DEVICE_ID is appended as
                // "DeviceId".
                Uri uri = Uri.withAppendedPath(CONTENT_URI, key);
                c = context.getContentResolver().query(uri, PROJECTION, null, null, null);
                // Only the first row's single projected column is read; with no rows or any
                // exception, the caller's default is returned.
                if (c != null && c.moveToFirst()) {
                    value = c.getString(0);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "got " + e.toString());
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return value;
        }
    }
}
