/*
 * Holds the DSRP credentials scope and the engine's input model for one remote payment. The input
 * is set once from the wallet's data, and DsrpTransactionEngine reads it while processing.
 */
package com.sylatix.mchipengine.transactionmanagement.context;

import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;

/**
 * Context of a DSRP transaction, with the engine's copy of the wallet's input.
 */
public class DsrpTransactionContext extends TransactionContext {

    private MChipDsrpInputData mDsrpInputData;

    @Override
    public CredentialsScope getCredentialsScope() {
        return CredentialsScope.DSRP;
    }

    public void setMchipDsrpInputData(DsrpInputData dsrpInputData) {
        // Builds a new MChipDsrpInputData on each call; getDsrpInputData returns null until this
        // has run.
        mDsrpInputData = new MChipDsrpInputData(dsrpInputData);
    }

    public MChipDsrpInputData getDsrpInputData() {
        return mDsrpInputData;
    }
}
