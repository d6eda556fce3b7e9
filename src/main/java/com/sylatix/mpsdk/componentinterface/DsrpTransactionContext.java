package com.sylatix.mpsdk.componentinterface;

import java.util.Date;

/**
 * Implemented by the wallet application: the input of a remote payment. The optional values may
 * be null.
 */
public interface DsrpTransactionContext {

    long getTransactionAmount();

    int getCurrencyCode();

    Integer getOptionalCountryCode();

    Date getOptionalTransactionDate();

    Byte getOptionalTransactionType();

    long getUnpredictableNumber();

    RemoteCryptogramType getCryptogramType();
}
