package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the wallet data encryption key (W-DEK).
 */
public class WalletDekEncryptedData {

    private final byte[] mEncryptedData;

    public WalletDekEncryptedData(byte[] data) {
        mEncryptedData = data;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
