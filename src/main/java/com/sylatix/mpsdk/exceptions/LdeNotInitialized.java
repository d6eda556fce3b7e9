package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * Thrown when LDE has not been initialized yet.
 *
 */
public class LdeNotInitialized extends McbpUncheckedException {

    /**
     * Default constructor.
     *
     */
    public LdeNotInitialized(final String message) {
        // Unchecked, so callers are not forced to handle it; the code is always
        // LDE_NOT_INITIALIZED.
        super(message, ErrorCode.LDE_NOT_INITIALIZED);
    }
}
