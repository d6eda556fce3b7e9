package com.sylatix.mpsdk.componentinterface.database;

/**
 * A serialized transaction credential with the values it is stored under.
 */
public interface TransactionCredentialInfo {

    String getCardId();

    String getTransactionCredentialId();

    int getTransactionCredentialStatus();

    int getAtc();

    String getTimeStamp();

    byte[] getSerializedTransactionCredential();
}
