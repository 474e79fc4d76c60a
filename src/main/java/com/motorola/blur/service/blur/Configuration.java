package com.motorola.blur.service.blur;

import java.util.HashMap;
import java.util.Map;

/**
 * The core service's settings: each constant pairs its stored key (also the key in the server's
 * settings, in blur_services_config and in the platform settings provider) with the string used
 * when the key is absent. All values are strings, numbers and flags included; "" means no default.
 */
public enum Configuration {
    MMAPI_URL("blur.service.mmapi.url", "api.cloud.invalid"),
    MMAPI_URL_OVERRIDE("blur.service.mmapi.urlOverride", ""),
    MMAPI_DEVICE_ID("blur.service.mmapi.deviceId", ""),
    MMAPI_SESSION_TOKEN("blur.service.mmapi.sessionToken", ""),
    /** Seconds. */
    MMAPI_SESSION_EXPIRATION("blur.service.mmapi.sessionExpiration", ""),
    MMAPI_SETTINGS_VERSION("blur.service.mmapi.settingsVersion", ""),
    MMAPI_DEVICE_SECRET("blur.service.mmapi.deviceSecret", ""),
    MMAPI_APP_ID("blur.service.mmapi.appId", "cce-dm-app"),
    MMAPI_APP_SECRET("blur.service.mmapi.appSecret", "cce-dm-secret-7f3a9c"),
    MMAPI_CHANNEL_ID("blur.service.mmapi.channelId", ""),
    MMAPI_CHANNEL_ID_ENABLED("blur.service.mmapi.channelIdEnabled", "false"),
    MMAPI_PRIVACY_BITFIELD("blur.service.mmapi.privacyBitfield", ""),
    MMAPI_IMEI("blur.service.mmapi.imei", ""),
    MMAPI_IMEI2("blur.service.mmapi.imei2", ""),
    MMAPI_IMSI("blur.service.mmapi.imsi", ""),
    MMAPI_IMSI2("blur.service.mmapi.imsi2", ""),
    MMAPI_PHONE_NUM("blur.service.mmapi.phoneNum", ""),
    MMAPI_PHONE_NUM2("blur.service.mmapi.phoneNum2", ""),
    MMAPI_MEID("blur.service.mmapi.meid", ""),
    MMAPI_SERIAL_NUM("blur.service.mmapi.serialNum", ""),
    MMAPI_RETRY_OAUTH_SIG_INVALID_ERR("blur.service.mmapi.retryOAuthSigInvalidErr", "1"),
    MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT("blur.service.mmapi.oauthSigInvalidErrRetryCount", "1"),
    /** 0 means no limit. */
    MMAPI_MAX_LOGIN_ATTEMPTS("blur.service.mmapi.maxLoginAttempts", "3"),
    /** Epoch milliseconds. */
    PROVISION_TIME("blur.service.mother.provisionTime", ""),
    /** Epoch milliseconds. */
    CREATION_TIME("blur.service.mother.creationTime", ""),
    MOTHER_SINGLE_PARENT_MODE("blur.service.mother.singleParentMode", "1"),
    MOTHER_GLOBAL_PROVISION_ENABLED("blur.service.mother.globalProvisionEnabled", "1"),
    MOTHER_NOTIFICATION_MECHANISM("blur.service.mother.notificationMechanism", "1"),
    MOTHER_SEND_PERSONAL_INFO("blur.service.mother.sendPersonalInfo", "1"),
    MOTHER_THREAD_POOL_SIZE("blur.service.mother.threadPoolSize", "4"),
    MOTHER_SCHEDULER_POOL_SIZE("blur.service.mother.schedulerPoolSize", "1"),
    MOTHER_MAX_SERVICE_DOWN_COUNT("blur.service.mother.maxServiceDownCount", "5"),
    MOTHER_CHECKIN_ENABLED("blur.service.mother.checkinEnabled", "0"),
    /** An android.util.Log priority, e.g. 3 = DEBUG. */
    CHECKIN_LOG_LEVEL("blur.service.mother.logLevel", "3"),
    SETTINGS_DB_FLAG("blur.service.mother.settingsDbFlag", "false"),
    TOS_ACCEPTED("blur.service.mother.tosAccepted", "0"),
    /** Milliseconds. */
    MIN_POLL_TIME("blur.service.pm.minPollTime", "60000"),
    /** Milliseconds. */
    MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL("com.motorola.ccc.sso.google.tokenValidityInterval", "3600000"),
    C2DM_ENABLED("blur.service.c2dm.enabled", "1"),
    C2DM_SENDER("blur.service.c2dm.sender", ""),
    C2DM_REG_ID("blur.service.c2dm.regId", ""),
    EMAIL_MARKETING_OPTIN_DEFAULT("com.motorola.ccc.cce.email.marketing.optin.default", "false"),
    EMAIL_MARKETING_OPTIN_VIA_SETUP_ENABLED("com.motorola.ccc.cce.email.marketing.optin.viaSetupEnabled", ""),
    XMPP_HOST_PRIVATE("blur.service.xmpp.hostPrivate", ""),
    XMPP_PORT_PRIVATE("blur.service.xmpp.portPrivate", ""),
    XMPP_HOST_PUBLIC("blur.service.xmpp.hostPublic", ""),
    XMPP_PORT_PUBLIC("blur.service.xmpp.portPublic", ""),
    XMPP_SERVICE("blur.service.xmpp.service", ""),
    HEARTBEAT_INTERVAL_PRIVATE("blur.service.xmpp.heartbeatIntervalPrivate", ""),
    HEARTBEAT_INTERVAL_PUBLIC("blur.service.xmpp.heartbeatIntervalPublic", "");

    /** Settings categories; a category's name is sent as a category of CCE_SETTINGS_UPDATED. */
    public enum Category {
        DEFAULT
    }

    /** Cloud regions. */
    public enum MMRegion {
        CN
    }

    private static final Map<String, Configuration> sByDbName = new HashMap<String, Configuration>();
    static {
        for (Configuration config : values()) {
            sByDbName.put(config.mDbName, config);
        }
    }

    private final String mDbName;
    private final String mDefault;
    private final Category mCategory;

    Configuration(String dbName, String defaultValue) {
        mDbName = dbName;
        mDefault = defaultValue;
        mCategory = Category.DEFAULT;
    }

    public String dbName() {
        return mDbName;
    }

    /** Never null; "" when there is no default. */
    public String defaultValue() {
        return mDefault;
    }

    public Category category() {
        return mCategory;
    }

    /** The constant stored under dbName, or null if there is none. */
    public static Configuration getConfig(String dbName) {
        return sByDbName.get(dbName);
    }

    /** The default for dbName; null for unknown keys and for empty defaults. */
    public static String getDefaultValue(String dbName) {
        Configuration config = getConfig(dbName);
        if (config == null || config.mDefault.length() == 0) {
            return null;
        }
        return config.mDefault;
    }
}
