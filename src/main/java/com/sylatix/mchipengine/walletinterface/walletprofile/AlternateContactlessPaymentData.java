package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * Profile data of the card's alternate AID.
 */
public interface AlternateContactlessPaymentData {

    byte[] getPaymentFci();

    byte[] getGpoResponse();

    byte[] getAid();

    byte[] getCvrMaskAnd();

    byte[] getDeclineConditions();

    byte[] getDeclineConditionsOnPpms();
}
