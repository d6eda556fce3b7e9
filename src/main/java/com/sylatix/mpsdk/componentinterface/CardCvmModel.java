package com.sylatix.mpsdk.componentinterface;

/**
 * How a card verifies the cardholder. The constant names are stored in the card profile.
 */
public enum CardCvmModel {
    CARD_LIKE,
    CDCVM_ALWAYS,
    FLEXIBLE_CDCVM,
    UNKNOWN
}
