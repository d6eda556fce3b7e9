/*
 * Carries one row of the transaction logs table between the database code and its callers: text
 * fields for the card id, log id, transaction id, timestamp and log version, and two byte fields,
 * the transaction data and a checksum. Each accessor reads or writes its field directly and
 * nothing is validated. Byte arrays are kept by reference, so changing an array after setting it
 * changes the row this object holds.
 */
package com.sylatix.mpsdk.database.models;

/**
 * Struct representing a row in the transaction logs table.
 */
public class TransactionLogsTableData {

    private String cardId;
    private String transactionLogId;
    private String transactionId;
    private String timestamp;
    private String logVersion;
    private byte[] transactionData;
    private byte[] checksum;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getTransactionLogId() {
        return transactionLogId;
    }

    public void setTransactionLogId(String transactionLogId) {
        this.transactionLogId = transactionLogId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLogVersion() {
        return logVersion;
    }

    public void setLogVersion(String logVersion) {
        this.logVersion = logVersion;
    }

    public byte[] getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(byte[] transactionData) {
        this.transactionData = transactionData;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
