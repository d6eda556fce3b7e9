/*
 * Signals that the engine is busy with another transaction. It always carries ERROR_MESSAGE and
 * converts into a TransactionDeclinedException with that text.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

/**
 * Exception thrown when MChipEngine is busy processing another transaction
 */
public class MchipEngineBusyException extends MChipEngineException {


    public static final String ERROR_MESSAGE = "MChipEngine is currently processing another transaction. Please try after some time";

    /**
     * The supplied reason code is kept but the message is always ERROR_MESSAGE. Given
     * TRANSACTION_MANAGER_IS_BUSY, getAbortReason yields CARD_ERROR.
     */
    public MchipEngineBusyException(ExtendedReasonCode reasonCode) {
        super(reasonCode, ERROR_MESSAGE);
    }

    @Override
    public void throwTransactionException() throws TransactionDeclinedException {
        throw new TransactionDeclinedException(getMessage());
    }
}
