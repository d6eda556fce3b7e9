package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the mobile transport key, as exchanged with the remote management server.
 */
public class TransportKeyEncryptedData {

    private final byte[] mEncryptedData;

    public TransportKeyEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
