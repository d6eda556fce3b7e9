package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * How the transaction reached the card.
 */
public enum TerminalTechnology {
    CONTACTLESS_EMV,
    CONTACTLESS_MAGSTRIPE,
    DSRP,
    QRC
}
