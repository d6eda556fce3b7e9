/*
 * Migrates an existing SQLite database to a layout where each stored record carries a checksum
 * column holding a MAC. upgrade stores the database, a DatabaseKeyHelper and the DatabaseCrypto in
 * fields, then runs one private step per table in a fixed order. Each step reads every old row
 * into memory, opens and re-seals the secret blob through the key helper, rebuilds or alters the
 * table, and writes each row back with a MAC over its columns from calculateChecksum. Several
 * steps depend on tables left by earlier ones, so the call order in upgrade matters.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.models.twotwo.CardProfileTableData;
import com.sylatix.upgrade.models.twotwo.MobileKeysTableData;
import com.sylatix.upgrade.models.twotwo.TransactionCredentialTableData;
import com.sylatix.mpsdk.database.models.TransactionLogsTableData;
import com.sylatix.mpsdk.database.models.WalletTableData;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * The per-call state lives in fields rather than parameters, so one instance should run only one
 * upgrade at a time.
 */
public class DatabaseUpgradeForTamperDetection implements DatabaseUpgrade {

    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");
    /**
     * Kept from construction and passed to a new DatabaseKeyHelper on each upgrade call.
     */
    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    /**
     * mDatabaseKeyHelper, mDatabase and mDatabaseCrypto stay null until upgrade assigns them, so
     * every private step and getCardProfileVersionByCardId rely on upgrade having run first.
     */
    private DatabaseKeyHelper mDatabaseKeyHelper;
    private SQLiteDatabase mDatabase;
    private DatabaseCrypto mDatabaseCrypto;


    /**
     * Creates an instance of DatabaseUpgradeForTamperDetection to update the tables in the database
     *
     * @param databaseUpgradeHelper helper used to build the database key helper
     */
    public DatabaseUpgradeForTamperDetection(DatabaseUpgradeHelper databaseUpgradeHelper) {
        mDatabaseUpgradeHelper = databaseUpgradeHelper;
    }


    /**
     * Updates all the tables in the database in order to include the checksum column.
     *
     * @param sqLiteDatabase the database to be updated.
     */
    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, Context context, DatabaseCrypto databaseCrypto) {

        // The key helper is rebuilt on every call from the given context, the stored upgrade
        // helper and the crypto, so it always matches the database being migrated.
        mDatabaseKeyHelper = new DatabaseKeyHelper(context, mDatabaseUpgradeHelper, databaseCrypto);
        mDatabase = sqLiteDatabase;
        mDatabaseCrypto = databaseCrypto;

        try {
            // The environment step touches no other table, so its position in the sequence does
            // not matter.
            modifyEnvironmentContainerTable();

            // This step must run before modifyCardProfileTable, because it reads wallet_data from
            // card_profiles_list and that step drops that table.
            createAndUpdateWalletData();

            modifyMobileKeysTable();

            modifyCardProfileTable();

            // This step must run after modifyCardProfileTable, because
            // getCardProfileVersionByCardId looks up versions in the card_profiles_lists table
            // that step creates.
            modifyTransactionCredentialsTable();

            modifyTransactionLogsTable();

        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is converted here; an LdeUncheckedException thrown
            // inside a step passes through unchanged.
            e.printStackTrace();
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Update Mobile Keys Table
     *
     * @throws GeneralSecurityException if encryption fails
     */
    private void modifyMobileKeysTable() throws GeneralSecurityException {
        mLogUtils.beginLog("modifyMobileKeysTable");
        // The new nullable column starts as NULL on every existing row, and the loop below fills
        // it in for each row that remains.
        String alterTableQuery = "ALTER TABLE mobile_keys ADD COLUMN checksum BLOB;";
        mDatabase.execSQL(alterTableQuery);

        // The two deleted key types are dropped before the rows are read, so they are neither
        // re-encrypted nor given a checksum.
        String deleteConfidentialityKey = "DELETE FROM mobile_keys WHERE mobile_key_type = 'keySetId'";
        mDatabase.execSQL(deleteConfidentialityKey);

        String deleteKeyset = "DELETE FROM mobile_keys WHERE mobile_key_type = 'confidentiality_key'";
        mDatabase.execSQL(deleteKeyset);

        String mobileKeys = "SELECT * FROM mobile_keys";
        Cursor cursor = mDatabase.rawQuery(mobileKeys, null);

        // With no rows left, the method returns early: the checksum column is added and nothing
        // else changes.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // Rows are collected first and updated only after the cursor is closed, so the table is
        // never written while it is being read.
        List<MobileKeysTableData> list = new ArrayList<>();
        do {
            MobileKeysTableData data = new MobileKeysTableData();
            String mobileKeysetID = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
            String mobileKeyType = cursor.getString(cursor.getColumnIndex("mobile_key_type"));
            byte[] mobileKeyValue = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));

            mLogUtils.debugLog("mobileKeysetId old: " + mobileKeysetID);
            mLogUtils.debugLog("mobileKeyType old: " + mobileKeyType);
            mLogUtils.debugLog("mobileKeyValue encrypted old: " + ByteArray.of(mobileKeyValue).toHexString());

            // Each stored value is opened with unEncryptDataForStorageWithMac and sealed again
            // with encryptDataForStorage, so the row ends up in the new storage format.
            byte[] decryptedMobileKey = mDatabaseKeyHelper.unEncryptDataForStorageWithMac(new DstDekEncryptedData(mobileKeyValue));
            mLogUtils.debugLog("mobileKeyValue plain without MAC old decrypted");

            DstDekEncryptedData encryptMobileKey = mDatabaseKeyHelper.encryptDataForStorage(decryptedMobileKey);


            data.setMobileKeysetId(mobileKeysetID);
            data.setMobileKeyValue(encryptMobileKey.getEncryptedData());
            data.setMobileKeyType(mobileKeyType);
            list.add(data);
        } while (cursor.moveToNext());

        cursor.close();

        for (MobileKeysTableData mobileKeysTableData : list) {
            // Rows are matched on keyset id and key type, so only this row receives this value
            // and checksum.
            SQLiteStatement sqLiteStatement = mDatabase.compileStatement("UPDATE mobile_keys SET mobile_key_value = ?, checksum = ? WHERE mobile_key_type = ? AND mobile_keyset_id = ?  ;");

            // In order to construct Unprotected data, append all the columns in single string
            // Unprotected data = mobileKeysetId + mobileKeyType + mobileKeyValue
            String unprotectedData = mobileKeysTableData.getMobileKeysetId() + mobileKeysTableData.getMobileKeyType().toUpperCase() + ByteArray.of(mobileKeysTableData.getMobileKeyValue()).toHexString();
            // For keyset id K1, type mac and a re-encrypted value, the MAC input is "K1MAC"
            // followed by the value's hex. The type is upper-cased only inside the MAC input,
            // while the column keeps its stored case.
            byte[] checkSum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade MobileKeys | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade MobileKeys | Checksum : " + ByteArray.of(checkSum).toHexString());

            sqLiteStatement.bindBlob(1, mobileKeysTableData.getMobileKeyValue());
            sqLiteStatement.bindBlob(2, checkSum);
            sqLiteStatement.bindString(3, mobileKeysTableData.getMobileKeyType());
            sqLiteStatement.bindString(4, mobileKeysTableData.getMobileKeysetId());

            long result = sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.clearBindings();

            // Any failed row stops the migration with an unchecked exception, which upgrade does
            // not catch.
            if (result == -1)
                throw new LdeUncheckedException("Unable to update the database");
        }
        mLogUtils.endLog("modifyMobileKeysTable");
    }

    /**
     * Create table wallet data container table and update its data
     *
     * @throws GeneralSecurityException if encryption fails
     */
    private void createAndUpdateWalletData() throws GeneralSecurityException {
        mLogUtils.beginLog("createAndUpdateWalletData");

        // Wallet data comes from the wallet_data column of the old card profile table, one wallet
        // row per card.
        String cardProfileList = "SELECT * FROM card_profiles_list";
        Cursor cursor = mDatabase.rawQuery(cardProfileList, null);

        // On an empty table only the empty wallet container is created, using the same schema as
        // the non-empty path below.
        if (!cursor.moveToFirst()) {
            cursor.close();
            // If table is empty create new table wallet data container
            mDatabase.execSQL("CREATE TABLE wallet_data_container (card_id TEXT PRIMARY KEY NOT NULL, wallet_data_version TEXT NOT NULL, wallet_data BLOB NOT NULL, checksum BLOB); ");
            return;
        }

        List<WalletTableData> list = new ArrayList<>();
        do {
            WalletTableData data = new WalletTableData();

            data.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
            byte[] walletData = cursor.getBlob(cursor.getColumnIndex("wallet_data"));

            // Unlike the other tables, the wallet blob is encrypted as read, with no unwrap step
            // first.
            DstDekEncryptedData encryptedWalletData = mDatabaseKeyHelper.encryptDataForStorage(walletData);
            data.setWalletData(encryptedWalletData.getEncryptedData());

            list.add(data);
        } while (cursor.moveToNext());
        cursor.close();

        // Create wallet data container table
        mDatabase.execSQL("CREATE TABLE wallet_data_container (card_id TEXT PRIMARY KEY NOT NULL, wallet_data_version TEXT NOT NULL, wallet_data BLOB NOT NULL, checksum BLOB); ");

        for (WalletTableData data : list) {
            SQLiteStatement sqLiteStmt = mDatabase.compileStatement("INSERT INTO wallet_data_container ( wallet_data , wallet_data_version , checksum , card_id )  VALUES (?,?,?,?);");

            // Every migrated wallet row gets version "1.0", and that value is also part of the MAC
            // input.
            String walletDataVersion = "1.0";

            // For card C1 the MAC input is "C1" + "1.0" + hex of the encrypted blob, giving
            // "C11.0…". The parts are joined with no separator.
            String unprotectedData = data.getCardId() + walletDataVersion + ByteArray.of(data.getWalletData()).toHexString();
            byte[] checkSum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade WalletData | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade WalletData | Checksum : " + ByteArray.of(checkSum).toHexString());

            sqLiteStmt.bindBlob(1, data.getWalletData());
            sqLiteStmt.bindString(2, walletDataVersion);
            sqLiteStmt.bindBlob(3, checkSum);
            sqLiteStmt.bindString(4, data.getCardId());

            long result = sqLiteStmt.executeInsert();
            sqLiteStmt.clearBindings();

            if (result == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        mLogUtils.endLog("createAndUpdateWalletData");
    }

    /**
     * Update environment container table
     *
     * @throws GeneralSecurityException if encryption fails
     */
    private void modifyEnvironmentContainerTable() throws GeneralSecurityException {

        mLogUtils.beginLog("modifyEnvironmentContainerTable");

        // The old environment_container table is replaced by environment_data_container, which
        // holds one encrypted URL and its checksum.
        String environment = "SELECT * FROM environment_container";
        Cursor environmentCursor = mDatabase.rawQuery(environment, null);
        DstDekEncryptedData encryptedURL = null;
        String encryptedData;

        if (!environmentCursor.moveToFirst()) {
            environmentCursor.close();
            mLogUtils.infoLog("Update environment table while empty");
            // In case environment data not available then create a new table
            mDatabase.execSQL("DROP TABLE IF EXISTS environment_container");

            mDatabase.execSQL("CREATE TABLE environment_data_container (remote_url BLOB, checksum BLOB); ");

            return;
        }
        do {

            // Only the last row's URL is kept
            String url = environmentCursor.getString(environmentCursor.getColumnIndex("remote_url"));
            mLogUtils.debugLog("URL : " + url);

            // url.getBytes uses the platform default charset, and encryptedData keeps the hex form
            // of the last encrypted URL for the checksum.
            encryptedURL = mDatabaseKeyHelper.encryptDataForStorage(url.getBytes());
            encryptedData = ByteArray.of(encryptedURL.getEncryptedData()).toHexString();

        } while (environmentCursor.moveToNext());
        environmentCursor.close();

        mLogUtils.infoLog("Update environment container table");
        mDatabase.execSQL("DROP TABLE IF EXISTS environment_container");

        mDatabase.execSQL("CREATE TABLE environment_data_container (remote_url BLOB, checksum BLOB); ");


        SQLiteStatement sqLiteStatement = mDatabase.compileStatement("INSERT INTO environment_data_container ( remote_url , checksum )  VALUES (?,?);");

        // The MAC here covers only the hex text of the encrypted URL, not its raw bytes and no
        // other column.
        byte[] checkSum = calculateChecksum(encryptedData);
        sqLiteStatement.bindBlob(1, encryptedURL.getEncryptedData());
        sqLiteStatement.bindBlob(2, checkSum);

        long result = sqLiteStatement.executeInsert();
        sqLiteStatement.clearBindings();

        if (result == -1) {
            throw new LdeUncheckedException("Unable to update the database");
        }
        mLogUtils.endLog("modifyEnvironmentContainerTable");
    }

    /**
     * Rebuilds card_profiles_list as card_profiles_lists, renaming card_data to profile_data and
     * profile_version to profile_data_version. Each profile blob is re-sealed and a checksum
     * added, and an empty old table just yields an empty new one.
     */
    private void modifyCardProfileTable() throws GeneralSecurityException {
        mLogUtils.beginLog("modifyCardProfileTable");
        List<CardProfileTableData> list = new ArrayList<>();
        String cardProfile = "SELECT * FROM card_profiles_list";
        Cursor cursor = mDatabase.rawQuery(cardProfile, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            mLogUtils.infoLog("Update card profile table while empty");
            mDatabase.execSQL("DROP TABLE IF EXISTS card_profiles_list");

            mDatabase.execSQL("CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ");

            return;
        }
        do {
            CardProfileTableData data = new CardProfileTableData();
            data.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
            // card_state is read as a long and held as its decimal string, for example 1 becomes
            // "1", then parsed back at bind time so the INTEGER column gets a number.
            data.setCardState(String.valueOf(cursor.getLong(cursor.getColumnIndex("card_state"))));
            data.setCardProfileVersion(cursor.getString(cursor.getColumnIndex("profile_version")));

            byte[] cardProfile1 = cursor.getBlob(cursor.getColumnIndex("card_data"));
            byte[] decryptedCardProfile = mDatabaseKeyHelper.unEncryptDataForStorageWithMac(new DstDekEncryptedData(cardProfile1));
            mLogUtils.debugLog("CardProfile without MAC old decrypted");

            DstDekEncryptedData encryptCardProfile = mDatabaseKeyHelper.encryptDataForStorage(decryptedCardProfile);
            data.setCardProfileData(encryptCardProfile.getEncryptedData());

            list.add(data);
        } while (cursor.moveToNext());
        cursor.close();

        mLogUtils.infoLog("Update card profile table");
        mDatabase.execSQL("DROP TABLE IF EXISTS card_profiles_list");

        mDatabase.execSQL("CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ");

        // Here one compiled statement serves every row; clearBindings resets it between rows, and
        // it is closed once the loop ends.
        SQLiteStatement sqLiteStatement = mDatabase.compileStatement("INSERT INTO card_profiles_lists ( card_id , profile_data , card_state , profile_data_version , checksum )  VALUES (?,?,?,?,?);");
        for (CardProfileTableData data : list) {

            // For card C1, version 2.0 and state 1, the MAC input starts "C12.01" and then adds
            // the hex profile blob, in the order id, version, state, blob.
            String unprotectedData = data.getCardId() + data.getCardProfileVersion() + data.getCardState() + ByteArray.of(data.getCardProfileData()).toHexString();
            byte[] checkSum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade CardProfile | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade CardProfile | Checksum : " + ByteArray.of(checkSum).toHexString());

            sqLiteStatement.bindString(1, data.getCardId());
            sqLiteStatement.bindBlob(2, data.getCardProfileData());
            sqLiteStatement.bindLong(3, Long.parseLong(data.getCardState()));
            sqLiteStatement.bindString(4, data.getCardProfileVersion());
            sqLiteStatement.bindBlob(5, checkSum);

            long result = sqLiteStatement.executeInsert();
            sqLiteStatement.clearBindings();

            if (result == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        sqLiteStatement.close();
        mLogUtils.endLog("modifyCardProfileTable");
    }

    private void modifyTransactionCredentialsTable() throws GeneralSecurityException {
        mLogUtils.beginLog("modifyTransactionCredentialsTable");
        // Rebuilds suk_list as transaction_credentials_list, mapping suk to credential, suk_id to
        // credential_id and suk_status to credential_status.
        String suk = "SELECT * FROM suk_list";
        Cursor cursor = mDatabase.rawQuery(suk, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            mLogUtils.infoLog("Update transaction credentials table while empty");
            mDatabase.execSQL("DROP TABLE IF EXISTS suk_list");

            // The new table's primary key is the pair (card_id, atc), and credential_data_version
            // is the only data column left nullable.
            mDatabase.execSQL("CREATE TABLE transaction_credentials_list (card_id TEXT NOT NULL, credential_id TEXT NOT NULL, credential_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, credential BLOB NOT NULL, credential_data_version TEXT, checksum BLOB, PRIMARY KEY (card_id,atc)); ");

            return;
        }
        List<TransactionCredentialTableData> list = new ArrayList<>();
        do {
            TransactionCredentialTableData data = new TransactionCredentialTableData();
            data.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
            // atc and suk_status are read as long and narrowed to int before being stored on the
            // model.
            data.setAtc((int) cursor.getLong(cursor.getColumnIndex("atc")));
            byte[] suk1 = cursor.getBlob(cursor.getColumnIndex("suk"));
            byte[] decryptedTC = mDatabaseKeyHelper.unEncryptDataForStorageWithMac(new DstDekEncryptedData(suk1));
            mLogUtils.debugLog("Transaction credentials without MAC old decrypted");
            DstDekEncryptedData encryptedTC = mDatabaseKeyHelper.encryptDataForStorage(decryptedTC);

            data.setSerializedTransactionCredential(encryptedTC.getEncryptedData());
            data.setTimeStamp(cursor.getString(cursor.getColumnIndex("time_stamp")));
            data.setTransactionCredentialId(cursor.getString(cursor.getColumnIndex("suk_id")));
            data.setTransactionCredentialStatus((int) cursor.getLong(cursor.getColumnIndex("suk_status")));
            list.add(data);

        } while (cursor.moveToNext());
        cursor.close();
        mLogUtils.infoLog("Update transaction credentials table");
        mDatabase.execSQL("DROP TABLE IF EXISTS suk_list");

        mDatabase.execSQL("CREATE TABLE transaction_credentials_list (card_id TEXT NOT NULL, credential_id TEXT NOT NULL, credential_status INTEGER NOT NULL, atc INTEGER, time_stamp TEXT NOT NULL, credential BLOB NOT NULL, credential_data_version TEXT, checksum BLOB, PRIMARY KEY (card_id,atc)); ");

        for (TransactionCredentialTableData data : list) {
            // A credential whose card has no profile row gets a null version, stored as NULL.
            String cardProfileVersion = getCardProfileVersionByCardId(data.getCardId());
            // In order to construct Unprotected data, append all the columns in single string
            // Unprotected data = cardId + TransactionCredentialId + transactionCredentialStatus + atc + timeStamp + cardProfileVersion + serializedTransactionCredential
            String unprotectedData = data.getCardId() + data.getTransactionCredentialId() + data.getTransactionCredentialStatus() + data.getAtc() + data.getTimeStamp() + cardProfileVersion + ByteArray.of(data.getSerializedTransactionCredential()).toHexString();
            // When the version lookup returns null, Java string concatenation puts the text "null"
            // into the MAC input, while column 7 is bound as SQL NULL.
            byte[] checkSum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade TransactionCredential | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade TransactionCredential | Checksum : " + ByteArray.of(checkSum).toHexString());


            // Each row compiles its own statement, and clearBindings after the insert only resets
            // its arguments.
            SQLiteStatement sqLiteStatement = mDatabase.compileStatement("INSERT INTO transaction_credentials_list ( card_id , credential_id , credential_status , atc , time_stamp , credential , credential_data_version , checksum )  VALUES (?,?,?,?,?,?,?,?);");

            sqLiteStatement.bindString(1, data.getCardId());
            sqLiteStatement.bindString(2, data.getTransactionCredentialId());
            sqLiteStatement.bindLong(3, data.getTransactionCredentialStatus());
            sqLiteStatement.bindLong(4, data.getAtc());
            sqLiteStatement.bindString(5, data.getTimeStamp());
            sqLiteStatement.bindBlob(6, data.getSerializedTransactionCredential());
            if (cardProfileVersion == null) {
                sqLiteStatement.bindNull(7);
            } else {
                sqLiteStatement.bindString(7, cardProfileVersion);
            }
            sqLiteStatement.bindBlob(8, checkSum);

            long result = sqLiteStatement.executeInsert();
            sqLiteStatement.clearBindings();

            if (result == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        mLogUtils.endLog("modifyTransactionCredentialsTable");
    }

    /**
     * Rebuilds card_transaction_list as transaction_logs, re-sealing each transaction_data blob
     * and adding a fixed log version and a checksum.
     */
    private void modifyTransactionLogsTable() throws GeneralSecurityException {
        mLogUtils.beginLog("modifyTransactionLogsTable");
        byte[] decryptedData;
        DstDekEncryptedData encryptedData;
        String cardTransList = "SELECT * FROM card_transaction_list";
        Cursor cursor = mDatabase.rawQuery(cardTransList, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            mLogUtils.debugLog("Update transaction logs table while empty");

            mDatabase.execSQL("DROP TABLE IF EXISTS card_transaction_list");

            // transaction_log_id is declared AUTOINCREMENT and is not in the INSERT column list,
            // so SQLite assigns an id to each migrated row.
            mDatabase.execSQL("CREATE TABLE transaction_logs (transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT, card_id TEXT NOT NULL, log_version TEXT NOT NULL, checksum BLOB, transaction_data BLOB NOT NULL );");

            return;
        }
        List<TransactionLogsTableData> list = new ArrayList<>();
        do {
            TransactionLogsTableData data = new TransactionLogsTableData();

            String cardID = cursor.getString(cursor.getColumnIndex("card_id"));
            String transactionLogID = cursor.getString(cursor.getColumnIndex("trans_log_id"));
            String transactionID = cursor.getString(cursor.getColumnIndex("transaction_id"));
            String timeStamp = cursor.getString(cursor.getColumnIndex("time_stamp"));

            byte[] transLog = cursor.getBlob(cursor.getColumnIndex("transaction_data"));
            decryptedData = mDatabaseKeyHelper.unEncryptDataForStorageWithMac(new DstDekEncryptedData(transLog));
            mLogUtils.debugLog("Transaction Logs without MAC old decrypted");

            encryptedData = mDatabaseKeyHelper.encryptDataForStorage(decryptedData);

            data.setCardId(cardID);
            data.setTransactionLogId(transactionLogID);
            data.setTransactionId(transactionID);
            data.setTimestamp(timeStamp);
            data.setTransactionData(encryptedData.getEncryptedData());

            list.add(data);
        } while (cursor.moveToNext());
        cursor.close();
        mLogUtils.debugLog("Update transaction credentials table");
        mDatabase.execSQL("DROP TABLE IF EXISTS card_transaction_list");

        mDatabase.execSQL("CREATE TABLE transaction_logs (transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER NOT NULL, transaction_id TEXT, card_id TEXT NOT NULL, log_version TEXT NOT NULL, checksum BLOB, transaction_data BLOB NOT NULL );");


        for (TransactionLogsTableData data : list) {
            SQLiteStatement sqLiteStatement = mDatabase.compileStatement("INSERT INTO transaction_logs ( card_id , transaction_id , transaction_data , time_stamp , log_version , checksum )  VALUES (?,?,?,?,?,?);");

            // Every migrated log gets version "1.0", and that value is also part of the MAC input.
            String logVersion = "1.0";
            // The MAC input order is card id, transaction id, log version, timestamp, then hex
            // data. For card C1, transaction T9 and time 100 it starts "C1T91.0100".
            String unprotectData = data.getCardId() + data.getTransactionId() + logVersion + data.getTimestamp() + ByteArray.of(data.getTransactionData()).toHexString();
            byte[] checkSum = calculateChecksum(unprotectData);
            mLogUtils.debugLog("Upgrade TransactionLogs | unprotected data : " + unprotectData);
            mLogUtils.debugLog("Upgrade TransactionLogs | Checksum : " + ByteArray.of(checkSum).toHexString());

            sqLiteStatement.bindString(1, data.getCardId());
            sqLiteStatement.bindString(2, data.getTransactionId());
            sqLiteStatement.bindBlob(3, data.getTransactionData());
            // The timestamp is bound as text into an INTEGER column, and SQLite's column affinity
            // stores numeric text as an integer.
            sqLiteStatement.bindString(4, data.getTimestamp());
            sqLiteStatement.bindString(5, logVersion);
            sqLiteStatement.bindBlob(6, checkSum);

            long result = sqLiteStatement.executeInsert();
            sqLiteStatement.clearBindings();

            if (result == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        mLogUtils.endLog("modifyTransactionLogsTable");
    }

    /**
     * Looks up the version in the new card_profiles_lists table, so it gives a result only after
     * modifyCardProfileTable has run. It returns null when no row matches the card id, and the
     * first row's value if there are several.
     */
    public String getCardProfileVersionByCardId(String cardId) {
        String[] selectionArgs = new String[]{cardId};
        String query = "SELECT profile_data_version FROM card_profiles_lists WHERE card_id = ?";
        Cursor cursor = mDatabase.rawQuery(query, selectionArgs);
        String cardProfileVersion = null;

        if (cursor.moveToFirst()) {
            cardProfileVersion = cursor.getString(cursor.getColumnIndex("profile_data_version"));
        }
        cursor.close();
        return cardProfileVersion;
    }

    /**
     * The checksum is the MAC that DatabaseCrypto.generateMac computes over the string's bytes in
     * the platform default charset. Any GeneralSecurityException is rethrown as a new one with the
     * original as its cause.
     */
    protected byte[] calculateChecksum(String wrappedeEntity) throws GeneralSecurityException {
        try {
            return mDatabaseCrypto.generateMac(wrappedeEntity.getBytes());
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
