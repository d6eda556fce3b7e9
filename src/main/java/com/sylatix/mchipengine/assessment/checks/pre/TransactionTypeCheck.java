package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class verifies whether the transaction type is within the acceptable
 * range (0 to 32). If the transaction type is outside this range, the
 * transaction fails validation. If the transaction type is null, the check
 * passes.
 * 
 */
public class TransactionTypeCheck extends AssessmentCheck {

	@Override
	public List<Reason> performCheck(TransactionContext transactionContext) {

		List<Reason> reasons = new ArrayList<>();

		// There is no scope check here. The cast assumes every context passed in is a
		// DsrpTransactionContext; any other type throws ClassCastException.
		MChipDsrpInputData mchipDsrpInputData = ((DsrpTransactionContext) transactionContext).getDsrpInputData();

		Byte transactionType = mchipDsrpInputData.getTransactionType();

		// Byte is signed, so a stored 0xFF unboxes to -1 and fails. Values 33 to 127 fail as well.
		if (transactionType != null && (transactionType < 0 || transactionType > 32))
			reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);

		return reasons;

	}

}
