/*
 * Wraps a wallet's KeyRolloverEventListener so that key rollover events first suspend or resume
 * card interactions through CardManagerImpl and are then passed on to the wallet's listener. The
 * wrapper implements the same interface it wraps, and each handler makes its two calls in that
 * fixed order.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MPSdkKeyRolloverEventListener implements com.sylatix.mpsdk.interfaces.KeyRolloverEventListener {

    /**
     * Implementation of the interface we wrap within.
     */
    private KeyRolloverEventListener mWalletKeyRolloverEventListener;

    /**
     * Card manager whose interactions are suspended and resumed here; it is told before the wallet
     * in each handler.
     */
    private CardManagerImpl mCardManagerImpl;

    /**
     * LogUtils for logging.
     */
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkKeyRolloverEventListener.class
            .getName());

    public MPSdkKeyRolloverEventListener(KeyRolloverEventListener keyRolloverEventListener, CardManagerImpl
            cardManagerImpl) {
        this.mWalletKeyRolloverEventListener = keyRolloverEventListener;
        this.mCardManagerImpl = cardManagerImpl;
    }

    @Override
    public void onTransactionsSuspended() {
        mLogUtils.beginLog("onTransactionsSuspended");
        // Suspending first means the suspension is already in effect when the wallet's callback
        // runs.
        mCardManagerImpl.suspendInteractions();
        mWalletKeyRolloverEventListener.onTransactionsSuspended();
        mLogUtils.endLog("onTransactionsSuspended");
    }

    @Override
    public void onTransactionsResumed() {
        mLogUtils.beginLog("onTransactionsResumed");
        // Resumption likewise completes before the wallet is notified.
        mCardManagerImpl.resumeInteractions();
        mWalletKeyRolloverEventListener.onTransactionsResumed();
        mLogUtils.endLog("onTransactionsResumed");
    }
}
