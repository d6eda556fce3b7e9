package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;

/**
 * Input of a DSRP transaction. Amount, country and currency codes and the unpredictable number are
 * big-endian binary numbers; the date is YYMMDD in BCD (3 bytes).
 */
public interface DsrpInputData {

    byte[] getAmount();

    byte[] getCountryCode();

    CryptogramDataType getCryptogramType();

    byte[] getCurrencyCode();

    byte[] getTransactionDate();

    Byte getTransactionType();

    byte[] getUnpredictableNumber();
}
