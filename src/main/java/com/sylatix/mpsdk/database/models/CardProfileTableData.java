package com.sylatix.mpsdk.database.models;

/**
 * Struct representing a row in the Card based data table
 */
public class CardProfileTableData {

    private String cardId;
    /**
     * The setter and getter store and return this array reference as given, with no copy, so
     * changes a caller makes to the array show up in this row.
     */
    private byte[] cardProfileData;
    /**
     * Plain int; this class sets no range on it.
     */
    private int cardState;
    private String cardProfileVersion;
    /**
     * Stored with the row; this class neither computes nor verifies it.
     */
    private byte[] checksum;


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
     * Gets cardProfileData.
     *
     * @return Value of cardProfileData.
     */
    public byte[] getCardProfileData() {
        return cardProfileData;
    }

    /**
     * Sets new cardProfileData.
     *
     * @param cardProfileData New value of cardProfileData.
     */
    public void setCardProfileData(byte[] cardProfileData) {
        this.cardProfileData = cardProfileData;
    }

    /**
     * Gets cardState.
     *
     * @return Value of cardState.
     */
    public int getCardState() {
        return cardState;
    }

    /**
     * Sets new cardState.
     *
     * @param cardState New value of cardState.
     */
    public void setCardState(int cardState) {
        this.cardState = cardState;
    }

    /**
     * Card profile version
     */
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
