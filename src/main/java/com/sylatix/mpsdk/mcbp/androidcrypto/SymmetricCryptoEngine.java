/*
 * Implements the engine on the Android keystore for API 23 and newer. AES keys are generated
 * inside the keystore for CTR mode with no padding, and each is paired with an
 * McbpCryptoEngineCipher held in mCiphers under its key id. HMAC keys are built from random bytes
 * and imported into the keystore for signing. mKeys, mCiphers, mKeyStore, mSharedPreferences and
 * getRandom come from McbpCryptoEngine, and every lookup here goes by key id.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric Crypto Engine for Android v23 and newer
 */
@TargetApi(23)
public class SymmetricCryptoEngine extends McbpCryptoEngine {

    LogUtils mLogUtils = LogUtils.getInstance(new StringBuilder("ANDROID_CRYPTO | ").append(SymmetricCryptoEngine.class.getName()).toString());
    private final String MAC_ALGORITHM = "HmacSHA512";
    private final String PREF_IV = "IV";

    public SymmetricCryptoEngine(Context context) throws GeneralSecurityException, IOException {
        super(context);
        initializeSymmetricEngine();
    }

    private void initializeSymmetricEngine() throws GeneralSecurityException {
        super.initialize();
    }

    @Override
    boolean wipeSpecificCryptoParameters() {

        for(Map.Entry entry : mCiphers.entrySet()) {
            McbpCryptoEngineCipher mcbpCryptoEngineCipher = (McbpCryptoEngineCipher) entry.getValue();
            mcbpCryptoEngineCipher.wipe();
        }
        return true;
    }

    @Override
    void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
        mLogUtils.beginLog("generateKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);

        SecretKey key;

        try {


            // An existing keystore entry is reused, so repeated calls with the same key id keep
            // the same key and, through preferences, the same IV.
            if ((key = getKey(keystoreAlias, keyId)) == null) {
                KeyGenerator keyGenerator;
                keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // setRandomizedEncryptionRequired(false) lets McbpCryptoEngineCipher pass its own
                // stored IV when initialising in encrypt mode; the Android keystore rejects a
                // caller-supplied IV otherwise.
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyId, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CTR).setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE).setRandomizedEncryptionRequired(false).build());
                keyGenerator.generateKey();


                // The key is read back from the keystore by key id instead of being taken from
                // generateKey's return value.
                key = getKey(keystoreAlias, keyId);


            }

            // A new McbpCryptoEngineCipher replaces any earlier one for this id; its constructor
            // blocks until both of its ciphers are initialised.
            mKeys.put(keyId, key);

            mCiphers.put(keyId, new McbpCryptoEngineCipher(key, keyId, mSharedPreferences));

        } catch (Exception e) {
            e.printStackTrace();
            // Unlike McbpCryptoEngineCipher, this keeps the original exception as the cause.
            throw new GeneralSecurityException(e);
        } finally {
            mLogUtils.endLog("generateKey");
        }
    }

    @Override
    void generateMacKey(String keyStoreAlias, String keyId) throws GeneralSecurityException {
        mLogUtils.beginLog("generateMacKey");
        mLogUtils.debugLog("keyStoreAlias %s and keyId %s", keyStoreAlias, keyId);

        SecretKey key;

        if ((key = getKey(keyStoreAlias, keyId)) == null) {

            // 16 random bytes give a 128-bit HMAC key.
            key = new SecretKeySpec(getRandom(16), MAC_ALGORITHM);

            // The key is imported with PURPOSE_SIGN only, the purpose the Android keystore uses
            // for HMAC keys.
            mKeyStore.setEntry(keyId, new KeyStore.SecretKeyEntry(key),
                    new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN)
                            .build());
        }


        // macData reads the key from mKeys, not from the keystore, so this must run in the same
        // process before macData is called for the id.
        mKeys.put(keyId, key);

        mLogUtils.endLog("generateMacKey");

    }

    @Override
    SecretKey getKey(String keystoreAlias, String keyId) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {

        mLogUtils.beginLog("getKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);

        mLogUtils.endLog("getKey");


        // Android keystore entries take no password here. The result is null when no entry exists,
        // which is what generateKey and generateMacKey test to decide whether to create a key.
        return (SecretKey) mKeyStore.getKey(keyId, null);
    }

    @Override
    void deleteKey(String keyId) throws KeyStoreException {
        mLogUtils.beginLog("deleteKey");
        mLogUtils.debugLog("keyId %s", keyId);
        // A null key id is skipped with no error.
        if (keyId != null) {
            mKeyStore.deleteEntry(keyId);
            mKeys.remove(keyId);
        }

        mLogUtils.endLog("getKey");
    }

    @Override
    byte[] macData(String keyStoreAlias, String keyId, byte[] dataToMac) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, InvalidKeyException {
        mLogUtils.beginLog("macData");
        mLogUtils.debugLog("keyStoreAlias %s and keyId  %s", keyStoreAlias, keyId);
        mLogUtils.debugLog("dataToMac= " + Utils.fromByteArrayToHexString(dataToMac));
        // The key comes from the in-memory map only, so it is present only after generateMacKey
        // has run for this id.
        SecretKey macKey = mKeys.get(keyId);
        Mac mac;



            mac = javax.crypto.Mac.getInstance(MAC_ALGORITHM);
            mac.init(macKey);

        // HmacSHA512 always yields 64 bytes, whatever the input length.
        byte[] result = mac.doFinal(dataToMac);

        mLogUtils.debugLog("macData Result: %s", Utils.fromByteArrayToHexString(result));

        mLogUtils.endLog("macData");

        return result;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) {

        mLogUtils.beginLog("macData");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.debugLog("dataToEncrypt", Utils.fromByteArrayToHexString(dataToEncrypt));


        try {


            mLogUtils.debugLog("PERF McbpCipher.encrypt()\t\tb\t%s", System.currentTimeMillis());
            // If no cipher is registered for keyId, get returns null and the resulting
            // NullPointerException is not caught here.
            byte [] encryptedData = mCiphers.get(keyId).encrypt(dataToEncrypt);
            mLogUtils.debugLog("PERF McbpCipher.encrypt()\t\te\t%s", System.currentTimeMillis());

            mLogUtils.debugLog("encryptedData", Utils.fromByteArrayToHexString(encryptedData));
            return encryptedData;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in macdata");
        } finally {
            mLogUtils.endLog("macData");
        }
        // Reached only after a GeneralSecurityException, so callers see null instead of an
        // exception.
        return null;


    }

    @Override
    byte[] unencryptData(String keystoreAlias, String keyId, byte[] encryptedData) {
        mLogUtils.beginLog("unencryptData");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.debugLog("encryptedData", Utils.fromByteArrayToHexString(encryptedData));

        try {
            mLogUtils.debugLog("PERF McbpCipher.decrypt()\t\tb\t%s", System.currentTimeMillis());
            // Cipher failures are logged and turned into a null result below, the same way as in
            // encryptData.
            byte [] result = mCiphers.get(keyId).decrypt(encryptedData);
            mLogUtils.debugLog("PERF McbpCipher.decrypt()\t\te\t%s", System.currentTimeMillis());
            mLogUtils.debugLog("unencryptData Result length: %s", result.length);
            return result;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog("error in unencryptData");
        } finally {
            mLogUtils.endLog("unencryptData");
        }

        return null;
    }
}
