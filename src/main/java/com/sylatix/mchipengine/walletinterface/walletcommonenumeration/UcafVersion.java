package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Layout of the UCAF cryptogram of a DSRP transaction; V0_PLUS adds the first CVR byte.
 */
public enum UcafVersion {
    V0,
    V0_PLUS
}
