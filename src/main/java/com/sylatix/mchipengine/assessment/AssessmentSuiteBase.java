/*
 * Keeps two ordered lists of checks that subclass constructors fill in, and runs one list per
 * call. The reasons each check returns are merged into one list in first-seen order, with
 * duplicates dropped. The transaction assessment result becomes the engine's advice, where an
 * empty list means PROCEED.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the checks of a channel: the pre-assessments validate the wallet's input, the transaction
 * assessments decide the advice. The reasons of all checks are collected, each once.
 */
public abstract class AssessmentSuiteBase {

    /**
     * Checks run in the order in which they were added.
     */
    private final List<AssessmentCheck> mPreAssessments = new ArrayList<>();
    private final List<AssessmentCheck> mTransactionAssessments = new ArrayList<>();

    protected void addPreAssessment(AssessmentCheck check) {
        mPreAssessments.add(check);
    }

    protected void addTransactionAssessment(AssessmentCheck check) {
        mTransactionAssessments.add(check);
    }

    public List<Reason> performPreAssessments(TransactionContext transactionContext) throws MChipEngineException {
        return perform(mPreAssessments, transactionContext);
    }

    public List<Reason> performTransactionAssessments(TransactionContext transactionContext)
            throws MChipEngineException {
        return perform(mTransactionAssessments, transactionContext);
    }

    /**
     * Duplicates are found with contains, so the first occurrence keeps its place. If one check
     * returns X and Y and the next returns Y and Z, the result is X, Y, Z. An exception from any
     * check stops the run and propagates. With no checks the result is an empty list.
     */
    private static List<Reason> perform(List<AssessmentCheck> checks, TransactionContext transactionContext)
            throws MChipEngineException {
        List<Reason> reasons = new ArrayList<>();
        for (AssessmentCheck check : checks) {
            for (Reason reason : check.performCheck(transactionContext)) {
                if (!reasons.contains(reason)) {
                    reasons.add(reason);
                }
            }
        }
        return reasons;
    }
}
