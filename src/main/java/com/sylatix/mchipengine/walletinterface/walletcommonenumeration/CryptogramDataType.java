package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Form of the cryptogram data returned by a DSRP transaction.
 */
public enum CryptogramDataType {
    DE55,
    UCAF
}
