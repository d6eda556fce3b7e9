package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * <p>cardholder validation error</p>
 */
public class CardholderValidationNotSuccessful extends
        McbpUncheckedException {

    /**
     * Default constructor.
     *
     * @param message card holder validation not successful
     */
    public CardholderValidationNotSuccessful(final String message) {
        // Unchecked; it always carries CH_VALIDATION_ERROR, whatever the message.
        super(message, ErrorCode.CH_VALIDATION_ERROR);
    }
}
