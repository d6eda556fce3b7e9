package com.sylatix.mchipengine.walletinterface.walletcallbacks;

/**
 * The wallet app's answer to whether the user agrees to pay now. Without consent a transaction
 * ends with Reason.MISSING_CONSENT, which asks the wallet to act and try again.
 */
public interface WalletConsentManager {

    boolean isConsentGiven();
}
