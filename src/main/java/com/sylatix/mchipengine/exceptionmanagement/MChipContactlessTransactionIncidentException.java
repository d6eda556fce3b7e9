/*
 * Carries an ExtendedReasonCode for contactless transaction incidents and does not override the
 * base class's empty conversion methods.
 */
package com.sylatix.mchipengine.exceptionmanagement;

public class MChipContactlessTransactionIncidentException extends MChipEngineException {

    public MChipContactlessTransactionIncidentException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipContactlessTransactionIncidentException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }
}
