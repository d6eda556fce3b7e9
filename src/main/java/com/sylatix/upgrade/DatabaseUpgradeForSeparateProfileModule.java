/*
 * Rewrites every stored card profile into the separate profile module structure: each row's
 * profile bytes are decrypted with the current database key, converted according to the SDK series
 * given to the constructor, and stored again encrypted. upgrade must run first to create the
 * DatabaseKeyHelper that both the read pass and updateCardProfile use. The read pass collects all
 * rows into an array, closes the cursor, deletes the whole card_profiles_list table, then hands
 * the array to updateCardProfile for reinsertion. Decryption and encryption failures are rethrown
 * as LdeUncheckedException carrying the cause's message.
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
import com.sylatix.upgrade.builder.DomainProfileBuilderFromOneOneZero;
import com.sylatix.upgrade.builder.DomainProfileBuilderFromOneZeroSixA;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.models.V105CardProfileData;
import com.sylatix.upgrade.profile.DigitizedCardProfile;
import com.sylatix.upgrade.utils.database.SdkSeries;

import java.security.GeneralSecurityException;

public class DatabaseUpgradeForSeparateProfileModule implements DatabaseUpgrade{

    // database tables and columns
    static final String COL_CARD_ID = "card_id";


    // database tables and columns
    static final String TABLE_CARD_PROFILES_LIST = "card_profiles_list";
    static final String COL_PROFILE_DATA = "card_data";
    static final String COL_PROFILE_STATE = "card_state";
    static final String COL_CARD_PIN_STATE = "card_pin_state";

    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    private DatabaseKeyHelper mDatabaseKeyHelper;
    /**
     * Chooses which converter runs for every profile and is fixed for the life of the object.
     */
    private SdkSeries mSdkSeries;

    public DatabaseUpgradeForSeparateProfileModule(SdkSeries sdkSeries, DatabaseUpgradeHelper helper) {
        mSdkSeries = sdkSeries;
        mDatabaseUpgradeHelper = helper;

    }

    @Override
    public void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto crypto) {

        // Built here because the Context and DatabaseCrypto arrive only with upgrade; the helper
        // field is null until then.
        mDatabaseKeyHelper = new DatabaseKeyHelper(context, mDatabaseUpgradeHelper, crypto);

        executeOneZeroSixAToLatestChangeScript(db);
    }

    private void executeOneZeroSixAToLatestChangeScript(SQLiteDatabase db) {

        // query for card profiles table
        final String GET_CARD_PROFILES_LIST = "SELECT " + COL_CARD_ID + " , " + COL_PROFILE_DATA + " , "
                + COL_PROFILE_STATE + " , " + COL_CARD_PIN_STATE + " FROM " + TABLE_CARD_PROFILES_LIST;

        // read all cards present in the ldedb
        Cursor cardProfilesCursor = db.rawQuery(GET_CARD_PROFILES_LIST, null);

        // Sized from the row count before the empty check; an empty table returns without deleting
        // anything.
        V105CardProfileData cardProfilesArray[] = new V105CardProfileData[cardProfilesCursor.getCount()];

        // return if no card profile is present
        if (!cardProfilesCursor.moveToFirst()) {
            cardProfilesCursor.close();
            return;
        }

        int i=0;

        // for card profiles
        try {
        do {
            try {

                // get digitized card id
                String digitizedCardId = cardProfilesCursor.getString(cardProfilesCursor.getColumnIndex(COL_CARD_ID));


                // get decrypted card profile value
                byte[] encryptedCardProfileValue = cardProfilesCursor.getBlob(cardProfilesCursor.getColumnIndex(COL_PROFILE_DATA));
                // Decrypts with getDatabaseKey, not the IMEI based key used in
                // DatabaseUpgradeForImeiToAndroidId, so stored blobs must already be encrypted
                // under this key for decryption to succeed.
                byte[] decryptedCardProfileValue = mDatabaseKeyHelper.decryptAes(encryptedCardProfileValue, mDatabaseKeyHelper.getDatabaseKey());


                // get card profile state
                long state = cardProfilesCursor.getLong(cardProfilesCursor.getColumnIndex(COL_PROFILE_STATE));

                // get card profile pin state
                long pinState = cardProfilesCursor.getLong(cardProfilesCursor.getColumnIndex(COL_CARD_PIN_STATE));


                // Stays null for any series other than ONE_ZERO_SERIES and ONE_ONE_SERIES, and
                // that null is what gets stored in the array.
                byte[] modifiedCardProfileValue = null;

                switch(mSdkSeries) {
                    case ONE_ZERO_SERIES:
                        modifiedCardProfileValue = convertOneZeroProfileToSeparateModuleStructure(decryptedCardProfileValue);
                        break;
                    case ONE_ONE_SERIES:
                        modifiedCardProfileValue = convertOneOneProfileToSeparateModuleStructure(decryptedCardProfileValue);
                        break;
                    default:
                        /// none of the above option
                        break;
                }

                cardProfilesArray[i] = new V105CardProfileData(digitizedCardId, modifiedCardProfileValue, state, pinState);
                i++;

            } catch (GeneralSecurityException | InvalidInput e) {
                // Thrown inside the outer try, so the finally still closes the cursor, and the
                // table has not yet been deleted at this point.
                throw new LdeUncheckedException("Unable to read card profile: " + e.getMessage());
            }

        } while (cardProfilesCursor.moveToNext());
        } finally {
            cardProfilesCursor.close();
        }

        // The cursor is closed first, then all profiles are deleted and reinserted, so nothing is
        // read from a table that is being emptied.

        // delete existing card profiles
        db.delete(TABLE_CARD_PROFILES_LIST, null, null);

        // update database
        updateCardProfile(db, cardProfilesArray);


    }

    /**
     * Method used to convert 1.0.x profile into Separate module profile
     * @param cardProfile Card profile
     * @return modified card profile
     */
    private byte[] convertOneZeroProfileToSeparateModuleStructure(final byte[] cardProfile) {

        // Parses the raw bytes as the older profile format, maps it to the one-one domain profile,
        // then serializes it through SdkCoreDigitizedCardProfileImpl.getContent to get the bytes
        // that are stored.
        final DigitizedCardProfile oldCardProfile = DigitizedCardProfile.valueOf(cardProfile);

        com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile modifiedCardProfile = DomainProfileBuilderFromOneZeroSixA.build(oldCardProfile);

        SdkCoreDigitizedCardProfileImpl cardProfileObj = new SdkCoreDigitizedCardProfileImpl(modifiedCardProfile);

        //noinspection UnnecessaryLocalVariable
        final byte[] modifiedByteArray = cardProfileObj.getContent();
        return modifiedByteArray;
    }


    /**
     * Method used to convert 1.1.x profile into Separate module profile
     * @param cardProfile Card profile
     * @return modified card profile
     */
    private byte[] convertOneOneProfileToSeparateModuleStructure(final byte[] cardProfile) {

        // Same three steps as the 1.0 path, but the bytes are parsed by the business logic
        // SdkCoreDigitizedCardProfileImpl.build and mapped by DomainProfileBuilderFromOneOneZero.
        final com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreDigitizedCardProfileImpl oldCardProfile =
                com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreDigitizedCardProfileImpl.build(cardProfile);

        com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile modifiedCardProfile = DomainProfileBuilderFromOneOneZero.build(oldCardProfile);

        SdkCoreDigitizedCardProfileImpl cardProfileObj = new SdkCoreDigitizedCardProfileImpl(modifiedCardProfile);

        //noinspection UnnecessaryLocalVariable
        final byte[] modifiedByteArray = cardProfileObj.getContent();
        return modifiedByteArray;

    }


    private void updateCardProfile(SQLiteDatabase db, V105CardProfileData[] cardProfileArray) {

        // Inserts one row per array entry in array order, compiling a fresh statement for each.
        for(V105CardProfileData cardProfileData : cardProfileArray) {

            try {
                // insert sql statement for card profile
                final String INSERT_PROFILE_STATEMENT = "INSERT INTO " + TABLE_CARD_PROFILES_LIST + " ( " + COL_CARD_ID
                        + " , " + COL_PROFILE_DATA + " , " + COL_PROFILE_STATE + " , " + COL_CARD_PIN_STATE
                        + " )  VALUES (?,?,?,?);";

                SQLiteStatement statement = db.compileStatement(INSERT_PROFILE_STATEMENT);
                // The finally closes the statement even when encrypt or the -1 check throws.
                try {


                // bind card profile data
                statement.bindString(1, cardProfileData.getCardId()); // card id
                // The converted bytes are encrypted by DatabaseKeyHelper.encrypt before binding;
                // state and pin state are copied as read.
                statement.bindBlob(2, mDatabaseKeyHelper.encrypt(cardProfileData.getCardValue())); // card value
                statement.bindLong(3, cardProfileData.getProfileState()); // card state
                statement.bindLong(4, cardProfileData.getPinState());

                long resultValue = statement.executeInsert();

                statement.clearBindings();
                // A row id of -1 from executeInsert marks a failed insert.
                if (resultValue == -1)
                    throw new LdeUncheckedException("Unable to update the database");
                } finally {
                    statement.close();
                }


            } catch (GeneralSecurityException | InvalidInput e) {
                throw new LdeUncheckedException("Unable to update the database: " + e.getMessage());
            }
        }

    }

}
