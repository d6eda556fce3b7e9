/*
 * Subtype of InvalidInputException, so any handler catching that type also catches this one.
 */
package com.sylatix.mchipengine.emvtags.exceptions;

public class NullInputException extends InvalidInputException {

    public NullInputException(String msg) {
        super(msg);
    }
}
