package com.sylatix.mpsdk.componentinterface.database;

/**
 * A transaction of a card, as kept in its transaction log.
 */
public interface TransactionLog {

    String getCardId();

    byte[] getUnpredictableNumber();

    long getDate();

    long getAmount();

    int getCurrencyCode();

    byte getCryptogramFormat();

    byte[] getTransactionId();
}
