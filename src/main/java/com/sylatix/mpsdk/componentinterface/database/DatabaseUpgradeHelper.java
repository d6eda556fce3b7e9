package com.sylatix.mpsdk.componentinterface.database;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;

/**
 * What the database upgrade needs from the SDK: the crypto, the key of the old database and the
 * serialized forms of credentials and transaction logs.
 */
public interface DatabaseUpgradeHelper {

    DatabaseUpgradeCrypto getDatabaseUpgradeCrypto();

    byte[] getMpaKey();

    byte[] serializeTransactionCredential(String id, byte[] sukInfo, byte[] sukContactlessUmd,
                                          byte[] sukRemotePaymentUmd, byte[] sessionKeyContactlessMd,
                                          byte[] sessionKeyRemotePaymentMd, byte[] sessionKeyContactlessUmd,
                                          byte[] sessionKeyRemotePaymentUmd, byte[] idn, int atc, byte[] hash);

    byte[] serializeTransactionLog(String tokenUniqueReference, byte[] unpredictableNumber, long date, long amount,
                                   int currencyCode, byte cryptogramFormat, byte[] transactionId);
}
