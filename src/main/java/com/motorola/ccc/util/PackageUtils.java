/*
 * Switches an app component on or off through the package manager, passing DONT_KILL_APP so the
 * running process is not stopped.
 */
package com.motorola.ccc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Package manager helpers.
 */
public final class PackageUtils {
    private static final String TAG = "PackageUtils";

    private PackageUtils() {
    }

    /** Enables or disables a component without killing the app; failures are logged. */
    public static void setComponentEnabled(Context context, ComponentName component, boolean enabled) {
        // Any exception is logged and swallowed, so callers get no signal that the change failed.
        try {
            context.getPackageManager().setComponentEnabledSetting(component,
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.e(TAG, "setComponentEnabled " + component + " " + enabled + " failed", e);
        }
    }
}
