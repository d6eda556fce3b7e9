package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Whether the terminal is in the card's country. UNKNOWN when the terminal gives no country code.
 */
public enum ConditionsOfUse {
    DOMESTIC,
    INTERNATIONAL,
    UNKNOWN
}
