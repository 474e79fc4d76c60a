/*
 * Runs web service requests on a fixed-size thread pool and decides, before and after each call,
 * whether to send, refuse, retry at once or park the request for later. Requests arrive either as
 * broadcast intents handled by MyIntentReceiver or in-process through initiateWebRequest. Each
 * request is wrapped in a WSTransaction whose run method calls inspectMMApiRequest to fill in
 * credentials and check API blocks, then doRequest, then inspectMMApiResponse to pick the next
 * Action. Parked transactions sit in the shared mWaitingRequests queue until a connectivity,
 * back-off "try now" or successful-login broadcast, or a later successful response, resubmits
 * them. Responses go back through one of three WSRequestNotifyType variants (broadcast intent,
 * bound AIDL service or direct callback), and getInstance with arguments must run before the
 * no-argument getInstance or getMMApiWSBase.
 */
package com.motorola.blur.service.blur.ws;

import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.IWSRequestCallback;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.MMApiError;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.blur.WSResponseParcel;
import com.motorola.blur.service.blur.deviceprovisioning.Nonce;
import com.motorola.blur.service.blur.deviceprovisioning.ProvisionWS;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.AccountException;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * ====== MMApiWebService ======
 *
 * MMApi web service interface: processes web service requests sent via broadcast intents
 * (answered by intent or over AIDL) or made in-process with a callback. Processing is done in
 * a pool of threads. Requests that cannot be done right now (no network, doze, re-login needed)
 * are queued and retried later, and OAuth credentials are filled in before each request.
 *
 * The incoming request intents carry these extras:
 * <ul>
 *   <li><tt>com.motorola.blur.service.ws.key.requestdata</tt>: the key of the parcelable
 *       MMApiWSRequest in this intent</li>
 *   <li><tt>com.motorola.blur.service.ws.key.responsedata</tt>: the key under which the
 *       response is put in the response intent</li>
 * </ul>
 */
public final class MMApiWebService implements MMApiBlockService.UnblockListener {
    /** Timeout for bind, in millis */
    private static final int BIND_TIMEOUT = 30 * 1000;

    /**
     * isIdleOrAppStandbyMode checks doze and app standby only on API levels at or above this one,
     * because the PowerManager and UsageStatsManager calls it uses exist only from there on. On
     * lower levels the check always reports active.
     */
    private static final int SDK_INTRODUCED_DOZE_MODE = Build.VERSION_CODES.M;

    /**
     * This name is used to report connect status to MMApiBackOffService and to cancel back-off
     * there. The receiver also matches it against the app-name extra of "try now" broadcasts, so
     * only back-off signals for this class drain the queue.
     */
    public final static String BACKOFF_APPNAME = "MMAPIWebServiceRequest";

    private final static String LOG_TAG = "MMApiWebService";

    /**
     * This flag is static, so it is shared by every thread. It is set while a background thread
     * refreshes a user auth token after an INVALID_SESSION response, and compareAndSet lets only
     * one refresh run at a time.
     */
    private static AtomicBoolean mSsoValidate = new AtomicBoolean(false);

    /** Holds outstanding requests that we will be doing */
    private class WSTransaction implements Runnable {
        /**
         * The request is null when the intent carried no MMApiWSRequest; run then only logs and
         * returns, and nobody is notified.
         */
        private final MMApiWSRequest mRequest;

        private final IMMApiWSRequestHandler.WSRequestNotifyType mReqNotifyType;

        /** Use this to create new ones from appications via intents */
        WSTransaction(Intent intent, boolean useAIDL) {
            // The intent carries two keys. The requestdata extra names the key under which the
            // parcelable request is stored, and the responsedata extra names the key to use for
            // the reply.
            String requestDataKey = intent
                    .getStringExtra("com.motorola.blur.service.ws.key.requestdata");
            String responseDataKey = intent
                    .getStringExtra("com.motorola.blur.service.ws.key.responsedata");
            Parcelable packedBundle = intent.getParcelableExtra(requestDataKey);

            // The instanceof test also rejects a null extra, so a missing key and a wrong type
            // both end here with null fields.
            if (!(packedBundle instanceof MMApiWSRequest)) {
                mLog.e(LOG_TAG, "received improper request, ignoring..." + "requestDataKey: "
                        + requestDataKey + " responseDataKey: " + responseDataKey);
                mRequest = null;
                mReqNotifyType = null;
                return;
            }

            mRequest = (MMApiWSRequest) packedBundle;
            // useAIDL is true only for the ".request.aidl" action. The response is then delivered
            // by binding to a service for the response's action; otherwise it is broadcast under
            // responseDataKey.
            mReqNotifyType = useAIDL ? new WSAIDLNotifyType(mCtxt, mLog) : new WSIntentNotifyType(
                    mCtxt, mLog, responseDataKey);
        }

        /** Use this to create them internally within this class */
        WSTransaction(MMApiWSRequest req, WSRequestCallback cb) {
            // The callback may be null, in which case WSCallbackNotifyType reports every response
            // as not handled.
            mRequest = req;
            mReqNotifyType = new WSCallbackNotifyType(cb);
        }

        public MMApiWSRequest getRequest() {
            return mRequest;
        }

        public String toString() {
            return "WSTransaction(" + mRequest.toString() + ")";
        }

        public void run() {
            if (mRequest == null) {
                mLog.e(LOG_TAG, "WSTransaction - no request to run!");
                return;
            }

            mLog.d(LOG_TAG, "processing: " + mRequest);

            // Inspection writes the app id, secret and token onto mRequest itself. Because it runs
            // again on every retry, each attempt picks up tokens refreshed since the previous one.
            InspectionResult result = inspectMMApiRequest(mRequest);
            if (Action.TRY_AGAIN_LATER == result.action) {
                mLog.i(LOG_TAG, "request will be re-tried again later: " + mRequest.id());
                mWaitingRequests.add(this);
                return;
            }
            // notify only when the request can't be processed at all
            if (Action.DO_NOT_ALLOW == result.action) {
                mLog.i(LOG_TAG, "request: " + mRequest.id()
                        + " is not allowed, error: " + result.error);
                // The refusal response has no data. blockingTimeout, in whole seconds, is set only
                // when an active block from MMApiBlockService caused the refusal, so the caller
                // learns how long to wait.
                MMApiWSResponse resp = mRequest.createResponse(0, null);
                resp.setError(result.error);
                if (result.blockingTimeout > 0) {
                    resp.setBlockingTimeout(result.blockingTimeout);
                }
                mReqNotifyType.notifyOfResponse(resp);
                return;
            }

            // The partial wake lock keeps the CPU running through the network call and the
            // response inspection. The finally block releases it even if doRequest or the
            // inspection throws.
            PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            try {
                wakeLock.acquire();
                MMApiWSResponse resp = doRequest(mRequest, mReqNotifyType);

                // update WSTransaction based on WSResponse
                // getReqKey and getOffset is needed to ensure
                // a paged request can use this new request
                mRequest.setOffset(resp.getOffset());
                mRequest.setReqKey(resp.getReqKey());

                // The originator is notified only once, when no further attempt is scheduled;
                // failures that lead to a retry stay silent.
                boolean oneLastNotify = true;
                result = inspectMMApiResponse(mRequest, resp);
                if (Action.TRY_AGAIN_LATER == result.action) {
                    mLog.i(LOG_TAG, "request will be re-tried again later: " + mRequest.id());
                    // A parked transaction waits for a connectivity broadcast, a back-off "try
                    // now", a successful-login broadcast or another request's success, since each
                    // of these calls retryWaitingReqs.
                    mWaitingRequests.add(this);
                    oneLastNotify = false;
                } else if (Action.TRY_AGAIN_NOW == result.action) {
                    mLog.i(LOG_TAG, "request will be re-tried again now: " + mRequest.id());
                    // The same transaction goes back to the pool at once. In the shown inspection
                    // this happens only for OAUTH_SIGNATURE_INVALID, and it is bounded by the
                    // request's own counter against mOauthSignatureInvalidErrRetryCount.
                    _runTask(this);
                    oneLastNotify = false;
                }

                if (oneLastNotify) {
                    // No more retries, let the originator know we're done.
                    mReqNotifyType.notifyOfResponse(resp);

                    // Keep the device awake for a while so the receiver gets a chance
                    // to handle the response.
                    PowerManager.WakeLock lastChanceWakeLock = mPowerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG + ".lastChance");
                    // This timed acquire is released by the system after mWakeLockTime
                    // milliseconds; the shown code never releases it explicitly.
                    lastChanceWakeLock.acquire(mWakeLockTime);
                }
            } finally {
                wakeLock.release();
            }
        }

        /**
         * clearWaitingButFinishedReqs uses this for parked requests. If the request no longer
         * allows retries, an empty response with the given error is delivered and true tells the
         * caller to drop the transaction; a request that may still retry stays parked and false is
         * returned.
         */
        public boolean requestIsDone(ErrorTranslator.ErrorCodes err) {
            boolean done = false;
            if (!mRequest.shouldRetry()) {
                MMApiWSResponse resp = mRequest.createResponse(0, null);
                resp.setError(err);
                mReqNotifyType.notifyOfResponse(resp);
                done = true;
            }
            return done;
        }
    }

    /**
     * This is read from configuration at construction and again on each config-updated broadcast.
     * It is true only when the stored value is exactly "1".
     */
    private boolean mRetryOnOauthSignatureInvalidErr = false;

    /**
     * Sets how many immediate retries one request gets after OAUTH_SIGNATURE_INVALID. A config
     * value that isn't an integer becomes 0, which turns those retries off even when the flag
     * above is on.
     */
    private int mOauthSignatureInvalidErrRetryCount = 0;

    /**
     * The field is volatile so that the unsynchronized first check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile MMApiWebService instance_;

    /**
     * This is the floor for the pool size: a configured size that is missing, or below 1, becomes
     * 1.
     */
    static final int THREAD_POOL_MIN_THREAD_COUNT = 1;

    /**
     * Passed to MyThreadPool as the keep-alive time for idle threads.
     */
    static final int THREAD_POOL_THREAD_TIMEOUT = 60; /* seconds */

    private IPlatform mEnv;

    private IPlatform.Logger mLog;

    private IPlatform.Configurations mConfig;

    private IPlatform.Network mNetwork;

    private Context mCtxt;

    private MMApiBackOffService mBackOffService;

    private MMApiBlockService mBlockService;

    private ExecutorService mThreadPool;

    private IPlatform.DeviceInfo mDevInfo;

    private MMApiWSBase mMMApiWSBase;

    /**
     * Holds the parked transactions. It is a concurrent queue because pool threads add to it while
     * the receiver and inspectMMApiResponse drain it.
     */
    private ConcurrentLinkedQueue<WSTransaction> mWaitingRequests;

    /**
     * shutdown sets this flag, and doRequest then answers ShutdownError without touching the
     * network.
     */
    private AtomicBoolean mShutdown;

    /**
     * This stat, like the one below, stays null if creating it threw, so each use checks for null
     * first.
     */
    private Stat.Single mLastWSError;

    private Stat.Single mLastWSSuccess;

    private PowerManager mPowerManager;

    /**
     * Sets the lifetime in milliseconds of the last-chance wake lock taken after a final
     * notification. It is reloaded on config update.
     */
    private long mWakeLockTime;

    private int[] mBackOffValues;

    private int mMaxServiceDownCount;

    /**
     * Counts ServiceDownError responses in a row. A success, or a Forbidden error that carries a
     * message, sets it back to zero.
     */
    private int mServiceDownCount = 0;

    /**
     * The constructor sets up collaborators first, registers for unblock events, builds the pool,
     * registers the broadcast receiver, and only then loads the queue, flags, stats and
     * config-driven values.
     */
    private MMApiWebService(IPlatform env, IWsENV wsEnv) {

        this.mEnv = env;
        this.mLog = mEnv.getLogger();
        this.mConfig = mEnv.getConfiguration();
        this.mNetwork = mEnv.getNetwork();
        this.mCtxt = mEnv.getContext();
        this.mMMApiWSBase = MMApiWSBase.getInstance(env, wsEnv);
        this.mBackOffService = MMApiBackOffService.getInstance(env);
        this.mBlockService = MMApiBlockService.getInstance(env);
        // Registering makes MMApiBlockService call onUnblocked when a block on an API root URL
        // ends, which may restart provisioning or login.
        mBlockService.registerUnblockListener(this);
        this.mDevInfo = mEnv.getDeviceInfo();

        Integer threadPoolSize = mConfig.getThreadPoolSize();
        if (null != threadPoolSize) {
            // Clamp: a configured size of 0 or a negative size becomes 1, while a size of 4 stays
            // 4.
            threadPoolSize = (threadPoolSize < THREAD_POOL_MIN_THREAD_COUNT
                    ? THREAD_POOL_MIN_THREAD_COUNT
                    : threadPoolSize);
        } else {
            threadPoolSize = THREAD_POOL_MIN_THREAD_COUNT;
        }
        // The pool has a fixed size and an unbounded LinkedBlockingQueue, so execute does not
        // reject tasks while the pool runs; surplus tasks wait in the queue.
        this.mThreadPool = new MyThreadPool(threadPoolSize, THREAD_POOL_THREAD_TIMEOUT);

        // actions handled by MyIntentReceiver
        IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        filter.addAction("com.motorola.blur.service.mmapiws.request");
        filter.addAction("com.motorola.blur.service.mmapiws.request.aidl");
        filter.addAction("com.motorola.blur.service.mmapi.trynow");
        filter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
        filter.addAction("com.motorola.blur.service.mmapi.succesful.login");
        // A single receiver handles connectivity changes, both request actions, back-off "try
        // now", config updates and successful login; see MyIntentReceiver.onReceive.
        BSUtils.registerReceiver(this.mCtxt, this.mRecv, filter);

        mBackOffValues = this.mConfig.getBackOffTimeValues();
        mWaitingRequests = new ConcurrentLinkedQueue<WSTransaction>();
        mShutdown = new AtomicBoolean(false);

        try {
            mLastWSError = Stat.Single.newInstance("MMApiWebService.lastWSError",
                    BlurServiceMother.StatLevels.HIGH);
            mLastWSSuccess = Stat.Single.newInstance("MMApiWebService.lastWSSuccess",
                    BlurServiceMother.StatLevels.HIGH);
        } catch (Exception ex) {
            // stats are optional
        }

        mPowerManager = (PowerManager) mCtxt.getSystemService(Context.POWER_SERVICE);
        // mWakeLockTime is later passed to WakeLock.acquire(long), so the configured value is
        // treated as milliseconds.
        mWakeLockTime = this.mConfig.getWakelockTime().intValue();

        this.mRetryOnOauthSignatureInvalidErr = this.mConfig.getConfigValue(
                Configuration.MMAPI_RETRY_OAUTH_SIG_INVALID_ERR.dbName()).equals("1");
        try {
            // The same parse and fallback run again in the receiver on each config update.
            this.mOauthSignatureInvalidErrRetryCount = Integer
                    .valueOf(this.mConfig.getConfigValue(Configuration.MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT
                            .dbName()));
        } catch (NumberFormatException e) {
            mLog.e(LOG_TAG, "Error parsing MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT");
            this.mOauthSignatureInvalidErrRetryCount = 0;
        }

        mLog.registerTag(LOG_TAG);
    }

    private static class MyThreadPool extends ThreadPoolExecutor {
        MyThreadPool(int threadCount, int idleTimeoutInSeconds) {
            // Core and maximum sizes are both threadCount. The threads come from BlurThreadFactory
            // at background priority under a fixed name.
            super(threadCount, threadCount, idleTimeoutInSeconds, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new BlurThreadFactory(
                            "Mother-MyThreadPool", android.os.Process.THREAD_PRIORITY_BACKGROUND));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }
    }

    /**
     * This uses double-checked locking. Only the first call's env and wsEnv matter, and later
     * calls return the existing instance and ignore their arguments.
     */
    public static MMApiWebService getInstance(IPlatform env, IWsENV wsEnv) {
        if (null == instance_) {
            synchronized (MMApiWebService.class) {
                if (null == instance_) {
                    instance_ = new MMApiWebService(env, wsEnv);
                }
            }
        }
        return instance_;
    }

    public static MMApiWebService getInstance() {
        if (null == instance_) {
            // Callers that reach this before the two-argument getInstance get an
            // IllegalStateException, and getMMApiWSBase behaves the same way.
            throw new IllegalStateException("MMApi Web Service is not initialized");
        }
        return instance_;
    }

    /**
     * Setting the flag first makes in-flight and still-queued transactions get ShutdownError from
     * doRequest, which inspectMMApiResponse maps to CONTINUE so their originators are still told.
     * After the pool shuts down, _runTask refuses new work, and unregistering stops further
     * broadcasts.
     */
    public void shutdown() {
        mLog.d(LOG_TAG, "Shutting down ...");
        mShutdown.set(true);
        mThreadPool.shutdown();
        BSUtils.unregisterReceiver(this.mCtxt, mRecv);
    }

    /** Whether any requests are queued for a later retry */
    public boolean hasWaitingReqs() {
        return !mWaitingRequests.isEmpty();
    }

    private void retryWaitingReqs() {
        // Each transaction polled here is handed back to the pool. One that fails again is
        // re-added to the queue by its own run on a pool thread.
        while (!mWaitingRequests.isEmpty()) {
            WSTransaction transaction = mWaitingRequests.poll();
            _runTask(transaction);
        }
    }

    private void _initiateWebRequest(MMApiWSRequest req, WSRequestCallback callback) {
        mLog.v(LOG_TAG, "initiateWebRequest" + req.toString());
        WSTransaction transaction = new WSTransaction(req, callback);
        // now let's pass it onto the pool for processing
        _runTask(transaction);
    }

    /**
     * This returns immediately. The response reaches the callback later on a pool thread, after
     * any retries have finished.
     */
    public void initiateWebRequest(MMApiWSRequest req, WSRequestCallback callback) {
        _initiateWebRequest(req, callback);
    }

    private void _runTask(Runnable task) {
        if (!mThreadPool.isShutdown()) {
            mThreadPool.execute(task);
        } else {
            // After shutdown the task is dropped with only a log line, so its originator is never
            // notified.
            mLog.e(LOG_TAG, "_runTask(): trying to execute task after I've been killed: " + task);
        }
    }

    /**
     * Computes HMAC-SHA1 over payload, keyed by the secret's bytes in the platform default
     * charset, and returns it Base64 encoded. For example, the 20-byte MAC encodes to 28
     * characters. Any failure, including a null secret, returns the empty initial value.
     */
    private String generateToken(String secret, byte[] payload) {
        String result = "";
        try {
            // Get an hmac_sha1 key from the key
            SecretKey key = new SecretKeySpec(secret.getBytes(), "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(key);

            // compute the hmac on input data bytes
            m.update(payload);
            byte[] mac = m.doFinal();

            result = new String(Base64.encode(mac, Base64.DEFAULT), "UTF-8");
            // Remove new lines added by the default Base64 encoding
            result = result.replaceAll("[\\n]", "");

        } catch (Exception e) {
            mLog.e(LOG_TAG, "Failed to generate token to sign provisioning request");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The work runs on the pool rather than the caller's thread. The ConcurrentLinkedQueue
     * iterator is weakly consistent, so removing entries while iterating throws no
     * ConcurrentModificationException.
     */
    public void clearWaitingButFinishedReqs(final ErrorTranslator.ErrorCodes err) {
        final MMApiWebService self = this;
        _runTask(new Runnable() {
            public void run() {
                for (WSTransaction transaction : self.mWaitingRequests) {
                    if (transaction.requestIsDone(err)) {
                        self.mWaitingRequests.remove(transaction);
                    }
                }
            }
        });
    }

    /**
     * Performs the request synchronously. Returns an error response if shutting down, if there
     * is no network or the app is in doze / app standby, or if the request needs a provisioned
     * device and the device is not provisioned.
     */
    public MMApiWSResponse doRequest(final MMApiWSRequest req,
            IMMApiWSRequestHandler.WSRequestNotifyType rnt) {
        MMApiWSResponse resp;

        // The retry count goes up before any check, so attempts that end early on shutdown, no
        // network or a missing device id are counted too.
        req.upRetryCount();
        if (mShutdown.get()) {
            mLog.i(LOG_TAG, "doRequest(): shutting down, not doing request: " + req.id());
            resp = req.createResponse(0, null);
            resp.setError(ErrorTranslator.ErrorCodes.ShutdownError);
            return resp;
        }
        /** check: are we able to get onto the WebService? */
        if (!mNetwork.hasNetwork() || isIdleOrAppStandbyMode()) {
            mLog.i(LOG_TAG, "doRequest(): not connected, returning with an error reqid : "
                    + req.id());
            mLog.i(LOG_TAG, "isIdleOrAppStandbyMode " + isIdleOrAppStandbyMode());
            resp = req.createResponse(0, null);
            resp.setError(ErrorTranslator.ErrorCodes.RadioDownError);
            // The response echoes the request's offset and key because run copies them back onto
            // the request; without this a paged request would lose its position when it is parked.
            resp.setOffset(req.getOffset());
            resp.setReqKey(req.getReqKey());
            return resp;
        }

        // do request only when device is provisioned
        String devId = mConfig.getMMApiDeviceID();
        if (req.requireProvisionedDevice() && TextUtils.isEmpty(devId)) {
            mLog.i(LOG_TAG, "doRequest(): device not provisioned cannot allow the request: "
                    + req.id());

            resp = req.createResponse(0, null);
            // inspectMMApiResponse answers NotAllowedError by starting device provisioning and
            // then letting whatNext decide whether to park the request.
            resp.setError(ErrorTranslator.ErrorCodes.NotAllowedError);
            return resp;
        }

        // Only here is the call handed to MMApiWSBase, together with the device id and the notify
        // type for the actual HTTP exchange.
        resp = mMMApiWSBase.doRequest(req, devId, rnt);

        return resp;
    }

    /**
     * Returns true when the device is in doze mode, or when the watched packages are all inactive
     * in app standby. Both checks apply only if this app is neither exempt from battery
     * optimizations nor temporarily whitelisted; below the doze API level the result is always
     * false.
     */
    private boolean isIdleOrAppStandbyMode() {
        boolean inactive = false;
        if (Build.VERSION.SDK_INT >= SDK_INTRODUCED_DOZE_MODE) {

            UsageStatsManager usageStats = (UsageStatsManager) mCtxt
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            if (!mPowerManager.isIgnoringBatteryOptimizations(mCtxt.getPackageName()) //
                    && !isAppTempWhiteListed()) {
                // Not ignoring battery optimizations, do
                // additional checks let's check for idle mode
                if (!mPowerManager.isDeviceIdleMode()) {

                    // let's check stand by mode
                    if (CCEUtils.isNonMotoDevice(mCtxt)) {
                        // On devices that CCEUtils reports as non-vendor, only this app's own
                        // standby state counts.
                        inactive = usageStats.isAppInactive(mCtxt.getPackageName());
                    } else {
                        // for moto devices check each app used in
                        // mother to determine if app is inactive
                        if (usageStats.isAppInactive("com.motorola.ccc.checkin")
                                && usageStats.isAppInactive("com.motorola.ccc.devicemanagement")
                                && usageStats.isAppInactive("com.motorola.ccc.notification")
                                && usageStats.isAppInactive("com.motorola.ccc.ota")) {
                            /*
                             * Dont check for internal on user device
                             */
                            if ("user".equalsIgnoreCase(Build.TYPE)) {
                                inactive = true;
                            } else {
                                inactive = usageStats.isAppInactive("com.motorola.ccc.internal");
                            }
                        }
                    }
                } else {
                    // device is in idle (doze) mode
                    inactive = true;
                }
            }
        }

        return inactive;
    }

    /**
     * A null or empty whitelist returns false. Otherwise the process uid is looked up by binary
     * search, and a non-negative index means a match, because a miss returns a negative insertion
     * point.
     */
    private boolean isAppTempWhiteListed() {
        boolean tempWhiteListed = false;

        int[] appIdTempWhiteList = getAppIdTempWhitelist();
        int sizeTempWhiteList = (appIdTempWhiteList != null) ? appIdTempWhiteList.length : 0;

        if (sizeTempWhiteList > 0) {
            // Binary search needs a sorted array, so the array returned by the reflective call is
            // sorted in place first.
            Arrays.sort(appIdTempWhiteList);
            int appId = android.os.Process.myUid();
            int index = Arrays.binarySearch(appIdTempWhiteList, appId);
            if (index > -1) {
                mLog.i(LOG_TAG, "App is temporarily whitelisted uid = " + appId);
                tempWhiteListed = true;
            }
        }

        return tempWhiteListed;
    }

    /**
     * Uses reflection on hidden platform classes: ServiceManager.getService("deviceidle") gives a
     * binder, IDeviceIdleController.Stub.asInterface wraps it, and getAppIdTempWhitelist is called
     * on the result. Any failure, such as a missing class or a denied call, is logged and returns
     * null.
     */
    private int[] getAppIdTempWhitelist() {
        int[] appIdTempWhiteList = null;

        try {
            Class<?> iDeviceIdleControllerClass = Class
                    .forName("android.os.IDeviceIdleController$Stub");
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");

            Method getAppIdTempWhiteListMethod = iDeviceIdleControllerClass
                    .getMethod("getAppIdTempWhitelist");
            Method asInterfaceMethod = iDeviceIdleControllerClass.getMethod("asInterface",
                    IBinder.class);
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);

            Object iDeviceIdle = asInterfaceMethod.invoke(null,
                    getServiceMethod.invoke(null, "deviceidle"));

            appIdTempWhiteList = (int[]) getAppIdTempWhiteListMethod.invoke(iDeviceIdle);
        } catch (Exception e) {
            mLog.e(LOG_TAG, "isAppTempWhiteListed exception " + e);
        }

        return appIdTempWhiteList;
    }

    public static MMApiWSBase getMMApiWSBase() {
        // This throws IllegalStateException if the service has not been created yet.
        return getInstance().mMMApiWSBase;
    }

    private class MyIntentReceiver extends BroadcastReceiver {
        /** The code here handles pending intents mostly */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The lock is the outer instance, the same monitor as the synchronized
            // inspectMMApiResponse, so config reloads and queue draining here never run at the
            // same moment as a response inspection.
            synchronized (MMApiWebService.this) {
                final String action = intent.getAction();
                if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
                    boolean connected = intent.getBooleanExtra(
                            "com.motorola.blur.service.blur.pm.connectivity", false);
                    if (!connected) {
                        /** tell the backoff service to stop trying to retry these */
                        mBackOffService.cancelBackOff(BACKOFF_APPNAME);
                    } else {
                        /** we got a data connectivity notice. Is anyone waiting? */
                        if (hasWaitingReqs()) {
                            mLog.d(LOG_TAG,
                                    "Received data connectivity intent from PollingManager .. retry the waiting requests: "
                                            + mWaitingRequests.size());
                            retryWaitingReqs();
                        }
                    }
                } else if (action.equals("com.motorola.blur.service.mmapi.trynow")) {
                    // The MMApiBackOffService says it's okay for the pending requests to attempt
                    // doing it again.
                    String appName = intent
                            .getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname");
                    // Only the back-off entry registered under BACKOFF_APPNAME triggers a retry
                    // here.
                    if ((null != appName) && appName.equals(BACKOFF_APPNAME)) {
                        mLog.d(LOG_TAG,
                                "MMApiBackOffService told us it's okay to retry the waiting requests: "
                                        + mWaitingRequests.size());
                        retryWaitingReqs();
                    }
                } else if (intent.getAction().equals("com.motorola.blur.service.mmapiws.request")) {
                    // A malformed intent still creates a transaction, but its run only logs
                    // because the request is null.
                    _runTask(new WSTransaction(intent, false));
                } else if (intent.getAction().equals("com.motorola.blur.service.mmapiws.request.aidl")) {
                    _runTask(new WSTransaction(intent, true));
                } else if (action.equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
                    // This reload mirrors the constructor, and MMApiWSBase is then asked to reload
                    // its own settings.
                    mWakeLockTime = mConfig.getWakelockTime().intValue();
                    mBackOffValues = mConfig.getBackOffTimeValues();
                    mRetryOnOauthSignatureInvalidErr = mConfig.getConfigValue(
                            Configuration.MMAPI_RETRY_OAUTH_SIG_INVALID_ERR.dbName()).equals("1");
                    try {
                        mOauthSignatureInvalidErrRetryCount = Integer
                                .valueOf(mConfig.getConfigValue(Configuration.MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT
                                        .dbName()));
                    } catch (NumberFormatException e) {
                        mLog.e(LOG_TAG, "Error parsing MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT");
                        mOauthSignatureInvalidErrRetryCount = 0;
                    }

                    mMMApiWSBase.updateConfiguration();
                } else if (action.equals("com.motorola.blur.service.mmapi.succesful.login")) {
                    mLog.d(LOG_TAG,
                            "MMApiWebService told us to retry waiting request since device is successfully provisioned: "
                                    + mWaitingRequests.size());
                    // Requests parked for re-login, such as device-session retries after
                    // INVALID_SESSION, are resubmitted now.
                    retryWaitingReqs();
                } else {
                    mLog.w(LOG_TAG, "ignoring intent with action: " + intent.getAction());
                }
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body, so the receiver already exists
     * when the constructor registers it.
     */
    private MyIntentReceiver mRecv = new MyIntentReceiver();

    /**
     * Delivers a response as a broadcast whose action, and optional category, come from the
     * response itself, so the request decides who receives its answer.
     */
    private static class WSIntentNotifyType implements IMMApiWSRequestHandler.WSRequestNotifyType {
        private final String mResponseDataKey;

        private Context mCtx = null;

        private IPlatform.Logger mLog = null;

        public WSIntentNotifyType(Context ctx, IPlatform.Logger log, String responseDataKey) {
            mResponseDataKey = responseDataKey;
            mCtx = ctx;
            mLog = log;
        }

        /** For this guy, we simply send a broadcast */
        public boolean notifyOfResponse(MMApiWSResponse response) {
            boolean sent = false;

            if (!(response instanceof Parcelable)) {
                mLog.e(LOG_TAG, "response not parcelable, ignoring...responseDataKey: "
                        + mResponseDataKey + " resp: " + response);
                return sent;
            }

            // get a response set up and ready to rock:
            Intent myIntent = new Intent(response.getAction());

            String responseCategory = response.getIntentCategory();

            if (responseCategory != null) {
                myIntent.addCategory(responseCategory);
            }

            // The reply repeats the responsedata key, so the receiver can find the response extra
            // the same way requests are read.
            myIntent.putExtra("com.motorola.blur.service.ws.key.responsedata", mResponseDataKey);
            myIntent.putExtra(mResponseDataKey, (Parcelable) response);
            BSUtils.sendBroadcast(mCtx, myIntent);
            // true means the broadcast was handed off, not that any receiver got it.
            sent = true;

            return sent;
        }
    }

    private static class WSCallbackNotifyType implements IMMApiWSRequestHandler.WSRequestNotifyType {
        private final WSRequestCallback mCallback;

        public WSCallbackNotifyType(WSRequestCallback cb) {
            this.mCallback = cb;
        }

        public boolean notifyOfResponse(MMApiWSResponse response) {
            return mCallback != null && mCallback.handleResponse(response);
        }
    }

    /**
     * For each response this binds to a service matched by the response's action, calls its
     * handleResponse through AIDL, then unbinds. It runs on a pool thread, which may block for up
     * to BIND_TIMEOUT while waiting.
     */
    private static class WSAIDLNotifyType implements IMMApiWSRequestHandler.WSRequestNotifyType {
        private Context mCtx = null;

        private Object mBindingLock = new Object();

        private volatile boolean mIsBound;

        private IWSRequestCallback mProxy = null;

        private IPlatform.Logger mLog = null;

        public WSAIDLNotifyType(Context ctx, IPlatform.Logger log) {
            mCtx = ctx;
            mLog = log;
        }

        public boolean notifyOfResponse(MMApiWSResponse resp) {
            boolean sent = false;
            if (!(resp instanceof Parcelable)) {
                mLog.e(LOG_TAG, "response not parcelable, ignoring... resp: " + resp);
                return sent;
            }

            Parcelable par = (Parcelable) resp;

            String responseAction = resp.getAction();

            // A null proxy means the bind timed out or was interrupted, and the response is then
            // dropped.
            IWSRequestCallback proxy = _bindProxyService(responseAction);
            if (proxy == null) {
                mLog.i(LOG_TAG,
                        "WSAIDLNotifyType.notifyOfResponse(): timed out waiting to bind to service. Response going to ground");
            } else {
                try {
                    sent = proxy.handleResponse(new WSResponseParcel(par));
                } catch (RemoteException e) {
                    mLog.e(LOG_TAG, "WSAIDLNotifyType.notifyOfResponse(): got exception: " + e);
                    // A RemoteException still counts as sent, so the result reads true even though
                    // the remote side may not have handled the response.
                    sent = true;
                } finally {
                    // It unbinds after every delivery, so the next response binds afresh.
                    _unbindService();
                }
            }

            return sent;
        }

        /**
         * If no proxy is held, this binds and then waits on mBindingLock. wait releases the lock
         * so onServiceConnected, which takes the same lock, can store the proxy and call
         * notifyAll. On timeout the pending binding is dropped and null is returned.
         */
        private IWSRequestCallback _bindProxyService(String responseAction) {
            synchronized (mBindingLock) {
                if (mProxy == null) {
                    mCtx.bindService(new Intent(responseAction), mServiceConnection,
                            Context.BIND_AUTO_CREATE);
                    try {
                        // The bind may already have completed before the wait starts; this check
                        // skips waiting in that case.
                        if (!mIsBound) {
                            mBindingLock.wait(BIND_TIMEOUT);
                        }
                        // timed out: let go of the pending binding, so a late connection isn't kept
                        if (!mIsBound) {
                            mCtx.unbindService(mServiceConnection);
                        }
                    } catch (InterruptedException ex) {
                        mLog.e(LOG_TAG, "Exception while trying to bind to remote service" + ex);
                    }
                }
                return mProxy;
            }
        }

        private void _unbindService() {
            synchronized (mBindingLock) {
                if (mIsBound) {
                    mCtx.unbindService(mServiceConnection);
                    mProxy = null;
                    mIsBound = false;
                }
            }
        }

        private ServiceConnection mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder theProxy) {
                synchronized (mBindingLock) {
                    // A second connection while a proxy is already held is ignored, keeping the
                    // first binder.
                    if (mProxy == null) {
                        mProxy = IWSRequestCallback.Stub.asInterface(theProxy);
                        mIsBound = true;
                        mBindingLock.notifyAll();
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                // A disconnect clears the proxy, so the next notification binds again from
                // scratch.
                synchronized (mBindingLock) {
                    mProxy = null;
                    mIsBound = false;
                }
            }
        };
    }

    /**
     * The callback is invoked on a pool thread, and its return value becomes the result of
     * WSCallbackNotifyType.notifyOfResponse.
     */
    public interface WSRequestCallback {
        public boolean handleResponse(MMApiWSResponse response);
    }

    public enum Action {
        /**
         * CONTINUE delivers the response, TRY_AGAIN_LATER parks the transaction, TRY_AGAIN_NOW
         * resubmits it at once, and DO_NOT_ALLOW answers with an error without calling the server.
         */
        CONTINUE, TRY_AGAIN_LATER, TRY_AGAIN_NOW, DO_NOT_ALLOW;
    }

    public static class InspectionResult {
        private final Action action;

        private final ErrorTranslator.ErrorCodes error;

        // in seconds
        private long blockingTimeout = 0;

        private InspectionResult(Action action) {
            this.action = action;
            // This constructor is used for plain CONTINUE results, so error is ErrorCodes.None.
            this.error = ErrorTranslator.ErrorCodes.None;
        }

        private InspectionResult(Action action, ErrorTranslator.ErrorCodes error) {
            this.action = action;
            this.error = error;
        }
    }

    /**
     * An active block on the root URL is checked before anything else. Then credentials are filled
     * in: the app id and secret fall back to config, the token is set from the user session, the
     * device session or an HMAC signature, or cleared when OAuth is off.
     */
    private InspectionResult inspectMMApiRequest(MMApiWSRequest request) {
        final String api = request.getRootUrl();
        long blockingTimeout = mBlockService.getBlockingTimeoutMillis(api);
        final InspectionResult result;
        if (blockingTimeout > 0) {
            result = new InspectionResult(Action.DO_NOT_ALLOW,
                    ErrorTranslator.ErrorCodes.ForbiddenError);
            // Example: 2500 ms of block left gives ceil(2.5) = 3 seconds on the refusal response.
            result.blockingTimeout = ((long) Math.ceil(blockingTimeout / 1000.0));
            return result;
        }

        // NOTE: if request.useOAuth() is false, we don't send the request token
        final boolean useAuth = request.useOAuth();
        if (useAuth) {
            String appId = request.getAppId();
            String secret = request.getAppSecret();

            // Fall back to the CCE app credentials when the request has none
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secret)) {
                appId = mConfig.getCCEAppId();
                secret = mConfig.getCCEAppSecret();
                request.setAppId(appId);
                request.setAppSecret(secret);
            }

            // API can user session
            if (request.useUserSession()) {
                // Only DO_NOT_ALLOW can come back from the SSO check besides CONTINUE, and it is
                // returned as is.
                final InspectionResult ssoResult = inspectSsoRequest(request);
                if (ssoResult.action != Action.CONTINUE) {
                    return ssoResult;
                }
            } else {
                // A device session token is used when the request asks for one or has no token
                // type yet; a token the caller set with a type is left alone.
                if (request.useDeviceSession() || (request.getTokenType() == null)) {
                    request.setToken(mConfig.getMMApiSessionToken(),
                            MMApiWSRequest.TokenType.DEVICE,
                            null);
                }
            }
            // Update token signing use app secret
            if (request.getSignPayloadWithAppSecret()) {
                final String oAuthToken = generateToken(secret, request.getData());
                request.setToken(oAuthToken, MMApiWSRequest.TokenType.SIGNATURE, null);
            }
        } else {
            // Without OAuth the token, its type and its provider are all cleared.
            request.setToken(null, null, null);
        }
        result = new InspectionResult(Action.CONTINUE);
        return result;
    }

    /**
     * The request must already carry a token equal to one of the account's cached tokens; which
     * one matches decides the provider. Unless validation is skipped, the account is validated and
     * the token reread from that provider. An AccountException turns into DO_NOT_ALLOW with
     * InvalidTokenError.
     */
    private InspectionResult inspectSsoRequest(MMApiWSRequest request) {
        final InspectionResult result;

        if (!request.useUserSession()) {
            result = new InspectionResult(Action.CONTINUE);
            return result;
        }

        final MotoAccountManager am = MotoAccountManager.get(mCtxt);
        final MotoAccount account = am.getAccount();
        try {
            // Methods requires session should have account
            if (account == null) {
                throw new AccountNotFoundException();
            }
            String token = request.getToken();
            MotoAccount.Provider provider = null;

            if (TextUtils.isEmpty(token)) {
                throw new AccountAuthException("request token is empty");
            }
            // find out token provider
            if (token.equals(account.getCachedMotoAuthToken())) {
                provider = MotoAccount.Provider.Motorola;
            } else if (token.equals(account.getCachedProviderAuthToken())) {
                provider = account.getProvider();
            }
            if (provider == null) {
                throw new AccountAuthException("request token doesn't match any auth token");
            }

            // Validate token
            if (!request.skipUserSessionValidation()) {
                am.validateAccountAuthenticated();
                // Token might be refreshed after validation
                if (provider == MotoAccount.Provider.Motorola) {
                    token = account.getCachedMotoAuthToken();
                } else {
                    token = account.getCachedProviderAuthToken();
                }
            }

            // The USER type and provider are stored with the token so INVALID_SESSION handling can
            // later tell which cached token to refresh.
            request.setToken(token, MMApiWSRequest.TokenType.USER, provider);

        } catch (AccountException e) {
            mLog.e(LOG_TAG, "inspectSsoRequest(): " + e.getMessage());
            result = new InspectionResult(Action.DO_NOT_ALLOW, ErrorTranslator.ErrorCodes.InvalidTokenError);
            return result;
        }

        result = new InspectionResult(Action.CONTINUE);
        return result;
    }

    /**
     * Decides what to do with a request once its response has come back: continue, retry later,
     * or retry right now.
     */
    private synchronized InspectionResult inspectMMApiResponse(final MMApiWSRequest request,
            final MMApiWSResponse response) {
        InspectionResult result;
        // There are three paths: no error means success; ForbiddenError is decided by the server's
        // message parsed into MMApiError.ErrorType; any other error is decided by its code.
        ErrorTranslator.ErrorCodes error = response.getError();
        if (error != ErrorTranslator.ErrorCodes.None) {
            String errorMsg = response.getErrorMsg();
            mLog.i(LOG_TAG, "inspectMMApiResponse(): found an error from a web service response: "
                    + error
                    + " msg: "
                    + errorMsg
                    + " req: "
                    + request.id());
            if (mLastWSError != null) {
                mLastWSError.set("Last WS error: " + error + " msg: " + errorMsg
                        + " req: " + request.id());
            }

            if (ErrorTranslator.ErrorCodes.ForbiddenError == error) {
                if (errorMsg == null) {
                    // no error message to tell what went wrong
                    mLog
                            .i(LOG_TAG,
                                    "inspectMMApiResponse(): null error message, not much we can do, telling to continue");
                    // Without a message the error type cannot be known, so the response is
                    // delivered with no retry and no service-down bookkeeping.
                    result = new InspectionResult(Action.CONTINUE, error);
                } else {
                    MMApiError.ErrorType type = MMApiError.ErrorType.fromName(errorMsg);
                    boolean needToReLogin = false;
                    boolean retryAfterReLogin = false;

                    // we received a response from the server, hence resetting the count.
                    mServiceDownCount = 0;

                    switch (type) {
                        // these are client bugs
                        case NO_MATCHING_SERVICE:
                        case URI_MISSING_FORMAT_STRING:
                        case URI_FORMAT_STRING_ERROR:
                        case ACCESS_DENIED:
                        case MISSING_PARAMETER:
                        case INVALID_ARGUMENT:
                        case PAYLOAD_PARSING_ERROR:
                        case APP_BLOCKED:
                        case INVALID_APP:
                        case CACHE_ITEM_NOT_FOUND:
                        case UNSUPPORTED_HTTP_METHOD:
                        case OAUTH_HEADER_MISSING:
                        case OAUTH_VERSION_REJECTED:
                        case OAUTH_PARAMETER_ABSENT:
                        case OAUTH_PARAMETER_REJECTED:
                        case OAUTH_SIGNATURE_METHOD_REJECTED:
                        case OAUTH_INVALID_USED_NONCE:
                        case SIGNED_BODY_HASH_INVALID:
                        case SIGNED_PAYLOAD_BYTES_READ_ERROR:
                        case SIGNED_QUERY_STRING_PARAM_ERROR: {
                            mLog.e(LOG_TAG, "inspectMMApiResponse(): client bug, not much we"
                                    +
                                    " can do, telling to continue");
                            // These types are delivered to the originator with their error and are
                            // never retried.
                            return new InspectionResult(Action.CONTINUE, error);
                        }
                        case OAUTH_SIGNATURE_INVALID: {
                            mLog.e(LOG_TAG,
                                    "inspectMMApiResponse(): received OAUTH_SIGNATURE_INVALID");
                            // Retry the request if configured to
                            if (mRetryOnOauthSignatureInvalidErr && request
                                    .getOAuthSigInvalidRetryCount() < mOauthSignatureInvalidErrRetryCount) {
                                request.upOAuthSigInvalidRetryCount();
                                return new InspectionResult(Action.TRY_AGAIN_NOW, error);
                            }
                            return new InspectionResult(Action.CONTINUE, error);
                        }
                        case OAUTH_TIMESTAMP_REFUSED: {
                            // _computeTimeSkew stores the server's time offset when it can parse
                            // it. For provisioning requests the result is not used and whatNext
                            // decides; for others a parsed offset forces a device login and parks
                            // the request.
                            retryAfterReLogin = _computeTimeSkew(response.getErrorText());
                            if (request instanceof ProvisionWS.Request) {
                                // For prov request, we don't need to force re-
                                // login,
                                // but just retry as before.
                                mLog.i(LOG_TAG, "inspectMMApiResponse(): received "
                                        + "OAUTH_TIMESTAMP_REFUSED from the server, "
                                        + "retry request if allowed");
                            } else {
                                if (retryAfterReLogin) {
                                    mLog.i(LOG_TAG,
                                            "inspectMMApiResponse(): received OAUTH_TIMESTAMP_REFUSED from server "
                                                    + "with updated time, re-login and retry the request");
                                    needToReLogin = true;
                                } else {
                                    mLog.i(LOG_TAG, "inspectMMApiResponse(): received "
                                            + "OAUTH_TIMESTAMP_REFUSED without any timestamp info, "
                                            + "retry request if allowed");
                                }
                            }
                            break;
                        }
                        case RATE_LIMITED: {
                            long blockingTimeout = response.getBlockingTimeout();
                            if (blockingTimeout > 0) {
                                final String api = request.getRootUrl();
                                // ProvisionWS and Nonce requests are flagged as provisioning in
                                // the block, and onUnblocked later reacts to those root URLs
                                // ending their block.
                                final boolean isProvisioning = ((request instanceof ProvisionWS.Request)
                                        || (request instanceof Nonce.Request));
                                // Example: a blocking timeout of 60 blocks the root URL until now
                                // plus 60000 ms, and until then inspectMMApiRequest refuses every
                                // request to that URL.
                                final long blockUntil = System.currentTimeMillis()
                                        + 1000 * blockingTimeout;
                                mBlockService.setBlocked(api, blockUntil, isProvisioning);
                                mLog.e(LOG_TAG, "inspectMMApiResponse(): server asked to block this"
                                        + " type of request, telling to continue");
                                return new InspectionResult(Action.CONTINUE, error);
                            }
                            // otherwise server problem, fall through...
                        }
                        // A RATE_LIMITED error without a positive timeout falls into this case,
                        // and both go on to whatNext.
                        case INTERNAL_ERROR: {
                            mLog.e(LOG_TAG, "inspectMMApiResponse(): server had an error,"
                                    + " try request again if allowed by request");
                            break;
                        }
                        // server bugs, nothing we can do
                        case OAUTH_CONSUMER_KEY_REFUSED:
                        case OAUTH_INVALID_CONSUMER_KEY:
                        case OAUTH_INVALID_EXPIRED_TOKEN:
                        case OAUTH_TOKEN_NOT_AUTHORIZED:
                        case OAUTH_NONCE_DUPLICATED_ERROR: {
                            mLog.e(LOG_TAG, "inspectMMApiResponse(): server bug, not much we can do"
                                    + " telling to continue");
                            // These errors are delivered as they are, without retrying.
                            return new InspectionResult(Action.CONTINUE, error);
                        }
                        case INVALID_SESSION: {
                            if (request instanceof ProvisionWS.Request) {
                                mLog.e(LOG_TAG,
                                        "inspectMMApiResponse(): server bug, not much we can do"
                                                + " telling to continue");
                                return new InspectionResult(Action.CONTINUE, error);
                            }
                            // With a user session the error goes straight to the originator. At
                            // most one background thread at a time tries to refresh the cached
                            // token the request used, and it clears the flag when done even if the
                            // account is gone.
                            if (request.useUserSession()) {
                                mLog.i(LOG_TAG,
                                        "inspectMMApiResponse(): received invalid user session error, do not retry");
                                if (mSsoValidate.compareAndSet(false, true)) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String token;
                                            MotoAccount.Provider provider;
                                            MotoAccountManager am = MotoAccountManager
                                                    .get(mCtxt);
                                            final MotoAccount account = am.getAccount();
                                            // Methods requires session should have account
                                            if (account != null) {
                                                try {
                                                    token = request.getToken();
                                                    provider = request.getTokenProvider();
                                                    if (TextUtils.isEmpty(token)) {
                                                        mLog.e(LOG_TAG,
                                                                "inspectMMApiResponse(): request token is empty");
                                                    } else if (provider == MotoAccount.Provider.Motorola
                                                            && token.equals(
                                                                    account.getCachedMotoAuthToken())) {
                                                        mLog.i(LOG_TAG,
                                                                "inspectMMApiResponse(): refresh moto auth token");
                                                        account.invalidateMotoAuthToken();
                                                        account.getMotoAuthToken();
                                                    } else if (provider != null &&
                                                            token.equals(
                                                            account.getCachedProviderAuthToken())) {
                                                        mLog.i(LOG_TAG,
                                                                "inspectMMApiResponse(): refresh " + provider +" auth token");
                                                        account.invalidateProviderAuthToken();
                                                        account.getProviderAuthToken();
                                                    }
                                                } catch (AccountException e) {
                                                    mLog.e(LOG_TAG,
                                                            "inspectMMApiResponse(): " + e.getMessage());
                                                }
                                            }
                                            mSsoValidate.set(false);
                                        }
                                    }).start();
                                }
                                return new InspectionResult(Action.CONTINUE, error);
                            }

                            // A device session error always starts a login. The first time, the
                            // request is marked and parked until login succeeds; the second time,
                            // the error is delivered instead of looping.
                            if (request.useDeviceSession()) {
                                mLog.i(LOG_TAG,
                                        "inspectMMApiResponse(): received invalid device session error"
                                                + " from the server.. need to re-login");
                                needToReLogin = true;
                                // already retried once after re-login, stop the retry
                                if (request.retryingAfterReLogin()) {
                                    mLog.w(LOG_TAG, "inspectMMApiResponse(): request has been already"
                                            + " retried after re-login, do not retry again");
                                    retryAfterReLogin = false;
                                } else {
                                    request.retryAfterReLogin();
                                    // Always retry for device session
                                    retryAfterReLogin = true;
                                }
                            }
                            break;
                        }
                        // Doesn't recognize this error string yet.
                        default: {
                            // Unknown error types get no special handling and go to whatNext like
                            // server errors.
                            mLog.e(LOG_TAG,
                                    "inspectMMApiResponse(): I don't know what to do with this error: "
                                            + type);
                            break;
                        }
                    }

                    // After a forced login the next step bypasses whatNext, so the back-off
                    // service is not told of a failure; the successful-login broadcast drains the
                    // parked request instead.
                    if (needToReLogin) {
                        initiateDeviceLogin();
                        result = new InspectionResult(retryAfterReLogin ? Action.TRY_AGAIN_LATER
                                : Action.CONTINUE, error);

                    } else {
                        result = whatNext(request, response);
                    }
                }
            } else {
                switch (error) {
                    case InvalidCredsError:
                    case WrongDevice:
                    case AlreadyExists:
                    case NotFoundError:
                    case CancelledError:
                    case ShutdownError:
                    case NotInitializedError:
                    case ResponseFinishedError:
                    case InvalidParamsError:
                    case BadRequestError:
                    case IllegalLengthError:
                    case ProtocolError: {
                        // These errors cannot be cured by retrying and are delivered at once.
                        result = new InspectionResult(Action.CONTINUE, error);
                        break;
                    }
                    case NotAllowedError: {
                        // provision the device
                        initiateDeviceProvisioning();
                        result = whatNext(request, response);
                        break;
                    }
                    default: {
                        if (ErrorTranslator.ErrorCodes.ServiceDownError == error) {
                            // service is down
                            mServiceDownCount++;
                            if (mServiceDownCount >= mMaxServiceDownCount) {
                            }
                        }
                        result = whatNext(request, response);
                    }
                }
            }
        } else {
            // On success the service-down count is reset, the stat recorded, connectivity reported
            // to the back-off service, and parked requests drained.
            mServiceDownCount = 0;
            if (mLastWSSuccess != null) {
                mLastWSSuccess.set("Last MMApi WS success req: " + request.id());
            }
            mBackOffService.connectStatus(BACKOFF_APPNAME, true);
            // the web service is reachable again, retry the waiting requests
            // (except after a provisioning request)
            if (!(request instanceof ProvisionWS.Request)) {
                if (hasWaitingReqs()) {
                    retryWaitingReqs();
                }
            }
            result = new InspectionResult(Action.CONTINUE, error);
        }
        return result;
    }

    private void initiateDeviceProvisioning() {
        String singleParent = mConfig.getConfigValue(
                Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
        // The provisioning broadcast is sent only when the single-parent config value is exactly
        // "1", but startProxyMother is called either way.
        if (singleParent != null && singleParent.equals("1")) {
            mLog.i(LOG_TAG, "initiateDeviceProvisioning(): sending provisioning request");
            BSUtils.sendBroadcast(mCtxt, new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
        }
        startProxyMother(mCtxt);
    }

    private void initiateDeviceLogin() {
        final Intent intent = new Intent("com.motorola.blur.service.mmapi.force.login");
        // The reason extra tells the receiver that this login is forced by an invalid session.
        intent.putExtra("KEY_REQUEST_REASON", "invalid_session");
        mLog.i(LOG_TAG, "initiateDeviceLogin(): sending login request");
        // Devices that CCEUtils.isMotoDevice accepts get a broadcast; others get
        // CCEUtils.sendIntent.
        if (CCEUtils.isMotoDevice(mCtxt)) {
            BSUtils.sendBroadcast(mCtxt, intent);
        } else {
            CCEUtils.sendIntent(mCtxt, intent);
        }
        startProxyMother(mCtxt);
    }

    private void startProxyMother(Context context) {
        // On devices that CCEUtils.isMotoDevice accepts, the BlurServiceMother class in the
        // devicemanagement package is started; on other devices nothing happens.
        if (CCEUtils.isMotoDevice(context)) {
            Intent intent = new Intent();
            intent.setClassName("com.motorola.ccc.devicemanagement",
                    BlurServiceMother.class.getName());
            context.startService(intent);
        }
    }

    /**
     * The pattern is simple, if the device clock is later than server's, timeskew is minus,
     * otherwise timeskew is plus.
     */
    private boolean _computeTimeSkew(String errorText) {
        // Expects exactly "serverTimeInMills:<millis>" with a key matched regardless of case.
        // Example: server 1000005000 against device 1000000000 gives a skew of 5 seconds, and a
        // device 3500 ms ahead gives -3 because integer division truncates toward zero. Extra
        // spaces or colons make it fail and return false.
        boolean retry = false;
        if ((null == errorText) || (0 == errorText.length())) {
            return retry;
        }
        String[] fields = errorText.split(":");
        // if the response is exactly what we want (e.g. server doesn't send a
        // extra white space)
        if (fields.length == 2 && fields[0].equalsIgnoreCase("serverTimeInMills")) {
            try {
                long serverTimeInMills = Long.parseLong(fields[1]);
                long timeSkew = (serverTimeInMills - System.currentTimeMillis()) / 1000;
                // The skew in seconds is persisted in config and also pushed into MMApiWSBase, so
                // later requests use it right away.
                mConfig.setConfigValue("blur.service.cred.timeskew",
                        String.valueOf(timeSkew));
                mMMApiWSBase.setTimeSkew(timeSkew);
                retry = true;
            } catch (Exception ex) {
                mLog.i(LOG_TAG, "_computeTimeSkew: exception while calculating timeskew: " + ex);
            }
        }
        return retry;
    }

    private InspectionResult whatNext(final MMApiWSRequest request, final MMApiWSResponse response) {
        InspectionResult result;
        // A request that may retry is parked, and the back-off service is told the connection
        // failed; the receiver expects it to answer later with a "try now" for BACKOFF_APPNAME.
        // Otherwise the response is delivered.
        if (request.shouldRetry()) {
            mBackOffService.connectStatus(BACKOFF_APPNAME, false);
            result = new InspectionResult(Action.TRY_AGAIN_LATER, response.getError());
        } else {
            result = new InspectionResult(Action.CONTINUE, response.getError());
        }
        return result;
    }

    @Override
    public void onUnblocked(final String api) {
        // Only the end of a block on the ProvisionWS or Nonce root URL matters. Without a device
        // id, provisioning restarts; with one, a device login is started.
        final boolean provisionBlockChanged = TextUtils.equals(ProvisionWS.getRequestRootUrl(), api)
                || TextUtils.equals(Nonce.getRequestRootUrl(), api);
        if (provisionBlockChanged) {
            if (TextUtils.isEmpty(getDeviceId())) {
                initiateDeviceProvisioning();
            } else {
                initiateDeviceLogin();
            }
        }
    }

    public String getDeviceId() {
        // An empty value means the device is not provisioned, as doRequest and onUnblocked assume.
        return mConfig.getMMApiDeviceID();
    }
}
