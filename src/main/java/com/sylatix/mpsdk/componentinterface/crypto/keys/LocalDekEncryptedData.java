package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the local data encryption key (L-DEK).
 */
public class LocalDekEncryptedData {

    private final byte[] mEncryptedData;

    public LocalDekEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
