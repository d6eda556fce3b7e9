package com.sylatix.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This helper interact with mCBP DatabaseCrypto and generate the application
 * database key.
 */
class DatabaseKeyHelper {
    /**
     * These preference names hold the random salt and the first-seen device id. Renaming them
     * makes existing installs derive a different database key.
     */
    private static final String PREFS_NAME = "MCBP";
    private static final String KEY_CREATED = "key_created";
    private static final String KEY_STORAGE = "storage";
    private static final String KEY_DEVICE_ID = "deviceID";
    /**
     * AES block size in bytes, also used as the length of the random salt.
     */
    private static final int DEFAULT_BLOCK_SIZE = 16;

    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;

    private final DatabaseCrypto mDatabaseCrypto;

    private Context mContext;

    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");

    DatabaseKeyHelper(Context context, DatabaseUpgradeHelper databaseUpgradeHelper, DatabaseCrypto databaseCrypto) {
        mContext = context;
        mDatabaseUpgradeHelper = databaseUpgradeHelper;
        mDatabaseCrypto = databaseCrypto;
    }

    /**
     * Returns IMEI generated database key
     *
     * @return Database Key through SHA-256 (256 bits : 32 bytes)
     */
    protected byte[] getDatabaseKeyUsingImei() {
        // Same derivation as getDatabaseKey, but fed the telephony device id, so the two keys
        // differ for the same install.
        TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
        String deviceId = telephonyManager.getDeviceId();
        return prepareDatabaseKey(deviceId);
    }

    /**
     * Prepare a new Database key for encryption
     *
     * @param deviceId device telephony manager device id for example(IMEI)
     * @return database key
     */
    private byte[] prepareDatabaseKey(String deviceId) {
        // Initialize shared preferences
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);

        // Generate random storage if not present, and persist.
        if (!settings.getBoolean(KEY_CREATED, false)) {
            // The salt is created once per install. Only its hex text is stored, so the key hashes
            // 32 ASCII characters, not the 16 raw bytes.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(KEY_STORAGE, DatabaseUtils.byteArrayToHexString(getRandom(DEFAULT_BLOCK_SIZE)));
            editor.putBoolean(KEY_CREATED, true);
            editor.apply();
        }
        // The device id is stored only the first time and is not read back here. The key always
        // uses the deviceId passed in.
        if (settings.getString(KEY_DEVICE_ID, null) == null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.apply();
        }

        // Falls back to BuildConfig.MPA_KEY when the helper returns null or an empty array.
        byte[] mpaKey = !(mDatabaseUpgradeHelper.getMpaKey() != null && mDatabaseUpgradeHelper.getMpaKey().length > 0) ?
                BuildConfig.MPA_KEY : mDatabaseUpgradeHelper.getMpaKey();

        // Start the generation of the db key.
        byte[] uniqueId = deviceId.getBytes();

        // Compute the unique mobile device hash
        byte[] uniqueMobileDeviceHash;
        // Key = SHA-256(SHA-256(deviceId bytes) || mpaKey || salt hex bytes), always 32 bytes. A
        // null deviceId fails with NullPointerException on the line above.
        try {
            uniqueMobileDeviceHash = sha256(uniqueId);
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to generate the DB key: " + e);
        }

        // apply() updates the in-memory preferences at once, so a salt written above is already
        // visible here.
        byte[] rndStorage = settings.getString(KEY_STORAGE, "").getBytes();


        byte[] hashInput;
        hashInput = new byte[uniqueMobileDeviceHash.length + mpaKey.length + rndStorage.length];
        System.arraycopy(uniqueMobileDeviceHash, 0, hashInput, 0, uniqueMobileDeviceHash.length);
        System.arraycopy(mpaKey, 0, hashInput, uniqueMobileDeviceHash.length, mpaKey.length);
        System.arraycopy(rndStorage, 0, hashInput, uniqueMobileDeviceHash.length + mpaKey.length, rndStorage.length);

        // Intermediate copies are wiped once concatenated; hashInput is wiped after hashing.
        DatabaseUtils.clearByteArray(uniqueMobileDeviceHash);
        DatabaseUtils.clearByteArray(rndStorage);

        // Create a byte array which is the concatenation of array of bytes of the unique mobile device hash, MPA key
        // value and the stored key value
        // Compute the SHA256 of the resultant byte-array.
        byte[] generatedKey;
        try {
            generatedKey = sha256(hashInput);
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to generate the DB key: " + e);
        }
        DatabaseUtils.clearByteArray(hashInput);
        return generatedKey;
    }

    /**
     * The first nextBytes call makes the generator seed itself; the single byte drawn is
     * discarded. If SHA1PRNG is unavailable, the default SecureRandom fills the value instead.
     */
    private byte[] getRandom(int numBytes) {
        byte[] value = new byte[numBytes];
        try {
            SecureRandom mRng = SecureRandom.getInstance("SHA1PRNG");
            byte[] seed = new byte[1];
            mRng.nextBytes(seed);
            mRng.nextBytes(value);
        } catch (NoSuchAlgorithmException ex) {
            new SecureRandom().nextBytes(value);
        }
        return value;
    }

    /**
     * NoSuchAlgorithmException becomes unchecked, so callers need not declare it.
     */
    private final byte[] sha256(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(input);
        } catch (NoSuchAlgorithmException nsaex) {
            throw new RuntimeException(nsaex.toString());
        }
    }

    /**
     * Returning encrypted data
     *
     * @param data Object which needs to be encrypted
     * @return Object which is encrypted
     * @throws GeneralSecurityException
     * @throws InvalidInput
     */
    public byte[] encrypt(byte[] data)
            throws GeneralSecurityException, InvalidInput {
        // A fresh key is derived for every call and wiped in finally, even when encryption throws.
        byte[] key = getDatabaseKey();
        try {
            return encrypt(data, key);
        } finally {
            DatabaseUtils.clearByteArray(key);
        }
    }

    /**
     * Return database key
     *
     * @return database key
     * @throws GeneralSecurityException
     */
    protected byte[] getDatabaseKey() throws GeneralSecurityException {
        // The key depends on ANDROID_ID. Data encrypted under the IMEI-based key cannot be read
        // with this one.
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return prepareDatabaseKey(deviceId);
    }

    /**
     * Encrypt of data using the given key
     *
     * @param data data
     * @param key key
     * @return encrypted data as byte conversion
     * @throws GeneralSecurityException
     * @throws InvalidInput
     */
    byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException, InvalidInput {
        // Output is a multiple of 16 with at least one pad byte, e.g. 20 bytes gives 32 and 32
        // bytes gives 48.
        return aesEcbWithPadding(data, key, Mode.ENCRYPT);
    }

    private enum Mode {
        ENCRYPT,
        DECRYPT
    }

    /**
     * Accepts the input to be encrypted/decrypted through an AES key.
     * Adds the padding when required, and output of encryption will be in multi-block of 16 bytes. For decryption,
     * pads are not required, just remove the padding.
     *
     * @param plain Data for encryption/decryption
     * @param bKey key
     * @param mode enum either encrypt or decrypt
     * @return returning encrypted or decrypted data
     * @throws GeneralSecurityException
     */
    private byte[] aesEcbWithPadding(byte[] plain, byte[] bKey, Mode mode) throws GeneralSecurityException {
        if (mode == Mode.ENCRYPT) {
            // add the padding
            byte plainWithPadding[] = addIso7816Padding(plain);
            // now encrypt: this will return multi-block output
            return aesEcb(plainWithPadding, bKey, Mode.ENCRYPT);
        } else {
            byte[] plainWithPadding = aesEcb(plain, bKey, Mode.DECRYPT);
            return removeIso7816Padding(plainWithPadding);
        }
    }

    /**
     * Adds ISO/IEC 7816-4 Padding to the data using a block size of 16. The size of output data will be padded
     * to the next higher multiple of 16 and the remaining bytes will
     * contain: (hex)80 00 ... 00 . If the data is already a multiple of 16, it will be populated with one more block where the first
     * byte is 80, followed by 00s. This is reverted using the <code>removeIso7816Padding</code> method.
     *
     * @param rawData generally it will be clear plain text
     * @return returning the padded data
     */
    private static byte[] addIso7816Padding(byte[] rawData) {
        return addIso7816Padding(rawData, DEFAULT_BLOCK_SIZE);
    }

    /**
     * Encrypt using AES ECB algorithm
     *
     * @param data data for encryption
     * @param bKey key
     * @param mode enum either encrypt or decrypt
     * @return returning the encrypted data
     * @throws GeneralSecurityException
     */
    final byte[] aesEcb(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
        return aes(data, bKey, mode, true);
    }

    /**
     * Removes ISO/IEC 7816-4 Padding from the input. This input
     * is expected to be a multiple of the BLOCKSIZE(which is hardcoded to 16 below)
     * large. This will reverse the <code>addIso7816Padding</code> method.
     *
     * @param paddedInput generally it will be encrypted text
     * @return the input without padding
     * @throws GeneralSecurityException
     */
    private static byte[] removeIso7816Padding(byte[] paddedInput) throws GeneralSecurityException {
        return removeIso7816Padding(paddedInput, DEFAULT_BLOCK_SIZE);
    }

    /**
     * Adds ISO/IEC 7816-4 Padding to the data. The size of the padded data
     * will always go to the next multiple of the block size. For example, when the blockSize is 4, the
     * padded data will be one of:
     * <ul>
     * <li>0X80 00 00 00
     * <li>XX 80 00 00
     * <li>XX XX 80 00
     * <li>XX XX XX 80
     * </ul>
     * where XX denotes a byte of the original input to be padded. By this method the size of
     * output data will be padded to the next higher multiple of blockSize and the remaining bytes
     * will be filled up till the start of the next block outside of
     * xx with <code>80 00 ... 00</code>.
     * </p>
     * <p>This is followed up by zero or more bytes of 00 in order to achieve the desired
     * block size.</p>
     * <p>If the data is already a multiple of the block size, it will be returned with one
     * more block filled up with the above bytes.
     * This padding scheme can be reverted by invoking the <code>removeIso7816Padding</code>
     * method.
     *
     * @param rawData   Data bytes that are to be padded.
     * @param blockSize Size of each block for padding.
     * @return Returns the padded data.
     */
    private static byte[] addIso7816Padding(byte[] rawData, int blockSize) {
        // Rounds up to the next full block and always adds at least one byte, e.g. 20 + 16 - 4 =
        // 32, 32 gives 48, 0 gives 16. Bytes after the 0x80 marker stay zero from array
        // initialisation.
        int filled = rawData.length + blockSize - rawData.length % blockSize;
        byte[] data;
        data = new byte[filled];
        System.arraycopy(rawData, 0, data, 0, rawData.length);
        data[rawData.length] = (byte) 0x80;
        return data;
    }

    /**
     * Applies the AES cipher to the given input with the key in the mode specified. This method does
     * not add/remove any padding from the input
     *
     * @param input  Input bytes for encryption/decryption
     * @param bKey   key
     * @param mode   Encrypt or Decrypt
     * @param isEcbMode True for ECB mode and false for CBC mode
     * @return returning encrypted or decrypted data
     * @throws GeneralSecurityException
     */
    private static byte[] aes(byte[] input, byte[] bKey, Mode mode, boolean isEcbMode) throws GeneralSecurityException {
        SecretKey key = new SecretKeySpec(bKey, "AES");
        Cipher cipher;

        try {
            // The IV is used only on the CBC path; ECB takes no IV.
            byte[] initializationVector = new byte[DEFAULT_BLOCK_SIZE];

            String modeStr = isEcbMode ? "ECB" : "CBC";
            // With NoPadding the input must be a multiple of 16, or doFinal throws
            // IllegalBlockSizeException. The key must be 16, 24 or 32 bytes; the derived key is
            // 32.
            cipher = Cipher.getInstance("AES/" + modeStr + "/NoPadding");

            if (mode == Mode.ENCRYPT) {
                if (isEcbMode) {
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initializationVector));
                }
            } else {
                if (isEcbMode) {
                    cipher.init(Cipher.DECRYPT_MODE, key);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initializationVector));
                }
            }
            return cipher.doFinal(input);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException
                | InvalidAlgorithmParameterException e) {
            // Every cause is rethrown as a plain GeneralSecurityException that carries only its
            // text.
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Removes ISO/IEC 7816-4 Padding from the input. This input
     * is expected to be a multiple of the <b>blockSize</b> large. This will
     * reverse the <code>addIso7816Padding</code> method.
     *
     * @param paddedInput padded data
     * @param blockSize size of each block
     * @return the input without padding, or the input itself if no padding marker is found
     * @throws GeneralSecurityException if the input is null or shorter than one block
     */
    private static byte[] removeIso7816Padding(byte[] paddedInput, int blockSize) throws GeneralSecurityException {
        // Scans at most the last block, from the end, stopping at the first 0x80. valOffset counts
        // the dropped bytes including the marker. For example, 32 bytes ending XX 80 00 00 gives
        // valOffset 3 and returns 29 bytes.
        byte[] data = null;

        if (paddedInput != null && paddedInput.length >= blockSize) {
            int i = paddedInput.length - 1;
            int valOffset = 0;
            boolean done = false;
            while ((i >= paddedInput.length - blockSize) && (!done)) {
                valOffset++;
                if ((paddedInput[i] != 0) && (paddedInput[i] == (byte) 0x80)) {
                    done = true;
                }
                i--;
            }
            if (done) {
                data = new byte[paddedInput.length - valOffset];
                System.arraycopy(paddedInput, 0, data, 0, paddedInput.length - valOffset);
            } else {
                // With no marker in the last block, the same array is returned, not a copy.
                data = paddedInput;
            }
        } else {
            throw new GeneralSecurityException("Invalid input size");
        }
        return data;
    }

    /**
     * Returning decrypted data for given encrypted data
     *
     * @param data encrypted data for decryption
     * @param key key
     * @return decrypted data in byte
     * @throws InvalidInput
     * @throws GeneralSecurityException
     */
    protected byte[] decryptAes(byte[] data, byte[] key) throws InvalidInput, GeneralSecurityException {
        // The data must be a multiple of 16 bytes and use the key that encrypted it.
        return aesEcbWithPadding(data, key, Mode.DECRYPT);
    }

    /**
     * Encrypts the provided plain text with the application datastore key and
     * generates a MAC on the encrypted data.
     * <p>
     * The data and the mac are then concatenated together into a single
     * DstDekEncryptedData element.
     *
     * @param unencryptedData plain data to be encrypted
     * @return the encrypted data  appended with the mac or null, if errors
     * occur during encryption
     */
    public DstDekEncryptedData encryptDataForStorageWithMac(byte[] unencryptedData) {
        // Stored layout is ciphertext || MAC. unEncryptDataForStorageWithMac strips exactly 64
        // trailing bytes, so round trips need generateMac to return 64 bytes.
        try {
            DstDekEncryptedData encryptedData = mDatabaseCrypto.encryptDataForStorage(unencryptedData);

            byte[] encryptedDataBytes = encryptedData.getEncryptedData();
            // The MAC covers the ciphertext, not the plaintext.
            byte[] mac = mDatabaseCrypto.generateMac(encryptedData.getEncryptedData());

            byte[] totalEncryptedData = new byte[encryptedDataBytes.length + mac.length];
            System.arraycopy(encryptedDataBytes, 0, totalEncryptedData, 0, encryptedDataBytes.length);
            System.arraycopy(mac, 0, totalEncryptedData, encryptedDataBytes.length, mac.length);

            return new DstDekEncryptedData(totalEncryptedData);
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in encryptDataForStorageWithMac");
            // Only GeneralSecurityException maps to null; runtime exceptions reach the caller.
            return null;
        }
    }

    /**
     * Obtains the plain text data in unencryptedData from the dataReadFromStore
     * by verifying the MAC in the dataReadFromStore and decrypting if MAC is valid.
     * <p>
     * First extracts the encrypted data portion from dataReadFromStore and computes
     * the MAC over it and compares it with mac portion of the dataReadFromStore. Only
     * if MAC matches, the data will be decrypted using Application Datastore key to get
     * the unencrypted data.
     *
     * @param dataReadFromDatabase from the data store
     * @return returns the decrypted(unencrypted) data
     * when MAC validation is true, or null for any other occurrence
     */
    protected byte[] unEncryptDataForStorageWithMac(DstDekEncryptedData dataReadFromDatabase) {
        try {
            ByteArray totalEncryptedData = ByteArray.of(dataReadFromDatabase.getEncryptedData());
            mLogUtils.debugLog("dataFromDatabase unEncryptDataForStorageWithMac(): " + totalEncryptedData.toHexString());
            mLogUtils.debugLog("dataFromDatabase length unEncryptDataForStorageWithMac(): " + totalEncryptedData.getLength());

            // The stored value must hold at least the 64-byte MAC after the ciphertext.
            byte[] encryptedData = totalEncryptedData.copyOfRange(0, totalEncryptedData.getLength() - 64).getBytes();
            byte[] mac = totalEncryptedData.copyOfRange(totalEncryptedData.getLength() - 64, totalEncryptedData.getLength()).getBytes();

            boolean isMacValid = mDatabaseCrypto.isMacValid(encryptedData, mac);
            if (isMacValid) {
                DstDekEncryptedData encryptedDataToDecrypt = new DstDekEncryptedData(encryptedData);
                return mDatabaseCrypto.unencryptStoredDataForUse(encryptedDataToDecrypt);
            } else {
                // Thrown into the catch below, so a bad MAC returns null just like a crypto
                // failure.
                throw new GeneralSecurityException("Attempted to unencrypt data for which the MAC was invalid");
            }
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in unEncryptDataForStorageWithMac");
            return null;
        }
    }

    /**
     * Encrypts the provided plain text using {@link com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto}
     *
     * @param unencryptedData data to be encrypted
     * @return the encrypted data or null, if errors occur during encryption
     */
    public DstDekEncryptedData encryptDataForStorage(byte[] unencryptedData) {
        try {
            DstDekEncryptedData encryptedData = mDatabaseCrypto.encryptDataForStorage(unencryptedData);
            // Rewraps the returned bytes in a new DstDekEncryptedData.
            return new DstDekEncryptedData(encryptedData.getEncryptedData());
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in encryptDataForStorage");
            return null;
        }
    }

    /**
     * Obtains the plain text data in unencryptedData from the dataReadFromStore
     * using {@link com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto}.
     *
     * @param dataReadFromDatabase from the data store
     * @return returns the decrypted(unencrypted) data, or null for any other occurrence
     */
    public byte[] unEncryptDataForStorage(DstDekEncryptedData dataReadFromDatabase) {
        try {
            // A null dataReadFromDatabase throws NullPointerException here; it is not caught.
            ByteArray encryptedData = ByteArray.of(dataReadFromDatabase.getEncryptedData());
            DstDekEncryptedData encryptedDataToDecrypt = new DstDekEncryptedData(encryptedData.getBytes());
            return mDatabaseCrypto.unencryptStoredDataForUse(encryptedDataToDecrypt);
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in unEncryptDataForStorage");
            return null;
        }
    }

}
