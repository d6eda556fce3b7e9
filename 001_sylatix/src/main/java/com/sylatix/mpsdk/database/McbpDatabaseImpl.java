/*
 * Stores card profiles, transaction credentials, mobile keys, wallet data, a remote management URL
 * and transaction logs in one SQLite database, and manages their schema and upgrades. Each public
 * data method hands its work to one of six table objects. Those objects share one DatabaseContext,
 * built by initialize from the crypto, security service and open helper. Writes encrypt the
 * payload with the table's encrypt and store a checksum computed over a string built from the
 * row's key columns and the encrypted bytes; most reads call the table's verifyChecksums or an
 * integrity pass first. The builder-style setters must run before initialize, because initialize
 * copies their values into the tables. The data methods are synchronized on this instance, while
 * the setters, initialize and upgradeDatabase are not.
 */
package com.sylatix.mpsdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.database.model.CardProfileRecord;
import com.sylatix.mpsdk.database.model.CredentialRecord;
import com.sylatix.mpsdk.database.model.DatabaseContext;
import com.sylatix.mpsdk.database.model.EnvironmentRecord;
import com.sylatix.mpsdk.database.model.MobileKeyRecord;
import com.sylatix.mpsdk.database.model.RolloverContext;
import com.sylatix.mpsdk.database.model.TransactionLogRecord;
import com.sylatix.mpsdk.database.model.WalletDataRecord;
import com.sylatix.mpsdk.database.util.ChecksumStatus;
import com.sylatix.mpsdk.database.util.SecureWiper;
import com.sylatix.mpsdk.database.tables.CardProfileTable;
import com.sylatix.mpsdk.database.tables.CredentialTable;
import com.sylatix.mpsdk.database.tables.EnvironmentTable;
import com.sylatix.mpsdk.database.tables.McbpOpenHelper;
import com.sylatix.mpsdk.database.tables.MobileKeyTable;
import com.sylatix.mpsdk.database.tables.TransactionLogTable;
import com.sylatix.mpsdk.database.tables.WalletDataEntry;
import com.sylatix.mpsdk.database.tables.WalletDataTable;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.DatabaseUpgradeManager;
import com.sylatix.upgrade.DatabaseUpgradeFactory;
import com.sylatix.upgrade.utils.model.UpgradeCase;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class McbpDatabaseImpl implements McbpDataBase, CardDataStore {
    private final LogUtils logger = LogUtils.getInstance("DATABASE");
    /**
     * Set by initialize and read again by upgradeDatabase, which passes it to the upgrade manager
     * each time it runs.
     */
    private Context context;
    /**
     * initialize hands this reference to DatabaseContext, so a later withDatabaseCrypto call
     * changes what upgradeDatabase uses but not what the tables already hold.
     */
    private DatabaseCrypto crypto;
    /**
     * When null, upgradeDatabase returns at once and no upgrade step runs, whatever the versions.
     */
    private DatabaseUpgradeHelper upgradeHelper;
    /**
     * Passed to DatabaseContext in initialize; the tables' incident monitors that gate the wallet
     * and environment integrity passes come from that context.
     */
    private SecurityIncidentService securityService;
    /**
     * The six table fields stay null until initialize runs, so any data method called before
     * initialize fails with a NullPointerException on its first table access.
     */
    private CardProfileTable cardProfileTable;
    private CredentialTable credentialTable;
    private MobileKeyTable mobileKeyTable;
    private WalletDataTable walletDataTable;
    private TransactionLogTable transactionLogTable;
    private EnvironmentTable environmentTable;
    /**
     * Read only in initialize, where it goes to the TransactionLogTable constructor; the limit
     * that saveTransactionLogForCardId checks is that table's own field.
     */
    private int maxTransactionLogsCount;

    @Override
    public final McbpDataBase withMaxTransactionLogsCount(int maxTransactionLogsCount) {
        this.maxTransactionLogsCount = maxTransactionLogsCount;
        return this;
    }

    @Override
    public final synchronized void createTables(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE TABLE wallet_data_container (card_id TEXT PRIMARY KEY NOT NULL, wallet_data_version TEXT NOT NULL, wallet_data BLOB NOT NULL, checksum BLOB); ");
        sQLiteDatabase.execSQL("CREATE TABLE environment_container (remote_url BLOB, checksum BLOB); ");
        sQLiteDatabase.execSQL("CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ");
        // With (card_id, atc) as the primary key, a second credential with the same ATC for the
        // same card collides with the first. updateTransactionCredentialStatusForCardId relies on
        // this pair to address exactly one row.
        sQLiteDatabase.execSQL("CREATE TABLE transaction_credentials_list (card_id TEXT NOT NULL, credential_id TEXT NOT NULL, credential_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, credential BLOB NOT NULL, credential_data_version TEXT, checksum BLOB, PRIMARY KEY (card_id,atc)); ");
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted logs, so an id from
        // getTransactionLogIdsForCardId never points at a later, unrelated log. The overwrite path
        // in saveTransactionLogForCardId keeps the old id.
        sQLiteDatabase.execSQL("CREATE TABLE transaction_logs (transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT, card_id TEXT NOT NULL, log_version TEXT NOT NULL, checksum BLOB, transaction_data BLOB NOT NULL );");
        sQLiteDatabase.execSQL("CREATE TABLE mobile_keys (mobile_keyset_id TEXT, mobile_key_type TEXT NOT NULL, mobile_key_value BLOB NOT NULL, checksum BLOB, PRIMARY KEY (mobile_keyset_id,mobile_key_type)); ");
    }

    @Override
    public final void upgradeDatabase(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        if (this.upgradeHelper == null) {
            return;
        }
        // The manager's fields are assigned directly. All four must be set before any step runs,
        // because every upgrade call below reads them from the manager.
        DatabaseUpgradeManager upgradeManager = new DatabaseUpgradeManager();
        upgradeManager.database = sQLiteDatabase;
        upgradeManager.context = this.context;
        upgradeManager.crypto = this.crypto;
        upgradeManager.upgradeHelper = this.upgradeHelper;
        // Every step is fetched from this factory by UpgradeCase, and the factory is built from
        // the same helper the manager holds.
        DatabaseUpgradeFactory upgradeFactory = new DatabaseUpgradeFactory(upgradeManager.upgradeHelper);
        // The old version is matched against known release ranges to pick the upgrade steps
        if (oldVersion == 2 || oldVersion == 65541) {
            upgradeManager.logger.infoLog("Upgrade for all versions");
            // For example, oldVersion 2 runs the UPGRADE_IMEI_TO_ANDROID_ID step and then
            // upgradeTransactionLogAndSeparateModule, and nothing else.
            upgradeFactory.getUpgrade(UpgradeCase.UPGRADE_IMEI_TO_ANDROID_ID).upgrade(upgradeManager.database, upgradeManager.context, upgradeManager.crypto);
            upgradeManager.upgradeTransactionLogAndSeparateModule(upgradeFactory, upgradeManager.database);
            return;
        }
        // Versions 3 and 65542 skip the first step of the previous branch and run only
        // upgradeTransactionLogAndSeparateModule.
        if (oldVersion == 3 || oldVersion == 65542) {
            upgradeManager.logger.infoLog("Upgrade for TransactionLogAndSeparateModuleVersion");
            upgradeManager.upgradeTransactionLogAndSeparateModule(upgradeFactory, upgradeManager.database);
            return;
        }
        // Catches every value below 65792 that the two branches above did not take, for example 1
        // or 65540. These get the UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES step, then
        // upgradeFromOneThreeSeries, then upgradeToLatest.
        if (oldVersion != 2 && oldVersion != 65541 && oldVersion != 3 && oldVersion != 65542 && oldVersion < 65792) {
            upgradeManager.logger.infoLog("Upgrade for OneZeroSeries");
            upgradeFactory.getUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES).upgrade(upgradeManager.database, upgradeManager.context, upgradeManager.crypto);
            upgradeManager.upgradeFromOneThreeSeries(upgradeFactory, upgradeManager.database);
            upgradeManager.upgradeToLatest(upgradeFactory, upgradeManager.database);
            return;
        }
        // The two ranges meet and together cover 65792 up to 66303. For example, 66000 runs the
        // UPGRADE_SEPARATE_MODULE_FOR_ONE_ONE_SERIES step and then the same two trailing steps as
        // the branch above.
        if ((oldVersion >= 65792 && oldVersion < 66048) || (oldVersion >= 66048 && oldVersion < 66304)) {
            upgradeManager.logger.infoLog("Upgrade for OneOneSeries or OneTwoSeries");
            upgradeFactory.getUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ONE_SERIES).upgrade(upgradeManager.database, upgradeManager.context, upgradeManager.crypto);
            upgradeManager.upgradeFromOneThreeSeries(upgradeFactory, upgradeManager.database);
            upgradeManager.upgradeToLatest(upgradeFactory, upgradeManager.database);
            return;
        }
        // 66304 up to 131071 needs no module-separation step, only the two trailing steps. For
        // example, 70000 lands here.
        if (oldVersion >= 66304 && oldVersion < 131072) {
            upgradeManager.logger.infoLog("Upgrade for OneThreeSeries");
            upgradeManager.upgradeFromOneThreeSeries(upgradeFactory, upgradeManager.database);
            upgradeManager.upgradeToLatest(upgradeFactory, upgradeManager.database);
            return;
        }
        // Only the final step runs here, for 2.0.x and 2.1.x. Versions at or above 131584 match no
        // branch.
        if (oldVersion >= 131072 && oldVersion < 131584) {
            upgradeManager.logger.infoLog("Upgrade for OneTwoSeries");
            upgradeManager.upgradeToLatest(upgradeFactory, upgradeManager.database);
            return;
        }
        new StringBuilder("No upgrade needed from ").append(oldVersion).append(" version to ").append(newVersion);
    }

    @Override
    public final synchronized void saveCardProfile(String cardId, byte[] profile, String profileVersion) throws GeneralSecurityException {
        CardProfileTable cardProfileTable = this.cardProfileTable;
        DstDekEncryptedData encrypt = cardProfileTable.encrypt(profile);
        // A missing row is inserted as NOT_ACTIVATED. An existing row keeps its card_state and
        // only gets new data, version and checksum.
        if (cardProfileTable.getRecord(cardId) == null) {
            SQLiteStatement compileStatement = cardProfileTable.openHelper.getWritableDatabase().compileStatement("INSERT INTO card_profiles_lists ( card_id , profile_data , card_state , profile_data_version , checksum )  VALUES (?,?,?,?,?);");
            // The checksum string is the card id, then the version, then the state number, then
            // the string form of the encrypted bytes. saveCardStateByCardId, updateCardProfile and
            // rolloverData build the same order, so the row checks out whichever method wrote it
            // last.
            byte[] checksum = cardProfileTable.checksum(cardId + profileVersion + String.valueOf(CardState.NOT_ACTIVATED.getValue()) + ByteArray.of(encrypt.getEncryptedData()));
            compileStatement.bindString(1, cardId);
            compileStatement.bindBlob(2, encrypt.getEncryptedData());
            compileStatement.bindLong(3, CardState.NOT_ACTIVATED.getValue());
            compileStatement.bindString(4, profileVersion);
            compileStatement.bindBlob(5, checksum);
            long executeInsert = compileStatement.executeInsert();
            compileStatement.clearBindings();
            // executeInsert returns -1 when SQLite rejects the row; the exception is thrown before
            // the profile array reaches SecureWiper.wipe below.
            if (executeInsert == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        } else {
            CardProfileRecord record = cardProfileTable.getRecord(cardId);
            SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
            // The stored state goes into the checksum because the UPDATE leaves card_state
            // unchanged, and the checksum must match the value the row keeps.
            byte[] checksum = cardProfileTable.checksum(cardId + profileVersion + record.cardState + ByteArray.of(encrypt.getEncryptedData()));
            SQLiteStatement compileStatement = writableDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ? , checksum = ? , profile_data_version = ? WHERE  card_id = ? ;");
            compileStatement.bindBlob(1, encrypt.getEncryptedData());
            compileStatement.bindBlob(2, checksum);
            compileStatement.bindString(3, profileVersion);
            compileStatement.bindString(4, cardId);
            compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
        }
        // Runs on both paths after the write, so the caller's profile array is passed to
        // SecureWiper.wipe only once the encrypted copy is stored.
        SecureWiper.wipe(profile);
        // Clearing the cache makes the next getRecord or getAllCardIds reload the row just
        // written, not a stale copy.
        cardProfileTable.cache.invalidate();
    }

    @Override
    public final synchronized void updateCardProfile(String cardId, byte[] profile, String profileVersion) {
        CardProfileTable cardProfileTable = this.cardProfileTable;
        SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
        DstDekEncryptedData encrypt = cardProfileTable.encrypt(profile);
        // The current state is read from the table, so the new checksum covers the card_state the
        // row keeps.
        String cardState = String.valueOf(cardProfileTable.getCardState(cardId));
        byte[] checksum = cardProfileTable.checksum(cardId + profileVersion + cardState + ByteArray.of(encrypt.getEncryptedData()));
        SQLiteStatement compileStatement = writableDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ? , profile_data_version = ? , checksum = ? WHERE  card_id = ? ");
        compileStatement.bindBlob(1, encrypt.getEncryptedData());
        compileStatement.bindString(2, profileVersion);
        compileStatement.bindBlob(3, checksum);
        compileStatement.bindString(4, cardId);
        compileStatement.executeUpdateDelete();
        compileStatement.clearBindings();
        cardProfileTable.cache.invalidate();
    }

    @Override
    public final synchronized void wipeCardProfileAndRelatedData(String cardId) {
        CardProfileTable cardProfileTable = this.cardProfileTable;
        SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
        // A card with no row is a silent no-op. The exception fires only when a row was counted
        // but the DELETE then removed none.
        if (DatabaseUtils.queryNumEntries(writableDatabase, "card_profiles_lists", "card_id = ? ", new String[]{cardId}) != 0) {
            SQLiteStatement compileStatement = writableDatabase.compileStatement("DELETE FROM card_profiles_lists WHERE card_id = ? ;");
            compileStatement.bindString(1, cardId);
            int executeUpdateDelete = compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
            // The cache is cleared only when a row existed, since otherwise nothing changed.
            cardProfileTable.cache.invalidate();
        }
    }

    @Override
    public final synchronized void saveWalletDataForCardId(String cardId, WalletData walletData) {
        WalletDataTable walletDataTable = this.walletDataTable;
        SQLiteDatabase writableDatabase = walletDataTable.openHelper.getWritableDatabase();
        // A null or empty cardId short-circuits to false, which is negated into the INSERT.
        // Otherwise a stored row for the id selects the UPDATE, and no row selects the INSERT.
        SQLiteStatement compileStatement = !((cardId == null || cardId.isEmpty()) ? false : DatabaseUtils.queryNumEntries(walletDataTable.openHelper.getReadableDatabase(), "wallet_data_container", "card_id = ?", new String[]{cardId}) != 0) ? writableDatabase.compileStatement("INSERT INTO wallet_data_container ( wallet_data , wallet_data_version , checksum , card_id )  VALUES (?,?,?,?);") : writableDatabase.compileStatement("UPDATE wallet_data_container SET wallet_data = ?, wallet_data_version = ?, checksum = ? WHERE  card_id = ? ;");
        byte[] data = walletData.getData();
        String version = walletData.getVersion();
        DstDekEncryptedData encrypt = walletDataTable.encrypt(data);
        String checksumInput;
        // The checksum string is card id, version and the hex of the encrypted data. For null
        // data, the hex of an empty array stands in for the data and column 1 is bound to NULL.
        if (data != null) {
            checksumInput = cardId + version + ByteArray.of(encrypt.getEncryptedData()).toHexString();
            compileStatement.bindBlob(1, encrypt.getEncryptedData());
        } else {
            checksumInput = cardId + version + ByteArray.of(new byte[0]).toHexString();
            compileStatement.bindNull(1);
        }
        byte[] checksum = walletDataTable.checksum(checksumInput);
        compileStatement.bindString(2, version);
        compileStatement.bindBlob(3, checksum);
        compileStatement.bindString(4, cardId);
        // executeUpdateDelete runs whichever statement was compiled above.
        compileStatement.executeUpdateDelete();
        compileStatement.clearBindings();
    }

    @Override
    public final synchronized WalletData getWalletDataForCardId(String cardId) {
        WalletDataTable walletDataTable = this.walletDataTable;
        int integrityCheckOfAllWalletData;
        if (!walletDataTable.incidentMonitor.isEnabled()) {
            walletDataTable.logger.infoLog("Wallet Data Table | Security incident service is disabled");
            integrityCheckOfAllWalletData = ChecksumStatus.DISABLED;
        } else {
            List records = walletDataTable.getAllWalletDataRecords();
            int size = records.size();
            // The loop stops at the first failing record. For example, with three records where
            // the second fails, the third is not checked and the status is INVALID.
            if (size > 0) {
                boolean checkResult = false;
                for (int index = 0; index < size; index++) {
                    WalletDataRecord record = (WalletDataRecord) records.get(index);
                    String version = record.version;
                    String recordCardId = record.cardId;
                    ByteArray walletBytes = ByteArray.of(record.walletData);
                    checkResult = walletDataTable.checkIntegrity("Wallet data table", record.checksum, (recordCardId + version + walletBytes).getBytes());
                    if (!checkResult) {
                        break;
                    }
                }
                integrityCheckOfAllWalletData = checkResult ? ChecksumStatus.VALID : ChecksumStatus.INVALID;
            } else {
                // An empty table counts as INVALID, so refreshChecksums is skipped when there is
                // nothing stored.
                integrityCheckOfAllWalletData = ChecksumStatus.INVALID;
            }
        }
        if (integrityCheckOfAllWalletData == ChecksumStatus.VALID) {
            walletDataTable.refreshChecksums();
        }
        Cursor rawQuery = walletDataTable.openHelper.getReadableDatabase().rawQuery("SELECT wallet_data,wallet_data_version FROM wallet_data_container WHERE card_id = ? ", new String[]{cardId});
        WalletDataEntry walletDataEntry = null;
        // With no row for the id, the method returns null. Otherwise the decrypted bytes and
        // stored version are wrapped in a WalletDataEntry bound to this table.
        if (rawQuery.moveToFirst()) {
            byte[] decrypt = walletDataTable.decrypt(new DstDekEncryptedData(rawQuery.getBlob(rawQuery.getColumnIndex("wallet_data"))));
            String version = rawQuery.getString(rawQuery.getColumnIndex("wallet_data_version"));
            walletDataEntry = new WalletDataEntry(walletDataTable, version, decrypt);
        }
        rawQuery.close();
        return walletDataEntry;
    }

    @Override
    public final synchronized void saveWalletData(WalletData walletData) {
        // Wallet-wide data reuses the per-card table under the fixed id WALLET_DATA_ID. A card
        // saved under that same id would share its row.
        saveWalletDataForCardId("WALLET_DATA_ID", walletData);
    }

    @Override
    public final synchronized WalletData getWalletData() {
        return getWalletDataForCardId("WALLET_DATA_ID");
    }

    @Override
    public final synchronized byte[] getCardProfileByCardId(String cardId) {
        CardProfileRecord record = this.cardProfileTable.getRecord(cardId);
        return record == null ? null : record.profileData;
    }

    @Override
    public final synchronized String getCardProfileVersionByCardId(String cardId) {
        CardProfileRecord record = this.cardProfileTable.getRecord(cardId);
        return record == null ? null : record.profileVersion;
    }

    @Override
    public final synchronized List<String> getAllCardIds() {
        CardProfileTable cardProfileTable = this.cardProfileTable;
        cardProfileTable.loadCache();
        cardProfileTable.verifyChecksums();
        ArrayList arrayList = new ArrayList();
        for (CardProfileRecord record : cardProfileTable.cache.records) {
            arrayList.add(record.cardId);
        }
        return arrayList;
    }

    @Override
    public final synchronized void saveCardStateByCardId(String cardId, int state) {
        CardProfileTable cardProfileTable = this.cardProfileTable;
        SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
        SQLiteStatement compileStatement = writableDatabase.compileStatement("UPDATE card_profiles_lists SET card_state = ?  , checksum = ?  WHERE card_id = ? ");
        Cursor rawQuery = writableDatabase.rawQuery("SELECT * FROM card_profiles_lists WHERE card_id = ?", new String[]{cardId});
        String profileVersion = null;
        byte[] profileData = null;
        // When the card has no row, both values stay null, the checksum is built from them anyway,
        // and the UPDATE matches nothing.
        if (rawQuery.moveToFirst()) {
            profileVersion = rawQuery.getString(rawQuery.getColumnIndex("profile_data_version"));
            profileData = rawQuery.getBlob(rawQuery.getColumnIndex("profile_data"));
        }
        rawQuery.close();
        // Same order as in saveCardProfile (id, version, state, data), with the new state in third
        // place, so the row verifies after the state change.
        byte[] checksum = cardProfileTable.checksum(cardId + profileVersion + String.valueOf(state) + ByteArray.of(profileData));
        compileStatement.bindLong(1, state);
        compileStatement.bindBlob(2, checksum);
        compileStatement.bindString(3, cardId);
        compileStatement.executeUpdateDelete();
        compileStatement.clearBindings();
        cardProfileTable.cache.invalidate();
    }

    @Override
    public final synchronized int getCardStateByCardId(String cardId) {
        return this.cardProfileTable.getCardState(cardId);
    }

    @Override
    public final synchronized void updateTransactionCredentialStatusForCardId(String cardId, int atc, int status, String atcTimestamp) {
        CredentialTable credentialTable = this.credentialTable;
        credentialTable.verifyChecksums();
        CredentialRecord credential = CredentialTable.toCredential(credentialTable.openHelper.getReadableDatabase().rawQuery("SELECT * FROM transaction_credentials_list WHERE card_id = ? AND atc = ? ", new String[]{cardId, String.valueOf(atc)}));
        String credentialId = credential.credentialId;
        String statusText = String.valueOf(status);
        String dataVersion = credential.dataVersion;
        String hexString = ByteArray.of(credential.credential).toHexString();
        // The new status and timestamp replace the old ones in the checksum, while the id, data
        // version and credential hex come from the stored row. The order is id, credential id,
        // status, atc, timestamp, version, hex.
        byte[] checksum = credentialTable.checksum(cardId + credentialId + statusText + String.valueOf(atc) + atcTimestamp + dataVersion + hexString);
        // Status, timestamp and checksum are written in one statement, so the row never holds a
        // checksum for values it does not have.
        SQLiteStatement compileStatement = credentialTable.openHelper.getWritableDatabase().compileStatement("UPDATE transaction_credentials_list SET credential_status = ? , checksum = ?  , time_stamp = ?  WHERE  card_id = ? AND atc = ? ");
        compileStatement.bindLong(1, status);
        compileStatement.bindBlob(2, checksum);
        compileStatement.bindString(3, atcTimestamp);
        compileStatement.bindString(4, cardId);
        compileStatement.bindLong(5, atc);
        compileStatement.executeUpdateDelete();
        compileStatement.clearBindings();
    }

    @Override
    public final synchronized List<String> getTransactionCredentialIdsForCardId(String cardId) {
        CredentialTable credentialTable = this.credentialTable;
        credentialTable.verifyChecksums();
        SQLiteDatabase readableDatabase = credentialTable.openHelper.getReadableDatabase();
        ArrayList arrayList = new ArrayList();
        Cursor rawQuery = readableDatabase.rawQuery("SELECT credential_id FROM transaction_credentials_list WHERE card_id = ?", new String[]{cardId});
        if (!rawQuery.moveToFirst()) {
            rawQuery.close();
            return arrayList;
        }
        do {
            arrayList.add(rawQuery.getString(rawQuery.getColumnIndex("credential_id")));
        } while (rawQuery.moveToNext());
        rawQuery.close();
        (new Object[1])[0] = Integer.valueOf(arrayList.size());
        return arrayList;
    }

    @Override
    public final synchronized String getFirstTransactionCredentialIdForCardIdWithStatus(String cardId, int status) {
        CredentialTable credentialTable = this.credentialTable;
        credentialTable.verifyChecksums();
        Cursor rawQuery = credentialTable.openHelper.getReadableDatabase().rawQuery("SELECT credential_id FROM transaction_credentials_list WHERE card_id = ? AND credential_status = ?", new String[]{cardId, String.valueOf(status)});
        String credentialId = null;
        if (rawQuery.moveToFirst()) {
            credentialId = rawQuery.getString(rawQuery.getColumnIndex("credential_id"));
        }
        rawQuery.close();
        return credentialId;
    }

    @Override
    public final synchronized byte[] getTransactionCredentialForCardId(String cardId, String tcId) {
        return this.credentialTable.getCredentialData(cardId, tcId);
    }

    @Override
    public final synchronized int getTransactionCredentialStatusForCardId(String cardId, String tcId) {
        CredentialTable credentialTable = this.credentialTable;
        credentialTable.verifyChecksums();
        int value = SingleUseKeyStatus.Status.UNKNOWN.getValue();
        Cursor rawQuery = credentialTable.openHelper.getReadableDatabase().rawQuery("SELECT credential_status FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?", new String[]{cardId, tcId});
        if (rawQuery.moveToFirst()) {
            value = rawQuery.getInt(rawQuery.getColumnIndex("credential_status"));
        }
        rawQuery.close();
        return value;
    }

    @Override
    public final synchronized String getTransactionCredentialTimeStampForCardId(String cardId, String tcId) {
        CredentialTable credentialTable = this.credentialTable;
        credentialTable.verifyChecksums();
        Cursor rawQuery = credentialTable.openHelper.getReadableDatabase().rawQuery("SELECT time_stamp FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?", new String[]{cardId, tcId});
        String timeStamp = null;
        if (rawQuery.moveToFirst()) {
            timeStamp = rawQuery.getString(rawQuery.getColumnIndex("time_stamp"));
        }
        rawQuery.close();
        return timeStamp;
    }

    @Override
    public final synchronized void wipeOldAndSaveNewTransactionCredentialsForCardId(String cardId, List<String> oldTcIds, String dataVersion, List<TransactionCredentialInfo> tcInfoList) {
        CredentialTable credentialTable = this.credentialTable;
        synchronized (credentialTable.openHelper) {
            SQLiteDatabase writableDatabase = credentialTable.openHelper.getWritableDatabase();
            // A null old list skips deletion. Deleting first frees (card_id, atc) key values that
            // the new credentials may reuse.
            if (oldTcIds != null) {
                for (String credentialId : oldTcIds) {
                    credentialTable.deleteCredential(cardId, credentialId, writableDatabase);
                }
            }
            for (TransactionCredentialInfo transactionCredentialInfo : tcInfoList) {
                credentialTable.saveCredential(cardId, transactionCredentialInfo.getTransactionCredentialId(), transactionCredentialInfo.getTransactionCredentialStatus(), transactionCredentialInfo.getAtc(), transactionCredentialInfo.getTimeStamp(), transactionCredentialInfo.getSerializedTransactionCredential(), dataVersion, writableDatabase);
            }
        }
    }

    @Override
    public final synchronized void wipeTransactionCredentialsForCardId(String cardId) {
        CredentialTable credentialTable = this.credentialTable;
        SQLiteDatabase writableDatabase = credentialTable.openHelper.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(writableDatabase, "transaction_credentials_list", "card_id = ? ", new String[]{cardId}) != 0) {
            SQLiteStatement compileStatement = writableDatabase.compileStatement("DELETE FROM transaction_credentials_list WHERE card_id = ? ;");
            compileStatement.bindString(1, cardId);
            int executeUpdateDelete = compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    @Override
    public final synchronized void saveTransactionLogForCardId(String cardId, String transactionId, String logVersion, String timeStamp, byte[] transactionData) {
        TransactionLogTable transactionLogTable = this.transactionLogTable;
        SQLiteDatabase writableDatabase = transactionLogTable.openHelper.getWritableDatabase();
        Cursor rawQuery = writableDatabase.rawQuery("SELECT transaction_log_id FROM transaction_logs WHERE card_id = ? ", new String[]{cardId});
        // Only the number of rows matters here, so the query fetches ids alone.
        if (rawQuery.getCount() >= transactionLogTable.maxTransactionLogsCount) {
            rawQuery.close();
            // The log limit is reached: the oldest entry of the card is overwritten
            Cursor oldestQuery = writableDatabase.rawQuery("SELECT transaction_log_id FROM transaction_logs WHERE card_id = ?  ORDER BY time_stamp ASC", new String[]{cardId});
            // Reaching this return needs a count of zero that is still at or above the limit,
            // which happens only when the limit is zero or less. In that case nothing is saved.
            if (!oldestQuery.moveToFirst()) {
                oldestQuery.close();
                return;
            }
            String oldestLogId = oldestQuery.getString(oldestQuery.getColumnIndex("transaction_log_id"));
            oldestQuery.close();
            DstDekEncryptedData encrypt = transactionLogTable.encrypt(transactionData);
            // The table is verified before the oldest row is read back, so the stored log_version
            // used in the checksum comes from checked data.
            transactionLogTable.verifyChecksums();
            Cursor recordQuery = transactionLogTable.openHelper.getReadableDatabase().rawQuery("SELECT * FROM transaction_logs WHERE transaction_log_id = ?", new String[]{oldestLogId});
            TransactionLogRecord transactionLog;
            if (!recordQuery.moveToFirst()) {
                recordQuery.close();
                transactionLog = null;
            } else {
                transactionLog = new TransactionLogRecord();
                transactionLog.logId = recordQuery.getString(recordQuery.getColumnIndex("transaction_log_id"));
                transactionLog.transactionId = recordQuery.getString(recordQuery.getColumnIndex("transaction_id"));
                transactionLog.timeStamp = recordQuery.getString(recordQuery.getColumnIndex("time_stamp"));
                transactionLog.logVersion = recordQuery.getString(recordQuery.getColumnIndex("log_version"));
                transactionLog.transactionData = recordQuery.getBlob(recordQuery.getColumnIndex("transaction_data"));
                transactionLog.checksum = recordQuery.getBlob(recordQuery.getColumnIndex("checksum"));
                recordQuery.close();
            }
            // If the row vanished between the two queries, the method returns without saving.
            if (transactionLog == null) {
                return;
            }
            String storedLogVersion = transactionLog.logVersion;
            // The checksum uses the stored log version, not logVersion, because the log_version column
            // is not rewritten by this UPDATE.
            byte[] checksum = transactionLogTable.checksum(cardId + transactionId + storedLogVersion + timeStamp + ByteArray.of(encrypt.getEncryptedData()).toHexString());
            SQLiteStatement compileStatement = writableDatabase.compileStatement("UPDATE transaction_logs SET transaction_data = ?, transaction_id = ?, time_stamp =?, checksum =?  WHERE transaction_log_id = ? ;");
            compileStatement.bindBlob(1, encrypt.getEncryptedData());
            // When transactionId is null, parameter 2 stays unbound, which SQLite treats as NULL.
            // The checksum string still contains the text "null" from the concatenation.
            if (transactionId != null) {
                compileStatement.bindString(2, transactionId);
            }
            compileStatement.bindString(3, timeStamp);
            compileStatement.bindBlob(4, checksum);
            compileStatement.bindString(5, oldestLogId);
            int executeUpdateDelete = compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            // Zero updated rows means the chosen row is gone, and that is reported as a database
            // failure.
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
            return;
        }
        rawQuery.close();
        DstDekEncryptedData encrypt = transactionLogTable.encrypt(transactionData);
        SQLiteStatement compileStatement = writableDatabase.compileStatement("INSERT INTO transaction_logs ( card_id , transaction_id , transaction_data , time_stamp , log_version , checksum )  VALUES (?,?,?,?,?,?);");
        // Same layout as the overwrite path (card, transaction id, version, timestamp, hex of the
        // encrypted data), but with the caller's logVersion, since the INSERT stores that value.
        byte[] checksum = transactionLogTable.checksum(cardId + transactionId + logVersion + timeStamp + ByteArray.of(encrypt.getEncryptedData()).toHexString());
        compileStatement.bindString(1, cardId);
        if (transactionId != null) {
            compileStatement.bindString(2, transactionId);
        }
        compileStatement.bindBlob(3, encrypt.getEncryptedData());
        compileStatement.bindString(4, timeStamp);
        compileStatement.bindString(5, logVersion);
        compileStatement.bindBlob(6, checksum);
        long executeInsert = compileStatement.executeInsert();
        compileStatement.clearBindings();
        if (executeInsert == -1) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    @Override
    public final synchronized List<Integer> getTransactionLogIdsForCardId(String cardId) {
        TransactionLogTable transactionLogTable = this.transactionLogTable;
        transactionLogTable.verifyChecksums();
        ArrayList arrayList = new ArrayList();
        Cursor rawQuery = transactionLogTable.openHelper.getReadableDatabase().rawQuery("SELECT transaction_log_id FROM transaction_logs WHERE card_id = ?  ORDER BY time_stamp DESC", new String[]{cardId});
        if (!rawQuery.moveToFirst()) {
            rawQuery.close();
            return arrayList;
        }
        do {
            arrayList.add(Integer.valueOf(rawQuery.getInt(rawQuery.getColumnIndex("transaction_log_id"))));
        } while (rawQuery.moveToNext());
        rawQuery.close();
        return arrayList;
    }

    @Override
    public final synchronized byte[] getTransactionLogByIdForCardId(String cardId, int logId) {
        TransactionLogTable transactionLogTable = this.transactionLogTable;
        transactionLogTable.verifyChecksums();
        Cursor rawQuery = transactionLogTable.openHelper.getReadableDatabase().rawQuery("SELECT transaction_data FROM transaction_logs WHERE card_id = ? AND transaction_log_id = ? ", new String[]{cardId, String.valueOf(logId)});
        if (!rawQuery.moveToFirst()) {
            rawQuery.close();
            return null;
        }
        DstDekEncryptedData dstDekEncryptedData = new DstDekEncryptedData(rawQuery.getBlob(rawQuery.getColumnIndex("transaction_data")));
        rawQuery.close();
        return transactionLogTable.decrypt(dstDekEncryptedData);
    }

    @Override
    public final synchronized void wipeTransactionLogByIdForCardId(String cardId, String transactionLogId) {
        TransactionLogTable transactionLogTable = this.transactionLogTable;
        SQLiteStatement compileStatement = transactionLogTable.openHelper.getWritableDatabase().compileStatement("DELETE FROM transaction_logs WHERE card_id = ? AND transaction_log_id = ? ;");
        compileStatement.bindString(1, cardId);
        compileStatement.bindString(2, transactionLogId);
        compileStatement.executeUpdateDelete();
        compileStatement.clearBindings();
    }

    @Override
    public final synchronized void wipeTransactionLogsForCardId(String cardId) {
        TransactionLogTable transactionLogTable = this.transactionLogTable;
        SQLiteDatabase writableDatabase = transactionLogTable.openHelper.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(writableDatabase, "transaction_logs", "card_id = ? ", new String[]{cardId}) != 0) {
            SQLiteStatement compileStatement = writableDatabase.compileStatement("DELETE FROM transaction_logs WHERE card_id = ? ;");
            compileStatement.bindString(1, cardId);
            int executeUpdateDelete = compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    @Override
    public final synchronized void wipeAllData() {
        this.mobileKeyTable.openHelper.getWritableDatabase().delete("mobile_keys", null, null);
        CardProfileTable cardProfileTable = this.cardProfileTable;
        cardProfileTable.openHelper.getWritableDatabase().delete("card_profiles_lists", null, null);
        // Cleared right after the profile delete, so cached profiles cannot outlive their rows.
        cardProfileTable.cache.invalidate();
        SQLiteDatabase writableDatabase = this.credentialTable.openHelper.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(writableDatabase, "transaction_credentials_list") != 0) {
            SQLiteStatement compileStatement = writableDatabase.compileStatement("DELETE FROM transaction_credentials_list;");
            int executeUpdateDelete = compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        this.transactionLogTable.openHelper.getWritableDatabase().delete("transaction_logs", null, null);
        this.walletDataTable.openHelper.getWritableDatabase().delete("wallet_data_container", null, null);
        this.environmentTable.openHelper.getWritableDatabase().delete("environment_container", null, null);
    }

    @Override
    public final synchronized void saveRemoteManagementUrl(String url) {
        EnvironmentTable environmentTable = this.environmentTable;
        SQLiteDatabase writableDatabase = environmentTable.openHelper.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(writableDatabase, "environment_container") == 0) {
            SQLiteStatement compileStatement = writableDatabase.compileStatement("INSERT INTO environment_container ( remote_url , checksum )  VALUES (?,?);");
            // For a null or empty URL, column 1 is NULL and the checksum covers the hex of an
            // empty array. Otherwise it covers the hex of the encrypted URL bytes and nothing
            // else.
            String hexString = ByteArray.of(new byte[0]).toHexString();
            if (TextUtils.isEmpty(url)) {
                compileStatement.bindNull(1);
            } else {
                // getBytes() uses the platform default charset, which on Android is UTF-8,
                // matching the UTF-8 decode in getRemoteManagementUrl.
                DstDekEncryptedData encrypt = environmentTable.encrypt(url.getBytes());
                hexString = ByteArray.of(encrypt.getEncryptedData()).toHexString();
                compileStatement.bindBlob(1, encrypt.getEncryptedData());
            }
            compileStatement.bindBlob(2, environmentTable.checksum(hexString));
            long executeInsert = compileStatement.executeInsert();
            compileStatement.clearBindings();
            if (executeInsert == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        } else {
            SQLiteStatement compileStatement = writableDatabase.compileStatement("UPDATE environment_container SET remote_url = ?  , checksum = ? ;");
            String hexString = ByteArray.of(new byte[0]).toHexString();
            if (TextUtils.isEmpty(url)) {
                compileStatement.bindNull(1);
            } else {
                DstDekEncryptedData encrypt = environmentTable.encrypt(url.getBytes());
                hexString = ByteArray.of(encrypt.getEncryptedData()).toHexString();
                compileStatement.bindBlob(1, encrypt.getEncryptedData());
            }
            compileStatement.bindBlob(2, environmentTable.checksum(hexString));
            int executeUpdateDelete = compileStatement.executeUpdateDelete();
            compileStatement.clearBindings();
            if (executeUpdateDelete == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    @Override
    public final synchronized String getRemoteManagementUrl() {
        EnvironmentTable environmentTable = this.environmentTable;
        int integrityCheckOfAllEnvironment;
        if (!environmentTable.incidentMonitor.isEnabled()) {
            environmentTable.logger.infoLog("Environment Table | Security incident service is disabled");
            integrityCheckOfAllEnvironment = ChecksumStatus.DISABLED;
        } else {
            List records = environmentTable.getAllEnvironmentRecords();
            int size = records.size();
            if (size > 0) {
                boolean checkResult = false;
                for (int index = 0; index < size; index++) {
                    EnvironmentRecord record = (EnvironmentRecord) records.get(index);
                    byte[] remoteUrl = record.remoteUrl;
                    // The check input is the hex of the stored blob alone, the same input
                    // saveRemoteManagementUrl gave to checksum.
                    checkResult = environmentTable.checkIntegrity("Environment data table", record.checksum, ByteArray.of(remoteUrl).toHexString().getBytes());
                    if (!checkResult) {
                        break;
                    }
                }
                integrityCheckOfAllEnvironment = checkResult ? ChecksumStatus.VALID : ChecksumStatus.INVALID;
            } else {
                integrityCheckOfAllEnvironment = ChecksumStatus.INVALID;
            }
        }
        if (integrityCheckOfAllEnvironment == ChecksumStatus.VALID) {
            environmentTable.refreshChecksums();
        }
        Cursor rawQuery = environmentTable.openHelper.getReadableDatabase().rawQuery("SELECT * FROM environment_container", null);
        // Returns null when no URL row exists; otherwise the first row is decrypted and decoded as
        // UTF-8.
        if (!rawQuery.moveToFirst()) {
            rawQuery.close();
            return null;
        }
        byte[] decrypt = environmentTable.decrypt(new DstDekEncryptedData(rawQuery.getBlob(rawQuery.getColumnIndex("remote_url"))));
        rawQuery.close();
        return ByteArray.of(decrypt).toUtf8String();
    }

    @Override
    public final synchronized void saveEncryptedMobileKey(String keySetId, String mobileKeyType, RMKekEncryptedData rMKekEncryptedData) {
        MobileKeyTable mobileKeyTable = this.mobileKeyTable;
        DstDekEncryptedData encrypt = mobileKeyTable.encrypt(rMKekEncryptedData.getEncryptedData());
        SQLiteDatabase writableDatabase = mobileKeyTable.openHelper.getWritableDatabase();
        boolean isNewKey = mobileKeyTable.getMobileKey(keySetId, mobileKeyType) == null;
        SQLiteStatement compileStatement = isNewKey ? writableDatabase.compileStatement("INSERT INTO mobile_keys ( mobile_key_value , checksum , mobile_keyset_id , mobile_key_type )  VALUES (?,?,?,?);") : writableDatabase.compileStatement("UPDATE mobile_keys SET mobile_key_value = ?  , checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;");
        String checksumInput;
        // The checksum string is the keyset id, the key type and then the data. With encrypted
        // data present, the data part is the ByteArray's string form. Without it, the data part is
        // the hex of an empty array and column 1 is NULL.
        if (encrypt != null) {
            checksumInput = keySetId + mobileKeyType + ByteArray.of(encrypt.getEncryptedData());
            compileStatement.bindBlob(1, encrypt.getEncryptedData());
        } else {
            checksumInput = keySetId + mobileKeyType + ByteArray.of(new byte[0]).toHexString();
            compileStatement.bindNull(1);
        }
        byte[] checksum = mobileKeyTable.checksum(checksumInput);
        StringBuilder sb = new StringBuilder("Save MobileKeys | Checksum : ");
        sb.append(ByteArray.of(checksum).toHexString());
        compileStatement.bindBlob(2, checksum);
        compileStatement.bindString(3, keySetId);
        compileStatement.bindString(4, mobileKeyType);
        long executeInsert = isNewKey ? compileStatement.executeInsert() : compileStatement.executeUpdateDelete();
        compileStatement.clearBindings();
        // Only executeInsert returns -1 on failure; on the update path the row count from
        // executeUpdateDelete is never negative.
        if (executeInsert == -1) {
            throw new IllegalArgumentException("Unable to store the mobile key");
        }
    }

    @Override
    public final synchronized void rolloverMobileKeys(String oldMobileKeySetId, HashMap<String, RMKekEncryptedData> encKeyInfo) throws GeneralSecurityException {
        MobileKeyTable mobileKeyTable = this.mobileKeyTable;
        SQLiteDatabase writableDatabase = mobileKeyTable.openHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            for (Map.Entry<String, RMKekEncryptedData> entry : encKeyInfo.entrySet()) {
                DstDekEncryptedData encrypt = mobileKeyTable.encrypt(entry.getValue().getEncryptedData());
                String key = entry.getKey();
                // The table is verified once per map entry, inside the open transaction.
                mobileKeyTable.verifyChecksums();
                Cursor rawQuery = mobileKeyTable.openHelper.getReadableDatabase().rawQuery("SELECT * FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ? ", new String[]{oldMobileKeySetId, key});
                MobileKeyRecord mobileKey;
                if (!rawQuery.moveToFirst()) {
                    rawQuery.close();
                    mobileKey = null;
                } else {
                    mobileKey = new MobileKeyRecord();
                    if (rawQuery.moveToFirst()) {
                        byte[] keyValue = rawQuery.getBlob(rawQuery.getColumnIndex("mobile_key_value"));
                        byte[] storedChecksum = rawQuery.getBlob(rawQuery.getColumnIndex("checksum"));
                        mobileKey.keySetId = oldMobileKeySetId;
                        mobileKey.keyValue = keyValue;
                        mobileKey.keyType = key;
                        mobileKey.checksum = storedChecksum;
                        rawQuery.moveToNext();
                    }
                    rawQuery.close();
                }
                SQLiteStatement compileStatement = writableDatabase.compileStatement("UPDATE mobile_keys SET mobile_key_value = ?, checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;");
                compileStatement.bindBlob(1, encrypt.getEncryptedData());
                // The checksum string is the keyset id, the key type and the hex of the new
                // encrypted value, so the rewritten row verifies under the new data.
                if (mobileKey != null) {
                    String keySetId = mobileKey.keySetId;
                    byte[] encryptedData = encrypt.getEncryptedData();
                    compileStatement.bindBlob(2, mobileKeyTable.checksum(keySetId + key + ByteArray.of(encryptedData).toHexString()));
                    compileStatement.bindString(3, oldMobileKeySetId);
                    compileStatement.bindString(4, key);
                    long executeUpdateDelete = compileStatement.executeUpdateDelete();
                    compileStatement.clearBindings();
                    if (executeUpdateDelete == -1) {
                        throw new IllegalArgumentException("Unable to store the mobile key");
                    }
                }
            }
            // Marked successful only after every entry; the finally block ends the transaction on
            // both success and exception.
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    @Override
    public final synchronized RMKekEncryptedData getEncryptedMobileKey(String keySetId, String mobileKeyType) {
        return this.mobileKeyTable.getMobileKey(keySetId, mobileKeyType);
    }

    @Override
    public final synchronized String getMobileKeySetId() {
        MobileKeyTable mobileKeyTable = this.mobileKeyTable;
        mobileKeyTable.verifyChecksums();
        Cursor rawQuery = mobileKeyTable.openHelper.getReadableDatabase().rawQuery("SELECT mobile_keyset_id FROM mobile_keys", null);
        if (!rawQuery.moveToFirst()) {
            rawQuery.close();
            return null;
        }
        String keySetId = rawQuery.getString(rawQuery.getColumnIndex("mobile_keyset_id"));
        rawQuery.close();
        return keySetId;
    }

    @Override
    public final synchronized List<String> getMobileKeyTypesInKeySet(String keySetId) {
        MobileKeyTable mobileKeyTable = this.mobileKeyTable;
        mobileKeyTable.verifyChecksums();
        ArrayList arrayList = new ArrayList();
        Cursor rawQuery = mobileKeyTable.openHelper.getReadableDatabase().rawQuery("SELECT mobile_key_type FROM mobile_keys WHERE mobile_keyset_id = ?", new String[]{keySetId});
        if (!rawQuery.moveToFirst()) {
            rawQuery.close();
            return arrayList;
        }
        do {
            arrayList.add(rawQuery.getString(rawQuery.getColumnIndex("mobile_key_type")));
        } while (rawQuery.moveToNext());
        rawQuery.close();
        return arrayList;
    }

    @Override
    public final synchronized void wipeMobileKeysForKeySetId(String keySetId) {
        SQLiteStatement compileStatement = this.mobileKeyTable.openHelper.getWritableDatabase().compileStatement("DELETE FROM mobile_keys WHERE mobile_keyset_id = ? ;");
        compileStatement.bindString(1, keySetId);
        compileStatement.executeUpdateDelete();
        compileStatement.clearBindings();
    }

    @Override
    public final synchronized void rolloverData(KeyDataRollover dataStorageKeyDataRollover, KeyDataRollover dataStorageMacDataRollover, byte[] currentDataStorageEncryptionKeyId, byte[] alternateDataStorageEncryptionKeyId, byte[] currentDataStorageMacKeyId, byte[] alternateDataStorageMacKeyId) throws GeneralSecurityException {
        RolloverContext rolloverContext = new RolloverContext(dataStorageKeyDataRollover, dataStorageMacDataRollover, currentDataStorageEncryptionKeyId, alternateDataStorageEncryptionKeyId, currentDataStorageMacKeyId, alternateDataStorageMacKeyId);
        CardProfileTable cardProfileTable = this.cardProfileTable;
        // The profile rows are rewritten in one transaction, so a row that fails part way rolls back
        // the rows already moved to the new key.
        SQLiteDatabase transactionDatabase = cardProfileTable.openHelper.getWritableDatabase();
        transactionDatabase.beginTransaction();
        try {
            for (CardProfileRecord cardProfileRecord : cardProfileTable.getAllRecords()) {
                String cardId = cardProfileRecord.cardId;
                String cardState = String.valueOf(cardProfileRecord.cardState);
                String profileVersion = cardProfileRecord.profileVersion;
                // The stored encrypted profile is moved to the new key directly, without going
                // through the table's decrypt, using the rollover objects and key data held in the
                // context.
                byte[] rolloverData = rolloverContext.rollover.rolloverData(rolloverContext.newRollover, rolloverContext.keyData, cardProfileRecord.profileData);
                String checksumInput = cardId + profileVersion + cardState + ByteArray.of(rolloverData).toHexString();
                // The MAC is computed with the context's macKey instead of the table's checksum,
                // so the new checksum matches the key set the data is being moved to. The string
                // order is the same as in saveCardProfile.
                byte[] generateMac = cardProfileTable.crypto.generateMac(rolloverContext.macKey, checksumInput.getBytes());
                StringBuilder sb = new StringBuilder("Rollover card profile unprotectedData checksum : ");
                sb.append(ByteArray.of(generateMac).toHexString());
                SQLiteStatement compileStatement = cardProfileTable.openHelper.getWritableDatabase().compileStatement("UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;");
                compileStatement.bindBlob(1, rolloverData);
                compileStatement.bindBlob(2, generateMac);
                compileStatement.bindString(3, cardId);
                compileStatement.executeUpdateDelete();
                compileStatement.clearBindings();
            }
            transactionDatabase.setTransactionSuccessful();
        } finally {
            transactionDatabase.endTransaction();
        }
        // Reached only when the profile loop finished without an exception. The other tables then
        // roll over in this fixed order, each outside the profile transaction, so a failure in a
        // later table leaves the earlier ones on the new keys.
        cardProfileTable.cache.invalidate();
        this.credentialTable.rolloverCredentials(rolloverContext);
        this.mobileKeyTable.rolloverKeys(rolloverContext);
        this.walletDataTable.rolloverWalletData(rolloverContext);
        this.environmentTable.rolloverEnvironment(rolloverContext);
        this.transactionLogTable.rolloverLogs(rolloverContext);
    }

    @Override
    public final synchronized void rolloverTransactionCredentialsAndCardProfiles(HashMap<String, HashMap<String, byte[]>> rolledTcs, HashMap<String, byte[]> rolledProfiles) {
        CardProfileTable cardProfileTable = this.cardProfileTable;
        SQLiteDatabase writableDatabase = cardProfileTable.openHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            for (Map.Entry<String, byte[]> entry : rolledProfiles.entrySet()) {
                DstDekEncryptedData encrypt = cardProfileTable.encrypt(entry.getValue());
                SQLiteStatement compileStatement = writableDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;");
                String key = entry.getKey();
                // The stored state and version go into the checksum because this UPDATE changes
                // only profile_data and checksum.
                CardProfileRecord record = cardProfileTable.getRecord(key);
                if (record != null) {
                    String cardState = String.valueOf(record.cardState);
                    String profileVersion = record.profileVersion;
                    byte[] encryptedData = encrypt.getEncryptedData();
                    byte[] checksum = cardProfileTable.checksum(key + profileVersion + cardState + ByteArray.of(encryptedData).toHexString());
                    compileStatement.bindBlob(1, encryptedData);
                    compileStatement.bindBlob(2, checksum);
                    compileStatement.bindString(3, key);
                    compileStatement.executeUpdateDelete();
                    compileStatement.clearBindings();
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
            // The cache is cleared in the finally block, so it reloads from the table even after a
            // rollback.
            cardProfileTable.cache.invalidate();
        }
        this.credentialTable.rolloverCredentialsMap(rolledTcs);
    }

    @Override
    public final McbpDataBase usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService) {
        this.securityService = securityIncidentService;
        return this;
    }

    @Override
    public final McbpDataBase usingOptionalDatabaseUpgradeHelper(DatabaseUpgradeHelper databaseUpgradeHelper) {
        this.upgradeHelper = databaseUpgradeHelper;
        return this;
    }

    @Override
    public final McbpDataBase withDatabaseCrypto(DatabaseCrypto databaseCrypto) {
        this.crypto = databaseCrypto;
        return this;
    }

    @Override
    public final McbpDataBase initialize(Context context) {
        this.context = context;
        McbpOpenHelper mcbpOpenHelper = new McbpOpenHelper(this.context, "MCBP.db", this);
        DatabaseContext databaseContext = new DatabaseContext(this.context, this.crypto, mcbpOpenHelper, this.securityService);
        this.cardProfileTable = new CardProfileTable(databaseContext);
        this.credentialTable = new CredentialTable(databaseContext);
        this.mobileKeyTable = new MobileKeyTable(databaseContext);
        this.walletDataTable = new WalletDataTable(databaseContext);
        // Only the log table takes the limit, so withMaxTransactionLogsCount called after this
        // line leaves the log limit unchanged.
        this.transactionLogTable = new TransactionLogTable(databaseContext, this.maxTransactionLogsCount);
        this.environmentTable = new EnvironmentTable(databaseContext);
        return this;
    }
}
