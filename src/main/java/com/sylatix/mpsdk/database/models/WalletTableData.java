/*
 * Carries one row of the wallet data table: the card id, a version string for the wallet data, the
 * wallet data bytes and a checksum. The fields are plain get/set pairs with no checks, and the
 * byte arrays are stored and returned by reference.
 */
package com.sylatix.mpsdk.database.models;

/**
 * Struct representing a row in the wallet data table.
 */
public class WalletTableData {

    private String cardId;
    private String walletDataVersion;
    private byte[] walletData;
    private byte[] checksum;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getWalletDataVersion() {
        return walletDataVersion;
    }

    public void setWalletDataVersion(String walletDataVersion) {
        this.walletDataVersion = walletDataVersion;
    }

    public byte[] getWalletData() {
        return walletData;
    }

    public void setWalletData(byte[] walletData) {
        this.walletData = walletData;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
