/*
 * Builds a plain-text diagnostic report of device-management state and broadcasts it back within
 * the app. On ACTION_REPORT_STATUS, onHandleIntent asks SharedSettingsReceiver for the values of
 * the config keys in getDescConfigMap. getDescValueMap relabels those values by description, and
 * formStatusMap adds values read directly on the device. formStatusString then masks or drops
 * sensitive entries and lays the rest out in getDescOrder's order. reportStatus sends the text as
 * the "status" extra of ACTION_STATUS_REPORT, which StatusActivity displays; each request builds
 * fresh maps, so nothing is kept between requests.
 */
package com.motorola.ccc.devicemanagement.vitalStats;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.android.provider.MotorolaSettings;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.SharedSettingsReceiver;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.devicemanagement.DeviceProvisionSetupReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MotherVitalStatsService extends IntentService {

    private static final String LOG_TAG = "VitalStatsService";
    
    private static final String MASK = "*******";

    /**
     * Incoming action that triggers a report; onHandleIntent only logs any other action.
     */
    public static final String ACTION_REPORT_STATUS = "com.motorola.ccc.notification.report.status";
    
    /**
     * Outgoing action carrying the finished report in the "status" extra.
     */
    public static final String ACTION_STATUS_REPORT = "com.motorola.ccc.notification.status";

    /**
     * Each DESC_ constant is both the printed label and the map key for its value; getDescOrder
     * decides which labels appear and where.
     */
    private static final String DESC_BLUR_VERSION = "Blur Version: ";
    private static final String DESC_MASTER_CLOUD= "Master Cloud: ";
    private static final String DESC_DEVICE_ID = "Device Id: ";
    private static final String DESC_SERIAL_NUMBER = "Serial number: ";
    private static final String DESC_BUILD_FINGERPRINT = "Build Finger Print: ";
    private static final String DESC_LOGIN_TIME = "Last Login Time: ";
    private static final String DESC_CREATION_TIME = "Creation Time: ";
    private static final String DESC_TOS_ACCEPTED = "TOS accepted: ";
    private static final String DESC_DM_APP_VERSION = "Device Management App Version: ";
    private static final String DESC_GCM_ENABLED = "GCM enabled: ";
    private static final String DESC_GCM_SENDER_ID = "GCM sender id: ";
    private static final String DESC_GCM_REG_ID= "GCM reg id: ";
    private static final String DESC_NOTIF_MECH= "Notification mechanism: current value: ";
    private static final String DESC_EXT_OPTIN_ENABLED = "External Marketing Optin enabled: ";
    private static final String DESC_OPTIN_DEFAULT = "Marketing Optin default value: ";
    private static final String DESC_CARRIER_FACTORY = "ro.carrier-factory: ";
    private static final String DESC_CARRIER_OTA = "ro.carrier-ota: ";
    private static final String DESC_CHANNEL_ID = "Channel Id: ";
    private static final String DESC_CHANNEL_ID_ENABLED = "Channel Id enabled: ";
    
    public MotherVitalStatsService() {
        super("MotherVitalStatsService");
    }

    /**
     * Runs on the IntentService worker thread, so the settings request and package lookups stay
     * off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.e(LOG_TAG, "invalid intent");
            return;
        }

        String action = intent.getAction();

        if (ACTION_REPORT_STATUS.equals(action)) {
            Context context = this.getApplicationContext();

            /** Send config keys to get their values retrieved back */
            ArrayList<String> configList = new ArrayList<String>(getDescConfigMap().values());
            // The response is keyed by config key, not by description; getDescValueMap translates
            // it back.
            HashMap<String, String> response = SharedSettingsReceiver.sendSettingsList(context,
                configList, null, true);

            /** Create settings map to show */
            HashMap<String, String> valueMap = getDescValueMap(response);
    
            /** Repackage settings map */
            HashMap<String, String> statusMap = formStatusMap(context, valueMap);

            /** Format settings map to a string */
            String status = formStatusString(statusMap);

            reportStatus(context, status);
        } else {
            Log.e(LOG_TAG, "Unknown action");
        }
    }
    
    /**
     * Values read on the device go in first, and the shared-settings values are merged in last.
     * The two key sets are disjoint, so putAll only adds entries. The channel id is added only on
     * Moto devices, so on other devices its line never appears.
     */
    private HashMap<String, String> formStatusMap(Context context, HashMap<String, String> resultMap) {
        HashMap<String, String> statusMap = new HashMap<String, String>();
        statusMap.put(DESC_BLUR_VERSION, BSUtils.getBlurVersion());
        statusMap.put(DESC_SERIAL_NUMBER, Build.SERIAL);
        if (CCEUtils.isMotoDevice(context)) {
            statusMap.put(DESC_CHANNEL_ID, getChannelId(context));
        }
        statusMap.put(DESC_TOS_ACCEPTED, String.valueOf(DeviceProvisionSetupReceiver
        .isTOSAccepted(context)));
        // The "ro.carrier" system property is shown under the ro.carrier-ota label.
        statusMap.put(DESC_CARRIER_OTA, BSUtils
            .getSystemStringProperty("ro.carrier"));
        statusMap.put(DESC_BUILD_FINGERPRINT, BSUtils.getFingerPrint());
        statusMap.put(DESC_DM_APP_VERSION, getDMAppVersion(context));
        // A missing time setting defaults to "", which convertEpochToDate turns into a blank value
        // instead of failing.
        statusMap.put(DESC_CREATION_TIME, convertEpochToDate(CCESettings.getValue(context, Configuration.CREATION_TIME.dbName(), "")));
        statusMap.put(DESC_LOGIN_TIME, convertEpochToDate(CCESettings.getValue(context, Configuration.PROVISION_TIME.dbName(), "")));
        statusMap.putAll(resultMap);
        return statusMap;
    }
    
    /**
     * Changes the passed map in place before rendering it.
     */
    private String formStatusString(HashMap<String, String> statusMap) {
        /** Mask GCM ids when enabled, drop them otherwise */
        if ("1".equals(statusMap.get(DESC_GCM_ENABLED))) {
            statusMap.put(DESC_GCM_ENABLED, "true");
            statusMap.put(DESC_GCM_SENDER_ID, obfuscate(statusMap.get(DESC_GCM_SENDER_ID)));
            statusMap.put(DESC_GCM_REG_ID, obfuscate(statusMap.get(DESC_GCM_REG_ID)));
        } else {
            statusMap.put(DESC_GCM_ENABLED, "false");
            statusMap.remove(DESC_GCM_SENDER_ID);
            statusMap.remove(DESC_GCM_REG_ID);
        }
        // The channel id line is kept only when the enabled setting is the exact string "true";
        // any other value, including null, drops it.
        if (!"true".equals(statusMap.get(DESC_CHANNEL_ID_ENABLED))) {
            statusMap.remove(DESC_CHANNEL_ID);
        }

        /** Format string per order */
        StringBuilder ret = new StringBuilder();
        for (String key : getDescOrder()) {
            // Separator entries are always appended, so a blank line appears between groups even
            // when a group has no entries. Other keys are written only when present. A key present
            // with a null value prints as, for example, "Device Id: null".
            if ("\n".equals(key)) {
                ret.append(key);
            } else if (statusMap.containsKey(key)) {
                ret.append(key + statusMap.get(key) + "\n");
            }
        }

        return ret.toString();
    }
    
    private String getChannelId(Context context) {
        return MotorolaSettings.Global.getString(context.getContentResolver(),
            "channel_id");
    }

    /** Retrieve from initial map to create description value map */
    private HashMap<String, String> getDescValueMap(HashMap<String, String> response) {
        // Every description key is put even when the response lacks its config key, so a missing
        // setting becomes a null value, not an absent key.
        HashMap<String, String> descValueMap = new HashMap<String, String>();
        HashMap<String, String> descConfigMap = new HashMap<String, String>(getDescConfigMap());
        for (Map.Entry<String, String> descConf : descConfigMap.entrySet()) {
            descValueMap.put(descConf.getKey(), response.get(descConf.getValue()));
        }
        return descValueMap;
    }
    
    /** Description to config keys for values to be shown. */
    private HashMap<String, String> getDescConfigMap() {
        // The values are the config keys requested from shared settings, and the keys become the
        // report labels.
        HashMap<String, String> descConfigMap = new HashMap<String, String>();
        descConfigMap.put(DESC_MASTER_CLOUD, Configuration.MMAPI_URL.dbName());
        descConfigMap.put(DESC_DEVICE_ID, Configuration.MMAPI_DEVICE_ID.dbName());
        descConfigMap.put(DESC_GCM_ENABLED, Configuration.C2DM_ENABLED.dbName());
        descConfigMap.put(DESC_GCM_SENDER_ID, Configuration.C2DM_SENDER.dbName());
        descConfigMap.put(DESC_GCM_REG_ID, Configuration.C2DM_REG_ID.dbName());
        descConfigMap.put(DESC_NOTIF_MECH, Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
        descConfigMap.put(DESC_EXT_OPTIN_ENABLED, Configuration.EMAIL_MARKETING_OPTIN_VIA_SETUP_ENABLED.dbName());
        descConfigMap.put(DESC_OPTIN_DEFAULT, Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName());
        descConfigMap.put(DESC_CARRIER_FACTORY, Configuration.MMAPI_CHANNEL_ID.dbName());
        descConfigMap.put(DESC_CHANNEL_ID_ENABLED, Configuration.MMAPI_CHANNEL_ID_ENABLED.dbName());
        return descConfigMap;
    }
    
    /** Ensures order for config map and is used in forming final string.
     * In case order is changed or addition/deletion occurs, then the changes
     * are to be done here
     */
    private ArrayList<String> getDescOrder() {
        // This list is the only place a label becomes visible: a key added to a map but not listed
        // here is never printed.
        ArrayList<String> descOrder = new ArrayList<String>();
        descOrder.add(DESC_BLUR_VERSION);
        descOrder.add(DESC_MASTER_CLOUD);
        descOrder.add("\n");
        descOrder.add(DESC_DEVICE_ID);
        descOrder.add("\n");
        descOrder.add(DESC_CREATION_TIME);
        descOrder.add(DESC_LOGIN_TIME);
        descOrder.add("\n");
        descOrder.add(DESC_SERIAL_NUMBER);
        descOrder.add(DESC_BUILD_FINGERPRINT);
        descOrder.add(DESC_TOS_ACCEPTED);
        descOrder.add(DESC_DM_APP_VERSION);
        descOrder.add("\n");
        descOrder.add(DESC_GCM_ENABLED);
        descOrder.add(DESC_GCM_SENDER_ID);
        descOrder.add(DESC_GCM_REG_ID);
        descOrder.add(DESC_NOTIF_MECH);
        descOrder.add("\n");
        descOrder.add(DESC_OPTIN_DEFAULT);
        descOrder.add(DESC_EXT_OPTIN_ENABLED);
        descOrder.add("\n");
        descOrder.add(DESC_CARRIER_OTA);
        descOrder.add(DESC_CARRIER_FACTORY);
        descOrder.add("\n");
        descOrder.add(DESC_CHANNEL_ID_ENABLED);
        descOrder.add(DESC_CHANNEL_ID);
        return descOrder;
    }
    
    /**
     * Returns "" if the package lookup throws; versionName itself may still be null.
     */
    private String getDMAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String version = "";
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception occurred when getting DM version");
        }
        return version;
    }

    /**
     * Hides the end of a non-empty string. With seven or more characters, the last seven become
     * the mask: "abcdefghij" becomes "abc*******", and a seven-character id becomes all asterisks.
     * Shorter strings lose only their last character, so "abcd" becomes "abc*". Null and empty
     * strings pass through unchanged.
     */
    private String obfuscate(String str){
        if(!TextUtils.isEmpty(str)){
            int len = str.length();
            if(len < MASK.length()){
                str = str.substring(0, len-1) + MASK.substring(0,1);
            }else{
                str = str.substring(0, str.length()-MASK.length()) + MASK;
            }
        }
        return str;
    }
    
    private void reportStatus(Context context, String status) {
        Intent intent = new Intent(MotherVitalStatsService.ACTION_STATUS_REPORT);
        intent.putExtra("status", status);
        // Limiting the broadcast to this package keeps the report within the app.
        intent.setPackage(getPackageName());
        // Non-Moto devices get a local broadcast and all others a regular one, both sent through
        // BSUtils.
        if (CCEUtils.isNonMotoDevice(context)) {
            BSUtils.sendLocalBroadcast(context, intent);
        } else {
            BSUtils.sendBroadcast(context, intent);
        }
    }
    
    /**
     * Parses milliseconds since the epoch and formats them with Date.toString in the default time
     * zone. An empty, null or non-numeric input raises NumberFormatException and yields "", so
     * unset times show as blank.
     */
    private String convertEpochToDate(String epochTime) {
        String time = "";
        try{
            long longEpochTime = Long.parseLong(epochTime);
            Date date = new Date(longEpochTime);
            time = date.toString();
        }catch(NumberFormatException nfe){
            Log.e(LOG_TAG, "NumberFormatException when converting epoch time: " + nfe);
        }
        return time;
    }
}
