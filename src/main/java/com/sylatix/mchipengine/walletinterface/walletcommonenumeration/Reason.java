package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Why an assessment did not give PROCEED. MISSING_CONSENT alone asks the wallet to act and try again.
 */
public enum Reason {
    TRANSACTION_CONDITIONS_NOT_ALLOWED,
    UNSUPPORTED_TRANSIT,
    CONTEXT_NOT_MATCHING,
    MISSING_CONSENT,
    CREDENTIALS_NOT_AVAILABLE
}
