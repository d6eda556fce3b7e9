package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Crypto operations used while the data of an older database is upgraded.
 */
public interface DatabaseUpgradeCrypto {

    LocalDekEncryptedData encryptDataUsingLocalDekKey(byte[] data) throws GeneralSecurityException;

    RMKekEncryptedData encryptDataUsingRemoteKekKey(byte[] data) throws GeneralSecurityException;
}
