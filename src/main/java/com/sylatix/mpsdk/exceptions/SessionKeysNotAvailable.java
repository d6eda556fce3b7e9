package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * <p>checked exception for session keys not available</p>
 */
public class SessionKeysNotAvailable extends McbpCheckedException {

    /**
     * Constructor for exception, session keys not available.
     *
     * @param str exception message
     */
    public SessionKeysNotAvailable(final String str) {
        // Checked, so callers must catch or declare it; it always reports
        // NO_SESSION_KEYS_AVAILABLE.
        super(str, ErrorCode.NO_SESSION_KEYS_AVAILABLE);

    }

}
