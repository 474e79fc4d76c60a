package com.motorola.blur.service.blur.deviceprovisioning;

/**
 * Device provisioning with the cloud: obtaining a device id (create) and a device session (login).
 */
public interface IDeviceProvisioning {

    public static enum request_type {
        create_device,
        update_device
    };

    public String getDeviceId();

    public String getSessionToken();

    public String getSessionExpiration();

    public void provisionDevice(String appId, String appSecret);

    public void login(String deviceId, String sessionToken, String settingsVersion, String appId, String appSecret);

    public boolean isDeviceProvisioned();

    public void createDeviceIdOrLogin(request_type type);
}
