package com.sylatix.mpsdk.componentinterface.database.exception;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;
import com.sylatix.mpsdk.exceptions.McbpCheckedException;

/**
 * Thrown when data given to the SDK is not valid.
 */
public class InvalidInput extends McbpCheckedException {

    public InvalidInput(String message) {
        super(message);
    }

    public InvalidInput(String message, ErrorCode errorCode) {
        super(message, errorCode);
    }
}
