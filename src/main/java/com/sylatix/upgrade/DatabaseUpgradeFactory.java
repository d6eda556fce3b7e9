/*
 * Maps each UpgradeCase to a new DatabaseUpgrade object that performs that migration. The
 * DatabaseUpgradeHelper given at construction is passed on to every case except the transaction
 * log one, which takes no arguments.
 */
package com.sylatix.upgrade;

import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.database.SdkSeries;
import com.sylatix.upgrade.utils.database.UpgradeCase;

/**
 * Database Upgrade Factory handle all database upgrade cases
 */
class DatabaseUpgradeFactory {

    /**
     * Handed by reference to the upgrades built here; the factory itself only stores it.
     */
    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;

    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");

    DatabaseUpgradeFactory(DatabaseUpgradeHelper databaseUpgradeHelper) {
        mDatabaseUpgradeHelper = databaseUpgradeHelper;
    }

    /**
     * Return the function logic to the specified upgradeCase
     *
     * @param upgradeCase the case of the database upgrade
     * @return specified upgrade
     */
    DatabaseUpgrade getDatabaseUpgrade(final UpgradeCase upgradeCase) {
        mLogUtils.infoLog("Upgrade Case : " + upgradeCase);
        // A null upgradeCase makes this enum switch throw NullPointerException, after the log line
        // above has already run.
        switch (upgradeCase) {
            case UPGRADE_IMEI_TO_ANDROID_ID:
                return new DatabaseUpgradeForImeiToAndroidId(mDatabaseUpgradeHelper);
            case UPGRADE_TRANSACTION_LOG:
                return new DatabaseUpgradeForTransactionLog();
            // Both separate-module cases build the same class and differ only in the SdkSeries
            // they pass.
            case UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES:
                return new DatabaseUpgradeForSeparateProfileModule(SdkSeries.ONE_ZERO_SERIES, mDatabaseUpgradeHelper);
            case UPGRADE_SEPARATE_MODULE_FOR_ONE_ONE_SERIES:
                return new DatabaseUpgradeForSeparateProfileModule(SdkSeries.ONE_ONE_SERIES, mDatabaseUpgradeHelper);
            case UPGRADE_TWO_ZERO_STRUCTURE:
                return new DatabaseUpgradeForTwoZero(mDatabaseUpgradeHelper);
            case UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION:
                return new DatabaseUpgradeForTamperDetection(mDatabaseUpgradeHelper);
            case UPGRADE_TWO_THREE_ONE:
                return new DatabaseUpgradeForTwoThreeOne(mDatabaseUpgradeHelper);
            // Reached only by an enum constant with no case here, so callers get an exception
            // rather than a null upgrade.
            default:
                throw new UnsupportedOperationException("unable to upgrade database from unknown version " + upgradeCase);
        }
    }
}
