/*
 * Keeps mobile keys that are already RMKek-encrypted in the mobile_keys table, one row per keyset
 * id and key type. Each value gets an extra storage encryption layer, and the row holds a checksum
 * over the keyset id, the key type and the hex of the stored ciphertext. Saving checks for an
 * existing row to choose between insert and update. Readers call verifyDataTamperAsync, strip the
 * storage layer and return RMKekEncryptedData. Two rollover paths exist: one replaces the values
 * of existing key types inside a transaction, and the other re-encrypts every row from the current
 * to the alternate storage key and MAC key. processTamperDetection rebuilds the checksum text for
 * every row and compares it with the stored MAC.
 */
package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.MobileKeysTableData;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to handle mobile keys related queries to the database
 */
public class MobileKeysHelper extends BaseDataHelper {

    /**
     * The context goes to BaseDataHelper, from which this class inherits the database helper,
     * crypto and logging fields.
     */
    public MobileKeysHelper(final DatabaseContext context) {
        super(context);
    }

    /**
     * Retrieves the mobile keyset id from the first row in the mobile keys table
     *
     * @return a String representing the mobile keyset id
     */
    public String getMobileKeySetId() {
        // The tamper check is started first, as in every public reader here.
        verifyDataTamperAsync();
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getReadableDatabase();
        // The query has no ORDER BY, so when several keysets exist the returned id is whichever
        // row SQLite yields first.
        final Cursor cursor = sqliteDatabase.rawQuery("SELECT mobile_keyset_id FROM mobile_keys", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        final String mobileKeySetId = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
        cursor.close();

        return mobileKeySetId;
    }


    /**
     * Verifies the MAC of database record for mobile keys table
     * @return {@link TamperState}
     */
    private TamperState verifyAndReportMobileKeysTableTamperState() {
        TamperState tamperState;
        boolean isTampered = false;

        final List<MobileKeysTableData> mobileKeysTableDataList = getMobileKeysTableDataList();
        final int mobileKeysTableDataCount = mobileKeysTableDataList.size();

        if (mobileKeysTableDataCount > 0) {
            // Every row is checked, and the loop stops at the first row whose MAC does not match.
            for (int i = 0; i < mobileKeysTableDataCount; i++) {
                final String mobileKeyType = mobileKeysTableDataList.get(i).getMobileKeyType();
                final String mobileKeySetId = mobileKeysTableDataList.get(i).getMobileKeysetId();
                // The stored ciphertext is hex-encoded so the checksum text matches the form used
                // when saving.
                final String providedMobileKeyValue = ByteArray.of(mobileKeysTableDataList.get(i).getMobileKeyValue()).toHexString();
                final byte[] providedMac = mobileKeysTableDataList.get(i).getChecksum();

                // The checksum text is the keyset id, then the key type, then the hex value. For
                // example, keyset "ks1", type "enc" and value bytes 0x01 0x02 give "ks1enc"
                // followed by four hex digits.
                final String protectedData = mobileKeySetId + mobileKeyType + providedMobileKeyValue;
                mLogUtils.debugLog("Is MobileKeysTable Tampered | unprotected data : " + protectedData);

                isTampered = verifyAndReportDataTamper("Mobile keys table", providedMac, protectedData.getBytes());
                if (isTampered) {
                    mLogUtils.debugLog("Mobile Keys table is tampered");
                    break;
                }
            }
            tamperState =  isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
        } else {
            // An empty table counts as no tamper detected.
            mLogUtils.debugLog("Mobile Keys table is empty");
            tamperState = TamperState.NO_TAMPER_DETECTED;
        }
        return tamperState;
    }


    /**
     * Retrieves entire MobileKeysTableData list from database table
     * @return list of MobileKeysTableData
     */
    private List<MobileKeysTableData> getMobileKeysTableDataList() {
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getReadableDatabase();
        // Every column is read raw, so values stay encrypted under the storage key.
        final Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM mobile_keys", null);
        final List<MobileKeysTableData> mobileKeysTableDataList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final MobileKeysTableData mobileKeysTableData = new MobileKeysTableData();
                final String mobileKeysetId = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
                final String mobileKeyType = cursor.getString(cursor.getColumnIndex("mobile_key_type"));
                final byte[] mobileKeyValue = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));
                final byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
                mobileKeysTableData.setMobileKeysetId(mobileKeysetId);
                mobileKeysTableData.setMobileKeyValue(mobileKeyValue);
                mobileKeysTableData.setMobileKeyType(mobileKeyType);
                mobileKeysTableData.setChecksum(checksum);
                mobileKeysTableDataList.add(mobileKeysTableData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return mobileKeysTableDataList;
    }

    /**
     * Retrieves the existing mobile keys types in a mobileKeysetId, in the mobile_keys table
     *
     * @param mobileKeysetId the unique ID for the mobile keys
     * @return a List of String that represents the mobile key types for the mobile keyset ID
     */
    public List<String> getMobileKeyTypesInKeySet(final String mobileKeysetId) {
        verifyDataTamperAsync();
        final List<String> mobileKeyTypes = new ArrayList<>();
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getReadableDatabase();
        // The keyset id is bound as a query argument, not concatenated into the SQL.
        final String[] selectionArgs = {mobileKeysetId};
        final Cursor cursor = sqliteDatabase.rawQuery("SELECT mobile_key_type FROM mobile_keys WHERE mobile_keyset_id = ?",
                selectionArgs);
        // No match yields an empty list, never null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return mobileKeyTypes;
        }
        // The do-while loop is used because moveToFirst has already placed the cursor on the first
        // row.
        do {
            mobileKeyTypes.add(cursor.getString(cursor.getColumnIndex("mobile_key_type")));
        } while (cursor.moveToNext());
        cursor.close();
        return mobileKeyTypes;
    }

    /**
     * Stores a mobile key into the database
     *
     * @param mobileKeysetId the ID of the mobile keyset related to the mobile key
     * @param mobileKeyType  the type of mobile key
     * @param mobileKey      the encrypted mobile key
     */
    public void saveEncryptedMobileKey(final String mobileKeysetId, final String mobileKeyType, final RMKekEncryptedData mobileKey) {
        // The storage layer wraps the RMKek ciphertext, so the stored value is encrypted twice.
        final DstDekEncryptedData encryptedData = super.encryptDataForStorage(mobileKey.getEncryptedData());
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
        long sqliteExecuteResult;
        // The existence check reuses getEncryptedMobileKey. That call also starts the tamper check
        // and decrypts any row it finds.
        final boolean doInsert = getEncryptedMobileKey(mobileKeysetId, mobileKeyType) == null;

        final SQLiteStatement sqLiteStatement;
        // Both statements take the value, checksum, keyset id and key type in the same parameter
        // order. This lets one set of bindings below serve either statement.
        if (doInsert) {
            sqLiteStatement = sqliteDatabase.compileStatement(
                    "INSERT INTO mobile_keys ( mobile_key_value , checksum , mobile_keyset_id , mobile_key_type )  VALUES (?,?,?,?);");
        } else {
            sqLiteStatement = sqliteDatabase.compileStatement(
                    "UPDATE mobile_keys SET mobile_key_value = ?  , checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;");
        }

        String unprotectedData;
        if (encryptedData != null) {
            unprotectedData = mobileKeysetId + mobileKeyType + ByteArray.of(encryptedData.getEncryptedData());
            sqLiteStatement.bindBlob(1, encryptedData.getEncryptedData());
        } else {
            // With no encrypted data, the column is NULL and the checksum text ends with the hex
            // of an empty array.
            unprotectedData = mobileKeysetId + mobileKeyType + ByteArray.of(new byte[0]).toHexString();
            sqLiteStatement.bindNull(1);
        }

        // calculateChecksum uses the current storage MAC settings of the base class, unlike
        // rollover, which passes the alternate MAC key explicitly.
        final byte[] checksum = super.calculateChecksum(unprotectedData);
        mLogUtils.debugLog("Save MobileKeys | unprotected data : " + unprotectedData);
        mLogUtils.debugLog("Save MobileKeys | Checksum : " + ByteArray.of(checksum).toHexString());
        sqLiteStatement.bindBlob(2, checksum);

        // Parameters 3 and 4 are the last two inserted columns for an insert, and the WHERE filter
        // for an update.
        sqLiteStatement.bindString(3, mobileKeysetId);
        sqLiteStatement.bindString(4, mobileKeyType);


        if (doInsert) {
            sqliteExecuteResult = sqLiteStatement.executeInsert();
        } else {
            sqliteExecuteResult = sqLiteStatement.executeUpdateDelete();
        }

        // The statement is released before the result check, so it is closed even when the
        // exception is thrown.
        sqLiteStatement.clearBindings();
        sqLiteStatement.close();

        // executeInsert returns -1 when the row could not be inserted, and that case is reported
        // as an IllegalArgumentException.
        if (sqliteExecuteResult == -1) {
            throw new IllegalArgumentException("Unable to store the mobile key");
        }
    }

    /**
     * Retrieves an encrypted mobile key
     *
     * @param mobileKeysetId the keyset id to which the mobile key belongs
     * @param mobileKeyType  the type of mobile key stored
     * @return the stored mobile key, or null if none is found
     */
    public RMKekEncryptedData getEncryptedMobileKey(final String mobileKeysetId, final String mobileKeyType) {
        verifyDataTamperAsync();
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getReadableDatabase();
        final String[] selectionArgs = {mobileKeysetId, mobileKeyType};
        final Cursor cursor = sqliteDatabase.rawQuery(
                "SELECT mobile_key_value FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ?",
                selectionArgs);
        // Returning null here is what makes saveEncryptedMobileKey choose an INSERT.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        final byte[] protectedData = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));
        cursor.close();
        final DstDekEncryptedData encryptedData = new DstDekEncryptedData(protectedData);
        // Only the storage layer is removed; the returned key is still RMKek-encrypted.
        final RMKekEncryptedData mobileKey = new RMKekEncryptedData(super.unEncryptDataForStorage(encryptedData));
        return mobileKey;
    }

    /**
     * Removes all the mobile keys for the mobile keyset ID provided
     *
     * @param mobileKeySetId the mobile keyset id to be wiped
     */
    public void wipeMobileKeysForKeySetId(final String mobileKeySetId) {
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
        // All key types stored under the given keyset id are deleted together.
        final SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement(
                "DELETE FROM mobile_keys WHERE mobile_keyset_id = ? ;");
        sqLiteStatement.bindString(1, mobileKeySetId);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.clearBindings();
        sqLiteStatement.close();
    }


    /**
     * Rolls over the existing stored mobile keys with the one provided as input parameter
     * @param mobileKeysetId the keyset id to which the mobile keys belong
     * @param rolloverData   the new mobile keys, mapped by mobile key type
     * @throws GeneralSecurityException if the keys could not be rolled over
     */
    public void rolloverMobileKeys(final String mobileKeysetId, final HashMap<String, RMKekEncryptedData> rolloverData) throws GeneralSecurityException {
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
        // The statement is compiled once and reused for each map entry, and its bindings are
        // cleared after each update.
        final SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement(
                "UPDATE mobile_keys SET mobile_key_value = ?, checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;");
        // All replacements commit together. An exception from encryption, lookup or the check
        // below leaves the transaction unmarked, so endTransaction rolls every update back.
        sqliteDatabase.beginTransaction();

        try {
            for (final Map.Entry<String, RMKekEncryptedData> entry : rolloverData.entrySet()) {
                // Each new value is storage-encrypted before the lookup, even for key types that
                // turn out to have no row.
                final DstDekEncryptedData encryptedKeyData = super.encryptDataForStorage(entry.getValue().getEncryptedData());
                final String mobileKeyType = entry.getKey();
                final MobileKeysTableData mobileKeysTableData = getMobileKeysTableData(mobileKeysetId, mobileKeyType);

                sqLiteStatement.bindBlob(1, encryptedKeyData.getEncryptedData());

                long sqliteExecuteResult;

                // A key type without an existing row is skipped, so this method never inserts a
                // row.
                if (mobileKeysTableData != null) {
                    final String keyAlias = mobileKeysTableData.getMobileKeysetId();
                    final byte[] keyValue = encryptedKeyData.getEncryptedData();
                    // The keyset id read back from the row equals mobileKeysetId, because the
                    // lookup filtered on it. The checksum text therefore matches the format used
                    // by saveEncryptedMobileKey.
                    final String unprotectedData = keyAlias + mobileKeyType + ByteArray.of(keyValue).toHexString();
                    final byte[] checksum = super.calculateChecksum(unprotectedData);
                    sqLiteStatement.bindBlob(2, checksum);
                    sqLiteStatement.bindString(3, mobileKeysetId);
                    sqLiteStatement.bindString(4, mobileKeyType);

                    sqliteExecuteResult = sqLiteStatement.executeUpdateDelete();
                    sqLiteStatement.clearBindings();

                    if (sqliteExecuteResult == -1) {
                        throw new IllegalArgumentException("Unable to store the mobile key");
                    }
                }
            }
            sqliteDatabase.setTransactionSuccessful();
        } finally {
            // The finally block ends the transaction and closes the shared statement on every
            // path, whether the loop succeeded or threw.
            sqliteDatabase.endTransaction();
            sqLiteStatement.close();
        }
    }

    /**
     * Retrieves the mobile keys data related to the mobile key type
     * @param mobileKeysetId the keyset id to which the mobile key belongs
     * @param keyType        the type of mobile key stored
     * @return The mobile key data related to the mobile key type
     */
    private MobileKeysTableData getMobileKeysTableData(final String mobileKeysetId, final String keyType) {
        // This lookup also starts the tamper check, once per map entry during rollover.
        verifyDataTamperAsync();
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getReadableDatabase();
        final String[] selectionArgs = {mobileKeysetId, keyType};
        final Cursor cursor = sqliteDatabase.rawQuery(
                "SELECT * FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ? ", selectionArgs);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        // A second moveToFirst would return to the same row, so only the first matching row fills
        // the result.
        final MobileKeysTableData mobileKeysTableData = new MobileKeysTableData();

        if (cursor.moveToFirst()) {
            final byte[] mobileKeyValue = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));
            final byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));
            // The keyset id and key type come from the arguments, not the cursor; they equal the
            // row's values because of the WHERE filter.
            mobileKeysTableData.setMobileKeysetId(mobileKeysetId);
            mobileKeysTableData.setMobileKeyValue(mobileKeyValue);
            mobileKeysTableData.setMobileKeyType(keyType);
            mobileKeysTableData.setChecksum(checksum);
            cursor.moveToNext();
        }
        cursor.close();
        return mobileKeysTableData;
    }

    /**
     * Removes all data from the table
     */
    public void wipeAllMobileKeys() {
        final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
        // A null where clause removes every mobile key row for all keysets.
        sqliteDatabase.delete("mobile_keys", null, null);
    }

    /**
     * Rolls over the existing data based on data storage key rollover data
     *
     * @param rolloverData a  {@link RolloverData} object holding existing storage key data
     */
    public void rolloverMobileKeys(final RolloverData rolloverData) throws GeneralSecurityException {

        // Rows are read before the transaction begins, and the loop re-encrypts exactly those
        // rows.
        final List<MobileKeysTableData> mobileKeysTableDataList = getMobileKeysTableDataList();
        final SQLiteDatabase transactionDatabase = mDatabaseHelper.getWritableDatabase();
        transactionDatabase.beginTransaction();
        try {
            for (int i =0; i < mobileKeysTableDataList.size(); i++) {
                final String keyType = mobileKeysTableDataList.get(i).getMobileKeyType();
                final String keyAlias = mobileKeysTableDataList.get(i).getMobileKeysetId();
                final byte[] protectedData = mobileKeysTableDataList.get(i).getMobileKeyValue();
                // Each stored ciphertext is converted from the current storage encryption key id
                // to the alternate one.
                final byte[] reEncryptedData = rolloverData.getDataStorageKeyDataRollover().rolloverData(rolloverData.getCurrentDataStorageEncryptionKeyId(),
                        rolloverData.getAlternateDataStorageEncryptionKeyId(),
                        protectedData);
                // The checksum text keeps the same keyset id, key type and hex value format as
                // saveEncryptedMobileKey, so tamper checks can still rebuild it.
                final String unprotectedData = keyAlias + keyType + ByteArray.of(reEncryptedData).toHexString();
                mLogUtils.debugLog("Rollover mobile keys unprotectedData : " + unprotectedData);
                // The checksum is computed with the alternate MAC key id, so it matches the data
                // re-encrypted under the alternate storage key.
                final byte[] checksum = mDatabaseCrypto.generateMac(rolloverData.getAlternateDataStorageMacKeyId(), unprotectedData.getBytes());

                // A statement is compiled for each row on the writable database. It runs inside
                // the transaction opened above and is closed after each update.
                final SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
                final SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement(
                        "UPDATE mobile_keys SET mobile_key_value = ?, checksum = ? WHERE mobile_keyset_id = ? AND mobile_key_type = ?  ;");
                sqLiteStatement.bindBlob(1, reEncryptedData);
                sqLiteStatement.bindBlob(2, checksum);
                sqLiteStatement.bindString(3, keyAlias);
                sqLiteStatement.bindString(4, keyType);
                sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.clearBindings();
                sqLiteStatement.close();

            }
            // The transaction is marked successful only after every row is updated; any exception
            // rolls all rows back in endTransaction.
            transactionDatabase.setTransactionSuccessful();
        } finally {
            transactionDatabase.endTransaction();
        }
    }

    /**
     * Processes the tamper detection in mobile keys table
     */
    @Override
    public void processTamperDetection() {
        // The tamper state is only logged here; the method returns nothing and throws nothing.
        final TamperState mobileKeysTableTamperState = verifyAndReportMobileKeysTableTamperState();
        if (mobileKeysTableTamperState == TamperState.TAMPERED) {
            mLogUtils.infoLog("MobileKeys Table | TAMPERED");
        }
    }
}
