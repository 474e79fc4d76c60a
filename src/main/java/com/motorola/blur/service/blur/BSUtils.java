/*
 * Static wrappers over Context broadcasts, receiver registration, and telephony and
 * system-property lookups. A broadcast either goes out to every app or is limited to this package
 * through setPackage. A receiver registered here is listed with both the Context and
 * LocalBroadcastManager, and unregisterReceiver removes both, so the two calls must be paired. The
 * version and country lookups fall back to other sources when a source is empty.
 */
package com.motorola.blur.service.blur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.devicemanagement.DeviceAdminApplication;
import com.motorola.ccc.util.PackageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Broadcast, receiver and device-information helpers shared by the blur service and its clients.
 */
public class BSUtils {
    /**
     * Build property read by getBlurVersion; when it is unset or empty, the fixed
     * DEFAULT_BLUR_VERSION string is returned instead.
     */
    private static final String BLUR_VERSION_PROP = "ro.build.version.full";
    private static final String DEFAULT_BLUR_VERSION = "Blur_Version.1.0.8.MB200.Carrier.en.US";

    public static void sendBroadcast(Context context, Intent intent) {
        // A null permission means any matching receiver, in any app, may get the intent.
        sendBroadcast(context, intent, null);
    }

    public static void sendBroadcast(Context context, Intent intent, String permission) {
        context.sendBroadcast(intent, permission);
    }

    /**
     * Sends the intent to this app's own package only.
     */
    public static void sendPrivateBroadcast(Context context, Intent intent) {
        sendPrivateBroadcast(context, intent, null);
    }

    public static void sendPrivateBroadcast(Context context, Intent intent, String permission) {
        // setPackage changes the caller's own intent, so if the intent is reused afterwards it
        // stays limited to this package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, permission);
    }

    /**
     * A package-scoped broadcast: it reaches this app's manifest receivers as well as the ones
     * registered through registerReceiver or registerLocalReceiver.
     */
    public static void sendLocalBroadcast(Context context, Intent intent) {
        sendPrivateBroadcast(context, intent, null);
    }

    public static void sendOrderedBroadcast(Context context, Intent intent, BroadcastReceiver resultReceiver) {
        // With no receive permission and a null scheduler, resultReceiver runs on the main thread
        // after all ordered receivers, starting from RESULT_OK with no initial data or extras.
        context.sendOrderedBroadcast(intent, null, resultReceiver, null, Activity.RESULT_OK, null, null);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(context, receiver, filter, null, null);
    }

    /**
     * Registers for global broadcasts and, with the same filter, for LocalBroadcastManager sends.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler scheduler) {
        // The overload that takes flags exists from API 33. RECEIVER_EXPORTED lets broadcasts from
        // other apps reach the receiver, as the older overload does.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, permission, scheduler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, permission, scheduler);
        }
        // The same receiver and filter are also registered with LocalBroadcastManager, so sends
        // made through it within the app reach the receiver as well.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // The local registration is removed first. Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver it does not know, which would otherwise skip
        // this step.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unregisterReceiver(receiver);
    }

    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Identical to registerReceiver, so the receiver gets both the global and the
        // LocalBroadcastManager registration.
        registerReceiver(context, receiver, filter);
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        unregisterReceiver(context, receiver);
    }

    public static String getBlurVersion() {
        String version = getSystemStringProperty(BLUR_VERSION_PROP);
        // isEmpty treats both null and "" as missing.
        return TextUtils.isEmpty(version) ? DEFAULT_BLUR_VERSION : version;
    }

    /**
     * SIM country, else network country, else the locale's country.
     */
    public static String getISOCountryCode(Context context) {
        // Example: a SIM country of "us" is kept. With no SIM and no network, a default locale of
        // en_US gives "US". TelephonyManager returns lowercase codes and Locale returns uppercase,
        // so callers can see either case. The locale can also give "", so the result may be empty.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country;
    }

    public static String composeLangString() {
        // Locale.toString joins the language and the country with an underscore, for example
        // "en_US".
        return Locale.getDefault().toString();
    }

    /**
     * @return the system property's value, or "" when it is not set
     */
    public static String getSystemStringProperty(String name) {
        return SystemProperties.get(name, "");
    }

    public static String getFingerPrint() {
        return Build.FINGERPRINT;
    }

    public static boolean isMultiSimDevice() {
        // Takes the app-wide context from DeviceAdminApplication instead of a caller's context, so
        // no argument is needed.
        TelephonyManager tm = (TelephonyManager) DeviceAdminApplication.getGlobalContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Two or more active modems count as multi-SIM; zero or one does not.
        return tm.getActiveModemCount() > 1;
    }

    public static boolean isCDMAOnlyDevice(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True only for the CDMA phone type; GSM, SIP and no-phone types give false.
        return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    public static boolean isCCEIndigo(Context context) {
        return CCEUtils.isCCEIndigo(context);
    }

    public static void setComponentEnabled(Context context, ComponentName component, boolean enabled) {
        PackageUtils.setComponentEnabled(context, component, enabled);
    }

    /**
     * The extra attributes of the settings filter sent at provisioning.
     */
    public static JSONObject getExtraSettingsFilter(Context context, String channelId) throws JSONException {
        // org.json's put removes a key when the value is null, so a null channelId yields an empty
        // object.
        JSONObject extra = new JSONObject();
        extra.put("channelId", channelId);
        return extra;
    }
}
