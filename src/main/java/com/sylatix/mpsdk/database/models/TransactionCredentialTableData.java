package com.sylatix.mpsdk.database.models;

/**
 * One row of the transaction credentials table. cardId uses the same column name as in the card
 * profile table, so both tables refer to a card in the same way.
 */
public class TransactionCredentialTableData {

    private String cardId;
    /**
     * Credential held in serialized form; the array is stored and returned by reference, with no
     * copy.
     */
    private byte[] serializedTransactionCredential;
    private String transactionCredentialId;
    private int transactionCredentialStatus;
    /**
     * Plain int; this class neither checks its range nor checks that it only increases.
     */
    private int atc;
    /**
     * Kept as text; this class neither parses it nor checks its format.
     */
    private String timeStamp;
    private byte[] checksum;
    /**
     * Version of the serialized credential, kept as text next to it.
     */
    private String credentialVersion;


    /**
     * Gets cardId.
     *
     * @return Value of cardId.
     */
    public String getCardId() {
        return cardId;
    }

    /**
     * Sets new cardId.
     *
     * @param cardId New value of cardId.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Gets serializedTransactionCredential.
     *
     * @return Value of serializedTransactionCredential.
     */
    public byte[] getSerializedTransactionCredential() {
        return serializedTransactionCredential;
    }

    /**
     * Sets new serializedTransactionCredential.
     *
     * @param serializedTransactionCredential New value of serializedTransactionCredential.
     */
    public void setSerializedTransactionCredential(byte[] serializedTransactionCredential) {
        this.serializedTransactionCredential = serializedTransactionCredential;
    }

    /**
     * Gets transactionCredentialId.
     *
     * @return Value of transactionCredentialId.
     */
    public String getTransactionCredentialId() {
        return transactionCredentialId;
    }

    /**
     * Sets new transactionCredentialId.
     *
     * @param transactionCredentialId New value of transactionCredentialId.
     */
    public void setTransactionCredentialId(String transactionCredentialId) {
        this.transactionCredentialId = transactionCredentialId;
    }

    /**
     * Gets transactionCredentialStatus.
     *
     * @return Value of transactionCredentialStatus.
     */
    public int getTransactionCredentialStatus() {
        return transactionCredentialStatus;
    }

    /**
     * Sets new transactionCredentialStatus.
     *
     * @param transactionCredentialStatus New value of transactionCredentialStatus.
     */
    public void setTransactionCredentialStatus(int transactionCredentialStatus) {
        this.transactionCredentialStatus = transactionCredentialStatus;
    }

    /**
     * Gets atc.
     *
     * @return Value of atc.
     */
    public int getAtc() {
        return atc;
    }

    /**
     * Sets new atc.
     *
     * @param atc New value of atc.
     */
    public void setAtc(int atc) {
        this.atc = atc;
    }

    /**
     * Gets timeStamp.
     *
     * @return Value of timeStamp.
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Sets new timeStamp.
     *
     * @param timeStamp New value of timeStamp.
     */
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    /**
     * Transaction credential version
     */
    public String getCredentialVersion() {
        return credentialVersion;
    }

    public void setCredentialVersion(String credentialVersion) {
        this.credentialVersion = credentialVersion;
    }
}
