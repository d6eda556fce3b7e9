/*
 * Carries an ExtendedReasonCode for contactless transaction errors and keeps the base class's
 * empty conversion methods unchanged.
 */
package com.sylatix.mchipengine.exceptionmanagement;

public class MChipContactlessTransactionErrorException extends MChipEngineException {

    public MChipContactlessTransactionErrorException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipContactlessTransactionErrorException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }
}
