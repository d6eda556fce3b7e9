package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;

import java.util.List;

/**
 * The engine's advice with the reasons of the assessments.
 */
public class MchipAdviceAndReasons implements AdviceAndReasons {

    private final Advice mAdvice;
    private final List<Reason> mReasons;

    public MchipAdviceAndReasons(Advice advice, List<Reason> reasons) {
        mAdvice = advice;
        mReasons = reasons;
    }

    /**
     * The rule of the QR-code engine: no reason gives PROCEED, MISSING_CONSENT alone TRY_AGAIN,
     * anything else DECLINE.
     */
    public static MchipAdviceAndReasons fromReasons(List<Reason> reasons) {
        Advice advice = reasons.isEmpty() ? Advice.PROCEED
                : reasons.size() == 1 && reasons.contains(Reason.MISSING_CONSENT) ? Advice.TRY_AGAIN : Advice.DECLINE;
        return new MchipAdviceAndReasons(advice, reasons);
    }

    @Override
    public Advice getAdvice() {
        return mAdvice;
    }

    @Override
    public List<Reason> getReasons() {
        return mReasons;
    }

    @Override
    public String toString() {
        return mAdvice + " " + mReasons;
    }
}
