/*
 * Fills one JSONObject from Build, TelephonyManager, system properties and the Motorola settings
 * provider, using the app-wide context. Missing values become empty strings or placeholder
 * markers. Permission failures are logged and skipped rather than stopping the build.
 */
package com.motorola.blur.service.blur;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.motorola.android.provider.MotorolaSettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.devicemanagement.DeviceAdminApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device description sent to the cloud at provisioning and login.
 */
public class DeviceInfo {
    private static final String LOG_TAG = "DeviceInfo";

    /**
     * @param full true adds the build and identity fields sent when the device is created
     * @return always holds hwType, region, carrier, channelID, imei, mcc and mnc
     */
    public static JSONObject getDeviceInfoJsonObj(boolean full) {
        // Uses the app-wide context, so callers pass only the flag.
        Context context = DeviceAdminApplication.getGlobalContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject devInfo = new JSONObject();
        try {
            devInfo.put("hwType", Build.MODEL);
            devInfo.put("region", BSUtils.getISOCountryCode(context));
            devInfo.put("carrier", BSUtils.getSystemStringProperty("ro.carrier"));
            String channelId = null;
            // The channel id is read only on Moto devices; on other devices, or when the setting
            // is absent, it is sent as "".
            if (CCEUtils.isMotoDevice(context)) {
                channelId = MotorolaSettings.Global.getString(context.getContentResolver(), "channel_id");
            }
            devInfo.put("channelID", channelId == null ? "" : channelId);

            // The network operator is MCC (3 digits) followed by MNC.
            String operator = tm.getNetworkOperator();
            // Both MCC and MNC need at least four characters. Example: "310260" gives mcc "310"
            // and mnc "260". A three-character or empty operator gives both placeholder markers.
            boolean hasOperator = operator != null && operator.length() > 3;
            devInfo.put("mcc", hasOperator ? operator.substring(0, 3) : "MCC_NOT_AVAILABLE");
            devInfo.put("mnc", hasOperator ? operator.substring(3) : "MNC_NOT_AVAILABLE");

            String imei = null;
            // getImei throws SecurityException when the app lacks phone-state privileges; the key
            // is then sent as "".
            try {
                imei = tm.getImei();
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "no access to the imei: " + e);
            }
            devInfo.put("imei", imei == null ? "" : imei);

            if (full) {
                devInfo.put("model", Build.MODEL);
                devInfo.put("manufacturer", Build.MANUFACTURER);
                devInfo.put("osVersion", Build.VERSION.RELEASE);
                devInfo.put("buildId", Build.DISPLAY);
                devInfo.put("fingerprint", BSUtils.getFingerPrint());
                devInfo.put("blurVersion", BSUtils.getBlurVersion());
                devInfo.put("language", BSUtils.composeLangString());
                // These three calls share one try block, so if getSerial throws, phoneNumber and
                // imsi are skipped as well. A null line number or subscriber id leaves its key
                // out, because put with null removes the key.
                try {
                    devInfo.put("serialNumber", Build.getSerial());
                    devInfo.put("phoneNumber", tm.getLine1Number());
                    devInfo.put("imsi", tm.getSubscriberId());
                } catch (SecurityException e) {
                    Log.w(LOG_TAG, "no access to the phone identities: " + e);
                }
            }
        } catch (JSONException e) {
            // Returns whatever keys were added before the failure instead of null.
            Log.e(LOG_TAG, "failed to build the device info: " + e);
        }
        return devInfo;
    }
}
