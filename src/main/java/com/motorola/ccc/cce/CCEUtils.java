package com.motorola.ccc.cce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.mod.ModManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util Class
 *
 */
public class CCEUtils {

    private static final String LOG_TAG = "CCEUtils";

    /**
     * Checked on each call so a changed log level applies without a restart.
     */
    private static boolean DEBUG() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    private static boolean VERBOSE() {
        return Log.isLoggable(LOG_TAG, Log.VERBOSE);
    }

    private static final String MAIN_PLM_LAUNCHER_CLASS_NAME
        = "com.motorola.ccc.plm.launchmanager.LaunchManagerService";

    private static final String CCE_SERVICE_CLASS_NAME =
        "com.motorola.blur.service.blur.BlurServiceMother";

    private static final String RESPONSE_ACTION_PREFIX = "com.motorola.blur.wsresponse";

    /**
     * Response wait in milliseconds, 60000 ms = 60 s.
     */
    private static final long TIMEOUT = 60000L;

    /**
     * Cached device type, filled on the first getDeviceType call and never reset, so it holds for
     * the life of the process.
     */
    private static DeviceType sDeviceType = null;

    private static final String MOD_SERVICE_PKG_NAME = "com.motorola.modservice";

    private static final int PRIMARY_USER = 0;

    /*
     * return this device's deviceId
     */
    public static String getDeviceID(Context context){
        return CCESettings.getDeviceID(context);
    }


    /**
     * returns this devices session token
     */
    public static String getSessionToken(Context context){
        return CCESettings.getSessionToken(context);

    }

    /**
     * sends the intent as a broadcast in the way the device type requires
     *
     * @param context the content from which we send the broadcast
     * @param intent the intent to send
     */
    public static void sendIntent(Context context, Intent intent) {
        // OLDMOTO pins the broadcast to the cce package; all other types use the private
        // broadcast.
        if (CCEUtils.isOldMotoDevice(context)) {
            // Broadcasts are explicitly given to Cce
            intent.setPackage("com.motorola.ccc.cce");
            BSUtils.sendBroadcast(context, intent);
        } else {
            BSUtils.sendPrivateBroadcast(context, intent);
        }
    }

    /**
     * Triggers the checkin, by broadcast on old moto devices, by starting the service otherwise.
     *
     * @param context the calling context
     */
    public static void startCheckinService(Context context) {
        if (CCEUtils.isOldMotoDevice(context)) {
            Intent checkinIntent = new Intent("com.motorola.cce.Actions.CCE_LAUNCH_CW_CHECKIN");
            // Limited to the cce package and to receivers holding the interact permission.
            checkinIntent.setPackage("com.motorola.ccc.cce");
            context.sendBroadcast(checkinIntent, Manifest.permission.INTERACT_BLUR_SERVICE);
        } else {
            Intent intent = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
            intent.setClassName(context.getPackageName(), CCE_SERVICE_CLASS_NAME);
            context.startService(intent);
        }
    }


    /**
     * @param context the calling context
     * @return PollingManagerWSProxyService intent.
     */
    public static Intent getPollingManagerServiceIntent(Context context) {
        // explicitly target the blur service
        Intent intent = new Intent("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC");
        // For INVALID no branch matches and the intent is returned without a component.
        if (CCEUtils.isOldMotoDevice(context)) {
            intent.setClassName("com.motorola.ccc.cce", CCE_SERVICE_CLASS_NAME);
        } else if (CCEUtils.isMotoDevice(context)) {
            intent.setClassName("com.motorola.ccc.mainplm",
                MAIN_PLM_LAUNCHER_CLASS_NAME);
        } else if (CCEUtils.isNonMotoDevice(context)) {
            intent.setClassName(context.getPackageName(), CCE_SERVICE_CLASS_NAME);
        }
        return intent;
    }

    /**
     * @param context the calling context
     * @return the WSProxyService intent.
     */
    public static Intent getWSProxyServiceIntent(Context context) {
        Intent intent = new Intent("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC");
        // Every type other than OLDMOTO, INVALID included, targets this app's own service.
        if (CCEUtils.isOldMotoDevice(context)) {
            intent.setClassName("com.motorola.ccc.cce", CCE_SERVICE_CLASS_NAME);
        } else {
            intent.setClassName(context.getPackageName(), CCE_SERVICE_CLASS_NAME);
        }
        return intent;
    }

    /**
     * determine the device type by checking the
     * existence of com.motorola.ccc.mainplm OR com.motorola.ccc.cce
     * @return one of CCEUtils.DeviceType
     */
    public static DeviceType getDeviceType(Context context) {
        // Only the first call queries the package manager; later calls return the cached type even
        // if packages are installed or removed meanwhile.
        if (sDeviceType == null) {
            PackageManager pm = context.getPackageManager();
            try {
                //check if mainPlm exists. If so its new moto device
                pm.getPackageInfo("com.motorola.ccc.mainplm",0);

                //its a moto device if and only if mainplm app is a system secure app
                ApplicationInfo ai = pm.getApplicationInfo("com.motorola.ccc.mainplm", 0);
                // If mainplm is installed but not a system app, the result is NONMOTO and the cce
                // package is never checked.
                if (ai != null
                        && ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                    // hurray !! its moto device
                    sDeviceType = DeviceType.MOTO;
                } else {
                    Log.e(LOG_TAG,"Main is not a System application");
                    sDeviceType = DeviceType.NONMOTO;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Reached only when mainplm is not installed at all.
                try {
                    //check if CCE exists. If so its old moto device
                    pm.getPackageInfo("com.motorola.ccc.cce",0);
                    //its a moto device if and only if CCE is a system secure app and BSS is existing
                    ApplicationInfo ai = pm.getApplicationInfo("com.motorola.ccc.cce", 0);
                    if (ai != null
                            && ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                        // OLDMOTO also requires the cce package to declare CCE_SERVICE_CLASS_NAME
                        // as a service.
                        if (isCCEIndigo(context)) {
                            // hurray !! its moto device
                            sDeviceType = DeviceType.OLDMOTO;
                        } else {
                            Log.e(LOG_TAG,"CCE.apk is not a System application");
                            sDeviceType = DeviceType.NONMOTO;
                        }
                    }
                    else {
                        Log.e(LOG_TAG,"CCE.apk is not a System application");
                        sDeviceType = DeviceType.NONMOTO;
                    }
                } catch (PackageManager.NameNotFoundException nnfe) {
                    //neither mainplm nor CCE exists
                    sDeviceType = DeviceType.NONMOTO;
                }
            }
            // Runs after classification and overrides it, so any user other than the primary one
            // is always INVALID.
            if (!isAdminUser(context)) {
                sDeviceType = DeviceType.INVALID;
            }
            Log.i(LOG_TAG,"device type: " + sDeviceType);
        }
        return sDeviceType;
    }

    public static boolean isAdminUser(Context context) {
        UserHandle uh = android.os.Process.myUserHandle();
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // The primary user has serial number 0; a missing UserManager counts as not admin.
        return (um != null) && (PRIMARY_USER == um.getSerialNumberForUser(uh));
    }

    /**
     * @param context
     * @return true if it's a Moto Device, false otherwise
     */
    public static boolean isMotoDevice(Context context) {
        return (CCEUtils.getDeviceType(context) == DeviceType.MOTO);
    }

    /**
     * @param context
     * @return true if it's an Old Moto Device, false otherwise
     */
    public static boolean isOldMotoDevice(Context context) {
        return (CCEUtils.getDeviceType(context) == DeviceType.OLDMOTO);
    }

    /**
     * @param context
     * @return true if it's a Non Moto Device, false otherwise
     */
    public static boolean isNonMotoDevice(Context context) {
        return (CCEUtils.getDeviceType(context) == DeviceType.NONMOTO);
    }

    /**
     *
     * @param context
     * @return true if its a Invalid Device. In this case CCE services
     * should not be started
     */
    public static boolean isInvalidDevice(Context context) {
        return (CCEUtils.getDeviceType(context) == DeviceType.INVALID);
    }

    public static boolean isAmpCompatibleDevice(Context context) {
        // isMotoDevice is false for INVALID, so the later admin check only repeats that condition.
        boolean result = isMotoDevice(context) && amIProxyApp(context) && isAdminUser(context);

        if (result) {
            int statusCode = ModManager.isModServicesAvailable(context);
            // Codes 0 and 2 count as available; 1, 3, 4, 5 and any unknown code do not.
            switch(statusCode) {
                case 0:
                case 2:
                    result = true;
                    Log.i(LOG_TAG, "Mod Services is available " + statusCode);
                    break;

                case 1:
                case 3:
                case 4:
                case 5:
                    Log.i(LOG_TAG, "Mod Services is not available " + statusCode);
                    result = false;
                    break;

                default:
                    result = false;
                    Log.e(LOG_TAG,"Unknown modService Status code " + statusCode);
            }

        } else {
            Log.i(LOG_TAG, "Not AMP Compatible");
        }

        return result;
    }

    public static boolean isDeviceTypeWatch(Context context) {

        boolean result = false;
        final PackageManager pm = context.getPackageManager();
        // Watch detection relies only on the declared system feature.
        if (pm.hasSystemFeature("android.hardware.type.watch")) {
            result = true;
            Log.i(LOG_TAG, "Device TYPE Watch");
        }
        return result;
    }

    /**
     * Is this app proxy app?
     */
    public static boolean amIProxyApp(Context context) {
        // Proxy identity rests only on the package name.
        return context.getPackageName().equals("com.motorola.ccc.devicemanagement");
    }

    /**
     *
     * @param context
     * @return return true if device belongs to Indigo series
     */
    public static boolean isCCEIndigo(Context context) {
        boolean serviceFound = false;
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo("com.motorola.ccc.cce", PackageManager.GET_SERVICES);
            // Null when the package declares no services.
            ServiceInfo[] serviceInfoObjectArray =  pi.services;
            if (serviceInfoObjectArray != null) {
                for (ServiceInfo serviceInfoObject : serviceInfoObjectArray) {
                    if (serviceInfoObject.name.equals(CCE_SERVICE_CLASS_NAME)) {
                        serviceFound = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            //can't find CCE..just use default version flag!!!
        }

        return serviceFound;
    }

    /**
     * Lets the anonymous receiver hand its result back, since captured locals must be final.
     */
    private static class Holder<T> {
        private T mValue;

        public void setValue(T value) {
            mValue = value;
        }

        public T getValue() {
            return mValue;
        }
    }

    /**
     *
     * @param context
     * @param input
     * @return returns the response json string
     * @throws IllegalStateException if called on the main thread
     */
    public static String sendWSRequest(final Context context, String input) throws IllegalStateException {

        final Holder<String> holder = new Holder<String>();
        String result = null;
        Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");

        // Null input returns null without sending anything, and the main thread check is skipped.
        if (input == null) {
            if (DEBUG()) {
                Log.d(LOG_TAG,"sendWSRequest input is null");
            }
        }
        else if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method cannot be called on Main/UI thread !");
        } else {
            intent.putExtra("wsRequest", input);
            // unique action on which the response is broadcast back
            String action = RESPONSE_ACTION_PREFIX + System.currentTimeMillis() + "." + Thread.currentThread().getId();
            intent.putExtra("respondTo", action);

            final CountDownLatch latch = new CountDownLatch(1);
            BroadcastReceiver recv = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    holder.setValue(intent.getStringExtra("wsResponse"));
                    if (VERBOSE()) {
                        Log.v(LOG_TAG,"received ws response");
                    }
                    latch.countDown();
                }
            };

            // The receiver is registered before the request is sent so a fast response is not
            // missed.
            BSUtils.registerReceiver(context, recv, new IntentFilter(action),
                    Manifest.permission.INTERACT_BLUR_SERVICE,
                    null /* scheduler */);
            sendIntent(context, intent);

            if (DEBUG()) {
                Log.d(LOG_TAG,"ws Broadcast sent, waiting for the response");
            }

            boolean success = false;

            try {
                // await returns false on timeout; an interrupt also leaves success false and is
                // answered as a timeout, with the thread's interrupt flag set again.
                success = latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
            }  catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!success) {
                String reqId = "dummy";

                try {
                    // Falls back to "dummy" when the input is not JSON or lacks "wsReqId".
                    reqId = new JSONObject(input).getJSONObject("request").getString("wsReqId");
                } catch (JSONException je) {
                }

                // Status code 0 with ConnectTimeoutError stands in for the missing response.
                holder.setValue(generateRespJsonString(
                    reqId,
                    0,
                    ErrorTranslator.ErrorCodes.ConnectTimeoutError.toString(),
                    "Timeout Error",
                    null)); //no response in time, answer with a timeout error json
            }
            // Unregistered on both the response and the timeout path.
            BSUtils.unregisterReceiver(context, recv);
            // Null if the response broadcast carried no "wsResponse" extra.
            result = holder.getValue();
        }
        //returns the response json
        return result;
    }

    /**
     * @param reqId - ignored if passed as NULL
     * @param errorText - ignored if passed as NULL
     * @param payload - ignored if passed as NULL
     * @return the response json string, null if it could not be built
     */
    public static String generateRespJsonString(String reqId, int statusCode,
                                                String error, String errorText, String payload) {
        // Builds e.g. {"response":{"statusCode":0,"error":"E","wsReqId":"r1"}}.
        JSONObject resp = new JSONObject();
        JSONObject subResp = new JSONObject();
        try {
            subResp.put("statusCode", statusCode);
            subResp.put("error", error);
            // reqId, errorText and payload are omitted when null; a null error also leaves no
            // "error" key, as JSONObject.put with null removes it.
            if (reqId != null) {
                subResp.put("wsReqId", reqId);
            }
            if (errorText != null) {
                subResp.put("errorText", errorText);
            }
            if (payload != null) {
                subResp.put("payload", payload);
            }
            resp.put("response", subResp);
        }
        catch (JSONException je) {
            // Returns null when the JSON could not be built.
            return null;
        }
        return resp.toString();
    }

    public static void sendEmail(final Context context, String reqId, String requestPayload,
                                 String respondTo) {
        Intent intent = new Intent("com.motorola.ccc.cce.email.action.SEND_EMAIL");
        intent.putExtra("requestId", reqId);
        intent.putExtra("payload", requestPayload);
        intent.putExtra("responseAction", respondTo);
        sendIntent(context, intent);
    }

    /**
     * Starts the Blur services needed for the device type it is launched on
     */
    public static void startCCEServices(Context context) {
        Intent intent = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
        // INVALID matches no branch and throws below.
        if (isNonMotoDevice(context)) {
            intent.setClassName(context.getPackageName(), CCE_SERVICE_CLASS_NAME);
        } else if (isOldMotoDevice(context)) {
            intent.setClassName("com.motorola.ccc.cce", CCE_SERVICE_CLASS_NAME);
        } else if (isMotoDevice(context)) {
            intent.setClassName(context.getPackageName(), CCE_SERVICE_CLASS_NAME);
            // also start the services of the proxy app
            if (!CCEUtils.amIProxyApp(context)) {
                Intent proxyIntent = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
                proxyIntent.setClassName("com.motorola.ccc.devicemanagement",
                    CCE_SERVICE_CLASS_NAME);
                // startService returns null when no matching service exists.
                if (context.startService(proxyIntent) == null) {
                    Log.e(LOG_TAG,"failed to start Proxy app CCE services");
                }
            }
        } else {
            throw new IllegalStateException("unsupported device");
        }
        if (context.startService(intent) == null) {
            Log.e(LOG_TAG,"failed to start CCE services");
        }
    }

    /**
     * Type Of Device
     *
     */
    public static enum DeviceType {
        MOTO, NONMOTO, OLDMOTO, INVALID;

        /**
         * Case-insensitive, e.g. "oldmoto" gives OLDMOTO; null or unknown text gives null.
         */
        static DeviceType fromString(String value) {
            if (MOTO.toString().equalsIgnoreCase(value)) {
                return MOTO;
            } else if (NONMOTO.toString().equalsIgnoreCase(value)) {
                return NONMOTO;
            } else if (OLDMOTO.toString().equalsIgnoreCase(value)) {
                return OLDMOTO;
            } else if (INVALID.toString().equalsIgnoreCase(value)) {
                return INVALID;
            } else {
                return null;
            }
        }
    };

    /**
     * Static helpers only; no instances.
     */
    private CCEUtils() {
    }
}
