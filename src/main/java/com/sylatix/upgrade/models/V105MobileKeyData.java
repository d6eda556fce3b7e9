/*
 * Bundles the card id, key set id, key type and key bytes of one stored key in final fields set by
 * the constructor, and the getters only read them back.
 */
package com.sylatix.upgrade.models;

/**
 * One row of the 1.0.5 mobile keys table, held in memory while the table is rewritten.
 */
public class V105MobileKeyData {

    private final String digitizedCardId;
    private final String mobileKeySetId;
    private final String keyType;
    private final byte[] keyValue;

    public V105MobileKeyData(final String digitizedCardId, final String mobileKeySetId,
                             final String keyType, final byte[] keyValue) {
        this.digitizedCardId = digitizedCardId;
        this.mobileKeySetId = mobileKeySetId;
        this.keyType = keyType;
        // The key bytes are shared, not copied, so a caller that writes into the returned array
        // changes this row too.
        this.keyValue = keyValue;
    }

    public String getDigitizedCardId() {
        return digitizedCardId;
    }

    public String getMobileKeySetId() {
        return mobileKeySetId;
    }

    public String getKeyType() {
        return keyType;
    }

    public byte[] getKeyValue() {
        return keyValue;
    }
}
