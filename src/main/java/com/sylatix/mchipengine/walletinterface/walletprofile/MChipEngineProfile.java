package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * The card profile the wallet gives the engine. A channel whose data is null is not supported.
 */
public interface MChipEngineProfile {

    ContactlessPaymentData getContactlessProfileData();

    DsrpData getDsrpProfileData();

    QrcData getQrcProfileData();

    CommonData getCommonData();
}
