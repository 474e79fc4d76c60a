/*
 * Holds permission name strings in a nested permission class, shaped like Android's generated
 * Manifest.permission so callers write Manifest.permission.NAME. The class has no behaviour; each
 * value must match exactly the name under which the permission is declared or requested.
 */
package com.motorola.ccc.sso.app;

public final class Manifest {
    /**
     * BLUR specific permissions
     */
    public static final class permission {
        public final static String PASSWORD_PROTECTION="com.motorola.blur.permission.PASSWORD_PROTECTION";
        public final static String ACCESS_POLICY_MANAGER="com.motorola.blur.permission.ACCESS_POLICY_MANAGER";
        public final static String ACCESS_POLICY_MANAGER_ADVANCED="com.motorola.blur.permission.ACCESS_POLICY_MANAGER_ADVANCED";
        public final static String READ_BRBSETTINGS="com.motorola.ccc.devicemanagement.READ_BRBSETTINGS";
        public final static String WRITE_BRBSETTINGS="com.motorola.ccc.devicemanagement.WRITE_BRBSETTINGS";
        public final static String INTERACT_BLUR_SERVICE="com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
        public final static String READPROVIDER="com.motorola.ccc.plm.permission.READPROVIDER";
    }
}
