package com.sylatix.upgrade;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sylatix.mcbp.mpsdk.MpaKeyHolder;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.ByteListUtils;
import com.sylatix.upgrade.utils.HexUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * DatabaseKeyCipher performs operations on the key needed to encrypt the Database used for LDE.
 */
final class DatabaseKeyCipher {
    /**
     * Every key this class derives mixes the device identifier with the MPA key and the salt in
     * the "MCBP" preferences, so all three must match the values present when the data was
     * encrypted.
     */
    private final LogUtils logger = LogUtils.getInstance("DATABASE UPGRADE");
    private final DatabaseUpgradeHelper upgradeHelper;
    private final DatabaseCrypto databaseCrypto;
    private Context context;

    /**
     * @param context         Context, mandatory to access storage and retrieve the database encryption key
     * @param upgradeHelper   provides the MPA key
     * @param databaseCrypto  handler for database encryption crypto operations
     */
    DatabaseKeyCipher(Context context, DatabaseUpgradeHelper upgradeHelper, DatabaseCrypto databaseCrypto) {
        this.context = context;
        this.upgradeHelper = upgradeHelper;
        this.databaseCrypto = databaseCrypto;
    }

    /**
     * Derive the Database key based on the IMEI of the device.
     */
    protected final byte[] deriveDatabaseKey() {

        // IMEI number assumes permission READ_PHONE_STATE
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // IMEI as first input
        final String imei = tm.getDeviceId();

        // The IMEI goes through the same derivation as the Android ID, so the two keys differ only
        // in the identifier. A null identifier fails with NullPointerException at getBytes in
        // deriveKey.
        return deriveKey(imei);
    }

    /**
     * Derive a key to used for AES/ECB/NoPadding cipher decrypt and encrypt
     *
     * <p>
     * Derivation is based on the following inputs:
     * <ul>
     *     <li>The given device identifier</li>
     *     <li>A random salt stored in the shared preferences</li>
     *     <li>The MPA key</li>
     * </ul>
     * <p>
     * Previously stored random salt is reused if present
     * </p>
     */
    private byte[] deriveKey(String imei) {
        final byte[] randomNumber;
        // Random salt kept in the shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "MCBP",
                Context.MODE_PRIVATE);

        // The salt is created once and then reused by every later call, for both the IMEI and the
        // Android ID keys. Clearing these preferences makes all stored values undecryptable.
        // apply() updates the in-memory preferences at once, so the read below already sees the
        // new salt.
        if (!sharedPreferences.getBoolean("key_created", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The salt is stored as uppercase hex, and the derivation hashes the ASCII bytes of
            // that 32-character string, not the 16 raw bytes. Changing the case or the encoding
            // changes the key.
            editor.putString("storage", HexUtils.toHex(randomSalt()).toUpperCase());
            editor.putBoolean("key_created", true);
            editor.apply();
        }

        // Only the first identifier passed in is recorded, IMEI or Android ID, whichever call
        // comes first. Later calls never overwrite it.
        if (sharedPreferences.getString("deviceID", null) == null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("deviceID", imei);
            editor.apply();
        }

        // MPA key as second input, the default one if none is provided
        final byte[] mpaKey = (upgradeHelper.getMpaKey() != null && upgradeHelper.getMpaKey().length > 0)? upgradeHelper.getMpaKey(): MpaKeyHolder.defaultMpaKey;
        // deriving key from random_salt, MPA Key, and the hashed device identifier
        final byte[] deviceIdBytes = imei.getBytes();
        try {
            randomNumber = sha256(deviceIdBytes);
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to generate the DB key: " + e);
        }

        final byte[] preferenceData = sharedPreferences.getString("storage", "").getBytes();

        // The key is SHA-256(SHA-256(id) || mpaKey || hexSalt). With a 16-byte MPA key that is 32
        // + 16 + 32 = 80 bytes hashed. The result is always 32 bytes, which gives an AES-256 key.
        final byte[] toHash = new byte[randomNumber.length + mpaKey.length + preferenceData.length];

        System.arraycopy(randomNumber, 0, toHash, 0, randomNumber.length);
        System.arraycopy(mpaKey, 0, toHash, randomNumber.length, mpaKey.length);
        System.arraycopy(preferenceData, 0, toHash, randomNumber.length + mpaKey.length, preferenceData.length);
        ByteListUtils.clear(randomNumber);
        ByteListUtils.clear(preferenceData);
        final byte[] derivedKey;
        try {
            derivedKey = sha256(toHash);
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to generate the DB key: " + e);
        }
        ByteListUtils.clear(toHash);
        return derivedKey;
    }

    /**
     * @return 16 byte salt created using using sha1-prng algorithm
     */
    private static byte[] randomSalt() {
        final byte[] new_random_salt = new byte[16];

        try {
            final SecureRandom number = SecureRandom.getInstance("SHA1PRNG");
            number.nextBytes(new byte[1]);
            number.nextBytes(new_random_salt);

        } catch (NoSuchAlgorithmException e) {
            // The fallback still fills all 16 bytes, so the salt length does not depend on which
            // generator is used.
            new SecureRandom().nextBytes(new_random_salt);
        }
        return new_random_salt;
    }


    /**
     * SHA256 digest computation
     *
     * @param data : the data to digest
     * @return : SHA-256 encoded data
     */
    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked so that deriveKey can report it as a key generation failure.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Encrypt data with the key derived from the Android Id
     *
     * @param data : the data to encrypt
     * @return encrypted value
     */
    public final byte[] encrypt(byte[] data) throws GeneralSecurityException, InvalidInput {

        // Derive key based on the Android Id
        final byte[] keyAndroidId = getAndroidIdKey();
        try {
            // Encryption always uses the Android ID key. Decryption takes its key from the caller,
            // so data read with the IMEI key and written back here moves to the Android ID key.
            return cryptWithPadding(data, keyAndroidId, CipherMode.ENCRYPT);
        } finally {
            ByteListUtils.clear(keyAndroidId);
        }
    }

    /**
     * Derived key based on the Android Id
     *
     * @return the key
     */
    protected final byte[] getAndroidIdKey() throws GeneralSecurityException {
        ContentResolver contentResolver = context.getContentResolver();
        final String deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        return deriveKey(deviceId);
    }

    /**
     * Encrypt or Decrypt data with padding
     *
     * @param data : the data to be processed
     * @param key  : the key to use
     * @param mode : decrypt or encrypt mode
     * @return : the data encrypted or decrypted
     */
    private static byte[] cryptWithPadding(final byte[] data, final byte[] key, final int mode) throws GeneralSecurityException {
        if (mode == CipherMode.ENCRYPT) {
            // Padding always adds 1 to 16 bytes: a 0x80 marker followed by zeros. Examples: 20
            // bytes become 32, 32 bytes become 48 (a full block is added), and empty input becomes
            // one block starting with 0x80.
            final byte[] dataWithPadding = new byte[data.length + (16 - (data.length % 16))];
            System.arraycopy(data, 0, dataWithPadding, 0, data.length);
            dataWithPadding[data.length] = (byte) 0x80;
            return aesEcbCrypt(dataWithPadding, key, CipherMode.ENCRYPT);
        }

        // Input whose length is not a multiple of 16 is rejected by the cipher as a
        // GeneralSecurityException before the size check runs. That check therefore only catches
        // empty input.
        final byte[] data_with_padding = aesEcbCrypt(data, key, CipherMode.DECRYPT);
        boolean pad_found = false;
        int pad_size = 0;

        if (data_with_padding == null || data_with_padding.length < 16) {
            throw new GeneralSecurityException("Invalid input size");
        }

        // The padding size includes the 0x80 marker byte
        for (int i = data_with_padding.length - 1; i >= data_with_padding.length - 16; i--) {
            pad_size++;
            if (data_with_padding[i] != 0) {
                if (data_with_padding[i] == (byte) 0x80) {
                    pad_found = true;
                    break;
                }
            }
        }

        if (pad_found) {
            final byte[] return_value = new byte[data_with_padding.length - pad_size];
            System.arraycopy(data_with_padding, 0, return_value, 0, return_value.length);

            return return_value;
        }
        // Padding is not valid.
        return data_with_padding;
    }

    /**
     * AES Cipher with no padding
     *
     * @param data : the data to be processed
     * @param key  : the key to use
     * @param mode : decrypt or encrypt mode
     * @return : the data encrypted or decrypted
     */
    private static byte[] aesEcbCrypt(final byte[] data, final byte[] key, final int mode) throws GeneralSecurityException {
        final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        try {
            // No padding at cipher level: callers must pass whole 16-byte blocks and a valid AES
            // key length.
            final Cipher aes_cipher = Cipher.getInstance("AES/" + "ECB" + "/NoPadding");

            if (mode == CipherMode.ENCRYPT) {
                aes_cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            } else {
                aes_cipher.init(Cipher.DECRYPT_MODE, keySpec);
            }

            return aes_cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            // Every provider failure is reported as a GeneralSecurityException that carries only
            // the message text.
            throw new GeneralSecurityException(e.toString());
        }
    }


    /**
     * Decrypt data with the given key and remove the padding
     *
     * @param data : the data to decrypt
     * @param key  : the key to use
     * @return the decrypted data
     */
    protected static byte[] decrypt(byte[] data, byte[] key) throws InvalidInput, GeneralSecurityException {
        return cryptWithPadding(data, key, CipherMode.DECRYPT);
    }


    /**
     * Encrypt the data for storage and append its MAC.
     *
     * @param data : the data to encrypt
     * @return the encrypted data or null
     */
    public final DstDekEncryptedData encryptForStorage(byte[] data) {
        try {
            final DstDekEncryptedData dekEncryptedData = databaseCrypto.encryptDataForStorage(data);
            // The MAC covers the ciphertext, and the stored layout is ciphertext followed by MAC.
            // decryptFromStorage depends on this order.
            final byte[] mac = databaseCrypto.generateMac(dekEncryptedData.getEncryptedData());
            final byte[] dataToStore = new byte[dekEncryptedData.getEncryptedData().length + mac.length];
            System.arraycopy(dekEncryptedData.getEncryptedData(), 0, dataToStore, 0, dekEncryptedData.getEncryptedData().length);
            System.arraycopy(mac, 0, dataToStore, dekEncryptedData.getEncryptedData().length, mac.length);
            return new DstDekEncryptedData(dataToStore);
        } catch (GeneralSecurityException e) {
            // Failures give null instead of an exception, so callers must check the result.
            return null;
        }
    }


    /**
     * Verify the MAC and decrypt data from storage.
     *
     * @param encryptedData : the encrypted data retrieved from storage
     * @return the clear data or null
     */
    protected final byte[] decryptFromStorage(DstDekEncryptedData encryptedData) {
        try {
            final ByteArray bEncryptedData = ByteArray.of(encryptedData.getEncryptedData());
            final int s = bEncryptedData.getLength();
            // Assumes the last 64 bytes are the MAC, the layout written by encryptForStorage.
            final byte[] data = bEncryptedData.copyOfRange(0, s - 64).getBytes();
            final byte[] mac = bEncryptedData.copyOfRange(s - 64, s).getBytes();
            // The MAC is checked before decrypting. A mismatch gives null, like any other failure.
            if (!databaseCrypto.isMacValid(data, mac)) {
                throw new GeneralSecurityException("Attempted to unencrypt data for which the MAC was invalid");
            }
            return databaseCrypto.unencryptStoredDataForUse(new DstDekEncryptedData(data));

        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Encrypt data for storage without appending a MAC
     *
     * @param data : the data to encrypt
     * @return the encrypted data or null
     */
    public final DstDekEncryptedData encryptForStorageNoMac(byte[] data) {
        try {
            final DstDekEncryptedData dekEncryptedData = databaseCrypto.encryptDataForStorage(data);
            // No MAC is appended, so decryptFromStorage cannot read this output: it always strips
            // the last 64 bytes.
            return new DstDekEncryptedData(dekEncryptedData.getEncryptedData());
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
    /**
     * Available algorithm modes for encryption and decryption
     */
    private static final class CipherMode {
        /**
         * Equal to the Cipher constants, so aesEcbCrypt could pass them straight to init.
         */
        public static final int ENCRYPT = Cipher.ENCRYPT_MODE;
        public static final int DECRYPT = Cipher.DECRYPT_MODE;
    }
}
