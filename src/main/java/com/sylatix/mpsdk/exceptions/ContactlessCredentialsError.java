package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * Thrown when there are invalid contactless credentials .
 *
 */
public class ContactlessCredentialsError extends McbpCardException {
    /**
     * Default constructor.
     *
     */
    public ContactlessCredentialsError(final String message) {
        // Fixed code INVALID_CONTACTLESS_CREDENTIALS; it is non-null, so the parent's
        // INTERNAL_ERROR fallback never applies.
        super(message, ErrorCode.INVALID_CONTACTLESS_CREDENTIALS);
    }
}
