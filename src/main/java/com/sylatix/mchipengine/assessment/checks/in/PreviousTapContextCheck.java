/*
 * Compares the current tap with the tap remembered after a WALLET_ACTION_REQUIRED outcome, which
 * is read from static state on ContactlessTransactionContext rather than from the context passed
 * in. With no remembered tap the check passes. Otherwise the raw authorized amount and raw
 * currency code from the terminal inputs must equal the stored ones, and so must the
 * primary-or-alternate AID choice.
 */
package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.PreviousTapContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * The tap after a WALLET_ACTION_REQUIRED outcome must pay the same amount, in the same currency,
 * on the same AID as the first one.
 */
public class PreviousTapContextCheck extends AssessmentCheck {

    @Override
    public List<Reason> performCheck(TransactionContext transactionContext) {
        List<Reason> reasons = new ArrayList<>();
        PreviousTapContext previousTap = ContactlessTransactionContext.getPreviousTapContext();
        // No earlier tap is recorded, so there is nothing to match and an empty list is returned.
        if (previousTap == null) {
            return reasons;
        }
        EmvInputTagManager inputs = transactionContext.getEmvInputTagManager();
        boolean sameAmount = previousTap.getAuthorizedAmountModel().getRawValue()
                .equals(inputs.getModelOrDefault(AuthorizedAmountModel.class).getRawValue());
        boolean sameCurrency = previousTap.getCurrencyCodeModel().getRawValue()
                .equals(inputs.getModelOrDefault(TransactionCurrencyCodeModel.class).getRawValue());
        // Only whether the alternate AID was selected is compared, and the cast requires the
        // context to be a ContactlessTransactionContext.
        boolean sameAid = previousTap.isAlternateAid()
                == ((ContactlessTransactionContext) transactionContext).isAlternateAidSelected();
        // One mismatch or several add a single CONTEXT_NOT_MATCHING.
        if (!sameAmount || !sameCurrency || !sameAid) {
            reasons.add(Reason.CONTEXT_NOT_MATCHING);
        }
        return reasons;
    }
}
