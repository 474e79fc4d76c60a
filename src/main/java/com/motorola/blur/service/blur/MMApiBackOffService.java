package com.motorola.blur.service.blur;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.motorola.blur.service.blur.platform.IPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-app back-off: each failed connection starts the app's back-off or moves it to the next,
 * longer step; when a back-off ends the app is told to try again with the trynow broadcast.
 */
public class MMApiBackOffService {
    private static final String LOG_TAG = "MMApiBackOffService";
    private static final String TRY_NOW_ACTION = "com.motorola.blur.service.mmapi.trynow";
    private static final String EXTRA_APP_NAME = "com.motorola.blur.service.blur.iconnectstatus.appname";
    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    private static MMApiBackOffService instance_;

    private final Context mContext;
    private final IPlatform.Configurations mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BackOff> mBackOffs = new HashMap<String, BackOff>();

    /** One app's back-off: its step values (ms), the next step, and the pending retry. */
    private class BackOff implements Runnable {
        final String mApp;
        int[] mValues;
        int mStep;
        boolean mPending;

        BackOff(String app) {
            mApp = app;
            mValues = mConfig.getBackOffTimeValues();
        }

        @Override
        public void run() {
            synchronized (MMApiBackOffService.this) {
                mPending = false;
            }
            Log.i(LOG_TAG, "back-off ended, telling " + mApp + " to try now");
            Intent intent = new Intent(TRY_NOW_ACTION);
            intent.putExtra(EXTRA_APP_NAME, mApp);
            BSUtils.sendPrivateBroadcast(mContext, intent, PERMISSION);
        }
    }

    public static synchronized MMApiBackOffService getInstance(IPlatform env) {
        if (instance_ == null) {
            instance_ = new MMApiBackOffService(env);
        }
        return instance_;
    }

    private MMApiBackOffService(IPlatform env) {
        mContext = env.getContext();
        mConfig = env.getConfiguration();
    }

    private BackOff get(String app) {
        BackOff backOff = mBackOffs.get(app);
        if (backOff == null) {
            backOff = new BackOff(app);
            mBackOffs.put(app, backOff);
        }
        return backOff;
    }

    /**
     * ok: the app reached the service; its back-off is reset and cancelled. Otherwise the next
     * back-off step starts (the last step repeats once all are used).
     */
    public synchronized void connectStatus(String app, boolean ok) {
        if (ok) {
            BackOff backOff = mBackOffs.remove(app);
            if (backOff != null) {
                mHandler.removeCallbacks(backOff);
            }
            return;
        }
        BackOff backOff = get(app);
        mHandler.removeCallbacks(backOff);
        long delay = backOff.mValues[Math.min(backOff.mStep, backOff.mValues.length - 1)];
        backOff.mStep++;
        backOff.mPending = true;
        Log.i(LOG_TAG, app + " backing off for " + delay + " ms");
        mHandler.postDelayed(backOff, delay);
    }

    /** Stops the app's pending back-off without a retry. */
    public synchronized void cancelBackOff(String app) {
        BackOff backOff = mBackOffs.get(app);
        if (backOff != null) {
            mHandler.removeCallbacks(backOff);
            backOff.mPending = false;
        }
    }

    /** The steps (ms) for the app's back-offs until its next successful connection. */
    public synchronized void setBackOffValue(String app, int[] values) {
        get(app).mValues = values;
    }

    public synchronized boolean isAppBackingOff(String app) {
        BackOff backOff = mBackOffs.get(app);
        return backOff != null && backOff.mPending;
    }
}
