package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Session key a cryptogram is computed with; RANDOM gives a cryptogram no key can verify.
 */
public enum KeyType {
    MD,
    UMD,
    RANDOM
}
