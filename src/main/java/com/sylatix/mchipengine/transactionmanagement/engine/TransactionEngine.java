package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;

/**
 * Common base for the contactless, DSRP and QRC engines; each engine supplies its own
 * pre-conditions and context.
 */
public abstract class TransactionEngine {

    public abstract boolean checkPreConditions() throws MChipEngineException;

    public void onTransactionEnding(){
        /*
         * Does nothing by default; engine implementations may override it to act
         * after a transaction returns.
         */
    }

    public abstract TransactionContext getTransactionContext();

}
