/*
 * Fallback credentials manager. It reports no valid credentials for any scope and answers that UMD
 * credentials are subject to cardholder verification for every range and scope.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

/**
 * Used when the wallet gives no credentials manager: there are no credentials.
 */
public class EmptyTransactionCredentialsManager implements TransactionCredentialsManager {

    @Override
    public boolean hasValidCredentialsFor(CredentialsScope credentialsScope) {
        // Constant false, whatever scope is passed, null included.
        return false;
    }

    @Override
    public boolean areUmdCredentialsSubjectToCvmFor(TransactionRange transactionRange,
                                                    CredentialsScope credentialsScope) {
        // Constant true; neither argument is read.
        return true;
    }
}
