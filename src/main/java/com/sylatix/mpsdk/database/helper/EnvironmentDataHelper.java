/*
 * Stores one remote URL, encrypted for storage, in the environment_data_container table next to a
 * checksum. The checksum is computed over the hex text of the stored ciphertext, not over the
 * plain URL. Saving encrypts the URL through the inherited helpers, hex-encodes the ciphertext,
 * computes the checksum, then inserts or updates. Reads call verifyDataTamperAsync before
 * decrypting the first row. processTamperDetection recomputes the check for every row, and
 * rollover re-encrypts the rows under an alternate storage key and MAC key. All database, crypto
 * and logging access goes through the inherited mDatabaseHelper, mDatabaseCrypto and mLogUtils
 * fields.
 */
package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.EnvironmentTableData;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to handle environment data related queries to the database
 */
public class EnvironmentDataHelper extends BaseDataHelper {

    /**
     * The DatabaseContext goes to BaseDataHelper, from which this class inherits the database
     * helper, crypto and logging fields used below.
     */
    public EnvironmentDataHelper(final DatabaseContext databaseContext) {
        super(databaseContext);
    }

    /**
     * Stores a remoteManagementUrl into the database
     * @param remoteManagementUrl the URL to be stored in the database
     */
    public void saveRemoteManagementUrl(final String remoteManagementUrl) {
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
        long sqliteExecuteResult;
        // The row count chooses the statement. With zero rows an INSERT creates the row; with one
        // or more rows the UPDATE below runs, and it has no WHERE clause, so it rewrites every
        // row.
        final long numberOfRows = DatabaseUtils.queryNumEntries(sqliteDatabase, "environment_data_container");
        if (numberOfRows == 0) {
            final SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement(
                    "INSERT INTO environment_data_container ( remote_url , checksum )  VALUES (?,?);");
            String unprotectedData;
            // A null or empty URL is stored as SQL NULL, and the checksum is taken over the hex
            // text of a zero-length byte array.
            if (TextUtils.isEmpty(remoteManagementUrl)) {
                final byte[] url = new byte[0];
                unprotectedData = ByteArray.of(url).toHexString();
                sqLiteStatement.bindNull(1);
            } else {
                // The checksum covers the hex text of the ciphertext, not the plain URL. For
                // example, ciphertext bytes 0x0A 0xFF give a four-character hex string, and that
                // string is passed to calculateChecksum.
                final DstDekEncryptedData encryptedData = super.encryptDataForStorage(remoteManagementUrl.getBytes());
                unprotectedData = ByteArray.of(encryptedData.getEncryptedData()).toHexString();
                sqLiteStatement.bindBlob(1, encryptedData.getEncryptedData());
            }
            final byte[] checksum = super.calculateChecksum(unprotectedData);
            // The checksum is bound as parameter 2 and stored as a blob in the checksum column.
            sqLiteStatement.bindBlob(2, checksum);
            sqliteExecuteResult = sqLiteStatement.executeInsert();
            // The statement is cleared and closed before the result is checked, so it is released
            // even when the exception below is thrown.
            sqLiteStatement.clearBindings();
            sqLiteStatement.close();
            // executeInsert returns -1 when SQLite could not insert the row.
            if (sqliteExecuteResult == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        } else {
            final SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement(
                    "UPDATE environment_data_container SET remote_url = ?  , checksum = ? ;");

            String unprotectedData;
            if (TextUtils.isEmpty(remoteManagementUrl)) {
                final byte[] url = new byte[0];
                unprotectedData = ByteArray.of(url).toHexString();
                sqLiteStatement.bindNull(1);
            } else {
                final DstDekEncryptedData encryptedData = super.encryptDataForStorage(remoteManagementUrl.getBytes());
                unprotectedData = ByteArray.of(encryptedData.getEncryptedData()).toHexString();
                sqLiteStatement.bindBlob(1, encryptedData.getEncryptedData());
            }
            final byte[] checksum = super.calculateChecksum(unprotectedData);
            sqLiteStatement.bindBlob(2, checksum);

            // executeUpdateDelete returns the number of rows changed; zero means no row was
            // written.
            sqliteExecuteResult = sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.clearBindings();
            sqLiteStatement.close();
            if (sqliteExecuteResult == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    /**
     * Retrieves the remote management url from the database
     * @return the remote management url associated to the database row
     */
    public String getRemoteManagementUrl() {
        // The tamper check is started before the read, as in the other public readers.
        verifyDataTamperAsync();
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM environment_data_container", null);
        // An empty table yields null, and no decryption is attempted.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Only the first row is read, and the column is found by name, not by position.
        final byte[] protectedData = cursor.getBlob(cursor.getColumnIndex("remote_url"));
        cursor.close();
        final DstDekEncryptedData encryptedData = new DstDekEncryptedData(protectedData);
        // unEncryptDataForStorage removes the storage encryption applied by encryptDataForStorage
        // in saveRemoteManagementUrl.
        final byte[] unprotectedData = unEncryptDataForStorage(encryptedData);

        // The bytes are read as UTF-8. This matches String.getBytes() in saveRemoteManagementUrl,
        // because Android's default charset is UTF-8.
        return ByteArray.of(unprotectedData).toUtf8String();
    }


    /**
     * Verifies the MAC of database record for environment data table
     * @return {@link TamperState}
     */
    private TamperState verifyAndReportEnvironmentDataTableTamperState() {
        TamperState tamperState;
        boolean isTampered = false;

        // Every row is checked in table order, and the loop stops at the first row whose check
        // fails.
        final List<EnvironmentTableData> environmentTableDataList = getEnvironmentTableDataList();
        final int environmentTableDataCount = environmentTableDataList.size();

        if (environmentTableDataCount > 0) {
            for (int i = 0; i < environmentTableDataCount; i++) {
                final byte[] protectedBytes = environmentTableDataList.get(i).getRemoteManagementUrl();
                final byte[] providedMAC = environmentTableDataList.get(i).getChecksum();
                // Re-encoding the stored blob as hex rebuilds the exact text that was checksummed
                // at save time, so its bytes can be compared with the stored MAC.
                final String protectedData = ByteArray.of(protectedBytes).toHexString();
                mLogUtils.debugLog("Is EnvironmentTable Tampered | unprotected data : " + protectedData);
                isTampered = verifyAndReportDataTamper("Environment data table", providedMAC, protectedData.getBytes());

                if (isTampered) {
                    mLogUtils.debugLog("Environment data table is tampered");
                    break;
                }
            }
            // The result is TAMPERED only if some row failed; otherwise the loop ran over every
            // row without a mismatch.
            tamperState =  isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
        } else {
            // An empty table counts as no tamper detected.
            mLogUtils.debugLog("Environment table is empty");
            tamperState = TamperState.NO_TAMPER_DETECTED;
        }
        return tamperState;
    }


    /**
     * Retrieves entire EnvironmentTableData list from database table
     * @return list of EnvironmentTableData
     */
    private List<EnvironmentTableData> getEnvironmentTableDataList() {
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM environment_data_container", null);
        final List<EnvironmentTableData> environmentTableDataList = new ArrayList<>();
        // Rows are copied as raw blobs, with no decryption. Callers either verify the checksum or
        // re-encrypt the stored ciphertext.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final EnvironmentTableData environmentTableData = new EnvironmentTableData();
                final byte[] remoteUrl = cursor.getBlob(cursor.getColumnIndex("remote_url"));
                final byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
                environmentTableData.setRemoteManagementUrl(remoteUrl);
                environmentTableData.setChecksum(checksum);
                environmentTableDataList.add(environmentTableData);
                cursor.moveToNext();
            }
        }
        // The cursor is closed on both the empty and the non-empty path.
        cursor.close();
        return environmentTableDataList;
    }

    /**
     * Removes all data from the environment data table
     */
    public void wipeEnvironmentContainer() {
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
        // A null where clause deletes every row in the table.
        sqliteDatabase.delete("environment_data_container", null, null);
    }

    /**
     * Rolls over the existing data based on data storage key rollover data
     *
     * @param rolloverData a  {@link RolloverData} object holding existing storage key data
     */
    public void rolloverEnvironmentData(final RolloverData rolloverData) throws GeneralSecurityException {
        final List<EnvironmentTableData> environmentTableDataList = getEnvironmentTableDataList();
        for (int i = 0; i < environmentTableDataList.size(); i++) {
            final byte[] protectedData = environmentTableDataList.get(i).getRemoteManagementUrl();


            // rolloverData converts each stored ciphertext from the current storage encryption key
            // id to the alternate one.
            final byte[] reEncryptedData = rolloverData.getDataStorageKeyDataRollover().rolloverData(rolloverData.getCurrentDataStorageEncryptionKeyId(),
                                                                                                     rolloverData.getAlternateDataStorageEncryptionKeyId(),
                                                                                                     protectedData);

            final String unprotectedData = ByteArray.of(reEncryptedData).toHexString();
            mLogUtils.debugLog("Rollover environment unprotectedData : " + unprotectedData);
            // The new checksum uses the alternate MAC key id passed to
            // mDatabaseCrypto.generateMac, not calculateChecksum, and it covers the hex text of
            // the new ciphertext.
            final byte[] checksum = mDatabaseCrypto.generateMac(rolloverData.getAlternateDataStorageMacKeyId(), unprotectedData.getBytes());

            final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
            final SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement(
                    "UPDATE environment_data_container SET remote_url = ?, checksum = ? ;");
            sqLiteStatement.bindBlob(1, reEncryptedData);
            sqLiteStatement.bindBlob(2, checksum);
            sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.clearBindings();
            sqLiteStatement.close();
        }
    }

    /**
     * Processes the tamper detection in environment data table
     */
    @Override
    public void processTamperDetection() {
        // The tamper state is only logged here; nothing is returned or thrown.
        final TamperState environmentDataTableTamperState = verifyAndReportEnvironmentDataTableTamperState();
        if (environmentDataTableTamperState == TamperState.TAMPERED) {
            mLogUtils.infoLog("Environment Data Table | TAMPERED");
        }
    }
}
