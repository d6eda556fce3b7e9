package com.sylatix.mpsdk.mcbp.androidcrypto;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

/**
 * The key operations a {@link KeyLifeCycleManagerImpl} needs from the crypto engine to roll a key
 * over.
 */
interface RolloverHelper {

	String createUniqueKeyId();

	void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

	byte[] encryptData(String keystoreAlias, String keyId, byte[] data) throws GeneralSecurityException;

	byte[] decryptData(String keystoreAlias, String keyId, byte[] data) throws GeneralSecurityException;

	void removeKey(String keyId) throws KeyStoreException;
}
