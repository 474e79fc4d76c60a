/*
 * Answers the web engine's and services' questions about the device, its settings and its network
 * from one object that implements every IPlatform facet, so each getX() accessor returns this.
 * Settings reads go through getString or getConfigValue to CCESettings. The typed getters parse
 * the stored text and fall back to a default when a value is missing or malformed. Device
 * identifiers come from TelephonyManager and Build and become null when the permission is refused.
 * Network answers are taken fresh from the active NetworkInfo on each call, so nothing about the
 * connection is cached between calls.
 */
package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.Version;
import com.motorola.ccc.cce.CCESettings;

import java.io.IOException;
import java.util.Locale;

/**
 * The Android platform: settings through CCESettings (the same store MMApiProvisionService and
 * BlurServiceMother write), device values from TelephonyManager and Build, the network from
 * ConnectivityManager, logging through the services' Log.
 */
public class AndroidPlatformImpl implements IPlatform, IPlatform.Configurations, IPlatform.Logger,
        IPlatform.DeviceInfo, IPlatform.Network {

    /** Web engine settings with no Configuration constant; each falls back to the default below. */
    public static final String SOCKET_TIMEOUT = "blur.service.ws.socketTimeout";
    /**
     * Read as an int by getChunkSize(); a missing or non-numeric value gives DEFAULT_CHUNK_SIZE.
     */
    public static final String CHUNK_SIZE = "blur.service.ws.chunkSize";
    /**
     * Read as an int by getWakelockTime(); a missing or non-numeric value gives
     * DEFAULT_WAKELOCK_TIME.
     */
    public static final String WAKELOCK_TIME = "blur.service.ws.wakelockTime";
    /**
     * Read as an int by getThreadPoolSize(); a missing or non-numeric value gives
     * DEFAULT_THREAD_POOL_SIZE.
     */
    public static final String THREAD_POOL_SIZE = "blur.service.ws.threadPoolSize";
    /** Comma-separated milliseconds, e.g. "30000,60000". */
    public static final String BACKOFF_TIME_VALUES = "blur.service.ws.backOffTimeValues";
    /**
     * Read by useIMEIAsUniqueIdentifier(); only "true" in any case or "1" turns it on, and a
     * missing value means false.
     */
    public static final String USE_IMEI_AS_UNIQUE_ID = "blur.service.mother.useImeiAsUniqueId";

    /**
     * Sixty seconds, written in milliseconds.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
    private static final int DEFAULT_CHUNK_SIZE = 8192;
    /**
     * Ten seconds, written in milliseconds.
     */
    private static final int DEFAULT_WAKELOCK_TIME = 10 * 1000;
    private static final int DEFAULT_THREAD_POOL_SIZE = 2;
    /**
     * Six steps in milliseconds: 30 s, 1 min, 2 min, 5 min, 15 min and 30 min.
     */
    private static final int[] DEFAULT_BACKOFF_TIME_VALUES = {
            30 * 1000, 60 * 1000, 2 * 60 * 1000, 5 * 60 * 1000, 15 * 60 * 1000, 30 * 60 * 1000 };

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public AndroidPlatformImpl(Context context, String prefsName) {
        // Holding the application context rather than the caller's context keeps a short-lived
        // component from being held alive by this object.
        mContext = context.getApplicationContext();
        // MODE_PRIVATE limits the file to this app's user id; callers reach it through
        // getSharedPreferences().
        mPrefs = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    // ---- IPlatform ----

    @Override
    public IPlatform.DeviceInfo getDeviceInfo() {
        return this;
    }

    @Override
    public PowerManagerWakeLock newWakeLock() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. Each call
        // creates a new lock, so a caller must release the same wrapper it acquired.
        final PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        return new PowerManagerWakeLock() {
            @Override
            public void acquire() {
                lock.acquire();
            }

            @Override
            public void release() {
                lock.release();
            }
        };
    }

    @Override
    public Logger getLogger() {
        return this;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Network getNetwork() {
        return this;
    }

    @Override
    public Configurations getConfiguration() {
        return this;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

    // ---- Configurations ----

    @Override
    public String getString(String name, String defaultVal) {
        // Every setting, typed or raw, is read through this call, so getInt and getBoolean see
        // exactly the text that CCESettings holds.
        return CCESettings.getValue(mContext, name, defaultVal);
    }

    @Override
    public int getInt(String name, int defaultVal) {
        try {
            // A missing setting comes back as null, and Integer.parseInt(null) throws
            // NumberFormatException, so a missing value and a non-numeric one both return
            // defaultVal.
            return Integer.parseInt(getString(name, null));
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    @Override
    public boolean getBoolean(String name, boolean defaultVal) {
        String value = getString(name, null);
        // Only a missing value yields defaultVal. Stored text such as "yes" or "0" yields false,
        // not the default.
        return value == null ? defaultVal : ("true".equalsIgnoreCase(value) || "1".equals(value));
    }

    @Override
    public Boolean getSendPersonalInfo() {
        // Defaults to true when no value is stored.
        return getBoolean(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName(), true);
    }

    @Override
    public Integer getSchedulerPoolSize() {
        // Defaults to a single scheduler thread.
        return getInt(Configuration.MOTHER_SCHEDULER_POOL_SIZE.dbName(), 1);
    }

    @Override
    public Integer getThreadPoolSize() {
        return getInt(THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE);
    }

    @Override
    public Integer getChunkSize() {
        return getInt(CHUNK_SIZE, DEFAULT_CHUNK_SIZE);
    }

    @Override
    public Integer getChunkSizeDefault() {
        // The fixed default, returned whatever CCHUNK_SIZE holds in the store.
        return DEFAULT_CHUNK_SIZE;
    }

    @Override
    public Integer getSocketTimeout() {
        return getInt(SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
    }

    @Override
    public Integer getWakelockTime() {
        return getInt(WAKELOCK_TIME, DEFAULT_WAKELOCK_TIME);
    }

    /** Seconds, or null when no skew is stored. */
    @Override
    public Long getTimeSkew() {
        try {
            // Long.valueOf(null) throws NumberFormatException, so a missing skew lands in the
            // catch below just as non-numeric text does.
            return Long.valueOf(getString(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.TIMESKEW, null));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int[] getBackOffTimeValues() {
        String value = getString(BACKOFF_TIME_VALUES, null);
        if (value == null) {
            // A copy is returned so that a caller changing its array cannot alter the shared
            // default.
            return DEFAULT_BACKOFF_TIME_VALUES.clone();
        }
        try {
            // For example, "30000, 60000" gives {30000, 60000} because each part is trimmed. An
            // empty string splits to one empty part, which fails to parse.
            String[] parts = value.split(",");
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
            return values;
        } catch (NumberFormatException e) {
            // A single bad entry, as in "30000,x", discards the whole list in favour of the
            // default.
            return DEFAULT_BACKOFF_TIME_VALUES.clone();
        }
    }

    @Override
    public String getMmiApiBaseUrl() {
        // Unlike the MMApi values below, the URL falls back to the default that Configuration
        // declares.
        return getString(Configuration.MMAPI_URL.dbName(), Configuration.MMAPI_URL.defaultValue());
    }

    @Override
    public String getMMApiSessionToken() {
        // Null when nothing is stored, because getConfigValue asks for null as the fallback.
        return getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
    }

    @Override
    public String getMMApiSettingsVersion() {
        return getConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName());
    }

    @Override
    public String getMMApiDeviceID() {
        return getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
    }

    @Override
    public String getProxyHost() {
        // The system-wide default proxy from android.net.Proxy, not the proxy of a particular
        // network.
        return Proxy.getDefaultHost();
    }

    @Override
    public int getProxyPort() {
        return Proxy.getDefaultPort();
    }

    @Override
    public String getOAuthSecret() {
        return getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN_SECRET);
    }

    @Override
    public String getOAuthToken() {
        return getConfigValue(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN);
    }

    @Override
    public String getCCEAppSecret() {
        return getConfigValue(Configuration.MMAPI_APP_SECRET.dbName());
    }

    @Override
    public String getCCEAppId() {
        return getConfigValue(Configuration.MMAPI_APP_ID.dbName());
    }

    @Override
    public String getDeviceProvisionedTime() {
        return getConfigValue(Configuration.PROVISION_TIME.dbName());
    }

    @Override
    public Boolean useIMEIAsUniqueIdentifier() {
        return getBoolean(USE_IMEI_AS_UNIQUE_ID, false);
    }

    @Override
    public boolean setConfigValue(String name, String value) {
        // Returns true without looking at the outcome of insertValue.
        CCESettings.insertValue(mContext, name, value);
        return true;
    }

    @Override
    public String getConfigValue(String name) {
        return CCESettings.getValue(mContext, name, null);
    }

    // ---- Logger ----

    @Override
    public boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    @Override
    public boolean isDebugLoggable(String tag) {
        // Asks the same check as isLoggable at Android's DEBUG level.
        return Log.isLoggable(tag, android.util.Log.DEBUG);
    }

    @Override
    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        // The stack trace is turned into text and appended to the message, so the two-argument
        // Log.w carries it.
        Log.w(tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** Log keeps one level for all tags, so registering only notes the tag. */
    @Override
    public void registerTag(String tag) {
        Log.v(TAG, "registered log tag " + tag);
    }

    // ---- DeviceInfo ----

    private TelephonyManager telephony() {
        // The default TelephonyManager, not tied to any SIM slot. The slot-less getters below use
        // it.
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The TelephonyManager of the SIM in slot simId, or null when that slot has none. */
    private TelephonyManager telephony(int simId) {
        // simId is a SIM slot index. It is resolved to the active subscription in that slot, and
        // the manager is bound to that subscription.
        SubscriptionInfo info = SubscriptionManager.from(mContext)
                .getActiveSubscriptionInfoForSimSlotIndex(simId);
        return info == null ? null : telephony().createForSubscriptionId(info.getSubscriptionId());
    }

    @Override
    public String getHardwareRevision() {
        return Build.HARDWARE;
    }

    @Override
    public String getHardwareType() {
        return Build.MODEL;
    }

    @Override
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getBuildNumber() {
        return Build.DISPLAY;
    }

    @Override
    public String getCarrier() {
        // Reads the SIM operator name from the default TelephonyManager.
        return telephony().getSimOperatorName();
    }

    @Override
    public String getCountry() {
        return BSUtils.getISOCountryCode(mContext);
    }

    @Override
    public String getPhoneNumber() {
        try {
            // Reading the line number can throw SecurityException when the app lacks the
            // phone-state permission, and the caller then gets null.
            return telephony().getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getPhoneNumber(int simId) {
        try {
            TelephonyManager tm = telephony(simId);
            // Null both for an empty slot and, through the catch, for a refused permission.
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getIMSI() {
        try {
            // The subscriber id is read under the same permission, so a refusal also gives null.
            return telephony().getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getIMSI(int simId) {
        try {
            TelephonyManager tm = telephony(simId);
            return tm == null ? null : tm.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getIMEI() {
        try {
            // From API 26 on, getImei() is used; earlier releases only have getDeviceId().
            return Build.VERSION.SDK_INT >= 26 ? telephony().getImei() : telephony().getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getIMEI(int simId) {
        try {
            // Before API 26 the slot is ignored, and the default device id is returned for any
            // simId.
            return Build.VERSION.SDK_INT >= 26 ? telephony().getImei(simId) : telephony().getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getMEID() {
        try {
            // From API 26 on, getMeid() is used; earlier releases fall back to getDeviceId().
            return Build.VERSION.SDK_INT >= 26 ? telephony().getMeid() : telephony().getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getSerialNumber() {
        try {
            // From API 26 on, Build.getSerial() is used, which needs the phone-state permission
            // and can throw. Earlier releases read the Build.SERIAL field.
            return Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getBarcode() {
        // The barcode is the serial number, with the same null cases.
        return getSerialNumber();
    }

    @Override
    public String getSWVersion() {
        return BSUtils.getBlurVersion();
    }

    @Override
    public String getSWChksum() {
        // Returns Build.ID, the build label.
        return Build.ID;
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getChannelId() {
        return getConfigValue(Configuration.MMAPI_CHANNEL_ID.dbName());
    }

    @Override
    public String getBotaConfigId() {
        // Read from the "ro.carrier" system property.
        return BSUtils.getSystemStringProperty("ro.carrier");
    }

    @Override
    public String getBuildFingerprint() {
        return BSUtils.getFingerPrint();
    }

    /** The hwType field of Blur_Version.maj.min.rev.hwType.carrier.lang.country. */
    @Override
    public String getHardwareTypeFromBlurVersion() {
        // For "Blur_Version.1.2.3.hw.car.en.US", splitting on dots gives 8 fields and index 4 is
        // "hw". Any other field count returns null.
        String[] fields = BSUtils.getBlurVersion().split("\\.");
        return fields.length == 8 ? fields[4] : null;
    }

    @Override
    public String getCarrierFromBlurVersion() {
        try {
            // Version.fromString throws IOException when the string cannot be parsed, and that
            // becomes null.
            return Version.fromString(BSUtils.getBlurVersion()).getCarrier();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getCountryFromBlurVersion() {
        try {
            // The country comes from the version's geography field, with the same null on a parse
            // failure.
            return Version.fromString(BSUtils.getBlurVersion()).getGeography();
        } catch (IOException e) {
            return null;
        }
    }

    // ---- Network ----

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is missing or no network is active. Each caller below
        // checks for that null.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @Override
    public String getApnName() {
        NetworkInfo ni = activeNetwork();
        // The active network's extra info string, reported as the APN name.
        return ni == null ? null : ni.getExtraInfo();
    }

    @Override
    public String getNetworkType() {
        NetworkInfo ni = activeNetwork();
        return ni == null ? null : ni.getTypeName();
    }

    @Override
    public String getNetworkSubType() {
        NetworkInfo ni = activeNetwork();
        return ni == null ? null : ni.getSubtypeName();
    }

    @Override
    public boolean hasNetwork() {
        NetworkInfo ni = activeNetwork();
        // An active network that is still connecting counts as no network.
        return ni != null && ni.isConnected();
    }

    private boolean isActiveType(int type) {
        NetworkInfo ni = activeNetwork();
        // Compares only the type of the active network and does not check whether it is connected.
        return ni != null && ni.getType() == type;
    }

    @Override
    public boolean isMobile() {
        return isActiveType(ConnectivityManager.TYPE_MOBILE);
    }

    @Override
    public boolean isWifi() {
        return isActiveType(ConnectivityManager.TYPE_WIFI);
    }

    @Override
    public boolean isEthernet() {
        return isActiveType(ConnectivityManager.TYPE_ETHERNET);
    }

    /** The wide-area network is the mobile one. */
    @Override
    public boolean isWan() {
        // Only a mobile active network counts as wide-area, so Wi-Fi and Ethernet report false.
        return isMobile();
    }

    @Override
    public Integer getWanType() {
        // Returns the mobile subtype as a TelephonyManager network-type number, or null when the
        // active network is not mobile.
        return isWan() ? activeNetwork().getSubtype() : null;
    }

    @Override
    public String getWanTypeAsString() {
        return isWan() ? activeNetwork().getSubtypeName() : null;
    }
}
