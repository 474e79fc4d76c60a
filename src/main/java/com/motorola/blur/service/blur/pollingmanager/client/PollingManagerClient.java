package com.motorola.blur.service.blur.pollingmanager.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;
import com.motorola.ccc.cce.CCEUtils;

/**
 * Holds the binding work to the remote PollingManager service.
 */
public class PollingManagerClient implements IPollingManagerClient {

    private static final String LOG_TAG = "PollingManagerClient";

    /** The context for binding to the PollingManager service */
    private Context mCtx = null;
    /** A lock object for proxy creation */
    private Object mBindingLock = new Object();
    /** The proxy to the PollingManager service */
    private IPollingManagerService mProxy = null;
    /** Watches out for death */
    private DeathWatcher mGrimReaper;
    /**
     * Set to true once the PollingManager service is connected; unbindService
     * only unbinds while this flag is set.
     */
    private volatile boolean mIsBound = false;
    /** How long a call waits for the service connection */
    private static final long BIND_TIMEOUT_MS = 10000;

    /**
     * Checked on every call, so a log level changed at runtime takes effect without a restart.
     */
    private static boolean DEBUG() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    /**
     * ctor
     *
     * @param ctx the context required for service binding
     */
    public PollingManagerClient(Context ctx) {
        if (DEBUG()) {
            Log.d(LOG_TAG, "PollingManagerClient()");
        }

        mGrimReaper = new DeathWatcher();
        mCtx = ctx;
        mProxy = null;
    }

    /**
     * Broadcasts the services-died action only when a context was supplied; with a null context it
     * can only log.
     */
    private class DeathWatcher implements IBinder.DeathRecipient {
        public void binderDied() {
            if (mCtx != null) {
                if (DEBUG()) {
                    Log.d(LOG_TAG,
                        "deathWatcher noticed services process died, sending out intent...");
                }

                BSUtils.sendBroadcast(mCtx, new Intent(
                    "com.motorola.blur.service.blur.Actions.SERVICES_DIED"));
            } else {
                if (DEBUG()) {
                    Log.d(LOG_TAG,
                        "deathWatcher noticed services process died");
                }
            }
        }
    }

    /**
     * Own the binding work to the polling manager service.
     *
     * @return a remote interface on working connection, else null.
     */
    private IPollingManagerService bindProxyService() {

        // mBindingLock guards mProxy and mIsBound, which the connection callbacks also change.
        synchronized (mBindingLock) {
            if (mProxy == null) {
                Intent service = CCEUtils.getPollingManagerServiceIntent(mCtx);

                if (!mCtx.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                    // no connection will come; a failed bind is still released
                    mCtx.unbindService(mServiceConnection);
                    return null;
                }

                try {
                    // wait() releases the lock so onServiceConnected can enter and set mIsBound.
                    // The loop re-checks the flag because a wait can return without a notify. A
                    // connection that doesn't come in time (on the main thread, where it is
                    // delivered, it can't) gives up with no proxy.
                    long end = System.currentTimeMillis() + BIND_TIMEOUT_MS;
                    while (!mIsBound && System.currentTimeMillis() < end) {
                        mBindingLock.wait(BIND_TIMEOUT_MS);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    if (DEBUG()) {
                        Log.d(LOG_TAG, ex.getMessage());
                    }
                }
            }
            return mProxy;
        }
    }

    /**
     * Does nothing unless bound, so repeated close() calls are harmless.
     */
    private void unbindService() {

        synchronized (mBindingLock) {
            if (this.mIsBound) {
                // Unlinked before unbinding so DeathWatcher no longer broadcasts for a process
                // this client has let go.
                mProxy.asBinder().unlinkToDeath(mGrimReaper, 0);
                mCtx.unbindService(mServiceConnection);
                mProxy = null;
                mIsBound = false;
            }
        }
    }

    /** the connection that manages the binding of this application binding to the remote service */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName cName, IBinder binder) {
                synchronized (mBindingLock) {
                    // While a proxy is already set, a further connected callback is ignored and
                    // waiters are not notified again.
                    if (mProxy == null) {
                        try {
                            // A failed link is only logged. The proxy is still set and waiters are
                            // still released, but no death broadcast will follow.
                            binder.linkToDeath(mGrimReaper, 0);
                        } catch (RemoteException e) {
                            Log.e(LOG_TAG,
                                "service process died in onServiceConnected()");
                        }

                        mProxy = IPollingManagerService.Stub.asInterface(binder);
                        mIsBound = true;
                        // Wakes every thread blocked in bindProxyService, not just one.
                        mBindingLock.notifyAll();
                    }
                }
            }

            // Unbinding and clearing the proxy makes the next bindProxyService call bind again and
            // block until reconnected.
            public void onServiceDisconnected(ComponentName cName) {
                synchronized (mBindingLock) {
                    if (mIsBound) {
                        mCtx.unbindService(this);
                    }
                    mProxy = null;
                    mIsBound = false;
                }
            }
        };

    @Override
    public int registerApp(String appName, String appSecret, String cbAction,
        String[] cbCategories, long pollStartTime, int pollInterval, int pollToleranceLower,
        int pollToleranceUpper, boolean repeating) {

        if (DEBUG()) {
            Log.d(LOG_TAG, "registerApp(): " + appName + ":"
                + cbAction + ":"
                + ((cbCategories != null) ? cbCategories.length : "0"));
        }

        // -7 is what the caller gets whenever no connection comes or the remote call throws;
        // otherwise the service's own code is returned.
        int retCode = -7;
        IPollingManagerService proxy = bindProxyService();
        if (proxy == null) {
            return -7;
        }

        try {
            retCode =
                proxy.registerApp(appName, appSecret, cbAction, cbCategories, pollStartTime, pollInterval,
                    pollToleranceLower, pollToleranceUpper, repeating);
        } catch (DeadObjectException e) {
            // No-op, retCode already set
        } catch (RemoteException e) {
            // No-op, retCode already set
        }

        return retCode;
    }

    @Override
    public int modifyApp(String appName, String appSecret, long pollStartTime,
        int pollInterval, int pollToleranceLower, int pollToleranceUpper, boolean repeating) {
        if (DEBUG()) {
            Log.d(LOG_TAG, "modifyApp(): " + appName);
        }

        int retCode = -7;
        IPollingManagerService proxy = bindProxyService();
        if (proxy == null) {
            return -7;
        }

        try {
            retCode =
                proxy.modifyApp(appName, appSecret, pollStartTime, pollInterval, pollToleranceLower,
                    pollToleranceUpper, repeating);
        } catch (DeadObjectException e) {
            // No-op, retCode already set
        } catch (RemoteException e) {
            // No-op, retCode already set
        }

        return retCode;
    }

    @Override
    public int unregisterApp(String appName, String appSecret) {
        if (DEBUG()) {
            Log.d(LOG_TAG, "unregisterApp(): " + appName);
        }

        int retCode = -7;

        IPollingManagerService proxy = bindProxyService();
        if (proxy == null) {
            return -7;
        }

        try {
            retCode = proxy.unregisterApp(appName, appSecret);
        } catch (DeadObjectException e) {
            // No-op, retCode already set
        } catch (RemoteException e) {
            // No-op, retCode already set
        }

        return retCode;
    }

    @Override
    public int suspend() {
        if (DEBUG()) {
            Log.d(LOG_TAG, "suspend()");
        }

        // 0 means the call went through; no connection or any remote failure turns it into -7.
        int retCode = 0;
        IPollingManagerService proxy = bindProxyService();
        if (proxy == null) {
            return -7;
        }

        try {
            proxy.suspendNotifications();
        } catch (DeadObjectException e) {
            retCode = -7;
        } catch (RemoteException e) {
            retCode = -7;
        }

        return retCode;
    }

    @Override
    public int resume() {
        if (DEBUG()) {
            Log.d(LOG_TAG, "resume()");
        }

        int retCode = 0;
        IPollingManagerService proxy = bindProxyService();
        if (proxy == null) {
            return -7;
        }

        try {
            proxy.resumeNotifications();
        } catch (DeadObjectException e) {
            retCode = -7;
        } catch (RemoteException e) {
            retCode = -7;
        }

        return retCode;
    }

    @Override
    public int close() {
        if (DEBUG()) {
            Log.d(LOG_TAG, "close()");
        }

        unbindService();

        // Always 0, whether or not a binding existed to release.
        return 0;
    }

}
