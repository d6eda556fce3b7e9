package com.sylatix.mpsdk.componentinterface;

/**
 * Thrown when a card is asked for a contactless payment it cannot make.
 */
public class ContactlessPaymentNotSupportedException extends Exception {

    public ContactlessPaymentNotSupportedException(String message) {
        super(message);
    }
}
