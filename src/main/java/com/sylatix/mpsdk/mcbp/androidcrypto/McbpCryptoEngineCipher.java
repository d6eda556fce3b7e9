/*
 * Wraps one AES key in two AES/CTR/NoPadding ciphers, one for encryption and one for decryption,
 * and re-initialises each on a cached thread pool after each successful doFinal so the next call
 * finds it ready. The IV is kept in SharedPreferences under a key built from the key id. If no IV
 * is stored, the first encryption init lets the provider choose one, then records it in memory and
 * saves it as hex. The decryption cipher reuses that same IV, so its init may start only after the
 * encryption init has finished; the constructor enforces this by waiting on each future in turn.
 * encrypt and decrypt are synchronized and wait for their pending init before using the cipher.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.content.SharedPreferences;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class McbpCryptoEngineCipher {


    /**
     * IV shared by both ciphers; null until it is read from preferences or produced by the first
     * encryption init, and zeroed in place by wipe.
     */
    private byte[] mCipherIv;
    private SecretKey mSecretKey;
    private String mKeyId;

    private ExecutorService mExecutorService;
    private Cipher mEncryptionCipher;
    private Cipher mDecryptionCipher;

    /**
     * Pending re-initialisation of mEncryptionCipher; get blocks until the task ends and rethrows
     * a task failure wrapped in an ExecutionException.
     */
    private Future mEncryptionCipherFuture;
    private Future mDecryptionCipherFuture;
    private SharedPreferences mSharedPreferences;

    private final String PREF_IV = "IV-";

    private static LogUtils sLogUtils = LogUtils.getInstance(
            new StringBuilder("ANDROID_CRYPTO | ").append(McbpCryptoEngineCipher.class.getName()).toString());


    private String TEST_DATA = "112233445566778899";


    public McbpCryptoEngineCipher(SecretKey secretKey, String keyId, SharedPreferences sharedPreferences) throws
            GeneralSecurityException {
        try {

            mSecretKey = secretKey;
            mKeyId = keyId;
            mExecutorService = Executors.newCachedThreadPool();
            mSharedPreferences = sharedPreferences;

            String cipherIv;

            // The stored string is the hex form written by initialiseEncryptionCipher, so a key id
            // seen before keeps its saved IV instead of getting a new one.
            if ((cipherIv = sharedPreferences.getString(getIvPreferenceKey(), null)) != null) {
                mCipherIv = ByteArray.of(cipherIv).getBytes();
            }

            mEncryptionCipher = getCipherInstance();
            mDecryptionCipher = getCipherInstance();

            // The encryption cipher must be ready first: it creates and stores the IV the decryption cipher needs
            mEncryptionCipherFuture = initialiseEncryptionCipher();
            mEncryptionCipherFuture.get();
            mDecryptionCipherFuture = initialiseDecryptionCipher();
            mDecryptionCipherFuture.get();

        } catch (Exception ex) {
            // Any failure, including an ExecutionException from an init task, is rethrown carrying
            // only the cause's text, not the cause itself.
            throw new GeneralSecurityException(ex.toString());
        }
    }


    public synchronized byte[] encrypt(byte[] dataToEncrypt) throws GeneralSecurityException {
        sLogUtils.beginLog("encrypt");
        sLogUtils.debugLog("dataToEncrypt length= " + (dataToEncrypt == null ? 0 : dataToEncrypt.length));

        try {
            // Waits for the init queued by the previous call or by the constructor; if that init
            // failed, get throws here and the failure reaches the caller.
            mEncryptionCipherFuture.get();

            byte[] encryptedData = mEncryptionCipher.doFinal(dataToEncrypt);
            // mCipherIv is set by now, so the queued init takes the IV branch and does not write
            // the preference again.
            mEncryptionCipherFuture = initialiseEncryptionCipher();


            sLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));
            return encryptedData;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("encrypt");
        }


    }


    public synchronized byte[] decrypt(byte[] dataToUnencrypt) throws GeneralSecurityException {
        sLogUtils.beginLog("decrypt");
        sLogUtils.debugLog("dataToUnencrypt= " + Utils.fromByteArrayToHexString(dataToUnencrypt));

        try {
            // Same pattern as encrypt: wait for the pending init, run doFinal, then queue the next
            // init with the shared IV.
            mDecryptionCipherFuture.get();

            byte[] unencryptedData = mDecryptionCipher.doFinal(dataToUnencrypt);
            mDecryptionCipherFuture = initialiseDecryptionCipher();

            sLogUtils.debugLog("UnencryptedData length= " + unencryptedData.length);
            return unencryptedData;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("decrypt");
        }

    }


    /**
     * Runs on the pool and returns its Future; callers must get() it before touching
     * mEncryptionCipher.
     */
    private Future initialiseEncryptionCipher() {

        Future future;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    if (mCipherIv != null) {

                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                    } else {
                        // With no IV supplied, the provider generates one for CTR mode, and getIV
                        // returns it.
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey);

                        mCipherIv = mEncryptionCipher.getIV();
                        // commit writes synchronously, so the IV is stored before the future
                        // completes and before the decryption init reads it.
                        mSharedPreferences.edit().putString(getIvPreferenceKey(), new String(ByteArray.of(mCipherIv).toHexString()))
                                .commit();
                    }
                } catch (Exception ex) {
                    // The RuntimeException is what the future's get later rethrows inside an
                    // ExecutionException.
                    throw new RuntimeException(ex.toString());
                }
            }
        };

        future = mExecutorService.submit(runnable);

        return future;
    }


    private Future initialiseDecryptionCipher() {


        Future future;


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // new IvParameterSpec throws on a null array, so this relies on the encryption
                    // init having set mCipherIv first.
                    mDecryptionCipher.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));

                } catch (Exception ex) {
                    throw new RuntimeException(ex.toString());
                }
            }
        };

        future = mExecutorService.submit(runnable);

        return future;
    }

    /**
     * Removes the persisted IV and overwrites the in-memory copy with zeros; the ciphers and their
     * pending futures are left as they are.
     */
    public void wipe() {
        sLogUtils.beginLog("wipe");
        mSharedPreferences.edit().remove(getIvPreferenceKey()).commit();
        if (mCipherIv != null) {
            Arrays.fill(mCipherIv, (byte) 0);
        }
        sLogUtils.endLog("wipe");
    }

    private Cipher getCipherInstance() throws GeneralSecurityException {

        Cipher cipher;

        try {
            // With CTR and no padding, the ciphertext has the same length as the plaintext; for
            // example, 18 input bytes give 18 output bytes.
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new GeneralSecurityException(e.toString());
        }

        return cipher;
    }

    /**
     * For example, key id "k1" gives "IV-k1", so each key id has its own stored IV.
     */
    private String getIvPreferenceKey() {
        return new StringBuilder(PREF_IV).append(mKeyId).toString();
    }
}
