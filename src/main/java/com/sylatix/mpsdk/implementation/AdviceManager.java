/*
 * Accepts the engine's recommended advice as the final assessment of a transaction:
 * getFinalAssessment returns the advice carried in AdviceAndReasons. It ignores the reasons, the
 * transaction information and the terminal information, so no wallet-side rule can override the
 * recommendation.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class AdviceManager implements WalletAdviceManager {

    private LogUtils logUtils = LogUtils.getInstance("SDK | " + AdviceManager.class.getName());

    public Advice getFinalAssessment(AdviceAndReasons recommendedAdvice, TransactionInformation transactionInformation, TerminalInformation terminalInformation) {

        Advice retval = recommendedAdvice.getAdvice();

        return retval;
    }
}
