/*
 * Reports a failed DSRP transaction by either an AbortReason or an ExtendedReasonCode, and
 * converts itself into a TransactionDeclinedException when throwTransactionException is called.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

public class MChipDsrpTransactionException  extends MChipEngineException {

    public MChipDsrpTransactionException(AbortReason abortReason) {
        super(abortReason);
    }

    public MChipDsrpTransactionException(AbortReason abortReason, String message) {
        super(abortReason, message);
    }
    public MChipDsrpTransactionException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipDsrpTransactionException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }

    /**
     * The declined exception reuses getMessage, which is the supplied message or, without one, the
     * toString text of the stored reason.
     */
    @Override
    public void throwTransactionException() throws TransactionDeclinedException {
        throw new TransactionDeclinedException(getMessage());
    }

}
