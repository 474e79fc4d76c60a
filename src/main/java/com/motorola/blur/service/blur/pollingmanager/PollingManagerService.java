/*
 * Schedules periodic wake-up broadcasts ("polls") for registered clients and batches them so that
 * clients due close together are woken in one pass. Clients register through the binder stub with
 * an interval and a tolerance window, and each one is kept as a PMApp keyed by name.
 * decideWhoNeedsPolling runs when the MY_ACTION broadcast arrives, when connectivity returns, when
 * roaming allows data, or when notifications resume. It finds the nearest shared wake time, asks
 * each app whether to poll now or wait for that time, sends ordered broadcasts under a wake lock,
 * and schedules the next wake through JobSchedulerService or an exact alarm. Connectivity,
 * roaming, the data-roaming setting and doze state gate polling and are rebroadcast to clients;
 * init must run before anything that uses the system services it sets.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.JobSchedulerService;
import com.motorola.ccc.cce.CCEUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide singleton bound to the hosting Service; all registry and scheduling state is
 * guarded by mLock, while connectivity state lives in atomics.
 */
public final class PollingManagerService {

    private static final String LOG_TAG = "PollingManager";

    public static final String MY_ACTION = "com.motorola.blur.service.blur.pm.alarmintent";
    private static final String ACTION_DEVICE_IDLE_MODE_CHANGED = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    /**
     * At or above this level the next wake goes through JobSchedulerService; below it, an exact
     * alarm fires the MY_ACTION PendingIntent built in init.
     */
    private static final int SDK_INTRODUCED_JOBSCHEDULER = Build.VERSION_CODES.LOLLIPOP;

    /**
     * Also read by the static calculateTolerance, so PMApp tolerance math depends on the instance
     * having been created.
     */
    private static PollingManagerService sInstance = null;

    /**
     * Floor taken from configuration; registerApp and modifyApp reject a schedule whose interval
     * plus upper tolerance falls below it, and a config-updated broadcast reloads it.
     */
    private int mMinPollInterval;
    private TelephonyManager mTelephonyManager;
    private AlarmManager mAlarmManager;
    private PowerManager mPowerManager;
    private ConnectivityManager mConnMgr;

    /**
     * Reference counted: each poll broadcast acquires it once, and MyPollingReceiver releases it
     * once per broadcast result.
     */
    private PowerManager.WakeLock mWakeLock;

    private PendingIntent mPendingIntent;

    private HashMap<String, PMApp> mRegisteredApps = new HashMap<String, PMApp>();
    private MyContentObserver mSettingsObserver;
    /**
     * Guards the registry, the suspend flag, the roaming flags and the two timeout fields; every
     * binder call and every receiver that starts a polling pass takes it.
     */
    private Object mLock = new Object();
    /**
     * While true, decideWhoNeedsPolling returns without polling or scheduling; it is set when
     * background data is blocked or a client asks for suspension.
     */
    private boolean mSuspendNotifications = false;
    private MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

    private MyIntentReceiver mRecv = new MyIntentReceiver();
    private MyPollingReceiver mPollingRecv = new MyPollingReceiver();
    private MyConnectivityReceiver mConnectivityRecv = new MyConnectivityReceiver();

    private boolean mRoaming = false;
    private boolean mDataRoaming = false;

    /**
     * Written by the connectivity receiver without mLock and read by the public getters, hence
     * atomic; a connection type of -1 means no usable network.
     */
    private AtomicBoolean mDeviceConnected;
    private AtomicInteger mConnectionType;
    private AtomicReference<NetworkInfo> mNetworkInfo;

    /**
     * Elapsed-realtime time of the wake currently requested, or Long.MAX_VALUE when none;
     * registerApp and modifyApp only reschedule when they find an earlier time.
     */
    private long mNextTimeout = Long.MAX_VALUE;
    /**
     * Smallest poll interval among registered apps, Long.MAX_VALUE when none; calculateTolerance
     * derives default tolerance windows from it.
     */
    private long mSmallestPollInterval = Long.MAX_VALUE;

    private final Service mParent;

    private static boolean DEBUG() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    /**
     * Only the parent passed on the first call is kept; later calls return the same instance
     * whatever parent they pass.
     */
    public static synchronized PollingManagerService getInstance(final Service parent) {
        if (sInstance == null)
            sInstance = new PollingManagerService(parent);

        return sInstance;
    }

    /**
     * Only the atomic holders are created here; system services, receivers and the wake lock wait
     * for init.
     */
    private PollingManagerService(final Service parent) {

        mParent = parent;
        mDeviceConnected = new AtomicBoolean();
        mConnectionType = new AtomicInteger(-1);
        mNetworkInfo = new AtomicReference<NetworkInfo>();

        if (DEBUG())
            Log.d(LOG_TAG, "PollingManagerService()");
    }

    /**
     * Order matters: receivers are registered before the initial network state is read, and the
     * wake lock is created before the early suspend check.
     */
    public void init() {

        if (DEBUG())
            Log.d(LOG_TAG, "init()");

        mTelephonyManager = (TelephonyManager) mParent.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
        filter.addAction(MY_ACTION);

        BSUtils.registerReceiver(mParent, mRecv, filter);

        IntentFilter conFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        conFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            conFilter.addAction(ACTION_DEVICE_IDLE_MODE_CHANGED);
        }
        mParent.registerReceiver(mConnectivityRecv, conFilter);

        String dbVal = BlurServiceMother.getConfigValue(Configuration.MIN_POLL_TIME
                .dbName());

        // The configured value must parse as an integer, otherwise Integer.valueOf throws and init
        // stops here.
        mMinPollInterval = Integer.valueOf(dbVal);

        mConnMgr = (ConnectivityManager) mParent.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
        // Only mobile, Wi-Fi, Ethernet and mobile DUN networks count; any other type, or no
        // network, leaves the defaults of disconnected and type -1.
        if(netInfo != null &&
        		(netInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
        		netInfo.getType() == ConnectivityManager.TYPE_WIFI ||
        		netInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
        		netInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN)){

	    	mDeviceConnected.set(netInfo.isConnected());
	    	mConnectionType.set(mDeviceConnected.get() ? netInfo.getType() : -1);
	    	mNetworkInfo.set(netInfo);
        }

        // new Handler() binds to the calling thread's Looper, so init has to run on a thread that
        // has one.
        mSettingsObserver = new MyContentObserver(new Handler());
        mParent.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DATA_ROAMING), false, mSettingsObserver);

        // before JobScheduler is available, polling is driven by an alarm broadcast
        if (Build.VERSION.SDK_INT < SDK_INTRODUCED_JOBSCHEDULER) {
            // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so this instance's
            // alarm always uses a fresh one.
            mPendingIntent = PendingIntent.getBroadcast(mParent, 0, new Intent(MY_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        }
        
        mAlarmManager = (AlarmManager) mParent.getSystemService(Context.ALARM_SERVICE);

        mPowerManager = (PowerManager) mParent.getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        // With reference counting, each acquire needs its own release before the lock is actually
        // let go.
        mWakeLock.setReferenceCounted(true);
        
        // DISCONNECTED together with BLOCKED is read as background data being switched off;
        // polling stays suspended until a background-data broadcast resumes it.
        if(null != netInfo && netInfo.getState() == NetworkInfo.State.DISCONNECTED 
        		&&
		    netInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED){
				if (DEBUG())
				{
		            Log.d(LOG_TAG, "started with background data off, suspending polling");
				}

				_suspendNotifications();
		}
    }

    /**
     * Stops roaming updates, cancels the pending wake, tells each client the manager is going away
     * and unregisters receivers; the registry itself is left as it is.
     */
    public void shutdown() {

        if (DEBUG())
            Log.d(LOG_TAG, "shutdown()");

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        
        unscheduleTask();

        // send out GOING_AWAY intents
        Iterator<Entry<String, PMApp>> iterator = mRegisteredApps.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, PMApp> entry = iterator.next();
            PMApp app = entry.getValue();

            Intent intent = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_GOING_AWAY");

            Bundle creds = new Bundle();
            creds.putString("com.motorola.blur.service.blur.pm.appsecret", app.getAppSecret());
            intent.putExtras(creds);

            // The going-away intent is sent only when CCEUtils.isNonMotoDevice is true for the
            // parent.
            if (CCEUtils.isNonMotoDevice(mParent))
                CCEUtils.sendIntent(mParent, intent);
        }

        BSUtils.unregisterReceiver(mParent, mRecv);
        mParent.unregisterReceiver(mConnectivityRecv);
        mParent.getContentResolver().unregisterContentObserver(mSettingsObserver);
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public boolean isConnected(){
        return mDeviceConnected.get();
    }

    public int getConnectionType(){
        return mConnectionType.get();
    }

    public NetworkInfo getActiveNetworkInfo(){
        return mNetworkInfo.get();
    }

    /**
     * Queries the live active network rather than the cached state; it returns false with no
     * network and true unless the network is both DISCONNECTED and BLOCKED.
     */
    public boolean getBackgroundDataOkay(){

        NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();

        boolean backgroundDataOkay = (null != netInfo)  //without a network, assume background data is off
                &&
                ((netInfo.getState() != NetworkInfo.State.DISCONNECTED) ||
                        (netInfo.getDetailedState() != NetworkInfo.DetailedState.BLOCKED));

        return backgroundDataOkay;
    }
    
    /**
     * Reports both the current roaming flag and the data-roaming setting to clients.
     */
    private void sendRoamingIntent() {
        Intent roamStatus = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");

        roamStatus.putExtra("com.motorola.blur.service.blur.pm.roaming", mRoaming);
        roamStatus.putExtra("com.motorola.blur.service.blur.pm.dataroaming", mDataRoaming);

        if (CCEUtils.isNonMotoDevice(mParent))
            CCEUtils.sendIntent(mParent, roamStatus);
    }

    /**
     * One client's schedule, in elapsed-realtime milliseconds. A tolerance of -1 means "derive
     * from the smallest registered interval". An interval and both tolerances all equal to
     * Integer.MAX_VALUE make the app "easy": it polls on whatever pass runs and never drives the
     * schedule itself.
     */
    private static final class PMApp {
        private final String mAppSecret;
        private final String mCbAction;
        private final String[] mCbCategories;
        private long mPollStartTime;
        private int mPollInterval;
        private int mPollToleranceLower;
        private int mPollToleranceUpper;
        private boolean mRepeating;
        private boolean mDidOne;
        private long mNextPollTime;

        PMApp(final String appSecret, final String cbAction, final String[] cbCategories,
                final long pollStartTime, final int pollInterval,
                final int pollToleranceLower, final int pollToleranceUpper,
                final boolean repeating) {
            mAppSecret = appSecret;
            mCbAction = cbAction;
            mCbCategories = cbCategories;
            // convert poll start time from wall clock to elapsed real time
            mPollStartTime = SystemClock.elapsedRealtime() + StrictMath.max(pollStartTime - System.currentTimeMillis(), 0);
            mPollInterval = pollInterval;
            mPollToleranceLower = pollToleranceLower;
            mPollToleranceUpper = pollToleranceUpper;
            mRepeating = repeating;
            mDidOne = false;
            mNextPollTime = mPollStartTime;
        }

        final long getNextPollTime() {
            // Easy apps report Long.MAX_VALUE so they never pull the next wake earlier.
            return isEasy() ? Long.MAX_VALUE : mNextPollTime;
        }

        final long getEarliestTime() {
            // Example: next poll 100000, smallest interval 60000, lower tolerance -1 gives
            // tolerance 31000, so the earliest time is 69000; with lower tolerance 5000 it is
            // 95000.
            return -1 == mPollToleranceLower ? mNextPollTime - calculateTolerance() : mNextPollTime - mPollToleranceLower;
        }

        final long getLatestTime() {
            return -1 == mPollToleranceUpper ? mNextPollTime + calculateTolerance() : mNextPollTime + mPollToleranceUpper;
        }

        final String getAppSecret() {
            return mAppSecret;
        }

        final String getAction() {
            return mCbAction;
        }

        final String[] getCategories() {
            return mCbCategories;
        }

        /**
         * True only for a one-shot app that has already been polled; repeating apps are never
         * done.
         */
        final boolean done() {
            return !mRepeating && mDidOne;
        }

        final boolean isEasy() {
            return Integer.MAX_VALUE == mPollInterval &&
                    Integer.MAX_VALUE == mPollToleranceLower &&
                    Integer.MAX_VALUE == mPollToleranceUpper;
        }

        /**
         * Returns when this app would next want a wake. If its window is already open, a repeating
         * app asks for now plus one interval, because it will be polled in this pass; a one-shot
         * app returns Long.MAX_VALUE. Otherwise it returns its nominal next poll time. Example:
         * window opens at 95000, now 97000, interval 60000 gives 157000.
         */
        final long getFutureTime(final long now) {

            long futureTime = Long.MAX_VALUE;

            if (!done() && !isEasy()) {
                final long earliestPoll = getEarliestTime();
                if (earliestPoll <= now) {
                    if (mRepeating)
                        futureTime = mPollInterval + now;
                } else {
                    futureTime = mNextPollTime;
                }
            }

            return futureTime;
        }

        /**
         * Resets the whole schedule as a fresh registration would, including clearing mDidOne; the
         * appSecret argument is not stored.
         */
        boolean modify(final String appSecret, final long pollStartTime, final int pollInterval,
                final int pollToleranceLower, final int pollToleranceUpper,
                final boolean repeating) {

            mPollStartTime = SystemClock.elapsedRealtime() + StrictMath.max(pollStartTime - System.currentTimeMillis(), 0);
            mPollInterval = pollInterval;
            mPollToleranceLower = pollToleranceLower;
            mPollToleranceUpper = pollToleranceUpper;
            mRepeating = repeating;
            mDidOne = false;
            mNextPollTime = mPollStartTime;

            return true;
        }

        /**
         * Decides whether to poll now or defer to futureTime, the shared next wake, and on a poll
         * advances the next time by one interval from now or marks a one-shot done. Example: next
         * 100000, window 95000 to 105000, now 90000, futureTime 102000 gives nowDiff 10000 and
         * futureDiff 2000; no branch fires, so the app waits for 102000, which lies inside its
         * window.
         */
        public boolean needsPolling(final long now, final long futureTime) {

            boolean needsPoll = false;

            if (done()) {
                needsPoll = false;
            } else if (isEasy()) {
                needsPoll = true;

                if (mRepeating)
                    mNextPollTime = mPollInterval + now;
                else
                    mDidOne = true;

            } else {

                final long nowDiff = StrictMath.abs(mNextPollTime - now);
                final long futureDiff = StrictMath.abs(mNextPollTime - futureTime);
                final long latestPoll = getLatestTime();
                final long earliestPoll = getEarliestTime();

                // Here the window has not opened yet and closes before the shared wake; the caller
                // then schedules this app's own nextPollTime instead.
                if ((now < earliestPoll) && (latestPoll < futureTime)) {
                    needsPoll = false; //definitely NOT now AND not in the future
                } else if (((nowDiff <= futureDiff) && (earliestPoll <= now)) || //either we are "closer" to now which we know is AFTER earliest
                        ((futureDiff <= nowDiff) && (latestPoll < futureTime)) || //future time is "closer" and we know it's past our window of latest
                        (now >= latestPoll)) { //or it's both AFTER the latest and in the past (which means that if we wait til future, we will have missed the window
                    needsPoll = true;

                    // Repeating apps count the next interval from the actual poll time, not from
                    // the nominal one, so their schedule shifts with each batched poll.
                    if (mRepeating)
                        mNextPollTime = mPollInterval + now;
                    else
                        mDidOne = true;
                } else {
                    needsPoll = false;
                }
            }

            return needsPoll;
        }

    }

    /**
     * Handles the config-updated broadcast by reloading the minimum interval, and the MY_ACTION
     * broadcast by running a polling pass, both under mLock.
     */
    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            synchronized (mLock) {
                if (intent.getAction().equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
                    if (DEBUG())
                        Log.d(LOG_TAG, "asking mother for updated config values");

                    String dbVal = BlurServiceMother.getConfigValue(Configuration.MIN_POLL_TIME
                            .dbName());

                    mMinPollInterval = Integer.valueOf(dbVal);
                } else if (intent.getAction().equals(MY_ACTION)) {
                    Log.i(LOG_TAG, "alarm fired!");
                    decideWhoNeedsPolling();
                }
            }
        }
    }

    // receives the result of the ordered poll broadcast and releases the wake lock
    private class MyPollingReceiver extends BroadcastReceiver {

        /**
         * Releases one acquisition per result of an ordered poll broadcast; the isHeld check keeps
         * a reference-counted lock from being released below zero, which would throw.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

        	if (mWakeLock != null && mWakeLock.isHeld()) {
                if (DEBUG())
                    Log.d(LOG_TAG, "wake lock released");

                mWakeLock.release();
            }
        }
    }

    /**
     * Default tolerance is half the smallest registered interval plus 1000 ms; example: a smallest
     * interval of 60000 gives 31000 on each side of the nominal time.
     */
    private static final long calculateTolerance() {
        return ((sInstance.mSmallestPollInterval / 2) + 1000); //take into account the smallest of our records
    }

    /**
     * Recomputed from scratch after modify or unregister, since either can raise the minimum; with
     * no apps the result is Long.MAX_VALUE.
     */
    private void calculateShortestInterval() {
        mSmallestPollInterval = Long.MAX_VALUE;
        final Iterator<Entry<String, PMApp>> iterator = mRegisteredApps.entrySet().iterator();
        while (iterator.hasNext()) {
            final Entry<String, PMApp> entry = iterator.next();
            final PMApp app = entry.getValue();
            if (app.mPollInterval < mSmallestPollInterval) {
               mSmallestPollInterval = app.mPollInterval;
            }
        }
        if (DEBUG()) 
            Log.d(LOG_TAG, "calculateShortestInterval(): shortest interval is " + mSmallestPollInterval);
    }

    /**
     * Despite the variable name, this returns the earliest nominal next poll among apps that are
     * not done; easy apps contribute Long.MAX_VALUE.
     */
    private long calculateNextTimeout() {

        long latestTime = Long.MAX_VALUE;

        Iterator<Entry<String, PMApp>> iterator = mRegisteredApps.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, PMApp> entry = iterator.next();
            PMApp app = entry.getValue();

            if (!app.done()) {
                long late = app.getNextPollTime();
                if (late < latestTime)
                    latestTime = late;
            }
        }
        return latestTime;
    }

    /**
     * Polls only when not suspended, connected, and either not on mobile, not roaming, or allowed
     * to roam on data. The first loop finds the nearest wanted time across all apps; the second
     * lets each app choose between now and that shared time, so apps whose windows cover it are
     * batched into one wake.
     */
    void decideWhoNeedsPolling() {

        synchronized (mLock) {

            if ((!mSuspendNotifications) && mDeviceConnected.get() && ((getConnectionType() != ConnectivityManager.TYPE_MOBILE) || (!mRoaming) || mDataRoaming)) {

                final long now = SystemClock.elapsedRealtime();
                long futureTime = Long.MAX_VALUE;
                long wantedFutureTime = Long.MAX_VALUE;
                int numActiveApps = 0;

                Iterator<Entry<String, PMApp>> iterator = mRegisteredApps.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, PMApp> entry = iterator.next();
                    PMApp app = entry.getValue();

                    // Example: app A wants 157000 and app B wants 160000, so futureTime becomes
                    // 157000, and B polls then if its window includes that time.
                    long f = app.getFutureTime(now);

                    if (f < futureTime)
                        futureTime = f;
                }

                if (DEBUG())
                    Log.d(LOG_TAG, "now: " + now + " ,futureTime: " + futureTime);

                iterator = mRegisteredApps.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<String, PMApp> entry = iterator.next();
                    PMApp app = entry.getValue();
                    // Counted before needsPolling runs, so a one-shot polled in this pass still
                    // counts as active for scheduling.
                    if (!app.done())
                        numActiveApps++;

                    if (app.needsPolling(now, futureTime)) {

                        if (DEBUG())
                            Log.d(LOG_TAG, "wake lock acquired");

                        // Here the lock is acquired with a 100 ms timeout; otherwise it is held
                        // until MyPollingReceiver gets the broadcast result.
                        if (CCEUtils.isNonMotoDevice(mParent))
                            mWakeLock.acquire(100);
                        else
                            mWakeLock.acquire();

                        if (DEBUG())
                            Log.d(LOG_TAG, "decideWhoNeedsPolling(): polling " + entry.getKey());

                        Intent intent = new Intent(app.getAction());

                        String[] cats = app.getCategories();

                        if (null != cats)
                            for (int idx = 0; idx < cats.length; idx++) {
                                // Each category the client registered with is added, so its
                                // receiver's filter can match the poll intent.
                                intent.addCategory(cats[idx]);
                            }

                        Bundle creds = new Bundle();
                        creds.putString("com.motorola.blur.service.blur.pm.appsecret", app.getAppSecret());
                        intent.putExtras(creds);

                        // Ordered broadcast with mPollingRecv as result receiver, which is where
                        // the wake lock taken above is released.
                        BSUtils.sendOrderedBroadcast(mParent, intent, mPollingRecv);
                    } else if (!app.done()) {
                        // Apps that chose to wait still need a wake at their own nominal time,
                        // which may be earlier than the shared futureTime.
                        long nextTime = app.getNextPollTime();
                        if (nextTime < wantedFutureTime) {
                            wantedFutureTime = nextTime;
                        }
                    }
                }

                // The next wake is the earlier of the shared future time and any waiting app's own
                // time; with no active apps only mNextTimeout is reset, so the next registration
                // schedules again.
                if (numActiveApps > 0) {
                    if (wantedFutureTime < futureTime)
                        futureTime = wantedFutureTime;

                    mNextTimeout = futureTime;
                    scheduleTask(mNextTimeout);
                } else {
                    mNextTimeout = Long.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Takes an elapsed-realtime deadline. JobSchedulerService gets a delay from now, while the
     * alarm path calls setExact through reflection with ELAPSED_REALTIME_WAKEUP. Any exception,
     * including a missing setExact, is only logged and leaves no new wake set.
     */
    private void scheduleTask(long nextJobTimeUptime) {
        try {
            if (DEBUG()) {
                Log.d(LOG_TAG, "Polling alarm set to expire at: " + nextJobTimeUptime
                        + " Current Time: " + SystemClock.elapsedRealtime());
            }
            if (Build.VERSION.SDK_INT >= SDK_INTRODUCED_JOBSCHEDULER) {
                JobSchedulerService.schedule(MY_ACTION, mParent, nextJobTimeUptime - SystemClock.elapsedRealtime());
            } else {
                // set an exact alarm via reflection
                Class<?> clazz = Class.forName("android.app.AlarmManager");
                Method m = clazz.getMethod("setExact", int.class, long.class, PendingIntent.class);
                m.invoke(mAlarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, nextJobTimeUptime, mPendingIntent);
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "scheduleTask(): ex: " + e);
        }
    }

    /**
     * Cancels whichever mechanism scheduleTask used on this API level.
     */
    private void unscheduleTask() {
        if (Build.VERSION.SDK_INT >= SDK_INTRODUCED_JOBSCHEDULER) {
            JobSchedulerService.cancelJob(MY_ACTION, mParent);
        } else {
            mAlarmManager.cancel(mPendingIntent);
        }
    }

    /**
     * Only sets the flag; an already scheduled wake still fires, and that pass then returns early.
     */
    public void _suspendNotifications() {
        if (DEBUG())
            Log.d(LOG_TAG, "suspendNotifications()");

        synchronized (mLock) {
            mSuspendNotifications = true;
        }
    }

    /**
     * Runs a pass right away; decideWhoNeedsPolling locks mLock again, which is allowed because
     * Java monitors are reentrant.
     */
    public void _resumeNotifications() {
        if (DEBUG())
            Log.d(LOG_TAG, "resumeNotifications()");

        synchronized (mLock) {
            mSuspendNotifications = false;
            decideWhoNeedsPolling();
        }
    }

    /**
     * Return codes: 0 success, -1 name already registered, -2 invalid or too-short schedule, -3
     * null argument, -4 name not registered, -5 secret mismatch, -6 as returned by registerApp.
     */
    private final IPollingManagerService.Stub mBinder = new IPollingManagerService.Stub() {

        @Override
        public int registerApp(final String appName, final String appSecret, final String cbAction,
                final String[] cbCategories,
                final long pollStartTime, final int pollInterval,
                final int pollToleranceLower, final int pollToleranceUpper,
                final boolean repeating) {

            synchronized (mLock) {
                if (DEBUG())
                    Log.d(LOG_TAG, "registerApp(): " + appName);

                if ((null == appName) || (null == appSecret) || (null == cbAction))
                    return -3;

                // The interval must be positive, each tolerance either non-negative or -1
                // (derived), and the wall-clock start time non-negative.
                if ((0 >= pollInterval) || (0 > pollToleranceLower && (-1 != pollToleranceLower)) || (0 > pollToleranceUpper && (-1 != pollToleranceUpper)) || (0 > pollStartTime))
                    return -2;

                // The minimum-interval check is skipped for Integer.MAX_VALUE values and for a
                // derived upper tolerance; example: interval 30000 plus upper 10000 against a
                // minimum of 60000 is rejected.
                if ((Integer.MAX_VALUE != pollInterval) && (Integer.MAX_VALUE != pollToleranceUpper) && (-1 != pollToleranceUpper) && ((pollInterval + pollToleranceUpper) < mMinPollInterval)) {

                    if (DEBUG())
                        Log.d(LOG_TAG, "registerApp(): " + appName + " poll interval " + pollInterval + " smaller than we can handle " + mMinPollInterval);

                    return -2;
                }

                // Each name can hold one registration; changing it goes through modifyApp with the
                // same secret.
                if (mRegisteredApps.containsKey(appName)) {
                    if (DEBUG())
                        Log.d(LOG_TAG, "registerApp(): " + appName + " already registered.");

                    return -1;
                } else {
                    PMApp newApp = new PMApp(appSecret, cbAction, cbCategories, pollStartTime, pollInterval, pollToleranceLower, pollToleranceUpper, repeating);

                    if (null == newApp)
                        return -6;

                    mRegisteredApps.put(appName, newApp);

                    //save a little time this way over calculateShortestInterval()
                    if (pollInterval < mSmallestPollInterval) {
                        mSmallestPollInterval = pollInterval;

                        if (DEBUG())
                            Log.d(LOG_TAG, "registerApp(): shortest interval is " + mSmallestPollInterval);
                    }

                    // Reschedules only when the new app is due before the current wake; otherwise
                    // the existing wake runs a pass that covers it.
                    long latest = calculateNextTimeout();
                    if (latest < mNextTimeout) {
                        mNextTimeout = latest;
                        scheduleTask(mNextTimeout);
                    }

                    return 0;
                }
            }
        }

        @Override
        public int modifyApp(final String appName, final String appSecret,
                final long pollStartTime, final int pollInterval,
                final int pollToleranceLower, final int pollToleranceUpper,
                final boolean repeating) {

            synchronized (mLock) {
                if (DEBUG())
                    Log.d(LOG_TAG, "modifyApp(): " + appName);

                if ((null == appName) || (null == appSecret))
                    return -3;

                if ((0 >= pollInterval) || (0 > pollToleranceLower && (-1 != pollToleranceLower)) || (0 > pollToleranceUpper && (-1 != pollToleranceUpper)) || (0 > pollStartTime))
                    return -2;

                if ((Integer.MAX_VALUE != pollInterval) && (Integer.MAX_VALUE != pollToleranceUpper) && (-1 != pollToleranceUpper) && ((pollInterval + pollToleranceUpper) < mMinPollInterval)) {
                    if (DEBUG())
                        Log.d(LOG_TAG, "modifyApp(): " + appName + " poll interval " + pollInterval + " smaller than we can handle " + mMinPollInterval);

                    return -2;
                }

                if (!mRegisteredApps.containsKey(appName)) {
                    if (DEBUG())
                        Log.d(LOG_TAG, "modifyApp(): " + appName + " not registered.");

                    return -4;
                } else {
                    PMApp app = mRegisteredApps.get(appName);
                    // The secret must match the one given at registration, otherwise nothing
                    // changes.
                    if (0 != app.getAppSecret().compareTo(appSecret)) {
                        if (DEBUG())
                            Log.d(LOG_TAG, "modifyApp() - App Secret does not equal given value");
                        return -5;
                    }

                    app.modify(appSecret, pollStartTime, pollInterval, pollToleranceLower, pollToleranceUpper, repeating);

                    // The modified interval may have been the smallest, so the minimum is rebuilt
                    // from all apps.
                    calculateShortestInterval(); //calculate the shortest interval again
                    
                    long latest = calculateNextTimeout();
                    // A later time leaves the earlier wake in place; that pass then recomputes and
                    // reschedules.
                    if (latest < mNextTimeout) {
                        mNextTimeout = latest;
                        scheduleTask(mNextTimeout);
                    }

                    return 0;
                }
            }
        }

        @Override
        public int unregisterApp(final String appName, final String appSecret) {

            synchronized (mLock) {
                if (DEBUG())
                    Log.d(LOG_TAG, "unregisterApp(): " + appName);

                if ((null == appName) || (null == appSecret))
                    return -3;


                if (!mRegisteredApps.containsKey(appName)) {
                    if (DEBUG())
                        Log.d(LOG_TAG, "unregisterApp(): " + appName + " not registered.");

                    return -4;
                } else {
                    PMApp app = mRegisteredApps.get(appName);
                    if (0 != app.getAppSecret().compareTo(appSecret)) {
                        return -5;
                    }

                    // No reschedule follows; a pending wake still fires and the pass recomputes
                    // the schedule without this app.
                    mRegisteredApps.remove(appName);

                    calculateShortestInterval();
                    return 0;
                }
            }
        }

        @Override
        public void suspendNotifications() {
            _suspendNotifications();
        }

        @Override
        public void resumeNotifications() {
            _resumeNotifications();
        }
    };

    /**
     * Acts only when the roaming flag changes: it rereads the data-roaming setting, notifies
     * clients, then resumes polling if data may be used, or cancels the pending wake while roaming
     * without data roaming.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            synchronized (mLock) {
                if (DEBUG())
                    Log.d(LOG_TAG, "phone state: " + serviceState);

                boolean oldRoaming = mRoaming;

                mRoaming = serviceState.getRoaming();

                if (mRoaming != oldRoaming) {
                    mDataRoaming = Settings.Secure.getInt(mParent.getContentResolver(), Settings.Secure.DATA_ROAMING, 0) == 1;

                    sendRoamingIntent();

                    if (!mRoaming || mDataRoaming) {
                        decideWhoNeedsPolling();
                    } else {
                        unscheduleTask();
                    }
                }
            }
        }
    }

    /**
     * Tracks doze mode, network changes and the background-data setting, updating the atomic
     * connectivity state without taking mLock.
     */
    private class MyConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                        // Apps exempt from battery optimizations keep their normal polling through
                        // doze changes.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && mPowerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                            // Do nothing
                            if (DEBUG())
                                Log.d(LOG_TAG, "ignoring DEVICE_IDLE_MODE_CHANGED connectivity_action: since the app is whitelisted");
                            return;
                        }
                        NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
                        if (DEBUG())
                                Log.d(LOG_TAG, "connectivity_action: " + netInfo);
                        // Entering doze clears the connection state; if a network is still up,
                        // clients are told they are disconnected and the wake is cancelled.
                        // Leaving doze re-reads the live network.
                        if(checkForDeviceIdle(context)){
                            if (netInfo != null && netInfo.isConnected()) {
                                sendConnectivityIntent();
                            }else {
                                if (DEBUG())
                                    Log.d(LOG_TAG, "ignoring connectivity_action: since there is no change in connectivity");
                            }
                        } else{
                            checkConnectivityAndSendIntent(intent, netInfo);
                        }
                    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        // Uses the network named in the broadcast, which need not be the active
                        // one; checkConnectivityAndSendIntent filters out unrelated networks.
                        NetworkInfo netInfo = intent
                                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        if (DEBUG()) {
                            Log.d(LOG_TAG, "connectivity_action: " + netInfo);
                        }

                        if (checkForDeviceIdle(context)){
                            if (DEBUG()) {
                                Log.d(LOG_TAG, "ignoring connectivity_action: since we are in doze mode ");
                            }
                            unscheduleTask();
                        } else{
                            checkConnectivityAndSendIntent(intent, netInfo);
                        }
                    } else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
                        Intent backStatus = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");

                        boolean backgroundDataOkay = false;

                        NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
                        if (DEBUG()) {
                            Log.d(LOG_TAG, "connectivity_action: " + netInfo);
                        }

                        // With no active network background data counts as off; otherwise it is
                        // off only when DISCONNECTED and BLOCKED together.
                        if (netInfo != null) {
                            backgroundDataOkay = !((netInfo.getState() == NetworkInfo.State.DISCONNECTED) &&
                                    (netInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED));
                        }

                        backStatus.putExtra("com.motorola.blur.service.blur.pm.backgroundData", backgroundDataOkay);
                        CCEUtils.sendIntent(mParent, backStatus);

                        // Background data switching on resumes polling immediately; switching off
                        // suspends it.
                        if (backgroundDataOkay) {
                            _resumeNotifications();
                        } else {
                            _suspendNotifications();
                        }
                    }
                }
            }
        }

        /**
         * On API 23 and up, when not exempt from battery optimizations and the device is idle, it
         * also marks the device disconnected as a side effect.
         */
        private boolean checkForDeviceIdle(Context context){
            boolean isIdle = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !mPowerManager.isIgnoringBatteryOptimizations(context.getPackageName())
                            && mPowerManager.isDeviceIdleMode()) {
                isIdle = true;
                mDeviceConnected.set(false);
                mConnectionType.set(-1);
                mNetworkInfo.set(null);
            }
            return isIdle;
        }

        /**
         * A connected event of a supported type records it as current. A disconnect counts only
         * when it is for the type currently in use, so on Wi-Fi a mobile disconnect changes
         * nothing. A null network marks the device offline and cancels the wake without notifying
         * clients.
         */
        private void checkConnectivityAndSendIntent(Intent intent, NetworkInfo netInfo){
            if (netInfo != null) {
                if((netInfo.getType() == ConnectivityManager.TYPE_MOBILE) ||
                        (netInfo.getType() == ConnectivityManager.TYPE_WIFI) ||
                        (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) ||
                        (netInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN)) {

                    boolean somethingChanged = false;

                    if(netInfo.isConnected()){
                        somethingChanged = true;
                        mDeviceConnected.set(true);
                        mConnectionType.set(netInfo.getType());
                        mNetworkInfo.set(netInfo);
                    } else if (mDeviceConnected.get() && (netInfo.getType()==mConnectionType.get())){
                        somethingChanged = true;
                        mDeviceConnected.set(false);
                        mConnectionType.set(-1);
                        mNetworkInfo.set(null);
                    }

                    if (somethingChanged) {
                        sendConnectivityIntent();
                    } else {
                        if (DEBUG())
                            Log.d(LOG_TAG, "not sending out intent since this notification wasn't for the active network or it was and nothing has changed: " + mNetworkInfo.get());
                    }
                } else {
                    if (DEBUG())
                        Log.d(LOG_TAG, "ignoring connectivity_action: since I don't like the type: " + netInfo);
                }
            } else {
                mDeviceConnected.set(false);
                mConnectionType.set(-1);
                mNetworkInfo.set(null);

                unscheduleTask();

                if (DEBUG())
                    Log.d(LOG_TAG, "ignoring connectivity_action: since netInfo is " + netInfo);
            }
        }

        /**
         * Clients get the cached connected flag and type; a connected state then runs a polling
         * pass, and a disconnected one cancels the pending wake.
         */
        private void sendConnectivityIntent(){
            // broadcast connectivity change since we are trying to mimic
            // CONNECTIVITY_ACTION from Android
            Intent connStatus = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");

            connStatus.putExtra("com.motorola.blur.service.blur.pm.connectivity", mDeviceConnected.get());
            connStatus.putExtra("com.motorola.blur.service.blur.pm.connectivityType", mConnectionType.get());

            // Clients are sent the connectivity intent only when CCEUtils.isNonMotoDevice is true
            // for the parent.
            if (CCEUtils.isNonMotoDevice(mParent))
                CCEUtils.sendIntent(mParent, connStatus);

            if (mDeviceConnected.get()) {
                decideWhoNeedsPolling();
            } else {
                unscheduleTask();
            }
        }
    }

    /**
     * Watches the data-roaming setting so that a change while roaming can resume polling or be
     * reported to clients.
     */
    private class MyContentObserver extends ContentObserver {

        public MyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The setting is read before taking mLock, and a value equal to the cached flag causes
            // no broadcast.
            boolean dataRoaming = Settings.Secure.getInt(mParent.getContentResolver(), Settings.Secure.DATA_ROAMING, 0) == 1;

            synchronized (mLock) {
                if (dataRoaming != mDataRoaming) {
                    mDataRoaming = dataRoaming;
                    sendRoamingIntent();
                    // polling was unscheduled while roaming without data roaming
                    if (mRoaming && mDataRoaming) {
                        decideWhoNeedsPolling();
                    }
                }
            }
        }
    }
}
