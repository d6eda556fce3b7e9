/*
 * Holds one transaction credential row as a mutable object that is filled through setters after an
 * empty construction. Its object fields start null and its int fields start at 0. Arrays passed in
 * are stored by reference, and no setter validates its argument.
 */
package com.sylatix.upgrade.models.twotwo;

public class TransactionCredentialTableData {

    private String cardId;

    /**
     * These bytes are held opaquely. Nothing here relates them to the separate id, status or atc
     * fields.
     */
    private byte[] serializedTransactionCredential;

    private String transactionCredentialId;

    /**
     * The status stays 0 until it is set, and the class places no limit on which int values are
     * valid.
     */
    private int transactionCredentialStatus;

    /**
     * Because atc defaults to 0, a row whose setter never ran cannot be told apart from one set to
     * 0.
     */
    private int atc;

    private String timeStamp;

    /**
     * The class neither computes nor checks this value against serializedTransactionCredential.
     */
    private byte[] checksum;

    private String credentialVersion;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public byte[] getSerializedTransactionCredential() {
        return serializedTransactionCredential;
    }

    public void setSerializedTransactionCredential(byte[] serializedTransactionCredential) {
        this.serializedTransactionCredential = serializedTransactionCredential;
    }

    public String getTransactionCredentialId() {
        return transactionCredentialId;
    }

    public void setTransactionCredentialId(String transactionCredentialId) {
        this.transactionCredentialId = transactionCredentialId;
    }

    public int getTransactionCredentialStatus() {
        return transactionCredentialStatus;
    }

    public void setTransactionCredentialStatus(int transactionCredentialStatus) {
        this.transactionCredentialStatus = transactionCredentialStatus;
    }

    public int getAtc() {
        return atc;
    }

    public void setAtc(int atc) {
        this.atc = atc;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    public String getCredentialVersion() {
        return credentialVersion;
    }

    public void setCredentialVersion(String credentialVersion) {
        this.credentialVersion = credentialVersion;
    }
}
