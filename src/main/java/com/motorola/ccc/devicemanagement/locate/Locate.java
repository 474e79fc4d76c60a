/*
 * Answers a location request broadcast by starting one Fix per request on a single, lazily started
 * worker thread. Each Fix listens for GPS updates on that thread's looper and also arms a timeout
 * of the configured wait. Whichever comes first wins, and a timeout falls back to the last known
 * GPS location, then the network one. The result goes to upload(), which builds a web-service
 * request with the latest cell string from the phone state listener and sends it through CCEUtils
 * on the same worker thread. getInstance() returns null until init() has run.
 */
package com.motorola.ccc.devicemanagement.locate;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.devicemanagement.Configuration;
import com.motorola.ccc.devicemanagement.DMLoggerTag;
import com.motorola.ccc.devicemanagement.DeviceAdminConfigUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the phone's location when the cloud asks for it (DeviceAdmin.reportLocation): waits for
 * a GPS fix up to the configured time, falls back to the last known location, and uploads it with
 * the last cell seen through the web-service proxy. One per process, made at application start.
 */
public class Locate {

    private static final String TAG = DMLoggerTag.TAG + ".Locate";

    private static final String ACTION_REPORT_LOCATION =
            "com.motorola.ccc.devicemanagement.location.locate.reportLocation";
    private static final String BASE_URL = "v1/dm/devices/location";

    /**
     * Set once by init() and null until then.
     */
    private static Locate sInstance = null;

    private final Context mContext;
    private Handler mHandler = null;
    private PhoneStateListener mPhoneStateListener = null;
    /**
     * Written by the cell listener and read by upload() on the worker thread, so it is volatile to
     * make the latest string visible there; it is null until a cell is reported, or when the cell
     * is lost.
     */
    private volatile String mCell = null;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives id 0, which is still reported and appears in the request id as
            // "locate-0".
            report(intent.getLongExtra("notificationId", 0));
        }
    };

    /**
     * Later calls are ignored, so the first context wins; the application context is kept because
     * the instance lives for the whole process.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new Locate(context.getApplicationContext());
        }
    }

    public static synchronized Locate getInstance() {
        return sInstance;
    }

    private Locate(Context context) {
        mContext = context;
        // Registered once here and kept for the life of the process; each matching broadcast
        // starts one report.
        BSUtils.registerReceiver(mContext, mReceiver, new IntentFilter(ACTION_REPORT_LOCATION),
                "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE", null);
        registerPhoneStateListener();
    }

    /**
     * Follows the serving cell (coarse location) once the coarse location permission is granted.
     * Runs on the main thread.
     */
    public void registerPhoneStateListener() {
        // Repeated calls, such as one after the permission is granted later, register at most one
        // listener; without the permission nothing is registered and mCell stays null.
        if (mPhoneStateListener != null || mContext.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
                mCell = (location != null) ? location.toString() : null;
            }
        };
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    /**
     * Synchronized so two broadcasts cannot both create a worker thread; the thread starts on the
     * first report and is reused by all later ones, and each report gets its own Fix, so
     * overlapping requests are answered separately.
     */
    private synchronized void report(long id) {
        Log.i(TAG, "report location " + id);
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
        final Fix fix = new Fix(id);
        // The wait is handed to postDelayed, so it is in milliseconds; a stored value overrides
        // the configuration default.
        final long wait = DeviceAdminConfigUtils.getLongConfigValue(
                Configuration.DEVICE_ADMIN_LOCATE_GPS_FIX_WAIT_TIME.dbName(),
                Long.parseLong(Configuration.DEVICE_ADMIN_LOCATE_GPS_FIX_WAIT_TIME.defaultValue()));
        // Both the GPS request and the timeout are made on the worker thread, so every Fix
        // callback runs on that one thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Zero time and zero distance ask for every update, and the first one ends the
                    // Fix; updates are delivered on the worker's looper.
                    fix.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fix,
                            mHandler.getLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.w(TAG, "no gps fix: " + e);
                }
                // Posted even when the GPS request failed, so the report still goes out after the
                // wait.
                mHandler.postDelayed(fix, wait);
            }
        });
    }

    /** One location request: the first fix, or the last known location when the wait runs out. */
    private class Fix implements LocationListener, Runnable {
        private final long mId;
        private final LocationManager mLocationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        /**
         * Only touched on the worker thread, so no lock is needed; it lets done() upload once.
         */
        private boolean mDone = false;

        Fix(long id) {
            mId = id;
        }

        @Override
        public void onLocationChanged(Location location) {
            done(location);
        }

        @Override
        public void run() {
            Location location = null;
            try {
                // GPS is preferred; the network provider is asked only when GPS has no last
                // location.
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no last location: " + e);
            }
            // location may still be null here, and then the request is uploaded without
            // coordinates.
            done(location);
        }

        private void done(Location location) {
            // The timeout and a late fix can both reach done(); the second call is dropped.
            if (mDone) {
                return;
            }
            mDone = true;
            // Updates are stopped and the pending timeout is removed before the upload, so neither
            // fires again during the network call.
            mLocationManager.removeUpdates(this);
            mHandler.removeCallbacks(this);
            upload(mId, location);
        }
    }

    /** Runs on the worker thread: the proxy call waits for its answer. */
    private void upload(long id, Location location) {
        try {
            JSONObject data = new JSONObject();
            data.put("notificationId", id);
            data.put("locationToken", getConfig(Configuration.DEVICE_ADMIN_LOCATION_TOKEN));
            data.put("reportLevel", getConfig(Configuration.DEVICE_ADMIN_LOCATE_REPORT_LEVEL_KEY));
            // Without a location, only the request id, token, report level and cell are sent.
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
                data.put("accuracy", location.getAccuracy());
                data.put("time", location.getTime());
                data.put("provider", location.getProvider());
            }
            // With org.json, putting a null value removes the key, so no cell field is sent when
            // no cell has been seen.
            data.put("cell", mCell);

            JSONObject req = new JSONObject();
            // Example: notification 42 gives the request id "locate-42".
            req.put("wsReqId", "locate-" + id);
            req.put("requestFormat", "json");
            req.put("httpMethod", "post");
            req.put("baseUrl", BASE_URL);
            req.put("isSecure", true);
            req.put("useOAuth", true);
            req.put("appendDeviceId", true);
            req.put("queryParams", new JSONObject().put("appid", CCESettings.getValue(mContext,
                    com.motorola.blur.service.blur.Configuration.MMAPI_APP_ID.dbName(),
                    com.motorola.blur.service.blur.Configuration.MMAPI_APP_ID.defaultValue())));
            req.put("payload", new JSONObject().put("type", "json").put("data", data));

            // The call waits for the proxy's answer, which is why upload runs on the worker
            // thread; the response is only logged.
            String response = CCEUtils.sendWSRequest(mContext, new JSONObject().put("request", req).toString());
            Log.i(TAG, "location " + id + " reported: " + response);
        } catch (JSONException e) {
            Log.e(TAG, "location " + id + " not reported: " + e);
        }
    }

    private static String getConfig(Configuration config) {
        String value = DeviceAdminConfigUtils.getConfigValue(config.dbName());
        // A stored value wins; otherwise the configuration's own default is used.
        return (value != null) ? value : config.defaultValue();
    }
}
