package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;

/**
 * Output of a DSRP transaction. PAN and track 2 data are text (ASCII digits and hex); the expiry
 * date is YYMM in BCD.
 */
public interface DsrpOutputData {

    byte[] getTransactionCryptogramData();

    byte[] getPan();

    byte[] getPanSequenceNumber();

    CryptogramDataType getCryptogramDataType();

    byte[] getTrack2EquivalentData();

    byte[] getPar();

    byte[] getExpirationDate();

    byte[] getTransactionId();
}
