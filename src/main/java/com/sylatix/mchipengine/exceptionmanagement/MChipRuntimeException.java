/*
 * Unchecked exception carrying only a message, with no reason code or abort reason.
 */
package com.sylatix.mchipengine.exceptionmanagement;

public class MChipRuntimeException extends RuntimeException {

    public MChipRuntimeException(String msg) {
        super(msg);
    }
}
