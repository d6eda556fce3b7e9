package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Crypto engine that wraps its AES keys with an RSA key pair held in the Android keystore.
 */
public class AsymmetricCryptoEngine extends McbpCryptoEngine {
    /**
     * The same key produced by getKey serves as the HMAC key, so a MAC key id holds a 16-byte
     * value of algorithm type "AES", just like an encryption key.
     */
    private final String MAC_ALGORITHM = "HmacSHA512";

    private KeyPairGenerator mKeyPairGenerator;
    /**
     * One RSA cipher is shared by generateKey and getKey, and it is re-initialised before every
     * use. Both of those methods are synchronized, so one init and its doFinal cannot interleave
     * with another's.
     */
    private Cipher mKekCipher;
    private Cipher mCipher;

    private final Context mContext;

    LogUtils mLogUtils = LogUtils.getInstance(new StringBuilder("ANDROID_CRYPTO | ")
            .append(AsymmetricCryptoEngine.class.getName()).toString());


    /**
     * @param context context
     * @throws GeneralSecurityException GeneralSecurityException
     * @throws IOException              IOException
     */
    public AsymmetricCryptoEngine(Context context) throws GeneralSecurityException, IOException {
        super(context);

        mContext = context;
        initialiseAsymmetricEngine();
    }

    /**
     * Sets up the key pair generator and the ciphers, then initialises the base engine.
     *
     * @throws GeneralSecurityException GeneralSecurityException
     */
    private void initialiseAsymmetricEngine() throws GeneralSecurityException {
        long startTime = System.currentTimeMillis();
        mLogUtils.beginLog("initialiseAsymmetricEngine");

        // initialise cipher for key management using AndroidKeyStore
        mKeyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        // PKCS#1 v1.5 with a 2048-bit key accepts at most 245 bytes of input. The 16-byte key
        // fits, and the output is always 256 bytes.
        mKekCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        // initialise a cipher for encryption
        mCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");


        // This runs after the generator and ciphers are created, so any overridden method it
        // reaches already finds them set.
        super.initialize();

        mLogUtils.debugLog("initialiseAsymmetricEngine took %s ms", System.currentTimeMillis() - startTime);
        mLogUtils.endLog("initialiseAsymmetricEngine");
    }

    @Override
    boolean wipeSpecificCryptoParameters() {
        mLogUtils.beginLog("wipeSpecificCryptoParameters");
        long startTime = System.currentTimeMillis();

        // remove all local elements
        mKeyPairGenerator = null;
        mCipher = null;
        mKekCipher = null;

        // All five deletes share one try, so a failure on one alias skips the ones after it.
        try {
            // remove all keystore entries
            mKeyStore.deleteEntry("CRYPTO_DST_DEK_KEK");
            mKeyStore.deleteEntry("CRYPTO_RM_KEK_KEK");
            mKeyStore.deleteEntry("CRYPTO_L_DEK_KEK");
            mKeyStore.deleteEntry("CRYPTO_W_DEK_KEK");
            mKeyStore.deleteEntry("CRYPTO_DST_MAC_KEK");

        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        mLogUtils.debugLog("wipeSpecificCryptoParameters took %s ms", System.currentTimeMillis() - startTime);
        mLogUtils.endLog("wipeSpecificCryptoParameters");

        // The result is false whether or not the deletes succeeded.
        return false;
    }

    @SuppressLint("CommitPrefEdits")
    synchronized
    @Override
    void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
        mLogUtils.beginLog("generateKey");
        long startTime = System.currentTimeMillis();

        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);

        // A key already stored under keyId is reused. Calling this again with the same keyId gives
        // the same key and does not create a new one.
        SecretKey key = getKey(keystoreAlias, keyId);
        if (key == null) {
            // create the RSA key pair in the Android keystore if it does not exist yet;
            // it is used to wrap the AES key stored in the shared preferences
            PublicKey publicKey;

            // Several key ids can share one RSA pair under the same alias. Generating a new pair
            // over an existing alias would leave keys already wrapped for it unreadable.
            if (!mKeyStore.containsAlias(keystoreAlias)) {
                Calendar startdate = Calendar.getInstance();
                Calendar enddate = Calendar.getInstance();
                // The certificate is valid for 20 years from the time the pair is created.
                enddate.add(Calendar.YEAR, 20);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext)
                        .setAlias(keystoreAlias)
                        .setKeyType("RSA")
                        .setSubject(new X500Principal("CN=" + keystoreAlias + ", O=ExampleCorp"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startdate.getTime())
                        .setEndDate(enddate.getTime())
                        .setKeySize(2048)
                        .build();
                mKeyPairGenerator.initialize(spec);
                KeyPair keyPair = mKeyPairGenerator.generateKeyPair();
                // A key size of 2048 bits gives 256 bytes of wrapped key, which is stored as 512
                // hex characters.
                publicKey = keyPair.getPublic();
            } else {
                publicKey = mKeyStore.getCertificate(keystoreAlias).getPublicKey();
            }

            // encrypt a random 128-bit key using the public key
            byte[] key128bits = getRandom(16);

            mKekCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedKeyPortion = mKekCipher.doFinal(key128bits);

            // store the encrypted key
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // SharedPreferences holds strings, so the wrapped bytes are hex-encoded; getKey
            // reverses this.
            String encryptedKeyPortionString = new String(Hex.encodeHex(encryptedKeyPortion));
            // commit writes to storage before it returns.
            editor.putString(keyId, encryptedKeyPortionString).commit();

            // read the stored key back as a usable key
            key = getKey(keystoreAlias, keyId);
        }

        // encryptData and unencryptData look only in mCiphers, so generateKey must have run for a
        // keyId before those methods can use it.
        mKeys.put(keyId, key);
        mCiphers.put(keyId, new McbpCryptoEngineCipher(key, keyId, mSharedPreferences));

        mLogUtils.debugLog("generateKey took %s ms", System.currentTimeMillis() - startTime);
        mLogUtils.endLog("generateKey");
    }

    @Override
    void generateMacKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
        long startTime = System.currentTimeMillis();
        mLogUtils.beginLog("generateMacKey");

        mLogUtils.debugLog("keystoreAlias %s keyId %s", keystoreAlias, keyId);

        // A MAC key is created, wrapped and cached exactly like an encryption key.
        generateKey(keystoreAlias, keyId);

        mLogUtils.debugLog("generateMacKey took %s ms", System.currentTimeMillis() - startTime);
        mLogUtils.endLog("generateMacKey");
    }

    /**
     * getKey
     * <p>
     * Reads the encrypted key from the shared preferences, decrypts it with the private key held in the Android
     * keystore under the given alias and returns it as an AES key, or null when no key is stored for keyId.
     *
     * @param keystoreAlias KeystoreAlias
     * @param keyId         KeyId
     * @return the key, or null
     * @throws GeneralSecurityException GeneralSecurityException
     */
    synchronized
    @Override
    SecretKey getKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
        long startTime = System.currentTimeMillis();
        mLogUtils.beginLog("getKey");

        mLogUtils.debugLog("keystoreAlias %s keyId %s", keystoreAlias, keyId);
        SecretKey key = null;

        // get the encrypted key portion from the shared preference
        String encryptedKeyPortionString = mSharedPreferences.getString(keyId, null);
        // When no value is stored under keyId, the method returns null without touching the
        // keystore.
        if (null != encryptedKeyPortionString) {
            byte[] encryptedKeyPortion;
            try {
                // Turn back from string to byte[]
                encryptedKeyPortion = Hex.decodeHex(encryptedKeyPortionString.toCharArray());
            } catch (DecoderException e) {
                // decodeHex also rejects non-hex characters. Every decode failure is reported as
                // GeneralSecurityException, so callers handle a single exception type.
                throw new GeneralSecurityException("Stored Encrypted Key cannot have odd number of characters");
            }

            // retrieve the key pair from the keystore
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) mKeyStore.getEntry(keystoreAlias, null);
            // getEntry returns null for an alias with no entry, and in that case this line throws
            // NullPointerException.
            RSAPrivateKey privateKey = (RSAPrivateKey) pkEntry.getPrivateKey();

            // decrypt the keyPortion
            mKekCipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decryptedKeyPortion = mKekCipher.doFinal(encryptedKeyPortion);

            // build the key from the decrypted key portion
            key = new SecretKeySpec(decryptedKeyPortion, 0, decryptedKeyPortion.length, "AES");
        }

        mLogUtils.debugLog("getKey took %s ms", System.currentTimeMillis() - startTime);
        mLogUtils.endLog("getKey");
        return key;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    void deleteKey(String keyId) throws KeyStoreException {
        long startTime = System.currentTimeMillis();
        mLogUtils.beginLog("deleteKey");

        mLogUtils.debugLog("keyId %s", keyId);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Only the wrapped key is removed. The RSA entry and the cipher cached by generateKey for
        // this keyId stay in place.
        editor.remove(keyId).commit();

        mLogUtils.debugLog("deleteKey took %s ms", System.currentTimeMillis() - startTime);
        mLogUtils.endLog("deleteKey");

    }

    @Override
    byte[] macData(String keyStoreAlias, String keyId, byte[] dataToMac) throws GeneralSecurityException {
        long startTime = System.currentTimeMillis();

        mLogUtils.beginLog("macData");

        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keyStoreAlias, keyId);

        mLogUtils.debugLog("dataToMac= " + Utils.fromByteArrayToHexString(dataToMac));

        SecretKey dekKekKey;
        byte[] macValue = null;
        dekKekKey = getKey(keyStoreAlias, keyId);
        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        mac.init(dekKekKey);
        macValue = mac.doFinal(dataToMac);

        mLogUtils.debugLog("macData took %s ms", System.currentTimeMillis() - startTime);

        mLogUtils.debugLog("macData= " + Utils.fromByteArrayToHexString(macValue));

        mLogUtils.endLog("macData");
        return macValue;
    }

    @Override
    synchronized byte[] encryptData(String keyStoreAlias, String keyId, byte[] dataToEncrypt)
            throws GeneralSecurityException {
        long startTime = System.currentTimeMillis();

        mLogUtils.beginLog("encryptData");

        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keyStoreAlias, keyId);
        try {

            // Only the cipher cached under keyId is used, and keyStoreAlias appears only in the
            // log. An unknown keyId throws NullPointerException, which the catch below does not
            // intercept.
            byte[] returnVal = mCiphers.get(keyId).encrypt(dataToEncrypt);

            mLogUtils.debugLog("encryptData took %s ms", System.currentTimeMillis() - startTime);

            mLogUtils.debugLog("macData= " + Utils.fromByteArrayToHexString(returnVal));

            return returnVal;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // The exception is rethrown unchanged after logging, and the finally block closes the
            // log on every path.
            throw e;
        } finally {
            mLogUtils.endLog("encryptData");
        }

    }

    /**
     * UnencryptData
     * <p>
     * Decrypts the data with the cipher registered for the given key id.
     *
     * @param keyStoreAlias keystore alias
     * @param encryptedData is the byte array to be decrypted
     * @param keyId         keyId
     * @return the decrypted data
     */
    @Override
    synchronized byte[] unencryptData(String keyStoreAlias, String keyId, byte[] encryptedData)
            throws GeneralSecurityException {
        mLogUtils.beginLog("unencryptData");

        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keyStoreAlias, keyId);

        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));

        try {
            mLogUtils.debugLog("PERF mCipher.doFinal\t\tb\t%s", System.currentTimeMillis());
            // This uses the same cached cipher as encryptData, so it needs the same keyId that
            // encrypted the data.
            byte[] returnVal = mCiphers.get(keyId).decrypt(encryptedData);
            mLogUtils.debugLog("PERF doFinal\t\te\t%s", System.currentTimeMillis());

            return returnVal;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw e;
        } finally {
            mLogUtils.endLog("unencryptData");
        }
    }


}
