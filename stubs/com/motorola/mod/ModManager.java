// Stand-in for the Motorola mod platform class com.motorola.mod.ModManager: reports the mod services' status (1 = not available unless a test sets another).
package com.motorola.mod;

import android.content.Context;

public class ModManager {
    private static volatile int sModServicesStatus = 1;

    /**
     * @return 0 or 2 when the mod services are available; 1, 3, 4 or 5 when not
     */
    public static int isModServicesAvailable(Context context) {
        return sModServicesStatus;
    }

    public static void setModServicesStatus(int status) {
        sModServicesStatus = status;
    }
}
