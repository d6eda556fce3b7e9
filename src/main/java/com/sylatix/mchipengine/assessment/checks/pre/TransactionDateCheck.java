/*
 * Builds an MChipDate from the DSRP or QRC input's transaction date and fails the check when that
 * date reports itself invalid. The decision rests entirely on MChipDate.isValid. Any other scope
 * leaves the date null, so the check passes with an empty list.
 */
package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcInputData;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class checks that the transaction date provided for DSRP and QRC
 * transactions is valid. Any invalid date will result in a check failure.
 * 
 */

public class TransactionDateCheck extends AssessmentCheck {

	@Override
	public List<Reason> performCheck(TransactionContext transactionContext) {

		List<Reason> reasons = new ArrayList<>();
		// Null marks that neither DSRP nor QRC scope applied, and the null guard below then skips
		// validation.
		MChipDate transactionDate = null;
		if (transactionContext.getCredentialsScope() == CredentialsScope.DSRP) {
			MChipDsrpInputData mchipDsrpInputData = ((DsrpTransactionContext) transactionContext).getDsrpInputData();
			// The raw date from the DSRP input is wrapped as given, and its validity is judged
			// only later by isValid.
			transactionDate = new MChipDate(mchipDsrpInputData.getTransactionDate());
		}
		if (transactionContext.getCredentialsScope() == CredentialsScope.QRC) {
			MchipQrcInputData mchipQrcInputData = ((QrcTransactionContext) transactionContext).getQrcInputData();
			transactionDate = new MChipDate(mchipQrcInputData.getTransactionDate());
		}
		// Only a date that was built and reports itself invalid adds the single
		// TRANSACTION_CONDITIONS_NOT_ALLOWED reason.
		if (transactionDate != null && !transactionDate.isValid()) {
			reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
		}

		return reasons;
	}

}
