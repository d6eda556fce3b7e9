/*
 * Common checked base of these engine exceptions; it only forwards the reason to Exception.
 */
package com.sylatix.mchipengine.emvtags.exceptions;

public class MchipEngineCheckedException extends Exception {

    public MchipEngineCheckedException(String reason) {
        super(reason);
    }
}
