package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * Thrown when there are invalid Remote Payment Credentials
 *
 */
public class DsrpCredentialsError extends McbpCardException {

    /**
     * Default constructor.
     *
     */
    public DsrpCredentialsError(final String message) {
        // Fixed code INVALID_REMOTE_PAYMENT_CREDENTIALS; unchecked, like the other card
        // exceptions.
        super(message, ErrorCode.INVALID_REMOTE_PAYMENT_CREDENTIALS);
    }
}
