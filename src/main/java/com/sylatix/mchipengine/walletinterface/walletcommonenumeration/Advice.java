package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Outcome of an assessment: go on, decline, or let the wallet act and try again.
 */
public enum Advice {
    PROCEED,
    DECLINE,
    TRY_AGAIN
}
