package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the ICC key encryption key (ICC KEK).
 */
public class IccKekEncryptedData {

    private final byte[] mEncryptedData;

    public IccKekEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
