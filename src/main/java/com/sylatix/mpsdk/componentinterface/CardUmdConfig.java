package com.sylatix.mpsdk.componentinterface;

/**
 * When a card generates a valid unpredictable-number mobile data (UMD) cryptogram. The constant
 * names are stored in the card profile.
 */
public enum CardUmdConfig {
    ALWAYS_GENERATE_RANDOM_UMD,
    ALWAYS_GENERATE_VALID_UMD,
    GENERATE_VALID_UMD_ON_CDCVM
}
