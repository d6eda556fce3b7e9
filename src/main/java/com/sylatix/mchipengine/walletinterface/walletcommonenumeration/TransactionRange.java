package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Whether the terminal asks for cardholder verification (above its CVM limit); UNKNOWN when it does not say.
 */
public enum TransactionRange {
    LOW_VALUE,
    HIGH_VALUE,
    UNKNOWN
}
