package com.sylatix.mpsdk.componentinterface;

/**
 * The product type of a card. The constant names are stored in the card profile.
 */
public enum CardProductType {
    COMMERCIAL,
    CREDIT,
    DEBIT,
    PREPAID,
    UNKNOWN
}
