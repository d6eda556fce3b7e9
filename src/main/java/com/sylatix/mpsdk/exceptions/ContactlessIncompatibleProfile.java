package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * <p>Class for incompatible contactless profile exception</p>
 */
public class ContactlessIncompatibleProfile extends McbpCardException {

    /**
     * default constructor.
     *
     * @param message contactless incompatible profile
     */
    public ContactlessIncompatibleProfile(final String message) {
        // Always reports INCOMPATIBLE_PROFILE; as a McbpCardException it is unchecked, so callers
        // need not declare it.
        super(message, ErrorCode.INCOMPATIBLE_PROFILE);
    }
}
