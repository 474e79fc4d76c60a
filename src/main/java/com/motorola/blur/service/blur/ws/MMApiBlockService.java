/*
 * Keeps a blocked-until time per API key, plus a Runnable on the main looper that clears the block
 * when it is due. setBlocked records the time and schedules the task, replacing any pending one;
 * getBlockingTimeoutMillis reads what remains; unblock, run by the task, drops the entry and then
 * calls each registered listener. Both maps are touched only under the instance lock, and
 * listeners are called only outside it.
 */
package com.motorola.blur.service.blur.ws;

import android.os.Handler;
import android.os.Looper;

import com.motorola.blur.service.blur.platform.IPlatform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the server's rate-limit blocks, one per API root URL, and tells the listeners when each
 * block ends.
 */
public class MMApiBlockService {
    private static final String LOG_TAG = "MMApiBlockService";
    private static final long MIN_BLOCKING_TIMEOUT_MILLIS = 60 * 1000L;
    private static final long MAX_BLOCKING_TIMEOUT_MILLIS = 24 * 60 * 60 * 1000L;

    public interface UnblockListener {
        void onUnblocked(String api);
    }

    private static MMApiBlockService instance_;

    private final IPlatform.Logger mLog;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** api root URL -> end of its block, epoch ms */
    private final Map<String, Long> mBlockedUntil = new HashMap<String, Long>();
    /**
     * The task now scheduled for each api; unblock compares against it to tell a current task from
     * one that was replaced.
     */
    private final Map<String, Runnable> mUnblockTasks = new HashMap<String, Runnable>();
    private final CopyOnWriteArrayList<UnblockListener> mListeners = new CopyOnWriteArrayList<UnblockListener>();

    public static synchronized MMApiBlockService getInstance(IPlatform env) {
        if (instance_ == null) {
            instance_ = new MMApiBlockService(env);
        }
        return instance_;
    }

    private MMApiBlockService(IPlatform env) {
        mLog = env.getLogger();
        mLog.registerTag(LOG_TAG);
    }

    public static long getMinBlockingTimeoutMillis() {
        return MIN_BLOCKING_TIMEOUT_MILLIS;
    }

    public static long getMaxBlockingTimeoutMillis() {
        return MAX_BLOCKING_TIMEOUT_MILLIS;
    }

    public void registerUnblockListener(UnblockListener listener) {
        mListeners.addIfAbsent(listener);
    }

    /** The remaining block of api in ms, or 0 when it is not blocked. */
    public synchronized long getBlockingTimeoutMillis(String api) {
        Long until = mBlockedUntil.get(api);
        // Example: a block ending at now + 30000 gives 30000, while one already past gives a
        // negative difference, reported as 0.
        long remaining = until == null ? 0 : until - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    /** Blocks api until untilEpochMs, replacing any earlier block of it. */
    public synchronized void setBlocked(final String api, long untilEpochMs, boolean isProvisioning) {
        mLog.i(LOG_TAG, "setBlocked(): " + api + " until " + untilEpochMs
                + (isProvisioning ? " (provisioning)" : ""));
        // Cancel the earlier task first, so a shortened or extended block never clears at the old
        // time.
        Runnable old = mUnblockTasks.remove(api);
        if (old != null) {
            mHandler.removeCallbacks(old);
        }
        mBlockedUntil.put(api, untilEpochMs);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                unblock(api, this);
            }
        };
        mUnblockTasks.put(api, task);
        // An end time already in the past is posted with delay 0 and clears at once.
        mHandler.postDelayed(task, Math.max(0, untilEpochMs - System.currentTimeMillis()));
    }

    private void unblock(String api, Runnable task) {
        synchronized (this) {
            // A task that had already started when setBlocked replaced it can still run; the
            // identity check makes it do nothing then.
            if (mUnblockTasks.get(api) != task) {
                return;
            }
            mUnblockTasks.remove(api);
            mBlockedUntil.remove(api);
        }
        mLog.i(LOG_TAG, "unblocked: " + api);
        // Listeners run after the lock is released, so they may call back into this service.
        for (UnblockListener listener : mListeners) {
            listener.onUnblocked(api);
        }
    }
}
