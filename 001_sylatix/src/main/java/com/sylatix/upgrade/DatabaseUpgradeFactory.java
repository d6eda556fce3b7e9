package com.sylatix.upgrade;

import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.types.UpgradeSeries;
import com.sylatix.upgrade.utils.types.UpgradeCase;

/**
 * Factory that creates the appropriate upgrade step according to the current version of the database.
 */
public final class DatabaseUpgradeFactory {
    private final DatabaseUpgradeHelper upgradeHelper;
    private final LogUtils logger = LogUtils.getInstance("DATABASE UPGRADE");
    /**
     * @param upgradeHelper upgrader
     */
    public DatabaseUpgradeFactory(DatabaseUpgradeHelper upgradeHelper) {
        this.upgradeHelper = upgradeHelper;
    }
    /**
     * Method that creates an upgrade step according to a specific version of the Database.
     *
     * @param upgradeCase: an upgrade case in enum that represents the different scenarios of upgrade
     * @return the upgrade object
     */
    public final DatabaseUpgradeStep createUpgradeStep(UpgradeCase upgradeCase) {
        logger.infoLog("Upgrade Case : " + upgradeCase);
        // Each call builds a new step; nothing is cached. A null case fails in the switch with
        // NullPointerException. Cases not listed throw UnsupportedOperationException.
        switch (upgradeCase) {

            case UPGRADE_IMEI_TO_ANDROID_ID:
                return new ImeiToAndroidIdUpgrade(upgradeHelper);
            case UPGRADE_TRANSACTION_LOG:
                return new TransactionLogUpgrader();
            case UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES:
                // Both series use the same step class. The series value selects the legacy profile
                // format it decodes.
                return new CardProfileUpgrade(UpgradeSeries.ONE_ZERO, upgradeHelper);
            case UPGRADE_SEPARATE_MODULE_FOR_ONE_ONE_SERIES:
                return new CardProfileUpgrade(UpgradeSeries.ONE_ONE, upgradeHelper);
            case UPGRADE_TWO_ZERO_STRUCTURE:
                return new DatabaseUpgrader2(upgradeHelper);

            case UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION:
                return new DatabaseUpgrader(upgradeHelper);
            default:
                throw new UnsupportedOperationException("unable to upgrade database from unknown version " + upgradeCase);
        }
    }
}
