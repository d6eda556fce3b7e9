package com.sylatix.mchipengine.walletinterface.walletexceptions;

/**
 * The wallet profile cannot be used by the engine.
 */
public class InvalidProfileException extends Exception {

    public InvalidProfileException(String message) {
        super(message);
    }
}
