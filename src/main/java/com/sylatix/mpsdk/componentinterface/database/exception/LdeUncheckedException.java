package com.sylatix.mpsdk.componentinterface.database.exception;

import com.sylatix.mpsdk.exceptions.McbpUncheckedException;

/**
 * Thrown when the local database cannot read or write its data.
 */
public class LdeUncheckedException extends McbpUncheckedException {

    public LdeUncheckedException(String message) {
        super(message);
    }
}
