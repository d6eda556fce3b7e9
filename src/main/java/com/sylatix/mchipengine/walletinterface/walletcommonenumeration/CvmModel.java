package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * How the cardholder is verified: always on the device, like a physical card, or as the terminal requires.
 */
public enum CvmModel {
    CDCVM_ALWAYS,
    CARD_LIKE,
    FLEXIBLE_CDCVM
}
