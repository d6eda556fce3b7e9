/*
 * Defines the engine operations that move data from one key domain to another for remote
 * management, with a wrapper type marking the key that protects each value. No key appears in
 * clear in any signature: callers keep keys wrapped under the RM-KEK, pass those blobs in, and get
 * back data wrapped for the next step. The RGK blob from generateEncryptedRgk is an input of
 * createSignedRgk, exchangeRgkForRmKek and encryptPinBlockWithRgk, so it must be created first.
 */
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import java.security.GeneralSecurityException;

/**
 * Crypto operations used to talk to the remote management server (registration, push
 * notifications, protected service requests and responses, key exchanges).
 */
public interface RemoteManagementCrypto {

    /**
     * Creates a new registration key and returns it only in RM-KEK-wrapped form, which the caller
     * stores and hands back to the RGK methods below.
     */
    RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException;

    /**
     * Turns the wrapped RGK into data encrypted with the server public key, given as raw bytes,
     * which is the type a registration request carries.
     */
    CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData encryptedRgk,
                                               byte[] cmsdPublicKey) throws GeneralSecurityException;

    /**
     * Rewraps data the server encrypted under the RGK, such as a received mobile key, so that it
     * ends up under the RM-KEK instead.
     */
    RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk,
                                           RgkEncryptedData rgkEncryptedData)
            throws GeneralSecurityException;

    /**
     * Takes the RM-KEK-wrapped transport and MAC keys with the raw pushed payload and returns the
     * payload as plain bytes.
     */
    byte[] decryptPushedRemoteData(RMKekEncryptedData encryptedTransportKey,
                                   RMKekEncryptedData encryptedMacKey,
                                   byte[] data) throws GeneralSecurityException;

    byte[] calculateAuthenticationCode(SessionData sessionData, byte[] mobileKeySetId,
                                       WalletIdentificationDataProvider walletIdentificationDataProvider)
            throws GeneralSecurityException;

    /**
     * Moves the ICC private key into the local domain through two layers: the ICC KEK arrives
     * under the DEK and the DEK under the RM-KEK, and the result is under the local DEK, the type
     * TransactionCrypto.initIccKey takes.
     */
    LocalDekEncryptedData exchangeIccKekForLocalDek(DekEncryptedData dekEncryptedIccKek,
                                                    RMKekEncryptedData rmKekEncryptedDekKey,
                                                    IccKekEncryptedKey iccKekEncryptedKey)
            throws GeneralSecurityException;

    /**
     * The same move with one layer fewer: data under the DEK goes to the local DEK.
     */
    LocalDekEncryptedData exchangeDekForLocalDek(DekEncryptedData dekEncryptedData,
                                                 RMKekEncryptedData encryptedDekKey)
            throws GeneralSecurityException;

    /**
     * Moves the PIN from the wallet key to the DEK; the RGK variant below does the same for the
     * registration request.
     */
    DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData encryptedDekKey,
                                            WalletIdentificationDataProvider walletIdentificationDataProvider,
                                            WalletDekEncryptedData pin) throws GeneralSecurityException;

    RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData encryptedRgk,
                                            WalletIdentificationDataProvider walletIdentificationDataProvider,
                                            WalletDekEncryptedData pin) throws GeneralSecurityException;

    LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData encryptedDekKey,
                                                  DekEncryptedData encryptedIdn)
            throws GeneralSecurityException;

    /**
     * Pairs with decryptRemoteServiceResponse, which takes the same two wrapped keys and the
     * session data to open the reply.
     */
    TransportKeyEncryptedData buildRemoteServiceRequest(RMKekEncryptedData encryptedTransportKey,
                                                        RMKekEncryptedData encryptedMacKey,
                                                        byte[] data,
                                                        WalletIdentificationDataProvider walletIdentificationDataProvider,
                                                        SessionData sessionData,
                                                        int counter) throws GeneralSecurityException;

    byte[] decryptRemoteServiceResponse(RMKekEncryptedData encryptedTransportKey,
                                        RMKekEncryptedData encryptedMacKey,
                                        TransportKeyEncryptedData response,
                                        SessionData sessionData) throws GeneralSecurityException;
}
