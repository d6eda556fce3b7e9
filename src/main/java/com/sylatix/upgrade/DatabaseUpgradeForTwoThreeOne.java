/*
 * Renames the environment_container table to environment_data_container as a single database
 * upgrade step. The rename runs inside a transaction that upgrade opens and always ends.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class DatabaseUpgradeForTwoThreeOne implements DatabaseUpgrade
{
    /**
     * Logger tagged "DATABASE UPGRADE", used to bracket the rename with begin and end log entries.
     */
    private final LogUtils mLogUtils;

    public DatabaseUpgradeForTwoThreeOne(final DatabaseUpgradeHelper databaseUpgradeHelper)
    {
        mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");
    }

    /**
     * To perform the migration of schemas from one version to another.
     */
    @Override
    public void upgrade(final SQLiteDatabase database, final Context context, final DatabaseCrypto databaseCrypto)
    {
        RenameEnvironmentDataTable(database);
    }

    /**
     * Rename table 'environment_container' to 'environment_data_container'.
     *
     * @param database Database to upgrade.
     */
    private void RenameEnvironmentDataTable(SQLiteDatabase database){

        mLogUtils.beginLog("RenameEnvironmentDataTable");
        // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // rename back. SQLite rejects the rename when the source table is missing or the new name
        // is already taken.
        database.beginTransaction();

        try
        {
            // Rename previous data table to environment_data_container
            String upgradeTableStatement = "ALTER TABLE " + "environment_container"
                    + " RENAME TO environment_data_container;";

            database.execSQL(upgradeTableStatement);

            database.setTransactionSuccessful();
        }
        finally
        {
            // Runs whether or not the rename succeeded, so the transaction is always closed and
            // the end log is always written.
            database.endTransaction();
            mLogUtils.endLog("RenameEnvironmentDataTable");
        }
    }

}
