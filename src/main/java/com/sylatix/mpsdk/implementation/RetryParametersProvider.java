/*
 * Supplies fixed communication retry settings: a retry count of 3 and intervals of 2, 3 and 5,
 * whose units the code does not state.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 *
 * Helper for the communication retry policy.
 *
 */
public class RetryParametersProvider implements CommunicationRetryParametersProvider {

    private final int RETRY_COUNT = 3;
    private final int[] RETRY_INTERVALS = new int[]{2, 3, 5};
    private LogUtils logger = LogUtils.getInstance("SDK | " +
            RetryParametersProvider.class.getName());

    /**
     * @return RetryCount
     */
    @Override
    public int getRetryCount() {
        return RETRY_COUNT;
    }

    /**
     * @return RetryIntervals
     */
    @Override
    public int[] getRetryIntervals() {
        new StringBuilder("RetryIntervals= ").append(RETRY_INTERVALS);

        // The same array instance is returned each time, so a caller that changes an element
        // changes it for every later caller.
        return RETRY_INTERVALS;
    }
}
