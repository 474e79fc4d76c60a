package com.motorola.blur.service.blur.pollingmanager.client;

/**
 * Client side of the PollingManager service. Each call returns the service's code (0 = ok) or -7
 * when the remote call failed.
 */
public interface IPollingManagerClient {

    public int registerApp(String appName, String appSecret, String cbAction,
            String[] cbCategories, long pollStartTime, int pollInterval, int pollToleranceLower,
            int pollToleranceUpper, boolean repeating);

    public int modifyApp(String appName, String appSecret, long pollStartTime,
            int pollInterval, int pollToleranceLower, int pollToleranceUpper, boolean repeating);

    public int unregisterApp(String appName, String appSecret);

    public int suspend();

    public int resume();

    public int close();
}
