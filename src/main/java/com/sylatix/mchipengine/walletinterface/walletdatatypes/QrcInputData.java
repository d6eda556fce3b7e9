package com.sylatix.mchipengine.walletinterface.walletdatatypes;

/**
 * Input of a QR-code transaction; each value may be null.
 */
public interface QrcInputData {

    byte[] getAmount();

    byte[] getCurrencyCode();

    byte[] getCountryCode();

    byte[] getTransactionDate();

    Long getEpochTimeInSeconds();
}
