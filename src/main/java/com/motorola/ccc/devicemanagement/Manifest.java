/*
 * Holds the names of this app's custom permissions as string constants, reachable as
 * Manifest.permission.NAME within this package.
 */
package com.motorola.ccc.devicemanagement;

public final class Manifest {

    /**
     * Inside this package, this class hides android.Manifest, which is why the activity spells out
     * android.Manifest.permission.CALL_PHONE.
     */
    public static final class permission {
        public static final String INTERACT_BLUR_SERVICE = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
        public static final String PASSWORD_PROTECTION = "com.motorola.blur.permission.PASSWORD_PROTECTION";
        public static final String READPROVIDER = "com.motorola.ccc.plm.permission.READPROVIDER";
        public static final String READ_BRBSETTINGS = "com.motorola.ccc.devicemanagement.READ_BRBSETTINGS";
        public static final String WRITE_BRBSETTINGS = "com.motorola.ccc.devicemanagement.WRITE_BRBSETTINGS";
    }
}
