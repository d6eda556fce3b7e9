package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * The channel for which transaction credentials are requested.
 */
public enum CredentialsScope {
    CONTACTLESS,
    DSRP,
    QRC
}
