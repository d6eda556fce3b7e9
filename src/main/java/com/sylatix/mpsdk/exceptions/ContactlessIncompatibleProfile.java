package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * <p>Class for incompatible contactless profile exception</p>
 */
public class ContactlessIncompatibleProfile extends McbpCardException {

    /**
     * default constructor.
     *
     * @param str contactless incompatible profile
     */
    public ContactlessIncompatibleProfile(final String str) {
        // Always reports INCOMPATIBLE_PROFILE; as a McbpCardException it is unchecked, so callers
        // need not declare it.
        super(str, ErrorCode.INCOMPATIBLE_PROFILE);
    }
}
