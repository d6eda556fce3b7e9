/*
 * Migrates an existing SQLite card database to the 2.0 schema in one call to upgrade, which runs
 * its steps in a fixed order. The first step reads the token unique reference table into
 * mCardIdMap, which maps each old digitized card id to its token unique reference. The credential,
 * transaction log and card profile steps then use that map to rewrite card ids. Credentials, logs,
 * profiles and mobile keys are each decrypted with the old database key where stored encrypted,
 * re-encrypted through the upgrade crypto or the key helper, and written back. upgrade must run
 * first, since it creates the key helper every other step uses.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.card.profile.v1.DigitizedCardProfileV1Json;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.upgrade.builder.DomainProfileBuilderEncrypted;
import com.sylatix.upgrade.builder.TransactionCredentailsBuilderEncrypted;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.models.CardMetadata;
import com.sylatix.upgrade.models.V110TransactionCredential;
import com.sylatix.upgrade.models.V110TransactionLog;
import com.sylatix.upgrade.models.V110TransactionLogData;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Holds state for one run: mCardIdMap is only ever added to, never cleared, so entries written by
 * one upgrade call stay visible to a later call on the same instance.
 */
public class DatabaseUpgradeForTwoZero implements DatabaseUpgrade {
    private final McbpLogger mLogger = McbpLoggerInstance.getInstance();
    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    /**
     * Null until upgrade builds it, because it needs the Context and crypto engine passed to that
     * call; every decrypt and storage encrypt below goes through it.
     */
    private DatabaseKeyHelper mDatabaseKeyHelper;
    /**
     * Key is the old digitized card id, value the token unique reference that replaces it. When
     * this map is empty, the credential, log and profile steps skip reading old rows: the first
     * two only recreate their tables empty, and the profile step only adds columns.
     */
    private HashMap<String, String> mCardIdMap;
    private DatabaseCrypto mCryptoEngine;
    /**
     * Written by encryptOneOneSeparateProfileToTwoZeroStructure for each profile and read right
     * after in the same loop pass, so each profile row stores the version of its own converted
     * profile.
     */
    private ProfileVersion mVersion;
    // card table
    static final String TABLE_SUK_LIST = "suk_list";
    static final String COL_SUK_INFO = "suk_info";
    static final String COL_SUK_ID = "suk_id";
    static final String COL_SUK_CL_UMD = "suk_cl_umd";
    static final String COL_SUK_CL_MD = "suk_cl_md";
    static final String COL_SUK_RP_UMD = "suk_rp_umd";
    static final String COL_SUK_RP_MD = "suk_rp_md";
    static final String COL_IDN = "idn";
    static final String COL_ATC = "atc";
    static final String COL_HASH = "hash";
    static final String COL_CARD_ID = "card_id"; // foreign ref with card profile table
    // Token Unique Reference table
    static final String TABLE_TOKEN_UNIQUE_REFERENCE_LIST = "token_unique_reference_list";
    static final String COL_TOKEN_UNIQUE_REFERENCE = "token_unique_reference";
    // card transaction log
    static final String TABLE_CARD_TRANSACTIONS_LIST = "card_transaction_list";
    static final String COL_TRANSACTION_LOG = "trans_log";
    static final String COL_TRANSACTION_TIMESTAMP = "time_stamp";
    static final String COL_TRANSACTION_ATC = "tx_atc";
    static final String COL_TRANSACTION_DATE = "tx_date";
    static final String COL_TRANSACTION_ID = "transaction_id";
    // card profile collection
    static final String TABLE_CARD_PROFILES_LIST = "card_profiles_list";
    static final String COL_WALLET_DATA = "wallet_data";
    // environment container table
    static final String TABLE_ENVIRONMENT_CONT = "environment_container";
    static final String CMS_MPA_ID = "cms_mpa_id";
    static final String CMS_PROVIDER_ID = "cms_provider_id";
    static final String COL_URL = "remote_url";
    static final String COL_MPA_FGP = "mpa_fgp";
    static final String COL_LIFE_CYCLE = "alcd";
    static final String COL_MNO = "mno";
    static final String COL_LATITUDE = "latitude";
    static final String COL_LONGITUDE = "longitude";
    static final String COL_WSP_NAME = "wsp_name";
    static final String COL_WALLET_PIN_STATE = "wallet_pin_state";
    // Transaction Credential Status Table
    static final String TABLE_TRANSACTION_CREDENTIAL_STATUS = "table_transaction_credential_status";
    /**
     * Blob column of the rebuilt transaction log table; the old log blob column is not carried
     * over by name.
     */
    static final String COL_TRANSACTION = "transaction_data";
    /**
     * COL_SUK and COL_SUK_STATUS exist only in the rebuilt suk_list schema, holding the
     * storage-encrypted serialized credential and its numeric status.
     */
    static final String COL_SUK = "suk";
    static final String COL_SUK_STATUS = "suk_status";
    // TABLE Mobile Keys
    static final String TABLE_MOBILE_KEYS = "mobile_keys";
    static final String COL_MOBILE_KEY_SET_ID = "mobile_keyset_id";
    static final String COL_MOBILE_KEY_VALUE = "mobile_key_value";
    static final String COL_MOBILE_KEY_TYPE = "mobile_key_type";
    /**
     * Despite the heading, COL_PROFILE_DATA and COL_PROFILE_VERSION are used on
     * card_profiles_list: the profile step reads and rewrites the first and fills the second.
     */
    static final String COL_PROFILE_DATA = "card_data";
    static final String COL_PROFILE_STATE = "card_state";
    static final String COL_CARD_PIN_STATE = "card_pin_state";
    static final String COL_PROFILE_VERSION = "profile_version";

    /**
     * One row of the old credential status table, kept in memory because that table is dropped
     * before suk_list is rebuilt. The status stays as text until getTransactionCredentialStatus
     * maps it.
     */
    private class OldTransactionCredentialStatusTableData {
        private String tokenUniqueReference;
        private int atc;
        private String transactionCredentialStatus;
        private String timeStamp;

        public OldTransactionCredentialStatusTableData(String tokenUniqueReference, int atc, String transactionCredentialStatus, String timeStamp){
            this.tokenUniqueReference = tokenUniqueReference;
            this.atc = atc;
            this.transactionCredentialStatus = transactionCredentialStatus;
            this.timeStamp = timeStamp;
        }

        public String getTokenUniqueReference() {
            return tokenUniqueReference;
        }

        public int getAtc() {
            return atc;
        }

        /**
         * Maps the stored status text to the numeric SingleUseKeyStatus value. Matching is exact
         * and case-sensitive, so any other text, for example "unused_active", maps to UNKNOWN; a
         * null text makes the String switch throw NullPointerException.
         */
        public int getTransactionCredentialStatus(){
            switch (transactionCredentialStatus){
                case "UNKNOWN": return SingleUseKeyStatus.Status.UNKNOWN.getValue();
                case "UNUSED_ACTIVE" : return SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue();
                case "USED_FOR_CONTACTLESS" : return SingleUseKeyStatus.Status.USED_FOR_CONTACTLESS.getValue();
                case "USED_FOR_DSRP" : return SingleUseKeyStatus.Status.USED_FOR_DSRP.getValue();
                case "UNUSED_DISCARDED" : return SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue();
                default: return SingleUseKeyStatus.Status.UNKNOWN.getValue();
            }
        }

        public String getTimeStamp() {
            return timeStamp;
        }
    }


    /**
     * Only keeps the upgrade helper and starts an empty card id map; the key helper is created
     * later in upgrade because it needs the Context and crypto engine.
     */
    public DatabaseUpgradeForTwoZero(DatabaseUpgradeHelper databaseUpgradeHelper) {
        this.mDatabaseUpgradeHelper = databaseUpgradeHelper;
        mCardIdMap = new HashMap<>();
    }

    @Override
    public void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto cryptoEngine) {
        mDatabaseKeyHelper = new DatabaseKeyHelper(context, mDatabaseUpgradeHelper, cryptoEngine);
        mCryptoEngine = cryptoEngine;
        // get the card token unique reference list and drop the cards token unique reference table
        dropTokenUniqueReferenceTable(db);
        // get the transaction credentials status list and delete the table
        List credentialsStatusDataList = getDataAndDropTransactionCredentialStatusTable(db);
        // modify transaction credentials table and export to the table the status list data
        modifyTransactionCredentialsTable(db, credentialsStatusDataList);
        // modify the transaction log table and set digitized card id = token unique reference
        modifyTransactionLogTable(db);
        // modify the card profiles table and set digitized card id = token unique reference
        modifyCardProfileTable(db);
        // modify the environment table to introduce the new column cms_provider_id
        modifyEnvironmentContainerTable(db);
        // modify the mobile keys table to re-encrypt the mobile keys values
        modifyMobileKeysTable(db);
    }

    /**
     * Builds mCardIdMap from every row of the token unique reference table, then drops that table.
     * For example a row with card id "C1" and reference "R1" yields C1 -> R1; a row with card id
     * "C1" and reference "C1" yields C1 -> a fresh random UUID.
     */
    private void dropTokenUniqueReferenceTable(SQLiteDatabase db){
        // get the unique reference {to the corresponding digitized card id} list.
        String getTokenUniqueReferenceAndCardIdListQuery = "SELECT "
                + COL_TOKEN_UNIQUE_REFERENCE + ", "
                + COL_CARD_ID
                + " FROM " + TABLE_TOKEN_UNIQUE_REFERENCE_LIST
                + ";";

        Cursor cursor = db.rawQuery(getTokenUniqueReferenceAndCardIdListQuery, null);

        // With no rows the map stays empty, and the table is still dropped, so the later steps
        // recreate their tables without migrating old rows.
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOKEN_UNIQUE_REFERENCE_LIST + ";");
            return;
        }

        do {
            String digitizedCardId = cursor.getString(cursor.getColumnIndex(COL_CARD_ID));
            String tokenUniqueReference = cursor.getString(cursor.getColumnIndex(COL_TOKEN_UNIQUE_REFERENCE));
            if(digitizedCardId.equals(tokenUniqueReference)) {
                // TUR needs to be unique as per database version 2.0, generate UUID for TUR
                tokenUniqueReference = UUID.randomUUID().toString();
            }
            // A repeated card id overwrites the earlier entry, so the last row read for that id
            // wins.
            mCardIdMap.put(digitizedCardId, tokenUniqueReference);
        } while (cursor.moveToNext());

        cursor.close();

        // drop the token unique reference table
        final String dropCardsTokenUniqueReferenceTable = "DROP TABLE IF EXISTS " + TABLE_TOKEN_UNIQUE_REFERENCE_LIST + ";";
        db.execSQL(dropCardsTokenUniqueReferenceTable);
    }

    /**
     * Reads every status row whether or not the card map is empty, then drops the table. The raw
     * List holds OldTransactionCredentialStatusTableData elements, and an empty table yields an
     * empty list.
     */
    private List getDataAndDropTransactionCredentialStatusTable(SQLiteDatabase db){
        // get the transaction credential status list.
        String getTransactionCredentialsQuery = "SELECT * from " + TABLE_TRANSACTION_CREDENTIAL_STATUS;
        Cursor cursor = db.rawQuery(getTransactionCredentialsQuery, null);

        List<OldTransactionCredentialStatusTableData> credentialStatusDataList = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                String tokenUniqueReference = cursor.getString(cursor.getColumnIndex(COL_TOKEN_UNIQUE_REFERENCE));
                String credentialStatus = cursor.getString(cursor.getColumnIndex("transaction_credential_status"));
                String timeStamp = cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_TIMESTAMP));
                // The ATC is read as an int here, while the suk_list step reads it from the
                // credential rows as a blob.
                int atc = cursor.getInt(cursor.getColumnIndex(COL_ATC));
                credentialStatusDataList.add(new OldTransactionCredentialStatusTableData(tokenUniqueReference, atc, credentialStatus, timeStamp));
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        //drop the transaction credentials table
        final String dropTransactionCredentialStatusTable = "DROP TABLE IF EXISTS " + TABLE_TRANSACTION_CREDENTIAL_STATUS + ";";
        // From here on the status rows exist only in the returned list.
        db.execSQL(dropTransactionCredentialStatusTable);

        return credentialStatusDataList;
    }

    /**
     * Reads all old credentials into memory, drops and recreates suk_list with the new schema,
     * then inserts the re-encrypted credentials followed by the carried-over status rows. Status
     * rows are written only when at least one old credential was read, so with an empty map or an
     * empty suk_list they are discarded.
     */
    private void modifyTransactionCredentialsTable(SQLiteDatabase db, List<OldTransactionCredentialStatusTableData> credentialsStatusDataList){
        List<V110TransactionCredential> transactionCredentials = new LinkedList<>();
        if(!mCardIdMap.isEmpty()) {
            // get all the txn credentials from old suk_list table and drop the old table
            final String getTransactionCredentialsQuery = "SELECT "
                    + COL_SUK_ID + ", "
                    + COL_SUK_INFO + ", "
                    + COL_SUK_CL_UMD + ", "
                    + COL_SUK_CL_MD + ", "
                    + COL_SUK_RP_UMD + ", "
                    + COL_SUK_RP_MD + ", "
                    + COL_IDN + ", "
                    + COL_ATC + ", "
                    + COL_HASH + ", "
                    + COL_CARD_ID
                    + " FROM " + TABLE_SUK_LIST
                    + ";";

            final Cursor cursor = db.rawQuery(getTransactionCredentialsQuery, null);
            // An empty suk_list is recreated with the same new schema as below and the method
            // returns early, before the status list is looked at.
            if (!cursor.moveToFirst()) {
                cursor.close();
                mLogger.d("Update SUK list table while empty");
                final String dropCardTransactionsTable = "DROP TABLE IF EXISTS " + TABLE_SUK_LIST + ";";
                db.execSQL(dropCardTransactionsTable);
                // The primary key is (card_id, atc), so one card can hold only one row per ATC.
                final String createSukListTable = "CREATE TABLE " + TABLE_SUK_LIST + " ("
                        + COL_CARD_ID + " TEXT NOT NULL, "
                        + COL_SUK_ID + " TEXT NOT NULL, "
                        + COL_SUK_STATUS + " INTEGER NOT NULL, "
                        + COL_ATC + " INTEGER, "
                        + COL_TRANSACTION_TIMESTAMP + " TEXT NOT NULL, "
                        + COL_SUK + " BLOB NOT NULL, "
                        + "PRIMARY KEY (" + COL_CARD_ID + "," + COL_ATC + ")"
                        + "); ";
                db.execSQL(createSukListTable);
                return;
            }

            do {
                try {
                    // The four session key columns are decrypted here; any failure aborts the
                    // whole upgrade with LdeUncheckedException.
                    V110TransactionCredential transactionCredential = getOldTransactionCredential(cursor);
                    transactionCredentials.add(transactionCredential);
                } catch (GeneralSecurityException | InvalidInput generalSecurityException) {
                    generalSecurityException.printStackTrace();
                    throw new LdeUncheckedException("Unable to update the database");
                }
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Safe to drop only because every old row has already been copied into
        // transactionCredentials.
        final String dropCardTransactionsTable = "DROP TABLE IF EXISTS " + TABLE_SUK_LIST + ";";
        db.execSQL(dropCardTransactionsTable);
        final String createSukListTable = "CREATE TABLE " + TABLE_SUK_LIST + " ("
                + COL_CARD_ID + " TEXT NOT NULL, "
                + COL_SUK_ID + " TEXT NOT NULL, "
                + COL_SUK_STATUS + " INTEGER NOT NULL, "
                + COL_ATC + " INTEGER, "
                + COL_TRANSACTION_TIMESTAMP + " TEXT NOT NULL, "
                + COL_SUK + " BLOB NOT NULL, "
                + "PRIMARY KEY (" + COL_CARD_ID + "," + COL_ATC + ")"
                + "); ";
        db.execSQL(createSukListTable);

        try {
            if(!transactionCredentials.isEmpty()) {
                // re-encrypt the old transaction credentials
                SingleUseKey[] singleUseKeys = TransactionCredentailsBuilderEncrypted.exchangeTransactionCredentialEncryption(
                        transactionCredentials, mDatabaseUpgradeHelper.getDatabaseUpgradeCrypto());

                for (SingleUseKey singleUseKey : singleUseKeys) {
                    int atc = singleUseKey.getAtc();
                    // The padding takes "0000" minus as many characters as the hex string has,
                    // which requires the ATC to fit in four hex digits (0 to 0xFFFF); a five-digit
                    // hex value makes substring throw.
                    String atcStringValue = Integer.toHexString(atc);
                    // left-pad the ATC to four hex digits
                    atcStringValue = "0000".substring(atcStringValue.length()) + atcStringValue;
                    // The new id is the token unique reference, four hex ATC digits and six zeros.
                    // For example reference "R1" and ATC 26: hex "1a", padded "001a", giving
                    // "R1001a000000". The map lookup uses singleUseKey.getId(), so that id must be
                    // an old card id present in mCardIdMap.
                    String sukNewString = mCardIdMap.get(singleUseKey.getId()) + atcStringValue + "000000";

                    // serialize the suk
                    byte[] transactionCredentialSerialized = mDatabaseUpgradeHelper.serializeTransactionCredential(sukNewString,
                            singleUseKey.getInfo(),
                            singleUseKey.getSukContactlessUmd(),
                            singleUseKey.getSukRemotePaymentUmd(),
                            singleUseKey.getSessionKeyContactlessMd(),
                            singleUseKey.getSessionKeyRemotePaymentMd(),
                            singleUseKey.getSessionKeyContactlessUmd(),
                            singleUseKey.getSessionKeyRemotePaymentUmd(),
                            singleUseKey.getIdn(),
                            atc,
                            singleUseKey.getHash());

                    // Every migrated live credential is stored as UNUSED_ACTIVE with the current
                    // time; non-active history comes only from the status list below.
                    int transactionCredentialStatus = SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue();
                    // current time
                    String timeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
                    long rowId = insertTransactionCredentialData(db, atc, sukNewString,
                            transactionCredentialSerialized,
                            mCardIdMap.get(singleUseKey.getId()),
                            transactionCredentialStatus, timeStamp);

                    // executeInsert returns -1 when the row is not inserted, and any such row ends
                    // the upgrade.
                    if (rowId == -1) {
                        throw new LdeUncheckedException("Unable to update the database");
                    }
                }

                // migrate the credential status table data
                for (OldTransactionCredentialStatusTableData credentialStatus : credentialsStatusDataList) {
                    // If the table has UNUSED_ACTIVE credential status, nothing to be done
                    if (credentialStatus.getTransactionCredentialStatus() != SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue()) {
                        // Each non-active status row becomes a suk_list row of its own under the
                        // same (card_id, atc) key space as the credentials inserted above.
                        int atc = credentialStatus.getAtc();
                        // The same 0 to 65535 ATC range applies here. The reference from the old
                        // status row is replaced by the UUID where dropTokenUniqueReferenceTable
                        // substituted one, and kept otherwise.
                        String tokenUniqueReference = mCardIdMap.containsKey(credentialStatus.getTokenUniqueReference())
                                ? mCardIdMap.get(credentialStatus.getTokenUniqueReference())
                                : credentialStatus.getTokenUniqueReference();
                        String atcStringValue = Integer.toHexString(atc);
                        // left-pad the ATC to four hex digits
                        atcStringValue = "0000".substring(atcStringValue.length()) + atcStringValue;
                        String sukNewString = tokenUniqueReference + atcStringValue + "000000";

                        // pass placeholder bytes as SUK, there is no MD or UMD associated with it
                        byte[] transactionCredentialSerialized = mDatabaseUpgradeHelper.serializeTransactionCredential(sukNewString,
                                new byte[]{0},
                                new byte[]{0},
                                new byte[]{0},
                                new byte[]{0},
                                new byte[]{0},
                                new byte[]{0},
                                new byte[]{0},
                                new byte[]{0},
                                atc,
                                new byte[]{0});
                        // Unlike the live credentials, these rows keep the status and timestamp
                        // read from the old table.
                        long rowId = insertTransactionCredentialData(db, atc, sukNewString,
                                transactionCredentialSerialized,
                                tokenUniqueReference,
                                credentialStatus.getTransactionCredentialStatus(),
                                credentialStatus.getTimeStamp());

                        if (rowId == -1) {
                            throw new LdeUncheckedException("Unable to update the database");
                        }
                    }
                }
            }
        } catch (GeneralSecurityException e){
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Encrypts the serialized credential for storage with MAC, binds the six columns in the order
     * of the INSERT column list and returns the new row id, or -1 when nothing is inserted.
     * Callers pass plaintext serialization; encryption happens only here. The statement is
     * compiled and closed on every call.
     */
    private long insertTransactionCredentialData(SQLiteDatabase db, int atc, String sukNewString, byte[] transactionCredentialSerialized, String cardId, int mCredentialsStatus, String mCurrentTime) {
        // insert into the new table
        final SQLiteStatement sqLiteStmt = db.compileStatement("INSERT INTO " + TABLE_SUK_LIST +
                " ( " + COL_CARD_ID + " , "
                + COL_SUK_ID + " , "
                + COL_SUK_STATUS + " , "
                + COL_ATC + " , "
                + COL_TRANSACTION_TIMESTAMP + " , "
                + COL_SUK + " ) "
                + " VALUES (?,?,?,?,?,?);");

        sqLiteStmt.bindString(1, cardId);
        sqLiteStmt.bindString(2, sukNewString);
        sqLiteStmt.bindLong(3, mCredentialsStatus);
        sqLiteStmt.bindLong(4, atc);
        sqLiteStmt.bindString(5, mCurrentTime);
        DstDekEncryptedData dstDekEncryptedData = mDatabaseKeyHelper.encryptDataForStorageWithMac(transactionCredentialSerialized);
        sqLiteStmt.bindBlob(6, dstDekEncryptedData.getEncryptedData());
        long rowId = sqLiteStmt.executeInsert();
        sqLiteStmt.clearBindings();
        sqLiteStmt.close();
        return rowId;
    }

    /**
     * Same pattern as the credential step: read all old log rows into memory when the map is
     * non-empty, drop and recreate the table, then insert each log reparsed, reserialized with the
     * token unique reference and storage-encrypted with MAC.
     */
    private void modifyTransactionLogTable(SQLiteDatabase db){
        List<V110TransactionLog> transactionLogs = new ArrayList<>();

        if(!mCardIdMap.isEmpty()) {
            // get the list of card id and transaction ids and the transaction logs and delete the table
            final String getTransactionLogsQuery = "SELECT "
                    + COL_CARD_ID + ", "
                    + COL_TRANSACTION_TIMESTAMP + ", "
                    + COL_TRANSACTION_ATC + ", "
                    + COL_TRANSACTION_DATE + ", "
                    + COL_TRANSACTION_ID + ", "
                    + COL_TRANSACTION_LOG
                    + " FROM " + TABLE_CARD_TRANSACTIONS_LIST
                    + ";";
            final Cursor cursor = db.rawQuery(getTransactionLogsQuery, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                mLogger.d("Update transaction log table while empty");
                String dropCardTransactionsTable = "DROP TABLE IF EXISTS " + TABLE_CARD_TRANSACTIONS_LIST + ";";
                db.execSQL(dropCardTransactionsTable);
                // The new schema keeps the timestamp as INTEGER, the transaction id as text and
                // the log as a blob, with an autoincrement row id; the old ATC and date columns
                // have no place in it.
                final String createCardTransactionsTable = "CREATE TABLE " + TABLE_CARD_TRANSACTIONS_LIST + " ("
                        + "trans_log_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_TRANSACTION_TIMESTAMP + " INTEGER NOT NULL, "
                        + COL_TRANSACTION_ID + " TEXT NOT NULL, "
                        + COL_CARD_ID + " TEXT NOT NULL, "
                        + COL_TRANSACTION + " BLOB NOT NULL );";
                db.execSQL(createCardTransactionsTable);

                return;
            }

            do {
                V110TransactionLog transactionLog = getOldTransactionLog(cursor);
                transactionLogs.add(transactionLog);
            } while (cursor.moveToNext());
            cursor.close();

        }

        final String dropCardTransactionsTable = "DROP TABLE IF EXISTS " + TABLE_CARD_TRANSACTIONS_LIST + ";";
        db.execSQL(dropCardTransactionsTable);
        final String createCardTransactionsTable = "CREATE TABLE " + TABLE_CARD_TRANSACTIONS_LIST + " ("
                + "trans_log_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TRANSACTION_TIMESTAMP + " INTEGER NOT NULL, "
                + COL_TRANSACTION_ID + " TEXT NOT NULL, "
                + COL_CARD_ID + " TEXT NOT NULL, "
                + COL_TRANSACTION + " BLOB NOT NULL );";
        db.execSQL(createCardTransactionsTable);

        if(!transactionLogs.isEmpty()) {
            for (V110TransactionLog transactionLog : transactionLogs) {
                // get the transaction log and parse the old V1.0 log data
                V110TransactionLogData oldTransactionLogData = parseTransactionData(transactionLog.getTransactionLog());
                // The stored timestamp text must be a decimal number; anything else throws
                // NumberFormatException and aborts the upgrade.
                long ts = Long.parseLong(transactionLog.getTransactionTimestamp());

                // get the currency code
                String currencyCodeHexString = ByteArray.of(oldTransactionLogData.getCurrencyCode()).toHexString().substring(1, 4);
                byte[] transactionLogSerialized = mDatabaseUpgradeHelper.serializeTransactionLog(mCardIdMap.get(transactionLog.getCardId()),
                        oldTransactionLogData.getUnpredictableNumber(),
                        ts,
                        Long.parseLong(DatabaseUtils.byteArrayToHexString(oldTransactionLogData.getAmount())),
                        Integer.parseInt(currencyCodeHexString),
                        oldTransactionLogData.getCryptogramFormat(),
                        transactionLog.getTransactionId());

                DstDekEncryptedData dstDekEncryptedData = mDatabaseKeyHelper.encryptDataForStorageWithMac(transactionLogSerialized);
                // insert into the database
                SQLiteStatement sqLiteStmt = db.compileStatement("INSERT INTO " + TABLE_CARD_TRANSACTIONS_LIST +
                        " ( " + COL_CARD_ID + " , "
                        + COL_TRANSACTION_ID + " , "
                        + COL_TRANSACTION + " , "
                        + COL_TRANSACTION_TIMESTAMP + " ) "
                        + " VALUES (?,?,?,?);");

                sqLiteStmt.bindString(1, mCardIdMap.get(transactionLog.getCardId()));
                // The transaction id blob is stored as hex text, while the serialized log above
                // receives the raw bytes.
                sqLiteStmt.bindString(2, DatabaseUtils.byteArrayToHexString(transactionLog.getTransactionId()));
                sqLiteStmt.bindBlob(3, dstDekEncryptedData.getEncryptedData());
                sqLiteStmt.bindString(4, transactionLog.getTransactionTimestamp());

                long rowId = sqLiteStmt.executeInsert();
                sqLiteStmt.clearBindings();
                sqLiteStmt.close();

                // A row that is not inserted aborts the upgrade; rows inserted before it stay,
                // since this method opens no transaction.
                if (rowId == -1) {
                    throw new LdeUncheckedException("Unable to update the database");
                }
            }
        }
    }

    /**
     * Adds the wallet_data and profile_version columns on every run, even when there are no cards,
     * then rewrites each profile row when the card map is non-empty.
     */
    private void modifyCardProfileTable(SQLiteDatabase db){
        // alter the table and add new column wallet_data and profile_version
        String ALTER_TABLE_ADD_WALLET_DATA = "ALTER TABLE "
                + TABLE_CARD_PROFILES_LIST
                + " ADD COLUMN " + COL_WALLET_DATA + " BLOB NULL"
                + ";";

        String ALTER_TABLE_ADD_PROFILE_VERSION = "ALTER TABLE "
                + TABLE_CARD_PROFILES_LIST
                + " ADD COLUMN " + COL_PROFILE_VERSION + " TEXT NULL"
                + ";";

        db.execSQL(ALTER_TABLE_ADD_WALLET_DATA);
        db.execSQL(ALTER_TABLE_ADD_PROFILE_VERSION);

        if(!mCardIdMap.isEmpty()) {
            // get all the card profiles and update them with token unique reference values and encrypted cards
            final String getCardProfilesQuery = "SELECT "
                    + COL_CARD_ID + " , "
                    + COL_PROFILE_DATA
                    + " FROM " + TABLE_CARD_PROFILES_LIST;
            Cursor cursor = db.rawQuery(getCardProfilesQuery, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            // The cursor is already on its first row; updateCardProfileData loops over the rest
            // and closes it.
            updateCardProfileData(db, cursor);
        }
    }

    /**
     * Rebuilds the environment table so the new cms_provider_id column sits second: rows are
     * copied to a temporary table, the table is dropped and recreated, and rows are copied back.
     * The statements between BEGIN and COMMIT run as one SQLite transaction.
     */
    private void modifyEnvironmentContainerTable(SQLiteDatabase db){
        // create backup table to back-up the environment data
        db.execSQL("BEGIN TRANSACTION;");
        String CREATE_BACKUP_TABLE = "CREATE TEMPORARY TABLE environment_container_backup("
                + CMS_MPA_ID + ", "
                + COL_URL + ", "
                + COL_MPA_FGP + ", "
                + COL_LIFE_CYCLE + ", "
                + COL_MNO + ", "
                + COL_LATITUDE + ", "
                + COL_LONGITUDE + ", "
                + COL_WSP_NAME + ", "
                + COL_WALLET_PIN_STATE + ");";
        db.execSQL(CREATE_BACKUP_TABLE);

        String INSERT_DATA_TO_BACKUP_TABLE = "INSERT INTO environment_container_backup SELECT " + CMS_MPA_ID + ", "
                + COL_URL + ", "
                + COL_MPA_FGP + ", "
                + COL_LIFE_CYCLE + ", "
                + COL_MNO + ", "
                + COL_LATITUDE + ", "
                + COL_LONGITUDE + ", "
                + COL_WSP_NAME + ", "
                + COL_WALLET_PIN_STATE
                + " FROM " + TABLE_ENVIRONMENT_CONT + ";" ;
        db.execSQL(INSERT_DATA_TO_BACKUP_TABLE);

        // drop main environment container table
        String DROP_MAIN_TABLE = "DROP TABLE " + TABLE_ENVIRONMENT_CONT + ";";
        db.execSQL(DROP_MAIN_TABLE);

        // create main environment container table with new columns
        String CREATE_ENVIRONMENT_CONTAINER_TABLE = "CREATE TABLE " + TABLE_ENVIRONMENT_CONT + " ("
                + CMS_MPA_ID + " TEXT, "
                + CMS_PROVIDER_ID + " TEXT, "
                + COL_URL + " TEXT, "
                + COL_MPA_FGP + " BLOB, "
                + COL_LIFE_CYCLE + " TEXT, "
                + COL_MNO + " TEXT , "
                + COL_LATITUDE + " DOUBLE , "
                + COL_LONGITUDE + " DOUBLE , "
                + COL_WSP_NAME + " TEXT , "
                + COL_WALLET_PIN_STATE + " INTEGER); ";
        db.execSQL(CREATE_ENVIRONMENT_CONTAINER_TABLE);

        // insert to the main environment container table, the new cms_provider_id column is left empty
        String UPDATE_MAIN_TABLE = "INSERT INTO " + TABLE_ENVIRONMENT_CONT +
                " SELECT "
                + CMS_MPA_ID + ", "
                + "null, "
                + COL_URL + ", "
                + COL_MPA_FGP + ", "
                + COL_LIFE_CYCLE + ", "
                + COL_MNO + ", "
                + COL_LATITUDE + ", "
                + COL_LONGITUDE + ", "
                + COL_WSP_NAME + ", "
                + COL_WALLET_PIN_STATE
                + " FROM environment_container_backup;";
        // INSERT ... SELECT matches columns by position, so this select list must follow the new
        // table's column order, with null in the cms_provider_id slot.
        db.execSQL(UPDATE_MAIN_TABLE);

        // drop the backup table
        db.execSQL("DROP TABLE environment_container_backup;");
        db.execSQL("COMMIT;");
    }

    /**
     * Re-encrypts every mobile key: decrypt with the old database key, encrypt with the remote
     * KEK, then encrypt for storage with MAC, and update the row, renaming the type. Afterwards
     * the table is rebuilt with a primary key on (key set id, type). An empty table returns early
     * and keeps its old schema.
     */
    private void modifyMobileKeysTable(SQLiteDatabase db){
        //get all mobile key values and mobile key types
        final String GET_MOBILE_KEYS_QUERY =  "SELECT "
                + COL_MOBILE_KEY_SET_ID + ", "
                + COL_MOBILE_KEY_TYPE + ", "
                +COL_MOBILE_KEY_VALUE
                +" FROM "
                + TABLE_MOBILE_KEYS;
        Cursor cursor = db.rawQuery(GET_MOBILE_KEYS_QUERY,null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        do {
            String keySetId = cursor.getString(cursor.getColumnIndex(COL_MOBILE_KEY_SET_ID));
            String keyType = cursor.getString(cursor.getColumnIndex(COL_MOBILE_KEY_TYPE));
            // Re-encrypt the database data
            byte[] keyValueBytesArray = cursor.getBlob(cursor.getColumnIndex(COL_MOBILE_KEY_VALUE));

            mLogger.d("Encrypted Key value from older DB : "+ByteArray.of(keyValueBytesArray));
            // Decrypt database encrypted key value
            try {
                // Any decryption or encryption failure aborts the upgrade; rows already updated in
                // earlier passes keep their new values.
                byte[] keyValueBytesArrayDecrypted = mDatabaseKeyHelper.decryptAes(keyValueBytesArray, mDatabaseKeyHelper.getDatabaseKey());
                // Encrypt the mobile key value with remote manager Kek
                RMKekEncryptedData rmKekEncryptedMobileKeyValue = mDatabaseUpgradeHelper.getDatabaseUpgradeCrypto()
                        .encryptDataUsingRemoteKekKey(keyValueBytesArrayDecrypted);
                mLogger.d("Key Type: "+keyType);
                mLogger.d("Mobile Key with RM Kek Encrypted: "+ByteArray.of(rmKekEncryptedMobileKeyValue.getEncryptedData()));
                // Encrypt the RM Kek encrypted mobile key for storage with mac
                DstDekEncryptedData dstDekEncryptedKeys = mDatabaseKeyHelper
                        .encryptDataForStorageWithMac(rmKekEncryptedMobileKeyValue.getEncryptedData());
                mLogger.d("Mobile Key with database mac encrypt: "+ByteArray.of(dstDekEncryptedKeys.getEncryptedData()));
                // store the data in database again
                updateKeysValues(db,dstDekEncryptedKeys.getEncryptedData(), keyType, keySetId);

            } catch (GeneralSecurityException | InvalidInput e) {
                e.printStackTrace();
                throw new LdeUncheckedException("Unable to update the database");
            }

        } while (cursor.moveToNext());
        cursor.close();

        // alter table to add primary key
        db.execSQL("BEGIN TRANSACTION;");
        String CREATE_BACKUP_TABLE = "CREATE TEMPORARY TABLE mobile_keys_backup("
                + COL_MOBILE_KEY_SET_ID + ", "
                + COL_MOBILE_KEY_TYPE + ", "
                + COL_MOBILE_KEY_VALUE + ");";
        db.execSQL(CREATE_BACKUP_TABLE);

        String INSERT_DATA_TO_BACKUP_TABLE = "INSERT INTO mobile_keys_backup SELECT "
                + COL_MOBILE_KEY_SET_ID + ", "
                + COL_MOBILE_KEY_TYPE + ", "
                + COL_MOBILE_KEY_VALUE
                + " FROM " + TABLE_MOBILE_KEYS + ";" ;
        db.execSQL(INSERT_DATA_TO_BACKUP_TABLE);

        // drop main mobile keys table
        String DROP_MAIN_TABLE = "DROP TABLE " + TABLE_MOBILE_KEYS + ";";
        db.execSQL(DROP_MAIN_TABLE);

        // create main mobile keys table with the primary key
        String CREATE_MOBILE_KEYS_TABLE = "CREATE TABLE " + TABLE_MOBILE_KEYS + " ("
                + COL_MOBILE_KEY_SET_ID + " TEXT, "
                + COL_MOBILE_KEY_TYPE + " TEXT NOT NULL, "
                + COL_MOBILE_KEY_VALUE + " BLOB NOT NULL, "
                + "PRIMARY KEY (" + COL_MOBILE_KEY_SET_ID + "," + COL_MOBILE_KEY_TYPE + ")"
                + "); ";
        db.execSQL(CREATE_MOBILE_KEYS_TABLE);

        // insert to the main mobile keys table
        String UPDATE_MAIN_TABLE = "INSERT INTO " + TABLE_MOBILE_KEYS +
                " SELECT "
                + COL_MOBILE_KEY_SET_ID + ", "
                + COL_MOBILE_KEY_TYPE + ", "
                + COL_MOBILE_KEY_VALUE
                + " FROM mobile_keys_backup;";
        db.execSQL(UPDATE_MAIN_TABLE);

        // drop the backup table
        db.execSQL("DROP TABLE mobile_keys_backup;");
        db.execSQL("COMMIT;");
    }


    /**
     * Decrypts the four session key columns with the old database key. Info, IDN, ATC and hash are
     * passed through as stored. A decryption failure throws, and the caller ends the upgrade.
     */
    private V110TransactionCredential getOldTransactionCredential(Cursor cursor) throws InvalidInput, GeneralSecurityException {
        return new V110TransactionCredential(cursor.getString(cursor.getColumnIndex(COL_SUK_ID)),
                cursor.getBlob(cursor.getColumnIndex(COL_SUK_INFO)),
                mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_SUK_CL_UMD)), mDatabaseKeyHelper.getDatabaseKey()),
                mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_SUK_CL_MD)), mDatabaseKeyHelper.getDatabaseKey()),
                mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_SUK_RP_UMD)), mDatabaseKeyHelper.getDatabaseKey()),
                mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_SUK_RP_MD)), mDatabaseKeyHelper.getDatabaseKey()),
                cursor.getBlob(cursor.getColumnIndex(COL_IDN)),
                cursor.getBlob(cursor.getColumnIndex(COL_ATC)),
                cursor.getBlob(cursor.getColumnIndex(COL_HASH)),
                cursor.getString(cursor.getColumnIndex(COL_CARD_ID)));
    }

    /**
     * Reads one old log row as it is stored; the ATC and date fields are carried in the object but
     * the new table and serialized log do not use them.
     */
    private V110TransactionLog getOldTransactionLog(Cursor cursor){
        return new V110TransactionLog(
                cursor.getString(cursor.getColumnIndex(COL_CARD_ID)),
                cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_TIMESTAMP)),
                cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_ATC)),
                cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DATE)),
                cursor.getBlob(cursor.getColumnIndex(COL_TRANSACTION_ID)),
                cursor.getBlob(cursor.getColumnIndex(COL_TRANSACTION_LOG)));
    }

    /**
     * Splits the old fixed-layout log: bytes 0 to 16 card id, 17 to 20 unpredictable number, 21
     * cryptogram format, 22 and 23 flags, 24 to 29 amount, 30 to 32 currency code. A flag is true
     * only when its byte is exactly 1.
     */
    private V110TransactionLogData parseTransactionData(byte[] transactionData) {
        byte[] cardId = Arrays.copyOfRange(transactionData, 0, 17);
        byte[] un = Arrays.copyOfRange(transactionData, 17, 21);
        byte cryptogramFormat = transactionData[21];
        byte isJailBroken = transactionData[22];
        byte isRecentAttackDetected = transactionData[23];
        byte[] amount = Arrays.copyOfRange(transactionData, 24, 30);
        byte[] currencyCode = Arrays.copyOfRange(transactionData, 30, 33);

        return new V110TransactionLogData(DatabaseUtils.byteArrayToHexString(cardId),
                un,
                amount,
                currencyCode,
                cryptogramFormat,
                isJailBroken == 1,
                isRecentAttackDetected == 1);
    }

    /**
     * For each profile row: rename its card id to the token unique reference, decrypt the profile,
     * convert it to the 2.0 structure, encrypt it for storage with MAC and write it back with
     * wallet data and version. The rename must come first because the final UPDATE matches on the
     * new id.
     */
    private void updateCardProfileData(SQLiteDatabase db, Cursor cursor){
        do {
            String digitizedCardId;
            try {
                digitizedCardId = exchangeDigitizeCardIdWithTokenUniqueReference(db, cursor);
                byte[] encryptedProfile = cursor.getBlob(cursor.getColumnIndex(COL_PROFILE_DATA));
                byte[] decryptedProfile = mDatabaseKeyHelper.decryptAes(encryptedProfile, mDatabaseKeyHelper.getDatabaseKey());
                // Encrypt 2.0 profile with ICC KEK, decrypted profile 1.1 to new profile 2.0 format and then
                // database encrypted with mac data to be stored in database
                byte[] newEncryptedProfileTemp = encryptOneOneSeparateProfileToTwoZeroStructure(decryptedProfile);
                DstDekEncryptedData dstDekEncryptedData = mDatabaseKeyHelper.encryptDataForStorageWithMac(newEncryptedProfileTemp);

                ByteArray test = ByteArray.of(dstDekEncryptedData.getEncryptedData());
                mLogger.d("encryptedCardProfile with Mac Hex: "+test.toHexString());
                // Wallet data is built from the cursor position, so cards get 0, 1, 2 and so on in
                // query order.
                CardMetadata cardMetadata = new CardMetadata(cursor.getPosition());
                String cardMetadataJsonString = cardMetadata.getJsonString();
                mLogger.d("walletData: "+ cardMetadataJsonString);
                mLogger.d("Storing Card Profile Version: "+mVersion.toString());
                // update the profile data
                SQLiteStatement sqLiteStmt =db.compileStatement("UPDATE " + TABLE_CARD_PROFILES_LIST
                        + " SET "
                        + COL_PROFILE_DATA + " = ? , "
                        + COL_WALLET_DATA + " = ?  , "
                        + COL_PROFILE_VERSION + " = ? "
                        + "WHERE  " + COL_CARD_ID + " = ? ;");
                sqLiteStmt.bindBlob(1, dstDekEncryptedData.getEncryptedData());
                // The metadata JSON is stored as a blob of its bytes in the platform default
                // charset.
                sqLiteStmt.bindBlob(2, cardMetadataJsonString.getBytes());
                sqLiteStmt.bindString(3, mVersion.toString());
                sqLiteStmt.bindString(4, digitizedCardId);
                sqLiteStmt.executeUpdateDelete();
                sqLiteStmt.clearBindings();
                sqLiteStmt.close();
            } catch (GeneralSecurityException | InvalidInput generalSecurityException) {
                generalSecurityException.printStackTrace();
                throw new LdeUncheckedException("Unable to update the database");
            }
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Renames the type to its new uppercase form and stores the new value. The WHERE clause
     * matches the row of this key set whose type equals the untrimmed old text.
     */
    private void updateKeysValues(SQLiteDatabase db, byte[] keyValue, String keyType, String keySetId){
        // Renames the three known key types to their new names and stores the new value. The
        // statement is compiled once per call; only one branch runs, then it is closed. A type
        // matching none of the three leaves its row, and its old value, unchanged.
        SQLiteStatement sqLiteStmt = db.compileStatement("UPDATE " + TABLE_MOBILE_KEYS
                + " SET "
                + COL_MOBILE_KEY_TYPE + " = ? , "
                + COL_MOBILE_KEY_VALUE + " = ?  "
                + "WHERE  " + COL_MOBILE_KEY_TYPE + " = ? AND " + COL_MOBILE_KEY_SET_ID + " = ? ;");
        sqLiteStmt.bindString(4, keySetId);

        mLogger.d("keyType updateKeysValues: "+keyType);
        mLogger.d("keyValue updateKeysValues: "+ByteArray.of(keyValue).toHexString());
        mLogger.d("keyValue length: "+keyValue.length);
        if(keyType.trim().equalsIgnoreCase("transport_key")){
            // update
            sqLiteStmt.bindString(1, "TRANSPORT_KEY");
            sqLiteStmt.bindBlob(2, keyValue);
            sqLiteStmt.bindString(3, keyType);
            sqLiteStmt.executeUpdateDelete();
            sqLiteStmt.clearBindings();
        }else if(keyType.trim().equalsIgnoreCase("mac_key")){
            sqLiteStmt.bindString(1, "MAC_KEY");
            sqLiteStmt.bindBlob(2, keyValue);
            sqLiteStmt.bindString(3, keyType);
            sqLiteStmt.executeUpdateDelete();
            sqLiteStmt.clearBindings();
        }else if(keyType.trim().equalsIgnoreCase("dataencryption_key")){
            sqLiteStmt.bindString(1, "DEK_KEY");
            sqLiteStmt.bindBlob(2, keyValue);
            sqLiteStmt.bindString(3, keyType);
            sqLiteStmt.executeUpdateDelete();
            sqLiteStmt.clearBindings();
        }
        sqLiteStmt.close();
    }

    /**
     * Sets card_id to the token unique reference from mCardIdMap on every profile row holding the
     * old id and returns the new id for the caller's later UPDATE.
     */
    private String exchangeDigitizeCardIdWithTokenUniqueReference(SQLiteDatabase db, Cursor cursor) {
        String digitizedCardId = cursor.getString(cursor.getColumnIndex(COL_CARD_ID));
        String tokenUniqueReference = mCardIdMap.get(digitizedCardId);
        // update the profile data
        String query = "UPDATE " + TABLE_CARD_PROFILES_LIST
                + " SET "
                + COL_CARD_ID + " = ? "
                + "WHERE " + COL_CARD_ID + " = ?;";

        db.execSQL(query, new Object[]{tokenUniqueReference, digitizedCardId});
        return tokenUniqueReference;
    }

    /**
     * Parses the decrypted 1.1 profile, builds the 2.0 card through the upgrade crypto and
     * serializes it to JSON bytes. As a side effect it sets mVersion, which updateCardProfileData
     * reads right after this call.
     */
    private byte[] encryptOneOneSeparateProfileToTwoZeroStructure(byte[] decryptedProfile){
        SdkCoreDigitizedCardProfileImpl old = SdkCoreDigitizedCardProfileImpl.build(decryptedProfile);
        DigitizedCard digitizedCardProfile = DomainProfileBuilderEncrypted.build(old,
                                                        mDatabaseUpgradeHelper.getDatabaseUpgradeCrypto());
        mVersion = digitizedCardProfile.getVersion();
        DigitizedCardJson digitizedCardJson = new DigitizedCardJson();
        byte[] digitizedCardJsonSerializedBytes = digitizedCardJson.getContent(digitizedCardProfile);
        return digitizedCardJsonSerializedBytes;
    }

    /**
     * Every call returns "1.0": the switch has only a default branch and the argument is not read.
     */
    private String getCardProfileVersion(DigitizedCardProfileV1Json cardProfileJson){
        String profileVersion = "";
        switch (profileVersion) {
            default:
                return "1.0";
        }
    }
}
