/*
 * Declares the contract a platform layer fulfils for the blur service: one IPlatform object hands
 * out separate facets for wake locks, configuration lookups, logging, device identity, network
 * state and background tasks. It also exposes the Android Context and SharedPreferences directly.
 * Callers reach every facet through the IPlatform getters, so each facet's behaviour and state
 * belong to whichever implementation supplies it.
 */
package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;

public interface IPlatform {

    /**
     * Only an acquire and release pair is declared, so the caller must pair the two calls itself.
     */
    public interface PowerManagerWakeLock {
        public void acquire();

        public void release();
    }

    public interface Configurations {

        /**
         * The generic lookups take a setting name plus a fallback of the matching type, so a
         * caller always passes its own default.
         */
        public String getString(String name, String defaultVal);

        public int getInt(String name, int defaultVal);

        public boolean getBoolean(String name, boolean defaultVal);

        /**
         * These getters return boxed types, which, unlike getInt and getBoolean, let a result be
         * null, so callers unboxing them must check first.
         */
        public Boolean getSendPersonalInfo();

        public Integer getSchedulerPoolSize();

        public Integer getThreadPoolSize();

        public Integer getChunkSize();
        
        public Integer getChunkSizeDefault();

        public Integer getSocketTimeout();

        public Integer getWakelockTime();

        public Long getTimeSkew();

        public int[] getBackOffTimeValues();

        public String getMmiApiBaseUrl();

        public String getMMApiSessionToken();

        public String getMMApiSettingsVersion();

        public String getMMApiDeviceID();

        public String getProxyHost();

        public int getProxyPort();

        public String getOAuthSecret();

        public String getOAuthToken();

        public String getCCEAppSecret();

        public String getCCEAppId();

        public String getDeviceProvisionedTime();

        public Boolean useIMEIAsUniqueIdentifier();

        /**
         * Writing reports success as a boolean, while reading back by name returns a String with
         * no default argument.
         */
        public boolean setConfigValue(String name, String value);

        public String getConfigValue(String name);

    }

    public interface Logger {
        boolean isLoggable(String tag, int level);

        boolean isDebugLoggable(String tag);

        void i(String tag, String msg);

        void d(String tag, String msg);

        void v(String tag, String msg);

        void w(String tag, String msg);

        void w(String tag, String msg, Throwable tr);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable tr);

        void registerTag(String tag);
    }

    public interface DeviceInfo {

        String getHardwareRevision();

        String getHardwareType();

        String getOSVersion();

        String getBuildNumber();

        String getCarrier();

        String getCountry();

        String getPhoneNumber();

        /**
         * Overloads taking simId pair with the no-argument forms for phone number, IMSI and IMEI,
         * one per SIM.
         */
        String getPhoneNumber(int simId);

        String getIMSI();

        String getIMSI(int simId);

        String getIMEI();

        String getIMEI(int simId);

        String getMEID();

        String getSerialNumber();

        String getBarcode();

        String getSWVersion();

        String getSWChksum();

        String getLanguage();

        String getChannelId();

        String getBotaConfigId();

        String getBuildFingerprint();

        String getHardwareTypeFromBlurVersion();

        String getCarrierFromBlurVersion();

        String getCountryFromBlurVersion();
    }

    public interface Network {
        String getApnName();

        String getNetworkType();

        String getNetworkSubType();

        boolean hasNetwork();

        boolean isMobile();

        boolean isWifi();

        boolean isEthernet();

        boolean isWan();

        /**
         * The WAN type comes both as a nullable Integer and as a String.
         */
        Integer getWanType();

        String getWanTypeAsString();
    }

    public interface Services {
        void runTask(Runnable r);
    }

    public interface Utilities {

    }

    /**
     * Fields in an interface are implicitly public, static and final, so this tag is a constant
     * shared by implementations.
     */
    static final String TAG = "IPlatform";

    DeviceInfo getDeviceInfo();

    PowerManagerWakeLock newWakeLock();

    Logger getLogger();

    Context getContext();

    Network getNetwork();

    Configurations getConfiguration();

    SharedPreferences getSharedPreferences();
    
}
