package com.sylatix.mchipengine.assessment.checks;

import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.List;

/**
 * One rule of an assessment suite; an empty list means the transaction passes it.
 */
public abstract class AssessmentCheck {

    public abstract List<Reason> performCheck(TransactionContext transactionContext) throws MChipEngineException;
}
