package com.sylatix.mpsdk.componentinterface;

/**
 * Thrown when a card management call is made while a key rollover runs.
 */
public class RolloverInProgressException extends Exception {

    public RolloverInProgressException(String message) {
        super(message);
    }
}
