package com.sylatix.mpsdk.componentinterface;

/**
 * The UCAF version of a card's remote payments. The constant names are stored in the card profile.
 */
public enum CardUcafVersion {
    V0,
    V0_PLUS
}
