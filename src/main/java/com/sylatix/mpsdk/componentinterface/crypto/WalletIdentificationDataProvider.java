package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Implemented by the wallet application: identifies the payment application instance and the
 * device.
 */
public interface WalletIdentificationDataProvider {

    byte[] getPaymentAppInstanceId();

    byte[] getPaymentAppProviderId();

    WalletDekEncryptedData getEncryptedDeviceFingerPrint();

    /**
     * Called when the wallet data key is rolled over, with the device fingerprint encrypted under
     * the new key.
     */
    void onKeyRollover(WalletDekEncryptedData newDeviceFingerPrint);
}
