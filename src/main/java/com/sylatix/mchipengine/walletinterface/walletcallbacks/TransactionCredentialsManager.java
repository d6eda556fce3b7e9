package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

/**
 * Tells the engine whether the wallet holds credentials for a transaction. hasValidCredentialsFor is
 * asked before McbpCrypto2D.setContext selects them.
 */
public interface TransactionCredentialsManager {

    boolean hasValidCredentialsFor(CredentialsScope credentialsScope);

    boolean areUmdCredentialsSubjectToCvmFor(TransactionRange transactionRange, CredentialsScope credentialsScope);
}
