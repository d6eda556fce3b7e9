package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;

/**
 * The transaction data: amount (9F02, 6 bytes BCD) and currency code (5F2A, 2 bytes BCD) as the
 * terminal sent them.
 */
public interface TransactionInformation {

    byte[] getAuthorizedAmount();

    byte[] getCurrencyCode();

    RichTransactionType getRichTransactionType();
}
