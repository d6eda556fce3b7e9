package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the mobile Data Encryption Key (DEK) received from the remote management server.
 */
public class DekEncryptedData {

    private final byte[] mEncryptedData;

    public DekEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
