package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the public key of the remote management server (CMS-D).
 */
public class CmsDPublicKeyEncryptedData {

    private final byte[] mEncryptedData;

    public CmsDPublicKeyEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
