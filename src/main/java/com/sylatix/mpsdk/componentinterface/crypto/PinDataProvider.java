package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Implemented by the wallet application: gives the mobile PIN, encrypted with the wallet data key.
 */
public interface PinDataProvider {

    WalletDekEncryptedData getEncryptedCurrentPin();

    WalletDekEncryptedData getEncryptedNewPin();

    /**
     * Called when the wallet data key is rolled over, with the PIN encrypted under the new key.
     */
    void onKeyRollover(WalletDekEncryptedData newPin);
}
