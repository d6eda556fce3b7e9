/*
 * Turns the wallet's consent answer into an assessment result: a list holding MISSING_CONSENT when
 * the wallet reports no consent, and an empty list otherwise.
 */
package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the wallet whether the user consents to pay.
 */
public class ConsentCheck extends AssessmentCheck {

    @Override
    public List<Reason> performCheck(TransactionContext transactionContext) {
        // A new list is made on each call, and an empty one is the pass result.
        List<Reason> reasons = new ArrayList<>();
        if (!transactionContext.getWalletConsentManager().isConsentGiven()) {
            reasons.add(Reason.MISSING_CONSENT);
        }
        return reasons;
    }
}
