/*
 * One-shot countdown on a daemon java.util.Timer. start() cancels any running count, then a task
 * fires every interval and subtracts it from the remaining time. The callback runs once, when the
 * remaining time reaches zero or less. mTimer is the shared state, guarded by this object's
 * monitor in start, cancel and the completion check.
 */
package com.sylatix.mchipengine.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts down in steps of the interval and calls back once the total time has passed. start()
 * restarts the count; cancel() stops it.
 */
public class MChipCountdownTimer {

    /**
     * Called on the timer's own thread.
     */
    public interface CountdownTimerCallback {
        void onComplete();
    }

    private final String mName;
    private final long mTotalMs;
    private final long mIntervalMs;
    private final CountdownTimerCallback mCallback;
    private Timer mTimer;

    public MChipCountdownTimer(String name, long totalMs, long intervalMs, CountdownTimerCallback callback) {
        mName = name;
        mTotalMs = totalMs;
        mIntervalMs = intervalMs;
        mCallback = callback;
    }

    public synchronized void start() {
        cancel();
        final Timer timer = new Timer(mName, true);
        mTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            // Each task has its own copy, so a restart counts from the full total. Example: total
            // 1000, interval 300 fires at 300, 600, 900 and 1200 ms, leaving 700, 400, 100 and
            // -200, so the callback runs at 1200 ms.
            private long mRemainingMs = mTotalMs;

            @Override
            public void run() {
                mRemainingMs -= mIntervalMs;
                if (mRemainingMs <= 0) {
                    timer.cancel();
                    synchronized (MChipCountdownTimer.this) {
                        // A later start() or cancel() has replaced or cleared mTimer, so this run
                        // is stale and must not call back.
                        if (mTimer != timer) {
                            return;
                        }
                        mTimer = null;
                    }
                    // Runs after the monitor is released, so other threads' start() or cancel()
                    // are not blocked meanwhile.
                    mCallback.onComplete();
                }
            }
        }, mIntervalMs, mIntervalMs);
    }

    public synchronized void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
