/*
 * Holds one card profile row as a mutable object. It is built empty and then filled through
 * setters, and each field stays null until its setter runs. Setters store the given reference as
 * is, so byte arrays are shared with the caller.
 */
package com.sylatix.upgrade.models.twotwo;

public class CardProfileTableData {

    private String cardId;

    private byte[] cardProfileData;

    private String cardState;

    private String cardProfileVersion;

    /**
     * The class neither computes nor verifies this value against cardProfileData.
     */
    private byte[] checksum;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public byte[] getCardProfileData() {
        return cardProfileData;
    }

    public void setCardProfileData(byte[] cardProfileData) {
        this.cardProfileData = cardProfileData;
    }

    public String getCardState() {
        return cardState;
    }

    public void setCardState(String cardState) {
        this.cardState = cardState;
    }

    public String getCardProfileVersion() {
        return cardProfileVersion;
    }

    public void setCardProfileVersion(String cardProfileVersion) {
        this.cardProfileVersion = cardProfileVersion;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
