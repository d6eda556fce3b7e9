package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Product type of the card, from the wallet profile's common data.
 */
public enum ProductType {
    PREPAID,
    DEBIT,
    CREDIT,
    COMMERCIAL,
    UNKNOWN
}
