/*
 * Persists card profiles in the card_profiles_lists SQLite table, storing each profile encrypted
 * together with a checksum computed over the card id, profile version, card state and stored blob,
 * so rows can later be checked for tampering. Reads go through an in-memory cache that
 * refreshCache rebuilds from the whole table whenever a write has marked it dirty, and lookups
 * also start an asynchronous tamper check first. Each write method recomputes the row checksum
 * from the values it stores and then marks the cache dirty, so the next read reloads. Two rollover
 * paths rewrite profiles inside one transaction, and processTamperDetection rebuilds each row's
 * checksum input and hands it to the inherited tamper verification.
 */
package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.database.models.CardProfileTableData;
import com.sylatix.mpsdk.database.models.CardProfileTableDataCache;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardProfileDataHelper extends BaseDataHelper {

    // In-memory copy of the card profile table, reloaded when marked dirty
    private final CardProfileTableDataCache mCardProfileCardProfileTableDataCache = new CardProfileTableDataCache();

    public CardProfileDataHelper(DatabaseContext databaseContext) {
        super(databaseContext);
    }

    /**
     * Encrypts the plaintext first, then inserts a new row or updates the existing one depending
     * on whether the cache holds the card id; an existing card keeps its current state. The
     * caller's serializedCardProfile array is wiped afterwards, so it cannot be reused once this
     * returns.
     */
    public void saveCardProfile(String cardId, byte[] serializedCardProfile, String cardProfileVersion) {
        // Encrypt data for storage
        DstDekEncryptedData encryptedCardProfile = encryptDataForStorage(serializedCardProfile);

        mLogUtils.debugLog("Storing Card Profile Version: " + cardProfileVersion);

        // This lookup refreshes the cache and starts an async tamper check before the
        // insert-or-update choice is made.
        CardProfileTableData cardProfileTableData = getCachedCardProfileDataForCardId(cardId);
        if (cardProfileTableData == null) {
            // Add new card
            addNewCard(cardId, cardProfileVersion, encryptedCardProfile);

        } else {
            // update existing card
            updateExistingCard(cardId, cardProfileVersion, cardProfileTableData.getCardState(), encryptedCardProfile);
        }

        // Clean card profile data from memory
        DatabaseUtils.clearByteArray(serializedCardProfile);

        // Force a DB reload next time we need the information
        mCardProfileCardProfileTableDataCache.setDirty();
    }

    /**
     * Rewrites profile_data, version and checksum only; card_state is left untouched, which is why
     * the current state is passed in and folded into the checksum. Example: cardId "C1", version
     * "1.0" and state 3 give the prefix "C11.03", followed by the string form of the encrypted
     * blob's ByteArray.
     */
    private void updateExistingCard(String cardId, String cardProfileVersion, int cardState, DstDekEncryptedData encryptedCardProfile) {
        SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();

        String unprotectedData = cardId + cardProfileVersion + cardState + ByteArray.of(encryptedCardProfile.getEncryptedData());
        byte[] checksum = calculateChecksum(unprotectedData);

        mLogUtils.debugLog("Update CardProfile | unprotected data : " + unprotectedData);

        SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ?  , profile_data_version = ? , checksum = ? WHERE  card_id = ? ;");
        sqLiteStatement.bindBlob(1, encryptedCardProfile.getEncryptedData());
        sqLiteStatement.bindString(2, cardProfileVersion);
        sqLiteStatement.bindBlob(3, checksum);
        sqLiteStatement.bindString(4, cardId);

        // A card id with no row leaves the table unchanged and the method returns normally.
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.clearBindings();
        sqLiteStatement.close();
    }

    /**
     * New rows always start in CardState.NOT_ACTIVATED, and the checksum string is built from that
     * state's numeric value so it matches what refreshCache later reads back from card_state.
     */
    private void addNewCard(String cardId, String cardProfileVersion, DstDekEncryptedData encryptedCardProfile) {
        SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();

        SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement(
                "INSERT INTO card_profiles_lists ( card_id , profile_data , card_state , profile_data_version , checksum )  VALUES (?,?,?,?,?);");

        String unprotected = (cardId + cardProfileVersion + String.valueOf(CardState.NOT_ACTIVATED.getValue()) + ByteArray.of(encryptedCardProfile.getEncryptedData()));
        byte[] checksum = calculateChecksum(unprotected);

        mLogUtils.debugLog("Save CardProfile | unprotected data : " + unprotected);

        sqLiteStatement.bindString(1, cardId);
        sqLiteStatement.bindBlob(2, encryptedCardProfile.getEncryptedData());
        sqLiteStatement.bindLong(3, CardState.NOT_ACTIVATED.getValue());
        sqLiteStatement.bindString(4, cardProfileVersion);
        sqLiteStatement.bindBlob(5, checksum);

        // Execute and clear bindings
        long sqliteExecuteResult = sqLiteStatement.executeInsert();
        sqLiteStatement.clearBindings();
        sqLiteStatement.close();

        // executeInsert returns -1 when the insert fails; the statement is closed first so it is
        // released before the unchecked exception propagates.
        if (sqliteExecuteResult == -1) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Reloads only when dirty; a clean cache is kept as is. The method lock serialises concurrent
     * refreshes on this helper, and the inner block also locks the cache object itself while its
     * contents are replaced.
     */
    private synchronized void refreshCache() {
        if (!mCardProfileCardProfileTableDataCache.isDirty()) {
            mLogUtils.debugLog("Using current cache");
            return;
        }

        mLogUtils.beginLog("refreshCache");
        mLogUtils.debugLog("Reloading data from DB");

        synchronized (mCardProfileCardProfileTableDataCache) {
            SQLiteDatabase sqliteDatabase = mDatabaseHelper.getReadableDatabase();

            // The whole table is read on every reload and the resulting list is handed to
            // resetAndCreateCache in one call, rather than patching individual rows.
            Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM card_profiles_lists", null);

            List<CardProfileTableData> cardProfileTableDataList = new ArrayList<>();
            // An empty table makes moveToFirst return false, so an empty list is passed on.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    CardProfileTableData cardProfileTableData = new CardProfileTableData();

                    cardProfileTableData.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                    cardProfileTableData.setCardState(cursor.getInt(cursor.getColumnIndex("card_state")));
                    cardProfileTableData.setCardProfileVersion(cursor.getString(cursor.getColumnIndex("profile_data_version")));
                    cardProfileTableData.setChecksum(cursor.getBlob(cursor.getColumnIndex("checksum")));
                    cardProfileTableData.setCardProfileData(cursor.getBlob(cursor.getColumnIndex("profile_data")));

                    cardProfileTableDataList.add(cardProfileTableData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            mCardProfileCardProfileTableDataCache.resetAndCreateCache(cardProfileTableDataList);
        }
        mLogUtils.debugLog("after Reloading data from DB");
        mLogUtils.endLog("refreshCache");
    }

    /**
     * Rebuilds each row's checksum input from the cached columns and passes its bytes, with the
     * stored checksum, to verifyAndReportDataTamper. The loop stops at the first row reported as
     * tampered, so later rows are not checked; an empty table yields NO_TAMPER_DETECTED.
     */
    private TamperState verifyAndReportCardProfileTableTamperState() {
        mLogUtils.beginLog("verifyAndReportCardProfileTableTamperState");

        boolean isTampered = false;

        mLogUtils.debugLog("before iterator getCardProfileTableDataList");

        // refreshCache checks the dirty flag itself, so this guard only skips a redundant call
        // when the cache is already current.
        if (mCardProfileCardProfileTableDataCache.isDirty()) {
            refreshCache();
        }

        // Iterates over an array copy of the cached list rather than over the list itself.
        CardProfileTableData[] cardProfileTableData = getCardProfileTableDataArray();

        for (CardProfileTableData listItem : cardProfileTableData) {
            String cardId = listItem.getCardId();
            String cardState = String.valueOf(listItem.getCardState());
            String cardProfileVersion = listItem.getCardProfileVersion();
            byte[] cardProfileData = listItem.getCardProfileData();
            byte[] checksum = listItem.getChecksum();

            // Uses the hex string of the stored blob; this string must match, byte for byte, the
            // one used when the checksum was written, or a valid row is reported as tampered.
            String cardProfileRowData = cardId + cardProfileVersion + cardState + ByteArray.of(cardProfileData).toHexString();

            mLogUtils.debugLog("Is CardProfileTable Tampered | unprotected data : " + cardProfileRowData);

            isTampered = verifyAndReportDataTamper("Card profile table", checksum, cardProfileRowData.getBytes());
            if (isTampered) {
                mLogUtils.debugLog("Card profile table is tampered");
                break;
            }
        }

        mLogUtils.debugLog("after iterator getCardProfileTableDataList");
        mLogUtils.endLog("verifyAndReportCardProfileTableTamperState");
        return isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * toArray fills the pre-sized array from the cached list, giving the caller a separate array
     * of the same row objects.
     */
    private CardProfileTableData[] getCardProfileTableDataArray() {
        List<CardProfileTableData> cardProfileTableDataList = mCardProfileCardProfileTableDataCache.getCache();
        CardProfileTableData[] cardProfileTableData = new CardProfileTableData[cardProfileTableDataList.size()];
        return cardProfileTableDataList.toArray(cardProfileTableData);
    }

    /**
     * Used by the key rollover path to get every row after making sure the cache reflects the
     * database.
     */
    private List<CardProfileTableData> getCardProfileTableDataList() {
        // ensure local cache is up to date with DB
        refreshCache();

        return mCardProfileCardProfileTableDataCache.getCache();
    }

    /**
     * Reads the current state through the cache instead of taking it as a parameter, then rewrites
     * blob, version and checksum. If the card id has no row, the state is CardState.UNKNOWN's
     * value and the UPDATE matches nothing, so nothing is stored and no error is raised.
     */
    public void updateCardProfile(String cardId, byte[] serializedCardProfile, String cardProfileVersion) {
        SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();

        DstDekEncryptedData encryptedCardProfile = encryptDataForStorage(serializedCardProfile);

        // getCardStateByCardId refreshes the cache before the write, so the checksum uses the
        // state currently stored.
        String cardState = String.valueOf(getCardStateByCardId(cardId));
        ByteArray cardProfileData = ByteArray.of(encryptedCardProfile.getEncryptedData());
        String unprotectedData = cardId + cardProfileVersion + cardState + cardProfileData;
        byte[] checksum = calculateChecksum(unprotectedData);

        SQLiteStatement sqLiteStmt = sqliteDatabase.compileStatement(
                "UPDATE card_profiles_lists SET profile_data = ? , profile_data_version = ? , checksum = ? WHERE  card_id = ? ");

        sqLiteStmt.bindBlob(1, encryptedCardProfile.getEncryptedData());
        sqLiteStmt.bindString(2, cardProfileVersion);
        sqLiteStmt.bindBlob(3, checksum);
        sqLiteStmt.bindString(4, cardId);

        sqLiteStmt.executeUpdateDelete();

        sqLiteStmt.clearBindings();
        sqLiteStmt.close();

        mCardProfileCardProfileTableDataCache.setDirty();

    }

    // Get current Card State in DB corresponding to the given Card Id
    public int getCardStateByCardId(String cardId) {
        CardProfileTableData cardProfileTableData = getCachedCardProfileDataForCardId(cardId);
        if (cardProfileTableData != null) {
            return cardProfileTableData.getCardState();
        }

        // An absent card id yields CardState.UNKNOWN's value rather than an exception, so callers
        // have to compare against it.
        return CardState.UNKNOWN.getValue();
    }

    // Get current decrypted Card profile in DB corresponding to the given Card Id
    public byte[] getCardProfileByCardId(String cardId) {
        CardProfileTableData cardProfileTableData = getCachedCardProfileDataForCardId(cardId);

        // No row for the card id gives null; otherwise the stored blob is decrypted with the
        // inherited unEncryptDataForStorage.
        if (cardProfileTableData == null) {
            return null;
        }

        // Decrypt card profile byte[]
        byte[] unEncryptedCardProfileData = unEncryptDataForStorage(new DstDekEncryptedData(cardProfileTableData.getCardProfileData()));

        return unEncryptedCardProfileData;
    }

    /**
     * Lookups by card id go through here, so each one starts a background tamper check and reloads
     * the cache when dirty; find returns null when the id is absent.
     */
    @Nullable
    private CardProfileTableData getCachedCardProfileDataForCardId(String cardId) {
        // Trigger an asynchronous tamper check of the DB
        verifyDataTamperAsync();

        // ensure local cache is up to date with DB, reload if need be
        refreshCache();

        return mCardProfileCardProfileTableDataCache.find(cardId);
    }

    // Get the version of the current Card profile in DB corresponding to the given Card Id
    public String getCardProfileVersionByCardId(String cardId) {
        CardProfileTableData cardProfileTableData = getCachedCardProfileDataForCardId(cardId);

        if (cardProfileTableData == null) {
            return null;
        }
        return cardProfileTableData.getCardProfileVersion();

    }

    // Set card state in DB for the given Card Id
    public void saveCardStateByCardId(String cardId, int state) {
        // Reads version and encrypted data straight from the database rather than the cache, so
        // the new checksum covers the values stored next to the new state. If the card id has no
        // row, version and data stay null and the UPDATE that follows matches no row.
        SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();

        SQLiteStatement sqLiteStmt = sqliteDatabase.compileStatement(
                "UPDATE card_profiles_lists SET card_state = ?  , checksum = ?  WHERE card_id = ? ");

        // Read current card profile version and data
        String[] args = {cardId};
        Cursor cursor = sqliteDatabase.rawQuery("SELECT * FROM card_profiles_lists WHERE card_id = ?", args);
        String cardProfileVersion = null;
        byte[] cardProfileData = null;
        if (cursor.moveToFirst()) {
            cardProfileVersion = cursor.getString(cursor.getColumnIndex("profile_data_version"));
            cardProfileData = cursor.getBlob(cursor.getColumnIndex("profile_data"));
        }
        cursor.close();

        // The field order cardId, version, state, data matches the other writers so the tamper
        // check can rebuild the same string.
        String unprotected = (cardId + cardProfileVersion + String.valueOf(state) + ByteArray.of(cardProfileData));
        byte[] checksum = calculateChecksum(unprotected);

        sqLiteStmt.bindLong(1, state);
        sqLiteStmt.bindBlob(2, checksum);
        sqLiteStmt.bindString(3, cardId);

        sqLiteStmt.executeUpdateDelete();

        sqLiteStmt.clearBindings();
        sqLiteStmt.close();

        mCardProfileCardProfileTableDataCache.setDirty();
    }

    // Get all Card Ids in DB
    public List<String> getAllCardIds() {
        // Does the same two steps as the card-id lookups; ids come out in the order the cache list
        // holds them, which follows the table query order.
        verifyDataTamperAsync();

        // ensure local cache is up to date with DB, reload if need be
        refreshCache();

        List<String> cardIdList = new ArrayList<>();
        for (CardProfileTableData listItem : mCardProfileCardProfileTableDataCache.getCache()) {
            cardIdList.add(listItem.getCardId());
        }
        return cardIdList;
    }

    // Wipe card specific data
    public void wipeCardProfileAndRelatedData(String cardId) {
        SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();

        String whereClause = "card_id = ? ";
        String[] whereArgs = {cardId};

        // Check if a corresponding row exists
        long rows = android.database.DatabaseUtils.queryNumEntries(sqliteDatabase, "card_profiles_lists", whereClause, whereArgs);
        if (rows == 0) {
            return;
        }

        SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement("DELETE FROM card_profiles_lists WHERE card_id = ? ;");
        sqLiteStatement.bindString(1, cardId);

        // Execute and clear bindings
        int sqliteExecuteResult = sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.clearBindings();
        sqLiteStatement.close();

        // A zero delete count after a positive row count is treated as a database failure.
        if (sqliteExecuteResult == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }

        mCardProfileCardProfileTableDataCache.setDirty();
    }

    /**
     * Re-encrypts the given plaintext profiles with encryptDataForStorage inside one transaction,
     * keeping each card's state and version from the cache and checksumming the hex string of the
     * new blob. Ids with no cached row are skipped. The cache is marked dirty in the finally
     * block, so it reloads even when an exception rolls the transaction back.
     */
    public void rolloverCardProfiles(HashMap<String, byte[]> cardProfilesToRollover) {
        SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();

        sqliteDatabase.beginTransaction();

        try {
            for (Map.Entry<String, byte[]> entry : cardProfilesToRollover.entrySet()) {
                byte[] serializedCardProfile = entry.getValue();
                DstDekEncryptedData encryptedCardProfile = encryptDataForStorage(serializedCardProfile);

                SQLiteStatement sqLiteStatement = sqliteDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;");

                String cardId = entry.getKey();
                // Inside the loop the cache is not yet dirty, so this lookup reuses the cached
                // state and version; it still starts one async tamper check per entry.
                CardProfileTableData cardProfileTableData = getCachedCardProfileDataForCardId(cardId);
                if (cardProfileTableData != null) {
                    String cardState = String.valueOf(cardProfileTableData.getCardState());
                    String cardProfileVersion = cardProfileTableData.getCardProfileVersion();
                    byte[] cardProfileData = encryptedCardProfile.getEncryptedData();
                    String unprotectedData = cardId + cardProfileVersion + cardState + ByteArray.of(cardProfileData).toHexString();
                    byte[] checksum = calculateChecksum(unprotectedData);

                    sqLiteStatement.bindBlob(1, cardProfileData);
                    sqLiteStatement.bindBlob(2, checksum);
                    sqLiteStatement.bindString(3, cardId);
                    sqLiteStatement.executeUpdateDelete();
                    sqLiteStatement.clearBindings();
                }
                // The statement is compiled per entry and closed on both branches, including
                // skipped ids.
                sqLiteStatement.close();
            }

            // Without this call endTransaction rolls back every update made in the loop.
            sqliteDatabase.setTransactionSuccessful();
        } finally {
            sqliteDatabase.endTransaction();
            mCardProfileCardProfileTableDataCache.setDirty();
        }
    }

    // Wipe all card profiles
    public void wipeAllCardProfiles() {
        SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();
        // A null whereClause deletes every row in the table.
        sqliteDatabase.delete("card_profiles_lists", null, null);
        mCardProfileCardProfileTableDataCache.setDirty();
    }

    /**
     * Moves every stored profile from the current storage key to the alternate one: the rollover
     * object transforms each encrypted blob, and the checksum is a MAC under the alternate MAC
     * key, computed by mDatabaseCrypto directly rather than through calculateChecksum. All rows
     * are rewritten in one transaction.
     */
    public void rolloverCardProfiles(RolloverData rolloverData) throws GeneralSecurityException {
        // de/re-encrypt card profile data
        // re-sign the record

        List<CardProfileTableData> cardProfileTableDataList = getCardProfileTableDataList();

        final SQLiteDatabase transactionDatabase = mDatabaseHelper.getWritableDatabase();
        transactionDatabase.beginTransaction();
        try {
            for (CardProfileTableData listItem : cardProfileTableDataList) {
                String cardId = listItem.getCardId();
                String cardState = String.valueOf(listItem.getCardState());
                String cardProfileVersion = listItem.getCardProfileVersion();
                byte[] cardProfileData = listItem.getCardProfileData();

                // The blob is passed as stored, still encrypted, with the current and alternate
                // key ids; the returned bytes replace profile_data.
                byte[] updatedCardProfileData =
                        rolloverData.getDataStorageKeyDataRollover()
                                .rolloverData(
                                        rolloverData.getCurrentDataStorageEncryptionKeyId(),
                                        rolloverData.getAlternateDataStorageEncryptionKeyId(),
                                        cardProfileData);

                // Same field order and hex form the tamper check rebuilds, so the string it
                // verifies matches this one.
                String unprotectedData = cardId + cardProfileVersion + cardState + ByteArray.of(updatedCardProfileData).toHexString();

                mLogUtils.debugLog("Rollover card profile unprotectedData : " + unprotectedData);

                byte[] checksum = mDatabaseCrypto.generateMac(rolloverData.getAlternateDataStorageMacKeyId(), unprotectedData.getBytes());

                mLogUtils.debugLog("Rollover card profile unprotectedData checksum : " + ByteArray.of(checksum).toHexString());

                SQLiteDatabase sqliteDatabase = mDatabaseHelper.getWritableDatabase();

                SQLiteStatement statement = sqliteDatabase.compileStatement("UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;");

                statement.bindBlob(1, updatedCardProfileData);
                statement.bindBlob(2, checksum);
                statement.bindString(3, cardId);

                statement.executeUpdateDelete();
                statement.clearBindings();
                statement.close();
            }
            transactionDatabase.setTransactionSuccessful();
        } finally {
            transactionDatabase.endTransaction();
        }

        // Placed after the try, so an exception leaves the cache flag as it was.
        mCardProfileCardProfileTableDataCache.setDirty();
    }

    /**
     * Runs the table check; a tampered result is logged at info level and nothing further is done
     * here.
     */
    @Override
    public void processTamperDetection() {
        TamperState tamperState = verifyAndReportCardProfileTableTamperState();
        if (tamperState == TamperState.TAMPERED) {
            mLogUtils.infoLog("CardProfile Data Table | TAMPERED");
        }
    }
}
