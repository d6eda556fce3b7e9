/*
 * Carries an ExtendedReasonCode for QRC input problems and keeps the base class's empty conversion
 * methods.
 */
package com.sylatix.mchipengine.exceptionmanagement;

public class MChipQrcInputException extends MChipEngineException {


    public MChipQrcInputException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }
    public MChipQrcInputException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }

}
