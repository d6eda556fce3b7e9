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
