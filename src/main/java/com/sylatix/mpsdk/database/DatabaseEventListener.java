package com.sylatix.mpsdk.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * This DatabaseEventListener should be implemented by any object interested in the creation and update of the database.
 */
public interface DatabaseEventListener {

    /**
     * Listener for when the database is created.
     *
     * @param sqLiteDatabase the created database
     */
    void onCreate(SQLiteDatabase sqLiteDatabase);

    /**
     * Listener for when the database is updated. Allows the DB upgrades to happen, if necessary.
     *
     * @param sqLiteDatabase the database being updated
     * @param oldVersion     the current version of the database
     * @param newVersion     the version the database is updated to
     */
    void onUpdate(SQLiteDatabase sqLiteDatabase, int oldVersion,
                  int newVersion);
}
