/*
 * Holds a transaction log in a form ready for JSON. The two byte fields, the unpredictable number
 * and the transaction id, are hex-encoded with SingleUseKeyJson.toHex, and the other values are
 * copied as given. The no-argument constructor leaves every field at its default for the
 * deserializer, and the getters return the fields unchanged, so callers decode the hex themselves.
 */
package com.sylatix.mpsdk.implementation;

/**
 * Stored JSON form of a transaction log. Byte values are hex; a null one is left out.
 */
public class TransactionLogJson {

    public String tokenUniqueReference;
    public String unpredictableNumber;
    public long date;
    public long amount;
    public int currencyCode;
    /**
     * Kept as a signed Java byte, so a format value above 0x7F reads back as a negative number.
     */
    public byte cryptogramFormat;
    public String transactionId;

    /**
     * Used by the JSON deserializer.
     */
    public TransactionLogJson() {
    }

    public TransactionLogJson(String tokenUniqueReference, byte[] unpredictableNumber, long date, long amount,
                              int currencyCode, byte cryptogramFormat, byte[] transactionId) {
        this.tokenUniqueReference = tokenUniqueReference;
        this.unpredictableNumber = SingleUseKeyJson.toHex(unpredictableNumber);
        this.date = date;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.cryptogramFormat = cryptogramFormat;
        this.transactionId = SingleUseKeyJson.toHex(transactionId);
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public String getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public long getDate() {
        return date;
    }

    public long getAmount() {
        return amount;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public byte getCryptogramFormat() {
        return cryptogramFormat;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
