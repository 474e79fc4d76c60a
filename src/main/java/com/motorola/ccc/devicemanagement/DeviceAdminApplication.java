package com.motorola.ccc.devicemanagement;

import android.app.Application;
import android.content.Context;

import com.motorola.ccc.devicemanagement.locate.Locate;

/**
 * The application; gives context-free helpers the application context.
 */
public class DeviceAdminApplication extends Application {
    private static Context sContext = null;

    /**
     * Set when the application is attached, before its content providers and other components
     * are created.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sContext = this;
    }

    /** The location reporter serves its broadcast from the start. */
    @Override
    public void onCreate() {
        super.onCreate();
        Locate.init(this);
    }

    public static Context getGlobalContext() {
        return sContext;
    }
}
