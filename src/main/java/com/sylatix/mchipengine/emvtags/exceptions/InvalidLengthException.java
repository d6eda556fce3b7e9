/*
 * Checked engine exception for length problems, carrying only its message.
 */
package com.sylatix.mchipengine.emvtags.exceptions;

public class InvalidLengthException extends MchipEngineCheckedException {

    public InvalidLengthException(String msg) {
        super(msg);
    }
}
