/*
 * Reports a failed QRC transaction by either an AbortReason or an ExtendedReasonCode, and converts
 * itself into a TransactionDeclinedException when throwTransactionException is called.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

public class MChipQrcTransactionException  extends MChipEngineException {

    public MChipQrcTransactionException(AbortReason abortReason) {
        super(abortReason);
    }

    public MChipQrcTransactionException(AbortReason abortReason, String message) {
        super(abortReason, message);
    }
    public MChipQrcTransactionException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipQrcTransactionException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }

    /**
     * Passes getMessage on, which is the supplied message or, without one, the toString text of
     * the stored reason.
     */
    @Override
    public void throwTransactionException() throws TransactionDeclinedException {
        throw new TransactionDeclinedException(getMessage());
    }

}
