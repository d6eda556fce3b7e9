package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the random generated key (RGK) created at registration.
 */
public class RgkEncryptedData {

    private final byte[] mEncryptedData;

    public RgkEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
