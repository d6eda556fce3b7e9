/*
 * Callback through which the wallet returns the advice that stands, after seeing the engine's
 * recommended advice and reasons and the transaction and terminal information.
 */
package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

/**
 * Lets the wallet take the final decision on the engine's recommended advice.
 */
public interface WalletAdviceManager {

    /**
     * EmptyWalletAdviceManager is the fallback implementation and returns
     * recommendedAdvice.getAdvice() unchanged.
     */
    Advice getFinalAssessment(AdviceAndReasons recommendedAdvice, TransactionInformation transactionInformation,
                              TerminalInformation terminalInformation);
}
