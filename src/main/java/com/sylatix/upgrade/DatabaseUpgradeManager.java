package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.database.UpgradeCase;

/**
 * This class provides the api to upgrade the database.
 */
public class DatabaseUpgradeManager {

    /**
     * LDE database object.
     */
    private SQLiteDatabase db;

    /**
     * Context object.
     */
    private Context mContext;

    /**
     * DatabaseCrypto
     */
    private DatabaseCrypto mDatabaseCrypto;

    /**
     * DatabaseUpgradeHelper
     */
    private DatabaseUpgradeHelper mDatabaseUpgradeHelper;

    /**
     * LogUtils
     */
    private final LogUtils mLogUtils;

    public DatabaseUpgradeManager() {
        mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");
    }

    /**
     * initialize all needed variables
     * @param database database
     * @param context application context
     * @param databaseCrypto database crypto
     * @param databaseUpgradeHelper DatabaseUpgradeHelper
     */
    public void initialize(final SQLiteDatabase database,
                           final Context context,
                           final DatabaseCrypto databaseCrypto,
                           final DatabaseUpgradeHelper databaseUpgradeHelper) {
        // initialize must run before startUpgradeProcess; otherwise the upgrade steps receive a
        // null database, context and crypto.
        db =database;
        mContext=context;
        mDatabaseCrypto=databaseCrypto;
        mDatabaseUpgradeHelper=databaseUpgradeHelper;
    }

    /**
     * start upgrade process as according to old version
     * @param oldVersion current version
     * @param newVersion new version
     */
    public void startUpgradeProcess(final int oldVersion, final int newVersion) {
        // A new factory is built on each call from the helper given to initialize.
        DatabaseUpgradeFactory databaseUpgradeFactory = new DatabaseUpgradeFactory(mDatabaseUpgradeHelper);
        // Versions encode major<<16 | minor<<8 | patch, as the range checks below show: 65792 =
        // 0x010100 = 1.1.0, 131072 = 0x020000 = 2.0.0. The branches are exclusive and tested in
        // this order. Every chain except the last ends with the 2.2 tamper-detection step, and
        // only 2.2.x and 2.3.0 run the 2.3.1 step.
        if (isAllUpgradeChangesVersion(oldVersion)) {
            mLogUtils.infoLog("Upgrade from all versions");
            // These versions run the IMEI-to-Android-ID step first, then the same chain as
            // versions 3 and 65542.
            databaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_IMEI_TO_ANDROID_ID).upgrade(db, mContext, mDatabaseCrypto);
            executeUpgradeScriptsFromTransactionLog(databaseUpgradeFactory, db);
        } else if (isValidTransactionLogAndSeparateModuleVersion(oldVersion)) {
            mLogUtils.infoLog("Upgrade from TransactionLogAndSeparateModuleVersion");
            executeUpgradeScriptsFromTransactionLog(databaseUpgradeFactory, db);
        } else if (isValidOneZeroSeries(oldVersion)) {
            mLogUtils.infoLog("Upgrade from OneZeroSeries");
            // Each older series runs its own separate-module step before the shared 2.0 and 2.2
            // steps.
            databaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES).upgrade(db, mContext, mDatabaseCrypto);
            executeUpgradeScriptsForTwoZero(databaseUpgradeFactory, db);
            executeUpgradeScriptsForTwoTwoZero(databaseUpgradeFactory, db);
        } else if (isValidOneOneSeries(oldVersion) || isValidOneTwoSeries(oldVersion)) {
            mLogUtils.infoLog("Upgrade from OneOneSeries or OneTwoSeries");
            databaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ONE_SERIES).upgrade(db, mContext, mDatabaseCrypto);
            executeUpgradeScriptsForTwoZero(databaseUpgradeFactory, db);
            executeUpgradeScriptsForTwoTwoZero(databaseUpgradeFactory, db);
        } else if (isAfterOneThreeSeries(oldVersion)) {
            mLogUtils.infoLog("Upgrade from OneThreeSeries");
            executeUpgradeScriptsForTwoZero(databaseUpgradeFactory, db);
            executeUpgradeScriptsForTwoTwoZero(databaseUpgradeFactory, db);
        } else if (isAfterTwoZeroSeries(oldVersion)) {
            mLogUtils.infoLog("Upgrade from OneTwoSeries");
            executeUpgradeScriptsForTwoTwoZero(databaseUpgradeFactory, db);
        }else if (isAfterTwoTwoZeroOrTwoThreeZero(oldVersion)) {
            mLogUtils.infoLog("Upgrade from TwoTwoZeroOrTwoThreeOne");
            executeUpgradeScriptsForTwoThreeOne(databaseUpgradeFactory, db);
        }else {
            mLogUtils.debugLog("No upgrade needed from " + oldVersion + " version to " + newVersion);
        }
    }

    /**
     * execute all upgrade scripts from the transaction log upgrade on
     * @param databaseUpgradeFactory to upgrade db to needed version
     * @param db database
     */
    private void executeUpgradeScriptsFromTransactionLog(DatabaseUpgradeFactory databaseUpgradeFactory, SQLiteDatabase db){
        // The steps run in sequence on the same database: transaction log rebuild, then the
        // 1.0-series separate-module step, then the 2.0 and 2.2 steps.
        databaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_TRANSACTION_LOG).upgrade(db, mContext, mDatabaseCrypto);
        databaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES).upgrade(db, mContext, mDatabaseCrypto);
        executeUpgradeScriptsForTwoZero(databaseUpgradeFactory, db);
        executeUpgradeScriptsForTwoTwoZero(databaseUpgradeFactory, db);
    }

    /**
     * execute the upgrade script for the 2.0 structure
     * @param databaseUpgradeFactory to upgrade db to needed version
     * @param db database
     */
    private void executeUpgradeScriptsForTwoZero(DatabaseUpgradeFactory databaseUpgradeFactory, SQLiteDatabase db){
        databaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_TWO_ZERO_STRUCTURE).upgrade(db, mContext, mDatabaseCrypto);
    }

    /**
     * execute the upgrade script for 2.2 with tamper detection
     * @param databaseUpgradeFactory to upgrade db to needed version
     * @param db database
     */
    private void executeUpgradeScriptsForTwoTwoZero(DatabaseUpgradeFactory databaseUpgradeFactory, SQLiteDatabase db){
        databaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION).upgrade(db, mContext, mDatabaseCrypto);
    }

    /**
     * execute the upgrade script for 2.3.1
     * @param databaseUpgradeFactory to upgrade db to needed version
     * @param db database
     */
    private void executeUpgradeScriptsForTwoThreeOne(DatabaseUpgradeFactory databaseUpgradeFactory, SQLiteDatabase db){
        databaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_TWO_THREE_ONE).upgrade(db, mContext, mDatabaseCrypto);
    }

    /**
     * verification if db version needs all upgrade scripts
     * @param oldVersion db old version
     * @return true if db version needs all upgrade scripts
     */
    private boolean isAllUpgradeChangesVersion(final int oldVersion) {
        // 65541 is 1.0.5 in the version encoding; 2 is handled the same way.
        return (oldVersion == 2
                || oldVersion == 65541
        );
    }

    /**
     * verification if db version needs the upgrade scripts from the transaction log upgrade on
     * @param oldVersion db old version
     * @return true if db version needs the upgrade scripts from the transaction log upgrade on
     */
    private boolean isValidTransactionLogAndSeparateModuleVersion(final int oldVersion) {
        // 65542 is 1.0.6; 3 is handled the same way.
        return (oldVersion == 3
                || oldVersion == 65542
        );
    }

    /**
     * verification if db version before 1.1.0,
     * skipping the versions handled by the checks above
     * @param oldVersion db old version
     * @return true if db version is a remaining 1.0.x version
     */
    private boolean isValidOneZeroSeries (final int oldVersion) {
        // Any value below 65792 (1.1.0) not caught by the checks above, including zero and
        // negatives, is treated as 1.0.x.
        return (oldVersion != 2 &&
                oldVersion != 65541 &&
                oldVersion != 3 &&
                oldVersion != 65542 &&
                oldVersion < 65792
        );
    }

    /**
     * verification if db version is valid 1.1.x version
     * @param oldVersion db old version
     * @return true if db version is a 1.1.x version
     */
    private boolean isValidOneOneSeries (final int oldVersion) {
        // 65792 up to 66047 covers 1.1.0 through 1.1.255.
        return (oldVersion >= 65792 &&
                oldVersion < 66048
        );
    }

    /**
     * verification if db version is valid 1.2.x version
     * @param oldVersion db old version
     * @return true if db version is a 1.2.x version
     */
    private boolean isValidOneTwoSeries (final int oldVersion) {
        // 66048 is 1.2.0 and 66304 is 1.3.0.
        return (oldVersion >= 66048 &&
                oldVersion < 66304
        );
    }

    /**
     * verification if db version is from 1.3.0 and before 2.0.0
     * @param oldVersion db old version
     * @return true if db version is from 1.3.0 and before 2.0.0
     */
    private boolean isAfterOneThreeSeries (final int oldVersion) {
        // Covers 66304 (1.3.0) up to but excluding 131072 (2.0.0).
        return (oldVersion >= 66304 &&
                oldVersion < 131072
        );
    }

    /**
     * verification if db version is a 2.0.x or 2.1.x version
     * @param oldVersion db old version
     * @return true if db version is a 2.0.x or 2.1.x version
     */
    private boolean isAfterTwoZeroSeries (final int oldVersion) {
        // Covers 131072 (2.0.0) up to but excluding 131584 (2.2.0).
        return (oldVersion >= 131072 &&
                oldVersion < 131584
        );
    }

    /**
     * verification if db version is a 2.2.x version or 2.3.0
     * @param oldVersion db old version
     * @return true if db version is a 2.2.x version or 2.3.0
     */
    private boolean isAfterTwoTwoZeroOrTwoThreeZero (final int oldVersion) {
        // 2.2.x or 2.3.0
        if ((oldVersion >= 131584 &&
                oldVersion < 131840)
                || oldVersion == 131840) {
            // 131584 is 2.2.0 and 131840 is 2.3.0, so the check is 131584 <= oldVersion <= 131840.
            return true;
        }
        return false;
    }
}
