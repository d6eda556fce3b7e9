package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the remote management key encryption key (RM-KEK).
 */
public class RMKekEncryptedData {

    private final byte[] mEncryptedData;

    public RMKekEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
