package com.motorola.ccc.devicemanagement;

/**
 * Each constant pairs a preference key, returned by dbName(), with a string default that callers
 * use when the key has no stored value. For example, DeviceAdmin.isAlwaysAllowed reads
 * DEVICE_ADMIN_ALWAYS_ALLOWED and falls back to its default. All values, including numbers and
 * flags, are kept as strings.
 */
public enum Configuration {
    DEVICE_ADMIN_LOCATE_REPORT_LEVEL_KEY("blur.service.littlesister.reportLevel2", "NONE"),
    DEVICE_ADMIN_LOCATE_GPS_FIX_WAIT_TIME("blur.service.littlesister.gpsFixWaitTime", "60000"),
    /**
     * The default "1" makes isAlwaysAllowed true whenever the key was never stored.
     */
    DEVICE_ADMIN_ALWAYS_ALLOWED("com.motorola.blur.adminfeed.device_admin_always_allowed", "1"),
    DEVICE_ADMIN_MOTOCARE_URL("com.motorola.ccc.devicemanagement.motocare.url", "www.motorola.com/support"),
    MOTHER_SEND_PERSONAL_INFO("blur.service.mother.sendPersonalInfo", "1"),
    /**
     * The default is the four-character string "null", not a Java null reference.
     */
    DEVICE_ADMIN_LOCATION_TOKEN("blur.service.cred.locationToken", "null"),
    /**
     * The default is one comma-separated string, not a list.
     */
    DEVICE_ADMIN_MOTOCARE_ABILITIES("com.motorola.ccc.devicemanagement.capabilities",
            "LOST,LOCK,RING,LOCATE,PING,MULTIPLE-LOCATE,WIPE,SYNC,CALL-FORWARDING,STOP-RING"),
    EMAIL_MARKETING_OPTIN_DEFAULT("com.motorola.ccc.cce.email.marketing.optin.default", "false"),
    DM_PROTECT_PHONE_SETUP_ENABLED("com.motorola.ccc.devicemanagement.protect_phone_setup_enabled", "false");

    private final String mName;
    private final String mDefault;

    Configuration(String name, String defaultValue) {
        mName = name;
        mDefault = defaultValue;
    }

    public String dbName() {
        return mName;
    }

    public String defaultValue() {
        return mDefault;
    }
}
