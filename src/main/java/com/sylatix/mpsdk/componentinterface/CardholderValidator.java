package com.sylatix.mpsdk.componentinterface;

/**
 * Who verifies the cardholder. The constant names are stored in the card profile.
 */
public enum CardholderValidator {
    MOBILE_PIN,
    LOCALLY_VERIFIED_CDCVM
}
