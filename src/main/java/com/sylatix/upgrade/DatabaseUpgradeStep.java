package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;

/**
 * Interface that represent an upgrade step.
 */
public interface DatabaseUpgradeStep {


    /**
     * Method to upgrade the database.
     *
     * @param db      : the database to update
     * @param context : the context of the application
     * @param crypto  : used to encrypt/decrypt the data for storage in the database
     */
    void upgrade(final SQLiteDatabase db, final Context context, DatabaseCrypto crypto);
}
