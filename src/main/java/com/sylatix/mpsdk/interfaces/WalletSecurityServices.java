package com.sylatix.mpsdk.interfaces;

/**
 * The key rollovers the wallet application may start. Payments stop while one runs.
 */
public interface WalletSecurityServices {

    void rolloverDatabaseStorageKeys();

    void rolloverLocalDataEncryptionKey();

    void rolloverRemoteManagementKeyEncryptionKey();

    void rolloverWalletDataEncryptionKey();
}
