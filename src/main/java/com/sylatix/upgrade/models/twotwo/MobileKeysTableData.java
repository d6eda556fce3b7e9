/*
 * Holds one mobile key row as a mutable object. It is built empty and filled field by field
 * through setters, and each field is null until set.
 */
package com.sylatix.upgrade.models.twotwo;

public class MobileKeysTableData {

    private String mobileKeysetId;

    /**
     * The key bytes are held and returned by reference, so changing the array a caller received
     * also changes this object.
     */
    private byte[] mobileKeyValue;

    private String mobileKeyType;

    private byte[] checksum;

    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public void setMobileKeysetId(String mobileKeysetId){
        this.mobileKeysetId = mobileKeysetId;
    }

    public byte[] getMobileKeyValue() {
        return mobileKeyValue;
    }

    public void setMobileKeyValue(byte[] mobileKeyValue) {
        this.mobileKeyValue = mobileKeyValue;
    }

    public String getMobileKeyType() {
        return mobileKeyType;
    }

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
