/*
 * Wraps an ExtendedReasonCode for bad engine input. Its throwInitializationException raises an
 * InvalidProfileException with a fixed initialization message, so the reason code text is not
 * passed on.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;

public class MChipInputException extends MChipEngineException {


    public MChipInputException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    @Override
    public void throwInitializationException() throws InvalidProfileException {
        throw new InvalidProfileException("Error during initialization of Mchip Engine");
    }

}
