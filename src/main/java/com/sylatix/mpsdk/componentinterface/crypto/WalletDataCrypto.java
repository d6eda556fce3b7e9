package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Crypto operations offered to the wallet application to protect its own data (PIN, device
 * fingerprint).
 */
public interface WalletDataCrypto {

    WalletDekEncryptedData encryptWalletData(byte[] data);

    WalletDekEncryptedData encryptWalletData(byte[] walletDataKeyId, byte[] data);
}
