package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;

/**
 * This interface provide mandatory method which need to be implemented by the implementing class.
 */
public interface DatabaseUpgrade {

    /**
     * This method is in charge of managing the database upgrade for a specific case/version
     *
     * @param db          The current database
     * @param context     The current application context
     * @param crypto      The database crypto
     */
    void upgrade(final SQLiteDatabase db, Context context, DatabaseCrypto crypto);
}
