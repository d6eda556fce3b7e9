/*
 * Keeps a single SQLiteOpenHelper for the application and forwards the framework's create and
 * upgrade callbacks to a listener the caller supplies. getInstance builds a new helper whenever
 * the application context differs from the stored one. setDatabaseEventListener must be called
 * before the database is first opened, because onCreate and onUpgrade call the listener without a
 * null check.
 */
package com.sylatix.mpsdk.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylatix.mpsdk.database.DatabaseEventListener;
import com.sylatix.mpsdk.database.utils.DatabaseInfo;

/**
 * Opens the SDK database of the application and hands its creation and upgrade to the
 * {@link DatabaseEventListener}.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared by every caller of getInstance, and replaced rather than reused when a different
     * application context arrives.
     */
    private static DatabaseHelper sInstance;

    private final Context mContext;

    private DatabaseEventListener mDatabaseEventListener;

    private DatabaseHelper(Context context) {
        super(context, DatabaseInfo.DATABASE_NAME, null, DatabaseInfo.DATABASE_VERSION);
        mContext = context;
    }

    /**
     * @return the database helper of the application the context belongs to
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The comparison is by reference, so a different application context object gets a fresh
        // helper, and a listener set on the old helper does not carry over to it.
        if (sInstance == null || sInstance.mContext != applicationContext) {
            sInstance = new DatabaseHelper(applicationContext);
        }
        return sInstance;
    }

    public void setDatabaseEventListener(DatabaseEventListener databaseEventListener) {
        mDatabaseEventListener = databaseEventListener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mDatabaseEventListener.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDatabaseEventListener.onUpdate(db, oldVersion, newVersion);
    }
}
