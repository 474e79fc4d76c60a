package com.motorola.blur.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named prefix-N (N counting from 1) with one priority, clamped to the Java range.
 */
public class BlurThreadFactory implements ThreadFactory {
    private final String mNamePrefix;
    private final int mPriority;
    private final AtomicInteger mCount = new AtomicInteger();

    public BlurThreadFactory(String namePrefix, int priority) {
        mNamePrefix = namePrefix;
        mPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, mNamePrefix + "-" + mCount.incrementAndGet());
        t.setPriority(mPriority);
        return t;
    }
}
