/*
 * Rejects contactless transactions whose rich type is TRANSIT when the card profile's capabilities
 * do not report transit support, giving UNSUPPORTED_TRANSIT. Every other scope or type passes with
 * an empty list.
 */
package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Check if transit transaction is supported.
 */
public class TransitTransactionCheck extends AssessmentCheck {

	/**
	 * perform Transit transaction check
	 * 
	 * @param transactionContext instance of TransactionContext
	 */
	@Override
	public List<Reason> performCheck(TransactionContext transactionContext) throws MChipEngineException {
		if (transactionContext.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
			// Building the transaction information is only triggered for contactless scope, so
			// other scopes never pay for it.
			RichTransactionType transactionType = transactionContext.getExtendedInformationManager()
					.buildTransactionInformation().getRichTransactionType();
			if (transactionType == RichTransactionType.TRANSIT) {
				return buildReasons(transactionContext.getCardProfile().getCapabilities().isTransitSupported());
			}
		}

		return buildReasons(true);
	}

	/**
	 * An empty list means transit is allowed; a false flag yields exactly one reason.
	 */
	private List<Reason> buildReasons(boolean areTransactionConditionsAllowed) {
		List<Reason> reasons = new ArrayList<>();

		if (!areTransactionConditionsAllowed) {
			reasons.add(Reason.UNSUPPORTED_TRANSIT);
		}
		return reasons;
	}
}
