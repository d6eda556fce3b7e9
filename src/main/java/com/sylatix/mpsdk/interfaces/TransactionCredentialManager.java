package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mpsdk.implementation.TransactionCredentials;

/**
 * Gives the credentials of a card's next transaction.
 */
public interface TransactionCredentialManager {

    TransactionCredentials getCredentials(CredentialsScope credentialsScope);

    /**
     * @return credentials with random keys, for a transaction that must not succeed
     */
    TransactionCredentials getDummyCredentials();
}
