package com.sylatix.mchipengine.assessment;

/**
 * Result of the consumer device cardholder verification for a transaction. FORCED_TO_SUCCESSFUL:
 * not verified, but the wallet lets the UMD credentials be used without it.
 */
public enum CdCvmResult {
    CDCVM_SUCCESSFUL,
    CDCVM_FORCED_TO_SUCCESSFUL,
    CDCVM_NOT_PERFORMED
}
