/*
 * Stores SDK data keyed by card id, with credentials and logs under each card and mobile keys
 * under a key set id and key type. The configuration methods return the database, so they chain
 * before initialize. The rollover methods rewrite stored data for new keys, and the wipe methods
 * remove data per card, per key set or at once.
 */
package com.sylatix.mpsdk.componentinterface.database;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's persistent store: card profiles and states, transaction credentials, transaction logs,
 * wallet data, mobile keys and the remote management URL. The with/using methods configure it and
 * must be called before {@link #initialize(Context)}.
 */
public interface McbpDataBase {

    /**
     * Each configuration method returns an McbpDataBase, so the calls can be written as one chain
     * ending in initialize.
     */
    McbpDataBase withDatabaseCrypto(DatabaseCrypto databaseCrypto);

    McbpDataBase withMaxTransactionLogsCount(int maxTransactionLogsCount);

    McbpDataBase usingOptionalDatabaseUpgradeHelper(DatabaseUpgradeHelper databaseUpgradeHelper);

    McbpDataBase usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService);

    /**
     * The Android Context arrives only here, so every configuration call has to come before this
     * one.
     */
    McbpDataBase initialize(Context context);

    // Cards

    List<String> getAllCardIds();

    byte[] getCardProfileByCardId(String cardId);

    String getCardProfileVersionByCardId(String cardId);

    /**
     * Of the card profile writers, only saveCardProfile declares GeneralSecurityException;
     * updateCardProfile does not.
     */
    void saveCardProfile(String cardId, byte[] profile, String profileVersion) throws GeneralSecurityException;

    void updateCardProfile(String cardId, byte[] profile, String profileVersion);

    /**
     * The state is a plain int; CardState.fromValue maps it, so 2 gives SUSPENDED, while a value
     * such as 5 throws IllegalArgumentException.
     */
    int getCardStateByCardId(String cardId);

    void saveCardStateByCardId(String cardId, int state);

    void wipeCardProfileAndRelatedData(String cardId);

    // Transaction credentials

    List<String> getTransactionCredentialIdsForCardId(String cardId);

    byte[] getTransactionCredentialForCardId(String cardId, String tcId);

    int getTransactionCredentialStatusForCardId(String cardId, String tcId);

    String getTransactionCredentialTimeStampForCardId(String cardId, String tcId);

    String getFirstTransactionCredentialIdForCardIdWithStatus(String cardId, int status);

    /**
     * Finds the credential by its ATC rather than its id, and records the time that ATC was used.
     */
    void updateTransactionCredentialStatusForCardId(String cardId, int atc, int status, String atcTimestamp);

    /**
     * Replaces a card's credentials in one call: the ids in oldTcIds go, and the entries of
     * tcInfoList come in under dataVersion, each with its own status, ATC and timestamp.
     * DuplicateTransactionCredential is the exception for two credentials of one card that share
     * an ATC.
     */
    void wipeOldAndSaveNewTransactionCredentialsForCardId(String cardId, List<String> oldTcIds, String dataVersion,
                                                          List<TransactionCredentialInfo> tcInfoList);

    void wipeTransactionCredentialsForCardId(String cardId);

    // Transaction logs

    List<Integer> getTransactionLogIdsForCardId(String cardId);

    /**
     * Logs are read here by an int id but wiped through a String id.
     */
    byte[] getTransactionLogByIdForCardId(String cardId, int logId);

    void saveTransactionLogForCardId(String cardId, String transactionId, String logVersion, String timeStamp,
                                     byte[] transactionLog);

    void wipeTransactionLogByIdForCardId(String cardId, String transactionLogId);

    void wipeTransactionLogsForCardId(String cardId);

    // Wallet data

    WalletData getWalletData();

    void saveWalletData(WalletData walletData);

    WalletData getWalletDataForCardId(String cardId);

    void saveWalletDataForCardId(String cardId, WalletData walletData);

    // Mobile keys and the remote management URL

    String getMobileKeySetId();

    List<String> getMobileKeyTypesInKeySet(String keySetId);

    /**
     * Mobile keys stay wrapped under the RM-KEK in storage, and this returns that wrapped form,
     * which is the type RemoteManagementCrypto takes.
     */
    RMKekEncryptedData getEncryptedMobileKey(String keySetId, String mobileKeyType);

    void saveEncryptedMobileKey(String keySetId, String mobileKeyType, RMKekEncryptedData encryptedData);

    void wipeMobileKeysForKeySetId(String keySetId);

    String getRemoteManagementUrl();

    void saveRemoteManagementUrl(String url);

    // Key rollover and wipe

    void rolloverData(KeyDataRollover dataStorageKeyDataRollover, KeyDataRollover dataStorageMacDataRollover,
                      byte[] currentDataStorageEncryptionKeyId, byte[] alternateDataStorageEncryptionKeyId,
                      byte[] currentDataStorageMacKeyId, byte[] alternateDataStorageMacKeyId)
            throws GeneralSecurityException;

    /**
     * Moves the mobile keys off oldMobileKeySetId, taking the new wrapped keys from encKeyInfo;
     * unlike the credential and profile rollover below, it can throw GeneralSecurityException.
     */
    void rolloverMobileKeys(String oldMobileKeySetId, HashMap<String, RMKekEncryptedData> encKeyInfo)
            throws GeneralSecurityException;

    void rolloverTransactionCredentialsAndCardProfiles(HashMap<String, HashMap<String, byte[]>> rolledTcs,
                                                       HashMap<String, byte[]> rolledProfiles);

    /**
     * Takes no card or key set id, unlike the per-card and per-key-set wipes above.
     */
    void wipeAllData();
}
