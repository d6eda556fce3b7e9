/*
 * Runs one tamper check for a BaseDataHelper on a lowest-priority background looper thread and
 * then ends that thread. Once the looper is ready, it tries the helper's non-blocking flag. If it
 * gets the flag, it runs processTamperDetection under the helper's monitor and then clears the
 * flag; otherwise it only logs that a check is already running.
 */
package com.sylatix.mpsdk.database.helper;

import android.os.HandlerThread;
import android.os.Process;

import com.sylatix.mpsdk.utils.log.LogUtils;

public class AsyncTamperVerificationThread extends HandlerThread {
    final LogUtils mLogUtils = LogUtils.getInstance("AsyncTamperVerificationThread");
    private final BaseDataHelper mBaseDataHelper;

    public AsyncTamperVerificationThread(BaseDataHelper baseDataHelper) {
        super(AsyncTamperVerificationThread.class.getSimpleName(), Process.THREAD_PRIORITY_LOWEST);
        this.mBaseDataHelper = baseDataHelper;
    }

    @Override
    protected void onLooperPrepared() {
        Thread.yield();
        mLogUtils.beginLog("AsyncTamperVerificationThread");

        mLogUtils.debugLog("Before acquire lock on database helper");
        if (mBaseDataHelper.acquireLock()) {
            mLogUtils.debugLog("after acquire lock on database helper");
            // Holding the helper's monitor also keeps out any other code that synchronizes on the
            // same helper object.
            synchronized (mBaseDataHelper) {
                mLogUtils.beginLog("processTamperDetection");
                mBaseDataHelper.processTamperDetection();
                mLogUtils.endLog(" processTamperDetection");
            }
            mBaseDataHelper.releaseLock();
            mLogUtils.debugLog("after release lock on database helper");
        } else {
            mLogUtils.debugLog("Tamper verification already in progress for class =" + mBaseDataHelper.getClass().
                    getSimpleName());
        }
        mLogUtils.endLog("AsyncTamperVerificationThread");
        // Nothing more is done on this looper, so quitSafely makes this thread finish after its
        // one pass.
        quitSafely();
    }
}
