package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * The crypto engine the wallet application hands to the SDK. It gives access to each crypto role
 * and to the life cycle managers of the keys the engine holds.
 */
public interface McbpCryptoServices {

    DatabaseCrypto getDatabaseCrypto();

    DatabaseUpgradeCrypto getDatabaseUpgradeCrypto();

    RemoteManagementCrypto getRemoteManagementCrypto();

    TransactionCrypto getTransactionCrypto();

    WalletDataCrypto getWalletDataCrypto();

    KeyLifeCycleManager getDatabaseStorageKeyManager();

    KeyLifeCycleManager getDatabaseStorageMacKeyManager();

    KeyLifeCycleManager getLocalDataEncryptionKeyManager();

    KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager();

    KeyLifeCycleManager getWalletDataEncryptionKeyManager();

    /**
     * Wipe all the crypto parameters (keys and key identifiers) held by the engine.
     *
     * @return true if the parameters were wiped
     */
    boolean wipeCryptoParameters();
}
