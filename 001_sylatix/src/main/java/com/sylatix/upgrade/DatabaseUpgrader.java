/*
 * Rewrites an older SQLite schema into new tables, replacing each MAC-carrying encrypted payload
 * with one encrypted without a MAC and storing a separate checksum column beside it. upgrade puts
 * the database, the crypto object and a new DatabaseKeyCipher into fields, then runs six private
 * steps in a fixed order. Most steps read every old row through a cursor into an in-memory list,
 * close the cursor, drop or alter the old table, create the new one and write the rows back with a
 * checksum from computeMac. The order matters: the wallet step reads card_profiles_list before the
 * card profile step drops it, and the credential step looks up versions in card_profiles_lists,
 * which the card profile step creates.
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
import com.sylatix.upgrade.model.table.CardProfile;
import com.sylatix.upgrade.model.table.MobileKey;
import com.sylatix.upgrade.model.table.TransactionCredential;
import com.sylatix.upgrade.model.table.TransactionLog2;
import com.sylatix.upgrade.model.table.WalletData2;
import com.sylatix.upgrade.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each upgrade call overwrites the three mutable fields below, so two overlapping calls on one
 * instance would share the same database, crypto and cipher.
 */
public final class DatabaseUpgrader implements DatabaseUpgradeStep {

    private final LogUtils logger = LogUtils.getInstance("DATABASE UPGRADE");

    /**
     * Kept only to build the DatabaseKeyCipher at the start of each upgrade call.
     */
    private final DatabaseUpgradeHelper upgradeHelper;

    /**
     * Recreated on every upgrade call; every step except the environment and wallet steps decrypts
     * old payloads with it, and every step re-encrypts through it.
     */
    private DatabaseKeyCipher cryptoHelper;

    private SQLiteDatabase database;

    /**
     * Read only by computeMac; the same instance is also handed to cryptoHelper.
     */
    private DatabaseCrypto crypto;


    public DatabaseUpgrader(final DatabaseUpgradeHelper upgradeHelper) {

        this.upgradeHelper = upgradeHelper;

    }

    @Override
    public final void upgrade(final SQLiteDatabase database, final Context context, final DatabaseCrypto crypto) {
        // The fields must be assigned before any step runs, because the private steps read them
        // instead of taking parameters.
        this.cryptoHelper = new DatabaseKeyCipher(context, this.upgradeHelper, crypto);

        this.database = database;
        this.crypto = crypto;

        // No transaction is opened here, so if a step fails, the drops and creates already done
        // stay unless the caller runs this call inside its own transaction.
        try {
            this.upgradeEnvironmentContainer();
            this.upgradeWalletDataContainer();
            this.upgradeMobileKeys();
            this.upgradeCardProfiles();
            this.upgradeTransactionCredentials();
            this.upgradeTransactionLogs();
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException skips all remaining steps and is rethrown unchecked.
            // LdeUncheckedException and SQLite exceptions are not caught here and reach the
            // caller.
            e.printStackTrace();
            // The caught exception is printed but not attached as the cause, so callers see only
            // this message.
            throw new LdeUncheckedException("Unable to update the database");
        }

    }


    /**
     * Upgrade the transaction logs table
     *
     * @throws GeneralSecurityException
     */
    private void upgradeTransactionLogs() throws GeneralSecurityException {
        // All rows are gathered into the list before the old table is dropped, so the data
        // survives the DROP and is written back afterwards.
        Cursor cursor = this.database.rawQuery("SELECT * FROM card_transaction_list", null);
        // An empty old table skips re-encryption: it is dropped, the new empty transaction_logs
        // table is created and the step returns.
        if (!cursor.moveToFirst()) {
            cursor.close();
            this.database.execSQL("DROP TABLE IF EXISTS card_transaction_list");
            this.database.execSQL("CREATE TABLE transaction_logs (" +
                    "transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "time_stamp INTEGER NOT NULL, " +
                    "transaction_id TEXT, " +
                    "card_id TEXT NOT NULL, " +
                    "log_version TEXT NOT NULL, " +
                    "checksum BLOB, " +
                    "transaction_data BLOB NOT NULL " +
                    ");");
            return;
        }

        List<TransactionLog2> tables = new ArrayList<>();
        do {
            String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
            String transactionLogId = cursor.getString(cursor.getColumnIndex("trans_log_id"));
            String transactionId = cursor.getString(cursor.getColumnIndex("transaction_id"));
            String timestamp = cursor.getString(cursor.getColumnIndex("time_stamp"));


            byte[] oldEncryptedData = cursor.getBlob(cursor.getColumnIndex("transaction_data"));

            // DECRYPT FROM STORAGE - Decrypt data that has just been read
            final DstDekEncryptedData encryptedObjectData = new DstDekEncryptedData(oldEncryptedData);
            byte[] plainDataWithMAC;
            try {
                // The cursor is closed before the exception is rethrown, so it is not left open
                // when upgrade converts the failure.
                plainDataWithMAC = this.cryptoHelper.decryptFromStorage(encryptedObjectData);
            } catch (GeneralSecurityException e) {
                cursor.close();
                throw e;
            }

            String logV = "Transaction Logs without MAC old : ";
            logs:
            {
                new StringBuilder(logV).append(ByteArray.of(plainDataWithMAC).toHexString());
            }

            // Encrypt now without MAC
            final DstDekEncryptedData encryptedObjectDataUpdate = this.cryptoHelper.encryptForStorageNoMac(plainDataWithMAC);

            TransactionLog2 transactionLogs = new TransactionLog2();

            transactionLogs.cardId = cardId;
            transactionLogs.transactionLogId = transactionLogId;
            transactionLogs.transactionId = transactionId;
            transactionLogs.timestamp = timestamp;
            // Only the raw encrypted bytes of the re-encrypted wrapper are kept; they are what
            // gets inserted and what the checksum is computed over.
            transactionLogs.transactionData = encryptedObjectDataUpdate.getEncryptedData();

            tables.add(transactionLogs);

        } while (cursor.moveToNext());

        cursor.close();
        this.database.execSQL("DROP TABLE IF EXISTS card_transaction_list");
        // The target is a new table name with an AUTOINCREMENT key, so transaction_log_id values
        // are assigned fresh on insert and the old trans_log_id is not written.
        this.database.execSQL("CREATE TABLE transaction_logs (" +
                "transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time_stamp INTEGER NOT NULL, " +
                "transaction_id TEXT, " +
                "card_id TEXT NOT NULL, " +
                "log_version TEXT NOT NULL, " +
                "checksum BLOB, " +
                "transaction_data BLOB NOT NULL " +
                ");");
        for (TransactionLog2 table : tables) {
            SQLiteStatement stmt = this.database.compileStatement("INSERT INTO transaction_logs ( " +
                    "card_id , " +
                    "transaction_id , " +
                    "transaction_data , " +
                    "time_stamp , " +
                    "log_version , " +
                    "checksum " +
                    ") " +
                    " VALUES (?,?,?,?,?,?);");

            // Every migrated log gets the fixed version "1.0", which is both stored and included
            // in the checksum text.
            String transactionLogVersion = "1.0";
            // The checksum input is a plain string join with no separators: cardId "C1",
            // transactionId "T7", version "1.0" and timestamp "1700" give "C1T71.01700" followed
            // by the hex text of the encrypted data. A null field would be joined as "null", but
            // bindString below rejects null values.
            byte[] checksum = this.computeMac(table.cardId + table.transactionId + transactionLogVersion + table.timestamp + ByteArray.of(table.transactionData).toHexString());

            String checksumV = "Upgrade TransactionLogs | Checksum : ";
            baseUpdate:
            {
                new StringBuilder(checksumV).append(ByteArray.of(checksum).toHexString());
            }

            stmt.bindString(1, table.cardId);
            stmt.bindString(2, table.transactionId);
            stmt.bindBlob(3, table.transactionData);
            // The timestamp is bound as text, but SQLite's INTEGER affinity on time_stamp stores
            // numeric text as an integer.
            stmt.bindString(4, table.timestamp);
            stmt.bindString(5, transactionLogVersion);
            stmt.bindBlob(6, checksum);

            // executeInsert gives the new row id, or -1 on failure, which is turned into
            // LdeUncheckedException.
            final long status = stmt.executeInsert();
            stmt.clearBindings();
            if (status == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }

    }


    /**
     * Upgrade the transaction credentials table
     *
     * @throws GeneralSecurityException
     */
    private void upgradeTransactionCredentials() throws GeneralSecurityException {

        Cursor cursor = this.database.rawQuery("SELECT * FROM suk_list", null);
        // With no credentials, suk_list is replaced by the empty transaction_credentials_list and
        // the step ends.
        if (!cursor.moveToFirst()) {
            cursor.close();
            this.logger.infoLog("Update transaction credentials table while empty");
            this.database.execSQL("DROP TABLE IF EXISTS suk_list");
            this.database.execSQL("CREATE TABLE transaction_credentials_list (" +
                    "card_id TEXT NOT NULL, " +
                    "credential_id TEXT NOT NULL, " +
                    "credential_status INTEGER NOT NULL, " +
                    "atc INTEGER, " +
                    "time_stamp TEXT NOT NULL, " +
                    "credential BLOB NOT NULL, " +
                    "credential_data_version TEXT, " +
                    "checksum BLOB, " +
                    "PRIMARY KEY (card_id,atc)" +
                    "); ");
            return;
        } else {
            List<TransactionCredential> transactionCredentials = new ArrayList<>();

            do {
                TransactionCredential transactionCredential = new TransactionCredential();

                transactionCredential.cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                // atc is read as a long and narrowed to int, so values outside the int range would
                // wrap.
                transactionCredential.atc = (int) cursor.getLong(cursor.getColumnIndex("atc"));
                byte[] oldEncryptedData = cursor.getBlob(cursor.getColumnIndex("suk"));

                // DECRYPT FROM STORAGE - Decrypt data that has just been read
                final DstDekEncryptedData encryptedObjectData = new DstDekEncryptedData(oldEncryptedData);
                // Same path as the other steps: decrypt the stored MAC-carrying blob, then
                // re-encrypt the plaintext without a MAC.
                byte[] plainDataWithMAC = this.cryptoHelper.decryptFromStorage(encryptedObjectData);

                String logV = "Transaction credentials without MAC old : ";
                logs:
                {
                    new StringBuilder(logV).append(ByteArray.of(plainDataWithMAC).toHexString());
                }

                // Encrypt now without MAC
                final DstDekEncryptedData encryptedObjectDataUpdate = this.cryptoHelper.encryptForStorageNoMac(plainDataWithMAC);
                transactionCredential.credential = encryptedObjectDataUpdate.getEncryptedData();

                transactionCredential.timestamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
                transactionCredential.credentialId = cursor.getString(cursor.getColumnIndex("suk_id"));
                // suk_status is narrowed from long to int in the same way as atc.
                transactionCredential.status = (int) cursor.getLong(cursor.getColumnIndex("suk_status"));

                transactionCredentials.add(transactionCredential);

            } while (cursor.moveToNext());
            cursor.close();

            this.logger.infoLog("Update transaction credentials table");
            this.database.execSQL("DROP TABLE IF EXISTS suk_list");
            // The new primary key is (card_id, atc), so two old rows with the same card and atc
            // make the second insert fail.
            this.database.execSQL("CREATE TABLE transaction_credentials_list (" +
                    "card_id TEXT NOT NULL, " +
                    "credential_id TEXT NOT NULL, " +
                    "credential_status INTEGER NOT NULL, " +
                    "atc INTEGER, " +
                    "time_stamp TEXT NOT NULL, " +
                    "credential BLOB NOT NULL, " +
                    "credential_data_version TEXT, " +
                    "checksum BLOB, " +
                    "PRIMARY KEY (card_id,atc)" +
                    "); ");

            for (TransactionCredential transactionCredential : transactionCredentials) {

                String cardId = transactionCredential.cardId;
                String[] whereArgs = new String[]
                        {cardId};
                String dataVersion = null;
                // Looks up the version from card_profiles_lists, which the card profile step has
                // already filled; with no matching card, dataVersion stays null.
                Cursor cursorDataVersion = this.database.rawQuery("SELECT profile_data_version FROM card_profiles_lists WHERE card_id = ?", whereArgs);
                if (cursorDataVersion.moveToFirst()) {
                    dataVersion = cursorDataVersion.getString(cursorDataVersion.getColumnIndex("profile_data_version"));
                }
                cursorDataVersion.close();

                // For example, cardId "C1", credentialId "K9", status 1, atc 5, timestamp "t0" and
                // a missing version give "C1K915t0null" followed by the credential hex. The
                // missing version is hashed as the text "null", while column 7 is stored as SQL
                // NULL.
                byte[] checksum = this.computeMac(transactionCredential.cardId + transactionCredential.credentialId + transactionCredential.status + transactionCredential.atc + transactionCredential.timestamp + dataVersion + ByteArray.of(transactionCredential.credential).toHexString());

                String checksumV = "Upgrade TransactionCredential | Checksum : ";
                baseUpdate:
                {
                    new StringBuilder(checksumV).append(ByteArray.of(checksum).toHexString());
                }

                SQLiteStatement stmt = this.database.compileStatement("INSERT INTO transaction_credentials_list ( " +
                        "card_id , " +
                        "credential_id , " +
                        "credential_status , " +
                        "atc , " +
                        "time_stamp , " +
                        "credential , " +
                        "credential_data_version , " +
                        "checksum " +
                        ") " +
                        " VALUES (?,?,?,?,?,?,?,?);");

                stmt.bindString(1, transactionCredential.cardId);
                stmt.bindString(2, transactionCredential.credentialId);
                stmt.bindLong(3, transactionCredential.status);
                stmt.bindLong(4, transactionCredential.atc);
                stmt.bindString(5, transactionCredential.timestamp);
                stmt.bindBlob(6, transactionCredential.credential);
                // bindString does not accept null, so a missing version has to be bound explicitly
                // as NULL.
                if (dataVersion == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, dataVersion);
                }
                stmt.bindBlob(8, checksum);

                long status = stmt.executeInsert();
                stmt.clearBindings();
                if (status == -1) {
                    throw new LdeUncheckedException("Unable to update the database");
                }
            }


        }


    }

    /**
     * Upgrades the mobile keys table of the database
     */
    private void upgradeMobileKeys() throws GeneralSecurityException {
        // Adds the checksum column to the existing table instead of recreating it; SQLite rejects
        // this statement if the column already exists, so the step cannot run twice on the same
        // table.
        this.database.execSQL("ALTER TABLE mobile_keys ADD COLUMN checksum BLOB;");

        // Rows of these two key types are removed before reading, so they are neither re-encrypted
        // nor kept.
        this.database.execSQL("DELETE FROM mobile_keys WHERE mobile_key_type = 'keySetId'");
        this.database.execSQL("DELETE FROM mobile_keys WHERE mobile_key_type = 'confidentiality_key'");

        // If no rows remain after the deletes, the step ends with the new column added and nothing
        // to update.
        Cursor cursor = this.database.rawQuery("SELECT * FROM mobile_keys", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }


        List<MobileKey> mobileKeys = new ArrayList<>();
        do {
            MobileKey mobileKey = new MobileKey();

            String mobileKeyId = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
            String mobileKeyType = cursor.getString(cursor.getColumnIndex("mobile_key_type"));
            byte[] oldEncryptedData = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));

            String mobileKeyValueV = "mobileKeyValue encrypted old: ";
            encrypted:
            {
                new StringBuilder(mobileKeyValueV).append(ByteArray.of(oldEncryptedData).toHexString());
            }

            baseUpdate:
            {
                // DECRYPT FROM STORAGE - Decrypt data that has just been read
                final DstDekEncryptedData encryptedObjectData = new DstDekEncryptedData(oldEncryptedData);
                // The stored blob is decrypted and the plaintext re-encrypted without a MAC, as in
                // the other table steps.
                byte[] plainDataWithMAC = this.cryptoHelper.decryptFromStorage(encryptedObjectData);

                String mobileKeyValueOldV = "mobileKeyValue plain without MAC old: ";
                plain:
                {
                    new StringBuilder(mobileKeyValueOldV).append(ByteArray.of(plainDataWithMAC).toHexString());
                }

                // Encrypt now without MAC
                final DstDekEncryptedData encryptedObjectDataUpdate = this.cryptoHelper.encryptForStorageNoMac(plainDataWithMAC);


                mobileKey.keySetId = mobileKeyId;
                mobileKey.keyValue = encryptedObjectDataUpdate.getEncryptedData();
                mobileKey.keyType = mobileKeyType;

            }

            mobileKeys.add(mobileKey);

        } while (cursor.moveToNext());

        cursor.close();

        for (MobileKey mobileKey : mobileKeys) {
            // Rows are matched by key set id and mobile_key_type, so each row gets its own value.
            SQLiteStatement stmt = this.database.compileStatement("UPDATE mobile_keys SET " +
                    "mobile_key_value = ?, " +
                    "checksum = ? WHERE " +
                    "mobile_key_type = ? AND mobile_keyset_id = ? " +
                    " ;");


            // The key type is upper-cased only in the checksum text, while the WHERE clause binds
            // it unchanged so it still matches the stored value. For example, key set "S1" and
            // type "abc" hash "S1ABC" followed by the hex of the new value.
            byte[] checksum = this.computeMac(mobileKey.keySetId + mobileKey.keyType.toUpperCase() + ByteArray.of(mobileKey.keyValue).toHexString());

            baseUpdate:
            {
                String checksumV = "Upgrade MobileKeys | Checksum : ";
                {
                    new StringBuilder(checksumV).append(ByteArray.of(checksum).toHexString());
                }
            }

            stmt.bindBlob(1, mobileKey.keyValue);
            stmt.bindBlob(2, checksum);
            stmt.bindString(3, mobileKey.keyType);
            stmt.bindString(4, mobileKey.keySetId);

            // executeUpdateDelete returns the number of rows changed; 0 means no row matched this
            // type and key set id.
            long status = stmt.executeUpdateDelete();
            stmt.clearBindings();

            if (status == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }

    }

    /**
     * Upgrades the card profiles table of the database
     */
    private void upgradeCardProfiles() throws GeneralSecurityException {

        List<CardProfile> profiles = new ArrayList<>();

        Cursor cursor = this.database.rawQuery("SELECT * FROM card_profiles_list", null);
        // An empty profile table is replaced by the empty card_profiles_lists table and the step
        // ends.
        if (!cursor.moveToFirst()) {
            cursor.close();
            this.logger.infoLog("Update card profile table while empty");
            this.database.execSQL("DROP TABLE IF EXISTS card_profiles_list");
            // The new table is card_profiles_lists, with an s, a different name from the dropped
            // card_profiles_list.
            this.database.execSQL("CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ");
            return;
        }

        do {
            CardProfile cardProfile = new CardProfile();

            String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
            // card_state is read as a long, kept in CardProfile as decimal text and parsed back
            // when bound. For example, 3 becomes "3" and then 3 again, and the text form goes into
            // the checksum.
            long cardState = cursor.getLong(cursor.getColumnIndex("card_state"));
            // The old profile_version column is carried over as the new profile_data_version.
            String cardProfileVersion = cursor.getString(cursor.getColumnIndex("profile_version"));

            byte[] oldEncryptedData = cursor.getBlob(cursor.getColumnIndex("card_data"));

            byte[] plainDataWithMAC;

            // DECRYPT FROM STORAGE - Decrypt data that has just been read
            final DstDekEncryptedData encryptedObjectData = new DstDekEncryptedData(oldEncryptedData);
            plainDataWithMAC = this.cryptoHelper.decryptFromStorage(encryptedObjectData);

            String cardProfileOldV = "CardProfile without MAC old: ";
            profile:
            {

                new StringBuilder(cardProfileOldV).append(ByteArray.of(plainDataWithMAC).toHexString());

            }
            // Encrypt now without MAC
            final DstDekEncryptedData encryptedObjectDataUpdate = this.cryptoHelper.encryptForStorageNoMac(plainDataWithMAC);


            cardProfile.cardId = cardId;
            cardProfile.profileData = encryptedObjectDataUpdate.getEncryptedData();
            cardProfile.cardState = String.valueOf(cardState);
            cardProfile.profileDataVersion = cardProfileVersion;

            profiles.add(cardProfile);

        } while (cursor.moveToNext());

        cursor.close();
        this.logger.infoLog("Update card profile table");
        this.database.execSQL("DROP TABLE IF EXISTS card_profiles_list");
        // The new table is created only after every row has been read and re-encrypted, so the
        // list holds the only copy of the data between the DROP and the inserts.
        this.database.execSQL("CREATE TABLE card_profiles_lists (card_id TEXT PRIMARY KEY NOT NULL, card_state INTEGER NOT NULL, profile_data BLOB NOT NULL, profile_data_version TEXT NOT NULL, checksum BLOB); ");

        for (CardProfile cardProfile : profiles) {
            SQLiteStatement stmt = this.database.compileStatement("INSERT INTO card_profiles_lists ( " +
                    "card_id , " +
                    "profile_data , " +
                    "card_state , " +
                    "profile_data_version , " +
                    "checksum " +
                    ") " +
                    " VALUES (?,?,?,?,?);");

            // For example, cardId "C1", version "2" and state "3" give "C123" followed by the hex
            // of the re-encrypted profile data.
            byte[] checksum = this.computeMac(cardProfile.cardId + cardProfile.profileDataVersion + cardProfile.cardState + ByteArray.of(cardProfile.profileData).toHexString());

            baseUpdate:
            {
                String logChecksum = "Upgrade CardProfile | Checksum : ";
                checksum:
                {
                    new StringBuilder(logChecksum).append(ByteArray.of(checksum).toHexString());
                }

            }

            stmt.bindString(1, cardProfile.cardId);
            stmt.bindBlob(2, cardProfile.profileData);
            // Long.parseLong cannot fail here, because cardState was produced by String.valueOf on
            // a long.
            stmt.bindLong(3, Long.parseLong(cardProfile.cardState));
            stmt.bindString(4, cardProfile.profileDataVersion);
            stmt.bindBlob(5, checksum);


            long status = stmt.executeInsert();
            stmt.clearBindings();
            if (status == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    /**
     * Upgrades the wallet data table of the database
     */
    private void upgradeWalletDataContainer() throws GeneralSecurityException {

        List<WalletData2> walletData = new ArrayList<>();

        Cursor cursor;
        // Wallet data comes from the wallet_data column of the old card profile table, which still
        // exists because this step runs before upgradeCardProfiles drops it.
        cursor = this.database.rawQuery("SELECT * FROM card_profiles_list", null);
        // With no profile rows, only the empty wallet_data_container is created; no table is
        // dropped in this step.
        if (!cursor.moveToFirst()) {
            cursor.close();

            final String createWalletDataContainer = "CREATE TABLE wallet_data_container (" +
                    "card_id TEXT PRIMARY KEY NOT NULL, " +
                    "wallet_data_version TEXT NOT NULL, " +
                    "wallet_data BLOB NOT NULL, " +
                    "checksum BLOB); ";

            this.database.execSQL(createWalletDataContainer);
            return;
        }

        do {

            WalletData2 wallet = new WalletData2();

            // Extract values from the database
            wallet.cardId = cursor.getString(cursor.getColumnIndex("card_id"));
            // This blob goes straight to encryptForStorageNoMac with no decryptFromStorage call
            // first, so its stored bytes become the plaintext of the new encryption.
            byte[] oldEncryptedData = cursor.getBlob(cursor.getColumnIndex("wallet_data"));

            // Encrypt now without MAC
            final DstDekEncryptedData encryptedObjectDataUpdate = this.cryptoHelper.encryptForStorageNoMac(oldEncryptedData);

            wallet.walletData = encryptedObjectDataUpdate.getEncryptedData();

            walletData.add(wallet);

        } while (cursor.moveToNext());

        cursor.close();

        final String createWalletDataContainer = "CREATE TABLE wallet_data_container (" +
                "card_id TEXT PRIMARY KEY NOT NULL, " +
                "wallet_data_version TEXT NOT NULL, " +
                "wallet_data BLOB NOT NULL, " +
                "checksum BLOB); ";

        // No DROP comes before this CREATE, so wallet_data_container must not exist yet or SQLite
        // rejects the statement.
        this.database.execSQL(createWalletDataContainer);


        for (WalletData2 wallet : walletData) {

            SQLiteStatement stmt = this.database.compileStatement("INSERT INTO wallet_data_container ( " +
                    "wallet_data , " +
                    "wallet_data_version , " +
                    "checksum , " +
                    "card_id " +
                    ") " +
                    " VALUES (?,?,?,?);");

            // Set version
            String version = "1.0";

            // For example, cardId "C1" with version "1.0" gives "C11.0" followed by the hex of the
            // new wallet blob.
            byte[] checksum = this.computeMac(wallet.cardId + version + ByteArray.of(wallet.walletData).toHexString());

            String log = "Upgrade WalletData | Checksum : ";
            checksum:
            {
                new StringBuilder(log).append(ByteArray.of(checksum).toHexString());
            }

            stmt.bindBlob(1, wallet.walletData);
            stmt.bindString(2, version);
            stmt.bindBlob(3, checksum);
            // Parameter indexes follow the INSERT's column list, so card_id is bound last, at
            // index 4.
            stmt.bindString(4, wallet.cardId);


            long status = stmt.executeInsert();
            stmt.clearBindings();
            if (status == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }

    }

    /**
     * Upgrades the environment container table of the database
     */
    private void upgradeEnvironmentContainer() throws GeneralSecurityException {

        Cursor cursor = this.database.rawQuery("SELECT * FROM environment_container", null);
        // With an empty table, environment_container is recreated with only the remote_url BLOB
        // and checksum columns, and the step ends.
        if (!cursor.moveToFirst()) {
            cursor.close();
            this.logger.infoLog("Update environment table while empty");
            this.database.execSQL("DROP TABLE IF EXISTS environment_container");
            this.database.execSQL("CREATE TABLE environment_container (" +
                    "remote_url BLOB, " +
                    "checksum BLOB); ");
            return;
        }

        DstDekEncryptedData oldEncryptedData;
        do {
            String remoteUrl = cursor.getString(cursor.getColumnIndex("remote_url"));
            // The URL text is turned into bytes with the platform default charset and encrypted
            // directly; it was not encrypted before.
            byte[] data = remoteUrl.getBytes();

            // Each pass overwrites oldEncryptedData, so only the last row's result survives and
            // the new table receives exactly one row.
            oldEncryptedData = this.cryptoHelper.encryptForStorageNoMac(data);

        } while (cursor.moveToNext());

        cursor.close();

        this.logger.infoLog("Update environment container table");
        // The table keeps its name but is recreated with remote_url as a BLOB plus a checksum
        // column.
        this.database.execSQL("DROP TABLE IF EXISTS environment_container");
        this.database.execSQL("CREATE TABLE environment_container (" +
                "remote_url BLOB, " +
                "checksum BLOB); ");

        SQLiteStatement stmt = this.database.compileStatement("INSERT INTO environment_container ( " +
                "remote_url , " +
                "checksum " +
                ") " +
                " VALUES (?,?);");

        // The checksum covers only the hex text of the encrypted URL bytes, with no other fields
        // joined in.
        byte[] checksum = this.computeMac(ByteArray.of(oldEncryptedData.getEncryptedData()).toHexString());

        stmt.bindBlob(1, oldEncryptedData.getEncryptedData());
        stmt.bindBlob(2, checksum);

        long status = stmt.executeInsert();
        stmt.clearBindings();
        if (status == -1) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Hashes the default-charset bytes of the joined text with crypto.generateMac. A failure is
     * rewrapped in a new GeneralSecurityException with the first one as its cause, and upgrade
     * converts it to LdeUncheckedException.
     */
    private byte[] computeMac(final String data) throws GeneralSecurityException {

        try {
            return this.crypto.generateMac(data.getBytes());
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
