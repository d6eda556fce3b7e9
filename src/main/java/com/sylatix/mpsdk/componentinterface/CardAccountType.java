package com.sylatix.mpsdk.componentinterface;

/**
 * The account type of a card. The constant names are stored in the card profile.
 */
public enum CardAccountType {
    CREDIT,
    DEBIT,
    UNKNOWN
}
