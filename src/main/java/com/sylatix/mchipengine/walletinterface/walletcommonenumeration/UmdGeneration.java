package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * When the UMD cryptogram is computed with the valid UMD key rather than a random one.
 */
public enum UmdGeneration {
    ALWAYS_GENERATE_RANDOM_UMD,
    ALWAYS_GENERATE_VALID_UMD,
    GENERATE_VALID_UMD_ON_CDCVM
}
