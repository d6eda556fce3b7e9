/*
 * Re-encrypts the stored mobile keys, card profiles and transaction credential rows: each
 * sensitive value encrypted with the key from getDatabaseKeyUsingImei is decrypted and written
 * back through DatabaseKeyHelper.encrypt. upgrade builds the shared DatabaseKeyHelper first, then
 * runs the three table passes in turn, so the helper field must be set before any pass runs. Each
 * pass reads every row into an array of V105 model objects, closes the cursor, deletes all rows of
 * the table, then inserts each held row again with its sensitive columns encrypted afresh. Any
 * crypto or input failure is rethrown as LdeUncheckedException, which stops the upgrade.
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
import com.sylatix.upgrade.models.V105CardProfileData;
import com.sylatix.upgrade.models.V105MobileKeyData;
import com.sylatix.upgrade.models.V105SukData;

import java.security.GeneralSecurityException;

public class DatabaseUpgradeForImeiToAndroidId implements DatabaseUpgrade {

        // database tables and columns
    static final String TABLE_SUK_LIST = "suk_list";
    /**
     * Column names of suk_list; the SELECT and INSERT strings in reEncryptSuks are both built from
     * these, so a rename must match the stored schema in both places.
     */
    static final String COL_SUK_ID = "suk_id";
    static final String COL_CARD_ID = "card_id";
    static final String COL_SUK_INFO = "suk_info";
    static final String COL_SUK_CL_UMD = "suk_cl_umd";
    static final String COL_SUK_CL_MD = "suk_cl_md";
    static final String COL_SUK_RP_UMD = "suk_rp_umd";
    static final String COL_SUK_RP_MD = "suk_rp_md";
    static final String COL_IDN = "idn";
    static final String COL_ATC = "atc";
    static final String COL_HASH = "hash";


    // database tables and columns
    static final String TABLE_CARD_PROFILES_LIST = "card_profiles_list";
    /**
     * card_data holds the encrypted profile bytes, while card_state and card_pin_state are plain
     * integers copied across unchanged.
     */
    static final String COL_PROFILE_DATA = "card_data";
    static final String COL_PROFILE_STATE = "card_state";
    static final String COL_CARD_PIN_STATE = "card_pin_state";


    // database tables and columns
    static final String TABLE_MOBILE_KEYS = "mobile_keys";
    /**
     * mobile_keys columns; only mobile_key_value is encrypted, and the set id and type are copied
     * as strings.
     */
    static final String COL_MOBILE_KEY_SET_ID = "mobile_keyset_id";
    static final String COL_MOBILE_KEY_VALUE = "mobile_key_value";
    static final String COL_MOBILE_KEY_TYPE = "mobile_key_type";


    /**
     * Supplied by the caller and passed on to each DatabaseKeyHelper built in upgrade.
     */
    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    /**
     * Set at the start of upgrade rather than in the constructor, because it needs the Context and
     * DatabaseCrypto that only upgrade receives; the three re-encrypt methods call through it and
     * would hit a null field if run before upgrade.
     */
    private DatabaseKeyHelper mDatabaseKeyHelper;

    public DatabaseUpgradeForImeiToAndroidId(DatabaseUpgradeHelper helper) {

        mDatabaseUpgradeHelper = helper;

    }


    @Override
    public void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto crypto) {

        // A new helper is made on every upgrade call, so a later call with another Context or
        // crypto object does not reuse the earlier one.
        mDatabaseKeyHelper = new DatabaseKeyHelper(context, mDatabaseUpgradeHelper, crypto);

        // Each pass handles one table independently; a thrown LdeUncheckedException ends the
        // method, so for example a failure in the card profile pass leaves suk_list untouched.
        reEncryptMobileKeys(db);
        reEncryptCardProfiles(db);
        reEncryptSuks(db);
    }


    private void reEncryptMobileKeys(SQLiteDatabase db) {

        String mobileKeyQuery = "SELECT " + COL_CARD_ID + " , " + COL_MOBILE_KEY_SET_ID + " , " +
                COL_MOBILE_KEY_TYPE + " , " + COL_MOBILE_KEY_VALUE + " FROM " + TABLE_MOBILE_KEYS;

        // Columns are later read by name through getColumnIndex, so their order in the SELECT does
        // not matter.
        Cursor mobileKeysCursor = db.rawQuery(mobileKeyQuery, null);

        // return if no mobile key is present
        if (!mobileKeysCursor.moveToFirst()) {
            mobileKeysCursor.close();
            return;
        }

        // Sized from the row count so every row fits; i advances only after a row is stored and
        // any failure throws instead of leaving a gap, so the array is full when the loop ends.
        // Three rows, for example, fill indices 0, 1 and 2.
        V105MobileKeyData mobileKeyArray[] = new V105MobileKeyData[mobileKeysCursor.getCount()];

        int i=0;

        // for mobile keys
        do {
            try {

                String cardId = mobileKeysCursor.getString(mobileKeysCursor.getColumnIndex(COL_CARD_ID));
                String mobileKeySetId = mobileKeysCursor.getString(mobileKeysCursor.getColumnIndex(COL_MOBILE_KEY_SET_ID));
                String keyType = mobileKeysCursor.getString(mobileKeysCursor.getColumnIndex(COL_MOBILE_KEY_TYPE));

                // decrypt key value using the IMEI based database key
                byte[] encryptedKeyValue = mobileKeysCursor.getBlob(mobileKeysCursor.getColumnIndex(COL_MOBILE_KEY_VALUE));
                // The blob is decrypted with the old IMEI based key; from here on the variable
                // holds plain bytes, kept in memory until they are encrypted again after the
                // delete.
                encryptedKeyValue = mDatabaseKeyHelper.decryptAes(encryptedKeyValue, mDatabaseKeyHelper.getDatabaseKeyUsingImei());

                mobileKeyArray[i] = new V105MobileKeyData(cardId, mobileKeySetId, keyType, encryptedKeyValue);
                i++;

            } catch (GeneralSecurityException | InvalidInput e) {
                e.printStackTrace();
                // Thrown before the delete below, so a read or decrypt failure leaves the
                // mobile_keys table as it was.
                throw new LdeUncheckedException("Unable to read the mobile key");
            }
        } while (mobileKeysCursor.moveToNext());

        // Closed before deleting, so every row is already held in mobileKeyArray when the table is
        // emptied.
        mobileKeysCursor.close();

        // delete existing mobile key
        db.delete(TABLE_MOBILE_KEYS, null, null);

        // Each held key is inserted as a new row; encrypt takes no key argument here, unlike
        // decryptAes above, so the helper chooses the key used for writing.
        for (V105MobileKeyData mobileKeyData : mobileKeyArray) {

            try {
                // insert the mobile key data into the table
                final String INSERT_MOBILE_KEY_STATEMENT = "INSERT INTO " + TABLE_MOBILE_KEYS + " ( " + COL_MOBILE_KEY_VALUE
                        + " , " + COL_MOBILE_KEY_SET_ID + " , " + COL_CARD_ID + " , " + COL_MOBILE_KEY_TYPE
                        + " )  VALUES (?,?,?,?);";

                // A fresh statement is compiled and closed for each row.
                SQLiteStatement statement = db.compileStatement(INSERT_MOBILE_KEY_STATEMENT);

                statement.bindBlob(1, mDatabaseKeyHelper.encrypt(mobileKeyData.getKeyValue()));
                statement.bindString(2, mobileKeyData.getMobileKeySetId());
                statement.bindString(3, mobileKeyData.getDigitizedCardId());
                statement.bindString(4, mobileKeyData.getKeyType());

                // executeInsert returns the new row id, or -1 when the insert fails, which is
                // turned into an exception below.
                long resultValue = statement.executeInsert();
                statement.close();

                if (resultValue == -1) {
                    throw new LdeUncheckedException("Unable to store the mobile key");
                }

            } catch (GeneralSecurityException | InvalidInput e) {
                e.printStackTrace();
                throw new LdeUncheckedException("Unable to store the mobile key");
            }

        }
    }

    private void reEncryptCardProfiles(SQLiteDatabase db) {


        // query for card profiles table
        final String GET_CARD_PROFILES_LIST = "SELECT " + COL_CARD_ID + " , " + COL_PROFILE_DATA + " , "
                + COL_PROFILE_STATE + " , " + COL_CARD_PIN_STATE + " FROM " + TABLE_CARD_PROFILES_LIST;

        // read all cards present in the ldedb
        Cursor cardProfilesCursor = db.rawQuery(GET_CARD_PROFILES_LIST, null);

        // Sized before the empty check; with zero rows the empty array is simply dropped by the
        // early return.
        V105CardProfileData cardProfilesArray[] = new V105CardProfileData[cardProfilesCursor.getCount()];

        // return if no card profile is present
        if (!cardProfilesCursor.moveToFirst()) {
            cardProfilesCursor.close();
            return;
        }

        int i=0;

        // for card profiles
        do {
            try {

                // get digitized card id
                String digitizedCardId = cardProfilesCursor.getString(cardProfilesCursor.getColumnIndex(COL_CARD_ID));


                // get decrypted card profile value
                byte[] encryptedCardProfileValue = cardProfilesCursor.getBlob(cardProfilesCursor.getColumnIndex(COL_PROFILE_DATA));
                // Only the profile data blob is decrypted; state and pin state are integer columns
                // copied exactly as read.
                byte[] decryptedCardProfileValue = mDatabaseKeyHelper.decryptAes(encryptedCardProfileValue, mDatabaseKeyHelper.getDatabaseKeyUsingImei());


                // get card profile state
                long state = cardProfilesCursor.getLong(cardProfilesCursor.getColumnIndex(COL_PROFILE_STATE));

                // get card profile pin state
                long pinState = cardProfilesCursor.getLong(cardProfilesCursor.getColumnIndex(COL_CARD_PIN_STATE));


                cardProfilesArray[i] = new V105CardProfileData(digitizedCardId, decryptedCardProfileValue, state, pinState);
                i++;

            } catch (GeneralSecurityException | InvalidInput e) {
                e.printStackTrace();
                throw new LdeUncheckedException("Unable to read card profile");
            }

        } while (cardProfilesCursor.moveToNext());

        cardProfilesCursor.close();

        // delete existing card profiles
        db.delete(TABLE_CARD_PROFILES_LIST, null, null);

        // Rows are written back in the order the cursor returned them, with the profile bytes
        // encrypted through DatabaseKeyHelper.encrypt.
        for (V105CardProfileData cardProfileData : cardProfilesArray) {

            try {
                // insert sql statement for card profile
                final String INSERT_PROFILE_STATEMENT = "INSERT INTO " + TABLE_CARD_PROFILES_LIST + " ( " + COL_CARD_ID
                        + " , " + COL_PROFILE_DATA + " , " + COL_PROFILE_STATE + " , " + COL_CARD_PIN_STATE
                        + " )  VALUES (?,?,?,?);";

                SQLiteStatement statement = db.compileStatement(INSERT_PROFILE_STATEMENT);


                // bind card profile data
                statement.bindString(1, cardProfileData.getCardId()); // card id
                statement.bindBlob(2, mDatabaseKeyHelper.encrypt(cardProfileData.getCardValue())); // card value
                statement.bindLong(3, cardProfileData.getProfileState()); // card state
                statement.bindLong(4, cardProfileData.getPinState());

                long resultValue = statement.executeInsert();

                statement.clearBindings();
                statement.close();
                // A row id of -1 from executeInsert marks a failed insert.
                if (resultValue == -1)
                    throw new LdeUncheckedException("Unable to update the database");


            } catch (GeneralSecurityException | InvalidInput e) {
                e.printStackTrace();
                throw new LdeUncheckedException("Unable to update the database");
            }
        }

    }

    private void reEncryptSuks(SQLiteDatabase db) {

        // All ten columns are selected so each row can be rebuilt in full after the table is
        // emptied.
        String query = "SELECT " + COL_SUK_INFO + ", " + COL_SUK_ID + ", " + COL_SUK_CL_UMD + ", " + COL_SUK_CL_MD + ", "
                + COL_SUK_RP_UMD + ", " + COL_SUK_RP_MD + ", " + COL_IDN + ", " + COL_ATC + ", " + COL_HASH + ", " + COL_CARD_ID
                + " FROM " + TABLE_SUK_LIST;

        Cursor cursor = db.rawQuery(query, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // One V105SukData per row; size counts stored entries and equals the row count once the
        // loop ends without throwing.
        V105SukData sukArray[] = new V105SukData[cursor.getCount()];

        int size = 0;
        do {
            try {

                // suk_info is carried over as raw bytes and is not decrypted; only the four cl and
                // rp blobs below are.
                byte[] sukInfo = cursor.getBlob(cursor.getColumnIndex(COL_SUK_INFO));

                String sukId = cursor.getString(cursor.getColumnIndex(COL_SUK_ID));


                byte[] sukClUmd = cursor.getBlob(cursor.getColumnIndex(COL_SUK_CL_UMD));
                // A NULL column gives null from getBlob and stays null instead of being decrypted,
                // so rows holding only some of the four values survive; a row with only suk_cl_umd
                // set keeps the other three null.
                if (sukClUmd != null) {
                    sukClUmd = mDatabaseKeyHelper.decryptAes(sukClUmd, mDatabaseKeyHelper.getDatabaseKeyUsingImei());
                }

                byte[] sukClMd = cursor.getBlob(cursor.getColumnIndex(COL_SUK_CL_MD));
                if (sukClMd != null) {
                    sukClMd = mDatabaseKeyHelper.decryptAes(sukClMd, mDatabaseKeyHelper.getDatabaseKeyUsingImei());
                }

                byte[] sukRpUmd = cursor.getBlob(cursor.getColumnIndex(COL_SUK_RP_UMD));
                if (sukRpUmd != null) {
                    sukRpUmd = mDatabaseKeyHelper.decryptAes(sukRpUmd, mDatabaseKeyHelper.getDatabaseKeyUsingImei());
                }

                byte[] sukRpMd = cursor.getBlob(cursor.getColumnIndex(COL_SUK_RP_MD));
                if (sukRpMd != null) {
                    sukRpMd = mDatabaseKeyHelper.decryptAes(sukRpMd, mDatabaseKeyHelper.getDatabaseKeyUsingImei());
                }

                // idn, atc, hash and card_id are carried over unchanged.
                byte[] idn = cursor.getBlob(cursor.getColumnIndex(COL_IDN));

                byte[] atc = cursor.getBlob(cursor.getColumnIndex(COL_ATC));

                String hash = cursor.getString(cursor.getColumnIndex(COL_HASH));

                String cardId = cursor.getString(cursor.getColumnIndex(COL_CARD_ID));


                sukArray[size] = new V105SukData(sukInfo,
                        sukId,
                        sukClUmd,
                        sukClMd,
                        sukRpUmd,
                        sukRpMd,
                        idn,
                        atc,
                        hash,
                        cardId);

                size++;

            } catch (GeneralSecurityException | InvalidInput e) {
                e.printStackTrace();
                throw new LdeUncheckedException("Unable to read the transaction credential");
            }

        } while (cursor.moveToNext());

        cursor.close();

        // The table is emptied only after every row has been read and decrypted into sukArray.
        db.delete(TABLE_SUK_LIST, null, null);

        for (V105SukData sukData : sukArray) {

            try {
                // the query
                final String INSERT_SUK_STATEMENT = "INSERT INTO " + TABLE_SUK_LIST + " ( " + COL_SUK_INFO + " , "
                        + COL_SUK_ID + " , " + COL_SUK_CL_UMD + " , " + COL_SUK_CL_MD + " , " + COL_SUK_RP_UMD + " , "
                        + COL_SUK_RP_MD + " , " + COL_IDN + " , " + COL_ATC + " , " + COL_HASH + " , " + COL_CARD_ID
                        + " )  VALUES (?,?,?,?,?,?,?,?,?,?);";

                SQLiteStatement statement = db.compileStatement(INSERT_SUK_STATEMENT);


                // bind suks table data to the statement
                statement.bindBlob(1, sukData.getSuksInfo()); // sukInfo
                statement.bindString(2, sukData.getSukId());  // sukId

                // Parameters 3 to 6 are bound only for non-null values; an unbound parameter is
                // NULL in SQLite, so a column that was NULL when read is stored as NULL again.
                if (sukData.getContactlessUmd() != null) { // sukClUmd
                    statement.bindBlob(3, mDatabaseKeyHelper.encrypt(sukData.getContactlessUmd()));

                }


                if (sukData.getContactlessMd() != null) { // sukClMd
                    statement.bindBlob(4, mDatabaseKeyHelper.encrypt(sukData.getContactlessMd()));

                }


                if (sukData.getRemoteUmd() != null) { // sukRpUmd
                    statement.bindBlob(5, mDatabaseKeyHelper.encrypt(sukData.getRemoteUmd()));

                }


                if (sukData.getRemoteMd() != null) { // sukRpMd
                    statement.bindBlob(6, mDatabaseKeyHelper.encrypt(sukData.getRemoteMd()));

                }

                // idn and atc are written back exactly as read, without encryption.
                statement.bindBlob(7, sukData.getIdn()); // SUK idn

                statement.bindBlob(8, sukData.getAtc()); // SUK atc

                statement.bindString(9, sukData.getHash()); // hash

                statement.bindString(10, sukData.getCardId()); // cardId


                // execute the statement
                long rowId = statement.executeInsert();
                statement.clearBindings();
                statement.close();

                // A row id of -1 marks a failed insert.
                if (rowId == -1)
                    throw new LdeUncheckedException("Unable to update database");

            } catch (GeneralSecurityException| InvalidInput e) {
                e.printStackTrace();
                throw new LdeUncheckedException("Unable to update database");
            }
        }
    }


    }
