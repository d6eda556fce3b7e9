package com.sylatix.mpsdk.componentinterface;

import java.util.Date;

/**
 * Implemented by the wallet application: the input of a QR-code payment. Each value may be null.
 */
public interface QrcTransactionContext {

    Long getOptionalAmount();

    Integer getOptionalCurrencyCode();

    Integer getOptionalCountryCode();

    Date getOptionalTransactionDate();

    Long getOptionalEpochTimeInSeconds();
}
