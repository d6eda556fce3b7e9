package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the data storage key (DST-DEK) for storage in the database.
 */
public class DstDekEncryptedData {

    private final byte[] mEncryptedData;

    public DstDekEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
