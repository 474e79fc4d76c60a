package com.motorola.host;

import com.motorola.blur.service.blur.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: boots the app on a Moto device against the cloud stand-in and prints what it stored. */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AndroidHost {

    @Test
    public void start() throws Exception {
        boot();
        System.out.println("device id: " + setting(Configuration.MMAPI_DEVICE_ID));
        System.out.println("session token: " + setting(Configuration.MMAPI_SESSION_TOKEN));
        System.out.println("session expiration: " + setting(Configuration.MMAPI_SESSION_EXPIRATION));
        String session = setting(Configuration.MMAPI_SESSION_TOKEN);
        endProcess();
        twoDaysPass();
        boot();
        // The second boot() may return at once, because sent() still finds the first boot's login
        // broadcast. This wait, up to 20 s with its result ignored, holds the print until the
        // stored token differs from the first one.
        waitFor(() -> !session.equals(setting(Configuration.MMAPI_SESSION_TOKEN)));
        System.out.println("second boot two days later, device id: " + setting(Configuration.MMAPI_DEVICE_ID)
                + ", session token: " + setting(Configuration.MMAPI_SESSION_TOKEN));
    }
}
