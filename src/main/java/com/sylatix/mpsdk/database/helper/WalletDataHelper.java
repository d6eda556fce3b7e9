/*
 * Stores one encrypted wallet-data blob per card in the wallet_data_container table, each row
 * carrying a checksum over the card id, version and ciphertext hex. Saving encrypts, checksums and
 * then either updates or inserts. Reading decrypts a card's row back into a WalletData. Tamper
 * detection reloads every row and rechecks its checksum, and rollover re-encrypts and re-MACs
 * every row inside a single transaction. All work goes through mDatabaseHelper, mDatabaseCrypto
 * and mLogUtils, which come from BaseDataHelper and are not declared here.
 */
package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.models.WalletTableData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class WalletDataHelper extends BaseDataHelper {

    public WalletDataHelper(DatabaseContext databaseContext) {
        super(databaseContext);
    }

    /**
     * Wallet data saving
     *
     * @param cardId     the card id
     * @param walletData the wallet data to be saved
     */
    public void saveWalletDataForCardId(String cardId, WalletData walletData) {
        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();

        // The statement is picked by the existence check below, but both versions are then bound
        // by the same code with the same placeholder indices.
        SQLiteStatement statement;
        /* First check if we already have something stored for this cardId.
            If so, update it instead.
         */
        if (isWalletDataAlreadyStoredForCardId(cardId)) {
            // Update the existing wallet data for the given card id
            mLogUtils.debugLog("Update WalletData");
            statement = database.compileStatement(
                    "UPDATE wallet_data_container "
                            + "SET wallet_data = ?, wallet_data_version = ?, checksum = ?"
                            + " WHERE  card_id = ? ;"
            );
        } else {
            // Store new wallet data
            mLogUtils.debugLog("Save WalletData");
            // card_id is listed last so the INSERT placeholders line up with the UPDATE's: 1
            // wallet_data, 2 version, 3 checksum, 4 card_id.
            statement = database.compileStatement(
                    "INSERT INTO wallet_data_container ( "
                            + "wallet_data" +
                            " , wallet_data_version" +
                            " , checksum" +
                            " , card_id ) "
                            + " VALUES (?,?,?,?);"
            );
        }

        final byte[] sourceData = walletData.getData();
        final String version = walletData.getVersion();

        DstDekEncryptedData dstDekEncryptedData = encryptDataForStorage(sourceData);
        String unprotectedData;
        // With null data, column 1 is bound to SQL NULL and the checksum uses the hex of an empty
        // array where the ciphertext hex would go.
        if (sourceData != null) {
            // For card "c1" and version "3", the checksummed string is "c13" followed by the
            // ciphertext's hex, the same layout the tamper check rebuilds from the stored row.
            unprotectedData = cardId + version + ByteArray.of(dstDekEncryptedData.getEncryptedData()).toHexString();
            statement.bindBlob(1, dstDekEncryptedData.getEncryptedData());
        } else {
            unprotectedData = cardId + version + ByteArray.of(new byte[0]).toHexString();
            statement.bindNull(1);
        }
        byte[] checksum = calculateChecksum(unprotectedData);
        mLogUtils.debugLog("Saving WalletData | unprotected data : " + unprotectedData);
        // bindString rejects null, so a WalletData with a null version throws here.
        statement.bindString(2, version);
        statement.bindBlob(3, checksum);
        statement.bindString(4, cardId);
        // executeUpdateDelete runs either the UPDATE or the INSERT, and the returned count is not
        // used.
        statement.executeUpdateDelete();
        statement.clearBindings();
        statement.close();
    }

    /**
     * Check whether wallet data is already stored for the given card id
     *
     * @param cardIdentifier The card id whose wallet data should be checked.
     * @return boolean A flag indicating whether wallet data is already stored for the specified card.
     */
    private boolean isWalletDataAlreadyStoredForCardId(String cardIdentifier) {
        // Null or empty ids report "not stored", which always sends save down the INSERT path for
        // them.
        if (cardIdentifier == null || cardIdentifier.isEmpty()) {
            return false;
        }
        final SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        final String selection = "card_id" + " = ?";
        final String[] selectionArgs = {cardIdentifier};
        final long numResults;
        // Try to find the wallet data record based on the card id
        numResults = DatabaseUtils.queryNumEntries(database, "wallet_data_container", selection, selectionArgs);

        // Record exists if numResults is not 0.
        return numResults != 0;
    }

    /**
     * Wallet data getter
     *
     * @param cardId the card id
     * @return {@link WalletData} the wallet data, or null if none is stored
     */
    public WalletData getWalletDataForCardId(String cardId) {
        // Tamper verification is triggered before every read of wallet data.
        verifyDataTamperAsync();
        mLogUtils.debugLog("Get wallet data | card id : " + cardId);
        final SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        final String sql = "SELECT wallet_data,wallet_data_version FROM wallet_data_container"
                + " WHERE card_id = ? ";
        final Cursor cursor = database.rawQuery(sql, new String[]{cardId});

        WalletData walletData = null;

        // Only the first matching row is read; with no row the method returns null.
        if (cursor.moveToFirst()) {

            // It is wallet data so the content will be in the 1st column
            DstDekEncryptedData dstKeyEncyptedWalletData = new DstDekEncryptedData(
                    cursor.getBlob(cursor.getColumnIndex("wallet_data")));

            // The stored blob is ciphertext, so it must be decrypted before it is handed back.
            final byte[] data = unEncryptDataForStorage(dstKeyEncyptedWalletData);

            final String version = cursor.getString(cursor.getColumnIndex("wallet_data_version"));

            // The anonymous WalletData returns the captured locals, so getData hands out the same
            // decrypted array on every call of this instance.
            walletData = new WalletData() {

                @Override
                public String getVersion() {
                    return version;
                }

                @Override
                public byte[] getData() {
                    return data;
                }
            };
        }
        // cleanup
        cursor.close();

        return walletData;
    }

    private TamperState verifyAndReportWalletDataTableTamperState() {
        List<WalletTableData> walletTableDataList = getWalletDataTableDataList();
        final int walletTableDataCount = walletTableDataList.size();
        boolean isWalletTableTampered = false;
        // An empty table returns NO_TAMPER_DETECTED at once without calling the checksum verifier.
        if (walletTableDataCount > 0) {
            // The loop stops at the first row whose checksum fails, so the result is TAMPERED if
            // any row fails.
            for (int row = 0; row < walletTableDataCount; row++) {
                String version = walletTableDataList.get(row).getWalletDataVersion();
                String cardId = walletTableDataList.get(row).getCardId();
                ByteArray walletData = ByteArray.of(walletTableDataList.get(row).getWalletData());
                byte[] checksum = walletTableDataList.get(row).getChecksum();
                String unprotectedData = cardId + version + walletData;
                mLogUtils.debugLog("Is WalletData Tampered | unprotected data : " + unprotectedData);
                // A true result means the stored checksum did not match the recomputed data.
                isWalletTableTampered = verifyAndReportDataTamper("Wallet data table", checksum, unprotectedData.getBytes());
                if (isWalletTableTampered) {
                    mLogUtils.debugLog("Wallet data table is tampered");
                    break;
                }
            }
        } else {
            mLogUtils.debugLog("Wallet data table is empty");
            return TamperState.NO_TAMPER_DETECTED;
        }
        return isWalletTableTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    private List<WalletTableData> getWalletDataTableDataList() {
        final SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        final String sql = "SELECT * FROM wallet_data_container";
        Cursor cursor = database.rawQuery(sql, null);
        List<WalletTableData> rows = new ArrayList<>();
        // moveToFirst is false on an empty table, which yields an empty list; every row is read
        // raw, so wallet_data stays ciphertext here.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                WalletTableData tableData = new WalletTableData();
                tableData.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                tableData.setWalletDataVersion(cursor.getString(cursor.getColumnIndex("wallet_data_version")));
                tableData.setWalletData(cursor.getBlob(cursor.getColumnIndex("wallet_data")));
                tableData.setChecksum(cursor.getBlob(cursor.getColumnIndex("checksum")));
                rows.add(tableData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return rows;
    }

    /**
     * Wipes all wallet data
     */
    public void wipeAllWalletData() {
        // A null where clause deletes every row in the table.
        final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        // remove the records from the wallet_data_container table
        database.delete("wallet_data_container", null, null);
    }

    /**
     * Rollover wallet data
     *
     * @param rolloverData including the keys to carry out the rollover
     * @throws GeneralSecurityException exception indicating a cryptographic problem
     */
    public void rolloverWalletData(RolloverData rolloverData) throws GeneralSecurityException {
        // Re-encrypts each row from the current key to the alternate key and recomputes its
        // checksum under the alternate MAC key. Rows are written in one transaction, so an
        // exception partway rolls back the rows already converted.
        List<WalletTableData> walletTableDataList = getWalletDataTableDataList();
        // The rows are loaded before the transaction begins, so the loop works on that snapshot.
        final SQLiteDatabase transactionDatabase = mDatabaseHelper.getWritableDatabase();
        transactionDatabase.beginTransaction();
        try {
            for (int i = 0; i < walletTableDataList.size(); i++) {
                String version = walletTableDataList.get(i).getWalletDataVersion();
                String cardId = walletTableDataList.get(i).getCardId();
                byte[] walletTableData = walletTableDataList.get(i).getWalletData();
                // Converts the stored ciphertext from the current storage key to the alternate one
                // without exposing it to this class.
                byte[] updatedWalletTableData = rolloverData.getDataStorageKeyDataRollover()
                        .rolloverData(
                                rolloverData.getCurrentDataStorageEncryptionKeyId(),
                                rolloverData.getAlternateDataStorageEncryptionKeyId(),
                                walletTableData);
                // The checksum string keeps the same card id + version + ciphertext hex layout as
                // save, but it is computed over the new ciphertext.
                String unProtectedData = cardId + version + ByteArray.of(updatedWalletTableData).toHexString();
                mLogUtils.debugLog("Rollover wallet unprotectedData : " + unProtectedData);
                // The checksum is made with the alternate MAC key, matching the newly encrypted
                // data.
                byte[] checksum = mDatabaseCrypto.generateMac(rolloverData.getAlternateDataStorageMacKeyId(), unProtectedData.getBytes());
                final SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
                // The UPDATE is keyed only by card_id, which save keeps to one row per non-empty
                // card id.
                SQLiteStatement rolloverWalletDataStatement = database.compileStatement(
                        "UPDATE wallet_data_container SET wallet_data = ?, checksum = ?  "
                                + "WHERE  "
                                + "card_id = ? ;"
                );
                rolloverWalletDataStatement.bindBlob(1, updatedWalletTableData);
                rolloverWalletDataStatement.bindBlob(2, checksum);
                rolloverWalletDataStatement.bindString(3, cardId);
                rolloverWalletDataStatement.executeUpdateDelete();
                rolloverWalletDataStatement.clearBindings();
                rolloverWalletDataStatement.close();
            }
            // Reached only after every row is converted; if an exception skips it, endTransaction
            // discards all the updates.
            transactionDatabase.setTransactionSuccessful();
        } finally {
            transactionDatabase.endTransaction();
        }
    }

    @Override
    public void processTamperDetection() {
        // The tamper result is only logged here, at info level when tampering is found, and
        // nothing in the database is changed.
        TamperState walletTableTamperState = verifyAndReportWalletDataTableTamperState();
        if (walletTableTamperState == TamperState.TAMPERED) {
            mLogUtils.infoLog("Wallet Data Table | TAMPERED");
        }
    }

}
