package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Crypto operations used during a transaction.
 */
public interface TransactionCrypto {

    /**
     * The UMD and MD cryptograms computed for a transaction.
     */
    interface TransactionCryptograms {

        byte[] getUmdCryptogram();

        byte[] getMdCryptogram();
    }

    /**
     * Load the ICC private key (CRT components U, P, Q, Dp, Dq).
     *
     * @return the length of the ICC key modulus in bytes
     */
    int initIccKey(LocalDekEncryptedData iccKey) throws GeneralSecurityException;

    LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pinDataProvider,
                                                           LocalDekEncryptedData encryptedSingleUseKey)
            throws GeneralSecurityException;

    LocalDekEncryptedData encryptSessionKey(byte[] sessionKey);

    TransactionCryptograms buildGenerateAcCryptograms(byte[] cryptogramInput,
                                                      LocalDekEncryptedData umdSessionKey,
                                                      LocalDekEncryptedData mdSessionKey)
            throws GeneralSecurityException;

    TransactionCryptograms buildComputeCcCryptograms(byte[] cryptogramInput,
                                                     LocalDekEncryptedData umdSessionKey,
                                                     LocalDekEncryptedData mdSessionKey)
            throws GeneralSecurityException;

    byte[] buildSignedDynamicApplicationData(byte[] ddaHeader, byte[] ddaTrailer, byte[] dadHeader,
                                             byte[] applicationData,
                                             LocalDekEncryptedData encryptedIdn)
            throws GeneralSecurityException;

    byte[] sha1(byte[] data);

    byte[] sha256(byte[] data);
}
