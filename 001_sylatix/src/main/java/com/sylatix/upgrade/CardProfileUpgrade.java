/*
 * Rewrites each row of card_profiles_list so that card_data holds a serialized Envelope instead of
 * the series' legacy profile encoding. upgrade first reads and decrypts all rows with the
 * Android-ID-derived key from DatabaseKeyCipher and converts each one through the adapter for the
 * configured series. Only after that does it delete the table and insert the converted rows,
 * re-encrypted with the same key. A decryption, parse or insert failure ends the step with
 * LdeUncheckedException, and a read failure happens before the delete, so the table is still
 * intact at that point.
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
import com.sylatix.upgrade.adapter.DecoderAdapter;
import com.sylatix.upgrade.adapter.DigitizedCardAdapter;
import com.sylatix.upgrade.legacy.mcbp.oneone.profile.CardProfileDecoder;
import com.sylatix.upgrade.model.CardProfileRecord;
import com.sylatix.upgrade.storage.model.Envelope;
import com.sylatix.upgrade.profile.DigitizedCardProfile;
import com.sylatix.upgrade.utils.types.UpgradeSeries;

import java.security.GeneralSecurityException;

/**
 * Upgrade step that converts the stored card profiles of the given series into the separate module format.
 */
public final class CardProfileUpgrade implements DatabaseUpgradeStep {
    /**
     * Source of the MPA key that DatabaseKeyCipher mixes into each derived key; the cipher uses a
     * built-in default when this returns null or an empty key.
     */
    private final DatabaseUpgradeHelper upgradeHelper;
    private DatabaseKeyCipher keyCipher;
    /**
     * Set to UpgradeSeries.ONE_ZERO or ONE_ONE by DatabaseUpgradeFactory; it picks the legacy
     * decoder used in upgrade.
     */
    private int series;

    /**
     * @param series          : use to indicate the mcbp series
     * @param upgradeHelper   responsible to perform upgrade
     */
    public CardProfileUpgrade(int series, DatabaseUpgradeHelper upgradeHelper) {
        this.series = series;
        this.upgradeHelper = upgradeHelper;
    }
    @Override
    public final void upgrade(final SQLiteDatabase db, final Context context, DatabaseCrypto crypto) {
        // Must exist before the loop, because getAndroidIdKey and encrypt below both go through it
        // and need the Context and DatabaseCrypto passed to this call.
        keyCipher = new DatabaseKeyCipher(context, upgradeHelper, crypto);
        final CardProfileRecord[] cardProfileRecords;
        // Reads all four columns of every stored profile; the names are constants, so
        // String.format only assembles a fixed query.
        final Cursor cursor = db.rawQuery(String.format("SELECT %s , %s , %s , %s FROM %s",
                "card_id",
                "card_data",
                "card_state",
                "card_pin_state",
                "card_profiles_list"),
                null);
        // Sized to the row count up front; with zero rows it is empty and the else branch only
        // closes the cursor.
        cardProfileRecords = new CardProfileRecord[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int index = 0;
            try {
            do {
                try {
                    final String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                    // The stored blob is AES/ECB with 0x80-then-zeros padding, which decrypt
                    // strips; the key is derived again for each row from ANDROID_ID, the MPA key
                    // and the salt kept in the MCBP preferences.
                    byte[] cardData = DatabaseKeyCipher.decrypt(cursor.getBlob(cursor.getColumnIndex("card_data")), keyCipher.getAndroidIdKey());
                    final long cardState = cursor.getLong(cursor.getColumnIndex("card_state"));
                    final long cardPinState = cursor.getLong(cursor.getColumnIndex("card_pin_state"));
                    byte[] envelopeData = null;
                    // Version 1.0 bytes are parsed as DigitizedCardProfile and version 1.1 bytes
                    // by CardProfileDecoder, and either result is wrapped in an adapter that
                    // Envelope serializes, so both series end in the same stored format. For any
                    // other series value envelopeData stays null.
                    if (series == UpgradeSeries.ONE_ZERO) {
                        final DigitizedCardProfile digitizedCardProfile = DigitizedCardProfile.valueOf(cardData);
                        final DigitizedCardAdapter digitizedCardAdapter = new DigitizedCardAdapter(digitizedCardProfile);
                        final Envelope envelope = new Envelope(digitizedCardAdapter);
                        envelopeData = envelope.serialize();
                    } else if (series == UpgradeSeries.ONE_ONE) {
                        final CardProfileDecoder cardProfileDecoder = CardProfileDecoder.decode(cardData);
                        final DecoderAdapter decoderAdapter = new DecoderAdapter(cardProfileDecoder);
                        final Envelope envelope2 = new Envelope(decoderAdapter);
                        envelopeData = envelope2.serialize();
                    }
                    // State and PIN state are carried over unchanged; only the form of card_data
                    // changes.
                    cardProfileRecords[index] = new CardProfileRecord(cardId, envelopeData, cardState, cardPinState);
                    index++;
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                    throw new LdeUncheckedException("Unable to read card profile");
                }
            } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }

            //Clear existing entries
            db.delete("card_profiles_list", null, null);

            // Rows are reinserted only after the full read succeeded; the delete above passed a
            // null where clause, which removes every row of card_profiles_list.
            for (CardProfileRecord aCardProfileList : cardProfileRecords) {
                // Skip any slot that holds no record
                if (aCardProfileList == null) {
                    continue;
                }
                try {
                    final String insertStatement = String.format("INSERT INTO %s "
                                    + "( card_id , card_data , card_state , card_pin_state ) "
                                    + " VALUES (?,?,?,?);",
                            "card_profiles_list");
                    // A fresh statement is compiled per record and closed in the finally, so a
                    // throw during binding or encryption does not leave it open.
                    final SQLiteStatement sQLiteStatement = db.compileStatement(insertStatement);
                    final long ret;
                    try {
                        sQLiteStatement.bindString(1, aCardProfileList.cardId);
                        // encrypt derives the same Android-ID key used for reading, pads to a
                        // multiple of 16 and encrypts, so a 20-byte envelope is stored as 32 bytes
                        // and a 32-byte one as 48, because a full padding block is added when the
                        // length is already a multiple of 16.
                        sQLiteStatement.bindBlob(2, keyCipher.encrypt(aCardProfileList.cardData));
                        sQLiteStatement.bindLong(3, aCardProfileList.cardState);
                        sQLiteStatement.bindLong(4, aCardProfileList.cardPinState);
                        // executeInsert returns the new row id, or -1 when nothing was inserted,
                        // which is checked below.
                        ret = sQLiteStatement.executeInsert();
                        sQLiteStatement.clearBindings();
                    } finally {
                        sQLiteStatement.close();
                    }
                    // A failed insert, like a failed re-encryption below, ends the upgrade with
                    // an unchecked exception instead of dropping the profile.
                    if (ret == -1) {
                        throw new LdeUncheckedException("Unable to update the database");
                    }
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                    throw new LdeUncheckedException("Unable to update the database");
                }
            }
        } else {
            // With no rows there is nothing to convert or delete.
            cursor.close();
        }
    }
}
