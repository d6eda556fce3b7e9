/*
 * Checked engine exception for rejected input, carrying only its message.
 */
package com.sylatix.mchipengine.emvtags.exceptions;

public class InvalidInputException extends MchipEngineCheckedException {

    public InvalidInputException(String msg) {
        super(msg);
    }
}
