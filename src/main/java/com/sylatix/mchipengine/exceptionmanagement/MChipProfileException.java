/*
 * Wraps an ExtendedReasonCode for faulty card profile data and converts itself into an
 * InvalidProfileException on request.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;

public class MChipProfileException extends MChipEngineException {


    public MChipProfileException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipProfileException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }

    /**
     * Unlike MChipInputException, this passes its own message on, so the caller sees the supplied
     * text or the reason code name.
     */
    @Override
    public void throwInitializationException() throws InvalidProfileException {
        throw new InvalidProfileException(getMessage());
    }
}
