/*
 * Provisions this device with a remote device-provisioning web service and keeps its login session
 * alive, reacting to broadcast intents. onReceive routes each action to createDeviceIdOrLogin,
 * which gates the request through isRequestAllowed, marks it outstanding and asks Nonce for a
 * nonce. continueWithNonce then stores the nonce and signature, and continueCreateDeviceIdOrLogin
 * builds a create or login JSON payload that MMApiWebService sends. The reply comes back through
 * handleResponse, which stores the credentials and settings, schedules the session-expiry alarm or
 * job and broadcasts the outcome. Server errors go through handleDMError and MMApiBackOffService,
 * whose "trynow" intent replays the request type saved in mBackOffReqType.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.motorola.android.provider.MotorolaSettings;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.blur.service.blur.JobSchedulerService;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.dp.exception.DPException;

import java.security.SecureRandom;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one instance registers itself as the receiver for its own actions and is also passed as the
 * web-service callback, so both incoming intents and server replies arrive at this object.
 */
final public class MMApiProvisionService
        extends BroadcastReceiver
        implements IDeviceProvisioning, MMApiWebService.WSRequestCallback
      {

    public static final String LOG_TAG = "MMApiProvisionService";
    public static final String UPDATE_DEVICE_INFO = "com.motorola.blur.service.update.device.info";
    public static final String CCE_CONFIG_UPDATED_ACTION =
            "com.motorola.blur.service.mother.mmapi.config.updated";
    /**
     * Set once by getInstance and never cleared, so shutdown does not allow a fresh instance to be
     * built.
     */
    private static MMApiProvisionService instance_ = null;
    /**
     * Extra key of the CCE_PROVISION_DEVICE_RESPONSE broadcast, holding the name of an Error
     * value.
     */
    private static final String KEY_ERROR =
            "com.motorola.blur.service.blur.deviceprovisioning.error";
    public static final String MMAPI_SESSION_EXPIRED_ACTION =
            "com.motorola.blur.service.mmapi.session.expired";
    public static final String MMAPI_SUCCESSFUL_LOGIN_ACTION =
            "com.motorola.blur.service.mmapi.succesful.login";
    public static final String MMAPI_FORCED_LOGIN_ACTION =
            "com.motorola.blur.service.mmapi.force.login";
    /**
     * Extra read by onReceive for forced logins; only the invalid_session value counts toward
     * mMaxForcedLoginCnt.
     */
    public static final String MMAPI_FORCED_LOGIN_REASON = "KEY_REQUEST_REASON";
    public static final String MMAPI_FORCED_LOGIN_REASON_SESSION_INVALID = "invalid_session";
    public static final String MMAPI_FORCED_LOGIN_REASON_C2DM = "c2dm";

    /**
     * Config key holding "true" or "false": isRequestRequired sets it to "true" and handleResponse
     * resets it to "false" at the start of every reply.
     */
    private static final String PROVISION_FLAG = "provision.flag";
    /**
     * handleResponse writes the provision time under this key, but isLoginRequired reads
     * Configuration.PROVISION_TIME.dbName(), which the two credential writers fill.
     */
    private static final String PROVISION_TIME = "blur.service.mother.provisionTime";
    /**
     * The three session intervals are in seconds; handleResponse clamps the server value into
     * [1800, 604800], and falls back to 86400 when the value does not parse.
     */
    private static final int DEFAULT_SESSION_EXPIRATION_INTERVAL = (60 * 60 * 24);    // 24 hours
    private static final int MIN_SESSION_EXPIRATION_INTERVAL = (60 * 30); // 30mins
    private static final int MAX_SESSION_EXPIRATION_INTERVAL = (60 * 60 * 24 * 7); // 1 Week

    /**
     * Back-off name for server replies; handleDMError reports false under it for retryable server
     * errors, and onReceive replays mBackOffReqType when a trynow intent names it.
     */
    private static final String BACKOFF_RESPONSE_APP_NAME = "MMApiProvisionServiceResponse";
    private static final String BACKOFF_REQUEST_APP_NAME = "MMApiProvisionServiceRequest";
    /**
     * Back-off name used to throttle forced logins once mNumOfForcedLogins exceeds
     * mMaxForcedLoginCnt; session expiry reports true under it again.
     */
    private static final String LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME =
            "MMApiProvisionServiceLimitLoginReqs";
    // 30 mins
    private static final int MAX_RETRY_AFTER_SECS = 30 * 60;

    private static final String KEY = "key";
    private static final String VALUE = "value";

    private IPlatform mEnv;
    private MMApiWebService mMMApiWS;
    private PendingIntent mPendingIntent;
    private IPlatform.Configurations mConfig;
    private IPlatform.Logger mLog;
    private IPlatform.Network mNetwork;
    /**
     * True while a re-provisioning started by an invalid-credentials login error is in flight; it
     * lets a create request pass isRequestAllowed even though an ID exists, and makes
     * notifyProvisioningDone swallow one broadcast.
     */
    private boolean provisioningReqOnLoginError = false;  
    /**
     * Request type saved by createDeviceIdOrLogin so that continueWithNonce can resume the same
     * request after the nonce arrives.
     */
    private IDeviceProvisioning.request_type mReqType;
    private String mDeviceId;
    /**
     * Device ID, session token and the raw, unclamped expiration string from the last valid reply,
     * returned by the getters; they are not loaded from storage, so they stay null until a reply
     * arrives.
     */
    private String mSessionToken;
    private String mSettingsVersion;
    private String mSessionExpiration;
    private String mAppId;
    private String mAppSecret;
    /**
     * Filled by continueWithNonce and copied into every payload; while the nonce is empty,
     * continueCreateDeviceIdOrLogin drops the request.
     */
    private String mNonce = "";
    private String mSignature = "";
    /**
     * Duplicate-request guard: set in createDeviceIdOrLogin before the nonce fetch and cleared by
     * handleResponse or by a null payload; while true, isRequestAllowed refuses every request.
     */
    private boolean mOutstandingReq = false;
    /**
     * Makes isLoginRequired return true no matter what the stored session says;
     * continueCreateDeviceIdOrLogin clears it only when it actually sends a login.
     */
    private boolean mForceLogin;
    private MMApiBackOffService mBackOffService;
    /**
     * Limit on invalid-session forced logins; 0, which is also used when the config value is
     * missing or does not parse, turns the limit off.
     */
    private int mMaxForcedLoginCnt;
    /**
     * Counts invalid-session forced logins; only a session-expired intent resets it, not a
     * successful login.
     */
    private int mNumOfForcedLogins;
    /**
     * Request type to replay when the back-off service sends its trynow intent; handleDMError or
     * the forced-login limit sets it.
     */
    private IDeviceProvisioning.request_type mBackOffReqType;
    private IPlatform.DeviceInfo mDevInfo;
    /**
     * SharedPreferences keys, in the file named ModsUtil.LOG_TAG, that hold the mod sets saved at
     * the last successful login.
     */
    private static final String PREF_ONLINE_MOD_SET_AT_LAST_LOGIN = "online_mod_set_at_last_login";
    private static final String PREF_MOD_SET_AT_LAST_LOGIN = "mod_set_at_last_login";

    /**
     * Filled by getModSet while a payload is built, then saved and cleared by persistModsInfo
     * after a successful login, so the two steps share state across the request round trip.
     */
    private static Set<ModsUtil.ModInfo> currentOnlineModSet;
    private static Set<ModsUtil.ModInfo> modSetFromModDb;
    /**
     * Below this API level an AlarmManager PendingIntent signals session expiry; from it on,
     * JobSchedulerService does.
     */
    private static final int SDK_INTRODUCED_JOBSCHEDULER = Build.VERSION_CODES.LOLLIPOP;

    // Device provisioning errors
    private static enum Error {
        /**
         * The constant's name is sent in the KEY_ERROR extra: ERROR_OK after a valid reply,
         * ERROR_ALREADY when a create request finds an existing ID, ERROR_FAIL on transport
         * failure, invalid data or an unhandled server error.
         */
        ERROR_OK,
        ERROR_NET,
        ERROR_ALREADY,
        ERROR_FAIL
    };

    /**
     * Reads the app ID and secret once, so later config changes to them take effect only in a new
     * process; it then loads the forced-login limit and registers for its intents.
     */
    private MMApiProvisionService(IPlatform env, MMApiWebService ws){
        mEnv = env;
        mMMApiWS = ws;

        mConfig = mEnv.getConfiguration();
        mLog = mEnv.getLogger();
        mNetwork = mEnv.getNetwork();

        mAppId = mConfig.getCCEAppId();
        mAppSecret = mConfig.getCCEAppSecret();

        String permission = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

        // Before JobScheduler the session expiration is signalled through an alarm
        if (Build.VERSION.SDK_INT < SDK_INTRODUCED_JOBSCHEDULER) {
            // Created only on older platforms; every use of mPendingIntent sits behind the same
            // SDK check, so on newer devices it stays null without harm.
            mPendingIntent = PendingIntent.getBroadcast(mEnv.getContext(), 0, new Intent(MMAPI_SESSION_EXPIRED_ACTION), 0);
        }
        mBackOffService = MMApiBackOffService.getInstance(env);

        try {
            // A missing value reaches parseInt as null, which throws NumberFormatException, so an
            // absent setting also lands on 0 (no limit).
            mMaxForcedLoginCnt = Integer.parseInt(mConfig.getConfigValue(Configuration.MMAPI_MAX_LOGIN_ATTEMPTS.dbName()));
            mLog.d(LOG_TAG, "Configuring max forced login attempts to " + mMaxForcedLoginCnt);
        } catch (NumberFormatException e) {
            mLog.e(LOG_TAG, "Error parsing MMAPI_MAX_LOGIN_ATTEMPTS .. ");
            mMaxForcedLoginCnt = 0;
        }

        // Covers session expiry, forced login, provision, continue-provision, back-off trynow and
        // device-info update; onReceive also has a branch for CCE_PROVISION_ACCESSORIES, which
        // only logs.
        IntentFilter filter = new IntentFilter(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION);
        filter.addAction(MMApiProvisionService.MMAPI_FORCED_LOGIN_ACTION);
        filter.addAction("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE");
        filter.addAction("com.motorola.blur.service.blur.Actions.CCE_CONTINUE_PROVISION_DEVICE");
        filter.addAction("com.motorola.blur.service.mmapi.trynow");
        filter.addAction(UPDATE_DEVICE_INFO);

        // Registered with the blur-service permission, so only senders holding that permission can
        // deliver these actions.
        BSUtils.registerReceiver(env.getContext(), this, filter, permission, null);
        mLog.registerTag(LOG_TAG);
        mLog.d(LOG_TAG, "MMApiProvisionService created...");
    }

    /**
     * Double-checked locking on the class; env and ws from any call after the first are ignored.
     */
    static public MMApiProvisionService getInstance(IPlatform env, MMApiWebService ws) {
        if (instance_ == null) {
            synchronized(MMApiProvisionService.class) {
                if (instance_ == null) {
                    instance_ = new MMApiProvisionService(env, ws);
                }
            }
        }
        return instance_;
    }

    /**
     * Unregisters the receiver only; the instance stays in instance_ and any alarm or job already
     * scheduled stays in place.
     */
    public void shutdown(){
        mLog.d(LOG_TAG, "Shutting down ...");
        BSUtils.unregisterReceiver(mEnv.getContext(), this);
    }

    private boolean _hasPendingReq(){
        return mOutstandingReq;
    }

    /**
     * Non-Moto path of handleResponse: writes the credentials, the current wall-clock time as
     * provision time and the identifiers read from devInfo into the local SharedPreferences.
     * isLoginRequired later reads the provision time and the expiration seconds back to decide
     * whether a login is due. It always returns true.
     */
    private boolean _setMMApiCredInfo(String deviceID,
                                      String sToken,
                                      String sExpiration){
        mLog.d(LOG_TAG, "_setMMApiCredInfo: storing credential info");
        mLog.i(LOG_TAG, "_setMMApiCredInfo: deviceId = " + deviceID);
        SharedPreferences prefs = mEnv.getSharedPreferences();
        IPlatform.DeviceInfo devInfo = mEnv.getDeviceInfo();

        // Locks the shared preferences object so that other code locking the same object does not
        // interleave its edits with this batch.
        synchronized(prefs){
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), deviceID);
            edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), sToken);
            edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), sExpiration);
            edit.putString(Configuration.PROVISION_TIME.dbName(), Long.toString(System.currentTimeMillis()));
            edit.putString(Configuration.MMAPI_PHONE_NUM.dbName(), devInfo.getPhoneNumber());
            edit.putString(Configuration.MMAPI_SERIAL_NUM.dbName(), devInfo.getSerialNumber());

            edit.putString(Configuration.MMAPI_IMSI.dbName(), devInfo.getIMSI());
            edit.putString(Configuration.MMAPI_IMEI.dbName(), devInfo.getIMEI());

            // Multi-SIM devices also store the second slot (index 1) number, IMSI and IMEI;
            // CDMA-only devices store the MEID instead; other devices store only the primary
            // values.
            if(BSUtils.isMultiSimDevice()) {
                edit.putString(Configuration.MMAPI_PHONE_NUM2.dbName(), devInfo.getPhoneNumber(1));
                edit.putString(Configuration.MMAPI_IMSI2.dbName(), devInfo.getIMSI(1));
                edit.putString(Configuration.MMAPI_IMEI2.dbName(), devInfo.getIMEI(1));
            } else if (BSUtils.isCDMAOnlyDevice(mEnv.getContext())) {
                edit.putString(Configuration.MMAPI_MEID.dbName(), devInfo.getMEID());
            }
            // apply commits in memory at once and writes to disk in the background, so readers in
            // this process see the values right away.
            edit.apply();
        }
        return true;
    }

    /**
     * Moto path of handleResponse: stores the same credential and identifier set as
     * _setMMApiCredInfo, but in CCESettings and one key at a time. Because it writes
     * MMAPI_DEVICE_ID, handleResponse checks for a first provisioning before calling it.
     */
    private void setMMApiCredInfoToMainApp(String deviceID,
                                              String sToken,
                                              String sExpiration){
        mLog.d(LOG_TAG, "setMMApiCredInfoToMainApp: storing credential info");
        IPlatform.DeviceInfo devInfo = mEnv.getDeviceInfo();
        mLog.i(LOG_TAG, "setMMApiCredInfoToMainApp: deviceId = " + deviceID);
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_DEVICE_ID.dbName(), deviceID);
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_SESSION_TOKEN.dbName(), sToken);
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_SESSION_EXPIRATION.dbName(), sExpiration);
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_PHONE_NUM.dbName(), devInfo.getPhoneNumber());
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_SERIAL_NUM.dbName(), devInfo.getSerialNumber());
        CCESettings.insertValue(mEnv.getContext(), Configuration.PROVISION_TIME.dbName(), Long.toString(System.currentTimeMillis()));
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_IMSI.dbName(), devInfo.getIMSI());
        CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_IMEI.dbName(), devInfo.getIMEI());

        if (BSUtils.isMultiSimDevice()) {
            CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_PHONE_NUM2.dbName(), devInfo.getPhoneNumber(1));
            CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_IMSI2.dbName(), devInfo.getIMSI(1));
            CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_IMEI2.dbName(), devInfo.getIMEI(1));
        } else if (BSUtils.isCDMAOnlyDevice(mEnv.getContext())) {
            CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_MEID.dbName(), devInfo.getMEID());
        }
    }

    /**
     * Stores the server's settings and tells listeners which setting categories changed. The
     * version and the settings go to CCESettings on Moto devices or to the local preferences
     * otherwise. Each key is mapped to its Configuration category, with unknown keys counting as
     * DEFAULT. Example: {known key of category X, unknown key} marks X and DEFAULT, so only one
     * uncategorized CCE_SETTINGS_UPDATED broadcast goes out. It always returns true.
     */
    private boolean _setMMApiSettings(String settingsVersion,
                                      HashMap<String, String> settings){
        SharedPreferences prefs = mEnv.getSharedPreferences();
        mLog.d(LOG_TAG, "_setMMApiSettings: storing updated settings for settings version: " + settingsVersion);
        boolean useDb = CCEUtils.isMotoDevice(mEnv.getContext());
        synchronized(prefs){
            SharedPreferences.Editor edit = prefs.edit();
            if (settings != null && settings.size() > 0) {
                // Create a map that indicates which category was changed by CCE
                Map<Configuration.Category, Boolean> settingsCatMap = new EnumMap<Configuration.Category, Boolean>(Configuration.Category.class);
                Set<Configuration.Category> keySet = settingsCatMap.keySet();
                for (Configuration.Category category : keySet) {
                    settingsCatMap.put(category, false);
                }

                // Moto devices write straight to CCESettings; on other devices the writes wait in
                // the editor until the apply below.
                if (useDb)
                    CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_SETTINGS_VERSION.dbName(), settingsVersion);
                else
                    edit.putString(Configuration.MMAPI_SETTINGS_VERSION.dbName(), settingsVersion);

                for (Map.Entry<String, String> entry : settings.entrySet()) {
                    mLog.d(LOG_TAG, "storing setting " + entry.getKey() + ":" + entry.getValue());
                    if (useDb) {
                        CCESettings.insertValue(mEnv.getContext(), entry.getKey(), entry.getValue());
                    } else
                    edit.putString(entry.getKey(), entry.getValue());

                    //for each setting determine what category it belongs to and make
                    //an entry in settingsCatMap (indicating that this category of settings were
                    //changed by this update)
                    Configuration configSetting = Configuration.getConfig(entry.getKey());
                    if (configSetting != null) {
                        settingsCatMap.put(configSetting.category(), true);
                    } else {
                        // Unknown settings count as the default category
                        settingsCatMap.put(Configuration.Category.DEFAULT,true);
                    }
                }
                if (!useDb)
                    edit.apply();
                // Let blur service know about change in configuration
                Intent intent = new Intent(CCE_CONFIG_UPDATED_ACTION);
                // Sent once for any non-empty update, before the per-category broadcasts.
                BSUtils.sendBroadcast(mEnv.getContext(), intent);

                //this sets a broadcast intent for default settings and also issues intent(s) for any other category
                // of setting for which the CCE update is being processed
                Boolean defaultCatChanged = settingsCatMap.get(Configuration.Category.DEFAULT);

                // A DEFAULT change sends one broadcast without a category, which stands in for all
                // per-category broadcasts.
                if (defaultCatChanged != null && defaultCatChanged) {
                    mLog.i(LOG_TAG, "_setMMApiSettings Settings for default category have changed .. notifying all apps ");
                    Intent settingsUpdateIntent = new Intent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED");
                    BSUtils.sendBroadcast(mEnv.getContext(), settingsUpdateIntent, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
                } else {
                    // keySet is a live view of the EnumMap, so it holds exactly the categories
                    // recorded in the loop above, all mapped to true, and each gets its own
                    // broadcast tagged with the category name.
                    for (Configuration.Category category : keySet) {
                        if (settingsCatMap.get(category)) {
                            mLog.i(LOG_TAG, "_setMMApiSettings Settings for " + category.name() + " changed .. notifying app");
                            Intent settingsUpdateIntent = new Intent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED");
                            settingsUpdateIntent.addCategory(category.name());
                            BSUtils.sendBroadcast(mEnv.getContext(), settingsUpdateIntent, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
                        }
                    }
                }
            }
            else {
                // With null or empty settings the version is not stored and no broadcast is sent.
                mLog.d(LOG_TAG, "_setMMApiSettings: no settings found");
            }
        }
        return true;
    }

    @Override
    public String getDeviceId(){
        return mDeviceId;
    }

    @Override
    public String getSessionToken(){
        return mSessionToken;
    }

    @Override
    public String getSessionExpiration(){
        return mSessionExpiration;   
    }

    /**
     * Returns the persisted device secret, generating it on first use: 20 random bytes from
     * SHA1PRNG are hex-encoded, cut to at most 20 characters and saved. If generation fails it
     * returns null, and each payload builder then returns null, so the request is abandoned.
     */
    private String getDeviceSecret(){
        String deviceSecret = mConfig.getConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName());
        if (deviceSecret == null) {
            try {
                // Generate device secret
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                byte[] passwordBytes = new byte[20];
                sr.nextBytes(passwordBytes);
                deviceSecret = SRPUtil.tohex(passwordBytes);
                if (deviceSecret.length() > 20) {
                    deviceSecret = deviceSecret.substring(0, 20);
                }
                mConfig.setConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName(), deviceSecret);
            } catch (Exception e) {
                mLog.e(LOG_TAG, "Failed to generate device secret...");
                deviceSecret = null;
            }
        }

        return deviceSecret;
    }

    /**
     * Builds the create-device payload: secret, device info with mods appended, setting filters
     * taken from devInfo plus the extra filter derived from channelID, signature, nonce and
     * certificate. A missing hwType, region, carrier or channelID in devInfo makes getString
     * throw, and the result is then null. The provisionDevice caller treats null as failure.
     */
    synchronized private String getDeviceIDJSON() {
        String result = null;
        String deviceSecret = getDeviceSecret();
        if (deviceSecret == null) {
            mLog.e(LOG_TAG, "Failed to generate device secret for getDeviceIDJSON");
            return null;
        }
        try {
            JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(true);
            JSONObject device = new JSONObject();
            if (devInfo != null) {
                appendModsInfo(devInfo);
                device.put("deviceSecret", deviceSecret);
                device.put("deviceInfo", devInfo);

                JSONObject filter = new JSONObject();
                filter.put("hwType", devInfo.getString("hwType"));
                filter.put("region", devInfo.getString("region"));
                filter.put("carrier", devInfo.getString("carrier"));
                filter.put("extra", BSUtils.getExtraSettingsFilter(mEnv.getContext(), devInfo.getString("channelID")));
                device.put("settingFilters", filter);

                device.put("signature", mSignature);
                device.put("nonce", mNonce);

                // CCE Certificate
                try {
                    // Without a certificate the field is sent as an empty string rather than left
                    // out.
                    device.put("certificate", (new GDCertificate(mEnv.getContext())).getCertificate() );
                } catch ( GDCertificate.GDCException e ) {
                    device.put("certificate", "");
                    mLog.d(LOG_TAG, "certificate not found. So sending empty string instead.");
                }

                result = device.toString();
            } else {
                mLog.e(LOG_TAG, "Failed to create JSON object for getDeviceIDJSON");
            }
        } catch (org.json.JSONException e) {
            mLog.e(LOG_TAG, "Failed to create JSON object for getDeviceIDJSON" + e);
        }

        return result;
    }

    /**
     * Builds the device-info update payload. Unlike the create payload it carries the stored
     * deviceId, sessionToken and settings version, has no mods and no extra filter, and then
     * copies each entry of map onto the top level last, so a map key with the same name replaces a
     * built-in field. map must be non-null.
     */
    private String getUpdateDeviceInfoJSON(HashMap<String, String> map) {
        String result = null;
        String deviceSecret = getDeviceSecret();
        if (deviceSecret == null) {
            mLog.e(LOG_TAG, "Failed to generate device secret for getUpdateDeviceInfoJSON");
            return null;
        }
        try {
            JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(true);
            JSONObject device = new JSONObject();

            // Settings may already have been created with previous values (ie: after signout/in)
            String deviceID = mConfig.getMMApiDeviceID();
            String sessionToken = mConfig.getMMApiSessionToken();
            String settingsVersion = mConfig.getMMApiSettingsVersion();            
            if (devInfo != null) {
                device.put("deviceId", deviceID);
                device.put("deviceSecret", deviceSecret);
                device.put("sessionToken", sessionToken);
                JSONObject config = new JSONObject();
                config.put("version", settingsVersion);
                // The config version is nested as a JSON string inside deviceInfo, not as an
                // object.
                devInfo.put("config", config.toString());
                device.put("deviceInfo", devInfo);

                JSONObject filter = new JSONObject();
                filter.put("hwType", devInfo.getString("hwType"));
                filter.put("region", devInfo.getString("region"));
                filter.put("carrier", devInfo.getString("carrier"));
                device.put("settingFilters", filter);

                device.put("signature", mSignature);
                device.put("nonce", mNonce);

                // CCE Certificate
                try {
                    device.put("certificate", (new GDCertificate(mEnv.getContext())).getCertificate() );
                } catch ( GDCertificate.GDCException e ) {
                    device.put("certificate", "");
                    mLog.d(LOG_TAG, "certificate not found. So sending empty string instead.");
                }

                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    device.put((String) pairs.getKey(), (String) pairs.getValue());
                }

                result = device.toString();
            } else {
                mLog.e(LOG_TAG, "Failed to create JSON object for getUpdateDeviceInfoJSON");
            }
        } catch (org.json.JSONException e) {
            mLog.e(LOG_TAG, "Failed to create JSON object for getUpdateDeviceInfoJSON" + e);
        }

        return result;
    }

    /**
     * Builds the login payload: the create fields plus the stored deviceId, sessionToken and
     * settings version, with device info taken with false instead of true. A null deviceID or
     * settingsVersion is only logged; org.json's put with a null value removes the key, so a null
     * deviceId or sessionToken is simply left out of the payload.
     */
    private String getLoginJSON(String deviceID, String settingsVersion, String sessionToken) {
        String result = null;
        String deviceSecret = getDeviceSecret();
        if (deviceSecret == null) {
            return result;
        }
        if (deviceID == null || settingsVersion == null) {
            mLog.e(LOG_TAG, "getLoginJSON(): deviceID " + " or settingsVersion are not valid");
        }
        try {
            JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(false);
            JSONObject device = new JSONObject();
            if (devInfo != null) {
                appendModsInfo(devInfo);
                device.put("deviceId", deviceID);
                device.put("deviceSecret", deviceSecret);
                device.put("sessionToken", sessionToken);
                JSONObject config = new JSONObject();
                config.put("version", settingsVersion);
                devInfo.put("config", config.toString());
                device.put("deviceInfo", devInfo);

                JSONObject filter = new JSONObject();
                filter.put("hwType", devInfo.getString("hwType"));
                filter.put("region", devInfo.getString("region"));
                filter.put("carrier", devInfo.getString("carrier"));
                filter.put("extra", BSUtils.getExtraSettingsFilter(mEnv.getContext(), devInfo.getString("channelID")));
                device.put("settingFilters", filter);

                device.put("signature", mSignature);
                device.put("nonce", mNonce);

                // CCE Certificate
                try {
                    device.put("certificate", (new GDCertificate(mEnv.getContext())).getCertificate() );
                } catch ( GDCertificate.GDCException e ) {
                    device.put("certificate", "");
                    mLog.d(LOG_TAG, "certificate not found. So sending empty string instead.");
                }

                result = device.toString();
            } else {
                mLog.e(LOG_TAG, "Failed to create JSON object for getLoginRequest");
            }
        } catch (org.json.JSONException e) {
            mLog.e(LOG_TAG, "Failed to create JSON object for getLoginRequest" + e);
        }

        return result;
    }

    /**
     * Adds the mods array only on AMP-compatible devices and only when it is non-empty. Building
     * the array also refreshes the static mod sets that persistModsInfo saves after login.
     */
    private void appendModsInfo(JSONObject devInfo) {
        Context context = mEnv.getContext();
        if(CCEUtils.isAmpCompatibleDevice(context)) {
            try {
                JSONArray modsInfoJSONArray = getModsInfoJSONArray(context);
                if (modsInfoJSONArray != null && modsInfoJSONArray.length() > 0) {
                    devInfo.put("mods", modsInfoJSONArray);
                    mLog.i(LOG_TAG, "Appending mods info");
                }
            } catch (JSONException e) {
                mLog.e(LOG_TAG, "Exception occurred while adding mods info to devInfo json " + e);
            }
        }
    }

    /**
     * Each element is the mod's JSON string, so the array holds strings, not nested objects.
     */
    private JSONArray getModsInfoJSONArray(Context context) {
        JSONArray modsJSONArray = new JSONArray();

        Set<ModsUtil.ModInfo> listOfMods = getModSet(context);

        for (ModsUtil.ModInfo modInfo : listOfMods) {
            modsJSONArray.put(modInfo.toJSONString());
        }

        return modsJSONArray;
    }

    /**
     * Reports the union of newly attached mods, mods still active since the last login and the
     * online mods saved at the last login; the TreeSet removes duplicates using ModInfo's
     * ordering. As a side effect it records the current database and online sets in the static
     * fields, which become the next baseline once persistModsInfo runs after a successful login.
     */
    private Set<ModsUtil.ModInfo> getModSet(Context context) {
        Set<ModsUtil.ModInfo> listOfMods = new TreeSet<ModsUtil.ModInfo>();

        modSetFromModDb = ModsUtil.queryModDB(context);

        Set<ModsUtil.ModInfo> modSetAtLastLogin = ModsUtil.getModSetFromPrefs(context,
                PREF_MOD_SET_AT_LAST_LOGIN);
        Set<ModsUtil.ModInfo> onlineModSetAtLastLogin = ModsUtil.getModSetFromPrefs(context,
                PREF_ONLINE_MOD_SET_AT_LAST_LOGIN);

        currentOnlineModSet = ModsUtil.getCurrentOnlineModSet(context);

        Set<ModsUtil.ModInfo> activeModSet = ModsUtil.getActiveModSet(modSetAtLastLogin, modSetFromModDb);
        Set<ModsUtil.ModInfo> newModSet = ModsUtil.getNewModSet(modSetAtLastLogin, modSetFromModDb);

        listOfMods.addAll(newModSet);
        listOfMods.addAll(activeModSet);
        listOfMods.addAll(onlineModSetAtLastLogin);

        return listOfMods;
    }

    /**
     * mOutstandingReq is normally already true from createDeviceIdOrLogin; it stays true until
     * handleResponse receives this object as the callback.
     */
    private void executeRequest(ProvisionWS.Request req) {
        mOutstandingReq = true;
        mMMApiWS.initiateWebRequest(req, MMApiProvisionService.this);
    }

    /**
     * A null payload clears the outstanding flag, so the failure does not block later triggers.
     */
    @Override
    public void provisionDevice(String appId, String appSecret) {
        String msgPayload = getDeviceIDJSON();
        if (msgPayload == null) {
            mLog.e(LOG_TAG, "provisionDevice() error: request payload is null");
            mOutstandingReq = false;
        } else {
            ProvisionWS.Request request = new ProvisionWS.Request(msgPayload,
                    IDeviceProvisioning.request_type.create_device, appId, appSecret);
            executeRequest(request);
        }
    }

    public void updateDeviceInfo(String appId, String appSecret, HashMap<String, String> map) {
        String msgPayload = getUpdateDeviceInfoJSON(map);
        if (msgPayload == null) {
            mLog.e(LOG_TAG, "updateDeviceInfo() error: request payload is null");
            mOutstandingReq = false;
        } else {
            ProvisionWS.Request request = new ProvisionWS.Request(msgPayload,
                    IDeviceProvisioning.request_type.update_device, appId, appSecret);
            executeRequest(request);
        }
    }

    /**
     * A null settingsVersion is sent as "". The request is typed update_device, which
     * handleDMError relies on to treat invalid credentials as a reason to provision again.
     */
    @Override
    public void login(String deviceID, String sessionToken, String settingsVersion, String appId, String appSecret) {
        String msgPayload = getLoginJSON(deviceID,
                (settingsVersion == null ? "" : settingsVersion),
                sessionToken);
        if (msgPayload == null) {
            mLog.e(LOG_TAG, "login() error: request payload is null");
            mOutstandingReq = false;
        } else {
            ProvisionWS.Request request = new ProvisionWS.Request(msgPayload,
                    IDeviceProvisioning.request_type.update_device, appId, appSecret);
            executeRequest(request);
        }
    }

    /**
     * Processes one server reply. A transport failure or a server-side DP error is handled first
     * and returns early. A valid reply with ID, token and expiration is stored, the expiry is
     * scheduled, settings and channel ID are applied and login success is broadcast. Create
     * requests always end with a provisioning-done broadcast. It returns false only for a
     * transport failure.
     */
    @Override
    public synchronized boolean handleResponse(MMApiWSResponse resp) {
        // Synchronized so that only one response is handled at a time.
        mConfig.setConfigValue(PROVISION_FLAG, "false");
        ProvisionWS.Response response = (ProvisionWS.Response) resp;
        Error error = Error.ERROR_FAIL;

        mLog.d(LOG_TAG, "MMApiProvisionService.handleResponse (" + response.getType() + ") : " + response.isOk() + " (" + response.getError() + ")");

        // Cleared before any branch, so even a failed reply lets the next trigger through
        // isRequestAllowed.
        mOutstandingReq = false;

        if (!response.isOk()) {
            mLog.e(LOG_TAG, "handleResponse(): Error when provisioning device, error code: " + response.getError());
            // Only create requests report ERROR_FAIL here; a failed login ends silently.
            if (response.getType() == IDeviceProvisioning.request_type.create_device) {
                notifyProvisioningDone(Error.ERROR_FAIL);
            }
            // The back-off service gets status true here, unlike the retryable server-error path
            // in handleDMError, which passes false and records mBackOffReqType.
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);
            return false;
        }
        String sError = response.getDPError();
        String channelIDEnabled;

        // Any DP error other than OK, such as invalid credentials or a server error, goes to
        // handleDMError, whose result (always true) is returned.
        if (!sError.equals(DPException.Error.OK.toString())) {
            return handleDMError(response);
        }

        mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);
        mDeviceId = response.getDeviceId();
        String channelId = response.getChannelId();
        mSessionToken = response.getSessionToken();
        mSettingsVersion = response.getSettingsVersion();
        mSessionExpiration = response.getSessionExpiration();

        // All three values are required; otherwise nothing is stored and a create request reports
        // ERROR_FAIL.
        if ( (mDeviceId != null) && (mSessionToken != null) && (mSessionExpiration != null)){
            AlarmManager alarmManager = (AlarmManager)mEnv.getContext().getSystemService(Context.ALARM_SERVICE);

            long sessionExpirationTime;
            try {
                // Seconds from the server. For example "600" is raised to 1800, "1209600" is
                // lowered to 604800, and "abc" falls back to 86400.
                sessionExpirationTime = Long.parseLong(mSessionExpiration);
            } catch (NumberFormatException e) {
                mLog.e(LOG_TAG, "handleResponse(): could not parse session expiration value sent by server : " + mSessionExpiration + " using default value :" + DEFAULT_SESSION_EXPIRATION_INTERVAL);
                sessionExpirationTime = DEFAULT_SESSION_EXPIRATION_INTERVAL;
            }

            // limiting the expiration values to be sane...
            if (sessionExpirationTime > MAX_SESSION_EXPIRATION_INTERVAL ) {
                sessionExpirationTime = MAX_SESSION_EXPIRATION_INTERVAL;
            } else if (sessionExpirationTime < MIN_SESSION_EXPIRATION_INTERVAL) {
                sessionExpirationTime =  MIN_SESSION_EXPIRATION_INTERVAL;
            }

            // The alarm uses elapsed realtime so that wall-clock changes do not move it; for 3600
            // s the alarm or job delay is 3,600,000 ms.
            long time = SystemClock.elapsedRealtime() + (sessionExpirationTime * 1000 );
            if (Build.VERSION.SDK_INT < SDK_INTRODUCED_JOBSCHEDULER) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, mPendingIntent);
            } else {
                JobSchedulerService.schedule(MMAPI_SESSION_EXPIRED_ACTION, mEnv.getContext(), (sessionExpirationTime * 1000));
            }
            long provisionTime = System.currentTimeMillis();
            mConfig.setConfigValue(PROVISION_TIME, String.valueOf(provisionTime));
            mLog.d(LOG_TAG, "handleResponse(): Session Expiration alarm set to expire at: " + new Date(provisionTime + (sessionExpirationTime * 1000 )));

            // On the first provisioning of a Moto device the Channel-ID is copied into
            // the CCE db and, when enabled, written to the system settings.
            boolean firstAttempt = false;

            // A first provisioning means CCESettings has no device ID yet. This must be checked
            // before setMMApiCredInfoToMainApp writes the ID below, or every reply would look like
            // a repeat.
            if (TextUtils.isEmpty(CCESettings.getValue(mEnv.getContext(), Configuration.MMAPI_DEVICE_ID.dbName(), null)) &&
                    CCEUtils.isMotoDevice(mEnv.getContext())) {
                firstAttempt = true;
                CCESettings.insertValue(mEnv.getContext(), Configuration.MMAPI_CHANNEL_ID.dbName(), channelId);
                String carrier = BSUtils.getSystemStringProperty("ro.carrier");
                // The server's channel ID is written to system settings only when the carrier
                // property is empty or "unknown" and the server setting says exactly "true".
                if (response.hasSettings() && (TextUtils.isEmpty(carrier) || carrier.equalsIgnoreCase("unknown"))) {
                    channelIDEnabled = response.getSettings().optString(Configuration.MMAPI_CHANNEL_ID_ENABLED.dbName());
                    if (TextUtils.isEmpty(channelIDEnabled) || !channelIDEnabled.equals("true")) {
                        mLog.i(LOG_TAG, "Channel ID is disabled in settings");
                    } else {
                        setChannelID(channelId);
                    }
                }
            }

            if (CCEUtils.isNonMotoDevice(mEnv.getContext())) {
                mLog.i(LOG_TAG, " came in non moto ");
                // Stores the clamped expiration in seconds, not the raw server string, so
                // isLoginRequired works with the bounded value.
                _setMMApiCredInfo(mDeviceId, mSessionToken, Long.toString(sessionExpirationTime));
            } else if (CCEUtils.isMotoDevice(mEnv.getContext())) {
                mLog.i(LOG_TAG, " came in moto ");
                CCESettings.setAppContext(mEnv.getContext());
                setMMApiCredInfoToMainApp(mDeviceId, mSessionToken, Long.toString(sessionExpirationTime));
            }
            mLog.i(LOG_TAG, " response.hasSettings() " + response.hasSettings());
            if (response.hasSettings()) {
                String key, value;
                HashMap<String, String> settingsMap = new HashMap<String, String>();
                JSONObject settings = response.getSettings();
                JSONArray settingNames;
                try {
                    settingNames = settings.names();
                    // Any JSONException while reading a name or value skips _setMMApiSettings for
                    // the whole batch, not just for the bad entry.
                    int len = settings.length();
                    for(int i = 0; i < len; i++) {
                        key = settingNames.getString(i);
                        value = settings.getString(key);
                        settingsMap.put(key, value);
                    }
                    _setMMApiSettings(mSettingsVersion, settingsMap);
                }catch(JSONException e){
                    mLog.e(LOG_TAG, "handleResponse(): Exception while parsing settings from the response, settings: " + settings.toString());
                }
            } else {
                mLog.e(LOG_TAG, "handleResponse(): no settings sent by the server:");                
            }

            // On non-user builds, a first Moto provisioning with an empty or unknown carrier also
            // applies the channelID system property. It runs after the server value, so the
            // property wins when both are present.
            if(!"user".equals(Build.TYPE)) {
                String carrier = BSUtils.getSystemStringProperty("ro.carrier");
                if (CCEUtils.isMotoDevice(mEnv.getContext()) && firstAttempt  &&
                        (TextUtils.isEmpty(carrier) || carrier.equalsIgnoreCase("unknown"))) {
                    setChannelID(BSUtils.getSystemStringProperty("channelID"));
                }
            }

            Context context = mEnv.getContext();

            // Saving the mod sets only after a valid login makes this request's sets the baseline
            // that getModSet compares against next time.
            if(CCEUtils.isAmpCompatibleDevice(context)) {
                mLog.i(LOG_TAG, "OutStanding Login completed. Writing Current Mods Info.");
                persistModsInfo(mEnv.getContext());
            }
            notifyLoginDone();
            error = Error.ERROR_OK;
        } else {
            mLog.e(LOG_TAG, "handleResponse(): Obtained invalid provisioning information");
        }

        // The creation time is recorded for every create reply that gets this far, including one
        // that lacked ID, token or expiration, which then reports ERROR_FAIL.
        if (response.getType() == IDeviceProvisioning.request_type.create_device) {
            CCESettings.insertValue(mEnv.getContext(), Configuration.CREATION_TIME.dbName(),
                    Long.toString(System.currentTimeMillis()));
            mLog.i(LOG_TAG, " notifyProvisioningDone ");
            notifyProvisioningDone(error);
        }

        return true;
    }

    /**
     * Saves both static sets as the last-login baseline, then clears them in place; saving has to
     * come first. If a set was never filled, Gson writes "null".
     */
    public void persistModsInfo(Context context) {
        persistModsInfo(context, MMApiProvisionService.currentOnlineModSet,
                MMApiProvisionService.PREF_ONLINE_MOD_SET_AT_LAST_LOGIN);
        persistModsInfo(context, MMApiProvisionService.modSetFromModDb,
                MMApiProvisionService.PREF_MOD_SET_AT_LAST_LOGIN);
        if (MMApiProvisionService.currentOnlineModSet != null) {
            MMApiProvisionService.currentOnlineModSet.clear();
        }
        if (MMApiProvisionService.modSetFromModDb != null) {
            MMApiProvisionService.modSetFromModDb.clear();
        }
    }

    /**
     * Serializes the set with Gson and stores it under key in the SharedPreferences file named
     * ModsUtil.LOG_TAG.
     */
    private void persistModsInfo(Context context, Set<ModsUtil.ModInfo> modInfoSet, String key) {
        Gson gson = new GsonBuilder().create();
        String modInfo = gson.toJson(modInfoSet);
        SharedPreferences prefs = context.getSharedPreferences(ModsUtil.LOG_TAG, Context.MODE_PRIVATE);
        prefs.edit().putString(key, modInfo).apply();
    }

    /**
     * Writes the channel ID to the Motorola system setting channel_id and broadcasts
     * CCE_CHANNEL_ID_UPDATED only if that write succeeds; an empty ID is only logged.
     */
    private void setChannelID(String channelID) {
        if ( TextUtils.isEmpty(channelID)) {
            mLog.i(LOG_TAG, "Channel-ID settings from server is empty");
        } else {
            boolean channelIDSet = MotorolaSettings.getInstance(mEnv.getContext()).putMotoSettingValueAsString("channel_id", channelID);
            if (!channelIDSet) {
                mLog.e(LOG_TAG, "Channel-ID not set due to database error!!!");
            } else {
                Intent channelIDUpdateIntent = new Intent("com.motorola.cce.Actions.CCE_CHANNEL_ID_UPDATED");
                BSUtils.sendBroadcast(mEnv.getContext(), channelIDUpdateIntent, null);
                mLog.i(LOG_TAG, "Channel-ID " + channelID + " successfully set!!!");
            }
        }
    }

    /**
     * After a re-provisioning started by a login error, exactly one outcome is swallowed and the
     * flag is reset, so only callers that asked for provisioning see a response broadcast.
     */
    private void notifyProvisioningDone(Error error) {
        if (!provisioningReqOnLoginError) {
            mLog.d(LOG_TAG, "notifyProvisioningDone(): Sending Device Provision response intent");
            Intent respIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
            respIntent.putExtra(KEY_ERROR, error.toString());
            BSUtils.sendBroadcast(mEnv.getContext(), respIntent);
        } else {
            provisioningReqOnLoginError = false;
        }
    }

    /**
     * Sent after every valid reply, for create and login alike; Moto devices also get a request to
     * retrieve notifications.
     */
    private void notifyLoginDone() {
        BSUtils.sendBroadcast(mEnv.getContext(), new Intent(MMAPI_SUCCESSFUL_LOGIN_ACTION));
        if(CCEUtils.isMotoDevice(mEnv.getContext())){
            BSUtils.sendBroadcast(mEnv.getContext(), new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS"));
        }
    }

    /**
     * Classifies a server-side DP error. Invalid credentials on a login start a new provisioning,
     * but are ignored for a create request. A server error sets a back-off from retry_after: "120"
     * gives 120,000 ms, while "0" or "5000" gives 1,800,000 ms. Any other error reports
     * ERROR_FAIL. It always returns true.
     */
    private boolean handleDMError(ProvisionWS.Response resp) {
        String dpError = resp.getDPError();
        boolean retryAfterBackOff = false;

        if (dpError.equals(DPException.Error.DM_INVALID_CREDENTIALS.toString())) {
            if (resp.getType() == IDeviceProvisioning.request_type.update_device) {
                mLog.e(LOG_TAG, "handleDMError(): got " + dpError + " re-provisioning ...");

                provisioningReqOnLoginError = true;
                CCEUtils.sendIntent(mEnv.getContext(), new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
            } else {
                mLog.e(LOG_TAG, "handleDMError(): got " + dpError + " for create device .. ignoring");
            }
        } else if (dpError.equals(DPException.Error.DM_SERVER_ERROR.toString())){
            mLog.e(LOG_TAG, "handleDMError(): got " + dpError + " :" +
                    resp.getDPErrorText() + ", so back off and retry later ...");
            JSONObject rdata = null;
            Integer retryAfter = null;
            String jsonStr = new String(resp.getRawMsgData());
            try {
                rdata = new JSONObject(jsonStr);
                // A missing retry_after reaches parseInt as "", which throws
                // NumberFormatException; retryAfter then stays null and no back-off value is set,
                // but the request is still marked for retry below.
                retryAfter = Integer.parseInt(rdata.optString("retry_after"));
            } catch (JSONException e) {
                mLog.e(LOG_TAG, "handleDMError(): Exception while parsing DP response: " + jsonStr);
            } catch (NumberFormatException e) {
                mLog.e(LOG_TAG, "handleDMError(): Exception while parsing retry_after param from: " + rdata.toString());
            }
            if (retryAfter != null) {
                // The back-off service takes the delay in milliseconds as a one-element int array.
                int[] backOff = new int[1];
                if (retryAfter > 0 && retryAfter < MAX_RETRY_AFTER_SECS) {
                    backOff[0] = retryAfter.intValue() * 1000;
                } else {
                    backOff[0] = MAX_RETRY_AFTER_SECS * 1000;
                }

                mLog.i(LOG_TAG, "handleDMError(): backing off for " + retryAfter + " seconds as server requested ...");
                mBackOffService.setBackOffValue(BACKOFF_RESPONSE_APP_NAME, backOff);
            }
            retryAfterBackOff = true;
        } else {
            mLog.e(LOG_TAG, "handleResponse(): got " + dpError + ", nothing can be done with it, so we're bailing...");
            notifyProvisioningDone(Error.ERROR_FAIL);
        }

        // Only the server-error case reports false and records the request type, so the trynow
        // intent can replay it; every other case reports true.
        if (retryAfterBackOff) {
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, false);
            mBackOffReqType = resp.getType();
        } else {
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);
        }

        return true;
    }

    /**
     * Decides whether a create or login may start. Only the device-management package may go
     * ahead. A create is refused when an ID exists, unless a login error asked for it, and a login
     * is refused without an ID. A login also needs isLoginRequired to be true, and that call
     * reschedules the expiry when the session is still valid. Finally, no request may be
     * outstanding or backing off, and the app ID and secret must be non-empty.
     */
    private boolean isRequestAllowed(IDeviceProvisioning.request_type type) {
        boolean allow = false;

        // Only the proxy app performs provisioning and login
        if (TextUtils.equals(mEnv.getContext().getPackageName(), "com.motorola.ccc.devicemanagement")) {
            // If create intent received, check for DeviceID. If present, ignore the request
            if (type == IDeviceProvisioning.request_type.create_device &&
                    isDeviceProvisioned() &&
                    !provisioningReqOnLoginError) {
                mLog.d(LOG_TAG, "isRequestAllowed(): Device ID already provisioned ... ignoring request");
                // Reports ERROR_ALREADY so a caller waiting for a provisioning response still gets
                // one.
                notifyProvisioningDone(Error.ERROR_ALREADY);
            }
            // If login intent received, check for DeviceID. If not present, return false
            else if (type == IDeviceProvisioning.request_type.update_device &&
                    !isDeviceProvisioned()) {
                mLog.d(LOG_TAG, "isRequestAllowed(): Ignoring login request as device ID is not provisioned");
            }
            // If login intent received, check for DeviceID. If present check whether timeout has passed if true, return true else return false
            else {
                // create_device also reaches this branch, when no ID exists or when
                // re-provisioning after a login error; either way it needs no login to be due.
                if (type == IDeviceProvisioning.request_type.create_device || !isDeviceProvisioned()
                        || isLoginRequired(mConfig.getMMApiDeviceID())) {
                    // The back-off check covers only the server-reply back-off name; the
                    // forced-login limit is applied in onReceive instead.
                    if (_hasPendingReq() || mBackOffService.isAppBackingOff(BACKOFF_RESPONSE_APP_NAME)) {
                        mLog.d(LOG_TAG, "isRequestAllowed(): already have outstanding request ... ignoring request");
                    } else if (mAppId == null || mAppId.equals("") || mAppSecret == null || mAppSecret.equals("")) {
                        mLog.w(LOG_TAG, "isRequestAllowed(): Invalid App ID or App Secret .. ignoring request");
                    } else {
                        allow = true;
                    }
                }
            }
        }
        return allow;
    }

    /**
     * Maps each registered action to a request type. Session expiry resets the forced-login
     * counter and the limit back-off. Forced logins and device-info updates set mForceLogin.
     * Provision requests turn on single-parent mode if needed, and trynow replays mBackOffReqType.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(MMAPI_SESSION_EXPIRED_ACTION)) {
            mLog.d(LOG_TAG, "Got session expired event.. obtaining new session");
            mNumOfForcedLogins = 0;
            mBackOffService.connectStatus(LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME, true);
            createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
        } else if (intent.getAction().equals(MMAPI_FORCED_LOGIN_ACTION)) {
            // Forced logins for an invalid session are limited; past the limit the request backs off
            if (MMAPI_FORCED_LOGIN_REASON_SESSION_INVALID.equals(intent.getStringExtra(MMAPI_FORCED_LOGIN_REASON))) {
                // Example with a limit of 3: the fourth invalid-session login in a row backs off
                // instead of logging in, until a session-expired intent resets the count. Forced
                // logins for other reasons never increase the count.
                mNumOfForcedLogins++;

                if (mMaxForcedLoginCnt != 0 &&
                        mNumOfForcedLogins > mMaxForcedLoginCnt) {
                    mLog.i(LOG_TAG, "Reached max login attempts..Backing Off request to obtain new session");
                    mBackOffService.connectStatus(LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME, false);
                    mBackOffReqType = IDeviceProvisioning.request_type.update_device;
                    return;
                }
            }
            mLog.d(LOG_TAG, "Got request to obtain new Session .. doing so now");
            // The force flag makes isLoginRequired return true in both the allow check and the
            // continuation, so a still-valid session does not block the login.
            mForceLogin = true;
            createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
        } else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE")) {
            mLog.i(LOG_TAG, "Got request to obtain new Device ID .. doing so now");            

            String singleParent = mConfig.getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
            // Single-parent mode is switched on when it is unset or "0"; any other stored value is
            // left as it is.
            if (singleParent == null || singleParent.equals("0")) {
                mConfig.setConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), "1");
            }
                                
            createDeviceIdOrLogin(IDeviceProvisioning.request_type.create_device);
        } else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_ACCESSORIES")) {
            mLog.d(LOG_TAG, "Received CCE_PROVISION_ACCESSORIES");
        } else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_CONTINUE_PROVISION_DEVICE")) {
            mLog.e(LOG_TAG, "We are not handling CCE_CONTINUE_PROVISION_DEVICE intentAction");
        } else if (intent.getAction().equals("com.motorola.blur.service.mmapi.trynow")) {
            // Either back-off name replays the same saved request type, whether the back-off came
            // from a server error or from the forced-login limit.
            if (intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname").equals(BACKOFF_RESPONSE_APP_NAME) ||
                    intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname").equals(LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME)) {
                mLog.i(LOG_TAG, "MMApiBackOffService told us it's okay to retry the pending device provisioning request");
                createDeviceIdOrLogin(mBackOffReqType);
            }
        } else if (intent.getAction().equals(UPDATE_DEVICE_INFO)) {
            // Only the gcmRegistrationId entry of the map is kept, as the C2DM registration ID;
            // this branch then sends a forced login, not updateDeviceInfo.
            HashMap<String, String> hashMap = (HashMap<String, String>) intent.getSerializableExtra("map");
            mLog.i(LOG_TAG, "UPDATE_DEVICE_INFO");
            if (hashMap != null) {
                if (hashMap.containsKey("gcmRegistrationId")) {
                    mLog.d(LOG_TAG, " hashMap size " + hashMap.size());
                    BlurServiceMother.setConfigValue(Configuration.C2DM_REG_ID.dbName(), hashMap.get("gcmRegistrationId"), false);
                }
            }
            // force the login here
            mLog.i(LOG_TAG, "Setting mForceLogin to true");
            mForceLogin = true;
            createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
        }
    }

    /**
     * Second half of the request begun in createDeviceIdOrLogin: stores the nonce and signature
     * that every payload builder reads, then resumes with the saved mReqType.
     */
    public void continueWithNonce(String nonce, String sign) {
        mNonce = nonce;
        mSignature = sign;
        continueCreateDeviceIdOrLogin(mReqType);
    }
    
    /**
     * Provisioned means a non-empty device ID in the stored configuration, not the in-memory
     * mDeviceId.
     */
    @Override
    public boolean isDeviceProvisioned() {
        Log.d(LOG_TAG, "isDeviceProvisioned: deviceId = " + mConfig.getMMApiDeviceID());
        return !TextUtils.isEmpty(mConfig.getMMApiDeviceID());
    }

    public boolean hasUserAccount(){
        MotoAccountManager am = MotoAccountManager.get(mEnv.getContext());
        return am.getAccount() != null;
    }
    
    /**
     * Non-Moto devices with a user account hand creation or login to UserDevice, skipping the
     * proxy check, the outstanding flag and the nonce. Otherwise only the proxy app proceeds, and
     * an allowed request is first held while the nonce is fetched.
     */
    @Override
    public void createDeviceIdOrLogin(IDeviceProvisioning.request_type type) {
        Log.i(LOG_TAG, "createDeviceIdOrLogin " + type);
        // Non-Moto devices with a user account provision through UserDevice
        if (CCEUtils.isNonMotoDevice(mEnv.getContext()) &&
                hasUserAccount()) {
            if (!isDeviceProvisioned()) {
                UserDevice.getInstance().createDevice();
            } else if (isLoginRequired(mConfig.getMMApiDeviceID())) {
                UserDevice.getInstance().loginDevice();
            }
            return;
        }

        if (!CCEUtils.amIProxyApp(mEnv.getContext())) {
            Log.d(LOG_TAG, "Not proxy app, so login/provision not allowed");
            return;
        }
        if (isRequestAllowed(type)) {
            mReqType = type;
            // This is marked outstanding before the nonce fetch, so repeated triggers are dropped
            // while the nonce is pending. The request continues in continueWithNonce, which stores the
            // nonce and signature and then calls continueCreateDeviceIdOrLogin with mReqType.
            mOutstandingReq = true;
            Log.d(LOG_TAG,"set mOutstandingReq to true.");
            Nonce.getInstance().getNonce(mEnv.getContext(), mEnv, mMMApiWS);
        }
    }

    public void continueCreateDeviceIdOrLogin(IDeviceProvisioning.request_type type) {
        // The request is dropped without clearing mOutstandingReq.
        if (mNonce.isEmpty()) {
            mLog.d(LOG_TAG, "Nonce is empty so dropping the request.");
            return;
        }

        // Reads the stored configuration values, not the fields set by handleResponse, so the
        // login uses whatever was last persisted.
        String deviceID = mConfig.getMMApiDeviceID();
        String token =  mConfig.getMMApiSessionToken();
        String settingsVersion = mConfig.getMMApiSettingsVersion();
        
        switch (type) {
            case create_device:
                mLog.d(LOG_TAG, "createDeviceIdOrLogin(): Got request to provision the device .. processing now");
                provisionDevice(mAppId, mAppSecret);
                break;            
            case update_device:
                // isLoginRequired is checked again here because time has passed during the nonce
                // fetch; the force flag is cleared only when a login is actually sent.
                if (isLoginRequired(deviceID)) {
                    if(mForceLogin) {mForceLogin = false; mLog.d(LOG_TAG,"mForceLogin set to false."); }
                    mLog.d(LOG_TAG, "createDeviceIdOrLogin(): Got request to login .. processing now");
                    login(deviceID, token, settingsVersion, mAppId ,mAppSecret);
                } else {
                    mLog.d(LOG_TAG, " No login Required ");
                }
                break;
            default:
                mLog.i(LOG_TAG, "createDeviceIdOrLogin(): Got invalid request type .. ignoring");
                break;
        }
    }

    // A login is required when forced or when the stored session has expired;
    // otherwise the session expiration is rescheduled.
    private boolean isLoginRequired(String deviceId) {
        // Works out whether the stored session has run out. The expiry time is the provision time
        // (ms) plus expiration seconds times 1000. Example: provision 1,000,000 ms and 3600 s give
        // expiry 4,600,000; at 2,000,000 the delta is 2,600,000, which is inside (0, 3,600,000),
        // so no login is needed and the expiry is scheduled again. A missing provision time or
        // expiration parses as 0, which makes a login required.
        boolean required = true;
        long cTime, tTime, pTime, exp, delta;
        String sessionExpTimeStr;
        String provTimeStr;

        // Checked before the device ID, so a forced login reports true even for a device without
        // an ID; isRequestAllowed still refuses a login in that case.
        if(mForceLogin) return true;

        // no deviceId -> not provisioned
        if (TextUtils.isEmpty(deviceId)) return false;
        
        // if current time < prov time + session expiration
        // then don't login
        provTimeStr = mConfig.getConfigValue(Configuration.PROVISION_TIME.dbName());
        try {
            pTime = Long.parseLong(provTimeStr);
        } catch (NumberFormatException e) {
            pTime = 0L;
        }

        sessionExpTimeStr = mConfig.getConfigValue(Configuration.MMAPI_SESSION_EXPIRATION.dbName());
        try {
            exp = Long.parseLong(sessionExpTimeStr);
        } catch (NumberFormatException e) {
            exp = 0L;
        }

        // seconds to milliseconds
        exp *= 1000L;
        cTime = System.currentTimeMillis();
        tTime = pTime + exp;
        // time from current to expiration
        delta = tTime - cTime;
        // current time is less than calculated expiration

        if (0 < delta && delta < exp) {
            required = false;
            if (Build.VERSION.SDK_INT < SDK_INTRODUCED_JOBSCHEDULER) {
                AlarmManager alarmManager = (AlarmManager)mEnv.getContext().getSystemService(Context.ALARM_SERVICE);
                long time = cTime + delta;
                // The wall-clock time cTime + delta equals the computed expiry time, so RTC_WAKEUP
                // is used here, unlike handleResponse, which uses elapsed realtime.
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, mPendingIntent);
            } else {
                JobSchedulerService.schedule(MMAPI_SESSION_EXPIRED_ACTION, mEnv.getContext(), delta);
            }

        }
        return required;
    }

    // Sets the provision flag and returns true if no provisioning request is marked as sent.
    private synchronized boolean isRequestRequired() {

        // A null, empty or "false" flag is set to "true" and the method returns true; "true" and
        // any other value return false. handleResponse sets the flag back to "false".
        boolean required = false;
        String provisionFlag = mConfig.getConfigValue(PROVISION_FLAG);

        mLog.d(LOG_TAG, " value of provisionFlag " + provisionFlag );
        if ((provisionFlag == null || provisionFlag.isEmpty() || provisionFlag.equals("false")) ) {
            mConfig.setConfigValue(PROVISION_FLAG, "true");
            required = true;
        } else if (provisionFlag.equals("true")){
            //Ignore
        } else {
            mLog.d(LOG_TAG, " value of provisionFlag " + mConfig.getConfigValue(PROVISION_FLAG));
        }
        return required;
    }

    /**
     * Lets code outside this class set or clear the outstanding-request guard; while it is true,
     * isRequestAllowed refuses every create and login.
     */
    public void setOutstandingReq(boolean flag){
        mLog.d(LOG_TAG, "mOutstandingReq set to false");
        mOutstandingReq = flag;
    }
}
