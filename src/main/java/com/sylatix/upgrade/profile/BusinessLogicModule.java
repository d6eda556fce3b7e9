/*
 * Holds the business logic settings of a card as public fields with matching getters and no
 * constructor or setters, so values arrive by direct assignment from outside. Until assigned, the
 * two timeouts read 0 and every object field reads null.
 */
package com.sylatix.upgrade.profile;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * Business logic settings of a 1.0.x card profile.
 */
public class BusinessLogicModule {

    public int cvmResetTimeout;
    public int dualTapResetTimeout;
    public ByteArray applicationLifeCycleData;
    public ByteArray cardLayoutDescription;
    public ByteArray securityWord;
    public CardholderValidators cardholderValidators;
    /**
     * Both option sets share the CvmIssuerOptions type, so swapping the mChip and magstripe
     * assignments compiles unnoticed.
     */
    public CvmIssuerOptions mChipCvmIssuerOptions;
    public CvmIssuerOptions magstripeCvmIssuerOptions;

    public int getCvmResetTimeout() {
        return cvmResetTimeout;
    }

    public int getDualTapResetTimeout() {
        return dualTapResetTimeout;
    }

    public ByteArray getApplicationLifeCycleData() {
        return applicationLifeCycleData;
    }

    public ByteArray getCardLayoutDescription() {
        return cardLayoutDescription;
    }

    public ByteArray getSecurityWord() {
        return securityWord;
    }

    public CardholderValidators getCardholderValidators() {
        return cardholderValidators;
    }

    public CvmIssuerOptions getMChipCvmIssuerOptions() {
        return mChipCvmIssuerOptions;
    }

    public CvmIssuerOptions getMagstripeCvmIssuerOptions() {
        return magstripeCvmIssuerOptions;
    }
}
