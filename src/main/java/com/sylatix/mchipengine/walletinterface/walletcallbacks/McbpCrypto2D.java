package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.exceptionmanagement.MchipCrtComponentMissingException;
import com.sylatix.mchipengine.exceptionmanagement.MchipEngineNoValidCredentialsException;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;

/**
 * Crypto the wallet gives the engine. setContext selects the credentials of one transaction; the
 * compute methods then use its session keys.
 */
public interface McbpCrypto2D {

    CryptoContext setContext(KeysContext keysContext, CredentialsScope credentialsScope)
            throws MchipEngineNoValidCredentialsException;

    /** ISO 9797-1 MAC of the unpadded data with the given session key (8 bytes). */
    byte[] computeApplicationCryptogram(byte[] transactionData, KeyType keyType);

    byte[] computeSignedDynamicData(byte[] protectedIdn, byte cryptogramInformationData, byte[] applicationCryptogram,
                                    byte[] pdolRelatedData, byte[] generateAcResponse,
                                    byte[] additionalIccDynamicData, byte[] unpredictableNumber)
            throws MchipCrtComponentMissingException;

    /** 3DES-CBC of the data (a multiple of 8 bytes) with the given session key. */
    byte[] computeCvc3(byte[] transactionData, KeyType keyType);

    byte[] sha1(byte[] dataToHash);

    byte[] sha256(byte[] dataToHash);
}
