package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.models.TransactionLogsTableData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores encrypted transaction logs per card in transaction_logs. Each row carries a checksum over
 * its fields so tampering can be detected, and each card keeps at most a configured number of
 * logs.
 */
public class TransactionLogsHelper extends BaseDataHelper {
    /**
     * Per-card limit. Once a card holds this many logs, saving overwrites the oldest log instead
     * of inserting a new one.
     */
    private final int mMaxTransactionLogsCount;

    public TransactionLogsHelper(DatabaseContext databaseContext, int maxLogsCount) {
        super(databaseContext);
        this.mMaxTransactionLogsCount = maxLogsCount;
    }

    /**
     * Returns the transaction log with the given id stored for a particular card
     *
     * @param cardId           the cardId that is associated with the transaction log
     * @param transactionLogId the id of the transaction log
     * @return byte[]  the decrypted transaction log, or null if none is stored
     */
    public byte[] getTransactionLogByIdForCardId(String cardId, int transactionLogId) {

        // Triggers the table tamper check before the read.
        verifyDataTamperAsync();
        final SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        final String sql = "SELECT transaction_data FROM transaction_logs"
                + " WHERE card_id = ?"
                + " AND transaction_log_id = ? ";
        String[] selectionArgs = {cardId, String.valueOf(transactionLogId)};
        // If several rows match, only the first is used.
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        byte[] transactionLog;

        // did we get a transactionLog
        try {
            if (cursor.moveToFirst()) {
                // the transaction log is in the 1st column
                // but first we must un-encrypt the data
                DstDekEncryptedData dstKeyEncyptedLogLog = new DstDekEncryptedData(
                        cursor.getBlob(cursor.getColumnIndex("transaction_data")));
                // The column holds ciphertext, so it is decrypted before being returned to the caller.
                transactionLog = unEncryptDataForStorage(dstKeyEncyptedLogLog);
            } else {
                // no log stored for this card and id
                transactionLog = null;
            }
        } finally {
            // cleanup
            cursor.close();
        }

        return transactionLog;
    }

    /**
     * Rebuilds each row's checksum input and compares it with the stored checksum. The loop stops
     * at the first mismatch. An empty table counts as not tampered.
     */
    private TamperState verifyAndReportTransactionLogTableTamperState() {
        List<TransactionLogsTableData> transactionLogTableDataList = getTransactionLogTableDataList();
        boolean isTransactionTableTampered = false;
        final int transactionTableDataCount = transactionLogTableDataList.size();
        if (transactionTableDataCount > 0) {
            for (int transactionRow = 0; transactionRow < transactionTableDataCount; transactionRow++) {
                String cardId = transactionLogTableDataList.get(transactionRow).getCardId();
                String logVersion = transactionLogTableDataList.get(transactionRow).getLogVersion();
                String transactionId = transactionLogTableDataList.get(transactionRow).getTransactionId();
                String timeStamp = transactionLogTableDataList.get(transactionRow).getTimestamp();
                String transactionDataCipherText = ByteArray.of(transactionLogTableDataList.get(transactionRow).getTransactionData()).toHexString();
                byte[] checksum = transactionLogTableDataList.get(transactionRow).getChecksum();
                // Must be built in the same field order as in insertTransactionLog,
                // updateOldestTransactionLog and rolloverTransactionLogs. For example, card "c1",
                // transaction "t1", version "1" and time "100" give "c1t11100", followed by the
                // hex of the ciphertext. A null transaction id is concatenated as the text "null"
                // in every one of these places.
                String unprotectedData = cardId + transactionId + logVersion + timeStamp + transactionDataCipherText;
                mLogUtils.debugLog("Is TransactionLog Tampered | unprotected data : " + unprotectedData);
                isTransactionTableTampered = verifyAndReportDataTamper("Transaction logs table", checksum, unprotectedData.getBytes());
                if (isTransactionTableTampered) {
                    mLogUtils.debugLog("Transaction logs table is tampered");
                    break;
                }
            }
        } else {
            mLogUtils.debugLog("Transaction logs table is empty");
            return TamperState.NO_TAMPER_DETECTED;
        }
        return isTransactionTableTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * Loads every row of the table into memory, including ciphertext and checksum. Used by both
     * the tamper check and the rollover.
     */
    private List<TransactionLogsTableData> getTransactionLogTableDataList() {
        final SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        final String sql = "SELECT * FROM transaction_logs";
        Cursor cursor = database.rawQuery(sql, null);
        List<TransactionLogsTableData> transactionLogTableDataList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TransactionLogsTableData transactionLogsTableData = new TransactionLogsTableData();
                String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                String transactionLogId = cursor.getString(cursor.getColumnIndex("transaction_log_id"));
                String transactionId = cursor.getString(cursor.getColumnIndex("transaction_id"));
                String timeStamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
                String logVersion = cursor.getString(cursor.getColumnIndex("log_version"));
                byte[] transactionData = cursor.getBlob(cursor.getColumnIndex("transaction_data"));
                byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
                transactionLogsTableData.setCardId(cardId);
                transactionLogsTableData.setTransactionLogId(transactionLogId);
                transactionLogsTableData.setTransactionId(transactionId);
                transactionLogsTableData.setTimestamp(timeStamp);
                transactionLogsTableData.setLogVersion(logVersion);
                transactionLogsTableData.setTransactionData(transactionData);
                transactionLogsTableData.setChecksum(checksum);
                transactionLogTableDataList.add(transactionLogsTableData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return transactionLogTableDataList;
    }

    /**
     * Wipes a transaction log with the given id for a particular card
     *
     * @param cardId           the cardId that is associated with the transaction log
     * @param transactionLogId the id of the transaction log
     */
    public void wipeTransactionLogByIdForCardId(String cardId, String transactionLogId) {
        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

        // Compile a SQLite statement capable of removing a card's log with the given id
        SQLiteStatement statementWipeLog = database.compileStatement(
                "DELETE FROM transaction_logs"
                        + " WHERE card_id = ?"
                        + " AND transaction_log_id = ? ;"
        );

        statementWipeLog.bindString(1, cardId);
        statementWipeLog.bindString(2, transactionLogId);
        // The row count is not checked, so wiping an id that does not exist does nothing and
        // raises no error.
        statementWipeLog.executeUpdateDelete();
        statementWipeLog.clearBindings();
        statementWipeLog.close();
    }

    /**
     * Wipes transaction logs for the specified cardId.
     *
     * @param cardId The unique card id associated with the transaction log that requires wiping
     */
    public void wipeAllTransactionLogsForCardId(String cardId) {

        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

        final String selection = "card_id = ? ";

        final String[] selectionArgs = {
                cardId,
        };

        // Counting first lets a card with no logs return quietly. The zero-row check after the
        // delete can then only fire when rows existed but none were removed.
        final long entries = DatabaseUtils.queryNumEntries(
                database,
                "transaction_logs",
                selection,
                selectionArgs);

        if (entries == 0) {
            return;
        }

        // Compile a SQLite statement capable of removing all of a card's logs
        SQLiteStatement statementWipeLogs = database.compileStatement(
                "DELETE FROM transaction_logs" + " WHERE card_id = ? ;"
        );

        statementWipeLogs.bindString(1, cardId);
        int updateCount = statementWipeLogs.executeUpdateDelete();
        statementWipeLogs.clearBindings();
        statementWipeLogs.close();
        if (updateCount == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Retrieve the ids of the transaction logs stored for a card, most recent first.
     *
     * @param cardId The unique card id associated with the transaction logs.
     * @return <List> a list of the transaction log ids associated to the card.
     */
    public List<Integer> getTransactionLogIdsForCardId(String cardId) {
        verifyDataTamperAsync();
        List<Integer> transactionRecords = new ArrayList<Integer>();
        final SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        final String sql = "SELECT transaction_log_id FROM transaction_logs"
                + " WHERE card_id = ? "
                + " ORDER BY time_stamp DESC";

        // we order by timestamp DESC since we always want the most recent in the 0th position
        Cursor cursor = database.rawQuery(sql, new String[]{cardId});

        // did we get a transactionRecords
        if (cursor.moveToFirst()) {
            // A do-while is needed because moveToFirst has already positioned on the first row; a
            // plain while(moveToNext) loop would skip it.
            do {
                // get the list of transaction log ids
                transactionRecords.add(cursor.getInt(cursor.getColumnIndex("transaction_log_id")));
            } while (cursor.moveToNext());
        }

        // cleanup
        cursor.close();
        // Empty list when the card has no logs.
        return transactionRecords;
    }

    /**
     * Saves a transaction log for a card. If the maximum number of logs is already stored
     * for the card, the oldest one is overwritten; otherwise a new log is inserted.
     *
     * @param cardId             the cardId
     * @param transactionId      (nullable) specific transaction id, associated to the cardId, to which this transaction log data is to be stored against
     * @param version            the version
     * @param timestamp          the timestamp when this log was updated
     * @param serializedLogEntry the serialized log entry
     */
    public void saveTransactionLogForCardId(String cardId, String transactionId, String version, String timestamp, byte[] serializedLogEntry) {
        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

        // Only the row count of this query is used; the ids themselves are not read.
        final String sql = "SELECT transaction_log_id FROM transaction_logs"
                + " WHERE card_id = ? ";

        // get the number of logs we have for this card
        Cursor cursor = database.rawQuery(sql, new String[]{cardId});
        // With a limit of 10, a card with 9 logs gets an insert (10 total), and a card with 10
        // logs gets its oldest overwritten, so the count stays 10. With a limit of 0 or less this
        // branch is always taken, and a card with no logs then stores nothing.
        if (cursor.getCount() >= mMaxTransactionLogsCount) {
            cursor.close();

            // we have reached the max that we will store for a card so update its oldest log
            updateOldestTransactionLog(database, cardId, transactionId, timestamp, serializedLogEntry);
        } else {
            cursor.close();
            // we have not reached the max so store the current transaction to the db
            insertTransactionLog(database, cardId, transactionId, version, timestamp, serializedLogEntry);
        }
    }

    /**
     * Updates the oldest log stored for a card
     *
     * @param database           the SQLite database
     * @param cardId             the cardId
     * @param transactionId      (nullable) specific transaction id, associated to the cardId, to which this transaction log data is to be stored against
     * @param timestamp          the timestamp when this log was updated
     * @param serializedLogEntry the serialized log entry
     */
    private void updateOldestTransactionLog(SQLiteDatabase database, String cardId, String transactionId, String timestamp, byte[] serializedLogEntry) {
        final String sql = "SELECT transaction_log_id FROM transaction_logs"
                + " WHERE card_id = ? "
                + " ORDER BY time_stamp ASC";

        // order by timestamp since we always want the log that is the oldest
        Cursor cursor = database.rawQuery(sql, new String[]{cardId});

        String oldestTransactionLogId;
        // The first row is the oldest by time_stamp. A card with no logs returns without writing
        // anything.
        if (cursor.moveToFirst()) {
            oldestTransactionLogId = cursor.getString(cursor.getColumnIndex("transaction_log_id"));
            cursor.close();
        } else {
            // this card does not have an existing transaction log
            cursor.close();
            return;
        }

        // first make sure we encrypt this data
        DstDekEncryptedData dstKeyEncyptedLoggEntry = encryptDataForStorage(serializedLogEntry);
        // The row's existing log version is reused in the checksum because the UPDATE below leaves
        // log_version unchanged. The version passed to saveTransactionLogForCardId is not used on
        // this path.
        TransactionLogsTableData existAllData = getTransactionLogTableData(oldestTransactionLogId);
        if (existAllData == null) {
            mLogUtils.debugLog("No data found to update for given transaction id" + transactionId);
            return;
        }
        String logVersion = existAllData.getLogVersion();
        // Same field order as the verification string, taken over the new ciphertext's hex and not
        // the plaintext.
        String unProtected = cardId + transactionId + logVersion + timestamp + ByteArray.of(dstKeyEncyptedLoggEntry.getEncryptedData()).toHexString();
        byte[] checksum = calculateChecksum(unProtected);
        mLogUtils.debugLog("Update TransactionLog | unprotected data : " + unProtected);
        // The row keeps its transaction_log_id; only its data, transaction id, time stamp and
        // checksum are replaced.
        SQLiteStatement statementUpdateLatestTimestampEntry = database.compileStatement(
                "UPDATE transaction_logs SET transaction_data = ?, transaction_id = ?, time_stamp =?, checksum =?  "
                        + "WHERE transaction_log_id = ? ;"
        );

        statementUpdateLatestTimestampEntry.bindBlob(1, dstKeyEncyptedLoggEntry.getEncryptedData());
        // A null transaction id leaves parameter 2 unbound, which SQLite treats as NULL, so any
        // previous transaction id is cleared. The checksum string holds "null" in that place.
        if (transactionId != null) {
            statementUpdateLatestTimestampEntry.bindString(2, transactionId);
        }
        statementUpdateLatestTimestampEntry.bindString(3, timestamp);
        statementUpdateLatestTimestampEntry.bindBlob(4, checksum);
        // Matches on the log id alone, without the card id.
        statementUpdateLatestTimestampEntry.bindString(5, oldestTransactionLogId);

        int updateCount = statementUpdateLatestTimestampEntry.executeUpdateDelete();
        statementUpdateLatestTimestampEntry.clearBindings();
        statementUpdateLatestTimestampEntry.close();

        // did we update successfully?
        if (updateCount == 0) {
            // Zero updated rows means no row with that log id was left when the update ran.
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Inserts a transaction log for a card
     *
     * @param database      the SQLite database
     * @param cardId        the cardId
     * @param transactionId (nullable) specific transaction id, associated to the cardId, to which this transaction log data is to be stored against
     * @param logVersion    The version of transaction logs
     * @param timestamp     the timestamp when this log was updated
     * @param logEntry      the serialized log entry
     */
    private void insertTransactionLog(SQLiteDatabase database, String cardId, String transactionId, String logVersion, String timestamp, byte[] logEntry) {
        // first make sure we encrypt this data
        DstDekEncryptedData dstKeyEncyptedLoggEntry = encryptDataForStorage(logEntry);

        // Insert a new record into the TRANSACTION_LOGS table
        SQLiteStatement statementStoreTransactionLog = database.compileStatement(
                "INSERT INTO transaction_logs ( "
                        + "card_id , transaction_id , transaction_data , time_stamp , log_version , checksum ) "
                        + " VALUES (?,?,?,?,?,?);"
        );
        // Same field order as the verification string. The checksum covers the ciphertext hex, not
        // the plaintext.
        String unprotectData = cardId + transactionId + logVersion + timestamp + ByteArray.of(dstKeyEncyptedLoggEntry.getEncryptedData()).toHexString();
        byte[] checksum = calculateChecksum(unprotectData);
        mLogUtils.debugLog("Save TransactionLog | unprotected data : " + unprotectData);
        statementStoreTransactionLog.bindString(1, cardId);
        // An unbound parameter is stored as NULL, while the checksum string holds "null" in that
        // place.
        if (transactionId != null) {
            statementStoreTransactionLog.bindString(2, transactionId);
        }
        statementStoreTransactionLog.bindBlob(3, dstKeyEncyptedLoggEntry.getEncryptedData());
        statementStoreTransactionLog.bindString(4, timestamp);
        statementStoreTransactionLog.bindString(5, logVersion);
        statementStoreTransactionLog.bindBlob(6, checksum);
        // executeInsert returns -1 on failure, which is turned into an exception below.
        long id = statementStoreTransactionLog.executeInsert();

        statementStoreTransactionLog.clearBindings();
        statementStoreTransactionLog.close();

        // did we insert successfully?
        if (id == -1) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Matches on transaction_log_id only and never reads card_id, so the result carries no card
     * id. Returns null when no row matches.
     */
    private TransactionLogsTableData getTransactionLogTableData(String transactionLogId) {
        verifyDataTamperAsync();
        final SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        final String sql = "SELECT * FROM transaction_logs" + " WHERE transaction_log_id = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{transactionLogId});
        TransactionLogsTableData transactionLogsTableData = null;
        // did we get a transactionLog
        if (cursor.moveToFirst()) {
            transactionLogsTableData = new TransactionLogsTableData();
            String transactionLogIdStr = cursor.getString(cursor.getColumnIndex("transaction_log_id"));
            String transactionId = cursor.getString(cursor.getColumnIndex("transaction_id"));
            String timestamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
            String logVersion = cursor.getString(cursor.getColumnIndex("log_version"));
            byte[] transactionData = cursor.getBlob(cursor.getColumnIndex("transaction_data"));
            byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
            transactionLogsTableData.setTransactionLogId(transactionLogIdStr);
            transactionLogsTableData.setTransactionId(transactionId);
            transactionLogsTableData.setTimestamp(timestamp);
            transactionLogsTableData.setLogVersion(logVersion);
            transactionLogsTableData.setTransactionData(transactionData);
            transactionLogsTableData.setChecksum(checksum);
        }

        // cleanup
        cursor.close();

        return transactionLogsTableData;
    }

    /**
     * Wipes all transaction logs
     */

    public void wipeAllTransactionLogs() {
        // Removes the logs of every card, with no count or tamper check.
        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        // Delete the records from transaction_logs table
        database.delete("transaction_logs", null, null);
    }

    /**
     * Rolls over transaction logs
     *
     * @param rolloverData including the keys to carry out the rollover
     * @throws GeneralSecurityException exception indicating a cryptography problem
     */
    public void rolloverTransactionLogs(RolloverData rolloverData) throws GeneralSecurityException {
        // Each row's ciphertext is re-encrypted from the current key to the alternate key and
        // given a new checksum under the alternate MAC key. Rows are updated in one transaction,
        // so an exception partway rolls back the rows already converted.
        List<TransactionLogsTableData> transactionLogsTableDataList = getTransactionLogTableDataList();
        final SQLiteDatabase transactionDatabase = mDatabaseHelper.getWritableDatabase();
        transactionDatabase.beginTransaction();
        try {
            for (int i = 0; i < transactionLogsTableDataList.size(); i++) {
                String cardId = transactionLogsTableDataList.get(i).getCardId();
                String logVersion = transactionLogsTableDataList.get(i).getLogVersion();
                String transactionId = transactionLogsTableDataList.get(i).getTransactionId();
                String timeStamp = transactionLogsTableDataList.get(i).getTimestamp();
                byte[] transactionData = transactionLogsTableDataList.get(i).getTransactionData();
                String transactionLogId = transactionLogsTableDataList.get(i).getTransactionLogId();
                byte[] updatedTransactionData = rolloverData.getDataStorageKeyDataRollover()
                        .rolloverData(
                                rolloverData.getCurrentDataStorageEncryptionKeyId(),
                                rolloverData.getAlternateDataStorageEncryptionKeyId(),
                                transactionData);
                // Same field order as the verification string, built from the re-encrypted ciphertext.
                String unProtectedData = cardId + transactionId + logVersion + timeStamp + ByteArray.of(updatedTransactionData).toHexString();
                mLogUtils.debugLog("Rollover transaction logs unprotectedData : " + unProtectedData);
                // Uses the alternate MAC key directly instead of calculateChecksum, pairing the
                // checksum with the key the data was just moved to.
                byte[] checksum = mDatabaseCrypto.generateMac(rolloverData.getAlternateDataStorageMacKeyId(), unProtectedData.getBytes());
                mLogUtils.debugLog("Rollover transaction logs unprotectedData checksum : " + ByteArray.of(checksum).toHexString());
                final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
                SQLiteStatement statementRolloverTransactionLog = database.compileStatement(
                        "UPDATE transaction_logs SET transaction_data = ?, checksum = ?  "
                                + "WHERE  "
                                + "card_id = ? "
                                + "AND transaction_log_id = ?; "
                );
                statementRolloverTransactionLog.bindBlob(1, updatedTransactionData);
                statementRolloverTransactionLog.bindBlob(2, checksum);
                // Matches on card id and log id together.
                statementRolloverTransactionLog.bindString(3, cardId);
                statementRolloverTransactionLog.bindString(4, transactionLogId);
                statementRolloverTransactionLog.executeUpdateDelete();
                statementRolloverTransactionLog.clearBindings();
                statementRolloverTransactionLog.close();
            }
            transactionDatabase.setTransactionSuccessful();
        } finally {
            transactionDatabase.endTransaction();
        }
    }

    @Override
    public void processTamperDetection() {
        // A detected tamper is only logged here; nothing is wiped or thrown.
        TamperState transactionlogTamperState = verifyAndReportTransactionLogTableTamperState();
        if (transactionlogTamperState == TamperState.TAMPERED) {
            mLogUtils.infoLog("Transaction Logs Table | TAMPERED");
        }
    }

}
