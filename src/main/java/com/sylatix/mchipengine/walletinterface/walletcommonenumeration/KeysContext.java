package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Whether a transaction uses the card's valid credentials or dummy ones (for a decline).
 */
public enum KeysContext {
    VALID_CONTEXT,
    DUMMY_CONTEXT
}
