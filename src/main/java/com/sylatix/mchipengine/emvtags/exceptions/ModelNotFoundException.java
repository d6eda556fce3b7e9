/*
 * Checked engine exception with no detail; its constructor passes an empty message.
 */
package com.sylatix.mchipengine.emvtags.exceptions;

public class ModelNotFoundException extends MchipEngineCheckedException {

    public ModelNotFoundException() {
        super("");
    }
}
