package com.sylatix.mchipengine.walletinterface.walletexceptions;

/**
 * A DSRP or QRC transaction was declined.
 */
public class TransactionDeclinedException extends Exception {

    public TransactionDeclinedException(String message) {
        super(message);
    }
}
