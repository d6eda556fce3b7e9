/*
 * Bundles four wallet callback objects so they can travel to a transaction as one value. The
 * constructor stores each reference as given in a final field, and each getter returns that same
 * reference. No argument is null-checked, so a null callback passed in comes back as null from its
 * getter.
 */
package com.sylatix.mchipengine.transactionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;

/**
 * The wallet's callbacks, handed together to every transaction.
 */
public class WalletCallbackWrapper {

    private final WalletAdviceManager mWalletAdviceManager;
    private final WalletCdCvmManager mWalletCdCvmManager;
    private final WalletConsentManager mWalletConsentManager;
    private final TransactionCredentialsManager mTransactionCredentialsManager;

    public WalletCallbackWrapper(WalletAdviceManager walletAdviceManager, WalletCdCvmManager walletCdCvmManager,
                                 WalletConsentManager walletConsentManager,
                                 TransactionCredentialsManager transactionCredentialsManager) {
        mWalletAdviceManager = walletAdviceManager;
        mWalletCdCvmManager = walletCdCvmManager;
        mWalletConsentManager = walletConsentManager;
        mTransactionCredentialsManager = transactionCredentialsManager;
    }

    public WalletAdviceManager getWalletAdviceManager() {
        return mWalletAdviceManager;
    }

    public WalletCdCvmManager getWalletCdCvmManager() {
        return mWalletCdCvmManager;
    }

    public WalletConsentManager getWalletConsentManager() {
        return mWalletConsentManager;
    }

    /**
     * Returns the TransactionCredentialsManager given as the fourth constructor argument, even
     * though the getter's name differs from the field's.
     */
    public TransactionCredentialsManager getWalletCredentialsAvailabilityManager() {
        return mTransactionCredentialsManager;
    }
}
