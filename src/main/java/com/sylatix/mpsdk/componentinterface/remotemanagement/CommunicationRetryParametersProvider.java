package com.sylatix.mpsdk.componentinterface.remotemanagement;

/**
 * How often, and after how many seconds each time, a failed request to the remote management
 * server is retried.
 */
public interface CommunicationRetryParametersProvider {

    int getRetryCount();

    int[] getRetryIntervals();
}
