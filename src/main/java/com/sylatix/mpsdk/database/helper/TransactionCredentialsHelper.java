/*
 * Stores, reads, updates, deletes and re-encrypts rows of the transaction_credentials_list table.
 * Each row holds a card ID, credential ID, status, ATC, timestamp, data version, an encrypted
 * credential blob and a checksum. Every write builds the checksum from one concatenated string of
 * card ID, credential ID, status, ATC, timestamp, version and the hex text of the stored blob. The
 * tamper check rebuilds that same string from each row and passes it with the stored checksum to
 * verifyAndReportDataTamper. Public methods hold the instance monitor, and most also hold a static
 * lock, which excludes callers that use other helper instances. The two rollover methods rewrite
 * blobs and checksums inside one SQLite transaction each.
 */
package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.exception.DuplicateTransactionCredential;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.models.TransactionCredentialTableData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handling all transaction credential related database queries. The methods are synchronized on
 * the helper instance and additionally on a shared lock object, so that concurrent callers do not
 * access the database at the same time.
 */
public class TransactionCredentialsHelper extends BaseDataHelper {

    /**
     * Static, so one lock is shared by every TransactionCredentialsHelper instance. The
     * synchronized methods only exclude callers of the same instance, while this lock also
     * serialises callers holding different instances. getTransactionCredentialForCardIdInternal
     * takes it itself. When it is reached from wipeOldAndSaveNewTransactionCredentialsForCardId,
     * the lock is already held, and because Java monitors are reentrant it does not block.
     */
    private static final Object sTransactionCredentialsHelperLock = new Object();

    /**
     * mDatabaseHelper, mLogUtils and mDatabaseCrypto are used throughout but not declared here;
     * they come from BaseDataHelper, which receives this context.
     */
    public TransactionCredentialsHelper(DatabaseContext databaseContext) {
        super(databaseContext);
    }

    /**
     * Updates the status and the timestamp of the Transaction Credential with the given ATC and
     * recalculates its checksum. The credential itself is not changed.
     * @param cardId String CardId.
     * @param atc int ATC of the credential.
     * @param status int Status to be saved.
     * @param timestamp String timestamp to be saved.
     */
    public synchronized void updateTransactionCredentialStatusForCardId(
            final String cardId, final int atc, final int status, final String timestamp) {
        // The shared lock is held across both the read of the row and the UPDATE. No other method
        // taking this lock can then change the row in between, which would make the recomputed
        // checksum disagree with the stored columns.
        synchronized (sTransactionCredentialsHelperLock) {

            // The status is part of the checksum, so the checksum has to be recalculated
            TransactionCredentialTableData transactionCredentialTableData = getTransactionCredentialTableData(cardId,atc);
            // The row is looked up by card ID and ATC, but the checksum also needs the credential
            // ID, version and stored blob. Those three are taken from the row just read; only
            // status and timestamp come from the arguments.
            final String credentialId = transactionCredentialTableData.getTransactionCredentialId();
            final String statusString = String.valueOf(status);
            final String credentialVersion = transactionCredentialTableData.getCredentialVersion();
            // The stored blob is already in encrypted form, so its hex text matches what the
            // tamper check rebuilds from the same column. Example: for card "C1", credential "K7",
            // status 2, ATC 15, timestamp "T" and version "V", the string starts "C1K7215TV" and
            // ends with the blob's hex text.
            final String protectedData = ByteArray.of(transactionCredentialTableData.getSerializedTransactionCredential()).toHexString();
            String unprotectedDataString = cardId + credentialId + statusString +
                    String.valueOf(atc) + timestamp + credentialVersion + protectedData;
            mLogUtils.debugLog("update credential status | unprotectedData : "  + unprotectedDataString );
            // The field order must match the strings built in
            // verifyAndReportTransactionCredentialTableTamperState and
            // saveTransactionCredentialForCardId, because the stored checksum is later checked
            // against that rebuilt string.
            byte[] checksum = calculateChecksum(unprotectedDataString);

            SQLiteDatabase sqLiteDb = mDatabaseHelper.getWritableDatabase();
            // The WHERE clause matches on card ID and ATC, the same key used for the lookup, so
            // the row updated is the one whose values went into the checksum. The credential,
            // credential ID and version columns are left as they are.
            String updateCredentialStatus = "UPDATE transaction_credentials_list SET " +
                    "credential_status = ? , checksum = ?  , time_stamp = ?  WHERE  " +
                    "card_id = ? AND atc = ? ";

            SQLiteStatement sqLiteStatement = sqLiteDb.compileStatement(updateCredentialStatus);
            sqLiteStatement.bindLong(1, status);
            sqLiteStatement.bindBlob(2, checksum);
            sqLiteStatement.bindString(3,timestamp);
            sqLiteStatement.bindString(4, cardId);
            sqLiteStatement.bindLong(5, atc);
            // The affected row count is not checked, so an ATC with no row updates nothing and
            // raises no error.
            sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.clearBindings();
            sqLiteStatement.close();
        }
    }
    /**
     * Reads one row by card ID and ATC and returns a TransactionCredentialTableData whose fields
     * are never set when no row matches. It takes no lock of its own; its only caller already
     * holds both the instance monitor and the shared lock.
     */
    private TransactionCredentialTableData getTransactionCredentialTableData(final String cardId, final int atc) {

        // The tamper check is triggered before the row is read.
        verifyDataTamperAsync();
        // The ATC is passed as text because rawQuery takes its selection arguments only as
        // strings.
        final String[] selectionArgs = {cardId, String.valueOf(atc)};
        final SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
        final String getTransactionCredentialTableQuery = "SELECT * FROM transaction_credentials_list"
                + " WHERE " +
                "card_id = ? AND " +
                "atc = ? ";

        final Cursor cursor = sqLiteDatabase.rawQuery(getTransactionCredentialTableQuery, selectionArgs);

        return getTransactionCredentialTableData(cursor);
    }
    /**
     * Copies the first row of the cursor into a new TransactionCredentialTableData and closes the
     * cursor. Any extra rows are ignored, and an empty cursor yields an object with no fields set.
     * The checksum column is not read here; the tamper check reads it through
     * getTransactionCredentialTableDataList.
     */
    private TransactionCredentialTableData getTransactionCredentialTableData(final Cursor cursor) {
        TransactionCredentialTableData transactionCredentialTableData = new
                TransactionCredentialTableData();

        if (cursor.moveToFirst()) {
            transactionCredentialTableData.setCardId(cursor.getString(
                    cursor.getColumnIndex("card_id")));
            // The column is read as a long and narrowed to int, so only values in the int range
            // come back unchanged.
            transactionCredentialTableData.setAtc((int) cursor.getLong(
                    cursor.getColumnIndex("atc")));
            transactionCredentialTableData.setSerializedTransactionCredential(cursor.getBlob(
                    cursor.getColumnIndex("credential")));
            transactionCredentialTableData.setTimeStamp(cursor.getString(
                    cursor.getColumnIndex("time_stamp")));
            transactionCredentialTableData.setTransactionCredentialId(cursor.getString(
                    cursor.getColumnIndex("credential_id")));
            transactionCredentialTableData.setTransactionCredentialStatus((int) cursor.getLong(
                    cursor.getColumnIndex("credential_status")));
            transactionCredentialTableData.setCredentialVersion(cursor.getString(
                    cursor.getColumnIndex("credential_data_version")));

        }
        // Closing here, after the if, releases the cursor whether or not a row was found.
        cursor.close();
        return transactionCredentialTableData;
    }
    /**
     * Rebuilds the checksum input for every row and hands it, with the stored checksum, to
     * verifyAndReportDataTamper. It stops at the first row reported as tampered, and an empty
     * table counts as not tampered. processTamperDetection calls it and acts on its result.
     */
    private synchronized TamperState verifyAndReportTransactionCredentialTableTamperState() {

        mLogUtils.beginLog(" verifyAndReportTransactionCredentialTableTamperState " );
        List<TransactionCredentialTableData> transactionCredentialTableData = getTransactionCredentialTableDataList();
        mLogUtils.debugLog(" verifyAndReportTransactionCredentialTableTamperState after transactionCredentialTableData " );
        if (transactionCredentialTableData == null) {
            return TamperState.NO_TAMPER_DETECTED;
        }

        boolean tampered = false;
        final int transactionCredentialTableDataCount = transactionCredentialTableData.size();

        if(transactionCredentialTableDataCount <= 0 ) {
            mLogUtils.debugLog("Transaction credentials table is empty");
            return TamperState.NO_TAMPER_DETECTED;
        }

        mLogUtils.debugLog(" in verifyAndReportTransactionCredentialTableTamperState befloop of calling verifytamper");
        for( int i=0; i<transactionCredentialTableDataCount; i++) {

            final String transactionCredentialCardId = transactionCredentialTableData.get(i).getCardId();
            final String transactionCredentialTimeStamp = transactionCredentialTableData.get(i).getTimeStamp();
            final String transactionCredentialCredentialId = transactionCredentialTableData.get(i).getTransactionCredentialId();
            final int transactionCredentialAtc = transactionCredentialTableData.get(i).getAtc();
            final int transactionCredentialStatus = transactionCredentialTableData.get(i).getTransactionCredentialStatus();
            final String transactionCredentialDataVersion = transactionCredentialTableData.get(i).getCredentialVersion();

            // Getting the serialized transaction Credential and converting it into a hexaDecimal string.
            final String protectedData = ByteArray.of(transactionCredentialTableData.get(i).getSerializedTransactionCredential()).toHexString();

            final byte[] checksum = transactionCredentialTableData.get(i).getChecksum();

            // Same field order as every writer: card ID, credential ID, status, ATC, timestamp,
            // version, then blob hex. A row inserted without a timestamp holds an empty string,
            // which adds nothing to the string here, just as it added nothing when the row was
            // saved.
            String unProtectedData =
                    transactionCredentialCardId + transactionCredentialCredentialId +
                            String.valueOf(transactionCredentialStatus) + String.valueOf(transactionCredentialAtc) +
                            transactionCredentialTimeStamp + transactionCredentialDataVersion + protectedData;

            mLogUtils.debugLog("Is TransactionCredential Tampered | unprotected data : " + unProtectedData);
            // The string is turned into bytes with the platform default charset before comparison.
            tampered = verifyAndReportDataTamper("Transaction credential table", checksum, unProtectedData.getBytes());

            // Breaking here means rows after the first tampered one are neither checked nor
            // reported.
            if(tampered) {
                mLogUtils.debugLog("Transaction credential table is tampered");
                break;
            }

        }

        mLogUtils.endLog(" end of verifyAndReportTransactionCredentialTableTamperState " );
        return tampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * Loads every row, including the checksum column, into a list in cursor order. An empty table
     * gives an empty list; the result is always a new list and never null. It takes only the
     * instance monitor, and its callers decide whether the shared lock is also held.
     */
    private synchronized List<TransactionCredentialTableData> getTransactionCredentialTableDataList() {

        mLogUtils.beginLog("getTransactionCredentialTableDataList");
        mLogUtils.debugLog(" in getTransactionCredentialTableDataList bef mDatabaseHelper getReadableDatabase" );
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
        mLogUtils.debugLog(" in getTransactionCredentialTableDataList after mDatabaseHelper getReadableDatabase" );
        // Raw Query to retrieve all rows from the Transaction Credentials Table
        final String getTransactionCredentialTableDataListQuery = "SELECT * FROM transaction_credentials_list";
        final Cursor cursor = sqLiteDatabase.rawQuery(getTransactionCredentialTableDataListQuery, null);
        mLogUtils.debugLog(" in getTransactionCredentialTableDataList after mDatabaseHelper cursor rawquery" );
        List<TransactionCredentialTableData> transactionCredentialTableDataList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            // moveToFirst positions on the first row, and the isAfterLast/moveToNext pair then
            // visits each row exactly once.
            while (cursor.isAfterLast() == false) {
                TransactionCredentialTableData transactionCredentialTableData = new
                        TransactionCredentialTableData();

                transactionCredentialTableData.setCardId(cursor.getString(
                        cursor.getColumnIndex("card_id")));
                transactionCredentialTableData.setAtc((int) cursor.getLong(
                        cursor.getColumnIndex("atc")));
                transactionCredentialTableData.setSerializedTransactionCredential(cursor.getBlob(
                        cursor.getColumnIndex("credential")));
                transactionCredentialTableData.setTimeStamp(cursor.getString(
                        cursor.getColumnIndex("time_stamp")));
                transactionCredentialTableData.setTransactionCredentialId(cursor.getString(
                        cursor.getColumnIndex("credential_id")));
                transactionCredentialTableData.setTransactionCredentialStatus((int) cursor.getLong(
                        cursor.getColumnIndex("credential_status")));
                transactionCredentialTableData.setCredentialVersion(cursor.getString(
                        cursor.getColumnIndex("credential_data_version")));
                transactionCredentialTableData.setChecksum(cursor.getBlob(
                        cursor.getColumnIndex("checksum")));

                transactionCredentialTableDataList.add(transactionCredentialTableData);
                cursor.moveToNext();
            }
        }

        cursor.close();
        mLogUtils.endLog(" getTransactionCredentialTableDataList ");
        return transactionCredentialTableDataList;
    }

    /**
     * Returns the credential IDs stored for the card, or an empty list when it has none. The query
     * has no ORDER BY, so the order is whatever SQLite returns. The tamper check is triggered
     * before the shared lock is taken.
     */
    public synchronized List<String> getTransactionCredentialIdsForCardId(final String cardId) {

        verifyDataTamperAsync();
        synchronized (sTransactionCredentialsHelperLock) {
            final SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
            final List<String> sukIdList = new ArrayList<String>();
            final String[] selectionArgs = {cardId};
            final String getSukIdsQuery = "SELECT credential_id" +
                    " FROM transaction_credentials_list WHERE " +
                    "card_id = ?";


            final Cursor cursor = sqLiteDatabase.rawQuery(getSukIdsQuery, selectionArgs);

            // With no rows, the cursor is closed here because the return skips the close below.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return sukIdList;
            }

            // A do-while is used because moveToFirst already sits on the first row; a plain while
            // on moveToNext would skip it.
            do {
                sukIdList.add(cursor.getString(
                        cursor.getColumnIndex("credential_id")));
            } while (cursor.moveToNext());

            cursor.close();
            mLogUtils.debugLog("Number of returned SUK IDs: %s", sukIdList.size());
            return sukIdList;
        }
    }

    /**
     * Returns the first credential ID of the card that has the given status.
     *
     * @param cardId String CardId.
     * @param status int Status to look for.
     * @return String First Credential Id of the Card based on status, or null if there is none.
     */
    public synchronized String getFirstTransactionCredentialIdForCardIdWithStatus(
            final String cardId, final int status) {

        // The tamper check is triggered before the shared lock is taken, as in the other readers.
        verifyDataTamperAsync();

        synchronized (sTransactionCredentialsHelperLock) {
            final SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
            // Stays null, and is returned as null, when no row has this card ID and status.
            String singleUseKeyId = null;
            final String[] argsForFirstCredentialQuery = {cardId, String.valueOf(status) };
            // There is no ORDER BY, so "first" means the first matching row the cursor yields, not
            // a row chosen by ATC or timestamp.
            final String getFirstCredentialQuery = "SELECT credential_id" +
                    " FROM transaction_credentials_list WHERE " +
                    "card_id = ? AND " +
                    "credential_status = ?";


            final Cursor cursor = sqLiteDatabase.rawQuery(getFirstCredentialQuery, argsForFirstCredentialQuery);

            // Return the SUK ID to the caller.
            if (cursor.moveToFirst()) {

                singleUseKeyId = cursor.getString(
                        cursor.getColumnIndex("credential_id"));

            }

            cursor.close();
            mLogUtils.debugLog("Get first credential | card Id : " + cardId);
            mLogUtils.debugLog("Get first credential | status : " + status);
            mLogUtils.debugLog("Get first credential | credential Id : " + singleUseKeyId);
            return singleUseKeyId;
        }
    }

    /**
     * Returns the status of the requested credential associated with the card.
     *
     * @param cardId       String CardId.
     * @param singleUseKeyId String SUK Id.
     * @return int status of the credential.
     * @throws IllegalArgumentException if no status is available for the credential.
     */
    public synchronized int getTransactionCredentialStatusForCardId(
            final String cardId, final String singleUseKeyId) {

        verifyDataTamperAsync();
        // The initial -1 never reaches the caller: a found status is returned, and a missing row
        // throws.
        int status = -1;

        mLogUtils.debugLog("Get credential status | card Id : " + cardId);
        mLogUtils.debugLog("Get credential status | key Id : " + singleUseKeyId);
        synchronized (sTransactionCredentialsHelperLock) {
            final SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();

            final String[] getCredentialsStatusSelectionArgs = {cardId, singleUseKeyId};
            final String getCredentialsStatusQuery = "SELECT " +
                    "credential_status FROM " +
                    "transaction_credentials_list WHERE " +
                    "card_id = ? AND " +
                    "credential_id = ?";
            final Cursor cursor = sqLiteDatabase.rawQuery(
                    getCredentialsStatusQuery,
                    getCredentialsStatusSelectionArgs);

            // The try/finally closes the cursor both on return and when the
            // IllegalArgumentException is thrown.
            try {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex("credential_status"));
                    mLogUtils.debugLog("Get credential status | status : " + status);
                    return status;
                } else {
                    mLogUtils.debugLog("Get credential status | Status : Not Available.");
                    throw new IllegalArgumentException("Status not available for Key Id");
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns the timestamp of the requested credential associated with the card.
     *
     * @param cardId       String CardId.
     * @param singleUseKeyId String SUK Id.
     * @return String timestamp.
     */
    public synchronized String getTransactionCredentialTimeStampForCardId(
            final String cardId, final String singleUseKeyId) {

        verifyDataTamperAsync();

        synchronized (sTransactionCredentialsHelperLock) {
            final SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
            // Returned as null when no row matches or when the stored column is NULL.
            String timeStamp = null;

            final String[] getCredentialsTimeStampQuerySelectionArgs = {cardId, singleUseKeyId};
            final String getCredentialsTimeStamp = "SELECT " +
                    "time_stamp FROM " +
                    "transaction_credentials_list WHERE " +
                    "card_id = ? AND " +
                    "credential_id = ?";
            final Cursor cursor = sqLiteDatabase.rawQuery(
                    getCredentialsTimeStamp,
                    getCredentialsTimeStampQuerySelectionArgs);

            if (cursor.moveToFirst()) {
                timeStamp = cursor.getString(
                        cursor.getColumnIndex("time_stamp"));
            }
            mLogUtils.debugLog("Get credential timestamp | card Id : " + cardId);
            mLogUtils.debugLog("Get credential timestamp | key Id : " + singleUseKeyId);
            mLogUtils.debugLog("Get credential timestamp | timestamp : " + timeStamp);
            cursor.close();
            return timeStamp;
        }
    }

    /**
     * This method wipes the given old transaction credentials and saves the new ones into the
     * database. If new ones already exist, they are overwritten.
     *
     * @param cardId                        String CardId.
     * @param keyIdsToWipe                  List of credential IDs to wipe, may be null.
     * @param credentialVersion             String credential data version.
     * @param serializedTransactionCredentialMap List of transaction credentials to save.
     */
    public synchronized void wipeOldAndSaveNewTransactionCredentialsForCardId(
            final String cardId,
            final List<String> keyIdsToWipe,
            final String credentialVersion,
            final List<TransactionCredentialInfo> serializedTransactionCredentialMap) {
        // Locks are taken in this order: acquireLock, then the instance monitor held on entry,
        // then mDatabaseHelper, then the shared lock. The private wipe and save methods are
        // synchronized on this same instance and re-enter its monitor.
        mLogUtils.beginLog("wipeOldAndSaveNewTransactionCredentialsForCardId  before mDatabaseHelper object lock " );
        // releaseLock sits in the finally block, so an exception from any wipe or save still
        // releases this lock.
        acquireLock();
        try {

            synchronized (mDatabaseHelper) {
                synchronized (sTransactionCredentialsHelperLock) {
                    // One writable database handle is passed into every wipe and save. No
                    // transaction is begun here, so unless one is already open, each statement
                    // commits on its own, and a failure partway through leaves the earlier wipes
                    // and saves in the table.
                    SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();

                    // Wipe old keys that are not needed anymore
                    if (keyIdsToWipe != null) {
                        for (String keyId : keyIdsToWipe) {
                            // A key ID with no row for the card is skipped by the count check
                            // inside, without error.
                            wipeTransactionCredentialForCardId(cardId, keyId, sqLiteDatabase);
                        }
                    }

                    // Save new keys
                    for (TransactionCredentialInfo transactionCredentialInfo : serializedTransactionCredentialMap) {
                        saveTransactionCredentialForCardId(cardId, transactionCredentialInfo.getTransactionCredentialId(),
                                                        transactionCredentialInfo.getTransactionCredentialStatus(),
                                                        transactionCredentialInfo.getAtc(),
                                                        transactionCredentialInfo.getTimeStamp(),
                                                        transactionCredentialInfo.getSerializedTransactionCredential(),
                                                        credentialVersion,
                                                        sqLiteDatabase);
                    }
                }
            }

        } finally {
            releaseLock();
        }
        mLogUtils.endLog("wipeOldAndSaveNewTransactionCredentialsForCardId  before mDatabaseHelper object lock " );
        // The tamper check is triggered only after all writes are done and releaseLock has run.
        verifyDataTamperAsync();
    }

    /**
     * This method wipes a transaction credential of the card.
     *
     * @param cardId String CardId.
     * @param singleUseKeyId String SUK ID.
     */
    @SuppressWarnings("ConstantConditions")
    private synchronized void wipeTransactionCredentialForCardId(
            final String cardId,
            final String singleUseKeyId,
            final SQLiteDatabase sqLiteDatabase) {

        // Counts matching rows first, so deleting a credential ID that has no row returns without
        // error. Only a DELETE that removes nothing after a positive count throws
        // LdeUncheckedException. The caller holds the shared lock across both the count and the
        // delete.
        String wipeCredentialWhereClause = "card_id = ? "
                + " AND credential_id = ? ";
        String[] selectionArgs = new String[]{cardId, singleUseKeyId};

        long numberOfRowsForTransactionCredential =
                DatabaseUtils.queryNumEntries(sqLiteDatabase,
                        "transaction_credentials_list",
                        wipeCredentialWhereClause,
                        selectionArgs);
        if (numberOfRowsForTransactionCredential == 0) {return;}

        //criteria for delete/ wipe
        String strFilterForCardId = " WHERE card_id = ? ";
        String strFilterForSUK = " AND credential_id = ? ";

        //delete query
        String deleteStmtTransactionCredential = "DELETE FROM " +
                "transaction_credentials_list" + strFilterForCardId + strFilterForSUK +";";

        final SQLiteStatement sqLiteStatementTransactionCredential = sqLiteDatabase.compileStatement(deleteStmtTransactionCredential);

        sqLiteStatementTransactionCredential.bindString(1,cardId);
        sqLiteStatementTransactionCredential.bindString(2,singleUseKeyId);

        int numberOfUpdates =  sqLiteStatementTransactionCredential.executeUpdateDelete();
        sqLiteStatementTransactionCredential.clearBindings();
        sqLiteStatementTransactionCredential.close();
        if(numberOfUpdates == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * This method saves a transaction credential into database. If it already exists, it is
     * overwritten.
     * @param cardId String CardId.
     * @param singleUseKeyId String SUK ID.
     * @param status int Status to be saved.
     */
    private synchronized void saveTransactionCredentialForCardId(String cardId,
                                                                 String singleUseKeyId,
                                                                 final int status,
                                                                 final int atc,
                                                                 final String timeStamp,
                                                                 byte[] serializedTransactionCredential,
                                                                 String credentialVersion,
                                                                 SQLiteDatabase sqLiteDatabase) {

        // The try wraps the whole body, so an SQLiteConstraintException from either the INSERT or
        // the UPDATE is rethrown as DuplicateTransactionCredential.
        try {

            // Encrypting first means the checksum covers the exact bytes written to the credential
            // column, which are the bytes the verifier reads back.
            DstDekEncryptedData transactionCredentialProtectedWithSts = encryptDataForStorage(serializedTransactionCredential);

            // Existence is tested through the decrypting read: a null result selects the INSERT
            // branch, anything else the UPDATE branch. That read takes the shared lock, which the
            // caller already holds, so it re-enters without blocking.
            byte[] alreadyExistingTransactionCredential = getTransactionCredentialForCardIdInternal(cardId, singleUseKeyId);
            // For a new row a null timestamp is stored and hashed as an empty string. An update
            // with a null timestamp keeps the stored one, so that one is hashed, as the verifier
            // concatenates it. String.valueOf on a non-null String returns the same text.
            final String timestampString = timeStamp !=null ? (String.valueOf(timeStamp)) :
                    (alreadyExistingTransactionCredential == null ? "" :
                            String.valueOf(getTransactionCredentialTableData(cardId, singleUseKeyId).getTimeStamp()));
            // Example: card "C1", ID "K7", status 1, ATC 3, timestamp "T9" and version "V2" give
            // "C1K713T9V2" followed by the hex of the encrypted blob. Status and ATC are joined
            // without a separator.
            String unprotectedDataString = cardId + singleUseKeyId + String.valueOf(status)+String.valueOf(atc)+ timestampString + credentialVersion + ByteArray.of(transactionCredentialProtectedWithSts.getEncryptedData()).toHexString();
            byte[] checksum = calculateChecksum(unprotectedDataString);

            mLogUtils.debugLog("Save TransactionCredential | unprotected data : "  + unprotectedDataString );


            // A new row gets every column, including the checksum just computed over those same
            // values.
            if (alreadyExistingTransactionCredential == null) {
                final String insertTransactionCredential = "INSERT INTO transaction_credentials_list" +
                        " ( card_id" +
                        " , credential_id" +
                        " , credential_status" +
                        " , atc" +
                        " , time_stamp" +
                        " , credential" +
                        " , credential_data_version" +
                        " , checksum )" +
                        " " + " VALUES (?,?,?,?,?,?,?,?);";

                final SQLiteStatement sqLiteStmt = sqLiteDatabase.compileStatement(insertTransactionCredential);

                sqLiteStmt.bindString(1, cardId);
                sqLiteStmt.bindString(2, singleUseKeyId);
                sqLiteStmt.bindLong(3, status);
                sqLiteStmt.bindLong(4, atc);
                // timestampString is bound here rather than timeStamp, so a new row without a
                // timestamp stores an empty string instead of NULL. That matches the empty string
                // used in its checksum.
                sqLiteStmt.bindString(5, timestampString);
                sqLiteStmt.bindBlob(6, transactionCredentialProtectedWithSts.getEncryptedData());
                sqLiteStmt.bindString(7, credentialVersion);
                sqLiteStmt.bindBlob(8, checksum);

                final long numberOfUpdates =  sqLiteStmt.executeInsert();
                sqLiteStmt.clearBindings();
                sqLiteStmt.close();
                // executeInsert returns the new row ID, or -1 when the insert fails; -1 becomes an
                // LdeUncheckedException.
                if(numberOfUpdates == -1) {
                    throw new LdeUncheckedException("Unable to insert in the database");
                }
                mLogUtils.debugLog("Save TransactionCredential record inserted " );

            } else {
                // The update keeps the row's card ID and credential ID and rewrites status, ATC,
                // blob, checksum and version. time_stamp is rewritten only when a timestamp is
                // given.
                final String strFilterForCardId = "card_id = ? AND ";

                final String strFilterForCredentialId = "credential_id = ? ";

                // The time_stamp clause is present only when a timestamp is given, so every later
                // placeholder shifts by one. With a timestamp there are 8 placeholders; without
                // one there are 7. The binds below must follow this.
                String updateCredential = "UPDATE transaction_credentials_list" +
                        " SET credential_status" +
                        " = ? , atc = ?" +
                        ((timeStamp!=null)?" , time_stamp = ?" : "") +
                        " , credential = ?," +
                        "checksum = ? , credential_data_version = ? WHERE  " +
                        strFilterForCardId + strFilterForCredentialId;


                SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(updateCredential);
                // Binding with a timestamp: time_stamp 3, credential 4, checksum 5, version 6,
                // card 7, ID 8. Without a timestamp, everything from credential on moves down by
                // one, so credential is 3 and ID is 7.
                sqLiteStatement.bindLong(1, status);
                sqLiteStatement.bindLong(2, atc);
                if (timeStamp != null) {
                    sqLiteStatement.bindString(3, timeStamp);
                    sqLiteStatement.bindBlob(4, transactionCredentialProtectedWithSts.getEncryptedData());
                    sqLiteStatement.bindBlob(5, checksum);
                    sqLiteStatement.bindString(6, credentialVersion);
                    sqLiteStatement.bindString(7, cardId);
                    sqLiteStatement.bindString(8, singleUseKeyId);
                }else {
                    // Without timestamp the query has one placeholder less
                    sqLiteStatement.bindBlob(3, transactionCredentialProtectedWithSts.getEncryptedData());
                    sqLiteStatement.bindBlob(4, checksum);
                    sqLiteStatement.bindString(5, credentialVersion);
                    sqLiteStatement.bindString(6, cardId);
                    sqLiteStatement.bindString(7,singleUseKeyId);
                }

                final int numberOfUpdates = sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.clearBindings();
                sqLiteStatement.close();

                if (numberOfUpdates == -1) {
                    throw new LdeUncheckedException("Unable to update the database");
                }

            }

        } catch (SQLiteConstraintException sqLiteConstraintException) {
            // The exception carries the card ID and ATC, not the credential ID, so callers can
            // identify the clash only by those two values.
            throw new DuplicateTransactionCredential(cardId,atc,
                    "Duplicate Card ID and ATC");
        }
    }

    /**
     * Fetches the requested transaction credential for the corresponding key ID associated with
     * the card.
     *
     * @param cardId       String CardId.
     * @param singleUseKeyId String SUK Id.
     * @return byte[] decrypted transaction credential, or null if there is none.
     */
    public synchronized byte[] getTransactionCredentialForCardId(
            final String cardId, final String singleUseKeyId) {

        // Triggers the tamper check, then performs the decrypting read under the shared lock.
        // Returns null when the card has no row with this credential ID.
        verifyDataTamperAsync();

        return getTransactionCredentialForCardIdInternal(cardId, singleUseKeyId);
    }

    /**
     * Reads the encrypted blob for the card and credential ID, wraps it in DstDekEncryptedData and
     * decrypts it with unEncryptDataForStorage. Returns null when no row matches. It is not
     * synchronized on the instance; it takes only the shared lock, and its callers hold the
     * instance monitor.
     */
    private byte[] getTransactionCredentialForCardIdInternal(
            final String cardId, final String singleUseKeyId) {

        synchronized (sTransactionCredentialsHelperLock) {
            byte[] keyData = null;
            final SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
            final String[] selectionArguments = {cardId, singleUseKeyId};
            final String getSukForCardIdQuery = "SELECT credential" +
                    " FROM transaction_credentials_list WHERE " +
                    "card_id = ? AND " +
                    "credential_id = ?";
            final Cursor cursor = sqLiteDatabase.rawQuery(getSukForCardIdQuery,
                    selectionArguments);
            if (cursor.moveToFirst()) {
                final DstDekEncryptedData dstDekEncryptedData =
                        new DstDekEncryptedData(cursor.getBlob(
                                cursor.getColumnIndex("credential")));

                // Only the encrypted form of the credential is logged, before decryption.
                McbpLoggerInstance.getInstance().d("CardID: " + cardId + "Key Id: " + singleUseKeyId
                        + " SUK protected data:" + ByteArrayUtils.byteArrayToHexString(dstDekEncryptedData.getEncryptedData()));

                keyData = unEncryptDataForStorage(dstDekEncryptedData);
            }

            cursor.close();
            return keyData;
        }
    }

    /**
     * This method wipes all transaction credentials of the card.
     *
     * @param cardId String CardId.
     */
    public synchronized void wipeTransactionCredentialsForCardId(final String cardId) {

        // Counts the card's rows first, so a card with none returns without error. A DELETE that
        // removes nothing after a positive count throws LdeUncheckedException.
        synchronized (sTransactionCredentialsHelperLock) {
            SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();

            String wipeCredentialWhereClause = "card_id = ? ";
            String[] selectionArgs = new String[]{cardId};

            long numberOfRowsForSuks =
                DatabaseUtils.queryNumEntries(sqLiteDatabase,
                        "transaction_credentials_list",
                        wipeCredentialWhereClause,
                        selectionArgs);

            if(numberOfRowsForSuks == 0) {return;}

            String strFilterForCardId = " WHERE card_id = ? ";

            String deleteStmtTransactionCredential = "DELETE FROM " +
                    "transaction_credentials_list" + strFilterForCardId + ";";


            final SQLiteStatement sqLiteStatementTransactionCredential = sqLiteDatabase.compileStatement(deleteStmtTransactionCredential);
            sqLiteStatementTransactionCredential.bindString(1, cardId);

            int numberOfUpdates =  sqLiteStatementTransactionCredential.executeUpdateDelete();
            sqLiteStatementTransactionCredential.clearBindings();
            sqLiteStatementTransactionCredential.close();
            if(numberOfUpdates == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }

        }
    }


    /**
     * This method is to rollover the transaction credentials related to provided cardId and
     * transaction credentialId
     * @param transactionCredentialMapToRollover Map that needs to be rolled over. Keyed by
     *                                cardId, inner map keyed by SUK ID
     */
    public synchronized void rolloverTransactionCredentials(
            HashMap<String,HashMap<String, byte[]>> transactionCredentialMapToRollover) {

        // All updates run in one transaction begun here. endTransaction in the finally block
        // commits only if setTransactionSuccessful was reached, so an exception from encryption or
        // from any statement rolls back every credential in the map. This method takes only the
        // instance monitor, not the shared lock.
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        try {
            String cardId;

           // The outer key is the card ID and the inner key the credential ID. Each byte array
           // value is passed through encryptDataForStorage before it is stored.
           for (Map.Entry<String, HashMap<String, byte[]>> entry : transactionCredentialMapToRollover.entrySet())  {
               cardId = entry.getKey();
               HashMap<String, byte[]> mapOfTransactionCredentialIdTransactionCredentials = entry.getValue();

               for (Map.Entry<String, byte[]> entryTransctionCredential : mapOfTransactionCredentialIdTransactionCredentials.entrySet())  {
                   String transactionCredentialId = entryTransctionCredential.getKey();
                   byte[] rollovedOverTransactionCredential = entryTransctionCredential.getValue();
                   DstDekEncryptedData dstDekEncryptedDataForAcEdk = encryptDataForStorage(rollovedOverTransactionCredential);

                       SQLiteStatement sqLiteStatement;

                       String updateStatement = "UPDATE transaction_credentials_list" +
                               " SET credential = ?, " +
                               "checksum" +
                               " = ?  WHERE  card_id = ? AND " +
                               "credential_id = ? ";

                       sqLiteStatement = sqLiteDatabase.compileStatement(updateStatement);

                       // Status, ATC, timestamp and version are read from the stored row, so only
                       // the blob part of the checksum string changes. If no row matches, these
                       // fields stay unset, and the UPDATE below matches nothing, leaving that
                       // pair unchanged.
                       TransactionCredentialTableData  transactionCredentialTableData = getTransactionCredentialTableData(cardId, transactionCredentialId);

                       final String timeStamp = transactionCredentialTableData.getTimeStamp();
                       final String transactionCredentialCredentialId = transactionCredentialTableData.getTransactionCredentialId();
                       final int transactionCredentialAtc = transactionCredentialTableData.getAtc();
                       final int transactionCredentialStatus = transactionCredentialTableData.getTransactionCredentialStatus();
                       final String transactionCredentialDataVersion = transactionCredentialTableData.getCredentialVersion();

                       final byte[] protectedData =  dstDekEncryptedDataForAcEdk.getEncryptedData();

                       // The card ID comes from the map key but the credential ID from the stored
                       // row. For a found row, both equal the values used in the WHERE clause.
                       String unProtectedData =
                               cardId + transactionCredentialCredentialId +
                                       String.valueOf(transactionCredentialStatus) + String.valueOf(transactionCredentialAtc) +
                                       timeStamp + transactionCredentialDataVersion + ByteArray.of(protectedData).toHexString();
                       byte[] checksum = calculateChecksum(unProtectedData);

                       sqLiteStatement.bindBlob(1, protectedData);
                       sqLiteStatement.bindBlob(2, checksum);
                       sqLiteStatement.bindString(3, cardId);
                       sqLiteStatement.bindString(4,transactionCredentialId);

                       // The affected row count is not checked, so map entries without a row are
                       // passed over silently.
                       sqLiteStatement.executeUpdateDelete();
                       sqLiteStatement.clearBindings();
                       sqLiteStatement.close();

                   }
               }

            // Mark transaction successful
            sqLiteDatabase.setTransactionSuccessful();

        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Same lookup as the ATC overload but keyed by credential ID. String.valueOf turns a null ID
     * into the text "null", which is then searched for literally.
     */
    private TransactionCredentialTableData getTransactionCredentialTableData( final String cardId,
                                                                            final String transactionCredentialId) {

        // Each call triggers the tamper check, so every rolled-over map entry and every update in
        // save without a timestamp triggers one as well.
        verifyDataTamperAsync();
        final SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
        final String[] selectionArgs = {cardId, String.valueOf(transactionCredentialId)};
        final String getTransactionCredentialTableQuery = "SELECT * FROM transaction_credentials_list"
                + " WHERE " +
                "card_id = ? AND " +
                "credential_id = ? ";

        final Cursor cursor = sqLiteDatabase.rawQuery(getTransactionCredentialTableQuery, selectionArgs);

        return getTransactionCredentialTableData(cursor);
    }


    /**
     * This method is for wiping out all the transaction Credentials in DB.
     */
    public synchronized void wipeAllTransactionCredential() {
        // Unlike the per-card wipe, this takes only the instance monitor. It counts first so an
        // empty table returns quietly, then throws LdeUncheckedException if the DELETE removes
        // nothing after a positive count.
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();

        long numberOfRowsForKeys =
                DatabaseUtils.queryNumEntries(sqLiteDatabase,
                        "transaction_credentials_list");

        if(numberOfRowsForKeys == 0) {
            return;
        }

        String deleteStmtKeys = "DELETE FROM " +
                "transaction_credentials_list" +";";

        final SQLiteStatement sqLiteStatementKeys= sqLiteDatabase.compileStatement(deleteStmtKeys);
        int rowceCount =  sqLiteStatementKeys.executeUpdateDelete();
        sqLiteStatementKeys.clearBindings();
        sqLiteStatementKeys.close();

        if(rowceCount == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * This method is to rollover all transaction credentials to the alternate data storage keys.
     * @param rolloverData RolloverData
     */
    public synchronized void rolloverTransactionCredentials(RolloverData rolloverData) throws GeneralSecurityException {

      // The whole re-encryption runs under the shared lock and in one transaction, and the rows
      // are read after the transaction begins. Any exception, including GeneralSecurityException
      // from the rollover, skips setTransactionSuccessful, so endTransaction rolls back every row.
      synchronized (sTransactionCredentialsHelperLock) {
        SQLiteDatabase rolloverDatabase = mDatabaseHelper.getWritableDatabase();
        rolloverDatabase.beginTransaction();
        try {

            List<TransactionCredentialTableData> transactionCredentialTableDataList = getTransactionCredentialTableDataList();

            for( int i=0; i<transactionCredentialTableDataList.size(); i++){

            final String transactionCredentialCardId = transactionCredentialTableDataList.get(i).getCardId();
            final String transactionCredentialTimeStamp = transactionCredentialTableDataList.get(i).getTimeStamp();
            final String transactionCredentialCredentialId = transactionCredentialTableDataList.get(i).getTransactionCredentialId();
            final int transactionCredentialAtc = transactionCredentialTableDataList.get(i).getAtc();
            final int transactionCredentialStatus = transactionCredentialTableDataList.get(i).getTransactionCredentialStatus();
            final String transactionCredentialDataVersion = transactionCredentialTableDataList.get(i).getCredentialVersion();
            // The stored blob is passed on still encrypted. rolloverData converts it from the
            // current encryption key ID to the alternate one, and no decryption happens here.
            final byte[] protectedData = transactionCredentialTableDataList.get(i).getSerializedTransactionCredential();

                byte[] encryptedProtectedData =
                    rolloverData.getDataStorageKeyDataRollover()
                            .rolloverData(rolloverData.getCurrentDataStorageEncryptionKeyId(),
                                    rolloverData.getAlternateDataStorageEncryptionKeyId(),
                                    protectedData);

                // Same field order as every other writer, with the hex of the re-encrypted blob as
                // the last part.
                String unProtectedData =
                        transactionCredentialCardId + transactionCredentialCredentialId +
                                String.valueOf(transactionCredentialStatus) + String.valueOf(transactionCredentialAtc) +
                                transactionCredentialTimeStamp + transactionCredentialDataVersion + ByteArray.of(encryptedProtectedData).toHexString();

                mLogUtils.debugLog("Rollover credentials unprotectedData : " + unProtectedData);

                // The MAC is computed with mDatabaseCrypto and the alternate MAC key ID instead of
                // calculateChecksum. This pairs the new checksum with the blob that was
                // re-encrypted for the alternate encryption key ID.
                byte[] checksum = mDatabaseCrypto.generateMac(rolloverData.getAlternateDataStorageMacKeyId(),
                        unProtectedData.getBytes());


                // The database is fetched for each row. All UPDATEs commit together in the
                // surrounding transaction.
                SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
                String updateTransactionCredential = "UPDATE transaction_credentials_list" +
                        " SET credential" +
                        " = ?, " +
                        "checksum" +
                        " = ?  WHERE  " +
                        "card_id = ? AND " +
                        "credential_id = ? ";


                SQLiteStatement statement =
                        sqLiteDatabase.compileStatement(updateTransactionCredential);

                statement.bindBlob(1, encryptedProtectedData );
                statement.bindBlob(2, checksum);
                statement.bindString(3, transactionCredentialCardId);
                statement.bindString(4,transactionCredentialCredentialId);
                statement.executeUpdateDelete();
                statement.clearBindings();
                statement.close();
             }
                // Reached only if every row was converted and updated without an exception, so the
                // transaction commits as a whole.
                rolloverDatabase.setTransactionSuccessful();
        } finally {
            rolloverDatabase.endTransaction();
        }
      }
    }

    /**
     * Runs the full-table check and logs TAMPERED at info level. Reporting for the row happens
     * inside verifyAndReportDataTamper; this method does nothing further with the result.
     */
    @Override
    public synchronized void processTamperDetection() {

        mLogUtils.debugLog(" in  processTamperDetection " );
        TamperState transactionCredentialTableTamperState = verifyAndReportTransactionCredentialTableTamperState();
        if (transactionCredentialTableTamperState == TamperState.TAMPERED) {
                mLogUtils.infoLog("Transaction Credential Table | TAMPERED");
        }
    }


}
