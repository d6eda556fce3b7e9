package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Crypto operations used to protect the data stored in the database.
 */
public interface DatabaseCrypto {

    DstDekEncryptedData encryptDataForStorage(byte[] data) throws GeneralSecurityException;

    byte[] unencryptStoredDataForUse(DstDekEncryptedData data) throws GeneralSecurityException;

    boolean isMacValid(byte[] data, byte[] mac) throws GeneralSecurityException;

    /**
     * Compute the MAC of the given data with the current data storage MAC key.
     */
    byte[] generateMac(byte[] data) throws GeneralSecurityException;

    /**
     * Compute the MAC of the given data with the data storage MAC key of the given id.
     */
    byte[] generateMac(byte[] macKeyId, byte[] data) throws GeneralSecurityException;
}
