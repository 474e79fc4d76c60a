package com.motorola.ccc.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService: the intents are handled in order on one worker thread. While wait is
 * enabled the service does not stop once the queue is empty, so a reply that arrives as a later
 * start still finds the service's state; an idle timeout stops it if none comes.
 */
public abstract class WaitableIntentService extends Service {
    private static final int MSG_INTENT = 1;
    private static final int MSG_IDLE_TIMEOUT = 2;
    private static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000;

    private final String mName;
    private volatile boolean mWaitEnabled = false;
    private Looper mLooper;
    private Handler mHandler;

    public WaitableIntentService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("WaitableIntentService[" + mName + "]");
        thread.start();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_IDLE_TIMEOUT) {
                    stopSelf(msg.arg1);
                    return;
                }
                removeMessages(MSG_IDLE_TIMEOUT);
                onHandleIntent((Intent) msg.obj);
                if (mWaitEnabled) {
                    sendMessageDelayed(obtainMessage(MSG_IDLE_TIMEOUT, msg.arg1, 0), IDLE_TIMEOUT_MS);
                } else {
                    // Stops only if no later start is pending.
                    stopSelf(msg.arg1);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_INTENT, startId, 0, intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Keep the service running after the queue empties (true) or stop it once idle (false).
     */
    protected void setWaitEnabled(boolean enabled) {
        mWaitEnabled = enabled;
    }

    /**
     * Called on the worker thread for each start, in order.
     */
    protected abstract void onHandleIntent(Intent intent);
}
