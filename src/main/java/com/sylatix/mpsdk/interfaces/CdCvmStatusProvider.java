package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.Card;

/**
 * Implemented by the wallet application: the state of the cardholder verification on the device
 * (CD-CVM).
 */
public interface CdCvmStatusProvider {

    boolean isCdCvmEnabled();

    boolean isCdCvmSuccessful(Card card);

    /**
     * @return the time of the last successful verification, in milliseconds
     */
    long getTimeOfLastSuccessfulCdCvm();

    boolean isCdCvmBlocked();
}
