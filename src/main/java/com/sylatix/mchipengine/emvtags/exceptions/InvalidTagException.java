/*
 * Checked engine exception for tag problems; the no-argument form passes an empty message.
 */
package com.sylatix.mchipengine.emvtags.exceptions;

public class InvalidTagException extends MchipEngineCheckedException {

    public InvalidTagException(String msg) {
        super(msg);
    }

    public InvalidTagException() {
        super("");
    }
}
