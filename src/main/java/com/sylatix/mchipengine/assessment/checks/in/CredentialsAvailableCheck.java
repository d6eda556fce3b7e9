package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the wallet whether it holds credentials for the channel. It runs before any crypto context
 * is set, because the wallet selects the credentials while answering.
 */
public class CredentialsAvailableCheck extends AssessmentCheck {

    @Override
    public List<Reason> performCheck(TransactionContext transactionContext) {
        List<Reason> reasons = new ArrayList<>();
        if (!transactionContext.getTransactionCredentialsManager()
                .hasValidCredentialsFor(transactionContext.getCredentialsScope())) {
            reasons.add(Reason.CREDENTIALS_NOT_AVAILABLE);
        }
        return reasons;
    }
}
