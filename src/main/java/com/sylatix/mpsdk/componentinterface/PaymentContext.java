package com.sylatix.mpsdk.componentinterface;

/**
 * The kind of payment a card is asked for.
 */
public enum PaymentContext {
    CONTACTLESS,
    DSRP,
    QRC
}
