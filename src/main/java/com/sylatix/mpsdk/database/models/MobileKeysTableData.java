package com.sylatix.mpsdk.database.models;

/**
 * Struct representing a row in the Mobile Keys data table. MobileKeysTable
 */
public class MobileKeysTableData {

    private String mobileKeysetId;
    /**
     * The array reference is stored and returned as given, so clearing the caller's array, for
     * example with DatabaseUtils.clearByteArray, also clears this row's value.
     */
    private byte[] mobileKeyValue;
    private String mobileKeyType;
    /**
     * Stored with the row; this class neither computes nor verifies it.
     */
    private byte[] checksum;


    /**
     * Gets mobile keyset ID
     *
     * @return ID of mobile keyset
     */
    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    /**
     * Sets mobile keyset ID
     *
     * @param mobileKeysetId ID of mobile keyset
     */
    public void setMobileKeysetId(String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
    }

    /**
     * Gets mobile key value
     *
     * @return Mobile key value
     */
    public byte[] getMobileKeyValue() {
        return mobileKeyValue;
    }

    /**
     * Sets mobile key value
     *
     * @param mobileKeyValue Mobile key value
     */
    public void setMobileKeyValue(byte[] mobileKeyValue) {
        this.mobileKeyValue = mobileKeyValue;
    }

    /**
     * Gets mobileKeyType
     *
     * @return Value of mobileKeyType.
     */
    public String getMobileKeyType() {
        return mobileKeyType;
    }

    /**
     * Sets mobileKeyType
     *
     * @param mobileKeyType New value of mobileKeyType.
     */
    public void setMobileKeyType(String mobileKeyType) {
       this.mobileKeyType = mobileKeyType;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
