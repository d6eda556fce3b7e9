/*
 * Pass-through advice manager: getFinalAssessment returns the advice held in the engine's
 * recommendation and ignores the reasons and the transaction and terminal information.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

/**
 * Used when the wallet gives no advice manager: the engine's advice stands.
 */
public class EmptyWalletAdviceManager implements WalletAdviceManager {

    @Override
    public Advice getFinalAssessment(AdviceAndReasons recommendedAdvice, TransactionInformation transactionInformation,
                                     TerminalInformation terminalInformation) {
        // recommendedAdvice must not be null, since its getter is called. Its advice is returned
        // as is.
        return recommendedAdvice.getAdvice();
    }
}
