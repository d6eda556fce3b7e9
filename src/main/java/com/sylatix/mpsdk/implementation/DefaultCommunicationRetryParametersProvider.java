/*
 * Supplies a fixed retry policy for remote communication: three retries with the intervals 2, 3
 * and 5, one interval per retry, so the retry count and the array length agree.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class DefaultCommunicationRetryParametersProvider implements CommunicationRetryParametersProvider {

    private final int mDefaultRetryCount = 3;
    /**
     * getRetryIntervals returns this same array instance on every call, so a change made by a
     * caller shows up in later calls.
     */
    private final int[] mDefaultRetryIntervals = {2, 3, 5};
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + DefaultCommunicationRetryParametersProvider.class.getName());

    @Override
    public int getRetryCount() {

        mLogUtils.beginLog("getRetryCount");
        mLogUtils.debugLog("DefaultRetryCount= " + mDefaultRetryCount);
        mLogUtils.endLog("getRetryCount");

        return mDefaultRetryCount;
    }

    @Override
    public int[] getRetryIntervals() {

        mLogUtils.beginLog("getRetryIntervals");
        mLogUtils.debugLog("RetryIntervals= " + mDefaultRetryIntervals);
        mLogUtils.endLog("getRetryIntervals");

        return mDefaultRetryIntervals;
    }
}
