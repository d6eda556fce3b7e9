/*
 * Holds one transaction log row as a read-only object. It pairs a card identifier and three text
 * values with the raw id and log bytes, all taken in the constructor and returned unchanged by the
 * getters.
 */
package com.sylatix.upgrade.models;

/**
 * This model consists of all data of a Transaction Log entry.
 */
public class V110TransactionLog {

    private final String cardId;
    private final String transactionTimestamp;
    /**
     * transactionAtc is held as a String, unlike the int atc in TransactionCredentialTableData, so
     * no numeric range or format is enforced here.
     */
    private final String transactionAtc;
    private final String transactionDate;
    private final byte[] transactionId;
    private final byte[] transactionLog;

    /**
     * The four Strings and then the two byte[] arguments come in same-typed runs, so callers must
     * keep this order. The arrays are stored by reference.
     */
    public V110TransactionLog(final String cardId,
                                               final String transactionTimestamp,
                                               final String transactionAtc,
                                               final String transactionDate,
                                               final byte[] transactionId,
                                               final byte[] transactionLog) {
        this.cardId = cardId;
        this.transactionTimestamp = transactionTimestamp;
        this.transactionAtc = transactionAtc;
        this.transactionDate = transactionDate;
        this.transactionId = transactionId;
        this.transactionLog = transactionLog;
    }

    public String getCardId() {
        return cardId;
    }

    public String getTransactionTimestamp() {
        return transactionTimestamp;
    }

    public String getTransactionAtc() {
        return transactionAtc;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    /**
     * This getter returns the stored array, not a copy, and getTransactionLog does the same.
     */
    public byte[] getTransactionId() {
        return transactionId;
    }

    public byte[] getTransactionLog() {
        return transactionLog;
    }
}
