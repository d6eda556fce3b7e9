/*
 * Runs four database upgrade steps in a fixed order against one SQLite database. For each
 * UpgradeCase, the factory builds a DatabaseUpgradeStep, and that step's upgrade method gets the
 * database argument plus this object's context and databaseCrypto fields. runAllUpgrades runs the
 * transaction-log step, then the one-zero-series step, then the two later steps through the two
 * public helpers, which can also be called on their own.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.types.UpgradeCase;

public final class DatabaseUpgradeManager
{
  public SQLiteDatabase database;
  /**
   * Both context and databaseCrypto must be assigned before any upgrade method is called, because
   * every step receives them as they stand.
   */
  public Context context;
  public DatabaseCrypto databaseCrypto;
  public DatabaseUpgradeHelper upgradeHelper;
  public final LogUtils logger = LogUtils.getInstance("DATABASE UPGRADE");
  
  public final void runAllUpgrades(DatabaseUpgradeFactory factory, SQLiteDatabase database)
  {
    DatabaseUpgradeStep upgradeAppData = factory.createUpgradeStep(UpgradeCase.UPGRADE_TRANSACTION_LOG);
    upgradeAppData.upgrade(database, context, databaseCrypto);
    
    DatabaseUpgradeStep upgradeDatabase = factory.createUpgradeStep(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES);
    upgradeDatabase.upgrade(database, context, databaseCrypto);
    
    upgradeTwoZeroStructure(factory, database);
    
    upgradeTwoTwoWithTamperDetection(factory, database);
  }
  
  public final void upgradeTwoZeroStructure(DatabaseUpgradeFactory factory, SQLiteDatabase database)
  {
    DatabaseUpgradeStep upgradeStep = factory.createUpgradeStep(UpgradeCase.UPGRADE_TWO_ZERO_STRUCTURE);
    upgradeStep.upgrade(database, context, databaseCrypto);
  }
  
  public final void upgradeTwoTwoWithTamperDetection(DatabaseUpgradeFactory factory, SQLiteDatabase database)
  {
    DatabaseUpgradeStep upgradeStep = factory.createUpgradeStep(UpgradeCase.UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION);
    upgradeStep.upgrade(database, context, databaseCrypto);
  }
}
