package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * <p>checked exception for session keys not available</p>
 */
public class SessionKeysNotAvailable extends McbpCheckedException {

    /**
     * Constructor for exception, session keys not available.
     *
     * @param message exception message
     */
    public SessionKeysNotAvailable(final String message) {
        // Checked, so callers must catch or declare it; it always reports
        // NO_SESSION_KEYS_AVAILABLE.
        super(message, ErrorCode.NO_SESSION_KEYS_AVAILABLE);

    }

}
