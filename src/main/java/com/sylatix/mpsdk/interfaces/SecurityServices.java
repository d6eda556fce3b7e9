/*
 * Adds to the wallet-facing rollover methods access to the four crypto APIs the SDK uses
 * internally, for the database, remote management, transactions and wallet data, along with a
 * lookup of remote-management-encrypted mobile keys by key set id and a wipe of the engine's keys.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * The SDK's crypto services and key rollovers.
 */
public interface SecurityServices extends WalletSecurityServices {

    DatabaseCrypto getDatabaseCryptoApi();

    RemoteManagementCrypto getRemoteManagementCryptoApi();

    TransactionCrypto getTransactionCryptoApi();

    WalletDataCrypto getWalletCryptoApi();

    /**
     * Looks up the keys by the mobile key set id string; a failure surfaces as the checked
     * GeneralSecurityException.
     */
    RMKekEncryptedMobileKeys getRemoteManagementKeysForMobileKeySetId(String mobileKeySetId)
            throws GeneralSecurityException;

    /**
     * Deletes the keys of the crypto engine.
     */
    boolean wipeCryptoParameters();
}
