package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Account type of the card, from the wallet profile's common data.
 */
public enum AccountType {
    DEBIT,
    CREDIT,
    UNKNOWN
}
