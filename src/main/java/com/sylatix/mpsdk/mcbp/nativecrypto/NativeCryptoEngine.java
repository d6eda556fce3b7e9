/*
 * Routes every crypto operation the SDK asks for to a JNI library, with one object serving both as
 * the services facade and as each crypto role it hands out. Each public method logs its inputs,
 * unwraps byte arrays from typed encrypted-data holders, calls a static native function and wraps
 * the output in the holder named for the key that now protects it. The constructor passes five key
 * ids read from private preferences to the native engine, so later native calls take no key
 * argument and rely on that state. Lazily built key managers drive rollover: get the alternate id,
 * re-encrypt data under it, then switch natively and persist the new current id.
 */
package com.sylatix.mpsdk.mcbp.nativecrypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

/**
 * One instance implements all six interfaces at once, so the getters under "MCBP Crypto Services"
 * return this object itself. The native state behind it is static, so two instances of this class
 * share the same native keys while each keeps its own preferences handle, key managers and
 * rollover flags.
 */
public class NativeCryptoEngine implements
        McbpCryptoServices,
        DatabaseCrypto,
        WalletDataCrypto,
        RemoteManagementCrypto,
        TransactionCrypto,
        DatabaseUpgradeCrypto {

    /**
     * Preference keys under which the native id of each key family is stored. The constructor
     * reads all five, each manager's rolloverComplete rewrites its own entry, and
     * wipeCryptoParameters removes all five.
     */
    private final String LOCAL_DEK_ID_PREF_KEY = "LOCAL_DEK_ID_PREF_KEY";
    private final String DATA_STORAGE_DEK_ID_PREF_KEY = "DATA_STORAGE_DEK_ID_PREF_KEY";
    private final String DATA_STORAGE_MAC_KEY_ID_PREF_KEY = "DATA_STORAGE_MAC_KEY_ID_PREF_KEY";
    private final String RM_KEK_KEY_ID_PREF_KEY = "RM_KEK_KEY_ID_PREF_KEY";
    private final String WALLET_DEK_ID_PREF_KEY = "WALLET_DEK_ID_PREF_KEY";

    /**
     * Each manager stays null until its getter first runs and is then cached. Later calls return
     * the same object, so the rollover flag set by startRollover is seen by every caller that uses
     * that getter.
     */
    private KeyLifeCycleManager mDatabaseStorageKeyLifeCycleManager;
    private KeyLifeCycleManager mDatabaseStorageMacKeyLifeCycleManager;
    private KeyLifeCycleManager mLocalDataDekLifeCycleManager;
    private KeyLifeCycleManager mRmKekLifeCycleManager;
    private KeyLifeCycleManager mWalletDekLifeCycleManager;
    /**
     * Opened once in the constructor and used again by the rolloverComplete methods and
     * wipeCryptoParameters, so the ids they write land in the same file the next constructor
     * reads.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * The tag joins a fixed prefix with the class name, so every log line from this engine and its
     * anonymous managers carries the same label.
     */
    private LogUtils mLogUtils = LogUtils.getInstance("NATIVE CRYPTO |" + NativeCryptoEngine.class.getName());

    /**
     * The static initializer below has loaded the JNI library before this constructor runs. A
     * GeneralSecurityException from initialize_engine propagates, and the object is then never
     * built.
     */
    public NativeCryptoEngine(Context p_Context) throws GeneralSecurityException {
        super();
        // The file is opened with MODE_PRIVATE, so only this app can read the stored key ids.
        mSharedPreferences = p_Context.getSharedPreferences("WALLET_PREFERENCES", Context.MODE_PRIVATE);

        // An id that was never saved, or was removed by wipeCryptoParameters, reads back as an
        // empty string and is handed to the native engine unchanged.
        String localDekId = mSharedPreferences.getString(LOCAL_DEK_ID_PREF_KEY, "");
        String dataStorageDekId = mSharedPreferences.getString(DATA_STORAGE_DEK_ID_PREF_KEY, "");
        String dataStorageMacKeyId = mSharedPreferences.getString(DATA_STORAGE_MAC_KEY_ID_PREF_KEY, "");
        String remoteManagementKekId = mSharedPreferences.getString(RM_KEK_KEY_ID_PREF_KEY, "");
        String walletDekId = mSharedPreferences.getString(WALLET_DEK_ID_PREF_KEY, "");

        mLogUtils.beginLog("initialize_engine");
        mLogUtils.debugLog("localDekId= " + localDekId);
        mLogUtils.debugLog("dataStorageDekId= " + dataStorageDekId);
        mLogUtils.debugLog("dataStorageMacKeyId= " + dataStorageMacKeyId);
        mLogUtils.debugLog("remoteManagementKekId= " + remoteManagementKekId);
        mLogUtils.debugLog("walletDekId= " + walletDekId);

        // Argument order must match the native signature: local DEK, storage DEK, storage MAC key,
        // RM KEK, wallet DEK. Swapping two ids here would load the native engine with keys in the
        // wrong roles.
        initialize_engine(localDekId, dataStorageDekId, dataStorageMacKeyId, remoteManagementKekId, walletDekId);
        mLogUtils.endLog("initialize_engine");
    }

    /* ==========================================================
     *                                                          *
     *               Wallet Data Crypto                         *
     *                                                          *
     ========================================================== */
    @Override
    public WalletDekEncryptedData encryptWalletData(byte[] p_bDataToEncrypt) {
        // Encrypts under whichever wallet DEK the native engine treats as current. A
        // GeneralSecurityException is logged and turned into a null return instead of being
        // thrown, so callers must check for null. The finally block closes the log on both paths.
        mLogUtils.beginLog("encryptWalletData");
        // Only the length of the plaintext is logged, and a null input is logged as length 0
        // before it is handed to native code.
        mLogUtils.debugLog("dataToEncrypt length= " + (p_bDataToEncrypt == null ? 0 : p_bDataToEncrypt.length));
        try {
            WalletDekEncryptedData walletDekEncryptedData =
                    new WalletDekEncryptedData(encrypt_wallet_data(p_bDataToEncrypt));
            mLogUtils.debugLog("walletDekEncryptedData= " +
                    Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
            return walletDekEncryptedData;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in encryptWalletData");
            return null;
        } finally {
            mLogUtils.endLog("encryptWalletData");
        }
    }

    @Override
    public WalletDekEncryptedData encryptWalletData(byte[] p_bWalletDataKeyId, byte[] p_bDataToEncrypt) {
        mLogUtils.beginLog("encryptWalletData");
        mLogUtils.debugLog("dataToEncrypt length= " + (p_bDataToEncrypt == null ? 0 : p_bDataToEncrypt.length));
        mLogUtils.debugLog("walletDataKeyId= " + Utils.fromByteArrayToHexString(p_bWalletDataKeyId));
        try {
            WalletDekEncryptedData walletDekEncryptedData =
                    new WalletDekEncryptedData(encrypt_wallet_data_with_key(
                            new String(p_bWalletDataKeyId),p_bDataToEncrypt));
            mLogUtils.debugLog("walletDekEncryptedData= " +
                    Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
            mLogUtils.endLog("encryptWalletData");
            return walletDekEncryptedData;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in encryptWalletData");
            mLogUtils.endLog("encryptWalletData");
            return null;
        }
    }

    /* ==========================================================
     *                                                          *
     *               Database Storage Crypto                    *
     *                                                          *
     ========================================================== */
    @Override
    public DstDekEncryptedData encryptDataForStorage(byte[] p_bDataToEncrypt) throws GeneralSecurityException {
        mLogUtils.beginLog("encryptDataForStorage");
        mLogUtils.debugLog("dataToEncrypt length= " + (p_bDataToEncrypt == null ? 0 : p_bDataToEncrypt.length));
        DstDekEncryptedData dstDekEncryptedData =
                new DstDekEncryptedData(encrypt_data_with_data_storage_dek(p_bDataToEncrypt));
        mLogUtils.debugLog("dstDekEncryptedData= " +
                Utils.fromByteArrayToHexString(dstDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptDataForStorage");
        return dstDekEncryptedData;
    }

    @Override
    public byte[] unencryptStoredDataForUse(DstDekEncryptedData p_cDstData) throws GeneralSecurityException {
        mLogUtils.beginLog("unencryptStoredDataForUse");
        mLogUtils.debugLog("dstDekEncryptedData= " +
                Utils.fromByteArrayToHexString(p_cDstData.getEncryptedData()));

        byte[] unencryptedStoredData =
                unencrypt_data_storage_dek_encrypted_data(p_cDstData.getEncryptedData());
        mLogUtils.debugLog("unencryptedStoredData length= "
                + (unencryptedStoredData == null ? 0 : unencryptedStoredData.length));
        mLogUtils.endLog("unencryptStoredDataForUse");
        return unencryptedStoredData;
    }

    /**
     *  Database Storage Crypto
     * */
    @Override
    public boolean isMacValid(byte[] p_ciphertext, byte[] p_mac) throws GeneralSecurityException {
        mLogUtils.beginLog("isMacValid");
        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(p_ciphertext));
        mLogUtils.debugLog("mac= " + Utils.fromByteArrayToHexString(p_mac));

        boolean isValidMac = is_mac_valid(p_ciphertext, p_mac);

        mLogUtils.debugLog("isValidMac= " + isValidMac);
        mLogUtils.endLog("isMacValid");

        return isValidMac;
    }

    @Override
    public byte[] generateMac(byte[] p_ciphertext) throws GeneralSecurityException {
        mLogUtils.beginLog("generateMac");
        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(p_ciphertext));
       byte[] generatedMac = generate_mac(p_ciphertext);
        mLogUtils.debugLog("generatedMac= " + Utils.fromByteArrayToHexString(generatedMac));
        mLogUtils.endLog("generateMac");
        return generatedMac;
    }

    @Override
    public byte[] generateMac(byte[] p_bKeyId, byte[] p_ciphertext) throws GeneralSecurityException {
        mLogUtils.beginLog("generateMac");
        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(p_ciphertext));
        mLogUtils.debugLog("dataStorageMacKeyId= " + Utils.fromByteArrayToHexString(p_bKeyId));
        byte[] generatedMac = generate_mac_for_key_id(p_ciphertext, new String(p_bKeyId));
        mLogUtils.debugLog("generatedMac= " + Utils.fromByteArrayToHexString(generatedMac));
        mLogUtils.endLog("generateMac");
        return generatedMac;
    }

    @Override
    public LocalDekEncryptedData encryptDataUsingLocalDekKey(byte[] p_bDataToEncrypt) throws GeneralSecurityException {
        mLogUtils.beginLog("encryptDataUsingLocalDekKey");
        mLogUtils.debugLog("plainData length= " + (p_bDataToEncrypt == null ? 0 : p_bDataToEncrypt.length));

        LocalDekEncryptedData localDekEncryptedData =
        new LocalDekEncryptedData(encrypt_data_with_local_dek(p_bDataToEncrypt));
        mLogUtils.debugLog("localDekEncryptedData= " +
                Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptDataUsingLocalDekKey");
        return localDekEncryptedData;
    }

    @Override
    public RMKekEncryptedData encryptDataUsingRemoteKekKey(byte[] p_bDataToEncrypt) throws GeneralSecurityException {
        mLogUtils.beginLog("encryptDataUsingRemoteKekKey");
        mLogUtils.debugLog("plainData length= " + (p_bDataToEncrypt == null ? 0 : p_bDataToEncrypt.length));

        RMKekEncryptedData rmKekEncryptedData =
                new RMKekEncryptedData(encrypt_data_with_remote_kek(p_bDataToEncrypt));
        mLogUtils.debugLog("rmKekEncryptedData= " +
                Utils.fromByteArrayToHexString(rmKekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptDataUsingRemoteKekKey");
        return rmKekEncryptedData;
    }

    /**
     *  Key and Data Management
     * */
    @Override
    public KeyLifeCycleManager getDatabaseStorageKeyManager() {
        mLogUtils.beginLog("getDatabaseStorageKeyManager");
        if(null == mDatabaseStorageKeyLifeCycleManager) {
            mDatabaseStorageKeyLifeCycleManager = new KeyLifeCycleManager() {
                // The rollover flag lives only in this Java object and is never persisted, so a
                // new engine instance starts with it false whatever state the native keys are in.
                private boolean mIsRolloverInProgress = false;
                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getDatabaseStorageKeyManager");
                    // The native id string becomes bytes with the platform default charset.
                    // rolloverData and the other overloads turn it back with new String, so both
                    // directions must keep using the same charset.
                    byte[] currentDataStorageDekId = get_current_data_storage_dek_id().getBytes();
                    mLogUtils.debugLog("currentDataStorageDekId= " + Utils.fromByteArrayToHexString(currentDataStorageDekId));
                    mLogUtils.endLog("getDatabaseStorageKeyManager");
                    return currentDataStorageDekId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    // The flag is set before the alternate id is fetched, so isRolloverInProgress
                    // already reports true while the caller starts re-encrypting.
                    mIsRolloverInProgress = true;
                    byte[] alternateDataStorageDekId = get_alternate_data_storage_dek_id().getBytes();
                    mLogUtils.debugLog("alternateDataStorageDekId= " + Utils.fromByteArrayToHexString(alternateDataStorageDekId));
                    mLogUtils.endLog("startRollover");
                    return alternateDataStorageDekId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mIsRolloverInProgress = false;
                    // The native switch must happen before the current id is read for the
                    // preference. Reading it first would save the old id, and the next constructor
                    // would load the key that was just replaced.
                    rollover_data_storage_dek();
                    // commit writes synchronously, so the new id is on disk before this method
                    // returns. Its boolean result is not checked.
                    mSharedPreferences.edit().putString(DATA_STORAGE_DEK_ID_PREF_KEY, get_current_data_storage_dek_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mIsRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mIsRolloverInProgress = false;
                }

                @Override
                public boolean wipeKey() {
                    return true;
                }

                @Override
                public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException {
                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(currentKeyId));
                    mLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(alternateKeyId));
                    mLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(dataEncryptedWithCurrentKey));
                    byte[] data = rollover_data_storage_dek_encrypted_data(
                            new String(currentKeyId),
                            new String(alternateKeyId),
                            dataEncryptedWithCurrentKey);
                    mLogUtils.debugLog("data after rollover= " + Utils.fromByteArrayToHexString(data));
                    mLogUtils.endLog("rolloverData");
                    return data;
                }
            };
        }
        mLogUtils.endLog("getDatabaseStorageKeyManager");
        return mDatabaseStorageKeyLifeCycleManager;
    }

    @Override
    public KeyLifeCycleManager getDatabaseStorageMacKeyManager() {
        mLogUtils.beginLog("getDatabaseStorageMacKeyManager");
        if(null == mDatabaseStorageMacKeyLifeCycleManager) {
            mDatabaseStorageMacKeyLifeCycleManager = new KeyLifeCycleManager() {
                private boolean mRolloverInProgress = false;

                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getCurrentKeyId");
                    byte[] currentDataStorageMacKeyId = get_current_data_storage_mac_key_id().getBytes();
                    mLogUtils.debugLog("current DataStorageMacKey= " +
                            Utils.fromByteArrayToHexString(currentDataStorageMacKeyId));
                    mLogUtils.endLog("getCurrentKeyId");
                    return currentDataStorageMacKeyId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    mRolloverInProgress = true;
                    byte[] alternateDataStorageMacKeyId = get_alternate_data_storage_mac_key_id().getBytes();
                    mLogUtils.debugLog("alternate DataStorageMacKeyId= " +
                            Utils.fromByteArrayToHexString(alternateDataStorageMacKeyId));
                    mLogUtils.endLog("startRollover");
                    return alternateDataStorageMacKeyId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mRolloverInProgress = false;
                    // As with the storage DEK, the native switch runs first so that the id read
                    // back and saved is the new one.
                    rollover_data_storage_mac_key();
                    mSharedPreferences.edit().putString(DATA_STORAGE_MAC_KEY_ID_PREF_KEY, get_current_data_storage_mac_key_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mRolloverInProgress = false;
                }

                @Override
                public boolean wipeKey() {
                    return false;
                }

                @Override
                public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException {
                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.errorLog("Not Implemented");
                    mLogUtils.endLog("rolloverData");
                    throw new UnsupportedOperationException("Not implemented");
                }
            };
        }
        mLogUtils.endLog("getDatabaseStorageMacKeyManager");
        return mDatabaseStorageMacKeyLifeCycleManager;
    }

    @Override
    public KeyLifeCycleManager getLocalDataEncryptionKeyManager() {
        mLogUtils.beginLog("getLocalDataEncryptionKeyManager");
        if(null == mLocalDataDekLifeCycleManager) {
            mLocalDataDekLifeCycleManager = new KeyLifeCycleManager() {
                private boolean mRolloverInProgress = false;

                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getCurrentKeyId");
                    byte[] currentLocalDataDekId = get_current_local_data_dek_id().getBytes();
                    mLogUtils.debugLog("current localDataDekId= " + Utils.fromByteArrayToHexString(currentLocalDataDekId));
                    mLogUtils.endLog("getCurrentKeyId");
                    return currentLocalDataDekId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    mRolloverInProgress = true;
                    byte[] alternateLocalDataDekId = get_alternate_local_data_dek_id().getBytes();
                    mLogUtils.debugLog("alternate localDataDekId= " + Utils.fromByteArrayToHexString(alternateLocalDataDekId));
                    mLogUtils.endLog("startRollover");
                    return alternateLocalDataDekId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mRolloverInProgress = false;
                    // The native local DEK is switched before its id is read back, so the
                    // preference records the new current id.
                    rollover_local_dek();
                    mSharedPreferences.edit().putString(LOCAL_DEK_ID_PREF_KEY, get_current_local_data_dek_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mRolloverInProgress = false;
                }

                @Override
                public boolean wipeKey() {
                    return false;
                }

                @Override
                public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException {

                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(currentKeyId));
                    mLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(alternateKeyId));
                    mLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(dataEncryptedWithCurrentKey));
                    // Re-encrypts one local-DEK blob from the current key to the alternate key.
                    // The id bytes are decoded with new String to match the getBytes encoding used
                    // in getCurrentKeyId and startRollover.
                    byte[] data = rollover_local_dek_encrypted_data(
                            new String(currentKeyId),
                            new String(alternateKeyId),
                            dataEncryptedWithCurrentKey);
                    mLogUtils.debugLog("data after roll over= " + Utils.fromByteArrayToHexString(data));
                    mLogUtils.endLog("rolloverData");
                    return data;
                }
            };
        }
        mLogUtils.endLog("getLocalDataEncryptionKeyManager");
        return mLocalDataDekLifeCycleManager;
    }

    @Override
    public KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager() {
        mLogUtils.beginLog("getRemoteManagementKeyEncryptionKeyManager");
        if(null == mRmKekLifeCycleManager) {
            mRmKekLifeCycleManager = new KeyLifeCycleManager() {
                private boolean mRolloverInProgress = false;

                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getCurrentKeyId");
                    byte[] currentRmKekKeyId = get_current_rm_kek_key_id().getBytes();
                    mLogUtils.debugLog("current rmKekKeyId= " + Utils.fromByteArrayToHexString(currentRmKekKeyId));
                    mLogUtils.endLog("getCurrentKeyId");
                    return currentRmKekKeyId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    mRolloverInProgress = true;
                    byte[] alternateRmKekKeyId = get_alternate_rm_kek_key_id().getBytes();
                    mLogUtils.debugLog("alternate rmKekKeyId= " + Utils.fromByteArrayToHexString(alternateRmKekKeyId));
                    mLogUtils.endLog("startRollover");
                    return alternateRmKekKeyId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mRolloverInProgress = false;
                    // The native RM KEK is switched before its current id is read, so the id
                    // committed to preferences is the one in use afterwards.
                    rollover_rm_kek_key();
                    mSharedPreferences.edit().putString(RM_KEK_KEY_ID_PREF_KEY, get_current_rm_kek_key_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mRolloverInProgress = false;
                }

                @Override
                public boolean wipeKey() {
                    return false;
                }

                @Override
                public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException {

                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(currentKeyId));
                    mLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(alternateKeyId));
                    mLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(dataEncryptedWithCurrentKey));
                    byte[] data = rollover_rm_kek_encrypted_data(
                            new String(currentKeyId),
                            new String(alternateKeyId),
                            dataEncryptedWithCurrentKey);
                    mLogUtils.debugLog("data after roll over= " + Utils.fromByteArrayToHexString(data));

                    mLogUtils.endLog("rolloverData");
                    return data;
                }
            };
        }
        mLogUtils.endLog("getRemoteManagementKeyEncryptionKeyManager");
        return mRmKekLifeCycleManager;
    }

    @Override
    public KeyLifeCycleManager getWalletDataEncryptionKeyManager() {
        mLogUtils.beginLog("getWalletDataEncryptionKeyManager");
        if(null == mWalletDekLifeCycleManager) {
            mWalletDekLifeCycleManager = new KeyLifeCycleManager() {
                private boolean mRolloverInProgress = false;
                @Override
                public byte[] getCurrentKeyId() {
                    mLogUtils.beginLog("getCurrentKeyId");
                    byte[] currentWalletDekId = get_current_wallet_dek_id().getBytes();
                    mLogUtils.debugLog("current walletDekId= " + Utils.fromByteArrayToHexString(currentWalletDekId));
                    mLogUtils.endLog("getCurrentKeyId");
                    return currentWalletDekId;
                }

                @Override
                public byte[] startRollover() {
                    mLogUtils.beginLog("startRollover");
                    mRolloverInProgress = true;
                    byte[] alternateWalletDekId = get_alternate_wallet_dek_id().getBytes();
                    mLogUtils.debugLog("alternate walletDekId= " + Utils.fromByteArrayToHexString(alternateWalletDekId));
                    mLogUtils.endLog("startRollover");
                    return alternateWalletDekId;
                }

                @Override
                public void rolloverComplete() {
                    mLogUtils.beginLog("rolloverComplete");
                    mRolloverInProgress = false;
                    // The native wallet DEK is switched first, so get_current_wallet_dek_id
                    // already returns the new id when it is saved.
                    rollover_wallet_dek();
                    mSharedPreferences.edit().putString(WALLET_DEK_ID_PREF_KEY, get_current_wallet_dek_id()).commit();
                    mLogUtils.endLog("rolloverComplete");
                }

                @Override
                public boolean isRolloverInProgress() {
                    return mRolloverInProgress;
                }

                @Override
                public void abandonRollover() {
                    mRolloverInProgress = false;
                }

                @Override
                public boolean wipeKey() {
                    return false;
                }

                @Override
                public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException {

                    mLogUtils.beginLog("rolloverData");
                    mLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(currentKeyId));
                    mLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(alternateKeyId));
                    mLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(dataEncryptedWithCurrentKey));
                    byte[] data = rollover_wallet_dek_encrypted_data(
                            new String(currentKeyId),
                            new String(alternateKeyId),
                            dataEncryptedWithCurrentKey);
                    mLogUtils.debugLog("data after roll over= " + Utils.fromByteArrayToHexString(data));

                    mLogUtils.endLog("rolloverData");
                    return data;
                }
            };
        }
        mLogUtils.endLog("getWalletDataEncryptionKeyManager");
        return mWalletDekLifeCycleManager;
    }

    /* ==========================================================
     *                                                          *
     *                 MCBP Crypto Services                     *
     *                                                          *
     ========================================================== */
    @Override
    public DatabaseCrypto getDatabaseCrypto() {
        // Each role getter returns this same object, so all roles share the native state set up by
        // the constructor.
        return this;
    }

    @Override
    public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
        return this;
    }

    @Override
    public RemoteManagementCrypto getRemoteManagementCrypto() {
        return this;
    }

    @Override
    public TransactionCrypto getTransactionCrypto() {
        return this;
    }

    @Override
    public WalletDataCrypto getWalletDataCrypto() {
        return this;
    }

    @Override
    public boolean wipeCryptoParameters() {
        mLogUtils.beginLog("wipeCryptoParameters");
        mSharedPreferences.edit().remove(LOCAL_DEK_ID_PREF_KEY).commit();
        mSharedPreferences.edit().remove(DATA_STORAGE_DEK_ID_PREF_KEY).commit();
        mSharedPreferences.edit().remove(DATA_STORAGE_MAC_KEY_ID_PREF_KEY).commit();
        mSharedPreferences.edit().remove(RM_KEK_KEY_ID_PREF_KEY).commit();
        mSharedPreferences.edit().remove(WALLET_DEK_ID_PREF_KEY).commit();
        mLogUtils.endLog("wipeCryptoParameters");
        return true;
    }

    /* ==========================================================
     *                                                          *
     *                 Transaction Crypto                       *
     *                                                          *
     ========================================================== */
    @Override
    public int initIccKey(LocalDekEncryptedData p_cEncryptedIccKeyComponents)
                        throws GeneralSecurityException {
        mLogUtils.beginLog("initIccKey");

        if (p_cEncryptedIccKeyComponents == null || p_cEncryptedIccKeyComponents.getEncryptedData() == null
                || p_cEncryptedIccKeyComponents.getEncryptedData().length == 0) {
            throw new GeneralSecurityException("Icc key components not present");
        }
        mLogUtils.debugLog("encryptedIccKey= " +
                Utils.fromByteArrayToHexString(p_cEncryptedIccKeyComponents.getEncryptedData()));
        mLogUtils.endLog("initIccKey");
        return init_icc_key(p_cEncryptedIccKeyComponents.getEncryptedData());
    }

    @Override
    public LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(
            PinDataProvider p_cPinData, LocalDekEncryptedData p_cEncryptedSingleUseKey)
            throws GeneralSecurityException {
        mLogUtils.beginLog("deriveSessionKeyFromSingleUseKey");
        mLogUtils.debugLog("encryptedCurrentPin= " +
                Utils.fromByteArrayToHexString(p_cPinData.getEncryptedCurrentPin().getEncryptedData()));
        mLogUtils.debugLog("encryptedSingleUseKey= " +
                Utils.fromByteArrayToHexString(p_cEncryptedSingleUseKey.getEncryptedData()));

        LocalDekEncryptedData localDekEncryptedData = new LocalDekEncryptedData(derive_session_key_from_single_use_key(
                p_cEncryptedSingleUseKey.getEncryptedData(), p_cPinData.getEncryptedCurrentPin().getEncryptedData()));
        mLogUtils.debugLog("derived SessionKeyFromSingleUseKey= " +
                Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("deriveSessionKeyFromSingleUseKey");
        return localDekEncryptedData;
    }

    @Override
    public LocalDekEncryptedData encryptSessionKey(byte[] p_bSessionKey) {
        mLogUtils.beginLog("encryptSessionKey");
        mLogUtils.debugLog("sessionKey length= " + (p_bSessionKey == null ? 0 : p_bSessionKey.length));
        try {
            LocalDekEncryptedData localDekEncryptedData = new LocalDekEncryptedData(encrypt_session_key(p_bSessionKey));
            mLogUtils.debugLog("encrypted SessionKey= " +
                    Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
            return localDekEncryptedData;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in encryptSessionKey");
            return null;
        } finally {
            mLogUtils.endLog("encryptSessionKey");
        }
    }

    @Override
    public TransactionCryptograms buildGenerateAcCryptograms(
            byte[] cryptogramInput,
            LocalDekEncryptedData encryptedUmdSessionKey,
            LocalDekEncryptedData encryptedMdSessionKey)
            throws GeneralSecurityException
    {
        mLogUtils.beginLog("buildGenerateAcCryptograms");
        mLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cryptogramInput));
        mLogUtils.debugLog("encryptedUmdSessionKey= " +
                Utils.fromByteArrayToHexString(encryptedUmdSessionKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedMdSessionKey= " +
                Utils.fromByteArrayToHexString(encryptedMdSessionKey.getEncryptedData()));

        byte[] cryptograms = generate_ac(
                cryptogramInput,
                encryptedUmdSessionKey.getEncryptedData(),
                encryptedMdSessionKey.getEncryptedData());

        // Splitting here hands callers two separate arrays and zeroes the combined native buffer.
        TransactionCryptograms transactionCryptograms = extractTransactionCryptograms(cryptograms);
        mLogUtils.debugLog("UmdCryptogram= " + Utils.fromByteArrayToHexString(transactionCryptograms.getUmdCryptogram()));
        mLogUtils.debugLog("MdCryptogram= " + Utils.fromByteArrayToHexString(transactionCryptograms.getMdCryptogram()));
        mLogUtils.endLog("buildGenerateAcCryptograms");
        return transactionCryptograms;
    }

    @Override
    public TransactionCryptograms buildComputeCcCryptograms(
            byte[] cryptogramInput,
            LocalDekEncryptedData encryptedContactlessUmdSessionKey,
            LocalDekEncryptedData encryptedContactlessMdSessionKey)
            throws GeneralSecurityException {
        mLogUtils.beginLog("buildComputeCcCryptograms");
        mLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cryptogramInput));
        mLogUtils.debugLog("encryptedContactlessUmdSessionKey= " +
                Utils.fromByteArrayToHexString(encryptedContactlessUmdSessionKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedContactlessMdSessionKey= " +
                Utils.fromByteArrayToHexString(encryptedContactlessMdSessionKey.getEncryptedData()));


        byte[] cryptograms = compute_cc(
                cryptogramInput,
                encryptedContactlessUmdSessionKey.getEncryptedData(),
                encryptedContactlessMdSessionKey.getEncryptedData());
        TransactionCryptograms transactionCryptograms = extractTransactionCryptograms(cryptograms);

        mLogUtils.debugLog("UmdCryptogram= " +
                Utils.fromByteArrayToHexString(transactionCryptograms.getUmdCryptogram()));
        mLogUtils.debugLog("MdCryptogram= " +
                Utils.fromByteArrayToHexString(transactionCryptograms.getMdCryptogram()));
        mLogUtils.endLog("buildComputeCcCryptograms");
        return transactionCryptograms;
    }

    @Override
    public byte[] buildSignedDynamicApplicationData(
            byte[] ddaHeader,
            byte[] ddaTrailer,
            byte[] dadHeader,
            byte[] applicationData,
            LocalDekEncryptedData encryptedIdn)
            throws GeneralSecurityException {
        mLogUtils.beginLog("buildSignedDynamicApplicationData");
        mLogUtils.debugLog("ddaHeader= " + Utils.fromByteArrayToHexString(ddaHeader));
        mLogUtils.debugLog("ddaTrailer= " + Utils.fromByteArrayToHexString(ddaTrailer));
        mLogUtils.debugLog("dadHeader= " + Utils.fromByteArrayToHexString(dadHeader));
        mLogUtils.debugLog("applicationData= " + Utils.fromByteArrayToHexString(applicationData));
        mLogUtils.debugLog("encryptedIdn= " + Utils.fromByteArrayToHexString(encryptedIdn.getEncryptedData()));


        byte[] signedDynamicApplicationData = build_signed_dynamic_application_data(
                ddaHeader,
                ddaTrailer,
                dadHeader,
                applicationData,
                encryptedIdn.getEncryptedData());

        String hex = ByteArray.of(signedDynamicApplicationData).toHexString();
        mLogUtils.debugLog("signedDynamicApplicationData= " + hex);

        mLogUtils.endLog("buildSignedDynamicApplicationData");
        return signedDynamicApplicationData;
    }

    /* ==========================================================
     *                                                          *
     *                 Remote Management Crypto                 *
     *                                                          *
     ========================================================== */

    @Override
    public RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException {
        mLogUtils.beginLog("generateEncryptedRgk");
        RMKekEncryptedData rmKekEncryptedData = new RMKekEncryptedData(generate_random_generated_key());
        mLogUtils.debugLog("rmKekEncryptedData= " +
                Utils.fromByteArrayToHexString(rmKekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("generateEncryptedRgk");
        return rmKekEncryptedData;
    }

    @Override
    public CmsDPublicKeyEncryptedData createSignedRgk(
            RMKekEncryptedData p_cEncryptedRgk,
            byte[] cmsdPublicKey)
            throws GeneralSecurityException {
        mLogUtils.beginLog("createSignedRgk");
        mLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(p_cEncryptedRgk.getEncryptedData()));
        mLogUtils.debugLog("cmsdPublicKey= " + Utils.fromByteArrayToHexString(cmsdPublicKey));
        CmsDPublicKeyEncryptedData cmsDPublicKeyEncryptedData =
                new CmsDPublicKeyEncryptedData(create_signed_rgk(p_cEncryptedRgk.getEncryptedData(), cmsdPublicKey));
        mLogUtils.debugLog("cmsDPublicKeyEncryptedData= " +
                Utils.fromByteArrayToHexString(cmsDPublicKeyEncryptedData.getEncryptedData()));
        mLogUtils.endLog("createSignedRgk");
        return cmsDPublicKeyEncryptedData;
    }

    @Override
    public RMKekEncryptedData exchangeRgkForRmKek(
            RMKekEncryptedData p_cEncryptedRgk,
            RgkEncryptedData encryptedRgk)
            throws GeneralSecurityException {
        mLogUtils.beginLog("exchangeRgkForRmKek");
        mLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(p_cEncryptedRgk.getEncryptedData()));
        mLogUtils.debugLog("rgkEncryptedData= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
        RMKekEncryptedData rmKekEncryptedData = new RMKekEncryptedData(exchange_rgk_for_remote_kek(
                p_cEncryptedRgk.getEncryptedData(),encryptedRgk.getEncryptedData()));
        mLogUtils.debugLog("rmKekEncryptedData= " + Utils.fromByteArrayToHexString(
                rmKekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("exchangeRgkForRmKek");
        return rmKekEncryptedData;
    }

    @Override
    public byte[] decryptPushedRemoteData(
            RMKekEncryptedData p_cEncryptedTransportKey,
            RMKekEncryptedData p_cEncryptedMacKey,
            byte[] p_bEncryptedPushedRemoteData)
            throws
            GeneralSecurityException {
        mLogUtils.beginLog("decryptPushedRemoteData");
        mLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(
                p_cEncryptedTransportKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedPushedRemoteData= " +
                Utils.fromByteArrayToHexString(p_bEncryptedPushedRemoteData));

        byte[] data = decrypt_pushed_remote_data(p_bEncryptedPushedRemoteData,
                p_cEncryptedMacKey.getEncryptedData(),
                p_cEncryptedTransportKey.getEncryptedData());
        mLogUtils.debugLog("decrypted PushedRemoteData length= " + (data == null ? 0 : data.length));
        mLogUtils.endLog("decryptPushedRemoteData");
        return data;
    }

    @Override
    public byte[] calculateAuthenticationCode(SessionData p_cSessionData, byte[] p_bMobileKeySetId,
                                        WalletIdentificationDataProvider p_cWalletData)
                                        throws GeneralSecurityException {
        mLogUtils.beginLog("calculateAuthenticationCode");
        mLogUtils.debugLog("sessionData= " + Utils.fromByteArrayToHexString(p_cSessionData.getSessionCode()));
        mLogUtils.debugLog("mobileKeySetId= " + Utils.fromByteArrayToHexString(p_bMobileKeySetId));
        mLogUtils.debugLog("encryptedDeviceFingerPrint= " +
                Utils.fromByteArrayToHexString(p_cWalletData.getEncryptedDeviceFingerPrint().getEncryptedData()));


        byte[] authenticationCode = calculate_authentication_code(p_bMobileKeySetId,
                p_cWalletData.getEncryptedDeviceFingerPrint().getEncryptedData(),
                p_cSessionData.getSessionCode());
        mLogUtils.debugLog("calculated AuthenticationCode= " + Utils.fromByteArrayToHexString(authenticationCode));
        mLogUtils.endLog("calculateAuthenticationCode");
        return authenticationCode;
    }

    @Override
    public LocalDekEncryptedData exchangeIccKekForLocalDek(
            DekEncryptedData dekEncryptedIccKek,
            RMKekEncryptedData remoteManagementKekEncryptedDekKey,
            IccKekEncryptedKey iccKeyEncryptedData)
            throws GeneralSecurityException {
        mLogUtils.beginLog("exchangeIccKekForLocalDek");
        mLogUtils.debugLog("dekEncryptedIccKek= " + Utils.fromByteArrayToHexString(dekEncryptedIccKek.getEncryptedData()));
        mLogUtils.debugLog("remoteManagementKekEncryptedDekKey= " + Utils.fromByteArrayToHexString(remoteManagementKekEncryptedDekKey.getEncryptedData()));

        LocalDekEncryptedData localDekEncryptedData = new LocalDekEncryptedData(exchange_icc_kek_for_local_dek(
                dekEncryptedIccKek.getEncryptedData(),
                remoteManagementKekEncryptedDekKey.getEncryptedData(),
                iccKeyEncryptedData.getU().getEncryptedData(),
                iccKeyEncryptedData.getP().getEncryptedData(),
                iccKeyEncryptedData.getQ().getEncryptedData(),
                iccKeyEncryptedData.getDp().getEncryptedData(),
                iccKeyEncryptedData.getDq().getEncryptedData()));
        mLogUtils.debugLog("exchanged data= " +
                Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("exchangeIccKekForLocalDek");
        return localDekEncryptedData;
    }

    @Override
    public LocalDekEncryptedData exchangeDekForLocalDek(
            DekEncryptedData dekEncryptedData,
            RMKekEncryptedData encryptedDekKey)
            throws GeneralSecurityException
    {
        mLogUtils.beginLog("exchangeDekForLocalDek");
        mLogUtils.debugLog("dekEncryptedData= " + Utils.fromByteArrayToHexString(dekEncryptedData.getEncryptedData()));
        mLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));

        LocalDekEncryptedData localDekEncryptedData =
                new LocalDekEncryptedData(exchange_dek_for_local_dek(dekEncryptedData.getEncryptedData(),
                encryptedDekKey.getEncryptedData()));
        mLogUtils.debugLog("exchanged data= " + Utils.fromByteArrayToHexString(localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("exchangeDekForLocalDek");
        return localDekEncryptedData;

    }

    @Override
    public DekEncryptedData encryptPinBlockWithDek(
            RMKekEncryptedData encryptedDekKey,
            WalletIdentificationDataProvider walletIdentificationDataProvider,
            WalletDekEncryptedData walletDekEncryptedDataPin)
            throws GeneralSecurityException
    {
        mLogUtils.beginLog("encryptPinBlockWithDek");
        mLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        mLogUtils.debugLog("encrypted PaymentAppInstanceId= " +
                Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
        mLogUtils.debugLog("walletDekEncryptedData Pin= " +
                Utils.fromByteArrayToHexString(walletDekEncryptedDataPin.getEncryptedData()));

        DekEncryptedData dekEncryptedData =
                new DekEncryptedData(encrypt_pin_block_with_dek(
                        encryptedDekKey.getEncryptedData(),
                        walletIdentificationDataProvider.getPaymentAppInstanceId(),
                        walletDekEncryptedDataPin.getEncryptedData()));
        mLogUtils.debugLog("dekEncryptedData Pin= " + Utils.fromByteArrayToHexString(dekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptPinBlockWithDek");
        return dekEncryptedData;
    }

    @Override
    public RgkEncryptedData encryptPinBlockWithRgk(
            RMKekEncryptedData encryptedRgk,
            WalletIdentificationDataProvider walletIdentificationDataProvider,
            WalletDekEncryptedData walletDekEncryptedDataPin)
            throws GeneralSecurityException
    {
        mLogUtils.beginLog("encryptPinBlockWithRgk");
        mLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
        mLogUtils.debugLog("PaymentAppInstanceId= " +
                Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
        mLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedDataPin.getEncryptedData()));

        RgkEncryptedData rgkEncryptedData = new RgkEncryptedData(encrypt_pin_block_with_rgk(
                encryptedRgk.getEncryptedData(),
                walletIdentificationDataProvider.getPaymentAppInstanceId(),
                walletDekEncryptedDataPin.getEncryptedData()));
        mLogUtils.debugLog("encrypted PinBlockWithRgk= " +
                Utils.fromByteArrayToHexString(rgkEncryptedData.getEncryptedData()));
        mLogUtils.endLog("encryptPinBlockWithRgk");
        return rgkEncryptedData;
    }

    @Override
    public LocalDekEncryptedData getLocalDekEncryptedIdn(
            RMKekEncryptedData encryptedDekKey,
            DekEncryptedData encryptedIdn)
            throws GeneralSecurityException
    {
        mLogUtils.beginLog("getLocalDekEncryptedIdn");
        mLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedIdn= " +  Utils.fromByteArrayToHexString(encryptedIdn.getEncryptedData()));
        LocalDekEncryptedData localDekEncryptedData = new LocalDekEncryptedData(get_local_dek_encrypted_idn(
                encryptedDekKey.getEncryptedData(), encryptedIdn.getEncryptedData()));
        mLogUtils.debugLog("LocalDekEncryptedIdn= " + Utils.fromByteArrayToHexString(
                localDekEncryptedData.getEncryptedData()));
        mLogUtils.endLog("getLocalDekEncryptedIdn");
        return localDekEncryptedData;
    }

    @Override
    public TransportKeyEncryptedData buildRemoteServiceRequest(
            RMKekEncryptedData p_cEncryptedTransportKey,
            RMKekEncryptedData p_cEncryptedMacKey,
            byte[] p_bDecryptedServiceRequestData,
            WalletIdentificationDataProvider walletIdentificationDataProvider,
            SessionData sessionData,
            int replayCounter)
            throws GeneralSecurityException
    {
        mLogUtils.beginLog("buildRemoteServiceRequest");
        mLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(p_cEncryptedTransportKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(p_cEncryptedMacKey.getEncryptedData()));
        mLogUtils.debugLog("serviceRequestData length= "
                + (p_bDecryptedServiceRequestData == null ? 0 : p_bDecryptedServiceRequestData.length));
        mLogUtils.debugLog("sessionData= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));

        TransportKeyEncryptedData transportKeyEncryptedData = new TransportKeyEncryptedData(
                build_service_request(
                        p_bDecryptedServiceRequestData,
                        p_cEncryptedMacKey.getEncryptedData(),
                        p_cEncryptedTransportKey.getEncryptedData(),
                        sessionData.getSessionCode(),
                        replayCounter));
        mLogUtils.debugLog("encrypted RemoteServiceRequest= " +
                Utils.fromByteArrayToHexString(transportKeyEncryptedData.getEncryptedData()));
        mLogUtils.endLog("buildRemoteServiceRequest");
        return transportKeyEncryptedData;
    }

    @Override
    public byte[] decryptRemoteServiceResponse(
            RMKekEncryptedData p_cEncryptedTransportKey,
            RMKekEncryptedData p_cEncryptedMacKey,
            TransportKeyEncryptedData p_cRemoteServiceResponse,
            SessionData sessionData)
            throws GeneralSecurityException {
        mLogUtils.beginLog("decryptRemoteServiceResponse");
        mLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(p_cEncryptedTransportKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(p_cEncryptedMacKey.getEncryptedData()));
        mLogUtils.debugLog("encryptedResponseData= " + Utils.fromByteArrayToHexString(p_cRemoteServiceResponse.getEncryptedData()));

        byte[] data = decrypt_service_response(
                p_cRemoteServiceResponse.getEncryptedData(),
                p_cEncryptedMacKey.getEncryptedData(),
                p_cEncryptedTransportKey.getEncryptedData(),
                sessionData.getSessionCode());
        mLogUtils.debugLog("decrypted ResponseData length= " + (data == null ? 0 : data.length));
        mLogUtils.endLog("decryptRemoteServiceResponse");
        return data;
    }

    @Override
    public byte[] sha1(byte[] p_bDataToHash) {
        mLogUtils.beginLog("sha1");
        mLogUtils.debugLog("dataToHash= " + Utils.fromByteArrayToHexString(p_bDataToHash));
        byte[] sha1 = sha_1(p_bDataToHash);
        mLogUtils.debugLog("sha1= " + Utils.fromByteArrayToHexString(sha1));
        mLogUtils.endLog("sha1");
        return sha1;
    }

    @Override
    public byte[] sha256(byte[] p_bDataToHash) {
        mLogUtils.beginLog("sha_256");
        mLogUtils.debugLog("dataToHash= " + Utils.fromByteArrayToHexString(p_bDataToHash));
        byte[] result = sha_256(p_bDataToHash);
        mLogUtils.debugLog("sha1= " + Utils.fromByteArrayToHexString(result));
        mLogUtils.endLog("sha_256");
        return result;
    }

    /**
     * The halves are copies, so the returned object does not hold a reference to the native
     * buffer. The buffer itself is zeroed in place.
     */
    private TransactionCryptograms extractTransactionCryptograms(byte[] bTransactionCryptograms) {
        // Integer division sets each half's size. A 16-byte input gives 8 bytes for each
        // cryptogram. A 17-byte input also gives 8 each, and its last byte goes into neither half
        // but is still zeroed.
        final int iSize = bTransactionCryptograms.length / 2;
        final byte[] bUmdCryptogram = new byte[iSize];
        final byte[] bMdCryptogram = new byte[iSize];

        // The native result holds the UMD cryptogram followed by the MD cryptogram;
        // split it into both halves and wipe the combined buffer.
        System.arraycopy(bTransactionCryptograms, 0, bUmdCryptogram, 0, iSize);
        System.arraycopy(bTransactionCryptograms, iSize, bMdCryptogram, 0, iSize);
        // Zeroing must follow both copies. Clearing earlier would copy zeros into the cryptograms.
        clearByteArray(bTransactionCryptograms);

        return new TransactionCryptograms() {
            public byte[] getUmdCryptogram() {
                return bUmdCryptogram;
            }

            public byte[] getMdCryptogram() {
                return bMdCryptogram;
            }
        };
    }

    /**
     * Overwrites the given array in place with zeros, so every holder of that reference sees the
     * cleared contents. A null array returns at once.
     */
    void clearByteArray(byte[] gc) {
        mLogUtils.beginLog("clearByteArray");
        if (gc == null)
            return;

        final int l = gc.length;
        for (int i = 0; i < l; i++) {
            gc[i] = 0;
        }
        mLogUtils.endLog("clearByteArray");
    }

    /* ==========================================================
     *                                                          *
     *              Native Methods implementation               *
     *                                                          *
     ========================================================== */
    static {
        // Runs once when the class is initialized, before any native method can be called.
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found.
        System.loadLibrary("mcbpcryptoservice-jni");
    }

    /**
     * Receives the five stored ids in the constructor's order. The native functions below take no
     * key argument and rely on the state set here.
     */
    static native void initialize_engine(
            String localDekId,
            String dataStorageDekId,
            String dataStorageMacKeyId,
            String remoteManagementKekId,
            String walletDekId)
            throws GeneralSecurityException;

    static native byte[] encrypt_data_with_local_dek(byte[] clear)
            throws GeneralSecurityException;

    static native byte[] encrypt_data_with_remote_kek(byte[] clear)
            throws GeneralSecurityException;

    static native byte[] encrypt_wallet_data(byte[] clear)
            throws GeneralSecurityException;

    static native byte[] encrypt_wallet_data_with_key(
            String dataKeyId,
            byte[] clear)
            throws GeneralSecurityException;

    static native byte[] encrypt_data_with_data_storage_dek(byte[] clear)
            throws GeneralSecurityException;

    static native byte[] unencrypt_data_storage_dek_encrypted_data(
            byte[] encryptedData)
            throws GeneralSecurityException;

    static native byte[] get_local_dek_encrypted_idn(
            byte[] rm_kek_encrypted_dek_key,
            byte[] dek_encrypted_idn)
            throws GeneralSecurityException;

    static native byte[] encrypt_session_key(byte[] clear)
            throws GeneralSecurityException;

    static native byte[] generate_random_generated_key()
            throws GeneralSecurityException;

    static native byte[] encrypt_pin_block_with_rgk(
            byte[] rmKekEncryptedRgk,
            byte[] paymentAppInstanceId,
            byte[] walletdekEncryptedData);

    static native byte[] encrypt_pin_block_with_dek(
            byte[] rm_kek_encrypted_dek_key,
            byte[] payment_app_instance_id,
            byte[] wallet_dek_encrypted_data);

    static native byte[] exchange_dek_for_local_dek(
            byte[] dekEncrypted_data,
            byte[] rmKekEncrypted_dek_key);

    static native byte[] exchange_icc_kek_for_local_dek(
            byte[] dekEncryptedIccKek,
            byte[] rm_kek_encrypted_dek_key,
            byte[] u,
            byte[] p,
            byte[] q,
            byte[] dp,
            byte[] dq);

    static native byte[] exchange_rgk_for_remote_kek(
            byte[] p_bEncryptedRgk,
            byte[] rgk_encrypted_data);

    static native byte[] generate_mac(
            byte[] encryptedData);

    static native byte[] generate_mac_for_key_id(
            byte[] encryptedData, String key_id);

    static native boolean is_mac_valid(
            byte[] encryptedData,
            byte[] mac);

    static native byte[] build_signed_dynamic_application_data(
            byte[] ddaHeader,
            byte[] ddaTrailer,
            byte[] dadHeader,
            byte[] applicationData,
            byte[] encryptedIdn)
            ;

    /**
     * The get_current and get_alternate functions return ids as strings. The managers convert them
     * to bytes for callers and persist the current ones after a switch.
     */
    static native String get_current_data_storage_dek_id();

    static native String get_alternate_data_storage_dek_id();

    static native String get_current_data_storage_mac_key_id();

    static native String get_alternate_data_storage_mac_key_id();

    static native String get_current_local_data_dek_id();

    static native String get_alternate_local_data_dek_id();

    static native String get_current_rm_kek_key_id();

    static native String get_alternate_rm_kek_key_id();

    static native String get_current_wallet_dek_id();

    static native String get_alternate_wallet_dek_id();

    /**
     * Each rollover function with data takes the current id, then the alternate id, then the blob,
     * and returns the blob encrypted under the alternate key.
     */
    static native byte[] rollover_data_storage_dek_encrypted_data(
            String currentDataStorageDekId,
            String alternateDataStorageDekId,
            byte[] data_encrypted_with_data_storage_current_dek);

    static native byte[] rollover_local_dek_encrypted_data(
            String currentLocalDataDekId,
            String alternateLocalDataDekId,
            byte[] data_encrypted_with_local_dek);

    static native byte[] rollover_wallet_dek_encrypted_data(
            String currentWalletDataDekId,
            String alternateWalletDataDekId,
            byte[] data_encrypted_with_wallet_dek);

    static native byte[] rollover_rm_kek_encrypted_data(
            String currentRmKekDataDekId,
            String alternateRmKekDataDekId,
            byte[] data_encrypted_with_rm_kek);

    /**
     * The void rollover functions are called by the matching rolloverComplete, each just before
     * the current id is read back and saved.
     */
    static native void rollover_data_storage_dek();

    static native void rollover_data_storage_mac_key();

    static native void rollover_local_dek();

    static native void rollover_rm_kek_key();

    static native void rollover_wallet_dek();

    /**
     * The returned array holds both cryptograms end to end, and extractTransactionCryptograms
     * splits it into equal halves.
     */
    static native byte[] generate_ac(
            byte[] cryptogramInput,
            byte[] encryptedUmdSessionKey,
            byte[] encryptedMdSessionKey)
            throws GeneralSecurityException;

    static native byte[] compute_cc(
            byte[] cryptogramInput,
            byte[] encryptedContactlessUmdSessionKey,
            byte[] encryptedContactlessMdSessionKey)
            throws GeneralSecurityException;

    static native byte[] derive_session_key_from_single_use_key(
            byte[] encryptedSingleUseKey,
            byte[] encryptedCurrentPin)
            throws GeneralSecurityException;

    static native byte[] decrypt_pushed_remote_data(
            byte[] encryptedPushedRemoteData,
            byte[] encryptedMacKey,
            byte[] encryptedTransportKey)
            throws GeneralSecurityException;

    static native byte[] build_service_request(
            byte[] data,
            byte[] encryptedMacKey,
            byte[] encryptedTransportKey,
            byte[] sessionCode,
            int replayCounter)
            throws GeneralSecurityException;

    static native byte[] decrypt_service_response(
            byte[] encryptedResponseData,
            byte[] encryptedMacKey,
            byte[] encryptedTransportKey,
            byte[] sessionCode)
            throws GeneralSecurityException;

    static native byte[] calculate_authentication_code(
            byte[] mobileKeySetId,
            byte[] encryptedDeviceFingerPrint,
            byte[] sessionCode)
            throws GeneralSecurityException;

    static native byte[] create_signed_rgk(
            byte[] encryptedRgk, byte[] cmsdPublicKey)
            throws GeneralSecurityException;

    /**
     * The int result reaches callers of initIccKey unchanged.
     */
    static native int init_icc_key(
            byte[] encryptedIccKey);

    static native byte[] sha_1(byte[] dataToHash);

    static native byte[] sha_256(byte[] dataToHash);
}
