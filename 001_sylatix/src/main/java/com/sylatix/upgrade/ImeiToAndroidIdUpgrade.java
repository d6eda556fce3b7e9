/*
 * Re-encrypts the protected columns of three tables, mobile_keys, card_profiles_list and suk_list,
 * moving them from the key DatabaseKeyCipher derives from the telephony device id to the key it
 * derives from Settings.Secure.ANDROID_ID. Each table goes through the same phases in turn. Every
 * row is read and its protected columns are decrypted with deriveDatabaseKey, then all rows are
 * deleted, then each record is inserted again with those columns passed through encrypt. The
 * tables are handled one after another, so a failure while reading a later table throws after the
 * earlier tables have already been rewritten by this method. Columns that are not encrypted are
 * copied as read.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.upgrade.model.CardProfileRecord;
import com.sylatix.upgrade.model.MobileKeyRecord;
import com.sylatix.upgrade.model.SukRecord;

import java.security.GeneralSecurityException;

/**
 * Upgrade to version where the database encryption key derivation moved from using imei to AndroidIdKey.
 */

public final class ImeiToAndroidIdUpgrade implements DatabaseUpgradeStep {
    /**
     * Supplies the MPA key that goes into both the old and the new key derivation.
     */
    private final DatabaseUpgradeHelper upgradeHelper;
    /**
     * Built at the start of upgrade from its arguments; both key derivations below need its
     * Context.
     */
    private DatabaseKeyCipher keyCipher;

    /**
     * @param upgradeHelper   responsible to perform upgrade
     */
    public ImeiToAndroidIdUpgrade(DatabaseUpgradeHelper upgradeHelper) {
        this.upgradeHelper = upgradeHelper;
    }
    @Override
    public final void upgrade(final SQLiteDatabase db, final Context context, DatabaseCrypto crypto) {
        // Both keys use the same salt from the MCBP shared preferences and the same MPA key, and
        // only the device identifier hashed into them differs, so the salt must stay unchanged for
        // the whole step.
        keyCipher = new DatabaseKeyCipher(context, upgradeHelper, crypto);
        // Re-encrypt the mobile keys using android id key
        final Cursor mobileKeyCursor = db.rawQuery("SELECT card_id , mobile_keyset_id , mobile_key_type , mobile_key_value FROM mobile_keys", null);
        // With no rows the cursor is just closed and mobile_keys is left untouched.
        if (mobileKeyCursor.moveToFirst()) {
            // Sized to the row count. index only advances on success; a row that fails ends the
            // upgrade before the table is cleared.
            final MobileKeyRecord mobileKeyRecords[] = new MobileKeyRecord[mobileKeyCursor.getCount()];
            int index = 0;
            do {
                try {
                    final String cardId = mobileKeyCursor.getString(mobileKeyCursor.getColumnIndex(
                            "card_id"));
                    final String mobileKeysetId = mobileKeyCursor.getString(mobileKeyCursor.getColumnIndex(
                            "mobile_keyset_id"));
                    final String mobileKeyType = mobileKeyCursor.getString(mobileKeyCursor.getColumnIndex(
                            "mobile_key_type"));
                    // deriveDatabaseKey reads the IMEI through TelephonyManager, which needs the
                    // READ_PHONE_STATE permission, and it is computed again for every row.
                    final byte[] mobileKeyValue = DatabaseKeyCipher.decrypt(mobileKeyCursor.getBlob(mobileKeyCursor.getColumnIndex(
                            "mobile_key_value")), keyCipher.deriveDatabaseKey());
                    mobileKeyRecords[index] = new MobileKeyRecord(cardId, mobileKeysetId, mobileKeyType, mobileKeyValue);
                    index++;
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                    throw new LdeUncheckedException("Unable to read the mobile key");
                }
            } while (mobileKeyCursor.moveToNext());
            // Closed only after all rows are held in memory, since the table is emptied next.
            mobileKeyCursor.close();

            //Clear existing entries
            db.delete("mobile_keys", null, null);
            // The column order in this INSERT differs from the SELECT, and the bind indexes below
            // follow the INSERT list.
            for (MobileKeyRecord mobileKeyRecord : mobileKeyRecords) {
                try {
                    final String insertStatement = String.format("INSERT INTO %s "
                                    + "( mobile_key_value , mobile_keyset_id , card_id , mobile_key_type ) "
                                    + " VALUES (?,?,?,?);",
                            "mobile_keys");
                    // try-with-resources closes each statement even when encrypt or the insert
                    // check throws.
                    try (final SQLiteStatement sQLiteStatement = db.compileStatement(insertStatement)) {
                    // encrypt derives the ANDROID_ID key on each call, pads the value with 0x80
                    // and zeros to the next multiple of 16 and encrypts with AES/ECB; a 16-byte
                    // key value becomes 32 bytes.
                    sQLiteStatement.bindBlob(1, keyCipher.encrypt(mobileKeyRecord.value));
                    sQLiteStatement.bindString(2, mobileKeyRecord.keysetId);
                    sQLiteStatement.bindString(3, mobileKeyRecord.cardId);
                    sQLiteStatement.bindString(4, mobileKeyRecord.keyType);

                    // A -1 from executeInsert means no row was written, and that case throws
                    // unchecked, unlike the checked crypto exceptions caught below.
                    if (sQLiteStatement.executeInsert() == -1) {
                        throw new LdeUncheckedException("Unable to store the mobile key");
                    }
                    }
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                }
            }
        } else {
            mobileKeyCursor.close();
        }

        //Re-encrypt the card profiles
        final Cursor cardProfileCursor = db.rawQuery("SELECT card_id , card_data , card_state , card_pin_state FROM card_profiles_list", null);
        // Sized before moveToFirst, unlike the other two tables; with zero rows it stays empty and
        // is never used.
        final CardProfileRecord[] cardProfileList = new CardProfileRecord[cardProfileCursor.getCount()];
        if (cardProfileCursor.moveToFirst()) {
            int index = 0;
            do {
                try {
                    final String cardId = cardProfileCursor.getString(cardProfileCursor.getColumnIndex(
                            "card_id"));
                    // Uses the same per-row IMEI key derivation as the mobile keys; card_data is
                    // only re-keyed here, and its format does not change.
                    final byte[] cardData = DatabaseKeyCipher.decrypt(cardProfileCursor.getBlob(cardProfileCursor.getColumnIndex(
                            "card_data")), keyCipher.deriveDatabaseKey());
                    final long cardState = cardProfileCursor.getLong(cardProfileCursor.getColumnIndex(
                            "card_state"));
                    final long cardPinState = cardProfileCursor.getLong(cardProfileCursor.getColumnIndex(
                            "card_pin_state"));
                    // State columns are kept as read and written back unchanged.
                    cardProfileList[index] = new CardProfileRecord(cardId, cardData, cardState, cardPinState);
                    index++;
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                    throw new LdeUncheckedException("Unable to read card profile");
                }
            } while (cardProfileCursor.moveToNext());
            cardProfileCursor.close();
            //Clear existing entries
            db.delete("card_profiles_list", null, null);
            // Runs after card_profiles_list was emptied and writes the same four columns back,
            // with card_data under the new key.
            for (CardProfileRecord cardProfileRecord : cardProfileList) {
                try {
                    final String insertStatement = String.format("INSERT INTO %s "
                                    + "( card_id , card_data , card_state , card_pin_state ) "
                                    + " VALUES (?,?,?,?);",
                            "card_profiles_list");
                    try (final SQLiteStatement sQLiteStatement = db.compileStatement(insertStatement)) {
                    sQLiteStatement.bindString(1, cardProfileRecord.cardId);
                    // Same padding rule: the ciphertext is the plain length rounded up to the next
                    // multiple of 16, plus a whole 16-byte block when the length already is one.
                    sQLiteStatement.bindBlob(2, keyCipher.encrypt(cardProfileRecord.cardData));
                    sQLiteStatement.bindLong(3, cardProfileRecord.cardState);
                    sQLiteStatement.bindLong(4, cardProfileRecord.cardPinState);
                    final long ret = sQLiteStatement.executeInsert();
                    // Bindings are cleared before the statement closes, although each record gets
                    // its own statement.
                    sQLiteStatement.clearBindings();
                    if (ret == -1) {
                        throw new LdeUncheckedException("Unable to update the database");
                    }
                    }
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                }
            }
        } else {
            cardProfileCursor.close();
        }

        //Re-Encrypt SUKS
        final Cursor cursor = db.rawQuery("SELECT suk_info, suk_id, suk_cl_umd, suk_cl_md, suk_rp_umd, suk_rp_md, idn, atc, hash, card_id FROM suk_list", null);
        // When suk_list is empty the rest of this block is skipped.
        if (cursor.moveToFirst()) {
            final SukRecord sukRecords[] = new SukRecord[cursor.getCount()];
            int index = 0;
            do {
                try {
                    // suk_info, idn, atc, hash and card_id are not encrypted and are copied
                    // through as read.
                    final byte[] info = cursor.getBlob(cursor.getColumnIndex("suk_info"));
                    final String sukId = cursor.getString(cursor.getColumnIndex("suk_id"));
                    // Each of the four key columns may be NULL; only non-null blobs are decrypted,
                    // and a NULL stays null in the record.
                    byte[] clUmd = cursor.getBlob(cursor.getColumnIndex("suk_cl_umd"));
                    if (clUmd != null) {
                        clUmd = DatabaseKeyCipher.decrypt(clUmd, keyCipher.deriveDatabaseKey());
                    }
                    byte[] clMd = cursor.getBlob(cursor.getColumnIndex("suk_cl_md"));
                    if (clMd != null) {
                        clMd = DatabaseKeyCipher.decrypt(clMd, keyCipher.deriveDatabaseKey());
                    }
                    byte[] rpUmd = cursor.getBlob(cursor.getColumnIndex("suk_rp_umd"));
                    if (rpUmd != null) {
                        rpUmd = DatabaseKeyCipher.decrypt(rpUmd, keyCipher.deriveDatabaseKey());
                    }
                    byte[] rpMd = cursor.getBlob(cursor.getColumnIndex("suk_rp_md"));
                    if (rpMd != null) {
                        rpMd = DatabaseKeyCipher.decrypt(rpMd, keyCipher.deriveDatabaseKey());
                    }
                    final byte[] idn = cursor.getBlob(cursor.getColumnIndex("idn"));
                    final byte[] atc = cursor.getBlob(cursor.getColumnIndex("atc"));
                    final String hash = cursor.getString(cursor.getColumnIndex("hash"));
                    final String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                    // The constructor arguments follow the SELECT order.
                    sukRecords[index] = new SukRecord(info, sukId, clUmd, clMd, rpUmd, rpMd, idn, atc, hash, cardId);
                    index++;
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                    throw new LdeUncheckedException("Unable to read the transaction credential");
                }
            } while (cursor.moveToNext());
            cursor.close();

            //Clear existing entries
            db.delete("suk_list", null, null);
            // The SUK rows are written back after suk_list has been emptied.
            for (SukRecord record : sukRecords) {
                try {
                    final String insertStatement = String.format("INSERT INTO %s "
                                    + "( suk_info , suk_id , suk_cl_umd , suk_cl_md , suk_rp_umd , suk_rp_md , idn , atc , hash , card_id ) "
                                    + " VALUES (?,?,?,?,?,?,?,?,?,?);",
                            "suk_list");
                    try (final SQLiteStatement sQLiteStatement = db.compileStatement(insertStatement)) {
                    sQLiteStatement.bindBlob(1, record.info);
                    sQLiteStatement.bindString(2, record.id);
                    // A null value leaves its parameter unbound, which SQLite stores as NULL, and
                    // because each record compiles its own statement no binding carries over from
                    // a previous record.
                    if (record.clUmd != null)
                        sQLiteStatement.bindBlob(3, keyCipher.encrypt(record.clUmd));
                    if (record.clMd != null)
                        sQLiteStatement.bindBlob(4, keyCipher.encrypt(record.clMd));
                    if (record.rpUmd != null)
                        sQLiteStatement.bindBlob(5, keyCipher.encrypt(record.rpUmd));
                    if (record.rpMd != null)
                        sQLiteStatement.bindBlob(6, keyCipher.encrypt(record.rpMd));
                    sQLiteStatement.bindBlob(7, record.idn);
                    sQLiteStatement.bindBlob(8, record.atc);
                    sQLiteStatement.bindString(9, record.hash);
                    sQLiteStatement.bindString(10, record.cardId);

                    // A -1 result throws unchecked and ends the step.
                    final long ret = sQLiteStatement.executeInsert();
                    sQLiteStatement.clearBindings();
                    if (ret == -1) {
                        throw new LdeUncheckedException("Unable to update database");
                    }
                    }
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
