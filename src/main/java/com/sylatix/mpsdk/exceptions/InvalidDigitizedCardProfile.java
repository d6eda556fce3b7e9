package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * <p>class for Invalid Digitized Card Profile Exception</p>
 */
public class InvalidDigitizedCardProfile extends InvalidInput {

    /**
     * Constructor with messages.
     *
     * @param message invalid digitized profile
     */
    public InvalidDigitizedCardProfile(final String message) {
        // Derives from InvalidInput rather than the Mcbp exception classes in this package; the
        // code is always INVALID_DIGITIZED_CARD_PROFILE.
        super(message, ErrorCode.INVALID_DIGITIZED_CARD_PROFILE);
    }
}
