/*
 * Holds permission names as string constants, so the package's permission-guarded broadcasts and
 * receivers use one shared value.
 */
package com.motorola.ccc.cce;

public final class Manifest {
    public static final class permission {
        /**
         * CCEUtils requires receivers of its checkin broadcast to hold this permission, and
         * requires senders to hold it before their web-service responses reach its registered
         * receiver.
         */
        public static final String INTERACT_BLUR_SERVICE = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
        public static final String PASSWORD_PROTECTION = "com.motorola.blur.permission.PASSWORD_PROTECTION";
        public static final String READPROVIDER = "com.motorola.ccc.plm.permission.READPROVIDER";
        public static final String READ_BRBSETTINGS = "com.motorola.ccc.devicemanagement.READ_BRBSETTINGS";
        public static final String WRITE_BRBSETTINGS = "com.motorola.ccc.devicemanagement.WRITE_BRBSETTINGS";
    }
}
